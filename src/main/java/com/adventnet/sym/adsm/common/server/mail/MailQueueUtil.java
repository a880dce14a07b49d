/*
 * Stores queued mails in the ADSMMailQueueObjects table, one row per mail holding its tag, the
 * MsgObject serialized to JSON, and the queue time. Two reserved rows, tagged "1" and "2", hold
 * JSON arrays of the tags in the in-memory queue and in the sent list. fillMailQueue reads those
 * rows at startup to rebuild memory. deleteMailsAndUpdateQueue rewrites them after each change.
 * Every method catches and prints its exceptions, so callers get no signal that a read or write
 * failed.
 */
package com.adventnet.sym.adsm.common.server.mail;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;

public class MailQueueUtil {
  public  static final String MailQueueTable = "ADSMMailQueueObjects";
  public  static final String MAIL_TAG = "MAIL_TAG";
  public  static final String MAIL_DETAILS = "MAIL_DETAILS";
  public  static final String QUEUED_TIME = "QUEUED_TIME";
  
  /**
   * Tags of the two index rows. A mail row stored under "1" or "2" would be read as an index row.
   */
  private  static final String queueTag="1";
  private  static final String sentListTag="2";
  
  /**
   * Loads all listed mails with one IN query. Tags without a row are absent from the result, and
   * on an error the map holds only what was read before it.
   */
  public static Hashtable<String,MsgObject> getMailHash(ArrayList<String> tagList){
    Hashtable<String,MsgObject> mailHash = new Hashtable<String, MsgObject>();
    try{
      Criteria criteria = new Criteria(Column.getColumn(MailQueueTable,MAIL_TAG), tagList.toArray(), QueryConstants.IN);
      DataObject dataObj =  CommonUtil.getPersistence().get(MailQueueTable, criteria);
      if(!dataObj.isEmpty()){
        Iterator itr = dataObj.getRows(MailQueueTable);
        while(itr.hasNext()){
          Row row = (Row)itr.next();
          String tag = String.valueOf(row.get(MAIL_TAG));
          String jsonString = (String)row.get(MAIL_DETAILS);
          MsgObject mailObject = new MsgObject(jsonString);
          mailHash.put(tag, mailObject);
        }
      }
    }catch(Exception e){
      e.printStackTrace();
    }
    return mailHash;
  }
  /**
   * Returns null when no row matches; if several rows match, the last one read is returned.
   */
  public static MsgObject getMailObj(String mailTag){
    MsgObject msgObject = null;
    try{
       Criteria criteria = new Criteria(Column.getColumn(MailQueueTable,MAIL_TAG), mailTag, QueryConstants.EQUAL);
       DataObject dataObj =  CommonUtil.getPersistence().get(MailQueueTable, criteria);
      if(!dataObj.isEmpty()){
        Iterator itr = dataObj.getRows(MailQueueTable);
        while(itr.hasNext()){
          Row row = (Row)itr.next();
          String jsonString = (String)row.get(MAIL_DETAILS);
          msgObject = new MsgObject(jsonString);
        }
      }
    }catch(Exception e){
      e.printStackTrace();
    }
    return msgObject;
  }
  /**
   * Wraps a single mail so that it goes through the batch insert below.
   */
  public static void addMail(MsgObject msgObject){
    Hashtable<String,MsgObject> mailHash = new Hashtable<String, MsgObject>();
    mailHash.put(msgObject.getTag(),msgObject);
    addMail(mailHash);
  }
  /**
   * All rows are inserted with one add call, each stamped with the current time as QUEUED_TIME.
   */
  public static void addMail(Hashtable<String,MsgObject> mailHash){
    try{
      DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
      Iterator<String> itr = mailHash.keySet().iterator();
      while(itr.hasNext()){
        Row row = new Row(MailQueueTable);
        String tag = itr.next();
        MsgObject msgObject = mailHash.get(tag);
        row.set(MAIL_TAG, tag);
        row.set(MAIL_DETAILS,msgObject.serializetoJSON());
        row.set(QUEUED_TIME, new Timestamp(System.currentTimeMillis()));
        dataObj.addRow(row); 
      }
      CommonUtil.getPersistence().add(dataObj);
    }catch(Exception e){
      e.printStackTrace();
    }
  }
  /**
   * Rewrites MAIL_DETAILS only for rows that already exist; tags without a row are not inserted.
   */
  public static void updateMail(Hashtable<String,MsgObject> mailHash){
    try{
      Set<String> tagSet = mailHash.keySet();
      Criteria crit =  new Criteria(Column.getColumn(MailQueueTable,MAIL_TAG), tagSet.toArray(), QueryConstants.IN);
      DataObject dataObj = CommonUtil.getPersistence().get(MailQueueTable, crit);
      if(!dataObj.isEmpty()){
        Iterator itr = dataObj.getRows(MailQueueTable);
        while(itr.hasNext()){
          Row row = (Row)itr.next();
          String tag = String.valueOf(row.get(MAIL_TAG));
          MsgObject msgObject = mailHash.get(tag);
          row.set(MAIL_DETAILS,msgObject.serializetoJSON());
          dataObj.updateRow(row);
        }
      }
      CommonUtil.getPersistence().update(dataObj);
    }catch(Exception e){
      e.printStackTrace();
    }
  }
  /**
   * Fetches both index rows and parses each MAIL_DETAILS as a JSON array of tags. The queue row's
   * tags are loaded into mailHash through getMailHash, and the other row's tags are appended to
   * sentList. A tag listed in the queue row but lacking its own row is left out of mailHash.
   */
  public static void fillMailQueue(Hashtable<String,MsgObject> mailHash,ArrayList<String> sentList){
    try{
      Criteria cri = new Criteria(Column.getColumn(MailQueueTable, MAIL_TAG),queueTag,QueryConstants.EQUAL);
      cri = cri.or(new Criteria(Column.getColumn(MailQueueTable, MAIL_TAG),sentListTag,QueryConstants.EQUAL));
      
      DataObject dataObj = CommonUtil.getPersistence().get(MailQueueTable, cri);
      if(!dataObj.isEmpty()){
        Iterator itr = dataObj.getRows(MailQueueTable);
        while(itr.hasNext()){
          Row row = (Row)itr.next();
          String tag = String.valueOf(row.get(MAIL_TAG));
          JSONArray tagArray = new JSONArray((String)row.get(MAIL_DETAILS));
          ArrayList<String> tagList = new ArrayList<String>();
          for ( int i =0; i<tagArray.length();i++ ) {
            tagList.add(tagArray.getString(i));
          }
          // The query matches only tags "1" and "2", so any row that is not the queue row is the
          // sent-list row.
          if(tag.equalsIgnoreCase(queueTag)) {
            mailHash.putAll(getMailHash(tagList));
          }else{
            sentList.addAll(tagList);
          }
        }
      }
    }catch(Exception e){
      e.printStackTrace();
    }
  }
  /**
   * Every tag found in the database must be in mailHash; otherwise get returns null, and the
   * exception abandons the whole update.
   */
  public static void updateMailDetails(Hashtable<String,MsgObject> mailHash, ArrayList<String> updatedMailList){
    try{
      Criteria cri = new Criteria( Column.getColumn(MailQueueTable, MAIL_TAG), updatedMailList.toArray(), QueryConstants.IN);
      DataObject dataObj = CommonUtil.getPersistence().get(MailQueueTable, cri);
      if(!dataObj.isEmpty()){
        Iterator itr = dataObj.getRows(MailQueueTable);
        while(itr.hasNext()){
          Row row = (Row)itr.next();
          String tag = String.valueOf(row.get(MAIL_TAG));
          row.set(MAIL_DETAILS, mailHash.get(tag).serializetoJSON());
          dataObj.updateRow(row);
        }
        // The update is issued only when matching rows were found.
        CommonUtil.getPersistence().update(dataObj);
      }
    }catch(Exception e){
      e.printStackTrace();
    }
  }
  /**
   * Fetches the two index rows and the rows to delete with one query. It records the deletions on
   * that DataObject, rewrites the index rows from the current map keys and sent list, and commits
   * everything with a single update call.
   */
  public static void deleteMailsAndUpdateQueue(Hashtable<String,MsgObject> mailHash,ArrayList<String> sentList, ArrayList<String> deleteList) {
    try{
      ArrayList<String> tags = new ArrayList<String>();
      tags.add(queueTag);
      tags.add(sentListTag);
      tags.addAll(deleteList);
      Criteria cri= new Criteria( Column.getColumn(MailQueueTable, MAIL_TAG), tags.toArray(), QueryConstants.IN);
      DataObject dataObj = CommonUtil.getPersistence().get(MailQueueTable,cri);
      if( (deleteList != null && !deleteList.isEmpty() )) {
        dataObj.deleteRows(MailQueueTable,new Criteria(Column.getColumn(MailQueueTable, MAIL_TAG), deleteList.toArray(), QueryConstants.IN));
      }
      // When nothing comes back, as on first use with an empty table, both index rows are created
      // from the current state.
      if(!dataObj.isEmpty()){
        Iterator itr = dataObj.getRows(MailQueueTable);
        while(itr.hasNext()){
          Row row = (Row)itr.next();
          String tag = String.valueOf(row.get(MAIL_TAG));
          JSONArray tagArray;
          if(tag.equalsIgnoreCase(queueTag)) {
            tagArray = new JSONArray(mailHash.keySet());
          } else {
            tagArray = new JSONArray(sentList);
          }
          // Each rewrite replaces the whole array. For example, a queue holding tags a and b is
          // stored as a two-element array, in the Hashtable's key order.
          row.set(MAIL_DETAILS,tagArray.toString());
          dataObj.updateRow(row);
        }
      }else {
         /*
          * If the record is not fetched from DB,
          * Add queuetag  and sentListTag to DB
          */
         Row row = new Row(MailQueueTable);
         row.set(MAIL_TAG,queueTag);
         JSONArray tagArray = new JSONArray(mailHash.keySet());
         row.set(MAIL_DETAILS,tagArray.toString());
         row.set(QUEUED_TIME, new Timestamp(System.currentTimeMillis()));
         dataObj.addRow(row);
         
         row = new Row(MailQueueTable);
         row.set(MAIL_TAG,sentListTag);
         tagArray = new JSONArray(sentList);
         row.set(MAIL_DETAILS,tagArray.toString());
         row.set(QUEUED_TIME, new Timestamp(System.currentTimeMillis()));
         dataObj.addRow(row);
      }
      CommonUtil.getPersistence().update(dataObj);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
