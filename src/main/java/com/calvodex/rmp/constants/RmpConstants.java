/*
 * Holds static values shared across the application: HTTP content types, LDAP escape sets, backup
 * search filters, external links, support details and per-product groups of notification ordinals.
 * The first backup filter matches every object. Each later filter selects one kind of object and
 * leaves out objects marked isDeleted=true. The operation arrays are computed from
 * NotificationType when this class initializes. The 256-slot array U starts out all null and gets
 * values only from AssignConstantValues, so any code that reads U needs that method to have run
 * first.
 */
package com.calvodex.rmp.constants;

import com.calvodex.rmp.admin.constants.NotificationType;

public class RmpConstants {

	public static final String CONTENT_TYPE = "application/json;charset=utf-8";

	public static final String CONTENT_TYPE_HTML = "text/html;charset=utf-8";
	
	public static final String RMP_GROUP_MEMBER = "GroupMember";

	//No Change Constant
	public static final String RMP_NO_CHANGE = "nochange";

	//ESCAPE_CHARECTERS
	public static final String[] DN_ESCAPE_CHARECTERS = {"/"};
	
	/**
	 * These characters are special inside an LDAP distinguished-name value, so a name that
	 * contains any of them has to be escaped before it goes into a DN. Backslash comes first; if
	 * the entries are applied as successive replacements that each add a backslash, this order
	 * stops the escapes added for later characters from being escaped again.
	 */
	public static final String[] USERNAME_ESCAPE_CHARECTERS = {"\\", "<", ">", "=", ",", ";", "#", "\"", "+"};
	
	//BACKUP PART START
	public static final String[] ADOBJECTS_SEARCH_STRING = {"(&(objectCategory=*)(objectClass=*))",
		"(&(objectClass=user)(!(isDeleted=true))(!(objectClass=computer))(!(sAMAccountType=805306370)))",
		"(&(objectClass=computer)(!(isDeleted=true)))",
		"(&(objectClass=contact)(!(isDeleted=true)))",
		"(&(objectClass=group)(!(isDeleted=true)))",
		"(&(|(objectClass=organizationalUnit)(objectClass=container)(objectclass=builtIndomain)(objectClass=lostAndFound)(objectClass=domainDNS)(objectClass=domain))(!(isDeleted=true))(!(objectClass=groupPolicyContainer)))",
		"(&(objectClass=dnsNode)(!(isDeleted=true))(!(dNSTombstoned=TRUE)))",
		"(&(objectClass=dnsZone)(!(isDeleted=true)))",
		"(&(objectClass=groupPolicyContainer)(!(isDeleted=true)))"};

	//Links
	public static final String DOWNLOAD_LINK = "//www.vendor.example/ad-recovery-manager/download.html?demo-site=true";
	public static final String PURCHASE_LINK = "//store.vendor.example/ad-recovery-manager/index.html";
	public static final String PURCHASE_LINK_CHINA = "https://www.vendor-cn.example/ad-recovery-manager/get-quote.html";
	/**
	 * Help links with no host resolve against the server that serves the page, while the ONLINE
	 * variants point to an external site.
	 */
	public static final String HELP_LINK = "/help/index.html";
	public static final String HELP_LINK_OLD = "/help_old/index.html";
	public static final String HELP_LINK_ONLINE = "https://www.vendor.example/ad-recovery-manager/help/";
	public static final String HELP_LINK_ONLINE_OLD = "https://www.vendor.example/ad-recovery-manager/rmp-help/";
	public static final String DOCUMENTS_LINK = "https://www.vendor.example/ad-recovery-manager/document.html?topMenu";
	public static final String VIDEOS_LINK = "https://www.vendor.example/ad-recovery-manager/recovery-manager-plus-videos.html?topMenu";
	public static final String PRIVACY_POLICY = "//www.vendor.example/ad-recovery-manager/privacy.html";
	public static final String TERMS_OF_SERVICE = "//www.vendor.example/ad-recovery-manager/license-agreement.html";
	public static final String SUPPORT_FORM = "//www.vendor.example/ad-recovery-manager/request-support.html";
	public static final String DEMO_FORM = "//www.vendor.example/ad-recovery-manager/demo.html";
	public static final String FEATURE_REQUEST_FORM = "//www.vendor.example/ad-recovery-manager/need-features.html";
 	public static final String PRICING_LINK = "//www.vendor.example/ad-recovery-manager/pricing-details.html";
 	/**
 	 * The path parameter holds the literal token ##UserHostAddress##; nothing in this class
 	 * replaces it.
 	 */
 	public static final String REGISTER_LINK = "//vendor.example/ad-recovery-manager/extend-trial.html?path=##UserHostAddress##/License.do?methodToCall=register";
	public static final String GET_QUOTE_LINK = "https://store.vendor.example/ad-recovery-manager/get-quote.html#tabs";
	public static final String GET_QUOTE_LINK_CHINA = "https://www.vendor-cn.example/ad-recovery-manager/get-quote.html";
	public static final String ADMP_ADDON_GET_QUOTE = "https://www.vendor.example/products/ad-manager/get-quote.html?src=admanagerplusproduct";
	public static final String ADMP_ADDON_GET_QUOTE_ZMONIT = "https://www.partner.example/contact.html";
	public static final String ADMP_ADDON_FAQ = "https://www.vendor.example/products/ad-manager/admanager-kb/admanager-plus-backup-add-on-faq.html";
	public static final String ADAP_ADDON_GET_QUOTE = "https://www.vendor.example/products/active-directory-audit/get-quote.html";

	//Support Info
	public static final String SUPPORT_MAIL = "support@product.example";
	public static final String TOLL_FREE_NUMBER = "+1-800-555-0100";
	public static final String DIRECT_DIALLING_NUMBER = "US : +1-555-555-0101";
	public static final String COMPARE_EDITIONS = "https://www.vendor.example/ad-recovery-manager/compare-editions.html";

	// Forums
	public static final String FORUM_URL = "https://forums.vendor.example/recoverymanager-plus";
	public static final String FORUM_POSTS_URL = "https://discussions.forum-host.example/api/json/gettopiclist?portalurl=vendor&forumurl=recoverymanager-plus";
	/**
	 * Because the base URL already has a query string, the ampersand adds one more parameter, so
	 * this is the posts endpoint filtered to topics marked as announcements.
	 */
	public static final String FORUM_ANNOUNCEMENTS_URL = FORUM_POSTS_URL+"&topicfilter=announcement";

	//Forum Live Chat
	public static final String LIVE_CHAT_URL = "https://livedesk.chat-host.example/adsolutions/drawchat.ls?embedname=recoverymanagerplus";
	
	public static final String SERVICE_PACK_LINK = "https://www.vendor.example/ad-recovery-manager/service-pack.html";


	//SplitAD
	public static final String DOMAIN_WISE_SPLIT = "Domain_wise_Split";
	
	public static final String BACKUP_VALUE_PREFIX = "b";
	public static final String OLD_VALUE_PREFIX = "o";


	// Operations
	public static final int[] AD_OPERATIONS = { NotificationType.ADBackup.ordinal(), NotificationType.ADRestore.ordinal(), NotificationType.ADRecycle.ordinal(), NotificationType.ADRollback.ordinal() };
	/**
	 * Each entry is a NotificationType ordinal, so the stored numbers depend on the order in which
	 * NotificationType declares its constants; reordering that enum changes every value here. The
	 * arrays are built when RmpConstants initializes, which loads NotificationType at the same
	 * time.
	 */
	public static final int[] BMR_OPERATIONS = { NotificationType.BMRBackup.ordinal(), NotificationType.BMRRestore.ordinal(), NotificationType.BMRNewISOCreation.ordinal() };
	public static final int[] VMWARE_OPERATIONS = { NotificationType.VMWareBackup.ordinal(), NotificationType.VMWareRestore.ordinal() };
	public static final int[] HYPERV_OPERATIONS = { NotificationType.HyperVBackup.ordinal(), NotificationType.HyperVRestore.ordinal() };
	public static final int[] EXCHANGE_OPERATIONS = { NotificationType.ExchangeBackup.ordinal(), NotificationType.ExchangeRestore.ordinal() };
	public static final int[] SHAREPOINT_OPERATIONS = { NotificationType.SharePointBackup.ordinal(), NotificationType.SharePointRestore.ordinal() };
	public static final int[] AZURE_OPERATIONS = { NotificationType.AzureADBackup.ordinal(), NotificationType.AzureADRestore.ordinal(), NotificationType.AzureADRollback.ordinal() };
	public static final int[] WORKDRIVE_OPERATIONS = { NotificationType.WorkDriveBackup.ordinal(), NotificationType.WorkDriveRestore.ordinal() };

	//*******************************BACKUP PART
	//END**********************************************//

	public static final String[] U = new String[256];

	/**
	 * Fills only indices 0 to 35 of U; indices 36 to 255 stay null. A second call writes the same
	 * strings again, so repeated calls leave the contents unchanged.
	 */
	public static void AssignConstantValues(){

		U[0]="givenName";
		U[1]="initials";
		U[2]="sn";
		U[3]="displayName";
		U[4]="description";
		U[5]="physicalDeliveryOfficeName";
		U[6]="telephoneNU[mber";
		U[7]="otherTelephone";
		U[8]="otherTelephone";
		U[9]="mail";
		U[10]="wwwHomePage";
		U[11]="Url";
		U[12]="name & cn";
		U[13]="some1";
		U[14]="some2";
		U[15]="some3";
		U[16]="some4";
		U[17]="streetAddress";
		U[18]="postOfficeBox";
		U[19]="l";
		U[20]="st";
		U[21]="postalCode";
		U[22]="co";
		U[23]="UserPrincipal";
		U[24]="sAMAccoUntName ";
		U[25]="UserAccoUntControl  ";
		U[26]="accoUntExpires   ";
		U[27]="logonHoUrs   ";
		U[28]="UserWorkstations   ";
		U[29]="profilePath   ";
		U[30]="scriptPath    ";
		U[31]="homeDrive    ";
		U[32]="homeDirectory";
		U[33]="homePhone";
		U[34]="pager";
		U[35]="mobile";
	}
}
