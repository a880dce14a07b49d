/*
 * Reads and writes rows of the FwExtensionProfile table through the platform persistence layer and
 * reports failures as ExtensionException. Inserts and deletes are not run directly. The
 * persistence method is looked up by reflection and handed, with its target and arguments, to the
 * feature adapter under the EXTENSION_PROFILES key with a count, so the profile limit is checked
 * together with the write. Both edits share one read-modify-write helper that loads the row by
 * UID, applies a caller-supplied change and writes it back. Name uniqueness is a separate check:
 * neither add nor edit performs it.
 */
package com.calvodex.ads.fw.extensions.common.profile;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.feature.FeatureAdapter;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionError;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExtensionProfileDBHandler {
	private static final Logger LOGGER = Logger.getLogger(ExtensionProfileDBHandler.class.getName());

	/**
	 * Loads one profile by UID with all its columns. A null id, or an id with no row, raises
	 * ExtensionException; the missing-row case carries the not-found error and a localized
	 * message, so the result is never null. Only DataAccessException is rewrapped with the id.
	 */
	public static Row getExtensionProfileRow(Long profileId) {
		try {
			if(Objects.isNull(profileId)) {
				throw new ExtensionException("Given profile id is null");
			}
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwExtensionProfile"));
			selectQuery.addSelectColumn(Column.getColumn("FwExtensionProfile", "UID"));
			selectQuery.addSelectColumn(Column.getColumn("FwExtensionProfile", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn("FwExtensionProfile", "DESCRIPTION"));
			selectQuery.addSelectColumn(Column.getColumn("FwExtensionProfile", "CREATED_ON"));
			selectQuery.addSelectColumn(Column.getColumn("FwExtensionProfile", "CREATED_BY"));
			selectQuery.addSelectColumn(Column.getColumn("FwExtensionProfile", "LAST_MODIFIED_ON"));
			selectQuery.addSelectColumn(Column.getColumn("FwExtensionProfile", "LAST_MODIFIED_BY"));
			selectQuery.addSelectColumn(Column.getColumn("FwExtensionProfile", "FILE_PATH"));
			Criteria criteria = new Criteria(Column.getColumn("FwExtensionProfile","UID"), profileId, 0);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Row profileRow = dataObject.getFirstRow("FwExtensionProfile");
			if(Objects.isNull(profileRow)) {
				throw new ExtensionException(ExtensionError.EXTENSION_PROFILE_NOT_FOUND,
						I18NUtil.getMessage("ads.extension.error.message.profile_not_found", String.valueOf(profileId)));
			}
			return profileRow;
		} catch (DataAccessException e) {
			throw new ExtensionException("Error while getting extension profile row: " + profileId, e);
		}
	}

	/**
	 * With a null profileId the name is checked against every profile, as when creating. With an
	 * id, that profile is left out, so renaming profile 3 to its own current name counts 0 and
	 * passes. Any count above zero throws PROFILE_ALREADY_EXISTS.
	 */
	public static void checkIfProfileNameExists(String profileName, Long profileId) {
			if(Objects.isNull(profileName)) {
				throw new ExtensionException("Profile name is null");
			}
			Criteria criteria = new Criteria(Column.getColumn("FwExtensionProfile", "NAME"), profileName, 0,false);
			if(Objects.nonNull(profileId)) {
				// Exclude the profile being edited from the duplicate-name check
				criteria = criteria.and(new Criteria(Column.getColumn("FwExtensionProfile", "UID"), profileId, 1));
			}
			Long count = DBUtil.getCount("FwExtensionProfile",criteria);
			if(count>0) {
				throw new ExtensionException(ExtensionError.PROFILE_ALREADY_EXISTS,
						I18NUtil.getMessage("ads.extension.error.message.profile_already_exists", profileName));
			}
	}

	/**
	 * Builds a new row from the data object. The last-modified columns are seeded with the creator
	 * and the creation time, so a fresh profile reads as last modified at creation. The returned
	 * row is the same instance added to the data object.
	 */
	public static Row addExtensionProfile(ExtensionProfileData extensionProfileData) {
		try {
			DataObject dataObject = new WritableDataObject();
			Row profileRow = new Row("FwExtensionProfile");
			profileRow.set("NAME", extensionProfileData.getProfileName());
			profileRow.set("DESCRIPTION", extensionProfileData.getProfileDescription());
			profileRow.set("CREATED_BY", extensionProfileData.getCreatedBy());
			profileRow.set("LAST_MODIFIED_BY", extensionProfileData.getCreatedBy());
			profileRow.set("CREATED_ON", extensionProfileData.getCreationTime());
			profileRow.set("LAST_MODIFIED_ON", extensionProfileData.getCreationTime());
			profileRow.set("FILE_PATH", extensionProfileData.getFilePath());
			dataObject.addRow(profileRow);
			FeatureAdapter featureAdapter = ObjectFactory.getInstance().getFeatureAdapter();
			// The add method of the persistence object's runtime class is fetched by reflection.
			// It is passed, with that object and the data object, to the feature adapter along
			// with the feature key, true and a count of 1. Deletes pass false instead.
			featureAdapter.validateFeatureLimitAndPersist("EXTENSION_PROFILES", true, 1L, CommonUtil.getPersistence().getClass().getMethod("add", DataObject.class), CommonUtil.getPersistence(),dataObject);
			return profileRow;
		} catch (DataAccessException e) {
			throw new ExtensionException("Error while adding extension profile: " + extensionProfileData.getProfileName(), e);
		} catch (Exception e) {
			if (e instanceof BaseStatusCode) {
				BaseStatusCode baseStatusCode = (BaseStatusCode) e;
				if (baseStatusCode.getStatusCode().equalsIgnoreCase("2dcaa9")) {
					throw new ExtensionException(ExtensionError.EXTENSION_PROFILE_LIMIT_EXCEEDED);
				}
			}
			throw new ExtensionException(ExtensionError.INVALID_EXTENSION_PROFILES);
		}
	}

	/**
	 * Only FILE_PATH changes. A null path is rejected before any database access, and the name,
	 * description and modification stamp keep their current values.
	 */
	public static void editExtensionProfileFilePath(Long profileId, String filePath) {
		if(Objects.isNull(filePath)) {
			throw new ExtensionException("File path is null");
		}
		updateExtensionProfileRow(profileId, profileRow -> profileRow.set("FILE_PATH", filePath));
	}

	/**
	 * Overwrites the name and description with the given values and stamps the modifier and the
	 * current wall-clock millis. Creation columns stay untouched, and no duplicate-name check
	 * happens here.
	 */
	public static Row editExtensionProfile(long profileId, String modifiedProfileName, String modifiedProfileDescription, long modifiedBy) {
		return updateExtensionProfileRow(profileId, profileRow -> {
			profileRow.set("NAME", modifiedProfileName);
			profileRow.set("DESCRIPTION", modifiedProfileDescription);
			profileRow.set("LAST_MODIFIED_BY", modifiedBy);
			profileRow.set("LAST_MODIFIED_ON", System.currentTimeMillis());
		});
	}

	/**
	 * Read-modify-write on one row. It selects by UID and treats a null data object, a result
	 * without the table, or no first row as not found. Only then does it let updater change the
	 * row. Runtime exceptions thrown by updater pass through unwrapped.
	 */
	private static Row updateExtensionProfileRow(Long profileId, Consumer<Row> updater) throws ExtensionException {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwExtensionProfile"));
			selectQuery.addSelectColumn(Column.getColumn("FwExtensionProfile", "UID"));
			selectQuery.addSelectColumn(Column.getColumn("FwExtensionProfile", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn("FwExtensionProfile", "DESCRIPTION"));
			selectQuery.addSelectColumn(Column.getColumn("FwExtensionProfile", "CREATED_ON"));
			selectQuery.addSelectColumn(Column.getColumn("FwExtensionProfile", "CREATED_BY"));
			selectQuery.addSelectColumn(Column.getColumn("FwExtensionProfile", "LAST_MODIFIED_ON"));
			selectQuery.addSelectColumn(Column.getColumn("FwExtensionProfile", "LAST_MODIFIED_BY"));
			selectQuery.addSelectColumn(Column.getColumn("FwExtensionProfile", "FILE_PATH"));
			Criteria criteria = new Criteria(Column.getColumn("FwExtensionProfile", "UID"), profileId, 0);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (Objects.isNull(dataObject) || !dataObject.containsTable("FwExtensionProfile")) {
				throw new ExtensionException(ExtensionError.EXTENSION_PROFILE_NOT_FOUND,
						I18NUtil.getMessage("ads.extension.error.message.profile_not_found", String.valueOf(profileId)));
			}
			Row profileRow = dataObject.getFirstRow("FwExtensionProfile");
			if (Objects.isNull(profileRow)) {
				throw new ExtensionException(ExtensionError.EXTENSION_PROFILE_NOT_FOUND,
						I18NUtil.getMessage("ads.extension.error.message.profile_not_found", String.valueOf(profileId)));
			}
			// The updater must run before updateRow, so the changed values are the ones the data
			// object registers and update writes.
			updater.accept(profileRow);
			dataObject.updateRow(profileRow);
			CommonUtil.getPersistence().update(dataObject);
			return profileRow;
		} catch (DataAccessException e) {
			throw new ExtensionException("Error while updating extension profile: " + profileId, e);
		}
	}

	/**
	 * Deletes one profile by UID through the feature adapter, with false and a count of 1, using
	 * DBUtil.deleteRow looked up by reflection. The class itself is passed as the target, matching
	 * a static method. BaseStatusCode failures are rewrapped with the id; everything else is
	 * logged and reported as INVALID_EXTENSION_PROFILES.
	 */
	public static void deleteExtensionProfile(Long profileId) {
		try {
			if (Objects.isNull(profileId)) {
				throw new ExtensionException("Given profile id is null");
			}
			Criteria deleteCriteria = new Criteria(Column.getColumn("FwExtensionProfile", "UID"), profileId, 0);
			FeatureAdapter featureAdapter = ObjectFactory.getInstance().getFeatureAdapter();
			featureAdapter.validateFeatureLimitAndPersist("EXTENSION_PROFILES", false, 1L, DBUtil.class.getMethod("deleteRow",String.class,Criteria.class),DBUtil.class,"FwExtensionProfile", deleteCriteria);
		} catch (BaseStatusCode e) {
			throw new ExtensionException("Error while deleting extension profile: " + profileId, e);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while deleting extension profile: " + profileId, e);
			throw new ExtensionException(ExtensionError.INVALID_EXTENSION_PROFILES);
		}
	}

	/**
	 * Deletes all given ids in one DeleteQuery and reports profileIds.length as the count. Every
	 * failure is rewrapped with the ids listed, including the empty-or-null check thrown inside
	 * the try. Arrays.toString prints "null" for a null array.
	 */
	public static void deleteExtensionProfiles(Long[] profileIds) {
		try {
			if (Objects.isNull(profileIds) || profileIds.length == 0) {
				throw new ExtensionException("Given profile ids array is empty or null");
			}
			Criteria deleteCriteria = new Criteria(Column.getColumn("FwExtensionProfile", "UID"), profileIds, 8);
			DeleteQuery deleteQuery = new DeleteQueryImpl("FwExtensionProfile");
			deleteQuery.setCriteria(deleteCriteria);
			FeatureAdapter featureAdapter = ObjectFactory.getInstance().getFeatureAdapter();
			featureAdapter.validateFeatureLimitAndPersist("EXTENSION_PROFILES", false, profileIds.length, CommonUtil.getPersistence().getClass().getMethod("delete", DeleteQuery.class), CommonUtil.getPersistence(), deleteQuery);
		} catch (Exception e) {
			throw new ExtensionException("Error while deleting extension profiles: " + Arrays.toString(profileIds), e);
		}
	}

	/**
	 * Maps each profile id to its FILE_PATH and fails unless every requested id resolves. It
	 * throws if there are no rows at all, if a row has a null or empty path, or if there are fewer
	 * distinct rows than list entries. For example, [5, 7] with only 5 stored gives a map of size
	 * 1 against 2 requested and throws. [5, 5] also throws, because duplicates collapse to one
	 * key. A null list fails at toArray with NullPointerException.
	 */
	public static Map<Long,String> getProfileVsZipPath(List<Long> profileIds) {
		Criteria criteria = new Criteria(Column.getColumn("FwExtensionProfile","UID"),profileIds.toArray(), 8);
		Iterator<Row> profileRows = DBUtil.getRows("FwExtensionProfile",criteria);
		if(Objects.isNull(profileRows) || !profileRows.hasNext()) {
			throw new ExtensionException(ExtensionError.INVALID_EXTENSION_PROFILES,"ads.extension.error.message.invalid_extension_profiles");
		}
		Map<Long,String> profileVsZipPath = new HashMap<>();
		while (profileRows.hasNext()){
			Row profileRow = profileRows.next();
			Long profileId = (Long) profileRow.get("UID");
			String filePath = (String) profileRow.get("FILE_PATH");
			if(Objects.isNull(filePath) || filePath.isEmpty()) {
				throw new ExtensionException("Profile file path is empty | null for profile: "+profileRow.get("UID"));
			}
			profileVsZipPath.put(profileId,filePath);
		}
		if(profileIds.size() != profileVsZipPath.size()){
			throw new ExtensionException(ExtensionError.INVALID_EXTENSION_PROFILES,"ads.extension.error.message.invalid_extension_profiles");
		}
		return profileVsZipPath;
	}

	/**
	 * Counts profiles by selecting only UID and taking the row count of the table from the
	 * returned data object. Math.max keeps the result at zero or above, and checked exceptions
	 * propagate to the caller unwrapped.
	 */
	public static long getExtensionProfileCount() throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwExtensionProfile"));
		selectQuery.addSelectColumn(Column.getColumn("FwExtensionProfile", "UID"));
		return Math.max(0, CommonUtil.getPersistence().get(selectQuery).size("FwExtensionProfile"));
	}
}
