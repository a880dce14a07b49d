// Stand-in for the host framework's licence library: a user a licence file is issued to.
package com.adventnet.tools.prevalent;

public class User {

    private final String name;
    private final String numberOfDays;

    public User(String name, String numberOfDays) {
        this.name = name;
        this.numberOfDays = numberOfDays;
    }

    /** Days of evaluation the licence gives this user. */
    public String getNumberOfDays() {
        return numberOfDays;
    }
}
