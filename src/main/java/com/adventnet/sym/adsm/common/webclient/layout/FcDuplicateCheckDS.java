package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.formats.FormatUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is an abstract class which provides generic methods for retrieving
 * attribute values from different directories based on the supplied values.
 */
public abstract class FcDuplicateCheckDS {
	/**
	 * This method is used to retrieve a list of directory objects based on the
	 * values provided by the user. The objects are filtered based on the
	 * provided attribute name, attribute value and the object class.
	 */
	public abstract ArrayList getObjectsList(String duplicationLevel,
			String attributeName, String newAttribValue, String searchScope,
			Properties domainDetails, String objectClass, boolean useWildCard);

	/**
	 * This method is also used to retrieve a list of directory objects based on
	 * the values provided by the user. The objects are filtered based on the
	 * provided attribute name and set of new attribute values.
	 */
	public abstract ArrayList getObjectsList(String duplicationLevel,
			String attributeName, ArrayList newAttribValue, String searchScope,
			Properties domainDetails);

	/**
	 * This method helps in checking whether any of the object present in the
	 * list contains the provided attribute value and return the result.
	 */
	public abstract boolean checkObjectExists(ArrayList objectsList,
			String attributeName, String newAttribValue, String domainDNSName,
			boolean isPrefixDuplicationChecked);

	/**
	 * Generic Factory methods which returns the corresponding object based on
	 * the directory type.
	 */
	public static FcDuplicateCheckDS getDataSource(String directoryType) {
		// A null directoryType throws NullPointerException from the string switch; any
		// unrecognised type falls back to the AD data source.
		switch (directoryType) {
		case "AD":
			return new FcADDuplicateCheckDS();
		case "AAD":
			return new FcAADDuplicationCheckDS();
		case "MSSQL":
		// MSSQL and ORACLE share one database-backed data source.
		case "ORACLE":
			return new FcDBDuplicationCheckDS();
		case "CSV":
			return new FcCSVDuplicationCheckDS();
		default:
			return new FcADDuplicateCheckDS();
		}
	}

	/**
	 * This method is used to obtain attribute values by replacing the value
	 * iteratively from the formatId list. It used to check whether any format
	 * returns a new attribute value which is not available in any of the
	 * directories.
	 */
	public String getAttributeValue(String formats, String duplicationLevel,
			String attributeName, String searchScope, Properties domainDetails,
			String objectClass, String domainDNSName,
			Properties ldapValueProps,
			ArrayList<Properties> directoriesToBeChecked,
			boolean isPrefixDuplicationChecked) {
		String newAttribValue = "";
		try {
			// Format ids are tried in the order they appear in the JSON array, so that order sets
			// the preference among candidate values.
			Long[] longFormatIdList = StrUtil.getLongArrayFromString(new JSONArray(formats));
			JSONObject formatIdVsFormatValue = FormatUtil.getFormatIdVsFormatValue(longFormatIdList);

			for (Long formatId : longFormatIdList) {
				String formatValue = "";
				// An id with no stored format value is still passed on, with an empty format
				// string.
				if (formatIdVsFormatValue.has(String.valueOf(formatId))) {
					formatValue = (String) formatIdVsFormatValue.get(String.valueOf(formatId));
				}

				newAttribValue = FcExecuteNamingFormat.getFormattedValue(formatValue, formatId, ldapValueProps, attributeName);

				// The first candidate that no directory reports as taken wins; later formats are
				// never evaluated.
				if (!isObjectAvailableInAnyDirectory(attributeName, objectClass, domainDNSName, newAttribValue, directoriesToBeChecked, isPrefixDuplicationChecked)) {
					return newAttribValue;
				}
			}

		} catch (Exception e) {
			// A parse or lookup failure is swallowed here, so the caller gets whatever value was
			// last formatted, or the empty string if none was.
			e.printStackTrace();
		}

		// Every format is already taken (or an error occurred): return the
		// last value that was formatted
		return newAttribValue;
	}

	/**
	 * This method checks whether a particular attribute value is present in any
	 * of the directories. The method breaks as soon as the value is found
	 */
	public boolean isObjectAvailableInAnyDirectory(String attributeName,
			String objectClass, String domainDNSName, String newAttribValue,
			ArrayList<Properties> directoriesToBeChecked,
			boolean isPrefixDuplicationChecked) {
		// With an empty directory list the loop never runs and the value counts as free.
		Boolean isObjectAvailable = false;
		for (int i = 0; i < directoriesToBeChecked.size(); i++) {
			Properties dirDetails = directoriesToBeChecked.get(i);
			// Each entry must carry "directoryDetails", "searchScope", "duplicationLevel" and
			// "directoryType"; a missing "directoryType" reaches the factory switch as null.
			Properties dirDomainDetails = (Properties) dirDetails.get("directoryDetails");
			String dirSearchScope = (String) dirDetails.get("searchScope");
			String dirDuplicationLevel = (String) dirDetails.get("duplicationLevel");
			String dirType = (String) dirDetails.get("directoryType");

			isObjectAvailable = isObjectAvailableInDirectory(dirDuplicationLevel, attributeName, dirSearchScope, dirType, dirDomainDetails, objectClass, domainDNSName, newAttribValue, isPrefixDuplicationChecked);

			// Stops at the first directory that already holds the value, so later directories are
			// not queried.
			if (isObjectAvailable) {
				return isObjectAvailable;
			}
		}

		return isObjectAvailable;
	}

	/**
	 * This method checks whether the value provided is available in a
	 * directory based on the attribute name and the object class
	 */
	private boolean isObjectAvailableInDirectory(String duplicationLevel,
			String attributeName, String searchScope, String directoryType,
			Properties domainDetails, String objectClass, String domainDNSName,
			String newAttribValue, boolean isPrefixDuplicationChecked) {

		// Init
		ArrayList objectsList = new ArrayList();
		boolean isObjectAvailable = false;
		boolean useWildCard = false;

		// Wildcard matching is requested only when a domain DNS name is supplied; null and the
		// empty string both disable it.
		if ((domainDNSName != null) && !domainDNSName.equals("")) {
			useWildCard = true;
		}

		// Retrieve the directory type specific DS
		FcDuplicateCheckDS dataSource = getDataSource(directoryType);
		// Retrieve the list of objects based on the attribute name, attribute
		// value and object class
		objectsList = dataSource.getObjectsList(duplicationLevel, attributeName, newAttribValue, searchScope, domainDetails, objectClass, useWildCard);

		// Check whether objects are present in the list, if yes, return true
		isObjectAvailable = dataSource.checkObjectExists(objectsList, attributeName, newAttribValue, domainDNSName, isPrefixDuplicationChecked);

		return isObjectAvailable;
	}
}
