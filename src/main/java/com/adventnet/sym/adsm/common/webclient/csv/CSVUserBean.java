/*
 * Drives a bulk, CSV-based change to directory objects whose rows sit in staging tables grouped by
 * a creation batch id. init resets the bean's state and calls initListener, which creates the
 * listener by reflection and records the object kind through setObjectClass; getUserHandler maps
 * that kind to a handler singleton. initAttributeLists and updateResultAttributeList build a short
 * result column list from the full attribute list. updateColumns remaps imported columns to other
 * attributes and moves stored values between base columns, multi-value tables and custom-attribute
 * rows. modifyUser must run after init, because it uses the listener that init stores, and it
 * passes the rows chosen by getUserOperationCriteria to that listener.
 */
package com.adventnet.sym.adsm.common.webclient.csv;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ComputerUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ContactUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.GroupUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.OUUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.UserAttributeHandler;
import com.adventnet.sym.adsm.common.webclient.usermanagement.UserBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Methods share state through the inherited set and get keys, chiefly attributeList,
 * resultAttributeList, keyLdapName, objectClass, userCreationID and domainName, rather than
 * through fields.
 */
public class CSVUserBean extends UserBean {

	Logger out=Logger.getLogger("ADMangLogger");
	/**
	 * Staging table with one row per imported object, keyed by USER_INDEX and grouped by
	 * USER_CREATION_ID; every batch query below starts from it.
	 */
	public static String USER_ATTRIBUTE_TABLE ="ADSMAUNamingAttributes";
	/**
	 * Holds custom attribute values as name/value rows per USER_INDEX, apart from the base table's
	 * columns.
	 */
	public static String USER_CUSTOM_ATTRIB_TABLE = "ADSMAUCustomAttributes";

	/**
	 * Picks as keyLdapName the first name in CommonUtil.KEY_LDAP_NAMES, in that array's order,
	 * that appears in attributeList; if none appears, any earlier keyLdapName is left unchanged.
	 */
	public void initAttributeLists(){
		ArrayList<Hashtable> attributeList = (ArrayList<Hashtable>)get("attributeList");

		String keyLdapName = null;
		for(String ldapName : CommonUtil.KEY_LDAP_NAMES) {
			for(Hashtable hash: attributeList) {
				String str = (String)hash.get("ATTRIB_LDAP_NAME");
				if(str.equalsIgnoreCase(ldapName)) {
					keyLdapName = str;
					break;
				}
			}
			if(keyLdapName!=null) {
				break;
			}
		}
		if(keyLdapName!=null){
			set("keyLdapName", keyLdapName);
		}
		// Second pass walks attributeList in its own order and takes entries whose LDAP name is a
		// key name, stopping at four.
		ArrayList resultAttributeList = new ArrayList();
		ArrayList resultLdapNameList = new ArrayList();
		for(Hashtable hash: attributeList){
			String str = (String)hash.get("ATTRIB_LDAP_NAME");
			for(String ldapName : CommonUtil.KEY_LDAP_NAMES) {
				if(str.equalsIgnoreCase(ldapName)) {
					resultAttributeList.add(hash);
					resultLdapNameList.add(str);
					if(resultAttributeList.size()==4) {
						break;
					}
				}
			}
			if(resultAttributeList.size()==4) {
				break;
			}
		}
		// Fills the remaining slots with non-key entries in list order. Example: six attributes
		// with one key name in third place give the key entry first, then entries one, two and
		// four, because the third entry is skipped through resultLdapNameList.
		if(resultAttributeList.size()<4) {
			Iterator iterator = attributeList.iterator();
			while(iterator.hasNext()) {
				Hashtable hash = (Hashtable) iterator.next();
				String str = (String)hash.get("ATTRIB_LDAP_NAME");
				if(!resultLdapNameList.contains(str)) {
					resultAttributeList.add(hash);
				}
				if(resultAttributeList.size() == 4) {
					break;
				}
			}
		}
		// Two synthetic single-value columns (RELATIONAL_TYPE 0) always follow the chosen
		// attributes, so the result list holds at most six entries; the second entry's display
		// name is a resource key, not literal text.
		Hashtable creationStatusAttribute = new Hashtable();
		creationStatusAttribute.put("RELATIONAL_TYPE",new Integer(0));
		creationStatusAttribute.put("ATTRIB_COLUMN_NAME","CREATION_STATUS");
		creationStatusAttribute.put("ATTRIB_LDAP_NAME","Creation Status");
		creationStatusAttribute.put("ATTRIB_DISP_NAME","Creation Status");
		resultAttributeList.add(creationStatusAttribute);

		Hashtable creationMessageAttribute = new Hashtable();
		creationMessageAttribute.put("RELATIONAL_TYPE",new Integer(0));
		creationMessageAttribute.put("ATTRIB_COLUMN_NAME","CREATION_MESSAGE");
		creationMessageAttribute.put("ATTRIB_LDAP_NAME","Status");
		creationMessageAttribute.put("ATTRIB_DISP_NAME","admp.mgmt.common.text.status");
		resultAttributeList.add(creationMessageAttribute);

		set("resultAttributeList",resultAttributeList);
	}
	
	/**
	 * Rebuilds the result list from the current one instead of from attributeList: key-name
	 * entries are kept, up to four, and the free slots are filled from validSelected in the given
	 * order.
	 */
	public void updateResultAttributeList(String[] validSelected){
		ArrayList<Hashtable> attributeList = (ArrayList<Hashtable>)get("resultAttributeList");
		ArrayList resultAttributeList = new ArrayList();
		ArrayList resultLdapNameList = new ArrayList();
		for(Hashtable hash: attributeList){
			String str = (String)hash.get("ATTRIB_LDAP_NAME");
			for(String ldapName : CommonUtil.KEY_LDAP_NAMES) {
				if(str.equalsIgnoreCase(ldapName)) {
					resultAttributeList.add(hash);
					resultLdapNameList.add(str);
					if(resultAttributeList.size()==4) {
						break;
					}
				}
			}
			if(resultAttributeList.size()==4) {
				break;
			}
		}
		if(resultAttributeList.size()<4) {
			for(String attribute : validSelected) {
				// An empty hashtable from the handler marks an unknown name, which is skipped;
				// each added name goes into resultLdapNameList, so a duplicate in validSelected is
				// added only once.
				Hashtable hash = getUserHandler().getAttributeDetails("ATTRIB_LDAP_NAME", attribute);
				if(hash.size()!=0) {
					String str = (String)hash.get("ATTRIB_LDAP_NAME");
					if(!resultLdapNameList.contains(str)) {
						resultAttributeList.add(hash);
						resultLdapNameList.add(str);
					}
					if(resultAttributeList.size() == 4) {
						break;
					}
				}		
			}
		}
		// The two status columns are created again and appended after the chosen attributes, as in
		// initAttributeLists.
		Hashtable creationStatusAttribute = new Hashtable();
		creationStatusAttribute.put("RELATIONAL_TYPE",new Integer(0));
		creationStatusAttribute.put("ATTRIB_COLUMN_NAME","CREATION_STATUS");
		creationStatusAttribute.put("ATTRIB_LDAP_NAME","Creation Status");
		creationStatusAttribute.put("ATTRIB_DISP_NAME","Creation Status");
		resultAttributeList.add(creationStatusAttribute);

		Hashtable creationMessageAttribute = new Hashtable();
		creationMessageAttribute.put("RELATIONAL_TYPE",new Integer(0));
		creationMessageAttribute.put("ATTRIB_COLUMN_NAME","CREATION_MESSAGE");
		creationMessageAttribute.put("ATTRIB_LDAP_NAME","Status");
		creationMessageAttribute.put("ATTRIB_DISP_NAME","admp.mgmt.common.text.status");
		resultAttributeList.add(creationMessageAttribute);

		set("resultAttributeList",resultAttributeList);
	}

	/**
	 * Null or unmatched objectClass values, including CSVUserListener, fall back to
	 * AddUserHandler. Because setObjectClass stores CSVContactListener for any class name it does
	 * not recognise, such a listener ends up with ContactUserHandler, not AddUserHandler.
	 */
	public AddUserHandler getUserHandler() {
		AddUserHandler handler;
		String objectClass = (String) get("objectClass");
		if(objectClass != null && objectClass.equalsIgnoreCase("CSVContactListener")) {
			handler = ContactUserHandler.getInstance();
		}else if(objectClass != null && objectClass.equalsIgnoreCase("CSVGroupListener")) {
			handler = GroupUserHandler.getInstance();
		}else if(objectClass != null && objectClass.equalsIgnoreCase("CSVComputerListener")) {
			handler = ComputerUserHandler.getInstance();
		}else if(objectClass != null && objectClass.equalsIgnoreCase("CSVOUListener")) {
			handler = OUUserHandler.getInstance();
		}else if(objectClass != null && objectClass.equalsIgnoreCase("CSVPermissionListener")) {
			handler = FileServerMgmtHandler.getInstance();
		}else {
			handler = AddUserHandler.getInstance();
		}
		return handler;
	}

	/**
	 * Resets the operation state, restores the saved page range and collects delegated groups
	 * before building the listener; any exception is printed and swallowed, so a failure part way
	 * through can leave the listener unset.
	 */
	public void init(HttpServletRequest request){
		try{
			set("operation","");
			set("attributeList", new ArrayList());
			set("resultAttributeList", new ArrayList());
			set("browse",null);
			set("userCreationID",new Long(-1));
			set("selectAllUsers","false");
			
			// Needs the session to hold ADMP_SESSION_LOGIN_ID and ADMP_AUTH_OBJECT; a missing auth
			// object throws here and ends init inside the catch.
			HttpSession session = request.getSession();
			Long loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			set("RANGE",NavigateRangeUtil.getDefaultRange("CSVModification",loginId));
			set("FROM_INDEX", new Long(1));
			set("PAGE_NUMBER", "1");
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			Hashtable domainVsIds = authObject.getDomainActionMap();
			Long[] ids = authObject.getActionArray();
			ArrayList domainList=authObject.getDomainList();
			// Concatenates the delegated groups of every domain in domainList order, keeping
			// duplicates across domains.
			ArrayList<String> groupList = new ArrayList<>();
			for(int i=0;i<domainList.size();i++){
				Properties domainProps = (Properties)domainList.get(i);
				groupList.addAll(HelpdeskUtil.getDelegatedGroupsWithOU(loginId,domainProps.getProperty("DOMAIN_NAME")));
			}
			initListener(loginId,ids,domainVsIds,groupList,request);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Without a reportId the listener class is CSVUserListener; with one, the class comes from the
	 * report's ADSMReports row, and its ACTION_ID, when present, is passed to the page as the
	 * actionId request attribute.
	 */
	public void initListener(Long loginId, Long[] ids, Hashtable domainVsIds, ArrayList groupList, HttpServletRequest request){
		try{
			CSVUserListener listener;
			Integer reportId = (Integer)get("reportId");
			String className = "com.adventnet.sym.adsm.common.webclient.csv.CSVUserListener";
			if(reportId != null) {
				DataObject obj = ReportHandler.getReportDetails(reportId);
				Row r = obj.getFirstRow("ADSMReports");
				className = (String)r.get("CLASS_NAME");
				if(r.get("ACTION_ID")!=null){
					request.setAttribute("actionId",(Long)r.get("ACTION_ID"));
				}
			}
			setObjectClass(className == null ? null : className.trim());
			// Class name is trimmed because the stored value may carry surrounding spaces, both
			// for setObjectClass and for loading the class.
			Class classToInvoke = Class.forName(className.trim());
			// getConstructor matches parameter types exactly, so the listener class needs a public
			// constructor whose declared types equal the runtime classes of these four arguments;
			// a subclass instance for domainVsIds or groupList would not match a constructor
			// declared with the base type.
			Class [] args = {loginId.getClass(),ids.getClass(),domainVsIds.getClass(),groupList.getClass()};
			Object [] objs = {loginId,ids,domainVsIds,groupList};
			Constructor ct = classToInvoke.getConstructor(args);
			listener = (CSVUserListener)ct.newInstance(objs);
			setListener(listener);
			Locale locale = request.getLocale();
			// Gives the listener the resource bundle for the request's locale.
			listener.rb = ResourceBundleMgr.getInstance().getBundle(locale);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Matches on the class-name suffix, so any package works. For example, a.b.CSVGroupListener
	 * becomes CSVGroupListener; null or any other name becomes CSVContactListener.
	 */
	public void setObjectClass(String className) {
		if(className != null && className.endsWith("CSVUserListener")) {
			set("objectClass","CSVUserListener");
		}else if(className != null && className.endsWith("CSVGroupListener")) {
			set("objectClass","CSVGroupListener");
		}else if(className != null && className.endsWith("CSVComputerListener")) {
			set("objectClass","CSVComputerListener");
		}else if(className != null && className.endsWith("CSVOUListener")) {
			set("objectClass","CSVOUListener");
		}else if(className != null && className.endsWith("CSVPermissionListener")) {
			set("objectClass","CSVPermissionListener");
		}else {
			set("objectClass","CSVContactListener");
		}
	}

	/**
	 * When selectAllUsers is "false", selectedSIDs are turned into a USER_INDEX criterion with
	 * comparator 8. Otherwise deSelectedSIDs are used with comparator 9, and an empty deselection
	 * returns null. Any exception, including a missing selectAllUsers key, also returns null.
	 */
	public Criteria getUserOperationCriteria(){
		Criteria crit=null;
		try{
			String tableName  = CSVUserBean.USER_ATTRIBUTE_TABLE;
			String selectAllUsers = (String)get("selectAllUsers");
			ArrayList deSelectedIndexes = (ArrayList)get("deSelectedSIDs");
			if(selectAllUsers.equals("false")){
				ArrayList userIndexList = (ArrayList)get("selectedSIDs");
				Long[] userIndexes = new Long[userIndexList.size()];
				for(int i=0;i<userIndexList.size();i++)
				{
					userIndexes[i] = (Long)userIndexList.get(i);
				}
				Column col = new Column(tableName,"USER_INDEX");
				crit = new Criteria(col,userIndexes,8);
			}else
			{
				if(deSelectedIndexes.size()>0){
					Long[] userIndexes = new Long[deSelectedIndexes.size()];
					for(int i=0;i<deSelectedIndexes.size();i++)
					{
						userIndexes[i] = (Long)deSelectedIndexes.get(i);
					}
					Column col = new Column(tableName,"USER_INDEX");
					crit = new Criteria(col,userIndexes,9);
				}

			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return crit;
	}

	/**
	 * Copies the current batch into a new one and switches userCreationID to it only at the end,
	 * so if a later step throws, the new batch already exists while the bean still points to the
	 * old batch.
	 */
	public void reCreateList(HttpServletRequest request){
		try{
			Long userCreationID = (Long)get("userCreationID");
			HttpSession session = request.getSession();
			String sessionID = session.getId();
			String domainName=(String)get("domainName");
			Properties p=HDTDomainHandler.getConfiguredValues(domainName,(Long) session.getAttribute("ADMP_SESSION_LOGIN_ID"));
			String defaultNamingContext=p.getProperty("DEFAULT_NAMING_CONTEXT");
			Long loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			ArrayList ouList=HelpdeskUtil.getOUList(domainName,loginId);
			// Uses the first OU from the user's OU list as the container; CN=Users under the
			// domain's default naming context is used only when that list is empty.
			String containerName="CN=Users,"+defaultNamingContext;
			if(ouList.size()>0){
				containerName=(String) ouList.get(0);
			}
			Long newUserCreationID = AddUserHandler.getInstance().addNewUserList(sessionID,domainName,containerName,null,loginId);
			Criteria c = null;
			// Without the listAll parameter, rows are filtered with comparator 1 on
			// CREATION_STATUS against "SUCCESS", null and the empty string, all joined with and.
			if(request.getParameter("listAll")==null){
				c = new Criteria(new Column(USER_ATTRIBUTE_TABLE,"CREATION_STATUS"),"SUCCESS",1);
				c = c.and(new Criteria(new Column(USER_ATTRIBUTE_TABLE,"CREATION_STATUS"),null,1));
				c = c.and(new Criteria(new Column(USER_ATTRIBUTE_TABLE,"CREATION_STATUS"),"",1));
			}
			Table baseTable = new Table(USER_ATTRIBUTE_TABLE);
			SelectQuery query = new SelectQueryImpl(baseTable);
			query.addSelectColumn(new Column(USER_ATTRIBUTE_TABLE,"*"));
			Column creationID = new Column(USER_ATTRIBUTE_TABLE,"USER_CREATION_ID");
			Criteria criteria = new Criteria(creationID,userCreationID,0);
			if(c!=null){
				criteria = criteria.and(c);
			}
			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			// dataObjects is parallel to UserMgmtUtil.multiValuAttribsTables: slot i holds rows of
			// table i, and getMultiTableIndex relies on that order.
			DataObject[] dataObjects = new DataObject[UserMgmtUtil.multiValuAttribsTables.length];
			for(int i=0;i<UserMgmtUtil.multiValuAttribsTables.length;i++){
				Table multiValueTable = new Table(UserMgmtUtil.multiValuAttribsTables[i]);
				SelectQuery multiValueQuery = new SelectQueryImpl(multiValueTable);
				multiValueQuery.addSelectColumn(new Column(UserMgmtUtil.multiValuAttribsTables[i],"*"));
				multiValueQuery.setCriteria(criteria);
				// Each multi-value table is joined to the base table on USER_INDEX so that the
				// base-table criterion can filter it too.
				multiValueQuery.addJoin(new Join(multiValueTable,baseTable,new String[]{"USER_INDEX"},new String[]{"USER_INDEX"},2));
				dataObjects[i] = CommonUtil.getPersistence().get(multiValueQuery);
			}


			DataObject customAttributeDO=null;
			Table customAttributeTable=new Table(USER_CUSTOM_ATTRIB_TABLE);
			SelectQuery customAttribQuery=new SelectQueryImpl(customAttributeTable);
			customAttribQuery.addSelectColumn(new Column(USER_CUSTOM_ATTRIB_TABLE,"*"));
			customAttribQuery.setCriteria(criteria);
			customAttribQuery.addJoin(new Join(customAttributeTable,baseTable,new String[]{"USER_INDEX"},new String[]{"USER_INDEX"},2));
			customAttributeDO=CommonUtil.getPersistence().get(customAttribQuery);
			HashMap pwdMap=null;
			if(userCreationID != null){

				// Password details sit in a per-batch table whose name ends in the batch id, for
				// example ADSMUserBUMDetails_42 for id 42; pwdMap stays null unless that table is
				// defined.
				String tempTable = "ADSMUserBUMDetails_"+String.valueOf(userCreationID);
				TableDefinition td = MetaDataUtil.getTableDefinitionByName(tempTable);
				if(td!=null){
					pwdMap = AddUserHandler.getInstance().getFromBulkUserLayoutTempTable(tempTable);
				}

			}
			UserMgmtUtil.updateNewDO(dataObject,dataObjects,customAttributeDO,newUserCreationID,pwdMap);
			set("userCreationID",newUserCreationID);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The COLUMN_MAP parameter is a JSON object from old column name to new column name.
	 * Authorization is checked first, then each row's current values are captured under the old
	 * attributes before anything is deleted or written, and attributeList is replaced only after
	 * persistence.
	 */
	public void updateColumns(HttpServletRequest request){
		try{
			ArrayList<Hashtable> attributeList = (ArrayList)get("attributeList");
			ArrayList<Hashtable> userDetailsList = new ArrayList<>();

			Long userCreationID = (Long)get("userCreationID");
			Hashtable<String,String> changedHash = new Hashtable<>();
			ArrayList toBeRemovedMultipleValues = new ArrayList();
			ArrayList<Hashtable> multipleToSingle = new ArrayList<>();
			ArrayList toBeRemovedCustomAttributes=new ArrayList();
			ArrayList newAttributeList = new ArrayList();
			String newVsOldColumnStr = request.getParameter("COLUMN_MAP");
			JSONObject newVsOldColumnMap = new JSONObject(newVsOldColumnStr);
			AddUserHandler handler = getUserHandler();
			List<String> unauthorizedLdap = new ArrayList<>();
			for(Hashtable oldHash : attributeList){
				String oldCol = (String)oldHash.get("ATTRIB_COLUMN_NAME");
				// Columns missing from the map, or mapped to themselves ignoring case, keep their
				// old description and move no data.
				String newCol = (String)newVsOldColumnMap.opt(oldCol);
				Hashtable newHash = oldHash;
				if(newCol != null && !newCol.equalsIgnoreCase(oldCol)){
					newHash = handler.getAttributeTableMap(new String[] {newCol}).get(0);
					String ldapName = (String)newHash.get("ATTRIB_LDAP_NAME");
					// The target attribute's MODIFY_ID serves as the action id for the
					// authorization check.
					long modifyId = (Long)newHash.get("MODIFY_ID");
					boolean isAuthorized = checkAuthorization(request,ldapName,modifyId,(String)get("domainName"));
					// Key LDAP attributes pass even when checkAuthorization refuses them; only
					// refused non-key attributes are collected.
					boolean isKeyLdap = Arrays.stream(CommonUtil.KEY_LDAP_NAMES).anyMatch(ldap -> ldap.equalsIgnoreCase(ldapName));
					if(!isAuthorized && !isKeyLdap) {
						unauthorizedLdap.add(ldapName);
						continue;
					}
					// RELATIONAL_TYPE 0 means a single value held in a base-table column (or a
					// custom-attribute row); 1 means values held as rows in the attribute's
					// AU_TABLE_NAME table.
					Integer srcRT = (Integer) oldHash.get("RELATIONAL_TYPE");
					Integer targetRT = (Integer) newHash.get("RELATIONAL_TYPE");
					// Custom attributes on either side are listed so that their old rows are
					// deleted and, for a target, rewritten as new custom rows.
					if(srcRT.equals(0) && handler.isCustomAttribute((Integer)oldHash.get("ATTRIB_ID"))){
						toBeRemovedCustomAttributes.add(oldCol);
					}
					if(targetRT.equals(0) && handler.isCustomAttribute((Integer)newHash.get("ATTRIB_ID"))){
						toBeRemovedCustomAttributes.add(newCol);
					}
					// changedHash maps column to fill to column to read; a value of "" blanks a
					// vacated column. Example with A to B and B to A: A's step stores B to A and A
					// to "", then B's step replaces that with A to B, so the two columns swap and
					// nothing is blanked.
					if(srcRT.equals(0) && targetRT.equals(0)){
						changedHash.put(newCol,oldCol);
						String s = changedHash.get(oldCol);
						if(s==null){
							changedHash.put(oldCol,"");
						}
					}else if(srcRT.equals(1) && targetRT.equals(0)){
						toBeRemovedMultipleValues.add(oldHash.get("AU_TABLE_NAME"));
						Hashtable h = new Hashtable();
						h.put("SRC_ATTRIB_ID",oldHash.get("ATTRIB_ID"));
						h.put("TARGET_ATTRIB_ID",newHash.get("ATTRIB_ID"));
						multipleToSingle.add(h);
					}else if(srcRT.equals(0) && targetRT.equals(1)){
						String s = changedHash.get(oldCol);
						if(s==null){
							changedHash.put(oldCol,"");
						}
						toBeRemovedMultipleValues.add(newHash.get("AU_TABLE_NAME"));
						Hashtable h = new Hashtable();
						h.put("SRC_ATTRIB_ID",oldHash.get("ATTRIB_ID"));
						h.put("TARGET_ATTRIB_ID",newHash.get("ATTRIB_ID"));
						multipleToSingle.add(h);
					}else if(srcRT.equals(1) && targetRT.equals(1)){
						toBeRemovedMultipleValues.add(newHash.get("AU_TABLE_NAME"));
						toBeRemovedMultipleValues.add(oldHash.get("AU_TABLE_NAME"));
						Hashtable h  = new Hashtable();
						h.put("SRC_ATTRIB_ID",oldHash.get("ATTRIB_ID"));
						h.put("TARGET_ATTRIB_ID",newHash.get("ATTRIB_ID"));
						multipleToSingle.add(h);
					}
				}
				newAttributeList.add(newHash);
			}
			// Any refused attribute aborts the whole remap before data is read or changed, and the
			// joined message is left in validationStatusMsg.
			if(!unauthorizedLdap.isEmpty()) {
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				StringJoiner sb = new StringJoiner(" ");
				sb.add(rb.getString("client.csv.CSVUserAction.the_following_attributes"));
				sb.add(String.join(", ", unauthorizedLdap));
				sb.add(rb.getString("client.csv.CSVUserAction.in_the_header_is_are_not_authorized_for_this_user"));
				request.setAttribute("validationStatusMsg", sb.toString());
				return; 
			}
			Column creationID = new Column(USER_ATTRIBUTE_TABLE,"USER_CREATION_ID");
			Criteria criteria = new Criteria(creationID,userCreationID,0);
			DataObject dataObject = CommonUtil.getPersistence().get(USER_ATTRIBUTE_TABLE,criteria);
			DataObject[] dataObjects = new DataObject[UserMgmtUtil.multiValuAttribsTables.length];
			for(int i=0;i<UserMgmtUtil.multiValuAttribsTables.length;i++){
				Column column = new Column(UserMgmtUtil.multiValuAttribsTables[i],"USER_CREATION_ID");
				Criteria columnCriteria = new Criteria(column,userCreationID,0);
				dataObjects[i] = CommonUtil.getPersistence().get(UserMgmtUtil.multiValuAttribsTables[i],columnCriteria);
			}

			Criteria caCrit=new Criteria(new Column(USER_CUSTOM_ATTRIB_TABLE, "USER_CREATION_ID"),userCreationID,0);
			DataObject customAttrDataObject=CommonUtil.getPersistence().get(USER_CUSTOM_ATTRIB_TABLE,caCrit);

			// Captures every row's values under the old attribute list. Single values are read
			// from the row or the custom-attribute rows and left out when null; multi values
			// become a list with ATTRIB_VALUE_COUNT. Later writes read this capture, so
			// overwriting a column cannot corrupt a swap.
			Iterator iterator = dataObject.getRows(USER_ATTRIBUTE_TABLE);
			while(iterator.hasNext()){
				Row row = (Row)iterator.next();
				Hashtable hashtable = new Hashtable();
				Long userIndex = (Long)row.get("USER_INDEX");
				hashtable.put("USER_INDEX",userIndex);
				ArrayList<Hashtable> detailsList = new ArrayList<>();
				for(Hashtable attribute : attributeList){
					Hashtable detail = (Hashtable) attribute.clone();
					Integer relationalType = (Integer)attribute.get("RELATIONAL_TYPE");
					if(relationalType.equals(1)){
						ArrayList<String> arrayList = AddUserHandler.getInstance().getMultiValues(dataObjects,userIndex,(String)attribute.get("ATTRIB_COLUMN_NAME"), null);
						detail.put("ATTRIB_VALUE",arrayList);
						detail.put("ATTRIB_VALUE_COUNT", new Long(arrayList.size()));
					}else{
						if(handler.isCustomAttribute((Integer)attribute.get("ATTRIB_ID"))){
							Criteria caIdxCrit=new Criteria(new Column(USER_CUSTOM_ATTRIB_TABLE,"USER_INDEX"),userIndex,0);
							caIdxCrit=caIdxCrit.and(new Criteria(new Column(USER_CUSTOM_ATTRIB_TABLE,"CUSTOM_ATTRIB_NAME"),(String)attribute.get("ATTRIB_COLUMN_NAME"),0));
							Row caRow=customAttrDataObject.getRow(USER_CUSTOM_ATTRIB_TABLE,caIdxCrit);
							if(caRow!=null){
								Object value = caRow.get("CUSTOM_ATTRIB_VALUE");
								if(value!=null){
									detail.put("ATTRIB_VALUE",value);
								}
							}
						}else{
							Object value = row.get((String)attribute.get("ATTRIB_COLUMN_NAME"));
							if(value!=null){
								detail.put("ATTRIB_VALUE",value);
							}
						}
					}
					detailsList.add(detail);
				}
				hashtable.put("USER_VALUES",detailsList);
				userDetailsList.add(hashtable);
			}


			// Deletions on multi-value tables are only staged in the in-memory data objects and
			// are saved by the update loop at the end; custom-attribute deletions are saved at
			// once.
			for(int j=0;j<toBeRemovedMultipleValues.size();j++){
				String tableName = (String)toBeRemovedMultipleValues.get(j);
				DataObject obj = dataObjects[getMultiTableIndex(tableName)];
				Criteria crit=new Criteria(new Column(tableName, "USER_CREATION_ID"),userCreationID,0);
				obj.deleteRows(tableName,crit);
			}
			if(toBeRemovedCustomAttributes.size()>0){
				Criteria crit=new Criteria(new Column(USER_CUSTOM_ATTRIB_TABLE, "USER_CREATION_ID"),userCreationID,0);
				crit=crit.and(new Criteria(new Column(USER_CUSTOM_ATTRIB_TABLE, "CUSTOM_ATTRIB_NAME"),toBeRemovedCustomAttributes.toArray(),8));
				customAttrDataObject.deleteRows(USER_CUSTOM_ATTRIB_TABLE,crit);
				CommonUtil.getPersistence().update(customAttrDataObject);
			}
			// The variable is reused as an empty container that collects the new custom-attribute
			// rows to be added after the base update.
			customAttrDataObject=CommonUtil.getPersistence().constructDataObject();
			for(Hashtable hash : userDetailsList){
				ArrayList<Hashtable> attributeValues = (ArrayList)hash.get("USER_VALUES");
				Long userIndex = (Long)hash.get("USER_INDEX");
				Criteria crit = new Criteria(new Column(USER_ATTRIBUTE_TABLE, "USER_INDEX"),userIndex,0);
				Row r = dataObject.getRow(USER_ATTRIBUTE_TABLE,crit);
				Enumeration e = changedHash.keys();
				while(e.hasMoreElements()){
					String newCol = (String)e.nextElement();
					String oldCol = changedHash.get(newCol);
					// Blanking skips custom targets, because their rows were deleted above and a
					// base column of that name is not written.
					if(oldCol.equalsIgnoreCase("")){
						if(!toBeRemovedCustomAttributes.contains(newCol)){
							r.set(newCol,"");
						}
					}else{
						for(Hashtable h : attributeValues){
							String s = (String)h.get("ATTRIB_COLUMN_NAME");
							if(s.equalsIgnoreCase(oldCol)){
								if(!toBeRemovedCustomAttributes.contains(newCol)){
									r.set(newCol,h.get("ATTRIB_VALUE"));
								}else{
									Row newCaRow=new Row(CSVUserBean.USER_CUSTOM_ATTRIB_TABLE);
									newCaRow.set("USER_CREATION_ID",userCreationID);
									newCaRow.set("USER_INDEX",userIndex);
									newCaRow.set("CUSTOM_ATTRIB_NAME",newCol);
									newCaRow.set("CUSTOM_ATTRIB_VALUE",h.get("ATTRIB_VALUE"));
									customAttrDataObject.addRow(newCaRow);
								}
							}
						}
					}
				}
				for(Hashtable h : multipleToSingle){
					Integer srcId = (Integer)h.get("SRC_ATTRIB_ID");
					Integer targetId = (Integer)h.get("TARGET_ATTRIB_ID");
					// Attribute details for both sides come from AddUserHandler's full attribute
					// list, whichever handler getUserHandler would pick.
					Hashtable srcAttribute = getAttributeDetails(srcId,AddUserHandler.getInstance().getAttributeList());
					Hashtable targetAttribute = getAttributeDetails(targetId,AddUserHandler.getInstance().getAttributeList());
					Integer srcRT = (Integer)srcAttribute.get("RELATIONAL_TYPE");
					Integer targetRT = (Integer)targetAttribute.get("RELATIONAL_TYPE");
					// Only the first value of a multi-valued source survives when moving into a
					// single column; an empty list leaves the column empty.
					if(srcRT.equals(1) && targetRT.equals(0)){
						String columnName = (String)srcAttribute.get("ATTRIB_COLUMN_NAME");
						String targetColumnName = (String)targetAttribute.get("ATTRIB_COLUMN_NAME");
						for(Hashtable h1 : attributeValues){
							String s = (String)h1.get("ATTRIB_COLUMN_NAME");
							if(s.equalsIgnoreCase(columnName)){
								ArrayList list = (ArrayList)h1.get("ATTRIB_VALUE");
								r.set(targetColumnName,list.isEmpty() ? null : list.get(0));
							}
						}
					}else if(srcRT.equals(0) && targetRT.equals(1)){
						String columnName = (String)srcAttribute.get("ATTRIB_COLUMN_NAME");
						String targetTableName = (String)targetAttribute.get("AU_TABLE_NAME");
						String targetColumnName = (String)targetAttribute.get("ATTRIB_COLUMN_NAME");
						DataObject obj = dataObjects[getMultiTableIndex(targetTableName)];
						Row row = new Row(targetTableName);
						row.set("USER_INDEX",userIndex);
						row.set("USER_CREATION_ID",userCreationID);
						for(Hashtable h1 : attributeValues){
							String s = (String)h1.get("ATTRIB_COLUMN_NAME");
							if(s.equalsIgnoreCase(columnName)){
								row.set(targetColumnName,h1.get("ATTRIB_VALUE"));
							}
						}
						obj.addRow(row);
					}else if(srcRT.equals(1) && targetRT.equals(1)){
						String columnName = (String)srcAttribute.get("ATTRIB_COLUMN_NAME");
						String targetTableName = (String)targetAttribute.get("AU_TABLE_NAME");
						String targetColumnName = (String)targetAttribute.get("ATTRIB_COLUMN_NAME");
						DataObject obj = dataObjects[getMultiTableIndex(targetTableName)];
						for(Hashtable h1 : attributeValues){
							String s = (String)h1.get("ATTRIB_COLUMN_NAME");
							if(s.equalsIgnoreCase(columnName)){
								ArrayList list = (ArrayList)h1.get("ATTRIB_VALUE");
								for(int i=0;i<list.size();i++){
									Row row = new Row(targetTableName);
									row.set("USER_INDEX",userIndex);
									row.set("USER_CREATION_ID",userCreationID);
									row.set(targetColumnName,list.get(i));
									obj.addRow(row);
								}
							}
						}
					}
				}

				// Only marks the row as changed in dataObject; everything is written by the update
				// that follows the loop.
				dataObject.updateRow(r);
			}
			// Saved in this order: base rows, then new custom rows (only when there are any), then
			// each multi-value table with its staged deletions and additions.
			CommonUtil.getPersistence().update(dataObject);
			if(!customAttrDataObject.isEmpty()){
				CommonUtil.getPersistence().add(customAttrDataObject);
			}
			for(int i=0;i<UserMgmtUtil.multiValuAttribsTables.length;i++){
				CommonUtil.getPersistence().update(dataObjects[i]);
			}

			set("attributeList",newAttributeList);
			initAttributeLists();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Linear search by ATTRIB_ID that returns the first match, or null when the id is absent.
	 */
	private Hashtable getAttributeDetails(Integer attId,ArrayList<Hashtable> attributeList){
		for(Hashtable hashtable : attributeList){
			if(attId.equals(hashtable.get("ATTRIB_ID"))){
				return hashtable;
			}
		}
		return null;
	}

	/**
	 * Finds a table's slot in multiValuAttribsTables ignoring case, which is also its slot in the
	 * parallel dataObjects arrays; returns -1 when not found.
	 */
	private int getMultiTableIndex(String tableName){
		for(int i=0;i<UserMgmtUtil.multiValuAttribsTables.length;i++){
			String tableNameCandidate = UserMgmtUtil.multiValuAttribsTables[i];
			if(tableNameCandidate.equalsIgnoreCase(tableName)){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Both detail lists use the same selection criterion: the one built from resultAttributeList
	 * goes to the page as userDetailsList, and the one built from the full attributeList goes to
	 * the listener together with the result columns.
	 */
	public void modifyUser(HttpServletRequest request){
		try{
			CSVUserListener listener = (CSVUserListener)getListener();
			Long userCreationID = (Long)get("userCreationID");
			Integer reportId = (Integer)get("reportId");
			Criteria crit = getUserOperationCriteria();
			ArrayList<Hashtable> attributeList = (ArrayList)get("resultAttributeList");
			ArrayList<Hashtable> userDetailsList = AddUserHandler.getInstance().getUserDetailsList((Long)get("userCreationID"),attributeList,-1,-1,crit,reportId);
			request.setAttribute("userDetailsList",userDetailsList);
			ArrayList<Hashtable> attributeList1 = (ArrayList)get("attributeList");
			ArrayList<Hashtable> userDetailsList1 = AddUserHandler.getInstance().getUserDetailsList((Long)get("userCreationID"),attributeList1,-1,-1,crit,reportId);
			listener.init(reportId,userCreationID,(String)get("domainName"),userDetailsList1,(String)get("keyLdapName"),attributeList);
			listener.modifyUser(request);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Every type runs the four common setters. Type "csv" then sets Exchange attributes and saves
	 * through UserAttributeHandler; any other type acts on mailEnabled values mailBox or mail, and
	 * other mailEnabled values add nothing.
	 */
	public void saveUserDetails(HttpServletRequest request, String type) throws Exception{

		setNamingAttributes(request);
		setSecurityAttributes(request);
		setPasswordAttributes(request);
		setTerminalAttributes(request);
		if(type.equals("csv")){
			setExchangeAttributes(request);
			UserAttributeHandler.addorUpdateUserAttributeDetails(this,request);
		}else{
			String mailEnabled = (String)get("mailEnabled");
			if(mailEnabled.equalsIgnoreCase("mailBox")){
				setExchangeAttributes(request);
				setEmailProxyAddresses(request,mailEnabled);
			}else if(mailEnabled.equalsIgnoreCase("mail")){
				setMailEnableAttributes(request);
				setEmailProxyAddresses(request,mailEnabled);
			}
		}
	}
	@Override
	public void setPasswordAttributes(HttpServletRequest request)throws Exception{
		String PASSWORD="";
		if(request.getParameter("enterPassword")!=null){
			PASSWORD = request.getParameter("enterPassword");
		}
		set("PASSWORD",PASSWORD);
	}

	@Override
	public ArrayList<String> getProtocolSettings(String owaccess,String pop,String imap,Integer version)
	{
		return super.getProtocolSettings(owaccess,pop,imap,version);
	}

	/**
	 * Key LDAP attributes are checked against the action id alone through ClientAuthorizationUtil;
	 * all other attributes are checked for the given domain through ClientUtil.
	 */
	public boolean checkAuthorization(HttpServletRequest request, String ldapName,Long actionId,String domainName){
		for(String keyLdapName: CommonUtil.KEY_LDAP_NAMES) {
			if(keyLdapName.equalsIgnoreCase(ldapName)) {
				if(!ClientAuthorizationUtil.isAuthorized(request, actionId)){
					return false;
				}
				return true;
			}
		}
		return ClientUtil.checkAuthorization(request, domainName, actionId.longValue());
	}

	/**
	 * Saves the current RANGE as this login's default for the CSVModification view; init reads it
	 * back.
	 */
	public void setRange(Long loginId){
		Integer range =(Integer)get("RANGE");
		NavigateRangeUtil.setDefaultRange("CSVModification", range,loginId);
	}
}
