package com.calvodex.wsmfw.apf.acf.api.action;

import com.calvodex.wsmfw.apf.acf.event.APFEventBean;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Runs the user actions of an app configuration: the actions of its ASSIGN_USER event give the
 * user access to the application, those of its UNASSIGN_USER event take it away. The user's
 * properties (for example MAPPING_VALUE) fill the actions' requests.
 */
public class APFActionsHandler
{
     public static ArrayList <HashMap <String, ArrayList <Object>>> assignUserToApp(Long appConfigId, JSONObject userProperties) throws Exception
     {
          // Builds and runs the configuration's ASSIGN_USER event, and exceptions from either step
          // reach the caller.
          return new APFEventBean(appConfigId, "ASSIGN_USER", APFCommonUtil.convertJSONToHashMap(userProperties), null).build().execute();
     }

     public static ArrayList <HashMap <String, ArrayList <Object>>> unAssignUserToApp(Long appConfigId, JSONObject userProperties) throws Exception
     {
          // Same as assignUserToApp but with the UNASSIGN_USER event.
          return new APFEventBean(appConfigId, "UNASSIGN_USER", APFCommonUtil.convertJSONToHashMap(userProperties), null).build().execute();
     }
}
