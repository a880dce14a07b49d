/*
 * Helpers for syncing ranged and linked attributes during discovery. They cover a lookup from a
 * child entity type to its parent type and an enum describing each Exchange sync key with its
 * table and policy settings. Two accessors read single values from sync Properties and JSON
 * objects. Builders fill persistence Rows for linked-attribute buffer and deletion tables, reading
 * the target table's metadata so that only columns the table defines get set.
 * addRowForAdditionProcess combines a generated unique id with formLinkedAttributeTableRow and
 * appends the result to a caller-supplied DataObject.
 */
package com.calvodex.wsmfw.apf.discovery.service.data_processor;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.util.DBUtilAdapter;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFDiscRangedAttributeSyncUtil {
	
	 private static final Logger LOGGER = Logger.getLogger(APFDiscRangedAttributeSyncUtil.class.getName());
	 
	 public static class RangedAttrParentEntityType {
	        /**
	         * Filled once in the static block and only read afterwards; MEMBER and
	         * ADMINISTRATIVE_UNIT_MEMBER are the only types given a parent.
	         */
	        private static final Map<ApplicationConstants.APFEntityType, ApplicationConstants.APFEntityType> ENTITY_TYPE_TO_PARENT_ENTITY_TYPE_MAP = new HashMap<>();

	        static {
	        	ENTITY_TYPE_TO_PARENT_ENTITY_TYPE_MAP.put(ApplicationConstants.APFEntityType.MEMBER, ApplicationConstants.APFEntityType.GROUP);
	        	ENTITY_TYPE_TO_PARENT_ENTITY_TYPE_MAP.put(ApplicationConstants.APFEntityType.ADMINISTRATIVE_UNIT_MEMBER, ApplicationConstants.APFEntityType.ADMINISTRATIVE_UNITS);
	        }

	        /**
	         * Plain map lookup, so any type other than the two mapped members returns null, and
	         * callers must handle that.
	         */
	        public static ApplicationConstants.APFEntityType getParentEntityType(ApplicationConstants.APFEntityType apfEntityType) {
	            return ENTITY_TYPE_TO_PARENT_ENTITY_TYPE_MAP.get(apfEntityType);
	        }
	    }
	 
	 /**
	  * Each constant pairs a sync key with a name, the table holding its rows, a policy flag,
	  * whether it takes part in sync deletion, and a policy type id.
	  */
	 public enum ExchangeSyncKeyDetails  {
			EXCH_ADMIN_GROUPS("msExchAdminGroup", "EXCH_ADMIN_GROUPS", "APFExchAdminGroups", false, true, null), 
			EXCH_SERVERS("msExchExchangeServer","EXCH_SERVERS", "APFExchangeServers", false, false, null),			
			MAIL_BOX_STORES("msExchPrivateMDB", "MAIL_BOX_STORES", "APFMailBoxStores", false, false, null),
			DAG_DETAILS("msExchMDBAvailabilityGroup", "DAG_DETAILS", "APFDAGDetails", false, false, null),
			/**
			 * Policy constants carry policyTypeId "1" to "9", and most of them share the
			 * APFExchangePolicies table, so that id is what separates their rows there; non-policy
			 * constants have a null id.
			 */
			EXCH_RBAC("msExchRBACPolicy", "EXCH_RBAC", "APFExchangePolicies", true, true, "1"), 
			EXCH_OWA_MAIL("msExchOWAMailboxPolicy", "EXCH_OWA_MAIL", "APFExchangePolicies", true, true, "2"),
			EXCH_SHARING("msExchSharingPolicy", "EXCH_SHARING", "APFExchangePolicies", true, true, "3"),
			EXCH_ACTIVE_SYNC("msExchMobileMailboxPolicy", "EXCH_ACTIVE_SYNC", "APFExchangePolicies", true, true, "4"),
			EXCH_ADDRESS_BOOK("msExchAddressBookMailboxPolicy", "EXCH_ADDRESS_BOOK", "APFExchangePolicies",true, true, "5"),
			EXCH_UM_RECIPIENT("msExchUMRecipientTemplate", "EXCH_UM_RECIPIENT", "APFExchUMRecipientPolicy",true, true, "6"),
			EXCH_UM_DIAL_PLAN("msExchUMDialPlan", "EXCH_UM_DAIL_PLAN", "APFExchUMDialPlan", true, true, "7"),
			/**
			 * EXCH_RETENSION and EXCH_MANAGED_FOLDER share the same sync key, so a lookup by
			 * getExchangeSyncKey alone cannot tell them apart; their policyTypeId values ("8" and
			 * "9") differ.
			 */
			EXCH_RETENSION("msExchMailboxRecipientTemplate", "EXCH_RETENSION", "APFExchangePolicies", true, true, "8"),
			EXCH_MANAGED_FOLDER("msExchMailboxRecipientTemplate", "EXCH_MANAGED_FOLDER", "APFExchangePolicies", true, true, "9"),
			REMOTE_DOMAINS("REMOTE_DOMAINS", "REMOTE_DOMAINS", "APFRemoteDomains", false, true, null), 
			EXCHANGE_OFFLINE_ADDRESSLIST("EXCHANGE_OFFLINE_ADDRESSLIST", "EXCHANGE_OFFLINE_ADDRESSLIST", "APFExchOfflineAddress", false ,true ,null);
			
			
			private final String exchangeSyncKey;
			private final String exchangeSyncKeyName;
			private final String exchangeSyncKeyTableName;
			private final boolean isPolicy;
			/**
			 * False only for EXCH_SERVERS, MAIL_BOX_STORES and DAG_DETAILS; every other constant
			 * is true.
			 */
			private final boolean includeForSyncDel;
			private final String policyTypeId; 
			
			ExchangeSyncKeyDetails(String exchangeSyncKey, String exchangeSyncKeyName, String exchangeSyncKeyTableName, boolean isPolicy, boolean includeForSyncDel, String policyTypeId)
			{
				this.exchangeSyncKey = exchangeSyncKey;
				this.exchangeSyncKeyName = exchangeSyncKeyName;
				this.exchangeSyncKeyTableName = exchangeSyncKeyTableName ;
				this.isPolicy = isPolicy;
				this.includeForSyncDel = includeForSyncDel;
				this.policyTypeId = policyTypeId;
				
			}
			
			public String getExchangeSyncKey() {
			        return exchangeSyncKey;
			}
			

			public String getExchangeSyncKeyName() {
				return exchangeSyncKeyName;
			}
			public String getExchangeSyncKeyTableName() {
				return exchangeSyncKeyTableName;
			}
			
			public boolean isPolicy() {
				return isPolicy;
			}
			public boolean includeForSyncDel() {
				return includeForSyncDel;
			}
			public String getPolicyTypeId() {
				return policyTypeId;
			}
			
		    
	}
	 /**
	  * Stores the value as a one-element ArrayList, the shape getSyncProperty casts to, and
	  * replaces any earlier value under the same name.
	  */
	 public static void addOrUpdateSyncProperty(Properties properties, String propertyName, String propertyValue) {
	        ArrayList<String> property = new ArrayList<>();
	        property.add(propertyValue);
	        properties.put(propertyName, property);
	    }
	    
	    /**
	     * Returns the first list element via String.valueOf, or "" when the key is absent or the
	     * list is empty; a value that is not an ArrayList makes the cast throw ClassCastException.
	     */
	    public static String getSyncProperty(Properties properties, String propertyName) {
	    	if (properties.containsKey(propertyName)) {
	            ArrayList<?> list = (ArrayList<?>) properties.get(propertyName);
	            if (list.size() > 0) {
	                return String.valueOf(list.get(0));
	            }
	        }
	        return "";
	    }
	    
	    /**
	     * For a JSON array only the first element is returned as a string, and an empty array
	     * makes org.json's get(0) throw a JSONException; a missing key yields "".
	     */
	    public static String getSyncProperty(JSONObject jsonObject, String key) {
	        if (jsonObject.has(key)) {
	            if (jsonObject.get(key) instanceof JSONArray) {
	                return ((JSONArray) jsonObject.get(key)).get(0).toString();
	            }
	            return jsonObject.optString(key);
	        }
	        return "";
	    }
	    
	    /**
	     * Walks the columns of the named table and matches them case-insensitively against known
	     * names, so tables with fewer columns just skip the values they lack; columns with other
	     * names are left untouched on the row.
	     */
	    public static void formLinkedAttributeTableRow(Row row, String linkedAttributeBufferTableName,  Long frontLinkObjectID, Long backLinkObjectID, Long backLinkObjectTypeID, boolean isPrimaryGroupSync, 
				String backLinkObjectDN, Long discProcessId) throws MetaDataException, DataAccessException
		{
			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(linkedAttributeBufferTableName);
			List<ColumnDefinition> columns = tableDef.getColumnList();
			for(ColumnDefinition colDef : columns) {
				String columnName = colDef.getColumnName();
				 if(columnName.equalsIgnoreCase("FRONTLINK_OBJECT_ID")){
					
				row.set(columnName, frontLinkObjectID);
				}
				else if(columnName.equalsIgnoreCase("BACKLINK_OBJECT_ID")){
				
					row.set(columnName, backLinkObjectID);
				}
				else if(columnName.equalsIgnoreCase("BACKLINK_OBJECT_DN")){
						
					row.set(columnName, backLinkObjectDN);
					}
				else if(columnName.equalsIgnoreCase("BACKLINK_OBJECT_TYPE")){
				
					row.set(columnName, backLinkObjectTypeID);
				}
				else if(columnName.equalsIgnoreCase("FRONTLINK_OBJECT_TYPE")){
					
					row.set(columnName, backLinkObjectTypeID);
				}
				else if(columnName.equalsIgnoreCase("IS_PRIMARY_GROUP_LINK")){
					
					// The boolean is persisted as the integer 1 or 0, for example true becomes 1.
					Integer primaryGroupLinkValue = isPrimaryGroupSync ? 1 : 0;
					row.set(columnName, primaryGroupLinkValue);
				}
				else if(columnName.equalsIgnoreCase("UD_PROVISIONING_ID")) {
					row.set(columnName, discProcessId);
				}
			}
		}		
	    
	    /**
	     * Same metadata-driven approach as formLinkedAttributeTableRow, limited to the id, type
	     * and process columns of a deletion table.
	     */
	    public static void formLinkedAttributeDeletionTableRow(String deletionTableName, Row row,  Long frontLinkObjectID, Long backLinkObjectID, 
				 Long backLinkObjectTypeId, Long discProcessId) throws MetaDataException, DataAccessException
		{
			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(deletionTableName);
			List<ColumnDefinition> columns = tableDef.getColumnList();
			for(ColumnDefinition colDef : columns) {
				String columnName = colDef.getColumnName();
				 if(columnName.equalsIgnoreCase("FRONTLINK_OBJECT_ID")){
					
				row.set(columnName, frontLinkObjectID);
				}
				else if(columnName.equalsIgnoreCase("BACKLINK_OBJECT_ID")){
				
					row.set(columnName, backLinkObjectID);
				}
				else if(columnName.equalsIgnoreCase("BACKLINK_OBJECT_TYPE")){
				
					row.set(columnName, backLinkObjectTypeId);
				}
				else if(columnName.equalsIgnoreCase("UD_PROVISIONING_ID")) {
					row.set(columnName, discProcessId);
				}
			}
		}
	    
	    /**
	     * Returns true once the row is appended and false if metadata lookup or row filling
	     * throws; the exception is logged at FINE with only a short INFO line, so callers must
	     * check the result.
	     */
	    public static boolean addRowForAdditionProcess(DataObject additionRow, DBUtilAdapter dbAdapter, String baseTableName, String linkedAttrBufferTable, Long frontLinkId, Long backLinkId, Long backLinkTypeID,
				boolean isPrimaryGroupSync, String backLinkDN, Long discProcessId) {
			try {
				Row row = new Row(linkedAttrBufferTable);
				// The id is generated against the UNIQUE_ID column of baseTableName, while the row
				// itself belongs to the buffer table.
				Object uniqueId = dbAdapter.generateUniqueId(baseTableName, "UNIQUE_ID");
				row.set("UNIQUE_ID", uniqueId);
				formLinkedAttributeTableRow(row, linkedAttrBufferTable, frontLinkId, backLinkId, backLinkTypeID, isPrimaryGroupSync, backLinkDN, discProcessId);
				// The row is added only after every column is set, so a failure leaves additionRow
				// unchanged.
				additionRow.addRow(row);
				return true;
			} catch (MetaDataException | DataAccessException e) {
				LOGGER.info("Exception occurred in addRowForAdditionQProcess()");
				LOGGER.log(Level.FINE, "Exception occurred with e : ", e);
				return false;
			}
		}
	    
	    /**
	     * Returns column names in the table definition's order, one array slot per column; a table
	     * with no columns yields an empty array.
	     */
	    public static String[] getTableColumnList(String rangedAttrBaseTableName) throws MetaDataException {
			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(rangedAttrBaseTableName);
			List<ColumnDefinition> columns = tableDef.getColumnList();
			String[] rangedAttrTableColumns = new String[columns.size()];
			for (int i=0; i<columns.size(); i++)
			{
				String columnName = columns.get(i).getColumnName();
				rangedAttrTableColumns[i] = columnName;
			}
			return rangedAttrTableColumns;
			
		}

}
