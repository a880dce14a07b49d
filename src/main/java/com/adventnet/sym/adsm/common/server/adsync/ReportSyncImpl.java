/*
 * Turns each Active Directory object delivered during a sync into delimited database rows and
 * hands them to the per-class update queue. setProperties must run first: it scans the configured
 * attributes once to set the has* flags, and it loads password-settings data, the domain's
 * maxPwdAge and the manager temp file. Those flags then decide which extra steps addRow takes for
 * every object. addRow normalizes the GUID and resolves the object's unique id. It builds one row
 * per single-valued table through createRows and one row per value for multi-valued tables through
 * createMultiValueRows, and it also feeds the SID queue and manager tracking. finalizeSync closes
 * the manager temp file and, if a deleted object was seen, writes "-" into MANAGER and
 * MANAGED_BY_DN of groups, computers and OUs whose managed-by DN matches a recorded DN.
 */
package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.PolicyHandler;
import com.adventnet.sym.adsm.common.server.SidQueue;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.reports.DBStringTransformerUtil;
import com.adventnet.sym.adsm.common.server.reports.RowUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DynamicTableUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/*
 * This is the Active Directory Object Synchronizer Class which handles all the updations for Active Directory Objects
 */
public class ReportSyncImpl extends BaseSyncImpl{

    /**
     * LDAP attribute whose first value getGuid returns; it is protected so subclasses can read a
     * different key.
     */
    protected String attrKey = "objectGUID";

    private static Logger logger = Logger.getLogger("ADSyncLogger");

    protected String tableKey = "UNIQUE_ID";

    /**
     * Collects the object type passed to each setProperties call.
     */
    ArrayList objectClass = new ArrayList();

    Hashtable<String,TableDefinition> tableDefHash = new Hashtable<String,TableDefinition>();

    private Hashtable otherPropertiesHash;

    /**
     * Status table taken from additionalProp under DC_STATUS_OBJECT in setProperties; addRow
     * writes its running count into it under COUNT, so addRow must not run before setProperties.
     */
    private Hashtable dcStatusObject = null;

    /**
     * Holds "1", added once per configured isDeleted attribute; addRow assigns this list as
     * isDeleted to objects whose DN lies under the domain's Deleted Objects container.
     */
    ArrayList vlist = new ArrayList();

    /**
     * SID queue that receives the object's property set in addRow whenever objectSID is among the
     * configured attributes.
     */
    protected SidQueue queue = null;

    /**
     * Makes the full-sync wipe of the SID table happen at most once per instance, on the first
     * object added.
     */
    private boolean isSidTableDeleted = false;

    /**
     * Counts every addRow call, including objects later skipped for lacking a GUID.
     */
    int count = 0;

    /**
     * Flags set by setProperties from the configured attribute list; each attribute sets at most
     * one of them because the checks form an else-if chain.
     */
    Boolean hasIsDeleted = Boolean.FALSE;
    Boolean hasCN = Boolean.FALSE;
    Boolean hasDN = Boolean.FALSE;
    Boolean hasSid = Boolean.FALSE;
    Boolean hasPasswordStatus =Boolean.FALSE;
    Boolean hasManagedBy = Boolean.FALSE;
    Boolean hasPhotoattr = Boolean.FALSE;
    /**
     * Extra values passed to RowUtil.getDBCustomizedValues for every column; setProperties stores
     * the domain's maxPwdAge here.
     */
    Hashtable dbProps  = new Hashtable();
    /**
     * Maps an object's unique id, as a string, to its resultant PSO DN; fillPSObjects fills it and
     * addRow reads it to set msDS-ResultantPSO. A value is null when the stored DN is not one of
     * the domain's PSOs.
     */
    private HashMap<String, String> uvhVsPSDN =new HashMap<String, String>();
    
    /**
     * Called once per object; any exception is logged, sets exceptionOccured and skips only this
     * object, so the sync continues with the next one.
     */
    public void addRow(Properties prop) {
        dcStatusObject.put("COUNT", ++count);
        try{
			String objectGUID = getGuid(prop);
			// Objects without an objectGUID value are counted but produce no rows.
			if (objectGUID == null) {
				return;
			}
            String guid = "{"+objectGUID+"}";
            ArrayList resultGuid = new ArrayList();
            resultGuid.add(guid);
            // The braced GUID replaces the raw list, so every later read of objectGUID from prop
            // sees the same form used for the cache lookup; for example a raw value abc becomes
            // {abc}.
            prop.put("objectGUID",resultGuid);
            //the unique id is looked up from the guid
            String uniqueId = ObjectUVHCache.getUniqueIdForGuid(guid,objClass.getId(),domainName);
            // For users, groups and contacts that arrive with isDeleted, the DN currently cached
            // for the object is written to the manager temp file, and isManagerUpdation makes
            // finalizeSync clear manager references to that DN.
            if(hasIsDeleted && prop.get("isDeleted")!=null && (objClass.getId().equals(ADSyncConstants.GROUP_CLASS_ID) || objClass.getId().equals(ADSyncConstants.USER_CLASS_ID) || objClass.getId().equals(ADSyncConstants.CONTACT_CLASS_ID))){
                String oldDn = ObjectUVHCache.getInstance().getDN(Long.parseLong(uniqueId));
                if(oldDn!=null && !oldDn.isEmpty()){
                    isManagerUpdation=true;
                    updateManagerTempFile(uniqueId,oldDn);
                }
            }
            // Keeps the cache's DN-to-id mapping current so DN lookups resolve to this object; it
            // is skipped when the object has no unique id yet.
            if(hasDN){
                String dn = RangedAttributeSyncUtil.getSyncProperty(prop,"distinguishedName");
                if(dn!=null && uniqueId!=null){
                    ObjectUVHCache.getInstance().addDnToHash(dn,Long.parseLong(uniqueId),objClass.getId());   
                }
            }
            if(prop.get("name") != null && prop.get("distinguishedName")!=null){
                updateTempFile(prop);
            }
            
            // When cn is configured but not sent, the name values stand in for it.
            if(hasCN){
                if(prop.get("name") != null && prop.get("cn")==null ){
                    prop.put("cn",(ArrayList)prop.get("name")); 
                }
            }
            // An object counts as deleted when isDeleted was not sent but its DN ends with this
            // domain's Deleted Objects container; with domainDN "DC=corp,DC=local", a DN ending in
            // "CN=Deleted Objects,DC=corp,DC=local" gets isDeleted set to vlist.
            if(hasIsDeleted){
                if(prop.get("isDeleted")==null && prop.get("distinguishedName")!= null){
                    ArrayList distinguishedName =(ArrayList) prop.get("distinguishedName");
                    String DN_STRING=(String)distinguishedName.get(0);
                    
                    if(DN_STRING.endsWith("CN=Deleted Objects,"+domainDN)){
                        prop.put("isDeleted",vlist);
                    }
                }
            }
            
                // The PSO DN is stored as a plain String, unlike the list values elsewhere in
                // prop; only ids mapped to a known PSO DN receive it.
                if(hasPasswordStatus){
                    String psoExistDN =uvhVsPSDN.get(uniqueId);
                    if(psoExistDN != null)
                    prop.put("msDS-ResultantPSO",psoExistDN);
                }
            
            
            // The key is the table name and the value a one-entry Hashtable from the object's key
            // to its row data; a table whose row building fails is left out.
            Hashtable tableRowMap = new Hashtable(); //key : table name, value : table row data
	        // Each configured table is built once per object; multi-valued tables get a list of
	        // rows, others a single delimited row.
	        for(int i=0;i<tableNames.size();i++){
	            String tableName = (String)tableNames.get(i);
	            ArrayList attributeList = (ArrayList)attributeProps.get(tableName);
	            //we are performing this operation once per table
	            if(multiValueTables.contains(tableName)){
	                createMultiValueRows(tableName,attributeList,tableRowMap,prop,guid,uniqueId);	                
	            }else{
	            	createRows(tableName,attributeList,tableRowMap,prop,guid,uniqueId);  
	            }
	        }
            //once we have the table row map and unique id we can update all the entries into the queue
            QueueHandler.getInstance().getQueue(objClass.getId()).updateData(queueRegID, tableRowMap);
            // The SID table is emptied for this object type only on a full sync and only before
            // the first object is queued; incremental syncs keep existing rows.
            if(hasSid){
                if(isFullSync && !isSidTableDeleted){
                    logger.log(Level.INFO, "Deleting all objects of "+objectType+" of domain "+domainName);
                    SidTableObject sidTableObject = new SidTableObject(sidTableName);
                    sidTableObject.deleteRows(objectType);
                    isSidTableDeleted=Boolean.TRUE;
                }
                prop.setProperty("DOMAIN_NAME", domainName);
                // UNIQUE_ID and OBJECT_CLS are attached only when isDeleted was sent as an empty
                // list; an absent or non-empty list, such as vlist, leaves them unset.
                if(prop.get("isDeleted")!=null){
                    ArrayList l = (ArrayList)prop.get("isDeleted");
                    if(l.isEmpty()){
                        prop.setProperty("UNIQUE_ID",uniqueId);
                        prop.setProperty("OBJECT_CLS",objClass.getObjectClass());
                    }
                }
               
                queue.addToQueue(prop);
            }
            if(hasManagedBy){
                updateManagerHash(prop);
            }
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception in addRow in ReportSyncImpl for object "+prop);
            e.printStackTrace();
            exceptionOccured=Boolean.TRUE;
        }
    }
	
    /**
     * Returns the first value of the attrKey list, or null when the attribute is missing or empty,
     * which makes addRow skip the object.
     */
    protected String getGuid(Properties prop) {
    	ArrayList guids = (ArrayList)prop.get(attrKey);
		if (guids != null && !guids.isEmpty()) {
		    String guid = (String)guids.get(0);
		    return guid;
		}
    	return null;
    }
    /**
     * Builds one delimited row for a single-valued table: the escaped quoted unique id, or the
     * braced GUID when the object has no id yet, followed by one field per entry of attributeList
     * in list order. Exceptions are printed and swallowed here, so the table is then missing from
     * tableRowMap instead of failing the whole object.
     */
    protected void createRows(String tableName,ArrayList attributeList,Hashtable tableRowMap,
                              Properties prop,String guid, String uniqueId)throws Exception{
        try{
            StringBuilder tableString = new StringBuilder();
            if (uniqueId != null) {
            	EscapeUtil.appendEscapedQuotedString(uniqueId, tableString);
            }
            else {
            	EscapeUtil.appendEscapedQuotedString(guid,tableString);
            }
        	TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
	        for(int j=0;j<attributeList.size();j++){
	            Properties p = (Properties)attributeList.get(j);
	            String ldapName = (String)p.get("ATTRIB_LDAP_NAME");
	            String columnName = (String)p.get("ATTRIB_COLUMN_NAME");
	            QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator(Boolean.FALSE);
	            ArrayList values = RowUtil.getDBCustomizedValues(domainName,columnName,ldapName,prop,dbProps,rb);
	            //this is the list we got from the property list.
	            ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columnName);
	            // Tables whose names end in CustomDetails get their values reshaped for custom
	            // fields, and BOOLEAN columns then go through getBooleanFieldValues.
	            if(tableName.endsWith("CustomDetails")){
	                values = RowUtil.getCustomFieldValues(values,colDef,rb,isSyncUSNType.booleanValue());   
	            }
                if(colDef.getDataType().equals("BOOLEAN") && values != null){
                    values = RowUtil.getBooleanFieldValues(values, rb);
                }
	            String value = null;
	            // With no value, a USN-based sync always writes a default: "-" for CHAR columns,
	            // otherwise "0" converted to the column type. Other syncs write that default only
	            // when the attribute was sent empty or a full sync omitted it. In any other case,
	            // such as an incremental sync that did not send the attribute, the generator's DB
	            // null value is written.
	            if(values==null || values.isEmpty() ){
	            	if(isSyncUSNType){
	            		value = "-";
	            		String dataType = colDef.getDataType();
	  				  	if(!dataType.equals("CHAR")){
	  				  		value = MetaDataUtil.convert("0", dataType).toString();
	  				  	}
	            	}
	            	else{
	            		if((prop.get(ldapName)!=null && ((ArrayList)prop.get(ldapName)).isEmpty()) || (isFullSync && !prop.containsKey(ldapName))){
	            			//If the value is null, then we need to find out if the value is present in the prop
	            			value = "-";
	            			String dataType = colDef.getDataType();
	            			if(!dataType.equals("CHAR")){
	            				value = MetaDataUtil.convert("0", dataType).toString();
	            			}
	            		} else {
		            		value = queryGen.getDBNullValue();
	            		}
	            	}
	            }
	            else{
	                // Only the first value is stored; any further values of the attribute are
	                // dropped here.
	                value = values.get(0).toString();
	                value = EscapeUtil.getEscapedQuotedString(value);
	            }
	            tableString.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER+value); 
	        }
	        //putting the table information into the table row map.
	        Hashtable hash = new Hashtable();
	        // The row key matches the leading field: the unique id when known, otherwise the GUID.
	        if(uniqueId!=null){
	        	hash.put(uniqueId,tableString.toString());
	        }
	        else{
	        	hash.put(guid,tableString.toString());
	        }
	        tableRowMap.put(tableName,hash);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Builds one row per value of the table's attribute, reading only the first entry of
     * attributeList. Columns, in table-definition order, form the outer loop and values the inner
     * loop, so builder k receives one field per column for value k. Example: values [a, b] with a
     * base-table key column followed by a plain column give rows "<id><delim>a" and
     * "<id><delim>b".
     */
    protected void createMultiValueRows(String tableName,ArrayList attributeList,Hashtable tableRowMap,
                                        Properties prop,String guid,String uvhId)throws Exception{
        try{
            ArrayList multipleTableRowList = new ArrayList();
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
            List<ColumnDefinition> columns = tableDef.getColumnList();
            Iterator<ColumnDefinition> it = columns.iterator();
			String attribLdapName=(String) ((Hashtable)attributeList.get(0)).get("ATTRIB_LDAP_NAME");
			Integer attribId=(Integer) ((Hashtable)attributeList.get(0)).get("ATTRIB_ID");
			Integer relational_type=(Integer) ((Hashtable)attributeList.get(0)).get("RELATIONAL_TYPE");
			
            ArrayList dbValues = (ArrayList)prop.get(attribLdapName);
            
	        //One delimited row is built per value of the multi-valued attribute.
            boolean isCMA = Boolean.FALSE;
	        // isCMA holds when the attribute id lies strictly between the class's custom attribute
	        // start and end range and the relational type is 1; then UNIQUE_ID is filled like a
	        // base-table key column. With a range of 1000 to 2000, id 1500 qualifies but id 1000
	        // does not.
	        if(objClass.getCustomAttribStartRange()!=null){
	        	isCMA =  attribId.intValue() > objClass.getCustomAttribStartRange().intValue()
			   			&& attribId.intValue() < objClass.getEndRange().intValue()
			   			&& relational_type.intValue() == 1;
	        }
	        
	        if(dbValues!=null){
				while(it.hasNext()){
					ColumnDefinition colDef=it.next();
					String columnName = colDef.getColumnName();
					// An attribute sent with no values maps the table to an empty row list under
					// the object's key; this repeats for each column with the same result.
					if(dbValues.size()!=0){
						for(int k=0;k<dbValues.size();k++){
							StringBuilder tableString = new StringBuilder();
							StringBuilder sb = null;
							// The first column creates builder k, and later columns reuse it.
							if(multipleTableRowList.size()>k){
								sb = (StringBuilder)multipleTableRowList.get(k);
							}else{
								sb = new StringBuilder();
								multipleTableRowList.add(k,sb);
							}
							// The delimiter goes before every field except the first of a row.
							if(!"".equals(sb.toString())){
								sb.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
							}
							// Columns with a unique value generator get a fresh value from
							// DBStringTransformerUtil; when it returns null the field stays empty
							// after its delimiter.
							if(colDef.getUniqueValueGeneration() != null){
				        		String uniqueId = DBStringTransformerUtil.generateUVHValue(colDef.getUniqueValueGeneration().getGeneratorName(), tableDef);
				        		if(uniqueId != null){
				        			sb.append(EscapeUtil.getEscapedQuotedString(uniqueId));
				        		}
				        	} else if(colDef.isChildOf(baseTableName) || (isCMA&& columnName.equalsIgnoreCase("UNIQUE_ID"))) {
				        		
				        		// Key columns take the unique id; without one, UNIQUE_ID gets an
				        		// empty quoted string and other key columns get the GUID.
				        		if(uvhId!=null){
				        			sb.append(EscapeUtil.getEscapedQuotedString(uvhId));
				        		} else {
				        			if(columnName.equalsIgnoreCase("UNIQUE_ID")){
				        				sb.append(EscapeUtil.getEscapedQuotedString(""));
									}else{
										sb.append(EscapeUtil.getEscapedQuotedString(guid));	
									}
				        		}
							}
							else if(columnName.equalsIgnoreCase("OBJECT_GUID")){
                                sb.append(EscapeUtil.getEscapedQuotedString(guid));
                            } else {
								// Plain columns take value k; the cast to String requires the
								// attribute's values to be strings.
								String value = (String)dbValues.get(k);
								sb.append(EscapeUtil.getEscapedQuotedString(value));
							}
						}
					}
					else{
						Hashtable hash = new Hashtable();
	                    if(uvhId!=null){
	                    	hash.put(uvhId, new ArrayList());
	                    }
	                    else{
	                    	hash.put(guid,new ArrayList());
	                    }
	                    tableRowMap.put(tableName,hash);
					}
				}
				// Builders are replaced by their strings in place; removing and re-adding at the
				// same index keeps the row order.
				if(multipleTableRowList.size()>0){
					for(int i=0;i<multipleTableRowList.size();i++){
						StringBuilder sb = (StringBuilder)multipleTableRowList.remove(i);
						multipleTableRowList.add(i,sb.toString());
					}
					Hashtable hash = new Hashtable();
                    if(uvhId!=null){
                    	hash.put(uvhId, multipleTableRowList);
                    }
                    else{
                    	hash.put(guid,multipleTableRowList);
                    }
                    tableRowMap.put(tableName,hash);
				}
			}
			else if(isSyncUSNType.booleanValue()){
				Hashtable hash = new Hashtable();
                if(uvhId!=null){
                	hash.put(uvhId, new ArrayList());
                }
                else{
                	hash.put(guid,new ArrayList());
                }
                tableRowMap.put(tableName,hash);
            }
	        
			
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
	

    /**
     * Besides passing everything to the base class, keeps the SID queue and the DC status table
     * for addRow and resolves domainDN for the Deleted Objects check.
     */
    public void setProperties(String domainName,String baseTableName,String objectType,Long queueRegID,boolean isFullSync, SidQueue queue,ArrayList multiValueTables,Hashtable tableColumns,PrintWriter writer,String tempTableName,Hashtable managerHash,Hashtable additionalProp){
        super.setProperties(domainName,baseTableName,objectType,queueRegID,isFullSync,queue,multiValueTables,tableColumns,writer,tempTableName,managerHash,additionalProp);
        otherPropertiesHash = additionalProp;
        this.queue = queue;
        objectClass.add(objectType);
        dcStatusObject = (Hashtable)additionalProp.get("DC_STATUS_OBJECT");
        domainDN=DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
        // Scans every attribute of every table once; a match sets one flag and ends the else-if
        // chain, so a column named PASSWORD_STATUS never also counts as distinguishedName or
        // managedBy.
        for(int i=0;i<tableNames.size();i++){
            String tableName = (String)tableNames.get(i);
            ArrayList attributeList = (ArrayList)attributeProps.get(tableName);
            for(int j=0;j<attributeList.size();j++){
                Properties p = (Properties)attributeList.get(j);
                String ldapName = (String)p.get("ATTRIB_LDAP_NAME");
                String columnName =(String) p.get("ATTRIB_COLUMN_NAME");              
                if(ldapName.equals("isDeleted")){
                    hasIsDeleted = Boolean.TRUE;
                    this.vlist.add("1");
                }
                else if(ldapName.equals("cn")){
                    hasCN = Boolean.TRUE;
                }
                else if(ldapName.equals("objectSID")){
                    hasSid = Boolean.TRUE;
                }
                else if (columnName.equalsIgnoreCase("PASSWORD_STATUS")){
                	hasPasswordStatus =Boolean.TRUE;
                } 
                else if(ldapName.equalsIgnoreCase("distinguishedName")){
                    hasDN = Boolean.TRUE;
                }
                else if(ldapName.equalsIgnoreCase("managedBy")){
                    hasManagedBy = Boolean.TRUE;
                }else if(columnName.equals("PHOTO_FILE") ||
						columnName.equals("THUMBNAIL_LOGO") ||
						columnName.equals("JPEG_PHOTO") ||
						columnName.equals("PHOTO_ATTR")){
			    	hasPhotoattr = true;
			    }
            }
        }
        // Photo folders are emptied only on a full sync.
        if(hasPhotoattr && isFullSync){
       	cleanPhotoForReports();
        }
        // A failure to load PSO data is printed and leaves uvhVsPSDN unfilled, so no object gets
        // msDS-ResultantPSO.
        if(hasPasswordStatus){
        try {
			fillPSObjects();
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
          }
        
        try{
            // The domain's maxPwdAge goes into dbProps so RowUtil can use it when deriving values;
            // if the lookup fails or yields no value, the key stays absent.
            Properties policy = PolicyHandler.getPolicies(domainName,1L);
            String domMaxPwdAge = policy.getProperty("maxPwdAge");
            dbProps.put("maxPwdAge", domMaxPwdAge);
        }catch(Exception e){
            e.printStackTrace();
        }
        // Get temp file for manager updation 
        try {
            // The manager temp file and table names derive from queueRegID, so each registration
            // has its own; a failure leaves managerUpdationWriter null, which finalizeSync
            // tolerates.
            managerUpdationTempFileName = ADSyncUtil.getManagerTempFileName(this.queueRegID);
            managerUpdationWriter = FileManager.getWriter(managerUpdationTempFileName);
            managerUpdationTempTableName = ADSyncUtil.getManagerTempTableName(this.queueRegID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Runs once after the last addRow. The writer is flushed and closed before
     * updateManagerToBaseTable because that step loads the file into the database; the temp file
     * is deleted afterwards whether or not manager updates ran.
     */
    public void finalizeSync(){
        if(objectType.equalsIgnoreCase("attributeSchema")){
            ADSyncUtil.updateIsDefaultAttributes();
        }	
        if(managerUpdationWriter != null){
            managerUpdationWriter.flush();
            managerUpdationWriter.close();
        }
        if(isManagerUpdation){
            updateManagerToBaseTable();
        }
        FileManager.deleteFile(managerUpdationTempFileName);
    }
    
    /**
     * Builds a set of the domain's PSO DNs, stored as a map from each DN to itself. It then reads
     * UNIQUE_ID and PSO_RESULTANT for this domain's base-table rows and maps each id to its PSO
     * DN, or to null when that DN is not among the domain's PSOs. The base table is queried only
     * when the domain has at least one PSO.
     */
    private void fillPSObjects() throws DataAccessException{
    	
    	
    	
    	HashMap<String, String> hashMap =new HashMap<String, String>();
    	 Criteria crit1 = new Criteria(Column.getColumn("ADSMDomainPSObjects", "DOMAIN_NAME"), domainName, 0);
         DataObject dataObj = CommonUtil.getCachedPersistence().get("ADSMDomainPSObjects",crit1);
         ArrayList list = CommonUtil.getList(dataObj,"ADSMDomainPSObjects");
         for(int i=0;i<list.size();i++){
        	 
             Properties prop = (Properties)list.get(i);
             hashMap.put((String)prop.get("PSO_DIS_NAME"), (String)prop.get("PSO_DIS_NAME"));
         }    	
         if(!hashMap.isEmpty()){
        	 
        	 	String psoResultant = "PSO_RESULTANT";
        	
    		 	Table table = Table.getTable(baseTableName);
    	        Criteria crit = new Criteria(Column.getColumn(baseTableName, "DOMAIN_NAME"), domainName, 0);
    	        crit = crit.and(new Criteria(Column.getColumn(baseTableName, psoResultant), null, 1));
    	        SelectQuery selectQuery = new SelectQueryImpl(table);
    	        selectQuery.addSelectColumn(Column.getColumn(baseTableName, "UNIQUE_ID"));
    	        selectQuery.addSelectColumn(Column.getColumn(baseTableName, psoResultant));
    	        selectQuery.addSelectColumn(Column.getColumn(baseTableName, "DOMAIN_NAME"));
    	        selectQuery.setCriteria(crit);
    	        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
    	        Iterator iterator = dataObject.getRows(baseTableName);
            	while(iterator.hasNext()){
            		Row row = (Row)iterator.next();
            		String psoDN = (String)row.get(psoResultant);
            		String psDN = hashMap.get(psoDN);
            		uvhVsPSDN.put(((Long)row.get("UNIQUE_ID")).toString(), psDN);
            	}
         }
    
    }
    /**
     * Creates if needed, then empties, one folder per photo attribute under
     * webapps/adsm/temp/userPhotos/<attribute>/<domain> in the product home, falling back to the
     * server.home property. Each folder is handled on its own, so a failure on one is printed and
     * the rest are still cleaned.
     */
    public void cleanPhotoForReports() {
		
		String attrList[] = {"thumbnailPhoto", "thumbnailLogo","jpegPhoto", "photo"};
	
		String serverHome = System.getProperty("product.home");

		if (serverHome == null) {
			serverHome = System.getProperty("server.home");
		}

		for (String attr : attrList) {

			String dir = "webapps" + File.separator + "adsm" + File.separator+ "temp" + File.separator+ "userPhotos"+ File.separator;
			dir += attr + File.separator + domainName;

			try {
				File downloadDir = new File(serverHome + File.separator + dir);
				downloadDir.mkdirs();
				FileUtils.cleanDirectory(downloadDir);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}    
    }
    /**
     * Loads the manager temp file into a temp table and joins it to the group, computer and OU
     * base tables on MANAGER_DN against MANAGED_BY_DN, so the result holds every object whose
     * manager was recorded as deleted.
     */
    private void updateManagerToBaseTable() {
        try {
            // The first two arrays are parallel, so index i pairs a base table with its class id;
            // baseTableColumns gives the field order of each row built below.
            String[] basetables = {"ADSMGroupGeneralDetails","ADSMComputerGeneralDetails","ADSMOUDetails"};
            Integer[] classIds = {ADSyncConstants.GROUP_CLASS_ID,ADSyncConstants.COMPUTER_CLASS_ID,ADSyncConstants.OU_CLASS_ID};
            String[] baseTableColumns = {"UNIQUE_ID","MANAGER","MANAGED_BY_DN"};
            HashMap<Long, Integer> queueRegIdVsObjectType = new HashMap<Long, Integer>();
            if (!DynamicTableUtil.isTableExists(managerUpdationTempTableName)) {
                DynamicTableUtil.createManagerUpdationTempTable(managerUpdationTempTableName);   
            }
            DataObject dataObject = null;
            QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
            DBUtil.dumpToDatabase(managerUpdationTempTableName, managerUpdationTempFileName, queryGenerator,"UNIQUE_ID,MANAGER_DN");         
            
            SelectQuery selectQuery = new SelectQueryImpl(new Table(managerUpdationTempTableName));
            selectQuery.addSelectColumn(Column.getColumn(managerUpdationTempTableName,"UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails","UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails","UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMOUDetails","UNIQUE_ID"));
            selectQuery.addJoin(new Join(managerUpdationTempTableName, "ADSMGroupGeneralDetails", new String[]{"MANAGER_DN"},new String[]{"MANAGED_BY_DN"},1));
            selectQuery.addJoin(new Join(managerUpdationTempTableName, "ADSMOUDetails", new String[]{"MANAGER_DN"},new String[]{"MANAGED_BY_DN"},1));
            selectQuery.addJoin(new Join(managerUpdationTempTableName, "ADSMComputerGeneralDetails", new String[]{"MANAGER_DN"},new String[]{"MANAGED_BY_DN"},1));
            dataObject = CommonUtil.getPersistence().get(selectQuery);
            for(int index=0;index<basetables.length;index++){
                Hashtable hash = new Hashtable();
                String tableName = basetables[index];
                Iterator it = dataObject.getRows(tableName);
                boolean isUpdate = false;
                while(it.hasNext()){
                    Row row = (Row) it.next();
                    StringBuilder sb = new StringBuilder();
                    // Each matching object gets the row "<id><delim>-<delim>-", writing "-" into
                    // MANAGER and MANAGED_BY_DN; keying by id collapses an object matched by
                    // several deleted DNs into one row.
                    String val = String.valueOf(row.get("UNIQUE_ID"));
                    sb.append(val+QueueUtil.COPY_FILE_TO_DB_DELIMITER+"-"+QueueUtil.COPY_FILE_TO_DB_DELIMITER+"-");
                    hash.put(val, sb.toString());
                    isUpdate = true;
                }
                // Tables with no matches are skipped, so no queue registration is made for them.
                if(isUpdate){
                    Hashtable tableRowMap = new Hashtable();
                    Hashtable tableNameVsColumns = new Hashtable();
                    ArrayList baseTableObjIds = new ArrayList();
                    baseTableObjIds.add(classIds[index]);
                    tableNameVsColumns.put(tableName,new ArrayList(Arrays.asList(baseTableColumns)));
                    // Each table gets its own queue registration limited to these columns; the id
                    // is kept so the data can be flushed after all tables are queued.
                    Long queueRegId = QueueHandler.getInstance().registerForUpdate(baseTableObjIds, tableNameVsColumns);
                    queueRegIdVsObjectType.put(queueRegId, classIds[index]);
                    tableRowMap.put(tableName, hash);
                    QueueHandler.getInstance().getQueue(classIds[index]).updateData(queueRegId, tableRowMap);
                }
            }
            try {
                // For each registration, the single-argument updateData, postNativeData and
                // deRegister run in that order; an error here is printed, and the temp table is
                // still dropped.
                for (Long queueRegId : queueRegIdVsObjectType.keySet()) {
                    QueueHandler.getInstance().getQueue(queueRegIdVsObjectType.get(queueRegId)).updateData(queueRegId);
                    QueueHandler.getInstance().postNativeData(queueRegId);
                    QueueHandler.getInstance().deRegister(queueRegId);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            DynamicTableUtil.dropDynamicTable(managerUpdationTempTableName);
            
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
