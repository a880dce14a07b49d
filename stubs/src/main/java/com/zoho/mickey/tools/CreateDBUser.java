// Stand-in for the host framework's database tools: creates the login the product uses, through a
// super user's connection.
package com.zoho.mickey.tools;

import com.adventnet.db.adapter.DBAdapter;

public interface CreateDBUser {

    /**
     * Creates (or, when it exists, resets the password of) userName, connecting to url as the
     * super user; privileges names what the user is granted ("default": connect, create and
     * temporary on the database).
     */
    void createUser(DBAdapter dbAdapter, String url, String superUser, String superPassword, String userName,
            String password, String privileges) throws Exception;
}
