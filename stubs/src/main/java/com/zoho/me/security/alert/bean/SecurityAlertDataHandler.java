// Stand-in for the maker's security-advisory subscription client: what the product supplies: its
// data for registration and who may change the subscription.
package com.zoho.me.security.alert.bean;

import com.zoho.me.security.alert.common.AlertCommonData;

import javax.servlet.http.HttpServletRequest;

public interface SecurityAlertDataHandler {

    AlertCommonData getCommanData();

    boolean allowUserToUpdate(HttpServletRequest request);
}
