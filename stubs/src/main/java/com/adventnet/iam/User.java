// Stand-in for the maker's cloud identity service client (com.adventnet.iam): a user account as
// the identity service describes it. Its attributes are held under the names the product's sync
// stores them with (ZUID, FIRST_NAME, PRIMARY_EMAIL, STATUS, IS_ORG_ADMIN, ...), with the home and
// the work address beside them. Status 1 is an active user.
package com.adventnet.iam;

import java.util.Map;

public class User extends IAMRecord {

    private final Address address;
    private final Address workAddress;

    public User(Map<String, ?> attributes, Address address, Address workAddress) {
        super(attributes);
        this.address = address;
        this.workAddress = workAddress;
    }

    public long getZUID() { return number("ZUID"); }
    public String getZuid() { return string("ZUID"); }
    public String getZaid() { return string("ZAID"); }
    public String getZoid() { return string("ZOID"); }
    public String getFirstName() { return string("FIRST_NAME"); }
    public String getLastName() { return string("LAST_NAME"); }

    public String getFullName() {
        String fullName = string("FULL_NAME");
        if (fullName != null) {
            return fullName;
        }
        String first = getFirstName() == null ? "" : getFirstName();
        String last = getLastName() == null ? "" : getLastName();
        return (first + " " + last).trim();
    }

    public String getDisplayName() { return string("DISPLAY_NAME"); }
    public String getPrimaryEmail() { return string("PRIMARY_EMAIL"); }
    public int getGender() { return string("GENDER") == null ? -1 : integer("GENDER"); }
    public String getIDP() { return string("IDP"); }
    public int getUserRole() { return integer("ROLE"); }
    public int getUserStatus() { return integer("STATUS"); }
    public int getUserRealStatus() { return integer("USER_REAL_STATUS"); }
    public String getVerifiedEmail() { return string("VERIFIED_EMAIL"); }
    public String getVerifiedPrimaryEmail() { return string("VERIFIED_PRIMARY_EMAIL"); }
    public String getDisplayId() { return string("DISPLAY_ID"); }
    public String getSkypeId() { return string("SKYPE_ID"); }
    public String getContactEmail() { return string("CONTACT_EMAIL"); }
    public String getContactMobile() { return string("CONTACT_MOBILE"); }
    public String getCountry() { return string("COUNTRY"); }
    public String getLanguage() { return string("LANGUAGE"); }
    public long getDateOfBirth() { return number("DATE_OF_BIRTH"); }
    public long getLastModifiedTime() { return number("LAST_UPDATED_TIME"); }
    public long getRegisteredTime() { return number("REGISTERED_TIME"); }
    public String getLocaleInfo() { return string("LOCALE"); }
    public String getTimezone() { return string("TIME_ZONE"); }
    public String getReferer() { return string("REFERER"); }
    public Address getAddress() { return address; }
    public Address getWorkAddress() { return workAddress; }

    public boolean isActive() { return getUserStatus() == 1; }
    public boolean hasVerifiedEmail() { return flag("HAS_VERIFIED_EMAIL"); }
    public boolean hasVerifiedMobile() { return flag("HAS_VERIFIED_MOBILE"); }
    public boolean hasVerifiedMobileScreenName() { return flag("HAS_VERIFIED_MOBILE_SCREEN_NAME"); }
    public boolean isConfirmed() { return flag("IS_CONFIRMED"); }
    public boolean isOrgUser() { return flag("IS_ORG_USER"); }
    public boolean isOrgAdmin() { return flag("IS_ORG_ADMIN"); }
    public boolean isOrgSuperAdmin() { return flag("IS_ORG_SUPER_ADMIN"); }
    public boolean isExpired() { return flag("IS_EXPIRED"); }
    public boolean isClosed() { return flag("IS_CLOSED"); }
    public boolean isGroup() { return flag("IS_GROUP"); }
    public boolean isActiveGroup() { return flag("IS_ACTIVE_GROUP"); }
    public boolean isCaptchaEntered() { return flag("IS_CAPTCHA_ENTERED"); }
    public boolean isCentralOrgUser() { return flag("IS_CENTRAL_ORG_USER"); }
    public boolean isClientPortalUser() { return flag("IS_CLIENT_PORTAL_USER"); }
    public boolean isPhoneNumberSignup() { return flag("IS_PHONE_NUMBER_SIGNUP"); }
    public boolean isPartnerAccount() { return flag("IS_PARTNER_ACCOUNT"); }
    public boolean isPartnerUser() { return flag("IS_PARTNER_USER"); }
    public boolean isPartnerAdmin() { return flag("IS_PARTNER_ADMIN"); }
    public boolean isPartnerSuperAdmin() { return flag("IS_PARTNER_SUPER_ADMIN"); }
}
