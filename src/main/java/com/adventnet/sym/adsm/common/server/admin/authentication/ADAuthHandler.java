package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

public class ADAuthHandler {

    /**
     * The account rows (AaaLogin, AaaUser, ...) of the login in the domain for the service; an
     * empty DataObject when there is no such login.
     */
    public static DataObject getAccountDO(String loginName, String domainName, String serviceName) throws DataAccessException {
        // AuthDBUtil takes the service name before the domain name, the reverse of this method's
        // own parameter order.
        return AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
    }
}
