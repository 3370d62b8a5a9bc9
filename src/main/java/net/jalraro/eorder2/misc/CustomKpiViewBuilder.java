/*
 * Fills one KPI row (name, current value, previous value, trend arrow) from a
 * CustomKpiDao.CustomKpiData. A constant KPI shows a single value in the name colour, with the
 * arrow and the previous value hidden. A period KPI formats both periods and picks its arrow and
 * colour by comparing them within a tolerance percent, using "???" to mark missing values. The
 * constructor resolves drawable ids, colours and the bold typeface once, and every call reuses
 * them.
 */
package net.jalraro.eorder2.misc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.data.dao.CustomKpiDao;
import net.jalraro.eorder2.manager.FontTypes;
import net.jalraro.eorder2.manager.TypeFaceManager;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedImageView;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.util.ViewUtils;

public class CustomKpiViewBuilder {
    /**
     * Divisor that turns the tolerance percent into a fraction in getArrowState.
     */
    private final BigDecimal HUNDRED = new BigDecimal(100);

    private final Context    context;

    /**
     * Drawable resource ids; the bold set is used when the KPI is bold.
     */
    private int arrowDown;
    private int arrowUp;
    private int arrowForward;
    private int arrowDownBold;
    private int arrowUpBold;
    private int arrowForwardBold;

    /**
     * Resolved colours; which of positive and negative is applied depends on isInversed.
     */
    private int colorPositive;
    private int colorNegative;
    private int colorIdle;

    private Typeface typeFaceRobotoBold;

    private DecimalFormat decimalFormat;



    public CustomKpiViewBuilder(Context context) {
        this.context = context;
        arrowDown = R.drawable.ic_arrow_down_forword;
        arrowUp = R.drawable.ic_arrow_up_forword;
        arrowForward = R.drawable.ic_arrow_forword;

        arrowDownBold = R.drawable.ic_arrow_down_forword_bold;
        arrowUpBold = R.drawable.ic_arrow_up_forword_bold;
        arrowForwardBold = R.drawable.ic_arrow_forword_bold;

        colorPositive = context.getResources().getColor(R.color.green_idle);
        colorNegative = context.getResources().getColor(R.color.blocked_hard);
        colorIdle = context.getResources().getColor(R.color.list_item_text_1);

        typeFaceRobotoBold = TypeFaceManager.getInstance(context).getTypeFace(FontTypes.FONT_ROBOTO_BOLD);

        initDecimalFormat();
    }

    public void buildCustomKpiView(CustomKpiDao.CustomKpiData customKpiData, TextView tvItemName, TextView tvItemValue, TextView tvItemPrevValue, AdvancedImageView arrowView) {
        // Already run by the constructor; the null guard makes repeat calls do nothing.
        initDecimalFormat();

        // Defaults are the forward arrow and the idle colour. They stay unless both periods are
        // positive or only the previous period has a value.
        int arrowForKpi = !customKpiData.isBold ? arrowForward : arrowForwardBold;
        int colorForKpi = colorIdle;

        int itemNameColor;
        // An unparsable colour string makes parseColor throw, and the row falls back to the idle
        // colour.
        if (!Utils.isStringEmpty(customKpiData.color)) {
            try {
                itemNameColor = Color.parseColor(customKpiData.color);
            } catch (Exception e) {
                itemNameColor = colorForKpi;
            }
        } else {
            itemNameColor = colorForKpi;
        }

        String itemValue;
        String valuePrevMonth;

        // A constant KPI never has a previous value, and its number is shown through
        // BigDecimal.toString, not the one-decimal format.
        if (customKpiData.isConstantKpi) {
            if (customKpiData.useTextValue) {
                if (Utils.isStringEmpty(customKpiData.textValue)) {
                    itemValue = "???";
                    valuePrevMonth = "???";
                } else {
                    itemValue = customKpiData.textValue;
                    valuePrevMonth = "???";
                }
            } else {
                if (customKpiData.value == null) {
                    itemValue = "???";
                    valuePrevMonth = "???";
                } else {
                    itemValue = customKpiData.value.toString();
                    valuePrevMonth = "???";
                }
            }
        } else {
            if (customKpiData.monthPeriod != null) {
                itemValue = getRounded(customKpiData.monthPeriod);
            } else {
                itemValue = "???";
            }
            if (customKpiData.previousMonthPeriod != null) {
                valuePrevMonth = getRounded(customKpiData.previousMonthPeriod);
            } else {
                valuePrevMonth = "???";
            }

            // A trend is computed only when both periods are above zero; zero or negative values
            // keep the forward arrow and idle colour.
            if (customKpiData.monthPeriod != null && customKpiData.monthPeriod.compareTo(BigDecimal.ZERO) > 0
                    && customKpiData.previousMonthPeriod != null && customKpiData.previousMonthPeriod.compareTo(BigDecimal.ZERO) > 0) {

                int state = getArrowState(customKpiData.monthPeriod, customKpiData.previousMonthPeriod, customKpiData.tolerancePercent);
                arrowForKpi = getArrowDrawableByState(state, customKpiData.isBold);

                colorForKpi = getColorByState(state, customKpiData.isInversed);
            }

            // A missing current value is drawn as a drop: a down arrow, in the negative colour
            // unless inversed.
            if (itemValue.equals("???") && !valuePrevMonth.equals("???")) { // only the previous period has a value
                arrowForKpi = !customKpiData.isBold ? arrowDown : arrowDownBold;
                if (!customKpiData.isInversed) {
                    colorForKpi = colorNegative;
                } else {
                    colorForKpi = colorPositive;
                }
            }

            // Replaced only after the check above, so the check still sees "???" while the row
            // shows 0.
            if (itemValue.equals("???")) {
                itemValue = "0";
            }
        }
        tvItemName.setText(customKpiData.name);
        tvItemName.setTextColor(itemNameColor);

        tvItemValue.setText(itemValue);
        tvItemValue.setTextColor(colorForKpi);

        tvItemPrevValue.setText(valuePrevMonth);

        arrowView.setImageResource(arrowForKpi);
        arrowView.setMaskColor(colorForKpi);

        if (customKpiData.isBold) {
            tvItemValue.setTypeface(typeFaceRobotoBold);
            tvItemPrevValue.setTypeface(typeFaceRobotoBold);
            tvItemName.setTypeface(typeFaceRobotoBold);
        }

        // A constant KPI hides the arrow and the previous value; the block below can also hide
        // them for a period KPI.
        ViewUtils.setVisibility(arrowView, !customKpiData.isConstantKpi);
        ViewUtils.setVisibility(tvItemPrevValue, !customKpiData.isConstantKpi);

        // A period KPI without a previous value hides both the previous text and the arrow.
        if (!customKpiData.isConstantKpi && valuePrevMonth.equals("???")) {
            tvItemPrevValue.setVisibility(View.GONE);
            arrowView.setVisibility(View.GONE);
        }

        // A constant KPI's value takes the name colour in place of the idle colour.
        if (customKpiData.isConstantKpi) {
            tvItemValue.setTextColor(itemNameColor);
        }
    }

    private  String getRounded(BigDecimal input) {
        return decimalFormat.format(input);
    }

    private  void initDecimalFormat() {
        if(decimalFormat != null) {
            return;
        }
        // Gives at most one decimal, no grouping and a dot separator in any locale. For example,
        // 1234.56 becomes "1234.6" and 2.0 becomes "2".
        decimalFormat = new DecimalFormat("###.#");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
        symbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(symbols);
        decimalFormat.setGroupingUsed(false);
    }

    /**
     * Returns 1 above the band of previous ± tolerance percent, -1 below it and 0 inside it, with
     * both edges inclusive. Example: previous 200 with tolerance 5 gives a maxChange of 10, so 211
     * → 1, 190 → 0 and 189 → -1. The arithmetic uses 7 significant digits.
     */
    private int getArrowState(BigDecimal monthP, BigDecimal previousMonthP, int tolerance) {
        BigDecimal myTolerance = new BigDecimal(tolerance);
        BigDecimal maxChange = previousMonthP.divide(HUNDRED, MathContext.DECIMAL32).multiply(myTolerance, MathContext.DECIMAL32);

        if (previousMonthP.add(maxChange).compareTo(monthP) < 0) {
            return 1;
        } else if (previousMonthP.subtract(maxChange).compareTo(monthP) > 0) {
            return -1;
        }
        return 0;
    }


    /**
     * Up means positive and down means negative, swapped when inversed; state 0 is idle.
     */
    private int getColorByState(int state, boolean isInversed) {
        if (state >= 1) {
            return !isInversed ? colorPositive : colorNegative;
        } else if (state <= -1) {
            return !isInversed ? colorNegative : colorPositive;
        } else {
            return colorIdle;
        }
    }

    private int getArrowDrawableByState(int state, boolean isBold) {
        if (isBold) {
            if (state >= 1) {
                return arrowUpBold;
            } else if (state <= -1) {
                return arrowDownBold;
            } else {
                return arrowForwardBold;
            }
        } else {
            if (state >= 1) {
                return arrowUp;
            } else if (state <= -1) {
                return arrowDown;
            } else {
                return arrowForward;
            }
        }
    }
}
