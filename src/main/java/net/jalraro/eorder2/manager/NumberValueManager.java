/*
 * Holds one BigDecimal quantity and keeps it inside a minimum, a maximum and steps of a
 * multiplier. It notifies one optional listener each time a value is stored. increaseValue and
 * decreaseValue move the value by one multiplier step, and setValue clamps any input; three flags
 * choose what happens at the bounds. Changing the bounds or the multiplier does not touch the
 * current value; they take effect on the next increase, decrease or set, and every bound check
 * compares doubleValue results.
 */
package net.jalraro.eorder2.manager;

import java.math.BigDecimal;

import net.jalraro.eorder2.util.Utils;

public class NumberValueManager {

    public static final BigDecimal DEFAULT_MIN_VALUE = new BigDecimal(-1000000);
    public static final BigDecimal DEFAULT_MAX_VALUE = new BigDecimal(1000000);
    public static final BigDecimal DEFAULT_MULTIPLIER_VALUE = BigDecimal.ONE;

    private BigDecimal value = BigDecimal.ZERO;
    private BigDecimal minValue = DEFAULT_MIN_VALUE;
    private BigDecimal maxValue = DEFAULT_MAX_VALUE;
    private BigDecimal multiplier = DEFAULT_MULTIPLIER_VALUE;
    /**
     * When true, a step below the minimum lands on zero, and setValue stores a zero of scale 0
     * even when it lies outside the bounds.
     */
    private boolean isZeroQuantityAvailable = false;
    /**
     * When true, a step past the maximum is refused and setValue caps at Utils.roundDown(maxValue,
     * multiplier); when false, both use maxValue itself.
     */
    private boolean isMaxValueRestrictedByMultiplier = true;
    /**
     * When false, setValue passes any in-range input through Utils.roundUp with the multiplier;
     * when true, in-range input is stored as given.
     */
    private boolean isValueCanBeSettedWithoutMultiplierRestriction = false;

    public boolean isValueCanBeSettedWithoutMultiplierRestriction() {
        return isValueCanBeSettedWithoutMultiplierRestriction;
    }

    public void setValueCanBeSettedWithoutMultiplierRestriction(boolean isValueCanBeSettedWithoutMultiplierRestriction) {
        this.isValueCanBeSettedWithoutMultiplierRestriction = isValueCanBeSettedWithoutMultiplierRestriction;
    }

    public boolean isMaxValueRestrictedByMultiplier() {
        return isMaxValueRestrictedByMultiplier;
    }

    public void setMaxValueRestrictedByMultiplier(boolean maxValueRestrictedByMultiplier) {
        this.isMaxValueRestrictedByMultiplier = maxValueRestrictedByMultiplier;
    }

    public boolean isZeroQuantityAvailable() {
        return isZeroQuantityAvailable;
    }

    public void setZeroQuantityAvailable(boolean zeroQuantityAvailable) {
        this.isZeroQuantityAvailable = zeroQuantityAvailable;
    }

    public BigDecimal getMinValue() {
        return minValue;
    }

    public void setMinValue(BigDecimal minValue) {
        if (minValue != null) {
            this.minValue = minValue;
        } else {
            throw new IllegalArgumentException("value can't be null");
        }
    }

    public BigDecimal getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(BigDecimal maxValue) {
        if (maxValue != null) {
            this.maxValue = maxValue;
        } else {
            throw new IllegalArgumentException("value can't be null");
        }
    }

    public BigDecimal getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(BigDecimal multiplier) {
        // Only a value for which Utils.isBigDecimalMoreThan0 returns true is kept; anything else
        // throws, and the old multiplier stays in place.
        if (Utils.isBigDecimalMoreThan0(multiplier)) {
            this.multiplier = multiplier;
        } else {
            throw new IllegalArgumentException("value can't be null or zero");
        }
    }

    public BigDecimal getValue() {
        return value;
    }

    private OnNumberValueChangedListener onNumberValueChangedListener;

    public void setOnNumberValueChangedListener(OnNumberValueChangedListener onNumberValueChangedListener) {
        this.onNumberValueChangedListener = onNumberValueChangedListener;
    }

    public void increaseValue() {
        BigDecimal newValue = value.add(multiplier);
        // Example: value 9, multiplier 2, max 10 gives 11. With the restriction on, nothing
        // changes and the listener is not called; with it off, the value becomes 10.
        if (newValue.doubleValue() > maxValue.doubleValue()) {
            if (isMaxValueRestrictedByMultiplier()) {
                return;
            } else {
                newValue = maxValue;
            }
        }
        // Reached when the stored value lies below a minimum that was raised after it was stored;
        // the step then jumps to Utils.roundUp(minValue, multiplier).
        if (newValue.doubleValue() < minValue.doubleValue()) {
            newValue = BigDecimal.valueOf(Utils.roundUp(minValue, multiplier));
        }

        value = newValue;
        fireOnNumberValueChangedListener();
    }

    public void decreaseValue(){
        BigDecimal newValue = value.subtract(multiplier);
        // Example: value 1, multiplier 2, min 0 gives -1. With zero allowed the value becomes 0,
        // even when the minimum is above zero; otherwise the call returns without notifying.
        if (newValue.doubleValue() < minValue.doubleValue()) {
            if (isZeroQuantityAvailable()) {
                newValue = BigDecimal.ZERO;
            } else {
                return;
            }
        }
        value = newValue;
        fireOnNumberValueChangedListener();
    }

    public void setValue(BigDecimal value) {
        // equals is scale-sensitive, so only a zero of scale 0 takes this shortcut and 0.00 falls
        // through to the clamping below. A null value throws NullPointerException here or at the
        // next comparison.
        if (isZeroQuantityAvailable() && value.equals(BigDecimal.ZERO)) {
            this.value = value;
            fireOnNumberValueChangedListener();
            return;
        }

        // The test uses >=, so an input equal to the maximum also goes through roundDown when the
        // multiplier restriction is on.
        if (value.doubleValue() >= maxValue.doubleValue()) {
            if (isMaxValueRestrictedByMultiplier()) {
                value = BigDecimal.valueOf(Utils.roundDown(maxValue, multiplier));
            } else {
                value = maxValue;
            }
        } else if (value.doubleValue() < minValue.doubleValue()) {
            value = BigDecimal.valueOf(Utils.roundUp(minValue, multiplier));
        } else {
            if (!isValueCanBeSettedWithoutMultiplierRestriction()) {
                // Rounding up can carry an in-range input past the maximum, so the result is
                // capped again by the same rule as the first branch.
                value = BigDecimal.valueOf(Utils.roundUp(value, multiplier));
                if (value.doubleValue() > maxValue.doubleValue()) {
                    value = isMaxValueRestrictedByMultiplier()
                            ? BigDecimal.valueOf(Utils.roundDown(maxValue, multiplier)) : maxValue;
                }
            }
        }
        this.value = value;
        // The listener is notified even when the stored value did not change.
        fireOnNumberValueChangedListener();
    }

    private void fireOnNumberValueChangedListener() {
        if (onNumberValueChangedListener != null) {
            onNumberValueChangedListener.onNumberValueChanged(value);
        }
    }

    public interface OnNumberValueChangedListener {
        void onNumberValueChanged(BigDecimal value);
    }
}
