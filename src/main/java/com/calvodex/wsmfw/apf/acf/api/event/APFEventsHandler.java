/*
 * Runs a named event for an app configuration and returns its output. Each entry point builds an
 * APFEventBean from the configuration id, an event name, optional user properties and the caller's
 * action callback. It calls build() before execute() and returns execute()'s list of maps
 * unchanged. Exceptions from either step pass straight to the caller.
 */
package com.calvodex.wsmfw.apf.acf.api.event;

import com.calvodex.wsmfw.apf.acf.event.APFEventBean;
import com.calvodex.wsmfw.apf.acf.event.APFEventsUtil;
import com.calvodex.wsmfw.apf.acf.interfaces.callback.APFEventActionCallbackInterface;

import java.util.ArrayList;
import java.util.HashMap;

public class APFEventsHandler
{
     /**
      * Runs the INITIAL_OPERATION event with null user properties, so only the configuration id
      * and callback reach the event.
      */
     public static ArrayList <HashMap <String, ArrayList <Object>>> fetchAppInformations(Long appConfigId, APFEventActionCallbackInterface eventActionCallback) throws Exception
     {
          APFEventBean                            event   = new APFEventBean(appConfigId, "INITIAL_OPERATION", null, eventActionCallback).build();
          ArrayList <HashMap <String, ArrayList <Object>>> result  = event.execute();
          
          return result;
     }

     public static ArrayList <HashMap <String, ArrayList <Object>>> assignmentInformations(Long appConfigId, HashMap <Object, Object> userProperties, APFEventActionCallbackInterface eventActionCallback) throws Exception
     {
          APFEventBean                            event   = new APFEventBean(appConfigId, "ASSIGN_USER", userProperties, eventActionCallback).build(); 
          ArrayList <HashMap <String, ArrayList <Object>>> result  = event.execute();
          
          return result;
     }

     /**
      * Looks up the event name from eventId through APFEventsUtil.getEventName, so this one method
      * can run any stored event instead of a fixed one.
      */
     public static ArrayList <HashMap <String, ArrayList <Object>>> executeEvent(Long appConfigId, Long eventId, HashMap <Object, Object> userProperties, APFEventActionCallbackInterface eventActionCallback) throws Exception
     {
          APFEventBean                            event   = new APFEventBean(appConfigId, APFEventsUtil.getEventName(eventId), userProperties, eventActionCallback).build();
          ArrayList <HashMap <String, ArrayList <Object>>> result  = event.execute();
          
          return result;
     }
}
