/*
 * Immutable outcome of one validation, made only through its two factories because the constructor
 * is private. A success always carries a null message; an error carries the message it was given.
 */
package com.jalberix.wialon_client.ui.commands.validation;

/**
 * Outcome of one Validator: success, or failure with the message to show.
 */
public class ValidationResult {

    private final boolean successful;
    private final String errorMessage;

    private ValidationResult(boolean successful, String errorMessage) {
        this.successful = successful;
        this.errorMessage = errorMessage;
    }

    public static ValidationResult newErrorResult(String errorMessage) {
        return new ValidationResult(false, errorMessage);
    }

    public static ValidationResult newSuccessfulResult() {
        return new ValidationResult(true, null);
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
