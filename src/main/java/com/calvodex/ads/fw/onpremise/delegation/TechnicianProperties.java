/*
 * Collects one or more technician accounts together with the roles, delegations, component
 * delegations, description, email and extra properties that are to be applied to all of them. The
 * outer object is built from a request JSON, from a list of user ids, from a technician group, or
 * from a single login and domain; each account becomes an inner IndividualTechnicianProperties
 * entry in one shared set. Per-account data such as user ids, names resolved from GUIDs,
 * passwords, per-product status and failed products is filled lazily or later by the callers.
 * Group membership per product is tracked separately in a product-to-group-id map.
 */
package com.calvodex.ads.fw.onpremise.delegation;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.onpremise.delegation.util.CentralizedTechnicianGroupUtil;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianProperties {

	 /**
	  * Holds one account; because no equals or hashCode is defined, the enclosing set keeps
	  * instances apart by identity, so two entries for the same login can coexist.
	  */
	 public class IndividualTechnicianProperties {

		private String technicianName =null;
		private String userGUID=null;
		private String password=null;
		private String domainName=null;
		/**
		 * Stays null until setStatus is called, so callers can tell "not requested" apart from an
		 * explicit true or false.
		 */
		private Boolean status=null;
		private HashSet<Long> failedProducts=null;
		private Long userID = null;
		private String authType = null;
		private boolean isGroupTechnician = false;
		private boolean updateWithGroupDelegations = false;
		/**
		 * Maps product id to whether the technician is active there; it is null until
		 * setTechnicianStatus runs, and every query on it treats null as "no products".
		 */
		private HashMap<Long, Boolean> technicianStatusMap = null;
		
		IndividualTechnicianProperties(Long userID){
			
			this.userID = userID;
		}
		
		IndividualTechnicianProperties(String technicianName,String domainName) {
			
			this.technicianName = technicianName;
			this.domainName = domainName;
			// The auth type is derived, not passed in: a domain equal to the application's own
			// domain means a local product account, any other domain an AD account.
			this.authType = CommonUtil.getApplicationDomainName().equals(domainName) ? "PRODUCT_AUTHENTICATION" : "AD_AUTHENTICATION";
		}
		
		public IndividualTechnicianProperties(Long userId, String technicianName,String domainName) {
			
			this.userID = userId;
			this.technicianName = technicianName;
			this.domainName = domainName;
			this.authType = CommonUtil.getApplicationDomainName().equals(domainName) ? "PRODUCT_AUTHENTICATION" : "AD_AUTHENTICATION";
		}
		
		IndividualTechnicianProperties(Long userId, String technicianName, String userGUID, String domainName) {
			
			this.userID = userId;
			this.technicianName = technicianName;
			this.userGUID = userGUID;
			this.domainName = domainName;
			this.authType = CommonUtil.getApplicationDomainName().equals(domainName) ? "PRODUCT_AUTHENTICATION" : "AD_AUTHENTICATION";
		}
		
		IndividualTechnicianProperties(String technicianName,String domainName,String authType) {
			
			this.technicianName = technicianName;
			this.domainName = domainName;
			this.authType = authType;
		}
		
		public void setPassword(String password) {
			
			this.password = password;
		}
		
		public void setUserId(Long userId) {
			
			this.userID = userId;
		}
		
		public void setDomainName(String domainName) {
			
			this.domainName = domainName;
		}
		
		public void setTechnicianName(String technicianName) {
			
			this.technicianName = technicianName;
		}
		
		public void setStatus(boolean status) {
			
			this.status = status;
		}
		
		public String getTechnicianName() {
			
			return this.technicianName;
		}
		
		public String getDomainName() {
			
			return this.domainName;
		}
		
		public String getPassword() {
			
			return this.password;
		}
		
		public String getAuthType() {
			
			return this.authType;
		}
		
		/**
		 * Resolves the id from login name and domain on first use and caches it; while the lookup
		 * keeps returning null, every call repeats the database lookup.
		 */
		public Long getUserID() throws DataAccessException {
			
			if(this.userID == null) {
				this.userID = AuthUtil.getUserId(this.technicianName,this.domainName);
			}
			
			return this.userID;
		}
		
		public void setGroupTechnician(boolean isGroupTechnician) {
			
			this.isGroupTechnician = isGroupTechnician;
		}
		
		public boolean isGroupTechnician() {
			return this.isGroupTechnician;
		}
		
		public Boolean getStatus() {
			
			return this.status;
		}
		
		public String getUserGUID() {
			
			return this.userGUID;
		}
		
		public void setAuthType(String authType) {
			
			this.authType = authType;
		}
		
		public void setUpdateWithGroupDelegations(boolean updateWithGroupDelegations) {
			
			this.updateWithGroupDelegations = updateWithGroupDelegations;
		}
		
		public boolean getUpdateWithGroupDelegations() {
			
			return this.updateWithGroupDelegations;
		}
		
		public HashSet<Long> getFailedProducts() {
			
			return this.failedProducts;
		}
		
		public void setFailedProducts(HashSet<Long> failedProducts) {
			
			this.failedProducts = failedProducts;
		}
		
		/**
		 * Rebuilds the status map from scratch, so an earlier result is discarded even if this
		 * call fails partway.
		 */
		public void setTechnicianStatus(DataObject dataObject) {
			
			technicianStatusMap = new HashMap();
			
			try {
				// When no DataObject is supplied the technician's own record is fetched; only the
				// local parameter is replaced, so the caller's null is not changed for other
				// entries.
				if(dataObject == null) {
					dataObject = TechnicianUtil.getCentralisedTechnicianDO(this.technicianName,this.domainName);
				}
				
				Row statusRow = dataObject.getRow("AaaUserStatus");
				
				// The AaaUserStatus row describes the current product, so its status is keyed
				// under this product's id; the per-product rows below can overwrite that key.
				if(statusRow != null) {
					
					technicianStatusMap.put(CommonUtil.getProductId(), "ACTIVE".equals((String)statusRow.get("STATUS")));
				}
				
				Iterator iterator = dataObject.getRows("ADSTechnicianVsProducts");
				Row row = null;
				
				while(iterator.hasNext()) {
					
					row = (Row)iterator.next();
					technicianStatusMap.put((Long)row.get("PRODUCT_ID"), "ACTIVE".equals((String)row.get("TECHNICIAN_STATUS")));
				}
			}
			catch(Exception ex) {					
				ex.printStackTrace();
			}
		}
		
		public boolean getTechnicianStatus(Long productId) {
			
			// The containsKey check guards the unboxing of get(), which would throw for an absent
			// product; absent products and a null map both yield false.
			return this.technicianStatusMap != null && this.technicianStatusMap.containsKey(productId) && this.technicianStatusMap.get(productId);
		}
		
		/**
		 * Returns only products whose status is true, e.g. a map of {1=true, 2=false} gives {1}; a
		 * fresh empty set is returned when no status was loaded.
		 */
		public HashSet<Long> getActiveProducts() {
			
			return this.technicianStatusMap != null ? this.technicianStatusMap.entrySet()
																			   .stream()
																			   .filter(Map.Entry::getValue)
																			   .map(Map.Entry::getKey)
																			   .collect(Collectors.toCollection(HashSet::new)) : new HashSet<Long>();
		}
	}
	private Set<IndividualTechnicianProperties> technicianDetails = new HashSet<>();
	private Set<Long> roles = null;
	private boolean isAuthorizedRole = false;
	private Set<Long> delegationDetails = null;
	private JSONArray componentDelegationDetails = new JSONArray();
	private String description = null;
	private String emailId = null;
	private boolean isGroupTechnician = false;
	/**
	 * Filled only through setGroupTechnicianId, which also flags the whole object as a group
	 * technician.
	 */
	private List<Properties> groupTechnicianId = null;
	private boolean isBulkEdit = false;
	private JSONObject additionalProperties = null;
	/**
	 * Product id to the set of group ids; created lazily by setProductVsGroupId, so it can be
	 * null.
	 */
	private HashMap<Long, HashSet<Long>> productVsGroupIdList = null;
	/**
	 * Defaults to true; only setParentReq changes it.
	 */
	private boolean isParentReq = true;
	
	public void setBulkEdit(boolean isBulkEdit) {
		
		this.isBulkEdit = isBulkEdit;
	}
	
	public boolean isBulkEdit() {
		return this.isBulkEdit;
	}
	
	public TechnicianProperties() {

	}
	
	/**
	 * Each element must be a Long or the cast throws ClassCastException; entries carry only the
	 * id, so name, domain and auth type stay null.
	 */
	public TechnicianProperties(Object[] technicianUserIds) {
		
		for(Object userId : technicianUserIds) {
			technicianDetails.add(new IndividualTechnicianProperties((Long)userId));
		}
	}
	
	/**
	 * The member list comes from the group lookup, and the set stays empty when that lookup
	 * returns null; roles and delegations are taken from the group object itself.
	 */
	public TechnicianProperties(GroupTechnicianProperties groupTechnicianProperties) throws DataAccessException {
		
		TechnicianProperties groupTechProperties = CentralizedTechnicianGroupUtil.getTechnicianDetails(groupTechnicianProperties);
		
		if(groupTechProperties != null) {
			technicianDetails = groupTechProperties.getTechnicianDetails();
		}
		
		this.roles = groupTechnicianProperties.getRoles();
		this.delegationDetails = groupTechnicianProperties.getDelegationDetails();
		this.componentDelegationDetails = groupTechnicianProperties.getComponentDelegationDetails();
		this.isGroupTechnician = true;
	}
	
	/**
	 * Parses a create or edit request: users come from objectDetails, existing accounts from
	 * TECHNICIAN_IDS, then email, description, roles, delegations and extra properties are read
	 * from the top level.
	 */
	public TechnicianProperties(JSONObject reqJSONObject) throws DataAccessException {
		
		JSONArray objectDetails = reqJSONObject.optJSONArray("objectDetails",new JSONArray());
		int technicianOrGroupCount = 0;
		
		JSONArray objectLists = null;
		JSONArray selectedIds = null;
		
		for(int i=0;i< objectDetails.length();i++) {
			
			JSONObject objectDetail = objectDetails.getJSONObject(i);
			
			String domainName = objectDetail.getString("domainName");
			// AUTH_TYPE is read from the top-level request, not from each objectDetail, so every
			// domain block in one request uses the same value.
			String authType = reqJSONObject.optString("AUTH_TYPE", "PRODUCT_AUTHENTICATION");
			
			objectLists = objectDetail.getJSONArray("objectList");
			boolean isLiveTechnician = CommonUtil.getProductParamBooleanValue("CTM_IS_ONLOAD_TECHNICIAN");
			
			// For AD users, the selected ids are user names when isLiveTechnician is enabled, otherwise user GUIDs
			// whose names are resolved afterwards through updateUserName().
						
			for(int j=0;j < objectLists.length(); j++) {
				
				if("Users".equals(objectLists.getJSONObject(j).getString("OBJECT_TYPE"))) {
					
					selectedIds = objectLists.getJSONObject(j).getJSONArray("selectedIds");
					
					// Every selected id is counted, including non-user object types below, because
					// the total later decides whether this is a bulk edit.
					technicianOrGroupCount += selectedIds.length();
					
					for(int k=0;k < selectedIds.length(); k++) {
						
						// Three ways to build an entry: product accounts keep the given auth type,
						// live AD lookups take the id as a login name, and otherwise the id is
						// stored as a GUID with the name left null.
						if(authType.equals("PRODUCT_AUTHENTICATION")) {
							technicianDetails.add(new IndividualTechnicianProperties(selectedIds.getString(k),domainName,authType));
						}
						else if(isLiveTechnician) {
							technicianDetails.add(new IndividualTechnicianProperties(null,selectedIds.getString(k),null,domainName));
						}
						else {
							technicianDetails.add(new IndividualTechnicianProperties(null,null,selectedIds.getString(k),domainName));
						}
					}
				}
				else {
					
					selectedIds = objectLists.getJSONObject(j).getJSONArray("selectedIds");
					technicianOrGroupCount += selectedIds.length();
				}
			}
			
			// A password is attached only to the first entry in set iteration order, so this
			// relies on the set holding at least one entry; next() on an empty iterator throws
			// NoSuchElementException.
			if(authType.equals("PRODUCT_AUTHENTICATION") && reqJSONObject.has("PASSWORD")) {
				technicianDetails.iterator().next().setPassword(reqJSONObject.optString("PASSWORD"));
			}
			else if(!isLiveTechnician && !authType.equals("PRODUCT_AUTHENTICATION")) {
				// Runs after each domain block and re-resolves every entry gathered so far,
				// including those of earlier blocks.
				updateUserName();
			}
		}
		
		if(reqJSONObject.has("TECHNICIAN_IDS")) {
			
			JSONArray userIds = reqJSONObject.optJSONObject("TECHNICIAN_IDS",new JSONObject()).optJSONArray("userIds",new JSONArray());
			
			// optBoolean yields false when the key is absent, so the Boolean unboxing in the check
			// below cannot meet null.
			Boolean isEnableRequest = reqJSONObject.optBoolean("IS_ENABLE_REQUEST");
			
			if(userIds.length() > 0) {
				
				Map<Long, HashMap<String, String>> technicianMap = TechnicianUtil.getTechnicianDetails(userIds);
				IndividualTechnicianProperties individualTechnicianProperties = null;
				
				for(Map.Entry<Long, HashMap<String, String>> entry : technicianMap.entrySet()) {
					
					// Entries built here get their auth type from the domain comparison in the
					// constructor, not from the request's AUTH_TYPE.
					individualTechnicianProperties = new IndividualTechnicianProperties(entry.getKey(),entry.getValue().get("NAME"),entry.getValue().get("DOMAINNAME"));
					
					if(isEnableRequest) {
						individualTechnicianProperties.setStatus(Boolean.TRUE);
					}
					
					technicianDetails.add(individualTechnicianProperties);
				}
			}
			
			technicianOrGroupCount += userIds.length();
			technicianOrGroupCount += reqJSONObject.optJSONObject("TECHNICIAN_IDS",new JSONObject()).optJSONArray("groupIds",new JSONArray()).length();
			
			// The count spans both sources, e.g. one user in objectDetails plus one id in
			// TECHNICIAN_IDS gives 2 and so a bulk edit, while a single userId alone gives 1 and
			// lets the password be stored.
			isBulkEdit = (technicianOrGroupCount > 1 ? true : false);
			
			if(!isBulkEdit && reqJSONObject.has("PASSWORD")) {
				
				technicianDetails.iterator().next().setPassword(reqJSONObject.optString("PASSWORD"));
			}
		}
                
                if(reqJSONObject.has("EMAIL_ID")) {
		this.emailId = reqJSONObject.getString("EMAIL_ID");
                }
                if(reqJSONObject.has("DESCRIPTION")) {
                this.description = reqJSONObject.getString("DESCRIPTION");
                }
		// Replaces the default empty array; a request without productDelegations still leaves an
		// empty array, never null.
		this.componentDelegationDetails = reqJSONObject.optJSONArray("productDelegations", new JSONArray());
                roles = new HashSet<Long>();
		// When SELECTED_ROLES is absent optJSONArray returns an empty array, so the loop body,
		// which uses the throwing getJSONArray, is never reached.
		for(int i=0;i<reqJSONObject.optJSONArray("SELECTED_ROLES",new JSONArray()).length();i++) {
			this.roles.add(reqJSONObject.getJSONArray("SELECTED_ROLES").getLong(i));
		}
		
		delegationDetails = new HashSet<Long>();
		
		// Delegation ids from every key are flattened into one set and the keys are dropped, e.g.
		// {"1":[10,11],"2":[11]} yields {10,11}.
		for(String key : reqJSONObject.optJSONObject("SELECTED_DELEGATIONS",new JSONObject()).keySet()) {
			
			for(int i=0;i<reqJSONObject.getJSONObject("SELECTED_DELEGATIONS").getJSONArray(key).length();i++) {
				this.delegationDetails.add( reqJSONObject.getJSONObject("SELECTED_DELEGATIONS").getJSONArray(key).getLong(i));
			}
		}
		
		if(reqJSONObject.has("ADDITIONAL_PROPERTIES")) {
			this.additionalProperties = reqJSONObject.getJSONObject("ADDITIONAL_PROPERTIES");
		}
	}
	
        public TechnicianProperties(Long userId,String loginName,String domainName) {
		
		addIndividualTechnician(userId,loginName,domainName);
	}
        
        public TechnicianProperties(Long userId,String loginName,String userGUID, String domainName) {
		
		addIndividualTechnician(userId,loginName,userGUID,domainName);
	}
        
	public TechnicianProperties(String loginName, String domainName, Set<Long> roles,Set<Long> delegationDetails,JSONArray componentDelegationDetails) {
		
		this.technicianDetails.add(new IndividualTechnicianProperties(loginName,domainName));
		this.roles = roles;
		this.delegationDetails = delegationDetails;
		this.componentDelegationDetails = componentDelegationDetails;
	}

	/**
	 * Applies the same status to every entry currently in the set; entries added afterwards keep a
	 * null status.
	 */
	public void setStatus(boolean status) {
		for(IndividualTechnicianProperties technicianProperties : technicianDetails) {
			technicianProperties.setStatus(status);
		}
	}
	
	public void setAuthType(String authType) {
		for(IndividualTechnicianProperties technicianProperties : technicianDetails) {
			technicianProperties.setAuthType(authType);
		}
	}
	
	private boolean setAuthorizedRole(Set<Long> roles) {
		boolean isAuthorized = false;
		return isAuthorized;
	}
	
	public Set<IndividualTechnicianProperties> getTechnicianDetails(){
		return this.technicianDetails;
	}
	
	public JSONArray getTechnicianDetailsInJSON(){
		
		return CentralizedTechnicianComponentsHandler.getFormattedTechnicianDetails(this.technicianDetails);
	}
	
	public void addIndividualTechnician(Long userId,String loginName,String domainName) {
		
		this.technicianDetails.add(new IndividualTechnicianProperties(userId,loginName,domainName));
	}
	
	public void addIndividualTechnician(Long userId,String loginName,String domainName,boolean isGroupTechnician) {
		
		IndividualTechnicianProperties individualTechnicianProperties = new IndividualTechnicianProperties(userId,loginName,domainName);
		// The entry is always flagged as a group technician.
		individualTechnicianProperties.setGroupTechnician(true);
		this.technicianDetails.add(individualTechnicianProperties);
	}
	
	public void addIndividualTechnician(Long userId,String loginName,String userGUID,String domainName) {
		
		this.technicianDetails.add(new IndividualTechnicianProperties(userId,loginName,userGUID,domainName));
	}
	
	public void addIndividualTechnician(IndividualTechnicianProperties individualTechnicianProperties) {
		
		this.technicianDetails.add(individualTechnicianProperties);
	}


	/**
	 * A null argument is turned into an empty set, so after this call getRoles never returns null;
	 * before it, the field may still be null.
	 */
	public void setRoles(Set<Long> roles) {
		if(roles == null) {
			roles = new HashSet<Long>();
		}
		this.roles = roles;
	}
        /**
         * Same null-to-empty rule as setRoles, applied to the delegation ids.
         */
        public void setDelegationDetails(Set<Long> delegationDetails) {
		if(delegationDetails == null) {
			delegationDetails = new HashSet<Long>();
		}
		this.delegationDetails = delegationDetails;
	}
	
	public void setComponentDelegationDetails(JSONArray componentDelegationDetails) {
		this.componentDelegationDetails = componentDelegationDetails;
	}

	public Set<Long> getRoles(){
		return this.roles;
	}
	
	public String getDescription(){
		return this.description;
	}
	
	public Set<Long> getDelegationDetails() {
		return this.delegationDetails;
	}
	
	
	
	public boolean isAuthorizedRole(){
		return this.isAuthorizedRole;
	}
	
	public JSONArray getComponentDelegationDetails() {
		return this.componentDelegationDetails;
	}
	
	public String getEmailId() {
		return this.emailId;
	}
	
	public void setGroupTechnicianId(ArrayList<Properties> groupTechnicianId){
		this.isGroupTechnician = true;
		this.groupTechnicianId = groupTechnicianId;
	}
	
	public boolean isGroupTechnician(){
		return this.isGroupTechnician;
	}
	
	public List<Properties> getGroupTechnicianId(){
		return this.groupTechnicianId;
	}
	
	/**
	 * Any entry whose auth type is not exactly PRODUCT_AUTHENTICATION counts as AD, including an
	 * empty or null auth type.
	 */
	public boolean hasADUsers() {
		
		for (Iterator technicianDetail = this.technicianDetails.iterator(); technicianDetail
                .hasNext();){
			
			IndividualTechnicianProperties individualTechnicianProperties = (IndividualTechnicianProperties)technicianDetail.next();
		
			if(!"PRODUCT_AUTHENTICATION".equals(individualTechnicianProperties.getAuthType())) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the first entry's password only when all entries are product accounts; on an empty
	 * set the loop finds no AD user and next() then throws.
	 */
	public String getPassword() {
		
		if(!hasADUsers()) {
			return technicianDetails.iterator().next().getPassword();
		}
		
		return null;
	}

	/**
	 * True when any entry is the default admin or the logged-in user; without a credential in the
	 * current context the answer is false.
	 */
	public boolean hasDefaultAdminOrCurrentUserDetails() throws Exception {
		Credential userCredential = AuthUtil.getUserCredential();
		if(userCredential == null) {
			return false;
		}
		String loggedInUserName = userCredential.getLoginName();
		String loggedInDomainName = userCredential.getDomainName();
		String adminUserName = TechnicianUtil.getAdminUserName();
		// Name comparison ignores case but domain comparison does not; an entry with a null name
		// or domain would throw inside the stream.
		return this.technicianDetails.parallelStream().anyMatch(key ->
		(key.getTechnicianName().equalsIgnoreCase(adminUserName) && key.getDomainName().equals("PRODUCT_AUTHENTICATION")) ||
		(key.getTechnicianName().equalsIgnoreCase(loggedInUserName) && key.getDomainName().equals(loggedInDomainName)));
	}
	
	/**
	 * Builds one OR of (domain AND name) clauses, so the result is true as soon as any single
	 * technician already has a login, not only when all do.
	 */
	public boolean isTechnicianExist(){
		
		Criteria criteria = null;
		
		for(IndividualTechnicianProperties individualTechnicianProperties : technicianDetails) {
			
			String domainName = individualTechnicianProperties.getDomainName();
			
			// Product accounts are stored in AaaLogin under the application's domain name, so the
			// marker value is translated before querying.
			if(domainName.equals("PRODUCT_AUTHENTICATION")) {
				domainName = CommonUtil.getApplicationDomainName();
			}
			
			criteria = DBUtil.orCriteria(criteria, DBUtil.andCriteria(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),domainName,QueryConstants.EQUAL),new Criteria(Column.getColumn("AaaLogin", "NAME"),individualTechnicianProperties.getTechnicianName(),QueryConstants.EQUAL)));
		}
		
		return DBUtil.getCount("AaaLogin",criteria) > 0;
	}
	
	/**
	 * AD accounts skip the check and return true; for product accounts only the first entry's name
	 * and password are validated through the implementation registered under
	 * CENTRALISED_TECHNICIAN_IMPL.
	 */
	public boolean isValidTechnicianPassword() {
		
		try {
			
			if(hasADUsers()) {
				return true;
			}
			
			IndividualTechnicianProperties individualTechnicianProperties = technicianDetails.iterator().next();
			String userName = individualTechnicianProperties.getTechnicianName();
			String password = individualTechnicianProperties.getPassword();
			
			CentralisedTechnicianInterface centralisedTechnicianInterface = (CentralisedTechnicianInterface)ObjectFactory.getInstance().getImpl("CENTRALISED_TECHNICIAN_IMPL");
			
			return centralisedTechnicianInterface.isValidTechnicianPassword(userName, password);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return true;
	}

	/**
	 * Resolves the group's members, stores them on the group object, and merges into this set any
	 * member whose user id is not yet present.
	 */
	public void addTechnicianDetails(GroupTechnicianProperties groupTechnicianProperties) throws DataAccessException {
		
		TechnicianProperties groupTechProperties = CentralizedTechnicianGroupUtil.getTechnicianDetails(groupTechnicianProperties);
		
		if(groupTechProperties != null) {
			groupTechnicianProperties.setTechnicianProperties(groupTechProperties);
			
			try {
				
				// Entries whose id lookup fails or yields null are left out of this set, so group
				// members with the same login are not matched against them.
				Set<Long> existingUserIds = this.technicianDetails.stream()
						.map(tech -> {
							try {
								return tech.getUserID();
							} catch (DataAccessException e) {
								return null;
							}
						})
						.filter(Objects::nonNull)
						.collect(Collectors.toSet());

				// Add only group technicians whose user id is not already present
				groupTechProperties.getTechnicianDetails().stream()
						.filter(tech -> {
							try {
								Long userId = tech.getUserID();
								// Set.add returns false for an id already seen, which also removes
								// duplicates inside the group's own member list; members without a
								// resolvable id are dropped.
								return userId != null && existingUserIds.add(userId);
							} catch (DataAccessException e) {
								return false;
							}
						})
						.forEach(this.technicianDetails::add);
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void addTechnicianDetails(JSONArray userDetails) {
		
		for(int i=0;i<userDetails.length();i++) {
			
			JSONObject userDetail = userDetails.getJSONObject(i);
			
			String domainName = userDetail.getString("domainName");
			// optString returns an empty string when AUTH_TYPE is missing, and hasADUsers then
			// treats that entry as an AD account.
			String authType = userDetail.optString("AUTH_TYPE");
			
			for(int j=0;j< userDetail.getJSONArray("userList").length(); j++) {
				
				technicianDetails.add(new IndividualTechnicianProperties(userDetail.getJSONArray("userList").getString(j),domainName,authType));
			}
		}
	}
	
	/**
	 * Only the first entry matching both name and domain is updated; if none matches nothing
	 * changes.
	 */
	public void setFailedProductList(String userName, String domainName,HashSet<Long> failedProducts) {
		
		Optional<IndividualTechnicianProperties> technicianProp = this.getTechnicianDetails()
				 																					.stream()
				 																					.filter( technician -> (userName.equals(technician.getTechnicianName()) && domainName.equals(technician.getDomainName())))
				 																					.findFirst();
		
		// Unites the existing failed products with the new ones, e.g. {1,2} plus {2,3} gives
		// {1,2,3}; a null existing set is treated as empty.
		technicianProp.ifPresent(technician -> technician.setFailedProducts((HashSet<Long>) Stream.of(technician.getFailedProducts() == null ? Stream.<Long>empty() : technician.getFailedProducts().stream(), failedProducts.stream())
				.flatMap(s -> s).collect(Collectors.toSet())));
	}
	
	/**
	 * Collects every entry's GUID, resolves them in one lookup, then overwrites each entry's name
	 * with the name mapped to its GUID; a GUID with no match sets the name to null.
	 */
	public void updateUserName() throws DataAccessException {
		
		String[] gUIDs = new String[this.technicianDetails.size()];
				
		int i=0;
		
		for(IndividualTechnicianProperties technician : this.technicianDetails) {
			gUIDs[i++] = technician.userGUID;
		}
		
		HashMap<String,String> userDetails = TechnicianUtil.getUserNameWithGUID(gUIDs);
		
		for(IndividualTechnicianProperties technician : this.technicianDetails) {
			technician.setTechnicianName(userDetails.get(technician.userGUID));
		}
	}
	
	/**
	 * May run one database lookup per entry that has no cached id, and a null id is added as is;
	 * the order follows the set's iteration order.
	 */
	public ArrayList<Long> getUserIds() throws DataAccessException {
		
		ArrayList<Long> userIds = new ArrayList<Long>();
		for(IndividualTechnicianProperties technician : this.technicianDetails) {
			userIds.add(technician.getUserID());
		}
		
		return userIds;
	}
	
	public JSONObject getAdditionalProperties() {
		
		return this.additionalProperties;
	}

	/**
	 * Creates the map on first use; repeated pairs collapse, e.g. (7,3), (7,3), (7,4) gives
	 * {7=[3,4]}.
	 */
	public void setProductVsGroupId(Long productId,Long groupID) {
		
		if(this.productVsGroupIdList == null) {
			this.productVsGroupIdList = new HashMap<>();
		}
		
		this.productVsGroupIdList.computeIfAbsent(productId,k->  new HashSet<>()).add(groupID);
	}
	
	public void setProductVsGroupId(HashMap<Long,HashSet<Long>> productVsGroupIdList) {
		this.productVsGroupIdList = productVsGroupIdList;
	}
	
	public HashMap<Long,HashSet<Long>> getProductVsGroupId() {
		return this.productVsGroupIdList;
	}
	
	/**
	 * False when the map is null, the product is absent, or the group is not listed under it.
	 */
	public boolean isProductVsGroupExist(Long productId,Long groupId) {
		
		return this.productVsGroupIdList != null && this.productVsGroupIdList.containsKey(productId) && this.productVsGroupIdList.get(productId).contains(groupId);
	}
	
	/**
	 * Passes the same DataObject to every entry; with null, each entry loads its own record by
	 * name and domain.
	 */
	public void setTechnicianStatus(DataObject dataObject) {
		
		for(IndividualTechnicianProperties individualTechnicianProperties : this.technicianDetails) {
			individualTechnicianProperties.setTechnicianStatus(dataObject);
		}
	}
	
	public boolean isParentReq() {
		
		return this.isParentReq;
	}
	
	public void setParentReq(boolean isParentReq) {
		
		this.isParentReq = isParentReq;
	}
}
