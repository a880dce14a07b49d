/*
 * Turns per-product role and delegation selections from a request into rows of a DataObject, for
 * either a single technician or a technician group. handleDelegationRoleFromRequest parses the
 * JSON into a map from product id to role ids, delegation ids and a delegation-to-roles map.
 * addOrUpdateDelegationDetails takes that map and, product by product, finds or creates the
 * product mapping row, deletes role, delegation and delegation-role rows that are no longer
 * selected, and adds the missing ones. DelegationTableDetails supplies the table and column names,
 * so one reconciliation routine serves both technician types.
 */
package com.calvodex.ads.fw.onpremise.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CentralisedDelegationUtil {
	
	/**
	 * The field defaults name an individual technician's tables, and the boolean constructor swaps
	 * in the group tables when given true. roleUniqueId stays null for individual technicians, and
	 * later code checks that null to tell the two kinds apart.
	 */
	public class DelegationTableDetails{
		public String baseTable="";
		public String baseId="";
		public String roleTable="ADSTechnicianVsComponentRoles";
		public String delegationTable="ADSTechnicianVsDelegations";
		public String roleVsDelegationTable="ADSTechnicianDelegationsVsComponentRoles";
		public String roleId="COMPONENT_ROLE_ID";
		public String roleMappingId="TECHNICIAN_ID";
		public String delegationId="DELEGATION_ID";
		public String delegationmappingId="TECHNICIAN_ID";
		public String delegationUniqueId="TECHNICIAN_VS_DELEGATION_ID";
		public String roleUniqueId=null;
		
		DelegationTableDetails(){
			
		}
		DelegationTableDetails(boolean isGroupTechnician){
			if(isGroupTechnician){
				this.roleTable="FwTechnicianGroupVsComponentRoles";
				this.delegationTable="FwTechnicianGroupVsDelegation";
				this.roleVsDelegationTable="FwTechnicianGroupDelegationVsRole";
				this.roleId="COMPONENT_ROLE_ID";
				this.roleMappingId="GROUP_ID";
				this.delegationId="DELEGATION_ID";
				this.delegationmappingId="TECHNICIANGROUP_ID";
				this.delegationUniqueId="TECHNICIANGROUP_VS_DELEGATION";
				this.roleUniqueId= "TECHNICIANGROUP_VS_ROLE";
			}
		}
	}
	
	
	
	/**
	 * Parses objects holding PRODUCT_ID, roles, delegations, IS_ALL_DELEGATION_SELECTED and an
	 * optional OPERATION into a map from product id to roles, delegations, roleVsdelegationmap and
	 * OPERATION. roles maps role id text to role name, and delegations maps each type to an array
	 * of objects with id and optional delegatedRoles. Any exception stops parsing and is only
	 * printed, so the result holds just the products read before it.
	 */
	public static HashMap<Long, HashMap> handleDelegationRoleFromRequest(JSONArray productDelegation) {
		HashMap<Long,  HashMap> productDelegationDetails = new HashMap<Long,  HashMap>();
		try {
		for(int i=0;i<productDelegation.length();i++) {
			JSONObject details=productDelegation.getJSONObject(i);
			Long productId=details.getLong("PRODUCT_ID");
			JSONObject roleDetails = details.optJSONObject("roles",new JSONObject());
			JSONObject delegationDetails = details.optJSONObject("delegations",new JSONObject());
			boolean isAllDelegationSelected = details.optBoolean("IS_ALL_DELEGATION_SELECTED");
			Iterator roleIterator = roleDetails.keys();
			HashSet<Long> roleIds = new HashSet<Long>();
			JSONArray roleNames = new JSONArray();
			// All delegations count as selected when the product supports select-all and the flag
			// is set, or when a chosen role's name equals the product's all-delegation role name;
			// the delegations set then stays empty.
			boolean isSelectAllDelegation = TechnicianUtil.isSelectAllDelegationTypeProduct(productId) && isAllDelegationSelected;
			String allDelegationRoleName = TechnicianUtil.getAllDelegationRoleName(productId);
			while (roleIterator.hasNext()) {
				String id = (String) roleIterator.next();
				roleIds.add(Long.valueOf(id));
				String roleName = (String) roleDetails.get(id);
				if(roleName.equals(allDelegationRoleName)) {
					isSelectAllDelegation=true;
				}
				roleNames.put(roleName);
			}
			HashSet<Long> delegationIds = new HashSet<Long>();
			HashMap delegationroleMapping=new HashMap();
			JSONArray delegationEntry = new JSONArray();
			Iterator delegationIterator = delegationDetails.keys();
			while (delegationIterator.hasNext()) {
				 String delegationType = (String) delegationIterator.next();
				 delegationEntry = delegationDetails.getJSONArray(delegationType);
				for(int j=0;j<delegationEntry.length();j++) {
					JSONObject delegationJSON=delegationEntry.getJSONObject(j);
					Long delegationId=delegationJSON.getLong("id");
					// Under select-all, delegation ids are left out, but their delegatedRoles
					// mappings are still recorded.
					if (!isSelectAllDelegation) {
						delegationIds.add(delegationId);
					}
					if(delegationJSON.has("delegatedRoles")) {
						JSONArray  delegatedRoles=delegationJSON.getJSONArray("delegatedRoles");
						JSONArray  delegatedroleNames = new JSONArray();
						HashSet<Long> delegatedroleIds = new HashSet<Long>();
						for(int k=0;k<delegatedRoles.length();k++) {
							Long roleId=Long.parseLong(delegatedRoles.get(k).toString());
							// Writes delegatedRoleNames back into the request's delegation object,
							// which changes the input array; a role id absent from roles makes get
							// throw and ends the whole parse.
							delegatedroleNames.put(roleDetails.get(delegatedRoles.get(k).toString()));
							delegatedroleIds.add(roleId);
						}
						
						delegationJSON.put("delegatedRoleNames", delegatedroleNames);
						delegationroleMapping.put(delegationId,delegatedroleIds);
					}
				}
				
			}
			
			
			HashMap  delegationroleDetails=new HashMap();
			delegationroleDetails.put("roles", roleIds);
			if(details.has("OPERATION")) {
				delegationroleDetails.put("OPERATION", details.get("OPERATION"));
			}
			delegationroleDetails.put("delegations", delegationIds);
			delegationroleDetails.put("roleVsdelegationmap", delegationroleMapping);
			productDelegationDetails.put(productId, delegationroleDetails);
			
		}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return productDelegationDetails;
	}
	
	/**
	 * Reconciles the DataObject with the map built by handleDelegationRoleFromRequest, skipping
	 * products in failedProductList. When a product row must be created, the first AaaLogin row
	 * (individual) or FwTechnicianGroupDetails row (group) supplies the user or group id.
	 */
	public static void addOrUpdateDelegationDetails(DataObject dataObject, HashMap delegationDetails,HashSet failedProductList,boolean isGroupTechnician,boolean isParentReq) throws Exception {
		Iterator productIterator = delegationDetails.keySet().iterator();
		// These ids are declared outside the loop, so a value from one product carries over to the
		// next; the individual branch relies on this to read the AaaLogin USER_ID only once.
		Object mappingId = null, technicianID = null;
		DelegationTableDetails delegationTableDetails=new 	CentralisedDelegationUtil().new DelegationTableDetails(isGroupTechnician);
		// Declared outside the loop and set again for each product, empty when it has no OPERATION.
		String operation = "";
		while (productIterator.hasNext()) {
			Long productId=(Long)productIterator.next();
			if(failedProductList!=null && failedProductList.contains(productId)) {
				continue;
			}
			HashMap details= (HashMap) delegationDetails.get(productId);
			// The sets and each role set in the map are copied because the steps below remove
			// entries as rows are matched; this leaves the caller's map unchanged.
			Set roleIds = new HashSet((HashSet)details.get("roles"));
			Set delegationIds = new HashSet((HashSet)details.get("delegations"));
			Map sharedDelegationRoleMap = (HashMap)details.get("roleVsdelegationmap");
			Map delegationRoleMap = new HashMap();
			for (Object mapKey : sharedDelegationRoleMap.keySet()) {
				delegationRoleMap.put(mapKey, new HashSet((HashSet)sharedDelegationRoleMap.get(mapKey)));
			}
			if (details.containsKey("OPERATION")) {
				operation = details.get("OPERATION").toString();
			} else {
				operation = "";
			}
			if (isGroupTechnician) {
				Criteria criteria = new Criteria(Column.getColumn("FwTechnicianGroupVsProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
				Row productTechnicianRow = dataObject.getRow("FwTechnicianGroupVsProducts", criteria);
				// For groups, roles are keyed by GROUP_ID and delegations by TECHNICIANGROUP_ID,
				// so both ids come from the existing row or from the new one.
				if (productTechnicianRow != null) {
					mappingId =  productTechnicianRow.get("TECHNICIANGROUP_ID");
					technicianID =productTechnicianRow.get("GROUP_ID");
				} else {
					technicianID = dataObject.getFirstRow("FwTechnicianGroupDetails").get("GROUP_ID");
					Row techniciangroupVsProducts = new Row("FwTechnicianGroupVsProducts");
					techniciangroupVsProducts.set("GROUP_ID", technicianID);
					techniciangroupVsProducts.set("PRODUCT_ID", productId);
					techniciangroupVsProducts.set("SYNC_STATUS", 1L);
					dataObject.addRow(techniciangroupVsProducts);
					mappingId = techniciangroupVsProducts.get("TECHNICIANGROUP_ID");
				}
				// With DELETE the product rows are removed, and the steps below still run with the
				// ids found above.
				if ("DELETE".equals(operation)) {
					dataObject.deleteRows("FwTechnicianGroupVsProducts", criteria);
				}

			} else {
				Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
				Row productTechnicianRow = dataObject.getRow("ADSTechnicianVsProducts", criteria);
				if (productTechnicianRow != null) {
					mappingId =  productTechnicianRow.get("TECHNICIAN_ID");
				} else {
					// USER_ID is fetched only when no earlier product has set technicianID.
					technicianID = technicianID == null ? dataObject.getFirstRow("AaaLogin").get("USER_ID") : technicianID;
					Row technicianVsProductRow = new Row("ADSTechnicianVsProducts");
					technicianVsProductRow.set("USER_ID", technicianID);
					technicianVsProductRow.set("PRODUCT_ID", productId);
					technicianVsProductRow.set("TECHNICIAN_STATUS", "ACTIVE");
					dataObject.addRow(technicianVsProductRow);
					mappingId =technicianVsProductRow.get("TECHNICIAN_ID");
				}
				if ("DELETE".equals(operation)) {
					dataObject.deleteRows("ADSTechnicianVsProducts", criteria);
				}
			}
			
			// Each existing role row for this technician or group, read per component role of the
			// product, is deleted when its role isn't requested. Otherwise its id is removed from
			// roleIds, so only new roles are added later, and for groups its roleUniqueId value is
			// kept for the delegation-role rows.
			Iterator productVsComponentRoleIterator =  dataObject.getRows("ADSComponentRolesVsProducts", new Criteria(Column.getColumn("ADSComponentRolesVsProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
			HashMap<Long, Object> roleIdVsUvhValue=new HashMap();
			while(productVsComponentRoleIterator.hasNext()) {
				Row productVsComponentRolesRow=(Row) productVsComponentRoleIterator.next();
				DataObject productDataObject = dataObject.getDataObject(dataObject.getTableNames(),productVsComponentRolesRow);
				Criteria rolescriteria=new Criteria(Column.getColumn(delegationTableDetails.roleTable, delegationTableDetails.roleMappingId),isGroupTechnician?technicianID:mappingId, QueryConstants.EQUAL);
				Iterator roleIterator=productDataObject.getRows(delegationTableDetails.roleTable, rolescriteria);
				while(roleIterator.hasNext()) {
					Row row = (Row) roleIterator.next();
					Long roleId = (Long) row.get(delegationTableDetails.roleId);
					if(!roleIds.contains(row.get(delegationTableDetails.roleId))) {
						dataObject.deleteRow(row);
					} else {
						roleIds.remove(roleId);
						if (delegationTableDetails.roleUniqueId != null) {
								roleIdVsUvhValue.put(roleId, row.get(delegationTableDetails.roleUniqueId));
						}
					}
				}
			}
			// Unrequested delegation rows are deleted. A kept delegation with a role set has its
			// delegation-role rows pruned, and roles already linked are removed from the set. A
			// kept delegation without a role set is removed from delegationIds, since nothing more
			// is added for it.
			Criteria delegationcriteria=new Criteria(Column.getColumn(delegationTableDetails.delegationTable, delegationTableDetails.delegationmappingId),mappingId, QueryConstants.EQUAL);
			Iterator delegationIterator=dataObject.getRows(delegationTableDetails.delegationTable, delegationcriteria);
			while(delegationIterator.hasNext()) {
				Row row = (Row) delegationIterator.next();
				Long delegationId = (Long) row.get(delegationTableDetails.delegationId);
				if(!delegationIds.contains(delegationId)) {
					dataObject.deleteRow(row);
				}else {
					if(delegationRoleMap.containsKey(delegationId)) {
						HashSet roleIdSet=(HashSet) delegationRoleMap.get(delegationId);
						Criteria delegationvsRoleCriteria=new Criteria(Column.getColumn(delegationTableDetails.roleVsDelegationTable, delegationTableDetails.delegationUniqueId),row.get(delegationTableDetails.delegationUniqueId), QueryConstants.EQUAL);
						Iterator delegationvsRoleIterator=dataObject.getRows(delegationTableDetails.roleVsDelegationTable, delegationvsRoleCriteria);
						while(delegationvsRoleIterator.hasNext()) {
							Row delegationVsRoleRow = (Row) delegationvsRoleIterator.next();
							Long roleId = (Long) delegationVsRoleRow.get(isGroupTechnician?delegationTableDetails.roleUniqueId:delegationTableDetails.roleId);
							if(!roleIdSet.contains(roleId)) {
								dataObject.deleteRow(delegationVsRoleRow);
							}else{
								roleIdSet.remove(roleId);
							}
						}
					}else {
						delegationIds.remove(delegationId);
					}
						
				}
			}
			
			
			// Adds each remaining role row unless one exists, then records the value
			// delegation-role rows will reference: the role id for individuals, the roleUniqueId
			// column for groups. This must run before the delegation loop, which reads
			// roleIdVsUvhValue for groups.
			for( Object roleID:roleIds) {
				Criteria criteria=new Criteria(Column.getColumn(delegationTableDetails.roleTable, delegationTableDetails.roleMappingId),isGroupTechnician?technicianID:mappingId, QueryConstants.EQUAL);
				criteria=criteria.and(new Criteria(Column.getColumn(delegationTableDetails.roleTable, delegationTableDetails.roleId), roleID, QueryConstants.EQUAL));
				Row technicianVsRolestRow = dataObject.getRow(delegationTableDetails.roleTable, criteria);
				if (technicianVsRolestRow == null) {
					technicianVsRolestRow = new Row(delegationTableDetails.roleTable);	
					technicianVsRolestRow.set(delegationTableDetails.roleMappingId,isGroupTechnician?technicianID:mappingId);
					technicianVsRolestRow.set(delegationTableDetails.roleId,roleID);
					dataObject.addRow(technicianVsRolestRow);
				}
				roleIdVsUvhValue.put((Long) roleID,delegationTableDetails.roleUniqueId == null ?technicianVsRolestRow.get(delegationTableDetails.roleId):technicianVsRolestRow.get(delegationTableDetails.roleUniqueId));		
			}
			
			// For each delegation left in the set, reuses the existing row or adds one, then links
			// every role left in its set through that row's delegationUniqueId value. Example:
			// requested roles {5, 6} for delegation 9, with a stored link to 5, leaves {6}, so one
			// row is added.
			for( Object delegationId:delegationIds) {
				Row technicianVsRolestRow = new Row(delegationTableDetails.delegationTable);	
				technicianVsRolestRow.set(delegationTableDetails.delegationmappingId,mappingId);
				technicianVsRolestRow.set(delegationTableDetails.delegationId,delegationId);
				Criteria criteria=new Criteria(Column.getColumn(delegationTableDetails.delegationTable, delegationTableDetails.delegationmappingId),mappingId, QueryConstants.EQUAL);
				criteria=criteria.and(new Criteria(Column.getColumn(delegationTableDetails.delegationTable, delegationTableDetails.delegationId), delegationId, QueryConstants.EQUAL));
				Row existingRow=dataObject.getRow(delegationTableDetails.delegationTable, criteria);
				if(existingRow==null) {
					dataObject.addRow(technicianVsRolestRow);
				}else {
					technicianVsRolestRow=existingRow;
				}
				
				if(delegationRoleMap.containsKey(delegationId)) {
					HashSet<Long> roleIdset=(HashSet<Long>) delegationRoleMap.get(delegationId);
					for(Long roleId:roleIdset) {
						Row  technicianDelegationVsRolestRow = new Row(delegationTableDetails.roleVsDelegationTable);
						technicianDelegationVsRolestRow.set(delegationTableDetails.delegationUniqueId,technicianVsRolestRow.get(delegationTableDetails.delegationUniqueId));
						if(isGroupTechnician) {
							technicianDelegationVsRolestRow.set(delegationTableDetails.roleUniqueId,roleIdVsUvhValue.get(roleId));
						}else {
							technicianDelegationVsRolestRow.set(delegationTableDetails.roleId,roleId);
						}
						dataObject.addRow(technicianDelegationVsRolestRow);
					}
				}	
			
			}
		
		}
		
	}
	
	/**
	 * Returns the component delegation details held by technicianProperties.
	 */
	public JSONArray getComponentDelegationDetails(TechnicianProperties technicianProperties,TechnicianProperties.IndividualTechnicianProperties technician) throws DataAccessException {
		return technicianProperties.getComponentDelegationDetails();
	}
}
