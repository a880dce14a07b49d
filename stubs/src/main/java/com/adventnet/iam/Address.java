// Stand-in for the maker's cloud identity service client (com.adventnet.iam): a user's home or
// work address as sent to and read from the identity service; a plain holder of its fields.
package com.adventnet.iam;

public class Address {

    private String streetAddr;
    private String poBox;
    private String city;
    private String state;
    private String postalCode;
    private String phone;
    private String mobile;
    private String fax;
    private String companyName;
    private String jobTitle;
    private String locationName;
    private String seatingLocation;

    public String getStreetAddr() { return streetAddr; }
    public void setStreetAddr(String streetAddr) { this.streetAddr = streetAddr; }
    public String getPoBox() { return poBox; }
    public void setPoBox(String poBox) { this.poBox = poBox; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public String getFax() { return fax; }
    public void setFax(String fax) { this.fax = fax; }
    public String getCompanyName() { return companyName; }
    public void setCompanyName(String companyName) { this.companyName = companyName; }
    public String getJobTitle() { return jobTitle; }
    public void setJobTitle(String jobTitle) { this.jobTitle = jobTitle; }
    public String getLocationName() { return locationName; }
    public String getSeatingLocation() { return seatingLocation; }
    public void setSeatingLocation(String seatingLocation) { this.seatingLocation = seatingLocation; }
}
