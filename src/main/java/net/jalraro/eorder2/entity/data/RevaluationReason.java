/*
 * Public-field pair of reason code and name; the two-argument constructor takes the name first.
 */
package net.jalraro.eorder2.entity.data;

public class RevaluationReason {
    public String code;
    public String name;

    public RevaluationReason(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public RevaluationReason() {
    }

}
