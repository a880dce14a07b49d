/*
 * Keeps pending mails in memory, keyed by tag, together with a list of tags already handed out for
 * sending, and writes both to the database through MailQueueUtil after each change. addMail either
 * queues a mail directly, or tries to send it and queues it only when the send reports a network
 * failure. getMailQueue hands out a snapshot of tags not yet sent. clearQueue and
 * updateProcessQueue take such a map back and drop it, or trim each failed mail to its failed
 * recipients, count a retry and expire old sent tags. Every change to queue and sentList happens
 * while holding lock.
 */
package com.adventnet.sym.adsm.common.server.mail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Session;
import javax.mail.Transport;

public class MailQueue {

  private static Logger logger = Logger.getLogger(MailQueue.class.getName());
  /**
   * When a failure is reported for a mail whose retry count has already reached this value, the
   * mail is dropped instead of being retried.
   */
  private int retryLimit = 5;
  /**
   * A tag in sentList whose MsgObject timestamp is more than 900000 ms old is deleted in
   * updateProcessQueue.
   */
  private static long waitTime = 900000l;// 15min
  private Hashtable<String, MsgObject> queue = new Hashtable<String, MsgObject>(); // stores all Mails waiting to be sent or to be Deleted still.
  private ArrayList<String> sentList = new ArrayList<String>(); // tags of mails already handed over for sending
  private static MailQueue mailQueue = null;
  /**
   * Guards queue and sentList, and also the database sync calls, so the stored tag lists are
   * written from a consistent in-memory state.
   */
  private final Object lock = new Object();
  /**
   * Seeded from the clock in milliseconds when the class loads; getMailTag raises it by one on
   * each call.
   */
  private static long mailTag = System.currentTimeMillis();
  
  /**
   * Loads the stored queue and sent list before the single instance is handed out.
   */
  private MailQueue () {
    initListFromDB();
  }
  private void initListFromDB() {
    synchronized (lock) {
      MailQueueUtil.fillMailQueue(queue, sentList);
    }
  }
  /**
   * Creates the single instance on the first call.
   */
  public static MailQueue getInstance() {
    if(mailQueue == null ) {
      mailQueue = new MailQueue();
    }
    return mailQueue;
  }
  public Map<String,String> addMail(MsgObject msg, Session session,Transport transport) throws Exception {
    Map<String,String> mailStatusMap = new Hashtable<String, String>();
    synchronized(lock) {
      if ( msg != null ) {
        // A mail for which isExchUserMail is true is queued and stored without a send attempt, and
        // the success status key is returned.
        if(msg.isExchUserMail()){
          queue.put(msg.getTag(),msg);
          MailQueueUtil.addMail(msg);
          // With an empty delete list this call only rewrites the two stored index rows from the
          // current queue and sentList.
          MailQueueUtil.deleteMailsAndUpdateQueue(queue, sentList, new ArrayList<String>());
          mailStatusMap.put("STATUS","admp.reports.schedule_report.statmsg.successfully_sent");
        }else{
          mailStatusMap = SendMailAPI.sendMail(msg, session,transport);
          // Only the network-failure status keeps the mail for a later retry; any other status,
          // success or error, calls deleteMail.
          if( "admp.admin.sms_settings.ste_delivery_rep_network_failure".equals(mailStatusMap.get("STATUS")) ){
            queue.put(msg.getTag(),msg);
            MailQueueUtil.addMail(msg);
            MailQueueUtil.deleteMailsAndUpdateQueue(queue, sentList, new ArrayList<String>());
          }else {
            msg.deleteMail();
          }
        }
      }
    }
    return mailStatusMap;
  }
  public Hashtable<String, MsgObject> getMailQueue(){
    Hashtable<String, MsgObject> temp;
    synchronized (lock) {
      // Hashtable.clone is shallow, so the MsgObject values are shared with queue. Tags in
      // sentList are left out so that a mail already handed out is not returned again until
      // updateProcessQueue takes it off sentList.
      temp = (Hashtable<String, MsgObject> )queue.clone();
      for( String sentTag : sentList ){
        temp.remove(sentTag);
      }
    }
    return temp;
  }
  /* Remove the entries from "Queue" if available and "processQueue" */
  public void clearQueue(Hashtable<String, MsgObject> processQueue) {
    synchronized (lock) {
      try {
        // For each returned tag: remove it from queue and sentList, and call deleteMail on the
        // value held in processQueue. After the loop, the rows for all of those tags are deleted
        // in the database.
        Iterator<String> itr = processQueue.keySet().iterator();
        String tag ;
        while ( itr.hasNext() ) {
          tag = itr.next();
          if(queue.containsKey(tag)) {
            queue.remove(tag);
          }
          MsgObject delMailObj = processQueue.get(tag);
          delMailObj.deleteMail();
          
          if(sentList.contains(tag)) {
            sentList.remove(tag);
          }
        }
        ArrayList<String> delIds = new ArrayList<String>(processQueue.keySet());
        MailQueueUtil.deleteMailsAndUpdateQueue(queue, sentList, delIds);
      }catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
  
  /* errorList holds one map per failed mail: its TAG and the recipient ids that failed. */
  public void updateProcessQueue(Hashtable<String, MsgObject> processQueue,
                          ArrayList<HashMap> errorList) {
    synchronized(lock) {
      try {
        ArrayList<String> toDeleteIds = new ArrayList<String>();
        ArrayList<String> updatedIds = new ArrayList<String>();
        Iterator<HashMap> errorIterator = errorList.iterator();
        while(errorIterator.hasNext()){
          HashMap errorMap = errorIterator.next();
          String tag = (String)errorMap.get("TAG");
          MsgObject errorMsgObject = queue.get(tag);
          // A tag no longer in queue, for example one already cleared or expired, is skipped.
          if(errorMsgObject == null){
            continue;
          }
          if(errorMap.containsKey("SendErrorCode")){ // for MailException
            int errorCode = (Integer)errorMap.get("SendErrorCode");
            ArrayList<String> unSentIds = null;
            // Only code 1 narrows the recipients to UnSentIds; any other code leaves them as they
            // are but still counts a retry.
            switch(errorCode){
              case 1: unSentIds = (ArrayList)errorMap.get("UnSentIds");
                fillErrorToCCIds(errorMsgObject, unSentIds);
                break;
            }
          }else { // for SendFailedException
            // Without SendErrorCode, the bouncedIds list narrows the recipients instead.
            ArrayList<String> bounceList = (ArrayList)errorMap.get("bouncedIds"); 
            fillErrorToCCIds(errorMsgObject, bounceList);
          }
          int retryCount = errorMsgObject.getRetryCount();
          // With retryLimit 5, a mail reported failed at count 4 is kept with count 5; the next
          // failure report finds 5 >= 5 and drops it everywhere.
          if( retryCount >= retryLimit) {
            /* Removing MailObject from Queue, ProcessQueue and SentList */
            MsgObject mailObj = queue.remove(tag);
            
            if(sentList.contains(tag)) {
              sentList.remove(tag);
            }
            if (processQueue.containsKey(tag)) {
              processQueue.remove(tag);
            }
            mailObj.deleteMail();
            toDeleteIds.add(tag);
            continue;
          }
          retryCount +=1;
          errorMsgObject.setRetryCount(retryCount);
          // Its tag goes into updatedIds, so the trimmed recipients are written back to its
          // database row.
          queue.put(tag, errorMsgObject); //updating the mailObject with failureIds if any
          
          /* Removing mail from Sent List and ProcessQueue */
          if(sentList.contains(tag)) {
            sentList.remove(tag);
          }
          // Taking the tag out of processQueue keeps it out of sentList below, so it appears in
          // the next getMailQueue snapshot.
          processQueue.remove(tag);
          updatedIds.add(tag);
        }
        /* Removing Mail from Sent List and MailQueue which is exceeds the waiting time */
        ArrayList<String> tempSentList = (ArrayList<String>)sentList.clone();
        for(String sentTag : tempSentList) {
          MsgObject mailToRemove = queue.get(sentTag);
          if(mailToRemove == null) {
            sentList.remove(sentTag);
            logger.log(Level.INFO, "Tag Removed from sentList for which MsgObject is Null : "+sentTag);
            continue;
          }
          long mailTimeStamp = mailToRemove.timestamp;
          // For example, a timestamp taken 16 minutes ago gives 960000 > 900000, so the mail is
          // deleted.
          if(System.currentTimeMillis() - mailTimeStamp > waitTime) {
            MsgObject mailObj = queue.remove(sentTag);
            mailObj.deleteMail();
            toDeleteIds.add(sentTag);
            sentList.remove(sentTag);
          }
        }
        
        /*
         *   Add all the sent to the Sent ID List
         */
        Iterator<String> sentMailItr = processQueue.keySet().iterator();
        while(sentMailItr.hasNext()){
          String sentTag = sentMailItr.next();
          sentList.add(sentTag);
        }
        // Rewrites the details of retried mails, then deletes dropped rows and rewrites both index
        // rows.
        MailQueueUtil.updateMailDetails(queue, updatedIds);
        MailQueueUtil.deleteMailsAndUpdateQueue(queue, sentList, toDeleteIds);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
  /**
   * Replaces the To and CC lists with only those failed addresses that were in them. An address in
   * both lists stays in both, and failed addresses that were in neither list are ignored.
   */
  private void fillErrorToCCIds(MsgObject errorMsgObject, ArrayList<String> errorList) {
    ArrayList<String> toIds = errorMsgObject.getToIds();
    ArrayList<String> ccIds = errorMsgObject.getCCIds();
    errorMsgObject.setToIds(new ArrayList<String>());
    errorMsgObject.setCCIds(new ArrayList<String>());
    for ( String bounceId : errorList ) {
      if( toIds.contains(bounceId) ) {
        errorMsgObject.addToId(bounceId);
      }
      if( ccIds.contains(bounceId)) {
        errorMsgObject.addCCId(bounceId);
      }
    }
  }
  
  /**
   * Synchronizes on the instance rather than on lock, so tag generation never waits on queue work.
   */
  public synchronized long getMailTag() {
    mailTag +=1;
    return mailTag;
  }
}
