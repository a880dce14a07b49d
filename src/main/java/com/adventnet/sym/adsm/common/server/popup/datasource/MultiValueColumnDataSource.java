/*
 * Fills a popup table with the values of one multi-valued attribute of a single directory object,
 * one row per value. fillTableDataModel first calls init, which stores the request and looks up
 * its popup data model. It then checks that the requested table and column are registered in
 * ADSMAttributeDetails with relational type 1. Plain columns are read from one table through
 * getCount and getMultipleValues. Membership, member-of and direct-report columns go through
 * getMulitpleValues, which builds linked-attribute queries per object type, adds rows to the list
 * it is given and returns the total count. Both criteria helpers read the stored request and popup
 * data model, so init must run before them.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFAccessCertificationHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MultiValueColumnDataSource implements FillDataModel {


    private static Logger logger = Logger.getLogger(MultiValueColumnDataSource.class.getName());
    /**
     * Set by init from the request and used only to fetch pdmObject.
     */
    private Long pdmId = 1L;
    /**
     * Popup data model set by init; it supplies the module name, the menu item list checked for
     * SEARCH and the single-or-multiple flag, so it must be set before either criteria helper
     * runs.
     */
    private PopupDataModel pdmObject = null;
    /**
     * Request stored by init; both getCriteria overloads read the search text from here rather
     * than from a parameter.
     */
    private PopupReqParams popupReqParams = null;

    /**
     * Caches the request and resolves the popup data model through the singleton's popup selection
     * for this popup id and login id; fillTableDataModel calls it before anything else.
     */
    public void init(PopupReqParams popupReqParams) {
        this.popupReqParams = popupReqParams;
        pdmId = popupReqParams.getPDMId();
        pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
    }

    /**
     * Builds the rows, total count and column list for one object's attribute values. The first
     * column of the module's view supplies the key under which every row stores its value and the
     * header shown for it.
     */
    @Override
	public void fillTableDataModel(PopupReqParams popupReqParams,DataModel idataModel) {

        PopupTableDataModel popupTableModel = (PopupTableDataModel) idataModel;
        init(popupReqParams);
        try {
            // The view is looked up for the admin login, not the requesting login, so the column
            // layout is the same whoever opens the popup.
            Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
            ArrayList columnList = ColumnConfiguration.getViewColumnList(cvId);
            // This map is the same object held in columnList, so the DISPLAY_NAME written into it
            // below shows up in the list handed to the model.
            HashMap columnDetails = (HashMap) columnList.get(0);
            String displayName = (String) columnDetails.get("COLUMN_NAME");
            String searchTxt = popupReqParams.getSearchTxt();
            if(!searchTxt.equals("")) {
                searchTxt = "*" + searchTxt + "*";
            } else {
            	searchTxt="*";
            }
            JSONObject inputParamsMap =  popupReqParams.getInputParamsMap();
            String tableName = (String) inputParamsMap.get("tableName");
            String columnName = (String)inputParamsMap.get("columnName");
            String idColName = (String)inputParamsMap.get("idColName");

            String attributeTable = "ADSMAttributeDetails";
            // Only pairs registered with relational type 1 are served; the lookup uses the names
            // as sent, before the remapping below.
            Criteria popupCriteria = new Criteria(Column.getColumn(attributeTable, "TABLE_NAME"),tableName, QueryConstants.EQUAL);
            popupCriteria = popupCriteria.and(new Criteria(Column.getColumn(attributeTable, "ATTRIB_COLUMN_NAME"),columnName, QueryConstants.EQUAL));
            popupCriteria = popupCriteria.and(new Criteria(Column.getColumn(attributeTable, "RELATIONAL_TYPE"),Integer.valueOf(1), QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get(attributeTable,popupCriteria);

            // An unregistered table and column pair leaves the model untouched: no columns, rows
            // or count are set.
            if(dataObject.isEmpty()) {
                logger.log(Level.INFO,"Given tableName: "+tableName+ " columnName: "+columnName);
                return;
            }
            // O365AdminRoles rows are matched by MEMBER_OBJECT_ID instead of the id column sent.
            if (tableName.equalsIgnoreCase("O365AdminRoles")){
            	idColName = "MEMBER_OBJECT_ID";
            }
            // RECOVERY_PASSWORDS is served from the BitLocker details table, one RECOVERY_PASSWORD
            // per row keyed by COMPUTER_UNIQUE_ID; the renamed column is what the
            // RECOVERY_PASSWORD header override later matches.
            if(columnName.equalsIgnoreCase("RECOVERY_PASSWORDS")){
            	tableName = "ADSMBitlockerGeneralDetails";
            	columnName = "RECOVERY_PASSWORD";
            	idColName = "COMPUTER_UNIQUE_ID";
            }
            // reportId is optional; when absent it stays null and both the 40 and 431 checks below
            // fail.
            Integer reportId = null;
            if(inputParamsMap.has("reportId")) {
            	reportId = inputParamsMap.getInt("reportId");
            }
            String objectGuid = "";
            Long objectId = 0L;
            // SERVICE_NAME rows are keyed by a number, so objectGuid must then hold an Integer,
            // which is widened to long while objectGuid stays empty. For every other column it
            // must be a String.
            if (!columnName.equalsIgnoreCase("SERVICE_NAME")) {
					objectGuid = (String)inputParamsMap.get("objectGuid");
			} else {
				objectId = (long)(int)(Integer) inputParamsMap.get("objectGuid");
			}

            // Report 40 matches rows by internal unique id: the GUID is resolved through
            // ObjectUVHCache and compared with UNIQUE_ID.
            if (reportId != null && (reportId == 40)) {
            	objectGuid = (String) inputParamsMap.get("objectGuid");
            	objectGuid = ObjectUVHCache.getInstance().getUniqueId(objectGuid).toString();
            	idColName = "UNIQUE_ID";
            }
            // Built for both paths, but the linked path below does not use it and filters by
            // objectGuid itself.
            Criteria criteria = getCriteria(columnName, tableName, idColName,objectGuid, objectId);
            int count = 0;
            ArrayList tableData = new ArrayList();
            // Report 431, or any column outside this list, is read straight from tableName with
            // one COUNT query and one paged select. The listed columns are link-based and go
            // through getMulitpleValues, which fills tableData in place and returns the total.
            if (((reportId != null && (reportId == 431))) || (!Arrays.asList("MEMBERS", "MEMBER_OF", "GROUP_MEMBER_OBJECTGUID", "GROUP_MEMBEROF_OBJECTGUID", "GROUP_OBJECT_GUID",
            			"COMPUTERS_GROUP_GUID", "CONTACTS_GROUP_GUID","MEMBEROF_LOCATION", "DISPLAY_MEMBERS", "DIRECT_REPORTS", "SAM_ACCOUNT_NAME_OF_MEMBERS", "M365_MEMBER_OF", "MEMBEROF_DN").contains(columnName))) {
            	count = getCount(tableName, criteria);
                tableData = getMultipleValues(tableName, columnName,criteria,popupReqParams.getStartingIndex(),popupReqParams.getRange(), displayName);
            } else {
				count = getMulitpleValues(tableName, columnName, objectGuid, popupReqParams.getStartingIndex(),
						popupReqParams.getRange(), displayName, tableData);
			}
            
            // Three columns get a fixed resource key as header instead of the view's DISPLAY_NAME;
            // the key is written back into the shared column map.
            String colDispName  = (String) columnDetails.get("DISPLAY_NAME");
            if( columnName != null && columnName.equalsIgnoreCase("GROUP_MEMBER_OBJECTGUID") ){
            	colDispName = "admp.common.attrib_disp_name.grps_member_guid";
            }else if(columnName != null && columnName.equalsIgnoreCase("RECOVERY_PASSWORD") ){
            	colDispName = "admp.common.attrib_disp_name.recov_pass";
            }else if(columnName != null && columnName.equalsIgnoreCase("SAM_ACCOUNT_NAME_OF_MEMBERS") ){
                colDispName = "admp.reports.group_reports.customized_column_values.sam_account_name_of_members";
           }
            columnDetails.put("DISPLAY_NAME",colDispName);
            
            // The count is the total of matching values, not the size of this page, so the popup
            // can page with the starting index and range.
            popupTableModel.setColumnList(columnList);
            popupTableModel.setTableViewData(tableData);
            popupTableModel.setTotalResultCount(count);
            popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
    } catch (Exception e) {
            e.printStackTrace();
        }

     }

    /**
     * This source offers no tree view; the call does nothing.
     */
    @Override
	public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {

    }

    /**
     * This source offers no add-remove view; the call does nothing.
     */
    @Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
    }

    /**
     * Matches rows whose idColName equals the object's key: the Long objectId for SERVICE_NAME,
     * the string id otherwise. When the popup offers SEARCH and the text is non-empty, the value
     * column must also contain it. Backslashes are doubled first, then escapeDBWildChars runs,
     * then asterisks wrap the text, so ann becomes *ann*.
     */
    private Criteria getCriteria(String column, String tableName, String idColName, String id, Long objectId) {
        Criteria crit = null;
        try {
        	if (!column.equalsIgnoreCase("SERVICE_NAME")) {
				crit = new Criteria(Column.getColumn(tableName, idColName), id, QueryConstants.EQUAL);
			} else {
				crit = new Criteria(Column.getColumn(tableName, idColName), objectId, QueryConstants.EQUAL);
			}

            if (pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)) {
                Criteria columnSearchCriteria = null;
                String searchText = popupReqParams.getSearchTxt();
                if (searchText != null && !searchText.equals("")) {
                    searchText = searchText.replaceAll("\\\\", "\\\\\\\\");
                    searchText = DBUtil.escapeDBWildChars(searchText);
                    searchText = "*" + searchText + "*";
                    crit = crit.and(new Criteria(Column.getColumn(tableName, column), searchText, QueryConstants.LIKE));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return crit;
    }

    /**
     * Counts rows of tableName with a COUNT(*) select; a null criteria counts every row. The long
     * from DBUtil is narrowed to int, and any error yields 0.
     */
    private Integer getCount(String tableName, Criteria criteria) {
        int rowCount = 0;
        try {
            Table table = Table.getTable(tableName);
            SelectQueryImpl sq = new SelectQueryImpl(table);
            Column col = Column.getColumn(null, "*").count();
            sq.addSelectColumn(col);
            if(criteria != null) {
                sq.setCriteria(criteria);
            }
            rowCount = (int)DBUtil.getCount(sq);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowCount;
    }
    
    /**
     * Turns the given query into a COUNT(*) over the same joins and criteria by dropping every
     * select column and adding the count. It changes the query it receives, so callers pass a
     * clone taken after the criteria is set but before value and sort columns are added.
     */
    private Integer getCount(SelectQuery sq) {
    	 int count = 0;
         try {
        	 
        	 // The size is read once because each removal shifts the rest down; removing index 0
        	 // that many times empties the list, e.g. three columns take three removals.
        	 int size = sq.getSelectColumns().size();
             for(int i=0;i<size;i++) {
            	 sq.removeSelectColumn(0);
             }
            
             Column col = Column.getColumn(null, "*").count();
             sq.addSelectColumn(col);
             count = (int)DBUtil.getCount(sq);
         }
         catch( Exception e )
         {	
        	 e.printStackTrace();
         }
         return count;
    }

    
    /**
     * Search filter for one column of a linked-attribute query, or null when the popup has no
     * SEARCH item or the text is empty; callers and it onto their criteria only when non-null. For
     * DN columns the pattern gets a CN= prefix, so bob becomes CN=*bob* and matches only values
     * starting with CN= that contain bob.
     */
    public Criteria getCriteria(String tableName, String column, boolean isDNCol) {
        Criteria crit = null;
        if (pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)) {
            String searchText = popupReqParams.getSearchTxt();
            if (searchText != null && !searchText.equals("")) {
                searchText = searchText.replaceAll("\\\\", "\\\\\\\\");
                searchText = DBUtil.escapeDBWildChars(searchText);
                searchText = "*" + searchText + "*";
                if(isDNCol) {
                	searchText = "CN="+searchText;
                }
                crit = new Criteria(Column.getColumn(tableName, column), searchText, QueryConstants.LIKE);
            }
        }
        return crit;
    }

    /**
     * Resolves the object, runs the query set that belongs to columnName and turns each VALUE into
     * a row keyed by displayName. Returns the total over every sub-query, while only the requested
     * page of rows is added to tableData. A column matching none of the three groups runs no
     * query, adds no rows and returns 0.
     */
    public int getMulitpleValues(String tableName, String columnName, String uniqueId, int startIndex, int range,
            String displayName, ArrayList tableData) {

        int count = 0;
        int otherObjCount = 0;
        Connection conn = null;
        DataSet ds = null;
        // DN starts as the distinguished-name column but is reassigned to whichever column the
        // current sub-query reads; its last value also decides how rows are formatted below.
        String DN = "DISTINGUISHED_NAME";
        String VALUE = "VALUE";
        try {
            conn = RelationalAPI.getInstance().getConnection();
            boolean isDNCol = Boolean.FALSE;
            // A braced GUID becomes the object's numeric unique id by trying the user, group,
            // contact and computer caches in that order; the first hit wins. If none knows it,
            // toString throws and the catch returns 0 with no rows. Unbraced ids must already
            // parse as a Long.
            if (uniqueId.startsWith("{") && uniqueId.endsWith("}")) {
                Long uniq = ObjectUVHCache.getInstance().getUserUVH(uniqueId);
                if (uniq == null) {
                	uniq = ObjectUVHCache.getInstance().getGroupUVH(uniqueId);
                }
                if (uniq == null) {
                	uniq = ObjectUVHCache.getInstance().getContactUVH(uniqueId);
                }
                if (uniq == null) {
                	uniq = ObjectUVHCache.getInstance().getComputerUVH(uniqueId);
                }
                uniqueId = uniq.toString();
            }
            // Member-of columns: one value per group that this object belongs to.
            if (columnName.equalsIgnoreCase("MEMBER_OF") || columnName.equalsIgnoreCase("GROUP_MEMBEROF_OBJECTGUID") || 
            		columnName.equalsIgnoreCase("MEMBEROF_LOCATION") || columnName.equalsIgnoreCase("GROUP_OBJECT_GUID") || 
            		columnName.equalsIgnoreCase("COMPUTERS_GROUP_GUID") || columnName.equalsIgnoreCase("CONTACTS_GROUP_GUID") ||
            		columnName.equalsIgnoreCase("M365_MEMBER_OF") || columnName.equalsIgnoreCase("MEMBEROF_DN")) {
            	SelectQuery sq = null; 
            	// M365 membership comes from O365GroupMembers joined to O365Groups, and shows and
            	// searches the group DISPLAY_NAME.
            	if (columnName.equalsIgnoreCase("M365_MEMBER_OF")) {
            		ArrayList<String> uniqueIdList  = new ArrayList<String>();
            	    uniqueIdList.add(uniqueId);
            	    sq = WFAccessCertificationHandler.getM365MemberObjectIdValues(uniqueIdList,"O365GroupMembers", null);
            	    sq.addJoin(new Join("O365GroupMembers","O365Groups",new String[] {"GROUP_ID"}, new String[] {"GROUP_ID"}, Join.INNER_JOIN));
            	    String dbColName = "DISPLAY_NAME";
            	    Criteria crit = getCriteria("O365Groups", dbColName, isDNCol);
            	    Criteria sqCrit = sq.getCriteria();
                    if (crit != null) {
                        sqCrit = sqCrit.and(crit);
                    }
                    sq.setCriteria(sqCrit);
            	    // The count runs on a clone so the range and sort added afterwards do not
            	    // limit it.
            	    count = getCount((SelectQuery) sq.clone());
            	    sq.addSelectColumn(Column.getColumn("O365Groups",dbColName,VALUE));
         	        sq.addSortColumn(new SortColumn("O365Groups",dbColName,true));
            	} else {
            		// Directory membership uses this object's back links in
            		// ADSMLinkedAttrMemberDetails, joined from FRONTLINK_OBJECT_ID to the group's
            		// UNIQUE_ID.
            		sq = LinkedAttributesUtil.getBackLinkValues(Long.valueOf(uniqueId), "ADSMLinkedAttrMemberDetails", LinkedAttributesUtil.ALL_TYPES);
	                sq.addJoin(new Join("ADSMLinkedAttrMemberDetails", "ADSMGroupGeneralDetails", new String[] {
	                        "FRONTLINK_OBJECT_ID"}, new String[] {"UNIQUE_ID"}, Join.INNER_JOIN));
	                String dbColName = "GROUP_NAME";
	                // The shown column is the group name by default, the distinguished name for
	                // the location and DN columns, which also switches on DN search and
	                // formatting, and the object GUID for the GUID columns.
	                if (columnName.equalsIgnoreCase("MEMBEROF_LOCATION") || columnName.equalsIgnoreCase("MEMBEROF_DN")) {
	                    dbColName = DN;
	                    isDNCol = Boolean.TRUE;
	    			} else if (columnName.equalsIgnoreCase("GROUP_MEMBEROF_OBJECTGUID") || columnName.equalsIgnoreCase("GROUP_OBJECT_GUID")
	                		|| columnName.equalsIgnoreCase("COMPUTERS_GROUP_GUID") || columnName.equalsIgnoreCase("CONTACTS_GROUP_GUID")){
	    					dbColName = "OBJECT_GUID";
	    			} 
	                Criteria crit = getCriteria("ADSMGroupGeneralDetails", dbColName, isDNCol);
	                Criteria sqCrit = sq.getCriteria();
	                if (crit != null) {
	                    sqCrit = sqCrit.and(crit);
	                }
	                sq.setCriteria(sqCrit);
	                count = getCount((SelectQuery) sq.clone());
	                sq.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails",dbColName,VALUE));
	                sq.addSortColumn(new SortColumn("ADSMGroupGeneralDetails",dbColName,true));
            	}
                // A start index of -1 fetches every row without paging.
                if (startIndex != -1) {
                    sq.setRange(new Range(startIndex, range));
                }
                ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            }
            // Members columns: objects this group links forward to, read per object type and
            // merged by a union. The types are users, groups, computers and contacts, plus foreign
            // security principals unless SAM names are wanted.
            if (columnName.equalsIgnoreCase("MEMBERS") || columnName.equalsIgnoreCase("DISPLAY_MEMBERS") ||
            		columnName.equalsIgnoreCase("GROUP_MEMBER_OBJECTGUID") || columnName.equalsIgnoreCase("SAM_ACCOUNT_NAME_OF_MEMBERS")) {
            	boolean isNameCol = Boolean.FALSE;
            	boolean isSamAccName = Boolean.FALSE;
            	// GROUP_MEMBER_OBJECTGUID shows GUIDs, MEMBERS shows names,
            	// SAM_ACCOUNT_NAME_OF_MEMBERS shows logon names, and DISPLAY_MEMBERS keeps the
            	// distinguished name and marks it as a DN column.
            	if((columnName.equalsIgnoreCase("GROUP_MEMBER_OBJECTGUID"))){
            		DN = "OBJECT_GUID";
            	} else if (columnName.equalsIgnoreCase("MEMBERS")) {
                    isNameCol = Boolean.TRUE;
                    DN = "FULL_NAME";
                } else if (columnName.equalsIgnoreCase("SAM_ACCOUNT_NAME_OF_MEMBERS")) {
                	isSamAccName = Boolean.TRUE;
                	DN = "SAM_ACCOUNT_NAME";
                } else {
                    isDNCol = Boolean.TRUE;
                } 
            	
                SelectQuery userSQ = LinkedAttributesUtil.getForwardLinkValues(Long.valueOf(uniqueId), "ADSMLinkedAttrMemberDetails", new Integer[] {
                		LinkedAttributesUtil.USER_TYPE_ID
                });
                userSQ.addJoin(new Join("ADSMLinkedAttrMemberDetails", "ADSMUserGeneralDetails", new String[] {
                        "BACKLINK_OBJECT_ID"}, new String[] {"UNIQUE_ID"}, Join.INNER_JOIN));
                Criteria crit = getCriteria("ADSMUserGeneralDetails", DN, isDNCol);
                Criteria sqCrit = userSQ.getCriteria();
                if (crit != null) {
                    sqCrit = sqCrit.and(crit);
                }
                userSQ.setCriteria(sqCrit);
                // Each type's count is added to the total; e.g. 3 users, 2 groups and 1 contact
                // give 6 even when a page holds fewer rows.
                count = count + getCount((SelectQuery) userSQ.clone());
                // Every sub-query selects its value aliased as VALUE plus DOMAIN_NAME, so each
                // part of the union has the same two columns.
                userSQ.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", DN, VALUE));
                userSQ.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"));

                // For MEMBERS the name column differs per table: GROUP_NAME for groups,
                // COMPUTER_NAME for computers, FULL_NAME for contacts and the distinguished name
                // for foreign security principals.
                if (isNameCol) {
                    DN = "GROUP_NAME";
                }

                SelectQuery groupSQ = LinkedAttributesUtil.getForwardLinkValues(Long.valueOf(uniqueId), "ADSMLinkedAttrMemberDetails", new Integer[] {
                		LinkedAttributesUtil.GROUP_TYPE_ID
                });
                groupSQ.addJoin(new Join("ADSMLinkedAttrMemberDetails", "ADSMGroupGeneralDetails", new String[] {
                        "BACKLINK_OBJECT_ID"}, new String[] {"UNIQUE_ID"}, Join.INNER_JOIN));
                crit = getCriteria("ADSMGroupGeneralDetails", DN, isDNCol);
                sqCrit = groupSQ.getCriteria();
                if (crit != null) {
                    sqCrit = sqCrit.and(crit);
                }
                groupSQ.setCriteria(sqCrit);
                count = count + getCount((SelectQuery) groupSQ.clone());
                groupSQ.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", DN, VALUE));
                groupSQ.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"));

                if (isNameCol) {
                    DN = "COMPUTER_NAME";
                }

                SelectQuery computerSQ = LinkedAttributesUtil.getForwardLinkValues(Long.valueOf(uniqueId), "ADSMLinkedAttrMemberDetails", new Integer[] {
                		LinkedAttributesUtil.COMPUTER_TYPE_ID
                });
                computerSQ.addJoin(new Join("ADSMLinkedAttrMemberDetails", "ADSMComputerGeneralDetails", new String[] {
                        "BACKLINK_OBJECT_ID"}, new String[] {"UNIQUE_ID"}, Join.INNER_JOIN));
                crit = getCriteria("ADSMComputerGeneralDetails", DN, isDNCol);
                sqCrit = computerSQ.getCriteria();
                if (crit != null) {
                    sqCrit = sqCrit.and(crit);
                }
                computerSQ.setCriteria(sqCrit);
                count = count + getCount((SelectQuery) computerSQ.clone());
                computerSQ.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails", DN, VALUE));
                computerSQ.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails", "DOMAIN_NAME"));

                if (isNameCol) {
                    DN = "FULL_NAME";
                }

                SelectQuery contactSQ = LinkedAttributesUtil.getForwardLinkValues(Long.valueOf(uniqueId), "ADSMLinkedAttrMemberDetails", new Integer[] {
                		LinkedAttributesUtil.CONTACT_TYPE_ID
                });
                contactSQ.addJoin(new Join("ADSMLinkedAttrMemberDetails", "ADSMContactGeneralDetails", new String[] {
                        "BACKLINK_OBJECT_ID"}, new String[] {"UNIQUE_ID"}, Join.INNER_JOIN));
                // For SAM_ACCOUNT_NAME_OF_MEMBERS, contacts search and show FULL_NAME instead of
                // SAM_ACCOUNT_NAME.
                crit = getCriteria("ADSMContactGeneralDetails", isSamAccName ? "FULL_NAME" : DN, isDNCol);
                sqCrit = contactSQ.getCriteria();
                if (crit != null) {
                    sqCrit = sqCrit.and(crit);
                }
                contactSQ.setCriteria(sqCrit);
                count = count + getCount((SelectQuery) contactSQ.clone());
                if (isSamAccName) {
                	contactSQ.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails", "FULL_NAME", VALUE));
                } else {
                	contactSQ.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails", DN, VALUE));
                }
                
                contactSQ.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails", "DOMAIN_NAME"));

                SelectQuery otherObjectSQ = null;               
                // Foreign security principals are not listed when SAM account names are fetched
                
                if (DN != "SAM_ACCOUNT_NAME") {
	                if (isNameCol) {
	                	DN = "DISTINGUISHED_NAME";
	                }
	                otherObjectSQ = LinkedAttributesUtil.getForwardLinkValues(Long.valueOf(uniqueId), "ADSMLinkedAttrMemberDetails", new Integer[] {
	                		LinkedAttributesUtil.FOREIGN_SECURITY_PRINCIPALS_TYPE_ID
	                });
	                otherObjectSQ.addJoin(new Join("ADSMLinkedAttrMemberDetails", "ADSMOtherObjectGeneralDetails", new String[] {
	                        "BACKLINK_OBJECT_ID"}, new String[] {"UNIQUE_ID"}, Join.INNER_JOIN));
	                // Search on this table always takes the DN form, with the CN= prefix, whatever
	                // isDNCol holds.
	                crit = getCriteria("ADSMOtherObjectGeneralDetails", DN, true);
	                sqCrit = otherObjectSQ.getCriteria();
	                if (crit != null) {
	                    sqCrit = sqCrit.and(crit);
	                }
	                otherObjectSQ.setCriteria(sqCrit);
	                // Kept apart from the total because a non-zero value tells the row loop that
	                // some values may be distinguished names to shorten.
	                otherObjCount = getCount((SelectQuery) otherObjectSQ.clone());
	                count = count + otherObjCount;
	                otherObjectSQ.addSelectColumn(Column.getColumn("ADSMOtherObjectGeneralDetails", DN, VALUE));
	                otherObjectSQ.addSelectColumn(Column.getColumn("ADSMOtherObjectGeneralDetails", "DOMAIN_NAME"));
                }

                // Each sub-query is rendered to SQL and the generator joins them in one union
                // paged by startIndex and range, so paging spans all object types at once rather
                // than each part.
                ArrayList queryList = new ArrayList();
                queryList.add(RelationalAPI.getInstance().getSelectSQL(userSQ));
                queryList.add(RelationalAPI.getInstance().getSelectSQL(groupSQ));
                queryList.add(RelationalAPI.getInstance().getSelectSQL(computerSQ));
                queryList.add(RelationalAPI.getInstance().getSelectSQL(contactSQ));
                if (otherObjectSQ != null) {
                	queryList.add(RelationalAPI.getInstance().getSelectSQL(otherObjectSQ));
                }
                QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
                String queryString = queryGen.getUnionQuery(startIndex, range, VALUE, true, queryList);
                ds = RelationalAPI.getInstance().executeQuery(queryString, conn);

            }

            // Direct reports: users and contacts whose manager link points back at this object,
            // read by distinguished name and shown as names.
            if (columnName.equalsIgnoreCase("DIRECT_REPORTS")) {
                isDNCol = Boolean.TRUE;
                // DN still holds DISTINGUISHED_NAME here, because the members branch that
                // reassigns it never runs for this column.
                SelectQuery userSQ = LinkedAttributesUtil.getBackLinkValues(Long.valueOf(uniqueId), "ADSMLinkedAttrManagerDetails", new Integer[] {
                		LinkedAttributesUtil.USER_TYPE_ID
                });
                userSQ.addJoin(new Join("ADSMLinkedAttrManagerDetails", "ADSMUserGeneralDetails", new String[] {
                        "FRONTLINK_OBJECT_ID"}, new String[] {"UNIQUE_ID"}, Join.INNER_JOIN));
                Criteria crit = getCriteria("ADSMUserGeneralDetails", DN, isDNCol);
                Criteria sqCrit = userSQ.getCriteria();
                if (crit != null) {
                    sqCrit = sqCrit.and(crit);
                }
                userSQ.setCriteria(sqCrit);
                count = count + getCount((SelectQuery) userSQ.clone());

                userSQ.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", DN, VALUE));

                SelectQuery contactSQ = LinkedAttributesUtil.getBackLinkValues(Long.valueOf(uniqueId), "ADSMLinkedAttrManagerDetails", new Integer[] {
                		LinkedAttributesUtil.CONTACT_TYPE_ID
                });
                contactSQ.addJoin(new Join("ADSMLinkedAttrManagerDetails", "ADSMContactGeneralDetails", new String[] {
                        "FRONTLINK_OBJECT_ID"}, new String[] {"UNIQUE_ID"}, Join.INNER_JOIN));
                crit = getCriteria("ADSMContactGeneralDetails", DN, isDNCol);
                sqCrit = contactSQ.getCriteria();
                if (crit != null) {
                    sqCrit = sqCrit.and(crit);
                }
                contactSQ.setCriteria(sqCrit);
                count = count + getCount((SelectQuery) contactSQ.clone());

                contactSQ.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails", DN, VALUE));

                ArrayList queryList = new ArrayList();
                queryList.add(RelationalAPI.getInstance().getSelectSQL(userSQ));
                queryList.add(RelationalAPI.getInstance().getSelectSQL(contactSQ));
                QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
                String queryString = queryGen.getUnionQuery(startIndex, range, VALUE, true, queryList);
                ds = RelationalAPI.getInstance().executeQuery(queryString, conn);

            }

            if (ds != null) {
                while (ds.next()) {
                    HashMap tableRow = new HashMap();
                    Object value = ds.getValue(VALUE);
                    // DN values become a plain name for direct reports, stay as they are for
                    // MEMBEROF_DN and become canonical form for the rest, such as DISPLAY_MEMBERS
                    // and MEMBEROF_LOCATION; nulls show as -.
                    if (isDNCol) {
                        if (value != null) {
                        	if(columnName.equalsIgnoreCase("DIRECT_REPORTS")) {                        		
                        		tableRow.put(displayName, StrUtil.getNameFromDN(String.valueOf(value)));
                        	} else if(columnName.equalsIgnoreCase("MEMBERS")) {                        		
                        		tableRow.put(displayName, StrUtil.getNameFromDN(String.valueOf(value)));
                        	} else if (columnName.equalsIgnoreCase("MEMBEROF_DN")) {
                        		tableRow.put(displayName, value);
                        	}	else {

                                tableRow.put(displayName, StrUtil.getCanonicalFormDN(String.valueOf(value)));
                             }
                        } else {
                            tableRow.put(displayName, "-");
                        }
                    } else {
                        if (value != null) {
                        	// SAM names get the domain's flat name in front, so jdoe in a domain
                        	// whose flat name is EXAMPLE shows as EXAMPLE/jdoe; contact full names
                        	// in the same union get the same prefix.
                        	if(DN.equalsIgnoreCase("SAM_ACCOUNT_NAME")) {
                        		Properties domainObj = DomainUtil.getDomainProperties((String) ds.getValue("DOMAIN_NAME"));
                        		String cachedDomainName = domainObj.getProperty("DOMAIN_FLAT_NAME");
                        		value = cachedDomainName + "/" + value;
                        		tableRow.put(displayName, value);
                        	}
                        	else if (otherObjCount > 0 && StrUtil.isValidDN(value.toString())) {
                                tableRow.put(displayName, StrUtil.getNameFromDN(String.valueOf(value)));
                            } else {
                                tableRow.put(displayName, String.valueOf(value));
                            }
                        } else {
                            tableRow.put(displayName, "-");
                        }
                    }
                    tableData.add(tableRow);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on error; ds is still null when no query ran.
            DBUtil.closeDataSetAndConnection(ds, conn);
        }
        return count;
    }

    /**
     * Reads one column of tableName sorted ascending, filtered by crit when given and paged unless
     * startIndex is -1. Returns one row map per value keyed by displayName, with - for nulls.
     * Values are cast to String, so the column must hold text; on error the rows gathered so far
     * are returned.
     */
    public ArrayList getMultipleValues(String tableName,String columnName, Criteria crit, int startIndex, int range,
            String displayName) {

        Connection connection = null;
        ArrayList tableData = new ArrayList();
        ArrayList columnList = new ArrayList();
        DataSet dataSet = null;
        try {

            Table baseTable = Table.getTable(tableName);
            SelectQueryImpl sq = new SelectQueryImpl(baseTable);
            Column column = Column.getColumn(tableName, columnName);
            SortColumn sortColumn = new SortColumn(tableName, columnName, true);
            sq.addSelectColumn(column);
            sq.addSortColumn(sortColumn);
            if (crit != null) {
                sq.setCriteria(crit);
            }
            if(startIndex != -1) {
                sq.setRange(new Range(startIndex, range));
            }
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(sq, connection);

            while (dataSet.next()) {
                HashMap tableRow = new HashMap();
                // Only one column is selected, so the first position is the attribute value.
                if(dataSet.getValue(1) != null) {
                    tableRow.put(displayName,(String)dataSet.getValue(1));
                } else {
                    tableRow.put(displayName,"-");
                }
                tableData.add(tableRow);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return tableData;
    }

    /**
     * This source offers no search view; the call does nothing.
     */
    @Override
	public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
    }
}
