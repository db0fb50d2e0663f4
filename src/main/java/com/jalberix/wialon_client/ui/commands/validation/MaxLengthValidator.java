/*
 * Validator that fails with one fixed message when the input is longer than a limit.
 */
package com.jalberix.wialon_client.ui.commands.validation;

/**
 * Fails when the value is longer than maxLength characters.
 */
public class MaxLengthValidator implements Validator {

    private final int maxLength;
    private final String errorMessage;

    public MaxLengthValidator(int maxLength, String errorMessage) {
        this.maxLength = maxLength;
        this.errorMessage = errorMessage;
    }

    @Override
    public ValidationResult validate(String sourceValue) {
        // Counts UTF-16 chars and passes at exactly the limit: with maxLength 5, "abcde" passes
        // and "abcdef" fails; sourceValue must not be null.
        return sourceValue.length() > maxLength ? ValidationResult.newErrorResult(errorMessage) : ValidationResult.newSuccessfulResult();
    }
}
