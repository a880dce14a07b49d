/*
 * Stores and looks up how a device is managed (domain, tenant, hybrid, workgroup or unknown) as
 * rows of APFAaaDeviceVsManagedInfo, which are linked to AaaDevice through AAA_DEVICE_ID. Type
 * strings are first turned into the integer codes held in DEVICE_MGMT_TYPE. Writes build one row
 * per identity, and reads filter by the matching identity. A tenant id is resolved to an app
 * config id through APFAppConfigParams. Failures are logged and turned into null, -1 or false
 * instead of being thrown.
 */
package com.calvodex.wsmfw.apf.device;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DeviceHandler {

	private static final Logger LOGGER = Logger.getLogger(DeviceHandler.class.getName());

	/**
	 * The integer values are what the DEVICE_MGMT_TYPE column holds, so changing them breaks rows
	 * that are already stored.
	 */
	public static enum DeviceManagedType {

	    UNKNOWN(0),
	    ActiveDirectory(1),
	    AzureAD(2),
	    Hybrid(3),
	    WORKGROUP(4);

	    private final int value;

	    DeviceManagedType(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }
	}

	/**
	 * Matching is exact and case-sensitive, so "azuread" or "WORKGROUP" map to 0 (UNKNOWN). A null
	 * argument makes the string switch throw a NullPointerException, which both callers catch and
	 * log.
	 */
	public static int getDeviceManagedType(String deviceManagedType){

		switch (deviceManagedType) {
		case "ActiveDirectory":
			return DeviceManagedType.ActiveDirectory.getValue();

		case "AzureAD":
			return DeviceManagedType.AzureAD.getValue();

		case "Hybrid":
			return DeviceManagedType.Hybrid.getValue();

		case "Workgroup":
			return DeviceManagedType.WORKGROUP.getValue();

		default: 
			return DeviceManagedType.UNKNOWN.getValue();
		}

	}

	/**
	 * Looks for a config row whose PARAM_NAME is "TENANT_ID" and whose PARAM_VALUE is the given
	 * tenant. It returns that row's APP_CONFIG_ID, or -1 when there is no match or the query
	 * fails.
	 */
	public static long getAppConfigParamsId(String tenantId){
		try{
			 Criteria criteria = new Criteria(new Column("APFAppConfigParams", "PARAM_NAME"), "TENANT_ID", QueryConstants.EQUAL);
     		criteria = criteria.and(new Criteria(new Column("APFAppConfigParams", "PARAM_VALUE"), tenantId, QueryConstants.EQUAL));
			 Row deviceRow = DBUtil.getRowFromTable("APFAppConfigParams",criteria);
			 return deviceRow != null ?deviceRow.getLong("APP_CONFIG_ID") : -1;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
							"DeviceHandler :: getAppConfigParamsId : error while querying Azure Tenant Id - "
									+ e.getMessage(),
							e);
			return -1;
		}
	}

	/**
	 * With isDomain set, only the domain filter is added. Otherwise the type decides the extra
	 * filter, and ActiveDirectory gets none. Only the first matching managed-info row is returned,
	 * as JSON.
	 */
	public static JSONObject getAaaDeviceManagedInfoIn(boolean isDomain,String deviceName, int deviceManagedType, String deviceOrgIdentifier) {
		try {

			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaDevice"));
			query.addJoin(new Join("AaaDevice", "APFAaaDeviceVsManagedInfo",new String[] { "DEVICE_ID" }, new String[] { "AAA_DEVICE_ID" }, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("AaaDevice", "DEVICE_ID"));
			query.addSelectColumn(Column.getColumn("APFAaaDeviceVsManagedInfo", "*"));

			Criteria deviceCriteria = new Criteria(new Column("AaaDevice", "DEVICE_NAME"), deviceName, QueryConstants.EQUAL);
			deviceCriteria = deviceCriteria.and(new Criteria(new Column("APFAaaDeviceVsManagedInfo", "DEVICE_MGMT_TYPE"), deviceManagedType, QueryConstants.EQUAL));

			if(isDomain){
				deviceCriteria = deviceCriteria.and(new Criteria(new Column("APFAaaDeviceVsManagedInfo", "DOMAIN_NAME"), deviceOrgIdentifier, QueryConstants.EQUAL));
			}else if(deviceManagedType == DeviceManagedType.AzureAD.getValue() || deviceManagedType == DeviceManagedType.Hybrid.getValue()){

				// A device matches if it is linked to the tenant's config id or stores the tenant
				// id itself. This mirrors addDeviceManagedInfo, which always sets TENANT_ID but
				// sets the config id only when one is found. For an unconfigured tenant the
				// config-id side compares against -1.
				Criteria tenantCriteria = new Criteria(new Column("APFAaaDeviceVsManagedInfo", "APF_APP_CONFIG_ID"), getAppConfigParamsId(deviceOrgIdentifier), QueryConstants.EQUAL);
     		    tenantCriteria = tenantCriteria.or(new Criteria(new Column("APFAaaDeviceVsManagedInfo", "TENANT_ID"), deviceOrgIdentifier, QueryConstants.EQUAL));
				deviceCriteria = deviceCriteria.and(tenantCriteria);
			}else if(deviceManagedType == DeviceManagedType.WORKGROUP.getValue() || deviceManagedType == DeviceManagedType.UNKNOWN.getValue()){
				// Workgroup and unknown devices are keyed only by the universal directory config
				// id, so deviceOrgIdentifier is not used here.
				deviceCriteria = deviceCriteria.and(new Criteria(new Column("APFAaaDeviceVsManagedInfo", "APF_APP_CONFIG_ID"), APFApplicationUtil.getUniversalDirectoryAppConfigId(), QueryConstants.EQUAL));
			}

			query.setCriteria(deviceCriteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			// The managed-info table can be missing from the result when nothing matched, so it is
			// checked before its first row is read.
			Row deviceRow = dataObject.containsTable("APFAaaDeviceVsManagedInfo") ? dataObject.getFirstRow("APFAaaDeviceVsManagedInfo") : null;

			return deviceRow != null ? DBUtil.getRowAsJSON(deviceRow) : null;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
							"DeviceHandler :: isDeviceExistsInDomain : error while verifying that the provided device is enrolled - "
									+ e.getMessage(),
							e);
			return null;
		}
	}

	/**
	 * Picks which identifiers to search on from the type string. Any string that is not recognised
	 * ends up in the workgroup/unknown branch, because getDeviceManagedType maps it to 0.
	 */
	public static JSONObject getAaaDeviceManagedInfo(String deviceName, String deviceManagedType, String domainName, String tenantId) {
		try {
			
			int deviceManagedTypeE = getDeviceManagedType(deviceManagedType);
			if(deviceManagedTypeE == DeviceManagedType.ActiveDirectory.getValue()){	
				return getAaaDeviceManagedInfoIn(true,deviceName,deviceManagedTypeE,domainName);
			
			}else if(deviceManagedTypeE == DeviceManagedType.AzureAD.getValue()){
				return getAaaDeviceManagedInfoIn(false,deviceName,deviceManagedTypeE,tenantId);

			}else if(deviceManagedTypeE == DeviceManagedType.Hybrid.getValue()){
				// Hybrid devices must be present both under the domain and under the tenant
				JSONObject aaaDeviceManagedInfoDomain = getAaaDeviceManagedInfoIn(true,deviceName,deviceManagedTypeE,domainName);
				JSONObject aaaDeviceManagedInfoTenant = getAaaDeviceManagedInfoIn(false,deviceName,deviceManagedTypeE,tenantId);
				// Both lookups use type 3 but different filters, matching the two separate rows
				// that addDeviceManagedInfo writes for a hybrid device. If either one is missing,
				// the result is null.
				return (aaaDeviceManagedInfoDomain != null && aaaDeviceManagedInfoTenant != null ) ? JSONUtil.mergeJSON(aaaDeviceManagedInfoDomain,aaaDeviceManagedInfoTenant,true) : null;

			}else if(deviceManagedTypeE == DeviceManagedType.WORKGROUP.getValue() || deviceManagedTypeE == DeviceManagedType.UNKNOWN.getValue()){
				return getAaaDeviceManagedInfoIn(false,deviceName,deviceManagedTypeE,null);
			}else{
				return null;
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
							"DeviceHandler :: getAaaDeviceManagedInfo : error while verifying that the provided device is enrolled - "
									+ e.getMessage(),
							e);
			return null;
		}
	}

	/**
	 * The checks are separate ifs, not else-ifs, so Hybrid (3) passes both of the first two and
	 * gets two rows. One row holds DOMAIN_NAME and the other holds TENANT_ID. Every code 0–4
	 * reaches at least one block.
	 */
	public static boolean addDeviceManagedInfo(long aaaDeviceId, String deviceManagedType, String domainName, String tenantId){
		try{
			int deviceManagedTypeE = getDeviceManagedType(deviceManagedType);
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();

			if( (deviceManagedTypeE == DeviceManagedType.ActiveDirectory.getValue()) || (deviceManagedTypeE == DeviceManagedType.Hybrid.getValue()) ){
			    Row deviceManagedRow= getAPFAaaDeviceVsManagedInfoRow(aaaDeviceId,deviceManagedTypeE);
			  	deviceManagedRow.set("DOMAIN_NAME", domainName);
			    dataObject.addRow(deviceManagedRow);
		    }
		    if( deviceManagedTypeE == DeviceManagedType.AzureAD.getValue() || deviceManagedTypeE == DeviceManagedType.Hybrid.getValue() ){
		    	Row deviceManagedRow=  getAPFAaaDeviceVsManagedInfoRow(aaaDeviceId,deviceManagedTypeE);
		    	long appConfigId = getAppConfigParamsId(tenantId);
				// When the tenant has no config row, APF_APP_CONFIG_ID is left unset, and later
				// lookups can only match on TENANT_ID.
				if(appConfigId != -1){
					deviceManagedRow.set("APF_APP_CONFIG_ID",appConfigId);
				}
				deviceManagedRow.set("TENANT_ID",tenantId);				
				dataObject.addRow(deviceManagedRow);
		    } 
		    if(deviceManagedTypeE == DeviceManagedType.UNKNOWN.value || deviceManagedTypeE == DeviceManagedType.WORKGROUP.value){
		    	Row deviceManagedRow= getAPFAaaDeviceVsManagedInfoRow(aaaDeviceId,deviceManagedTypeE);
			    deviceManagedRow.set("APF_APP_CONFIG_ID",APFApplicationUtil.getUniversalDirectoryAppConfigId());
				dataObject.addRow(deviceManagedRow);
			}
			// All rows are added in one persistence call. If it throws, the method returns false.
			CommonUtil.getPersistence().add(dataObject);
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
							"DeviceHandler :: addDeviceManagedInfo : error while adding new device managed info - "
									+ e.getMessage(),
							e);
			return false;
		}
			}

    /**
     * Builds a new row in memory with only the device id and type code set. Callers fill in the
     * identity columns and add it to a DataObject themselves.
     */
    public static Row getAPFAaaDeviceVsManagedInfoRow(long aaaDeviceId, int deviceManagedTypeE) {
        Row deviceManagedRow = new Row("APFAaaDeviceVsManagedInfo");
        deviceManagedRow.set("AAA_DEVICE_ID", aaaDeviceId);
        deviceManagedRow.set("DEVICE_MGMT_TYPE", deviceManagedTypeE);
        return deviceManagedRow;
    }

}
