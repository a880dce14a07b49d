/*
 * Sends API requests to handler methods listed in the ADSMServletAPIMapping table. Construction of
 * the singleton loads every row once. For each row it loads the class, obtains its instance
 * through getInstance, looks up a public method taking the request and response, and parses the
 * action IDs; all three are stored under the row's URL path. execute checks the login session,
 * strips the API prefix from the URI, checks the caller's authorization against that path's action
 * IDs and invokes the handler. It returns an HTTP-style status code for the caller to act on.
 */
package com.adventnet.sym.adsm.common.webclient;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADSMServletAPIController {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built controller to
     * other threads.
     */
    private static volatile ADSMServletAPIController instance = null;
    private static final Logger logger = Logger.getLogger(ADSMServletAPIController.class.getName());

    /**
     * Maps a URL path to a table holding the handler object, its Method and its List of action
     * IDs. It is filled only while the constructor runs.
     */
    private Hashtable<String, Hashtable<String, Object>> apiMapping = new Hashtable<>();

    private static final String CLASS_INSTANCE = "CLASS_INSTANCE";
    private static final String METHOD_INSTANCE = "METHOD_INSTANCE";
    private static final String GET_INSTANCE_METHOD = "getInstance";


    public static ADSMServletAPIController getInstance() {
        if (instance == null) {
            synchronized (ADSMServletAPIController.class) {
                if (instance == null) {
                    instance = new ADSMServletAPIController();
                }
            }
        }
        return instance;
    }

    private ADSMServletAPIController() {
        try {
            initializeAPIMap();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private void initializeAPIMap() {
        // One try wraps the whole loop. A bad row (unknown class, missing method, non-numeric ID)
        // stops loading every row after it, while rows already read stay mapped.
        try {

            DataObject dataObject = CommonUtil.getPersistence().get("ADSMServletAPIMapping", (Row) null);
            Iterator iterator = dataObject.getRows("ADSMServletAPIMapping");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String urlPath = (String) row.get("URL_PATH");
                String className = (String) row.get("CLASS_NAME");
                String methodName = (String) row.get("METHOD_NAME") ;
                // ACTION_ID is a comma-separated list; for example "12,15" becomes [12, 15].
                // Spaces or an empty entry make parseLong throw.
                List<Long> actionId = Arrays.stream(((String)row.get("ACTION_ID")).split(",")).map(Long::parseLong).collect(Collectors.toList());

                Class<?> caller = Class.forName(className);
                Class<?>[] argTypes = new Class[] {};
                Method getInstanceMethod = caller.getMethod(GET_INSTANCE_METHOD, argTypes);
                // The Class object is passed as the receiver, which works only when getInstance is
                // static.
                Object obj = getInstanceMethod.invoke(caller);

                argTypes = new Class[] { HttpServletRequest.class, HttpServletResponse.class };
                Method executionMethod = caller.getMethod(methodName, argTypes);
                Hashtable<String, Object> mappingInfo = new Hashtable<>();
                mappingInfo.put(CLASS_INSTANCE, obj);
                mappingInfo.put(METHOD_INSTANCE, executionMethod);
                mappingInfo.put("ACTION_ID", actionId);
                apiMapping.put(urlPath,mappingInfo);
            }
            logger.log(Level.INFO," ServletAPI map initialized in ADSMServletAPIController");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public int execute(HttpServletRequest request, HttpServletResponse response) {
        int errCode = 200;

      // false keeps a session from being created for a request that has none.
      HttpSession session = request.getSession(false);
      // 440 is returned, with nothing written to the response, when the client sent an expired
      // session id or the session has no login id.
      if(request.getRequestedSessionId() != null && !request.isRequestedSessionIdValid()){
        return 440;
      }
      if(session == null || session.getAttribute("ADMP_SESSION_LOGIN_ID") == null){
        return 440;
      }

        // For example "/api/json/reports/list" becomes "reports/list", the key used in apiMapping.
        String urlPath = request.getRequestURI().replaceFirst("/api/(json|xml)/", "");
        try{
            Hashtable<String, Object> mappingInfo = apiMapping.get(urlPath);
            if (mappingInfo != null) {
            	Object obj = mappingInfo.get(CLASS_INSTANCE);
                Method executionMethod = (Method)mappingInfo.get(METHOD_INSTANCE);
                List<Long> actionIdList = (ArrayList<Long>)mappingInfo.get("ACTION_ID");
                // A denied request gets a JSON body {"isAuthorized":false} with status 403 written
                // here, and the handler is never invoked.
                if(!ClientAuthorizationUtil.isAuthorized(request,actionIdList)) {
                    logger.log(Level.SEVERE,"Accessing URL: {0}, Class: {1}, Method : {2},Loginid : {3}",new String[]{urlPath, obj.getClass().getName(), executionMethod.getName(),session.getAttribute("ADMP_SESSION_LOGIN_ID").toString()});
                    			org.json.JSONObject responseObj=new org.json.JSONObject();
                    			responseObj.put("isAuthorized",false);
                    			response.setContentType("application/json");
                    			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                    			ClientUtil.writeJSONResponse(response,responseObj);
                    return HttpServletResponse.SC_FORBIDDEN;
                }
                logger.log(Level.FINE,"Accessing URL: {0}, Class: {1}, Method : {2}",new String[]{urlPath, obj.getClass().getName(), executionMethod.getName()});
                // The handler writes its own response. An exception it throws arrives wrapped by
                // invoke and is turned into 500 below.
                executionMethod.invoke(obj,request,response);
            }
            else {
                logger.log(Level.INFO,"ServletAPI unavailable for "+urlPath);
                // 404 is only returned; it is not set on the response here.
                errCode = 404;
            }
        }catch (Exception ex) {
            ex.printStackTrace();
            errCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        }
        
        return errCode;
        
    }
}
