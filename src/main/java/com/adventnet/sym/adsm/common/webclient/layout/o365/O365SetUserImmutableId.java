/*
 * Sets onPremisesImmutableId on an Office 365 user in a separate thread through
 * O365RestAPIExecutor.updateM365User. It waits 20 seconds before each of at most two attempts and
 * stops after the first response without an error. Failures are only logged and never reach the
 * caller.
 */
package com.adventnet.sym.adsm.common.webclient.layout.o365;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.o365.O365CommandExecutor;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

class O365SetUserImmutableId extends Thread {

    private String o365TenantId = null;
    private String userPrincipalName = null;
    private Properties immutableIdProps = null;
    private AdventNetResourceBundle rb=null;
    private static final Logger LOGG = Logger.getLogger("ADMangLogger");
    public O365SetUserImmutableId(String o365TenantId,String userPrincipalName,Properties immutableIdProps,AdventNetResourceBundle rb) {
        this.o365TenantId = o365TenantId;
        this.userPrincipalName = userPrincipalName;
        this.immutableIdProps = immutableIdProps;
        this.rb = rb;
    }
    @Override
    public void run() {

        // An empty Properties means no ImmutableId was requested, and the thread ends without
        // doing anything.
        if (immutableIdProps.size() > 0) {
            try {
                LOGG.log(Level.INFO,"Started setting immutableId for o365 user : "+userPrincipalName);
                JSONObject       dataToBeUpdated = new JSONObject();
                String paramValue = immutableIdProps.getProperty("VALUE");
                // The two-character prefix is stripped, so "I:abc" gives "abc"; only "I:" values
                // are then passed through O365CommandExecutor.encodedValue, and other prefixes are
                // sent as they are.
                String immutableValue = paramValue.substring(2, paramValue.length());
                if(paramValue.startsWith("I:")) {
                    immutableValue = O365CommandExecutor.encodedValue(immutableValue);
                }
                dataToBeUpdated.put("onPremisesImmutableId",immutableValue);// No I18N
                // Two attempts, each preceded by a 20000 ms sleep, so a run that fails twice takes
                // at least 40 seconds.
                for(int retryCount=2;retryCount>0;retryCount--) {
                    this.sleep(20000);
                    String message = O365RestAPIExecutor.updateM365User(o365TenantId, userPrincipalName, dataToBeUpdated);
                    // The response is expected to be JSON with a Boolean IS_ERROR and a MESSAGE
                    // that is a resource bundle key.
                    JSONObject response = new JSONObject(message);
                    if(!(Boolean)response.get("IS_ERROR")) {
                        LOGG.log(Level.INFO,"Finished setting immutableId for o365 user , status :"+rb.getString((String)response.get("MESSAGE")) );
                        break;
                    }
                    LOGG.log(Level.INFO,"Error while setting immutableId for o365 user , status :"+rb.getString((String)response.get("MESSAGE")));
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

    

    }

}
