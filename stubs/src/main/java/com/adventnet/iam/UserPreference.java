// Stand-in for the maker's cloud identity service client (com.adventnet.iam): a user's settings
// kept by the identity service (date format, theme, two-factor state, ...), held under the names
// the product's sync stores them with (DATE_FORMAT, THEME, USER_TFA_STATUS, IS_TFA_ENABLED, ...).
package com.adventnet.iam;

import java.util.Map;

public class UserPreference extends IAMRecord {

    public UserPreference(Map<String, ?> attributes) {
        super(attributes);
    }

    public String getDateFormat() { return string("DATE_FORMAT"); }
    public String getUserFonts() { return string("USER_FONTS"); }
    public String getTheme() { return string("THEME"); }
    public int getUserTFAStatus() { return integer("USER_TFA_STATUS"); }
    public int getTFAPrefOption() { return integer("TFA_PREF_OPTION"); }
    public int getPhotoViewPermission() { return integer("PHOTO_VIEW_PERMISSION"); }
    public int getNewsLetterSubscription() { return integer("NEWS_LETTER_SUBSCRIPTION"); }
    public boolean isPasswordExpiryNotificationEnabled() { return flag("IS_PASSWORD_EXPIRY_NOTIFICATION_ENABLED"); }
    public boolean isUserPhotoExist() { return flag("IS_USER_PHOTO_EXIST"); }
    public boolean isUsingTFA() { return flag("IS_USING_TFA"); }
    public boolean isTFAEnabled() { return flag("IS_TFA_ENABLED"); }
}
