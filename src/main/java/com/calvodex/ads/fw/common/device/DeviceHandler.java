/*
 * Manages device records through the persistence layer: it looks up an OS id from the
 * AaaDeviceOSTypes and AaaDeviceOS tables, adds an AaaDevice row with an optional OS link, deletes
 * a device, and repoints a device's OS link. getOSId is the shared step that addDevice and
 * updateOsDetails both depend on. Its -1 result decides whether an OS link row is written or
 * updated. Every public method catches its own exceptions, logs them, and reports failure through
 * a sentinel return (-1 or false) instead of throwing.
 */
package com.calvodex.ads.fw.common.device;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeviceHandler {
	private static Logger logger = Logger.getLogger(DeviceHandler.class.getName());

	/**
	 * Returns the OS_ID of the first AaaDeviceOS row whose OS type, name and major version all
	 * match, found by joining through OS_TYPE_ID. It returns -1 when nothing matches or the query
	 * throws. Note that osVersion is compared with OS_MAJOR_VERSION.
	 */
	public static long getOSId(String osName, String osVersion, String osType) {
		long osId = -1L;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaDeviceOSTypes"));
			query.addJoin(new Join("AaaDeviceOSTypes", "AaaDeviceOS", new String[] { "OS_TYPE_ID" }, new String[] { "OS_TYPE_ID" }, 2));
			Criteria criteria = new Criteria(Column.getColumn("AaaDeviceOSTypes", "OS_TYPE"), osType, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("AaaDeviceOS", "OS_NAME"), osName, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("AaaDeviceOS", "OS_MAJOR_VERSION"), osVersion, 0));
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("AaaDeviceOSTypes", "OS_TYPE_ID"));
			query.addSelectColumn(Column.getColumn("AaaDeviceOS", "OS_ID"));
			query.addSelectColumn(Column.getColumn("AaaDeviceOS", "OS_TYPE_ID"));
			DataObject dataObject = DBHandler.getPersistenceObject().get(query);
			if (dataObject != null) {
				// When several OS rows match, only the first is used.
				Row osRow = dataObject.getFirstRow("AaaDeviceOS");
				if (osRow != null) {
					osId = Long.parseLong(osRow.get("OS_ID").toString());
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "DeviceHandler :: getOsId : exception -" + e.getMessage(), e);
		}
		return osId;
	}

	/**
	 * Returns the new DEVICE_ID, or -1 if anything throws. The device is still added when its OS
	 * is not found, only without an AaaDeviceVsOSDetails row.
	 */
	public static long addDevice(String deviceName, String ipAddress, String dnsHostName, String osName, String osMajorVersion, String osBuildNo, String osType) {
		try {
			logger.log(Level.INFO, "IdsAgentEndpointHandler :: addDevice : adding new device");
			DataObject dataObject = DBHandler.getPersistenceObject().constructDataObject();
			Row newAaaDevice = new Row("AaaDevice");
			newAaaDevice.set("DEVICE_NAME", deviceName);
			// An empty IP or DNS name is stored as null, so "" and null are saved the same way.
			newAaaDevice.set("IP_ADDRESS", Objects.equals(ipAddress, "") ? null : ipAddress);
			newAaaDevice.set("DNS_HOST_NAME", Objects.equals(dnsHostName, "") ? null : dnsHostName);

			long osId = getOSId(osName, osMajorVersion, osType);
			if (osId == -1L) {
				logger.log(Level.INFO, "DeviceHandler :: addDevice : OS Not found for the Device");
			} else {
				logger.log(Level.INFO, "IdsAgentEndpointHandler :: addDevice : adding OS details");
				Row newAaaDeviceVsOSDetails = new Row("AaaDeviceVsOSDetails");
				newAaaDeviceVsOSDetails.set("OS_BUILD_VERSION", osBuildNo);
				// The link row takes the DEVICE_ID from the device row object, and both rows go
				// into one DataObject so a single add call persists them together.
				newAaaDeviceVsOSDetails.set("AAA_DEVICE_ID", newAaaDevice.get("DEVICE_ID"));
				newAaaDeviceVsOSDetails.set("DEVICE_OS_ID", Long.valueOf(osId));
				dataObject.addRow(newAaaDeviceVsOSDetails);
			}
			dataObject.addRow(newAaaDevice);

			DBHandler.getPersistenceObject().add(dataObject);
			// DEVICE_ID is read back from the row after add, so callers get the id the persistence
			// layer holds for it.
			return Long.parseLong(newAaaDevice.get("DEVICE_ID").toString());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "DeviceHandler :: addDevice : error while adding new device - " + e.getMessage(), e);
			return -1L;
		}
	}

	/**
	 * Returns true only when DBUtil.deleteRow reports success, and false for a failed delete or an
	 * exception.
	 */
	public static boolean deleteDevice(long aaaDeviceId) {
		try {
			if (!DBUtil.deleteRow("AaaDevice", new Criteria(new Column("AaaDevice", "DEVICE_ID"), Long.valueOf(aaaDeviceId), 0)))
				return false;
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "DeviceHandler :: deleteDevice : error while removing a device - " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Nothing is changed and false is returned when the new OS can't be resolved.
	 */
	public static boolean updateOsDetails(long aaaDeviceId, String osName, String osMajorVersion, String osBuildNo, String osType) {
		try {
			long osId = getOSId(osName, osMajorVersion, osType);
			if (osId == -1L) {
				logger.log(Level.INFO, "DeviceHandler :: updateOsDetails : OS Not found for the Device");
				return false;
			}
			// Every AaaDeviceVsOSDetails row for the device gets the new OS id and build. The
			// update count is not checked, so true is returned even when the device had no link
			// row to change.
			UpdateQuery updateQuery = new UpdateQueryImpl("AaaDeviceVsOSDetails");
			Criteria criteria = new Criteria(Column.getColumn("AaaDeviceVsOSDetails", "AAA_DEVICE_ID"), Long.valueOf(aaaDeviceId), 0);
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("DEVICE_OS_ID", osId);
			updateQuery.setUpdateColumn("OS_BUILD_VERSION", osBuildNo);
			DBHandler.getPersistenceObject().update(updateQuery);
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "DeviceHandler :: deleteDevice : error while removing a device - " + e.getMessage(), e);
			return false;
		}
	}
}
