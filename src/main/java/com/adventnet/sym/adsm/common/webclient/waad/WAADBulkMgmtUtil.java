/*
 * Supports Office 365 bulk management. It records a generation row for each run, looks up the
 * handler and action class configured for a report, and exports a run's per-user results as a
 * Jasper report in the requested format. The export reads either CSV-driven rows from
 * ADSMAUNamingAttributes or result rows for one generation id joined to the user tables. It turns
 * each row into a Hashtable keyed by attribute id plus MESSAGE, then fills and exports the
 * ModifyUser.xml layout. A separate helper builds the criteria that join O365Users to the AD
 * attribute mapped for a tenant's user objects. Failures are printed and swallowed, so callers get
 * default values rather than exceptions.
 */
package com.adventnet.sym.adsm.common.webclient.waad;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.RVColumnUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRFieldDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportExportUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportJRDataSource;
import com.adventnet.sym.adsm.common.webclient.transformers.Transformers;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers; the only state they share is the database, reached through CommonUtil
 * and RelationalAPI.
 */
public class WAADBulkMgmtUtil {
	/**
	 * Synchronized on the class, so concurrent callers insert their generation rows one at a time.
	 * Returns 0 when the insert or the read-back fails, so callers must treat 0 as meaning no
	 * generation was created.
	 */
	public static synchronized long getNewGenerationId(Integer reportId, Long loginId) {
		long generationId = 0;
		try {
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			Row r = new Row("ADSMObjectGenerationDetails");
			r.set("LOGIN_ID", loginId);
			r.set("REPORT_ID", reportId);
			r.set("CREATION_TIME", new Long(System.currentTimeMillis()));
			r.set("STATUS", Long.valueOf(1L));
			// The generation name is the current time in Date.toString form, and the description
			// starts empty.
			r.set("REPORT_GENERATION_NAME", new Date().toString());
			r.set("DESCRIPTION", "");
			dataObj.addRow(r);
			CommonUtil.getPersistence().add(dataObj);
			// Reads the id back from the same Row after add, relying on the persistence add to
			// have filled in the generated REPORT_GENERATION_ID.
			generationId = (Long) r.get("REPORT_GENERATION_ID");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return generationId;
	}
	
	/**
	 * Returns an empty JSONObject when no O365BulkMgmtOperations row matches or the lookup fails.
	 * Otherwise it holds REPORT_ID, SCRIPT_HANDLER and ACTION_CLASS, taken from the first matching
	 * row only.
	 */
	public static JSONObject getMgmtActionDetails(Integer reportId){
		JSONObject mgmtActionDetails=new JSONObject();
		DataObject dataObj;
		try {	
			Criteria crit = new Criteria(Column.getColumn("O365BulkMgmtOperations", "REPORT_ID"),reportId , 0);
			dataObj = CommonUtil.getPersistence().get("O365BulkMgmtOperations", crit);
			if(!dataObj.isEmpty()){
				Row r=dataObj.getFirstRow("O365BulkMgmtOperations");
				mgmtActionDetails.put("REPORT_ID", reportId);
				mgmtActionDetails.put("SCRIPT_HANDLER", (String)r.get("SCRIPT_HANDLER"));
				mgmtActionDetails.put("ACTION_CLASS", (String)r.get("ACTION_CLASS"));
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return mgmtActionDetails;
	}
	
	 /**
	  * Expects the request parameters generationId, reportId, reportType, reportName and
	  * customParams (as JSON), waadAccId outside the remote report, and ADMP_SESSION_LOGIN_ID in
	  * the session. A missing or non-numeric generationId or reportId throws inside the try, so
	  * nothing is exported and only a stack trace is printed. The DataSet and Connection are
	  * closed in finally, whichever branch opened them.
	  */
	 public static void exportO365MgmtResult(HttpServletRequest request, HttpServletResponse response){
		 Connection connection = null;
		 DataSet dataSet = null;
		 Properties attributeProperties =null;
		 try{
			 Locale locale=request.getLocale();
			 ArrayList<Properties> attributeListProps = new ArrayList<Properties>();
			 // Keys are the object ids of rows that need multi-valued attributes; values are
			 // per-attribute Hashtables that ReportHandler.getMultipleValues fills and
			 // ReportJRDataSource reads.
			 Hashtable multipleValuesSids = new Hashtable();
			 // Replaces the browser locale with the application's default locale for this request;
			 // both the resource bundle and the PDF fonts use it.
			 locale = I18NUtil.getDefaultLocale(request);
			 AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(locale);
			 Long loginId=(Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
			 long generationId = Long.parseLong(request.getParameter("generationId"));
			 Integer reportId=Integer.parseInt(request.getParameter("reportId"));
			 String reportType=request.getParameter("reportType");
			 ArrayList attributeIdList=new ArrayList();
			 ArrayList resultList=new ArrayList();
			 ArrayList selectColumnList = new ArrayList();
			 // Defaults to O365Users, with ADSMUserGeneralDetails as a second join table. The
			 // remote report switches the base to ADSMMailBoxObjects, and CSV mode later replaces
			 // it with ADSMAUNamingAttributes.
			 String baseTableName="O365Users";
			 String otherTableName="ADSMUserGeneralDetails";
			 if(reportId .equals(WAADBulkMgmtAction.O365_REMOTE_REPORT_ID)){
				 baseTableName="ADSMMailBoxObjects";
			 }
			JSONObject customParams = new JSONObject(request.getParameter("customParams"));
			// CSV mode reports rows of the uploaded sheet, chosen by userCreationID and the
			// selected user indexes, instead of the rows of a result table for generationId.
			if(customParams.getBoolean("isCsvMgmt")){
				baseTableName="ADSMAUNamingAttributes";
				JSONArray headerJsonArray=customParams.getJSONArray("headerJsonArray");
				Hashtable attributesdetails=null;
				ArrayList columns=new ArrayList();
				// USER_INDEX is selected first so each row can be matched to its password in the
				// temp table. It is not an attribute, so selectColumnList holds one more entry
				// than columns and attributeIdList.
				selectColumnList.add(Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX"));
				// Map each CSV header to its attribute definition
				for(int i=0;i<headerJsonArray.length();i++){
					String currentHeader=headerJsonArray.getString(i);
					attributesdetails=null;
					// The mapping depends on the report. A UserPrincipalName header on the
					// create-user report maps to a fixed id, and that report's other headers take
					// the generic path. The remote report maps five identity headers and skips all
					// others. Every other report maps six headers by fixed id and looks up any
					// other header by LDAP name; for example, a Department header goes to
					// AddUserHandler.getAttributeDetails under ATTRIB_LDAP_NAME.
					if(currentHeader.equalsIgnoreCase("UserPrincipalName") && reportId .equals(WAADBulkMgmtAction.O365_CRT_USER_REPORT_ID)){
						ArrayList<Hashtable> l= ReportAttributesUtil.getAttributeProps(new String[]{"1005"},"ATTRIB_ID", null);
						attributesdetails=l.get(0);
					}
					else if(reportId.equals(WAADBulkMgmtAction.O365_REMOTE_REPORT_ID ) ){
						if(currentHeader.equalsIgnoreCase("UserPrincipalName")){
							ArrayList<Hashtable> l= ReportAttributesUtil.getAttributeProps(new String[]{"4012"},"ATTRIB_ID", null);
							attributesdetails=l.get(0);						
						}
						else if(currentHeader.equalsIgnoreCase("ObjectId")){
							ArrayList<Hashtable> l= ReportAttributesUtil.getAttributeProps(new String[]{"4011"},"ATTRIB_ID", null);
							attributesdetails=l.get(0);								
						}
						else if(currentHeader.equalsIgnoreCase("objectGuid")){
							ArrayList<Hashtable> l= ReportAttributesUtil.getAttributeProps(new String[]{"4011"},"ATTRIB_ID", null);
							attributesdetails=l.get(0);								
						}
						else if(currentHeader.equalsIgnoreCase("samAccountName")){
							ArrayList<Hashtable> l= ReportAttributesUtil.getAttributeProps(new String[]{"4014"},"ATTRIB_ID", null);
							attributesdetails=l.get(0);								
						}
						else if(currentHeader.equalsIgnoreCase("distinguishedName")){
							ArrayList<Hashtable> l= ReportAttributesUtil.getAttributeProps(new String[]{"4013"},"ATTRIB_ID", null);
							attributesdetails=l.get(0);								
						}
					}
					else{
						
						if(currentHeader.equalsIgnoreCase("UserPrincipalName")){
							ArrayList<Hashtable> l= ReportAttributesUtil.getAttributeProps(new String[]{"17004"},"ATTRIB_ID", null);
							attributesdetails=l.get(0);						
						}
						else if(currentHeader.equalsIgnoreCase("ObjectId")){
							ArrayList<Hashtable> l= ReportAttributesUtil.getAttributeProps(new String[]{"17001"},"ATTRIB_ID", null);
							attributesdetails=l.get(0);								
						}
						else if(currentHeader.equalsIgnoreCase("objectGuid")){
							ArrayList<Hashtable> l= ReportAttributesUtil.getAttributeProps(new String[]{"1145"},"ATTRIB_ID", null);
							attributesdetails=l.get(0);								
						}
						else if(currentHeader.equalsIgnoreCase("samAccountName")){
							ArrayList<Hashtable> l= ReportAttributesUtil.getAttributeProps(new String[]{"1006"},"ATTRIB_ID", null);
							attributesdetails=l.get(0);								
						}
						else if(currentHeader.equalsIgnoreCase("distinguishedName")){
							ArrayList<Hashtable> l= ReportAttributesUtil.getAttributeProps(new String[]{"1004"},"ATTRIB_ID", null);
							attributesdetails=l.get(0);								
						}
						else if(currentHeader.equalsIgnoreCase("EmailAddress")){
							ArrayList<Hashtable> l= ReportAttributesUtil.getAttributeProps(new String[]{"18004"},"ATTRIB_ID", null);
							attributesdetails=l.get(0);								
						}
						else{
							attributesdetails=AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME", currentHeader);
						}
					}
					// Headers with no attribute are skipped. This keeps columns and
					// attributeIdList the same length and in header order, which the row loop
					// relies on when it pairs columns.get(i) with attributeIdList.get(i).
					if(attributesdetails!=null){
						columns.add(attributesdetails.get("ATTRIB_COLUMN_NAME"));
						selectColumnList.add(Column.getColumn("ADSMAUNamingAttributes", (String)attributesdetails.get("ATTRIB_COLUMN_NAME")));
						attributeIdList.add((Integer)attributesdetails.get("ATTRIB_ID"));
					}
				}
				// CREATION_MESSAGE is selected last; it feeds the MESSAGE entry, not an attribute
				// column.
				selectColumnList.add(Column.getColumn("ADSMAUNamingAttributes","CREATION_MESSAGE"));
				SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
				query.addSelectColumns(selectColumnList);
				Long userCreationID=customParams.getLong("userCreationID");
				
				Criteria userCreationCrit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_CREATION_ID"), userCreationID, 0);
				JSONArray selectedUsersList = customParams.getJSONArray("userIndexes");
				// StrUtil turns the JSON array of selected indexes into strings for the
				// multi-value criterion on USER_INDEX, which uses comparator code 8.
				String[] userIndexes=StrUtil.getStringArray(selectedUsersList);
				Criteria userIndexesCrit=new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX"), userIndexes, 8);
				
				// Both message conditions use comparator code 1 and are ANDed with the creation id
				// and index filters, so rows are limited by their message as well as by selection.
				Criteria msgCrit = new Criteria(Column.getColumn("ADSMAUNamingAttributes","CREATION_MESSAGE"), null,1);
				msgCrit = msgCrit.and(new Criteria(Column.getColumn("ADSMAUNamingAttributes","CREATION_MESSAGE"), "", 1));
				
				Criteria crit=userCreationCrit.and(userIndexesCrit);
				crit=crit.and(msgCrit);
				query.setCriteria(crit);

				// Ascending USER_INDEX keeps the export in sheet order.
				query.addSortColumn(new SortColumn("ADSMAUNamingAttributes", "USER_INDEX", true));
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(query, connection);
				HashMap pwdMap=null;
				// Passwords of the bulk operation are kept in a per-operation temp table, if it exists
				String tempTable="ADSMUserBUMDetails_"+String.valueOf(userCreationID);
				TableDefinition td=  MetaDataUtil.getTableDefinitionByName(tempTable);
				if(td!=null){
					pwdMap = AddUserHandler.getInstance().getFromBulkUserLayoutTempTable(tempTable);
				}
				// For each row the password cell takes the first that applies: the mask when
				// passwords are hidden; the temp-table value for this USER_INDEX, or "-", when the
				// temp table exists; the stored column value; or "-". Other columns are copied as
				// stored.
				while (dataSet.next()) {
					Hashtable resultTable = new Hashtable();
					Long userIdx=(Long)dataSet.getValue("USER_INDEX");
					for(int i=0;i<attributeIdList.size();i++){
						String colName=(String)columns.get(i);
						if(colName.equalsIgnoreCase("PASSWORD")){
							if(PasswordUtil.getHidePasswordValue()) {
								resultTable.put(attributeIdList.get(i), CommonUtil.getMaskValue());
							}
							else if(pwdMap!=null && userIdx!=null){
								String pwdVal=(String)pwdMap.get(userIdx);
								if(pwdVal!=null){
									resultTable.put(attributeIdList.get(i), pwdVal);
								}
								else{
									resultTable.put(attributeIdList.get(i), "-");
								}
							}
							else if(dataSet.getValue(colName)!=null){
								resultTable.put(attributeIdList.get(i), dataSet.getValue(colName));
							}
							else {
								resultTable.put(attributeIdList.get(i), "-");
							}
						}
						else{
							Object obj=dataSet.getValue(colName);
							resultTable.put(attributeIdList.get(i), obj);	
						}
					}
					// The stored message is rewritten before lookup. The click-to-view Exchange
					// Online text is replaced by its plain form and the troubleshoot link text is
					// removed; the result is then used as a key into the resource bundle.
					String message=(String)dataSet.getValue("CREATION_MESSAGE");
					if(message!=null && message.contains(rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view"))) {
						message=message.replace(rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view"), rb.getString("admp.mgmt.o365.exchange_online_later"));
					}
					if(message!=null && message.contains(rb.getString("admp.mgmt.o365.create_user_troubleshoot_link"))) {
						message=message.replace(rb.getString("admp.mgmt.o365.create_user_troubleshoot_link"), "");
					}
					if(message!=null){
						resultTable.put("MESSAGE", rb.getString(message));
					}
					resultList.add(resultTable);
				}
			}
			else{
				// Outside CSV mode the rows come from a result table for generationId:
				// WAADCreateUserResult for the create-user and remote reports, and
				// ADSMModifyUserResult otherwise.
				String joinTableName=new String();
				SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
                if(reportId .equals(WAADBulkMgmtAction.O365_CRT_USER_REPORT_ID)){
                	joinTableName="WAADCreateUserResult";
                	// The query built above is replaced, so for the create-user report the result
                	// table is the root and O365Users and ADSMUserGeneralDetails are joined to it
                	// on OBJECT_ID and OBJECT_GUID.
                	query = new SelectQueryImpl(Table.getTable(joinTableName));
    				Join join = new Join(joinTableName, baseTableName, new String[]{"OBJECT_ID"},new String[]{"OBJECT_ID"},1);
    				query.addJoin(join);
    				join = new Join(joinTableName, otherTableName, new String[] { "OBJECT_GUID" },new String[] { "OBJECT_GUID" }, 1);
    				query.addJoin(join);
				}
                else if(reportId .equals(WAADBulkMgmtAction.O365_REMOTE_REPORT_ID)){
                	joinTableName="WAADCreateUserResult";
                	query = new SelectQueryImpl(Table.getTable(joinTableName));
    				Join join = new Join(joinTableName, baseTableName, new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},1);
    				query.addJoin(join);
                }
                else{
                	joinTableName="ADSMModifyUserResult";
    				// Here O365Users stays the root, and its OBJECT_ID is joined to the result
    				// table's OBJECT_GUID; the join type code differs from the two branches above.
    				Join join = new Join(baseTableName, joinTableName, new String[] { "OBJECT_ID" }, new String[] { "OBJECT_GUID" }, 2);
    				query.addJoin(join);
				}
				boolean relationalTypePresent=false;
				// The report's view columns decide what is selected. Attributes with
				// RELATIONAL_TYPE 1 are not selected as columns; they only flag that multi-valued
				// lookups are needed.
				attributeListProps =ReportAttributeHandler.getInstance().getViewColumn(reportId);
				boolean exchOnlineAttribPresent=false;
				for(int i=0;i<attributeListProps.size();i++){
					attributeProperties =attributeListProps.get(i);
					Integer relationalType=(Integer)attributeProperties.get("RELATIONAL_TYPE");
					if(relationalType.equals(new Integer(1))){
						relationalTypePresent=true;
					}
					else{
						String table=attributeProperties.getProperty("TABLE_NAME");
						if(table.equalsIgnoreCase("O365UserExchangeDetails"))
							exchOnlineAttribPresent=true;
						Column column=new Column(table,attributeProperties.getProperty("ATTRIB_COLUMN_NAME"));
						selectColumnList.add(column);
					}
				}
				Column objIdColumn=new Column();
				// The id columns differ by report. Create-user selects both the result GUID and
				// the user OBJECT_ID, remote selects only the result GUID, and the others select
				// the user OBJECT_ID unless the view columns already include it.
				if(reportId .equals(WAADBulkMgmtAction.O365_CRT_USER_REPORT_ID)){
					objIdColumn = Column.getColumn(joinTableName, "OBJECT_GUID");
					selectColumnList.add(objIdColumn);
					objIdColumn = Column.getColumn(baseTableName, "OBJECT_ID");
					selectColumnList.add(objIdColumn);
				}
				else if(reportId .equals(WAADBulkMgmtAction.O365_REMOTE_REPORT_ID)){
					objIdColumn = Column.getColumn(joinTableName, "OBJECT_GUID");
					selectColumnList.add(objIdColumn);
				}
				else{
					objIdColumn = Column.getColumn(baseTableName, "OBJECT_ID");
					if(!selectColumnList.contains(objIdColumn))
						selectColumnList.add(objIdColumn);
				}
				selectColumnList.add(Column.getColumn(joinTableName, "MESSAGE"));
				query.addSelectColumns(selectColumnList);
				// The sort key follows the base table: LOGON_NAME of ADSMMailBoxObjects for the
				// remote report, USER_PRINCIPAL_NAME of O365Users otherwise.
				if(reportId .equals(WAADBulkMgmtAction.O365_REMOTE_REPORT_ID)){
					query.addSortColumn(new SortColumn(baseTableName, "LOGON_NAME", true));
				}
				else{
					query.addSortColumn(new SortColumn(baseTableName, "USER_PRINCIPAL_NAME", true));
				}
				// Only the result-table rows of this generation are exported.
				Criteria criteria = new Criteria(Column.getColumn(joinTableName, "REPORT_GENERATION_ID"),generationId, 0);
				query.setCriteria(criteria);
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
			    connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(query, connection);
				while (dataSet.next()) {
					Hashtable resultTable = new Hashtable();
					// Each single-valued attribute with a non-null value is rendered through the
					// transformer class named in its properties. The transformer is created by
					// reflection for every cell, with TRIM_SIZE passed in the column details. A
					// null value leaves the attribute out of the row. A password becomes the mask
					// when passwords are hidden and is otherwise rendered like any other column.
					for (int i = 0; i < attributeListProps.size(); i++) {
						attributeProperties = attributeListProps.get(i);
						Integer relationalType= (Integer)attributeProperties.get("RELATIONAL_TYPE");
						if(!relationalType.equals(new Integer(1)))
						{
							String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
				            Integer attributeId = (Integer)attributeProperties.get("ATTRIB_ID");
				            String transformerClassName = (String)attributeProperties.get("TRANSFORMER_CLASS");
							if(dataSet.getValue(columnName) != null) {
								if(columnName.equalsIgnoreCase("PASSWORD")){
									if(PasswordUtil.getHidePasswordValue()) {
										resultTable.put(attributeId, CommonUtil.getMaskValue());
									}
									else{
										Transformers uiTransformer = (Transformers) Class.forName(transformerClassName.trim()).newInstance();
										HashMap colDetails = new HashMap();
										colDetails.put("TRIM_SIZE", attributeProperties.get("TRIM_SIZE"));
			                            Object columnValue = uiTransformer.renderCell(rb,columnName, dataSet.getValue(columnName), colDetails,new HashMap(),true);
			                            resultTable.put(attributeId, columnValue);
									}
								}
								else{
									Transformers uiTransformer = (Transformers) Class.forName(transformerClassName.trim()).newInstance();
									HashMap colDetails = new HashMap();
									colDetails.put("TRIM_SIZE", attributeProperties.get("TRIM_SIZE"));
		                            Object columnValue = uiTransformer.renderCell(rb,columnName, dataSet.getValue(columnName), colDetails,new HashMap(),true);
		                            resultTable.put(attributeId, columnValue);
								}
							}
						}
					}
					String objId=new String();
					ArrayList sids=new ArrayList();
					// OBJECT_ID is preferred, with a fallback to OBJECT_GUID for the remote report
					// or when OBJECT_ID is null; for example, a create-user row with a null
					// OBJECT_ID is keyed by its OBJECT_GUID.
					if(!reportId.equals(WAADBulkMgmtAction.O365_REMOTE_REPORT_ID) && dataSet.getValue("OBJECT_ID")!=null){
						objId=(String)dataSet.getValue("OBJECT_ID");
					}
					else{
						objId=(String)dataSet.getValue("OBJECT_GUID");
					}
					// An empty Hashtable is registered for each object only when some view column
					// is multi-valued, giving getMultipleValues an entry to fill.
					if(relationalTypePresent && objId!=null){
						multipleValuesSids.put(objId,new Hashtable());
					}
					if(objId!=null){
						// The chosen id is stored under OBJECT_GUID, whichever column it came
						// from.
						resultTable.put("OBJECT_GUID",objId);
					}
					// Unlike CSV mode, only the Exchange Online text is rewritten here before the
					// message is looked up as a resource key.
					String message=(String)dataSet.getValue("MESSAGE");
					if(message!=null && message.contains(rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view"))) {
						message=message.replace(rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view"), rb.getString("admp.mgmt.o365.exchange_online_later"));
					}
					if(message!=null){
						resultTable.put("MESSAGE",rb.getString(message));
					}
					resultList.add(resultTable);
				}
			}

			ArrayList attributeList;
			// CSV mode uses the attributes matched from the headers, and the other mode uses the
			// view columns. In CSV mode with no header matched, both lists are empty and the
			// report has only the status column.
			if(attributeIdList.isEmpty()) {
				attributeList=attributeListProps;
			}
			else {
				attributeList=ReportAttributeHandler.getInstance().getAttributeProps(attributeIdList);
			}
			// Extra status column holding the operation result message
			Properties props=new Properties();
			props.put("ATTRIB_COLUMN_NAME", "STATUS");
			props.put("ATTRIB_DISP_NAME",rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.status"));
			props.put("ATTRIB_LDAP_NAME", "status");
			// The status column gets its own id, a display name from the bundle and relational
			// type 0.
			props.put("ATTRIB_ID",new Integer(100000));
			props.put("RELATIONAL_TYPE",new Integer(0));
			attributeList.add(props);
			
			// Multi-valued values are fetched for each object id registered above, then passed
			// through their transformers. In CSV mode no id is registered, so
			// getCustomizedMultipleValues has nothing to iterate.
			ReportHandler.getMultipleValues(attributeList,multipleValuesSids,"OBJECT_ID");
			getCustomizedMultipleValues(multipleValuesSids, reportId,rb);
			// The ModifyUser.xml layout is read from the jasperreports/jrxml folder under the web
			// application root. reportFileName is then reused as the export name, ADMPReport.
			String basepath = request.getSession().getServletContext().getRealPath("/");
			String reportFileName = basepath + "jasperreports" + File.separator + "jrxml" + File.separator + "ModifyUser.xml";
			String reportName = request.getParameter("reportName");
			Map inputParams = new HashMap();
			inputParams.put("loginId",loginId);
			// The header shows the AD domain from customParams for the remote report, and
			// otherwise shows the waadAccId parameter as the account.
			if(reportId.equals(WAADBulkMgmtAction.O365_REMOTE_REPORT_ID ) ){
				inputParams.put("domainTxt", rb.getString("admp.common.attrib_disp_name.dn_domain_name"));
				inputParams.put("domain", customParams.getString("adDomain"));
			}
			else {
				inputParams.put("domainTxt", rb.getString("admp.common.text.account"));
				inputParams.put("domain", request.getParameter("waadAccId"));
			}
			inputParams.put("actionTxt", rb.getString("admp.deleg.hdt_deleg.cre_hdt.text_action"));
			inputParams.put("modifyType",rb.getString(reportName));
			inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
			inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
			JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);            
            JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType,jasperDesign,locale,loginId);
			reportFileName = "ADMPReport";
			ReportJRDataSource dataSource = new ReportJRDataSource(resultList,multipleValuesSids,reportType);
			JRFieldDesignUtil.alignBands(reportType,jasperDesign, inputParams);
			JRDesignBand headerBand = (JRDesignBand)jasperDesign.getColumnHeader(); 
			JRDesignBand detailBand = (JRDesignBand)jasperDesign.getDetail();
			JRDesignBand titleBand = (JRDesignBand)jasperDesign.getTitle();
			// The title band is fixed at 150 before column widths are computed from the attribute
			// list and row values, and before the header and detail bands are filled.
			titleBand.setHeight(150);
			Hashtable columnWidths = JRDesignUtil.calculateWidth(attributeList,resultList,multipleValuesSids,reportType,request,rb);
			JRDesignUtil.fillBand(columnWidths,jasperDesign, headerBand, detailBand, attributeList, reportType, null,0,rb,loginId,locale);

			// The design is compiled on every export because its bands are built per request from
			// the attribute list.
			JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
			JasperPrint print = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
			// The sheet name used in spreadsheet exports comes from the localized report name.
			print.setName(JRFieldDesignUtil.getXlsxSheetName(rb.getString(reportName)));
			ReportExportUtil.exportReport(reportType, request, response, print, reportFileName,loginId);	
		}
		catch(Exception ex){
			ex.printStackTrace();
		} 
		finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}
	 /**
	  * Runs renderCell for each multi-valued attribute of each object in multipleValueSids,
	  * passing that attribute's value list and the OBJECT_ID in inputValues. The columns come from
	  * RVColumnUtil.getViewColumnList with 1 as its first argument, not from the caller's
	  * attribute list, and the renderCell result is not stored. Any error stops the whole pass and
	  * is only printed.
	  */
	 private static void getCustomizedMultipleValues(Hashtable multipleValueSids, Integer reportId,AdventNetResourceBundle rb) {
			try{
				HashMap attributeProperties ;
				ArrayList attributeList = RVColumnUtil.getViewColumnList(new Long(1),reportId);
				
				Enumeration e = multipleValueSids.keys();
				while(e.hasMoreElements()) {
					HashMap inputValues = new HashMap();
					Object objectId = e.nextElement();
					inputValues.put("OBJECT_ID",objectId);
					Hashtable attributeIds = (Hashtable)multipleValueSids.get(objectId);
					if(attributeIds!=null){
						for (int index = 0; index < attributeList.size(); index++) {
							attributeProperties = (HashMap)attributeList.get(index);
							String columnName = (String)attributeProperties.get("ATTRIB_COLUMN_NAME");
							Integer attributeId = (Integer)attributeProperties.get("ATTRIB_ID");
							Integer relationalType = (Integer)attributeProperties.get("RELATIONAL_TYPE");
							String transformerClassName = (String)attributeProperties.get("TRANSFORMER_CLASS");
							if(relationalType.equals(1)){
								ArrayList mulitpleValueList =(ArrayList)attributeIds.get(attributeId); 
								Transformers uiTransformer = (Transformers) Class.forName(transformerClassName.trim()).newInstance();
								uiTransformer.renderCell(rb,columnName, mulitpleValueList, attributeProperties ,inputValues,true);
							}
						}
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Returns a Hashtable for joining O365Users to the AD user table whose attribute is mapped
		 * for tenant waadaccid. It holds joinCrit, plus splCaseJoinCrit and joinTableName when
		 * they apply. Callers must check which keys exist; after an exception the table may be
		 * empty.
		 */
		public static Hashtable getDirSyncJoinCrit(String waadaccid){
			Hashtable retHashtable=new Hashtable();
			try{
				SelectQuery q=new SelectQueryImpl(Table.getTable("WAADADMapping"));
				q.addSelectColumn(Column.getColumn("WAADADMapping", "WAAD_DOMAIN_ID"));
				q.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
				q.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"));
				q.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
				// The tenant is matched through ADSMWAADDomainConfiguration, and the mapped
				// attribute's table and column come from ADSMAttributeDetails. If several mappings
				// match, only the first row is used.
				q.addJoin(new Join("WAADADMapping", "ADSMWAADDomainConfiguration",new String[]{"WAAD_DOMAIN_ID"}, new String[]{"WAAD_DOMAIN_ID"},2));
				q.addJoin(new Join("WAADADMapping", "ADSMAttributeDetails",new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"},2)); 
				Criteria attrCrit = new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_TENANT_ID"), waadaccid,0);
				attrCrit = attrCrit.and(new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "IAMAPP_ID"), new Integer(3), 0));
				attrCrit = attrCrit.and(new Criteria(Column.getColumn("WAADADMapping", "AD_OBJECT_CLASS_NAME"), "user",0));
				q.setCriteria(attrCrit);
				DataObject joinAttrDataObj=CommonUtil.getPersistence().get(q);
				// Both names stay empty strings when no mapping exists, and joinTableName is then
				// left out of the result.
				String joinColumnName=new String();
				String joinTableName=new String();
				if(!joinAttrDataObj.isEmpty()){
					Row r=joinAttrDataObj.getFirstRow("ADSMAttributeDetails");
					joinTableName=(String)r.get("TABLE_NAME");
					joinColumnName=(String)r.get("ATTRIB_COLUMN_NAME");
				}
				Criteria splCaseJoinCrit=null;
				// IMMUTABLE_ID is compared with the mapped AD column. Two more conditions with
				// comparator code 1 are ANDed in: IMMUTABLE_ID against null and IS_DELETED against
				// true.
				Criteria joinCrit = new Criteria(Column.getColumn("O365Users", "IMMUTABLE_ID"),Column.getColumn(joinTableName, joinColumnName),0);
				joinCrit = joinCrit.and(new Criteria(Column.getColumn("O365Users", "IMMUTABLE_ID"), null,1));
				joinCrit = joinCrit.and(new Criteria(Column.getColumn("O365Users", "IS_DELETED"), new Boolean(true),1));
				// When the mapped attribute lives in ADSMUserGeneralDetails, the deletion
				// condition on that table goes into joinCrit directly. Otherwise it goes into
				// splCaseJoinCrit together with an OBJECT_GUID link from the mapped table to
				// ADSMUserGeneralDetails, so callers need both criteria.
				if(joinTableName.equalsIgnoreCase("ADSMUserGeneralDetails")){
					joinCrit = joinCrit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), new Integer(1),
							0));
				}
				else{
					splCaseJoinCrit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), new Integer(1),
							0);
					splCaseJoinCrit = splCaseJoinCrit.and(new Criteria(Column.getColumn(joinTableName, "OBJECT_GUID"), Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"),
							0));
				}
				if(joinCrit!=null){
					retHashtable.put("joinCrit", joinCrit);
				}
				if(splCaseJoinCrit!=null){
					retHashtable.put("splCaseJoinCrit", splCaseJoinCrit);
				}
				if(joinTableName.length()>0){
					retHashtable.put("joinTableName", joinTableName);
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			return retHashtable;
		}
}
