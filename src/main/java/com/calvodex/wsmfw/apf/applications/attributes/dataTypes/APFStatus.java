/*
 * Holds a user status as one of three coded states and converts it between numbers, strings and
 * display text keys. setValue accepts any number or numeric string and maps codes it does not know
 * to INACTIVE. setRestValue accepts only the active and inactive codes and rejects everything else
 * with an invalid-status error. Both setters parse input through formatStatus. getValue and
 * getDisplayValue read the single userStatus field, and fall back to the inactive code or a dash
 * while nothing has been set.
 */
package com.calvodex.wsmfw.apf.applications.attributes.dataTypes;

import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.wsmfw.apf.common.exception.APFError;

import org.json.JSONObject;

public class APFStatus extends APFInteger {
    public enum UserStatus {
        INACTIVE(0, "apf.common.text.inactive"), ACTIVE(1, "apf.common.text.active"), DELETED(2, "apf.common.text.deleted");

        private final Integer status;
        private final String statusString;

        UserStatus(Integer status, String statusString) {
            this.status = status;
            this.statusString = statusString;
        }

        /**
         * Searches the three constants in order. Any code without a match, including null, yields
         * INACTIVE rather than an error, so 7 maps to INACTIVE with code 0.
         */
        public static UserStatus getStatus(Integer status) {
            for (UserStatus userStatus : UserStatus.values()) {
                if (userStatus.getStatus().equals(status)) {
                    return userStatus;
                }
            }
            return INACTIVE;
        }

        public Integer getStatus() {
            return status;
        }

        public String getStatusString() {
            return statusString;
        }
    }

    UserStatus userStatus;

    public APFStatus() {
    }

    @Override
    public Long setValue(Object value) {
        // A null input leaves the current status unchanged and returns null instead of the stored
        // code.
        if (value == null) {
            return null;
        }
        Integer status = formatStatus(value);
        this.userStatus = UserStatus.getStatus(status);
        return getValue();
    }

    @Override
    public Object setRestValue(Object value) {
        // JSON null skips both checks and reaches the exception below. So do DELETED's code 2 and
        // every other number, so REST input can only set active or inactive.
        if (!value.equals(JSONObject.NULL)) {
            Integer status = formatStatus(value);
            if (status.equals(UserStatus.ACTIVE.getStatus())) {
                this.userStatus = UserStatus.ACTIVE;
                return getValue();
            }
            if (status.equals(UserStatus.INACTIVE.getStatus())) {
                this.userStatus = UserStatus.INACTIVE;
                return getValue();
            }
        }
        throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "apf.error_msg.attribute.invalid_status_code");
    }

    @Override
    public Long getValue() {
        // An unset status reports the inactive code 0 as a long.
        if (userStatus == null) {
            return (long) UserStatus.INACTIVE.getStatus();
        }
        return (long) userStatus.getStatus();
    }

    @Override
    public String getDisplayValue() {
        // An unset status displays as a dash, not as the inactive text key.
        if (userStatus == null) {
            return "-";
        }
        return userStatus.getStatusString();
    }

    @Override
    public Long getResetValue() {
        return (long) UserStatus.INACTIVE.getStatus();
    }

    /**
     * Numbers are truncated by intValue, so 1.9 becomes 1 (ACTIVE). Strings must parse as whole
     * integers, so "1.0" or " 1" fail. Any other type, such as a Boolean, is rejected with the
     * invalid status code error.
     */
    private Integer formatStatus(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        } else if (value instanceof String) {
            int status;
            try {
                status = Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "apf.error_msg.attribute.invalid_status_code");
            }
            return status;
        }
        throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "apf.error_msg.attribute.invalid_status_code");
    }
}
