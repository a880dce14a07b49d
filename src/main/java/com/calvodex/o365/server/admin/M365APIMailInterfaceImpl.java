/*
 * Sends mail over an HTTP mail API with an OAuth access token. The provider class is chosen by the
 * environment. Provider instances and a single token live in static fields shared by every
 * instance. The token is reused until its credentials or tenant change, or it stops being valid. A
 * failed send clears it so the next call fetches a new one.
 */
package com.calvodex.o365.server.admin;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.ads.fw.mail.APIDataProviderInterface;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.impl.APIMailInterfaceImpl;
import com.calvodex.ads.fw.oauth.environment.Environment;
import com.calvodex.ads.fw.oauth.exception.OAuthException;
import com.calvodex.ads.fw.oauth.token.Token;
import com.calvodex.ads.fw.oauth.util.OAuthUtil;

import java.text.MessageFormat;

import javax.mail.SendFailedException;

import org.json.JSONObject;

public class M365APIMailInterfaceImpl extends APIMailInterfaceImpl{
    /**
     * Hash of the credential JSON the cached token was issued for; 0 means no token is held.
     */
    private static int tokenID=0;
    private static Token token = null;
    /**
     * Maps a provider class name to its one instance, created on first use.
     */
    private static JSONObject objCache = new JSONObject  ();
    private static String tenantID=null;
    @Override
    public void sendMail(JSONObject mailProps, JSONObject serverProps, ADSResourceBundle rb,boolean... throwRawException) throws Exception{
        String fromAddress = mailProps.optString("FROM_MAIL_ID", serverProps.optString("FROM_MAIL_ID", null));
        String toAddress = mailProps.optString("TO_ADDRESSES", serverProps.optString("ADMIN_MAIL_ID", null));
        if(MailAction.checkZohoDomain(toAddress, fromAddress)){
            throw new SendFailedException("ads.admin.mail_properties.mail_props_excep.contains_zohocorp");
        }
        Environment env = Environment.getEnvironment(serverProps.getString("ENVIRONMENT"));
        String dataProviderClass = env.apiClassInstance();
        // The provider is built by reflection through its no-argument constructor, only once per
        // class name.
        if(!objCache.has(dataProviderClass)) {
            Class classToInvoke = Class.forName(dataProviderClass);
            objCache.put(dataProviderClass, classToInvoke.cast(classToInvoke.newInstance()));
        }
        APIDataProviderInterface mailDataProvider = (APIDataProviderInterface) objCache.get(dataProviderClass);
        JSONObject credJson=serverProps.getJSONObject("CREDENTIAL").getJSONObject("CREDENTIAL_JSON");
        String tenant="";
        // The tenant stays empty unless ADDITIONAL_PARAMS carries TENANT_ID.
        if(serverProps.has("ADDITIONAL_PARAMS")&&serverProps.getJSONObject("ADDITIONAL_PARAMS").has("TENANT_ID")){
            tenant=serverProps.getJSONObject("ADDITIONAL_PARAMS").getString("TENANT_ID");
        }  
        // A new token is fetched if any of these holds: none is held yet, the credential JSON hash
        // differs, the token is gone or no longer valid, or the tenant differs ignoring case. For
        // example, the same credentials with tenant "a" then "b" force a refetch.
        if(tokenID==0 || tokenID!=credJson.toString().hashCode() || token==null || !token.isValid() || tenantID == null || !tenantID.equalsIgnoreCase(tenant)) {
            try {
                token = mailDataProvider.getAccessToken(serverProps, env);
                tokenID=credJson.toString().hashCode();  
                tenantID=tenant;
            }
            catch(OAuthException ex) {
                // The OAuth error message is looked up as a resource bundle key.
                throw new Exception( rb.getString(ex.getMessage()));
            }
        }
        String accessToken = token.getAccessToken();
        JSONObject mailContent = mailDataProvider.constructMailContent(serverProps, mailProps);
        JSONObject headers = new JSONObject();
        headers.put("Content-Type", mailContent.getString("CONTENT_TYPE"));
        headers.put("Authorization", "Bearer " + accessToken);   
        // CONTENT may be a JSON object, which is serialized, or a plain string.
        String content = mailContent.get("CONTENT") instanceof JSONObject ? mailContent.getJSONObject("CONTENT").toString() : mailContent.getString("CONTENT");
        // The server's FROM_MAIL_ID fills {0} in the mail API URL, not the message's from address.
        HttpUtil.HttpResult response = OAuthUtil.handleAPIRequest(MessageFormat.format(env.mailApiUrl(), serverProps.getString("FROM_MAIL_ID")), "POST",content,headers,serverProps.optJSONObject("PROXY_SETTING"));
        if(response.isSuccess()) {

        }
        else{
            // Dropping the token and zeroing its hash forces the next send to fetch a new token.
            tokenID = 0;
            token=null;
            throw new Exception(rb.getString(mailDataProvider.handleError(response.getContentAsJSONObject())));
        }
    }
}
