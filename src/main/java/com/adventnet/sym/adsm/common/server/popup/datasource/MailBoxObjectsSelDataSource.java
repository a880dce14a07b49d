/*
 * Supplies mail-enabled directory objects to a popup, either as table rows or as value/label
 * search suggestions. Each fill method first calls init to load the request's popup data model,
 * then reads the module's column layout to find the unique-value and unique-display columns. It
 * resolves the domain and turns the request's objectClass and recipientType arrays into filters.
 * It then picks the OU scope from workflow, OU-based delegation or helpdesk rules, optionally
 * refreshes cached directory data, and asks ExchangeHandler for a total count and one page of
 * objects. The public fields are overwritten by every init call, so an instance only reflects the
 * latest request.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.DataSet;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupSearchDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.UpdateObjectUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mailbox objects data source for the Popup
 */
public class MailBoxObjectsSelDataSource implements FillDataModel {

    /**
     * Stays 1 until init replaces it with the request's PDM id.
     */
    public Long pdmId = 1L;
    /**
     * Null until init runs; both fill methods dereference it after calling init.
     */
    public PopupDataModel pdmObject = null;
    public PopupReqParams popupReqParams = null;
    
    /**
     * Initializes the variables
     *
     * @param popupReqParams object containing the params to retrieve the
     * Popup's configuration
     */
    public void init( PopupReqParams popupReqParams ) {
        // fillSearchDataModel reads the request through this field rather than its own parameter,
        // so init must run before any other work in that method.
        this.popupReqParams = popupReqParams;
        this.pdmId          = popupReqParams.getPDMId();
        // Fetches the popup selection for this popup and login, then its data model for the PDM
        // id; a null selection here would throw NullPointerException.
        this.pdmObject      = PopupSingleton.getInstance().getPopupSelection( popupReqParams.getPopupId(), popupReqParams.getLoginId())
                                                          .getPDM( this.pdmId );
    }


    /**
     * Builds one list per object and a parallel map keyed by column name. Each list holds the
     * unique value, then the display value, then every visible view column in order. The lists
     * become the table data and the maps become the table view data.
     */
    @Override
    public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
        PopupTableDataModel     popupTableModel = (PopupTableDataModel) iDataModel;
        Connection              connection      = null;
        DataSet                 dataSet         = null;
        // Runs outside the try block, so a failure while loading the data model reaches the caller
        // instead of being printed.
        init( popupReqParams );
        try {
            // The view is looked up under the admin login id, so every user gets the same column
            // layout for the module.
            Long                cvId                            = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
            popupTableModel.setColumnList( ColumnConfiguration.getViewColumnList(cvId) );
            ArrayList           totalColumn                     = ColumnConfiguration.getTotalColumnList(cvId);
            Iterator            i;
            HashMap             map;
            // All columns are scanned, including hidden ones; if several carry a flag, the last
            // one wins. A column map without either flag unboxes null, and the resulting
            // NullPointerException is caught below, leaving the model partly filled.
            for ( i=totalColumn.iterator(); i.hasNext(); ) {
                map                     = (HashMap) i.next();
                Boolean isUniqueColumn  = (Boolean) map.get( "IS_UNIQUE_VALUE_COLUMN" );
                if ( isUniqueColumn ) {
                    popupTableModel.setUniqueColumnMap(map);
                }
                Boolean isUniqueDisplayColumn   = (Boolean) map.get( "IS_UNIQUE_DISPLAY_COLUMN" );
                if ( isUniqueDisplayColumn ) {
                    popupTableModel.setUniqueDisplayColumnMap(map);
                }
            }
            // When the request value does not resolve to a domain name, it is taken to be the name
            // itself and its default naming context is computed.
            String              domainDN    = popupReqParams.getDomainName();
            String              domainName  = DomainUtil.getDomainName(domainDN);
            if( domainName == null ) {
                domainName  = domainDN;
                domainDN    = DomainUtil.getDefaultNamingContext(domainName);
            }
            JSONObject			inputParamsMap		    = popupReqParams.getInputParamsMap();
            // org.json's getJSONArray throws if a key is absent or not an array, so the request
            // must carry both objectClass and recipientType.
            JSONArray			objectClassJsonArr 	    = inputParamsMap.getJSONArray( "objectClass" );
            JSONArray			recipientTypeJsonArr 	= inputParamsMap.getJSONArray( "recipientType" );
            String[]            objectClass             = null;
            String[]            recipientType           = null;
            // Group data needs refreshing when no class filter is given or when the filter names
            // "group" in any case. For example, [] gives true with objectClass left null,
            // ["user","contact"] gives false, and ["user","Group"] gives true.
            boolean             updateGroupDetails      = true;
            int                 objectClassCount        = objectClassJsonArr.length();
            if( objectClassCount >0 ) {
                updateGroupDetails  = false;
                objectClass     = new String[objectClassCount];
                for( int count = 0; count < objectClassCount; count++ ) {
                    objectClass[count]  = objectClassJsonArr.getString( count );
                    String objClass     = objectClass[count];
                    if( objClass.equalsIgnoreCase( "group" ) ) {
                        updateGroupDetails  = true;
                    }
                }
            }
            int                 recipientTypeCount      = recipientTypeJsonArr.length();
            // An empty array leaves recipientType null rather than a zero-length array.
            if( recipientTypeCount >0 ) {
                recipientType   = new String[recipientTypeCount];
                for( int count = 0; count < recipientTypeCount; count++ ) {
                    recipientType[count]    = recipientTypeJsonArr.getString( count );
                }
            }
            
            String              searchTxt               = popupReqParams.getSearchTxt();
            // Turns the text into a contains match: "ann" becomes "*ann*", and an empty string
            // becomes "*", which matches everything.
            if( !searchTxt.equals("") ) {
                searchTxt   = "*" + searchTxt + "*";
            }
            else {
                searchTxt   = "*";
            }
            Long				loginId				    = popupReqParams.getLoginId();
			
			/*Check the availability of the list of Ou Based on Delegation and Workflow*/
			ArrayList			ouList					= new ArrayList();
            HashMap             ouAndExcludeMap         = null;
			Boolean				isExcludeChildOu		= false;
			boolean				isRequester				        = WorkFlowUserHandler.isRequester(loginId);
			
			// The OU scope is chosen in order. A workflow requester (isWorkFlow equal to "true" in
			// any case) gets the requester OU DNs and child-OU exclusion. Otherwise, with the
			// OU_BASED_DELEGATION parameter true and a nonzero role action id, the delegated OUs
			// come with their per-OU exclude map. Otherwise the helpdesk OU list for the login
			// applies.
			if(inputParamsMap.has("isWorkFlow") && inputParamsMap.get("isWorkFlow").toString().equalsIgnoreCase("true") && isRequester) {
                ouList 					    = WFRequesterUtil.getOUListDN(domainName, loginId);
                isExcludeChildOu            = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
            } else if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && popupReqParams.getRoleActionId() != 0) {
                ouAndExcludeMap    = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, popupReqParams.getRoleActionId(), popupReqParams.getAuthObject());
                // A null delegation map leaves ouList empty and ouAndExcludeMap null.
                if(ouAndExcludeMap != null) {
                    ouList = new ArrayList(ouAndExcludeMap.keySet());
                }
            }else{
                ouList 					= HelpdeskUtil.getOUList(domainName, loginId);
			}
			
            // The refresh runs before the count and fetch below so that both read the refreshed
            // data; groups are refreshed only when the class filter allows them.
            if( popupReqParams.getRefreshFlag().equalsIgnoreCase("true") ) {
                ExchangeHandler.addMailBoxObjects( domainName, loginId, true,true );
                if( updateGroupDetails ) {
                    String[]    group   = {"group"};
                    UpdateObjectUtil.getNewCount( group, searchTxt, domainName, null, popupReqParams.getRefreshFlag(), ouList );
                }
                com.adventnet.sym.adsm.common.server.DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"User"});
             }
			Long				authLoginId				= loginId;
			// org.json's getBoolean accepts a boolean or the strings "true"/"false" and throws on
			// anything else.
			boolean				isWorkflowMode			= inputParamsMap.has("isWorkFlow") ? inputParamsMap.getBoolean("isWorkFlow") : false;	
			if(isWorkflowMode && isRequester){
				// For a workflow requester, null is passed in place of the login id; their OU
				// scope already comes from the workflow branch above.
				authLoginId	= null;
			}
			// The count and the page use identical filters, so the total matches what paging can
			// reach; startingIndex and range select the page.
			Long				count				= ExchangeHandler.getMailBoxObjectsCount( searchTxt, domainName, ouList, objectClass, recipientType, authLoginId, (boolean) isExcludeChildOu, ouAndExcludeMap );
            ArrayList           objectList          = ExchangeHandler.getMailBoxObjects( searchTxt, domainName, popupReqParams.getStartingIndex(), popupReqParams.getRange(), ouList, objectClass, recipientType,authLoginId, (boolean) isExcludeChildOu, ouAndExcludeMap );
            ArrayList                 columns         = popupTableModel.getColumnList();
            HashMap             uniqueColumnMap         = popupTableModel.getUniqueColumnMap();
            HashMap             uniqueDisplayColumnMap  = popupTableModel.getUniqueDisplayColumnMap();
            ArrayList           tableData               = new ArrayList();
            ArrayList           tableViewData           = new ArrayList();
            // Example: with unique column U, display column D and view columns [A, B], a row
            // becomes [u, d, a, b] and the map becomes {U:u, D:d, A:a, B:b}. A property the object
            // lacks yields null. A view column equal to U repeats in the list but not in the map.
            if( objectList != null ) { 
                for( int row=0; row<objectList.size(); row++ ) {
                    Properties  prop                    = (Properties) objectList.get(row);
                    ArrayList   tableRow                = new ArrayList();
                    HashMap tableRowMap                 = new HashMap();
                    String      columnName              = (String) uniqueColumnMap.get("COLUMN_NAME");
                    tableRow.add( prop.getProperty( columnName ) );
                    tableRowMap.put( columnName , prop.getProperty( columnName ) );
                    columnName          = (String) uniqueDisplayColumnMap.get("COLUMN_NAME");
                    tableRow.add(prop.getProperty( columnName ));
                    tableRowMap.put( columnName , prop.getProperty( columnName ) );
                    for( int index=0; index< columns.size(); index++ ) {
                        HashMap mapDetails  = (HashMap) columns.get( index );
                        columnName          = (String) mapDetails.get( "COLUMN_NAME" );
                        tableRow.add( prop.getProperty( columnName ) );
                        tableRowMap.put( columnName , prop.getProperty( columnName ) );
                    }
                    tableData.add( tableRow );
                    tableViewData.add( tableRowMap );
                }
            }
            // The results are set only after every row is built, so an exception earlier leaves
            // them unset.
            popupTableModel.setTotalResultCount( count.intValue() );
            popupTableModel.setTableData( tableData );
            popupTableModel.setIsSingleOrMultiple( pdmObject.getIsSingleOrMultiple() );
            popupTableModel.setTableViewData( tableViewData );
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            DBUtil.closeDataSetAndConnection( dataSet, connection );
        }
    }


    /**
     * Left empty, so this source gives the popup no tree data.
     */
    @Override
    public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
    }


    /**
     * Left empty, so this source gives no add/remove data.
     */
    @Override
    public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
    }


    /**
     * Follows the same steps as fillTableDataModel, with two differences: the search is a prefix
     * match, and each result is a map holding only VALUE (the unique column) and LABEL (the
     * display column).
     */
    @Override
    public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel iDataModel) {
        PopupSearchDataModel    popupSearchModel = (PopupSearchDataModel) iDataModel;
        Connection              connection      = null;
        DataSet                 dataSet         = null;
        // Outside the try block; from here on, the body reads the popupReqParams field set by
        // init.
        init( popupreqparams );
        try {
            ResourceBundleMgr.getInstance().getBundle();
            String              moduleName      = pdmObject.getModuleName();
            Long                cvId            = ColumnConfiguration.getCVId(moduleName, DelegationUtil.ADMIN_LOGIN_ID);
            popupSearchModel.setColumnList( ColumnConfiguration.getViewColumnList( cvId ) );
            ArrayList           totalColumn                     = ColumnConfiguration.getTotalColumnList(cvId);
            for ( Iterator i=totalColumn.iterator(); i.hasNext(); ) {
                HashMap map             = (HashMap) i.next();
                Boolean isUniqueColumn  = (Boolean) map.get( "IS_UNIQUE_VALUE_COLUMN" );
                if ( isUniqueColumn ) {
                    popupSearchModel.setUniqueColumnMap(map);
                }
                Boolean isUniqueDisplayColumn   = (Boolean) map.get( "IS_UNIQUE_DISPLAY_COLUMN" );
                if ( isUniqueDisplayColumn ) {
                    popupSearchModel.setUniqueDisplayColumnMap(map);
                }
            }
            String              domainDN    = popupReqParams.getDomainName();
            String              domainName  = DomainUtil.getDomainName(domainDN);
            if( domainName == null ) {
                domainName  = domainDN;
                domainDN    = DomainUtil.getDefaultNamingContext(domainName);
            }
            JSONObject			inputParamsMap		    = popupReqParams.getInputParamsMap();
            JSONArray			objectClassJsonArr 	    	= inputParamsMap.getJSONArray( "objectClass" );
            JSONArray			recipientTypeJsonArr 	   	= inputParamsMap.getJSONArray( "recipientType" );
            String[]            objectClass             	= null;
            String[]            recipientType           	= null;
            boolean             updateGroupDetails      	= true;
            int                 objectClassCount       		= objectClassJsonArr.length();
            if( objectClassCount >0 ) {
                updateGroupDetails  = false;
                objectClass     = new String[objectClassCount];
                for( int count = 0; count < objectClassCount; count++ ) {
                    objectClass[count]  = objectClassJsonArr.getString( count );
                    String objClass     = objectClass[count];
                    if( objClass.equalsIgnoreCase( "group" ) ) {
                        updateGroupDetails  = true;
                    }
                }
            }
            int                 recipientTypeCount      = recipientTypeJsonArr.length();
            if( recipientTypeCount >0 ) {
                recipientType   = new String[recipientTypeCount];
                for( int count = 0; count < recipientTypeCount; count++ ) {
                    recipientType[count]    = recipientTypeJsonArr.getString( count );
                }
            }
            String              searchTxt               = popupReqParams.getSearchTxt();
            if( !searchTxt.equals("") ) {
                // A prefix match, unlike the table's contains match: "ann" becomes "ann*", and an
                // empty string becomes "*".
                searchTxt   = searchTxt + "*";
            }
            else {
                searchTxt   = "*";
            }
            Long				loginId				    = popupReqParams.getLoginId();
			
			//Check the availability of the list of Ou Based on Delegation and Workflow
			ArrayList			ouList					= new ArrayList();
            HashMap             ouAndExcludeMap         = null;
			Boolean				isExcludeChildOu		= false;
			boolean				isRequester				= WorkFlowUserHandler.isRequester(loginId);
			
			if(inputParamsMap.has("isWorkFlow") && inputParamsMap.get("isWorkFlow").toString().equalsIgnoreCase("true") && isRequester) {
                ouList 					= WFRequesterUtil.getOUListDN(domainName, loginId);
                isExcludeChildOu        = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
            } else if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && popupReqParams.getRoleActionId() != 0) {
                ouAndExcludeMap    = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, popupReqParams.getRoleActionId(), popupReqParams.getAuthObject());
                if(ouAndExcludeMap != null) {
                    ouList = new ArrayList(ouAndExcludeMap.keySet());
                }
            }else{
                ouList 					= HelpdeskUtil.getOUList(domainName, loginId);
			}
			
            // The refresh calls differ from the table path: addMailBoxObjects takes three
            // arguments here, and updateDomainDatas takes a trailing false.
            if( popupReqParams.getRefreshFlag().equalsIgnoreCase("true") ) {
                ExchangeHandler.addMailBoxObjects( domainName, loginId, true );
                if( updateGroupDetails ) {
                    String[]    group   = {"group"};
                    UpdateObjectUtil.getNewCount( group, searchTxt, domainName, null, popupReqParams.getRefreshFlag(), ouList );
                }
                com.adventnet.sym.adsm.common.server.DomainHandler.updateDomainDatas( domainName, loginId, new String[]{"User"}, false );
            }
			Long				authLoginId			= loginId;
			boolean				isWorkflowMode		= inputParamsMap.has("isWorkFlow") ? inputParamsMap.getBoolean("isWorkFlow") : false;
			if(isWorkflowMode && isRequester){
					authLoginId	= null;
			}
            Long				count				= ExchangeHandler.getMailBoxObjectsCount( searchTxt, domainName, ouList, objectClass, recipientType, authLoginId, (boolean)isExcludeChildOu, ouAndExcludeMap );
            ArrayList           objectList          = ExchangeHandler.getMailBoxObjects( searchTxt, domainName, popupReqParams.getStartingIndex(), popupReqParams.getRange(), ouList, objectClass, recipientType, authLoginId, (boolean)isExcludeChildOu, ouAndExcludeMap );
            popupSearchModel.getColumnList();
            HashMap             uniqueColumnMap         =  popupSearchModel.getUniqueColumnMap();
            HashMap             uniqueDisplayColumnMap  =  popupSearchModel.getUniqueDisplayColumnMap();
            ArrayList           searchViewData          = new ArrayList();
            // Visible view columns are not copied; each suggestion carries only its value and
            // label.
            if( objectList != null ) {
                for( int row=0; row<objectList.size(); row++ ) {
                    Properties  prop            = (Properties) objectList.get(row);
                    HashMap     tableRow        = new HashMap();
                    String      columnName      = (String) uniqueColumnMap.get("COLUMN_NAME");
                    tableRow.put( "VALUE", prop.getProperty( columnName ) );
                    columnName	= (String) uniqueDisplayColumnMap.get("COLUMN_NAME");
                    tableRow.put( "LABEL" , prop.getProperty( columnName ) );
                    searchViewData.add( tableRow );
                }
            }
            // Set only after all suggestions are built; an earlier exception is printed and leaves
            // these unset.
            popupSearchModel.setTotalResultCount( count.intValue() );
            popupSearchModel.setIsSingleOrMultiple( pdmObject.getIsSingleOrMultiple() );
            popupSearchModel.setSearchViewData( searchViewData );
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            DBUtil.closeDataSetAndConnection( dataSet, connection );
        }
    }
}
