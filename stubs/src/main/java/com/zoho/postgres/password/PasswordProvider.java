// Stand-in for the maker's PostgreSQL migration library: gives the password of a database user
// when the connection settings do not hold it.
package com.zoho.postgres.password;

public interface PasswordProvider {

    String getPassword(String userName);
}
