package com.calvodex.ads.fw.iamapps.cloud.zoho;

/**
 * A failure reported by the Zoho connector: either a status text already formatted by the caller,
 * or one of the known Zoho error codes, whose message is "code - description".
 */
public class ZohoException extends Exception {

    /** The Zoho errors the connector tells apart. */
    public enum ErrorCode {
        API106("The authentication token is empty or invalid"),
        AUTH001("The user name or password is incorrect"),
        U103("The user account is inactive or disabled");

        private final String description;

        ErrorCode(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    public ZohoException(String message) {
        super(message);
    }

    public ZohoException(ErrorCode errorCode) {
        super(getErrorMessage(errorCode));
    }

    /**
     * The message of an error code Zoho answered with: "code - description" for a known code,
     * the code itself for any other.
     */
    public static String getErrorMessage(String errorCode) {
        if (errorCode != null) {
            for (ErrorCode known : ErrorCode.values()) {
                if (known.name().equalsIgnoreCase(errorCode.trim())) {
                    return getErrorMessage(known);
                }
            }
        }
        return errorCode;
    }

    private static String getErrorMessage(ErrorCode errorCode) {
        return errorCode.name() + " - " + errorCode.getDescription();
    }
}
