/*
 * Describes a validation failure whose message is a template with positional placeholders, filled
 * in each time getMessage is called.
 */
package com.calvodex.ads.fw.criteriabuilder.modal;

public class ValidationError extends Exception {
    public Object[] messageReplacePlaceHolders;
    public String genericMessage;

    public ValidationError(String message, Object... messageReplacePlaceHolders) {
        this.messageReplacePlaceHolders = messageReplacePlaceHolders;
        this.genericMessage = message;
    }

    @Override
    public String getMessage() {
        return replacePlaceholders(this.genericMessage, this.messageReplacePlaceHolders);
    }

    /**
     * Each {i} is replaced by params[i] as text, so "Field {0} exceeds {1}" with ("age", 5)
     * becomes "Field age exceeds 5"; placeholders with no matching param stay as written.
     */
    public static String replacePlaceholders(String input, Object...params) {
        for (int i = 0; i < params.length; i++) {
            input = input.replace("{" + i + "}", String.valueOf(params[i]));
        }
        return input;
    }

}
