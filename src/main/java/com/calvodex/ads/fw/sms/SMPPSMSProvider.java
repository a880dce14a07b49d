package com.calvodex.ads.fw.sms;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Sends one SMS over a raw SMPP socket. It binds as a transmitter, submits a single submit_sm and
 * unbinds. PDUs are built in bindOrSubmitBytes, whose first 4 bytes are kept equal to the total
 * length.
 */
public class SMPPSMSProvider implements SMSProvider
{
    private static Logger logger = Logger.getLogger("ADSLogger");
    private Properties providerProps = null;
    private Properties msgProps = null;
    private String deliveryStatus = null;
    private String errorCode = null;
    private String systemId = null;
    private  String password =null;
    private String apiId = null;
    private String providerName=null;
    private Socket smppConnection;
    private DataInputStream in;
    private DataOutputStream out;
    private byte[] bindOrSubmitBytes;
    /**
     * The sequence number is never reset, so one instance keeps numbering the bind, submit and
     * unbind PDUs across calls (1, 2, 3, then 4, ...).
     */
    public int sequenceNumber = 1;
    private int requestlength;
    private String sourceAddr = "";
    private int sourceAddrTon = 0;
    private int sourceAddrNpi = 0;
    private int destAddrTon = 0;
    private int destAddrNpi = 0;
    
    public void setSMSProperties(Properties providerProps, Properties msgProps){
        try
        {
            logger.log(Level.INFO, "HTTPSMSProvider : SetSMSProperties");
            this.providerProps = providerProps;
            this.msgProps = msgProps;
        }
        catch(Exception e){
            logger.log(Level.INFO, "", e);
        }
    }

    public void sendSMS() 
    {
        OutputStreamWriter wr = null;
        BufferedReader rd = null;
        try
        {
            systemId = providerProps.getProperty("USER_NAME");
            password = providerProps.getProperty("PASSWORD");
            apiId = providerProps.getProperty("API_ID");
            
            // ACCESS_PARAM must be JSON with SERVER_NAME and NUMBER_FORMAT present; getString
            // throws if either is missing, which lands in the outer catch. The other keys default
            // to 0 or "".
            JSONObject accessParam = new JSONObject(this.providerProps.getProperty("ACCESS_PARAM"));
            providerName = accessParam.optString("PROVIDER_NAME");
            
            int smppPort =accessParam.optInt("PORT_NO");
            String smppHost = accessParam.getString("SERVER_NAME");
            sourceAddr = accessParam.optString("SOURCE_ADDRESS");
            sourceAddrTon = accessParam.optInt("SOURCE_TON");
            sourceAddrNpi = accessParam.optInt("SOURCE_NPI");
            destAddrTon = accessParam.optInt("DESIGN_TON");
            destAddrNpi = accessParam.optInt("DESIGN_NPI");
            
            String[] numbers = (String[]) msgProps.get("NUMBERS");
            String number =getFormatedNumber(numbers[0],accessParam.getString("NUMBER_FORMAT"));
            String message = msgProps.getProperty("MESSAGE");
            try
            {
                String sysId =connectAndBind(smppHost, smppPort);
                if(sysId !=null){
                    // Data coding 8 in submitMessage declares UCS2, so the text is encoded as
                    // UTF-16BE, two bytes per character.
                    String messageId = submitMessage(number,message.getBytes("UTF-16BE"));
                    if(messageId != null)
                        this.errorCode =SMSErrorHandler.SMS_PENDING;
                    else{
                        errorCode = "Submitting SMS failed ";
                        logger.log(Level.INFO,providerName +" SMS : ErrorCode in Sending SMS is " + this.errorCode);
                    }
                    // Unbind also closes the socket. It runs only after a successful bind; after a
                    // failed bind the socket stays open.
                    unBind();
                }else{
                    errorCode = "Binding failed with the SMSC";
                    logger.log(Level.INFO,providerName +" SMS :"+ " ErrorCode in Sending SMS is " + this.errorCode);
                }
            }
            catch(Exception e)
            {
                logger.log(Level.INFO,providerName +" SMS : Exception while send SMS using HTTP is : " + e);
                errorCode = e.toString();
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, providerName +" SMS : Exception while Send SMS using URL");
            this.errorCode = "Unexpected Error Occurred. Try again later.";
        }
        finally
        {
            if(wr != null)
            {
                try
                {
                    wr.close();
                }
                catch(Exception e)
                {
                    logger.log(Level.INFO,"",e);
                }
            }
            if(rd != null)
            {
                try
                {
                    rd.close();
                }
                catch(Exception e)
                {
                    logger.log(Level.INFO,"",e);
                }
            }
        }
    }
    
    public void unBind()
    {
        try
        {
            // Every PDU starts as a 4-byte length placeholder; append then keeps that placeholder
            // up to date. Unbind is a header only: 16 bytes.
            bindOrSubmitBytes = new byte[4];
            requestlength = 4;
            assignLength(requestlength);
            append(6);//command id: unbind
            append(0);//command status
            append(this.sequenceNumber);
            sequenceNumber++;
            logger.log(Level.INFO,providerName +" SMS : UnBinding Connection Starts");
            out.write(this.bindOrSubmitBytes);
            out.flush();
            
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,providerName +" SMS : Error in un binding SMPP connection");
        }
        finally
        {
            try
            {
                smppConnection.close();
            }
            catch(Exception e)
            {
                logger.log(Level.INFO,providerName +" SMS : Error in closing socket  connection");
            }
        }
    }
    /**
     * Reads a bind or submit response from the SMPP server. The first 4 bytes hold the length of the whole response.
     *
     * @return the system id or message id from the response body, or null if none could be read
     */
    public String processBindOrSubmitResponse()
    {
        String sysOrMsgId = null;
        try
        {
            //The first 4 bytes will have the length of the whole response
            int reponseLength = in.readInt();
            // 16 bytes is the fixed SMPP header: length, command id, status and sequence number.
            if (reponseLength < 16)
            {
                throw new Exception("response Length should not less than 16 Byte");
            }
            int responseCommandId = in.readInt();
            int responseCommandStatus = in.readInt();
            int responseSequenceNumber = in.readInt();
            logger.log(Level.INFO,providerName +
                           " SMS : reponseLength = " + reponseLength + 
                           " responseCommandId = " + responseCommandId + 
                           " responseCommandStatus = " + responseCommandStatus + 
                           " responseSequenceNumber = " + responseSequenceNumber);
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            //Set the length
            response.write(this.intToBytes(reponseLength), 0, 4);
            //Set the commandId
            response.write(this.intToBytes(responseCommandId), 0, 4);
            //Set the Command Status
            response.write(this.intToBytes(responseCommandStatus), 0, 4);
            //Set the sequence number
            response.write(this.intToBytes(responseSequenceNumber), 0, 4);
            //Now read the rest of the response
            int unReadedLen = reponseLength - 16;
            int totalReaded = 0;
            synchronized (in)
            {
                // The body is read in chunks of at most 8192 bytes until the declared length
                // arrives. End of stream ends the loop early and is reported by the check below.
                byte[] chunk = new byte[Math.min(unReadedLen, 8192)];
                while (totalReaded < unReadedLen)
                {
                    int len = in.read(chunk, 0, Math.min(chunk.length, unReadedLen - totalReaded));
                    if (len == -1)
                    {
                        break;
                    }
                    response.write(chunk, 0, len);
                    totalReaded += len;
                }
            }
            if (totalReaded != unReadedLen)
            {
                throw new Exception("Cannot read the mentioned legth from the buffer");
            }
            byte[] b = response.toByteArray();
            // An id is only read from a body with status 0. A header-only or error response yields
            // null, which the callers treat as failure.
            if (reponseLength > 16 && responseCommandStatus == 0)
            {
                sysOrMsgId = this.readCString(b);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO,providerName +" SMS : Exception while send SMS using HTTP is : " + e);
        }
        return sysOrMsgId;
    }

    public String connectAndBind(String smppHost,int smppPort)
    {
        String sysId = null;
        try
        {
            logger.log(Level.INFO,providerName +" SMS : Connecting SMPP Socket Connection ");
            this.smppConnection = new Socket(smppHost, smppPort);
            logger.log(Level.INFO,providerName +" SMS : SMPP Connection Established ");
            this.in = new DataInputStream(new BufferedInputStream(this.smppConnection.getInputStream(), 65536));
            this.out = new DataOutputStream(this.smppConnection.getOutputStream());
            // Reads time out after 5050 ms, and the timeout exception makes the bind or submit
            // return null.
            this.smppConnection.setSoTimeout(5050);
            this.bindOrSubmitBytes = new byte[4];
            this.requestlength = 4;
            this.assignLength(this.requestlength);
            this.append(2);//command id: bind
            this.append(0);//command status
            this.append(this.sequenceNumber);
            this.sequenceNumber++;
            this.append(this.systemId);
            this.append(this.password);
            // After system_id and password come system_type "cp", interface version 52 (0x34),
            // then TON, NPI and address_range. Each of these is appended as a single byte, the
            // empty address_range being its null terminator.
            this.append("cp");
            this.append((byte)52);
            this.append((byte)0);
            this.append((byte)0);
            this.append((byte)0);
            logger.log(Level.INFO,providerName +" SMS : Going to Bind ");
            this.out.write(this.bindOrSubmitBytes);
            this.out.flush();
            logger.log(Level.INFO,providerName +" SMS : Successfully Bind is submitted, Reading resonse ");
            sysId = processBindOrSubmitResponse();
            logger.log(Level.INFO,providerName +" SMS : Finished Response, SystemId = "+sysId);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO,providerName +" SMS : Exception while Submitting Bind and Getting response: " + e);
        }
        return sysId;
    }
    
     public String submitMessage(String number,byte[] message)
     {
        String messageId = null;
        try
        {
            this.bindOrSubmitBytes = new byte[4];
            this.requestlength = 4;
            this.assignLength(this.requestlength);
            this.append(4);//command id: submit_sm
            this.append(0);//command status
            this.append(this.sequenceNumber);
            this.sequenceNumber++;
            // The empty service_type is sent as a single null byte.
            this.append("");
            this.append((byte) sourceAddrTon);//type of number of the source address
            this.append((byte) sourceAddrNpi);//Numeric plan indicator and should be national, private, ERM, etc
            this.append(sourceAddr);//address of sme which originated this message
            this.append((byte)destAddrTon);
            this.append((byte)destAddrNpi);
            this.append("" + number + "");
            this.append((byte)0);//esm_class 
            this.append((byte)0);//protocol id
            this.append((byte)3);//priority flag
            this.append((byte)0);//schedule delivery time 
            // A null string appends only the terminator, leaving validity_period empty.
            this.append((String)null);//validity period
            this.append((byte)0);//registered delivery 
            this.append((byte)0);///replace if present flag
            // Data coding 8 means UCS2 and must match the UTF-16BE bytes passed in.
            this.append((byte)8);//Data coding 
            this.append((byte)0);//sm_default_msg_id
            // sm_length is one byte, so a message over 254 bytes is sent with sm_length 0 in the
            // message_payload TLV instead.
            if (message.length > 254)
            {
                this.append((byte)0);//sm_length
                this.append(new byte[]{ 0x04, 0x24, (byte)(message.length >> 8), (byte)message.length });//message_payload tag and length
                this.append(message);//message_payload
            }
            else
            {
                this.append((byte)message.length);//sm_length
                this.append(message);//short_message
            }
            logger.log(Level.INFO,providerName +" SMS : Going to Submit Message ");
            this.out.write(this.bindOrSubmitBytes);
            this.out.flush();
            logger.log(Level.INFO,providerName +" SMS : Message is submitted,Reading response");
            messageId = processBindOrSubmitResponse();
            logger.log(Level.INFO,providerName +" SMS : Finished response, MessageId = "+ messageId);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO,providerName +" SMS : Exception while Submitting MSG and Gettting response : " + e);
        }
        return messageId;
    }
     
     /**
      * Reads the null-terminated string that starts right after the 16-byte header. An empty
      * string gives null.
      */
     public String readCString(byte[] bytes)
    {
        int i = 16;
        while (i < bytes.length && bytes[i] != 0)
        {
            i++;
        }
        int length = i - 16;
        if (length == 0)
        {
            return null;
        }
        else
        {
            // Uses the platform default charset.
            String val = new String(bytes, 16, length);
            return val;
        }
    }

    /**
     * Sets the value for the first 4 byte of the bindOrSubmitBytes. 
     * This requestSize will have the request length. So we have to set this value based on the request data length. 
     * 
     * @param value
     */
    public void assignLength(int value)
    {
        byte[] intBytes = this.intToBytes(value);
        System.arraycopy(intBytes, 0, bindOrSubmitBytes, 0, 4);
    }
    
    /**
     * Convert the given integer value to bytes of array(byte[]) 
     * and return the array.
     * 
     * @param value integer value.
     * @return byte array.
     */
    public byte[] intToBytes(int value)
    {
        byte[] intBytes = new byte[4];
        intBytes[0] = (byte) ((value >> 24) & 0xff);
        intBytes[1] = (byte) ((value >> 16) & 0xff);
        intBytes[2] = (byte) ((value >> 8) & 0xff);
        intBytes[3] = (byte) (value & 0xff);
        return intBytes;
    }

    /**
     * Converts the given int to bytes and appends it with the existing byte[].
     * 
     * @param intValue integer value to be appended.
     * @return requestlength total length.
     */
    public int append(int intValue)
    {
        return append(this.intToBytes(intValue));
    }

    /**
     * Appends the given bytes to this existing byte[].
     * 
     * @param b byte array.
     * @param offset offset to be appended.
     * @param length number of bytes to be appended.
     * @return requestlength 
     */
    public int append(byte[] b, int offset, int length)
    {
        int oldLength = requestlength;
        requestlength += length;
        // The buffer grows to exactly the new length, so every append copies the whole PDU again.
        int newCapacity = (requestlength > bindOrSubmitBytes.length) ? requestlength : bindOrSubmitBytes.length;
        if (newCapacity > bindOrSubmitBytes.length)
        {
            byte[] newByte = new byte[newCapacity];
            System.arraycopy(bindOrSubmitBytes, 0, newByte, 0, bindOrSubmitBytes.length);
            bindOrSubmitBytes = newByte;
        }
        System.arraycopy(b, offset, bindOrSubmitBytes, oldLength, length);
        // Keeping the header length in step after each append means the buffer can be written at
        // any point.
        this.assignLength(requestlength);
        return requestlength;
    }

    /**
     * Appends bytes to this byte[].
     * 
     * @param bytes byte array to be appended.
     * @return requestLength appended array.
     */
    public int append(byte[] bytes)
    {
        return append(bytes, 0, bytes.length);
    }

    /**
     * Appends the given byte to the existing byte array.
     * 
     * @param b byte value to be appended.
     * @return requestlength total length.
     *
     */
    public int append(byte b)
    {
        return append(new byte[]
        { b });
    }

    /**
     * Appends the given String to the existing byte[]. 
     * If terminate is true, a null byte is appended after the String. 
     * 
     * @param string string to be appended.
     * @param terminate terminate.
     * @return requestlength total length.
     * 
     */
    public int append(String string, boolean terminate)
    {
        if (string != null)
        {
            // Uses the platform default charset. A null string contributes only the terminator
            // when terminate is true.
            append(string.getBytes());
        }
        if (terminate)
        {
            append((byte) 0);
        }
        return requestlength;
    }

    /**
     * Appends the given String to the existing byte[].
     *  
     * @param string string to be appended.
     * @return requestlength total length.
     */
    public int append(String string)
    {
        return append(string, true);
    }
    
    public String getDeliveryStatus(){
        // Throws NullPointerException if sendSMS has not set errorCode, because the null check
        // below comes too late to help.
        if(errorCode.equals(SMSErrorHandler.SMS_PENDING))
            this.deliveryStatus = "ads.common.text.smssent";
        else{
            this.deliveryStatus = (errorCode != null) ? errorCode : "Unexpected Error Occurred. Try again later.";
        }
        
        return this.deliveryStatus;
    }
    /**
     * "Numbers" keeps digits only, "NumbersPlus" also keeps '+', and any other format leaves the
     * number unchanged. For example, "+1 (555) 010" becomes "1555010" under Numbers.
     */
    public String getFormatedNumber(String mobileNo,String formatType){
        if("Numbers".equalsIgnoreCase(formatType)){
            return mobileNo.replaceAll("[^0-9]+","");
        }
        else if("NumbersPlus".equalsIgnoreCase(formatType)){
            return mobileNo.replaceAll("[^+0-9]+","");
        }
        else{
            return mobileNo;
        }
    }
    
    public Boolean isMsgSent(){
        return true;
    }
}
