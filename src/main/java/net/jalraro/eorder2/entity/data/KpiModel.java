/*
 * Jackson-mapped bean of twelve revaluation KPIs: eight sums and four counts, each taken for a
 * division or a division user, for the current or the previous month, and the sums also with VAT.
 * ALL_KPY_TYPES lists the twelve keys in declaration order, giving one place to iterate over every
 * KPI name. Unknown keys are ignored, so new KPIs in a payload do not break parsing.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class KpiModel {

    /**
     * Each sum has a plain variant and a "withvat" variant, which are separate keys and separate
     * fields.
     */
    public static final String JSON_FIELD_REVALUATION_SUM_DIVISION_MONTH = "revaluationsumdivisionmonth";
    public static final String JSON_FIELD_REVALUATION_SUM_DIVISION_MONTH_WITH_VAT = "revaluationsumdivisionmonthwithvat";
    public static final String JSON_FIELD_REVALUATION_SUM_DIVISION_PREVIOUS_MONTH = "revaluationsumdivisionpreviousmonth";
    public static final String JSON_FIELD_REVALUATION_SUM_DIVISION_PREVIOUS_MONTH_WITH_VAT = "revaluationsumdivisionpreviousmonthwithvat";
    public static final String JSON_FIELD_REVALUATION_SUM_DIVISION_USER_MONTH = "revaluationsumdivisionusermonth";
    public static final String JSON_FIELD_REVALUATION_SUM_DIVISION_USER_MONTH_WITH_VAT = "revaluationsumdivisionusermonthwithvat";
    public static final String JSON_FIELD_REVALUATION_SUM_DIVISION_USER_PREVIOUS_MONTH = "revaluationsumdivisionuserpreviousmonth";
    public static final String JSON_FIELD_REVALUATION_SUM_DIVISION_USER_PREVIOUS_MONTH_WITH_VAT = "revaluationsumdivisionuserpreviousmonthwithvat";


    /**
     * The count keys have no VAT variants, so there are four of them against eight sum keys.
     */
    public static final String JSON_FIELD_REVALUATION_COUNT_DIVISION_MONTH = "revaluationcountdivisionmonth";
    public static final String JSON_FIELD_REVALUATION_COUNT_DIVISION_PREVIOUS_MONTH = "revaluationcountdivisionpreviousmonth";
    public static final String JSON_FIELD_REVALUATION_COUNT_DIVISION_USER_MONTH = "revaluationcountdivisionusermonth";
    public static final String JSON_FIELD_REVALUATION_COUNT_DIVISION_USER_PREVIOUS_MONTH = "revaluationcountdivisionuserpreviousmonth";

    /**
     * Wrapped in a new ArrayList, so the list can be resized; it is public and static, so a change
     * applies to every user. Adding a KPI means adding a constant, a field and an entry here.
     */
    public static final List<String> ALL_KPY_TYPES = new ArrayList<String>(Arrays.asList(
            JSON_FIELD_REVALUATION_SUM_DIVISION_MONTH,
            JSON_FIELD_REVALUATION_SUM_DIVISION_MONTH_WITH_VAT,
            JSON_FIELD_REVALUATION_SUM_DIVISION_PREVIOUS_MONTH,
            JSON_FIELD_REVALUATION_SUM_DIVISION_PREVIOUS_MONTH_WITH_VAT,
            JSON_FIELD_REVALUATION_SUM_DIVISION_USER_MONTH,
            JSON_FIELD_REVALUATION_SUM_DIVISION_USER_MONTH_WITH_VAT,
            JSON_FIELD_REVALUATION_SUM_DIVISION_USER_PREVIOUS_MONTH,
            JSON_FIELD_REVALUATION_SUM_DIVISION_USER_PREVIOUS_MONTH_WITH_VAT,
            JSON_FIELD_REVALUATION_COUNT_DIVISION_MONTH,
            JSON_FIELD_REVALUATION_COUNT_DIVISION_PREVIOUS_MONTH,
            JSON_FIELD_REVALUATION_COUNT_DIVISION_USER_MONTH,
            JSON_FIELD_REVALUATION_COUNT_DIVISION_USER_PREVIOUS_MONTH));

    /**
     * Field names without "Month" map to the current-month keys. For example,
     * revaluationSumDivision is read from "revaluationsumdivisionmonth".
     */
    @JsonProperty(JSON_FIELD_REVALUATION_SUM_DIVISION_MONTH)
    public BigDecimal revaluationSumDivision;

    @JsonProperty(JSON_FIELD_REVALUATION_SUM_DIVISION_MONTH_WITH_VAT)
    public BigDecimal revaluationSumDivisionWithVat;

    @JsonProperty(JSON_FIELD_REVALUATION_SUM_DIVISION_PREVIOUS_MONTH)
    public BigDecimal revaluationSumDivisionPreviousMonth;

    @JsonProperty(JSON_FIELD_REVALUATION_SUM_DIVISION_PREVIOUS_MONTH_WITH_VAT)
    public BigDecimal revaluationSumDivisionPreviousMonthWithVat;

    @JsonProperty(JSON_FIELD_REVALUATION_SUM_DIVISION_USER_MONTH)
    public BigDecimal revaluationSumDivisionUser;

    @JsonProperty(JSON_FIELD_REVALUATION_SUM_DIVISION_USER_MONTH_WITH_VAT)
    public BigDecimal revaluationSumDivisionUserWithVat;

    @JsonProperty(JSON_FIELD_REVALUATION_SUM_DIVISION_USER_PREVIOUS_MONTH)
    public BigDecimal revaluationSumDivisionUserPreviousMonth;

    @JsonProperty(JSON_FIELD_REVALUATION_SUM_DIVISION_USER_PREVIOUS_MONTH_WITH_VAT)
    public BigDecimal revaluationSumDivisionUserPreviousMonthWithVat;


    /**
     * The counts are primitive ints, so a missing key reads as 0. The sums are BigDecimal and stay
     * null.
     */
    @JsonProperty(JSON_FIELD_REVALUATION_COUNT_DIVISION_MONTH)
    public int revaluationCountDivision;

    @JsonProperty(JSON_FIELD_REVALUATION_COUNT_DIVISION_PREVIOUS_MONTH)
    public int revaluationCountDivisionPreviousMonth;

    @JsonProperty(JSON_FIELD_REVALUATION_COUNT_DIVISION_USER_MONTH)
    public int revaluationCountDivisionUser;

    @JsonProperty(JSON_FIELD_REVALUATION_COUNT_DIVISION_USER_PREVIOUS_MONTH)
    public int revaluationCountDivisionUserPreviousMonth;

}
