/*
 * Sends one SMS over a raw SMPP socket. sendSMS reads credentials from the provider properties and
 * connection settings from the ACCESS_PARAM JSON, then connects and binds, submits the message to
 * the first number, and unbinds. Each request is built in the shared bindOrSubmitBytes buffer
 * through the append overloads, which grow it and keep its first four bytes equal to its total
 * length. processBindOrSubmitResponse reads each reply and returns the null-terminated id after
 * the 16-byte header, or null. The outcome is left in errorCode, which getDeliveryStatus turns
 * into a status key, and setSMSProperties must run before sendSMS.
 */
package com.calvodex.ads.fw.sms;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SMPPSMSProvider implements SMSProvider {
    private static Logger logger = Logger.getLogger("ADSLogger");
    private Properties providerProps = null;
    private Properties msgProps = null;
    private String deliveryStatus = null;
    private String errorCode = null;
    private String systemId = null;
    private String password = null;
    private String apiId = null;
    private String providerName = null;
    
    private Socket smppConnection;
    private DataInputStream in;
    private DataOutputStream out;
    /**
     * Request being built; reset to four bytes before each request, and the append overloads grow
     * it to fit.
     */
    private byte[] bindOrSubmitBytes;
    /**
     * Written into each request header and incremented after use; it starts at 1 and is not reset
     * between calls on the same instance.
     */
    public int sequenceNumber=1;
    /**
     * Count of bytes written so far into bindOrSubmitBytes, always equal to the value held in its
     * first four bytes.
     */
    private int requestlength;
    private String sourceAddr = "";
    private int sourceAddrTon = 0;
    private int sourceAddrNpi = 0;
    private int destAddrTon = 0;
    private int destAddrNpi = 0;
	
    /**
     * Only stores the two references; nothing is read from them until sendSMS runs.
     */
    public void setSMSProperties(Properties providerProps, Properties msgProps) {
        try {
            logger.log(Level.INFO, "HTTPSMSProvider : SetSMSProperties");
            this.providerProps = providerProps;
            this.msgProps = msgProps;
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
    }
    
    public void sendSMS() {
        OutputStreamWriter wr = null;
        BufferedReader rd = null;
        try {
            // Credentials come from the plain provider properties, while host, port and addressing
            // come from the ACCESS_PARAM JSON; a missing PORT_NO becomes 0, a missing SERVER_NAME
            // null, and missing TON or NPI values 0.
            this.systemId = providerProps.getProperty("USER_NAME");
            this.password = providerProps.getProperty("PASSWORD");
            this.apiId  = providerProps.getProperty("API_ID");
            JSONObject accessParam = new JSONObject(providerProps.getProperty("ACCESS_PARAM"));
            this.providerName = accessParam.optString("PROVIDER_NAME");
            int smppPort = accessParam.optInt("PORT_NO");
            String smppHost = accessParam.optString("SERVER_NAME", null);
            this.sourceAddr = accessParam.optString("SOURCE_ADDRESS");
            this.sourceAddrTon = accessParam.optInt("SOURCE_TON");
            this.sourceAddrNpi = accessParam.optInt("SOURCE_NPI");
            this.destAddrTon = accessParam.optInt("DESIGN_TON");
            this.destAddrNpi = accessParam.optInt("DESIGN_NPI");
            // Only the first entry of NUMBERS is used; an empty array throws here and is handled
            // by the outer catch with the generic message.
            String[] numbers = (String[]) msgProps.get("NUMBERS");
            String number = getFormatedNumber(numbers[0], accessParam.optString("NUMBER_FORMAT", null));
            String message = msgProps.getProperty("MESSAGE");
            try {
	            // A null system id means the bind failed or the reply carried no id, so no submit
	            // is attempted; on the success path unBind also closes the socket.
	            String sysId = connectAndBind(smppHost, smppPort);
	            if (sysId != null) {
	            	String messageId = submitMessage(number,message.getBytes("UTF-16BE"));
		            if (messageId!=null) {
		            	// The success sentinel is set only if errorCode is still null;
		            	// getDeliveryStatus maps exactly this value to the sent key.
		            	if (this.errorCode == null) {
		                    this.errorCode = "00000003";
		                }
		            } else {
		            	this.errorCode = "Submitting SMS failed ";
		            	logger.log(Level.INFO, this.providerName +" SMS : ErrorCode in Sending SMS is " + this.errorCode);
		            }
		            unBind();
	            
	            } else {
	            	this.errorCode = "Binding failed with the SMSC";
	            	logger.log(Level.INFO, this.providerName +" SMS : ErrorCode in Sending SMS is " + this.errorCode);
	            }
            } catch (Exception e) {
            	logger.log(Level.INFO, this.providerName +" SMS : Exception while send SMS using HTTP is : "+e);
            	this.errorCode = e.toString();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, this.providerName +" SMS : Exception while Send SMS using URL");
            this.errorCode = "Unexpected Error Occurred. Try again later.";
        } finally {
            if (wr != null) {
                try {
                    wr.close();
                } catch (Exception e) {
                    logger.log(Level.INFO, "", e);
                }
            }
            if (rd != null) {
                try {
                    rd.close();
                } catch (Exception e) {
                    logger.log(Level.INFO, "", e);
                }
            }
            
        }
    }
    
    /**
     * Sends a header-only 16-byte request with command id 6 and reads no reply. The socket is
     * closed in finally even if the write fails.
     */
    public void unBind() {
        try {
            this.bindOrSubmitBytes = new byte[4];
            this.requestlength = 4;
            assignLength(this.requestlength);
            append(6);//CommandId
            append(0);//CommandStatus
            append(sequenceNumber);
            sequenceNumber++;
            logger.log(Level.INFO, this.providerName +" SMS : UnBinding Connection Starts");
            out.write(bindOrSubmitBytes);
            out.flush();
        } catch (Exception e) {
            logger.log(Level.INFO, this.providerName +" SMS : Error in un binding SMPP connection");
        } finally {
            try {
                smppConnection.close();
            } catch (Exception e) {
                logger.log(Level.INFO, this.providerName +" SMS : Error in closing socket  connection");
            }
        }
    }

    /**
     * Reads one response: the four header ints, then the body into a buffer that also holds a copy
     * of the header, so readCString can start at offset 16. It returns the id only when the body
     * is non-empty and the status is 0. Any short or failed read is logged and gives null.
     */
    public String processBindOrSubmitResponse() {
        int reponseLength, responseCommandId, responseCommandStatus, responseSequenceNumber;
        String sysOrMsgId = null;
        try {
            reponseLength = in.readInt();
            if (reponseLength < 16) {
                throw new Exception("response Length should not less than 16 Byte");
            }
            responseCommandId = in.readInt();
            responseCommandStatus = in.readInt();
            responseSequenceNumber = in.readInt();
            logger.log(Level.INFO, this.providerName +" SMS : reponseLength = " + reponseLength + " responseCommandId = " + responseCommandId + " responseCommandStatus = " + responseCommandStatus + " responseSequenceNumber = " + responseSequenceNumber);
            // The buffer is sized to the whole response, and the header is copied back into it so
            // body offsets match the wire layout.
            byte[] b = new byte[reponseLength];
            System.arraycopy(intToBytes(reponseLength), 0, b, 0, 4);
            System.arraycopy(intToBytes(responseCommandId), 0, b, 4, 4);
            System.arraycopy(intToBytes(responseCommandStatus), 0, b, 8, 4);
            System.arraycopy(intToBytes(responseSequenceNumber), 0, b, 12, 4);
            int unReadedLen = reponseLength - 16;
            int totalReaded = -1;
            synchronized (in) {
                int len = in.read(b, 16, unReadedLen);
                if (len != -1 && unReadedLen != len) { // a single read may return fewer bytes than requested, so read the rest once more
                    int j = in.read(b, 16 + len, unReadedLen - len);
                    if (j == -1) {
                        totalReaded = len;
                    } else {
                        totalReaded = len + j;
                    }
                } else {
                    totalReaded = len;
                }
            }
            // Example: a 25-byte response needs 9 body bytes; if the two reads return 5 and 2, the
            // total of 7 fails this check.
            if (totalReaded != unReadedLen) {
                throw new Exception("Cannot read the mentioned legth from the buffer");
            }
            // A non-zero status or a header-only reply leaves the id null, which both callers
            // treat as failure.
            if (reponseLength > 16 && responseCommandStatus == 0) {
                sysOrMsgId = readCString(b);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, this.providerName +" SMS : Exception while send SMS using HTTP is : "+e);
        }
        return sysOrMsgId;
    }

    /**
     * Opens the socket with a 5050 ms read timeout, sends the bind request and returns the system
     * id from the reply, or null on any failure. Example: with systemId "ab" and password "cd",
     * the request grows from 16 header bytes to 29. The three strings add 3 bytes each with their
     * terminators, and four single bytes follow.
     */
    public String connectAndBind(String smppHost, int smppPort) {
        String sysId = null;
        try {
            logger.log(Level.INFO, this.providerName +" SMS : Connecting SMPP Socket Connection ");
            smppConnection = new Socket(smppHost, smppPort);
            logger.log(Level.INFO, this.providerName +" SMS : SMPP Connection Established ");
            in = new DataInputStream(new BufferedInputStream(smppConnection.getInputStream(), 65536));
            // The output stream is unbuffered; flush after each write still pushes the whole
            // request out before the reply is read.
            out = new DataOutputStream(smppConnection.getOutputStream());
            smppConnection.setSoTimeout(5050);
            
            // Starting with a 4-byte buffer and requestlength 4 reserves the length field, which
            // assignLength fills and every append rewrites.
            this.bindOrSubmitBytes = new byte[4];
            this.requestlength = 4;
            assignLength(this.requestlength);
            append(2);//CommandId
            append(0);//CommandStatus
            append(sequenceNumber);//sequenceNumber
            sequenceNumber++;
            // A null systemId or password still writes one terminator byte, because append(String)
            // adds the zero even for null.
            append(this.systemId);
            append(this.password);
            append("cp");//System type
            append((byte) 0x34);//InterfaceVersion
            append((byte) 0);//AdressTon
            append((byte) 0);//addressNpi
            append((byte) 0);//Address range
            
            logger.log(Level.INFO, this.providerName +" SMS : Going to Bind ");
            out.write(bindOrSubmitBytes);
            out.flush();
            logger.log(Level.INFO, this.providerName +" SMS : Successfully Bind is submitted, Reading resonse ");
            sysId = processBindOrSubmitResponse();
            logger.log(Level.INFO, this.providerName +" SMS : Finished Response, SystemId = " + sysId);
        } catch (Exception e) {
            logger.log(Level.INFO, this.providerName +" SMS : Exception while Submitting Bind and Getting response: " + e);
        }
        return sysId;
    }

    /**
     * Builds the submit request from the addressing fields stored by sendSMS and the
     * already-encoded message bytes, sends it, and returns the message id from the reply, or null
     * on any failure.
     */
    public String submitMessage(String number, byte[] message) {
        String messageId = null;
        try {
            this.bindOrSubmitBytes = new byte[4];
            this.requestlength = 4;
            assignLength(this.requestlength);
            append(4);// commandId
            append(0);// commandStatus
            append(sequenceNumber);
            sequenceNumber++;
            // An empty service type is written as just its terminator byte.
            append("");// service type
            append((byte) this.sourceAddrTon);// Source addres ton
            append((byte) this.sourceAddrNpi);// souce addres npi
			append(this.sourceAddr);// source Address
            append((byte) this.destAddrTon);// design addres ton
            append((byte) this.destAddrNpi);// Design addres npi
            append("" + number + "");// designation number
            append((byte) 0);// esm_class
            append((byte) 0);// protocol id
            append((byte) 3);// priority flag
            append((byte) 0);// delivery par
            // A null schedule time also becomes a single zero byte.
            append((String) null);// schedule delivery time
            append((byte) 0);// validity period
            append((byte) 0);// registered delivary
            // This data coding value is sent with UTF-16BE message bytes, so a 10-character text
            // gives 20 bytes in the length written below.
            append((byte) 8);// data coding
            append((byte) 0);// sm default msg id
            append((byte) message.length);// sm length
            append(message);// shortMessage
            logger.log(Level.INFO, this.providerName +" SMS : Going to Submit Message ");
            out.write(bindOrSubmitBytes);
            out.flush();
            logger.log(Level.INFO, this.providerName +" SMS : Message is submitted,Reading response");
            messageId = processBindOrSubmitResponse();
            logger.log(Level.INFO, this.providerName +" SMS : Finished response, MessageId = " + messageId);
        } catch (Exception e) {
            logger.log(Level.INFO, this.providerName +" SMS : Exception while Submitting MSG and Gettting response : "  + e);
        }
        return messageId;
    }

    /**
     * Scans from offset 16 to the first zero byte and decodes that span with the platform default
     * charset; an empty span gives null. A zero byte must exist in the array, or the scan runs
     * past its end.
     */
    public String readCString(byte[] bytes) {
        int i = 16;
        for (; bytes[i] != (byte) 0; i++) {
        }
        int length = i - 16;
        if (length == 0) {
            return null;
        }
        String val = new String(bytes, 16, length);
        return val;
    }
    

    /**
     * Writes value big-endian into bytes 0 to 3 of the current request.
     */
    public void assignLength(int value) {
        byte[] intBytes = intToBytes(value);
        System.arraycopy(intBytes, 0, this.bindOrSubmitBytes, 0, 4);
    }

    /**
     * Big-endian split, most significant byte first; for example 29 gives 00 00 00 1D.
     */
    public byte[] intToBytes(int value) {
        byte[] intBytes = new byte[4];
        intBytes[0] = (byte) ((value >> 24) & 0xFF);
        intBytes[1] = (byte) ((value >> 16) & 0xFF);
        intBytes[2] = (byte) ((value >> 8) & 0xFF);
        intBytes[3] = (byte) (value & 0xFF);
        return intBytes;
    }

    public int append(int intValue) {
        return append(intToBytes(intValue));
    }

    /**
     * Copies length bytes from b to the current end, grows the array to exactly the new total when
     * needed, then rewrites the length field and returns the new total. Example: at requestlength
     * 16, appending 3 bytes grows the array to 19 and writes 19 into bytes 0 to 3.
     */
    public int append(byte[] b, int offset, int length) {
        int oldLength = requestlength;
        requestlength += length;
        int newCapacity = (requestlength > this.bindOrSubmitBytes.length) ? requestlength : this.bindOrSubmitBytes.length;
        if (newCapacity > this.bindOrSubmitBytes.length) {
            byte[] newByte = new byte[newCapacity];
            System.arraycopy(this.bindOrSubmitBytes, 0, newByte, 0, this.bindOrSubmitBytes.length);
            this.bindOrSubmitBytes = newByte;
        }
        System.arraycopy(b, offset, this.bindOrSubmitBytes, oldLength, length);
        assignLength(requestlength);
        return requestlength;
    }

    public int append(byte [] bytes) {
        return append(bytes,0,bytes.length);
    }

    public int append(byte b) {
        return append(new byte[] {b});
    }

    /**
     * Strings use the platform default charset; for null, only the terminator is written, and only
     * when nullTerminated is true.
     */
    public int append(String string, boolean nullTerminated) {
        if (string != null) {
            append(string.getBytes());
        }
        if (nullTerminated) {
            append((byte)0);
        }
        return requestlength;
    }

    public int append(String string) {
        return append(string, true);
    }

    /**
     * Recomputed on each call: the success sentinel maps to the sent key; otherwise it returns
     * errorCode itself, or a generic message if sendSMS never set one.
     */
    public String getDeliveryStatus() {
        if ("00000003".equals(this.errorCode)) {
            this.deliveryStatus = "ads.common.text.smssent";
        } else {
            this.deliveryStatus = (this.errorCode != null) ? this.errorCode : "Unexpected Error Occurred. Try again later.";
        }
        return this.deliveryStatus;
    }

    /**
     * Returns true whatever happened; only getDeliveryStatus reflects the outcome.
     */
    public Boolean isMsgSent() {
        return true;
    }
    
    /**
     * Example: "+1 (555) 010-2030" gives "15550102030" with Numbers and "+15550102030" with
     * NumbersPlus, matched case-insensitively. Any other or null format returns the input
     * unchanged.
     */
    public String getFormatedNumber(String mobileNo, String formatType) {
		if ("Numbers".equalsIgnoreCase(formatType)) {
			return mobileNo.replaceAll("[^0-9]+", "");
		} else if ("NumbersPlus".equalsIgnoreCase(formatType)) {
			return mobileNo.replaceAll("[^+0-9]+", "");
		} else {
			return mobileNo;
         }
	}
}
