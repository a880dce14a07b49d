package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;

public class FileServerMgmtUtil {

	public static boolean filterForACCPermissionDetails(Properties prop, String accEntitlementPermissionDetails, AdventNetResourceBundle rb) {
		
		// Each value read from prop is a list and only its first element is used; a missing key or
		// empty list throws.
		ArrayList permissionTypeArr = (ArrayList) prop.get("permissionType");
		String permissionType = ((String)permissionTypeArr.get(0)).toLowerCase();
		ArrayList accessMaskValArr = (ArrayList) prop.get("accessMaskVal");
		String accessMakValStr = (String)accessMaskValArr.get(0);
		// The access mask arrives as a decimal string and throws NumberFormatException if it is
		// not a number.
		Long accessMaskVal = new Long(accessMakValStr);
		
		ArrayList permissionArr = (ArrayList) prop.get("permission");
		Properties permProperties = (Properties)permissionArr.get(0);
		
		String aceType = "";
		if(permProperties.containsKey("aceType")){
			aceType = ((ArrayList)permProperties.get("aceType")).get(0).toString();
		}
		
		// Share permissions and deny entries never match; only allow entries of other permission
		// types are compared against the campaign.
		if(permissionType.equals("share") || ("admp.native.reports.ntfs_reports.permissions.accesstype_deny").equalsIgnoreCase(aceType)){
			return false;
		}
		
		Long[] maskVals = { 2032127L, 32L, 1L, 128L, 8L, 2L, 4L, 256L, 16L,
				64L, 65536L, 131072L, 262144L, 524288L, 1245631L, 1179817L,
				1179785L, 1048854L, 131241L };
		
		ArrayList<Long> accessMaskVals = new ArrayList<Long>();
		
		// keep every known mask whose bits are all set in the entry's access mask
		for (Long maskVal : maskVals) {
			// A known mask is kept only when all of its bits are present, e.g. 1179817 matches an
			// access mask of 2032127 but 32 does not match 31.
			if ((accessMaskVal & maskVal) == maskVal) {
				accessMaskVals.add(maskVal);
			}
		}
		ArrayList<Long> resultantMasks = FileServerMgmtUtil.updatePermissionVals(accessMaskVals, 0L, permissionType);
		
		ArrayList<Long> basicOnSelectMasks = FileServerMgmtUtil.fillWithBasicOnSelectVals(resultantMasks, permissionType);
		ArrayList<Long> basicMasks = FileServerMgmtUtil.removeAdvancedMasks(basicOnSelectMasks, permissionType);
		ArrayList<Long> advMasks = FileServerMgmtUtil.fillWithOnSelectVals(basicMasks, permissionType);
		advMasks.addAll(FileServerMgmtUtil.removeBasicMasks(resultantMasks, permissionType));

        ArrayList<Properties> permProps = FileServerMgmtUtil.getPropListFromPermVals(resultantMasks, permissionType, rb);
        String permission = "";
        for (Properties permProp : permProps) {
            if (permission.equals("")) {
                permission = permission + (String) permProp.get("ACCESS_MASK_STRING");
            } else {
                permission = permission + ", " + (String) permProp.get("ACCESS_MASK_STRING");
            }
        }
        // permissionStr is set only when at least one mask maps to a name, leaving any earlier
        // value in place otherwise.
        if (!permission.equals("")) {
            ArrayList permStr = new ArrayList();
            permStr.add(permission);
            permProperties.put("permissionStr", permStr);
        }
		
		JSONObject permissionDetails = new JSONObject(accEntitlementPermissionDetails);
		
		ArrayList<String> basicPermissionStrId = FcJSONUtility.getJsonArrayAsList(new JSONArray(permissionDetails.get("basicPermissionId").toString()));
		ArrayList<String> advancedPermissionStrId = FcJSONUtility.getJsonArrayAsList(new JSONArray(permissionDetails.get("advancedPermissionId").toString()));
		
		accessMaskVals = new ArrayList<Long>();
		
		for (String id : basicPermissionStrId) {
			accessMaskVals.add(Long.parseLong(id));
		}
		for (String id : advancedPermissionStrId) {
			accessMaskVals.add(Long.parseLong(id));
		}
		
		// An id of -1 in the campaign's permission details matches any entry, so the check ends
		// here without comparing masks.
		if(accessMaskVals.contains(-1L)){
			return true;
		}
		resultantMasks = FileServerMgmtUtil.updatePermissionVals(accessMaskVals, 0L, permissionType);
		
		basicOnSelectMasks = FileServerMgmtUtil.fillWithBasicOnSelectVals(resultantMasks, permissionType);
		ArrayList<Long> campaignSelectedBasicMask = FileServerMgmtUtil.removeAdvancedMasks(basicOnSelectMasks, permissionType);
		ArrayList<Long> campaignSelectedAdvancedMask = FileServerMgmtUtil.removeBasicMasks(resultantMasks, permissionType);
		
		// Each of these keys is reset to a new empty list on every matching call that reaches this
		// point, replacing whatever the caller stored.
		prop.put("accessMask_2032127", new ArrayList<Long>());
		prop.put("accessMask_1245631", new ArrayList<Long>());
		prop.put("accessMask_1179817", new ArrayList<Long>());
		prop.put("accessMask_1179785", new ArrayList<Long>());
		prop.put("accessMask_1048854", new ArrayList<Long>());
		prop.put("accessMask_131241", new ArrayList<Long>());
		prop.put("accessMask_Special", new ArrayList<Long>());
		
		// Passes only if every basic mask the campaign needs is held; a full set of six basic
		// masks also counts as holding every advanced one, otherwise the advanced masks must cover
		// the campaign's advanced selection.
		boolean status = basicMasks.containsAll(campaignSelectedBasicMask) && (basicMasks.size() == 6 || advMasks.containsAll(campaignSelectedAdvancedMask));
		
		return status;
	}
	
	public static String getFolderLvlMessage(Long folderLevel, AdventNetResourceBundle rb) {
		
		String folderLvlStr = "";
		try {
			// -1 means all levels and 0 the parent level only; any other value is formatted into
			// the up-to-n-levels message, and a failed lookup returns an empty string.
			if(folderLevel.equals(-1L)){
				folderLvlStr = rb.getString("admp.mgmt.fileserver.perm_mgmt.remove_perm.scan_level.all_levels");
			}
			else if(folderLevel.equals(0L)){
				folderLvlStr = rb.getString("admp.mgmt.fileserver.perm_mgmt.remove_perm.scan_level.parent_level");
			}
			else{
				folderLvlStr = MessageFormat.format(rb.getString("admp.mgmt.fileserver.perm_mgmt.remove_perm.scan_level.upto_n_levels"), folderLevel);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return folderLvlStr;
	}
}
