/*
 * Fills the UserBean behind the user-creation pages, and saves and reloads its values for one
 * creation run. The three initAttributes overloads fill the bean in three ways: from defaults,
 * from a single template, or by moving from one template to another while keeping what the user
 * typed. Each overload settles MEMBER_OF and PRIMARY_GROUP together, and the template overloads
 * then call the shared AddUserClientUtil setters. addorUpdateUserAttributeDetails stores selected
 * bean values through AddUserHandler and grows the session's attributeList.
 * modifyUserAttributeDetails and copyUserAttributeDetails pass that same session list back when
 * they reload or copy a stored row. Reloading goes through the multi-valued, single-valued and
 * general helpers, in that order.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserTemplateHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserTemplateUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Fills a UserBean for the user-creation pages from defaults, from templates or from stored
 * creation rows, and writes the edited attributes back. Failures in most methods are printed and
 * swallowed, so callers get a bean that may be only partly filled.
 */
public class UserAttributeHandler {

    /**
     * Sets up a blank new user. The expiry value defaults to today, RID 513 is the group and
     * primary group, the last home drive is selected, and the domain DNS name is the UPN suffix.
     * The default name formats are also copied into this creation's row.
     */
    public static void initAttributes(HttpServletRequest request, UserBean userBean, String domainName, ArrayList groupList, Long userCreationID) {

        // Every step shares one try block. A failure part way through, for example an unknown
        // domain in the naming-context map, keeps the bean values already set and skips everything
        // after it, including the copy of the default formats into the creation row.
        try {
            // Default the account expiry value to today's date
            String dateString = new SimpleDateFormat("yyyy/MM/dd").format(new Date(System.currentTimeMillis()));
            // The value is text in the yyyy/MM/dd pattern. The template-switch overload parses
            // accountExpiresDate with the same pattern, so any code that changes this pattern must
            // change both places.
            userBean.set("accountExpiresValue", dateString);

            // Set the MemberOf and PrimaryGroup
            ArrayList<Properties> MEMBER_OF = new ArrayList<Properties>();
            // PRIMARY_GROUP starts as an empty Properties rather than null. When RID 513 cannot be
            // resolved, the bean still holds an empty group object and MEMBER_OF holds an empty
            // list.
            Properties PRIMARY_GROUP = new Properties();
            // Group lookups by RID need the domain's naming context to build the group DN.
            String defaultNamingContext = DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
            // The RID is passed as text together with the caller's group list and the naming
            // context. A null result means the group is not in that list, and then no default
            // membership is set at all.
            Properties groupProps = UserMgmtUtil.getPropertiesfromRID("513", groupList, defaultNamingContext);
            if (groupProps != null) {
                MEMBER_OF.add(groupProps);
                // The primary group is a copy, so later edits to the member-of entry do not change
                // the primary group object.
                PRIMARY_GROUP = (Properties) groupProps.clone();
            }
            // MEMBER_OF holds one Properties per group. Properties inherits Hashtable's content
            // equality, and the other overloads rely on it when they test membership with contains
            // and remove.
            userBean.set("MEMBER_OF", MEMBER_OF);
            userBean.set("PRIMARY_GROUP", PRIMARY_GROUP);

            // Set the Home Drive
            userBean.set("HOME_DRIVE", UserMgmtUtil.homeDriveList.get(UserMgmtUtil.homeDriveList.size() - 1));

            // Set other combo values
            userBean.set("UPN_SUFFIX", DomainHandler.getDomainDNSName(domainName));
            // The same combo initialisation is called from all three initAttributes overloads and
            // from modifyGeneralValuedAttributes. Every path that fills a bean therefore ends with
            // the same combo setup, whatever the source of its values.
            AddUserClientUtil.initComboValues(request, userBean);

            //Set custom attribute display names and LDAP names
            Properties customAttribProp = UserMgmtUtil.getCustomAttributes("userCreation");
            // With no custom attributes configured for user creation, both custom keys stay unset
            // on the bean. They are not set to empty arrays, so readers must allow for their
            // absence.
            if (customAttribProp.size() > 0) {
                String[] customDisplayNames = (String[]) ((String[]) customAttribProp.get("customAttribDisplayName"));
                String[] customLdapNames = (String[]) ((String[]) customAttribProp.get("customAttribLDAPName"));
                userBean.set("CUSTOM_ATTRIB_DISPLAY_NAME", customDisplayNames);
                userBean.set("CUSTOM_ATTRIB_LDAP_NAME", customLdapNames);
            }

            // Copy the default format settings from ADSMFormatDefaultSettings into ADSMAUUserCreation
            Criteria crit = null;
            // The variable is declared as Criteria, so the null passed here picks the Criteria
            // overload of get rather than being ambiguous between overloads.
            DataObject obj = CommonUtil.getPersistence().get("ADSMFormatDefaultSettings", crit);

            // Every listed format column is written to the creation row. With several default
            // rows, the last row read wins.
            if (!obj.isEmpty()) {
                // The column array has ten entries. Each entry is a column that exists under the
                // same name in both the defaults table and the creation table, so a format added
                // to one table must be listed here to be copied.
                String col_names[] = new String[]{"LOGON_NAME_FORMAT", "SAM_ACCOUNT_NAME_FORMAT",
                    "FULL_NAME_FORMAT", "DISPLAY_NAME_FORMAT", "EMAIL_ADDRESS_FORMAT", "MAIL_ALIAS_FORMAT",
                    "SIMPLE_DISPLAY_NAME_FORMAT", "ME_MAIL_ALIAS_FORMAT", "ME_SIMPLE_DISPLAY_NAME_FORMAT",
                    "TARGET_ADDRESS_FORMAT"};

                Iterator it = obj.getRows("ADSMFormatDefaultSettings");
                while (it.hasNext()) {
                    Row r = (Row) it.next();

                    for (int i = 0; i < col_names.length; i++) {
                        // A new UpdateQuery is built for every column. Each default row therefore
                        // sends ten separate updates, one per format column, rather than one
                        // update that sets all ten.
                        UpdateQuery updateQuery = new UpdateQueryImpl("ADSMAUUserCreation");
                        // The update is restricted through the USER_CREATION_ID column to the
                        // creation passed in by the caller, so only that creation's row receives
                        // the defaults.
                        Criteria criteria = new Criteria(new Column("ADSMAUUserCreation", "USER_CREATION_ID"), userCreationID, 0);
                        CommonUtil.getPersistence().get("ADSMAUUserCreation", criteria);
                        updateQuery.setCriteria(criteria);
                        // Each format value is read as a Long. A value of any other type throws
                        // ClassCastException, which the outer catch prints, and the format columns
                        // after it are then left unwritten.
                        updateQuery.setUpdateColumn(col_names[i], (Long) r.get(col_names[i]));
                        CommonUtil.getPersistence().update(updateQuery);
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies one template to a new user. Each key is mapped to its bean type or UI lists, and
     * keys that are template metadata or LCS keys are skipped.
     */
    public static void initAttributes(HttpServletRequest request, UserBean userBean, Long templateId, String domainName, ArrayList groupList) {
        // The returned table maps attribute column names, plus UI keys such as mailEnabled, to
        // strings, string lists or stored values. The casts below show which shape each key is
        // expected to have.
        Hashtable templateDetails = UserTemplateHandler.getTemplateDetails(templateId);
        Enumeration enumeration = templateDetails.keys();
        String mailServerDomainName = "";
        boolean isNetworkHomeDirectory = false;
        Object tsHomeDrive = templateDetails.get("TS_HOME_DRIVE");
        if (tsHomeDrive != null) {
            isNetworkHomeDirectory = true;
        }
        // mailEnabled stays null when the template has no such key. The recipient, proxy and
        // exclude-policy branches below call equalsIgnoreCase on it, so templates that carry those
        // values must also carry mailEnabled.
        String mailEnabled = (String) templateDetails.get("mailEnabled");
        if (mailEnabled != null) {
            userBean.set("mailEnabled", mailEnabled);
        }

        // The Hashtable iteration order is unspecified, so each key must be handled without
        // relying on another key having been processed first. mailEnabled is read before the loop
        // for this reason.
        while (enumeration.hasMoreElements()) {
            String element = (String) enumeration.nextElement();

            // Template groups are stored as DNs and are turned into the matching Properties from
            // groupList. A DN that is not in the caller's list is dropped, so MEMBER_OF holds only
            // groups that list knows.
            if (element.equalsIgnoreCase("MEMBER_OF")) {
                ArrayList<Properties> arrayList = new ArrayList<Properties>();
                ArrayList<String> list = (ArrayList<String>) templateDetails.get(element);
                for (String string : list) {
                    Properties properties = UserMgmtUtil.getPropertiesfromDN(string, groupList);
                    if (properties != null) {
                        arrayList.add(properties);
                    }
                }

                userBean.set(element, arrayList);
            } else if (element.equalsIgnoreCase("REJECT_MESSAGES_FROM") || element.equalsIgnoreCase("ACCEPT_MESSAGES_FROM")) {
                ArrayList<String> list = (ArrayList<String>) templateDetails.get(element);
                if (!list.isEmpty()) {
                    // Two parallel lists are built, DNs and display names, kept in step by index.
                    // Position i of the display list is the name for position i of the DN list.
                    ArrayList mRrecipientsDNList = new ArrayList();
                    ArrayList mRrecipientsDisplayList = new ArrayList();
                    for (Object object : list) {
                        String string = (String) object;
                        mRrecipientsDNList.add(string);
                        // Each DN costs one display-name lookup against the domain, so a long
                        // recipient list means as many lookups.
                        mRrecipientsDisplayList.add(UserMgmtUtil.getMOBDisplayNameFromDN(domainName, string));
                    }

                    // Recipient restrictions go to the mailbox fields or to the mail-user ("me")
                    // fields, depending on the template mode. The other set is cleared, and the
                    // first DN becomes the selected entry.
                    if (mailEnabled.equalsIgnoreCase("MailBox")) {
                        userBean.set("mRrecipientsDNList", mRrecipientsDNList);
                        userBean.set("mRrecipientsDisplayList", mRrecipientsDisplayList);
                        userBean.set("mRrecipientsSelect", mRrecipientsDNList.get(0));
                        userBean.set("meMRrecipientsDNList", new ArrayList());
                        userBean.set("meMRrecipientsDisplayList", new ArrayList());
                        userBean.set("meMRrecipientsSelect", "");
                        // A template that holds both REJECT_MESSAGES_FROM and ACCEPT_MESSAGES_FROM
                        // writes the same bean keys twice. The Hashtable order then decides which
                        // list and which restriction survive.
                        if (element.equalsIgnoreCase("REJECT_MESSAGES_FROM")) {
                            userBean.set("msgRestriction", "fromExcept");
                            userBean.set("meMsgRestriction", "all");
                        } else if (element.equalsIgnoreCase("ACCEPT_MESSAGES_FROM")) {
                            userBean.set("msgRestriction", "onlyFrom");
                            userBean.set("meMsgRestriction", "all");
                        } else {
                            userBean.set("msgRestriction", "all");
                        }
                    } else if (mailEnabled.equalsIgnoreCase("Mail")) {
                        // Mail-user mode stores the lists under the "me" keys and empties the
                        // mailbox keys. Any mailEnabled value other than the two handled modes
                        // leaves every recipient key untouched.
                        userBean.set("meMRrecipientsDNList", mRrecipientsDNList);
                        userBean.set("meMRrecipientsDisplayList", mRrecipientsDisplayList);
                        userBean.set("meMRrecipientsSelect", mRrecipientsDNList.get(0));

                        userBean.set("mRrecipientsDNList", new ArrayList());
                        userBean.set("mRrecipientsDisplayList", new ArrayList());
                        userBean.set("mRrecipientsSelect", "");

                        if (element.equalsIgnoreCase("REJECT_MESSAGES_FROM")) {
                            userBean.set("meMsgRestriction", "fromExcept");
                            userBean.set("msgRestriction", "all");
                        } else if (element.equalsIgnoreCase("ACCEPT_MESSAGES_FROM")) {
                            userBean.set("meMsgRestriction", "onlyFrom");
                            userBean.set("msgRestriction", "all");
                        } else {
                            userBean.set("meMsgRestriction", "all");
                        }
                    }
                }
            } else if (element.equalsIgnoreCase("SEND_ON_BEHALF")) {
                // Send-on-behalf has a single set of keys for every mail mode. The first DN is
                // preselected, and an empty list leaves the keys as they were.
                ArrayList<String> list = (ArrayList<String>) templateDetails.get(element);
                if (!list.isEmpty()) {
                    ArrayList sobDNList = new ArrayList();
                    ArrayList sobDisplayList = new ArrayList();
                    for (String string : list) {
                        sobDNList.add(string);
                        sobDisplayList.add(UserMgmtUtil.getMOBDisplayNameFromDN(domainName, string));
                    }
                    userBean.set("sobDNList", sobDNList);
                    userBean.set("sobDisplayList", sobDisplayList);
                    userBean.set("sobSelect", sobDNList.get(0));
                }
            } else if (element.equalsIgnoreCase("PROTOCOL_SETTINGS")) {
                ArrayList<String> list = (ArrayList<String>) templateDetails.get(element);
                // setProtocolSettings receives the template list exactly as stored, without a null
                // or empty check here, and does so whatever the mail mode is.
                AddUserClientUtil.setProtocolSettings(list, userBean);
            } else if (element.equalsIgnoreCase("EMAIL_PROXY_ADDRESSES")) {
                ArrayList list = (ArrayList<String>) templateDetails.get(element);
                // Proxy addresses go to the mailbox or mail-user keys depending on the mode. The
                // first address, taken through toString, becomes the current entry, so the full
                // list and the selected entry always start in agreement.
                if (list != null) {
                    if (!list.isEmpty()) {
                        if (mailEnabled.equalsIgnoreCase("mailBox")) {
                            userBean.set("proxyAddress", list);
                            userBean.set("emailProxyAddresses", list.get(0).toString());
                        } else if (mailEnabled.equalsIgnoreCase("mail")) {
                            userBean.set("meProxyAddress", list);
                            userBean.set("meEmailProxyAddresses", list.get(0).toString());
                        }
                    }
                }
            } else if (element.equalsIgnoreCase("MAIL_SERVER_DOMAIN_NAME")) {
                mailServerDomainName = (String) templateDetails.get("MAIL_SERVER_DOMAIN_NAME");
            } else if (element.equalsIgnoreCase("PASSWORD_LAST_SET") || element.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE") || element.equalsIgnoreCase("KEEP_DELETED_ITEMS") || element.equalsIgnoreCase("TS_END_DISCONNECTION") || element.equalsIgnoreCase("TS_ACTIVE_SESSION") || element.equalsIgnoreCase("TS_IDLE_SESSION")) {
                // These attributes are stored as Long, the boolean group below as Boolean, and the
                // next group as Integer. The UI and the save path expect exactly those types.
                userBean.set(element, AddUserClientUtil.getLongValue(templateDetails.get(element).toString()));
            } else if (element.equalsIgnoreCase("REQUIRE_AUTH") || element.equalsIgnoreCase("DELIVER_AND_REDIRECT") || element.equalsIgnoreCase("USE_DEFAULT_STORAGE") || element.equalsIgnoreCase("HIDDEN_TO_ADDRESSLISTS") || element.equalsIgnoreCase("ME_HIDDEN_TO_ADDRESSLISTS") || element.equalsIgnoreCase("ME_REQUIRE_AUTH")) {
                // getBooleanValue receives the value's text form. A stored Boolean true and the
                // string "true" therefore reach it as the same input.
                userBean.set(element, AddUserClientUtil.getBooleanValue(templateDetails.get(element).toString()));
            } else if (element.equalsIgnoreCase("ACCOUNT_STATUS") || element.equalsIgnoreCase("USER_FLAGS") || element.equalsIgnoreCase("COUNTRY_CODE")) {
                // The column name is passed along with the value, the same call form that
                // modifySingleValuedAttributes uses for these three columns.
                userBean.set(element, AddUserClientUtil.getIntegerValue(element, templateDetails.get(element).toString()));
            } else if (element.equalsIgnoreCase("MS_EXCH_EXCLUDE_POLICIES")) {
                // Only this exact value, compared without regard to case, clears an
                // include-policies flag. The raw exclude value itself is not copied into the bean
                // in this overload, because this branch sets nothing else.
                if (templateDetails.get(element) != null && ((String) templateDetails.get(element)).equalsIgnoreCase("{26491CFC-9E50-4857-861B-0CB8DF22B5D7}")) {
                    if (mailEnabled.equalsIgnoreCase("MailBox")) {
                        userBean.set("INCLUDE_POLICIES", Boolean.valueOf(false));
                    } else if (mailEnabled.equalsIgnoreCase("mail")) {
                        userBean.set("ME_INCLUDE_POLICIES", Boolean.valueOf(false));
                    }
                }
            } else if (element.equalsIgnoreCase("TEMPLATE_NAME") || element.equalsIgnoreCase("TEMPLATE_DESCRIPTION") || element.equalsIgnoreCase("TEMPLATE_DOMAIN_NAME") || element.equalsIgnoreCase("ITERATE_NAMES") || element.equalsIgnoreCase("ITERATE_BEGIN_INDEX") || element.equalsIgnoreCase("CUSTOM_SCRIPT") || element.startsWith("LCS")) {

            } else {
                // Every key not matched above is copied under its own name with its stored type.
                // Null values are skipped, so a bean value set earlier is not overwritten with
                // null. The metadata branch above drops keys starting with upper-case "LCS" only,
                // because startsWith is case-sensitive.
                Object value = templateDetails.get(element);
                if (value != null) {
                    userBean.set(element, templateDetails.get(element));
                }
            }
        }

        // These setters run after all template keys are in the bean, so any bean value they read
        // already comes from the template. setCustomAttributeValues then rebuilds the custom
        // attribute arrays from the template alone.
        AddUserClientUtil.initComboValues(request, userBean);
        AddUserClientUtil.setAccountProperties(userBean, domainName);
        AddUserClientUtil.setTSProperties(userBean);
        AddUserClientUtil.setExchangeAttributes(userBean, domainName);
        setCustomAttributeValues(userBean, templateId);

        // The primary group must also appear in MEMBER_OF. With no RID on the template, 513
        // becomes both the group and PRIMARY_GROUP_ID.
        String defaultNamingContext = DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
        String primaryGroupRID = (String) userBean.get("PRIMARY_GROUP_ID");
        Properties PRIMARY_GROUP = new Properties();
        // This block requires MEMBER_OF to be on the bean, either from the template's MEMBER_OF
        // key above or from earlier initialisation of the same bean.
        ArrayList<Properties> MEMBER_OF = (ArrayList<Properties>) userBean.get("MEMBER_OF");
        if ((primaryGroupRID != null) && (!primaryGroupRID.equals(""))) {
            // The clone of the resolved group is compared by content, so a primary group that the
            // template already listed among its members is not added a second time.
            PRIMARY_GROUP = UserMgmtUtil.getPropertiesfromRID(primaryGroupRID, groupList, defaultNamingContext);
            Properties groupProps = (Properties) PRIMARY_GROUP.clone();
            if (!MEMBER_OF.contains(groupProps)) {
                MEMBER_OF.add(groupProps);
            }
        } else {
            Properties groupProps = UserMgmtUtil.getPropertiesfromRID("513", groupList, defaultNamingContext);
            MEMBER_OF.add(groupProps);
            PRIMARY_GROUP = (Properties) groupProps.clone();
            // Writing "513" back keeps PRIMARY_GROUP_ID in step with the group just chosen, so a
            // later reader of the bean sees the RID that matches PRIMARY_GROUP.
            userBean.set("PRIMARY_GROUP_ID", "513");
        }
        userBean.set("MEMBER_OF", MEMBER_OF);
        userBean.set("PRIMARY_GROUP", PRIMARY_GROUP);

        // Only a non-null HOME_DIRECTORY changes the home-folder keys. Without one, homeFolder and
        // both directory keys keep the values the bean already had.
        String homeDirectory = (String) userBean.get("HOME_DIRECTORY");
        if (homeDirectory != null) {
            // A path that starts with a backslash is a network share, shown as "connect". Anything
            // else is a local path with the default drive.
            if (homeDirectory.startsWith("\\")) {
                // For example, "\\server\share" is shown as a network folder, while "C:\home" is a
                // local path whose drive is replaced by the default entry of homeDriveList.
                userBean.set("homeFolder", "connect");
                userBean.set("networkHomeDirectory", homeDirectory);
                userBean.set("localHomeDirectory", "");
            } else {
                userBean.set("homeFolder", "local");
                userBean.set("HOME_DRIVE", UserMgmtUtil.homeDriveList.get(UserMgmtUtil.homeDriveList.size() - 1));
                userBean.set("networkHomeDirectory", "");
                userBean.set("localHomeDirectory", homeDirectory);
            }
        }
        // UPN_SUFFIX may already hold a value copied from the template through the default branch
        // of the loop above.
        String upnSuffix = (String) userBean.get("UPN_SUFFIX");
        if ((upnSuffix == null) || (upnSuffix.equals(""))) {
            upnSuffix = DomainHandler.getDomainDNSName(domainName);
            // The third argument false is passed only here. The suffix is filled only when the
            // template left it blank.
            userBean.set("UPN_SUFFIX", upnSuffix, false);
        }

    }

    /**
     * Switches a user being created from one template to another. Values the user changed by hand
     * are kept, and values that came from the old template are replaced. getBeanProperty receives
     * both templates' details for that comparison.
     */
    public static void initAttributes(HttpServletRequest request, UserBean userBean, Long previousTemplateID, Long templateId, String domainName, ArrayList groupList, Long loginId, ArrayList customAttribList) {
        // The whole switch runs in one try block. An exception at any step leaves the bean with
        // the values set so far, which can mix values from the old and the new template.
        try {
            Locale locale = request.getLocale();
            // The bundle for the request's locale provides the localised "select country"
            // placeholder used for the COUNTRY field further down.
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            // toBeSetTemplateDetails is the template being applied and presentTemplateDetails the
            // one being left. Almost every getBeanProperty call below receives both, in that
            // order.
            Hashtable toBeSetTemplateDetails = UserTemplateHandler.getTemplateDetails(templateId);
            Hashtable presentTemplateDetails = UserTemplateHandler.getTemplateDetails(previousTemplateID);
            // This mailEnabled is a "yes"/"no" flag for whether Exchange can be used. It is not
            // the bean's mail mode, and the server and store lookups below recompute it.
            String mailEnabled = "yes";
            ArrayList mailServersList = new ArrayList();
            ArrayList mailBoxStoresList = new ArrayList();

            ArrayList mailServers = new ArrayList();
            ArrayList mailServerDNs = new ArrayList();
            ArrayList mailBoxStores = new ArrayList();
            ArrayList mailBoxStoreDNs = new ArrayList();

            // The server result has the shape [display names, DNs], and the store lookup further
            // down returns the same two-list shape.
            mailServersList = ExchangeHandler.getExchangeServers(domainName);
            
            //UserCreationLCS
            Boolean lcsEnabled =(Boolean)toBeSetTemplateDetails.get("LCS_ENABLED");
            // A template with no LCS_ENABLED entry is treated as not LCS enabled, and the rest of
            // the initialisation still runs.
            if(Boolean.TRUE.equals(lcsEnabled)){
            	// LCS values are copied only for a template flagged LCS enabled. Otherwise the
            	// bean keeps whatever LCS values it held before the switch.
            	userBean.set("LCS_ENABLED", lcsEnabled);
            	// The boolean LCS attributes, the server value and the integer LCS attributes are
            	// each cast to their own type. A name in the list that matches none of these tests
            	// is skipped.
            	for(String attribName:UserTemplateUtil.userTemplateLCSAttributes )
            	{
            		 if((attribName.equalsIgnoreCase("LCS_FEDERATION_ENABLED")) || attribName.equalsIgnoreCase("LCS_INTERNET_ACCESS"))
            			 userBean.set(attribName,(Boolean)toBeSetTemplateDetails.get(attribName));
            		 else if(attribName.equalsIgnoreCase("LCS_SERVER"))
            			 userBean.set(attribName,toBeSetTemplateDetails.get(attribName));
            		 else if(attribName.equalsIgnoreCase("LCS_OPTION_FLAG")|| attribName.equalsIgnoreCase("LCS_ARCHIVE"))
            			 userBean.set(attribName,(Integer)toBeSetTemplateDetails.get(attribName));
            	}
            	for(String attribName:UserTemplateUtil.userTemplateLCSAttributesFormat )
            	{
            		// The value is read once for each format attribute, and the three named
            		// formats are then tested separately against it.
            		String attribValue = (String)toBeSetTemplateDetails.get(attribName);
                	if(attribName.equalsIgnoreCase("LCS_SIP_URI_FORMAT")){
                		// Both branches store the same template value, so the format string
                		// reaches the bean whether or not it is only the bare scheme prefix.
                		if(!attribValue.equalsIgnoreCase("sip:")){
                			userBean.set("LCS_SIP_URI", attribValue);
                			}
                		else{
                			userBean.set("LCS_SIP_URI",(String) toBeSetTemplateDetails.get(attribName));
                		}
                	}
            		if(attribName.equalsIgnoreCase("LCS_DEVICE_LINE_URI_FORMAT")){
                		// The device line URI treats both "sip:" and "tel:" as bare prefixes,
                		// while the other two formats test only "sip:".
                		if(!attribValue.equalsIgnoreCase("sip:") && !attribValue.equalsIgnoreCase("tel:")){
                			userBean.set("LCS_DEVICE_LINE_URI", attribValue);
                			}
                		else{
                			userBean.set("LCS_DEVICE_LINE_URI",(String) toBeSetTemplateDetails.get(attribName));
                		}
                	}
                	if(attribName.equalsIgnoreCase("LCS_DEVICE_LINE_SERVER_FORMAT")){                		
                		if(!attribValue.equalsIgnoreCase("sip:")){
                			userBean.set("LCS_DEVICE_LINE_SERVER", attribValue);
                			}
                		else{
                			userBean.set("LCS_DEVICE_LINE_SERVER",(String) toBeSetTemplateDetails.get(attribName));
                		}
                	}            		
            	}
            	
            	
            }
            
            
            boolean isNetworkHomeDirectory = false;
            boolean isNetworkTSHomeDirectory = false;
            // Network versus local is decided only by the new template's directories. A directory
            // the user typed into the bean is not consulted here.
            String homeDirectory = (String) toBeSetTemplateDetails.get("HOME_DIRECTORY");
            if ((homeDirectory != null) && (homeDirectory.startsWith("\\"))) {
                isNetworkHomeDirectory = true;
            }

            String tsHomeDirectory = (String) toBeSetTemplateDetails.get("TS_HOME_DIRECTORY");
            if ((tsHomeDirectory != null) && (tsHomeDirectory.startsWith("\\"))) {
                isNetworkTSHomeDirectory = true;
            }

            // Index 0 of the server result holds display names and index 1 holds distinguished
            // names. The two lists are read as a parallel pair.
            if ((mailServersList != null) && !(mailServersList.isEmpty())) {
                mailServers = (ArrayList) mailServersList.get(0);
                mailServerDNs = (ArrayList) mailServersList.get(1);
                mailEnabled = "yes";
            }

            // The mailbox stores are loaded for the bean's current server. When the server is
            // unset, empty or the "0" placeholder, the first known server is used instead.
            if (mailServerDNs != null && !mailServerDNs.isEmpty()) {
                // MAIL_SERVER comes from the bean, so a server the user already picked is used for
                // the store lookup before any fallback applies.
                String MAIL_SERVER = (String) userBean.get("MAIL_SERVER");
                if ((MAIL_SERVER == null) || (MAIL_SERVER.equals("0")) || (MAIL_SERVER.equals(""))) {
                    MAIL_SERVER = (String) mailServerDNs.get(0);
                }

                mailBoxStoresList = ExchangeHandler.getMailBoxStores(domainName, MAIL_SERVER);
            } else {
                // With no server DN available, placeholder lists with DN "0" are built and mail is
                // marked as unavailable, whatever the store lookup would have found.
                mailServers = new ArrayList();
                mailServers.add("No Mail Servers Available");
                mailServerDNs = new ArrayList();
                mailServerDNs.add("0");
                mailEnabled = "no";
            }

            if ((mailBoxStoresList != null) && !(mailBoxStoresList.isEmpty())) {
                mailBoxStores = (ArrayList) mailBoxStoresList.get(0);
                mailBoxStoreDNs = (ArrayList) mailBoxStoresList.get(1);
                mailEnabled = "yes";
            }

            // An empty store list also disables mail. Any "yes" set above is overridden, so both a
            // server and a store are needed for a mail-enabled user.
            if (mailBoxStores == null | mailBoxStores.isEmpty()) {
                mailBoxStores = new ArrayList();
                mailBoxStores.add("No Mail Box Stores");
                mailBoxStoreDNs = new ArrayList();
                mailBoxStoreDNs.add("0");
                mailEnabled = "no";
            }

            String presentLogonName = (String) userBean.get("LOGON_NAME");
            // Only the part before the last "@" is compared against formatted names, because the
            // formats build the prefix and the suffix is stored separately as UPN_SUFFIX.
            if(presentLogonName.indexOf("@")!=-1){
                // lastIndexOf keeps any earlier "@" in the prefix. For example, "a@b@c" becomes
                // "a@b".
                presentLogonName = presentLogonName.substring(0,presentLogonName.lastIndexOf("@"));
            }
            Long presentLogonNameFormatValue = (Long) presentTemplateDetails.get("LOGON_NAME_FORMAT");
            // Both formats are evaluated with the same current prefix and the same bean values.
            // Any difference between their results comes only from the formats themselves.
            String presentFormatLogonName = FormatClientUtil.getFormattedName(presentLogonNameFormatValue, userBean, domainName, presentLogonName, customAttribList);
            Long logonNameFormatValue = (Long) toBeSetTemplateDetails.get("LOGON_NAME_FORMAT");
            String formatLogonName =FormatClientUtil.getFormattedName(logonNameFormatValue, userBean, domainName, presentLogonName, customAttribList);
            String logonName = "";
            // The logon name a user typed by hand is kept when it differs from what the previous
            // template's format would produce. An empty or format-generated name is replaced by
            // the new template's format. For example, with an old format giving "jsmith", a typed
            // "john.s" survives the template switch, but "jsmith" becomes the new format's result.
            if(!(presentFormatLogonName.equalsIgnoreCase(presentLogonName)) && !(presentLogonName.equalsIgnoreCase(""))){
                logonName = presentLogonName;
            }
            else{
                logonName = formatLogonName;
            }
            userBean.set("LOGON_NAME",logonName);

            // Every naming column except the logon format goes through setNamingAttribute, which
            // receives both templates and the original logon prefix. LOGON_NAME itself was already
            // decided above.
            for (String string : UserTemplateUtil.namingTableColumns) {
                if (!string.equalsIgnoreCase("LOGON_NAME_FORMAT")) {
                    AddUserClientUtil.setNamingAttribute(string, userBean, presentLogonName, domainName, presentTemplateDetails, toBeSetTemplateDetails, customAttribList);
                }
            }
            // getBeanProperty takes an attribute, a default, the bean and both templates, and
            // returns text. That text is stored directly for these plain text fields.
            userBean.set("DESCRIPTION", AddUserClientUtil.getBeanProperty("DESCRIPTION", "", userBean, presentTemplateDetails, toBeSetTemplateDetails));
            userBean.set("EMPLOYEE_ID", AddUserClientUtil.getBeanProperty("EMPLOYEE_ID", "", userBean, presentTemplateDetails, toBeSetTemplateDetails));

            // PASSWORD_LAST_SET defaults to "0" and is stored as Long. The other security fields
            // stay strings.
            for (String string : UserMgmtUtil.securityPropCheckEmpty) {
                String defaultValue = "";
                if (string.equalsIgnoreCase("PASSWORD_LAST_SET")) {
                    defaultValue = "0";
                }
                String attribValue = AddUserClientUtil.getBeanProperty(string, defaultValue, userBean, presentTemplateDetails, toBeSetTemplateDetails);
                if (string.equalsIgnoreCase("PASSWORD_LAST_SET")) {
                    userBean.set(string, AddUserClientUtil.getLongValue(attribValue));
                } else {
                    userBean.set(string, attribValue);
                }
            }

            // Contact fields are all plain strings with an empty default, so each one is stored
            // exactly as getBeanProperty returns it.
            for (String string : UserMgmtUtil.userContactProp) {         
                    userBean.set(string, AddUserClientUtil.getBeanProperty(string, "", userBean, presentTemplateDetails, toBeSetTemplateDetails));
            }

            for (String string : UserTemplateUtil.userTemplateCountryProp) {
                if (string.equals("COUNTRY_CODE")) {
                    // An empty country code becomes 0, not the "-1" default, and "**" and the
                    // localized "select country" text are the placeholders for the other country
                    // fields.
                    String attribValue = AddUserClientUtil.getBeanProperty(string, "-1", userBean, presentTemplateDetails, toBeSetTemplateDetails);
                    Integer value = 0;
                    if (!attribValue.equals("")) {
                    value = AddUserClientUtil.getIntegerValue(string, attribValue);
                    }
                    userBean.set(string, value);
                } else if (string.equals("COUNRTY_TWO_DIGIT_CODE")) {
                    String attribValue = AddUserClientUtil.getBeanProperty(string, "**", userBean, presentTemplateDetails, toBeSetTemplateDetails);
                    if ((attribValue != null) && (attribValue.equals(""))) {
                        attribValue = "**";
                    }
                    userBean.set(string, attribValue);
                } else if (string.equals("COUNTRY")) {
                    String attribValue = AddUserClientUtil.getBeanProperty(string, rb.getString("admp.mgmt.user_mgmt.cre_single_user.attribvalue_select_country"), userBean, presentTemplateDetails, toBeSetTemplateDetails);
                    if ((attribValue != null) && (attribValue.equals(""))) {
                        attribValue = rb.getString("admp.mgmt.user_mgmt.cre_single_user.attribvalue_select_country");
                    }
                    userBean.set(string, attribValue);
                }
            }


            // Terminal-services fields that need no special default are stored as plain strings
            // with an empty default.
            for (String string : UserMgmtUtil.terminalPropCheckEmpty) {
                userBean.set(string, AddUserClientUtil.getBeanProperty(string, "", userBean, presentTemplateDetails, toBeSetTemplateDetails));
            }

            // The default arrays run in parallel with the attribute arrays, index by index, so
            // both must keep the same length and order.
            for (int i = 0; i < UserMgmtUtil.securityPropCheckDefault.length; i++) {
                String string = UserMgmtUtil.securityPropCheckDefault[i];
                // Defaults are held as objects and turned into text with toString before
                // getBeanProperty compares them with the bean and template values.
                String defaultValue = UserMgmtUtil.securityPropDefaultValues[i].toString();
                String attribValue;
                if (!string.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE")) {
                    attribValue = AddUserClientUtil.getBeanProperty(string, defaultValue, userBean, presentTemplateDetails, toBeSetTemplateDetails);
                } else {
                    // For an "endOf" expiry the bean's date is turned into days from today before
                    // the comparison. Any other status clears the value so the template default
                    // applies.
                    String accountExpiresStatus = (String) userBean.get("accountExpiresStatus");
                    if (accountExpiresStatus.equals("endOf")) {
                        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                        // accountExpiresDate must be in yyyy/MM/dd form. A parse failure throws
                        // ParseException and ends the whole switch through the outer catch.
                        Date accountExpiresValue = dateFormat.parse((String) userBean.get("accountExpiresDate"));
                        Date currentDate = new Date();
                        // The day count is truncated by integer division before the increment, so
                        // any part of a day still left counts as one more day. For example, an
                        // expiry 36 hours ahead gives 1 whole day, stored as 2.
                        Long days = (accountExpiresValue.getTime() - currentDate.getTime()) / (1000 * 60 * 60 * 24);
                        userBean.set(string, ++days);
                        // presentTemplateDetails must hold ACCOUNT_EXPIRY_DATE. Its text form is
                        // parsed as a Long whether the template stored it as text or as a number.
                        Long presentExpiryDate = Long.valueOf(presentTemplateDetails.get("ACCOUNT_EXPIRY_DATE").toString());
                        // Values up to 36500 (roughly a hundred years of days) are taken as
                        // already being a day count, so they are left unchanged. Larger values are
                        // converted from a file-time stamp into days from now, so the previous
                        // template's expiry compares in the same unit as the bean's value.
                        if (presentExpiryDate != null && presentExpiryDate > 36500) {
                            // The converted stamp is subtracted from the current epoch
                            // milliseconds, so both operands of the difference are in the same
                            // unit.
                            Long presentMillis = DateTimeUtil.getSystemTimeFromFileTime(presentExpiryDate);
                            Calendar calendar = Calendar.getInstance();
                            Long millisecound = calendar.getTimeInMillis();
                            Long diff = presentMillis - millisecound;
                            // Division truncates toward zero. An expiry already 12 hours in the
                            // past gives 0 whole days, stored as 1 after the increment.
                            days = diff / (1000 * 60 * 60 * 24);
                            days++;
                            // This write changes the previous template's cached details, so the
                            // getBeanProperty call below compares the bean's day count with a day
                            // count rather than a raw timestamp.
                            presentTemplateDetails.put("ACCOUNT_EXPIRY_DATE", days.toString());
                        }
                    } else {
                        // Clearing the value first means getBeanProperty finds no bean expiry to
                        // keep, so the template's own value or the default wins.
                        userBean.set(string, null);
                    }
                    attribValue = AddUserClientUtil.getBeanProperty(string, defaultValue, userBean, presentTemplateDetails, toBeSetTemplateDetails);
                }
                if (string.equalsIgnoreCase("PRIMARY_GROUP_ID")) {
                    // An empty primary group RID falls back to the configured default value.
                    if (attribValue.equals("")) {
                        attribValue = defaultValue;
                    }
                    userBean.set(string, attribValue);
                } else if (string.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE")) {
                    // ACCOUNT_EXPIRY_DATE is stored as a Long, and USER_FLAGS and ACCOUNT_STATUS
                    // as Integer. These match the types the single-template overload gives the
                    // same attributes.
                    userBean.set(string, AddUserClientUtil.getLongValue(attribValue));
                } else if (string.equalsIgnoreCase("USER_FLAGS") || string.equalsIgnoreCase("ACCOUNT_STATUS")) {
                    userBean.set(string, AddUserClientUtil.getIntegerValue(string, attribValue));
                } else {
                    userBean.set(string, attribValue);
                }
            }

            // The terminal default arrays are parallel in the same way. The three session timeouts
            // become Long values and the rest stay strings.
            for (int i = 0; i < UserMgmtUtil.terminalPropCheckDefault.length; i++) {
                String string = UserMgmtUtil.terminalPropCheckDefault[i];
                String defaultValue = UserMgmtUtil.terminalPropDefaultValues[i].toString();
                String attribValue = AddUserClientUtil.getBeanProperty(string, defaultValue, userBean, presentTemplateDetails, toBeSetTemplateDetails);
                if (string.equalsIgnoreCase("TS_END_DISCONNECTION") || string.equalsIgnoreCase("TS_ACTIVE_SESSION") || string.equalsIgnoreCase("TS_IDLE_SESSION")) {
                    userBean.set(string, AddUserClientUtil.getLongValue(attribValue));
                } else {
                    userBean.set(string, attribValue);
                }

            }

            String presentEmailName = "";
            String mailFormat = "EMAIL_ADDRESS_FORMAT";
            // EMAIL_ADDRESS is read only when present, so for a new user presentEmailName stays
            // empty and the format builds the address from scratch.
            if (userBean.get("EMAIL_ADDRESS") != null) {
                presentEmailName = (String) userBean.get("EMAIL_ADDRESS");
            }

            if (presentEmailName != null) {
                if (presentEmailName.indexOf("@") != -1) {
                    presentEmailName = presentEmailName.substring(0, presentEmailName.lastIndexOf("@"));
                }
            }
            String mailName = "";
            Long mailFormatValue = (Long) toBeSetTemplateDetails.get("EMAIL_ADDRESS_FORMAT");
            // A format of -1 means the template builds no address, so EMAIL_ADDRESS is set to an
            // empty string.
            if (!mailFormatValue.equals(Long.valueOf(-1))) {
                // getNamingAttribute receives the format key and the current address prefix, and
                // returns only the local part. The domain is appended below.
                mailName = AddUserClientUtil.getNamingAttribute(mailFormat, "EMAIL_ADDRESS", presentEmailName, userBean, presentLogonName, domainName, presentTemplateDetails, toBeSetTemplateDetails, customAttribList);
                // The new template's mail domain comes first. An empty one falls back to the
                // domain's DNS name, so a local part "jsmith" becomes "jsmith@" followed by that
                // name.
                String mailServerDomainName = (String) toBeSetTemplateDetails.get("MAIL_SERVER_DOMAIN_NAME");
                if ((mailServerDomainName == null) || (mailServerDomainName.equals(""))) {
                    mailServerDomainName = DomainHandler.getDomainDNSName(domainName);
                }
                mailName = mailName + "@" + mailServerDomainName;
            }
            userBean.set("EMAIL_ADDRESS", mailName);

            // Unlike the single-template overload, the UPN suffix here always follows the new
            // template or the domain's DNS name, replacing whatever suffix the bean held.
            String upnSuffix = (String) toBeSetTemplateDetails.get("UPN_SUFFIX");
            if ((upnSuffix == null) || (upnSuffix.equals(""))) {
                upnSuffix = DomainHandler.getDomainDNSName(domainName);
            }
            userBean.set("UPN_SUFFIX", upnSuffix);

            // templateMailEnabled is the mode the new template asks for. It is combined with the
            // availability flag computed above.
            String templateMailEnabled = (String) toBeSetTemplateDetails.get("mailEnabled");
            // Mailbox or mail-user settings apply only when the template asks for them and a
            // server and a store both exist. In every other case all Exchange fields are reset to
            // blanks and defaults.
            if ((templateMailEnabled != null) && templateMailEnabled.equalsIgnoreCase("MailBox") && mailEnabled.equalsIgnoreCase("yes")) {
                // The stored value is "mailBox". Later tests read it back with equalsIgnoreCase,
                // so the casing does not matter to them.
                userBean.set("mailEnabled", "mailBox");
                for (String string : UserMgmtUtil.exchangePropCheckEmpty) {
                    // The alias and simple display name are built from the template formats, not
                    // copied. EMAIL_ADDRESS is skipped because it was already computed above.
                    if (!string.equals("MAIL_ALIAS") && !string.equals("SIMPLE_DISPLAY_NAME")) {
                        if (!string.equals("EMAIL_ADDRESS")) {
                            String defaultValue = "";
                            userBean.set(string, AddUserClientUtil.getBeanProperty(string, defaultValue, userBean, presentTemplateDetails, toBeSetTemplateDetails));
                        }
                    } else {
                        AddUserClientUtil.setNamingAttribute(string + "_FORMAT", userBean, presentLogonName, domainName, presentTemplateDetails, toBeSetTemplateDetails, customAttribList);
                    }
                }

                // Mailbox defaults come from parallel arrays. Four flags become Boolean,
                // KEEP_DELETED_ITEMS becomes a Long, and the other attributes stay strings.
                for (int i = 0; i < UserMgmtUtil.exchangePropCheckDefault.length; i++) {
                    String attribute = UserMgmtUtil.exchangePropCheckDefault[i];
                    String defaultValue = UserMgmtUtil.exchangePropDefaultValues[i].toString();
                    String attribValue = AddUserClientUtil.getBeanProperty(attribute, defaultValue, userBean, presentTemplateDetails, toBeSetTemplateDetails);
                    if (attribute.equalsIgnoreCase("REQUIRE_AUTH") || attribute.equalsIgnoreCase("DELIVER_AND_REDIRECT") || attribute.equalsIgnoreCase("USE_DEFAULT_STORAGE") || attribute.equalsIgnoreCase("HIDDEN_TO_ADDRESSLISTS")) {
                        userBean.set(attribute, AddUserClientUtil.getBooleanValue(attribValue));
                    } else if (attribute.equalsIgnoreCase("KEEP_DELETED_ITEMS")) {
                        userBean.set(attribute, AddUserClientUtil.getLongValue(attribValue));
                    } else {
                        userBean.set(attribute, attribValue);
                    }
                }
                // Attributes without a default entry fall back to "true" before the Boolean
                // conversion, so a value missing from the bean and from both templates ends up
                // true.
                for (String string : UserMgmtUtil.exchangePropNoCheck) {
                    String attribValue = AddUserClientUtil.getBeanProperty(string, "true", userBean, presentTemplateDetails, toBeSetTemplateDetails);
                    userBean.set(string, AddUserClientUtil.getBooleanValue(attribValue));
                }

                if (mailEnabled.equalsIgnoreCase("yes")) {
                    for (String string : UserMgmtUtil.exchangeServerAttributes) {
                        // A server attribute is copied only when the new template gives a
                        // non-empty value. Otherwise the bean keeps the server values it already
                        // had.
                        String  toBeSetAttribute = (String) toBeSetTemplateDetails.get(string);
                        if (toBeSetAttribute != null && !toBeSetAttribute.equals("")) {
                            userBean.set(string, toBeSetAttribute);
                        }
                    }
                }

                // A mailbox user carries no mail-user settings, so those fields are reset to their
                // defaults.
                userBean.set("ME_IN_MESSAGE_SIZE", "");

                // Mail-user flags are reset to their raw default objects without any comparison,
                // unlike the mailbox defaults just above.
                for (int i = 0; i < UserMgmtUtil.mailEnablePropCheckDefault.length; i++) {
                    String string = UserMgmtUtil.mailEnablePropCheckDefault[i];
                    Object defaultValue = UserMgmtUtil.mailEnablePropDefaultValues[i];
                    userBean.set(string, defaultValue);
                }
            } else if ((templateMailEnabled != null) && templateMailEnabled.equalsIgnoreCase("Mail") && mailEnabled.equalsIgnoreCase("yes")) {
                userBean.set("mailEnabled", "mail");

                // The mail-user branch mirrors the mailbox one with the ME_ fields. TARGET_ADDRESS
                // is also built from its format rather than copied.
                for (String string : UserMgmtUtil.mailEnablePropCheckEmpty) {
                    if (!string.equals("ME_MAIL_ALIAS") && !string.equals("ME_SIMPLE_DISPLAY_NAME") && !string.equals("TARGET_ADDRESS")) {
                        if (!string.equals("EMAIL_ADDRESS")) {
                            String defaultValue = "";
                            userBean.set(string, AddUserClientUtil.getBeanProperty(string, defaultValue, userBean, presentTemplateDetails, toBeSetTemplateDetails));
                        }
                    } else {
                        AddUserClientUtil.setNamingAttribute(string + "_FORMAT", userBean, presentLogonName, domainName, presentTemplateDetails, toBeSetTemplateDetails, customAttribList);
                    }
                }

                // Each mail-user default attribute is compared through getBeanProperty and then
                // stored as a Boolean.
                for (int i = 0; i < UserMgmtUtil.mailEnablePropCheckDefault.length; i++) {
                    String string = UserMgmtUtil.mailEnablePropCheckDefault[i];
                    String defaultValue = UserMgmtUtil.mailEnablePropDefaultValues[i].toString();
                    String attribValue = AddUserClientUtil.getBeanProperty(string, defaultValue, userBean, presentTemplateDetails, toBeSetTemplateDetails);
                    userBean.set(string, AddUserClientUtil.getBooleanValue(attribValue));
                }

                if (mailEnabled.equalsIgnoreCase("yes")) {
                    String toBeSetAttribute = (String) toBeSetTemplateDetails.get("MS_EXCH_ADMIN_GROUP");
                    if (toBeSetAttribute != null && !toBeSetAttribute.equals("")) {
                        userBean.set("MS_EXCH_ADMIN_GROUP", toBeSetAttribute);
                    }
                }

                // A mail user carries no mailbox settings, so the mailbox fields are cleared.
                // Formatted names and the exclude-policies value are left alone.
                for (String string : UserMgmtUtil.exchangePropCheckEmpty) {
                    if (!string.equals("MAIL_ALIAS") && !string.equals("SIMPLE_DISPLAY_NAME") && !string.equals("EMAIL_ADDRESS") && !string.equalsIgnoreCase("MS_EXCH_EXCLUDE_POLICIES")) {
                        userBean.set(string, "");
                    }
                }

                // Mailbox defaults are reset to their raw default objects, and USE_DEFAULT_STORAGE
                // is then forced to true after them.
                for (int i = 0; i < UserMgmtUtil.exchangePropCheckDefault.length; i++) {
                    String attribute = UserMgmtUtil.exchangePropCheckDefault[i];
                    Object defaultValue = UserMgmtUtil.exchangePropDefaultValues[i];
                    userBean.set(attribute, defaultValue);
                }

                userBean.set("USE_DEFAULT_STORAGE", Boolean.valueOf(true));
            } else {
                // Without mail, both the mailbox and the mail-user fields are reset, using the
                // same resets that each mail branch applies to the other mode.
                userBean.set("mailEnabled", "no");
                for (String string : UserMgmtUtil.exchangePropCheckEmpty) {
                    if (!string.equals("MAIL_ALIAS") && !string.equals("SIMPLE_DISPLAY_NAME") && !string.equals("EMAIL_ADDRESS") && !string.equalsIgnoreCase("MS_EXCH_EXCLUDE_POLICIES")) {
                        userBean.set(string, "");
                    }
                }

                for (int i = 0; i < UserMgmtUtil.exchangePropCheckDefault.length; i++) {
                    String attribute = UserMgmtUtil.exchangePropCheckDefault[i];
                    Object defaultValue = UserMgmtUtil.exchangePropDefaultValues[i];
                    userBean.set(attribute, defaultValue);
                }

                userBean.set("USE_DEFAULT_STORAGE", Boolean.valueOf(true));
                userBean.set("ME_IN_MESSAGE_SIZE", "");

                for (int i = 0; i < UserMgmtUtil.mailEnablePropCheckDefault.length; i++) {
                    String attribute = UserMgmtUtil.mailEnablePropCheckDefault[i];
                    Object defaultValue = UserMgmtUtil.mailEnablePropDefaultValues[i];
                    userBean.set(attribute, defaultValue);
                }
            }

            String password = "";
            String toBeSetPwdAttribute = (String) toBeSetTemplateDetails.get("PASSWORD_TYPE");
            String passwordType = "sameasusername";

            // A bean without PASSWORD_TYPE is treated as "sameasusername" when it is compared with
            // the previous template's type.
            String presentPwdAttribute = (String) userBean.get("PASSWORD_TYPE");

            if (presentPwdAttribute == null) {
                presentPwdAttribute = "sameasusername";
            }

            String presentTemplatePwdAttribute = (String) presentTemplateDetails.get("PASSWORD_TYPE");

            // The password type follows the new template only when the user had not changed it
            // away from the previous template's type. Otherwise the user's own choice is kept.
            if (presentPwdAttribute.equals(presentTemplatePwdAttribute)) {
                // For example, a bean still at the previous template's "generatePassword" adopts
                // the new template's type. A bean switched by hand to "ownpassword" keeps
                // "ownpassword".
                passwordType = toBeSetPwdAttribute;
            } else {
                passwordType = presentPwdAttribute;
            }

            userBean.set("PASSWORD_TYPE", passwordType);
            // Only "ownpassword" carries a password forward. Any other type leaves password empty,
            // so PASSWORD is cleared on the bean.
            String presentPwd = (String) userBean.get("PASSWORD");
            if (passwordType.equalsIgnoreCase("ownpassword")) {
                if ((presentPwd != null) && !(presentPwd.equals(""))) {
                    if (presentPwdAttribute != null) {
                        // A password that was filled in by the previous template's rule is
                        // replaced by the new template's password. A password the user typed is
                        // kept.
                        if (presentPwdAttribute.equals(presentTemplatePwdAttribute) && toBeSetTemplateDetails.get("PASSWORD") != null) {
                            // With the type unchanged, a password filled in by "generatePassword"
                            // is always replaced. Under "sameasusername" the password is first
                            // compared with SAM_ACCOUNT_NAME.
                            if (presentPwdAttribute.equalsIgnoreCase("generatePassword")) {
                                password = (String) toBeSetTemplateDetails.get("PASSWORD");
                            } else if (presentPwdAttribute.equalsIgnoreCase("sameasusername")) {
                                String userName = (String) userBean.get("SAM_ACCOUNT_NAME");
                                if (userName == null) {
                                    userName = (String) userBean.get("SAM_ACCOUNT_NAME");
                                }
                                // Under "sameasusername", a password equal to the account name
                                // counts as template-generated and is replaced. Anything else
                                // counts as typed by the user and is kept.
                                if (userName.equalsIgnoreCase(presentPwd)) {
                                    password = (String) toBeSetTemplateDetails.get("PASSWORD");
                                } else {
                                    password = presentPwd;
                                }
                            } else {
                                password = (String) toBeSetTemplateDetails.get("PASSWORD");
                            }
                        } else {
                            password = presentPwd;
                        }
                    }
                } else {
                    // An empty or missing password in the bean takes the new template's password.
                    password = (String) toBeSetTemplateDetails.get("PASSWORD");
                }
            }
            userBean.set("PASSWORD", password);

            // The multi-valued attributes below follow the mail mode that was decided above, not
            // the "yes"/"no" availability flag.
            mailEnabled = (String) userBean.get("mailEnabled");

            // Each multi-valued attribute reads the new template's list, which is null when the
            // template lacks that key.
            for (String attribute : UserMgmtUtil.multiValuAttribs) {
                ArrayList list = (ArrayList) toBeSetTemplateDetails.get(attribute);
                if (attribute.equals("PROTOCOL_SETTINGS")) {
                    if (mailEnabled.equalsIgnoreCase("MailBox")) {
                        AddUserClientUtil.setProtocolSettings(list, userBean);
                    }
                } else if (attribute.equals("EMAIL_PROXY_ADDRESSES")) {
                    if (list != null && !list.isEmpty()) {
                        if (mailEnabled.equalsIgnoreCase("mailBox")) {
                            userBean.set("proxyAddress", list);
                            userBean.set("emailProxyAddresses", list.get(0).toString());
                        } else if (mailEnabled.equalsIgnoreCase("mail")) {
                            userBean.set("meProxyAddress", list);
                            userBean.set("meEmailProxyAddresses", list.get(0).toString());
                        }
                    }
                } else if (attribute.equals("MEMBER_OF")) {
                    ArrayList membersList = null;
                    membersList = (ArrayList) userBean.get("MEMBER_OF");
                    if (membersList == null) {
                        membersList = new ArrayList();
                    }
                    ArrayList propList = new ArrayList();
                    // Groups that came from the previous template are stripped while groups the
                    // user added are kept, and duplicates are removed. With one group or none, the
                    // list starts empty and only the new template's groups are added.
                    if (membersList.size() > 1) {
                        // removing previous template groups
                        ArrayList presentTemplateMembers = (ArrayList) presentTemplateDetails.get(attribute);
                        if (presentTemplateMembers == null) {
                            presentTemplateMembers = new ArrayList();
                        }
                        ArrayList toBeRemovedMembers = new ArrayList();
                        for (Object object : presentTemplateMembers) {
                            Properties properties = UserMgmtUtil.getPropertiesfromDN((String) object, groupList);
                            if (properties != null) {
                                toBeRemovedMembers.add(properties);
                            }
                        }

                        // ArrayList.remove deletes the first entry equal by content, so a group
                        // listed twice loses only one copy here. The de-duplication pass below
                        // removes the other.
                        for (Object object : toBeRemovedMembers) {
                            membersList.remove(object);
                        }

                        for (Object object : membersList) {
                            if (!propList.contains(object)) {
                                propList.add(object);
                            }
                        }
                    }

                    String presentTemplatePrimaryGroupRID = (String) presentTemplateDetails.get("PRIMARY_GROUP_ID");
                    // The previous template's primary group is dropped here so that the
                    // primary-group block further down can add the new one without leaving the old
                    // one behind.
                    Properties presentTemplatePrimaryGroup =UserMgmtUtil.getPropertiesfromRID(presentTemplatePrimaryGroupRID, groupList, DomainUtil.getDefaultNamingContext(domainName));
                    if (presentTemplatePrimaryGroup != null) {
                        propList.remove(presentTemplatePrimaryGroup);
                    }

                    // The new template's groups are appended after the kept user groups, and any
                    // group already present is skipped.
                    for (Object object : list) {
                        Properties properties = UserMgmtUtil.getPropertiesfromDN((String) object, groupList);
                        if (properties != null && !propList.contains(properties)) {
                            propList.add(properties);
                        }
                    }
                    // The rebuilt list replaces MEMBER_OF. The primary-group block below then adds
                    // the new primary group to this same list.
                    userBean.set(attribute, propList);
                } else if (attribute.equalsIgnoreCase("REJECT_MESSAGES_FROM") || attribute.equalsIgnoreCase("ACCEPT_MESSAGES_FROM")) {
                    // The recipient lists follow the same mode rules as the single-template
                    // overload, keyed on the mail mode now stored in the bean.
                    if (!list.isEmpty()) {
                        ArrayList mRrecipientsDNList = new ArrayList();
                        ArrayList mRrecipientsDisplayList = new ArrayList();
                        for (Object object : list) {
                            String string = (String) object;
                            mRrecipientsDNList.add(string);
                            mRrecipientsDisplayList.add(UserMgmtUtil.getMOBDisplayNameFromDN(domainName, string));
                        }
                        if (mailEnabled.equalsIgnoreCase("MailBox")) {
                            userBean.set("mRrecipientsDNList", mRrecipientsDNList);
                            userBean.set("mRrecipientsDisplayList", mRrecipientsDisplayList);
                            userBean.set("mRrecipientsSelect", mRrecipientsDNList.get(0));
                            userBean.set("meMRrecipientsDNList", new ArrayList());
                            userBean.set("meMRrecipientsDisplayList", new ArrayList());
                            userBean.set("meMRrecipientsSelect", "");
                            if (attribute.equalsIgnoreCase("REJECT_MESSAGES_FROM")) {
                                userBean.set("msgRestriction", "fromExcept");
                                userBean.set("meMsgRestriction", "all");
                            } else if (attribute.equalsIgnoreCase("ACCEPT_MESSAGES_FROM")) {
                                userBean.set("msgRestriction", "onlyFrom");
                                userBean.set("meMsgRestriction", "all");
                            } else {
                                userBean.set("msgRestriction", "all");
                            }
                        } else if (mailEnabled.equalsIgnoreCase("Mail")) {
                            userBean.set("meMRrecipientsDNList", mRrecipientsDNList);
                            userBean.set("meMRrecipientsDisplayList", mRrecipientsDisplayList);
                            userBean.set("meMRrecipientsSelect", mRrecipientsDNList.get(0));

                            userBean.set("mRrecipientsDNList", new ArrayList());
                            userBean.set("mRrecipientsDisplayList", new ArrayList());
                            userBean.set("mRrecipientsSelect", "");

                            if (attribute.equalsIgnoreCase("REJECT_MESSAGES_FROM")) {
                                userBean.set("meMsgRestriction", "fromExcept");
                                userBean.set("msgRestriction", "all");
                            } else if (attribute.equalsIgnoreCase("ACCEPT_MESSAGES_FROM")) {
                                userBean.set("meMsgRestriction", "onlyFrom");
                                userBean.set("msgRestriction", "all");
                            } else {
                                userBean.set("meMsgRestriction", "all");
                            }
                        }
                    }
                } else if (attribute.equalsIgnoreCase("SEND_ON_BEHALF")) {
                    // Send-on-behalf lists apply in every mail mode, and an empty template list
                    // leaves the bean's own list in place.
                    if (!list.isEmpty()) {
                        ArrayList sobDNList = new ArrayList();
                        ArrayList sobDisplayList = new ArrayList();
                        for (Object object : list) {
                            String string = (String) object;
                            sobDNList.add(string);
                            sobDisplayList.add(UserMgmtUtil.getMOBDisplayNameFromDN(domainName, string));
                        }
                        userBean.set("sobDNList", sobDNList);
                        userBean.set("sobDisplayList", sobDisplayList);
                        userBean.set("sobSelect", sobDNList.get(0));
                    }
                }
            }
            
           

            // PRIMARY_GROUP_ID was settled in the default-comparison loop, so it already reflects
            // either the new template or the user's own value.
            String primaryGroupRID = (String) userBean.get("PRIMARY_GROUP_ID");
            Properties NEW_PRIMARY_GROUP = new Properties();
            String defaultNamingContext = DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
            ArrayList<Properties> NEW_MEMBER_OF = (ArrayList<Properties>) userBean.get("MEMBER_OF");
            if ((primaryGroupRID != null) && (!primaryGroupRID.equals(""))) {
                NEW_PRIMARY_GROUP = UserMgmtUtil.getPropertiesfromRID(primaryGroupRID, groupList, defaultNamingContext);
                // A primary group RID that is not found in the group list falls back to RID 513,
                // so PRIMARY_GROUP is never left unset when that RID resolves.
                if (NEW_PRIMARY_GROUP == null) {
                    NEW_PRIMARY_GROUP = UserMgmtUtil.getPropertiesfromRID("513", groupList, defaultNamingContext);
                }
                // The copy is compared by content before it is added, so a primary group already
                // in the new member list is not duplicated.
                Properties groupProps = (Properties) NEW_PRIMARY_GROUP.clone();
                if (!NEW_MEMBER_OF.contains(groupProps)) {
                    NEW_MEMBER_OF.add(groupProps);
                }
            } else {
                // With no group list the RID lookup below cannot resolve a group, so the list is
                // rebuilt for this login before the fallback RID 513 is resolved.
                if ((groupList == null) || (groupList.isEmpty())) {
                    GroupHandler.init(domainName, DomainUtil.getDefaultNamingContext(domainName), 109);
                    groupList = UserMgmtUtil.getGroupList(loginId, DomainUtil.getDefaultNamingContext(domainName));
                }
                // The 513 lookup here uses the possibly rebuilt group list, unlike the same
                // fallback in the other overloads.
                Properties groupProps = UserMgmtUtil.getPropertiesfromRID("513", groupList, defaultNamingContext);
                NEW_MEMBER_OF.add(groupProps);
                NEW_PRIMARY_GROUP = (Properties) groupProps.clone();
                userBean.set("PRIMARY_GROUP_ID", "513");
            }
            userBean.set("MEMBER_OF", NEW_MEMBER_OF);
            userBean.set("PRIMARY_GROUP", NEW_PRIMARY_GROUP);

            // A local home directory always gets the default drive. A network one keeps the
            // template's drive when one is given.
            if (isNetworkHomeDirectory) {
                userBean.set("homeFolder", "connect");
                userBean.set("networkHomeDirectory", homeDirectory);
                userBean.set("localHomeDirectory", "");
                String homeDrive = (String) toBeSetTemplateDetails.get("HOME_DRIVE");
                if (homeDrive != null) {
                    userBean.set("HOME_DRIVE", homeDrive);
                }
            } else {
                userBean.set("homeFolder", "local");
                userBean.set("HOME_DRIVE", UserMgmtUtil.homeDriveList.get(UserMgmtUtil.homeDriveList.size() - 1));
                userBean.set("networkHomeDirectory", "");
                // localHomeDirectory takes the new template's value directly, including null when
                // the template has no home directory.
                userBean.set("localHomeDirectory", homeDirectory);
            }

            // These setters run after the groups and the home folder are settled. Custom
            // attributes are then rebuilt from the new template alone.
            AddUserClientUtil.initComboValues(request, userBean);
            AddUserClientUtil.setAccountProperties(userBean, domainName);
            AddUserClientUtil.setTSProperties(userBean);
            AddUserClientUtil.setExchangeAttributes(userBean, domainName);
            setCustomAttributeValues(userBean, templateId);

            // setting include policy flag.
            String excludePolicies = (String) userBean.get("MS_EXCH_EXCLUDE_POLICIES");
            // This GUID value in the exclude-policies attribute clears the include-policies flag
            // for whichever mail mode is active.
            if ((excludePolicies != null) && (excludePolicies.equalsIgnoreCase("{26491CFC-9E50-4857-861B-0CB8DF22B5D7}"))) {
                // mailEnabled now holds the bean's mode, read back after the password step, so the
                // flag is cleared for the mode actually chosen.
                if (mailEnabled.equalsIgnoreCase("mailBox")) {
                    userBean.set("INCLUDE_POLICIES", Boolean.valueOf(false));
                } else if (mailEnabled.equalsIgnoreCase("mail")) {
                    userBean.set("ME_INCLUDE_POLICIES", Boolean.valueOf(false));
                }
            }
            
            //Container
            String container = (String) toBeSetTemplateDetails.get("container");
            // A container is applied only if it matches, or ends with, an OU in this login's
            // allowed list. A missing or empty list allows any container.
            if((container!=null) && (!container.equals(""))){
                boolean setContainer =false;
                // The OU list is fetched for this domain and login, so different logins can be
                // allowed different containers.
                ArrayList ouList = HelpdeskUtil.getOUList(domainName ,loginId);
                if(ouList == null){
                    setContainer = true;
                }else if(ouList.isEmpty()){
                    setContainer=true;
                }else{
                    for(Object object:ouList){
                        String string = (String)object;
                        // endsWith lets a child container of an allowed OU pass. For example,
                        // "OU=a,OU=b" ends with "OU=b". The equality test ignores case but
                        // endsWith does not.
                        if(container.equalsIgnoreCase(string)||container.endsWith(string)){
                            setContainer=true;
                        }
                    }
                }
                // A container outside the allowed list is not applied, and the bean keeps the
                // container it had before the switch.
                if(setContainer){
                    userBean.set("container",container);
                }
            }
            
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the bean as a new creation row, or updates the row given by userIndex. Only the
     * attributes chosen by setTobeAddedAttributes are stored, and the session's attribute list
     * grows to cover them.
     */
    public static void addorUpdateUserAttributeDetails(UserBean userBean, HttpServletRequest request) {
        try {
            HttpSession session = request.getSession();
            // userCreationID and attributeList come from the session, so a creation must already
            // have been started in this session.
            Long userCreationID = (Long) session.getAttribute("userCreationID");
            String domainName = (String) session.getAttribute("userCreationDomain");
            ArrayList<Hashtable> attributeList = (ArrayList<Hashtable>) session.getAttribute("attributeList");
            ArrayList<String> toBeAddedAttributes = new ArrayList<>();
            boolean update = false;
            // A non-empty userIndex means an existing row is being edited. The same value is
            // parsed as a long for the update call below.
            String userIndex = request.getParameter("userIndex");
            if (userIndex != null && !(userIndex.equals(""))) {
                update = true;
            }
            // setTobeAddedAttributes fills the list passed in, and the update flag tells it
            // whether the row already exists.
            AddUserClientUtil.setTobeAddedAttributes(userBean, toBeAddedAttributes, request, update);
            if (attributeList == null || attributeList.isEmpty()) {
                attributeList = new ArrayList<>();
            }

            for (String string : toBeAddedAttributes) {
                // Each column name is looked up by ATTRIB_COLUMN_NAME. Equal Hashtables compare by
                // content, so the contains test matches descriptions by their values.
                Hashtable attributesdetails = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_COLUMN_NAME", string);
                // The attribute list is kept free of duplicates because its entries describe
                // columns, not values.
                if (!attributeList.contains(attributesdetails)) {
                    attributeList.add(attributesdetails);
                }
            }

            // The list is written back to the session, so later rows and the modify and copy
            // methods use the enlarged list.
            session.setAttribute("attributeList", attributeList);
            Hashtable userDetailsTable = new Hashtable();

            for (String string : toBeAddedAttributes) {
                // Hashtable rejects null values, so every selected attribute must have a value on
                // the bean.
                userDetailsTable.put(string, userBean.get(string));
            }

            String[] ldapNamesArray = request.getParameterValues("ldapName");
            String[] ldapValuesArray = request.getParameterValues("ldapValue");
            ArrayList<Properties> customAttribsList = new ArrayList<Properties>();
            Properties customAttribProp = UserMgmtUtil.getCustomAttributes("userCreation");
            if (customAttribProp.size() > 0) {
                String[] customLdapNames = (String[]) ((String[]) customAttribProp.get("customAttribLDAPName"));
                // Configured custom attributes are read from request parameters named after their
                // LDAP names, and empty values are skipped. Free-form name/value pairs follow and
                // are matched by index.
                for (int i = 0; i < customLdapNames.length; i++) {
                    // Each configured LDAP name doubles as a request parameter name, so the form
                    // must post custom values under those names.
                    String customLdapValue = request.getParameter(customLdapNames[i]);
                    if ((customLdapValue == null) || (customLdapValue.equals(""))) {
                        continue;
                    } else {
                        Properties properties = new Properties();
                        properties.setProperty("CUSTOM_ATTRIB_NAME", customLdapNames[i]);
                        properties.setProperty("CUSTOM_ATTRIB_VALUE", customLdapValue);
                        customAttribsList.add(properties);
                    }
                }
            }
            if (ldapNamesArray != null) {
                for (int i = 0; i < ldapNamesArray.length; i++) {
                    // A pair with either side empty is dropped. The value array is indexed up to
                    // the name array's length, so both parameters must arrive in equal numbers.
                    if (!(ldapNamesArray[i].equalsIgnoreCase("")) && !(ldapValuesArray[i].equalsIgnoreCase(""))) {
                        Properties properties = new Properties();
                        properties.setProperty("CUSTOM_ATTRIB_NAME", ldapNamesArray[i]);
                        properties.setProperty("CUSTOM_ATTRIB_VALUE", ldapValuesArray[i]);
                        customAttribsList.add(properties);
                    }
                }
            }

            if ((userIndex != null) && !(userIndex.equals(""))) {
                // The update targets the row at userIndex within this creation. Both calls receive
                // the full attribute list and the custom attributes.
                AddUserHandler.getInstance().updateUserDetails(userCreationID, userDetailsTable, attributeList, customAttribsList, Long.parseLong(userIndex));
            } else {
                AddUserHandler.getInstance().addUserDetails(userCreationID, userDetailsTable, attributeList, customAttribsList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //For entire user details
    public static void modifyUserAttributeDetails(UserBean userBean, long userIndex, HttpServletRequest request, String domainName) throws Exception {
        try {
            userBean.setCheckPrivilege(false);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ArrayList<Hashtable> attributeList = (ArrayList<Hashtable>) session.getAttribute("attributeList");
            // USER_VALUES holds one Hashtable per attribute, with ATTRIB_COLUMN_NAME, ATTRIB_VALUE
            // and RELATIONAL_TYPE, as the loops below read them.
            Hashtable userDetails = AddUserHandler.getInstance().getUserDetails(userIndex, attributeList);
            Properties domainProps = HDTDomainHandler.getConfiguredValues(domainName, loginId);
            ArrayList groupList = (ArrayList) session.getAttribute("userCreationGroupList");
            // The group list is cached in the session, and it is rebuilt only when missing or
            // empty.
            if ((groupList == null) || (groupList.isEmpty())) {
                GroupHandler.init(domainName, domainProps.getProperty("DEFAULT_NAMING_CONTEXT"), 109);
                groupList = UserMgmtUtil.getGroupList(loginId, domainProps.getProperty("DEFAULT_NAMING_CONTEXT"));
                session.setAttribute("userCreationGroupList", groupList);
            }
            domainProps.getProperty("DOMAIN_DNS_NAME");
            ArrayList<Hashtable> userValues = (ArrayList<Hashtable>) userDetails.get("USER_VALUES");

            String mailEnabled = "no";
            String mailNickName = null;
            String targetAddress = null;
            String homeMDB = null;
            String attributeName = null;

            // A first pass works out the mail mode before any value is set, because both
            // per-attribute helpers need the mode to route values.
            for (Hashtable hashtable : userValues) {
                String attribName = (String) hashtable.get("ATTRIB_COLUMN_NAME");
                if (attribName.equals("MAIL_ALIAS") || attribName.equals("ME_MAIL_ALIAS")) {
                    // MAIL_ALIAS and ME_MAIL_ALIAS fill the same variable. When both exist, the
                    // later row wins.
                    mailNickName = (String) hashtable.get("ATTRIB_VALUE");
                } else if (attribName.equals("TARGET_ADDRESS")) {
                    targetAddress = (String) hashtable.get("ATTRIB_VALUE");
                } else if (attribName.equals("MAIL_BOX_STORE")) {
                    homeMDB = (String) hashtable.get("ATTRIB_VALUE");
                }
            }

            // An alias with a target address means a mail user. An alias with a mailbox store
            // means a mailbox. Anything else means not mail-enabled. The target-address test comes
            // first.
            if (mailNickName != null && targetAddress != null) {
                mailEnabled = "mail";
            } else if (mailNickName != null && homeMDB != null) {
                mailEnabled = "mailBox";
            }
            userBean.set("mailEnabled", mailEnabled);

            for (Hashtable hashtable : userValues) {
                Integer relationalType = (Integer) hashtable.get("RELATIONAL_TYPE");
                attributeName = (String) hashtable.get("ATTRIB_COLUMN_NAME");
                // RELATIONAL_TYPE 1 marks a list-valued attribute. Other rows hold a single value,
                // and a null value is skipped.
                if (relationalType.equals(Integer.valueOf(1))) {
                    ArrayList<String> list = (ArrayList<String>) hashtable.get("ATTRIB_VALUE");
                    // A stored list may be null, in which case modifyMultipleValuedAttributes sets
                    // nothing for that column.
                    modifyMultipleValuedAttributes(userBean, domainName, loginId, attributeName, list, groupList,mailEnabled);
                } else {
                    Object object = hashtable.get("ATTRIB_VALUE");
                    if (object != null) {
                        modifySingleValuedAttributes(userBean, domainName, attributeName, object, mailEnabled);
                    }
                }
            }
            // The general step runs after every stored value is on the bean, because it splits
            // LOGON_NAME and reads PRIMARY_GROUP_ID, MEMBER_OF and HOME_DRIVE.
            modifyGeneralValuedAttributes(request, userBean, domainName, loginId, domainProps, groupList);


            //Add custom attributes in the userBean
            ArrayList<Properties> customAttribsList = AddUserHandler.getInstance().getCustomAttributes(userIndex);
            // Stored custom attributes for this row are applied after the general step, so they
            // are the last values written before the mail lists.
            AddUserClientUtil.setCustomAttributes(userBean, customAttribsList);

            //Mail servers and mailbox stores
            ArrayList mailBoxStoresList = new ArrayList();

            ArrayList mailServers = new ArrayList();
            ArrayList mailServerDNs = new ArrayList();
            ArrayList mailBoxStores = new ArrayList();
            ArrayList mailBoxStoreDNs = new ArrayList();

            // Server lists are read from the session rather than looked up again, so an earlier
            // step must have stored them there.
            mailServers = (ArrayList) session.getAttribute("mailServers");
            mailServerDNs = (ArrayList) session.getAttribute("mailServerDNs");

            // MAIL_SERVER must be set on the bean. "0" or empty falls back to the first session
            // server DN, which can itself be "0", and in that case placeholder stores are used.
            String MAIL_SERVER = (String) userBean.get("MAIL_SERVER");
            //Mail Box Store
            if (MAIL_SERVER.equals("0") || MAIL_SERVER.equals("")) {
                MAIL_SERVER = (String) mailServerDNs.get(0);
            }
            if (MAIL_SERVER.equals("0")) {
                mailBoxStores = new ArrayList();
                mailBoxStores.add("No Mail Box Stores");
                mailBoxStoreDNs = new ArrayList();
                mailBoxStoreDNs.add("0");
            } else {
                mailBoxStoresList = ExchangeHandler.getMailBoxStores(domainName, MAIL_SERVER);
                if ((mailBoxStoresList != null) && !(mailBoxStoresList.isEmpty())) {
                    mailBoxStores = (ArrayList) mailBoxStoresList.get(0);
                    mailBoxStoreDNs = (ArrayList) mailBoxStoresList.get(1);
                } else {
                    mailBoxStores = new ArrayList();
                    mailBoxStores.add("No Mail Box Stores");
                    mailBoxStoreDNs = new ArrayList();
                    mailBoxStoreDNs.add("0");
                }
            }

            // The session's server lists and the computed store lists are written onto the bean
            // together, so the server and store lists shown come from one pass.
            userBean.set("mailServers", mailServers);
            userBean.set("mailServerDNs", mailServerDNs);
            String MAIL_BOX_STORE = (String) mailBoxStoreDNs.get(0);

            userBean.set("mailBoxStores", mailBoxStores);
            userBean.set("mailBoxStoreDNs", mailBoxStoreDNs);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Duplicates a stored creation row within the session's creation and returns the new row
     * index.
     */
    public static Long copyUserAttributeDetails(UserBean userBean, long userIndex, HttpServletRequest request) {
        HttpSession session = request.getSession();
        ArrayList<Hashtable> attributeList = (ArrayList<Hashtable>) session.getAttribute("attributeList");
        Long userCreationID = (Long) session.getAttribute("userCreationID");
        // The returned index refers to the new row within the same creation ID.
        Long copyIndex = AddUserHandler.getInstance().copyUserDetails(userCreationID, userIndex, attributeList);
        return copyIndex;
    }

    //Sets multi-valued attributes on the bean
    public static void modifyMultipleValuedAttributes(UserBean bean, String domainName, Long loginId, String column, ArrayList<String> valueList, ArrayList groupList,String mailEnabled) {
        try {
            // arrayList is used only for MEMBER_OF. Every other branch builds its own output list.
            ArrayList<Properties> arrayList = new ArrayList<Properties>();
            // A null or empty stored list changes nothing, so the bean keeps any earlier value for
            // that column.
            if (valueList != null) {
                if (!(valueList.isEmpty())) {
                    if (column.equalsIgnoreCase("MEMBER_OF")) {
                        for (String dn : valueList) {
                            Properties prop = UserMgmtUtil.getPropertiesfromDN(dn, groupList);
                            if (prop != null) {
                                arrayList.add(prop);
                            }
                        }
                        bean.set(column, arrayList);
                    } else if (column.equalsIgnoreCase("REJECT_MESSAGES_FROM") || column.equalsIgnoreCase("ACCEPT_MESSAGES_FROM")) {
                        ArrayList<Properties> list = new ArrayList<Properties>();
                        if (!valueList.isEmpty()) {
                            ArrayList mRrecipientsDNList = new ArrayList();
                            ArrayList mRrecipientsDisplayList = new ArrayList();
                            for (Object object : valueList) {
                                String string = (String) object;
                                mRrecipientsDNList.add(string);
                                mRrecipientsDisplayList.add(UserMgmtUtil.getMOBDisplayNameFromDN(domainName, string));
                                // Besides the picker lists, the column is set to Properties
                                // carrying only Distinguished_Name, unlike MEMBER_OF, whose
                                // entries come from groupList.
                                Properties properties = new Properties();
                                properties.setProperty("Distinguished_Name", string);
                                list.add(properties);
                            }
                            if (mailEnabled.equalsIgnoreCase("MailBox")) {
                                bean.set("mRrecipientsDNList", mRrecipientsDNList);
                                bean.set("mRrecipientsDisplayList", mRrecipientsDisplayList);
                                bean.set("mRrecipientsSelect", mRrecipientsDNList.get(0));                                
                                bean.set("meMRrecipientsDNList", new ArrayList());
                                bean.set("meMRrecipientsDisplayList", new ArrayList());
                                bean.set("meMRrecipientsSelect","");
                                if (column.equalsIgnoreCase("REJECT_MESSAGES_FROM")) {
                                    bean.set("msgRestriction", "fromExcept");
                                    bean.set("meMsgRestriction", "all");
                                } else if (column.equalsIgnoreCase("ACCEPT_MESSAGES_FROM")) {
                                    bean.set("msgRestriction", "onlyFrom");
                                    bean.set("meMsgRestriction", "all");
                                } else {
                                    bean.set("msgRestriction", "all");
                                }
                            } else if (mailEnabled.equalsIgnoreCase("Mail")) {
                                bean.set("meMRrecipientsDNList", mRrecipientsDNList);
                                bean.set("meMRrecipientsDisplayList", mRrecipientsDisplayList);
                                bean.set("meMRrecipientsSelect", mRrecipientsDNList.get(0));
                                
                                bean.set("mRrecipientsDNList", new ArrayList());
                                bean.set("mRrecipientsDisplayList", new ArrayList());
                                bean.set("mRrecipientsSelect","");
                                
                                if (column.equalsIgnoreCase("REJECT_MESSAGES_FROM")) {
                                    bean.set("meMsgRestriction", "fromExcept");
                                    bean.set("msgRestriction", "all");
                                } else if (column.equalsIgnoreCase("ACCEPT_MESSAGES_FROM")) {
                                    bean.set("meMsgRestriction", "onlyFrom");
                                    bean.set("msgRestriction", "all");
                                } else {
                                    bean.set("meMsgRestriction", "all");
                                }
                            }
                            // The column value is set in every mail mode, even when the picker
                            // lists are left alone.
                            bean.set(column, list);
                        }

                    } else if (column.equalsIgnoreCase("SEND_ON_BEHALF")) {
                        ArrayList<Properties> list = new ArrayList<Properties>();
                        if (!valueList.isEmpty()) {
                            ArrayList sobDNList = new ArrayList();
                            ArrayList sobDisplayList = new ArrayList();
                            for (String string : valueList) {
                                sobDNList.add(string);
                                sobDisplayList.add(UserMgmtUtil.getMOBDisplayNameFromDN(domainName, string));
                                Properties properties = new Properties();
                                properties.setProperty("Distinguished_Name", string);
                                list.add(properties);
                            }
                            bean.set("sobDNList", sobDNList);
                            bean.set("sobDisplayList", sobDisplayList);
                            bean.set("sobSelect", sobDNList.get(0));
                        }
                        bean.set(column, list);
                    } else if (column.equalsIgnoreCase("PROTOCOL_SETTINGS")) {
                        // Protocol settings are passed straight through, and nothing is stored
                        // under the column name in this branch.
                        AddUserClientUtil.setProtocolSettings(valueList, bean);
                    } else if (column.equalsIgnoreCase("EMAIL_PROXY_ADDRESSES")) {
                        ArrayList resultList = new ArrayList();
                        for (String string : valueList) {
                            resultList.add(string);
                        }
                        if (!resultList.isEmpty()) {
                            if (mailEnabled.equalsIgnoreCase("MailBox")) {
                                bean.set("proxyAddress", resultList);
                                bean.set("emailProxyAddresses", resultList.get(0));
                            } else if (mailEnabled.equalsIgnoreCase("Mail")) {
                                bean.set("meProxyAddress", resultList);
                                bean.set("meEmailProxyAddresses", resultList.get(0));
                            }

                        }
                        // The address list is stored under its column name as well as under the
                        // mode keys.
                        bean.set(column, resultList);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts stored values to the type the bean expects: Long, Integer or Boolean. Any other
     * column is stored as given.
     */
    public static void modifySingleValuedAttributes(UserBean bean, String domainName, String column, Object value, String mailEnabled) {
        if (column.equalsIgnoreCase("PASSWORD_LAST_SET") || column.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE") || column.equalsIgnoreCase("KEEP_DELETED_ITEMS") || column.equalsIgnoreCase("TS_END_DISCONNECTION") || column.equalsIgnoreCase("TS_ACTIVE_SESSION") || column.equalsIgnoreCase("TS_IDLE_SESSION")) {
            // The converted value replaces the original and then reaches the single set at the end
            // of the method.
            value = AddUserClientUtil.getLongValue(value.toString()); //change to Long Value
        } else if (column.equalsIgnoreCase("COUNTRY_CODE") || column.equalsIgnoreCase("ACCOUNT_STATUS") || column.equalsIgnoreCase("USER_FLAGS")) {
            value = AddUserClientUtil.getIntegerValue(column, value.toString());
        } else if (column.equalsIgnoreCase("ME_REQUIRE_AUTH") || column.equalsIgnoreCase("ME_HIDDEN_TO_ADDRESSLISTS") || column.equalsIgnoreCase("HIDDEN_TO_ADDRESSLISTS") || column.equalsIgnoreCase("USE_DEFAULT_STORAGE") || column.equalsIgnoreCase("DELIVER_AND_REDIRECT") || column.equalsIgnoreCase("REQUIRE_AUTH") || column.equalsIgnoreCase("LCS_ENABLED") || column.equalsIgnoreCase("LCS_INTERNET_ACCESS") || column.equalsIgnoreCase("LCS_FEDERATION_ENABLED")) {
            // The LCS flags are converted to Boolean here as well, even though the single-template
            // overload skips every LCS key.
            value = AddUserClientUtil.getBooleanValue(value.toString());
        } else if (column.equalsIgnoreCase("MS_EXCH_EXCLUDE_POLICIES")) {
            // After the include flag is cleared, the raw exclude value is still stored under its
            // own column name by the final set.
            if (value != null && ((String) value).equalsIgnoreCase("{26491CFC-9E50-4857-861B-0CB8DF22B5D7}")) {
                if (mailEnabled.equalsIgnoreCase("MailBox")) {
                    bean.set("INCLUDE_POLICIES", Boolean.valueOf(false));
                } else if (mailEnabled.equalsIgnoreCase("mail")) {
                    bean.set("ME_INCLUDE_POLICIES", Boolean.valueOf(false));
                }
            }
        }
        else if (column.equalsIgnoreCase("LCS_OPTION_FLAG") || column.equalsIgnoreCase("LCS_ARCHIVE")) {
        	value = AddUserClientUtil.getIntegerValue(column, value.toString());
        }
        
        // Every column ends here, so each call stores exactly one value under its column name.
        bean.set(column, value);

    }

    /**
     * Splits LOGON_NAME at the last "@" into prefix and UPN suffix. A name with no "@", or with
     * "@" first, takes the domain's DNS name as suffix.
     */
    public static void modifyGeneralValuedAttributes(HttpServletRequest request, UserBean bean, String domainName, Long loginId, Properties domainProps, ArrayList groupList) {
        try {
            String LOGON_NAME = (String) bean.get("LOGON_NAME");
            String upnPrefix = "";
            String upnSuffix = "";
            int dnsNameIndex = LOGON_NAME.lastIndexOf("@");
            if (dnsNameIndex > 0) {
                upnPrefix = LOGON_NAME.substring(0, dnsNameIndex);
                upnSuffix = LOGON_NAME.substring(dnsNameIndex + 1);
            } else {
                upnPrefix = LOGON_NAME;
                upnSuffix = domainProps.getProperty("DOMAIN_DNS_NAME");
            }
            bean.set("LOGON_NAME", upnPrefix);
            bean.set("UPN_SUFFIX", upnSuffix);
            String primaryGroupRID = (String) bean.get("PRIMARY_GROUP_ID");
            Properties PRIMARY_GROUP = new Properties();
            ArrayList<Properties> MEMBER_OF = (ArrayList<Properties>) bean.get("MEMBER_OF");
            String defaultNamingContext = DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
            if ((primaryGroupRID != null) && (!primaryGroupRID.equals(""))) {
                // MEMBER_OF must already be on the bean, filled from the stored values by the
                // multi-valued step.
                PRIMARY_GROUP = UserMgmtUtil.getPropertiesfromRID(primaryGroupRID, groupList, defaultNamingContext);
                Properties groupProps = (Properties) PRIMARY_GROUP.clone();
                // The primary group is appended to MEMBER_OF without a duplicate check.
                MEMBER_OF.add(groupProps);
            } else {
                Properties groupProps = UserMgmtUtil.getPropertiesfromRID("513", groupList, defaultNamingContext);
                MEMBER_OF.add(groupProps);
                PRIMARY_GROUP = (Properties) groupProps.clone();
                bean.set("PRIMARY_GROUP_ID", "513");
            }
            bean.set("MEMBER_OF", MEMBER_OF);
            bean.set("PRIMARY_GROUP", PRIMARY_GROUP);
            // A non-empty home drive means a network home folder. Otherwise the default drive and
            // a local path are used.
            if (!((String) bean.get("HOME_DRIVE")).equals("")) {
                bean.set("homeFolder", "connect");
                // Only the network key is set here, so localHomeDirectory keeps its previous
                // value. In the local case, networkHomeDirectory likewise keeps its previous
                // value.
                bean.set("networkHomeDirectory", (String) bean.get("HOME_DIRECTORY"));
            } else {
                bean.set("HOME_DRIVE", UserMgmtUtil.homeDriveList.get(UserMgmtUtil.homeDriveList.size() - 1));
                bean.set("localHomeDirectory", ((String) bean.get("HOME_DIRECTORY")));
            }
            // Account properties are set before the combo values here, the reverse of the order in
            // the template overloads.
            AddUserClientUtil.setAccountProperties(bean, domainName);
            AddUserClientUtil.initComboValues(request, bean);
            AddUserClientUtil.setTSProperties(bean);
            AddUserClientUtil.setExchangeAttributes(bean, domainName);


            ArrayList mailGroupsList = new ArrayList();
            ArrayList msExchAdminGroupDisplayList = new ArrayList();
            ArrayList msExchAdminGroupDNList = new ArrayList();
            // Admin groups come back as [display names, DNs]. An empty outer list leaves both bean
            // lists empty rather than holding a placeholder.
            mailGroupsList = ExchangeUtil.getExchangeAdminGroups(domainName);
            if (!mailGroupsList.isEmpty()) {
                msExchAdminGroupDisplayList = (ArrayList) mailGroupsList.get(0);
                msExchAdminGroupDNList = (ArrayList) mailGroupsList.get(1);
                // An empty admin-group DN list is replaced by one placeholder entry with DN "0".
                if (msExchAdminGroupDNList.isEmpty()) {
                    msExchAdminGroupDisplayList = new ArrayList();
                    msExchAdminGroupDisplayList.add("No Exchange Administrative Groups Available");
                    msExchAdminGroupDNList = new ArrayList();
                    msExchAdminGroupDNList.add("0");
                }
            }
            bean.set("msExchAdminGroupDisplayList", msExchAdminGroupDisplayList);
            bean.set("msExchAdminGroupDNList", msExchAdminGroupDNList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits the template's custom attributes. Those configured for user creation go into three
     * parallel arrays in configured order, and the rest go into the additional name/value arrays.
     */
    private static void setCustomAttributeValues(UserBean userBean, Long templateId) {
        // The template's custom attributes arrive as Properties with CUSTOM_ATTRIB_NAME and
        // CUSTOM_ATTRIB_VALUE.
        ArrayList<Properties> arrayList = UserTemplateHandler.getCustomAttributes(templateId);
        Properties customAttribProp = UserMgmtUtil.getCustomAttributes("userCreation");
        // Configured names are gathered into a list so that membership can be tested with
        // contains.
        ArrayList configuredLdapNameList = new ArrayList();
        if (customAttribProp.size() > 0) {
            String[] customLdapNames = (String[]) ((String[]) customAttribProp.get("customAttribLDAPName"));
            for (String ldapName : customLdapNames) {
                configuredLdapNameList.add(ldapName);
            }
        }
        // With no template attributes, the additional arrays keep whatever they held on the bean.
        if (!arrayList.isEmpty()) {
            ArrayList<String> additionalLdapNamesList = new ArrayList();
            ArrayList<String> additionalLdapValuesList = new ArrayList();
            for (Properties properties : arrayList) {
                String ldapNameStr = properties.getProperty("CUSTOM_ATTRIB_NAME");
                String ldapValueStr = properties.getProperty("CUSTOM_ATTRIB_VALUE");
                if (configuredLdapNameList.contains(ldapNameStr)) {
                    //Configured attributes are set below
                } else {
                    additionalLdapNamesList.add(ldapNameStr);
                    additionalLdapValuesList.add(ldapValueStr);
                }
            }
            // Both additional arrays keep the same order, so index i pairs a name with its value.
            String[] additionalLdapNamesArray = new String[additionalLdapNamesList.size()];
            additionalLdapNamesList.toArray(additionalLdapNamesArray);
            String[] additionalLdapValuesArray = new String[additionalLdapValuesList.size()];
            additionalLdapValuesList.toArray(additionalLdapValuesArray);
            userBean.set("CUSTOM_ATTRIB_NAME", additionalLdapNamesArray);
            userBean.set("CUSTOM_ATTRIB_VALUE", additionalLdapValuesArray);
        }
        if (customAttribProp.size() > 0) {
            String[] customDisplayNames = (String[]) ((String[]) customAttribProp.get("customAttribDisplayName"));
            String[] customLdapNames = (String[]) ((String[]) customAttribProp.get("customAttribLDAPName"));
            ArrayList<String> configuredDisplayNamesList = new ArrayList<String>();
            ArrayList<String> configuredLdapNamesList = new ArrayList<String>();
            ArrayList<String> configuredLdapValuesList = new ArrayList<String>();
            // The loops are nested, so the work grows with the configured count times the template
            // count.
            for (int i = 0; i < customLdapNames.length; i++) {
                String ldapValuesStr = "";
                for (Properties properties : arrayList) {
                    String ldapNameStr = properties.getProperty("CUSTOM_ATTRIB_NAME");
                    // If a template holds the same name more than once, the last value wins. A
                    // configured attribute missing from the template gets an empty value.
                    if (customLdapNames[i].equals(ldapNameStr)) {
                        ldapValuesStr = properties.getProperty("CUSTOM_ATTRIB_VALUE");
                    }
                }
                // The three configured arrays follow the configured order, not the template's
                // order.
                configuredDisplayNamesList.add(customDisplayNames[i]);
                configuredLdapNamesList.add(customLdapNames[i]);
                configuredLdapValuesList.add(ldapValuesStr);

            }
            String[] configuredDisplayNamesArray = new String[configuredDisplayNamesList.size()];
            configuredDisplayNamesList.toArray(configuredDisplayNamesArray);
            String[] configuredLdapNamesArray = new String[configuredLdapNamesList.size()];
            configuredLdapNamesList.toArray(configuredLdapNamesArray);
            String[] configuredLdapValuesArray = new String[configuredLdapValuesList.size()];
            configuredLdapValuesList.toArray(configuredLdapValuesArray);
            userBean.set("CUSTOM_ATTRIB_DISPLAY_NAME", configuredDisplayNamesArray);
            userBean.set("CUSTOM_ATTRIB_LDAP_NAME", configuredLdapNamesArray);
            userBean.set("CUSTOM_ATTRIB_LDAP_VALUE", configuredLdapValuesArray);
        }
    }  
        
}
