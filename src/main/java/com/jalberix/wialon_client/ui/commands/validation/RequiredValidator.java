/*
 * Fails only when the raw value is null or empty. The value is not trimmed, so whitespace-only
 * input passes.
 */
package com.jalberix.wialon_client.ui.commands.validation;

import android.text.TextUtils;

public class RequiredValidator implements Validator{

    private final String errorMessage;

    public RequiredValidator(String errorMessageIfEmpty) {
        this.errorMessage = errorMessageIfEmpty.trim();
    }

    @Override
    public ValidationResult validate(String sourceValue) {
        return TextUtils.isEmpty(sourceValue) ? ValidationResult.newErrorResult(errorMessage) : ValidationResult.newSuccessfulResult();
    }
}
