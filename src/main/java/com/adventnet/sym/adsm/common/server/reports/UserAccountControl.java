/*
 * Turns a user's account-control bit flags into resource-bundle keys for report columns. The
 * ADS_UF_ constants are single-bit masks. getPasswordStatus, getAccountStatus and delegationTrust
 * test an int against these masks and return message keys, not translated text. getAccountOptions
 * works the other way: it starts from an already localized flag string, searches it for each
 * flag's localized name taken from rb, and returns a Properties of on/off message keys.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.Properties;

public class UserAccountControl {

    /**
     * Bit masks of the userAccountControl attribute. A flag is set when (val & mask) == mask. Each
     * mask has exactly one bit, e.g. ADS_UF_NORMAL_ACCOUNT is 0x0200 = 512.
     */
    public static final int ADS_UF_SCRIPT = 0x0001;

    public static final int ADS_UF_ACCOUNTDISABLE = 0x0002;

    public static final int ADS_UF_HOMEDIR_REQUIRED = 0x0008;

    public static final int ADS_UF_LOCKOUT = 0x0010;

    public static final int ADS_UF_PASSWD_NOTREQD = 0x0020;

    public static final int ADS_UF_PASSWD_CANT_CHANGE = 0x0040;

    public static final int ADS_UF_ENCRYPTED_TEXT_PASSWORD_ALLOWED = 0x0080;

    public static final int ADS_UF_TEMP_DUPLICATE_ACCOUNT = 0x0100;

    public static final int ADS_UF_NORMAL_ACCOUNT = 0x0200;

    public static final int ADS_UF_INTERDOMAIN_TRUST_ACCOUNT = 0x0800;

    public static final int ADS_UF_WORKSTATION_TRUST_ACCOUNT = 0x1000;

    public static final int ADS_UF_SERVER_TRUST_ACCOUNT = 0x2000;

    public static final int ADS_UF_DONT_EXPIRE_PASSWD = 0x10000;

    public static final int ADS_UF_MNS_LOGON_ACCOUNT = 0x20000;

    public static final int ADS_UF_SMARTCARD_REQUIRED = 0x40000;

    public static final int ADS_UF_TRUSTED_FOR_DELEGATION = 0x80000;

    public static final int ADS_UF_NOT_DELEGATED = 0x100000;

    public static final int ADS_UF_USE_DES_KEY_ONLY = 0x200000;

    public static final int ADS_UF_DONT_REQUIRE_PREAUTH = 0x400000;

    public static final int ADS_UF_PASSWORD_EXPIRED = 0x800000;

    public static final int ADS_UF_TRUSTED_TO_AUTHENTICATE_FOR_DELEGATION = 0x1000000;

    public static final int ADS_UF_PARTIAL_SECRETS_ACCOUNT = 0x4000000;

    

    

    /**
     * getter method for password status property 
     * @param    val  ...  account flag value
     * @return   String  password status
     **/
    public static String getPasswordStatus(int val)
    {
        // Collects the matching keys, comma separated, in the fixed order can't-change, expired,
        // never-expires. For example, val 0x10040 sets both 0x40 and 0x10000 and yields the
        // can_not_change_password key followed by ",report.user.password_status.never_expires".
        StringBuffer status = new StringBuffer(); 
        
        if(( val & ADS_UF_PASSWD_CANT_CHANGE ) == ADS_UF_PASSWD_CANT_CHANGE)
            status.append("report.user.password_status.can_not_change_password");

        if(( val & ADS_UF_PASSWORD_EXPIRED ) == ADS_UF_PASSWORD_EXPIRED){
            if(status.length()>0)
                status.append(",");
            status.append("report.user.password_status.expired");
        }  
        
        if(( val & ADS_UF_DONT_EXPIRE_PASSWD ) == ADS_UF_DONT_EXPIRE_PASSWD){
            if(status.length()>0)
                status.append(",");
            status.append("report.user.password_status.never_expires");
        }
        
        // The active key is returned only when none of the three tested bits is set, so it never
        // appears alongside another key.
        if( status.length()==0 )
            status.append("report.user.password_status.active");
            
        return status.toString();    
    }

    /**
     * getter method for account status property 
     * @param    val  ...  account flag value
     * @return   String  account status
     **/
    public static String getAccountStatus(int val)
    {
        // Only the disable bit is tested, so the result is exactly one key. For example, 0x0202
        // has bit 0x0002 set and gives the Disabled key, while 0x0200 gives Enabled.
        StringBuffer status = new StringBuffer(); 
        
        if(( val & ADS_UF_ACCOUNTDISABLE ) == ADS_UF_ACCOUNTDISABLE){
            if(status.length()>0)
                status.append(",");
            status.append("admp.reports.user.customized_column_values.Disabled");
        }
        
        if( status.length() == 0 )
            status.append("admp.reports.user.customized_column_values.Enabled");    
        
        return status.toString();    
    }

    /**
     * delegation_trust value 
     * @param    val  ...  account flag value
     * @return   String  yes/no
     **/
    public static String delegationTrust(int val)
    {
        StringBuffer status = new StringBuffer(); 
        
        // Returns the yes key when bit 0x80000 is set and the no key otherwise.
        if(( val & ADS_UF_TRUSTED_FOR_DELEGATION ) == ADS_UF_TRUSTED_FOR_DELEGATION){
            status.append("admp.reports.common.column_value.yes");               
        }
        else
            status.append("admp.reports.common.column_value.no");
        
        return status.toString();    
    }
    
    
    
    /**
     * Each of the seven options is first set to its off key and switched to its on key only when
     * val contains that flag's localized name from rb. A null val leaves all seven at their off
     * keys.
     */
    public static Properties getAccountOptions(final String val,AdventNetResourceBundle rb)
    {
        final Properties prop = new Properties();
        
        prop.put("encryptTextPasswordAllowed","admp.ad_explorer.view_props.user.common.statmsg.disabled");
        if(val != null && val.contains(rb.getString("report.user.user_account_flag.encrypted_text_pwd_allowed")))
            prop.put("encryptTextPasswordAllowed","admp.ad_explorer.view_props.user.common.statmsg.enabled");
        
        // accountDisabled uses the false/true keys, while the other options use disabled/enabled.
        prop.put("accountDisabled","admp.ad_explorer.view_props.user.common.statmsg.false");
        if(val != null && val.contains(rb.getString("report.user.user_account_flag.accountdisable")))
            prop.put("accountDisabled","admp.ad_explorer.view_props.user.common.statmsg.true");
        
        prop.put("smartCardRequired","admp.ad_explorer.view_props.user.common.statmsg.disabled");
        if(val != null && val.contains(rb.getString("report.user.user_account_flag.smartcard_required")))
            prop.put("smartCardRequired","admp.ad_explorer.view_props.user.common.statmsg.enabled");  
        
        prop.put("trustedForDelegation","admp.ad_explorer.view_props.user.common.statmsg.disabled");
        if(val != null && val.contains(rb.getString("report.user.user_account_flag.trusted_for_delegation")))
            prop.put("trustedForDelegation","admp.ad_explorer.view_props.user.common.statmsg.enabled");
        
        prop.put("notDelegated","admp.ad_explorer.view_props.user.common.statmsg.disabled");
        if(val != null && val.contains(rb.getString("report.user.user_account_flag.not_delegated")))
            prop.put("notDelegated","admp.ad_explorer.view_props.user.common.statmsg.enabled");    
        
        prop.put("useDESKeyOnly","admp.ad_explorer.view_props.user.common.statmsg.disabled");
        if(val != null && val.contains(rb.getString("report.user.user_account_flag.use_des_key_only")))
            prop.put("useDESKeyOnly","admp.ad_explorer.view_props.user.common.statmsg.enabled");    
        
        // Finding the dont_req_preauth flag name sets requirePreAuthentication to the enabled key.
        prop.put("requirePreAuthentication","admp.ad_explorer.view_props.user.common.statmsg.disabled");
        if(val != null && val.contains(rb.getString("report.user.user_account_flag.dont_req_preauth")))
            prop.put("requirePreAuthentication","admp.ad_explorer.view_props.user.common.statmsg.enabled");    
        
       
        return prop;
    }
    
   
    
}
