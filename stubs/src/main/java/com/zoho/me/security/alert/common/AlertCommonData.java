// Stand-in for the maker's security-advisory subscription client: the contact details an
// installation registers to receive security advisories.
package com.zoho.me.security.alert.common;

public class AlertCommonData {

    private final String productName;
    private String primaryContact;
    private String telephone;
    private String country;
    private String state;
    private String orgName;
    private String ccs;

    public AlertCommonData(String productName) {
        this.productName = productName;
    }

    public String getProductName() {
        return productName;
    }

    public String getPrimaryContact() {
        return primaryContact;
    }

    public void setPrimaryContact(String primaryContact) {
        this.primaryContact = primaryContact;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    /** Secondary addresses, comma separated. */
    public String getCcs() {
        return ccs;
    }

    public void setCcs(String ccs) {
        this.ccs = ccs;
    }
}
