/*
 * Works out which notifications a user may see and runs actions on them. getAllNotifications first
 * gathers authorized notification ids from the role, action, user-role and user mapping tables.
 * getNotification then loads those rows, loads each row's implementation class, and calls its
 * availability and fetch methods through the notification adapter, merging the returned JSON
 * arrays. The lookup methods catch exceptions, log them at INFO, and return an empty, false or
 * null result instead of throwing.
 */
package com.calvodex.ads.fw.common.notifications;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationHandler implements NotificationConstants {

	private static Logger logger = Logger.getLogger("ADSLogger");
    private static JSONObject instanceObjects = new JSONObject();
  
   
	/**
	 * Returns notifications for which user is authorised
	 * @param userId id of the user
	 * @return available notifications of the user
	 */
	
    public static JSONArray getAllNotifications(Long userId){
        // A null array, which means the id lookup failed, and an empty array both give an empty
        // result without querying the notification center.
        long[] id = NotificationHandler.getAuthorizedNotifications(userId);
        if(id == null || id.length == 0) {
            return new JSONArray();
        }
        Criteria c = new Criteria(Column.getColumn(NOTIFICATION_CENTER, NOTIFICATION_ID), id,QueryConstants.IN);
        return getNotification(c,userId);
    }

    /**
     * Returns the ids that some applicable mapping enables and no mapping disables, in the order
     * they were first enabled. Returns null if any step throws.
     */
    public static long[] getAuthorizedNotifications(Long userId) {
        long[] authorizedNotifications = null;
        try{
            JSONArray role = ObjectFactory.getInstance().getRoleAdapter().getDelegatedRoles(userId);
            Long[] roleId = new Long[role.length()];
            for(int i=0;i<role.length();i++){
            	roleId[i]=role.getLong(i);
            }
            ArrayList<Long> enabledNotifications = new ArrayList<Long>();
            ArrayList<Long> disabledNotifications = new ArrayList<Long>();
            Persistence p = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject();
			// Role-level rows take precedence. If the role mapping table has any rows at all, only
			// that table is used for the user's roles; for example, roles 3 and 7 read the rows
			// with ROLE_ID in (3, 7). Otherwise, when ADSRoles has rows, notifications come from
			// the roles' actions and from the user-role mapping.
			if(roleId.length > 0 && !p.get(ROLE_MAPPING,(Criteria)null).isEmpty()) {
				Criteria roleMappingCriteria = new Criteria(Column.getColumn(ROLE_MAPPING, ROLE_ID),roleId,QueryConstants.IN);
				DataObject roleDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(ROLE_MAPPING,roleMappingCriteria);
				if(!roleDO.isEmpty()){
					addNotificationToLists(roleDO.getRows(ROLE_MAPPING), enabledNotifications,disabledNotifications);
				}
			} else if(roleId.length > 0 && !p.get(ADS_ROLES,(Criteria)null).isEmpty()) {
				DataObject actionsDo = p.get(ADS_ROLE_VS_ACTIONS, new Criteria(Column.getColumn(ADS_ROLE_VS_ACTIONS, ROLE_ID), roleId, QueryConstants.IN));
				if(!actionsDo.isEmpty()) {
					Iterator<?> actionsItr = actionsDo.getRows(ADS_ROLE_VS_ACTIONS);
					Set<Long> actions = new HashSet<Long>();
					while(actionsItr.hasNext()) {
						Row action = (Row)actionsItr.next();
						actions.add((Long)action.get(ACTION_ID));
					}
					DataObject actionMapDo = p.get(ADS_ACTION_NOTIFICATION_MAPPING, new Criteria(Column.getColumn(ADS_ACTION_NOTIFICATION_MAPPING, ACTION_ID), actions.toArray(), QueryConstants.IN));
					if(!actionMapDo.isEmpty()){
						addNotificationToLists(actionMapDo.getRows(ADS_ACTION_NOTIFICATION_MAPPING), enabledNotifications,disabledNotifications);
					}
				}
				Criteria userRoleMappingCriteria = new Criteria(Column.getColumn(USER_ROLE_MAPPING, ROLE_ID),roleId,QueryConstants.IN);
				DataObject userRoleDO = p.get(USER_ROLE_MAPPING,userRoleMappingCriteria);
				if(!userRoleDO.isEmpty()){
					addNotificationToLists(userRoleDO.getRows(USER_ROLE_MAPPING), enabledNotifications,disabledNotifications);
				}
			}
                   
            // User-level rows are read whichever role branch ran, including when the user has no
            // roles.
            Criteria userMappingCriteria = new Criteria(Column.getColumn(USER_MAPPING, USER_ID),userId,QueryConstants.EQUAL);
            DataObject userDO = p.get(USER_MAPPING,userMappingCriteria);
            if(!userDO.isEmpty()){
                addNotificationToLists(userDO.getRows(USER_MAPPING), enabledNotifications,disabledNotifications);
            }          
            // A disabled entry anywhere wins. If a role enables 5 and 9 and the user mapping
            // disables 9, the result is [5].
            enabledNotifications.removeAll(disabledNotifications);
            authorizedNotifications = new long[enabledNotifications.size()];
            int i= 0;
            for(Long l : enabledNotifications){
                authorizedNotifications[i++] = l;
            }
            return authorizedNotifications;
        }catch(Exception e){
        	logger.log(Level.INFO, "Exception in getting Notification IDs", e);
        }
        return authorizedNotifications;
    }

    /**
     * Splits mapping rows into the two lists by their IS_ENABLED flag, adding each id at most once
     * per list. An id can land in both lists when mappings disagree.
     */
    private static void addNotificationToLists(Iterator it , ArrayList<Long> enabledNotifications, ArrayList<Long> disabledNotifications) {
        while(it.hasNext()){
            Row row = (Row)it.next();
            Long notificationId = (Long)row.get(NOTIFICATION_ID);
            if((Boolean) row.get("IS_ENABLED")){
                if(!enabledNotifications.contains(notificationId)){
                    enabledNotifications.add(notificationId);
                }
            } else {
                if(!disabledNotifications.contains(notificationId)){
                    disabledNotifications.add(notificationId);
                }
            }
        }
    }

	/**
	 * For each matching notification center row whose class loads and whose availability check
	 * passes for the user, calls the fetch method and appends every element of the returned array
	 * to one flat result.
	 */
	public static JSONArray getNotification(Criteria c, Long userId){
        JSONArray notificationsList = new JSONArray();
        ArrayList<Object> list = new ArrayList<Object>();
        try{
            DataObject notificationDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(NotificationConstants.NOTIFICATION_CENTER, c);
            if(notificationDO.isEmpty()){
                return notificationsList;
            }
            Iterator<?> it = notificationDO.getRows(NOTIFICATION_CENTER);
            while(it.hasNext()){
                Row r = (Row) it.next();
                Long notifId = (Long) r.get(NOTIFICATION_ID);
                try{
                    // A row whose class cannot be loaded is logged and skipped. Any other
                    // exception in this loop ends the whole call with an empty array, because
                    // results are copied into notificationsList only after the loop.
                    Class<?> implClass = Class.forName((String)r.get(IMPLEMENTATION_CLASS));
                    // The availability check looks the same row up again by id through
                    // getClassName, so each row costs a second query.
                    if(isNotificationAvailable(notifId,userId)){
                        Object returnObj = executeMethod(implClass,GET_NOTIFICATION,userId);
                        list.add(returnObj);
                    }
                }catch(ClassNotFoundException ce){
                    logger.log(Level.INFO,"Error getting notification impl class",ce);
                }
            }
            JSONArray jsonArray = null;
            for(Object obj : list){
                try{
                    // A null or empty result adds nothing. A result that is not a JSONArray fails
                    // the cast, is logged and is skipped, without affecting the other results.
                    jsonArray = (JSONArray)obj;
                    if(jsonArray != null && jsonArray.length() != 0){
                        for(int i = 0; i < jsonArray.length(); i++){
                            notificationsList.put(jsonArray.get(i));
                        }
                    }
                }catch(Exception e){
                    logger.log(Level.INFO,"Error getting notification",e);
                }
            }
        }catch(Exception e){
        	logger.log(Level.INFO,"Error getting notification",e);
        }
        return notificationsList;
    }

    /**
     * Gives false when the class is not found, the call fails, or the method returns null. A
     * non-Boolean result fails the cast and also gives false.
     */
    public static Boolean isNotificationAvailable(Long notifId, Long userId) {
        Boolean isNotificationAvailable = false;
        try{
            Object returnObj = executeMethod(getClassName(notifId),IS_NOTIFICATION_AVAILABLE,userId);            
            if(returnObj != null){
                isNotificationAvailable = (Boolean) returnObj;
            }
        }catch(Exception e){
        	logger.log(Level.INFO,"Error checking notification",e);
        }
        return isNotificationAvailable;
    }
  
    /**
     * Any exception is logged and turned into null, so callers cannot tell a failed call from a
     * method that returned null.
     */
    public static Object executeMethod(Class<?> implClass, String mTCall, Object params) {
		
		try 
		{
			
			return ObjectFactory.getInstance().getNotificationAdapter().executeMethod(implClass, mTCall,params);
		} 
		catch (Exception e) 
		{
			logger.log(Level.INFO,"Error executing method", e);
		}
		return null;
	}
        
    /**
     * Returns null when no row has this id or its class fails to load.
     */
    public static Class<?> getClassName(Long notificationId) {
        Class<?> className = null;
        try{
            Criteria c = new Criteria(Column.getColumn(NOTIFICATION_CENTER, NOTIFICATION_ID), notificationId,QueryConstants.EQUAL);
            DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(NOTIFICATION_CENTER, c); 
            if(!dataObject.isEmpty()){
                Row r = dataObject.getFirstRow(NOTIFICATION_CENTER);
                className = Class.forName((String)r.get(IMPLEMENTATION_CLASS));
            }
        }catch(Exception e){
        	logger.log(Level.INFO,"Error getting class name", e);            
        }
        return className;
    }  
    
    /**
     * Finds the notification by the NOTIFICATION_NAME entry in params, then calls its action
     * method with the same params. The result is null if the reflective call fails. It is an empty
     * object only when something else throws, such as a result that is not a JSONObject.
     */
    public static JSONObject executeAction(JSONObject params) {
        JSONObject status = new JSONObject();
        try{
            Long notificationId = getNotificationId(params.optString(NOTIFICATION_NAME,null));            
            return (JSONObject) executeMethod(getClassName(notificationId),NOTIFICATION_ACTION_METHOD,params);
        }catch(Exception e){
        	logger.log(Level.INFO,"Error executing notification action", e);
        }
        return status;
    }
        
    /**
     * Returns the id of the first matching row, or null when no row matches or the query throws.
     */
    public static Long getNotificationId(String notificationName) {
        Long notificationId = null;
        try{
            Criteria c = new Criteria(Column.getColumn(NOTIFICATION_CENTER, NOTIFICATION_NAME), notificationName,QueryConstants.EQUAL);
            DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(NOTIFICATION_CENTER, c); 
            if(!dataObject.isEmpty()){
                Row r = dataObject.getFirstRow(NOTIFICATION_CENTER);
                notificationId = (Long) r.get(NOTIFICATION_ID);
            }
        }catch(Exception e){
        	logger.log(Level.INFO,"Error occurred while geting notification id", e);
        }
        return notificationId;
    }
}
