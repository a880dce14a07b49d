/*
 * Assembles the JSON that drives the community home and compliance pages: support links and
 * contacts, component layout, forum data and product build information. Support links come from
 * CommunityHandler rows, with the column names lower-cased as keys. Their text and URLs are
 * resolved through a ResourceBundle. The set of tiles and contacts is then trimmed by license
 * edition and support level, and getSupportContactDetails supplies the matching contact rows from
 * the database. Forum data goes to the community server using the same encrypted params-URL
 * pattern as the other client handlers. Each method catches its exceptions and returns whatever it
 * had built so far.
 */
package com.zoho.za.communityclient;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.roboupdate.RoboUpdateHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.zoho.za.community.server.util.EncryptionUtil;
import com.zoho.za.community.server.util.StringUtil;
import com.zoho.za.communityclient.connection.CSURLConnection;
import com.zoho.za.communityclient.util.CommunityUtil;
import com.zoho.za.communityclient.util.ProductClientUtil;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityHome {

    private static Logger logger = Logger.getLogger(CommunityHome.class.getName());

     /**
      * Resolves each support-link row into an entry keyed by its tab name. Rows whose tab name
      * contains "update" go instead into UpdateArray and ProductUpdateBuildText. When no bundle is
      * given, a CommunityHomeClosure instance is used for the lookups.
      */
     public static JSONObject getSupportLinks(ResourceBundle communityResourceBundle, JSONObject params){
         if(communityResourceBundle ==null) {
             communityResourceBundle =new CommunityHomeClosure();
         }
         JSONObject responseJson = new JSONObject();
         JSONArray productUpdateLinks = new JSONArray();
        try {
            String tabName,tabLinkKey,customName,tabLink;
            JSONArray supportLinks = CommunityHandler.getSupportLinksData();
            String licenseType = CommunityUtil.getLicenseType();
            boolean isEnterprise = CommunityUtil.isEnterpriseEdition(licenseType);
            for(int index=0; index < supportLinks.length(); index++) {
                JSONObject rowLinks =new JSONObject();
                JSONObject updateJSONObject =new JSONObject();
                JSONObject row = supportLinks.getJSONObject(index);

                tabName = row.getString("TAB_NAME".toLowerCase());
                tabLinkKey = row.getString("LINK".toLowerCase());
                // For an enterprise license an edition-specific key is preferred when the bundle
                // has it. For example, link key "x.link" with license type "Enterprise" tries
                // "x.link.enterprise" and keeps "x.link" otherwise.
                if(isEnterprise) {
                    String enterpriseLinkKey = tabLinkKey+"."+licenseType.toLowerCase();
                    tabLinkKey = communityResourceBundle.containsKey(enterpriseLinkKey) ? enterpriseLinkKey : tabLinkKey;
                }
                tabLink = communityResourceBundle.getString(tabLinkKey);
                if(tabName.contains("update")) {
                    // A lookup that returns its own key is treated as having no link and blanked.
                    // The link text is then formatted with {0} as the build number and {1} as the
                    // product version.
                    tabLink = tabLinkKey.equals(tabLink)?"":tabLink;
                    updateJSONObject.put("Product_name", tabName);
                    updateJSONObject.put("Link", MessageFormat.format(tabLink,CommonUtil.getBuildNumber(),CommonUtil.getProductVerion()));
                    productUpdateLinks.put(updateJSONObject);

                    String productKey = CommunityHandler.getCommunityPropertyByKey("product_key");
                    String imageChange = row.optString("IMAGE_CHANGE".toLowerCase(), null);

                    rowLinks.put("imageChange",row.optString("IMAGE_CHANGE".toLowerCase(), null));
                    // A custom name and image class are added only when IMAGE_CHANGE is "yes" and
                    // the tab name contains the product key, ignoring case. Each update row
                    // overwrites ProductUpdateBuildText, so the last matching row wins.
                    if(imageChange != null &&  imageChange .equalsIgnoreCase("yes") && productKey!=null && tabName.toLowerCase().contains(productKey.toLowerCase())) {
                        rowLinks.put("imageClass",row.optString("IMAGE_CLASS".toLowerCase(), null));
                        rowLinks.put("customName",communityResourceBundle.getString(row.getString("CUSTOM_TEXT".toLowerCase())));
                    }
                    responseJson.put("ProductUpdateBuildText", rowLinks);
                } else {

                    logger.log(Level.FINE,"SupportLinks Inside commnuityResourceBundle is not null");
                    customName = communityResourceBundle.getString(row.getString("CUSTOM_TEXT".toLowerCase()));
                    logger.log(Level.FINE,"SupportLinks customName from resourceBundle : "+customName);
                    logger.log(Level.FINE,"SupportLinks customName from resourceBundle : "+tabLink);

                    // params supplies positional values under the keys "0", "1", and so on, and a
                    // missing key yields "". For example, {"0":"abc"} turns "{0}" in the link and
                    // the name into "abc". The array size is params.length(), so only keys below
                    // the number of entries are used.
                    if(params != null) {
                        String[] orderedParams = new String[params.length()];
                        for(int i=0; i< params.length(); i++) {
                            orderedParams[i] = params.optString(String.valueOf(i));
                        }
                        tabLink = MessageFormat.format(tabLink,(Object[])orderedParams);
                        customName = MessageFormat.format(customName,(Object[])orderedParams);
                    }
                    rowLinks.put("link",tabLink);
                    rowLinks.put("customName",customName);
                    rowLinks.put("imageChange",row.optString("IMAGE_CHANGE".toLowerCase(), null));
                    rowLinks.put("tileLink",row.optString("TILE_LINK".toLowerCase(), null));
                    if(row.optString("IMAGE_CHANGE".toLowerCase()).equalsIgnoreCase("yes")) {
                        rowLinks.put("imageClass", row.optString("IMAGE_CLASS".toLowerCase(), null));
                        rowLinks.put("imageLink",row.optString("IMAGE_LINK".toLowerCase(), null));
                        rowLinks.put("imagePosition",row.optString("IMAGE_POSITION".toLowerCase(), null));
                        rowLinks.put("borderColor",row.optString("BORDER_COLOR".toLowerCase(), null));
                    }
                    if(row.optString("TILE_LINK".toLowerCase()).equalsIgnoreCase("yes")) {
                        rowLinks.put("tileLinkRedirect", row.optString("TILE_LINK_REDIRECT".toLowerCase(), null));
                    }
                    // Tab names are the response keys, so a later row with the same tab name
                    // replaces an earlier one.
                    responseJson.put(tabName, rowLinks);
                }

            }

            // Tiles are pruned by edition after all rows are built. Registered editions lose
            // ScheduleDemo. Enterprise takes precedence over premium support, and a non-enterprise
            // license without premium support falls to "Classic". That case drops the Enterprise
            // and Premium contacts and TalkToUs.
            if(CommunityUtil.isRegisteredEdition()) {
                    responseJson.remove("ScheduleDemo");
            }
            String contactType = CommunityUtil.hasPremiumSupport()?"Premium":"Classic";
            boolean isEnterpriseEdition = CommunityUtil.isEnterpriseEdition(licenseType);
            if(isEnterpriseEdition) {
                responseJson.remove("OnboardingAssistance");
                responseJson.remove("PremiumSupportContact");
                responseJson.remove("ClassicSupportContact");
                contactType = "Enterprise";
            } else if("Premium".equals(contactType)) {
                responseJson.remove("EnterpriseSupportContact");
                responseJson.remove("ClassicSupportContact");
            } else {
                responseJson.remove("EnterpriseSupportContact");
                responseJson.remove("PremiumSupportContact");
                responseJson.remove("TalkToUs");
            }
            responseJson.put("ContactDetails",getSupportContactDetails(communityResourceBundle,contactType));

        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception in getting support link from support table",e);
        }
        // UpdateArray is added even after an exception, holding only the update links collected
        // before the failure.
        responseJson.put("UpdateArray", productUpdateLinks);
        return responseJson;
    }

    /**
     * Groups the "Home" components by parent into comma-joined name lists, plus a row-order map
     * for SixSupportTiles. The parent checks use contains and run in order, so any parent value
     * containing "no" lands in the top-level list first. Rows matching none of the four parents
     * are dropped.
     */
    public static JSONObject getHomeCustomizationData() {
        JSONObject responseJson = new JSONObject();
        JSONObject sixSupportTilesChild = new JSONObject();
        String parentString = "";
        String postWrapperChildString = "";
        String tileWrapperChildString = "";
        try {
            JSONArray component = CommunityHandler.getCustomizationData("Home");
            for(int index=0; index < component.length(); index++) {
                JSONObject row = component.getJSONObject(index);
                if(row.getString("PARENT_COMPONENT".toLowerCase()).contains("no")){
                    parentString += row.getString("COMPONENT_NAME".toLowerCase())+",";
                } else if (row.getString("PARENT_COMPONENT".toLowerCase()).contains("SupportTilesWrapper")){
                    tileWrapperChildString += row.getString("COMPONENT_NAME".toLowerCase())+",";
                } else if (row.getString("PARENT_COMPONENT".toLowerCase()).contains("SixSupportTiles")){
                    String rowOrder = String.valueOf(row.getInt("ROW_ORDER".toLowerCase()));
                    // accumulate keeps a single name as a string and turns repeated row orders
                    // into an array. For example, two names at order 1 give {"1":["A","B"]}. The
                    // object is returned as its JSON text, not as a nested object.
                    sixSupportTilesChild.accumulate(rowOrder,row.getString("COMPONENT_NAME".toLowerCase()));
                } else if (row.getString("PARENT_COMPONENT".toLowerCase()).contains("PostsWrapper")){
                    postWrapperChildString += row.getString("COMPONENT_NAME".toLowerCase())+",";
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception in getting Home Customization from support table {0}",e);
        }
        // Each list was built with a trailing comma, so "A,B," is trimmed to "A,B". An empty list
        // stays "".
        if(parentString.endsWith(",")){
            parentString = parentString.substring(0,parentString.length()-1);
        }
        if(tileWrapperChildString.endsWith(",")){
            tileWrapperChildString = tileWrapperChildString.substring(0,tileWrapperChildString.length()-1);
        }
        if(postWrapperChildString.endsWith(",")){
            postWrapperChildString = postWrapperChildString.substring(0,postWrapperChildString.length()-1);
        }

        responseJson.put("parent", parentString);
        responseJson.put("tileWrapperChild", tileWrapperChildString);
        responseJson.put("sixSupportTilesChild", sixSupportTilesChild.toString());
        responseJson.put("postWrapperChild", postWrapperChildString);
        return responseJson;
    }

    /**
     * Builds the compliance layout. Top-level components (parent exactly "no", renamed "parent")
     * and children of ActWrapper or PrivacyWrapper become arrays of names. Any other parent
     * becomes an object keyed by row order. For example, {component_name:"A",
     * parent_component:"X", row_order:2} gives {"X":{"2":["A"]}}.
     */
    public static JSONObject getComplianceCustomizationData() {
        JSONObject responseJson = new JSONObject();
        try {
            JSONArray component = CommunityHandler.getCustomizationData("Compliance");
            for(int index=0; index < component.length(); index++) {
                JSONObject row = component.getJSONObject(index);
                String compName = row.getString("COMPONENT_NAME".toLowerCase());
                String parentCompName = row.getString("PARENT_COMPONENT".toLowerCase());
                parentCompName = ("no").equals(parentCompName) ? "parent" : parentCompName;
                if (parentCompName.equals("parent") || parentCompName.equals("ActWrapper") || parentCompName.equals("PrivacyWrapper")) {
                    responseJson.append(parentCompName,compName);
                }
                else  {
                    if(!responseJson.has(parentCompName)){
                        responseJson.put(parentCompName,new JSONObject());
                    }
                    String rowOrder = String.valueOf(row.getInt("ROW_ORDER".toLowerCase()));
                    responseJson.getJSONObject(parentCompName).append(rowOrder,compName);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception in getting Compliance Customization from support table {0}",e);
        }
        return responseJson;
    }

    /**
     * Adds requestURL and product to the caller's params object, so the caller sees these keys
     * afterwards. The forum name falls back to the product_key property when forum_name is null or
     * empty. On failure the result carries "error":1.
     */
    public static JSONObject getForumData(JSONObject params) {
        JSONObject responseJson = new JSONObject();
        try { 
            String forumName = CommunityHandler.getCommunityPropertyByKey("forum_name");
            forumName =StringUtil.isNullorEmpty(forumName)?CommunityHandler.getCommunityPropertyByKey("product_key"):forumName;
            params.put("requestURL", CommunityUtil.getApiPath("server.forum_data"));
            params.put("product",forumName);
            String url = CommunityUtil.getCommunityAPIUrl()+ "?params="+ EncryptionUtil.getEncryptedString(params.toString());
            String result = CSURLConnection.getConnectionResult(url);
            responseJson = new JSONObject(result);
            
        } catch (Exception e) {
            logger.log(Level.WARNING,"Exception while getting forum data : "+e.toString());
            responseJson.put("error", 1);
        }
        return responseJson;
    }

    /**
     * Reports name, build and version with "no":0 on success and "no":1 on failure. Robo-update
     * counts as available only when scheduler settings exist and are non-empty.
     */
    public static JSONObject getProductInfo() {
        JSONObject responseJson = new JSONObject();
        try {
            String productName = ProductClientUtil.getProductName();
            String currentBuild = CommonUtil.getBuildNumber();
            String productVersion = CommonUtil.getProductVerion();
            JSONObject schedulerSettings =  RoboUpdateHandler.getSchedulerSettings();
    
            responseJson.put("name",productName);
            responseJson.put("build",currentBuild);
            responseJson.put("version",productVersion);
            responseJson.put("no",0);
            responseJson.put("isRoboUpdateAvailable",!(schedulerSettings == null || schedulerSettings.length() == 0));
        } catch (Exception e) {
            logger.log(Level.WARNING,"Exception while fetching product info"+e.toString());
            responseJson.put("no", 1);
        }
        return responseJson;
    }
    /**
     * Groups MECSupportContacts rows, filtered on SUPPORT_TYPE against supportType, into arrays
     * keyed by CONTACT_TYPE. CONTACT_NUMBER holds a bundle key, so communityResourceBundle must be
     * non-null here. The default preference lists the license country when one is set, then
     * "United States", which can repeat when the license country is the same.
     */
    public static JSONObject getSupportContactDetails(ResourceBundle communityResourceBundle,String supportType) {
        JSONObject responseJson = new JSONObject();
        try {
            Criteria criteria = new Criteria(new Column("MECSupportContacts", "SUPPORT_TYPE"), supportType, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("MECSupportContacts",criteria);
            Iterator iterator = dataObject.getRows("MECSupportContacts");
            while(iterator.hasNext()) {
                Row row = (Row)iterator.next();
                JSONObject curDetails = new JSONObject();
                String contactType = (String) row.get("CONTACT_TYPE");
                String contactNumber = (String) row.get("CONTACT_NUMBER");
                String country = (String) row.get("COUNTRY_NAME");
                curDetails.put("countryName",country);
                curDetails.put("countryCode",row.get("COUNTRY_DISPLAY_CODE"));
                curDetails.put("contactNumber",communityResourceBundle.getString(contactNumber));
                curDetails.put("imageClass",row.get("IMAGE_CLASS"));
                curDetails.put("imageChange",row.get("IMAGE_CHANGE"));
                
                JSONArray contactDetailsArr = responseJson.has(contactType)?responseJson.getJSONArray(contactType):new JSONArray();
                contactDetailsArr.put(curDetails);
                responseJson.put(contactType,contactDetailsArr);
            }
            JSONArray defaultContactPreference = new JSONArray();
            String licenseCountry = LicenseManager.getPropertyValue("LicenseDetails","country");
            if(!StringUtil.isNullorEmpty(licenseCountry)) {
                defaultContactPreference.put(licenseCountry);
            }
            defaultContactPreference.put("United States");
            responseJson.put("defaultContactPreference",defaultContactPreference);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while getting support contact details from DB : "+e.toString());
        }
        return responseJson;
    }
}
