/*
 * Checks that a text value is a plain decimal number within two inclusive bounds. Empty, malformed
 * and out-of-range input all return the same configured error message.
 */
package com.jalberix.wialon_client.ui.commands.validation;

import android.text.TextUtils;

public class MinMaxNumberValidator implements Validator {

    private final double minValue;
    private final double maxValue;
    private final String errorMessage;

    public MinMaxNumberValidator(double minValue, double maxValue, String errorMessage) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.errorMessage = errorMessage;
    }

    @Override
    public ValidationResult validate(String sourceValue) {
        // The value must not be null, since it is trimmed before any check.
        String value = sourceValue.trim();

        // Blank input fails first. Input that does not match the pattern fails next, so
        // parseDouble never runs on it. The pattern takes an optional leading minus, then digits
        // with an optional point and fraction, or a point followed by digits. So "12", "-3." and
        // ".5" pass, while "+1", "1e3" and "1,5" fail.
        if (TextUtils.isEmpty(value)) {
            return ValidationResult.newErrorResult(errorMessage);
        }
        else if (!value.matches("-?(\\d+\\.?\\d*|\\.\\d+)")) {
            return ValidationResult.newErrorResult(errorMessage);
        } else {
            double valueAsDouble = Double.parseDouble(value);
            if (!isValueInRange(valueAsDouble, minValue, maxValue)) {
                return ValidationResult.newErrorResult(errorMessage);
            } else {
                return ValidationResult.newSuccessfulResult();
            }
        }
    }

    private boolean isValueInRange(double targetValue, double minValue, double maxValue) {
        // Both ends are inclusive: with bounds 0 and 100, both 0 and 100 pass and 100.5 fails.
        return (minValue <= targetValue && targetValue <= maxValue);
    }
}
