/*
 * Builds one page of a user list for the Office 365 management views, along with its total count
 * and its display settings, by querying O365Users, ADSMUserGeneralDetails or ADSMMailBoxObjects
 * depending on the filter id. initDataSource is the entry point. It assembles joins and criteria
 * from the domain, OU, search, license, selection and on-the-fly report settings, runs a paged
 * query and then a matching count query, and renders each row through the configured transformers.
 * Columns with several values per user are not part of the main query; getMultipleValues fills
 * them afterwards from the object ids collected while reading rows. Selection views 2 and 3 take a
 * separate path that reads uploaded CSV rows from ADSMAUNamingAttributes. Callers run
 * initDataSource first and then read the results through the getters.
 */
package com.adventnet.sym.adsm.common.webclient.resultview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.resultview.DataSource;
import com.adventnet.sym.adsm.common.server.resultview.RVHandler;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.TableDataSource;
import com.adventnet.sym.adsm.common.server.resultview.TableViewQueryHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.transformers.Transformers;
import com.adventnet.sym.adsm.common.webclient.waad.WAADBulkMgmtUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result-view data source whose fields are filled by one call to initDataSource and then read by
 * the result-view framework through the getters; an instance keeps everything it collects, so its
 * lists and maps grow if it is initialised more than once.
 */
@SuppressWarnings("unchecked")
public class WAADUserList implements DataSource, TableDataSource
{
	/**
	 * Rendered rows of the main path: each row maps COLUMN_ID integers to cell values, plus the
	 * object id under its column name and a click script.
	 */
	private List tableData = new ArrayList();
	/**
	 * Column definition maps from the custom view configuration; initDataSource adds SHOW_SEARCH
	 * and ATTRIB_COLUMN_NAME entries to these same maps.
	 */
	private ArrayList  totalColumnList = new ArrayList();
	/**
	 * Total matching rows, reduced to licensedCount when the license is limited.
	 */
	private Long totalResultCount = 0l;
	/**
	 * Keyed by object id; each value maps a COLUMN_ID to its list of distinct values, which
	 * getMultipleValues then replaces with the rendered string.
	 */
	private Hashtable multipleValueSids = new Hashtable();
	/**
	 * Display settings for the view, filled by setDetails on the main path or by
	 * initDataSourceForCSVView, which also stores its rows and columns here.
	 */
	private Hashtable details = new Hashtable();
	private HashMap uniqueColumnIdentityMap = new HashMap();
	
	/**
	 * Filter id of the current request, compared against the *_RV_ID constants to pick the base
	 * table and the mailbox joins.
	 */
	private int uniqueId;
    /**
     * License limit on reported objects, read once per instance; it is either a number or
     * "unlimited".
     */
    private String noOfObjects = LicenseMgr.getInstance().getLicenseProperty("ADReports", "NumberOfObjects");
 	/**
 	 * Parsed numeric limit; it stays 0 when the license is unlimited, and every use is guarded by
 	 * an "unlimited" check on noOfObjects.
 	 */
 	private int licensedCount;
	/**
	 * Set only by getO365LicenseFilterJoinAndCriteria, which resets it to null; when it is
	 * non-null it is added to both the page query and the count query.
	 */
	private Join o365LicenseFilterJoin;
	/**
	 * License condition built by getO365LicenseFilterJoinAndCriteria, ANDed into the criteria of
	 * the normal path and again of the on-the-fly path.
	 */
	private Criteria o365LicenseFilterCriteria;
	
	/**
	 * Filter ids of the views this class distinguishes; each is compared with uniqueId in
	 * initDataSource or initDataSourceForCSVView.
	 */
	public static final Integer O365_CRT_USER_RV_ID = 226;
	public static final Integer O365_REMORDIS_USER_RV_ID = 228;
	public static final Integer O365_MAILDEL_USER_RV_ID = 230;
	public static final Integer O365_HIDE_USER_RV_ID = 232;
	public static final Integer O365_EMAILFRWD_USER_RV_ID = 234;
	public static final Integer O365_LIT_HOLD_RV_ID = 239;
	public static final Integer O365_PROXY_ADDRESSES_RV_ID = 241;
	public static final Integer O365_IN_PLACE_ARCHIVE_RV_ID = 243;
	/**
	 * Used as the IAMAPP_ID value when looking up which AD table the tenant's users are mapped to.
	 */
	public static final Integer O365_IAMAPP_ID = 3;
	
	
	/**
	 * When the license property is missing, the limit defaults to "100". A value that is neither
	 * "unlimited" nor an integer makes Integer.parseInt throw, and construction fails.
	 */
	public WAADUserList()
	{
		if (noOfObjects == null)
		{
			noOfObjects = "100" ;
		}
		if (!noOfObjects.equalsIgnoreCase("unlimited"))
		{
			licensedCount = Integer.parseInt(noOfObjects);
		}
	}
	@Override
	public List getTableData()
	{
		return tableData;
	}	
	
	@Override
	public Long getTotalResultCount()
	{
		return totalResultCount;
	}
	
	@Override
	public Hashtable getMulitpleValuesSids()
	{
		return multipleValueSids;
	}
	
	@Override
	public ArrayList getColumnList()
	{
		return totalColumnList;
	}
	
	public int getUniqueId()
	{
		return uniqueId;
	}
	
	/**
	 * Puts the same two fixed entries on every call, so repeated calls only overwrite them:
	 * COLUMN_ID maps to itself and COLUMN_NAME maps to DISPLAY_NAME.
	 */
	public HashMap getUniqueColIdentityMap()
	{
		uniqueColumnIdentityMap.put("COLUMN_ID", "COLUMN_ID");
		uniqueColumnIdentityMap.put("COLUMN_NAME", "DISPLAY_NAME");
		return uniqueColumnIdentityMap;
	}
	
	public Hashtable getDetails()
	{
		return details;
	}
	
	/**
	 * Builds and runs the page query and then a separate count(*) query that shares its criteria.
	 * Joins for the count query are rebuilt from the saved join criteria instead of being copied
	 * from the page query. Any exception is printed and stops the method, leaving whatever fields
	 * were already filled. The data set and connection are closed in finally on every path.
	 */
	@Override
	public void initDataSource(AdventNetResourceBundle rb,RVReqParams reqParams, DataObject dataObject,boolean isForExport,boolean isForScheduler)
	{
		DataSet dataSet = null;
		Connection connection = null;
		try{
		
			// if isForCsv view is true, get the searched users from ADSMAUNamingAttributes and return the result. 
			if(reqParams.getSelectedObjectsView() == 2 || reqParams.getSelectedObjectsView() == 3)
			{
				// The CSV path fills details, the count and its own rows, then returns before any
				// of the main-path setup runs.
				initDataSourceForCSVView(rb,reqParams,dataObject);
				return;
			}
			
			String selectedWAADAccount="";
			
			String mailboxTableColumn[] = new String[]{"MAIL_ALIAS","HIDDEN_TO_ADDRESSLISTS","FORWARD_TO","DELIVER_AND_REDIRECT","WARN_AT","PROHIBIT_SEND_MESSAGES_AT","PROHIBIT_SEND_REC_MESSAGES_AT"};
			
			// The filter id must be stored first because getUniqueId drives the table choice and
			// the join choices below.
			setUniqueId(reqParams.getFilterId());
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			
			ArrayList headerColumnList = new ArrayList();
			// Header columns come from the custom view saved under the admin login id for this
			// module. headerColumnList and totalColumnList refer to the same list, so changes made
			// in the loop below are seen through both.
			String moduleName = RVHandler.getCustomViewModuleName(reqParams.getFilterId());
			Long cvId = ColumnConfiguration.getCVId(moduleName,DelegationUtil.ADMIN_LOGIN_ID);
			headerColumnList = ColumnConfiguration.getHeaderColumnList(cvId);
			setTotalColumnList(headerColumnList);
			
			String objId =  new String();
			String sortColumnName = "";
			String sortColumnTable = "";
			// customParams must be valid JSON. A parse failure falls through to the catch block
			// and leaves an empty result.
			JSONObject domainOUdetJson = new JSONObject(reqParams.getCustomParams());
			String adDomain = null;
			boolean excludeChildOU = false;
			boolean useOUFilter = true;
			boolean applyOURestriction = reqParams.getApplyOURestriction();
			ArrayList delegatedO365Domains = reqParams.getDelegatedO365Domains();
			JSONArray selectedOUsJsonArray = null;
			JSONArray unSelectedOUsJsonArray = null;
			
			Hashtable<String, HashMap> columnNameVsColumnDetails = new Hashtable<String, HashMap>();
			JSONObject onTheFlyMgmtDetails = reqParams.getOnTheFlyMgmtDetails();
			boolean isOnTheFlyMgmt = false;
			// Any non-empty on-the-fly details switch on the report-selection path, which later
			// replaces the criteria built here and also changes joinType.
			if(onTheFlyMgmtDetails.length() > 0)
			{
				isOnTheFlyMgmt = true;
			}
			// When adDomain is present, excludeChildOU and selectedOUs must also be present.
			// unSelectedOUs is read only when child OUs are included, so it stays null otherwise.
			if (domainOUdetJson.has("adDomain"))
			{
				adDomain = domainOUdetJson.getString("adDomain");
				excludeChildOU = Boolean.parseBoolean(domainOUdetJson.get("excludeChildOU").toString());
				selectedOUsJsonArray = domainOUdetJson.getJSONArray("selectedOUs");
				if(!excludeChildOU && domainOUdetJson.has("unSelectedOUs"))
				{
					unSelectedOUsJsonArray = domainOUdetJson.getJSONArray("unSelectedOUs");
				}
				// Drops the first selected OU that equals the domain's default naming context,
				// ignoring case; the break means a second copy of that DN would stay in the array.
				if(selectedOUsJsonArray != null && selectedOUsJsonArray.length() != 0)
				{
				String domainDN = DomainUtil.getDefaultNamingContext(adDomain);
					for(int indx=0; indx<selectedOUsJsonArray.length(); indx++)
					{
						String ouDN = selectedOUsJsonArray.getString(indx);
						if(ouDN.equalsIgnoreCase(domainDN))
						{
							selectedOUsJsonArray.remove(indx);
							break;
						}
					}
				}
			}
			String baseTableName = new String();
			Integer sortColumnId = reqParams.getSortAttribId();
			ArrayList<Column> selectColumnList = new ArrayList<Column>();
 			
			// Filter 226 reads ADSMUserGeneralDetails and filter 228 reads ADSMMailBoxObjects,
			// both keyed by OBJECT_GUID. Every other filter reads O365Users keyed by OBJECT_ID and
			// needs waadAccountId in customParams.
			if (this.getUniqueId() == O365_CRT_USER_RV_ID)
			{
				baseTableName = "ADSMUserGeneralDetails";
				objId = "OBJECT_GUID";
			}
			else if (this.getUniqueId() == O365_REMORDIS_USER_RV_ID)
			{
				baseTableName = "ADSMMailBoxObjects";
				objId = "OBJECT_GUID";
			}
			else
			{
				baseTableName = "O365Users";
				selectedWAADAccount =domainOUdetJson.getString("waadAccountId");
				objId = "OBJECT_ID";
			}
			
			// Runs before any query, so the display settings are in place even if a later step
			// throws.
			setDetails(dataObject,reqParams,objId);
			// The id column goes first so every row can be keyed by object id, whatever columns
			// the view shows.
			selectColumnList.add(Column.getColumn(baseTableName,objId));
			
			boolean relationalTypePresent = false;
			// Relational-type-1 columns are left out of the select list and only flagged;
			// getMultipleValues fills them later. Every other column is indexed by name for the
			// search lookup below. It becomes the sort column when its COLUMN_ID matches the
			// requested sort id. If no column matches, the sort name and table stay empty strings.
			for(HashMap columnDetailMap : (ArrayList<HashMap>)totalColumnList)
			{
				Integer relationalType = (Integer)columnDetailMap.get("RELATIONAL_TYPE");
			
				if(relationalType.equals(1))
				{
					relationalTypePresent = true;
					continue;
				}
			
				String columnName = (String)columnDetailMap.get("COLUMN_NAME");
				String tableName = (String)columnDetailMap.get("TABLE_NAME");
				columnDetailMap.put("SHOW_SEARCH", "true");
				columnDetailMap.put("ATTRIB_COLUMN_NAME", columnName);
				columnNameVsColumnDetails.put(columnName, columnDetailMap);
				selectColumnList.add(Column.getColumn(tableName,columnName));
				if (((Integer)columnDetailMap.get("COLUMN_ID")).equals(sortColumnId))
				{
					sortColumnName = columnName;
					sortColumnTable = tableName;
				}
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
			query.addSelectColumns(selectColumnList);
			// Custom views 213 and 220 always sort on a fixed alias or logon-name column, whatever
			// sort attribute was requested; only the direction is taken from the request.
			if(cvId.longValue() == 213L)
			{
				query.addSortColumn(new SortColumn("O365MailBoxes","MAILBOX_ALIAS_NAME",reqParams.isSortOrder()));
			}
			else if (cvId.longValue()==220L)
			{
				query.addSortColumn(new SortColumn("ADSMMailBoxObjects","LOGON_NAME",reqParams.isSortOrder()));
			}
			else
			{
				query.addSortColumn(new SortColumn(sortColumnTable,sortColumnName,reqParams.isSortOrder()));
			}
			
			Criteria domainCrit = null;
			Criteria joinCrit = null;
			Criteria splCaseJoinCrit = null;
			Criteria exchJoinCrit = null;
			
			// The on-the-fly flag picks the join type used for the mailbox joins and for the joins
			// of the count query.
			int joinType = isOnTheFlyMgmt ? 1 : 2;
			
			String joinTableName = new String();
			
			if(baseTableName.equals("O365Users"))
			{
				// Users are limited to the delegated domains of this tenant. When no delegation
				// criterion applies, they are limited to the whole account id instead. In both
				// cases deleted users are excluded.
				long waadDomainId = O365MgmtHandler.getWaadDomainId(selectedWAADAccount);
				domainCrit = O365DelegationUtil.getO365DelegatedDomainCrit(delegatedO365Domains, waadDomainId, "user", baseTableName);
				if(domainCrit == null)
				{
					domainCrit = new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), waadDomainId, 0);
				}
				domainCrit = domainCrit.and(new Criteria(Column.getColumn("O365Users", "IS_DELETED"), false, 0));
				
				// AD-based domain and OU filtering is only possible when a domain, a domain list
				// or an OU restriction is requested. On the on-the-fly path this block is skipped
				// and useOUFilter keeps its value.
				if(adDomain != null || domainOUdetJson.has("domainList") || applyOURestriction)
				{
					if (!isOnTheFlyMgmt)
					{
						// Looks up the AD table and column that O365 users are linked to through
						// IMMUTABLE_ID for this tenant. Only the first mapping row is used. With
						// no mapping, the table and column names stay empty strings.
						SelectQuery q = new SelectQueryImpl(Table.getTable("WAADADMapping"));
						q.addSelectColumn(Column.getColumn("WAADADMapping", "WAAD_DOMAIN_ID"));
						q.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
						q.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"));
						q.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
						
						q.addJoin(new Join("WAADADMapping", "ADSMWAADDomainConfiguration", new String[]{"WAAD_DOMAIN_ID"}, new String[]{"WAAD_DOMAIN_ID"}, 2));
						q.addJoin(new Join("WAADADMapping", "ADSMAttributeDetails", new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 2));
						
						Criteria attrCrit = new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_TENANT_ID"), selectedWAADAccount, 0);
						attrCrit = attrCrit.and(new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "IAMAPP_ID"), WAADUserList.O365_IAMAPP_ID, 0));
						attrCrit = attrCrit.and(new Criteria(Column.getColumn("WAADADMapping", "AD_OBJECT_CLASS_NAME"), "user", 0));
						q.setCriteria(attrCrit);
						
						DataObject joinAttrDataObj = CommonUtil.getPersistence(new boolean[]{}).get(q);
						String joinColumnName = new String();
						if(!joinAttrDataObj.isEmpty())
						{
							Row r = joinAttrDataObj.getFirstRow("ADSMAttributeDetails");
							joinTableName = (String) r.get("TABLE_NAME");
							joinColumnName = (String) r.get("ATTRIB_COLUMN_NAME");
						}
						// The join pairs each O365 user with its AD record by matching
						// IMMUTABLE_ID to the mapped AD column. When the mapped table is
						// ADSMUserGeneralDetails, its IS_DELETED condition goes into the same
						// join.
						joinCrit = new Criteria(Column.getColumn("O365Users", "IS_DELETED"), true, 1);
						joinCrit = joinCrit.and(new Criteria(Column.getColumn("O365Users", "IMMUTABLE_ID"),Column.getColumn(joinTableName, joinColumnName), 0));
						if(joinTableName.equalsIgnoreCase("ADSMUserGeneralDetails"))
						{
							joinCrit = joinCrit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), 1, 0));
						}
						query.addJoin(new Join(baseTableName, joinTableName, joinCrit, 2));

						// The domain and OU conditions below name ADSMUserGeneralDetails columns.
						// A mapped table other than that one therefore needs a second join that
						// reaches ADSMUserGeneralDetails through OBJECT_GUID.
						if(!joinTableName.equalsIgnoreCase("ADSMUserGeneralDetails"))
						{
							splCaseJoinCrit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), 1, 0);
							splCaseJoinCrit = splCaseJoinCrit.and(new Criteria(Column.getColumn(joinTableName, "OBJECT_GUID"), Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"), 0));
							query.addJoin(new Join(joinTableName, "ADSMUserGeneralDetails", splCaseJoinCrit, 2));
						}

						domainCrit = domainCrit.and(new Criteria(Column.getColumn("O365Users", "IMMUTABLE_ID"), null, 1));
						if(adDomain != null)
						{
							domainCrit = domainCrit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"),adDomain, 0));
						}
						else if(domainOUdetJson.has("domainList"))
						{
							ArrayList authOUList = reqParams.getAuthOUList();
							JSONArray domainList = domainOUdetJson.getJSONArray("domainList");
							Criteria crit = null;
							for(int indx=0; indx<domainList.length(); indx++)
							{
								String domain = domainList.getString(indx);
								if(crit == null)
								{
									crit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domain, 0);
								}
								else
								{
									crit = crit.or(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domain, 0));
								}
							}
							
							if(crit != null)
							{
								domainCrit = domainCrit.and(crit);
							}
							
							// The OU_BASED_DELEGATION parameter chooses between the authorised-OU
							// map and the authorised-OU list. Either way the OU limits are applied
							// here, so useOUFilter is cleared and the generic OU block below runs
							// only if applyOURestriction is set.
							if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")))
							{
								domainCrit = domainCrit.and(OUUtil.getOUCriteriaForExludedOus("ADSMUserGeneralDetails", reqParams.getAuthOUMap()));
							}
							else if (authOUList != null && authOUList.size() > 0)
							{
								domainCrit = domainCrit.and(O365MgmtHandler.getAllOUSelectedCriteria(authOUList));
							}
							useOUFilter = false;
						}
						else
						{
							// Only the OU restriction was requested. The generic OU block still
							// runs through applyOURestriction, but not through useOUFilter.
							useOUFilter = false;
						}
					}
				}
				else
				{
					useOUFilter = false;
				}
			}	
			else if(baseTableName.equals("ADSMMailBoxObjects"))
			{
				 // Mailbox objects are limited to adDomain and to one fixed RECIPIENT_TYPE value.
				 domainCrit = new Criteria(Column.getColumn("ADSMMailBoxObjects","DOMAIN_NAME"), adDomain, 0);
				 domainCrit = domainCrit.and(new Criteria(Column.getColumn("ADSMMailBoxObjects","RECIPIENT_TYPE"), "2147483648", 0));
			}	
			else 
			{
				// For the user-creation view, rows are limited to adDomain plus an IS_DELETED
				// condition on ADSMUserGeneralDetails.
				domainCrit = new Criteria(Column.getColumn("ADSMUserGeneralDetails","DOMAIN_NAME"), adDomain, 0);
				 domainCrit = domainCrit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails","IS_DELETED"), 1, 0));
			}
			
			// These three views need mailbox data, so O365Users is joined to O365MailBoxes,
			// limited to UserMailbox recipients with a non-null recipient type detail.
			if(this.getUniqueId() == O365_HIDE_USER_RV_ID || this.getUniqueId() == O365_EMAILFRWD_USER_RV_ID || this.getUniqueId() == O365_MAILDEL_USER_RV_ID)
			{
				exchJoinCrit = O365MgmtHandler.getExchOnlineJoinCrit(new String[]{"UserMailbox"}, null);
				exchJoinCrit = exchJoinCrit.and(new Criteria(Column.getColumn("O365MailBoxes","RECIPIENT_TYPE_DETAILS"), null, 1));
				query.addJoin(new Join("O365Users","O365MailBoxes",exchJoinCrit,joinType));
			}
			
			// The filter 228 view builds its OU condition with the mailbox-object variants. Other
			// views build it against ADSMUserGeneralDetails. A null result adds no OU condition.
			if(useOUFilter || applyOURestriction)
			{
				
				ArrayList authOUList = reqParams.getAuthOUList();
				Criteria ouCrit = null;
				if(this.getUniqueId() == O365_REMORDIS_USER_RV_ID)
				{
					if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")))
					{
						ouCrit = O365MgmtHandler.getAuthentictedOUCriteria(selectedOUsJsonArray, unSelectedOUsJsonArray,reqParams.getAuthOUMap(), "ADSMMailBoxObjects");
					}
					else
					{
						ouCrit = O365MgmtHandler.getAuthentictedOUCriteriaMailObject(selectedOUsJsonArray, unSelectedOUsJsonArray,authOUList, excludeChildOU);
					}
				}
				else
				{
					if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")))
					{
						ouCrit = O365MgmtHandler.getAuthentictedOUCriteria(selectedOUsJsonArray, unSelectedOUsJsonArray,reqParams.getAuthOUMap(), "ADSMUserGeneralDetails", excludeChildOU);
					}
					else
					{
						ouCrit = O365MgmtHandler.getAuthentictedOUCriteria(selectedOUsJsonArray, unSelectedOUsJsonArray,authOUList, excludeChildOU);
					}
				}
				if(ouCrit != null)
				{
					domainCrit = domainCrit.and(ouCrit);
				}
			} 
			
			//Filters
			JSONObject searchJsonObj = reqParams.getSearchStringJson();
			String matchingCriteria = reqParams.getMatchCriteria();
			Criteria searchCrit = null;
			
			if(searchJsonObj != null)
			{
				// Each search key must name a non-relational column shown in the view, because the
				// key's table comes from columnNameVsColumnDetails. A USAGE_LOCATION search is
				// replaced by a match on country codes when any country name matches the text.
				Iterator keys = searchJsonObj.keys();
				while(keys.hasNext())
				{
					String key = (String)keys.next();
							
					String searchTableName = (String)columnNameVsColumnDetails.get(key).get("TABLE_NAME");
					String value = searchJsonObj.getString(key);
					
					Criteria crit = new Criteria(Column.getColumn(searchTableName, key), value, 12);
					if (key.equals("USAGE_LOCATION"))
					{
						Criteria usageLocationCrit = getUsageLocationCriteria(value);
						if (usageLocationCrit != null)
						{
							crit = usageLocationCrit;
						}
					}
					if(searchCrit == null)
					{
						searchCrit = crit;
					}
					else
					{
						// Later search conditions are joined only when matchCriteria is OR or AND.
						// With any other value, only the first key's condition is kept.
						if(matchingCriteria.equalsIgnoreCase("OR"))
						{
							searchCrit = searchCrit.or(crit);
						}
						else if (matchingCriteria.equalsIgnoreCase("AND"))
						{
							searchCrit = searchCrit.and(crit);
						}
					}
				}
			}
			
			// The license filter is built only for O365Users views, so other base tables never
			// carry a license condition.
			if(baseTableName.equals("O365Users"))
			{
				getO365LicenseFilterJoinAndCriteria(reqParams);
			}
			if (o365LicenseFilterJoin != null)
			{
				query.addJoin(o365LicenseFilterJoin);
			}
			Criteria criteria = null;
			
			// Final criteria order is domain/OU, then search, then license; each step is skipped
			// when its part is null.
			if(domainCrit != null)
			{
				criteria = domainCrit;
			}
			
			if(searchCrit != null)
			{
				if(criteria == null)
				{
					criteria = searchCrit;
				}
				else
				{
					criteria = criteria.and(searchCrit);
				}
			}
			if(o365LicenseFilterCriteria != null)
			{
				if(criteria == null)
				{
					criteria = o365LicenseFilterCriteria;
				}
				else
				{
					criteria = criteria.and(o365LicenseFilterCriteria);
				}
			}
			
			// Restrict the list to the selected (or not deselected) objects
			Criteria selectedObjectsCrit = null;
			// Selection view 1 lists only the chosen users. With checkAll the deselected ids are
			// excluded; otherwise only the selected ids are kept. The same condition is applied
			// again on the on-the-fly path.
			if(reqParams.getSelectedObjectsView() == 1)
			{
				if(reqParams.getCheckAll())
				{
					JSONArray deSelectedObjectIds = reqParams.getDeSelectedObjectIds();
					String deSelectedObjectIdsArr[] = StrUtil.getStringArray(deSelectedObjectIds);
					selectedObjectsCrit =  new Criteria(Column.getColumn(baseTableName,objId), deSelectedObjectIdsArr, 9);
				}
				else
				{
					JSONArray selectedObjectIds = reqParams.getSelectedObjectIds();
					String selectedObjectIdsArr[] = StrUtil.getStringArray(selectedObjectIds);
					selectedObjectsCrit =  new Criteria(Column.getColumn(baseTableName,objId), selectedObjectIdsArr, 8);
				}
				criteria = criteria.and(selectedObjectsCrit);
			}
			
			// Litigation hold and in-place archive views join UserMailbox recipients and add an
			// IS_DELETED condition on the base table. This reassigns exchJoinCrit, which the count
			// query reuses.
			if(this.getUniqueId() == O365_LIT_HOLD_RV_ID || this.getUniqueId() == O365_IN_PLACE_ARCHIVE_RV_ID)
			{
				exchJoinCrit = O365MgmtHandler.getExchOnlineJoinCrit(new String[]{"UserMailbox"}, null);
				exchJoinCrit = exchJoinCrit.and(new Criteria(Column.getColumn("O365MailBoxes","RECIPIENT_TYPE_DETAILS"), null, 1));
				query.addJoin(new Join("O365Users","O365MailBoxes",exchJoinCrit,joinType));
				Criteria isDeletedCrit = new Criteria(Column.getColumn(baseTableName, "IS_DELETED"), 0, 1);
				criteria = criteria.and(isDeletedCrit);
			}

			// The proxy address view accepts MailUser recipients as well as UserMailbox ones;
			// otherwise it matches the litigation hold branch.
			if(this.getUniqueId() == O365_PROXY_ADDRESSES_RV_ID)
			{
				exchJoinCrit = O365MgmtHandler.getExchOnlineJoinCrit(new String[]{"UserMailbox","MailUser"}, null);
				exchJoinCrit = exchJoinCrit.and(new Criteria(Column.getColumn("O365MailBoxes","RECIPIENT_TYPE_DETAILS"), null, 1));
				query.addJoin(new Join("O365Users","O365MailBoxes",exchJoinCrit,joinType));
				Criteria isDeletedCrit = new Criteria(Column.getColumn(baseTableName, "IS_DELETED"), 0, 1);
				criteria = criteria.and(isDeletedCrit);
			}
			// On-the-fly management: criteria built from the report's selection
			if (isOnTheFlyMgmt)
			{
				// Builds the criteria again from the report selection and drops the domain and OU
				// conditions made above. With checkAll, the users are those in
				// O365UserReportResult for the given generation id minus the deselected ids. The
				// NOT-condition is added only when at least one id is deselected.
				if (onTheFlyMgmtDetails.getBoolean("checkAll"))
				{
					long genid = Long.valueOf(onTheFlyMgmtDetails.getLong("generationID"));
					SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("O365UserReportResult"));
					subQuery.addSelectColumn(Column.getColumn("O365UserReportResult", "OBJECT_ID"));
					Criteria subQueryCrit = new Criteria(Column.getColumn("O365UserReportResult", "REPORT_GENERATION_ID"), genid,0);
					subQuery.setCriteria(subQueryCrit);

					DerivedColumn column = new DerivedColumn("O365UserReportResult",subQuery);

					Criteria reportResultCrit = new Criteria(Column.getColumn("O365Users", "OBJECT_ID"),
							column, 8);

					JSONArray deSelectedObjectIds =(JSONArray) onTheFlyMgmtDetails.get("deSelectedObjectIds");
					String deSelectedObjectIdsArr[] = StrUtil.getStringArray(deSelectedObjectIds);
					Criteria deSelectedObjIdCrit = null;
					if (deSelectedObjectIdsArr.length > 0) {
						deSelectedObjIdCrit = new Criteria(Column.getColumn("O365Users", "OBJECT_ID"),
								deSelectedObjectIdsArr, 9);
					}

					if (deSelectedObjIdCrit != null) {
						criteria = reportResultCrit.and(deSelectedObjIdCrit);
					} else {
						criteria = reportResultCrit;
					}
				}
				else
				{
					// Without checkAll, exactly the selected object ids form the criteria.
					JSONArray selectedObjectIds = (JSONArray) onTheFlyMgmtDetails.get("selectedObjectIds");
					String selectedObjectIdsArr[] = StrUtil.getStringArray(selectedObjectIds);
					Criteria selectedObjIdCrit = new Criteria(Column.getColumn("O365Users", "OBJECT_ID"),
							selectedObjectIdsArr, 8);
					criteria = selectedObjIdCrit;
				}
				// License and search conditions are ANDed back on, because the criteria were
				// replaced above.
				if (o365LicenseFilterCriteria != null)
				{
					if (criteria == null)
					{
						criteria = o365LicenseFilterCriteria;
					} else
					{
						criteria = criteria.and(o365LicenseFilterCriteria);
					}
				}
				if (searchCrit != null)
				{
					criteria = criteria.and(searchCrit);
				}
				// A temporary request that carries only the report and cvcDataId is used to ask
				// for the inactive-users condition, which is null for other reports.
				int onTheFlyMgmtReportId = (Integer) onTheFlyMgmtDetails.get("onTheFlyMgmtReportId");
				long cvcDataId = Long.valueOf(onTheFlyMgmtDetails.getLong("cvcDataId"));
				RVReqParams tempReqParams = new RVReqParams();
				tempReqParams.setCvcDataId(cvcDataId);
				tempReqParams.setReportId(onTheFlyMgmtReportId);
				//only Inactive users report;
				Criteria waadInactiveUsersCrit = TableViewQueryHandler.getWaadInactiveUsersReportCrit(tempReqParams);
				// Directory-sync joins are added only when an inactive-users condition exists or
				// an OU restriction applies, because both may refer to AD tables.
				if(waadInactiveUsersCrit != null || applyOURestriction){
				if (waadInactiveUsersCrit != null)
				{
					criteria = criteria.and(waadInactiveUsersCrit);
				}
				
					Hashtable joinCrits = WAADBulkMgmtUtil.getDirSyncJoinCrit(selectedWAADAccount);
					if (joinCrits.containsKey("joinTableName"))
					{
						joinTableName = (String) joinCrits.get("joinTableName");
					}
					// The join to the synced AD table is added only when a table name was
					// returned. The ADSMUserGeneralDetails join is added whenever splCaseJoinCrit
					// is present.
					if (joinCrits.containsKey("joinCrit") && joinTableName.length() > 0)
					{
						joinCrit = (Criteria) joinCrits.get("joinCrit");
						query.addJoin(new Join(baseTableName, joinTableName, joinCrit, 1));
					}
					if (joinCrits.containsKey("splCaseJoinCrit"))
					{
						if (joinTableName.length() > 0)
						{
							splCaseJoinCrit = (Criteria) joinCrits.get("splCaseJoinCrit");
						}
						query.addJoin(new Join(baseTableName, "ADSMUserGeneralDetails", splCaseJoinCrit, 1));
					}
					// The OU restriction here uses no selected or unselected OUs, only the
					// caller's authorised OUs.
					if (applyOURestriction)
					{
						Criteria ouCrit = null;
						ArrayList authOUList = reqParams.getAuthOUList();
						if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")))
						{
							ouCrit = O365MgmtHandler.getAuthentictedOUCriteria(null, null, reqParams.getAuthOUMap(), "ADSMUserGeneralDetails");
						}
						else
						{
							ouCrit = O365MgmtHandler.getAuthentictedOUCriteria(null, null, authOUList, false, "ADSMUserGeneralDetails");
						}
						if (ouCrit != null)
						{
							criteria = criteria.and(ouCrit);
						}
					}
				}
				if (reqParams.getSelectedObjectsView() == 1)
				{
					criteria = criteria.and(selectedObjectsCrit);
				}
				// The delegated-domain condition is ANDed back on, because the rebuilt criteria no
				// longer contain the domain condition built earlier.
				long waadDomainId = O365MgmtHandler.getWaadDomainId(selectedWAADAccount);
				Criteria delegatedO365DomainCrit = O365DelegationUtil.getO365DelegatedDomainCrit(delegatedO365Domains, waadDomainId, "user", baseTableName);
				if (delegatedO365DomainCrit != null)
				{
					criteria = criteria.and(delegatedO365DomainCrit);
				}
			}
			
			query.setCriteria(criteria);
			// Range takes a start index and a row count: fromIndex 1 and toIndex 25 give Range(1,
			// 25).
			Range range = new Range(reqParams.getFromIndex() , reqParams.getToIndex() - reqParams.getFromIndex() +1);
            query.setRange(range);

            // With a limited license the page is clamped to the licensed rows. With licensedCount
            // 100, a request for 101 to 125 becomes 1 to 100, giving Range(1, 100).
            if(!noOfObjects.equalsIgnoreCase("unlimited"))
			{
				int fromIndex = reqParams.getFromIndex();
				int toIndex = reqParams.getToIndex();
				if (fromIndex > licensedCount)
				{
					fromIndex = 1;
				}
				if (toIndex > licensedCount)
				{
					toIndex = licensedCount;
				}
				range = new Range(fromIndex, toIndex - fromIndex + 1);
				query.setRange(range);
			}
			dataSet = relationalAPI.executeQuery(query,connection);
			HashMap rowData = null; 
			while(dataSet.next())
			{
				rowData = new HashMap();
				HashMap inputValues = null;
				// The object id is stored under its column name. An empty value table is
				// registered for each id only when the view has relational columns, and
				// getMultipleValues later queries those ids.
				if(dataSet.getValue(objId) != null)
				{
					rowData.put(objId, dataSet.getValue(objId));
					if(relationalTypePresent)
					{
						multipleValueSids.put(dataSet.getValue(objId), new Hashtable());
					}
				}

				for(int index = 0;index < headerColumnList.size();index++)
				{
					inputValues = new HashMap();
					HashMap details = (HashMap) headerColumnList.get(index);
					Integer relationalType = (Integer) details.get("RELATIONAL_TYPE");
					
					if(!relationalType.equals(1))
					{	
						Integer columnId = (Integer) details.get("COLUMN_ID"); 
						String columnName = (String) details.get("COLUMN_NAME");
						String transformerClassName = (String) details.get("TRANSFORMER_CLASS");
						
						// A configured transformer is created by reflection for every cell, and
						// the cell is rendered with TRIM_SIZE 2.
						if (transformerClassName != null && transformerClassName.length() > 0)
						{
							Transformers uiTransformer = (Transformers)Class.forName(transformerClassName.trim()).newInstance();
							HashMap colDetails = new HashMap();
							colDetails.put("TRIM_SIZE", 2);
							
							Object columnValue = uiTransformer.renderCell(rb,columnName, dataSet.getValue(columnName), colDetails, inputValues, false);
							rowData.put(columnId,columnValue);
						}
						else if(dataSet.getValue(columnName) != null)
						{
							// Without a transformer, the raw value is used as a resource-bundle
							// key. Null values show as "-".
							rowData.put(columnId, rb.getString((String)dataSet.getValue(columnName)));
						}
						else
						{
							rowData.put(columnId, "-");
						}
					}
				}
				rowData.put("ONCLICK_ACTION_SCRIPT", "WAADMgmtHandler.checkBoxEvent(this)");
				tableData.add(rowData);
			}
			
			// A separate count(*) query over the same criteria gives the total across all pages.
			// It has no range, and its joins are rebuilt from the saved join criteria so that
			// every table the criteria name is present.
			query = new SelectQueryImpl(Table.getTable(baseTableName));
			query.addSelectColumn(Column.getColumn(null, "*").count());
			
			if(joinCrit != null)
			{
				query.addJoin(new Join(baseTableName,joinTableName,joinCrit,joinType));
				if(splCaseJoinCrit != null)
				{
					query.addJoin(new Join(joinTableName,"ADSMUserGeneralDetails",splCaseJoinCrit,joinType));
				}
			}
			
			if(exchJoinCrit != null)
			{
				query.addJoin(new Join("O365Users","O365MailBoxes",exchJoinCrit,joinType));
			}
			if (o365LicenseFilterJoin != null)
			{
				query.addJoin(o365LicenseFilterJoin);
			}
			
			query.setCriteria(criteria);
			
			int totalCount = DBUtil.getCount(query);
			setTotalResultCount((long)totalCount);
			
			// The reported total is capped at the license: 250 matches with a limit of 100 report
			// 100.
			if(!noOfObjects.equalsIgnoreCase("unlimited") && totalCount > licensedCount)
			{
			setTotalResultCount((long)licensedCount);
			}
			
			// Runs after the row loop because it queries exactly the object ids registered in
			// multipleValueSids there.
			getMultipleValues(rb,totalColumnList,objId,isForExport,isForScheduler);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return ;
	}
	
	/**
	 * Lists uploaded CSV users from ADSMAUNamingAttributes for one USER_CREATION_ID. It selects
	 * USER_INDEX plus one column per CSV header. The rows go into details under "tableData", not
	 * into the tableData field, so getTableData stays empty on this path. Exceptions are printed,
	 * and the data set and connection are always closed.
	 */
	public void initDataSourceForCSVView(AdventNetResourceBundle rb,RVReqParams reqParams, DataObject dataObject)
	{
		DataSet dataSet = null;
		Connection connection = null;
		try{
			
			setUniqueId(reqParams.getFilterId()); 
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			
			Long userCreationID = reqParams.getUserCreationId();
			
			JSONArray headerJsonArray = reqParams.getHeaderJsonArray();
			details.put("headerJsonArray", headerJsonArray);
			ArrayList<Column> selectColumnList = new ArrayList<Column>();
			
			ArrayList columns = new ArrayList();
			
			columns.add("USER_INDEX");
			selectColumnList.add(Column.getColumn("ADSMAUNamingAttributes","USER_INDEX"));
			
			for(int i=0 ; i < headerJsonArray.length() ; i++)
			{
				String currentHeader = headerJsonArray.getString(i);
				Hashtable attributesdetails = null;
				
				// Header names are matched without regard to case. The two AD-side views map four
				// known headers to fixed attribute ids, and the other views map three O365
				// headers. Any other header is resolved through its LDAP name.
				if( this.uniqueId == O365_CRT_USER_RV_ID || this.uniqueId == O365_REMORDIS_USER_RV_ID )
				{
					if (currentHeader.equalsIgnoreCase("userPrincipalName"))
						{
						ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps(new String[]{"1005"},"ATTRIB_ID",null);
						attributesdetails = l.get(0);
						}
					else if (currentHeader.equalsIgnoreCase("objectGuid")) 
					{
						ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps(new String[]{"1145"},"ATTRIB_ID",null);
						attributesdetails = l.get(0);
					}
					else if (currentHeader.equalsIgnoreCase("samAccountName")) 
					{
						ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps(new String[]{"1006"},"ATTRIB_ID",null);
						attributesdetails = l.get(0);
					}
					else if (currentHeader.equalsIgnoreCase("distinguishedName")) 
					{
						ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps(new String[]{"1004"},"ATTRIB_ID",null);
						attributesdetails = l.get(0);
					}
					else
					{
						attributesdetails = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME", currentHeader);
					}
				}
				else 
				{
					if(currentHeader.equalsIgnoreCase("UserPrincipalName"))
					{
					ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps(new String[]{"17004"},"ATTRIB_ID",null);
					attributesdetails = l.get(0);
					}
					else if(currentHeader.equalsIgnoreCase("ObjectId"))
					{
						ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps(new String[]{"17001"},"ATTRIB_ID",null);
						attributesdetails = l.get(0);
					}
					else if (currentHeader.equalsIgnoreCase("EmailAddress"))
					{
						ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps(new String[]{"17031"},"ATTRIB_ID",null);
						attributesdetails = l.get(0);
					}
					else
					{
						attributesdetails = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME", currentHeader);
					}
				}
				
				
				// columns and selectColumnList are kept in step. Index 0 is USER_INDEX and each
				// later index is the attribute column of the matching header.
				columns.add(attributesdetails.get("ATTRIB_COLUMN_NAME"));
				selectColumnList.add(Column.getColumn("ADSMAUNamingAttributes", (String) attributesdetails.get("ATTRIB_COLUMN_NAME")));
			}
			details.put("columnList" , columns);	
			
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));
			query.addSelectColumns(selectColumnList);
			
			
			Criteria userCreationCrit = new Criteria(Column.getColumn("ADSMAUNamingAttributes","USER_CREATION_ID"),userCreationID,0);
			Criteria crit = userCreationCrit;
			
			// Selection view 3 limits the rows by USER_INDEX. With checkAll the deselected indexes
			// are excluded; otherwise only the selected indexes are kept.
			if(reqParams.getSelectedObjectsView() == 3)
			{
				Criteria selectedObjectsViewCrit = null;
				
				if(reqParams.getCheckAll())
				{
					JSONArray deSelectedObjectIds = reqParams.getDeSelectedObjectIds();
					String deSelectedObjectIdsArr[] = StrUtil.getStringArray(deSelectedObjectIds);
					selectedObjectsViewCrit =  new Criteria(Column.getColumn("ADSMAUNamingAttributes","USER_INDEX"), deSelectedObjectIdsArr, 9);
				}
				else
				{
					JSONArray selectedObjectIds = reqParams.getSelectedObjectIds();
					String selectedObjectIdsArr[] = StrUtil.getStringArray(selectedObjectIds);
					selectedObjectsViewCrit =  new Criteria(Column.getColumn("ADSMAUNamingAttributes","USER_INDEX"), selectedObjectIdsArr, 8);
				}
				
				crit = crit.and(selectedObjectsViewCrit);
			}
			
			
			//Filters
			JSONObject searchJsonObj = reqParams.getSearchStringJson();
			if(searchJsonObj != null && searchJsonObj.has("csvSearchText"))	
			{
				// The search text is tried against every header column and the matches are ORed,
				// so a row is kept when any one column matches.
				Criteria searchCrit = null;
				String value = searchJsonObj.getString("csvSearchText");
				for(int i=1 ; i < columns.size() ; i++)
				{
					//skipping attribute USER_INDEX
					String curColName = (String)columns.get(i);
					Criteria c = new Criteria(Column.getColumn("ADSMAUNamingAttributes",curColName), value, 12);
					if(searchCrit == null)
					{
						searchCrit = c;
					}
					else
					{
						searchCrit = searchCrit.or(c);
					}
				}
				crit = crit.and(searchCrit);
			}
			query.setCriteria(crit);
			
			Range range = new Range(reqParams.getFromIndex() , reqParams.getToIndex() - reqParams.getFromIndex() +1);
            query.setRange(range);

            // The license cap is the same as in initDataSource: a request beyond licensedCount is
            // pulled back into the licensed rows.
            if(!noOfObjects.equalsIgnoreCase("unlimited"))
			{
			int fromIndex = reqParams.getFromIndex();
			int toIndex = reqParams.getToIndex();
			if (fromIndex > licensedCount)
			{
				fromIndex = 1;
			}
			if (toIndex > licensedCount)
			{
				toIndex = licensedCount;
			}
				range = new Range(fromIndex, toIndex - fromIndex + 1);
			query.setRange(range);
			}
			
			query.addSortColumn(new SortColumn("ADSMAUNamingAttributes","USER_INDEX",true));
			
			// The local list shadows the field; its rows map column names, not column ids, to raw
			// values.
			ArrayList tableData = new ArrayList();
			
			dataSet = relationalAPI.executeQuery(query,connection);
			HashMap rowData = null; 
			while(dataSet.next())
			{
				rowData = new HashMap();
				for(int index = 0;index < columns.size();index++)
				{
					String columnName = (String) columns.get(index);
					rowData.put(columnName, dataSet.getValue(columnName));
				}
				tableData.add(rowData);
			}
			
			// The count has the same creation-id, selection and search criteria as the page query,
			// without the range.
			query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));
			query.addSelectColumn(Column.getColumn(null, "*").count());
			query.setCriteria(crit);
			
			int totalCount = DBUtil.getCount(query);
			setTotalResultCount((long)totalCount);
			
			if(!noOfObjects.equalsIgnoreCase("unlimited") && totalCount > licensedCount)
			{
			setTotalResultCount((long)licensedCount);
			}
			
			details.put("ONCLICK_ACTION_SCRIPT", "WAADMgmtHandler.csvCheckBoxEvent(this)");
			details.put("uniqueId", reqParams.getFilterId());
			details.put("tableData", tableData);
			details.put("SHOW_IMAGE", false);
			details.put("SHOW_SEARCH", false);
			details.put("IS_ACTION_COLUMN", false);
			details.put("COLUMN_CUSTOM_ENABLE", false);
			details.put("UNIQUE_COLUMN_NAME", "OBJECT_ID");
			details.put("SELECTED_OBJECTS_VIEW",reqParams.getSelectedObjectsView()); 
			details.put("REMOVE_ALL_OBJ_SCRIPT", "WAADMgmtHandler.clearSelectedObjects()");
			details.put("REMOVE_THIS_OBJ_SCRIPT", "WAADMgmtHandler.addCurrentObjectForRemovalFromSelectedList(this)");
    		details.put("SELECT_ALL_OBJ_SCRIPT", "WAADMgmtHandler.selectAllObjectsInPage");
		}
		catch(Exception ex){
			ex.printStackTrace();
		}finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return;
	}
	
	/**
	 * Fills multi-valued columns in two passes. The first pass queries each table of a relational
	 * column once, using the object ids collected by initDataSource, and gathers the distinct
	 * values per column for each object. The second pass renders each relational-type-1 list
	 * through its transformer and stores the result as a string in place of the list. Exceptions
	 * are printed and stop further processing.
	 */
	private void getMultipleValues(AdventNetResourceBundle rb,ArrayList totalColumnList,String tableKey,boolean isExport,boolean isForScheduler)
	{
		try{
			ArrayList checkList = new ArrayList();
			
			for(int i = 0;i < totalColumnList.size();i++)
			{
				HashMap columnDetailMap = (HashMap) totalColumnList.get(i);
				Integer relationalType = (Integer) columnDetailMap.get("RELATIONAL_TYPE");
				
				if(!relationalType.equals(0))
				{
					String tableName = (String) columnDetailMap.get("TABLE_NAME");	
					
					if(!checkList.contains(tableName))
					{
						SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
						// The same id array is built again for each table; it holds every key of
						// multipleValueSids.
						Object[] guids = new Object[multipleValueSids.size()];
						int j=0;
						for(Enumeration e=multipleValueSids.keys();e.hasMoreElements();j++){
							guids[j] = e.nextElement();
						}
						Criteria crit = null;
				   		// Rows are matched on tableKey, so each relational table must have a
				   		// column with the same name as the base table's id column.
				   		crit = new Criteria(Column.getColumn(tableName,tableKey),guids,8);
						sq.setCriteria(crit);
						
						sq.addSelectColumn(new Column(tableName, "*"));			
						DataObject dataObj = CommonUtil.getPersistence(new boolean[]{}).get(sq);
						if(!dataObj.isEmpty()){
							Iterator it = dataObj.getRows(tableName);
							while(it.hasNext()){
								Row r = (Row)it.next();
								Object s = r.get(tableKey);
								ArrayList<Properties> tableValues = ColumnConfiguration.getColumnListProperties(totalColumnList,tableName);
								Hashtable attributeIds = (Hashtable)multipleValueSids.get(s);
								for(int k=0;k<tableValues.size();k++)
								{
									Properties props = tableValues.get(k);
									// Values are grouped under COLUMN_ID and duplicates are
									// skipped. Two rows holding "Sales" for the same user give a
									// list containing "Sales" once.
									ArrayList values=(ArrayList)attributeIds.get((Integer)props.get("COLUMN_ID"));
						    		if(values==null)
						    		{
						    			values= new ArrayList();
						    			attributeIds.put((Integer)props.get("COLUMN_ID"),values);
						    		}
						    		String value=(String)r.get((String)props.get("COLUMN_NAME"));
						    		if(!values.contains(value))
						    		{
						    			values.add(value);
						    		}
								}
							}
						}		
						// The table is marked as done, so several columns from one table share one
						// query. Each row already filled all of that table's columns above.
						checkList.add(tableName);
					}
				}
			}
			
			HashMap inputValues = null;
			// Export and scheduler calls tell the transformer to render for output instead of the
			// screen.
			boolean flag = (isExport || isForScheduler);
			for(Enumeration e=multipleValueSids.keys();e.hasMoreElements();)
			{
				inputValues = new HashMap();
				Object objectId = e.nextElement();
				inputValues.put("OBJECT_ID",objectId);
				
				Hashtable attributeIds = (Hashtable) multipleValueSids.get(objectId);
			
				if(attributeIds != null)
				{
					for(int index = 0;index < totalColumnList.size();index++)
					{
						HashMap attributeProperties = (HashMap)totalColumnList.get(index);
						String columnName = (String) attributeProperties.get("COLUMN_NAME");

						Integer attributeId = (Integer)attributeProperties.get("COLUMN_ID"); 
						Integer relationalType = (Integer)attributeProperties.get("RELATIONAL_TYPE");
						String transformerClassName = (String)attributeProperties.get("TRANSFORMER_CLASS");
					
						// After rendering, each relational-type-1 entry holds a String, not the
						// value list. An object with no rows in that table passes a null list to
						// the transformer.
						if(relationalType.equals(1))
						{
							ArrayList mulitpleValueList = (ArrayList) attributeIds.get(attributeId);
							Transformers uiTransformer = (Transformers)Class.forName(transformerClassName.trim()).newInstance();
						
							Object columnValue = uiTransformer.renderCell(rb,columnName, (Object)mulitpleValueList,attributeProperties,inputValues,flag);
							attributeIds.put(attributeId,columnValue.toString());
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void setTotalResultCount(Long totalResultCount) {
		this.totalResultCount = totalResultCount;
	}
	
	public void setTotalColumnList(ArrayList columnList) {
		this.totalColumnList = columnList;
	}
	
	public void setUniqueId(int uniqueId) {
		this.uniqueId = uniqueId;
	}
	
	/**
	 * Display settings for the main path. UNIQUE_COLUMN_NAME follows the base table's id column,
	 * OBJECT_GUID or OBJECT_ID, while JOIN_TABLE_KEY is always OBJECT_ID.
	 */
	private void setDetails(DataObject dataObject, RVReqParams reqParams, String objId) throws Exception
	{
		this.details.put("uniqueId", reqParams.getFilterId());
		this.details.put("JOIN_TABLE_KEY", "OBJECT_ID");
		this.details.put("SHOW_IMAGE", false);
		this.details.put("SHOW_SEARCH",false);
		this.details.put("SELECTABLE", 2);
		this.details.put("IS_ACTION_COLUMN",false);
		this.details.put("COLUMN_CUSTOM_ENABLE",false);
		this.details.put("RELATIONALTYPE", false);
		this.details.put("UNIQUE_COLUMN_NAME", objId);
		this.details.put("SELECTED_OBJECTS_VIEW",reqParams.getSelectedObjectsView()); 
		this.details.put("REMOVE_ALL_OBJ_SCRIPT", "WAADMgmtHandler.clearSelectedObjects()");
		this.details.put("REMOVE_THIS_OBJ_SCRIPT", "WAADMgmtHandler.addCurrentObjectForRemovalFromSelectedList(this)");
		this.details.put("SELECT_ALL_OBJ_SCRIPT", "WAADMgmtHandler.selectAllObjectsInPage");
	}
	
	/**
	 * Turns a country-name search into a usage-location match. Countries flagged as usage
	 * locations whose "co" value matches the text are looked up, and their "c" values are ORed as
	 * equality conditions on O365Users.USAGE_LOCATION. Returns null when no country matches or the
	 * lookup fails, and the caller then keeps its plain text condition.
	 */
	Criteria getUsageLocationCriteria(String value)
	{	
		Criteria c=null;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMCountriesList"));
			query.addSelectColumn(Column.getColumn("ADSMCountriesList","co"));
			query.addSelectColumn(Column.getColumn("ADSMCountriesList","c"));
			Criteria crit = new Criteria(Column.getColumn("ADSMCountriesList","co"), value, 12);
			crit = crit.and(new Criteria(Column.getColumn("ADSMCountriesList","IS_USAGE_LOCATION"), true, 0));
			query.setCriteria(crit);
			DataObject dataObj = CommonUtil.getPersistence(new boolean[]{}).get(query);
			if(!dataObj.isEmpty())
			{
				Iterator it = dataObj.getRows("ADSMCountriesList");
				while(it.hasNext())
				{
					Row r = (Row)it.next();
					String countryNameAbbr = (String)r.get("c");
					Criteria curCrit = new Criteria(Column.getColumn("O365Users","USAGE_LOCATION"),countryNameAbbr ,0);
					if(c != null)
					{
						c=c.or(curCrit);
					}
					else
					{
						c=curCrit;
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return c;
	}
	/**
	 * Sets o365LicenseFilterCriteria from the o365LicenseFilterType in customParams. "any" and
	 * "none" test IS_LICENSED, "custom" matches license names, and "advanced" matches license and
	 * service pairs. Without a filter type both fields stay null. Any exception clears both, so a
	 * partly built filter is never applied.
	 */
	private void getO365LicenseFilterJoinAndCriteria(RVReqParams reqParams)
	{
		String baseTableName = "O365UserGeneralDetails";
		try
		{
			// Both fields are reset first, so a filter from an earlier call on this instance does
			// not carry over.
			this.o365LicenseFilterJoin = null;
			this.o365LicenseFilterCriteria = null;
			JSONObject customParams = new JSONObject(reqParams.getCustomParams());
			String o365UserLicenseServiceMappingTableName = "O365UserLicenseServiceMapping";
			
			if(customParams.has("o365LicenseFilterType"))
			{
				String o365LicenseFilterType = customParams.getString("o365LicenseFilterType");
				
				if(o365LicenseFilterType.equals("any"))
				{
					this.o365LicenseFilterCriteria = new Criteria(Column.getColumn(baseTableName, "IS_LICENSED"), "True", 0);
				}
				else if(o365LicenseFilterType.equals("none"))
				{
					this.o365LicenseFilterCriteria = new Criteria(Column.getColumn(baseTableName, "IS_LICENSED"), "False", 0);
				}
				else if (o365LicenseFilterType.equals("custom"))
				{
					// For customFilterType "all", the inner query groups by OBJECT_ID and
					// LICENSES, which gives one row per distinct license a user holds even when
					// the mapping has several service rows for it. The outer query then compares
					// each user's count of matching licenses with the number selected: for
					// licenses A and B that number is 2.
					Boolean isAllLicenses = customParams.get("customFilterType").equals("all") ? true : false;
					if(isAllLicenses)
					{
						String o365UserTableName = "o365User";
						String o365UserLicenseMappingTableName = "o365UserLicenseMapping";
						SelectQueryImpl o365UserLMQuery = new SelectQueryImpl(Table.getTable(o365UserLicenseServiceMappingTableName, o365UserLicenseServiceMappingTableName));
						o365UserLMQuery.addSelectColumn(Column.getColumn(o365UserLicenseServiceMappingTableName, "OBJECT_ID"));
						o365UserLMQuery.addSelectColumn(Column.getColumn(o365UserLicenseServiceMappingTableName, "LICENSES"));
						o365UserLMQuery.addGroupByColumn(Column.getColumn(o365UserLicenseServiceMappingTableName, "OBJECT_ID"));
						o365UserLMQuery.addGroupByColumn(Column.getColumn(o365UserLicenseServiceMappingTableName, "LICENSES"));
						
						SelectQueryImpl o365UserQuery = new SelectQueryImpl(new DerivedTable(o365UserLicenseMappingTableName, o365UserLMQuery));
						o365UserQuery.addSelectColumn(Column.getColumn(o365UserLicenseMappingTableName, "OBJECT_ID"));
						Criteria cri = null;
						
						JSONArray selectedLicenses = customParams.getJSONArray("licenses");
						for(int k=0;k<selectedLicenses.length();k++)
						{
							if(cri == null)
							{
								cri = new Criteria(Column.getColumn(o365UserLicenseMappingTableName, "LICENSES"), selectedLicenses.getString(k), 0);
							}
							else
							{
								cri = cri.or(new Criteria(Column.getColumn(o365UserLicenseMappingTableName, "LICENSES"), selectedLicenses.getString(k), 0));
							}
						}
						o365UserQuery.setCriteria(cri);
						
						Column col = Column.getColumn(null, "*").count();
						GroupByColumn gc1 = new GroupByColumn(Column.getColumn(o365UserLicenseMappingTableName,"OBJECT_ID"),true);
						List<GroupByColumn> gcl = new ArrayList<GroupByColumn>();
						gcl.add(gc1);
						GroupByClause gbc = new GroupByClause(gcl,new Criteria(col, selectedLicenses.length(), 4));
						o365UserQuery.setGroupByClause(gbc);
						
						this.o365LicenseFilterCriteria = new Criteria(Column.getColumn(baseTableName, "OBJECT_ID"), new DerivedColumn(o365UserTableName, o365UserQuery), 8);
					}
					else
					{
						// For any other customFilterType, a user qualifies by having at least one
						// of the selected licenses. Grouping by OBJECT_ID returns each such user
						// once.
						String o365UserTableName = "o365User";
						String o365UserLicenseMappingTableName = "o365UserLicenseMapping";
						SelectQueryImpl o365UserQuery = new SelectQueryImpl(Table.getTable(o365UserLicenseServiceMappingTableName, o365UserLicenseServiceMappingTableName));
						o365UserQuery.addSelectColumn(Column.getColumn(o365UserLicenseServiceMappingTableName, "OBJECT_ID"));
						o365UserQuery.addGroupByColumn(Column.getColumn(o365UserLicenseServiceMappingTableName, "OBJECT_ID"));
						Criteria cri = null;
						
						JSONArray selectedLicenses = customParams.getJSONArray("licenses");
						for(int k=0;k<selectedLicenses.length();k++)
						{
							if(cri == null)
							{
								cri = new Criteria(Column.getColumn(o365UserLicenseServiceMappingTableName, "LICENSES"), selectedLicenses.getString(k), 0);
							}
							else
							{
								cri = cri.or(new Criteria(Column.getColumn(o365UserLicenseServiceMappingTableName, "LICENSES"), selectedLicenses.getString(k), 0));
							}
						}
						o365UserQuery.setCriteria(cri);
						this.o365LicenseFilterCriteria = new Criteria(Column.getColumn(baseTableName, "OBJECT_ID"), new DerivedColumn(o365UserTableName, o365UserQuery), 8);
					}
				}
				else if (o365LicenseFilterType.equals("advanced"))
				{
					JSONArray o365alfSelected = customParams.getJSONArray("o365alfSelected");
					SelectQueryImpl o365UserQuery = null;
					String o365UserTableName = "o365User";
					// For advancedFilterType "any", each selected license and service pair becomes
					// a condition of the form LICENSES = x AND SERVICES = y. The pairs are ORed,
					// so a user matching one pair qualifies.
					if(customParams.getString("advancedFilterType").equals("any"))
					{
						o365UserQuery = new SelectQueryImpl(Table.getTable(o365UserLicenseServiceMappingTableName, o365UserLicenseServiceMappingTableName));
						o365UserQuery.addSelectColumn(Column.getColumn(o365UserLicenseServiceMappingTableName, "OBJECT_ID"));
						o365UserQuery.addGroupByColumn(Column.getColumn(o365UserLicenseServiceMappingTableName, "OBJECT_ID"));
						Criteria cr = null;
						for(int k=0;k<o365alfSelected.length();k++)
						{
							String lic = o365alfSelected.getJSONObject(k).get("license_id").toString();
							String ser = o365alfSelected.getJSONObject(k).get("service_id").toString();
							
							Criteria cri = new Criteria(Column.getColumn(o365UserLicenseServiceMappingTableName, "LICENSES"), lic, 0);
							cri = cri.and(new Criteria(Column.getColumn(o365UserLicenseServiceMappingTableName, "SERVICES"), ser , 0));
							
							if(cr == null)
								cr = cri;
							else
								cr = cr.or(cri);
						}
						if(cr != null)
						{
							o365UserQuery.setCriteria(cr);
						}
					}
					
					// For advancedFilterType "all", the same ORed pairs are used, with a per-user
					// row count compared against the number of selected pairs. Choosing three
					// pairs gives a comparison with 3.
					if(customParams.getString("advancedFilterType").equals("all"))
					{
						o365UserQuery = new SelectQueryImpl(Table.getTable(o365UserLicenseServiceMappingTableName, o365UserLicenseServiceMappingTableName));
						o365UserQuery.addSelectColumn(Column.getColumn(o365UserLicenseServiceMappingTableName, "OBJECT_ID"));
						Criteria cr = null;
						for(int k=0;k<o365alfSelected.length();k++)
						{
							String lic = o365alfSelected.getJSONObject(k).get("license_id").toString();
							String ser = o365alfSelected.getJSONObject(k).get("service_id").toString();
							
							Criteria cri = new Criteria(Column.getColumn(o365UserLicenseServiceMappingTableName, "LICENSES"), lic, 0);
							cri = cri.and(new Criteria(Column.getColumn(o365UserLicenseServiceMappingTableName, "SERVICES"), ser , 0));
							
							if(cr == null)
								cr = cri;
							else
								cr = cr.or(cri);
						}
						if(cr != null)
						{
							o365UserQuery.setCriteria(cr);
						}
						
						Column col = Column.getColumn(null, "*").count();
						GroupByColumn gc1 = new GroupByColumn(Column.getColumn(o365UserLicenseServiceMappingTableName,"OBJECT_ID"),true);
						List<GroupByColumn> gcl = new ArrayList<GroupByColumn>();
						gcl.add(gc1);
						GroupByClause gbc = new GroupByClause(gcl,new Criteria(col, o365alfSelected.length(), 4));
						o365UserQuery.setGroupByClause(gbc);
					}
					// The finished subquery becomes a derived column matched against OBJECT_ID of
					// O365UserGeneralDetails.
					this.o365LicenseFilterCriteria = new Criteria(Column.getColumn(baseTableName, "OBJECT_ID"), new DerivedColumn(o365UserTableName, o365UserQuery), 8);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			this.o365LicenseFilterJoin = null;
			this.o365LicenseFilterCriteria = null;
		}
	}
}
