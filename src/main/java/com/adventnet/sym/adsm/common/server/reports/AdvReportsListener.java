/*
 * Generates the group and distribution-list members report. start launches a background Action
 * thread that walks each selected domain and its group and distribution-list inputs, asking
 * ADHandler for members; each member found comes back through addRow. addRow applies the license
 * cap, delegation checks, domain and show-only filters, then queues the converted rows and gathers
 * per-GUID results, nesting paths and cross-forest principals in shared Hashtables. After each
 * domain the thread flushes the queue, optionally runs multi-DC sync, and writes the gathered
 * results through updateResult, which clears them for the next domain. initialize must run first,
 * and isCompleted and continueAction coordinate start, stopReport and the end of the thread.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.DomainProcess;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.PolicyHandler;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.multidc.ADSyncMultiDCResultProcessor;
import com.adventnet.sym.adsm.common.server.multidc.AbstractMultiDCTask;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCHandler;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCUtil;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.FiltersUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.InputsUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.adsync.ADSyncLoadBalancer;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvReportsListener implements AdvancedReportsInterface {

	private static Logger reportLogger = Logger.getLogger("ReportLogger");
	/**
	 * Resource bundle passed to the row converters and used for the localized report description.
	 */
	public AdventNetResourceBundle rb = null;

	/**
	 * Login whose delegation, domain and DC details drive the run; login id 1 skips the per-object
	 * authorization in addRow.
	 */
	protected Long loginId = null;
	/**
	 * Report id: 40 turns on nesting details and authorization checks, and ids below 100 are
	 * capped by the licensed object count.
	 */
	protected Integer reportId = null;
	/**
	 * Generation id stamped on every result row; setGenerationId must be called before
	 * updateResult, because updateResultForNestedMembers calls toString on it.
	 */
	protected Long generationId = null;
	protected Long multiSyncRegId = null;

	/**
	 * True while no run is in progress: start returns at once while it is false, stopReport waits
	 * for it, and completedAction sets it back.
	 */
	protected boolean isCompleted = true;
	/**
	 * Guard checked by every input loop and by the sync wait; stopReport clears it, and so does
	 * addRow when the license limit is reached.
	 */
	protected boolean continueAction = true;

	protected StatusUpdater statusController = null;

	private String domainName = null;

	/**
	 * Report configuration with the selected objects, attributes, inputs and filters; set by
	 * initialize and read by the loaders and the Action thread.
	 */
	protected DataObject cvcDO = null;

	/**
	 * Input id and group id of the group or list being expanded; Action.run sets them before each
	 * member query so addRow can tag the rows it receives.
	 */
	private Long inputId = null;
	private String groupId = null;

	/**
	 * Queue registration for the current domain, replaced on each domain pass in Action.run and
	 * released by dumpQueueData.
	 */
	protected Long queueRegID = null;
	/**
	 * Object type ids of the selected object classes, filled by initializeQueues and used for
	 * queue registration and the multi-DC checks.
	 */
	protected ArrayList objectIds = null;

	private boolean isMultidc = false;
	/**
	 * Licensed object count as text, either a number or "unlimited"; when it is null the run stops
	 * at the first counted row.
	 */
	protected String noOfObjects = null;
	/**
	 * Rows accepted in the current run, compared with the licensed count and reset by
	 * completedAction.
	 */
	protected int totalCount = 0;

	protected boolean isSyncEnabled = false;

	/**
	 * Per-GUID result map holding CRITERIA_FLAG (the OR of all flags seen), INPUT_IDS (distinct
	 * input ids that returned the object), MEETS_CVC_FILTER and OBJECT_ID.
	 */
	protected Hashtable resultData = null;
	/**
	 * Per-GUID nesting data for report 40: GROUP_ID, MEMBER_VIA_GROUP_ID and HEIRARCHY are
	 * parallel lists with one entry per path, plus the object's id, type id, name and DN.
	 */
	protected Hashtable nestedResultList = null;
	protected Hashtable resultUniqueIDVSObjGuid ;
	/**
	 * Object type ids that have at least one INCLUDE filter, and in the next table those that also
	 * have a logical one; both are filled by loadFilterProps and read in addRow.
	 */
	protected Hashtable showOnlyFilters = null;
	protected Hashtable hasShowOnlyLogicalFilters = null;

	/**
	 * Object type id to the list of attribute property maps that the row converter uses for that
	 * type.
	 */
	protected Hashtable attributeProps = null;

	/**
	 * Lower-cased default naming contexts of the known domains, compared with the DC part of each
	 * row's DN.
	 */
	private ArrayList configuredDomains = null;
	/**
	 * Per-domain values handed to the row converters: maxPwdAge and the appendUVH flag.
	 */
	private Hashtable dbProps = null;
	
	/**
	 * False when the configuration has no CVCDomainSelectData table, which turns off the
	 * configured-domain check in addRow.
	 */
	private boolean isDomainInputAvailable = true;
	
	/**
	 * DC mapping for the login, loaded once in Action.run and passed to every member query.
	 */
	private Properties domainDCList = new Properties();
	/**
	 * Cross-forest domain name to the distinct foreign principal SIDs met while expanding the
	 * current input; emptied after each group input.
	 */
	private Hashtable crossForestObjects = new Hashtable();
	/**
	 * Foreign principal SID to a map of HEIRARCHY and MEMBER_VIA_GROUP_ID lists, one entry per
	 * path that led to it, used to prefix the paths of rows returned from the other forest.
	 */
	private Hashtable crossForestRootHeirarchy = new Hashtable();
	
	protected String errorMessageKeys = null;  //No OI18N

	protected ADMPAuthObject authObject;
	protected boolean isExcludeChildOU = false;
    
    public ADSyncStatusObject multiSyncObject = null;

	/**
	 * Only sets up state; nothing runs until start is called. The licensed object count is read
	 * once here and used for the whole life of the listener.
	 */
	public AdvReportsListener(Integer reportId, Long loginId, AdventNetResourceBundle rb){
		this.loginId = loginId;
		this.reportId = reportId;
		this.noOfObjects = LicenseMgr.getInstance().getLicenseProperty("ADReports", "NumberOfObjects");
		this.resultData = new Hashtable();
		this.nestedResultList = new Hashtable();
		this.resultUniqueIDVSObjGuid = new Hashtable();
		this.rb = rb;
	}

	/**
	 * Rows with no distinguishedName pass. Otherwise the first DN is lower-cased and cut at its
	 * first "dc=", e.g. "CN=Bob,OU=Sales,DC=corp,DC=local" gives "dc=corp,dc=local", which must
	 * equal a configured naming context.
	 */
	private boolean checkDomainExists(Properties prop)
	{
		if(prop.get("distinguishedName") == null)
		{
			return true;
		}
		ArrayList values = (ArrayList)prop.get("distinguishedName");
		String distinguishedName = ((String)values.get(0)).toLowerCase();		
		if(configuredDomains.contains(distinguishedName.substring(distinguishedName.indexOf("dc=")))) 
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns the first value stored under the native attribute key, or null when the key is
	 * absent; addRow drops rows for which this gives null.
	 */
	public String getGuid(Properties prop,Integer nativeKey)
	{
		ArrayList guids = (ArrayList)prop.get(nativeKey);

		if(guids == null)
		{
			return null;
		}
		
		String guid = (String)guids.get(0);
		return guid;
	}

	/**
	 * <p>Sets isSyncEnabled to true if at least one sync attribute is selected, otherwise to false.
	 * </p>
	 */
	public void setSyncEnabled() {
		ArrayList attributeList = ReportAttributesUtil.getAttributeList(cvcDO);
		this.isSyncEnabled = ADSyncUtil.isSyncAttribsExists(attributeList);
	}

	/**
	 * Callback for every object a member query returns. The stages run in order: cross-forest
	 * capture, license cap, delegation check, domain check, filters, queueing, result merge and
	 * nesting details. An exception is printed and skips only the current row.
	 */
	public void addRow(Properties prop) {
		reportLogger.log(Level.FINE,"RESULT FROM NATIVE : "+prop);
		try{
			
                    // A foreign security principal is not reported here: its SID is recorded under
                    // the forest it belongs to so Action.run can expand it there, and the path
                    // that led to it is kept for the rows that come back.
                    if(prop.get("OTHER_DOMAIN_DN")!=null && prop.get("FOREIGN_SECURITY_PRINCIPAL")!=null )
                    {
                        String otherDomainDN = (String)prop.get("OTHER_DOMAIN_DN");
                        // The SID is taken as the RDN value of the principal's DN.
                        String sid = StrUtil.getNameFromDN(otherDomainDN);
                        String crossForestDomainName = DomainInfoCache.getInstance().getDomainNameForSid(sid);
                        if(crossForestDomainName!=null)
                        {
                            ArrayList al = (ArrayList)crossForestObjects.get(crossForestDomainName);
                            if(al == null)
                            {
                                al = new ArrayList();
                                crossForestObjects.put(crossForestDomainName,al);
                            }

                            // Each SID is listed once per input, even when several nested groups
                            // contain it.
                            if(!al.contains(sid))
                            {
                                al.add(sid);
                            }

                            // Each path to this SID adds one entry to HEIRARCHY and one to
                            // MEMBER_VIA_GROUP_ID, which keeps the two lists parallel by index.
                            if(prop.get("MEMBER_VIA_GROUP")!=null)
                            {   
                                Hashtable properties = new Hashtable();
                                ArrayList heirarchy = new ArrayList();
                                ArrayList memberViaIDList = new ArrayList();

                                if(crossForestRootHeirarchy.get(sid) == null){
                                    heirarchy.add(getHeirarchy(prop));
                                    memberViaIDList.add(ObjectUVHCache.getInstance().getUniqueIdForDN(prop.getProperty("MEMBER_VIA_GROUP"),2));
                                    // The map is stored before it is filled; the puts after both
                                    // branches fill it through the same reference.
                                    crossForestRootHeirarchy.put(sid,properties);
                                }
                                else
                                {
                                    properties = (Hashtable)crossForestRootHeirarchy.get(sid);
                                    heirarchy = (ArrayList)properties.get("HEIRARCHY");
                                    memberViaIDList = (ArrayList)properties.get("MEMBER_VIA_GROUP_ID");
                                    heirarchy.add(getHeirarchy(prop));
                                    memberViaIDList.add(ObjectUVHCache.getInstance().getUniqueIdForDN(prop.getProperty("MEMBER_VIA_GROUP"),2));
                                }
                                
                                properties.put("HEIRARCHY",heirarchy);
                                properties.put("MEMBER_VIA_GROUP_ID",memberViaIDList);
                            }
                        }
                        else
                        {                       
                            reportLogger.log(Level.INFO, "the domain corresponding to the SID is not configured");
                        }
                        // Foreign principals never reach the counting and result stages.
                        return;
                    }
                        
                
                    // A missing license value or report id ends the run.
                    if(noOfObjects==null || reportId==null){
                            continueAction = false;
                            reportLogger.log(Level.INFO,"Number Of Objects exceeded beyond the License Limit");
                            return;
                    }
                    else if(!noOfObjects.equalsIgnoreCase("unlimited"))
                    {

                        try{
                            int licensedCount = Integer.parseInt(noOfObjects);
                            // Reports below id 100 stop at the licensed count, and other reports
                            // stop only when the license is exactly 100. With "500", report 40
                            // stops on the 501st row while report 150 is not capped here. A
                            // non-numeric value is printed and the row goes on.
                            if((reportId < 100 && totalCount >= licensedCount) || (totalCount >= licensedCount && licensedCount==100)){
                                    continueAction = false;
                                    reportLogger.log(Level.INFO,"Number Of Objects exceeded beyond the License Limit");
                                    return;
                            }
                        }catch (Exception e) {
                            
                            e.printStackTrace();
                        } 
                    }            
                 // Login 1 and logins with every OU delegated skip the per-object check; rejected
                 // rows return before counting, so they use no license quota.
                 if (!(loginId == 1)){
					if (!isAllOUDelegated){
						if (!isAuthorisedObject(prop, reportId)) {
							return;
						}
					}
				}
				
				// Counted before the domain check, so rows from unconfigured domains still use up
				// license quota.
				totalCount++;
				if(isDomainInputAvailable) {
					if(!checkDomainExists(prop)) {
						return;
					}
				}

				// The last objectClass value selects the object type; the first of its native
				// mandatory attributes is the key used to read the GUID.
				String objectClass = getObjClass(prop);
				ObjectClass object= DirectoryObjectAPI.getInstance().getObjectClass(objectClass);
				ArrayList objAttribList = object.getNativeMandatoryAttributes();
				String meetsFiter = (String)prop.get("MEETS_CVC_FILTER");
				Integer objId = object.getId();
				// Flags from the configured CVC filters are ORed into the row's own criteria flags
				// when they are non-zero.
				Long critFlag = 0L;
				if(cvcDO != null) {
					critFlag = ReportFilterHandler.processFilters(cvcDO,objId,prop);
				}
				Long criteriaFlag = FiltersUtil.getCriteriaFlag((ArrayList)prop.get("CRITERIAS"));
				// A row of a type that has INCLUDE filters and failed them is dropped, unless that
				// type also has a logical show-only filter.
				if(showOnlyFilters.get(objId) != null && meetsFiter.equalsIgnoreCase("FALSE") && hasShowOnlyLogicalFilters.get(objId) == null) {
					return;
				}
				if(critFlag != 0){
					criteriaFlag = criteriaFlag | critFlag;
				}

				Properties dbProp = new Properties();
				// The converter builds per-table DB strings and fills dbProp, which is then read
				// for the GUID and status update.
				Hashtable tableStringMap = DBStringTransformerUtil.getReportRows(prop,(ArrayList)attributeProps.get(object.getId()),domainName,dbProp,dbProps,rb);
				dbProp.put("CRITERIAS",(ArrayList)prop.get("CRITERIAS"));
				String guid = getGuid(dbProp,(Integer)objAttribList.get(0));

				if(guid == null){
					return;
				}
                
                // Multi-DC rows update the status entry of their tenant with the running count;
                // other rows report progress per object.
                Boolean isMultiDC = (Boolean)prop.get("IS_MULTI_DC");
                if(isMultiDC!=null && isMultiDC){
                    String waadTenantId = (String)((ArrayList)prop.get("WaadTenantID")).get(0);
                    String imageName = "dc-loading.gif";
                    this.updateMultiDCStatus(waadTenantId, waadTenantId, imageName, totalCount);
                }
				else{
					statusController.updateStatus(dbProp,objectClass,guid);
				}                
				// The O365Users entry is removed before queueing, so this report does not write
				// that table.
				tableStringMap.remove("O365Users");
				QueueHandler.getInstance().getQueue(object.getId()).updateData(queueRegID, tableStringMap);
				
				// A GUID seen again, such as a user in two selected groups, keeps a single entry:
				// flags are ORed (0b01 then 0b10 give 0b11) and the new input id is added once.
				if(resultData.get(guid) != null){
					Hashtable resultProps = (Hashtable)resultData.get(guid);
					ArrayList inputIds = (ArrayList)resultProps.get("INPUT_IDS");
					Long crit =(Long)resultProps.get("CRITERIA_FLAG");
					crit = crit | criteriaFlag;
					resultProps.put("CRITERIA_FLAG",crit);
					
					if(!inputIds.contains(inputId) && inputId != null) {
						inputIds.add(inputId);
					}
					
				}else{
					Hashtable resultProps = new Hashtable();
					ArrayList inputIds = new ArrayList();
					if(inputId != null){
						inputIds.add(inputId);
					}
					resultProps.put("CRITERIA_FLAG",criteriaFlag);
					resultProps.put("INPUT_IDS", inputIds);
					resultProps.put("MEETS_CVC_FILTER", meetsFiter);
					resultProps.put("OBJECT_ID", objId);
					
					resultData.put(guid, resultProps);
				}


				if((prop.getProperty("MEMBER_VIA_GROUP")== null && prop.get("CROSS_FOREST_ROOT_SID")==null) || !reportId.equals(40))      // nesting details are kept only for the nested group members report
					return;


				Hashtable properties = new Hashtable();
				ArrayList heirarchy = new ArrayList();
				ArrayList groupIds = new ArrayList();
				ArrayList memberVia = new ArrayList();
				boolean isCrossForest = false;

				// A cross-forest row is joined to every stored path that led to its root SID: a
				// root path "G1 -> G2" and a current path "G3" give "G1 -> G2 -> G3". Without
				// MEMBER_VIA_GROUP, the member-via id is the root's stored id at the same index.
				if(prop.get("CROSS_FOREST_ROOT_SID")!=null){
					isCrossForest = true;
					Hashtable crossForestRootProperties = (Hashtable)crossForestRootHeirarchy.get(prop.getProperty("CROSS_FOREST_ROOT_SID").toString());
					ArrayList CrossRootHeirarchy = (ArrayList)crossForestRootProperties.get("HEIRARCHY") ;
					String currentHeirarchy = getHeirarchy(prop);
					for(int index=0; index<CrossRootHeirarchy.size();index++){
						
						if(currentHeirarchy != ""){
							heirarchy.add(CrossRootHeirarchy.get(index)+" -> "+currentHeirarchy);
						}
						else{
							heirarchy.add(CrossRootHeirarchy.get(index));
						}
						
						if(prop.getProperty("MEMBER_VIA_GROUP")!= null){
							memberVia.add(ObjectUVHCache.getInstance().getUniqueIdForDN(prop.getProperty("MEMBER_VIA_GROUP"),2));
						}
						else{
							ArrayList memberViID = (ArrayList)crossForestRootProperties.get("MEMBER_VIA_GROUP_ID");
							memberVia.add(memberViID.get(index));
						}
						
						// One group id per path keeps all three lists the same length.
						groupIds.add(groupId);
					}
				}
				// The first sighting builds the entry; objects whose DN has no unique id in the
				// cache are skipped.
				if(nestedResultList.get(guid) == null){
					String objDN = (String)((ArrayList)prop.get("distinguishedName")).get(0);
					
					Object objectId = ObjectUVHCache.getInstance().getUniqueIdForDN(objDN,objId);
					if(objectId == null){
						return;
					}
					Object memberViaDN = ObjectUVHCache.getInstance().getUniqueIdForDN(prop.getProperty("MEMBER_VIA_GROUP"),2);

					if(isCrossForest==false)
					{
						heirarchy.add(getHeirarchy(prop));

						// The cached unique id of the member-via group is preferred, with its DN
						// as the fallback.
						if(memberViaDN != null){
							memberVia.add(memberViaDN.toString());
						}	
						else if(prop.get("MEMBER_VIA_GROUP")!=null){ 
							memberVia.add(prop.getProperty("MEMBER_VIA_GROUP"));
						}
							
						groupIds.add(groupId);
					}

					properties.put("MEMBER_VIA_GROUP_ID", memberVia);

					properties.put("OBJECT_ID", objectId.toString());
					properties.put("OBJECT_TYPE_ID", objId.toString());


					// The name attribute is preferred over cn for the display name.
					if(prop.containsKey("name"))
					{
                        properties.put("OBJECT_NAME", (String)((ArrayList)prop.get("name")).get(0));
                    }
                    else
                    {
                        properties.put("OBJECT_NAME", (String)((ArrayList)prop.get("cn")).get(0));
                    }
					properties.put("OBJECT_DN", objDN);
					properties.put("GROUP_ID", groupIds);
					properties.put("HEIRARCHY", heirarchy);
					nestedResultList.put(guid, properties);
				}else{
					properties = (Hashtable)nestedResultList.get(guid);

					// For a cross-forest row the lists built above are extended with the stored
					// ones and put back; otherwise the stored lists are appended to in place.
					if(isCrossForest==true){
						
						memberVia.addAll((ArrayList)properties.get("MEMBER_VIA_GROUP_ID"));
						heirarchy.addAll((ArrayList)properties.get("HEIRARCHY"));
						groupIds.addAll((ArrayList)properties.get("GROUP_ID"));
						
					}
					else
					{
						memberVia = (ArrayList)properties.get("MEMBER_VIA_GROUP_ID");
						heirarchy = (ArrayList)properties.get("HEIRARCHY");
						groupIds  = (ArrayList)properties.get("GROUP_ID");
						heirarchy.add(getHeirarchy(prop));
                        Object memberViaDN = ObjectUVHCache.getInstance().getUniqueIdForDN(prop.getProperty("MEMBER_VIA_GROUP"),2);
                        if(memberViaDN != null)
                            memberVia.add(memberViaDN);
                        else
                            memberVia.add(prop.getProperty("MEMBER_VIA_GROUP"));
						groupIds.add(groupId);
					}
					properties.put("HEIRARCHY", heirarchy);
					properties.put("MEMBER_VIA_GROUP_ID", memberVia);
					properties.put("GROUP_ID", groupIds);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
	}

	/**
	 * Builds one value list per attribute id through RowUtil, using "-" when the converter returns
	 * null, then copies every native key over, so a native key equal to an attribute id would
	 * replace the converted value.
	 */
	public Properties getDBCutomizedProperties(Properties prop,ArrayList attributes){
		Properties dbProp = new Properties();
		try{
		  for(int i=0;i<attributes.size();i++){
			Hashtable hash = (Hashtable)attributes.get(i);
			String ldapName = (String)hash.get("ATTRIB_LDAP_NAME");
			// Any casing of objectSid is normalized to this exact name before the lookup.
			if(ldapName.equalsIgnoreCase("objectSid")){
				ldapName="objectSid";
			}
			Integer attribId = (Integer)hash.get("ATTRIB_ID");
			Integer rt = (Integer)hash.get("RELATIONAL_TYPE");
			String columnName = (String)hash.get("ATTRIB_COLUMN_NAME");
			ArrayList values = RowUtil.getDBCustomizedValues(domainName, columnName, ldapName, prop,dbProps,rb);
			if(values == null){
				values = new ArrayList();
				values.add("-");
			}
			dbProp.put(attribId,values);
		  }
		  
		  Enumeration e = prop.keys();
		  while(e.hasMoreElements()){
			Object key = e.nextElement();
			dbProp.put(key,prop.get(key));
		  }
		}catch(Exception e){
			e.printStackTrace();
		}
		return dbProp;
	}

	/**
	 * Stops the input loops, cancels the multi-DC task if one is running, and then blocks in 100
	 * ms steps until completedAction runs. The Action threads run completedAction also when their
	 * run ends with an exception.
	 */
	public void stopReport() {
        this.continueAction = false;
		if(isMultidc) {
			MultiDCHandler.getInstance().stop(queueRegID);
		}
		while(this.isCompleted == false){
			try{
				Thread.sleep(100);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}



	/**
	 * Reports whether the run has been told to stop, by stopReport or the license cap, not whether
	 * the Action thread has finished; the isCompleted field tracks that.
	 */
	public boolean isCompleted() {
           return (!continueAction);
	}

	@Override
	public boolean isExcludeChildOU() {
		return isExcludeChildOU;
	}

	/**
	 * This listener stores rows itself, so it returns no data and flags no row as a duplicate;
	 * repeated GUIDs are merged in addRow.
	 */
	public boolean isReturnData(){
            return false;
	}
        @Override
        public boolean isDuplicateResultRow(Properties prop){
            return false;
        }

        public void setIsExcludeChildOU(Boolean isExcludeChildOU) {
            this.isExcludeChildOU = isExcludeChildOU;
        }

        /**
         * Both native error callbacks ignore the errors they receive.
         */
        @Override
        public void setNativeError(String domainName,Hashtable errorHash)
        {
            
        }

        @Override
        public void setNativeError(String domainName,String dCName,Hashtable errorHash)
        {
        
        }
	/**
	 * Returns the last objectClass value; the row must carry a non-empty objectClass list.
	 */
	public String getObjClass(Properties prop){
		ArrayList values = (ArrayList)prop.get("objectClass");
		return (String)values.get(values.size()-1);
	}


	/**
	 * Joins the row's HEIRARCHY values with " -> ", e.g. [A, B, C] gives "A -> B -> C"; a missing
	 * or empty list gives an empty string.
	 */
	public String getHeirarchy(Properties prop){
		String heirarchy = "";
		ArrayList<String> values = (ArrayList) prop.get("HEIRARCHY");
		if(values == null || values.size() == 0) {
			return heirarchy;
		}
		for(String val : values) {
			if(heirarchy.equals("")) {
				heirarchy = val;
			}
			else {
				heirarchy = heirarchy + " -> " + val;
			}
		}

		return heirarchy;
	}

	//This method must be called once before calling any other method for every report generation
	public void initialize(DataObject cvcDO,StatusUpdater status){
		// The flags are reset before loading so a listener can be reused; an exception while
		// loading is printed and leaves the remaining setup undone.
		try{
			this.statusController = status;
			continueAction = true;
			isCompleted = false;
			this.cvcDO = cvcDO;
			// Must precede initialize(), because loadAttributeDetails drops member and memberOf
			// when sync is enabled.
			setSyncEnabled();
			initialize();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public void setQueueRegID(Long regId){
            this.queueRegID = regId;
	}

	/**
	 * Ignores the call while a run is active. The Action thread gets this object both as the
	 * native listener that receives rows and as the multi-DC task.
	 */
	public void start(DataObject cvcDO,StatusUpdater status) {
		try{
			if(isCompleted == false){
				return;
			}
			initialize(cvcDO,status);
			statusController.setIsCompleted(false);
			Action baseThread = new Action(loginId,cvcDO,statusController,this, this, this.isSyncEnabled);
			baseThread.start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Posts the rows queued for the current domain and releases the registration, so queueRegID
	 * must not take updates afterwards.
	 */
	protected void dumpQueueData(){
            QueueHandler queueHandler = QueueHandler.getInstance();
            queueHandler.postNativeData(queueRegID);
            queueHandler.deRegister(queueRegID);
	}

	/**
	 * Each loader reads cvcDO, so it must be set first; a failure is printed and skips the loaders
	 * after it.
	 */
	protected void initialize() {
            try{
                this.loadFilterProps();
                this.loadAttributeDetails();
                this.loadDomains();
                this.isDomainInputAvailable = cvcDO.containsTable("CVCDomainSelectData") ?  true : false;
            }catch(Exception ex){
                ex.printStackTrace();
            }
	}

	protected void loadDomains() {
		configuredDomains = new ArrayList();
		ArrayList domainList = ReportAttributeHandler.getInstance().getDomainListCache();
		for(int i=0; i<domainList.size();i++) {
			Properties prop = (Properties)domainList.get(i);
			configuredDomains.add(prop.getProperty("DEFAULT_NAMING_CONTEXT").toLowerCase());
		}
	}

	/**
	 * Rebuilds dbProps for the current domainName with its maxPwdAge policy value; Action.run adds
	 * appendUVH afterwards, so this must run first in each domain pass.
	 */
	private void loadDomainProps(){
		try{
			dbProps = new Hashtable();
			Properties props = PolicyHandler.getPolicies(domainName,1L);
			String maxPwdAge = props.getProperty("maxPwdAge");
			dbProps.put("maxPwdAge",maxPwdAge);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	private boolean isAllOUDelegated = false;
	private HashMap ouAndExcludeMapForAction = null;
	private boolean isAppendGroup = true;
	private boolean isOUDelegation = true;
	private Long actionId= 0L;
	private Hashtable includeExcludeGroupOUMap =new Hashtable();
	ArrayList includeGroupOUList = new ArrayList();
	ArrayList excludeGroupOUList = new ArrayList();
	
	/**
	 * An action-scoped include/exclude map is used only when OU-based delegation is on and the
	 * report maps to a non-zero action ID. Otherwise the login-wide map is used. When both the OU
	 * map and the include/exclude map are empty, everything is treated as delegated.
	 * isAllOUDelegated is reset to false for each domain and set to true only in that case.
	 */
	private void initDelegationDetails() {
		actionId = ReportsUtil.getActionId(reportId);
		ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
		isAppendGroup = HelpdeskUtil.appendGroups(loginId);
		isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
		if(isOUDelegation && actionId!= null && actionId!= 0L){
			includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName, actionId, isOUDelegation,authObject);
			excludeGroupOUList = (ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");
			includeGroupOUList = (ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
		}
		else{
			includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName);
			excludeGroupOUList =(ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");
			includeGroupOUList =(ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
		}
		isAllOUDelegated = false;
		if((ouAndExcludeMapForAction == null || ouAndExcludeMapForAction.isEmpty()) && includeExcludeGroupOUMap.isEmpty() ){
				isAllOUDelegated=true;
		}
	}

	/**
	 * For each selected object type, reads its selected attributes from ADSMAttributeDetails in
	 * ascending ATTRIB_ID order and stores their property maps; with sync enabled, member and
	 * memberOf are left out.
	 */
	protected void loadAttributeDetails(){
		try{
			attributeProps = new Hashtable();
			ArrayList objectIds = CVCDataUtil.getObjectIds(cvcDO);
			for(int i=0;i<objectIds.size();i++){
				 Integer objectId = (Integer)objectIds.get(i);
				 ArrayList attributeIds = ReportAttributesUtil.getAttributeIds(cvcDO,objectId);
				 SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
				 sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "*"));
				 sq.setCriteria(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attributeIds.toArray(), 8));
				 SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), true );
				 sq.addSortColumn(sortcolumn);
				 DataObject attributeDO = CommonUtil.getPersistence().get(sq);
				 Iterator it = attributeDO.getRows("ADSMAttributeDetails");
				 ArrayList list = new ArrayList();
				 while(it.hasNext()){
                                    Row r = (Row)it.next();
                                    if(isSyncEnabled){
					String ldapName = (String) r.get("ATTRIB_LDAP_NAME");
					if(ldapName.equalsIgnoreCase("member") || ldapName.equalsIgnoreCase("memberOf")  ) {
						continue;
					}
                                    }
                                    list.add(MultiDCUtil.getProps(r));
				 }

				 attributeProps.put(objectId,list);
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Scans the INCLUDE rows of CVCFilterConfigData; a type gets one entry in each table no matter
	 * how many filters it has, and enters hasShowOnlyLogicalFilters when any of its filters is
	 * logical.
	 */
	private void loadFilterProps(){
		try{
			this.showOnlyFilters = new Hashtable();
			this.hasShowOnlyLogicalFilters = new Hashtable();
			Criteria crit = new Criteria(Column.getColumn("CVCFilterConfigData","GROUP_TYPE"),"INCLUDE",0);
			Iterator it = cvcDO.getRows("CVCFilterConfigData",crit);
			while(it.hasNext()){
				Row row = (Row)it.next();
				Integer objectId = (Integer)row.get("OBJECT_ID");
                                if(showOnlyFilters.get(objectId) == null){
					showOnlyFilters.put(objectId,Boolean.TRUE);
				}

				if(FilterHandler.getInstance().isLogicalFilter((Long) row.get("FILTER_ID"))) {
					hasShowOnlyLogicalFilters.put(objectId,Boolean.TRUE);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Runs the report filters over the gathered results after multi-DC sync; the GUID count is
	 * logged before and after so any change made by the filters shows in the log.
	 */
	private void processMultiDCActions(){
		try{
			reportLogger.log(Level.INFO,"Processing multi dc actions for GUID count : " + resultData.size());
			ReportFilterHandler.processFilters(cvcDO, resultData, showOnlyFilters, nestedResultList);
                        reportLogger.log(Level.INFO,"Current pending GUID count : " + resultData.size());
		}catch(Exception e){
                    e.printStackTrace();
		}
	}
	
	
	/**
	 * Writes one ADSMNestedMembersMapping row per nesting path, taking index i from each parallel
	 * list; a GUID whose lists differ in length is skipped whole. Two paths give two rows, each
	 * with its own UNIQUE_ID. The same properties map is overwritten per row, so it holds the last
	 * path afterwards.
	 */
	public void updateResultForNestedMembers() {
		if(nestedResultList.size() == 0) {
			return;
		}
		Long resultRegId = ResultDataHandler.getInstance().getProcessor().registerForUpdate("ADSMNestedMembersMapping");
		Set<String> guids = nestedResultList.keySet();
		for(String guid:guids) {
	    	Hashtable properties = (Hashtable) nestedResultList.get(guid);
			// Needs generationId to be set before this runs.
			properties.put("REPORT_GENERATION_ID", generationId.toString());
			ArrayList inputIds = (ArrayList) properties.get("GROUP_ID");
			ArrayList memberViaGroupIds = (ArrayList) properties.get("MEMBER_VIA_GROUP_ID");
			ArrayList heirarchy = (ArrayList) properties.get("HEIRARCHY");
			if(memberViaGroupIds.size()!=inputIds.size() || inputIds.size()!=heirarchy.size())
			{
				continue;
			}
			for(int index=0; index<inputIds.size(); index++) {
				properties.put("UNIQUE_ID", getUniqueId("ADSMNestedMembersMapping"));
				properties.put("GROUP_ID", inputIds.get(index));
				properties.put("MEMBER_VIA_GROUP_ID", memberViaGroupIds.get(index));
				properties.put("HEIRARCHY", heirarchy.get(index));
				String dbStr = ResultDataUtil.getDBString("ADSMNestedMembersMapping", properties);
				ResultDataHandler.getInstance().getProcessor().updateData(resultRegId,dbStr);
			}
    	}
		ResultDataHandler.getInstance().getProcessor().postNativeData(resultRegId,true);
		ResultDataHandler.getInstance().getProcessor().deRegister(resultRegId);

	}
	
	/**
	 * Uses the first column of the table that has a unique-value generator; returns an empty
	 * string if no such column exists or generation fails.
	 */
	private String getUniqueId(String tableName) {
		String uniqueId = "";
		try{
			TableDefinition tableDef=MetaDataUtil.getTableDefinitionByName(tableName);
			List<ColumnDefinition> columns=tableDef.getColumnList();
			for(ColumnDefinition colDef:columns){
				if(colDef.getUniqueValueGeneration() != null)
				{
					uniqueId = DBStringTransformerUtil.generateUVHValue(colDef.getUniqueValueGeneration().getGeneratorName(), tableDef);
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return uniqueId;
    }

	/**
	 * Writes one ADSMMembersReportResult row per GUID and input id, so a user found under inputs
	 * 11 and 12 gives two rows sharing one criteria flag. The nested rows follow, and both tables
	 * are cleared so the next domain starts empty.
	 */
	public void updateResult(){
		Long resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate("ADSMMembersReportResult");
		Enumeration e = resultData.keys();
		while(e.hasMoreElements()){
			String guid = (String)e.nextElement();
			Hashtable resultProps = (Hashtable)resultData.get(guid);
			Hashtable addlResultIps = new Hashtable();
			ArrayList inputIds = (ArrayList)resultProps.get("INPUT_IDS");
			addlResultIps.put("CRITERIA_FLAG",resultProps.get("CRITERIA_FLAG"));
			for(int i=0;i<inputIds.size();i++){
				addlResultIps.put("INPUT_ID",inputIds.get(i));
				ResultDataHandler.getInstance().getProcessor().updateData(resultRegID,ResultDataUtil.getDBString("ADSMMembersReportResult", generationId, guid, addlResultIps));
			}
		}
		ResultDataHandler.getInstance().getProcessor().postNativeData(resultRegID,true);
		ResultDataHandler.getInstance().getProcessor().deRegister(resultRegID);
		updateResultForNestedMembers();
		resultData.clear();
		nestedResultList.clear();
	}

	/**
	 * Runs from the Action thread's finally block; it releases stopReport and zeroes the license
	 * counter for the next run.
	 */
	protected void completedAction() {
		this.isCompleted = true;
		statusController.setIsCompleted(isCompleted);
    	totalCount = 0;
	}

	public void setGenerationId(Long genId){
            generationId = genId;
	}

	public Long getGenerationId(){
		return generationId;
	}

	public StatusUpdater getStatusController() {
		return statusController;
	}
	/**
	 * Builds the native filter set for one query from the configuration's INCLUDE and EXCLUDE
	 * filters plus the status controller's criteria, so statusController must already be set.
	 */
	public Properties getFiltersList(DataObject cvcDO){
		Properties cvcFilterProp = new Properties();
		cvcFilterProp.put("INCLUDE",FiltersUtil.getNativeFilters(cvcDO,"INCLUDE"));
		cvcFilterProp.put("EXCLUDE",FiltersUtil.getNativeFilters(cvcDO,"EXCLUDE"));
		cvcFilterProp.put("CRITERIAS", statusController.getCriterias());
		return cvcFilterProp;
	}



	/**
	 * Background thread that performs one full report run; completedAction runs in its finally
	 * block whether or not the run fails.
	 */
	public class Action extends Thread {

		/**
		 * Copies of the login, status controller and sync flag taken at construction; the
		 * remaining state lives in the outer listener.
		 */
		private Long loginId = null;
		protected NativeListener listener = null;
		private StatusUpdater statusController = null;
		private AbstractMultiDCTask task = null;
		private boolean isSyncEnabled = false;
                public boolean isMultiDCReport = false;
                public ADSyncMultiDCResultProcessor multiDCResultObject = null;
                public Long multiDCResultId = null;
		public Action(Long loginId,DataObject cvcDO,StatusUpdater statusController,NativeListener listener,AbstractMultiDCTask task,boolean isSyncEnabled){
			this.loginId = loginId;
			this.listener = listener;
			this.statusController = statusController;
			this.task = task;
			this.isSyncEnabled = isSyncEnabled;
			super.setName("AdvReportListenerThread");
		}

		/**
		 * For each domain: resets domain state, registers a queue, expands each group input and
		 * then each distribution list, flushes the queue, optionally runs multi-DC sync, writes
		 * results and the description, and waits for any report sync. The input loops and the sync
		 * wait end early once continueAction is cleared.
		 */
		public void run(){
			try{
                            ArrayList domainsList = InputsUtil.getDomainList(cvcDO);
                            ArrayList objectsList = InputsUtil.getObjectsList(cvcDO);
                            getMultiDCAttributeProps(cvcDO);
                            boolean isExcludeNestedGroups = InputsUtil.isExcludeNestedGroups(cvcDO);
                            String domainDn = null;
                            // Loaded once and reused for all domains.
                            domainDCList = DomainUtil.getDomainDCMapping(loginId);
                            initializeQueues(objectsList);
                            DataObject reportDO = ReportHandler.getReportDetails(reportId);
                            Row reportRow = reportDO.getFirstRow("ADSMReports");
                            String resultTableName = (String)reportRow.get("RESULT_TABLE_NAME");
                            for(int i=0; i<domainsList.size();i++ ) {
                                domainDn = (String)domainsList.get(i);
                                domainName = DomainUtil.getDomainName(domainDn);
                                loadDomainProps();
                                initDelegationDetails();
								dbProps.put("appendUVH",true);
                                Hashtable req = new Hashtable();
                                // A new queue registration per domain; dumpQueueData posts and
                                // releases it later in the same pass.
                                queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds,MultiDCUtil.getNonMultiDCTableColumns(cvcDO));
                                Properties domainDetails = ADHandler.getDomainDetails(domainName, loginId);
                                ArrayList grpInputValues = getInputDetails(cvcDO,domainDn,"group");
                                statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_GROUP_MEMBERS.getValue());
				ArrayList attributeList = MultiDCUtil.getNonMultiDCAttributes(cvcDO);
				String key = "";
				Hashtable domainKey = new Hashtable();
				// With sync enabled, the sync-handled attributes are removed from the query list
				// and a report sync is started; its key is kept to poll its status at the end.
				if(isSyncEnabled){
					attributeList = ADSyncUtil.getNonSyncAttributes(attributeList);
                    key = DomainHandler.doReportSync(domainName,1L,new String[]{"user","group","computer","contact","groupMember","primaryGroup"});
                    domainKey.put(key,domainName);
                }
                
                // A failing input is printed, and a LocalizedException also goes to the status
                // controller, so one bad group does not stop the others.
                for (int k = 0; continueAction && k < grpInputValues.size(); k++) {
					try {
						Hashtable inputDetails = (Hashtable) grpInputValues.get(k);	
						// Group inputs are matched to their configuration row by OBJECT_GUID, and
						// their rows are tagged with the group's unique id.
						Row cvcRow = cvcDO.getRow("CVCInputSelectionData",new Criteria(Column.getColumn("CVCInputSelectionData","OBJECT_GUID"),(String)inputDetails.get("OBJECT_GUID"),0));
						inputId = (Long)cvcRow.get("INPUT_ID");
						groupId = inputDetails.get("UNIQUE_ID").toString();			 
						statusController.setTaskObject((String) inputDetails.get("GROUP_NAME"));
						ADHandler.getAdvGrpMembers(domainName,loginId,(String)inputDetails.get("DISTINGUISHED_NAME"),attributeList,objectsList,getFiltersList(cvcDO),domainDCList,isExcludeNestedGroups,listener);

						// Foreign principals collected while expanding this group are expanded in
						// their own forests now, with rows coming back through addRow; both
						// cross-forest maps are then cleared so paths do not carry over to the
						// next input.
						if(!crossForestObjects.isEmpty())
						{
							ArrayList crossForestSidsList = null;
							Enumeration e = crossForestObjects.keys();
							while(e.hasMoreElements())
							{
								String crossForestDomainName = (String)e.nextElement();
								crossForestSidsList = (ArrayList)crossForestObjects.get(crossForestDomainName);
								ADHandler.getAdvGrpMembersCrossForest(crossForestDomainName,loginId,crossForestSidsList,attributeList,objectsList,getFiltersList(cvcDO),domainDCList,isExcludeNestedGroups,listener);
							}
							crossForestObjects.clear();
							crossForestRootHeirarchy.clear();
						}

					}catch(LocalizedException e) {
						statusController.setTaskError(e);
						e.printStackTrace();
					}catch(Exception e){
						e.printStackTrace();
					}
                                }

				ArrayList dlInputValues = getInputDetails(cvcDO,domainDn,"msExchDistributionList");

				for (int k = 0; continueAction && k < dlInputValues.size(); k++) {
					statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_DL_MEMBERS.getValue());
					try {
						Hashtable inputDetails = (Hashtable) dlInputValues.get(k);
						// For distribution lists the configuration's OBJECT_GUID column holds the
						// DN, matching how getInputDetails looks them up, and the group id is the
						// list's OBJECT_GUID.
						Row cvcRow = cvcDO.getRow("CVCInputSelectionData",new Criteria(Column.getColumn("CVCInputSelectionData","OBJECT_GUID"),(String)inputDetails.get("DISTINGUISHED_NAME"),0));
						inputId = (Long)cvcRow.get("INPUT_ID");
						groupId = inputDetails.get("OBJECT_GUID").toString();
						statusController.setTaskObject((String) inputDetails.get("NAME"));
						ADHandler.getQueryDLMembers(domainName,loginId,(String)inputDetails.get("DISTINGUISHED_NAME"),attributeList,objectsList,getFiltersList(cvcDO),isExcludeNestedGroups,listener);
					}catch(LocalizedException e) {
						statusController.setTaskError(e);
						e.printStackTrace();
					}catch(Exception e){
						e.printStackTrace();
					}
				}

				// Flushes this domain's queued rows before the results are written.
				dumpQueueData();


				// Multi-DC sync runs only for the user and computer types, and only when they were
				// selected.
				if(isMultidc) {
					if(objectIds.contains(ADSyncConstants.USER_CLASS_ID)) {
						runMultiDCSync(domainName,ADSyncConstants.USER_CLASS_ID);
					}
					if(objectIds.contains(ADSyncConstants.COMPUTER_CLASS_ID)) {
						runMultiDCSync(domainName,ADSyncConstants.COMPUTER_CLASS_ID);
					}
					processMultiDCActions();
				}
				// Results are written per domain, so the tables are empty again for the next
				// domain.
				updateResult();
				String defaultDescription = "";

				if(isExcludeNestedGroups)
				{
					defaultDescription = MessageFormat.format(rb.getString("admp.reports.user_reports.group_members.reportdesc_group_members_with_exclude_nested_groups"), new Object[]{domainName,objectsList.toString()});
				}
				else
				{
					defaultDescription = MessageFormat.format(rb.getString("admp.reports.user_reports.group_members.reportdesc_group_members_withOut_exclude_nested_groups"), new Object[]{domainName,objectsList.toString()});
				}

				ReportHandler.updateReportGenerationDetails(generationId,1,defaultDescription,resultTableName,loginId);
				if(!domainKey.isEmpty()){
					String syncStatus = DomainProcess.getInstance().getProcessStatus(domainKey);
					// Polls every 200 ms until the report sync gives a status other than "false"
					// or the run is stopped.
					while(continueAction && syncStatus.equalsIgnoreCase("false")){
						try{
						    Thread.sleep(200L);
						}catch(Exception e){}
						syncStatus = DomainProcess.getInstance().getProcessStatus(domainKey);

					}
				}
			}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				completedAction();
			}
		}

	}

	/**
	 * Maps each selected class name to its object type id; a failure is printed and leaves
	 * objectIds with the ids mapped so far.
	 */
	public void initializeQueues(ArrayList objectsList){
		try{
			objectIds = new ArrayList();
			for(int i=0;i<objectsList.size();i++){
				String objClass = (String)objectsList.get(i);
				ObjectClass objDetails = DirectoryObjectAPI.getInstance().getObjectClass(objClass);
                                objectIds.add(objDetails.getId());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Marks the run as multi-DC when the configuration selects any multi-DC attribute; Action.run
	 * does not use the returned list.
	 */
	private ArrayList getMultiDCAttributeProps(DataObject cvcDO){
		this.isMultidc = false;
		ArrayList multiDCAttributes = MultiDCUtil.getMultiDCAttributeProps(cvcDO);
		if(multiDCAttributes.size() > 0) {
			this.isMultidc = true;
		}
		return multiDCAttributes;
	}
	
	/**
	 * Adds objectSid, objectGuid and objectClass to the configured multi-DC attributes,
	 * objectClass being what addRow reads for the object type; returns null if the lookup fails.
	 */
	private static ArrayList getNativeMultiDCAttributes(DataObject cvcDO) {
		ArrayList multidcAttributes = null;
		try {
			multidcAttributes = MultiDCUtil.getMultiDCAttributes(cvcDO);
			multidcAttributes.add("objectSid");
			multidcAttributes.add("objectGuid");
			multidcAttributes.add("objectClass");
		}catch(Exception e){
			e.printStackTrace();
		}
		return multidcAttributes;
	}

	/**
	 * Repeats the group and distribution-list expansion against one DC with only the multi-DC
	 * attributes. It reads only the first configured domain and uses the domainName field as set
	 * by Action.run or setDomainName.
	 */
	public void startNative(String dcName,NativeListener listener,boolean isFirstDC){
		try{
			ArrayList domainsList = InputsUtil.getDomainList(cvcDO);
			String domainDn = (String)domainsList.get(0);

			ArrayList grpInputValues = getInputDetails(cvcDO,domainDn,"group");
			ArrayList multiDCAttributes = getNativeMultiDCAttributes(cvcDO);
			boolean isExcludeNestedGroups = InputsUtil.isExcludeNestedGroups(cvcDO);

			for (int k = 0; continueAction && k < grpInputValues.size(); k++) {
				try{
					Hashtable inputDetails = (Hashtable) grpInputValues.get(k);

					ADHandler.getAdvGrpMembers(domainName,loginId,(String)inputDetails.get("DISTINGUISHED_NAME"),dcName,isFirstDC,multiDCAttributes,InputsUtil.getObjectsList(cvcDO),getFiltersList(cvcDO),domainDCList,isExcludeNestedGroups,listener);
				}catch(Exception e){
					e.printStackTrace();
				}

			}

			ArrayList dlInputValues = getInputDetails(cvcDO,domainDn,"msExchDistributionList");

			for (int k = 0; continueAction && k < dlInputValues.size(); k++) {
				try{
					Hashtable inputDetails = (Hashtable) dlInputValues.get(k);
					ADHandler.getQueryDLMembers(domainName,loginId,(String)inputDetails.get("DISTINGUISHED_NAME"),dcName,isFirstDC,multiDCAttributes,InputsUtil.getObjectsList(cvcDO),getFiltersList(cvcDO),isExcludeNestedGroups,listener);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Collects the stored OBJECT_GUID values of the configuration's inputs of the given class,
	 * then loads their details: groups from ADSMGroupGeneralDetails by GUID, others from
	 * ADSMMailBoxObjects by DN, both also matched against domainDN. Returns a list of column maps.
	 */
	public ArrayList getInputDetails(DataObject cvcDO,String domainDN,String objectClass){
		ArrayList inputsList = new ArrayList();
		try{
			Iterator it = cvcDO.getRows("CVCInputSelectionData",new Criteria(Column.getColumn("CVCInputSelectionData", "OBJECT_CLASS"), objectClass, 0));

			while(it.hasNext()){
				Row r = (Row)it.next();
				inputsList.add(r.get("OBJECT_GUID"));
			}

			if(objectClass.equals("group")) {
				Criteria crit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails","OBJECT_GUID"),inputsList.toArray(),8);
				crit = crit.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails","DISTINGUISHED_NAME"),domainDN,11));
				DataObject dataObj = CommonUtil.getPersistence().get("ADSMGroupGeneralDetails", crit);
				inputsList = CommonUtil.getList(dataObj, new String[] {"DOMAIN_NAME","GROUP_NAME","OBJECT_CLASS","OBJECT_GUID","DISTINGUISHED_NAME","UNIQUE_ID"}, "ADSMGroupGeneralDetails");
			} else {
				Criteria crit = new Criteria(Column.getColumn("ADSMMailBoxObjects","DISTINGUISHED_NAME"),inputsList.toArray(),8);
				crit = crit.and(new Criteria(Column.getColumn("ADSMMailBoxObjects","DISTINGUISHED_NAME"),domainDN,11));
				DataObject dataObj = CommonUtil.getPersistence().get("ADSMMailBoxObjects", crit);
				inputsList = CommonUtil.getList(dataObj, new String[] {"DOMAIN_NAME", "OBJECT_CLASS", "NAME", "DISTINGUISHED_NAME", "OBJECT_GUID"}, "ADSMMailBoxObjects");
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return inputsList;
	}

	/**
	 * Management-report hooks that this listener does not use; both modifyAction overloads do
	 * nothing.
	 */
	public void modifyAction(Long mgmtReportId, Long reportId,Long generationID, AdmpInput admpInput){
	}

	/**
	 * This listener provides no table column map.
	 */
	public Hashtable getTableColumnHash(){
		return null;
	}
	@Override
	public void setStatusController(StatusUpdater statusController) {
		this.statusController = statusController;
	  }

	@Override
	public void modifyAction(Integer mgmtReportId, Integer reportId, Long generationID, AdmpInput admpInput, String domainName, Long loginID, String hostId, AdventNetResourceBundle rb) {
	}

	@Override
	public ArrayList getObjectIds()
	{
		return null;
	}

	/**
	 * This start overload does nothing; runs begin through start(DataObject, StatusUpdater).
	 */
	@Override
	public void start(ReportFilterConfig reportFilterConfig, String domainName,String distinguishedName, StatusUpdater status) {
	}
	@Override
	public void setErrorMessageKeys(String error){
		this.errorMessageKeys = error;
	};

	@Override
	public String getErrorMessageKeys(){
		return this.errorMessageKeys;
	};

	@Override
	public void setAuthObject(ADMPAuthObject authObject) {
		this.authObject = authObject;
  	}
    
    /**
     * Updates the image and count of one DC entry under one domain in the status JSON. A null
     * image or count leaves that field unchanged, a missing domain or DC entry is printed and
     * ignored, and nothing happens without a status controller. addRow passes the tenant id as
     * both names.
     */
    public void updateMultiDCStatus(String domainName,String dcName,String imageName,Integer count){
        if(statusController!=null)
        {
        JSONObject multiDCDetails = statusController.getMultiDCDetails();
        try{
            JSONObject domainNameVsDCProps = multiDCDetails.getJSONObject(domainName);
            JSONObject dcProperies = domainNameVsDCProps.getJSONObject(dcName);
            if(imageName!=null)
            {
                dcProperies.put("image", imageName);
            }
            if(count != null){
                dcProperies.put("count", count.intValue());
            }
        }catch(JSONException jsonEx){
            jsonEx.printStackTrace();
        }catch(Exception ex){
            ex.printStackTrace();
        }
        }
    }
    
    @Override
    public void setDomainName(String domainName){
        this.domainName = domainName;
    }
    
    /**
     * Collects per-DC attributes for one object type: registers a multi-DC result processor for
     * the type's base table, starts a load-balanced sync under a random registration id, blocks
     * until it finishes, posts and releases the registration, then merges the DC data and updates
     * sync status.
     */
    protected void runMultiDCSync(String domainName,Integer objId){
        String baseTableName = "ADSMUserGeneralDetails";
        if(objId.equals(ADSyncConstants.COMPUTER_CLASS_ID)){
            baseTableName = "ADSMComputerGeneralDetails";
        }
        ArrayList<String> multiDCAttributes = new ArrayList<String>();
        // Users take the logon times and bad-password counters; computers take the logon times and
        // pwdLastSet.
        if(baseTableName.equals("ADSMUserGeneralDetails")){
            multiDCAttributes.add("unique_id");
            multiDCAttributes.add("lastLogon");
            multiDCAttributes.add("lastLogonTimestamp");
            multiDCAttributes.add("badPasswordTime");
            multiDCAttributes.add("logonCount");
            multiDCAttributes.add("badPwdCount");
        }
        else{
            multiDCAttributes.add("unique_id");
            multiDCAttributes.add("lastLogon");
            multiDCAttributes.add("lastLogonTimestamp");
            multiDCAttributes.add("pwdLastSet");
        }
        ADSyncMultiDCResultProcessor resultObject = null;
        ArrayList reportTypes = ReportsUtil.getReportTypes(baseTableName);
        Long multiDCResultId = ResultDataHandler.getInstance().getMultiDCSyncProcessor().registerForUpdate("");

        ArrayList<Properties> domainListProp1 = new ArrayList<Properties>();
        try{
            Properties domainProp = ADHandler.getDomainDetails(domainName,loginId);
            domainListProp1.add(domainProp);

            ArrayList objIds = new ArrayList();
            objIds.add(objId);

            resultObject = new ADSyncMultiDCResultProcessor(domainListProp1,multiDCAttributes,objIds,multiDCResultId,reportTypes,baseTableName);

            ResultDataHandler.getInstance().getMultiDCSyncProcessor().addResultProcessor(multiDCResultId, resultObject);
        }catch(Exception e){
            e.printStackTrace();
        }
        Hashtable otherPropertiesHash = new Hashtable();
        otherPropertiesHash.put("RESULT_REGISTER_ID", multiDCResultId);

        ArrayList<Properties> domainListProp = new ArrayList<Properties>();

        try{
            Properties domainProp = ADHandler.getDomainDetails(domainName,loginId);
            domainListProp.add(domainProp);
            if(domainListProp != null && !domainListProp.isEmpty()) {
				Random random = new Random();
				// The random id ties the sync request to the later processDCData call.
				multiSyncRegId = random.nextLong();
				multiSyncObject = ADSyncLoadBalancer.getInstance().synchronizeData(multiDCAttributes,null, domainListProp, reportTypes, loginId, Boolean.TRUE,otherPropertiesHash, 3, multiSyncRegId);
			}
            
        }catch(Exception e){
            e.printStackTrace();
        }
        // Blocks until the sync's view completes; returns at once if no sync object was created.
        isMultiDCSyncCompleted(multiSyncObject);
        ResultDataHandler.getInstance().getMultiDCSyncProcessor().postNativeData(multiDCResultId);
        ResultDataHandler.getInstance().getMultiDCSyncProcessor().deRegister(multiDCResultId);
        try {
            if (multiSyncObject != null) {
			 resultObject.processDCData(multiSyncObject, multiSyncRegId);
			 ADSyncLoadBalancer.getInstance().updateMultiDCStatus(multiSyncObject);
		    }
		}
		catch(Exception e){
		 e.printStackTrace();
		}
	}
    
    /**
     * Waits in 100 ms steps until isViewSyncCompleted is set; a null object returns immediately.
     */
    public void isMultiDCSyncCompleted (ADSyncStatusObject multiSyncObject) {
    
		while(multiSyncObject != null && !multiSyncObject.isViewSyncCompleted) {
			try {
			Thread.sleep(100);
			}
			catch(Exception e){
			e.printStackTrace();
			}
		}
	}
    /**
     * Task execution by domain and login does nothing in this listener.
     */
    @Override
	public void executeTask(String domainName, Long loginId){
        
    }
   /**
    * Applies delegation only to report 40; other reports accept every row. When no action OU map
    * exists, an object other than type id 2, the id addRow uses for member-via groups, is accepted
    * outright. Type id 2 goes through the group include and exclude lists, and any exception
    * denies the row.
    */
   protected boolean isAuthorisedObject(Properties prop, Integer reportId){
		try {
			if (!(reportId.intValue() == 40)){
				return true;
			}
			ArrayList DNList = (ArrayList)prop.get("distinguishedName");
			String objectDN = (String)DNList.get(0);
			boolean isOUAuth= false;
			Integer objectId = DBStringTransformerUtil.getObjectId(prop);
			if(!((ouAndExcludeMapForAction == null || ouAndExcludeMapForAction.isEmpty()) && !objectId.equals(2))){
				if(objectId.equals(2)){	
					// Under OU delegation with a non-zero action id, groups use the action-scoped
					// check that also takes the OU map and the append-groups setting.
					if(isOUDelegation && actionId!= null && actionId != 0L){
						isOUAuth = HelpdeskUtil.isAuthorizedGroup(includeGroupOUList, excludeGroupOUList, ouAndExcludeMapForAction, loginId, objectDN, isAppendGroup);
				}else{
					// Outside action scope a group passes unless it is excluded, and an explicit
					// include overrides an exclusion.
					if(!HelpdeskUtil.isExcludedGroup(objectDN, excludeGroupOUList)|| HelpdeskUtil.isAuthorizedGroup(objectDN, includeGroupOUList)){
						isOUAuth =true;
					}
				 }
				}else{
					// Other objects must fall within the delegated OU map.
					isOUAuth=HelpdeskUtil.isAuthorizedObject(objectDN, ouAndExcludeMapForAction,false);
				}
				return isOUAuth;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
    
}
