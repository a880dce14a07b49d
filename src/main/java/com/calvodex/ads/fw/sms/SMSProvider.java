/*
 * Contract for a pluggable SMS sender: configure it, send, then read the outcome and status.
 */
package com.calvodex.ads.fw.sms;

import java.util.Properties;

public interface SMSProvider {


    public void setSMSProperties(Properties serverSettings,Properties apiSettings);

    public void sendSMS();
    
    public String getDeliveryStatus();
    
    public Boolean isMsgSent();
}
