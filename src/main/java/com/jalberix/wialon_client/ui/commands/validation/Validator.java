/*
 * Contract for one check on a field's text, returning either success or an error message.
 */
package com.jalberix.wialon_client.ui.commands.validation;

public interface Validator {

    ValidationResult validate(String sourceValue);

}
