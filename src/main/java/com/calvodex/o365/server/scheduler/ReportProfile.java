/*
 * Holds one scheduled report profile for one account. setDetails takes its name, description,
 * profile id, business-hour type and deprecated and disabled state from the profile rows and the
 * audit setting.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.persistence.Row;

class ReportProfile extends ScheduleReport {

    private Long profileId = null;
    /**
     * Defaults to 1 until setDetails reads BUSINESS_HOUR_TYPE.
     */
    private int businessHourType = 1;

    ReportProfile(Long id, Long accountId) {
        super(id, accountId);
    }

    public void setDetails(Row reportProfileRow, Row profileDetailsRow, Row customProfileSettingsRow, Boolean auditEnabled) {
        this.displayName = (String) reportProfileRow.get("REPORT_PROFILE_NAME");
        // A custom description applies only when the settings row exists and its
        // CUSTOM_DESCRIPTION is non-null.
        this.description = customProfileSettingsRow != null && customProfileSettingsRow.get("CUSTOM_DESCRIPTION") != null ? (String) customProfileSettingsRow.get("CUSTOM_DESCRIPTION") : (String) reportProfileRow.get("DESCRIPTION");
        this.name = (String) reportProfileRow.get("REPORT_PROFILE_NAME");
        this.profileId = (Long) reportProfileRow.get("PROFILE_ID");
        this.businessHourType = (Integer) reportProfileRow.get("BUSINESS_HOUR_TYPE");
        // A missing details row leaves the profile not deprecated.
        this.isDeprecated = profileDetailsRow != null && ((Integer) profileDetailsRow.get("DEPRECATION_STATUS")) != 0;
        // The profile is disabled when its row is not ENABLED or when auditEnabled is false. Both
        // values must be non-null, since they are unboxed.
        this.isDisabled = !(Boolean) (reportProfileRow.get("ENABLED")) || !auditEnabled;
    }

    public Long getProfileId() {
        return profileId;
    }

    public int getBusinessHourType() {
        return businessHourType;
    }
}
