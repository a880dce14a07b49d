/*
 * Runs a background loop that takes pending messages from MailQueue, sends each one through a
 * JavaMail SMTP session built from the stored mail settings, and hands the results back to the
 * queue. Each pass of run loads the pending table, lets processSendRequest call sendMail for every
 * entry, and passes that table plus errorList to updateProcessQueue. Failures become maps holding
 * an error code, the message tag and any unsent addresses. reInitSession rebuilds the session at
 * once, or only after the current batch when a send pass is running.
 */
package com.adventnet.sym.adsm.common.server.mail;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.MailServerUtil;
import com.calvodex.ads.fw.mail.MailHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.json.JSONObject;

public class MailThread extends Thread {
  /**
   * Set to true when processSendRequest starts, so reInitSession can tell that a batch is in
   * progress.
   */
  private Boolean isProcessing = Boolean.FALSE;
  /**
   * A deferred rebuild request, which run acts on after updateProcessQueue has received the batch
   * results.
   */
  private Boolean reInit = Boolean.FALSE;
  /**
   * True only after initSession has built a session, so processSendRequest skips sending while
   * settings are missing or broken.
   */
  private Boolean sendSessionInit = Boolean.FALSE;
  private String TAG = "TAG";
  /**
   * 3 * 60 * 1000 = 180000 ms, so queue passes start three minutes apart.
   */
  private long waitTime = 3 * 60 * 1000;
  private String fromAddr;
  /**
   * Keyed by mail tag and replaced by the MailQueue table at the start of every pass.
   */
  private Hashtable<String, MsgObject> processingQueue = new Hashtable();
  /**
   * Holds one map per failed message. After updateProcessQueue has received it, run replaces it
   * with a new list for the next pass.
   */
  private ArrayList<HashMap> errorList = new ArrayList();
  private Session session;
  private static MailThread mailThread = null;
  private static Logger logg = Logger.getLogger(MailThread.class.getName());
  private static Properties downTimeProps;

  /**
   * The SMTP session is built before MailQueue is first touched.
   */
  private MailThread() {
    logg.log(Level.INFO, "starting mail thread...");
    super.setName("MailThread");
    init();
    MailQueue.getInstance();
  }

  private void init() {
    Properties properties = MailServerUtil.getMailProps();
    initSession(properties);
    downTimeProps = MailServerUtil.getDownTimeProps(properties);
  }

  private void reInit() {
    synchronized (reInit) {
      init();
      reInit = Boolean.FALSE;
    }
  }

  /**
   * Host, sender, user name and password come from the given properties, while the JavaMail
   * settings come from MailHandler. A missing host or any exception leaves sendSessionInit false,
   * and no sending happens.
   */
  private void initSession(Properties properties) {
    try {
      String host = (String) properties.get("MAIL_SERVER");
      if ((host == null) || (host.isEmpty())) {
        logg.log(Level.SEVERE, "SMTP session host is null or empty");

        sendSessionInit = Boolean.FALSE;
        return;
      }
      this.fromAddr = ((String) properties.get("FROM_ADDRESS"));
      String mailUserName = (String) properties.get("USER_NAME");
      String mailPassword = (String) properties.get("PASSWORD");

      JSONObject serverProps = MailHandler.getMailSettings();
      boolean isModerAuth = serverProps.optBoolean("IS_MODERN_SMTP_AUTH");
      Properties mailProperties = MailServerUtil.getMailProperties(serverProps, false);
      if (isModerAuth) {
        try {
          String authToken = MailServerUtil.getSMTPAuthToken(serverProps);
          if (authToken != null) {
            mailPassword = authToken;
            // With modern auth, the token replaces the password for the authenticator and is also
            // written back into the properties passed in.
            properties.put("PASSWORD", mailPassword);
          }
        } catch (Exception e) {
          logg.log(Level.SEVERE, "Unable to get SMTPOAuthToken....  ", e);
        }
      }
      // A missing mail.smtp.auth property yields false, so the session is built without
      // credentials.
      if (Boolean.valueOf(mailProperties.getProperty("mail.smtp.auth")).booleanValue()) {
        Authenticator auth = new SMTPAuthenticator(mailUserName, mailPassword);
        this.session = Session.getInstance(mailProperties, auth);
      } else {
        this.session = Session.getInstance(mailProperties);
      }

      this.session.setDebug(false);
      this.sendSessionInit = Boolean.TRUE;
    } catch (Exception e) {
      e.printStackTrace();
      this.sendSessionInit = Boolean.FALSE;
    }
  }

  /**
   * Creates the instance lazily, which runs init, but does not start the thread.
   */
  public static MailThread getInstance() {
    if (mailThread == null) {
      mailThread = new MailThread();
    }
    return mailThread;
  }

  public void reInitSession() {
    if (this.isProcessing.booleanValue())
      this.reInit = Boolean.TRUE;
    else
      reInit();
  }

  public Properties getDownTimeProps()
  {
    return downTimeProps;
  }

  /**
   * When an exception escapes a pass, for example from updateProcessQueue, the sleep is skipped
   * and the next pass starts at once.
   */
  public void run() {
    while (true) {
      logg.log(Level.FINE, "mail thread loop start");
      try {
        MailQueue mailQueue = MailQueue.getInstance();
        this.processingQueue = mailQueue.getMailQueue();
        logg.log(Level.FINE, "processing send requests");
        processSendRequest();

        MailQueue.getInstance().updateProcessQueue(this.processingQueue, this.errorList);

        if (this.reInit.booleanValue())
          reInit();
        this.errorList = new ArrayList();

        Thread.sleep(this.waitTime);
      } catch (Exception e) {
        logg.log(Level.FINE, "exception in run");
        e.printStackTrace();
      }
    }
  }

  private void processSendRequest() {
    this.isProcessing = Boolean.TRUE;
    try {
      logg.log(Level.FINE, "send process");
      if (!this.sendSessionInit.booleanValue()) {
        logg.log(Level.INFO, "send session is null, mail settings may not be configured");
        return;
      }
      if (!this.processingQueue.isEmpty()) {
        Iterator<String> queueItr = this.processingQueue.keySet().iterator();

        while (queueItr.hasNext()) {
          String mailTag = queueItr.next();
          MsgObject msgObj = this.processingQueue.get(mailTag);
          try {
            sendMail(msgObj, this.errorList);
            logg.log(Level.FINE, "send mail errLst: " + this.errorList.toString());
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    this.isProcessing = Boolean.FALSE;
  }

  /**
   * Returns true only when Transport.send succeeds. In every other case it adds an entry to
   * errorList and returns false.
   */
  private boolean sendMail(MsgObject msgObject, ArrayList<HashMap> errorList)
  {
    boolean sendStatus = false;
    try
    {
      MimeMessage message = msgObject.getMessage(this.session, this.fromAddr);
      if (!msgObject.isExchUserMail()) {
        Transport.send(message);
        sendStatus = true;
        return sendStatus;
      }
      // Exchange user mail is sent only after ADHandler reports that the recipient's mailbox
      // exists on the given domain and server.
      String mailIdentity = msgObject.getUserMailId();
      String exchServerName = msgObject.getExchServerName();
      String domainName = msgObject.getDomainName();
      Properties exchServerProps = ExchangeUtil.getExchangeServerProperty(domainName, exchServerName);
      boolean isMbxAvailable = ADHandler.isMbxAvailable(domainName, 1L, exchServerProps, mailIdentity);
      if (isMbxAvailable) {
        Transport.send(message);
        sendStatus = true;
        return sendStatus;
      }
      // A missing mailbox is reported with code 1, listing every To and CC address as unsent.
      HashMap errorMap = new HashMap();
      errorMap.put("SendErrorCode", Integer.valueOf(1));
      errorMap.put(this.TAG, msgObject.getTag());
      ArrayList failedIds = msgObject.getToIds();
      failedIds.addAll(msgObject.getCCIds());
      errorMap.put("UnSentIds", failedIds);
      errorList.add(errorMap);
    } catch (Exception e) {
      e.printStackTrace();
      logg.log(Level.INFO, "Error occurred while constructing mail for tag: " + msgObject.getTag() + " subject: " + msgObject.getSubject());

      ArrayList unSentList = new ArrayList();
      // The error code is worked out by walking the exception's cause chain, and unSentList is
      // filled along the way.
      int error = handleSendFailedException(e, unSentList);
      HashMap errorMap = new HashMap();
      errorMap.put("SendErrorCode", Integer.valueOf(error));
      errorMap.put(this.TAG, msgObject.getTag());
      // Addresses are attached only for code 1, when the server reported valid but unsent
      // recipients.
      if ((error == 1) && (!unSentList.isEmpty())) {
        errorMap.put("UnSentIds", unSentList);
      }
      errorList.add(errorMap);
    }
    return false;
  }

  /**
   * Codes are 1 for valid unsent addresses, 2 for a failed connection with no address info, 3 for
   * another MessagingException, 4 for an IOException, and 0 otherwise. For a MessagingException
   * that wraps an IOException, the first link sets 3, and the IOException then leaves 3 in place
   * and ends the loop.
   */
  private int handleSendFailedException(Exception mex, ArrayList<String> validUnSentMailIds)
  {
    int errorCode = 0;
    do {
      if (mex instanceof SendFailedException) {
        StringBuffer sb = new StringBuffer();
        SendFailedException sfex = (SendFailedException) mex;
        Address[] invalid = sfex.getInvalidAddresses();
        Address[] validSent = sfex.getValidSentAddresses();
        Address[] validUnsent = sfex.getValidUnsentAddresses();

        if (validUnsent != null) {
          for (int i = 0; i < validUnsent.length; i++) {
            validUnSentMailIds.add(validUnsent[i].toString());
          }
          errorCode = 1;
        }
        // Code 2 is chosen only when all three address arrays are null and the message text
        // reports a connection failure.
        if ((validUnsent == null) && (validSent == null) && (invalid == null) && (sfex.getMessage().indexOf("Could not connect to SMTP host") != -1)) {
          errorCode = 2;
        }
      }

      // SendFailedException is a MessagingException, so this branch also moves to the next
      // exception in the chain. The loop stops when no next exception exists.
      if ((mex instanceof MessagingException)) {
        mex = ((MessagingException) mex).getNextException();
        if (errorCode == 0) {
          errorCode = 3;
        }
      }
      else if ((mex instanceof IOException)) {
        mex.printStackTrace();
        mex = null;
        if (errorCode == 0) {
          errorCode = 4;
        }
      } else {
        mex.printStackTrace();
        mex = null;
      }
    }
    while (mex != null);
    return errorCode;
  }

  /**
   * Supplies the configured user name and password to the session, or null when either of them is
   * missing.
   */
  protected static class SMTPAuthenticator extends Authenticator {
    private String userName = null;
    private String password = null;
    public SMTPAuthenticator(String userName, String password) {
      this.userName = userName;
      this.password = password;
    }

    public PasswordAuthentication getPasswordAuthentication()
    {
      if ((this.userName != null) && (this.password != null)) {
        return new PasswordAuthentication(this.userName, this.password);
      }
      return null;
    }
  }
}
