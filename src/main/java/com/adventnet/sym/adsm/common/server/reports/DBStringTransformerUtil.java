/*
 * Builds delimiter-joined row strings for each table an object class's attributes map to, from a
 * directory object's property values, keyed by the base table's primary key value. getReportRows
 * gathers the distinct tables named by the attribute rows, with the base table first. It builds
 * one row for each single-valued table and one row per value for each multi-valued table, and
 * fills uiProps with each attribute's values along the way. The base table must come first because
 * its row captures the primary key value and OBJECT_GUID that later tables' rows reuse. Helper
 * methods collect attribute ids for CVC data and read the object class from native properties.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCUtil;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBStringTransformerUtil {

	private static Logger logger = Logger.getLogger(DBStringTransformerUtil.class.getName());

	/**
	 * The object class name is read from prop and lowercased to find the ObjectClass. Any
	 * exception, including the NullPointerException from a missing object class value, is printed
	 * and null is returned.
	 */
	public static Hashtable getReportRows(Properties prop, ArrayList attributes, String domainName, Properties uiProps, Hashtable dbProps, AdventNetResourceBundle rb) {
		Hashtable hash = null;
		try {
			String objectClass = getObjectClass(prop);
				ObjectClass object = DirectoryObjectAPI.getInstance().getObjectClass(objectClass.toLowerCase());
				hash = getReportRows(object, prop, attributes, domainName, uiProps, dbProps, rb);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return hash;
	}

	/**
	 * The result maps each table name to a Hashtable keyed by the base primary key value. The
	 * value is one row string for a single-valued table, or a list of row strings for a
	 * multi-valued table. An exception is printed and the tables built so far are returned;
	 * because Hashtable rejects null keys, a null base key value ends processing this way.
	 */
	public static Hashtable getReportRows(ObjectClass object, Properties prop, ArrayList attributes, String domainName, Properties uiProps, Hashtable dbProps, AdventNetResourceBundle rb) {
		Hashtable hash = new Hashtable();
		try {
			String baseTableName = object.getBaseTable();
			ArrayList multiValueTables = object.getMultiValueTables();
			object.getChildTables();
			// From here on, only the attribute subset returned by MultiDCUtil is used, both for
			// the table list and for the per-table lookups.
			attributes = MultiDCUtil.getNonMultiDCAttribs(attributes);
			ArrayList tableNames = new ArrayList();
			for (int i = 0; i < attributes.size(); i++) {
				Hashtable attribute = (Hashtable) attributes.get(i);
				String tableName = (String) attribute.get("TABLE_NAME");
				// Empty table names are skipped and each name is kept once. The base table is
				// inserted at index 0, so its row is built first and sets basePrimaryColumnValue
				// and objectGuid before any other table uses them.
				if (!tableName.isEmpty() && !tableNames.contains(tableName)) {
					if (tableName.equalsIgnoreCase(baseTableName))
						tableNames.add(0, tableName);
					else
						tableNames.add(tableName);
				}
			}
			TableDefinition baseTableDef = MetaDataUtil.getTableDefinitionByName(baseTableName);
			PrimaryKeyDefinition basePrimaryKeyDef = baseTableDef.getPrimaryKey();
			List<String> basePrimaryColumns = basePrimaryKeyDef.getColumnList();
			// Only the first column of the base table's primary key serves as the row key.
			String basePrimaryColumn = basePrimaryColumns.get(0);
			String basePrimaryColumnValue = null;
			String objectGuid = null;
			for (int i = 0; i < tableNames.size(); i++) {
				String tableName = (String) tableNames.get(i);
				TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
				PrimaryKeyDefinition primaryKeyDef = tableDef.getPrimaryKey();
				primaryKeyDef.getColumnList();
				tableDef.getForeignKeyList();
				
				ArrayList attribute = getAttribsForTable(tableName, attributes);
				if (multiValueTables.contains(tableName)) {
					Boolean isCMA=false;
					ArrayList<Integer> attribIndexList = new ArrayList<>();
					// For "cma" tables, every attribute whose id lies within the object's start
					// and end range is used, but only when a custom attribute start range exists.
					// isCMA reflects only the last such attribute. Example: with custom start 100
					// and end 200, id 150 with RELATIONAL_TYPE 1 gives true, while id 100 gives
					// false.
					if(tableName.toLowerCase().startsWith("cma")){
						for (int indx =0; indx<attribute.size(); indx++) {
							Hashtable attributeRow = (Hashtable) attribute.get(indx);
							Integer relational_type = (Integer) attributeRow.get("RELATIONAL_TYPE");
							Integer attribId = (Integer) attributeRow.get("ATTRIB_ID");
							if(attribId >= object.getStartRange() && attribId <= object.getEndRange() && object.getCustomAttribStartRange()!=null){
								isCMA = attribId > object.getCustomAttribStartRange() && attribId< object.getEndRange() && relational_type == 1;
								attribIndexList.add(indx);
							}	
						}
					}else {
						// Other multi-value tables use only their first attribute row.
						if(!attribute.isEmpty())
							attribIndexList.add(0);
					}
					if(!attribIndexList.isEmpty()){	
						// For each chosen attribute, rowStringList index k holds the row for the
						// attribute's k-th value in prop, built one column at a time.
						for(Integer attribIndex : attribIndexList){
							ArrayList rowStringList = new ArrayList();
							Hashtable attributeRow = (Hashtable) attribute.get(attribIndex); 
							String ldapName = (String) attributeRow.get("ATTRIB_LDAP_NAME");
							String uiCol= (String) attributeRow.get("ATTRIB_COLUMN_NAME");
							Integer attribId = (Integer) attributeRow.get("ATTRIB_ID");
							prop.put("isCMA", isCMA);
							List<ColumnDefinition> columns = tableDef.getColumnList();
							Properties servicePlansProps = new Properties();
							ArrayList values = (ArrayList) prop.get(ldapName);

							for (ColumnDefinition coldefn : columns) {
								String columnName = coldefn.getColumnName();
								// The SERVICES column is left out here because each service plan
								// is appended as the last column when rows are expanded below.
								if(tableName.equalsIgnoreCase("O365UserLicenseServiceMapping") && columnName.equalsIgnoreCase("SERVICES")){
									continue;
								}
								ArrayList dbValues = RowUtil.getDBCustomizedValues(domainName, columnName, ldapName, prop, dbProps, rb);
								// When no customized values come back, a single placeholder is
								// used: "-", or an empty Properties for attribute 17018.
								if (dbValues == null) {
									dbValues = new ArrayList();
									// attribute 17018 holds Properties mapping a license to its service plans
									if(!attribId.equals(17018)){
										dbValues.add("-");
									}else{
										dbValues.add(new Properties());
									}
								}
								// -1 means no attribute row names this column, so uiProps is left
								// untouched.
								Integer uiAttribId = getUIAttribID(attribute, columnName);
								if (uiAttribId != -1) {
									uiProps.put(uiAttribId, dbValues);
								}
								// There is one pass per value of the attribute in prop, so an
								// attribute absent from prop produces no rows.
								for (int k = 0; values != null && k < values.size(); k++) {
									StringBuilder sb = null;
									if (rowStringList.size() > k) {
										sb = (StringBuilder)rowStringList.get(k);
									}
									else {
										sb = new StringBuilder();
										rowStringList.add(k,sb);
									}
									
									// The delimiter precedes every column except the first one in
									// each row.
									if(!"".equals(sb.toString())) {
										sb.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
									}
									// Each column is filled by the first rule that applies. A
									// column with a generator gets a fresh generated value for
									// every row. OBJECT_GUID gets the base table's GUID. A column
									// that is a child of the base table, or an
									// OBJECT_GUID/UNIQUE_ID column in a CMA table, gets the base
									// key value. Any other column gets the k-th customized value.
									if(coldefn.getUniqueValueGeneration()!=null) {
										String uniqueId = generateUVHValue(coldefn.getUniqueValueGeneration().getGeneratorName(),tableDef);
										if(uniqueId!=null) {
											sb.append(EscapeUtil.getEscapedQuotedString(uniqueId));
										}
									} else if(columnName.equalsIgnoreCase("OBJECT_GUID") && objectGuid!=null) {
										sb.append(EscapeUtil.getEscapedQuotedString(objectGuid));
									} else if((coldefn.isChildOf(baseTableName)) || (isCMA && (columnName.equalsIgnoreCase("OBJECT_GUID") || columnName.equalsIgnoreCase("UNIQUE_ID") ) ) ) {
										EscapeUtil.appendEscapedQuotedString(basePrimaryColumnValue,sb);
									} else {
										if(dbValues != null && !dbValues.isEmpty()) {
											String value = null;
											if(!attribId.equals(17018)){
												value = (String) dbValues.get(k);
											}else{
												// For 17018, the first property name of the k-th
												// Properties is the license written to this column.
												// Its service plan list is kept under row index k
												// for the expansion step.
												Properties licenseDetails = (Properties) dbValues.get(k);
												Enumeration e = licenseDetails.propertyNames();
												value = (String) e.nextElement();
												ArrayList servicePlans = (ArrayList)licenseDetails.get(value);
												servicePlansProps.put(k, servicePlans);
											}
											sb.append(EscapeUtil.getEscapedQuotedString(value));
										} else {
											sb.append(EscapeUtil.getEscapedQuotedString(""));
										}
									}
								}
							}

								Hashtable rowHash = new Hashtable();
								if (rowStringList.size() > 0 ) {
									// With no service plans, each StringBuilder is replaced in
									// place by its string.
									if(servicePlansProps.size()==0){
										for(int k = 0; k < rowStringList.size();k++){
											StringBuilder sb = (StringBuilder) rowStringList.remove(k);
											rowStringList.add(k,sb.toString());
										}
									}else{
										// Each row with plans becomes one row per plan, with the
										// escaped plan appended as the last column. Rows without a
										// plan entry are dropped. Example: row "L1" with plans
										// [P1, P2] yields two rows, L1 followed by P1 and L1
										// followed by P2.
										ArrayList rowsList = new ArrayList();
										for(int k = 0; k < rowStringList.size();k++){
											StringBuilder sb = (StringBuilder) rowStringList.get(k);
											if(servicePlansProps.get(k)!=null){
												ArrayList servicePlans = (ArrayList)servicePlansProps.get(k);
												for(int l = 0 ; l < servicePlans.size(); l++){
													StringBuilder cursb = new StringBuilder(sb.toString());
													cursb.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
													cursb.append(EscapeUtil.getEscapedQuotedString(servicePlans.get(l)));
													rowsList.add(cursb.toString());
												}
											}
										}
										rowStringList = rowsList;
									}
									// A new rowHash replaces this table's entry on every attribute
									// pass, so only the rows of the last chosen attribute remain.
									rowHash.put(basePrimaryColumnValue, rowStringList);
									hash.put(tableName,rowHash);
								}else{
									// An attribute with no values still records the table, with an
									// empty list.
									rowHash.put(basePrimaryColumnValue, new ArrayList());
									hash.put(tableName,rowHash);
								}
							}
						}
					}
				
				else {
					// A single-valued table gets exactly one row: one column per attribute row, in
					// attribute order.
					StringBuffer rowStr = new StringBuffer();
					final QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
					for (int j = 0; j < attribute.size(); j++) {
						Hashtable attributeRow = (Hashtable) attribute.get(j);
						String columnName = (String) attributeRow.get("ATTRIB_COLUMN_NAME");
						String ldapName = (String) attributeRow.get("ATTRIB_LDAP_NAME");
						Integer attribId = (Integer) attributeRow.get("ATTRIB_ID");
						// For "objectsid" and "objectId", the alternate casing is tried when the
						// given spelling has no value. ExternalDirectoryObjectId always reads
						// ObjectId.
						if(ldapName.equalsIgnoreCase("objectsid") && prop.get(ldapName)==null){
							ldapName = "objectSid";
						}
						else if(ldapName.equalsIgnoreCase("objectId") && prop.get(ldapName)==null) {
							ldapName = "ObjectId";
						}
						else if(ldapName.equalsIgnoreCase("ExternalDirectoryObjectId")){
							ldapName = "ObjectId";
						}
						// A missing LOGON_TO entry becomes an empty list, so the customized-value
						// lookup sees the key as present.
						if(columnName.equalsIgnoreCase("LOGON_TO") && !prop.containsKey(ldapName)) {
							prop.put(ldapName, new ArrayList());
						}
						ArrayList vals = RowUtil.getDBCustomizedValues(domainName, columnName, ldapName, prop, dbProps, rb);
						ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columnName);
						if(tableName.endsWith("CustomDetails")) {
							vals = RowUtil.getCustomFieldValues(vals, colDef, rb);
						}
						if(colDef.getDataType().equals("BOOLEAN")) {
							vals = RowUtil.getBooleanFieldValues(vals, rb);
						}
						// A missing or empty list, or a null first value, is replaced by a
						// default. Non-CHAR types get "0" converted to the column's data type, and
						// CHAR columns get "-". Only the first value ever goes into the row.
						if (vals == null || (vals != null && (vals.isEmpty() || vals.get(0) == null))) {
							vals = new ArrayList();
							String dataType = colDef.getDataType();
							if(!dataType.equals("CHAR")) {
								vals.add(MetaDataUtil.convert("0", dataType).toString());
							} else {
								vals.add("-");
							}
							
						}
						String value = vals.get(0).toString();

						// uiProps receives the full value list, not just the first value written
						// to the row.
						uiProps.put(attribId, vals);
						if(columnName.equalsIgnoreCase("OBJECT_GUID")) {
							objectGuid = value;
						}
						if(baseTableName.equalsIgnoreCase(tableName) && basePrimaryColumn.equalsIgnoreCase(columnName))
						{
							basePrimaryColumnValue = value;
						}
						if(!"".equals(rowStr.toString())) {
							rowStr.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
						}
						rowStr.append(queryGen.getEscapedString(value));
					}
					// A UNIQUE_ID base key with no value is taken from ObjectUVHCache, looked up
					// by the base table and the object GUID.
					if(basePrimaryColumn.equalsIgnoreCase("UNIQUE_ID") && (basePrimaryColumnValue == null || basePrimaryColumnValue.isEmpty())) {
						basePrimaryColumnValue = ObjectUVHCache.getUniqueIdStr(baseTableName,objectGuid);
					}
					// The base key value is appended as the last column when dbProps sets
					// appendUVH to true, or for any non-base table other than the three listed.
					// The base table's own row therefore ends without it unless appendUVH is set.
					if((dbProps != null && dbProps.containsKey("appendUVH")  && (Boolean)(dbProps.get("appendUVH"))) || (!baseTableName.equalsIgnoreCase(tableName) && !tableName.equalsIgnoreCase("O365UserSignInActivity") && !tableName.equalsIgnoreCase("O365GroupExchangeDetails") && !tableName.equalsIgnoreCase("O365TeamChannelsGeneralDetails"))) {
						rowStr.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER+queryGen.getEscapedString(basePrimaryColumnValue));
					}
					Hashtable value = new Hashtable();
					value.put(basePrimaryColumnValue,rowStr.toString());
					hash.put(tableName,value);
				}
			}
			logger.log(Level.FINE,"Row strings : " + hash);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hash;
	}

	/**
	 * The match is case-insensitive and the first one wins. Each entry is cast to Properties.
	 */
	private static Integer getUIAttribID(ArrayList attribute, String columnName) {
		for (int i = 0; i < attribute.size(); i++) {
			Properties p = (Properties) attribute.get(i);
			String col = (String) p.get("ATTRIB_COLUMN_NAME");
			if (col.equalsIgnoreCase(columnName))
				return (Integer) p.get("ATTRIB_ID");
		}
		return -1;

	}

	/**
	 * Returns the attribute rows themselves, not their ids, whose TABLE_NAME matches
	 * case-insensitively, keeping their original order.
	 */
	public static ArrayList getAttribsForTable(String tableName, ArrayList attributes) {
		ArrayList attribIds = new ArrayList();
		for (int i = 0; i < attributes.size(); i++) {
			Hashtable h = (Hashtable) attributes.get(i);
			String tabName = (String) h.get("TABLE_NAME");
			if (tableName.equalsIgnoreCase(tabName)) {
				attribIds.add(h);
			}
		}
		return attribIds;
	}

	/**
	 * Distinct LDAP names are read from ADSMAttributeDetails for the ids from getAttributeIds. On
	 * an exception the trace is printed and the names gathered so far are returned.
	 */
	public static ArrayList getNativeAttributes(DataObject cvcDataDO) {
		ArrayList attributes = new ArrayList();
		try {
			ArrayList attributeIds = getAttributeIds(cvcDataDO);
			DataObject attributeDO = CommonUtil.getPersistence().get("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attributeIds.toArray(), 8));
			Iterator attributeIt = attributeDO.getRows("ADSMAttributeDetails");
			while (attributeIt.hasNext()) {
				Row r = (Row) attributeIt.next();
				String ldapName = (String) r.get("ATTRIB_LDAP_NAME");
				if (!attributes.contains(ldapName))
					attributes.add(ldapName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.INFO,"Attributes list for the Native : " + attributes);
		return attributes;
	}

	private static ArrayList getAttributeIds(DataObject cvcDataDO) {
		return getAttributeIds(cvcDataDO, null);
	}

	/**
	 * Ids come from three sources in order: CVCColumnCustomData rows for the given object id (or
	 * for every object id in the data object when none is given), each object class's native
	 * mandatory attributes, and NATIVE rows of ADMPReportsMandatoryAttributes. Only ids from the
	 * last source are checked for duplicates.
	 */
	private static ArrayList getAttributeIds(DataObject cvcDataDO,Integer objectId) {
		ArrayList attributeIds = new ArrayList();
		try {
			ArrayList objectIds = new ArrayList();
			if(objectId != null) {
				objectIds.add(objectId);
			} else {
				objectIds = CVCDataUtil.getObjectIds(cvcDataDO);
			}
			Iterator attributeIterator = cvcDataDO.getRows("CVCColumnCustomData",
					new Criteria(Column.getColumn("CVCColumnCustomData", "OBJECT_ID"), objectIds.toArray(), 8));
			while (attributeIterator.hasNext()) {
				Row attributeRow = (Row) attributeIterator.next();
				Integer attribId = (Integer) attributeRow.get("ATTRIB_ID");
				attributeIds.add(attribId);
			}

			for (int i = 0; i < objectIds.size(); i++) {
				ObjectClass object = DirectoryObjectAPI.getInstance().getObjectClass((Integer) objectIds.get(i));
				ArrayList nativeMandatoryAttributes = object.getNativeMandatoryAttributes();
				attributeIds.addAll(nativeMandatoryAttributes);
			}
			Criteria reportManCrit = new Criteria(Column.getColumn("ADMPReportsMandatoryAttributes", "OBJECT_ID"), objectIds.toArray(), 8);
			reportManCrit = reportManCrit.and(new Criteria(Column.getColumn("ADMPReportsMandatoryAttributes", "TYPE"), "NATIVE", 0));
			DataObject reportMandDO = CommonUtil.getPersistence().get("ADMPReportsMandatoryAttributes", reportManCrit);
			Iterator reportMandIt = reportMandDO.getRows("ADMPReportsMandatoryAttributes");
			while (reportMandIt.hasNext()) {
				Row r = (Row) reportMandIt.next();
				Integer attId = (Integer) r.get("ATTRIB_ID");
				if (!attributeIds.contains(attId))
					attributeIds.add(attId);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return attributeIds;
	}

	private static String getDBTransformerMultiValue(Properties prop, String ldapName, String columnName, String domainName) {
		String value = null;

		if (columnName.equalsIgnoreCase("MEMBERS") || columnName.equalsIgnoreCase("MEMBER_OF") || ldapName.equalsIgnoreCase("managedBy") || ldapName.equalsIgnoreCase("authOrig") || ldapName.equalsIgnoreCase("unauthOrig")) {
			value = prop.getProperty("cn");

		}

		else if (columnName.equalsIgnoreCase("DISPLAY_MEMBERS") || columnName.equalsIgnoreCase("MEMBEROF_LOCATION")) {
			String displayMembers = null;
			String cn = prop.getProperty("cn");
			String dn = prop.getProperty("distinguishedName");
			String objectDomain = DomainUtil.getDomainNamefromDN(dn);
			String ouName = ReportAttributeHandler.getInstance().getLocation(objectDomain, dn);
			if (ouName != null && !ouName.equals("")) {
				if (cn != null)
					displayMembers = cn + "[" + ouName + "]";
				else
					displayMembers = "-";
			} else {
				displayMembers = cn + "[ Users ]";
			}
			value = displayMembers;

		} else if (columnName.equalsIgnoreCase("GROUP_MEMBER_OBJECTGUID") || columnName.equalsIgnoreCase("MR_MEMBER_OBJECTGUID") || columnName.equalsIgnoreCase("GROUP_OBJECT_GUID") || columnName.equalsIgnoreCase("CONTACTS_GROUP_GUID")
				|| columnName.equalsIgnoreCase("COMPUTERS_GROUP_GUID") || columnName.equalsIgnoreCase("GROUP_MEMBEROF_OBJECTGUID")) {
			value = prop.getProperty("objectGUID");
		}

		// Columns and LDAP names not matched above give null.
		return value;
	}

	/**
	 * Returns null, after logging, when the object class value is missing or names no known
	 * ObjectClass.
	 */
	public static Integer getObjectId(Properties p) {
		String objectClass = getObjectClass(p);
		if (objectClass == null) {
			logger.log(Level.INFO,"Object Class null for the prop : " + p);
			return null;
		}
		ObjectClass object = DirectoryObjectAPI.getInstance().getObjectClass(objectClass.toLowerCase());
		if (object == null) {
			logger.log(Level.INFO,"ObjectClass Object null for the prop : " + objectClass);
			return null;
		}
		return object.getId();

	}

	/**
	 * The three key spellings are tried in this order, and the first non-null entry is used.
	 */
	public static String getObjectClass(Properties p) {
		String objectClass = null;
		String attributeString = null;
		if(p.get("objectClass") != null) {
			attributeString = "objectClass";
		} else if (p.get("ObjectClass") != null) {
			attributeString = "ObjectClass";
		} else if (p.get("objectclass") != null) {
			attributeString = "objectclass";

		}
		return getValue(p, attributeString);
	}


	/**
	 * Returns the string form of the list's last element. Example: [top, person, user] gives
	 * "user". A null attribute name dumps the stack and returns null, as does a missing or empty
	 * list.
	 */
	private static String getValue(Properties prop, String attribute) {
		if(attribute == null) {
			try {
				Thread.dumpStack();
			} catch (Exception e) {
				e.printStackTrace();
			}
			logger.log(Level.INFO,"Attribute is null for Native prop : " + prop);
			return null;
		}
		ArrayList values = (ArrayList) prop.get(attribute);

		if (values == null || values.size() == 0) {
			logger.log(Level.FINE,"Value from native is null for : " + attribute + ", prop :" + prop);
			return null;
		}
		return values.get(values.size() - 1).toString();

	}

	/**
	 * An unregistered generator triggers initialising generators from the table definition,
	 * followed by one retry. A failed initialisation is rethrown as DataAccessException. Each call
	 * consumes the generator's next value.
	 */
	public static String generateUVHValue(String generatorName,final TableDefinition tabDefn) throws DataAccessException {
		SequenceGenerator gen = SequenceGeneratorRepository.get(generatorName);
		if (gen == null) {
			try {
				SequenceGeneratorRepository.initGeneratorValues(tabDefn);
				gen = SequenceGeneratorRepository.get(generatorName);
			} catch (Exception e) {
				throw new DataAccessException("Initializing the SequenceGenerator failed with exception " + e);
			}
		}
		return gen.nextValue().toString();
	}

}
