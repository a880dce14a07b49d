/*
 * Creates directory user accounts in bulk on a worker thread, and turns per-attribute hashtables
 * into the lists that the native directory calls consume. One of the addUser overloads picks a
 * resource bundle and starts the inner Action thread. For every entry of userDetailsList, that
 * thread runs getProperties to sort ATTRIB_LDAP_NAME/ATTRIB_VALUE tables into propList,
 * modifyList, tsList, winNTAttributeList, groupList and side values in props, then calls
 * ADHandler.addUser and sets up folders, shares, mailbox rights, custom attributes and an optional
 * script. Each outcome goes through addRow, which stores it and streams a script call to the
 * writer from setWriter, while controlUI blocks until the shared isCompleted flag turns true.
 * Group memberships in other domains are gathered into otherDomainGroups and toBeRemovedGroups,
 * then either applied directly or written as rows by processDelayedTasks and queued by
 * addDelayedTask.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.ForestHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.delayedtask.BGTaskUtil;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTask;
import com.adventnet.sym.adsm.common.server.delayedtask.components.MemberOfTask;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserErrorHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserCreationScriptHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPermissionsHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPermissionsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.model.DynamicController;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.MgmtUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.sym.adsm.security.webclient.TemplateAction;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Acts both as the native listener that receives per-user results (addRow, setNativeError) and as
 * the web controller that holds the request open (controlUI). The fields of one instance are
 * shared between the request thread and the Action thread.
 */
public class AddUserListener implements NativeListener, DynamicController
{
	/**
	 * Bundle for every status and audit text, set by the addUser overload before the thread
	 * starts. getFileTimeValueForDate replaces it with the default bundle when a date has an
	 * unknown format, and later messages then use that bundle.
	 */
	AdventNetResourceBundle rb; 
	
	protected static Logger mgmtLog = Logger.getLogger("ADMangLogger");
	protected static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
	
	/**
	 * Volatile because setWriter and controlUI touch it on the request thread while updateUI reads
	 * it on the Action thread. While it is null, status rows are still stored but nothing is
	 * written out.
	 */
	public volatile PrintWriter out = null;
	/**
	 * controlUI sleeps this long per poll. After the first 700 ms wait it lowers the field to 200
	 * ms, and the lower value stays for later calls on the same instance.
	 */
	protected long sleepMillis = 700l;
	/**
	 * Completion flag that stop() and controlUI spin on. run sets it after its loop or in its
	 * catch block, and stopCreation sets it directly without ending the thread.
	 */
	public volatile boolean isCompleted = false;
	/**
	 * Holds the Properties from the latest addRow call, so it reflects only the most recently
	 * processed user.
	 */
	protected Properties userCreationStatus = new Properties();
	/**
	 * Set by stop(). run tests it once per user just before creation, so a user already past that
	 * test is still created.
	 */
	protected boolean stop = false;
	protected Long userCreationID = null;
	protected String domainName = null;
	/**
	 * Working container for the current user. run resets it from addMoreContainerName at the top
	 * of each iteration, then an accepted OUName or the domain default may replace it.
	 */
	private String containerName = null;
	/**
	 * Group properties of the domain, used to resolve memberOf DNs and primaryGroupID RIDs to
	 * stored group DNs and SIDs. A DN missing from it is reported in invalidGroups.
	 */
	protected ArrayList userCreationGroupList = null;
	/**
	 * Maps a domain name to the group properties of memberOf targets outside domainName.
	 * getProperties fills it and never resets it; processDelayedTasks drains and clears it, and
	 * addToCrossDomainGroups reads it.
	 */
	protected Hashtable<String, ArrayList<Properties>> otherDomainGroups = new Hashtable<String, ArrayList<Properties>>();
	/**
	 * Maps a domain name to the group DNs the object must leave in that domain. processRemoveProps
	 * fills it, and processCrossDomainRemoveGroups or processDelayedTasks consume it.
	 */
	protected Hashtable<String, ArrayList<String>> toBeRemovedGroups = new Hashtable<String, ArrayList<String>>();
	/**
	 * memberOf DNs that could not be resolved, either against userCreationGroupList for this
	 * domain or by the cross-forest lookup. It is recreated at the start of each getProperties
	 * call.
	 */
	protected ArrayList<String> invalidGroups = null;
	/**
	 * One hashtable per user, read by run through the keys USER_INDEX (a Long) and USER_VALUES
	 * (the attribute list passed to getProperties).
	 */
	protected ArrayList<Hashtable> userDetailsList = null;
	protected String keyLdapName = "";
	protected String keyLdapValue = "";
	protected String addMoreContainerName = "";
	
	protected Long loginId;
	
	/**
	 * Chooses how non-empty multi-valued attributes are written on modify. True marks them with
	 * control code 3 and false with code 2; false also sets removeMemberOf for memberOf.
	 */
	protected boolean isAppendMultiValue = true;
	/**
	 * When false, an empty value on modify is skipped just as on create, instead of being sent as
	 * a clear.
	 */
	protected boolean isClearEmptyValue = true;
	protected String errorMessage = "";
	protected String hostId;
	protected ArrayList attributeList;
	
	/**
	 * Maps an attribute name to error text for values that could not be converted. getProperties
	 * recreates it, so setErrorValue works only after that method has run at least once.
	 */
	public Hashtable<String,String> errorList;
	
	// BackgroundTask-based Variables
	protected DataObject delayedTaskDO;
	protected Integer objectId;
	protected String objType;
	
	// Authorization Params
	protected ADMPAuthObject authObject;
	
	/**
	 * @param out The out to set.
	 */
	public void setWriter(PrintWriter out) {
		this.out = out;
	}

	protected boolean returnData = false;
	protected boolean isExcludeChildOU = false; // By default It is false;
	
	protected String ouDN = "";

	/**
	 * Unchecked value of 'Automatically update e-mail addresses based on e-mail address policy' (msExchPoliciesExcluded)
	 */
	public static String  unCheckedAutoRecipientValue ="{26491CFC-9E50-4857-861B-0CB8DF22B5D7}";
	
	/**
	 * Leaves every field at its default. getProperties on such an instance still needs domainName
	 * from setDomainName for the memberOf and member branches.
	 */
	public AddUserListener(){}
	
	/**
	 * Every field is assigned only when containerName is non-null. With a null container,
	 * userDetailsList stays null; a later Action thread then throws on it, and its catch block
	 * logs the error and sets isCompleted.
	 */
	public AddUserListener(Long userCreationID,String domainName,Long loginId,String hostId,String containerName,ArrayList<Hashtable> userDetailsList,ArrayList userCreationGroupList,ArrayList attributeList)
	{
		if(containerName != null){
			this.userCreationID = userCreationID;
			this.domainName = domainName;
			this.addMoreContainerName = containerName; // used only to reset containerName's value for each user
			this.userDetailsList = userDetailsList;
			this.userCreationGroupList = userCreationGroupList;
			this.loginId = loginId;
			this.hostId=hostId;
			this.attributeList = attributeList;
		}
	}
	
	public void setErrorValue(String errorName,String key)
	{
		errorList.put(errorName,key);
	}

	public boolean isExcludeChildOU() 
	{
		return isExcludeChildOU;
	}
	
	public boolean isReturnData(){
		return this.returnData;
	}
	
	public boolean isDuplicateResultRow(Properties prop){
		return false;
	}
	
	@Override
	public void setIsExcludeChildOU(Boolean isExcludeChildOU) 
	{
		this.isExcludeChildOU = isExcludeChildOU;
	}
	
	/**
	 * Both setNativeError overloads ignore their input. run reads errors from the NativeError
	 * values that ADHandler returns instead.
	 */
	public void setNativeError(String domainName,Hashtable errorHash)
	{
	}
	
	public void setNativeError(String domainName, String dCName, Hashtable errorHash)
	{
	}
 
	/**
	 * Each overload resolves the bundle, resets stop and isCompleted, starts a new Action thread
	 * and returns at once. Results arrive later through addRow.
	 */
	public void addUser(Locale locale) {
		this.rb = ResourceBundleMgr.getInstance().getBundle(locale);
		Action action = new Action(this);
		stop = false;
		isCompleted = false;
		action.start();
	}
	
	public void addUser()
	{
		this.rb = ResourceBundleMgr.getInstance().getBundle();
		Action action = new Action(this);
		stop = false;
		isCompleted = false;
		action.start();
	}

	public void addUser(AdventNetResourceBundle rb)
	{
		this.rb = rb;
		Action action = new Action(this);
		stop = false;
		isCompleted = false;
		action.start();
	}
	
	/**
	 * Blocks the caller, checking every 100 ms, until isCompleted is true. The thread notices stop
	 * only at its next per-user check, so the wait also covers the user in progress.
	 */
	public void stop()
	{
		stop = true;
		while(!isCompleted)
		{
			try
			{
				Thread.sleep(100);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Defaults to create mode for User management, with a fresh cross-forest list and no
	 * authorized-OU table.
	 */
	public void getProperties(ArrayList<Hashtable> valuesList,ArrayList<Hashtable> propList,ArrayList<Hashtable> modifyList,ArrayList<Hashtable> tsList,ArrayList<Hashtable> winNTAttributeList,ArrayList<String> groupList,Properties props)
	{
		getProperties("create", valuesList, propList, modifyList, tsList, winNTAttributeList, groupList, props,"User");
	}
	
	public void getProperties(String actionType,ArrayList<Hashtable> valuesList,ArrayList<Hashtable> propList,ArrayList<Hashtable> modifyList,ArrayList<Hashtable> tsList,ArrayList<Hashtable> winNTAttributeList,ArrayList<String> groupList,Properties props,String management)
	{
		getProperties(actionType, valuesList, propList, modifyList, tsList, winNTAttributeList, groupList, new ArrayList<String>(), props, null, management);
	}

	/**
	 * The authorizedDomainOUHash argument is not passed on. The chosen overload sends null, so
	 * fillPropsValues falls back to HelpdeskUtil.getOUList.
	 */
	public void getProperties(String actionType,ArrayList<Hashtable> valuesList,ArrayList<Hashtable> propList,ArrayList<Hashtable> modifyList,ArrayList<Hashtable> tsList,ArrayList<Hashtable> winNTAttributeList,ArrayList<String> groupList,Properties props, Hashtable authorizedDomainOUHash,String management)
	{
		getProperties(actionType, valuesList, propList, modifyList, tsList, winNTAttributeList, groupList, new ArrayList<String>(), props, management);
	}

	public void getProperties(String actionType,ArrayList<Hashtable> valuesList,ArrayList<Hashtable> propList,ArrayList<Hashtable> modifyList,ArrayList<Hashtable> tsList,ArrayList<Hashtable> winNTAttributeList,ArrayList<String> groupList,ArrayList<String> crossForestMembersList,Properties props,String management)
	{
		getProperties(actionType, valuesList, propList, modifyList, tsList, winNTAttributeList, groupList, crossForestMembersList, props, null, management);
	}
	
	/**
	 * Walks valuesList once and routes each attribute, first by name and then by
	 * DATA_HANDLER_TYPE. Outputs are propList (plain attribute writes), modifyList
	 * (userAccountControl), tsList (names starting with ts), winNTAttributeList (userFlags),
	 * groupList (same-domain groups), crossForestMembersList (SIDs of foreign members), or props
	 * alone. The hashtables are mostly changed in place, so valuesList and the output lists share
	 * objects. Any exception is printed and leaves the lists partly filled, with no signal to the
	 * caller.
	 */
	public void getProperties(String actionType,ArrayList<Hashtable> valuesList,ArrayList<Hashtable> propList,ArrayList<Hashtable> modifyList,ArrayList<Hashtable> tsList,ArrayList<Hashtable> winNTAttributeList,ArrayList<String> groupList,ArrayList<String> crossForestMembersList, Properties props, Hashtable authorizedDomainOUHash,String management)
	{
		try
		{
			// Both are recreated per call, so after a batch they describe only the last user.
			errorList =	new Hashtable<String,String>();
			invalidGroups = new ArrayList<String>();
			// The caller's DN is removed from props and kept locally so that an object is never
			// added to itself. fillPropsValues may later put a distinguishedName from valuesList
			// back into props, but this local copy is not affected.
			String distinguishedName = (String)(props.get("distinguishedName") == null ? "" : props.remove("distinguishedName"));
			// Current proxy addresses (the key is spelled as it stands). The proxyAddresses branch
			// merges them with the new values.
			ArrayList existingProxyAddress = ( props.get("exsitingProxyAddresses") != null ? (ArrayList)props.get("exsitingProxyAddresses") : new ArrayList());
			// c, co and countryCode all enter the same branch. This counter lets only the first
			// one that resolves write the three entries.
			int countryFlag= 0;
			String mailAlias = "";

			// Runs before the main loop so that props already holds mailAlias, targetAddress,
			// msExchPoliciesExcluded and OUName, whatever order the attributes come in. The
			// msExchAdminGroup and proxyAddresses branches read those keys.
			fillPropsValues(valuesList,props,authorizedDomainOUHash);

			Iterator iterator = valuesList.iterator();
			while(iterator.hasNext())
			{
				Hashtable attrHash = (Hashtable)iterator.next();
				String attributeName = (String)attrHash.get("ATTRIB_LDAP_NAME");
				Object attrValueObj = attrHash.get("ATTRIB_VALUE");
				Long dataType = (Long)attrHash.get("DATA_HANDLER_TYPE");
				boolean attribValEmpty = false;//CHECK FOR IS EMPTY LIST OR NULL VALUE.
				boolean isMultiValue = false;
				
				// canUpdate accepts every name in this class, so nothing is filtered at this
				// point.
				if(canUpdate(attributeName))
				{
					// These values reach the directory call through props (userName, password,
					// OUName) rather than through propList.
					if(attributeName.equalsIgnoreCase("name") || attributeName.equalsIgnoreCase("password") || (attributeName.equalsIgnoreCase("ouName")))
					{
						continue;
					}
					
					// For manager, '-' means leave unchanged and is skipped. A missing value
					// becomes '' and is then treated as empty.
					if(attributeName.equalsIgnoreCase("manager"))
					{
						if(attrValueObj != null)
						{
							if(attrValueObj.equals("-"))
							{
								continue;
							}
						}
						else
						{
							attrValueObj = "";
						}	
					}
					
					//CHECK FOR EMPTY VALUE.
					if(attrValueObj instanceof String)//Usually in the case where there is only single value to be found
					{
						// A null value fails both instanceof tests, so attribValEmpty stays false
						// and the null reaches the branches below. Only '', an empty list, or a
						// list whose single entry is '' counts as empty.
						if(attrValueObj!= null){
							attribValEmpty = attrValueObj.toString().equals("");
						}
					}
					else if(attrValueObj instanceof ArrayList)//Usually in the case where multivalued attributes are provided value feild.
					{
						ArrayList attribValList = (ArrayList)attrValueObj;
						
						if(attribValList != null)
						{
							if(attribValList.size() == 0)
							{
								attribValEmpty = true;// Null If nothing give from client
							}
							
							// A list with two or more entries is never empty here, even if every
							// entry is blank.
							if (attribValList.size() == 1)
							{
								attribValEmpty = ((String)attribValList.get(0)).equals("");// Blank value for single value like DN on Creation mode
							}
						}
						
						isMultiValue = true;
					}
					
					/*
					 * Empty values are skipped on create, when clearing empty values is disabled,
					 * or for attributes that cannot be cleared. On modify, an empty value marks the attribute to be cleared.
					 */
					if(attribValEmpty && (actionType.equalsIgnoreCase("create") || !isClearEmptyValue || this.isEmptyValueNotAllowed(attributeName, dataType)))
					{
						continue;
					}
					
					if(attributeName.equalsIgnoreCase("sAMAccountName"))
					{
						String samName = (String)attrValueObj;
						//allows 20 chars for user & computer
						if(management.equalsIgnoreCase("User") || management.equalsIgnoreCase("Computer"))
						{
							// Worked example: a 25-character name keeps its first 20 characters. A
							// 20-character name is kept whole, since substring(0, 20) of it is the
							// string itself.
							if(samName.length() > 19)
							{
								samName = samName.substring(0, 20);
							}
						}
							
						// On create the name goes only into props, and run hands it to
						// ADHandler.addUser as its own argument. On modify, or for groups, it is
						// also written as an attribute.
						props.put("samAccountName",samName);
						if(actionType.equalsIgnoreCase("modify") || management.equalsIgnoreCase("Group") )
						{
							attrHash.put("ATTRIB_VALUE", samName);
							propList.add(attrHash);
						}
					}
					else if(attributeName.equalsIgnoreCase("initials"))
					{
						String string = (String)attrValueObj;
						if(string != null)
						{
							//to check 6 chars spec in "initials" of the user profile Attributes (General).
							if(string.length() > 6)
							{
								string =  string.substring(0,6);
							}	
							// The handler type is forced to 3 regardless of the input, as for
							// displayName below.
							attrHash.put("ATTRIB_VALUE", string);
							attrHash.put("DATA_HANDLER_TYPE", 3l);							
							propList.add(attrHash);
						}
					}
					else if(attributeName.equalsIgnoreCase("displayName"))
					{
						String string = (String)attrValueObj;
						if(string != null)
						{
							attrHash.put("ATTRIB_VALUE", string);
							attrHash.put("DATA_HANDLER_TYPE", 3l);
							props.put("displayName", string);
							propList.add(attrHash);
						}
					}
					else if(attributeName.equalsIgnoreCase("c") || attributeName.equalsIgnoreCase("co") || attributeName.equalsIgnoreCase("countryCode"))
					{
						if(countryFlag == 0 )
						{					
							String countryValue =  (String)attrValueObj;
							// A countryCode of '0' or '' means clear. The three entries are added
							// even if the lookup finds nothing, and on modify
							// updateNativeFlagForEmpty later sets c and co to '' and countryCode
							// to '0'.
							if(attributeName.equalsIgnoreCase("countryCode"))
							{
							 	if(countryValue.equals("0") || countryValue.equals(""))
							 	{
							 		attribValEmpty = true;
							 		countryValue = "0";
							 	}
							}
							
							ArrayList countryValues = null;	
							Hashtable cchashtable = new Hashtable();
							cchashtable.put("ATTRIB_VALUE_COUNT", new Long(1L));
							cchashtable.put("ATTRIB_LDAP_NAME", "countryCode");
							cchashtable.put("DATA_HANDLER_TYPE",new Long(7L));
							
							Hashtable chashtable = new Hashtable();
							chashtable.put("ATTRIB_VALUE_COUNT", new Long(1L));
							chashtable.put("ATTRIB_LDAP_NAME", "c");
							chashtable.put("DATA_HANDLER_TYPE",new Long(3L));
							
							Hashtable cohashtable = new Hashtable();
							cohashtable.put("ATTRIB_VALUE_COUNT", new Long(1L));
							cohashtable.put("ATTRIB_LDAP_NAME", "co");
							cohashtable.put("DATA_HANDLER_TYPE",new Long(3L));
							
							// Three letters given for countryCode are looked up as an ALPHA_3
							// code. Any other value is looked up under the attribute's own name,
							// so a c value is looked up as c and a co value as co.
							if(Pattern.matches("[a-zA-Z]{3}",countryValue) && attributeName.equalsIgnoreCase("countryCode"))
								countryValues = UserMgmtUtil.getCountriesList("ALPHA_3", countryValue);
							else
								countryValues = UserMgmtUtil.getCountriesList(attributeName, countryValue);
							
							if(countryValues != null && countryValues.size()>0)
							{
								Properties p = (Properties)countryValues.get(0);
								cchashtable.put("ATTRIB_VALUE", p.get("countryCode").toString());
								chashtable.put("ATTRIB_VALUE", p.get("c").toString());
								cohashtable.put("ATTRIB_VALUE", p.get("co").toString());
							}
							
							// When the value is not empty and the lookup returns nothing, no
							// entries are added and countryFlag stays 0. A later c, co or
							// countryCode entry then gets its own try.
							if(attribValEmpty || (countryValues != null && countryValues.size()>0))
							{
								propList.add(cchashtable);
								propList.add(chashtable);
								propList.add(cohashtable);
								countryFlag++;
							}
						}
					}
					else
					{				
						if(attributeName.equalsIgnoreCase("userAccountControl"))
						{
							if(attrValueObj != null)
							{
								// The value may have the form 'set;unset'. The first part goes
								// through AddUserClientUtil.getIntegerValue, keyed by
								// ATTRIB_COLUMN_NAME; the second part is read only on modify.
								String UACSplit[] = attrValueObj.toString().split(";");
								Integer integer = AddUserClientUtil.getIntegerValue((attrHash.get("ATTRIB_COLUMN_NAME")).toString(),UACSplit[0]);
								
								//For Modify User, the bits to unset are given after ';' and are cleared through the AND value.
								if(actionType.equalsIgnoreCase("modify"))
								{
									try
									{
										if(UACSplit.length > 1)
										{
											int nandStatus = Integer.parseInt(UACSplit[1]);
											Integer nandAccountStatus = new Integer(~nandStatus);
											attrHash.put("ATTRIB_AND_VALUE", nandAccountStatus.toString());//AND		
											// Worked example: if the first part yields 7 and the
											// input is '7;2', nandStatus is 2, ATTRIB_AND_VALUE
											// becomes ~2 = -3, and ATTRIB_UAC_VALUE becomes 7 & ~2
											// = 5. A non-numeric second part is logged, and both
											// keys are left unset.
											int modifiedValue = integer.intValue()&~nandStatus;
											attrHash.put("ATTRIB_UAC_VALUE", new Integer(modifiedValue).toString());
										}	
									}
									catch(Exception uacException)
									{
										mgmtLog.log(Level.INFO,"While Spliting UseraccountControl, Exception Occurs"+uacException.toString());
									}
								}
								else if((integer.intValue() & 2) == 2)
								{
									attrHash.put("ATTRIB_AND_VALUE", new Integer(-33).toString());//AND
								}
								else
								{
									attrHash.put("ATTRIB_AND_VALUE", new Integer(-35).toString());//AND
								}
								attrHash.put("ATTRIB_VALUE", integer.toString());
								// userAccountControl goes to modifyList rather than propList, so
								// ADHandler.addUser receives it in its own list together with its
								// AND mask.
								modifyList.add(attrHash);
							}
						}
						else if(attributeName.equalsIgnoreCase("pwdLastSet"))
						{
							String string = (String)attrValueObj;
		
							if(string != null)
							{
								// The value is replaced inside the shared hashtable, which
								// getPropertiesExch2007 later reads back from valuesList.
								attrHash.put("ATTRIB_VALUE", AddUserClientUtil.getLongValue(string));
								propList.add(attrHash);
							}
						}
						else if(attributeName.equalsIgnoreCase("accountExpires"))
						{
							// Plain integer strings are kept as numbers and date strings are
							// converted. An unknown format records an error in errorList, and the
							// attribute is dropped because the result is null.
							Long longValue = getDateInLongType(attrValueObj.toString(),attributeName);
							if(longValue != null)
							{
								attrHash.put("ATTRIB_VALUE", longValue);
								//An empty value also keeps the computed value in props.
								if(attrValueObj.equals(""))
								{
									// Reached only on modify with isClearEmptyValue, since empty
									// values are skipped on create. '' becomes the current time
									// and is kept in props. attribValEmpty is reset so that the
									// modify step below writes it as a value instead of a clear.
									props.setProperty("accountExpires",String.valueOf(longValue));			
									attribValEmpty = false;
								}
								propList.add(attrHash);
							}
						}
						else if(attributeName.startsWith("ts"))
						{
							if(attrValueObj != null)
							{
								String attribValue = attrValueObj.toString();//to get string value.
								attrHash.put("ATTRIB_VALUE", attribValue);
								tsList.add(attrHash);
							}
						}
						else if(attributeName.equalsIgnoreCase("userFlags"))
						{
							if(attrValueObj != null)
							{
								String attribValue = attrValueObj.toString();//to get string value.
								// On modify, a value of '0' gets AND mask -65 (~64). Every other
								// value gets -1, whose bits are all set, so the AND keeps existing
								// bits. Both cases go to winNTAttributeList.
								if(actionType.equalsIgnoreCase("modify") && attribValue.equals("0"))
								{
									attrHash.put("ATTRIB_VALUE", attribValue);
									attrHash.put("ATTRIB_AND_VALUE", new Integer(-65).toString());
								}
								else
								{
									attrHash.put("ATTRIB_VALUE", attribValue);
									attrHash.put("ATTRIB_AND_VALUE", new Integer(-1).toString());
								}
								winNTAttributeList.add(attrHash);
							}
						}
						else if(dataType.longValue() == 6l)
						{
							String dialin = "";
							if(attrValueObj != null)
							{
								String value = attrValueObj.toString(); //to pass the UI view as upper.
								if(value.equalsIgnoreCase("1"))
								{
									value = "true";//we insert into AD as true.
								}
								else if(value.equalsIgnoreCase("0"))
								{
									value = "false";//we insert into AD as false.
								}
								attrHash.put("ATTRIB_VALUE", value.toUpperCase());
								propList.add(attrHash);
								
								// Hiding from address lists also adds an empty showInAddressBook
								// entry with control code 1, the code used elsewhere for empty
								// values.
								if(attributeName.equalsIgnoreCase("msExchHideFromAddressLists"))
								{
									if(value.equalsIgnoreCase("true"))
									{
										Hashtable showInAddressBook = new Hashtable();
										showInAddressBook.put("ATTRIB_LDAP_NAME", "showInAddressBook");
										showInAddressBook.put("ATTRIB_VALUE", "");
										showInAddressBook.put("ATTRIB_VALUE_COUNT", new Long(1l));
										showInAddressBook.put("DW_CONTROL_CODE", new Long(1l));
										showInAddressBook.put("DATA_HANDLER_TYPE", new Long(1l));
										propList.add(showInAddressBook);
									}
								}
								// This name test is case-sensitive, unlike most others. Any value
								// other than true or false leaves dialIn as ''.
								if(attributeName.equals("msNPAllowDialin"))
								{
								 	if(value.equalsIgnoreCase("true"))
								 	{
								 		dialin = "allow";
								 	}
								 	else if(value.equalsIgnoreCase("false"))
								 	{
								 		dialin = "deny";
								 	}
								 	props.put("dialIn",dialin);
								}
							}
						}
						else if(attributeName.equalsIgnoreCase("memberOf"))
						{
							// Splits memberOf DNs by the domain parsed from each DN. Same-domain
							// groups are resolved to their stored DN and added to groupList.
							// Cross-domain ones go through a lookup and into otherDomainGroups
							// under their DOMAIN_NAME. Any DN that cannot be resolved lands in
							// invalidGroups.
							ArrayList<String> otherGrpsLst = new ArrayList<String>();
							
							ArrayList<String> list = null;
							// '-' stands for no groups, so only the lookup below runs, with an
							// empty list.
							if(attrValueObj.equals("-"))
							{
								list = new ArrayList<String>();
							}
							else
								list = (ArrayList)attrValueObj;
							
							if((list.isEmpty() || attribValEmpty) == false)
							{
								Iterator grpItr = list.iterator();
								while(grpItr.hasNext())
								{
									String string = (String)grpItr.next();
									if(string.equalsIgnoreCase(distinguishedName)) continue ; //For Modify, an object cannot be added to itself.
									// Separate List for same domain and other domain group.
									String groupDomainName = DomainUtil.getDomainNamefromDN(string) ;
									if(!groupDomainName.equalsIgnoreCase(domainName))
									{
										otherGrpsLst.add(string) ;
									}
									else
									{
										if(!groupList.contains(string)){
											// The stored Distinguished_Name from the group list is
											// added to groupList, not the DN as typed.
											Properties properties = UserMgmtUtil.getPropertiesfromDN(string.trim(),userCreationGroupList);
											if(properties != null)
											{
												String dn = (String)properties.get("Distinguished_Name");
												if(dn != null)
												{
													groupList.add(dn);
												}
											}
											else{
												invalidGroups.add(string);
											}
										}	
									}	
								}
							}
							// get grp prop from DN for other domains and create arraylist for each domain name
							Hashtable grpList = GroupHandler.getGroupsPropFromDN(domainName,loginId,otherGrpsLst,"cross-forest");						
							// The lookup result is keyed by lower-cased DN, hence the toLowerCase.
							// A group that the lookup places in domainName itself is dropped
							// without being reported.
							for(String groupDN : otherGrpsLst)
							{
								Properties prop = (Properties) grpList.get(groupDN.toLowerCase());
								if(prop != null){
									String groupDomain = prop.getProperty("DOMAIN_NAME");
									if(!groupDomain.equalsIgnoreCase(domainName))
									{
										ArrayList<Properties> groupDNs = otherDomainGroups.get(groupDomain);
										if(groupDNs == null){
											groupDNs = new ArrayList<Properties>();
											otherDomainGroups.put(groupDomain, groupDNs);
										}
										groupDNs.add(prop);
									}
								}
								else{
									invalidGroups.add(groupDN);
								}
							}
						}
						else if(attributeName.equalsIgnoreCase("member"))
						{
							ArrayList<String> list = (ArrayList)attrValueObj;
							if(list != null && !list.isEmpty())
							{
								ArrayList trimmedList = new ArrayList();
								if(attribValEmpty)
								{
									trimmedList.add((String)list.get(0));
								}
								else
								{
									Iterator itr = list.iterator();
									while(itr.hasNext())
									{
										String value = (String)itr.next();
										value = value.trim();
										if(value.equals("")==false)
										{
											if(value.equalsIgnoreCase(distinguishedName)) continue; //For Modify Group, a group cannot be a member of itself
											
											if(CommonUtil.isCrossForestMember(domainName,value)){
												String memberSID = UserMgmtUtil.getSIDFromDN(DomainUtil.getDomainNamefromDN(value),value);
												if(memberSID != null && !crossForestMembersList.contains(memberSID))
													crossForestMembersList.add(memberSID);
											}
											else
												trimmedList.add(value);
										}
									}
								}
								
								// When every member was foreign and overwrite mode is on, a ''
								// value is written and flagged as empty, so the modify step clears
								// member. Example: a single foreign DN with isAppendMultiValue
								// false yields ATTRIB_VALUE '' and count 1.
								if(trimmedList.size() == 0 && (!crossForestMembersList.isEmpty()) && (!this.isAppendMultiValue))
								{
								    attribValEmpty = true;
								    trimmedList.add("");
								}
								// ATTRIB_VALUE is a plain string for one value and a list for
								// more, with ATTRIB_VALUE_COUNT stored as a Long. Nothing is
								// written when no local member remains.
								if(trimmedList.size() > 0){
									attrHash.put("ATTRIB_VALUE_COUNT", new Long(trimmedList.size()));
									if(trimmedList.size() == 1)
									{
										attrHash.put("ATTRIB_VALUE", (String)trimmedList.get(0));
									}
									else
									{
										attrHash.put("ATTRIB_VALUE", trimmedList);
									}
									propList.add(attrHash);
								}
							}
						}
						else if(attributeName.equalsIgnoreCase("authOrig") || attributeName.equalsIgnoreCase("unauthOrig"))
						{
							// Cloned before any change, so the group entry starts with the same
							// handler type and other keys as the original.
							Hashtable dLTable = (Hashtable)attrHash.clone();							
							ArrayList list = new ArrayList();
							if(attrValueObj instanceof ArrayList)
							{
								list = (ArrayList)attrValueObj;
							}
							else if(attrValueObj instanceof String && ((String)attrValueObj).toString().equals("-"))
							{
							  attribValEmpty = true;
							}
							ArrayList<String> dLMemList = new ArrayList<String>();
							ArrayList<String> origList = new ArrayList<String>();
							if((list.isEmpty() || attribValEmpty) == false)
							{
								Iterator itr = list.iterator();
								while(itr.hasNext())
								{
									String dn = (String)itr.next();
									dn = dn.trim();
									String objectClass = UserMgmtUtil.getMailRecipientObjectClass(dn);
									if(objectClass.equalsIgnoreCase("group"))
									{
									  dLMemList.add(dn);
									}
									else
									{
									  origList.add(dn);
									}
								}
							}
							
							if(!origList.isEmpty())
							{
								// The count is stored here as an int boxed to Integer, while
								// several other branches store a Long.
								attrHash.put("ATTRIB_VALUE_COUNT", origList.size());						
								if(origList.size() == 1)
								{
									attrHash.put("ATTRIB_VALUE", origList.get(0));
								}
								else if(list.size() > 1)
								{
									attrHash.put("ATTRIB_VALUE", origList);
								}
								propList.add(attrHash);
							}
							if(!dLMemList.isEmpty())
							{
							  if(attributeName.equalsIgnoreCase("authOrig"))
							  {
								  dLTable.put("ATTRIB_LDAP_NAME", "dLMemSubmitPerms") ;
							  }
							  else
							  {
								  dLTable.put("ATTRIB_LDAP_NAME", "dLMemRejectPerms") ;
							  }
								dLTable.put("ATTRIB_VALUE_COUNT", dLMemList.size());
								if(dLMemList.size() == 1)
								{
									dLTable.put("ATTRIB_VALUE", dLMemList.get(0));
								}
								else if(dLMemList.size() > 1)
								{
									dLTable.put("ATTRIB_VALUE", dLMemList);
								}
								propList.add(dLTable);
							}
						}
						else if(attributeName.equalsIgnoreCase("targetAddress"))
						{
							//The address is always sent with an 'SMTP:' prefix.
							String targetAddress = (String)attrValueObj;
							if(targetAddress!= null)
							{
								// Only the prefix up to the first colon is dropped, and 'SMTP:' is
								// put in front. For example, 'x:abc' becomes 'SMTP:abc', and 'abc'
								// (no colon, so index -1) also becomes 'SMTP:abc'.
								targetAddress = ("SMTP:" + targetAddress.substring(targetAddress.indexOf(":")+1));
								attrHash.put("ATTRIB_VALUE", targetAddress);
								propList.add(attrHash);
							}
						}
						else if(attributeName.equalsIgnoreCase("proxyAddresses"))
						{
							ArrayList attribValList = (ArrayList)attrValueObj;
							if(attribValList != null)
							{
								ArrayList trimmedList = new ArrayList();
								Iterator itr = attribValList.iterator();
								while(itr.hasNext())
								{
									String string = (String)itr.next();
									string = string.trim();
									trimmedList.add(string);
								}
								
								// targetAddress here is the unprefixed value stored by
								// fillPropsValues, not the 'SMTP:' form built in the branch above.
								if( props.get("targetAddress") != null  && !trimmedList.contains( (String)props.get("targetAddress") ) )
								{
									trimmedList.add( (String) props.get("targetAddress"));
								}
								
								existingProxyAddress = ClientUtil.updateProxyAddressList(existingProxyAddress,trimmedList);
								
								String msExchPoliciesExcluded=null;
								if(props.get("msExchPoliciesExcluded") != null )
								{
									msExchPoliciesExcluded = (props.get("msExchPoliciesExcluded")).toString();
									// When automatic e-mail address update is unchecked and no primary SMTP address is present,
									// proxyAddresses is skipped.
									if(msExchPoliciesExcluded.equals(unCheckedAutoRecipientValue))
									{
										// The test for a primary address is a case-sensitive
										// contains on 'SMTP:', so only the upper-case prefix
										// counts. When the attribute is dropped, the continue also
										// skips the modify flag step at the end of the loop body.
										boolean hasPrimarySMTP= false;
										Iterator proxyItr = existingProxyAddress.iterator();
										while(proxyItr.hasNext())
										{
											String proxyAddress= (String) proxyItr.next();
											if(proxyAddress.contains("SMTP:"))
											{
												hasPrimarySMTP= true;
											}
										}
										if(!hasPrimarySMTP || existingProxyAddress.size()==0)
										{
											continue;
										}
									}
								}
								
								// ATTRIB_VALUE_COUNT is an int boxed to Integer, and
								// setProxiesFormatValue casts it to Integer when it formats the
								// addresses.
								attrHash.put("ATTRIB_VALUE_COUNT", existingProxyAddress.size());
								if(!existingProxyAddress.isEmpty() && existingProxyAddress.size() == 1)
								{
									attrHash.put("ATTRIB_VALUE", existingProxyAddress.get(0));
								}
								else
								{
									attrHash.put("ATTRIB_VALUE", existingProxyAddress);
								}
								propList.add(attrHash);
							}
						}
						else if(attributeName.equalsIgnoreCase("primaryGroupID"))
						{
							String string = (String)attrValueObj;
	
							if(string != null)
							{
								// The RID is resolved against the domain's default naming context.
								// The matching group's DN is added to groupList so that membership
								// is also requested, and the raw RID string is kept as the
								// attribute value.
								String defaultNamingContext = (String) DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
								Properties properties = UserMgmtUtil.getPropertiesfromRID(string,userCreationGroupList,defaultNamingContext);
								if(properties != null)
								{
									String groupDN = properties.getProperty("Distinguished_Name");
									if(!groupList.contains(groupDN))
									{
										groupList.add(groupDN);
									}
								}
								attrHash.put("ATTRIB_VALUE", string);
								propList.add(attrHash);
							}
						}
						
						else if(attributeName.equals("msExchAdminGroup")) 
						{
							// LegacyExchange DN being set based on Administrative group selected
							String string = (String)attrValueObj;
							
							if(props.get("mailAlias")!= null) {
								mailAlias = props.getProperty("mailAlias");
							}
							 	
							if(string != null){
								
								// Builds legacyExchangeDN from the chosen group. For example, 'G'
								// with alias 'alias1' gives 'G/cn=Recipients/cn=alias1'; without a
								// mailNickName the value ends in 'cn='.
								string = string + "/cn=Recipients/cn=" + mailAlias;
								
								// The entry is renamed in place, so propList carries
								// legacyExchangeDN and no msExchAdminGroup entry.
								attrHash.put("ATTRIB_LDAP_NAME", "legacyExchangeDN");
								attrHash.put("ATTRIB_VALUE",string);
								propList.add(attrHash);
							}
						}
						
						else if(attributeName.equalsIgnoreCase("managedBy"))
						{
							String stringObj = (String)attrValueObj;
							if(stringObj != null)
							{
								attrHash.put("ATTRIB_VALUE", stringObj);
								propList.add(attrHash);
								
								props.put("managedBy", stringObj);
							}
						}
						else if(attributeName.equalsIgnoreCase("managerCanUpdateMembers"))
						{
							// These two settings go only into props (preventDeletion as a Boolean)
							// and are never written to propList.
							props.put("managerCanUpdateMembers", attrValueObj.toString());
						}
						else if(attributeName.equalsIgnoreCase("preventDeletion"))
						{
							props.put("preventDeletion", Boolean.valueOf(attrValueObj.toString()));
						}
						else if("sendAs".equalsIgnoreCase(attributeName))
						{
						    if(attrValueObj != null)
						    {
						    	// The value is stored as given, string or list, and is not written
						    	// as an attribute.
						    	props.put("sendAs", attrValueObj);
						    }
						}
						else if(dataType.longValue() == 10l)
						{
							Long longValue = getDateInLongType(attrValueObj.toString(),attributeName);
							if(longValue != null)
							{
					        	attrHash.put("ATTRIB_VALUE", longValue);
					        	propList.add(attrHash);
							}						
						}
						else if(dataType.longValue() == 9l){			
							String userValue = (String) attrValueObj.toString().toUpperCase();
							Long longValue = 0L;
							
							if (userValue != null && userValue.contains("Z") && userValue.indexOf("Z") == userValue.length() - 1) {
								Date date = null;
								try {
									SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
									date = sdf.parse(userValue.replace("Z", ""));
									longValue = DateTimeUtil.getFileTime(date.getTime());
									
								} catch (ParseException pe) {
									pe.printStackTrace();

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							else if (userValue != null && !userValue.contains("Z")) {
									try {
										longValue = Long.valueOf(userValue);
									} catch (NumberFormatException pe) {
										pe.printStackTrace();
									}
							}
							// longValue starts at 0, so an unparsable value is written as 0. For
							// example, '12345' gives 12345; 'abc' logs a NumberFormatException and
							// gives 0; a 'Z' that is not last matches neither branch and gives 0.
							if(longValue != null){
								attrHash.put("ATTRIB_VALUE", longValue);
					        	propList.add(attrHash);
							}
						}
						else if(attrValueObj instanceof String)
						{
							String stringObj = (String)attrValueObj;
							if(stringObj != null)
							{
								attrHash.put("ATTRIB_VALUE", stringObj);
								propList.add(attrHash);
							}
						}
						else if(attrValueObj instanceof ArrayList)
						{
							ArrayList attribValList = (ArrayList)attrValueObj;
							if(attribValList != null)
							{
								ArrayList trimmedList = new ArrayList();
								Iterator itr = attribValList.iterator();
								while(itr.hasNext())
								{
									String string = (String)itr.next();
									string = string.trim();
									trimmedList.add(string);
								}
								attrHash.put("ATTRIB_VALUE_COUNT", trimmedList.size());
								if(!trimmedList.isEmpty() && trimmedList.size() == 1)
								{
									attrHash.put("ATTRIB_VALUE", trimmedList.get(0));
								}
								else
								{
									attrHash.put("ATTRIB_VALUE", trimmedList);
								}
								propList.add(attrHash);
							}
						}
					}
				
					// Runs after routing because the flag helpers look up, by name, the entry just
					// added to propList. attribValEmpty may have been changed by the branches
					// above (accountExpires, member, country, authOrig).
					if(actionType.equalsIgnoreCase("modify"))
					{
						if (attribValEmpty) {
							this.updateNativeFlagForEmpty(propList, attributeName, props);
						} else {
							if (isMultiValue) {//Multi valued and not empty: set append or overwrite flag
								this.updateNativeFlagForAppendOverwrite(propList, attributeName, props);
							}
						}
					}				
				}		
			}
			
			mgmtLog.log(Level.SEVERE,"The final propList value is :: " +propList);
			mgmtLog.log(Level.SEVERE,"The final groupList value is :: " +groupList);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Moves DNs of groups outside domainName from removeProps' removeMemberOf list into
	 * toBeRemovedGroups, grouped by the domain parsed from each DN. Same-domain DNs stay in the
	 * list.
	 */
	public void processRemoveProps(Properties removeProps)
	{
		ArrayList<String> dnList = (ArrayList<String>)removeProps.get("removeMemberOf");
		
		if(dnList == null)
		{
			return;
		}
		
		//clone the dn list to avoid concurrent modification
		ArrayList<String> clonedDNLst = (ArrayList<String>)dnList.clone();
		
		for(String dnStr : clonedDNLst)
		{
			
			// A 'true' or 'false' entry ends processing at once, so DNs after it stay in the list
			// and are not grouped.
			if("true".equalsIgnoreCase(dnStr) || "false".equalsIgnoreCase(dnStr))
			{
				return;
			}
			
			String groupDomainName = DomainUtil.getDomainNamefromDN(dnStr);
			if(!domainName.equalsIgnoreCase(groupDomainName))
			{
				ArrayList<String> tempLst = toBeRemovedGroups.get(groupDomainName);
				
				if(tempLst == null)
				{
					tempLst = new ArrayList<String>();
					toBeRemovedGroups.put(groupDomainName, tempLst);
				}
				
				tempLst.add(dnStr);
				dnList.remove(dnStr);
			}
		}
	}
	
	/**
	 * Builds a fresh delayedTaskDO holding up to two background tasks, and returns true when at
	 * least one queue row was added. addDelayedTask must be called afterwards to stamp OBJECT_ID
	 * and queue the data object. Task 1 takes over very large same-domain add or remove lists, and
	 * task 2 carries cross-domain work. DNs written into a task are removed from the caller's
	 * lists, and otherDomainGroups is cleared, so the direct path does not apply them again.
	 */
	protected boolean processDelayedTasks(ArrayList<String> groupList,Properties removeProps,String objectDN,String samAccountName,Long requestId,Integer reportId)
	{
		boolean hasDelayedTask = Boolean.FALSE;
		
		try
		{
			ArrayList<String> removeList = (ArrayList<String>)removeProps.get("removeMemberOf");
			boolean isRemoveAll = Boolean.FALSE;
			
			// Replaces any earlier data object, so a pending one must be handed to addDelayedTask
			// before this runs again.
			delayedTaskDO = CommonUtil.getPersistence().constructDataObject();
			
			// Threshold check: 10001 groups go to task 1, while exactly 10000 stay with the
			// caller.
			if(groupList.size() > 10000 || (removeList != null && removeList.size() > 10000))
			{
				Row r = new Row("ADSMBackgroundTaskQueue");
				r.set("LOGIN_ID", loginId);
				r.set("SOURCE_ACTION",getSourceAction(requestId));
				r.set("ACTION_NAME",getActionName(reportId));
				r.set("DOMAIN_NAME", domainName);
				r.set("TASK_ID", Integer.valueOf(1));
			
				delayedTaskDO.addRow(r);
				// Generates TASK_QUEUE_ID now, because the input rows below need it as their key.
				DataAccess.fillGeneratedValues(delayedTaskDO);
				
				// Fill TASK_QUEUE_ID into 'delayedTaskDO'
				Long delayedTaskId = (Long)r.get("TASK_QUEUE_ID");
				// Writes the sAMAccountName, distinguishedName and OBJECT_NAME rows that identify
				// the object for this task.
				fillDelayedTaskInputDetails(delayedTaskId,objectDN,samAccountName);
				
				if(!groupList.isEmpty())
				{
					r = new Row("BackgroundTaskInputDetails");
					r.set("TASK_QUEUE_ID", delayedTaskId);
					r.set("ATTRIB_NAME", "ADD_GROUPS");
					// The parent row carries no value. Each DN follows as a
					// BackgroundTaskMultiInputDetails row keyed by TASK_INPUT_ID.
					r.set("VALUE", "");
					r.set("IS_MULTIPLE_VALUE", Boolean.TRUE);
					
					delayedTaskDO.addRow(r);
					DataAccess.fillGeneratedValues(delayedTaskDO);
							
					Long taskInputId = (Long)r.get("TASK_INPUT_ID");
					// Iterates a clone because each DN is removed from groupList as it is written,
					// which leaves the caller's list empty.
					ArrayList tempList = (ArrayList)groupList.clone();
					for(Object obj:tempList)
					{
						String dn = (String)obj;
						
						r = new Row("BackgroundTaskMultiInputDetails");
						r.set("TASK_INPUT_ID",taskInputId);
						r.set("VALUE", dn);
						
						groupList.remove(dn);
						delayedTaskDO.addRow(r);
					}
				}
				
				if(removeList != null && !removeList.isEmpty())
				{
					r = new Row("BackgroundTaskInputDetails");
					r.set("TASK_QUEUE_ID", delayedTaskId);
					r.set("ATTRIB_NAME", "REMOVE_GROUPS");
					r.set("IS_MULTIPLE_VALUE", Boolean.TRUE);
					
					delayedTaskDO.addRow(r);
					DataAccess.fillGeneratedValues(delayedTaskDO);
					
					Long taskInputId = (Long)r.get("TASK_INPUT_ID");
				
					ArrayList tempList = (ArrayList)removeList.clone();
					
					for(Object obj:tempList)
					{
						String dn = (String)obj;
						// A 'true' entry means remove all. It is recorded as an isRemoveAll row
						// and the loop stops, so DNs before it move to the task while DNs after it
						// stay in removeList. isRemoveAll is only ever set inside this large-list
						// branch.
						if(dn.equalsIgnoreCase("true"))
						{
							// if isRemoveAll = true, set value in BackgroundTasksInputDetails Table
							// and store in ADSMBackgroundTaskQueue
							r = new Row("BackgroundTaskInputDetails");
							r.set("TASK_QUEUE_ID",delayedTaskId);
							r.set("ATTRIB_NAME", "isRemoveAll");
							r.set("VALUE", "true");
							
							delayedTaskDO.addRow(r);
							isRemoveAll = Boolean.TRUE;
							break;
						}
						else
						{
							r = new Row("BackgroundTaskMultiInputDetails");
							r.set("TASK_INPUT_ID",taskInputId);
							r.set("VALUE", dn);
							
							removeList.remove(dn);
							delayedTaskDO.addRow(r);
						}
					}
				}
				hasDelayedTask = Boolean.TRUE;
			}
			
			// Task 2 is created for cross-domain additions, cross-domain removals, or a remove-all
			// seen above. It can sit in the same data object as task 1.
			if(!otherDomainGroups.isEmpty() || !toBeRemovedGroups.isEmpty() || isRemoveAll)
			{
				Row r = new Row("ADSMBackgroundTaskQueue");
				r.set("LOGIN_ID", loginId);
				r.set("SOURCE_ACTION",getSourceAction(requestId));
				r.set("ACTION_NAME",getActionName(reportId));
				r.set("DOMAIN_NAME", domainName);
				r.set("TASK_ID", Integer.valueOf(2));   // For Cross-Domain Group MemberShip
				
				delayedTaskDO.addRow(r);
				DataAccess.fillGeneratedValues(delayedTaskDO);
				
				  // Fill TASK_QUEUE_ID into 'delayedTaskDO'
				Long delayedTaskId = (Long)r.get("TASK_QUEUE_ID");
				fillDelayedTaskInputDetails(delayedTaskId,objectDN,samAccountName);
				
				if(!otherDomainGroups.isEmpty())
				{
					 // BackgroundTaskInputDetails
					r = new Row("BackgroundTaskInputDetails");
					r.set("TASK_QUEUE_ID",delayedTaskId);
					r.set("ATTRIB_NAME","ADD_GROUPS");
					// VALUE counts domains, not groups: five groups spread over two domains store
					// 2.
					r.set("VALUE", Integer.valueOf(otherDomainGroups.size()));
					r.set("IS_MULTIPLE_VALUE", Boolean.TRUE);
					
					delayedTaskDO.addRow(r);
					DataAccess.fillGeneratedValues(delayedTaskDO);
					
					Long taskInputId = (Long)r.get("TASK_INPUT_ID");
					ArrayList<String> addDomains = new ArrayList<String> ();
					
					 // BackgroundTaskMultiInputDetails
					Enumeration<String> k =  otherDomainGroups.keys();
					while(k.hasMoreElements())
					{
						String domName=k.nextElement();
						if(!addDomains.contains(domName))
							addDomains.add(domName);
						ArrayList<Properties> propList=otherDomainGroups.get(domName);
						for(Properties prop : propList)
						{
							String dn = prop.getProperty("DISTINGUISHED_NAME");
							r = new Row("BackgroundTaskMultiInputDetails");
							r.set("TASK_INPUT_ID",taskInputId);
							r.set("VALUE", dn);
	
							delayedTaskDO.addRow(r);
						}
					}
					
					 // BackgroundTaskInputDetails
					r = new Row("BackgroundTaskInputDetails");
					r.set("TASK_QUEUE_ID",delayedTaskId);
					r.set("ATTRIB_NAME", "ADD_DOMAINS");
					// ArrayList.toString gives '[d1, d2]'; stripping the brackets stores 'd1, d2'.
					String domainStr = addDomains.toString();
					r.set("VALUE",domainStr.substring(1, domainStr.length()-1));
					r.set("IS_MULTIPLE_VALUE", Boolean.FALSE);
					
					delayedTaskDO.addRow(r);
					
					// Clearing the map means a later addToCrossDomainGroups call finds nothing, so
					// these groups are added only by the queued task.
					otherDomainGroups.clear();
				}
				
				if(!toBeRemovedGroups.isEmpty() || isRemoveAll)
				{
					 // BackgroundTaskInputDetails
					r = new Row("BackgroundTaskInputDetails");
					r.set("TASK_QUEUE_ID",delayedTaskId);
					r.set("ATTRIB_NAME","REMOVE_GROUPS");
					// Counts domains, as for ADD_GROUPS. A remove-all with an empty map stores 0.
					r.set("VALUE", Integer.valueOf(toBeRemovedGroups.size()));
					r.set("IS_MULTIPLE_VALUE", Boolean.TRUE);
					
					delayedTaskDO.addRow(r);
					DataAccess.fillGeneratedValues(delayedTaskDO);
					
					Long taskInputId = (Long)r.get("TASK_INPUT_ID");
					ArrayList<String> removeDomains = new ArrayList<String> ();
					// For remove-all, only the marker row is written and toBeRemovedGroups is left
					// as it is. Otherwise every DN is listed and the map is cleared.
					if(isRemoveAll)
					{
						// if isRemoveAll = true, set value in BackgroundTasksInputDetails Table
						// and store in ADSMBackgroundTaskQueue
						r = new Row("BackgroundTaskInputDetails");
						r.set("TASK_QUEUE_ID",delayedTaskId);
						r.set("ATTRIB_NAME", "isRemoveAll");
						r.set("VALUE", "true");
							
						delayedTaskDO.addRow(r);
					}
					else
					{
						 // BackgroundTaskMultiInputDetails
						Enumeration<String> k =  toBeRemovedGroups.keys();
						while(k.hasMoreElements())
						{
							String domName=k.nextElement();
							if(!removeDomains.contains(domName))
								removeDomains.add(domName);
							ArrayList<String> tempList=toBeRemovedGroups.get(domName);
							for(String grpDN : tempList)
							{
								r = new Row("BackgroundTaskMultiInputDetails");
								r.set("TASK_INPUT_ID",taskInputId);
								r.set("VALUE", grpDN);
	
								delayedTaskDO.addRow(r);
							}
						}
						
						 // BackgroundTaskInputDetails
						r = new Row("BackgroundTaskInputDetails");
						r.set("TASK_QUEUE_ID",delayedTaskId);
						r.set("ATTRIB_NAME", "REMOVE_DOMAINS");
						String domainStr = removeDomains.toString();
						r.set("VALUE",domainStr.substring(1, domainStr.length()-1));
						r.set("IS_MULTIPLE_VALUE", Boolean.FALSE);
						
						delayedTaskDO.addRow(r);
						
						toBeRemovedGroups.clear();
					}
				}
				
				hasDelayedTask = Boolean.TRUE;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return hasDelayedTask;
	}

	/**
	 * Adds identifying rows for a task: sAMAccountName when given, distinguishedName when given,
	 * and always OBJECT_NAME. OBJECT_NAME is the sAMAccountName, else the name taken from the DN,
	 * else ''.
	 */
	private void fillDelayedTaskInputDetails(Long delayedTaskId,String objectDN, String samAccountName) throws Exception
	{
		String objectName = "";
		Row r = new Row("BackgroundTaskInputDetails");
		
		if(samAccountName != null && !samAccountName.isEmpty())
		{
			objectName = samAccountName;
			r.set("TASK_QUEUE_ID",delayedTaskId);
			r.set("ATTRIB_NAME", "sAMAccountName");
			r.set("VALUE", samAccountName);
			
			delayedTaskDO.addRow(r);
		}
		
		if(objectDN!= null && !objectDN.isEmpty())
		{
			if(objectName.isEmpty())
			{
				objectName = StrUtil.getNameFromDN(objectDN);
			}
			 // BackgroundTaskInputDetails
			r = new Row("BackgroundTaskInputDetails");
			r.set("TASK_QUEUE_ID",delayedTaskId);
			r.set("ATTRIB_NAME", "distinguishedName");
			r.set("VALUE", objectDN);
			
			delayedTaskDO.addRow(r);
		}
		
		r = new Row("BackgroundTaskInputDetails");
		r.set("TASK_QUEUE_ID",delayedTaskId);
		r.set("ATTRIB_NAME", "OBJECT_NAME");
		r.set("VALUE", objectName);

		delayedTaskDO.addRow(r);
	}
	
	/**
	 * Rewrites the VALUE of every distinguishedName input row in the pending data object, covering
	 * both tasks. It must run before addDelayedTask hands the object to the queue. With no data
	 * object, the exception is only printed.
	 */
	protected void updateDNForDelayedTasks(String newObjectDN)
	{
		try
		{
			Iterator<Row> rowItr= delayedTaskDO.getRows("BackgroundTaskInputDetails");
			while(rowItr.hasNext())
			{
				Row r = rowItr.next();
				
				String attribName=(String)r.get("ATTRIB_NAME");
				
				if(attribName.equalsIgnoreCase("distinguishedName"))
				{
					r.set("VALUE",newObjectDN);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Stamps OBJECT_ID and the current time on every queue row, wraps the whole data object in a
	 * MemberOfTask and queues it. A null or empty data object queues nothing.
	 */
	protected void addDelayedTask(Long object_id)
	{
		try
		{
			if(delayedTaskDO != null && !delayedTaskDO.isEmpty())
			{
				Iterator itr = delayedTaskDO.getRows("ADSMBackgroundTaskQueue");
				
				while(itr.hasNext())
				{
					Row r = (Row)itr.next();
					r.set("OBJECT_ID", object_id);
					r.set("QUEUED_TIME", Long.valueOf(System.currentTimeMillis()));
				}
				
				DelayedTask task = new MemberOfTask(delayedTaskDO);
				BGTaskUtil.addToQueue(task);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps the request's workflow type to a resource key naming the source: 1 gives the automation
	 * key, 0 the workflow key, and anything else the default management-task key.
	 */
	private String getSourceAction(Long requestId)
	{
		Long requestMode = WorkFlowUtil.getWorkFlowType(requestId);
		
		String sourceAction = "admp.mgmt.delayed_task.mgmt_task";
		
		if(requestMode.longValue() == 1l)
		{
			sourceAction = "admp.auto.automation.heading.automation";
		}
		else if(requestMode.longValue() == 0l)
		{
			sourceAction = "admp.home.feature.heading.workflow";
		}
		
		return sourceAction;
	}
	
	/**
	 * Maps the report ID to the resource key of the bulk modify action: 6006 user, 5008 computer,
	 * 4008 group, 3012 contact. Any other ID gives ''.
	 */
	private String getActionName(Integer reportId)
	{
		String actionName = "";

		if(reportId.intValue() == 6006)
		{
			actionName =  "admp.deleg.hdt_deleg.cre_role.action_name.bulk_user_modify";
		}
		else if(reportId.intValue() == 5008)
		{
			actionName =  "admp.deleg.hdt_deleg.cre_role.action_name.bulk_comp_modify";
		}
		else if(reportId.intValue() == 4008)
		{
			actionName =  "admp.deleg.hdt_deleg.cre_role.action_name.bulk_group_modify";
		}
		else if(reportId.intValue() == 3012)
		{
			actionName =  "admp.deleg.hdt_deleg.cre_role.action_name.bulk_contact_modify";
		}
		return actionName;
	}
	
	/*This fn() will process toBeRemoveGroups Hashtable and remove the user from cross Domain Group MemberOfList */
	public String processCrossDomainRemoveGroups(String distinguishedName)
	{
		// For each domain in toBeRemovedGroups, loads that domain's group list and removes the
		// object from each listed group. Display names of failed groups are joined with ', '; an
		// empty result means no LocalizedException occurred. The map is not cleared here.
		StringBuilder errorBuilder = new StringBuilder();
		String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
		UserMgmtUtil.getGroupList(loginId,defaultNamingContext);
		
		// The forest test below compares each group domain's default naming context with this
		// domain's root naming context.
		String rootNameContxt = (String) DomainUtil.getDomainProperties(domainName).get("ROOT_DOMAIN_NAMING_CONTEXT");
		
		Enumeration e =  toBeRemovedGroups.keys();
		while(e.hasMoreElements())
		{
			String groupDomain = (String)e.nextElement();
			ArrayList<String> crossDomainList = toBeRemovedGroups.get(groupDomain);
			String defNC = DomainUtil.getDefaultNamingContext(groupDomain);
			ArrayList otherDomainGroupList = UserMgmtUtil.getGroupList(loginId,defNC);
			boolean isCrossForest = true;
			
			// A domain in the same forest has a naming context ending in the root context; for
			// example, 'DC=c,DC=x,DC=y' ends with 'DC=x,DC=y'. Otherwise the removal targets the
			// foreign-security-principal entry.
			if(defNC.endsWith(rootNameContxt)){
				isCrossForest = false;
			}
			
			for(String groupDN : crossDomainList)
			{	
				String errorMessage = removeCrossDomainMemberShip(distinguishedName,groupDomain,groupDN,otherDomainGroupList,isCrossForest);
				
				if(!errorMessage.isEmpty())
				{
					if(errorBuilder.length() > 0)
					{
						errorBuilder.append(", ");
					}
					errorBuilder.append(errorMessage);
				}
			}
		}
		return errorBuilder.toString();
	}
	
	/**
	 * Builds one member entry with control code 4, the code run also uses when it drops a
	 * membership, and applies it to the group through ADHandlerForMgmt.modifyGroup. Returns the
	 * group's Display_Name on a LocalizedException and '' otherwise, including when the group
	 * cannot be resolved and nothing is sent.
	 */
	public String removeCrossDomainMemberShip(String objectDN,String groupDomainName,String groupDN,ArrayList groupList,boolean isCrossForest)
	{
		String errorMessage = "";
		
		ArrayList list = new ArrayList();
		Properties p = new Properties();
		
		// The object's SID, read from its own domain, names the foreign-security-principal entry
		// for a cross-forest group.
		String sid = UserMgmtUtil.getSIDFromDN(domainName,objectDN);
		
		if(isCrossForest){
			// Example: SID s with group domain context 'DC=g' gives
			// 'CN=s,CN=ForeignSecurityPrincipals,DC=g'.
			String fspDN = "CN="+sid+",CN=ForeignSecurityPrincipals,"+DomainUtil.getDefaultNamingContext(groupDomainName);
			p.put("ATTRIB_VALUE", fspDN);
		}
		else{
			p.put("ATTRIB_VALUE", objectDN);
		}
		
		p.put("ATTRIB_VALUE_COUNT", new Long(1L));
		p.put("DATA_HANDLER_TYPE", new Long(3L));
		p.put("ATTRIB_LDAP_NAME", "member");
		p.put("DW_CONTROL_CODE",new Long(4L));
		list.add(p);
		
		String groupSid = null;
		// The group's SID comes from its objectRID in the given group list. A group not in that
		// list gets no SID and is skipped.
		Properties prop = UserMgmtUtil.getPropertiesfromDN(groupDN, groupList);
		if(prop != null)
		{
			groupSid = UserMgmtUtil.getGroupSIDfromRID((String) prop.get("objectRID"),groupList);
		}
			
		if(groupSid != null)
		{
			try {
				ADHandlerForMgmt.modifyGroup(groupDomainName,loginId, groupSid, groupDN, list,null);
			} catch (LocalizedException le) {
				le.printStackTrace();
				errorMessage = (String)prop.get("Display_Name");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return errorMessage;
	}
	
	/*
	 * *This fn() will add objectSid into cross Forest GroupList  MemberOfList */
	private Hashtable addToCrossForestGroups(String groupDomain, String distinguishedName, String objectSid,ArrayList<String> crossForestGroupList)
	{
		// errHash is never assigned, so the return value is always null, and errors show only in
		// the printed stack trace.
		Hashtable errHash = null;
		
		try {
			
			ADHandler.addToCrossForestGroups(groupDomain,loginId,objectSid, crossForestGroupList);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return errHash;
	}
	
	/*This fn() will process otherDomainGroups Hashtable and add the user into cross Domain Group MemberOfList */
	protected String addToCrossDomainGroups(String distinguishedName){
		// Adds the object to the groups in otherDomainGroups. Same-forest groups are added one by
		// one through modifyGroup with control code 3; the cross-forest groups of a domain go in
		// one ADHandler.addToCrossForestGroups call using the object's SID. Returns the DNs of
		// groups whose modifyGroup raised a LocalizedException, joined by ', '. Any other
		// exception stops the whole loop, and the map is not cleared.
		StringBuilder otherDomainGroupError = new StringBuilder();
		
		try
		{
			String rootNameContxt = (String) DomainUtil.getDomainProperties(domainName).get("ROOT_DOMAIN_NAMING_CONTEXT");
			
			ArrayList ldapNamesArray = new ArrayList();
			ldapNamesArray.add("objectSid");
			
			Long forestId = ForestHandler.getForestId(domainName);
			
			// Reads the object's objectSid from the directory; only cross-forest groups need it.
			Properties valuesProp = ADHandler.getObjectPropertiesWithMemberOfDN(domainName,loginId, distinguishedName,ldapNamesArray, false,new ArrayList());
			ArrayList valueList = (ArrayList) valuesProp.get("objectSid");
			String objectSid = "";
			// When no SID comes back, objectSid stays '' and cross-forest groups are skipped
			// below.
			if(valueList != null && valueList.get(0)!= null)
			{
				objectSid = (String) valueList.get(0);
			}
			
			Enumeration e =  otherDomainGroups.keys();
			while(e.hasMoreElements())
			{
				boolean isCrossForest = false;
				ArrayList<String> crossForestGroupList = new ArrayList<String>();
				
				String groupDomain = (String)e.nextElement();
				
				String groupDomainRootContxt = (String) DomainUtil.getDomainProperties(groupDomain).get("ROOT_DOMAIN_NAMING_CONTEXT");
				
				ArrayList<Properties> otherDomainGroups=this.otherDomainGroups.get(groupDomain);
				
				Long tempForestId = ForestHandler.getForestId(groupDomain);
				
				// Two domains are in different forests when their forest IDs differ.
				if(!forestId.equals(tempForestId)){
					isCrossForest = true;
				}
				
				for(Properties otherDomainGroupProps : otherDomainGroups){
					String groupDN = otherDomainGroupProps.getProperty("DISTINGUISHED_NAME");
					
					if(isCrossForest){
						crossForestGroupList.add(groupDN);
					}
					else{
						String groupSID = otherDomainGroupProps.getProperty("SID_STRING");
						ArrayList list = new ArrayList();
						Properties p = new Properties();
						p.put("ATTRIB_VALUE", distinguishedName);
						p.put("ATTRIB_VALUE_COUNT", new Long(1L));
						p.put("DATA_HANDLER_TYPE", new Long(3L));
						p.put("ATTRIB_LDAP_NAME", "member");
						p.put("DW_CONTROL_CODE",new Long(3L));
						list.add(p);
						try {
							ADHandlerForMgmt.modifyGroup(groupDomain, loginId, groupSID, groupDN, list,null);
						} catch(LocalizedException exp) {
							if(otherDomainGroupError.length() > 0){
								otherDomainGroupError.append(", ");
							}
							otherDomainGroupError.append(otherDomainGroupProps.get("DISTINGUISHED_NAME"));
						}
					}
				}
				
				// One call per domain covers all of its cross-forest groups.
				if(!crossForestGroupList.isEmpty() && !objectSid.isEmpty()){
					this.addToCrossForestGroups(groupDomain, distinguishedName, objectSid, crossForestGroupList);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return otherDomainGroupError.toString();
	}

	/**
	 * Returns null for null input, and the number itself for an integer string such as '-1' or
	 * '0'. Anything else goes to getFileTimeValueForDate. Any exception, including one raised by
	 * that method, yields null.
	 */
	public Long getDateInLongType(String string,String attributeName)
	{
		Long millis = null;
		try
		{
			if(string == null)
			{
				return millis;
			}
			else
			{
				if(string.matches("-?\\d+") == true && (string.equals("-") == false))
				{
					millis = Long.valueOf(string);
				}
				else
				{
					millis = getFileTimeValueForDate(string,attributeName);
				}
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		return millis;
	}
	
	/**
	 * Tries six date patterns in a fixed order and parses with the first that matches. Date-only
	 * forms convert through DateTimeUtil.getFileTimeFromSystemTime, and forms with a time through
	 * DateTimeUtil.getFileTime; '' gives the current time. An unmatched value records an error and
	 * leaves fileTime null, which cannot unbox into the long return, so the call throws and
	 * getDateInLongType turns that into null.
	 */
	public long getFileTimeValueForDate(String dateVal, String attributeName){                           
					
		Long fileTime = null;                        
		try                 
		{                                  
			// Initialised to now, which the '' case below relies on.
			Date date = new Date();                  
			//Account Expire date in the format of MM-dd-yyyy
			String regex = "^(1[0-2]|0[1-9])-(3[01]|[12][0-9]|0[1-9])-[0-9]{4}$";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(dateVal);
			//Account Expire date in the format of (yyyy/MM/dd)  
			String regex1 = "^[0-9]{4}/(1[0-2]|0[1-9])/(3[01]|[12][0-9]|0[1-9])$";
			Pattern pattern1 = Pattern.compile(regex1);
			Matcher matcher1 = pattern1.matcher(dateVal);
			//Account Expire date in the format of 2018/04/11 08:47:57 
			String regex2 = "^[0-9]{4}/(1[0-2]|0[1-9])/(3[01]|[12][0-9]|0[1-9]) (2[0-3]|[01][0-9]):[0-5][0-9]:[0-5][0-9]$";
			Pattern pattern2 = Pattern.compile(regex2);
			Matcher matcher2 = pattern2.matcher(dateVal);

			String regex3 = "^[0-9]{4}/(1[0-2]|0[1-9])/(3[01]|[12][0-9]|0[1-9]) (2[0-3]|[01][0-9]):[0-5][0-9]:[0-5][0-9] ([AaPp][Mm])$";
			Pattern pattern3 = Pattern.compile(regex3);
			Matcher matcher3 = pattern3.matcher(dateVal);
			
			//2018-07-03 18:39:31	
			String regex4 = "^[0-9]{4}-(0[1-9]|1[0-2])-(0[1-9]|[1-2][0-9]|3[0-1]) (2[0-3]|[01][0-9]):[0-5][0-9]:[0-5][0-9]$";
			Pattern pattern4 = Pattern.compile(regex4);
			Matcher matcher4 = pattern4.matcher(dateVal);
			//2018-07-04T11:01:32-07:00
			String regex5 = "^[0-9]{4}-(0[1-9]|1[0-2])-(0[1-9]|[1-2][0-9]|3[0-1])T(2[0-3]|[01][0-9]):[0-5][0-9]:[0-5][0-9][+-](2[0-3]|[01][0-9]):[0-5][0-9]$";
			Pattern pattern5 = Pattern.compile(regex5);
			Matcher matcher5 = pattern5.matcher(dateVal);
			
			if (matcher.matches()) 
			{
				DateFormat formatter ;
				formatter = new SimpleDateFormat("MM-dd-yyyy");
				date = (Date)formatter.parse(dateVal);
				fileTime = DateTimeUtil.getFileTimeFromSystemTime(date.getTime());
			}
			else if(matcher1.matches())
			{
				DateFormat formatter ;
				formatter = new SimpleDateFormat("yyyy/MM/dd");
				date = (Date)formatter.parse(dateVal);
				fileTime = DateTimeUtil.getFileTimeFromSystemTime(date.getTime());
			}
			else if (matcher2.matches())
			{
				DateFormat formatter ;
				formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				date = (Date)formatter.parse(dateVal);	
				fileTime =DateTimeUtil.getFileTime(date.getTime());
			}
			else if (matcher3.matches())
			{
				DateFormat formatter,targetFormatter;
				// The AM/PM form is parsed with the US locale, formatted back to 24-hour text and
				// parsed again, which gives the same instant as the 24-hour pattern.
				formatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a",Locale.US);
				targetFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				String convertedExpiryDate =  targetFormatter.format(formatter.parse(dateVal));
				date = (Date)targetFormatter.parse(convertedExpiryDate);	
				fileTime =DateTimeUtil.getFileTime(date.getTime());
			}
			else if (matcher4.matches())
			{
				DateFormat formatter ;
				formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				date = (Date)formatter.parse(dateVal);	
				fileTime = DateTimeUtil.getFileTime(date.getTime());
			}
			else if (matcher5.matches())
			{
				DateFormat formatter ;
				// XXX accepts the '+hh:mm' offset that the pattern requires, so the offset in the
				// text decides the instant. The other patterns use the JVM's default time zone.
				formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
				date = (Date)formatter.parse(dateVal);
				fileTime = DateTimeUtil.getFileTime(date.getTime());
			}
			else if(dateVal.equals(""))
			{
				fileTime = DateTimeUtil.getFileTimeFromSystemTime(date.getTime());
			}
			else
			{
				//Format not matched

				rb = ResourceBundleMgr.getInstance().getBundle();
				setErrorValue(attributeName, rb.getString("admp.mgmt.csv_import.common.statmsg.account_exp_date_format_error"));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return fileTime; 
	}
	
	/**
	 * Copies selected values into props under the keys that run reads: mailNickName becomes
	 * mailAlias, msExchHomeServerName becomes exchangeServer, msExchAdminGroup becomes adminGroup,
	 * homeDirectory becomes remoteHomeDir, name becomes userName, and so on. Null values are
	 * skipped. Most names match case-insensitively, but homeDirectory, tsHomeDir, tsProfilePath,
	 * profilePath, homeMDB, manager and managedBy must match exactly.
	 */
	public void fillPropsValues(ArrayList<Hashtable> valuesList, Properties props, Hashtable authorizedDomainOUHash)
	{
		Iterator iterator = valuesList.iterator();
		while(iterator.hasNext())
		{
			Hashtable attrHash = (Hashtable)iterator.next();
			Object attrValueObj = attrHash.get("ATTRIB_VALUE");
			String attributeName = (String)attrHash.get("ATTRIB_LDAP_NAME");
			if(attributeName.equalsIgnoreCase("mailNickName"))
			{
				if(attrValueObj != null)
				{
					props.put("mailAlias", (String)attrValueObj);
				}	
			}
			else if(attributeName.equalsIgnoreCase("msExchHomeServerName"))
			{	
				if(attrValueObj != null)
				{
					props.put("exchangeServer", (String)attrValueObj);
				}
			}
			else if(attributeName.equalsIgnoreCase("msExchAdminGroup"))
			{
				if(attrValueObj != null)
				{
					props.put("adminGroup", (String)attrValueObj);
				}
			}
			else if(attributeName.equalsIgnoreCase("msExchArchiveDatabaseLink"))
			{
				if(attrValueObj != null)
				{
					props.put("msExchArchiveDatabaseLink",(String)attrValueObj);
				}
			}
			else if(attributeName.equalsIgnoreCase("msExchArchiveAddress"))
			{
				if(attrValueObj != null)
				{
					props.put("msExchArchiveAddress", (String)attrValueObj);
				}
			}
			else if(attributeName.equalsIgnoreCase("targetAddress"))
			{
				if(attrValueObj != null)
				{
					props.put("targetAddress", (String)attrValueObj);
				}
			}
			else if(attributeName.equalsIgnoreCase("proxyAddresses"))
			{
				if(attrValueObj != null)
				{
					props.put("proxyAddresses", (ArrayList)attrValueObj);
				}
			}
			else if(attributeName.equalsIgnoreCase("msExchPoliciesExcluded")) // for auto e-mail update proxy addresses
			{
				if(attrValueObj != null)
				{
					props.put("msExchPoliciesExcluded", (String)attrValueObj);
				}
			}			
			else if(attributeName.equalsIgnoreCase("name"))
			{
				if(attrValueObj != null)
				{
					props.put("userName", (String)attrValueObj);
				}
			}
			else if(attributeName.equalsIgnoreCase("distinguishedName"))
			{
				if(attrValueObj != null)
				{
					props.put("distinguishedName",(String)attrValueObj);
				}
			}
			else if(attributeName.equalsIgnoreCase("password"))
			{
				if(attrValueObj != null)
				{
					props.put("password", (String)attrValueObj);
				}
			}
			else if(attributeName.equalsIgnoreCase("passwordType"))
			{
				if(attrValueObj != null)
				{
					props.put("passwordType", (String)attrValueObj);
				}
			}
			else if(attributeName.equals("homeDirectory"))
			{
				if(attrValueObj != null)
				{
					props.put("remoteHomeDir", (String)attrValueObj);
				}
			}
			else if(attributeName.equals("tsHomeDir"))
			{
				if(attrValueObj != null)
				{
					props.put("tsRemoteHomeDir", (String)attrValueObj);
				}	
			}
			else if(attributeName.equals("tsProfilePath"))
			{
				if(attrValueObj != null)
				{
					props.put("tsProfilePath", (String)attrValueObj);
				}	
			}
			else if(attributeName.equals("profilePath"))
			{
				if(attrValueObj != null)
				{
					props.put("profilePath", (String)attrValueObj);
				}	
			}
			else if(attributeName.equals("homeMDB"))
			{
				if(attrValueObj != null)
				{
					props.put("homeMDB", (String)attrValueObj);
				}	
			}
			else if(attributeName.equals("manager") || attributeName.equals("managedBy"))
			{
				// '-' leaves the manager untouched; a missing value clears it.
				if(attrValueObj != null)
				{
					// managedBy also writes the key manager, so when both attributes are present
					// the later one in valuesList wins.
					if(!attrValueObj.equals("-"))
					{
						props.put("manager",(String)attrValueObj);
					}
				}
				else
				{
					props.put("manager","");
				}
			}
			else if(attributeName.equalsIgnoreCase("OUName")) // for OUName
			{
				// OUName is accepted only when it equals, or lies below, an authorized OU of
				// domainName; a null or empty OU list accepts any container. When the value is
				// rejected, the key is not set and run falls back to its default container.
				if(attrHash != null && attrValueObj!= null )
				{
					String container = (String)attrValueObj;
					container = container.trim();
					
					ArrayList ouList = null;
					
					// The OU list comes from the caller's table when one is passed, otherwise from
					// HelpdeskUtil.getOUList for the login.
					if(authorizedDomainOUHash != null)
						ouList = (ArrayList) authorizedDomainOUHash.get(domainName);
					else
						ouList = HelpdeskUtil.getOUList(domainName, loginId);
					
					if(ouList == null)
						props.put("OUName", container);
					else if(ouList.isEmpty())
						props.put("OUName", container);
					else {
						Iterator itr = ouList.iterator();
						while (itr.hasNext()) {
							String string = (String) itr.next();
							if(container.equalsIgnoreCase(string) || isWithinOU(container, string)) {
								props.put("OUName", container);
								break;
							}						
						}
					}					
				}
			}			
		}
	}
	
	// Checks whether the container DN lies below the given OU DN (a whole RDN sequence suffix)
	private static boolean isWithinOU(String containerDN, String ouDN)
	{
		// Both DNs are lower-cased, so the test ignores case.
		String container = containerDN.toLowerCase();
		String ou = ouDN.toLowerCase();
		if(container.equals(ou))
		{
			return true;
		}
		if(!container.endsWith(ou))
		{
			return false;
		}
		// i points at the character just before the suffix, and any spaces between a comma and the
		// suffix are skipped.
		int i = container.length() - ou.length() - 1;
		while(i >= 0 && container.charAt(i) == ' ')
		{
			i--;
		}
		if(i < 0 || container.charAt(i) != ',')
		{
			return false;
		}
		// Counts backslashes before the comma; an odd count means the comma is escaped and belongs
		// to the value. Under 'ou=b,dc=x', 'ou=a,ou=b,dc=x' has no backslash and passes,
		// 'ou=a\,ou=b,dc=x' has one and fails, and 'ou=xou=b,dc=x' has no comma and fails.
		int backslashes = 0;
		for(int j = i - 1; j >= 0 && container.charAt(j) == '\\'; j--)
		{
			backslashes++;
		}
		return backslashes % 2 == 0;
	}
	
	/**
	 * Decides whether an empty value on modify must be skipped rather than cleared. accountExpires
	 * is always clearable and the names in the exclude list never are. Any other attribute is
	 * clearable only with handler type 1, 3, 6 or 9. Examples: description with type 3 gives
	 * false, cn with type 3 gives true, and any name with type 7 gives true.
	 */
	public boolean isEmptyValueNotAllowed(String attributeName,Long dataType)
	{
		String[] nonExcludeLdapNames = {"accountExpires"};
		for(int i=0; i<nonExcludeLdapNames.length;i++)
		{
			if(attributeName.equalsIgnoreCase(nonExcludeLdapNames[i]))
			{
				return false;
			}
		}
		
		String[] excludeLdapNames = {"samAccountName", "cn","msExchAdminGroup" ,"msExchHomeServerName", "homeMDB", "legacyExchangeDN"};

		boolean isInvalid = false;
		
		for(int i=0; i<excludeLdapNames.length;i++){
			if(attributeName.equalsIgnoreCase(excludeLdapNames[i])){
				isInvalid = true;
				break;
			}
		}		
		
		if((dataType.longValue() != 1l) && (dataType.longValue() != 3l) && (dataType.longValue() != 6l) && (dataType.longValue() != 9l)) // Data Type Except For Multi valued or Single Value String type or Boolean Type
		{
			isInvalid = true;
		}		
		
		return isInvalid;
	}
	
	/**
	 * Marks an attribute for clearing. authOrig and unauthOrig get two new '' entries with control
	 * code 1, one for the attribute and one for its dLMem counterpart. The country trio gets c and
	 * co set to '' with code 1 and countryCode set to '0'. Any other name has control code 1 set
	 * on its first propList entry, if there is one.
	 */
	public void updateNativeFlagForEmpty(ArrayList<Hashtable> propList, String attributeName, Properties props)
	{
		if(attributeName.equalsIgnoreCase("authOrig") || attributeName.equalsIgnoreCase("unauthOrig"))
		{
			Hashtable authHashtable = new Hashtable();
			authHashtable.put("ATTRIB_LDAP_NAME", attributeName);
			authHashtable.put("ATTRIB_VALUE","");
			authHashtable.put("ATTRIB_VALUE_COUNT", new Long(1L));
			authHashtable.put("DW_CONTROL_CODE", new Long(1L));
			authHashtable.put("DATA_HANDLER_TYPE", new Long(1l));
			propList.add(authHashtable);							

			Hashtable unauthHashtable = new Hashtable();
			if(attributeName.equalsIgnoreCase("authOrig"))
			{
				unauthHashtable.put("ATTRIB_LDAP_NAME", "dLMemSubmitPerms");
			}
			else 
			{					     
				unauthHashtable.put("ATTRIB_LDAP_NAME", "dLMemRejectPerms");
			}
			unauthHashtable.put("ATTRIB_VALUE","");
			unauthHashtable.put("ATTRIB_VALUE_COUNT",new Long(1L));
			unauthHashtable.put("DW_CONTROL_CODE",new Long(1L));
			unauthHashtable.put("DATA_HANDLER_TYPE", new Long(1l));
			propList.add(unauthHashtable);
			
		}
		else
		{
			if(propList != null && propList.size() > 0 )
			{
				// Entries are flagged only when propList already holds something; an empty list
				// leaves every name untouched except for the memberOf flag below.
				if(attributeName.equalsIgnoreCase("c") || attributeName.equalsIgnoreCase("co") || attributeName.equalsIgnoreCase("countryCode"))
				{
					Hashtable cchashtable = getAttribProps(propList,"countryCode");
					Hashtable cohashtable = getAttribProps(propList,"co");
					Hashtable chashtable = getAttribProps(propList,"c");
					
					if(cohashtable != null)
					{
						cohashtable.put("ATTRIB_VALUE", "");
						cohashtable.put("DW_CONTROL_CODE", new Long(1L));
					}
					
					if(chashtable != null)
					{
						chashtable.put("ATTRIB_VALUE", "");
						chashtable.put("DW_CONTROL_CODE", new Long(1L));
					}
					
					if(cchashtable != null)
					{
						// countryCode gets '0' but no control code, unlike c and co.
						cchashtable.put("ATTRIB_VALUE", "0");
					}
				}
				else
				{
					Hashtable hashtable = getAttribProps(propList, attributeName);
					if(hashtable != null)
					{
						hashtable.put("DW_CONTROL_CODE", new Long(1L));
					}
				}					
			}
		}
		
		// memberOf writes no propList entry, so clearing it is signalled only by removeMemberOf,
		// stored as the string 'true'.
		if(attributeName.equalsIgnoreCase("memberOf"))
		{
			props.put("removeMemberOf", "true");
		}
	}
	
	/**
	 * Sets how a non-empty multi-valued attribute is written: control code 3 when
	 * isAppendMultiValue is true and 2 otherwise, applied to the first propList entry with that
	 * name. For authOrig and unauthOrig, the attribute and its dLMem counterpart are handled as a
	 * pair.
	 */
	public void updateNativeFlagForAppendOverwrite(ArrayList<Hashtable> propList, String attributeName, Properties props)
	{
		if(propList != null && propList.size() > 0)
		{
			if(attributeName.equalsIgnoreCase("authOrig") || attributeName.equalsIgnoreCase("unauthOrig"))
			{
				Hashtable authListHash = getAttribProps(propList, attributeName);
				Hashtable dlMemListHash = null;
				
				if(attributeName.equalsIgnoreCase("authOrig"))
				{
					dlMemListHash = getAttribProps(propList, "dLMemSubmitPerms");
				}
				else 
				{					     
					dlMemListHash = getAttribProps(propList, "dLMemRejectPerms");
				}
				
				if(isAppendMultiValue)
				{
					if(authListHash != null)
						authListHash.put("DW_CONTROL_CODE",new Long(3L));
					
					if(dlMemListHash != null)
						dlMemListHash.put("DW_CONTROL_CODE",new Long(3L));
				}
				else 
				{
					// Overwrite Condition Should provide handling in below manner
					if(authListHash != null && dlMemListHash != null)
					{
						// In overwrite mode, when only one side of the pair has values, the
						// missing side gets a new '' entry with code 1. If only group DNs were
						// given, authOrig is emptied; if only non-group DNs were given, the dLMem
						// attribute is emptied.
						authListHash.put("DW_CONTROL_CODE",new Long(2L));
						dlMemListHash.put("DW_CONTROL_CODE",new Long(2L));
					}
					else if(authListHash == null && dlMemListHash !=null)
					{
						//const for empty string ("").
						Hashtable authHashtable = new Hashtable();
						authHashtable.put("ATTRIB_LDAP_NAME", attributeName);
						authHashtable.put("ATTRIB_VALUE","");
						authHashtable.put("ATTRIB_VALUE_COUNT", new Long(1L));
						authHashtable.put("DW_CONTROL_CODE", new Long(1L));
						authHashtable.put("DATA_HANDLER_TYPE", new Long(1l));
						
						propList.add(authHashtable);
											
						dlMemListHash.put("DW_CONTROL_CODE", new Long(2L));
					}
					else if(authListHash != null && dlMemListHash == null)
					{
						Hashtable unauthHashtable = new Hashtable();
						if(attributeName.equalsIgnoreCase("authOrig"))
						{
							unauthHashtable.put("ATTRIB_LDAP_NAME", "dLMemSubmitPerms");
						}
						else 
						{					     
							unauthHashtable.put("ATTRIB_LDAP_NAME", "dLMemRejectPerms");
						}
						unauthHashtable.put("ATTRIB_VALUE","");
					    unauthHashtable.put("ATTRIB_VALUE_COUNT",new Long(1L));
						unauthHashtable.put("DW_CONTROL_CODE",new Long(1L));
						unauthHashtable.put("DATA_HANDLER_TYPE", new Long(1l));
						
						propList.add(unauthHashtable);
						authListHash.put("DW_CONTROL_CODE", new Long(2L));						
					}
				}
			}
			else
			{
				Hashtable temphashtable = getAttribProps(propList,attributeName);
				if(temphashtable != null)
				{
					if(isAppendMultiValue == false)
					{
						temphashtable.put("DW_CONTROL_CODE",new Long(2L));
					}
					else
					{
						temphashtable.put("DW_CONTROL_CODE",new Long(3L));
					}
				}
			}
		}
		
		// Overwriting memberOf also sets removeMemberOf to 'true'.
		if(attributeName.equalsIgnoreCase("memberOf") && isAppendMultiValue == false)
		{
			props.put("removeMemberOf", "true");
		}
	}
	
	/**
	 * Returns the first entry whose ATTRIB_LDAP_NAME equals the name ignoring case, or null. Later
	 * duplicates are never returned.
	 */
	public static Hashtable getAttribProps(ArrayList<Hashtable> propList, String attributeName)
	{
		Hashtable hashtable = null;
		for(int i=0; i<propList.size(); i++)
		{
			hashtable = (Hashtable)propList.get(i);
			String attrName =(String)hashtable.get("ATTRIB_LDAP_NAME");
			
			if(attrName.equalsIgnoreCase(attributeName))
			{
				return hashtable;
			}
		}
		return null;
	}	
	
	/**
	 * Writes a formatted value into the first propList entry with that name; an empty value leaves
	 * the entry as it is. For homeDirectory or tsHomeDir, an empty value instead removes the first
	 * homeDrive or tsHomeDirDrive entry and returns, leaving the directory entry itself untouched.
	 */
	public static void setFormatValue(ArrayList<Hashtable> propList, String attribute, String value)
	{
		Hashtable hashtable = null;
		if(attribute.equals("homeDirectory") || attribute.equals("tsHomeDir"))
		{
			if(value.equals(""))
			{
				if(attribute.equals("homeDirectory"))
				{
					Iterator hashtableItr = propList.iterator();
					while(hashtableItr.hasNext())
					{
						hashtable = (Hashtable)hashtableItr.next();
						String ldapString = (String)hashtable.get("ATTRIB_LDAP_NAME");
						if(ldapString.equalsIgnoreCase("homeDrive"))
						{
							// The loop breaks right after the removal, so the iterator is not used
							// again on the changed list.
							propList.remove(hashtable);
							break;
						}
					}
				}
				else if(attribute.equals("tsHomeDir"))
				{
					Iterator hashtableItr = propList.iterator();
					while(hashtableItr.hasNext())
					{
						hashtable = (Hashtable)hashtableItr.next();
						String ldapString = (String)hashtable.get("ATTRIB_LDAP_NAME");
						if(ldapString.equalsIgnoreCase("tsHomeDirDrive"))
						{
							propList.remove(hashtable);
							break;
						}
					}
				}
				return;
			}
		}

		Iterator hashtableItr = propList.iterator();
		while(hashtableItr.hasNext())
		{
			hashtable = (Hashtable)hashtableItr.next();
			String ldapString = (String)hashtable.get("ATTRIB_LDAP_NAME");
			if(ldapString.equalsIgnoreCase(attribute))
			{
				if(!(value.equals("")))
				{
					hashtable.put("ATTRIB_VALUE", value);
				}
				
				break;
			}
		}
	}
	
	/*To get the formatted proxy addresses, adding the SIP address if given*/
	
	public static void setProxiesFormatValue(String domainName, ArrayList<Hashtable> valuesList, ArrayList<Hashtable> propList, String samAccountName, String userName,ArrayList customList,String sipAddress)
	{
		// Only the first proxyAddresses entry is formatted. Each address goes through
		// FormatClientUtil.getFormatValue, the SIP address is appended, and the count is rewritten
		// as a Long. If there is no such entry but there is a SIP address, a new one-value entry
		// with control code 3 is added. Example: one stored address plus a SIP address gives a
		// two-item list with count 2.
		try
		{
			boolean proxyAdd = false;
			Iterator iterator = propList.iterator();
			Hashtable hashtable;
			String ldapString;
			while(iterator.hasNext())
			{
				hashtable = (Hashtable)iterator.next();
				ldapString =(String) hashtable.get("ATTRIB_LDAP_NAME");
				if (ldapString.equalsIgnoreCase("proxyAddresses")) 
				{
					proxyAdd = true;
					ArrayList formattedProxyList = new ArrayList();
					// The cast relies on the count being an Integer, which is how getProperties
					// and getPropertiesExch2007 store it for proxyAddresses.
					Integer attribCount = (Integer)hashtable.get("ATTRIB_VALUE_COUNT");
					if(attribCount.equals(1))
					{
						String proxy = (String)hashtable.get("ATTRIB_VALUE");
						proxy = (String)FormatClientUtil.getFormatValue(domainName,proxy,valuesList, samAccountName,userName,customList);
						formattedProxyList.add(proxy);
					}
					else 
					{
						ArrayList proxyList = (ArrayList)hashtable.get("ATTRIB_VALUE");
						Iterator itr = proxyList.iterator();
						while(itr.hasNext())
						{
							String proxy = (String)itr.next();
							proxy = (String)FormatClientUtil.getFormatValue(domainName,proxy,valuesList, samAccountName,userName,customList);
							formattedProxyList.add(proxy);
						}
					}
					if(sipAddress != null)
					{
						formattedProxyList.add(sipAddress);
					}
					if(formattedProxyList.size()==1)
					{
						hashtable.put("ATTRIB_VALUE", (String)formattedProxyList.get(0));
					}
					else
					{
						hashtable.put("ATTRIB_VALUE", formattedProxyList);
					}
					hashtable.put("ATTRIB_VALUE_COUNT", new Long(formattedProxyList.size()));
					break;
				}
			}
			if(!proxyAdd && (sipAddress != null))
			{
				Hashtable proxyTable = new Hashtable();
				proxyTable.put("ATTRIB_LDAP_NAME", "proxyAddresses");
				proxyTable.put("DATA_HANDLER_TYPE", 3l);
				proxyTable.put("ATTRIB_VALUE_COUNT", 1l);
				proxyTable.put("ATTRIB_VALUE", sipAddress);
				proxyTable.put("DW_CONTROL_CODE",new Long(3L));
				propList.add(proxyTable);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}

	//add user thread
	private class Action extends Thread
	{
		/**
		 * Worker thread for one addUser call; it reads and writes the outer instance's fields
		 * directly.
		 */
		private AddUserListener addUserListener;
		public Action(AddUserListener addUserListener)
		{
			this.addUserListener = addUserListener;
			super.setName("AddUserActionThread");
		}
		
		@Override
		public void run()
		{
			// For each user: derive the attribute lists, pick the mail path and container, and
			// create the object. Unless creation is SEVERE, it then sets mailbox rights, custom
			// attributes and mail settings, cleans up the primary group, and creates folders,
			// shares and the custom script. Finally it reports through addRow and the audit. An
			// exception outside the per-step try blocks ends the whole batch.
			try
			{
				// One audit data object and audit ID serve the whole batch. Per-user entries are
				// added to it, and it is saved only after the loop.
				DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
				
				Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, 6002, auditDataObj, attributeList, rb);
				Hashtable audit_info = new Hashtable();
				audit_info.put("audit_id", audit_id);
				
				//Check the License Limits Before Add User
				boolean isLicenseExceeded = CommonUtil.isLicenseExceeded("userMgmt");
				
				// License, name iteration, permissions and custom attributes are read once before
				// the loop, so every user in the batch sees the same values.
				boolean iterateNames = AddUserHandler.getInstance().isIterationEnabled(userCreationID);
				Hashtable permissionTable = UserPermissionsHandler.getInstance().getPermissions(userCreationID,domainName,rb);
				Hashtable customAttributesTable = AddUserHandler.getInstance().getCustomAttributesList(userCreationID);
				
				StringBuffer searchStringBuffer = null;
				for(Hashtable hashtable : userDetailsList)
				{
					containerName = addMoreContainerName;
					Long userIndex = (Long)hashtable.get("USER_INDEX");
					ArrayList<Hashtable> valuesList = (ArrayList)hashtable.get("USER_VALUES");
					ArrayList<Hashtable> propList = new ArrayList<Hashtable>();
					ArrayList<Hashtable> essenPropList = new ArrayList<Hashtable>();
					ArrayList<Hashtable> exchPropList = new ArrayList<Hashtable>();//FOR EXCHANGE PROPERTIES..
					ArrayList<Hashtable> modifyList = new ArrayList<Hashtable>();
					ArrayList<Hashtable> tsList = new ArrayList<Hashtable>();
					ArrayList<Hashtable> winNTAttributeList = new ArrayList<Hashtable>();
					ArrayList<String> groupList = new ArrayList<String>();
					Properties props = new Properties();
					// Each user gets fresh lists and props. getProperties runs in create mode and
					// also rewrites values inside this user's valuesList.
					getProperties(valuesList,propList,modifyList,tsList,winNTAttributeList,groupList,props);
					
					String exchangeServer = null;
					String adminGroup = null;
					boolean usePowershell = false;
					
					if(props.get("exchangeServer") != null || props.get("exchangeServer") != "")
					{
						exchangeServer = props.getProperty("exchangeServer");
					}
					
					if(props.get("adminGroup") != null || props.get("adminGroup") != "")
					{
						adminGroup = props.getProperty("adminGroup");
					}					
					
					String mailAlias = null;
					if(props.get("mailAlias") != null)
					{
						mailAlias = props.getProperty("mailAlias");
					}
					
					String targetAddress = null;
					if(props.get("targetAddress") != null)
					{
						targetAddress = props.getProperty("targetAddress");
					}
					
					// 2003 is the default when neither value is known, and the admin-group type,
					// read second, overrides the server type. Values of 2007 or more switch on
					// usePowershell, where exchPropList replaces propList in the create call.
					Integer exchType = 2003; // Default Setting to Exchange 2003
					
					// For parent child domain, the Exchange server or the admin group may be missing.
					if(exchangeServer != null)
					{
						exchType = ExchangeUtil.getExchangeServerType(exchangeServer);
					}
					if(adminGroup != null)
					{
						exchType = ExchangeUtil.getAdminGroupType(adminGroup);	
					}
					
					if(exchType.intValue() >=2007)
					{
						usePowershell = true;
						// getPropertiesExch2007 reads pwdLastSet and accountExpires as Long. That
						// depends on getProperties having already replaced those values in the
						// same hashtables, so this call must follow getProperties.
						getPropertiesExch2007(valuesList,exchPropList);
					}
					
					String userName = "";
					if(props.get("userName") != null)
					{
						userName = props.getProperty("userName");
					}
					
					
					String samAccountName = "";
					if(props.get("samAccountName") != null)
					{
						samAccountName = props.getProperty("samAccountName");
					}
					
					// An OUName accepted by fillPropsValues replaces the container for this user.
					if(props.get("OUName") != null)
						containerName = props.getProperty("OUName");
					
					 // read custom attribute values for the userIndex and add to list after formatting
					Hashtable nameVsValues = (Hashtable) customAttributesTable.get(userIndex);
					// Each custom attribute with values becomes a type 3 entry whose values are
					// expanded by FormatClientUtil. One value is stored as a string, several as a
					// list.
					ArrayList customList = new ArrayList() ;
					if(nameVsValues != null)
					{
						Enumeration e = nameVsValues.keys();
						while(e.hasMoreElements())
						{
							String attributeName = (String)e.nextElement();
							ArrayList values =(ArrayList) nameVsValues.get(attributeName);
							if(values != null && values.size() > 0)
							{
								ArrayList formattedValues = new ArrayList() ;
								Iterator itr = values.iterator();
								while(itr.hasNext())
								{
									String format = (String)itr.next();
									format = FormatClientUtil.getFormatValue(domainName, format, valuesList, samAccountName, userName, new ArrayList());
									formattedValues.add(format);
								}
								int count = formattedValues.size();
								
								Hashtable customTable = new Hashtable();
								customTable.put("ATTRIB_LDAP_NAME", attributeName);
								customTable.put("DATA_HANDLER_TYPE", 3l);
								customTable.put("ATTRIB_VALUE_COUNT", new Long(count));
								if(count == 1)
								{
									customTable.put("ATTRIB_VALUE",formattedValues.get(0));
								}
								else
								{
									customTable.put("ATTRIB_VALUE",formattedValues);
								}
								customList.add(customTable);
							}
						}
					}
	
					//get Default DN
					if((containerName == null) || containerName.equalsIgnoreCase(""))
					{
						
						// With no container, the default is derived from the domain's
						// DEFAULT_NAMING_CONTEXT and the login's OU list. If domainName is empty,
						// the login's selected domain supplies the naming context. The local
						// domainName shadows the field only within this block.
						Properties properties = null;
						String domainName = AddUserListener.this.domainName;
						ArrayList ouList = HelpdeskUtil.getOUList(domainName, loginId);
						if(domainName != null && !(domainName.equalsIgnoreCase("")))
						{
							properties = HDTDomainHandler.getConfiguredValues(domainName, loginId);
						}	
						else
						{
							properties = HDTDomainHandler.getSelectedDomain(loginId);
							domainName = properties.getProperty("DOMAIN_NAME");
						}
						String defaultNamingContext = properties.getProperty("DEFAULT_NAMING_CONTEXT");
						
						String defaultContainerName = UserMgmtUtil.getDefaultContainerName(defaultNamingContext, ouList);
																
						containerName = defaultContainerName;
					}
	
					String password = "";
					if(props.get("password") != null)
					{
						password = props.getProperty("password");
					}
					
					// get password type
					String passwordType = "";
					if(props.get("passwordType") != null)
					{
						passwordType = props.getProperty("passwordType");
					}
					
					String remoteHomeDir = "";
					if(props.get("remoteHomeDir") != null)
					{
						remoteHomeDir = props.getProperty("remoteHomeDir");
					}
	
					String tsRemoteHomeDir = "";
					if(props.get("tsRemoteHomeDir") != null)
					{
						tsRemoteHomeDir = props.getProperty("tsRemoteHomeDir");
					}
					
					String profilePath = "";
					if(props.get("profilePath") != null)
					{
						profilePath = props.getProperty("profilePath");
					}
	
					String tsProfilePath = "";
					if(props.get("tsProfilePath") != null)
					{
						tsProfilePath = props.getProperty("tsProfilePath");
					}
						
					String tsWorkingDir = "";
					if(props.get("tsWorkingDir") != null)
					{
						tsWorkingDir = props.getProperty("tsWorkingDir");
					}
					
		    		Boolean IS_HOME_DIR_SHARED = (Boolean) permissionTable.get("IS_HOME_DIR_SHARED");
		    		Boolean TS_IS_HOME_DIR_SHARED = (Boolean) permissionTable.get("TS_IS_HOME_DIR_SHARED");
		    		
		    		Properties homeDirShareProps = null;
		    		Properties tsHomeDirShareProps = null;
			
					String homeMDB = null;
					if(props.get("homeMDB") != null)
					{
						homeMDB = props.getProperty("homeMDB");
					}
					
					String dialIn = null;
					if(props.get("dialIn") != null && !(props.get("dialIn").equals("")))
					{
						dialIn = props.getProperty("dialIn");
					}
					
					// to make directory properties enabled while creating
					if(modifyList.isEmpty())
					{
						// Added only when the input had no userAccountControl. -3 is the
						// complement of 2, and 512 is the value given.
						Hashtable defaultTable = new Hashtable();
						defaultTable.put("ATTRIB_LDAP_NAME", "userAccountControl");
						defaultTable.put("ATTRIB_AND_VALUE", new Integer(-3).toString());
						defaultTable.put("ATTRIB_VALUE", new Integer(512).toString());
						defaultTable.put("ATTRIB_VALUE_COUNT", 1l);
						defaultTable.put("DATA_HANDLER_TYPE",7l);
						modifyList.add(defaultTable);
					}
					
					// Checked after the lists are built but before anything is written, so a
					// stopped batch leaves this user and all later users untouched.
					if(stop) break;
					
					// When the license is exceeded, every user gets a WARNING row instead of being
					// created.
					if(!isLicenseExceeded)
					{
						// Name iteration may change userName and samAccountName in props, so both
						// are read back.
						if(iterateNames)
						{
							//set the iterated name and SAM; for the 'same as user name' password type the SAM name is the password
							AddUserClientUtil.setIteratedUserName(domainName,loginId,propList,userIndex,props,containerName);
							userName = props.getProperty("userName");
							samAccountName = props.getProperty("samAccountName");							
							
							if(passwordType.equalsIgnoreCase("sameasusername"))
							{
								password = samAccountName;
								// The chosen password is stored back in the template table for
								// this user's USER_INDEX.
								Criteria criteria = new Criteria(new Column(AddUserHandler.USER_ATTRIBUTE_TABLE, "USER_INDEX"), userIndex, 0);
								UpdateQuery query = new UpdateQueryImpl(AddUserHandler.USER_ATTRIBUTE_TABLE);
								query.setCriteria(criteria);
								query.setUpdateColumn("PASSWORD", password);
								CommonUtil.getPersistence().update(query);
							}
						}
						
						 //CN cannot have "/" (forward slash) or "\" (backslash).  
						userName = CommonUtil.escapeString(userName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);
						
						// The DN is built from the escaped name and the container as given; the
						// SAM name is cleaned only afterwards.
						String distinguishedName = ("CN="+userName+","+containerName);
						
						samAccountName = CommonUtil.replaceSAMAccountSplChars(samAccountName);
						
						remoteHomeDir = (String)FormatClientUtil.getFormatValue(domainName,remoteHomeDir,valuesList, samAccountName,userName,customList,true);
						// For a shared home folder, the formatted path is written into
						// homeDirectory. remoteHomeDir then switches to the share's
						// shareRemotePath, which is where the folder is later created.
						if(IS_HOME_DIR_SHARED)
						{
							homeDirShareProps = AddUserClientUtil.getShareDetails(domainName,valuesList,permissionTable,samAccountName,userName,"homeFolder", customList);
							setFormatValue(propList,"homeDirectory",remoteHomeDir);
							remoteHomeDir = homeDirShareProps.getProperty("shareRemotePath");
						}
						else
						{
							setFormatValue(propList,"homeDirectory",remoteHomeDir);
						}
						profilePath = (String)FormatClientUtil.getFormatValue(domainName,profilePath,valuesList, samAccountName,userName,customList,true);
			
						setFormatValue(propList,"profilePath",profilePath);
		     			
						tsRemoteHomeDir = (String)FormatClientUtil.getFormatValue(domainName,tsRemoteHomeDir,valuesList, samAccountName,userName,customList,true);
						if(TS_IS_HOME_DIR_SHARED)
						{
							tsHomeDirShareProps = AddUserClientUtil.getShareDetails(domainName,valuesList,permissionTable,samAccountName,userName,"tsHomeFolder", customList);
							setFormatValue(tsList,"tsHomeDir",tsRemoteHomeDir);
							tsRemoteHomeDir = tsHomeDirShareProps.getProperty("shareRemotePath");
						}
						else
						{
							setFormatValue(tsList,"tsHomeDir",tsRemoteHomeDir);
						}
						
						tsProfilePath = (String)FormatClientUtil.getFormatValue(domainName,tsProfilePath,valuesList, samAccountName,userName, customList,true);
	     			
						setFormatValue(tsList,"tsProfilePath",tsProfilePath);
						
						tsWorkingDir = (String)FormatClientUtil.getFormatValue(domainName,tsWorkingDir,valuesList, samAccountName,userName, customList,true);
						setFormatValue(tsList,"tsWorkingDir",tsWorkingDir);
						
						String sipAddress = null;
						String upn = null;
						// Second pass over propList after naming is final. SIP values are
						// expanded, msRTCSIP-PrimaryUserAddress becomes sipAddress for the
						// proxies, and the UPN and mailNickname are captured for the create and
						// mailbox calls.
						Iterator itr = propList.iterator();
						while(itr.hasNext())
						{
							Hashtable propHash = (Hashtable)itr.next();
							String ldapString = (String) propHash.get("ATTRIB_LDAP_NAME");
							if(ldapString.equalsIgnoreCase("msRTCSIP-Line") || ldapString.equalsIgnoreCase("msRTCSIP-LineServer") || ldapString.equalsIgnoreCase("msRTCSIP-PrimaryUserAddress"))
							{
								String valueString = (String) propHash.get("ATTRIB_VALUE");
								valueString = (String)FormatClientUtil.getFormatValue(domainName,valueString,valuesList, samAccountName, userName,customList);
								propHash.put("ATTRIB_VALUE", valueString);
								
								if (ldapString.equalsIgnoreCase("msRTCSIP-PrimaryUserAddress"))
								{
									sipAddress = valueString;
								}
							}
							else if(ldapString.equalsIgnoreCase("mail") || ldapString.equalsIgnoreCase("displayNamePrintable"))
							{
								String valueString = (String) propHash.get("ATTRIB_VALUE");
								propHash.put("ATTRIB_VALUE", valueString);
							}
							else if(ldapString.equalsIgnoreCase("userPrincipalName"))
							{
								upn = (String) propHash.get("ATTRIB_VALUE");
							}
							else if(ldapString.equalsIgnoreCase("mailNickname"))
							{
								mailAlias = (String) propHash.get("ATTRIB_VALUE");
							}
						}
						//get formatted proxy addresses
						if(!usePowershell)
						{
							// Proxy formatting is applied to whichever list is sent to
							// ADHandler.addUser on each path.
							setProxiesFormatValue(domainName, valuesList,propList,samAccountName,userName,customList,sipAddress);
						}
						else
						{
							setProxiesFormatValue(domainName, valuesList,exchPropList,samAccountName,userName,customList,sipAddress);
						}						
						 //set audit params						
						Hashtable logProps = new Hashtable();
						// logProps is keyed by localized labels and is written only by
						// TechAuditAPI after the object is processed.
						logProps.put(rb.getString("admp.common.attrib_disp_name.dn_domain_name"), domainName);
						logProps.put(rb.getString("admp.common.attrib_disp_name.container_name"),containerName);
						logProps.put(rb.getString("admp.common.attrib_disp_name.user_name"), userName);
						logProps.put(rb.getString("admp.common.attrib_disp_name.sam_name"),samAccountName);
						logProps.put(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.properties"),propList);
						logProps.put(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.exchange_properties"),exchPropList);
						logProps.put(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.update_properties"),modifyList);
						logProps.put(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.ts_properties"),tsList);
						logProps.put(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.winnt_properties"),winNTAttributeList);
						logProps.put(rb.getString("admp.ad_explorer.view_props.user.attrib_disp_name.groups"), groupList);
						logProps.put(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.remote_home_dir"),remoteHomeDir);
						logProps.put(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.ts_remote_home_dir"),tsRemoteHomeDir);
						logProps.put(rb.getString("admp.ad_explorer.view_props.user.attrib_disp_name.profile_path"),profilePath);			
						logProps.put(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.ts_profile_path"),tsProfilePath);
						logProps.put(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.custom_properties"),customList);
						
						if(homeMDB != null)
						{
							logProps.put(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.home_mdb"), homeMDB);
						}
						
						if(dialIn != null && !(dialIn.equals("")))
						{
							logProps.put(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.dial_in"), dialIn);
						}
						
						//Add user
						//'Add User' operation is performed so add the user id for audit purpose into auditEntity DO
						HDTAuditUtil.fillAuditObjDetails((Long)audit_info.get("audit_id"), userIndex, samAccountName, domainName, auditDataObj);
						audit_info.put("user_index", userIndex);
							
						// Moves essential attributes, matched by ATTRIB_COLUMN_NAME against
						// UserMgmtUtil.essentialAttrib, from propList to essenPropList; i advances
						// only when nothing was removed. Example: [A essential, B] moves A, leaves
						// [B] at index 0, then steps past B.
						int i=0;
						while(i< propList.size())
						{
							Hashtable hash = (Hashtable)propList.get(i);
							String attrName = (String)hash.get("ATTRIB_COLUMN_NAME");
							for(String essAttrName :  UserMgmtUtil.essentialAttrib)
							{
								if(essAttrName.equals(attrName))
								{
									essenPropList.add(hash);	
								}
							}
	
							if(essenPropList.contains(hash))
							{
								propList.remove(hash);
							}
							else
							{
								i++;
							}
						}
						
						NativeError error = null;
						// The usePowershell path sends exchPropList and no homeMDB to the create
						// call; propList is applied later with searchAndModifyUser.
						if(!usePowershell)
						{
							error = ADHandler.addUser(domainName, loginId, containerName, userName,samAccountName,password,propList,modifyList,tsList,winNTAttributeList,groupList,essenPropList,homeMDB,dialIn,upn);
						}
						else
						{
							error = ADHandler.addUser(domainName, loginId, containerName, userName,samAccountName,password,exchPropList,modifyList,tsList,winNTAttributeList,groupList,essenPropList,null,dialIn,upn);
						}
						
						// Turns the NativeError into a status row. A CREATION_STATUS of SEVERE
						// skips every follow-up step below.
						Properties prop = AddUserErrorHandler.getBulkUserErrorMessage(rb, domainName,userName,samAccountName,CommonUtil.escapeDN(containerName),groupList,error);
						mgmtLog.log(Level.INFO, "userIndex from Listener"+userIndex);
						
						prop.put("USER_INDEX", userIndex);
						prop.setProperty("userName", userName);
						prop.setProperty("logonName", samAccountName);
						prop.setProperty("password", password);
						
						String CREATION_STATUS = prop.getProperty("CREATION_STATUS");
						if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
							
							// Mailbox rights: each entry is cloned, and skipped when no SID is
							// found for its DN. Its DN becomes the escaped DN, or the SID on the
							// usePowershell path, with %userName% standing for the new user.
							ArrayList mbrRights = (ArrayList) permissionTable.get("MBR_ACL");
							
							//for setting mailbox permissions
							ArrayList mbrRightsTemp = new ArrayList();
							
							if (mbrRights != null && !mbrRights.isEmpty()) {
								Iterator mbrIterator = mbrRights.iterator();
								while (mbrIterator.hasNext()) {
									Properties properties = (Properties) mbrIterator.next();
									Properties tempProp = (Properties) properties.clone();
									String objectDN = properties.getProperty("DN");
									ArrayList list = UserPermissionsUtil.searchSIDs("DN_STRING", objectDN, domainName);
									if(list.size() == 0){continue;}
									
									Properties sidProp = (Properties) list.get(0);
									String objectSID = sidProp.getProperty("SID_STRING");
									
									if (objectDN.equalsIgnoreCase("%userName%")) 
									{	if (!usePowershell) 
										{
											tempProp.put("DN",CommonUtil.escapeDN(distinguishedName));
										} else {
											tempProp.put("DN", objectSID);
										}
									} else {
										if (!usePowershell) {
											tempProp.put("DN",
													CommonUtil.escapeDN(objectDN));
										} else {
											tempProp.put("DN", objectSID);
										}
									}
									mbrRightsTemp.add(tempProp);
								}
								
								// Rights are applied here only on the non-usePowershell path with
								// a home database; the usePowershell path passes them to
								// createMailBox2007 instead.
								if(homeMDB != null && (!usePowershell))
								{
									NativeError nativeError = ADHandler.setMailBoxPermission(domainName, loginId,mbrRightsTemp, distinguishedName);
									AddUserErrorHandler.setBulkUserHFError(rb, domainName,prop,nativeError,"mailBoxRights");
								}
							}
							
							// Every post-create modification finds the new object again by
							// sAMAccountName.
							String searchString = "(&(objectClass=user)(objectCategory=user)(sAMAccountName=" + samAccountName +"))";
							
							//for setting custom attributes! 
							if(! customList.isEmpty())
							{
								// Custom attributes are written after creation, not as part of it.
								NativeError customError = ADHandler.searchAndModifyUser(domainName,loginId,containerName,searchString,null,null,customList,new ArrayList(),new ArrayList(),new ArrayList(),new ArrayList(),false);
								AddUserErrorHandler.setBulkUserCustomAttributesError(rb,prop,customError,searchString);
							}
							
							if(usePowershell)
							{
								if(homeMDB != null)
								{
									// With a home database, a mailbox is created on the server
									// found for exchangeServer. Otherwise, with a targetAddress
									// and an alias, the user is mail-enabled through the admin
									// group's server. Any returned text is appended to
									// CREATION_MESSAGE.
									Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName, exchangeServer);
									String message = ADHandler.createMailBox2007(domainName,loginId.longValue(),distinguishedName,mailAlias,homeMDB,exchangeServerDetails, mbrRightsTemp);
									if(message.length() != 0)
									{
										prop.setProperty("CREATION_MESSAGE",prop.getProperty("CREATION_MESSAGE")+" "+MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.legacy_mailbox_created"),rb.getString(message)));
									}
									
									MgmtUtil.updateMailServer(propList,exchangeServerDetails);
								}
								else if(targetAddress!= null && mailAlias != null)
								{
									Properties exchangeServerDetails = ExchangeUtil.getExchangeServerDetailsForAdminGroup(domainName, adminGroup, loginId);
									String message = ADHandler.createMailEnabled2007(domainName,loginId,distinguishedName,mailAlias,targetAddress,exchangeServerDetails);
									if(message.length() != 0)
									{
										prop.setProperty("CREATION_MESSAGE",prop.getProperty("CREATION_MESSAGE")+" "+MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.mail_enabled"),rb.getString(message)));
									}
								}
								
								//to set Exchange Properties
								searchString = "(&(objectClass=user)(objectCategory=user)(sAMAccountName=" + samAccountName +"))";
								boolean policiesExcluded = false;
								for(Hashtable hashvalue :propList)
								{									
									String ldapString = (String)hashvalue.get("ATTRIB_LDAP_NAME");
									if(ldapString.equalsIgnoreCase("msExchPoliciesExcluded"))
									{
										policiesExcluded = true;
										break;
									}
								}
								// Without an msExchPoliciesExcluded entry, the first
								// proxyAddresses entry is removed from propList before propList is
								// applied; the loop breaks right after the removal.
								if(!policiesExcluded)
								{
									for(Hashtable hashvalue :propList)
									{									
										String ldapString = (String)hashvalue.get("ATTRIB_LDAP_NAME");
										if(ldapString.equalsIgnoreCase("proxyAddresses"))
										{
											propList.remove(hashvalue);
											break;
										}
									}						
								}
								// propList, which was left out of the create call on this path, is
								// applied now, and customList is written a second time after it.
								NativeError exchPropError = ADHandler.searchAndModifyUser(domainName,loginId,containerName,searchString,null,null,propList,new ArrayList(),new ArrayList(),new ArrayList(),new ArrayList(),false);
								AddUserErrorHandler.setBulkUserCustomAttributesError(rb,prop,exchPropError,searchString);							
					
								 //for setting customAttributes! on 2007Exchange.
								if(! customList.isEmpty())
								{				 				
									NativeError customError = ADHandler.searchAndModifyUser(domainName,loginId,containerName,searchString,null,null,customList,new ArrayList(),new ArrayList(),new ArrayList(),new ArrayList(),false);
									AddUserErrorHandler.setBulkUserCustomAttributesError(rb,prop,customError,searchString);
								}
					
							}
							
							// Raw memberOf and primaryGroupID values are read from valuesList, and
							// primaryGroupID defaults to '513'.
							itr = valuesList.iterator();
							ArrayList memberList = null;
							String primaryGroupId = null;
							while(itr.hasNext())
							{
								Hashtable attrHash = (Hashtable) itr.next();
								String attributeName = (String)attrHash.get("ATTRIB_LDAP_NAME");
								if(attributeName.equalsIgnoreCase("memberOf"))
								{
									memberList = (ArrayList) attrHash.get("ATTRIB_VALUE");
								}
								else if(attributeName.equalsIgnoreCase("primaryGroupID"))
								{
									primaryGroupId = (String) attrHash.get("ATTRIB_VALUE");
								}
							}
							
							if(memberList == null )
							{
								memberList = new ArrayList();
							}
							if(primaryGroupId == null)
							{
								primaryGroupId = "513";
							}
							boolean isDifferentPG = false;
							if (primaryGroupId.equals("513") == false)
							{
								isDifferentPG = true;
							}
							
							boolean isDomainUserAvail = false;
							Iterator iterator = memberList.iterator();
							while(iterator.hasNext())
							{
								String string = (String)iterator.next();
								Properties grpProps = UserMgmtUtil.getPropertiesfromDN(string, userCreationGroupList);
								if(grpProps != null)
								{
									String objectRID = grpProps.getProperty("objectRID");
									if(objectRID.equals("513") )
									{ 
										isDomainUserAvail = true;
									}								
								}
							}
							
							// When another primary group is set and no listed group has RID 513,
							// the user is removed from the RID 513 group (the log calls it Domain
							// Users) with control code 4. Failures are only logged.
							if(!isDomainUserAvail && isDifferentPG)
							{
								ArrayList list = new ArrayList();
								Properties p = new Properties();
								p.put("ATTRIB_VALUE", distinguishedName);
								p.put("ATTRIB_VALUE_COUNT", new Long(1L));
								p.put("DATA_HANDLER_TYPE", new Long(3L));
								p.put("ATTRIB_LDAP_NAME", "member");
								p.put("DW_CONTROL_CODE",new Long(4L));
								list.add(p);
								String groupSid = UserMgmtUtil.getGroupSIDfromRID("513",userCreationGroupList);
								
								mgmtLog.log(Level.INFO,"Removing Group Domain Users from the Member Of");
								if(groupSid != null)
								{
									try {
										ADHandlerForMgmt.modifyGroup(domainName,loginId, groupSid, distinguishedName, list,null);
									} catch (Exception e) {
										mgmtLog.log(Level.INFO,"Error in Removing Group : Domain Users");
									}
								}
							}
							
							// Collects '(sAMAccountName=x)' for each created user into one OR
							// filter, for example '(|(sAMAccountName=u1)(sAMAccountName=u2))'
							// after the loop. The filter is only logged.
							if(searchStringBuffer == null)
								searchStringBuffer = new StringBuffer("(|");
							searchStringBuffer.append("(sAMAccountName="+samAccountName+")");
							// Home folder setup runs only for a non-empty path that starts with a
							// backslash; the three later paths require two.
							if(remoteHomeDir.equals("") == false)
							{
								//to set homeDir Acl.
								if(remoteHomeDir.startsWith("\\"))
								{
									try
									{
										// Each ACE is copied with its DN escaped, and %userName%
										// is replaced by the new user's escaped DN; other keys are
										// copied as they are.
										ArrayList aceList = (ArrayList)permissionTable.get("HOME_DIR_ACL");
										ArrayList aceCloneList = new ArrayList();
										Iterator aceItr = aceList.iterator();
										while(aceItr.hasNext())
										{
											Properties properties = (Properties)aceItr.next();
											Properties cloneProperties = new Properties();
											Enumeration enumeration = properties.keys();
											while(enumeration.hasMoreElements())
											{											
												String key = (String)enumeration.nextElement();										
												Object objectValue = properties.get(key);
												if(key.equalsIgnoreCase("DN"))
												{
													String stringValue = (String)objectValue;
													if(stringValue.equalsIgnoreCase("%userName%"))
													{
														cloneProperties.put("DN", CommonUtil.escapeDN(distinguishedName));
													}
													else
													{
														cloneProperties.put("DN", CommonUtil.escapeDN((String)objectValue));
													}
												}
												else
												{												
													cloneProperties.put(key,objectValue);
												}
											}
											aceCloneList.add(cloneProperties);
										}
			
										// remove trailing $ from the shared path before creating the home folder
										if(IS_HOME_DIR_SHARED)
										{
											if(remoteHomeDir.endsWith("$"))
											{
												remoteHomeDir = remoteHomeDir.substring(0,remoteHomeDir.length()-1);
											}
										}
										
										// Chooses between two flag constants according to
										// HD_INHERIT_PERMISSIONS; the same pair is used for every
										// folder below.
										Boolean HD_INHERIT_PERMISSIONS = (Boolean)permissionTable.get("HD_INHERIT_PERMISSIONS");
										long inheritLong = 536870912L;					
										if(HD_INHERIT_PERMISSIONS == false)inheritLong = 2147483648L;
										
										NativeError nativeError = ADHandlerForMgmt.createFolder(domainName,loginId,remoteHomeDir,null,CommonUtil.escapeDN(distinguishedName),aceCloneList,inheritLong);
										AddUserErrorHandler.setBulkUserHFError(rb, domainName,prop,nativeError,"homeDir");
										
										if(IS_HOME_DIR_SHARED)//Share Home Directory
										{
											// The share is created only when the folder step
											// reported no error for this domain.
											if(nativeError.getError(domainName) == null)
											{
												ArrayList shareAceList = (ArrayList)permissionTable.get("SHARE_ACL");
												ArrayList shareAceCloneList = new ArrayList();
												Iterator shareAceItr = shareAceList.iterator();
												while(shareAceItr.hasNext())
												{
													Properties properties = (Properties)shareAceItr.next();
					
													Properties cloneProperties = new Properties();
					
													String objectDN = (String) properties.get("DN");
						
													if(objectDN.equalsIgnoreCase("%userName%"))
													{
														cloneProperties.put("DN", CommonUtil.escapeDN(distinguishedName));
													}
													else
													{
														cloneProperties.put("DN", CommonUtil.escapeDN(objectDN));
													}
													
													// Share ACEs are rebuilt: ACE_TYPE 0 maps to
													// ACCESS_TYPE 2 and any other type to 3, with
													// trustee type 1 and the original ACCESS_MASK.
													Long aceType = (Long) properties.get("ACE_TYPE");
													if(aceType.equals(0l))
													{
														cloneProperties.put("ACCESS_TYPE", 2l);
													}
													else
													{
														cloneProperties.put("ACCESS_TYPE", 3l);
													}
													cloneProperties.put("TRUSTEE_TYPE", 1l);
													Long accessMask = (Long) properties.get("ACCESS_MASK");
													cloneProperties.put("ACCESS_MASK", accessMask);
													shareAceCloneList.add(cloneProperties);
												}
												
												// Server, share name and local path come from the
												// share details computed before creation.
												String serverName = homeDirShareProps.getProperty("serverName");
												String shareName = homeDirShareProps.getProperty("shareName");
												String localPath = homeDirShareProps.getProperty("localPath");
												NativeError nativeError2 = ADHandler.shareFolder(domainName, loginId, serverName, shareName, localPath, shareAceCloneList);
												AddUserErrorHandler.setBulkUserHFError(rb, domainName,prop,nativeError2,"homeDirShare");
											}
										}
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
							}
							
						
							if(tsRemoteHomeDir.equals("") == false) {								 
								//to set tsHomeDir Acl.
								if(tsRemoteHomeDir.startsWith("\\\\"))
								{
									try
									{
										// Same steps as for the home folder, using the TS_
										// permission keys and the TS share details.
										ArrayList aceList = (ArrayList)permissionTable.get("TS_HOME_DIR_ACL");
										ArrayList aceCloneList = new ArrayList();
										Iterator tsHomeDirItr = aceList.iterator();
										while(tsHomeDirItr.hasNext())
										{
											Properties properties = (Properties)tsHomeDirItr.next();
											Properties cloneProperties = new Properties();
											Enumeration enumeration = properties.keys();
											while(enumeration.hasMoreElements())
											{
												String key = (String)enumeration.nextElement();
												Object objectValue = properties.get(key);
												if(key.equalsIgnoreCase("DN"))
												{
													String stringValue = (String)objectValue;
													if(stringValue.equalsIgnoreCase("%userName%"))
													{
														cloneProperties.put("DN", CommonUtil.escapeDN(distinguishedName));
													}
													else
													{
														cloneProperties.put("DN", CommonUtil.escapeDN((String)objectValue));
													}
												}
												else
												{
													cloneProperties.put(key, objectValue);
												}
											}
											aceCloneList.add(cloneProperties);
										}
										
										if(TS_IS_HOME_DIR_SHARED)
										{
											if(tsRemoteHomeDir.endsWith("$"))
											{
												tsRemoteHomeDir = tsRemoteHomeDir.substring(0,tsRemoteHomeDir.length()-1);
											}
										}
										
										Boolean TS_HD_INHERIT_PERMISSIONS = (Boolean)permissionTable.get("TS_HD_INHERIT_PERMISSIONS");
										long inheritLong = 536870912L;					
										if(TS_HD_INHERIT_PERMISSIONS == false)inheritLong = 2147483648L;
										
										NativeError nativeError = ADHandlerForMgmt.createFolder(domainName,loginId,tsRemoteHomeDir,null,CommonUtil.escapeDN(distinguishedName),aceCloneList,inheritLong);
										AddUserErrorHandler.setBulkUserHFError(rb, domainName,prop,nativeError,"tsHomeDir");
										
										if(TS_IS_HOME_DIR_SHARED)//Share Home Directory
										{
											if(nativeError.getError(domainName) == null)
											{
												ArrayList shareAceList = (ArrayList)permissionTable.get("TS_SHARE_ACL");
												ArrayList shareAceCloneList = new ArrayList();
												Iterator shareAceItr = shareAceList.iterator();
												while(shareAceItr.hasNext())
												{
													Properties properties = (Properties)shareAceItr.next();
													Properties cloneProperties = new Properties();
													String objectDN = (String) properties.get("DN");
													if(objectDN.equalsIgnoreCase("%userName%"))
													{
														cloneProperties.put("DN", CommonUtil.escapeDN(distinguishedName));
													}
													else
													{
														cloneProperties.put("DN", CommonUtil.escapeDN(objectDN));
													}
													
													Long aceType = (Long) properties.get("ACE_TYPE");
													if(aceType.equals(0l))
													{
														cloneProperties.put("ACCESS_TYPE", 2l);
													}
													else
													{
														cloneProperties.put("ACCESS_TYPE", 3l);
													}
													cloneProperties.put("TRUSTEE_TYPE", 1l);
													Long accessMask = (Long) properties.get("ACCESS_MASK");
													cloneProperties.put("ACCESS_MASK", accessMask);
													shareAceCloneList.add(cloneProperties);
												}
												
												String serverName = tsHomeDirShareProps.getProperty("serverName");
												String shareName = tsHomeDirShareProps.getProperty("shareName");
												String localPath = tsHomeDirShareProps.getProperty("localPath");
												NativeError nativeError2 = ADHandler.shareFolder(domainName, loginId, serverName, shareName, localPath, shareAceCloneList);
												AddUserErrorHandler.setBulkUserHFError(rb, domainName,prop,nativeError2,"tsHomeDirShare");
											}
										}
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
							}
							
							
							if(profilePath.equals("") == false)
							{
								//Profile directory creation
								if(profilePath.startsWith("\\\\"))
								{
									try
									{
										// Profile folder, with ACEs copied as above. Unlike the
										// home folders, the trailing '$' is stripped whether or
										// not a share is used, and the folder is created only when
										// CREATE_PROFILE is true.
										ArrayList aceList = (ArrayList)permissionTable.get("PROF_DIR_ACL");
										ArrayList aceCloneList = new ArrayList();
										Iterator profilePathItr = aceList.iterator();
										while(profilePathItr.hasNext())
										{
											Properties properties = (Properties)profilePathItr.next();
											Properties cloneProperties = new Properties();
											Enumeration enumeration = properties.keys();
											while(enumeration.hasMoreElements())
											{
												String key = (String)enumeration.nextElement();
												Object objectValue = properties.get(key);
												if(key.equalsIgnoreCase("DN"))
												{
													String stringValue = (String)objectValue;
													if(stringValue.equalsIgnoreCase("%userName%"))
													{
														cloneProperties.put("DN", CommonUtil.escapeDN(distinguishedName));
													}
													else
													{
														cloneProperties.put("DN", CommonUtil.escapeDN((String)objectValue));
													}
												}
												else
												{
													cloneProperties.put(key, objectValue);
												}
											}
											aceCloneList.add(cloneProperties);
										}
					
										if(profilePath.endsWith("$"))
										{
											profilePath = profilePath.substring(0,profilePath.length()-1);
										}
										
										Boolean CREATE_PROFILE = (Boolean)permissionTable.get("CREATE_PROFILE");
										Boolean PROF_INHERIT_PERMISSIONS = (Boolean)permissionTable.get("PROF_INHERIT_PERMISSIONS");
										
										long inheritLong = 536870912L;
										if(PROF_INHERIT_PERMISSIONS == false)inheritLong = 2147483648L;
										if(CREATE_PROFILE)
										{
											NativeError nativeError = ADHandlerForMgmt.createFolder(domainName,loginId,profilePath,null,CommonUtil.escapeDN(distinguishedName),aceCloneList,inheritLong);
											AddUserErrorHandler.setBulkUserHFError(rb, domainName,prop,nativeError,"profilePath");
											Boolean VISTA_PROFILE = (Boolean)permissionTable.get("VISTA_PROFILE");
											if(VISTA_PROFILE)
											{
												// VISTA_PROFILE adds a second folder with '.v2'
												// appended, so a path p also gets p.v2.
												profilePath = profilePath+".v2";
												nativeError = ADHandlerForMgmt.createFolder(domainName,loginId,profilePath,null,CommonUtil.escapeDN(distinguishedName),aceCloneList,inheritLong);
												AddUserErrorHandler.setBulkUserHFError(rb, domainName,prop,nativeError,"vistaprofilePath");
											}
										}
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
							}
							
							if(tsProfilePath.equals("") == false)
							{
								
								if(tsProfilePath.startsWith("\\\\"))
								{
									try
									{
										// Terminal-services profile folder, created only when
										// TS_CREATE_PROFILE is true, with the same ACE copying and
										// '$' stripping.
										ArrayList aceList = (ArrayList)permissionTable.get("TS_PROF_DIR_ACL");
										ArrayList aceCloneList = new ArrayList();
										Iterator tsProfilePathItr = aceList.iterator();
										while(tsProfilePathItr.hasNext())
										{
											Properties properties = (Properties)tsProfilePathItr.next();
											Properties cloneProperties = new Properties();
											Enumeration enumeration = properties.keys();
											while(enumeration.hasMoreElements())
											{
												String key = (String)enumeration.nextElement();
												Object objectValue = properties.get(key);
												if(key.equalsIgnoreCase("DN"))
												{
													String stringValue = (String)objectValue;
													if(stringValue.equalsIgnoreCase("%userName%"))
													{
														cloneProperties.put("DN", CommonUtil.escapeDN(distinguishedName));
													}
													else
													{
														cloneProperties.put("DN", CommonUtil.escapeDN((String)objectValue));
													}
												}
												else
												{
													cloneProperties.put(key, objectValue);
												}
											}
											aceCloneList.add(cloneProperties);
										}
					
										if(tsProfilePath.endsWith("$"))
										{
											tsProfilePath = tsProfilePath.substring(0,tsProfilePath.length()-1);
										}
					
										Boolean TS_CREATE_PROFILE = (Boolean)permissionTable.get("TS_CREATE_PROFILE");
										Boolean TS_PROF_INHERIT_PERMISSIONS = (Boolean)permissionTable.get("TS_PROF_INHERIT_PERMISSIONS");
										
										long inheritLong = 536870912L;
										if(TS_PROF_INHERIT_PERMISSIONS == false)inheritLong = 2147483648L;
										
										if(TS_CREATE_PROFILE)
										{
											NativeError nativeError = ADHandlerForMgmt.createFolder(domainName,loginId,tsProfilePath,null,CommonUtil.escapeDN(distinguishedName),aceCloneList,inheritLong);
											AddUserErrorHandler.setBulkUserHFError(rb, domainName,prop,nativeError,"tsProfilePath");
										}
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
							}
							
							// The template of this user decides whether a custom script runs.
							Long templateId = AddUserHandler.getTemplateId(userIndex);					
							Boolean isCustomScriptEnabled = UserCreationScriptHandler.isCustomScriptEnabled(templateId);
							String scriptResult = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.successfully_executed_script");
							
							if(isCustomScriptEnabled)
							{
								try
								{
									Hashtable customScriptTable = UserCreationScriptHandler.getCustomScriptProps(templateId);
									String command = (String) customScriptTable.get("SCRIPT_COMMAND");
									if(command != null && (command.equals("") == false))
									{
										command = FormatClientUtil.getFormatValue(domainName, command, valuesList, samAccountName, userName,customList);
									}
									
									// The script runs when its command is non-empty, creation was
									// not SEVERE, and either IGNORE_WARNING is true or the status
									// is not WARNING. Example: a WARNING row with IGNORE_WARNING
									// false runs nothing.
									Boolean runScript = false;
									Boolean ignoreWarning = (Boolean) customScriptTable.get("IGNORE_WARNING");
									Long timeOut = (Long) customScriptTable.get("MAX_WAIT_TIME");
									// MAX_WAIT_TIME defaults to 5 when it is unset.
									if(timeOut == null)
									{
										timeOut = 5l;
									}
									
									if(command != null && (command.equals("") == false) && (prop.getProperty("CREATION_STATUS").equalsIgnoreCase("SEVERE") == false))
									{
										if(ignoreWarning)
											runScript = true;
										else
										{
											if(prop.getProperty("CREATION_STATUS").equalsIgnoreCase("WARNING"))
											{
												
											}
											else
											{
												runScript = true;
											}
										}
									}
									
									if(runScript)
									{						
										CustomScript customScript = new CustomScript(rb, timeOut, command, Boolean.valueOf(false), null, "admp.mgmt.user_mgmt.cre_single_user.mgmtname.user_creation", new JSONObject().put("OBJECT_NAME", samAccountName));
										scriptResult = customScript.runThread();
										
										// Trims banner text around the output. When the output
										// begins with the banner prefix, the text after 'All
										// rights reserved.' is kept (that phrase is 20 characters,
										// hence the +20); otherwise the text before the prefix is
										// kept.
										if (scriptResult.indexOf("All rights reserved.") != -1) 
							    		{
											if (scriptResult.indexOf("Microsoft (R)") == 0) 
											{
												scriptResult = scriptResult.substring(scriptResult.indexOf("All rights reserved.")+20);
										    }
							    			else 
							    			{
							    				scriptResult = scriptResult.substring(0, scriptResult.indexOf("Microsoft (R)"));
							    			}
							    		}
										scriptResult = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.script_execution"), scriptResult);
									}						
								}
								catch (Exception e) 
								{
									// Any failure replaces the result with the generic
									// script-error message.
									scriptResult = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.exception_script_execution");
									e.printStackTrace();
								}
								// Appended to CREATION_MESSAGE after a tab whenever custom scripts
								// are enabled for the template.
								String status = prop.getProperty("CREATION_MESSAGE")+"\t"+scriptResult;
								prop.setProperty("CREATION_MESSAGE",status);
							}													
						}
						// addRow stores the status and pushes it to the page before the audit
						// entries are written.
						addRow(prop);
						TechAuditAPI.getInstance().auditLogs(loginId, logProps, prop.getProperty("CREATION_MESSAGE"), rb.getString("admp.mgmt.user_mgmt.cre_single_user.mgmtname.user_creation"),rb);
						audit_info.put("error_msg", prop.getProperty("CREATION_MESSAGE"));
					}
					else
					{
						// License-exceeded row, carrying the same USER_INDEX, userName, logonName
						// and password keys as a normal row. It is not sent to TechAuditAPI.
						Properties prop = new Properties();
						prop.setProperty("CREATION_STATUS", "WARNING");
						prop.setProperty("CREATION_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.statmsg.could_not_create_license_level_exceeded"),LicenseMgr.getInstance().getLicenseProperty("ADMgmt", "NumberOfUsers")));
						prop.setProperty("CREATION_IMAGE","/images/error_icon.gif");
						prop.setProperty("CREATION_MESSAGE_STYLE", "blacktxt1");
						prop.put("USER_INDEX", userIndex);
						prop.setProperty("userName", userName);
						prop.setProperty("logonName", samAccountName);
						prop.setProperty("password", password);
						
						addRow(prop);
						audit_info.put("error_msg", prop.getProperty("CREATION_MESSAGE"));
					}
					
					mgmtLog.log(Level.INFO,"After User Creation");
					
					//update status of audit task
					HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj, rb);
				}// end of for
				
				// Closes the OR filter started in the loop; the filter is only logged.
				if(searchStringBuffer != null)
				{
					searchStringBuffer.append(")");
					mgmtLog.log(Level.INFO,"Search String :"+searchStringBuffer);
				}
				// isCompleted is set before the audit update, so waiting callers resume while that
				// write is still in progress.
				addUserListener.isCompleted = true;
				
				//update audit DO
				CommonUtil.getPersistence().update(auditDataObj);
			}
			catch(Exception e)
			{
				// Marks completion even on failure, so stop() and controlUI stop waiting.
				mgmtLog.log(Level.SEVERE,"Native Exception : "+e.getMessage());
				e.printStackTrace();
				addUserListener.isCompleted = true;
			}
		}
		//end of run()
	}
	//end of Action Class
	
	@Override
	public void addRow(Properties prop)
	{
		// Called on the Action thread for every user: it persists the status with AddUserHandler,
		// streams it to the page, and keeps it as the latest status.
		AddUserHandler.getInstance().updateCreationStatus(rb, prop);
		updateUI(prop);
		userCreationStatus = prop;
	}
	
	@Override
	public boolean isCompleted() {
		return isCompleted;
	}
	
	public Properties getCreationStatusProps()
	{
		return this.userCreationStatus;
	}
	
	
	public void stopCreation()
	{
		// Only raises the flag: waiting callers return, but the thread keeps working through the
		// remaining users.
		this.isCompleted = true;
	}
	
	@Override
	public void controlUI(PrintWriter out)
	{
		// Holds the request until the batch ends by polling isCompleted, then writes a redirect
		// script through the writer set by setWriter and drops the writer. Returns at once if the
		// batch is already complete.
		if(isCompleted)
		{
			return;
		}
		
		while(!isCompleted)
		{
			try
			{
				Thread.sleep(sleepMillis);
				if(sleepMillis == 700l)
				{
					sleepMillis = 200l;
				}
			}
			catch(Exception e){
				e.printStackTrace();
				this.out.write(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_occurred_message"),e.getMessage()));
			}
		}//end of while
		try
		{
			// The redirect is written only when the writer exists and has not reported an error.
			if(this.out != null && !this.out.checkError()){
				if(isCompleted){
					this.out.write("<script>window.location.href='UserManagement.do?methodToCall=addUser&selectedTab=admin'</script>");
					System.out.println("Add user Complete");
					this.out.flush();
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		// Clearing the writer stops any later updateUI call from writing to this response.
		this.out = null;
	}

	private void updateUI(Properties prop)
	{
		// Writes one updateUI script call per user, carrying the index, message and status.
		// Nothing is written while the writer is null.
		Long userIndex = (Long)prop.get("USER_INDEX");
		if(out != null) {
			out.write("<script> updateUI('"+userIndex.toString()+"','"+escapeForScript(prop.getProperty("CREATION_MESSAGE"))+"','"+ escapeForScript(prop.getProperty("CREATION_STATUS"))+"')</script>");
			out.flush();
		}
	}

	// Escapes a value for use inside a single-quoted JavaScript string in an inline script
	private static String escapeForScript(String value)
	{
		// A null value becomes the text null inside the quotes. For example, a'b followed by a
		// newline becomes a\'b\n, and '<' becomes \x3c so the text cannot close the script tag.
		if(value == null)
		{
			return "null";
		}
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n").replace("<", "\\x3c");
	}

	/**
	 * Collects the subset of attributes sent on the usePowershell create path. That subset is
	 * pwdLastSet and accountExpires re-converted from their Long values, non-empty primaryGroupID
	 * and msNPAllowDialin, non-empty trimmed proxyAddresses, and non-empty values of the names in
	 * exchRecipientPolicyProp. The same hashtables stay in valuesList and propList.
	 */
	public void getPropertiesExch2007(ArrayList<Hashtable> valuesList,ArrayList<Hashtable> exchPropList)
	{
		try
		{			
			// Matched with contains, so these names are case-sensitive, unlike the other tests
			// here.
			String  []exchRecipientPolicyProp= {"st","department","company","givenName","sn"};
			ArrayList<String> exProps= new ArrayList<String>();
			for(String string:exchRecipientPolicyProp)
				exProps.add(string);
			
			Iterator iterator = valuesList.iterator();
			while(iterator.hasNext())
			{
				Hashtable attrHash = (Hashtable)iterator.next();
				String attributeName = (String)attrHash.get("ATTRIB_LDAP_NAME");
				if(attributeName.equalsIgnoreCase("pwdLastSet") || attributeName.equalsIgnoreCase("accountExpires"))
				{
					Long longValue = (Long) attrHash.get("ATTRIB_VALUE");
					String string = longValue.toString();
					if(string != null)
					{
						attrHash.put("ATTRIB_VALUE", AddUserClientUtil.getLongValue(string));
						exchPropList.add(attrHash);
					}						
				}
				else if(attributeName.equalsIgnoreCase("primaryGroupID") || attributeName.equalsIgnoreCase("msNPAllowDialin"))
				{
					 String string = (String) attrHash.get("ATTRIB_VALUE");
					 if(string != null && !(string.equals("")))
					 {
						 attrHash.put("ATTRIB_VALUE", string);
						 exchPropList.add(attrHash);
					 }
				}
				else if(attributeName.equalsIgnoreCase("proxyAddresses"))
				{
					ArrayList list = (ArrayList) attrHash.get("ATTRIB_VALUE");
					ArrayList trimmedList = new ArrayList();
					Iterator itr = list.iterator();
					while(itr.hasNext())
					{
						String string = (String)itr.next();
						string = string.trim();
						trimmedList.add(string);
					}
					attrHash.put("ATTRIB_VALUE_COUNT", trimmedList.size());
					if(!trimmedList.isEmpty() && trimmedList.size() == 1)
					{
						attrHash.put("ATTRIB_VALUE", trimmedList.get(0));
					}
					else
					{
						attrHash.put("ATTRIB_VALUE", trimmedList);
					}
					
					if(!trimmedList.isEmpty())
					{
						exchPropList.add(attrHash);
					}
				}
				else
				{
					if(exProps.contains(attributeName))
					{
						String string = (String) attrHash.get("ATTRIB_VALUE");
						if(string != null && !(string.equals("")))
						{							
							exchPropList.add(attrHash);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
	}



	/**
	 * Hook consulted for every attribute in getProperties; here it accepts every name.
	 */
	protected boolean canUpdate(String attributeName) {
		return true;
	}
	
	/**
	 * @param hostId the hostId to set
	 */
	public void setHostId(String hostId) {
		this.hostId = hostId;
	}
	
	/**
	 * Builds text from the first error listed under key: the localized ERROR_MESSAGE, followed by
	 * ' - ', the error-code label, ' : ' and the code when ERROR_CODE is present and not '0'.
	 * Returns null when there are no errors at all and '' when the key has none.
	 */
	public String getCrossForestErrorMsg(NativeError errHandler, String key, AdventNetResourceBundle rb) 
	{
		String errMsg = null;
		try
		{
		  Hashtable error = errHandler.getErrors();
		  if (error != null)
		  {
			StringBuilder strBuilder = new StringBuilder();
		    ArrayList errList = (ArrayList)error.get(key);
		    if ((errList != null) && (errList.size() > 0))
		    {
		      Hashtable errHash = (Hashtable)errList.get(0);
		      
		      strBuilder.append(rb.getString(errHash.get("ERROR_MESSAGE").toString()));
		      if ((errHash.get("ERROR_CODE") != null) && (!errHash.get("ERROR_CODE").equals("0")))
		      {
		        strBuilder.append(" - ");
		        strBuilder.append(rb.getString("admp.common.native.error_text.error_code"));
		        strBuilder.append(" : ");
		        strBuilder.append((String)errHash.get("ERROR_CODE"));
		        strBuilder.append(" ");
		      }
		    }
		    errMsg = strBuilder.toString();
		  }
		}
		catch (Exception e)
		{
		  e.printStackTrace();
		}
		return errMsg;
	}
	
	public void setErrorMessage()
	{
		errorMessage = "";
	}
	
	public String getErrorMessage(){
		return errorMessage;
	}
	
	/**
	 * @param returnData the returnData to set
	 */
	public void setReturnData(boolean returnData) {
		this.returnData = returnData;
	}

	/**
	 * @param authObject the authObject to set
	 */
	public void setAuthObject(ADMPAuthObject authObject) {
		this.authObject = authObject;
	}
	
	// Utility Function to Fetch SendAs SID List from AD
	public ArrayList<String> getSendAsList(String distinguishedName)
    {
        // Lists the trustee SIDs of the object's ACEs whose objectTypeGUID equals the GUID that
        // updateSendAsAttribute writes (compared ignoring case), leaving out the one fixed SID
        // string. On any failure it returns the list gathered so far.
        ArrayList<String> resultSIDList = new ArrayList<String>();
        try
        {
            Properties aclProp = ADHandler.getACLsFromDNWithoutLookup( domainName, loginId, distinguishedName);
            if (aclProp != null)
            {
            	 ArrayList aceList = (ArrayList)aclProp.get("acls");
	             if (aceList != null && !aceList.isEmpty())
	             {
	                 for (int index = 0; index < aceList.size(); index++)
	                 {
	                     Properties aceProps = (Properties)aceList.get(index);
	                     String objectTypeGUID = (String)aceProps.get("objectTypeGUID");
	                     if("{AB721A54-1E2F-11D0-9819-00AA0040529B}".equalsIgnoreCase(objectTypeGUID))
	                     {
	                         String trusteeSid = (String)aceProps.get("sid");
	                         if(!"S-1-5-10".equalsIgnoreCase(trusteeSid))
	                         { 
	                             resultSIDList.add(trusteeSid);
	                         }
	                     }
	                 }
	             }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return resultSIDList;
    }
  
  //Utility Function to compute and update SendAs list to AD
	public String setSendAsList(ArrayList clientDNList, String distinguishedName){
	
	    // Compares the wanted entries with those in the directory, matching clientDNList entries
	    // against SIDs. Entries found in both are dropped from both copies; what remains of the
	    // directory's list is deleted and what remains of the client's list is added. Example:
	    // directory [s1, s2] and client [s2, s3] delete s1 and add s3.
	    ArrayList sendAsSIDList = getSendAsList(distinguishedName);
	    ArrayList sIDListFromAD = (ArrayList) sendAsSIDList.clone();
	    ArrayList clientDNListCopy = (ArrayList) clientDNList.clone();
	    String sIDString = "";
	    for(int i=0; i<clientDNListCopy.size();i++){
	    	sIDString = (String)clientDNListCopy.get(i);
	    	if(sIDListFromAD.contains(sIDString)){
	    		sIDListFromAD.remove(sIDString);
	    		clientDNListCopy.remove(sIDString);
	    		// Steps back after removing from the copy being walked, so the next entry is not
	    		// skipped.
	    		i--;
	    	}
	    }
	    Hashtable resultPropAdd = new Hashtable();
	    Hashtable resultPropDelete = new Hashtable();
	    String errorMsg = "";
	    if(!sIDListFromAD.isEmpty()){
	    	resultPropDelete = updateSendAsAttribute(sIDListFromAD, distinguishedName, "delete");
	    	errorMsg = getErrorStringForSendAs(resultPropDelete,errorMsg);
	    }
	    // Deletion runs before addition, and the add errors are appended to the delete errors.
	    if(!clientDNListCopy.isEmpty()){
	    	resultPropAdd = updateSendAsAttribute(clientDNListCopy, distinguishedName, "add");
	    	errorMsg = getErrorStringForSendAs(resultPropAdd,errorMsg);
	    }
	    
	    return errorMsg;
	}
	
	 // Utility function to add or delete SendAs permissions in AD
  public Hashtable updateSendAsAttribute(ArrayList SIDList, String distinguishedName, String operation){
		
	    // Sends one ACE description with the given operation for all SIDs through
	    // ADHandler.delegateTemplate. Each SID is then mapped, by position, to the result code
	    // stored under key 1 of the matching result.
	    ArrayList nativeResult = new ArrayList();
	    Hashtable resultSendAs = new Hashtable();
	  
	    try
	    {
	        ArrayList aceList = new ArrayList();
	        
	        Hashtable aceHash = new Hashtable();
	        aceHash.put("ACCESS_MASK", 256L);
	        aceHash.put("PERMISSION_GUID", "{ab721a54-1e2f-11d0-9819-00aa0040529b}");
	        aceHash.put("INHERIT_TYPE_FLAG", new Long(2L));
	        aceHash.put("ACE_ID", new Long(1L));
	        aceHash.put("ACE_TYPE", 5L);
	        aceHash.put("operation", operation);
	        aceList.add(aceHash);
	        
	        nativeResult = ADHandler.delegateTemplate(domainName, loginId, aceList, SIDList, distinguishedName);
	        
	    }
	    catch(Exception ex)
	    {
	        ex.printStackTrace();
	    }
	    // Results are paired with SIDList by index, so they must come back in the same order as
	    // the SIDs.
	    for(int i=0; i<nativeResult.size(); i++)
	    {
	    	Hashtable resultProp = (Hashtable)nativeResult.get(i);
	    	resultSendAs.put(SIDList.get(i), resultProp.get(new Long(1)));
	    }
	    return resultSendAs;
  }
  
  //This function gets the list of native error codes and converts it to string 
	public String getErrorStringForSendAs( Hashtable resultHash, String prevErrorMsg){
		
		// Collects distinct error keys for every non-zero result code and logs each failing SID.
		// With no earlier message, the text is the send-as header plus the errors joined by ', '.
		// With an earlier message, each error is appended to it after ', '. Example: '' with
		// errors e1 and e2 gives header+e1+', '+e2.
		String resultString = "";
    ArrayList<String> errorList = new ArrayList<String>();
		Enumeration itr = resultHash.keys();
		while(itr.hasMoreElements()){
			String sID = (String) itr.nextElement();
			// Codes arrive as strings and are parsed; '0' means success.
			Integer resultCode = Integer.parseInt((String) resultHash.get(sID));
			String errorString = TemplateAction.getErrorCodeString(resultCode);
			if(0!= resultCode)
			{
				if(!errorList.contains(errorString))
				{
					errorList.add(errorString);
				}
				mgmtLog.log(Level.INFO, "Error while trying to update sendAs Attribute for : "+ sID + " - " + rb.getString(errorString));
			}
		}
    if(!errorList.isEmpty())
    {
    	if(prevErrorMsg.equals(""))
    		resultString = rb.getString("admp.ad_mgmt.create_user.error_send_as");
    	else
    		resultString = prevErrorMsg;
    		
      for(int i=0;i<errorList.size();i++)
      {
        if((i==0) && (prevErrorMsg.equals("")))
        {
            resultString += rb.getString(errorList.get(i));
        }
        else
        {
        	resultString += ", " + rb.getString(errorList.get(i));
        }
      }
    }
		return resultString;
	}
	
	/**
	 * Needed before getProperties on an instance created with the no-argument constructor.
	 */
	@Override
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
}
