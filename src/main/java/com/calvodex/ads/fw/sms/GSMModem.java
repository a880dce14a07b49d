/*
 * Sends one SMS through a serial GSM modem using the shared SMSLib Service. setSMSProperties
 * stores the provider and message settings, and sendSMS reads the port, speed, message center and
 * PIN from them. sendSMS then reuses or creates the gateway named "ADSGSMModem" and sends to the
 * first number with UCS2 encoding. It records a message key in deliveryStatus and a flag in
 * isMsgSent. getModemGateWay reads the fields that sendSMS fills, so sendSMS must set them before
 * building a gateway.
 */
package com.calvodex.ads.fw.sms;

import com.calvodex.ads.fw.util.StrUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.smslib.Message;
import org.smslib.OutboundMessage;
import org.smslib.Service;
import org.smslib.modem.SerialModemGateway;

public class GSMModem implements SMSProvider
{
    private static Logger logger = Logger.getLogger("ADSLogger");
    private Properties providerProps = null;
    private Properties msgProps = null;
    private String deliveryStatus = null;
    /**
     * Starts true and is only ever set to false, so it stays false after any failed send on this
     * instance.
     */
    private Boolean isMsgSent = true;
    private String port = null;
    /**
     * Kept at 9600 when PORT_SPEED is missing or empty; a non-numeric value makes parseInt throw,
     * which fails the send.
     */
    private int portSpeed = 9600;
    private String msgcen = null;
    /**
     * sendSMS overwrites this with PIN_NUMBER even when that is null; getModemGateWay then falls
     * back to "0000".
     */
    private String pinNumber = "0000";
    
    public void setSMSProperties(Properties providerProps, Properties msgProps)
    {
        try
        {
            logger.log(Level.INFO, "GSMModem : SetSMSProperties");
            this.providerProps = providerProps;
            this.msgProps = msgProps;
        }
        catch(Exception e){
            logger.log(Level.INFO, "", e);
        }
    }

    public void sendSMS()
    {
        String result ="ads.common.text.smssent";
        SerialModemGateway gateway = null;
        // The Service is a singleton, so a gateway added here stays registered across sendSMS
        // calls and instances.
        Service srv = Service.getInstance();
        try 
        {
            // NUMBERS must hold a String[]; only element 0 is sent, and an empty array throws into
            // the failure path.
            String[] numbers = (String[]) msgProps.get("NUMBERS");
            String message = msgProps.getProperty("MESSAGE");
            port = providerProps.getProperty("ACCESS_PARAM");
            String speed =providerProps.getProperty("PORT_SPEED");
            if( (speed != null) && (!speed.equals(""))){
                portSpeed = Integer.parseInt(speed);
            }
            logger.log(Level.INFO, "Modem Port Speed"+portSpeed);
            String modermName="Nokia";
            String modermModel="6303";
            msgcen =providerProps.getProperty("MSG_CENTER");
            pinNumber =providerProps.getProperty("PIN_NUMBER");
            
            // Gateways are only added while the service is stopped, which is why the else branch
            // stops it before re-adding.
            if (srv.getServiceStatus().equals(Service.ServiceStatus.STOPPED)) // if the service is stopped, add the gateway and start it
            {
                gateway = this.getModemGateWay("ADSGSMModem", modermName, modermModel);
                srv.addGateway(gateway);
                srv.startService();
                logger.log(Level.FINE, "Modem Information:");
                logger.log(Level.FINE, "Manufacturer: " + gateway.getManufacturer());
                logger.log(Level.FINE, "Model: " + gateway.getModel());
                logger.log(Level.FINE, "Serial No: " + gateway.getSerialNo());
                logger.log(Level.FINE, "SIM IMSI: " + gateway.getImsi());
                logger.log(Level.FINE, "Signal Level: " + gateway.getSignalLevel() + " dBm");
                logger.log(Level.FINE, "Battery Level: " + gateway.getBatteryLevel() + "%");
            }
            else
            {
                // A registered gateway is reused as is, so changed port, speed or PIN settings
                // only apply after a failure removes it.
                SerialModemGateway oldGateway = (SerialModemGateway)srv.findGateway("ADSGSMModem");
                if (oldGateway == null)
                {
                    srv.stopService();
                    // if the gateway is not present or if the gateway got removed then we creating and adding again
                    gateway = this.getModemGateWay("ADSGSMModem", modermName, modermModel);
                    srv.addGateway(gateway);
                    srv.startService();
                    logger.log(Level.FINE, "Modem Information:");
                    logger.log(Level.FINE, "Manufacturer: " + gateway.getManufacturer());
                    logger.log(Level.FINE, "Model: " + gateway.getModel());
                    logger.log(Level.FINE, "Serial No: " + gateway.getSerialNo());
                    logger.log(Level.FINE, "SIM IMSI: " + gateway.getImsi());
                    logger.log(Level.FINE, "Signal Level: " + gateway.getSignalLevel() + " dBm");
                    logger.log(Level.FINE, "Battery Level: " + gateway.getBatteryLevel() + "%");
                }
                else{
                    gateway = oldGateway;
                }
            }
            // The "GSMModem" argument selects the number format StrUtil applies for this provider.
            String number =StrUtil.getFormatedNumber(numbers[0],"GSMModem");
            logger.log(Level.INFO, "Sending Msg to the number "+number);
            OutboundMessage msg = new OutboundMessage(number, message);
            // UCS2 lets the text carry characters outside the GSM default alphabet.
            msg.setEncoding(Message.MessageEncodings.ENCUCS2);
            Boolean status = srv.sendMessage(msg);
            // A false result takes this branch without throwing, so, unlike the catch path, the
            // gateway stays registered.
            if(status){
                logger.log(Level.INFO, "Sending Msg Successfull");
            }else{
                logger.log(Level.INFO, "Sending Failed Reason because the gateway error"+ msg.getFailureCause());
                // This key differs from the catch-path key, so callers can tell a rejected send
                // from an exception.
                result ="ads.admin.server_settings.sms_settings.gsm_gateway_incorrectnumber_etc";
                this.isMsgSent = false;
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Sending Failed Reason: "+e.getMessage());
            logger.log(Level.INFO, "Sending Failed Reason: "+e);
             result ="ads.admin.server_settings.sms_settings.text.message_failed";
            this.isMsgSent = false;
            try
            {
                   // Removing the gateway makes the next call rebuild it from the current
                   // settings. When the failure happened before gateway was set, the one the
                   // service holds is looked up; a step that throws here is caught below.
                   srv.stopService(); //In case of error in message we need to stop the service and to remove the gateway
                   // gateway is still null when the exception came before it was assigned, for
                   // example while parsing the speed.
                   if (gateway == null)
                       gateway = (SerialModemGateway)srv.findGateway("ADSGSMModem");
                   srv.removeGateway(gateway);
                   gateway.stopGateway();
            }
            catch(Exception e1)
            {
                 logger.log(Level.INFO, "Closing exception  Reason: "+ e1);
            }
        }
        // Set on every path; getDeliveryStatus returns null until sendSMS has run once.
        this.deliveryStatus = result;
    }

    /**
     * Builds an outbound-only gateway from the port, speed, PIN and message center fields; the
     * message center number is set only when non-empty.
     */
    public SerialModemGateway getModemGateWay(String gatewayId, String modermName, String modermModel) throws Exception 
    {
        SerialModemGateway gateway = new SerialModemGateway(gatewayId, this.port, this.portSpeed, modermName, modermModel);
        gateway.setOutbound(true);
        if((this.pinNumber != null) && (!this.pinNumber.equals("")))
             gateway.setSimPin(this.pinNumber);
        else
             gateway.setSimPin("0000");
        if((this.msgcen !=null) && (!this.msgcen.equals("")))
             gateway.setSmscNumber(this.msgcen);
        return gateway;
    }
    
    public String getDeliveryStatus() 
    {
        return this.deliveryStatus;
    }
    
    public Boolean isMsgSent() 
    {
        return this.isMsgSent;
    }
    
}
