/*
 * Holds labels for the authentication types and keys for the user kinds. The first label is not a
 * literal: it is read from the application domain name when the class is initialized.
 */
package com.calvodex.o365.server.authentication;

import com.calvodex.ads.fw.common.util.CommonUtil;

public class AuthConstants {

    public static final String O365_AUTHENTICATION = CommonUtil.getApplicationDomainName();
    public static final String MICROSOFT_AUTHENTICATION = "Microsoft365 Authentication";//No I18N
    public static final String AD_AUTHENTICATION = "AD Authentication";//No I18N
    public static final String OFFICE365_MANAGER_PLUS_AUTHENTICATION = "Office365 Manager Plus Authentication";//No I18N
    public static final String M365_SECURITY_PLUS_AUTHENTICATION = "M365 Security Plus Authentication";//No I18N
    public static final String PRODUCT_USER = "PRODUCT_USER";//No I18N
    public static final String O365_USER = "O365_USER";//No I18N
    public static final String AD_USER = "AD_USER";//No I18N
    
}
