// Stand-in for the maker's cloud accounts service: the account records sent to and received from
// it (users with their e-mails, addresses, location, extended info and password), as plain
// immutable values made with builders.
package com.zoho.accounts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AccountsProto {

    private AccountsProto() {
    }

    public static final class Account {

        private Account() {
        }

        public static final class User {
            private final Builder b;

            private User(Builder b) {
                this.b = b;
            }

            public static Builder newBuilder() {
                return new Builder();
            }

            public String getZuid() { return b.zuid; }
            public String getFirstName() { return b.firstName; }
            public String getLastName() { return b.lastName; }
            public String getDisplayName() { return b.displayName; }
            public int getUserRole() { return b.userRole; }
            public long getDateOfBirth() { return b.dateOfBirth; }
            public String getGender() { return b.gender; }
            public String getLanguageCode() { return b.languageCode; }
            public String getCountryCode() { return b.countryCode; }
            public Password getPassword() { return b.password; }
            public int getUserStatus() { return b.userStatus; }
            public String getUserType() { return b.userType; }
            public UserExtendedInfo getUserExtendedInfo() { return b.extendedInfo; }
            public UserEmail getUserEmail(int index) { return b.emails.get(index); }
            public Address getAddress(int index) { return b.addresses.get(index); }

            public static final class Builder {
                private String zuid;
                private String firstName;
                private String lastName;
                private String displayName;
                private int userRole;
                private long dateOfBirth;
                private long dateOfJoining;
                private String aboutMe;
                private String gender;
                private String languageCode;
                private String countryCode;
                private Password password;
                private int userStatus;
                private String userType;
                private UserExtendedInfo extendedInfo;
                private UserLocation location;
                private final List<UserEmail> emails = new ArrayList<>();
                private final List<Address> addresses = new ArrayList<>();

                public Builder setZuid(String v) { zuid = v; return this; }
                public Builder setFirstName(String v) { firstName = v; return this; }
                public Builder setLastName(String v) { lastName = v; return this; }
                public Builder setDisplayName(String v) { displayName = v; return this; }
                public Builder setUserRole(int v) { userRole = v; return this; }
                public Builder setDateOfBirth(long v) { dateOfBirth = v; return this; }
                public Builder setDateOfJoining(long v) { dateOfJoining = v; return this; }
                public Builder setAboutMe(String v) { aboutMe = v; return this; }
                public Builder setGender(String v) { gender = v; return this; }
                public Builder setLanguageCode(String v) { languageCode = v; return this; }
                public Builder setCountryCode(String v) { countryCode = v; return this; }
                public Builder setPassword(Password v) { password = v; return this; }
                public Builder setUserStatus(int v) { userStatus = v; return this; }
                public Builder setUserType(String v) { userType = v; return this; }
                public Builder setUserExtendedInfo(UserExtendedInfo v) { extendedInfo = v; return this; }
                public Builder setUserLocation(UserLocation v) { location = v; return this; }
                public Builder addUserEmail(UserEmail v) { emails.add(v); return this; }
                public Builder addAddress(Address v) { addresses.add(v); return this; }

                public User build() {
                    Builder copy = new Builder();
                    copy.zuid = zuid; copy.firstName = firstName; copy.lastName = lastName; copy.displayName = displayName;
                    copy.userRole = userRole; copy.dateOfBirth = dateOfBirth; copy.dateOfJoining = dateOfJoining;
                    copy.aboutMe = aboutMe; copy.gender = gender; copy.languageCode = languageCode; copy.countryCode = countryCode;
                    copy.password = password; copy.userStatus = userStatus; copy.userType = userType;
                    copy.extendedInfo = extendedInfo; copy.location = location;
                    copy.emails.addAll(emails); copy.addresses.addAll(addresses);
                    return new User(copy);
                }
            }

            public static final class UserExtendedInfo {
                private final String employeeId;
                private final String managerZuid;

                private UserExtendedInfo(Builder b) {
                    employeeId = b.employeeId;
                    managerZuid = b.managerZuid;
                }

                public static Builder newBuilder() { return new Builder(); }
                public String getEmployeeId() { return employeeId; }
                public String getManagerZuid() { return managerZuid; }

                public static final class Builder {
                    private String employeeId;
                    private String managerZuid;

                    public Builder setEmployeeId(String v) { employeeId = v; return this; }
                    public Builder setManagerZuid(String v) { managerZuid = v; return this; }
                    public UserExtendedInfo build() { return new UserExtendedInfo(this); }
                }
            }

            public static final class UserLocation {
                private final String locationNameApl;
                private final String zuid;

                private UserLocation(Builder b) {
                    locationNameApl = b.locationNameApl;
                    zuid = b.zuid;
                }

                public static Builder newBuilder() { return new Builder(); }
                public String getZuid() { return zuid; }

                public static final class Builder {
                    private String locationNameApl;
                    private String zuid;

                    public Builder setLocationNameApl(String v) { locationNameApl = v; return this; }
                    public Builder setZuid(String v) { zuid = v; return this; }
                    public UserLocation build() { return new UserLocation(this); }
                }
            }

            public static final class UserEmail {
                private final String emailId;
                private final boolean primary;
                private final boolean verified;

                private UserEmail(Builder b) {
                    emailId = b.emailId;
                    primary = b.primary;
                    verified = b.verified;
                }

                public static Builder newBuilder() { return new Builder(); }
                public String getEmailId() { return emailId; }
                public boolean getIsPrimary() { return primary; }

                public static final class Builder {
                    private String emailId;
                    private boolean primary;
                    private boolean verified;

                    public Builder setEmailId(String v) { emailId = v; return this; }
                    public Builder setIsPrimary(boolean v) { primary = v; return this; }
                    public Builder setIsVerified(boolean v) { verified = v; return this; }
                    public UserEmail build() { return new UserEmail(this); }
                }
            }

            public static final class Password {
                private final String password;

                private Password(Builder b) {
                    password = b.password;
                }

                public static Builder newBuilder() { return new Builder(); }
                public String getPassword() { return password; }

                @Override
                public String toString() {
                    return "Password[****]";
                }

                public static final class Builder {
                    private String password;

                    public Builder setPassword(String v) { password = v; return this; }
                    public Password build() { return new Password(this); }
                }
            }

            public static final class Address {
                private final Builder b;

                private Address(Builder b) {
                    this.b = b;
                }

                public static Builder newBuilder() { return new Builder(); }
                public String getCity() { return b.city; }
                public String getState() { return b.state; }
                public String getPostalCode() { return b.postalCode; }
                public String getPhone() { return b.phone; }
                public String getCountry() { return b.country; }
                public String getMobile() { return b.mobile; }
                public String getCompanyName() { return b.companyName; }
                public String getJobTitle() { return b.jobTitle; }
                public String getSeatingLocation() { return b.seatingLocation; }
                public String getFax() { return b.fax; }

                public static final class Builder {
                    private int addressType;
                    private String streetAddress;
                    private String postBox;
                    private String city;
                    private String state;
                    private String postalCode;
                    private String phone;
                    private String country;
                    private String mobile;
                    private String companyName;
                    private String jobTitle;
                    private String seatingLocation;
                    private String fax;

                    public Builder setAddressType(int v) { addressType = v; return this; }
                    public Builder setStreetAddress(String v) { streetAddress = v; return this; }
                    public Builder setPostBox(String v) { postBox = v; return this; }
                    public Builder setCity(String v) { city = v; return this; }
                    public Builder setState(String v) { state = v; return this; }
                    public Builder setPostalCode(String v) { postalCode = v; return this; }
                    public Builder setPhone(String v) { phone = v; return this; }
                    public Builder setCountry(String v) { country = v; return this; }
                    public Builder setMobile(String v) { mobile = v; return this; }
                    public Builder setCompanyName(String v) { companyName = v; return this; }
                    public Builder setJobTitle(String v) { jobTitle = v; return this; }
                    public Builder setSeatingLocation(String v) { seatingLocation = v; return this; }
                    public Builder setFax(String v) { fax = v; return this; }

                    public Address build() {
                        Builder c = new Builder();
                        c.addressType = addressType; c.streetAddress = streetAddress; c.postBox = postBox; c.city = city;
                        c.state = state; c.postalCode = postalCode; c.phone = phone; c.country = country; c.mobile = mobile;
                        c.companyName = companyName; c.jobTitle = jobTitle; c.seatingLocation = seatingLocation; c.fax = fax;
                        return new Address(c);
                    }
                }
            }
        }
    }
}
