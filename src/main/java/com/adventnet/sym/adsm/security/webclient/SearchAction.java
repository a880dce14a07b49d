/*
 * Runs Active Directory object searches and ACL lookups for the web client and writes each result
 * as JSON to the response. A search request turns the chosen object types and match constraint
 * into one OR'ed LDAP filter. It then finds the authorised or delegated OUs in the requested
 * domain and runs the filter under each of them through ADHandler.searchSIDs into a
 * SearchSIDsListener. A later request that passes the listener's search id pages through those
 * stored rows. When every delegated OU excludes its children and only OUs are asked for, the rows
 * come from the ADSMOUDetails table instead of the directory. Each row is then escaped, linked to
 * its domain by its DN and given navigation URLs.
 */
package com.adventnet.sym.adsm.security.webclient;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.delegation.workflow.SelfRequesterUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportESUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.SearchSIDsListener;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Struts action holding the search entry points; the instance methods keep no per-request state in
 * fields, so one shared instance can serve every request.
 */
public class SearchAction extends TemplateAction{
    
    /**
     * Lazily created shared instance returned by getInstance; stays null until the first call.
     */
    private static SearchAction instance = null;

    /**
     * Returns the shared instance, creating it on first use with a check, a lock on the class, and
     * a second check.
     */
    public static SearchAction getInstance()
    {
        if(instance==null)
        {
            synchronized(SearchAction.class)
            {
                // Checked again inside the lock so that two threads that both saw null before
                // locking do not each construct an instance.
                if(instance==null)
                {
                    instance=new SearchAction();
                }
            }
        }
        return instance;
    }
    
    /**
     * Handles a search or page request and prints JSON holding the rows, the total count, the
     * per-domain errors and the listener's search id. The parameter "action" set to "search"
     * starts a new directory search. Any other value reads "searchId" and reads rows already
     * stored for it. Any exception is printed and swallowed, so the client may get an empty body.
     * Null is returned because the JSON has already been written.
     */
    public ActionForward searchADObjectsNew(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
    	JSONObject jsonObject=new JSONObject();
        try
        {
            HttpSession session = request.getSession();
            Locale locale = request.getLocale();
            ResourceBundleMgr.getInstance().getBundle(locale);
            // Login id stored in the session at sign-in; it scopes the workflow domain lookups and
            // the search calls.
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String searchText = request.getParameter("searchText");
            // Entities are reverted before LDAP escaping so that the escaping acts on the literal
            // characters typed. The unescaped text is kept for the table lookup and for the echoed
            // "searchedString".
            searchText = StrUtil.getHTMLUnescaped(searchText);
            String commonName = com.calvodex.ads.fw.util.StrUtil.ldapEscape(searchText);
            ArrayList domainList = new ArrayList();
            ArrayList searchedObjectsList = new ArrayList();
            boolean isExcludeOU = false;
            Integer count = null;
            ArrayList errorList = new ArrayList();
            // Role action used for authorisation lookups; it stays 6000 when the request omits
            // "roleActionId" or sends "-1".
            Long roleActionId = 6000L;
            String actionIdString = request.getParameter("roleActionId");
            
            // Workflow and self-request mode change where the domain list and the delegated OU map
            // come from. A missing parameter parses as false.
            boolean isWorkflow = Boolean.parseBoolean(request.getParameter("isWorkflow"));
            boolean isSelfRequest = Boolean.parseBoolean(request.getParameter("isSelfRequest"));
            																						  
            if ( actionIdString != null && !actionIdString.equals("-1")) {
               
                roleActionId = new Long(actionIdString);
            }
            SearchSIDsListener listener = new SearchSIDsListener();
            String action = request.getParameter("action");
            String typeJson = request.getParameter("type");
            String constraintJson = request.getParameter("constraint");
            // Both parameters must be JSON object text, or the constructor throws before any
            // search starts. The constraint object carries its value under the key "constraint".
            JSONObject typeJsonObject = new JSONObject(typeJson);
            JSONObject constraintJsonObject = new JSONObject(constraintJson);
            ArrayList ouList = null;
            HashMap delegatedOUMap = null;
            if (action != null && action.equals("search")) {
                String searchPattern = null;
                // The constraint selects one cn filter; with escaped text abc, contains gives
                // (cn=*abc*), equals (cn=abc), notequals (!(cn=abc)), startswith (cn=abc*) and
                // endswith (cn=*abc).
                if(constraintJsonObject.get("constraint").equals("contains")) {
                    searchPattern = "(cn=*"+commonName+"*)";
                }
                if(constraintJsonObject.get("constraint").equals("equals")) {
                    searchPattern = "(cn="+commonName+")";
                }
                if(constraintJsonObject.get("constraint").equals("notequals")) {
                    searchPattern = "(!(cn="+commonName+"))";
                }
                if(constraintJsonObject.get("constraint").equals("startswith")) {
                    searchPattern = "(cn="+commonName+"*)";
                }
                if(constraintJsonObject.get("constraint").equals("endswith")) {
                    searchPattern = "(cn=*"+commonName+")";
                }
                // The filter is an OR group opened here and closed after the type loop, with one
                // clause per selected type.
                StringBuffer str = new StringBuffer();
                str.append("(|");
                String[] categories = null;
                request.getParameterValues("type");
                // Only the values of the type object matter; its keys are just iterated.
                Iterator<String> keys = typeJsonObject.keys();
                while( keys.hasNext() ) {
                	String key = keys.next();
                	// "all" discards any clauses built so far, rebuilds the OR with every
                	// supported type, and breaks out so no later keys are added.
                	if(typeJsonObject.get(key).equals("all")) {
                		str = new StringBuffer();
                        str.append("(|");
                        ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass("user");
                        // Any "(cn=" in the class criteria is removed so the full cn pattern can
                        // follow. The appended ")" then closes the clause the criteria opened.
                        str.append((objectClass.getLdapCriteia()).replace("(cn=", ""));
                        str.append(searchPattern);
                        str.append(")");
                        objectClass = DirectoryObjectAPI.getInstance().getObjectClass("group");
                        str.append((objectClass.getLdapCriteia()).replace("(cn=", ""));
                        str.append(searchPattern);
                        str.append(")");
                        objectClass = DirectoryObjectAPI.getInstance().getObjectClass("computer");
                        str.append((objectClass.getLdapCriteia()).replace("(cn=", ""));
                        str.append(searchPattern);
                        str.append(")");
                        objectClass = DirectoryObjectAPI.getInstance().getObjectClass("contact");
                        str.append((objectClass.getLdapCriteia()).replace("(cn=", ""));
                        str.append(searchPattern);
                        str.append(")");
                        
                        // Plain containers are matched by their own objectCategory and objectClass
                        // pair plus the cn pattern.
                        str.append("(&(objectCategory=container)(objectClass=container)");
                        str.append(searchPattern);
                        str.append(")");
                        
                        objectClass = DirectoryObjectAPI.getInstance().getObjectClass("organizationalUnit");
                        str.append(objectClass.getLdapCriteia());
                        String temp;
                        // For notequals the pattern cannot be spliced into the OU criteria. Every
                        // "(name=" already in the buffer is removed and a full negated name test
                        // is appended, for example (!(cn=abc)) becomes (!(name=abc)). Any other
                        // constraint only drops the "(cn=" prefix, so contains appends *abc*) to
                        // complete the criteria's name test.
                        if(constraintJsonObject.get("constraint").equals("notequals")) {
                        	temp = searchPattern.replace("(cn=", "(name=");
                        	String str1 = str.toString();
                        	str1 = str1.replace("(name=", "");
                        	str = new StringBuffer(str1);
                        }
                        else {
                        	temp = searchPattern.replace("(cn=", "");
                        }
                        str.append(temp);
                        str.append(")");
                        break;
                	}

                	// Each selected type adds its class criteria, stripped of "(cn=", then shares
                	// the pattern and closing parenthesis appended below.
                	if(typeJsonObject.get(key).equals("user")) {
                		ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass("user");
                        str.append((objectClass.getLdapCriteia()).replace("(cn=", ""));
                    }
                    
                    if(typeJsonObject.get(key).equals("group")) {
                    	ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass("group");
                    	str.append((objectClass.getLdapCriteia()).replace("(cn=", ""));
                    }
                    
                    if(typeJsonObject.get(key).equals("computer")) {
                    	ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass("computer");
                        str.append((objectClass.getLdapCriteia()).replace("(cn=", ""));
                    }

                    if(typeJsonObject.get(key).equals("contact")) {
                    	ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass("contact");
                    	str.append((objectClass.getLdapCriteia()).replace("(cn=", ""));
                    }
                    
                    // OU searches also match containers, builtinDomain,
                    // msExchSystemObjectsContainer and LostAndFound objects, each with the same cn
                    // pattern. The organizationalUnit criteria is then completed the same way as
                    // in the "all" branch.
                    if(typeJsonObject.get(key).equals("ou")) {
                        str.append("(&(objectCategory=container)(objectClass=container)");
                        str.append(searchPattern);
                        str.append(")");
                        
                        str.append("(&(objectCategory=builtinDomain)(objectClass=builtinDomain)");
                        str.append(searchPattern);
                        str.append(")");
                        
                        str.append("(&(objectCategory=msExchSystemObjectsContainer)(objectClass=msExchSystemObjectsContainer)");
                        str.append(searchPattern);
                        str.append(")");
                        
                        str.append("(&(objectCategory=LostAndFound)(objectClass=LostAndFound)");
                        str.append(searchPattern);
                        str.append(")");
                        
                        ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass("organizationalUnit");
                        str.append(objectClass.getLdapCriteia());
                        String temp;
                        if(constraintJsonObject.get("constraint").equals("notequals")) {
                        	temp = searchPattern.replace("(cn=", "(name=");
                        	String str1 = str.toString();
                        	str1 = str1.replace("(name=", "");
                        	str = new StringBuffer(str1);
                        }
                        else {
                        	temp = searchPattern.replace("(cn=", "");
                        }
                        str.append(temp);
                    }
                    
                    // OU clauses already end with their own name pattern, so only other types get
                    // the cn pattern appended here.
                    if(!typeJsonObject.get(key).equals("ou")) {
                        str.append(searchPattern);
                    }
                    str.append(")");
                    
                }
                // Closes the outer OR; with one key "user" and contains abc the result is "(|" +
                // user criteria without "(cn=" + "(cn=*abc*)" + "))".
                str.append(")");
                // Records the built pattern on the listener under the fixed labels "All" and
                // "contains", whatever constraint was picked.
                listener.addSearchParams("All", "contains", searchPattern);
                // Workflow requests use the domains of the requester, or only the named domain for
                // a self request. Each name is expanded into its stored detail properties.
                if(isWorkflow) {
                	List<String> domainNamesList;
                	if (isSelfRequest) {
    					domainNamesList = Collections.singletonList(request.getParameter("domainName"));
    				} else {
    					domainNamesList = WFRequesterUtil.getDomainNamesList(loginId);
    				}
                	for (String domainName : domainNamesList) {
                		domainList.add(DomainUtil.getDomainDetails(domainName));
                	}
                }
                else {
                	// Outside workflow, only domains the logged-in user is authorised for under
                	// the role action are used.
                	domainList = ClientAuthorizationUtil.getAuthorizedDomainPropList(request, roleActionId);
                }
                String reqDomainName = request.getParameter("domainName");
                // Only the entry whose DOMAIN_NAME equals the requested name, ignoring case, is
                // searched; other authorised domains are skipped.
                for (int j = 0; j < domainList.size(); j++) {
                    Properties selectedDomain = (Properties) domainList.get(j);
                    
                    if (reqDomainName.equalsIgnoreCase(selectedDomain.getProperty("DOMAIN_NAME"))) {
                        String domainName = selectedDomain.getProperty("DOMAIN_NAME");
                        String defaultNamingContext =  selectedDomain.getProperty("DEFAULT_NAMING_CONTEXT");                              
                        listener.setDomainName(domainName);                            
                        // OU_BASED_DELEGATION decides whether scope comes from a delegated-OU map
                        // (DN to exclude-child flag) or from the user's authorised OU list.
                        isExcludeOU = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));                            
                        if(isExcludeOU) {                           
                        	ADMPAuthObject authObject = null;
                        	authObject = new ADMPAuthObject(loginId);
                            if(isWorkflow) {
                        		if (isSelfRequest){
                        			delegatedOUMap = SelfRequesterUtil.getOuDnVsExcludeChildOu(domainName);
                        		} else {
									delegatedOUMap = WFRequesterUtil.getDelegatedOUAndExcludeMapForAction(domainName, loginId);
								}
                        	}
                        	else {
                        		delegatedOUMap =  HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, roleActionId, authObject);
                        	}
                            // The search bases are the delegated OU DNs, the keys of the map.
                            ouList = new ArrayList(delegatedOUMap.keySet());
                        } else {
                        	// Without OU delegation the authorised OUs are narrowed through
                        	// getParentOUs. delegatedOUMap stays null, so no exclude-child flags
                        	// apply.
                        	ouList = ClientAuthorizationUtil.getAuthorizedOUList(request, domainName);                                
                            if (ouList != null) {
                                ouList = DirectoryObjectUtil.getParentOUs(ouList);
                            }
                      }
                                            
                      // Shortcut for the case where every delegated OU excludes its children and
                      // the type text is exactly {"5":"ou"} (compared ignoring case, no spaces).
                      // Matching OUs are read from the ADSMOUDetails table for those DNs instead
                      // of searching the directory. The full list is taken as the count, with no
                      // paging.
                      if(ouList != null && ouList.size() > 0 && delegatedOUMap !=null && !(new ArrayList(delegatedOUMap.values())).contains(false) && typeJson.equalsIgnoreCase("{\"5\":\"ou\"}")){
                          searchedObjectsList = getChildExcludedOuDetails(ouList, searchText, constraintJsonObject.get("constraint").toString());
                          count = searchedObjectsList.size();
                      } else {                         
                                                                              
                            // With no OU scope the whole domain is searched from its default
                            // naming context.
                            if (ouList == null || ouList.size() == 0) {
                                if (ouList == null) {
                                	ouList = new ArrayList();
                                }
                                ouList.add(defaultNamingContext);
                            }
                            boolean isExcludeChildOU = false;
                            try {
                                // The exclude-child flag is set on the listener only for OUs
                                // present in the map. An OU without an entry keeps the flag left
                                // by the previous OU.
                                for (int i = 0; i < ouList.size(); i++) {
                                    String ouDN = (String) ouList.get(i);
                                    if (delegatedOUMap != null && delegatedOUMap.get(ouDN) != null ) {
                                    	isExcludeChildOU = (Boolean) delegatedOUMap.get(ouDN);
                                        listener.setIsExcludeChildOU(isExcludeChildOU);
                                    }
                                    // Runs the built filter under one escaped OU DN; matches
                                    // collect in the listener for later paging.
                                    ADHandler.searchSIDs(domainName, loginId, CommonUtil.escapeDN(ouDN), str.toString(), listener);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Hashtable hash = new Hashtable();
                                hash.put("domain", ((Properties) domainList.get(j)).getProperty("DOMAIN_DNS_NAME"));
                                hash.put("error", e.getMessage());
                                errorList.add(hash);
                            }
                      }                        
                    }
                }
                // Tells the listener the search is finished before its rows are read below.
                listener.completedAction();
            } else {
                // Paging request: the listener is pointed at the earlier search by id. A missing
                // or non-numeric id throws and ends in the outer catch.
                Long searchSidId = Long.valueOf(request.getParameter("searchId"));
                listener.setSearchSidId(searchSidId);
            }
            String rangeStr = request.getParameter("RANGE");
            String isNavigate=request.getParameter("isNavigate");
            // Page size comes from ClientUtil using "RANGE" and "isNavigate"; the first row
            // defaults to index 1 unless FROM_INDEX is given.
            Integer range = ClientUtil.getDefaultRange(rangeStr, isNavigate, "ReportResult", loginId);
            int fromIndex = 1;

            if (request.getParameter("FROM_INDEX") != null) {
                fromIndex= Integer.parseInt(request.getParameter("FROM_INDEX"));               
            }
            request.setAttribute("range",range);
          
            // count stays null unless the table shortcut ran, so a shortcut with no matches (count
            // 0) does not fall back to the listener.
            if(searchedObjectsList.isEmpty() && count==null){
                  Criteria ouCriteria = listener.getOUCriteria(delegatedOUMap);                 
                  // Reads one page of stored rows sorted by COMMON_NAME ascending and limited to
                  // the delegated OU criteria built from the map.
                  searchedObjectsList.addAll(listener.getRows("COMMON_NAME", true, fromIndex, range.intValue(), new HashMap(), ouCriteria));
                  count = listener.getResultCount();
            }
            ArrayList objDetails=new ArrayList();
            JSONObject individualjsonObject=new JSONObject();
            if (!searchedObjectsList.isEmpty()) {
            	StringBuffer forwardURLBuffer=null;
                for(int i=0; i<searchedObjectsList.size(); i++){
                	individualjsonObject=new JSONObject();
                    Hashtable properties = (Hashtable) searchedObjectsList.get(i);
                    forwardURLBuffer=null;
                    String objectClassString = (String)properties.get("OBJECT_CLASS");
                    String nameString = (String) properties.get("COMMON_NAME");
                    String objectGuid = (String)properties.get("OBJECT_GUID");
                    String dnString = (String)properties.get("FQDN");      
                    String actionLink ;
	         		  // GUIDs without braces are wrapped; abc-123 for a user gives
	         		  // 'guid={abc-123}&objectClass=user', 'true'.
	         		  if(objectGuid.indexOf("{")==-1){
		         		  actionLink = "'guid={"+objectGuid+"}&objectClass="+objectClassString+"', '"+true+"'";
	         		  }else{
	         			  actionLink = "'guid="+objectGuid+"&objectClass="+objectClassString+"', '"+true+"'";
	         		 }
  		         	individualjsonObject.put("OBJECT_CLASS",objectClassString );
		         	// Names are HTML escaped and then script escaped so they can sit inside markup
		         	// and script strings; the DN is only HTML escaped.
		         	individualjsonObject.put("COMMON_NAME", ClientUtil.scriptEscape(ClientUtil.htmlEscape(nameString)));
		         	individualjsonObject.put("OBJECT_GUID",objectGuid );
		         	individualjsonObject.put("FQDN", ClientUtil.htmlEscape(dnString));
		         	individualjsonObject.put("aLink", actionLink);
		         	individualjsonObject.put("CANONICAL_FORM", ClientUtil.scriptEscape(ClientUtil.htmlEscape(StrUtil.getContainerFlowFromDN(dnString))));
		         	individualjsonObject.put("htmlEscapedDisplayName", ClientUtil.htmlEscape(nameString));
		         	String str = ClientUtil.htmlEscape(nameString);
                    str = ClientUtil.scriptEscape(str);                             
                    individualjsonObject.put("htmlScriptEscapedDisplayName", str);
                    
                    String domainName = "";
                    // The domain is found from the part after the first ",DC=". For
                    // CN=Bob,OU=Sales,DC=corp,DC=local that is DC=corp,DC=local, matched against
                    // each domain's default naming context. If no domain matches, domainName stays
                    // empty; if several match, the last one wins.
                    int startIndex = dnString.indexOf(",DC=");
                    for (int j = 0; j < domainList.size(); j++) {
                        Properties selectedDomain = (Properties) domainList.get(j);
                        String domainNameStr = selectedDomain.getProperty("DOMAIN_NAME");
                        String defaultNamingContext =  DomainUtil.getDefaultNamingContext(domainNameStr);
                        if (defaultNamingContext.equals(dnString.substring(startIndex+1))) {
                            domainName = domainNameStr;
                        }
                    }
                    
                    // Users open the single-modify form by GUID and domain. Every other class
                    // opens the security explorer with the URL-encoded name and DN.
                    if(objectClassString!=null && objectClassString.equals("user")){
                    	forwardURLBuffer=new StringBuffer("selectedTab=home&guid="+objectGuid+"&domainName="+domainName+"&selectedObjectTab=properties&reportProperties=objectProperties&objectClass="+objectClassString);
                    	// These entries change the row Hashtable itself, so they appear in the
                    	// searchedObjectsList string written below.
                    	properties.put("queryString", forwardURLBuffer.toString());
                    	properties.put("url", "ExecuteForm.do?methodToCall=init&operation=singleModify&templateCategoryId=6&");
                    }else{
                    	forwardURLBuffer=new StringBuffer("bookmark=yes&selectedObjectTab=properties");
                    	forwardURLBuffer.append("&objectClass="+objectClassString+"&objectName="+URLEncoder.encode(nameString)+"&guid="+objectGuid+"&nodeClicked="+URLEncoder.encode(dnString));
                    	properties.put("queryString", forwardURLBuffer.toString());
                    	properties.put("url", "SecurityExplorer.do?selectedTab=home&methodToCall=explorer");
                    }
                    individualjsonObject.put("domainName", domainName);
                    objDetails.add(individualjsonObject);
                }
            }
            request.setAttribute("recordsCount", count);
            request.setAttribute("errorList", errorList);
            request.setAttribute("searchSidId", listener.getSearchSidId());
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            // The raw row list is sent as one HTML-escaped string, beside the per-row JSON objects
            // in arrayObjectsJson.
            jsonObject.put("searchedObjectsList", ClientUtil.htmlEscape(searchedObjectsList.toString()));
            jsonObject.put("arrayObjectsJson", objDetails);
            jsonObject.put("recordsCount", count);
            jsonObject.put("searchedString",EscapeUtil.htmlEscape(searchText));
            jsonObject.put("errorList", errorList);
            jsonObject.put("searchSidId",listener.getSearchSidId());
            writer.print(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null ActionForward tells Struts the response is already complete.
        return null;
    }
    
    /**
     * Looks up the given OU DNs in ADSMOUDetails whose NAME meets the constraint against the
     * unescaped search text. It returns one Hashtable per row, keyed like the listener rows (NAME
     * becomes COMMON_NAME, DISTINGUISHED_NAME becomes FQDN). Errors are printed, and the rows
     * gathered so far are returned, possibly none.
     */
    public static ArrayList getChildExcludedOuDetails(ArrayList ouList, String searchText, String constraint) {
    	ArrayList resultList = new ArrayList();
    	try {
    		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMOUDetails"));
    		query.addSelectColumn(Column.getColumn("ADSMOUDetails", "UNIQUE_ID"));
    		query.addSelectColumn(Column.getColumn("ADSMOUDetails", "OBJECT_CLASS"));
    		query.addSelectColumn(Column.getColumn("ADSMOUDetails", "NAME"));
    		query.addSelectColumn(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"));
    		query.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
    		query.addSelectColumn(Column.getColumn("ADSMOUDetails", "DOMAIN_NAME"));
    		
    		// Limits rows to the DNs in ouList.
    		Criteria c1 = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), StrUtil.getStringArray(ouList), 8);
    		Criteria c2 = null;
    		// Each constraint name is paired with its own comparator code on NAME. For contains
    		// the text is wrapped in "*" before DBUtil.escapeDBWildChars.
    		if(constraint.equals("contains")) {
    			c2 = new Criteria(Column.getColumn("ADSMOUDetails", "NAME"), DBUtil.escapeDBWildChars("*"+searchText+"*"), 2);
    		}
    		else if(constraint.equals("equals")) {
    			c2 = new Criteria(Column.getColumn("ADSMOUDetails", "NAME"), DBUtil.escapeDBWildChars(searchText), 0);
    		}
    		else if(constraint.equals("notequals")) {
    			c2 = new Criteria(Column.getColumn("ADSMOUDetails", "NAME"), DBUtil.escapeDBWildChars(searchText), 1);
    		}
    		else if(constraint.equals("startswith")) {
    			c2 = new Criteria(Column.getColumn("ADSMOUDetails", "NAME"), DBUtil.escapeDBWildChars(searchText), 10);
    		}
    		else if(constraint.equals("endswith")) {
    			c2 = new Criteria(Column.getColumn("ADSMOUDetails", "NAME"), DBUtil.escapeDBWildChars(searchText), 11);
    		}

			// Both conditions must hold: the row is one of the given OUs and its name meets the
			// constraint.
			query.setCriteria(c1.and(c2));
			DataObject dataObj = CommonUtil.getPersistence().get(query);	
			Iterator iterator = dataObj.getRows("ADSMOUDetails");
			
			while(iterator.hasNext()) {
				// Hashtable rejects null values, so a row with a null column throws and the catch
				// below ends the loop early.
				Hashtable resultTable = new Hashtable ();
				Row row = (Row) iterator.next();
				resultTable.put("OBJECT_CLASS", (String)row.get("OBJECT_CLASS"));
				resultTable.put("OBJECT_GUID", (String)row.get("OBJECT_GUID"));
				resultTable.put("FQDN", (String)row.get("DISTINGUISHED_NAME"));
    			resultTable.put("COMMON_NAME", (String)row.get("NAME"));
    			resultTable.put("DOMAIN_NAME", (String)row.get("DOMAIN_NAME"));
    			resultList.add(resultTable);
			}
			
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	return resultList;
    }
    
    /**
     * Writes the ACL entries of one directory object as JSON for a sortable table. It reads a
     * single JSON "params" value naming the DN, display name, search filters and sort choice.
     * Failures propagate to the caller.
     */
    public void getACLs(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpSession session = request.getSession();
        Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        response.setContentType("application/json");
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb =ResourceBundleMgr.getInstance().getBundle(locale);
        JSONObject params = new JSONObject (request.getParameter("params"));
        String distinguishedName = params.getString("DISTINGUISHED_NAME");
        // SEARCH_RESULT_ID must be numeric, or parsing throws before any lookup.
        Long searchResultID =  Long.valueOf(params.get("SEARCH_RESULT_ID").toString());
        String dispName = params.getString("NAME");
        JSONObject searchText = params.getJSONObject("searchText");
        JSONObject searchCriteriaType = params.getJSONObject("searchCriteriaType");
        String columnName = params.getString("columnName");
        String ascending = params.get("ascending").toString();
        // The domain comes from the DN itself, not from a request parameter.
        String domainName = DomainUtil.getDomainNamefromDN(distinguishedName);
        // An empty sort column falls back to ACE_TYPE and an empty ascending flag to "true"; the
        // chosen values are echoed back in the output.
        if(columnName.equals("")) {
        	columnName = "ACE_TYPE";
        }
        request.setAttribute("columnName", columnName);
        if(ascending.equals("")) {
        	ascending = "true";
        }
        request.setAttribute("ascending", ascending);
        // ReportESUtil builds the sorted and filtered ACE rows, using the locale bundle for
        // display text.
        JSONArray list = ReportESUtil.getSearchAclsJSON(distinguishedName, domainName, columnName, ascending, searchText,searchCriteriaType, rb);

        JSONArray columns = new JSONArray();
        JSONObject column = null;
        // Column metadata for the client table; display names are resource keys, and only
        // SECURITY_PRINCIPAL is searchable and sortable.
        column = new JSONObject().put("COLUMN_NAME", "SECURITY_PRINCIPAL").put("COLUMN_DISP_NAME", "admp.common.attrib_disp_name.security_principal").put("SHOW_SEARCH", true).put("IS_SORT", true);
        columns.put(column);
        column = new JSONObject().put("COLUMN_NAME", "PERMISSION").put("COLUMN_DISP_NAME", "admp.common.attrib_disp_name.permissions").put("SHOW_SEARCH", false).put("IS_SORT", false);
        columns.put(column);
        column = new JSONObject().put("COLUMN_NAME", "APPLIES_TO").put("COLUMN_DISP_NAME", "admp.common.attrib_disp_name.applies_to").put("SHOW_SEARCH", false).put("IS_SORT", false);
        columns.put(column);
        column = new JSONObject().put("COLUMN_NAME", "ACE_TYPE").put("COLUMN_DISP_NAME", "reports.list_permissions.type").put("SHOW_SEARCH", false).put("IS_SORT", false);
        columns.put(column);
        JSONObject out = new JSONObject();
        out.put("list", list);
        out.put("columnName", columnName);
        out.put("ascending", ascending);
        out.put("dispName", dispName);
        out.put("showSerialNo", true);
        out.put("columns", columns);
        out.put("showSearch", true);
        response.getWriter().write(out.toString());
    }
    
    /**
     * Same search and paging flow as searchADObjectsNew, without workflow domains. The constraint
     * arrives as a plain string. Delegated OUs that exclude children can match on their own name.
     * Rows are output unescaped under NAME, OBJECT_GUID and DISTINGUISHED_NAME.
     */
    public void searchADObjects(HttpServletRequest request, HttpServletResponse response) throws Exception{
    	JSONObject jsonObject=new JSONObject();
        try
        {
            HttpSession session = request.getSession();
            Locale locale = request.getLocale();
            ResourceBundleMgr.getInstance().getBundle(locale);
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String searchText = request.getParameter("searchText");
            // The text is LDAP escaped as sent, without reverting HTML entities first.
            String commonName = com.calvodex.ads.fw.util.StrUtil.ldapEscape(searchText);
            ArrayList domainList = new ArrayList();
            ArrayList searchedObjectsList = new ArrayList();
            boolean isExcludeOU = false;
            Integer count = null;
            ArrayList errorList = new ArrayList();
            Long roleActionId = 6000L;
            String actionIdString = request.getParameter("roleActionId");
            if ( actionIdString != null && !actionIdString.equals("-1")) {
               
                roleActionId = new Long(actionIdString);
            }
            SearchSIDsListener listener = new SearchSIDsListener();
            String action = request.getParameter("action");
            String typeJson = request.getParameter("type");
            // A plain constraint name; a null value throws at the first comparison when action is
            // "search".
            String constraint = request.getParameter("constraint");
            ArrayList ouList = null;
            HashMap delegatedOUMap = null;
            JSONObject typeJsonObject = new JSONObject(typeJson);
            if (action != null && action.equals("search")) {
                String searchPattern = null;
                if(constraint.equals("contains")) {
                    searchPattern = "(cn=*"+commonName+"*)";
                }
                if(constraint.equals("equals")) {
                    searchPattern = "(cn="+commonName+")";
                }
                if(constraint.equals("notequals")) {
                    searchPattern = "(!(cn="+commonName+"))";
                }
                if(constraint.equals("startswith")) {
                    searchPattern = "(cn="+commonName+"*)";
                }
                if(constraint.equals("endswith")) {
                    searchPattern = "(cn=*"+commonName+")";
                }
                StringBuffer str = new StringBuffer();
                str.append("(|");
                String[] categories = null;
                request.getParameterValues("type");
                Iterator<String> keys = typeJsonObject.keys();
                while( keys.hasNext() ) {
                	String key = keys.next();
                	if(typeJsonObject.get(key).equals("all")) {
                		str = new StringBuffer();
                        str.append("(|");
                        ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass("user");
                        str.append((objectClass.getLdapCriteia()).replace("(cn=", ""));
                        str.append(searchPattern);
                        str.append(")");
                        objectClass = DirectoryObjectAPI.getInstance().getObjectClass("group");
                        str.append((objectClass.getLdapCriteia()).replace("(cn=", ""));
                        str.append(searchPattern);
                        str.append(")");
                        objectClass = DirectoryObjectAPI.getInstance().getObjectClass("computer");
                        str.append((objectClass.getLdapCriteia()).replace("(cn=", ""));
                        str.append(searchPattern);
                        str.append(")");
                        objectClass = DirectoryObjectAPI.getInstance().getObjectClass("contact");
                        str.append((objectClass.getLdapCriteia()).replace("(cn=", ""));
                        str.append(searchPattern);
                        str.append(")");
                        str.append("(&(objectCategory=container)(objectClass=container)");
                        str.append(searchPattern);
                        str.append(")");
                        objectClass = DirectoryObjectAPI.getInstance().getObjectClass("organizationalUnit");
                        str.append(objectClass.getLdapCriteia());
                        String temp;
                        if(constraint.equals("notequals")) {
                        	temp = searchPattern.replace("(cn=", "(name=");
                        	String str1 = str.toString();
                        	str1 = str1.replace("(name=", "");
                        	str = new StringBuffer(str1);
                        }
                        else {
                        	temp = searchPattern.replace("(cn=", "");
                        }
                        str.append(temp);
                        str.append(")");
                        break;
                	}

                	if(typeJsonObject.get(key).equals("user")) {
                		ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass("user");
                        str.append((objectClass.getLdapCriteia()).replace("(cn=", ""));
                    }
                    
                    if(typeJsonObject.get(key).equals("group")) {
                    	ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass("group");
                    	str.append((objectClass.getLdapCriteia()).replace("(cn=", ""));
                    }
                    
                    if(typeJsonObject.get(key).equals("computer")) {
                    	ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass("computer");
                        str.append((objectClass.getLdapCriteia()).replace("(cn=", ""));
                    }

                    if(typeJsonObject.get(key).equals("contact")) {
                    	ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass("contact");
                    	str.append((objectClass.getLdapCriteia()).replace("(cn=", ""));
                    }
                    
                    // The OU clause here covers only containers and organizationalUnit objects,
                    // not the builtin or system container classes.
                    if(typeJsonObject.get(key).equals("ou")) {
                        str.append("(&(objectCategory=container)(objectClass=container)");
                        str.append(searchPattern);
                        str.append(")");
                        ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass("organizationalUnit");
                        str.append(objectClass.getLdapCriteia());
                        String temp;
                        if(constraint.equals("notequals")) {
                        	temp = searchPattern.replace("(cn=", "(name=");
                        	String str1 = str.toString();
                        	str1 = str1.replace("(name=", "");
                        	str = new StringBuffer(str1);
                        }
                        else {
                        	temp = searchPattern.replace("(cn=", "");
                        }
                        str.append(temp);
                    }
                    
                    if(!typeJsonObject.get(key).equals("ou")) {
                        str.append(searchPattern);
                    }
                    str.append(")");
                    
                }
                str.append(")");
                listener.addSearchParams("All", "contains", searchPattern);
                // Domains always come from the user's authorisation for the role action.
                domainList = ClientAuthorizationUtil.getAuthorizedDomainPropList(request, roleActionId);
                String reqDomainName = request.getParameter("domainName");
                for (int j = 0; j < domainList.size(); j++) {
                    Properties selectedDomain = (Properties) domainList.get(j);
                    if (reqDomainName.equalsIgnoreCase(selectedDomain.getProperty("DOMAIN_NAME"))) {
                        String domainName = selectedDomain.getProperty("DOMAIN_NAME");
                        String defaultNamingContext =  selectedDomain.getProperty("DEFAULT_NAMING_CONTEXT");
                        listener.setDomainName(domainName);
                        isExcludeOU = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));  
                        if(isExcludeOU) {
                        	ADMPAuthObject authObject = new ADMPAuthObject(loginId);
              	            delegatedOUMap =  HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, roleActionId, authObject);
              	            ouList = new ArrayList(delegatedOUMap.keySet());
                        } else {
                        ouList = ClientAuthorizationUtil.getAuthorizedOUList(request, domainName);
                        if (ouList != null) {
                            ouList = DirectoryObjectUtil.getParentOUs(ouList);
                           }
                        }
                        // The table shortcut also requires OU-based delegation to be on, plus all
                        // exclude flags true and the exact single OU type text.
                        if (isExcludeOU && ouList != null && ouList.size() > 0 && delegatedOUMap !=null && !(new ArrayList(delegatedOUMap.values())).contains(false) && typeJson.equalsIgnoreCase("{\"5\":\"ou\"}")) {
                        	searchedObjectsList = getChildExcludedOuDetails(ouList, searchText, constraint);
                        	count = searchedObjectsList.size();
                        } else {
                        if (ouList == null || ouList.size() == 0) {
                            if (ouList == null) {
                            	ouList = new ArrayList();
                            }
                            ouList.add(defaultNamingContext);
                        }
                        try {
                        	// Loads the stored rows for every OU DN at once so each base OU's GUID
                        	// can be found without a query per OU.
                        	DataObject guidDO = OUUtil.getGUIDDataObjectFromDNs(ouList);
                            for (int i = 0; i < ouList.size(); i++) {
                                String ouDN = (String) ouList.get(i);
                                // Reset for every OU, so only an OU whose own map entry is true
                                // takes the base-object check below.
                                boolean isExcludeChilOU = false;
                                if (delegatedOUMap != null && delegatedOUMap.get(ouDN) != null) {
                                	isExcludeChilOU = (Boolean) delegatedOUMap.get(ouDN);
                                    listener.setIsExcludeChildOU(isExcludeChilOU);
                                }
                                // When children are excluded, the OU's own name is tested in
                                // memory. If it matches, the OU is added to the listener directly
                                // as a result.
                                if(isExcludeChilOU) {
                                	String ouName = StrUtil.getNameFromDN(ouDN);
                                	if(searchForBaseObject(ouName, constraint, searchText)) {
                                		String objectGuid= "-";
	                                	// The GUID comes from the preloaded rows; "-" stands in
	                                	// when the DN has no stored row.
	                                	Row guidRow = guidDO.getRow("ADSMOUDetails", new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), ouDN, 0));
	                                	if(guidRow != null) {
	                                		objectGuid = guidRow.get("OBJECT_GUID").toString();
	                                	}
	                                	listener.fillRows(ouDN, objectGuid);
                                	}
                                }
                                ADHandler.searchSIDs(domainName, loginId, CommonUtil.escapeDN(ouDN), str.toString(), listener);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Hashtable hash = new Hashtable();
                            hash.put("domain", ((Properties) domainList.get(j)).getProperty("DOMAIN_DNS_NAME"));
                            hash.put("error", e.getMessage());
                            errorList.add(hash);
                        }
                        }
                    }
                }
                listener.completedAction();
            } else {
                Long searchSidId = Long.valueOf(request.getParameter("searchId"));
                listener.setSearchSidId(searchSidId);
            }
            String rangeStr = request.getParameter("RANGE");
            String isNavigate=request.getParameter("isNavigate");
            Integer range = ClientUtil.getDefaultRange(rangeStr, isNavigate, "ReportResult", loginId);
            int fromIndex = 1;

            if (request.getParameter("FROM_INDEX") != null) {
                fromIndex= Integer.parseInt(request.getParameter("FROM_INDEX"));               
            }
            request.setAttribute("range",range);
          
            if(searchedObjectsList.isEmpty() && count==null){
                  Criteria ouCriteria = listener.getOUCriteria(delegatedOUMap);                 
                  searchedObjectsList.addAll(listener.getRows("COMMON_NAME", true, fromIndex, range.intValue(), new HashMap(), ouCriteria));
                  // The total is counted within the same OU criteria used for the page.
                  count = listener.getSearchResultCount(ouCriteria);
            }
            ArrayList objDetails=new ArrayList();
            JSONObject individualjsonObject=new JSONObject();
            if (!searchedObjectsList.isEmpty()) {
            	StringBuffer forwardURLBuffer=null;
                for(int i=0; i<searchedObjectsList.size(); i++){
                	individualjsonObject=new JSONObject();
                    Hashtable properties = (Hashtable) searchedObjectsList.get(i);
                    forwardURLBuffer=null;
                    String objectClassString = (String)properties.get("OBJECT_CLASS");
                    String nameString = (String) properties.get("COMMON_NAME");
                    String objectGuid = (String)properties.get("OBJECT_GUID");
                    String dnString = (String)properties.get("FQDN");      
		         	// These values go out unescaped, and the GUID is always wrapped in braces.
		         	individualjsonObject.put("OBJECT_CLASS",objectClassString );
		         	individualjsonObject.put("NAME", nameString);
		         	individualjsonObject.put("OBJECT_GUID","{"+objectGuid+"}" );
		         	individualjsonObject.put("DISTINGUISHED_NAME", dnString);
		         	individualjsonObject.put("CANONICAL_FORM", StrUtil.getContainerFlowFromDN(dnString));
		         	String domainName = "";
                    int startIndex = dnString.indexOf(",DC=");
                    for (int j = 0; j < domainList.size(); j++) {
                        Properties selectedDomain = (Properties) domainList.get(j);
                        String domainNameStr = selectedDomain.getProperty("DOMAIN_NAME");
                        String defaultNamingContext =  DomainUtil.getDefaultNamingContext(domainNameStr);
                        if (defaultNamingContext.equals(dnString.substring(startIndex+1))) {
                            domainName = domainNameStr;
                        }
                    }
                    if(objectClassString!=null && objectClassString.equals("user")){
                    	forwardURLBuffer=new StringBuffer("selectedTab=home&guid="+objectGuid+"&domainName="+domainName+"&selectedObjectTab=properties&reportProperties=objectProperties&objectClass="+objectClassString);
                    	properties.put("queryString", forwardURLBuffer.toString());
                    	properties.put("url", "ExecuteForm.do?methodToCall=init&operation=singleModify&templateCategoryId=6&");
                    }else{
                    	forwardURLBuffer=new StringBuffer("bookmark=yes&selectedObjectTab=properties");
                    	forwardURLBuffer.append("&objectClass="+objectClassString+"&objectName="+URLEncoder.encode(nameString)+"&guid="+objectGuid+"&nodeClicked="+URLEncoder.encode(dnString));
                    	properties.put("queryString", forwardURLBuffer.toString());
                    	properties.put("url", "SecurityExplorer.do?selectedTab=home&methodToCall=explorer");
                    }
                    individualjsonObject.put("domainName", domainName);
                    objDetails.add(individualjsonObject);
                }
            }
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            jsonObject.put("searchedObjectsList", ClientUtil.htmlEscape(searchedObjectsList.toString()));
            jsonObject.put("arrayObjectsJson", objDetails);
            jsonObject.put("recordsCount", count);
            jsonObject.put("searchedString",EscapeUtil.htmlEscape(searchText));
            // Echoes the constraint so the client can show which match mode produced the rows.
            jsonObject.put("searchedConstraint", constraint);
            jsonObject.put("errorList", errorList);
            jsonObject.put("searchSidId",listener.getSearchSidId());
            writer.print(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Tells whether an object name meets a constraint, ignoring case. For example, "Sales-East"
     * with "east" passes endswith and contains. An unknown constraint gives false, and a null name
     * or text throws.
     */
    public static boolean searchForBaseObject(String name, String constraintStr, String searchText) {
    	boolean result = false;
    	// Both sides are lower-cased with the default locale before comparing.
    	name = name.toLowerCase();
    	searchText = searchText.toLowerCase();
    	if(constraintStr.equals("contains") && name.contains(searchText)) {
			result = true;
    	}
    	else if(constraintStr.equals("equals") && name.equals(searchText)) {
			result = true;
    	}
    	else if(constraintStr.equals("notequals") && !name.equals(searchText)) {
			result = true;
    	}
    	else if(constraintStr.equals("startswith") && name.startsWith(searchText)) {
			result = true;
    	}
    	else if(constraintStr.equals("endswith") && name.endsWith(searchText)) {
			result = true;
    	}
    	return result;
    }
    
}
