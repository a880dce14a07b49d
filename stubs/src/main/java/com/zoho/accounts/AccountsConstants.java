// Stand-in for the maker's cloud accounts service: names used in account records.
package com.zoho.accounts;

public final class AccountsConstants {

    private AccountsConstants() {
    }

    public enum UserType {
        USER, ADMIN, SUPER_ADMIN, GUEST
    }
}
