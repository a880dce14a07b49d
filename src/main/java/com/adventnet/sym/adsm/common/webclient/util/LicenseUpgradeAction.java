/*
 * Serves the license page: it shows the installed license as HTML table rows wrapped in JSON, and
 * it applies uploaded license files. The two view handlers read the license through Validation and
 * LicenseMgr and build one string of <tr> rows. That string gets a three-cell purchased/in-use
 * layout once 30 or more helpdesk technicians are licensed, and a two-cell layout otherwise; the
 * handlers then print a JSON object straight to the response. The two upgrade handlers copy the
 * uploaded file into a license folder under the working directory and try the primary upgrade. If
 * that fails they try a second upgrade helper, then compare technician availability before and
 * after applying to refresh session authorization and the default search profile. Success is
 * always detected by comparing a returned message with one localized resource string, so every
 * helper must use the same request-locale bundle.
 */
package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.ADMPSecurityHardeningUtil;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTApi;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportUtil;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.LicenseUtil;
import com.adventnet.sym.adsm.common.webclient.api.LicenseMgrAction;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.license.LicenseXMLParser;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningHandler;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.rmp.licensing.ProductSubscriptionInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.upload.FormFile;
import org.json.JSONObject;

/**
 * The methods taking (mapping, form, request, response) and returning ActionForward are dispatch
 * targets. Each one returns null because it writes the response body itself. The two void handlers
 * further down take only request and response and are reached by direct calls.
 */
public class LicenseUpgradeAction extends DispatchAction
{
    /**
     * One shared logger named "default". Every handler logs its failures here and returns
     * normally, so the caller never sees an exception.
     */
    private static Logger logger = Logger.getLogger("default");
    /**
     * Created lazily by getInstance. volatile makes the double-checked creation publish a fully
     * constructed object to threads that skip the lock.
     */
    private static volatile LicenseUpgradeAction instance = null;

    /**
     * Double-checked locking. The first unsynchronized test avoids the lock once the instance
     * exists. The second test, inside the lock, stops two racing threads from each building an
     * instance.
     */
    public static LicenseUpgradeAction getInstance() {
        if (instance == null) {
            synchronized (LicenseUpgradeAction.class) {
                if (instance == null) {
                    instance = new LicenseUpgradeAction();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the license summary rows: type, licensee, product, version, build, architecture,
     * expiry or days left, user or domain limits, and the add-on counts. It writes JSON with the
     * keys message, upgradeMsg, organisation and demoMsg. On any exception it only logs, so the
     * client receives an empty body.
     */
    public ActionForward loadDetails(ActionMapping mapping, ActionForm fout, HttpServletRequest request, HttpServletResponse response){
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        String licenseType = Validation.getInstance().getUserType();
        HttpSession session = request.getSession();
        Long loginId ;
        try {
            response.setContentType("application/json");
            JSONObject jsonObj = new JSONObject();
            Validation w = Validation.getInstance();
            String productName = w.getProductName();
            // replaceFirst swaps only the first occurrence of the prefix together with its
            // trailing space. A name that has the prefix but no following space is shown
            // unchanged.
            if(productName.startsWith("AdventNet")){
                productName = productName.replaceFirst("AdventNet ", "ZOHO Corp ");
            }
            // The value "never" (any case) marks a non-expiring license and is replaced by the
            // localized word. Any other value is expected as three space-separated numbers, and
            // only the registered branch reformats it.
            String productExpiryDate = w.getEvaluationExpiryDate();
            if(productExpiryDate.equalsIgnoreCase("never")){
                productExpiryDate = rb.getString("client.util.LicenseUpgradeAction.never");
            }
            LicenseMgr.getInstance();
            // This is the edition label, separate from the one-letter user type read next. It is
            // used only to compose the registered-version label, and an Enterprise edition is
            // displayed as Professional.
            String licenseType1 = LicenseMgr.getLicenseTypeString();
            licenseType = w.getUserType();
            // Remaining evaluation days. They appear only in the trial row further down; the free
            // branch overwrites the text with the localized "Never".
            long noOfDays = w.getEvaluationDays();
            Properties prop = CommonUtil.getProductInfo();
            String productVersion = prop.getProperty("version");
            String processor_architecture = prop.getProperty("processor_architecture");	

            // The architecture property value followed by a space and the localized bit label. The
            // result fills the architecture row unencoded.
            processor_architecture = processor_architecture + " "+rb.getString("admp.upgradeLicense.license_upgrade.bit");	

            // These defaults stay empty for trial and free licenses. The domain and user rows
            // below test for empty strings, so those editions show no limit rows.
            String licenseMsg = "";
            String upgradeMsg = "";
            String noOfDaysToGo = String.valueOf(noOfDays);
            String numberOfDomains = "";
            String numberOfUsers = "";
            String maxUserCount = "";
            String organisation = "";
            String numberOfRequesters ="";
            String demoMsg = "";
            Boolean isDomainUserLicense = false;
            Boolean isWorkflowRequesterModuleLicensed = false;
            String licensedTo = w.getCompanyName();
            boolean isTrialLicense = false;
            boolean isFreeLicense = false;
            boolean flag = true;
            boolean sent = true;
            boolean showInUse=false;
            // Technician threshold. Fewer than 30 purchased helpdesk technicians renders the
            // limits as plain two-cell rows. At 30 or more, a purchased/in-use table with live
            // database counts is drawn instead.
            Integer techLimitForShowInUse=30;
            // Set once the three-cell header row has been written. Every later add-on block reads
            // it so that its rows carry a matching third cell.
            boolean headerInserted=false;
            loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            if(licenseType1.equalsIgnoreCase("Enterprise")){
                licenseType1 ="Professional";
            }

            // Only the codes T (trial), F (free) and R (registered) are handled. Any other value
            // leaves licenseType as the raw code in the type row, and every count stays empty.
            if(licenseType!=null && licenseType.equals("T"))
            {
                isTrialLicense = true;
                licenseType = rb.getString("client.util.LicenseUpgradeAction.evaluation_edition_trial_version");
                licenseMsg = MessageFormat.format(rb.getString("client.util.LicenseUpgradeAction.you_are_using_of_this_product_contact_sales_adventnet_com_if_you_wish_to_purchase_the_software"), new Object[]{licenseType});
                upgradeMsg = rb.getString("client.util.LicenseUpgradeAction.extend_your_trial_period_or_upgrade_to_the_registered_version_of_this_software_by_supplying_a_valid_license_file_obtained_from") +" ";
                // An anchor built from two resource strings that opens in a new tab. It is sent as
                // the organisation key next to upgradeMsg.
                organisation = "<a href=\"" + rb.getString("admp.upgradeLicense.license_upgrade.link.store_adventnet") + "\" target=\"_blank\">" + rb.getString("admp.upgradeLicense.license_upgrade.adventNet_inc") + " </a>";
            }
            else if(licenseType!=null && licenseType.equals("F")){
                isFreeLicense = true;
                licenseType = rb.getString("client.util.LicenseUpgradeAction.free_edition");
                noOfDaysToGo = rb.getString("client.util.LicenseUpgradeAction.Never");
                licenseMsg = MessageFormat.format(rb.getString("client.util.LicenseUpgradeAction.you_are_using_of_this_product_this_license_allows_you_to_manage_10_systems_and_will_expire_in_days_after_expiry_it_will_revert_to_the_free_edition_wherein_you_will_be_allowed_to_manage_only_10_systems_contact_sales_adventnet_com_if_you_wish_to_extend_the_trial_period_or_to_purchase_the_software"), new Object[]{licenseType,noOfDaysToGo});
                upgradeMsg = rb.getString("client.util.LicenseUpgradeAction.extend_your_trial_period_or_upgrade_to_the_registered_version_of_this_software_by_supplying_a_valid_license_file_obtained_from") +" ";
                organisation = "<a href=\"" + rb.getString("admp.upgradeLicense.license_upgrade.link.store_adventnet") + "\" target=\"_blank\">" + rb.getString("admp.upgradeLicense.license_upgrade.adventNet_inc") + " </a>";
                // Puts a domain count of 1 on the request attributes for the free edition. The
                // JSON written below does not include it.
                request.setAttribute("numberOfDomains",1);
            }
            else if(licenseType!=null && licenseType.equals("R")){
                // Composes the registered label, for example edition Professional becomes
                // "Professional - " followed by the localized registered-version text.
                licenseType = licenseType1+" " + "-"+   " " + rb.getString("client.util.LicenseUpgradeAction.registered_version");
                /**Japanese build**/
                    String baseBuildLanguage= ADSMPersUtil.getSyMParameter("BASE_BUILD_LANGUAGE");
                    // Only when the base build language parameter equals ja_JP can a registered
                    // license be relabelled. It is shown as the free edition when the
                    // LicenseDetails module carries the free-license marker as CustomizedLicense,
                    // compared ignoring case.
                    if(baseBuildLanguage.equals("ja_JP")){
                        String CustomizedJPLicense = "";
                        Properties liceseDetailsProps = Validation.getInstance().getModuleProperties("LicenseDetails");
                        if(liceseDetailsProps!=null && !liceseDetailsProps.isEmpty()) {
                            CustomizedJPLicense = (String) liceseDetailsProps.get("CustomizedLicense");
                            if(CustomizedJPLicense!=null && CustomizedJPLicense.equalsIgnoreCase("Japanese_Free_License")){
                                licenseType = rb.getString("client.util.LicenseUpgradeAction.free_edition");
                            }
                        }    
                    }
                licenseMsg = MessageFormat.format(rb.getString("client.util.LicenseUpgradeAction.you_are_using_of_this_product_this_license_allows_you_to_manage_10_systems_and_will_expire_in_days_after_expiry_it_will_revert_to_the_free_edition_wherein_you_will_be_allowed_to_manage_only_10_systems_contact_sales_adventnet_com_if_you_wish_to_extend_the_trial_period_or_to_purchase_the_software"), new Object[]{licenseType,productExpiryDate});

                // Here the domain limit comes from the Domains module properties.
                // loadLicenseDetails reads the same value through LicenseMgr instead.
                Properties numOfSystems =  Validation.getInstance().getModuleProperties("Domains");
                numberOfDomains = numOfSystems.getProperty("NumberOfDomains");
                numberOfUsers = LicenseMgr.getInstance().getLicenseProperty("HelpDeskUsers", "NumberOfUsers");
                // A missing helpdesk technician count becomes "0". This keeps Integer.parseInt in
                // the threshold check below from receiving null.
                if(numberOfUsers==null) {
                    numberOfUsers="0";
                }

                numberOfRequesters = LicenseMgr.getInstance().getLicenseProperty("Workflow", "NumberOfRequesters");
                if(numberOfRequesters==null) {
                    numberOfRequesters="0";
                }

                // An unlimited domain license only needs renewal, so it gets the renewal message.
                // Any numeric domain limit gets the message about buying more domains or
                // technicians.
                if(numberOfDomains.equals("unlimited"))
                {
                    upgradeMsg = rb.getString("client.util.LicenseUpgradeAction.renew_the_subscription_by_supplying_a_valid_license_file_obtained_from_AdventNet") +" ";
                }
                else
                {
                    upgradeMsg = rb.getString("client.util.LicenseUpgradeAction.upgrade_aDManager_plus_to_manage_more_domains_or_purchase_additional_helpdesk_technicians_or_renew_the_subscription_supply_a_valid_license_file_obtained_from_AdventNet") +" ";
                }

                // A numeric ADMgmt user limit marks a per-user license, which switches the display
                // from domains to users. For example "500" sets the flag, while "unlimited" or
                // null leave it false.
                maxUserCount = LicenseMgr.getInstance().getLicenseProperty("ADMgmt", "NumberOfUsers");
                isDomainUserLicense = false;
                if((maxUserCount != null) && !(maxUserCount.equalsIgnoreCase("unlimited")))
                {
                    isDomainUserLicense = true;
                }

                isWorkflowRequesterModuleLicensed = false;
                String isWorkflowRequester=LicenseMgr.getInstance().getLicenseProperty("Workflow", LicenseUtil.WORKFLOW_REQUESTER);
                if(isWorkflowRequester == null) {
                    isWorkflowRequester = "false";
                }

                if(isWorkflowRequester.equalsIgnoreCase("true"))
                {
                    isWorkflowRequesterModuleLicensed =true;
                }

                Calendar cal = Calendar.getInstance();		
                // Expects exactly three space-separated integer tokens: year, month, day. Any
                // other token count leaves the date text as read. A non-numeric token throws
                // NumberFormatException, which the outer catch logs, and nothing is written.
                StringTokenizer stt = new StringTokenizer(productExpiryDate," ");
                if(stt.countTokens() == 3)
                {
                    int yyyy = Integer.parseInt(stt.nextToken());
                    int mm = Integer.parseInt(stt.nextToken());
                    int dd = Integer.parseInt(stt.nextToken());
                    cal.set(yyyy,mm,dd);
                    // Formats with the default locale's month abbreviation and a two-digit day, so
                    // day 5 prints as 05.
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");		//NO I18N
                    productExpiryDate = sdf.format(cal.getTime());
                }

            }
            // The demo flag is turned into text and compared with "true", which sets the
            // restricted-mode marker sent as demoMsg.
            String isDemoMode = String.valueOf(CommonUtil.isDemo());
            if(isDemoMode.equals("true")){
                demoMsg = "[Running in restricted Mode]";
            }
            // ret holds bare <tr> rows without a surrounding table element. Each row is a
            // localized label cell followed by one or two value cells.
            String ret = "<tr><td>"+ rb.getString("admp.upgradeLicense.license_upgrade.license_type")+"</td>";
            ret= ret+"<td><strong>"+licenseType+"</strong></td></tr>";

            // The parameter is read twice. An absent value counts as false, and only a
            // case-insensitive "true" hides the licensee row.
            Boolean isAWSImage = ADSMPersUtil.getSyMParameter("isAWSImage") == null ? false : ADSMPersUtil.getSyMParameter("isAWSImage").equalsIgnoreCase("true");
            if(!isAWSImage){
                if(licensedTo!=null && !licensedTo.isEmpty()){
                    ret = ret+"<tr><td>"+rb.getString("admp.upgradeLicense.license_upgrade.licensed_to")+"</td>";
                    // The company name is passed through ADMPEncoder.encodeHTML before it is
                    // placed in the cell.
                    ret = ret + "<td>"+ADMPEncoder.encodeHTML(licensedTo)+"</td></tr>";
                }
            }
            ret = ret+"<tr><td>"+rb.getString("admp.upgradeLicense.license_upgrade.product_name")+"</td>";
            ret = ret+"<td>" + productName + "</td></tr>";
            ret = ret+"<tr><td>"+rb.getString("admp.upgradeLicense.license_upgrade.product_version")+"</td>";
            ret = ret+"<td>" + productVersion +"</td></tr>";
            ret = ret+"<tr><td>" + rb.getString("admp.upgradeLicense.license_upgrade.build_no") + "</td><td>" + CommonUtil.getBuildNumber()  + "</td></tr>";
            ret = ret+"<tr><td>" + rb.getString("admp.upgradeLicense.license_upgrade.product_architecture") + "</td><td>"+ processor_architecture + "</td></tr>";

            // The expiry row appears only when the license is neither trial nor free. Trial
            // licenses get the days-left row instead, and free licenses get neither.
            if(productExpiryDate != null && !productExpiryDate.isEmpty() && !isTrialLicense && !isFreeLicense){
                ret = ret+"<tr><td>"+ rb.getString("admp.upgradeLicense.license_upgrade.subscription_valid_till")+"</td>";
                ret = ret+"<td>"+productExpiryDate+ "</td></tr>";
            }

            // The days-left row needs a trial license whose expiry is not the localized never. For
            // example, a trial with 12 days remaining shows 12.
            if(noOfDaysToGo != null && !noOfDaysToGo.isEmpty() && productExpiryDate != null && !productExpiryDate.equalsIgnoreCase(rb.getString("client.util.LicenseUpgradeAction.never")) && isTrialLicense && !isFreeLicense){
                ret = ret+"<tr><td>"+ rb.getString("admp.upgradeLicense.license_upgrade.days_to_expire")+"</td>";
                ret = ret+"<td>"+noOfDaysToGo+ "</td></tr>";
            }

            // Read again here, but the row still depends on isDomainUserLicense, which only the
            // registered branch can set. Trial and free licenses therefore never show it.
            maxUserCount =  LicenseMgr.getInstance().getLicenseProperty("ADMgmt", "NumberOfUsers");
            if(isDomainUserLicense && maxUserCount!=null && !maxUserCount.isEmpty()){
                ret = ret+"<tr><td>"+rb.getString("admp.upgradeLicense.license_upgrade.number_of_users")+"</td>";
                ret = ret+"<td>"+ADMPEncoder.encodeHTML(maxUserCount) +"</td></tr>";
            }	

            // Domain and technician rows appear only for domain-based licenses that have a domain
            // count. Only the registered branch fills that count.
            if(!isDomainUserLicense && (numberOfDomains != null && !numberOfDomains.isEmpty()))
            {
                // Selects the layout. For example, a technician count of "25" gives two plain
                // rows, while "50" switches to the purchased/in-use table. A non-numeric count
                // throws into the outer catch.
                if(Integer.parseInt(numberOfUsers)<techLimitForShowInUse){
                    ret = ret+"<tr><td>"+rb.getString("admp.upgradeLicense.license_upgrade.number_of_domains")+"</td>";
                    ret = ret+"<td>"+numberOfDomains+"</td></tr>";
                    ret = ret+"<tr><td>"+rb.getString("admp.upgradeLicense.license_upgrade.number_of_help_desk_technicians")+"</td>";
                    ret = ret+"<td>"+numberOfUsers+"</td></tr>";	
                }
                else{
                    headerInserted=true;

                    // Live technician usage. The query counts authorized-role rows for the
                    // Administrator role, joined to account status on ACCOUNT_ID, with a criterion
                    // on the DEACTIVATED status.
                    Long roleId = AuthUtil.getRoleId("Administrator");
                    SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
                    query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "*"));
                    query.addSelectColumn(Column.getColumn("AaaAccountStatus","*"));
                    Criteria crit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), roleId, 0);
                    Join join = new Join(Table.getTable("AaaAuthorizedRole"), Table.getTable("AaaAccountStatus"), new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"},1);
                    Criteria crit1 = new Criteria(Column.getColumn("AaaAccountStatus","STATUS"),"DEACTIVATED",1);
                    query.addJoin(join);
                    crit = crit.and(crit1);
                    query.setCriteria(crit);
                    DataObject dataObject = CommonUtil.getPersistence().get(query);
                    // A size of -1 is mapped to 0, so the in-use cell never shows a negative
                    // number.
                    int usedHdt =dataObject.size("AaaAuthorizedRole");
                    if(usedHdt==-1){
                        usedHdt=0;
                    }
                    // Domains in use are all rows of the domain configuration table, with no
                    // filter applied.
                    query = new SelectQueryImpl(Table.getTable("adsmdomainconfiguration"));
                    query.addSelectColumn(Column.getColumn("adsmdomainconfiguration","*"));
                    dataObject = CommonUtil.getPersistence().get(query);
                    int usedDomains =dataObject.size("adsmdomainconfiguration");
                    if(usedDomains==-1){
                        usedDomains=0;
                    }
                    // A header row with an empty first cell, then the purchased and in-use
                    // headings. Every row after this has three cells.
                    ret = ret+"<tr><td></td><td><strong>"+rb.getString("admp.upgradeLicense.license_upgrade.purchased")+"</strong></td><td class=\"text-nowrap\"><strong>"+rb.getString("admp.upgradeLicense.license_upgrade.in_use")+"</strong></td></tr>";
                    ret = ret+"<tr><td>"+rb.getString("admp.upgradeLicense.license_upgrade.number_of_domains")+"</td><td>"+numberOfDomains+"</td><td>"+usedDomains+"</td></tr>";
                    ret = ret+"<tr><td>"+rb.getString("admp.upgradeLicense.license_upgrade.number_of_help_desk_technicians")+"</td><td>"+numberOfUsers+"</td><td>"+usedHdt+"</td></tr>";
                }
            }

            // Service desk rows are added only when the ServiceDesk license property is "true",
            // compared ignoring case. A missing technician count shows as 0.
            String isSDPAddon=LicenseMgr.getInstance().getLicenseProperty("ServiceDeskUsers", "ServiceDesk");
            if(isSDPAddon !=null && isSDPAddon.equalsIgnoreCase("true")){
                String noOfSDPUsers = LicenseMgr.getInstance().getLicenseProperty("ServiceDeskUsers","NumberOfServiceDeskUsers");
                if(noOfSDPUsers==null){
                    noOfSDPUsers="0";
                }



                // In the two-cell layout only the purchased count is shown. In the table layout, a
                // third cell holds the live count of accounts holding the SdpUser role, found with
                // the same join and status criterion as the Administrator count.
                if(!headerInserted){
                    ret = ret+ "<tr><td>"+rb.getString("admp.upgradeLicense.license_upgrade.number_of_sdp_technicians")+"</td>";
                    ret = ret+ "<td>"+noOfSDPUsers+"</td></tr>";
                }
                else{
                    Long roleId = AuthUtil.getRoleId("SdpUser");
                    SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
                    query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "*"));
                    query.addSelectColumn(Column.getColumn("AaaAccountStatus","*"));
                    Criteria crit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), roleId, 0);
                    Join join = new Join(Table.getTable("AaaAuthorizedRole"), Table.getTable("AaaAccountStatus"), new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"},1);
                    Criteria crit1 = new Criteria(Column.getColumn("AaaAccountStatus","STATUS"),"DEACTIVATED",1);
                    query.addJoin(join);
                    crit = crit.and(crit1);
                    query.setCriteria(crit);
                    DataObject dataObject = CommonUtil.getPersistence().get(query);
                    int usedHdt =dataObject.size("AaaAuthorizedRole");
                    if(usedHdt==-1){
                        usedHdt=0;
                    }

                    ret = ret+ "<tr><td>"+rb.getString("admp.upgradeLicense.license_upgrade.number_of_sdp_technicians")+"</td>"; 
                    ret = ret+ "<td>"+noOfSDPUsers+"</td><td>"+usedHdt+"</td></tr>";
                }
            }

            //RMP Addon
            String isRMPAddon=LicenseMgr.getInstance().getLicenseProperty("Backup", "Backup"); //NO I18N
            // Backup add-on. In the two-cell layout one cell shows tracked/purchased, for example
            // 40/100. In the table layout the two numbers go into separate cells, purchased first.
            if(isRMPAddon !=null && isRMPAddon.equalsIgnoreCase("true")){//NO I18N
                String noOfBackupUsers = LicenseMgr.getInstance().getLicenseProperty("Backup","NumberOfActiveUser"); //NO I18N
                if(noOfBackupUsers==null){
                    noOfBackupUsers="0";
                }
                if(!headerInserted){
                    ret = ret+ "<tr><td>"+rb.getString("admp.upgradeLicense.No_of_active_user_objects_tracked__for_backup")+"</td>";//NO I18N
                    ret = ret+ "<td>"+ProductSubscriptionInfo.trackedObjectCt +"/"+noOfBackupUsers+"</td></tr>";
                }
                else{
                    ret = ret+ "<tr><td>"+rb.getString("admp.upgradeLicense.No_of_active_user_objects_tracked__for_backup")+"</td>";//NO I18N
                    ret = ret+ "<td>"+noOfBackupUsers+"</td><td>"+ProductSubscriptionInfo.trackedObjectCt+"</td></tr>";//NO I18N
                }
            }
            //RMP Google Backup Addon
            String isRMPGoogleBackup=LicenseMgr.getInstance().getLicenseProperty("Backup", "Backup"); //NO I18N
            if(isRMPGoogleBackup !=null && isRMPGoogleBackup.equalsIgnoreCase("true")) {//NO I18N
                String noOfBackupUsers = LicenseMgr.getInstance().getLicenseProperty("Backup","NumberOfActiveUser"); //NO I18N
                if (noOfBackupUsers == null) {
                    noOfBackupUsers = "0";
                }
                if (!headerInserted) {
                    ret = ret + "<tr><td>" + rb.getString("admp.upgradeLicense.No_of_google_users_backup") + "</td>";
                    ret = ret + "<td>" + noOfBackupUsers + "</td></tr>";
                } else {
                    // Live usage from the licensing utility's getGoogleUsersUsage appears only in
                    // the three-cell layout.
                    ret = ret + "<tr><td>" + rb.getString("admp.upgradeLicense.No_of_google_users_backup") + "</td><td>" + noOfBackupUsers + "</td><td>" + com.calvodex.rmp.licensing.LicenseUtil.getGoogleUsersUsage() + "</td></tr>";
                }
            }
            //RMP Azure Backup Addon
            String isRMPAzureBackup=LicenseMgr.getInstance().getLicenseProperty("Backup", "Backup"); //NO I18N
            if(isRMPAzureBackup !=null && isRMPAzureBackup.equalsIgnoreCase("true")) {//NO I18N
                String noOfBackupUsers = LicenseMgr.getInstance().getLicenseProperty("Backup","NumberOfActiveUser"); //NO I18N
                if (noOfBackupUsers == null) {
                    noOfBackupUsers = "0";
                }
                if (!headerInserted) {
                    ret = ret + "<tr><td>" + rb.getString("No. of azure cloud users") + "</td>";
                    ret = ret + "<td>" + noOfBackupUsers + "</td></tr>";
                } else {
                    // As with the previous block, the live usage from getAzureObjectsUsage is
                    // shown only once the three-cell header exists.
                    ret = ret + "<tr><td>" + rb.getString("No. of azure cloud users") + "</td><td>" + noOfBackupUsers + "</td><td>" + com.calvodex.rmp.licensing.LicenseUtil.getAzureObjectsUsage() + "</td></tr>";
                }
            }


            // message carries the rows. upgradeMsg and organisation form the upgrade hint and its
            // link, and demoMsg is empty unless demo mode is on.
            jsonObj.put("message",ret);
            jsonObj.put("upgradeMsg",upgradeMsg);
            jsonObj.put("organisation",organisation);
            jsonObj.put("demoMsg",demoMsg);
            PrintWriter writer = response.getWriter();
            writer.print(jsonObj.toString());
        } catch(Exception ex) {
            // The stack trace goes to standard error as well as to the logger. The response body
            // stays empty because nothing was printed before the failure.
            ex.printStackTrace();
            logger.log(Level.WARNING, "Exception while loading upgrade license page ", ex);
        }
        // Returning null tells Struts that the response is already complete, so no forward is
        // resolved.
        return null;
    }

    /**
     * Applies an uploaded license and prints a plain-text status message, not JSON. The uploaded
     * item is read from the MULTIPART_FORM_REQUEST request attribute, and only its first entry is
     * used.
     */
    public ActionForward upgrade(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        Locale locale = request.getLocale();
        try {
            PrintWriter writer = response.getWriter();

            // Demo installations reject the upload before anything is read and answer with the
            // restricted-mode marker.
            if(CommonUtil.isDemo()){
                writer.print("[Running in restricted Mode]");
                return null;
            }
            String fileName = null;
            String licensePath = null;
            String upgradestatus= null;
            JSONObject licenseDetails = new JSONObject();
            DynaActionForm dynForm = (DynaActionForm)form;
            UploadedFileItem uploadedFileItem = null;
            // The attribute holds the list of uploaded items. The first entry supplies the file
            // name here and the bytes inside storeFile.
            if(request.getAttribute("MULTIPART_FORM_REQUEST") != null){
                ArrayList<UploadedFileItem> filesList =(ArrayList)request.getAttribute("MULTIPART_FORM_REQUEST");
                uploadedFileItem =filesList.get(0);
            }
            // Snapshot taken before applying. It is compared after the reset below to see whether
            // the new license changed technician availability.
            boolean isAdmpTechAvailableBeforeApply=CommonUtil.isAdmpTechAvailable();
            FormFile formFile =  (FormFile)dynForm.get("browse");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
            fileName = uploadedFileItem.getFileName();
            try{
                // License details captured before the upgrade, later passed to
                // handleParentAppLicense. If fetching fails, this is only logged and the empty
                // object is kept.
                licenseDetails = LicenseManager.getLicenseDetails();
            }
            catch(Exception e){
                logger.log(Level.INFO, "Exception while fetching license details: ", e); // No I18N
            }

            if(fileName != null){
                try{
                    // If storing fails, licensePath stays null, every upgrade step is skipped and
                    // the status is printed as left.
                    licensePath = storeFile(fileName, formFile,request);
                }
                catch(Exception ex){
                    logger.log(Level.WARNING, "Exception while storing the license file ", ex); // No I18N
                }
            }
            else{ upgradestatus = rb.getString("client.util.LicenseUpgradeAction.license_is_not_applied_properly_please_contact_sales_adventnet_com"); //No I18N
            }
            if(licensePath !=null)
            {
                // Primary attempt. Success is recognized only by equality with the localized
                // success string fetched on the next line.
                upgradestatus = upgradeLicense(request, fileName);
                String successStatus = rb.getString("admp.layout.license.upgrade.statmsg_license_upgraded_successfully");
                //Applying the license to both ADMP and AD360
                if (!upgradestatus.equals(successStatus) && successStatus.equals(upgradeAD360License(request, licensePath))) {
                    upgradestatus = successStatus;
                    LicenseMgrAction.handleParentAppLicense(licensePath, licenseDetails);
                }
                // After any success, the file is also checked for an embedded component license.
                // Expiry-mail tracking is reset only when that step reports success, which it also
                // does when no component is present.
                if(upgradestatus.equals(successStatus)){
                    if (successStatus.equals(upgradeOMPLicense(request, licensePath))) {
                        LicenseManager.resetSentExpiryMail();
                    }
                }
            }

            // The status is printed before the post-apply checks, so errors in those checks are
            // logged but do not change what the client received.
            writer.print(upgradestatus);
            // The reset comes before the after-snapshot, so that the comparison reads availability
            // derived from the newly applied license.
            LicenseMgr.getInstance().resetValues();
			boolean isAdmpTechAvailableAfterApply=CommonUtil.isAdmpTechAvailable();
			if(isAdmpTechAvailableBeforeApply!=isAdmpTechAvailableAfterApply){ // Technician availability changed with the new license
				
				Long loginId=(Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
				// Only the built-in admin login gets a rebuilt authorization object in its
				// session; other sessions keep their tab list. ADMP_SESSION_LOGIN_ID is expected
				// to be set on the session.
				if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
					ADMPAuthObject authObject=new ADMPAuthObject(loginId);
					request.getSession().setAttribute("ADMP_AUTH_OBJECT", authObject);
				}

				// When the new license leaves no technician available, search profile id 1 is
				// loaded, its IS_ENABLED is set to "0" and it is saved. That row must exist for
				// getFirstRow to return it.
				if(!isAdmpTechAvailableAfterApply){   // Disable the default search profile when no technician is available
					Criteria crit = new Criteria(new Column("ADSMSearchProfile", "SEARCH_PROFILE_ID"), 1l , 0);
					DataObject obj = CommonUtil.getPersistence().get("ADSMSearchProfile", crit);
					Row r = obj.getFirstRow("ADSMSearchProfile");
					r.set("IS_ENABLED", "0");
					obj.updateRow(r);
					CommonUtil.getPersistence().update(obj);
				}
			}
        }
        catch(Exception ex){            
            logger.log(Level.WARNING, "Exception while upgrading the license file ", ex); // No I18N
        }
        return null;
    }

    /**
     * Applies the license named by fileName through LicenseUtil, using the request-locale bundle
     * so the returned message matches the success string callers compare with. On success, the
     * session's licenseType attribute is refreshed with the new user-type code.
     */
    public static String upgradeLicense(HttpServletRequest request, String fileName){
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        String upgradestatus = LicenseUtil.upgradeLicense(rb, fileName);
        if(rb.getString("admp.layout.license.upgrade.statmsg_license_upgraded_successfully").equals(upgradestatus)) {
            request.getSession().setAttribute("licenseType",Validation.getInstance().getUserType());
        }
        return upgradestatus;
    }

    /**
     * Second upgrade path. It takes the stored absolute path and returns LicenseUtil's localized
     * status unchanged, so callers compare it with the same success string.
     */
    public static String upgradeAD360License(HttpServletRequest request,String licensePath){
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        return LicenseUtil.upgradeAD360License(rb, licensePath);
    }

    /**
     * Returns success by default. The text changes to the "enter a valid license file" message
     * only when parsing or applying throws. A single-product file without the named component
     * counts as success with nothing applied, while a malformed file yields the error message.
     */
    public static String upgradeOMPLicense(HttpServletRequest request,String licensePath) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        String upgradeStatus = rb.getString("admp.layout.license.upgrade.statmsg_license_upgraded_successfully");
        try {
            LicenseXMLParser xmlParser = new LicenseXMLParser(licensePath);
            // When the component is present, its license text is extracted, wrapped in a
            // LicenseManager under the component name, and applied through LicenseHandler under
            // the longer prefixed product name.
            if (xmlParser.isComponentPresent("CalvoDex ADManager Plus")) {
                logger.log(Level.INFO, "OMP License : ADMP License is available! Going to upgrade ADMP");
                String admpLicense = xmlParser.getComponentLicense("CalvoDex ADManager Plus");
                LicenseManager licenseManager = new LicenseManager("CalvoDex ADManager Plus", admpLicense);
                String productName = "AdventNet CalvoDex ADManager Plus";
                LicenseHandler.applyLicense(licenseManager, productName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            upgradeStatus = rb.getString("admp.layout.license.upgrade.statmsg_pls_enter_valid_license_file");
        }
        return upgradeStatus;
    }

    /**
     * Copies the first uploaded item's bytes into <user.dir>/license, creating the folder when it
     * is missing, and returns the saved file's absolute path. The MULTIPART_FORM_REQUEST attribute
     * supplies the source file.
     */
    private String storeFile(String fileName, FormFile formFile,HttpServletRequest request) throws Exception
    {
        FileOutputStream fout = null;
        File saveFile = null;
        try
        {
            InputStream fileInput=null;
            // Read the uploaded file from the multipart request
            FileInputStream fileInputStream = null;
            UploadedFileItem uploadedFileItem =null;
            if(request.getAttribute("MULTIPART_FORM_REQUEST") != null){
                ArrayList<UploadedFileItem> filesList =(ArrayList)request.getAttribute("MULTIPART_FORM_REQUEST");
                uploadedFileItem =filesList.get(0);
                File file =uploadedFileItem.getUploadedFile();
                fileInputStream = new FileInputStream(file);
            }
            fileInput=fileInputStream;
            // The whole file is read into a buffer whose size comes from available(), using a
            // single read call.
            byte file[] = new byte[fileInput.available()];
            fileInput.read(file);  
            String currentPath = System.getProperty("user.dir");
            String directory = currentPath + File.separator + "license";
            File saveDir = new File(directory);
            if(!saveDir.exists()) {
                saveDir.mkdirs();
            }
            // new File(fileName).getName() keeps only the last path element, so "dir/lic.xml" is
            // saved as license/lic.xml. FileOutputStream replaces any existing file with that
            // name.
            saveFile = new File(directory + File.separator + new File(fileName).getName());
            fout = new FileOutputStream(saveFile);
            fout.write(file);
            fout.close();
            logger.log(Level.INFO, "The License File " + fileName + " stored successfully..."); // No I18N
            return saveFile.getAbsolutePath();
        }
        catch(FileNotFoundException ex)
        {
            logger.log(Level.WARNING, "Exception while storing the licence file under license directory ", ex); // No I18N
            throw ex;
        }
        catch(IOException ex)
        {
            logger.log(Level.WARNING, "Exception while storing the licence file under license directory ", ex); // No I18N
            throw ex;
        }
    }

    /**
     * Same copy as the request-based variant, but it reads from a File already on disk. The JSON
     * upgrade handler passes it the uploaded item's file.
     */
    private String storeFile(String fileName, File formFile) throws Exception
    {
        FileOutputStream fout = null;
        File saveFile = null;
        try
        {
            InputStream fileInput=null;
            fileInput= new FileInputStream(formFile);
            byte file[] = new byte[fileInput.available()];
            fileInput.read(file);  
            String currentPath = System.getProperty("user.dir");
            String directory = currentPath + File.separator + "license";
            File saveDir = new File(directory);
            if(!saveDir.exists()) {
                saveDir.mkdirs();
            }
            // Same name stripping as above, so a client-supplied path cannot place the copy
            // outside the license folder's top level.
            saveFile = new File(directory + File.separator + new File(fileName).getName());
            fout = new FileOutputStream(saveFile);
            fout.write(file);
            fout.close();
            logger.log(Level.INFO, "The License File " + fileName + " stored successfully..."); // No I18N
            return saveFile.getAbsolutePath();
        }
        catch(FileNotFoundException ex)
        {
            logger.log(Level.WARNING, "Exception while storing the licence file under license directory ", ex); // No I18N
            throw ex;
        }
        catch(IOException ex)
        {
            logger.log(Level.WARNING, "Exception while storing the licence file under license directory ", ex); // No I18N
            throw ex;
        }
    }

     /**
     * This is a handler method to load license upgrade details
     * @param request
     * @param response
     */
    public void loadLicenseDetails(HttpServletRequest request, HttpServletResponse response){
        // Beyond the rows loadDetails builds, this variant adds support type, maintenance expiry,
        // the risk add-on state, a security banner, a country list and several flags. It refuses
        // sessions without the admin tab.
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        String licenseType = Validation.getInstance().getUserType();
        HttpSession session = request.getSession();
        Long loginId ;
        try {
            response.setContentType("application/json");
            JSONObject jsonObj = new JSONObject();
            // If the session has no auth object, the built-in admin's object is built instead, and
            // such a request then passes whatever that object's tab list allows.
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            if (authObject == null) {
                authObject = new ADMPAuthObject(CommonUtil.ADMIN_LOGIN_ID);
            }
            ArrayList availableTabs = authObject.getTabList();
            boolean isAdminUser = false;
            // Admin access is granted when any tab's id equals admp_admin. The loop stops at the
            // first match, and every entry must be a Properties carrying an id.
            for (int index = 0; index < availableTabs.size(); index++) {
                Properties tabProp = (Properties) availableTabs.get(index);
                String tabId = tabProp.getProperty("id");
                if (tabId.equals("admp_admin")) {
                    isAdminUser = true;
                    break;
                }
            }
            // Unauthorized callers get {isAuthorized:false, status:error}. The writer is closed
            // and the method returns before any license data is read.
            if (!isAdminUser) {
                jsonObj.put("isAuthorized", false);
                jsonObj.put("status", "error");
            
                response.setContentType("application/json");
                PrintWriter writer = response.getWriter();
                writer.print(jsonObj.toString());
                writer.close();
                return;
            }

            boolean isAMSExpired = false;
            Validation w = Validation.getInstance();
            String productName = w.getProductName();
            // Both vendor prefixes are removed. The second check runs on the result of the first,
            // so the product name is shown without either prefix.
            if(productName.startsWith("AdventNet")){
                productName = productName.replaceFirst("AdventNet ", "");
            }
            if(productName.startsWith("ZOHO Corp ")){
                productName = productName.replaceFirst("ZOHO Corp ", "");
            }
            String productExpiryDate = w.getEvaluationExpiryDate();
            String amsExpiryDate = "";
            // Only a non-expiring license can show an add-on maintenance expiry. That expiry is
            // expected in year-month-day form separated by hyphens.
            if(productExpiryDate.equalsIgnoreCase("never")){
                productExpiryDate = rb.getString("client.util.LicenseUpgradeAction.never");
                amsExpiryDate = LicenseMgr.getInstance().getAddonLicenseProperty("AMS", "Expiry");
                if(amsExpiryDate!=null && !amsExpiryDate.isEmpty()){
                    Calendar cal = Calendar.getInstance();
                    StringTokenizer stt = new StringTokenizer(amsExpiryDate,"-");
                    if(stt.countTokens() == 3){
                        int yyyy = Integer.parseInt(stt.nextToken());
                        int mm = Integer.parseInt(stt.nextToken());
                        int dd = Integer.parseInt(stt.nextToken());
                        // Calendar months are zero-based, so the parsed month is lowered by one.
                        // For example, month 3 becomes Calendar month 2 and prints as Mar; a month
                        // of 0 is left unchanged.
                        if(mm>0){
                            mm--;
                        }
                        cal.set(yyyy, mm, dd);
                        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
                        amsExpiryDate = sdf.format(cal.getTime());
                    }
                    // The suffix is " | ", then the localized label, then the date. It is appended
                    // to the localized never text in the expiry row further down.
                    amsExpiryDate = " | "+ rb.getString("client.util.LicenseUpgradeAction.ams.expiry") + amsExpiryDate;
                    // The maintenance is flagged as expired when the Calendar's time is earlier
                    // than the current time in milliseconds. The flag is sent as isAMSExpired.
                    isAMSExpired = (cal.getTime().getTime()<System.currentTimeMillis());
                }
            }
            LicenseMgr licenseMgr = LicenseMgr.getInstance();
            String licenseType1 = LicenseMgr.getLicenseTypeString();
            licenseType = w.getUserType();
            long noOfDays = w.getEvaluationDays();
            Properties prop = CommonUtil.getProductInfo();
            String productVersion = prop.getProperty("version");
            String processor_architecture = prop.getProperty("processor_architecture");	
            processor_architecture = processor_architecture + " "+rb.getString("admp.upgradeLicense.license_upgrade.bit");	
            String licenseMsg = "";
            String upgradeMsg = "";
            String noOfDaysToGo = String.valueOf(noOfDays);
            String numberOfDomains = "";
            String numberOfUsers = "";
            String maxUserCount = "";
            String organisation = "";
            String numberOfRequesters ="";
            String demoMsg = "";
            Boolean isDomainUserLicense = false;
            Boolean isWorkflowRequesterModuleLicensed = false;
            String licensedTo = w.getCompanyName();
            boolean isTrialLicense = false;
            boolean isFreeLicense = false;
            boolean flag = true;
            boolean sent = true;
            boolean showInUse=false;
            Integer techLimitForShowInUse=30;
            boolean headerInserted=false;
            loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            if(licenseType1.equalsIgnoreCase("Enterprise")){
                licenseType1 ="Professional";
            }

            if(licenseType!=null && licenseType.equals("T"))
            {
                isTrialLicense = true;
                licenseType = rb.getString("client.util.LicenseUpgradeAction.evaluation_edition_trial_version");
                licenseMsg = MessageFormat.format(rb.getString("client.util.LicenseUpgradeAction.you_are_using_of_this_product_contact_sales_adventnet_com_if_you_wish_to_purchase_the_software"), new Object[]{licenseType});
                upgradeMsg = rb.getString("client.util.LicenseUpgradeAction.extend_your_trial_period_or_upgrade_to_the_registered_version_of_this_software_by_supplying_a_valid_license_file_obtained_from") +" ";
                organisation = "<a href=\"" + rb.getString("admp.upgradeLicense.license_upgrade.link.store_adventnet") + "\" target=\"_blank\">" + rb.getString("admp.upgradeLicense.license_upgrade.adventNet_inc") + " </a>";
            }
            else if(licenseType!=null && licenseType.equals("F")){
                isFreeLicense = true;
                licenseType = rb.getString("client.util.LicenseUpgradeAction.free_edition");
                noOfDaysToGo = rb.getString("client.util.LicenseUpgradeAction.Never");
                licenseMsg = MessageFormat.format(rb.getString("client.util.LicenseUpgradeAction.you_are_using_of_this_product_this_license_allows_you_to_manage_10_systems_and_will_expire_in_days_after_expiry_it_will_revert_to_the_free_edition_wherein_you_will_be_allowed_to_manage_only_10_systems_contact_sales_adventnet_com_if_you_wish_to_extend_the_trial_period_or_to_purchase_the_software"), new Object[]{licenseType,noOfDaysToGo});
                upgradeMsg = rb.getString("client.util.LicenseUpgradeAction.extend_your_trial_period_or_upgrade_to_the_registered_version_of_this_software_by_supplying_a_valid_license_file_obtained_from") +" ";
                organisation = "<a href=\"" + rb.getString("admp.upgradeLicense.license_upgrade.link.store_adventnet") + "\" target=\"_blank\">" + rb.getString("admp.upgradeLicense.license_upgrade.adventNet_inc") + " </a>";
                request.setAttribute("numberOfDomains",1);
            }
            else if(licenseType!=null && licenseType.equals("R")){
                licenseType = licenseType1+" " + "-"+   " " + rb.getString("client.util.LicenseUpgradeAction.registered_version");
                licenseMsg = MessageFormat.format(rb.getString("client.util.LicenseUpgradeAction.you_are_using_of_this_product_this_license_allows_you_to_manage_10_systems_and_will_expire_in_days_after_expiry_it_will_revert_to_the_free_edition_wherein_you_will_be_allowed_to_manage_only_10_systems_contact_sales_adventnet_com_if_you_wish_to_extend_the_trial_period_or_to_purchase_the_software"), new Object[]{licenseType,productExpiryDate});
                Validation.getInstance().getModuleProperties("Domains");
                // The domain limit comes from LicenseMgr's Domains section. It decides both the
                // upgrade message and whether the domain rows appear.
                numberOfDomains = LicenseMgr.getInstance().getLicenseProperty("Domains","NumberOfDomains");
                numberOfUsers = LicenseMgr.getInstance().getLicenseProperty("HelpDeskUsers", "NumberOfUsers");
                if(numberOfUsers==null) {
                    numberOfUsers="0";
                }
                numberOfRequesters = LicenseMgr.getInstance().getLicenseProperty("Workflow", "NumberOfRequesters");
                if(numberOfRequesters==null) {
                    numberOfRequesters="0";
                }
                if(numberOfDomains.equals("unlimited"))
                {
                    upgradeMsg = rb.getString("client.util.LicenseUpgradeAction.renew_the_subscription_by_supplying_a_valid_license_file_obtained_from_AdventNet") +" ";
                }
                else
                {
                    upgradeMsg = rb.getString("client.util.LicenseUpgradeAction.upgrade_aDManager_plus_to_manage_more_domains_or_purchase_additional_helpdesk_technicians_or_renew_the_subscription_supply_a_valid_license_file_obtained_from_AdventNet") +" ";
                }
                maxUserCount = LicenseMgr.getInstance().getLicenseProperty("ADMgmt", "NumberOfUsers");
                isDomainUserLicense = false;
                if((maxUserCount != null) && !(maxUserCount.equalsIgnoreCase("unlimited")))
                {
                    isDomainUserLicense = true;
                }
                isWorkflowRequesterModuleLicensed = false;
                String isWorkflowRequester=LicenseMgr.getInstance().getLicenseProperty("Workflow", LicenseUtil.WORKFLOW_REQUESTER);
                if(isWorkflowRequester == null) {
                    isWorkflowRequester = "false";
                }
                if(isWorkflowRequester.equalsIgnoreCase("true"))
                {
                    isWorkflowRequesterModuleLicensed =true;
                }
                Calendar cal = Calendar.getInstance();
                StringTokenizer stt = new StringTokenizer(productExpiryDate," ");
                if(stt.countTokens() == 3)
                {
                    int yyyy = Integer.parseInt(stt.nextToken());
                    int mm = Integer.parseInt(stt.nextToken());
                    int dd = Integer.parseInt(stt.nextToken());
                    cal.set(yyyy,mm,dd);
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");		//NO I18N
                    productExpiryDate = sdf.format(cal.getTime());
                }
            }

            // Read again after the type branches, so the MSP check and the user-count row below
            // use the same value for every license type.
            maxUserCount = LicenseMgr.getInstance().getLicenseProperty("ADMgmt", "NumberOfUsers"); //No I18N
            
            // The MSP category forces the per-user display: the domain rows below are suppressed,
            // and " MSP" is appended to the product name that is also sent as productName.
            if("MSP".equalsIgnoreCase(Wield.getInstance().getProductCategoryString())){//No I18N
                isDomainUserLicense = true;
                productName = productName+" MSP"; //No I18N
                
            }
            
            String isDemoMode = String.valueOf(CommonUtil.isDemo());
            Boolean isBeta = CommonUtil.isBeta();
            // Beta takes precedence over demo because it is assigned second. For example, a demo
            // beta build shows "[Beta Build]".
            if(isDemoMode.equals("true")){
                demoMsg = "[Running in restricted Mode]";
            }
            if(isBeta){
                demoMsg = "[Beta Build]";
            }
            String ret = "<tr><td>"+ rb.getString("admp.upgradeLicense.license_upgrade.license_type")+"</td>";
            ret= ret+"<td><strong>"+licenseType+"</strong></td></tr>";
            
            	 
            Boolean isAWSImage = ADSMPersUtil.getSyMParameter("isAWSImage") == null ? false : ADSMPersUtil.getSyMParameter("isAWSImage").equalsIgnoreCase("true");
            if(!isAWSImage){
                if(licensedTo!=null && !licensedTo.isEmpty()){
                    ret = ret+"<tr><td>"+rb.getString("admp.upgradeLicense.license_upgrade.licensed_to")+"</td>";
                    ret = ret + "<td>"+ADMPEncoder.encodeHTML(licensedTo)+"</td></tr>";
                }
            }
            
            ret = ret+"<tr><td>"+rb.getString("admp.upgradeLicense.license_upgrade.product_version")+"</td>";//NO Need to translate--UI I18N
            // Version, build and architecture share one row, shaped as "<version> | <build label>
            // <build> (<arch> <bit label>)". The build label is wrapped in a grey span.
            ret = ret+"<td>" + productVersion +" | "+  "<span style=\"color: #6f6f6f\">"+rb.getString("admp.upgradeLicense.license_upgrade.build_no") + "</span>  " + CommonUtil.getBuildNumber() +"  ("+processor_architecture+") </td></tr>";//NO I18N
            // For non-expiring licenses the expiry reads as the localized never followed by the
            // maintenance suffix. The whole text is HTML-encoded and spans two cells.
            if(productExpiryDate != null && !productExpiryDate.isEmpty() && !isTrialLicense && !isFreeLicense){
                if(amsExpiryDate!=null && !amsExpiryDate.isEmpty()){
                    productExpiryDate += amsExpiryDate;
                }
                ret = ret+"<tr><td>"+ rb.getString("admp.upgradeLicense.license_upgrade.subscription_valid_till")+"</td>";
                ret = ret+"<td colspan='2'>"+ADMPEncoder.encodeHTML(productExpiryDate)+ "</td></tr>";
            }
            if(noOfDaysToGo != null && !noOfDaysToGo.isEmpty() && productExpiryDate != null && !productExpiryDate.equalsIgnoreCase(rb.getString("client.util.LicenseUpgradeAction.never")) && isTrialLicense && !isFreeLicense){
                ret = ret+"<tr><td>"+ rb.getString("admp.upgradeLicense.license_upgrade.days_to_expire")+"</td>";
                ret = ret+"<td>"+ADMPEncoder.encodeHTML(noOfDaysToGo)+ "</td></tr>";
            }
            
            if(isDomainUserLicense && maxUserCount!=null && !maxUserCount.isEmpty())
            {
                ret = ret+"<tr><td>"+rb.getString("admp.upgradeLicense.license_upgrade.number_of_users")+"</td>";
                ret = ret+"<td>"+ADMPEncoder.encodeHTML(maxUserCount) +"</td></tr>";
            }	
            String supportType = LicenseMgr.getInstance().getLicenseProperty("SupportType", "Type");
            // Every non-trial, non-free license gets a support row. "Premium" (any case) shows the
            // premium label, and any other value shows classic.
            if(!isTrialLicense && !isFreeLicense)
            {
                ret = ret+"<tr><td>"+rb.getString("admp.upgradeLicense.license_upgrade.support_type")+"</td>";
                if(supportType.equalsIgnoreCase("Premium"))
                {
                    ret = ret+"<td>"+rb.getString("admp.upgradeLicense.license_upgrade.premium")+"</td></tr>";
                }
                else
                {
                    ret = ret+"<td>"+rb.getString("admp.upgradeLicense.license_upgrade.classic")+"</td></tr>";
                }
            }
            // The support expiry is used only when present, not empty and not "false". It must be
            // an ISO year-month-day string, or LocalDate.parse throws into the outer catch. It is
            // always printed with English month names, whatever the request locale.
            String ASMExpiryDate = LicenseMgr.getInstance().getLicenseProperty("SupportType","Expiry");
			if(ASMExpiryDate!=null && !ASMExpiryDate.isEmpty() && !ASMExpiryDate.equalsIgnoreCase("false"))
			{
				LocalDate date = LocalDate.parse(ASMExpiryDate);
				
				 DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMM dd, yyyy",Locale.ENGLISH);
				 ASMExpiryDate = date.format(formatter);
                ret = ret+"<tr><td>"+ rb.getString("admp.upgradeLicense.license_upgrade.AMS_expiry_date")+"</td>";
                ret = ret+"<td>"+ADMPEncoder.encodeHTML(ASMExpiryDate)+ "</td></tr>";
            }
            boolean riskAndCompliance = LicenseMgr.getInstance().isModuleLicensed("AccessCertification");
            boolean isRiskAndComplianceComplimentary = RiskReportUtil.isRAComplimentary();
            // A complimentary risk add-on takes precedence. Otherwise the add-on shows as enabled
            // only when AccessCertification is licensed outside the trial edition. When neither
            // holds, no row appears.
            if(isRiskAndComplianceComplimentary)
            {
                ret = ret+"<tr><td>"+rb.getString("admp.upgradeLicense.license_upgrade.risk_compliance_addon_text")+"</td>";
                ret = ret+"<td>"+rb.getString("admp.upgradeLicense.license_upgrade.enabled_complimentary")+"</td></tr>";
            }
            else if(riskAndCompliance&&!LicenseMgr.getInstance().isTrailEdition())
            {
                ret = ret+"<tr><td>"+rb.getString("admp.upgradeLicense.license_upgrade.risk_compliance_addon_text")+"</td>";
                ret = ret+"<td>"+rb.getString("admp.ad_explorer.view_props.user.common.statmsg.enabled")+"</td></tr>";
            }

            // Unlike loadDetails, this block also runs for per-user licenses, but each domain row
            // inside it is skipped when isDomainUserLicense is set.
            if(numberOfDomains != null && !numberOfDomains.isEmpty())
            {
                if(Integer.parseInt(numberOfUsers)<techLimitForShowInUse){
                    if(!isDomainUserLicense){
                        ret = ret+"<tr><td>"+rb.getString("admp.upgradeLicense.license_upgrade.number_of_domains")+"</td>";
                        ret = ret+"<td>"+ADMPEncoder.encodeHTML(numberOfDomains)+"</td></tr>";
                    }
                    // For a limited license, the displayed technician count is replaced by a value
                    // computed by CommonUtil. The threshold check above still uses the licensed
                    // count.
                    if(CommonUtil.isLog360LimitedLicense()){
                        numberOfUsers = String.valueOf(CommonUtil.getLog360LimitedLicenseTechniciansCount());
                    }
                    ret = ret+"<tr><td>"+rb.getString("admp.upgradeLicense.license_upgrade.number_of_help_desk_technicians")+"</td>";
                    ret = ret+"<td>"+numberOfUsers+"</td></tr>";
                }
                else{
                    headerInserted=true;
                    Long roleId = AuthUtil.getRoleId("Administrator");
                    // Compared with loadDetails, the in-use technician count here has two extra
                    // conditions: one on the FORCEDOUT status and one on the default admin's
                    // account id.
                    Long defaultAdminAccId = HelpdeskUtil.getAccountId(CommonUtil.ADMIN_LOGIN_ID);
                    SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
                    query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "*"));
                    query.addSelectColumn(Column.getColumn("AaaAccountStatus","*"));
                    Criteria crit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), roleId, 0);
                    Join join = new Join(Table.getTable("AaaAuthorizedRole"), Table.getTable("AaaAccountStatus"), new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"},1);
                    Criteria crit1 = new Criteria(Column.getColumn("AaaAccountStatus","STATUS"),"DEACTIVATED",1);
                    crit1 = crit1.and(new Criteria(Column.getColumn("AaaAccountStatus","STATUS"),"FORCEDOUT",1));
                    crit1 = crit1.and(new Criteria(Column.getColumn("AaaAccountStatus","ACCOUNT_ID"),defaultAdminAccId,1));
                    query.addJoin(join);
                    crit = crit.and(crit1);
                    query.setCriteria(crit);
                    DataObject dataObject = CommonUtil.getPersistence().get(query);
                    int usedHdt =dataObject.size("AaaAuthorizedRole");
                    if(usedHdt==-1){
                        usedHdt=0;
                    }
                    query = new SelectQueryImpl(Table.getTable("adsmdomainconfiguration"));
                    query.addSelectColumn(Column.getColumn("adsmdomainconfiguration","*"));
                    dataObject = CommonUtil.getPersistence().get(query);
                    int usedDomains =dataObject.size("adsmdomainconfiguration");
                    if(usedDomains==-1){
                        usedDomains=0;
                    }
                    ret = ret+"<tr><td></td><td><strong>"+rb.getString("admp.upgradeLicense.license_upgrade.purchased")+"</strong></td><td class=\"text-nowrap\"><strong>"+rb.getString("admp.upgradeLicense.license_upgrade.in_use")+"</strong></td></tr>";
                    // In the table layout the domain row is also dropped for per-user licenses,
                    // leaving just the header and the technician row.
                    if(!isDomainUserLicense){
                        ret = ret+"<tr><td>"+rb.getString("admp.upgradeLicense.license_upgrade.number_of_domains")+"</td><td>"+ADMPEncoder.encodeHTML(numberOfDomains)+"</td><td>"+usedDomains+"</td></tr>";
                    }
                    ret = ret+"<tr><td>"+rb.getString("admp.upgradeLicense.license_upgrade.number_of_help_desk_technicians")+"</td><td>"+numberOfUsers+"</td><td>"+usedHdt+"</td></tr>";
                }
            }
            String isSDPAddon=LicenseMgr.getInstance().getLicenseProperty("ServiceDeskUsers", "ServiceDesk");
            if(isSDPAddon !=null && isSDPAddon.equalsIgnoreCase("true")){
                String noOfSDPUsers = LicenseMgr.getInstance().getLicenseProperty("ServiceDeskUsers","NumberOfServiceDeskUsers");
                if(noOfSDPUsers==null){
                    noOfSDPUsers="0";
                }
                // Same two layouts as in loadDetails, except that the purchased service desk count
                // is HTML-encoded here.
                if(!headerInserted){
                    ret = ret+ "<tr><td>"+rb.getString("admp.upgradeLicense.license_upgrade.number_of_sdp_technicians")+"</td>";
                    ret = ret+ "<td>"+ADMPEncoder.encodeHTML(noOfSDPUsers)+"</td></tr>";
                }
                else{
                    Long roleId = AuthUtil.getRoleId("SdpUser");
                    SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
                    query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "*"));
                    query.addSelectColumn(Column.getColumn("AaaAccountStatus","*"));
                    Criteria crit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), roleId, 0);
                    Join join = new Join(Table.getTable("AaaAuthorizedRole"), Table.getTable("AaaAccountStatus"), new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"},1);
                    Criteria crit1 = new Criteria(Column.getColumn("AaaAccountStatus","STATUS"),"DEACTIVATED",1);
                    query.addJoin(join);
                    crit = crit.and(crit1);
                    query.setCriteria(crit);
                    DataObject dataObject = CommonUtil.getPersistence().get(query);
                    int usedHdt =dataObject.size("AaaAuthorizedRole");
                    if(usedHdt==-1){
                        usedHdt=0;
                    }
                    ret = ret+ "<tr><td>"+rb.getString("admp.upgradeLicense.license_upgrade.number_of_sdp_technicians")+"</td>";
                    ret = ret+ "<td>"+ADMPEncoder.encodeHTML(noOfSDPUsers)+"</td><td>"+usedHdt+"</td></tr>";
                }
            }

            //RMP Addon
            String isRMPAddon=LicenseMgr.getInstance().getLicenseProperty("Backup", "Backup"); //NO I18N
            if(isRMPAddon !=null && isRMPAddon.equalsIgnoreCase("true")){//NO I18N
                String noOfBackupUsers = LicenseMgr.getInstance().getLicenseProperty("Backup","NumberOfActiveUser"); //NO I18N
                if(noOfBackupUsers==null){
                    noOfBackupUsers="0";
                }
                if(!headerInserted){
                    ret = ret+ "<tr><td>"+rb.getString("admp.upgradeLicense.No_of_active_user_objects_tracked__for_backup")+"</td>";//NO I18N
                    // In the two-cell layout the value is tracked/purchased, and only the
                    // purchased part passes through encodeHTML.
                    ret = ret+ "<td>"+ProductSubscriptionInfo.trackedObjectCt +"/"+ADMPEncoder.encodeHTML(noOfBackupUsers)+"</td></tr>";
                }
                else{
                    ret = ret+ "<tr><td>"+rb.getString("admp.upgradeLicense.No_of_active_user_objects_tracked__for_backup")+"</td>";//NO I18N
                    ret = ret+ "<td>"+ADMPEncoder.encodeHTML(noOfBackupUsers)+"</td><td>"+ProductSubscriptionInfo.trackedObjectCt+"</td></tr>";//NO I18N
                }
            }
            //RMP Google Backup Addon
            String isRMPGoogleBackup=LicenseMgr.getInstance().getLicenseProperty("Backup", "Backup"); //NO I18N
            if(isRMPGoogleBackup !=null && isRMPGoogleBackup.equalsIgnoreCase("true")) {//NO I18N
                String noOfBackupUsers = LicenseMgr.getInstance().getLicenseProperty("Backup","NumberOfActiveUser"); //NO I18N
                if (noOfBackupUsers == null) {
                    noOfBackupUsers = "0";
                }
                if (!headerInserted) {
                    ret = ret + "<tr><td>" + rb.getString("admp.upgradeLicense.No_of_google_users_backup") + "</td>";
                    ret = ret + "<td>" + noOfBackupUsers + "</td></tr>";
                } else {
                    ret = ret + "<tr><td>" + rb.getString("admp.upgradeLicense.No_of_google_users_backup") + "</td><td>" + noOfBackupUsers + "</td><td>" + com.calvodex.rmp.licensing.LicenseUtil.getGoogleUsersUsage() + "</td></tr>";
                }
            }
            //RMP Azure Backup Addon
            String isRMPAzureBackup=LicenseMgr.getInstance().getLicenseProperty("Backup", "Backup"); //NO I18N
            if(isRMPAzureBackup !=null && isRMPAzureBackup.equalsIgnoreCase("true")) {//NO I18N
                String noOfBackupUsers = LicenseMgr.getInstance().getLicenseProperty("Backup","NumberOfActiveUser"); //NO I18N
                if (noOfBackupUsers == null) {
                    noOfBackupUsers = "0";
                }
                if (!headerInserted) {
                    // This block uses a dotted resource key for the label, with the same two-cell
                    // and three-cell forms as the Google backup row.
                    ret = ret + "<tr><td>" + rb.getString("admp.upgradeLicense.no_of_azure_cloud_users_backup") + "</td>";
                    ret = ret + "<td>" + noOfBackupUsers + "</td></tr>";
                } else {
                    ret = ret + "<tr><td>" + rb.getString("admp.upgradeLicense.no_of_azure_cloud_users_backup") + "</td><td>" + noOfBackupUsers + "</td><td>" + com.calvodex.rmp.licensing.LicenseUtil.getAzureObjectsUsage() + "</td></tr>";
                }
            }
            // Defaults to false. Only a super admin on a registered edition can turn it on, and
            // only when showAlertBanner allows it for this login. In that case SECURE_PERCENTAGE
            // is added, and optInt yields 0 when the key is absent.
            jsonObj.put("showSecurityBanner", false);
            if(ClientAuthorizationUtil.isSuperAdmin(request) && (licenseMgr.isRegisteredEdition())){
                JSONObject securitySettings = SecurityHardeningHandler.getSecuritySettings();
                Boolean showSecurityBanner = ADMPSecurityHardeningUtil.showAlertBanner(securitySettings, loginId);
                if(showSecurityBanner){
                    jsonObj.put("showSecurityBanner", true);
                    jsonObj.put("securityPercentage", securitySettings.optInt("SECURE_PERCENTAGE"));
                }
            }
            // The country list is fetched with both filters null and converted to a JSON array for
            // the client.
            ArrayList countryList = UserMgmtUtil.getCountriesList(null,null);
            jsonObj.put("countryList",FcJSONUtility.listToJSONArray(countryList));
            jsonObj.put("message",ret);
            jsonObj.put("upgradeMsg",upgradeMsg);
            jsonObj.put("organisation",organisation);
            jsonObj.put("demoMsg",demoMsg);
            // isDemoMode and isBeta are sent as booleans alongside the demoMsg text, so the client
            // can test them without parsing the marker.
            jsonObj.put("isDemoMode", CommonUtil.isDemo());
            jsonObj.put("isBeta",CommonUtil.isBeta());
            jsonObj.put("productName", productName);
            jsonObj.put("isAMSExpired", isAMSExpired);
            // Whether the license is the AD enterprise form, as reported by LicenseMgr. It is the
            // last key added before the response is printed.
            jsonObj.put("isADEnterprise", licenseMgr.checkForADEnterprise());
            PrintWriter writer = response.getWriter();
            writer.print(jsonObj.toString());
        } catch(Exception ex) {
            ex.printStackTrace();
            logger.log(Level.WARNING, "Exception while loading upgrade license page ", ex);
        }
    }
    /**
     * Handler method to upgrade license
     * @param request
     * @param response
     */
    public void upgradeLicense(HttpServletRequest request, HttpServletResponse response){
       
        // statusObject receives sStatus on success or eStatus on failure. After the admin check it
        // is the only body this method writes.
        JSONObject statusObject = new JSONObject();
        try
        {
            boolean status = false;
            String fileName = null;
            String licensePath = null;
            String upgradestatus= null;
            JSONObject licenseDetails = new JSONObject();
            
            JSONObject jsonObj = new JSONObject();
            HttpSession session = request.getSession();
            ADMPAuthObject admpAuthobject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            if (admpAuthobject == null) {
                admpAuthobject = new ADMPAuthObject(CommonUtil.ADMIN_LOGIN_ID);
            }
            ArrayList availableTabs = admpAuthobject.getTabList();
            boolean isAdminUser = false;
            // The same admin-tab gate as loadLicenseDetails: a missing session auth object falls
            // back to the built-in admin's object.
            for (int index = 0; index < availableTabs.size(); index++) {
                Properties tabProp = (Properties) availableTabs.get(index);
                String tabId = tabProp.getProperty("id");
                if (tabId.equals("admp_admin")) {
                    isAdminUser = true;
                    break;
                }
            }
            if (!isAdminUser) {
                jsonObj.put("isAuthorized", false);
                jsonObj.put("status", "error");
            
                response.setContentType("application/json");
                PrintWriter writer = response.getWriter();
                writer.print(jsonObj.toString());
                writer.close();
                return;
            }


            boolean isAdmpTechAvailableBeforeApply=CommonUtil.isAdmpTechAvailable();
            // Domain limit before applying. After the reset it is compared with the new value, so
            // a change in domains also triggers the session refresh below.
            String domainNoBeforeApply = LicenseMgr.getInstance().getLicenseProperty("Domains","NumberOfDomains");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
             // The cast requires the request to be a SecurityRequestWrapper. Uploads are read from
             // the fileInput multipart field, and only the first item is used. A failed cast falls
             // to the outer catch, and nothing is written.
             ArrayList<UploadedFileItem> filesList = (ArrayList) ((SecurityRequestWrapper) request).getMultipartParameters("fileInput");
            // A missing or empty upload list goes to the else branch and reports the "enter a
            // valid license file" error as eStatus.
            if(!(filesList==null || filesList.isEmpty()))
            {
                UploadedFileItem uploadedFileItem = filesList.get(0);
                File f = uploadedFileItem.getUploadedFile();
                fileName = uploadedFileItem.getFileName();
                try{
                    licenseDetails = LicenseManager.getLicenseDetails();
                }
                catch(Exception e){
                    logger.log(Level.INFO, "Exception while fetching license details: ", e); // No I18N
                }
                if(fileName != null){
                    try{
                        // Copies the uploaded item's file. On failure licensePath stays null, no
                        // upgrade is tried and statusObject stays empty.
                        licensePath = storeFile(fileName, f);
                    }
                    catch(Exception ex){
                        logger.log(Level.WARNING, "Exception while storing the license file ", ex); // No I18N
                    }
                }
                else{
                    upgradestatus = rb.getString("client.util.LicenseUpgradeAction.license_is_not_applied_properly_please_contact_sales_adventnet_com");
                }
                // Licensed product name before applying. It is compared later with the new name to
                // detect a switch away from one particular product license.
                String oldLicProductName = LicenseMgr.getInstance().getLicenseProperty("LicenseDetails", "LicensedProductName");
                
                if(licensePath !=null)
                {
                    upgradestatus = upgradeLicense(request, fileName);
                    String successStatus = rb.getString("admp.layout.license.upgrade.statmsg_license_upgraded_successfully");
                    // Same fallback as in upgrade(): the second helper runs only after a failed
                    // primary attempt, and the pre-upgrade details are handed on when it succeeds.
                    if (!upgradestatus.equals(successStatus) && successStatus.equals(upgradeAD360License(request, licensePath))) {
                        upgradestatus = successStatus;
                        LicenseMgrAction.handleParentAppLicense(licensePath, licenseDetails);
                    }
                    // Unlike upgrade(), this handler has no embedded-component step. Success
                    // records sStatus and resets expiry-mail tracking directly.
                    if(upgradestatus.equals(successStatus)){
                        status = true;
                        statusObject.put("sStatus", upgradestatus) ;// No I18N
                        LicenseManager.resetSentExpiryMail();
                    }
                    else{
                        statusObject.put("eStatus", upgradestatus) ; // No I18N
                    }
                }
                // Called statically here. It comes before both after-snapshots so that they see
                // values from the applied license.
                LicenseMgr.resetValues();
                boolean isAdmpTechAvailableAfterApply=CommonUtil.isAdmpTechAvailable();
                String domainNoAfterApply = LicenseMgr.getInstance().getLicenseProperty("Domains","NumberOfDomains");
                // A change in technician availability or in the domain limit text refreshes the
                // admin's session object and may disable search profile 1. For example, domains
                // changing from 2 to 5 triggers the refresh even when availability is unchanged.
                if (isAdmpTechAvailableBeforeApply != isAdmpTechAvailableAfterApply
                        || !domainNoBeforeApply.equals(domainNoAfterApply)) {
                    Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
                    if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
                        ADMPAuthObject authObject = new ADMPAuthObject(loginId);
                        request.getSession().setAttribute("ADMP_AUTH_OBJECT", authObject);
                    }
                    if (!isAdmpTechAvailableAfterApply) {
                        Criteria crit = new Criteria(new Column("ADSMSearchProfile", "SEARCH_PROFILE_ID"), 1l, 0);
                        DataObject obj = CommonUtil.getPersistence().get("ADSMSearchProfile", crit);
                        Row r = obj.getFirstRow("ADSMSearchProfile");
                        r.set("IS_ENABLED", "0");
                        obj.updateRow(r);
                        CommonUtil.getPersistence().update(obj);
                    }
                }
                String licProductName = LicenseMgr.getInstance().getLicenseProperty("LicenseDetails", "LicensedProductName");
                // After a successful apply whose licensed product matches the name checked here,
                // the built-in admin's auth object is updated through HDTApi. Any other user gets
                // a dedicated success message and a 10-second session timeout, so that session
                // ends soon after.
                if (status && ( licProductName != null && licProductName.equalsIgnoreCase("CalvoDex Log360"))) {
                    Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
                    if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
                            HDTApi.getInstance().updateAuthObject();
                    } else {
                          statusObject.put("sStatus", rb.getString("admp.layout.license.upgrade.statmsg_log360_license_upgraded_successfully")) ; // No I18N
                          request.getSession().setMaxInactiveInterval(10);
                    }
                }
                // Moving away from that product license also updates the auth object, for any
                // user: the old name matched, and the new one is null or different.
                if ( status && ( oldLicProductName != null && oldLicProductName.equalsIgnoreCase("CalvoDex Log360")) && (licProductName == null || !licProductName.equalsIgnoreCase("CalvoDex Log360"))) {
                    HDTApi.getInstance().updateAuthObject();
                }
                // On a registered edition whose password is still unchanged, the current time in
                // milliseconds seeds the notify-mail and restrict-login dates. Each date is
                // written only while it is still empty, so earlier dates are kept. The people
                // finder is then disabled.
                if (status && LicenseMgr.getInstance().isRegisteredEdition()) {
                    String date = String.valueOf(DateTimeUtil.getCurrentDateInMillis());
                    String isPasswordChanged = ADSMPersUtil.getSyMParameter("IS_PASSWORD_CHANGED"); // No I18N
                    if(isPasswordChanged.equalsIgnoreCase("false")) {
                        String mailNotifyDate = ADSMPersUtil.getLogonParameter("NOTIFY_MAIL_DATE"); // No I18N
                        String restrictHDTLoginDate = ADSMPersUtil.getLogonParameter("RESTRICT_HDT_LOGIN_DATE"); // No I18N
                        if (mailNotifyDate.equalsIgnoreCase(""))
                            ADSMPersUtil.updateLogonParameter("NOTIFY_MAIL_DATE", date);
                        if (restrictHDTLoginDate.equalsIgnoreCase(""))
                            ADSMPersUtil.updateLogonParameter("RESTRICT_HDT_LOGIN_DATE", date);
                    }
                    SearchProfileHandler.getInstance().disablePeopleFinder();
                }
                // Only after success is the stored file applied on the cluster nodes and the risk
                // license details refreshed.
                if (status) {
                    LicenseUtil.applyLicenseInClusterNodes(licensePath);
                    RiskReportUtil.updateRiskLicenseDetails();
                }
                PrintWriter writer = response.getWriter();
                // Writes {sStatus:...} or {eStatus:...}. When licensePath was null the object is
                // written empty.
                writer.print(statusObject.toString());
                return;
            }
            else
            {
                // Reached when no file came with the fileInput field; the client receives only the
                // eStatus message.
                upgradestatus = rb.getString("admp.layout.license.upgrade.statmsg_pls_enter_valid_license_file");
                statusObject.put("eStatus",upgradestatus);
                PrintWriter writer = response.getWriter();
                writer.print(statusObject.toString());
                return;
            }
        }
        catch(Exception ex){            
            // Errors after the admin check are only logged, so the response may end without any
            // body.
            logger.log(Level.WARNING, "Exception while upgrading the license file ", ex); // No I18N
        }
    }
}
