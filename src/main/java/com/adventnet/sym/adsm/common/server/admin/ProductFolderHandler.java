/*
 * Checks whether the product installation folder is hardened: the folder must lie under a Program
 * Files directory, and its access control entries must not grant anything to a short list of broad
 * well-known SIDs. getProductFolderPermissions reads the folder's entries through ADHandler,
 * localizes each field with the resource bundle and flags entries whose SID is in that list.
 * isProductFolderPermissionSecured and getUnAdvisableSids both read the "isUnAdvised" flag from
 * that array. The no-argument updateIsProductFolderSecured combines both checks and stores the
 * result as a security hardening parameter, which getIsProductFolderSecured reads back.
 */
package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningHandler;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductFolderHandler {

    /**
     * An entry is flagged as unadvised when its "sid" property exactly equals one of these
     * strings.
     */
    private static final List<String> UN_ADVISABLE_SIDS = Arrays.asList("S-1-3-0", // Creator Owner
        "S-1-5-32-545", // Users
        "S-1-15-2-1", //ALL APPLICATION PACKAGES
        "S-1-5-11", //AUTHENTICATED USER
        "S-1-15-2-2"); // ALL RESTRICTED APPLICATION PACKAGES

    private ProductFolderHandler() {}

    public static boolean isProductLocationSecured() {
        try {
            String productFolderPath = getProductFolderPath();
            String programFiles64bitFolderPath = System.getenv("ProgramFiles");
            String programFiles32bitFolderPath1 = System.getenv("ProgramFiles(X86)");
            // A plain prefix test on the canonical path, so product home C:\Program Files\App
            // passes; when neither environment variable is set the result is false.
            return (programFiles64bitFolderPath != null && productFolderPath.startsWith(programFiles64bitFolderPath)) ||
                (programFiles32bitFolderPath1 != null && productFolderPath.startsWith(programFiles32bitFolderPath1));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isProductFolderPermissionSecured(JSONArray permissions) {
        // An empty array counts as not secured, so a failed permission read, which yields an empty
        // array, cannot pass; toList turns each JSONObject into a HashMap, hence the cast.
        return !permissions.isEmpty() && permissions.toList().stream().noneMatch(permission -> (Boolean) ((HashMap) permission).get("isUnAdvised"));
    }

    public static JSONArray getProductFolderPermissions() {
        JSONArray permissions = new JSONArray();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {
            List<Properties> folderPermissions = ADHandler.getFolderPermissionsFromLocal(getProductFolderPath());
            for (Properties permission : folderPermissions) {
                JSONObject permissionObject = new JSONObject().put("aceType", rb.getString(permission.getProperty("aceType")))
                    .put("principal", getPrincipalName(permission.getProperty("domainName"), permission.getProperty("trustee")))
                    .put("isInherited", rb.getString(permission.getProperty("inheritedAce")))
                    .put("appliesTo", rb.getString(permission.getProperty("appliesTo")));
                // The permission property holds several rights separated by backslashes, and each
                // is localized on its own, so "A\B" becomes the localized A and B joined by ", ".
                String access = Arrays.stream(permission.getProperty("permission").split("\\\\")).map(rb::getString).collect(Collectors.joining(", "));
                permissionObject.put("permission", access);
                permissionObject.put("isUnAdvised", UN_ADVISABLE_SIDS.contains(permission.getProperty("sid")));
                permissions.put(permissionObject);
            }
        } catch (Exception e) {
            // On failure the entries collected so far are returned, possibly none.
            e.printStackTrace();
        }
        return permissions;
    }

    public static String getUnAdvisableSids(JSONArray permissions) {
        // Yields the distinct principals of flagged entries joined by ", ", or an empty string
        // when none are flagged.
        return permissions.toList().stream().filter(permission -> (Boolean) ((HashMap) permission).get("isUnAdvised")).map(permission -> (String) ((HashMap) permission).get("principal")).distinct().collect(Collectors.joining(", "));
    }

    public static void updateIsProductFolderSecured(boolean isProductFolderSecured) {
        SecurityHardeningHandler.updateSecurityHardeningParam("IS_PRODUCT_FOLDER_SECURED", String.valueOf(isProductFolderSecured));
    }

    public static void updateIsProductFolderSecured() {
        // The && short-circuits, so folder permissions are read only when the location check
        // passes.
        boolean isProductFolderSecured = isProductLocationSecured() && isProductFolderPermissionSecured(getProductFolderPermissions());
        SecurityHardeningHandler.updateSecurityHardeningParam("IS_PRODUCT_FOLDER_SECURED", String.valueOf(isProductFolderSecured));
    }

    public static boolean getIsProductFolderSecured(){
        // optBoolean yields false when the parameter has never been stored.
        return SecurityHardeningHandler.getSecurityHardeningParams().optBoolean("IS_PRODUCT_FOLDER_SECURED");
    }

    private static String getProductFolderPath() throws IOException {
        return new File(CommonUtil.getProductHome()).getCanonicalPath();
    }

    private static String getPrincipalName(String domainName, String trustee) {
        // Domain "CORP" with trustee "Users" gives "CORP\Users"; a null or blank domain returns
        // the trustee alone.
        return (domainName == null || domainName.trim().isEmpty()) ? trustee : String.format("%s\\%s", domainName, trustee);
    }

}
