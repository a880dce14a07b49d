/*
 * Finds user accounts that have no value for chosen directory attributes by building one LDAP
 * filter and running it against each selected container on a background thread. The filter is
 * built in two places: `start` reads the matching mode and attributes from a web request's JSON,
 * and `executeTask` reads them from a scheduled report's `ReportFilterConfig`. Both hand the
 * filter to the inner `Action` thread, which walks the containers and calls `doAction` for each
 * one. That thread shares queue, result and error state with the enclosing listener. The dashboard
 * methods translate stored inputs between "true"/"false" and the "Any"/"All" matching labels.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class EmptyAttributeUsersListener extends AbstractListener {
  /**
   * Left empty; the `Action` thread only calls the overload that also takes the LDAP query.
   */
  public void doAction(String domainName, Long loginID, String container, ArrayList attributeList, NativeListener listener) throws Exception {
  }

  protected void doAction(String domainName, Long loginID, String container, ArrayList attributeList, NativeListener listener, String query) throws Exception {
    // Delegates the directory search to `ADHandler`, passing this container and filter; matches
    // are reported through the given listener.
    ADHandler.getUsersWithEmptyAttributes(domainName, loginID, container, query, attributeList, listener);
  }

  public void fillInputDetails(String tableName, JSONObject jsonObject, String key, HttpServletRequest request) {
   try {
   	Long loginID = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
   	JSONObject propObject = jsonObject.getJSONObject(key);
   	ArrayList valuesList = new ArrayList();
   	 String valueStr = "";
                  // Each key of the property object is an id and its value a display name; the
                  // names are joined for display while each id gets its own input row.
                  Iterator<String> idIter = propObject.keys();
                  while(idIter.hasNext()){
                  String id = idIter.next();
                  // The first name starts the string so there is no leading separator; for
                  // example, values "Mail" then "Title" give "Mail, Title", in the order
                  // `JSONObject` yields its keys.
                  if(valueStr.equals(""))
                  valueStr = (String) propObject.get(id);
                  else
                  valueStr += ", "+(String) propObject.get(id);
                  
        // Each input row carries the property key, the id and the generation id, and
        // `ListenerUtil.fillValues` receives it with the table name and report id.
        Hashtable inputs = new Hashtable();
        inputs.put("INPUT_PROPERTY_NAME",key);
        inputs.put("INPUT_PROPERTY_VALUE",id);
       inputs.put("REPORT_GENERATION_ID",generationId);
       ListenerUtil.fillValues(tableName,reportId,inputs,generationId);
       valuesList.add(inputs); 
     }
        // The joined display names are exposed to the request under the same key that was read
        // from the JSON.
        request.setAttribute(key,valueStr);
   	} catch(Exception ex) {
   		ex.printStackTrace();
   	}
  }
  
  /**
   * Runs the search for each container in turn; fields it doesn't declare, such as `domainName`,
   * `generationId` and `errorMessage`, belong to the enclosing listener.
   */
  public class Action extends Thread {
    private ArrayList containerList = null;
    private ArrayList attributeList = null;
    private NativeListener listener = null;
    private Hashtable dnDomainNameMap = null;
    private String query = null;
    private Long loginId =null;
    private Hashtable excludeChildOUHash = null;
    
    public Action(Long loginId, ArrayList list, ArrayList attributeList, NativeListener li, Hashtable map,Hashtable excludeChildOUHash, String query) {
    	this.loginId = loginId;
      containerList = list;
      this.attributeList = attributeList;
      listener = li;
      dnDomainNameMap = map;
      this.excludeChildOUHash = excludeChildOUHash;
      this.query = query;
      super.setName("EmptyAttributeUsersActionThread");
    }

    public void run() {
      // Queue and result registrations are made once, before the container loop, and their ids are
      // kept on the enclosing listener.
      initializeActionVariables();
      Hashtable tableProps = getQueueProps();
      ArrayList objectIds = getObjIdList();
      queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns());
      resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
      for (int i = 0; i < containerList.size(); i++) {
        try {
          String dn = (String) containerList.get(i);
          // A container whose DN has no entry in the domain map is skipped with a console message
          // instead of being searched.
          domainName = (String) dnDomainNameMap.get(dn);
          // Defaults to not excluding child OUs when no exclusion table exists or it has no entry
          // for this DN.
          Boolean isExcludeChildOU = Boolean.FALSE;
          if(excludeChildOUHash !=null && excludeChildOUHash.containsKey(dn)){
                          isExcludeChildOU = (Boolean)excludeChildOUHash.get(dn);
                        }
          // Set on the listener before the search so the results for this container follow its own
          // child-OU setting.
          listener.setIsExcludeChildOU(isExcludeChildOU);
          if (domainName != null) {
            setDomainName(domainName);
            // Per container, the queue is registered before the search and updated after it, so
            // each container's results are flushed before the next one starts.
            queue.registerForUpdation(baseTableName, generationId, tableProps);
            doAction(domainName, loginId, dn, attributeList, listener, query);
            updateQueue();
          } else {
            System.out.println("Error - Selected OU has been moved in Ad manually" + dn);
          }
        } catch (LocalizedException le) {
          le.printStackTrace();
          errorMessage = le.getMessage(rb);
          System.out.println("LocalizedException: - " + errorMessage);
        } catch (Exception e) {
          e.printStackTrace();
          errorMessage = e.getMessage();
        }

      }

      // Runs once after every container has been tried, whether or not some of them failed.
      completedAction();
    }
  }

  public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response) {
    try {
      HttpSession session = request.getSession();
      Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
      checkAttributeList(attributeList);
      HashMap inputVals = new HashMap();
      String userPropertyCriteria = "Any";
      // Base filter opened with "(&": person category, user class and a negated `sAMAccountType`
      // term; it is closed once the attribute terms are appended.
      String query = "(&(objectCategory=person)(objectclass=user)(!(sAMAccountType=805306370))";
      String s = "";
      JSONObject jsonObject = new JSONObject(request.getParameter("params"));
      if (jsonObject.get("matchingCriteria") != null) {
        try {
          // A `matchingCriteria` value that can't be read as a string falls back to "Any".
          userPropertyCriteria  = jsonObject.getString("matchingCriteria");
        } catch(Exception ex) {
          userPropertyCriteria = "Any";
          ex.printStackTrace();
        }     
      }
      JSONObject emptyAttributeList = jsonObject.getJSONObject("emptyAttributeList");
System.out.println(emptyAttributeList.toString());
DataObject obj = ReportHandler.getUpdatedEmptyAttributeList(emptyAttributeList);
System.out.println(obj);
Iterator it = obj.getRows("ADSMEmptyAttributeList");
       if (userPropertyCriteria != null && userPropertyCriteria.equalsIgnoreCase("Any")) {
        s = "(|";
    }
      while(it.hasNext()) {
        Row r = (Row) it.next();
       String ldapName = (String) r.get("ATTRIB_LDAP_NAME");

       // One "(!(attr=*))" term per active attribute, each matching users with no value for it.
       // Under "Any" the terms sit inside "(|...)". Otherwise they are ANDed directly by the outer
       // "(&". Example: attributes mail and title with "Any" give "(|(!(mail=*))(!(title=*)))".
       s = s + "(!("+ldapName+"=*))";
      }
      // Closes the "(|" opened above for the "Any" case.
      if (userPropertyCriteria != null && userPropertyCriteria.equalsIgnoreCase("Any")) {
          s = s + ")";
      }
      
      // Closes the outer "(&"; for example, mode "All" with attribute mail yields the base terms
      // followed by "(!(mail=*)))".
      query = query + s + ")";
      System.out.println("EmptyAttributeUsersListener.java - executeTask - query :: "+query);
      // The container details must already be set on the request by the caller; `start` reads the
      // container list, domain map, exclusion table and domains from them.
      HashMap containerDetails = (HashMap) request.getAttribute("containerDetails");
      Hashtable excludeContainerHash = (Hashtable)containerDetails.get("excludeContainerHash");
      Hashtable dnDomainNameMap = (Hashtable)containerDetails.get("dnDomainNameMap");
      ArrayList containerList = (ArrayList)containerDetails.get("containerList");
      ArrayList domains = (ArrayList)containerDetails.get("domains");
      String reportDomains = getReportDomains(domains);
      Object[] descParams = {reportDomains};
	getDescription(descParams);
       // The thread is started and `start` returns at once; unlike `executeTask`, it does not wait
       // for completion.
       Action action = new Action(loginId, containerList, attributeList, this, dnDomainNameMap, excludeContainerHash, query);
      action.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * No-op hook run before the filter is built; because it is protected, subclasses can override it
   * to validate the list.
   */
  protected void checkAttributeList(ArrayList attributeList) {
  }

  public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap,ReportFilterConfig config) {
        // Scheduled run with no OU exclusions and no child-OU settings.
        executeTask(containerList,dnDomainNameMap,null,null,config);
  }

  public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludedOUList,Hashtable domainVsExcludeChildOU, ReportFilterConfig reportFilterConfig) {
    try {
    	reportLogger.log(Level.INFO, "Execute Task Started ");
    	loginId = reportFilterConfig.getLoginId();
      // Reset before the thread starts so the wait loop below cannot see a stale true from an
      // earlier run.
      isCompleted = false;
      String attrId = "";
    	String attrName = "";
    	String ldapName = "";
    	String isMatchAnyAttributes = "false";
		
		String attribIdString = "";
		ArrayList<String> attrLdapNames = new ArrayList<String>();
		// Multi-valued inputs supply attribute ids under `INPUT_PROPERTIES`, collected as "id;"
		// pairs, and the single input `isMatchAnyAttributes` supplies "true" or "false". For
		// example, ids 3 and 7 give "3;7;", which splits to ["3","7"] because trailing empty
		// strings are dropped.
		for(AdmpInput admpInput : reportFilterConfig.getInputList()) {
					if(admpInput.getIsMultiple()) {
						for(FcOption fcOption : admpInput.getMultipleInput()) {
							if(fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES")) {
								attrId = fcOption.getValue();
								attribIdString += attrId+";";
							} else if(fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE")) {
								attrName = fcOption.getValue();
							}
						}
					} else {
						if(admpInput.getName().equalsIgnoreCase("isMatchAnyAttributes")) {
							isMatchAnyAttributes = admpInput.getValue();
						}
					}
				}
		String[] attribIdArray = attribIdString.split(";");	
		attrLdapNames = ReportAttributesUtil.getAttributeNameList(attribIdArray,"ATTRIB_LDAP_NAME");
		  
		 String query = "(&(objectCategory=person)(objectclass=user)(!(sAMAccountType=805306370))";
			String s = "";
		  	// Same filter construction as `start`, except that the value "true" selects the OR
		  	// ("Any") grouping.
		  	if (isMatchAnyAttributes.equalsIgnoreCase("true")) {
		        s = "(|";
		    }
		    for (int i = 0; i < attrLdapNames.size(); i++) {
		      ldapName = attrLdapNames.get(i);
		      s = s + "(!("+ldapName+"=*))";
		    }
		    if (isMatchAnyAttributes.equalsIgnoreCase("true")) {
		        s = s + ")";
		    }
		    query = query + s + ")";
		    System.out.println("EmptyAttributeUsersListener.java - executeTask - query :: "+query);
		    
			String reportDomains = getSchedulerDomains(containerList,dnDomainNameMap);
			Object[] descParams = {reportDomains};
			getDescription(descParams);
      // The generation id is created before the queues are registered and the thread runs, so the
      // rows they produce can refer to it.
      generationId = ReportHandler.addReportGenerationDetails(reportId,desc, loginId, reportFilterConfig.getGenerationType());
      ArrayList objectIds = getObjIdList();
      queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns());
      resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
      Hashtable excludeContainerHash = constructExcludeContainerHash(containerList,domainVsExcludeChildOU,excludedOUList,null);
      ArrayList attributeList = runSchedulerSync(reportFilterConfig,dnDomainNameMap,containerList);
      Action action = new Action(loginId, containerList, attributeList, this, dnDomainNameMap, excludeContainerHash, query);
      action.start();
      // Blocks the calling thread, checking every 200 ms, so the generation details are updated
      // only after `isCompleted` becomes true.
      while(!isCompleted){
        try{
          Thread.sleep(200L);
        }catch(Exception e){
          e.printStackTrace();
        }
      }
      ReportHandler.updateReportGenerationDetails(generationId, 1, desc, loginId);
      reportLogger.log(Level.INFO, "Execute Task Completed ");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public void setDashboardInputParams(Long id, HttpServletRequest request, ReportBean bean) {
  	try {
      	// Loads the saved input values for the dashboard mapping with the given id.
      	Criteria crit = new Criteria(Column.getColumn("DashboardReportInputVals", "DASHBOARD_REPORT_MAPPING"), id, 0);
		DataObject dataObj = CommonUtil.getPersistence().get("DashboardReportInputVals", crit);
		Iterator itr = dataObj.getRows("DashboardReportInputVals");
   		while(itr.hasNext()) {
   			Row row = (Row) itr.next();
   			String inputPropertyName = (String)row.get("PROPERTY");
   			if(inputPropertyName.equalsIgnoreCase("isMatchAnyAttributes")) {
   				// A stored "true" shows as "Any", and any other value shows as "All".
   				String value = (((String)row.get("VALUE")).equals("true")?"Any":"All");
   				Map inputParams = (HashMap)bean.get("reportInputParams");
   				inputParams.put("matchingCriteria", ListenerUtil.getInputValueAsList(value));
   			} else if(inputPropertyName.equalsIgnoreCase("emptyAttributeList")) {
   				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
   				StringBuilder attrNames = new StringBuilder();
   				ArrayList list = new ArrayList();
   				// Collects the selected attribute ids from the `SERVER_VALUE` column, and the
   				// localized `CLIENT_VALUE` labels joined with commas for display.
   				Criteria multiCri = new Criteria(Column.getColumn("DashboardReportInputMultiVals", "INPUT_ID"), row.get("INPUT_ID"), 0);
   	    		DataObject multiValDO = CommonUtil.getPersistence().get("DashboardReportInputMultiVals", multiCri);
      			Iterator multiItr = multiValDO.getRows("DashboardReportInputMultiVals");
      			while(multiItr.hasNext()) {
      				Row mRow = (Row) multiItr.next();
      				list.add((String)mRow.get("SERVER_VALUE"));
      				attrNames.append(rb.getString((String)mRow.get("CLIENT_VALUE")));
      				attrNames.append(",");
      			}
				// mark the selected attributes active and all others inactive
				DataObject obj = ReportHandler.getEmptyAttributeList(null);
Iterator it = obj.getRows("ADSMEmptyAttributeList");

while(it.hasNext()) {
	Row r = (Row) it.next();
	Integer id1 = (Integer) r.get("EMPTY_ATTRIB_ID");
	// Ids are compared as strings because the list holds `SERVER_VALUE` strings, so the Integer id
	// is converted first.
	if(list.contains(id1.toString())) {
		r.set("STATUS",new Integer(1));
	} else {
		r.set("STATUS",new Integer(0));
	}
	obj.updateRow(r);
}
// Persists the status changes, so the stored attribute list reflects this dashboard's selection.
CommonUtil.getPersistence().update(obj);
      			// Drops the trailing comma left by the append loop.
      			attrNames.deleteCharAt(attrNames.length()-1);
      			request.setAttribute("emptyAttributeList", attrNames.toString());
   			}
   		}
     } catch(Exception ex) {
     	ex.printStackTrace();
     }
    }
  
  /**
   * Reshapes dashboard inputs into the selected-inputs form: one matching-criteria entry and one
   * row per attribute.
   */
  public void fillSelectedInputsForDashboard(HashMap selectedInputs, HashMap inputVals) {
    ArrayList mtchCritList = (ArrayList) inputVals.get("isMatchAnyAttributes");
    Boolean matchCrit = false;
    // `Boolean.valueOf` yields true only for "true", ignoring case; anything else, including null,
    // maps to "All".
    matchCrit = Boolean.valueOf((String)mtchCritList.get(0));
    Hashtable hash = new Hashtable();
    hash.put("INPUT_PROPERTY_VALUE", matchCrit?"Any":"All");
    ArrayList list = new ArrayList();
    list.add(hash);
    selectedInputs.put("matchingCriteria",list);
    
    // Each attribute map's `serverValue` becomes `INPUT_PROPERTY_VALUE` and its `clientValue`
    // becomes `INPUT_NAME`.
    ArrayList attrList = (ArrayList)inputVals.get("emptyAttributeList");
    ArrayList emptyAttributeList = new ArrayList();
    for(int i=0; i<attrList.size(); i++) {
    	HashMap attrMap = (HashMap)attrList.get(i);
    	Hashtable attrTable = new Hashtable();
    	attrTable.put("INPUT_PROPERTY_VALUE", (String)attrMap.get("serverValue"));
    	attrTable.put("INPUT_NAME", (String)attrMap.get("clientValue"));
    	emptyAttributeList.add(attrTable);
    }
    selectedInputs.put("emptyAttributeList", emptyAttributeList);
  }


}
