package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.reports.DBStringTransformerUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
* This class syncs the members of groups into the ADSMGroupMembers table.
*/
public class GroupMemberSyncImpl extends BaseSyncImpl
{
	private static Logger logger = Logger.getLogger("DomainLogger");
	private boolean isBaseTableUpdated = false;
	protected ArrayList  emptyGroupGuidList = null; //contains the group guid which have empty group

	public GroupMemberSyncImpl()
	{
		emptyGroupGuidList = new ArrayList();
		
	}

    /*
     * Group Members are not synced for mysql during FULLSYNC.
     */

	@Override
	public void addRow(Properties prop)
	{
		try
		{
		String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");		
		if(dbServerName.equalsIgnoreCase("mysql") && isFullSync)
		{
		   return;
		}

		ArrayList objectGUID = (ArrayList)prop.get("objectGUID");
		// The GUID is wrapped in braces and upper-cased so every later lookup and row key uses the
		// same form.
		String guid = "{"+ (String)objectGUID.get(0) + "}";
		guid = guid.toUpperCase();
		ArrayList resultGuid = new ArrayList();
		resultGuid.add(guid);	
		prop.put("objectGUID",resultGuid);
		// A row that carries objectSID but no whenChanged is skipped; its member data is expected
		// on a later run.
		if ((prop.get("objectSID") != null) && (prop.get("whenChanged") == null))  //though attribute is added but this is not a change in linked attribute
		{
			/*sync will add first objectGUID/SID and then data 
			*  i.e attribute will come during the next run
			*/
			return;
		}

		// The base table refresh runs only for the first row this instance handles; the flag is
		// never reset here.
		if(!isBaseTableUpdated)
		{
			DomainHandler.checkForBaseTableRefresh(domainName,CommonUtil.ADMIN_LOGIN_ID,new String[]{"Group"},true);
			isBaseTableUpdated = true;
			if(isFullSync)
			{
				logger.log(Level.INFO,"Delete the domaindetails in groupmembers table");
				// On a full sync the stored members of this domain are cleared once, before the
				// first row is queued, so the queued rows replace them rather than adding to them.
				QueueHandler.getInstance().getQueue(objClass.getId()).deleteData(domainName,"ADSMGroupMembers");
			}
		}
				
		Hashtable tableRowMap = new Hashtable();
		Properties uiValues = new Properties();
		createMultiValueRows(tableRowMap,prop,uiValues,guid);
		logger.log(Level.FINE,"tableRowMap : "+tableRowMap);
		QueueHandler.getInstance().getQueue(objClass.getId()).updateData(queueRegID,tableRowMap);
		}
		catch(Exception e)
		{
			// Failures are logged and swallowed, so one bad object does not stop the rest of the
			// sync.
			logger.log(Level.SEVERE,"Exception in addRow(SID) for object "+ prop);
			logger.log(Level.SEVERE,"Exception in addRow : "+e.getMessage());
			if(ADSMPersUtil.getLoggLevel().equalsIgnoreCase("DEBUG"))
			{
				e.printStackTrace();
			}
		}
	}
		

	protected void createMultiValueRows(Hashtable tableRowMap , Properties prop, Properties uiValues,String guid) throws Exception
	{
		String tableName = "ADSMGroupMembers";
		ArrayList multipleTableRowList = new ArrayList();
		TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName); 
		List<ColumnDefinition> columns = tableDef.getColumnList();
		ArrayList dbValues = getMemberValues(prop);
		//check for delete call
		ArrayList values = (ArrayList)prop.get("isDeleted");
		// A group flagged as deleted produces no member rows, so nothing is queued for it.
		if( values != null && values.size() > 0)
		{
			String isDeletedValue = (String)values.get(0);
			if(isDeletedValue.equals("1"))
			{
				return;
			}
		}

		// The outer loop runs over columns and the inner loop over members, so each member's row
		// string grows by one field per column, in table column order.
		for(ColumnDefinition colDef : columns){ //loop for columns
			String columnName = colDef.getColumnName();
			if(dbValues != null && dbValues.size() != 0)
			{
			for(int k=0; k < dbValues.size() ; k++){//loop for each member value

				StringBuilder sb = null;
				// One row with same columns in a table each row in multipleTableRowList represents one row in the single table.
				if(multipleTableRowList.size() > k){
					sb = (StringBuilder)multipleTableRowList.get(k);
				}
				else
				{
					sb = new StringBuilder();
					multipleTableRowList.add(k,sb);
				}

				// A delimiter goes before every field except the first, giving "a<d>b<d>c" with no
				// delimiter at the start or end.
				if(!"".equals(sb.toString())){
					sb.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
				}
				//add the unique value handler which generates it value
				if(colDef.getUniqueValueGeneration() != null){
					String uniqueId = DBStringTransformerUtil.generateUVHValue(colDef.getUniqueValueGeneration().getGeneratorName(),tableDef);
					// A null generated id adds nothing after the delimiter, which leaves that
					// field empty.
					if(uniqueId != null)
						sb.append(EscapeUtil.getEscapedQuotedString(uniqueId));
				}
				//add 'FrontLink_ObjectID' value.
				else if(colDef.isChildOf(baseTableName)){
					sb.append(EscapeUtil.getEscapedQuotedString(guid));
				}
				//else add value from its respective variable if value is null add db null.
				else
				{
					Hashtable dbValue = (Hashtable)dbValues.get(k);
					if(dbValue.get(columnName) != null)
					{
						String value = (String)dbValue.get(columnName);
						sb.append(EscapeUtil.getEscapedQuotedString(value));
	
					}
					else{
						QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
						sb.append(queryGen.getDBNullValue());
					}
				}
			}
			}
			else
			{
			 // With no members, the GUID is added once for each column, so the list can hold
			 // duplicates.
			 emptyGroupGuidList.add(guid);
			}
			
		}


		if(multipleTableRowList.size() > 0)
		{
			for(int i = 0; i < multipleTableRowList.size() ; i++)
			{

				// Each builder is swapped for its String in place, keeping the index, so the queue
				// gets plain strings.
				StringBuilder sb = (StringBuilder)multipleTableRowList.remove(i);
				multipleTableRowList.add(i,sb.toString());
			}
			Hashtable hash = new Hashtable();
			// The row list is keyed by the group GUID under the table name, the shape updateData
			// expects.
			hash.put(guid,multipleTableRowList);
			tableRowMap.put(tableName,hash);
		}
	}


	public ArrayList getMemberValues(Properties prop)
	{
		ArrayList dbValues = new ArrayList();
		// Removed members come from range 0-0 with IS_DELETED "0". Added members from range 1-1
		// and the full "member" list both use "1".
		if(prop.get("member;range=0-0")!=null)
		{ // list of dn of removed members
			ArrayList removedMembersList= (ArrayList)prop.get("member;range=0-0"); // attribute added with range for removed 	
			fillList(dbValues, removedMembersList, "0");
		}
		if(prop.get("member;range=1-1")!=null)
		{ //list of dn of added members.
			ArrayList addedMembersList= (ArrayList)prop.get("member;range=1-1"); // attribute added with range for added members
			fillList(dbValues, addedMembersList, "1");
		}
		if(prop.get("member")!=null)
		{
			//list of dn of all members
			ArrayList allMembersList= (ArrayList)prop.get("member"); // attribute added for getting all members.
			fillList(dbValues, allMembersList, "1");					
		}
		return dbValues;
	}
    
    /*
    *adds each member DN with the corresponding IS_DELETED value to dbValues;
    *null and deleted-object DNs are only counted
    */
	
	public void fillList(ArrayList dbValues, ArrayList membersList, String isDeleted)
	{ 
	    for(int i=0; i< membersList.size(); i++)
	    {
	     	String memberDN = (String)membersList.get(i);
	        // A null DN or a DN under the domain's Deleted Objects container adds to
	        // deletedMemberCount and gets no row.
	        if((memberDN == null) || memberDN.endsWith("CN=Deleted Objects,"+domainDN))
            {
		deletedMemberCount = deletedMemberCount+1;
		continue;
	    	}
	        Hashtable member = new Hashtable();
                member.put("DISPLAY_MEMBERS", (String)membersList.get(i));
	        member.put("IS_DELETED", isDeleted);
                dbValues.add(member);		
        }
	}
	 
	@Override
	public void updateEmptyValuesGuidProp()
	{
	}

	@Override
	public void updateMemberDetails()
	{

	}

	
}
