package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.ForestHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcNamingFormat;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.webclient.integration.DBDataSourceUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import org.json.JSONArray;

public class FcExecuteFormFlow implements FcLayoutRhsConstants
{
    public static String convertlogonHoursText(Long loginId, String value, AdventNetResourceBundle rb)
    {
        String ALL_ALLOW        = "111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111";
        String ALL_DENY         = "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
        String ALL_ALLOW_HEX    = "ffffffffffffffffffffffffffffffffffffffffff";
        String ALL_DENY_HEX     = "000000000000000000000000000000000000000000";

        // Both encodings of "every hour allowed" and "every hour denied" return a fixed sentence
        // without being parsed.
        if(value.equalsIgnoreCase(ALL_ALLOW_HEX) || value.equals(ALL_ALLOW))
        {
            return rb.getString("report.logon_hours.all_days_allowed");
        }
        else if(value.equals(ALL_DENY_HEX) || value.equals(ALL_DENY))
        {
            return rb.getString("report.logon_hours.all_days_denied");
        }

        String logonHourText = "";
        try
        {
            // Only an exact length of 42 is decoded as hex. Every other length is treated as a
            // binary string.
            if(value.length() == 42)// hex form: 21 bytes, one bit per hour of the week
            {
                int[][] logonPermittedArray = new int[7][24];// 7 days in a week & 24 hours in each of the days
                int logonHours =  168;
                // The time zone bias moves the hour that the first bit lands on. A negative bias
                // wraps back from the end of the week, so every hex string still fills all 168
                // slots.
                int hour = HelpdeskUtil.getHDTTimeZoneBias(loginId) ;
                if(hour < 0)
                {
                    hour = 167 + hour;
                }
                for(int logonHoursHex = 0; logonHoursHex < value.length(); logonHoursHex = logonHoursHex + 2)
                {
                    String twoDigitHex = value.charAt(logonHoursHex)+""+value.charAt(logonHoursHex+1);// concatenating the values to get 2digit from the hex value
                    int hexToByte = Integer.parseInt(twoDigitHex , 16);//16 for as it is hex value
                    for(int d = 0; d< 8 ; d++)// byte contains 8 values
                    {
                        // Integer division maps the running hour (0 to 167) to a day index, and
                        // the remainder gives the hour of that day. For example, hour 30 gives day
                        // 1 and time 6.
                        int day = (int)Math.floor(hour/24);
                        int time = hour % 24;
                        // Bits are read least significant first, so bit 0 of each byte fills the
                        // current hour and the next seven bits fill the hours after it.
                        int bit = hexToByte % 2;// to get 0/1 value
                        logonPermittedArray[day][time] = bit;
                        hexToByte = (int)Math.floor(hexToByte/2);// finding quotient  for logon permitted hours
                        // The hour wraps to 0 after 168 so the week is circular. Bits that are
                        // pushed past Saturday by the bias continue on Sunday.
                        if(logonHours == ++hour)
                        {
                            hour = 0;
                        }
                    }
                }

                // The hex form is rebuilt as a 168-character string of 0s and 1s, Sunday first
                // with 24 characters per day. This is the layout the code below expects. Values of
                // any other length skip the conversion and are read as that binary form directly.
                value = "";
                for(int i = 0; i< 7; i++)
                {
                    for(int j = 0; j< 24; j++)
                    {
                        value = value + logonPermittedArray[i][j];
                    }
                }
            }

            String[] days = {
                                rb.getString("admp.common.days.sunday"),
                                rb.getString("admp.common.days.monday"),
                                rb.getString("admp.common.days.tuesday"),
                                rb.getString("admp.common.days.wednesday"),
                                rb.getString("admp.common.days.thursday"),
                                rb.getString("admp.common.days.friday"),
                                rb.getString("admp.common.days.saturday")
                            };
            String[] times = {"12 AM", "1 AM", "2 AM", "3 AM", "4 AM", "5 AM","6 AM", "7 AM", "8 AM", "9 AM", "10 AM", "11 AM",
                                "12 PM","1 PM", "2 PM", "3 PM", "4 PM","5 PM", "6 PM", "7 PM","8 PM", "9 PM", "10 PM", "11 PM"};

            // Insertion order keeps days in week order. Days with an identical 24-hour pattern
            // share one entry, so they print as "Sunday, Monday".
            Map<String, String> dayWiseBinary = new LinkedHashMap<String, String>(); //to find the days with same hours and compress them

            // The value must have a length that is a multiple of 24 and at most 168. Otherwise
            // substring or the days index throws, the catch block logs it, and an empty string is
            // returned, because nothing has been appended yet.
            for(int i = 0, j = 0; i < value.length(); i = i+24, j++) //Get hours for each day(24 bits for 24 hours). Store hours and corresponding days.If the hours are same for two days,then append day string. Else put it as a separate entry.
            {
                String hours        = value.substring(i, (i + 24));
                String day          = days[j];
                // Days with no permitted hour get no entry, so they never appear in the text.
                if(hours.contains("1"))//set only if one contains 1(logon permitted)
                {
                    if(dayWiseBinary.containsKey(hours))
                    {
                        dayWiseBinary.put(hours, dayWiseBinary.get(hours) + ", " + day);
                    }
                    else
                    {
                        dayWiseBinary.put(hours, day);
                    }
                }
            }
            for(Map.Entry m : dayWiseBinary.entrySet())
            {
                String hours = (String)m.getKey();
                String dayText = (String)m.getValue();
                String timeText ="";
                if(hours.contains("0"))//only if 0's exist are there separate time ranges, else all hours are allowed
                {
                    int permittedHourIndex = -1;
                    for(int i = 0; i < 24; i++)
                    {
                        if(hours.charAt(i) == '1')
                        {
                            if(permittedHourIndex == -1)
                            {
                                permittedHourIndex = i;
                            }
                        }
                        else
                        {
                            if(permittedHourIndex != -1) // close the range started at permittedHourIndex at the first 0 reached
                            {
                                // times[i] is the first denied hour, so each range's end is
                                // exclusive. For example, hours 9 to 16 permitted gives "[9 AM - 5
                                // PM]".
                                timeText = timeText + " [" + times[permittedHourIndex] + " - " + times[i] + "],";
                                permittedHourIndex = -1;
                            }
                        }
                    }
                    // A range still open at hour 23 runs to midnight, which is printed as 12 AM.
                    if(permittedHourIndex != -1) //if permitted hours all the way to end of day, the range ends at 12 AM
                    {
                        timeText = timeText + " [" + times[permittedHourIndex] + " - " + times[0] + "]. ";
                    }
                    else// last range was already closed
                    {
                        // This branch runs only when the pattern contains both a 1 and a 0 and
                        // ends with a 0. That means at least one range was closed, so timeText is
                        // non-empty and ends with the comma being removed.
                        timeText = timeText.substring(0,timeText.length()-1); // to remove the ',' in the last
                        timeText = timeText + ". ";
                    }
                }
                else
                {
                    timeText = timeText + " [" + rb.getString("report.logon_hours.all_hours") + "]. ";
                }
                // The first sentence uses a different resource pattern from later ones, so the
                // pattern decides the joining text.
                if(logonHourText.equals(""))// to avoid pushing "," for the first sentence
                {
                    logonHourText = logonHourText + MessageFormat.format(rb.getString("reports.logonhours.allowed_hours"), new String(dayText), new String(timeText));
                }
                else
                {
                    logonHourText = logonHourText + MessageFormat.format(rb.getString("reports.logonhours.allowed_hours_format"), new String(dayText), new String(timeText));
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return logonHourText;
    }

    /*
        *    @param:otherDomainGroupList
        *            groups of other domains, keyed by the group's domain name
        *    @param:addedGroupMsg
        *             StringBuilder to append the added groups for success msg
        *             after completion of this process
        *    adds the object to each group, through the cross forest call
        *    for groups in another forest, and returns the errors per group DN
        */

    public static Hashtable<String, Hashtable> addToCrossDomainGroups(Hashtable<String, ArrayList<Properties>> otherDomainGroupList, String domainName, Long loginId, String distinguishedName, StringBuilder addedGroupMsg, AdventNetResourceBundle rb)
    {
        // The map is keyed by group DN, and its value is the error details for that group. Groups
        // that were added successfully never appear in it.
        Hashtable<String, Hashtable>  errorList = new Hashtable();
        try
        {
            Long forestId = ForestHandler.getForestId(domainName);
            ArrayList ldapNamesArray = new ArrayList();
            ldapNamesArray.add("objectSid");
            // The object's SID is needed only for cross-forest groups. Same-forest groups are
            // modified using the object's DN.
            Properties valuesProp =  ADHandler.getObjectPropertiesWithMemberOfDN(domainName, loginId, distinguishedName, ldapNamesArray, false, new ArrayList());
            ArrayList valueList = (ArrayList) valuesProp.get("objectSid");
            String objectSid = "";
            if(valueList != null && valueList.get(0) != null)
            {
                objectSid =   (String) valueList.get(0);
            }
            Enumeration e = otherDomainGroupList.keys();
            while(e.hasMoreElements())
            {
                boolean isCrossForest = false;
                ArrayList<String> crossForestGroupList = new ArrayList<String>();
                String groupDomain = (String)e.nextElement();
                String defNC = DomainUtil.getDefaultNamingContext(groupDomain);
                Long tempForestId = ForestHandler.getForestId(groupDomain);
                ArrayList<Properties> otherDomainGroups = otherDomainGroupList.get(groupDomain);
                // Groups in the object's own forest are modified one at a time. Groups in another
                // forest are collected and sent in a single call per domain.
                if(!forestId.equals(tempForestId))
                {
                    isCrossForest = true;
                }

                for(Properties otherDomainGroupProps :otherDomainGroups)
                {
                    String groupDN = otherDomainGroupProps.getProperty("DISTINGUISHED_NAME");
                    if(isCrossForest)
                    {
                        crossForestGroupList.add(groupDN);
                    }
                    else
                    {
                        String groupSID = otherDomainGroupProps.getProperty("SID_STRING");
                        ArrayList list = new ArrayList();
                        Properties p =   new Properties();
                        p.put("ATTRIB_VALUE", distinguishedName);
                        p.put("ATTRIB_VALUE_COUNT",new Long(1));
                        p.put("DATA_HANDLER_TYPE",new Long(3));
                        p.put("ATTRIB_LDAP_NAME","member");
                        p.put("DW_CONTROL_CODE", new Long(3));
                        list.add(p);
                        try
                        {
                            ADHandlerForMgmt.modifyGroup(groupDomain, loginId, groupSID, groupDN, list, null);
                            String ouPath = (OUUtil.getOULocationProp(groupDomain, groupDN, defNC)).getProperty("OU_PATH");
                            if(addedGroupMsg.length() > 0)
                            {
                                addedGroupMsg.append(", ");
                            }
                            addedGroupMsg.append(ouPath);
                        }
                        catch(LocalizedException exp)
                        {
                            // Localized failures are returned per group. Any other exception is
                            // only logged, so that group appears in neither the error map nor the
                            // success message.
                            errorList.put(groupDN, exp.getErrorDetails());
                        }
                        catch(Exception ex)
                        {
                            System.out.println("Error in adding memberOf: "+ groupDN+" error: "+ex.getMessage());
                        }
                    }
                }
                // If the object's SID could not be read, the cross-forest groups of this domain
                // are skipped without any error entry.
                if(!crossForestGroupList.isEmpty() && !objectSid.isEmpty())
                {
                    NativeError errHdlr =  ADHandler.addToCrossForestGroups(groupDomain, loginId, objectSid, crossForestGroupList);
                    Hashtable errors =  errHdlr.getErrors();
                    for(String grpDN: crossForestGroupList)
                    {
                        // Only a WARNING severity marks a group as failed. A group with any other
                        // severity, or a group with no errors at all, is reported as added.
                        if(errors != null && !errors.isEmpty())
                        {

                            String errorSeverity = errHdlr.getSeverityLevel(grpDN);
                            if(errorSeverity != null && errorSeverity.equals("WARNING"))
                            {
                                Hashtable errorDetails = errHdlr.getErrorDetails(grpDN);
                                if(errorDetails != null)
                                {
                                    errorList.put(grpDN, errorDetails);
                                }
                                continue;
                            }
                        }
                        String ouPath = (OUUtil.getOULocationProp(groupDomain, grpDN, defNC)).getProperty("OU_PATH");
                        if(addedGroupMsg.length() > 0)
                        {
                            addedGroupMsg.append(", ");
                        }
                        addedGroupMsg.append(ouPath);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // An exception here stops processing of the remaining domains. The errors gathered so
            // far are still returned.
            e.printStackTrace();
        }
        return errorList;
    }

    /*
        *    @param:groupDomainName
        *               Name of the domain ,where group is present
        *               that will contain the user object
        *    @param:groupList
        *             the list of group properties used to look up the
        *             group's SID
        *    @param:groupDN
        *             Distinguished name of the group
        *    @param:objectDN
        *             DN of the object(user) to be removed from the group
        *    @param:sid
        *             sid of user, used for the foreign security principal
        *             in a cross forest group
        *    this functions removes the user from the group's member attribute
    */
    public static boolean removeCrossDomainMemberShip(Long loginId,String sid,String groupDomainName ,ArrayList groupList ,String groupDN,String objectDN, boolean isCrossForest ) throws Exception
    {
        ArrayList list = new ArrayList();
        Properties p = new Properties();
        if(isCrossForest){
            // With no SID, no foreign security principal can be named, so nothing is removed and
            // the method still returns true.
            if(sid == null || sid.isEmpty())
            {
                return true;
            }
            // A member from another forest is stored in the group as its foreign security
            // principal under the group domain's naming context. The principal's DN, not the
            // object's DN, is the value to remove.
            String  fspDN = "CN=" + sid + ",CN=ForeignSecurityPrincipals," + DomainUtil.getDefaultNamingContext(groupDomainName);
            p.put("ATTRIB_VALUE", fspDN);
        }
        else
        {
            p.put("ATTRIB_VALUE", objectDN);
        }

        p.put("ATTRIB_VALUE_COUNT",new Long(1));
        p.put("DATA_HANDLER_TYPE",new Long(3));
        p.put("ATTRIB_LDAP_NAME","member");
        p.put("DW_CONTROL_CODE", new Long(4));
        list.add(p);
        String groupSid = null;
        Properties prop= UserMgmtUtil.getPropertiesfromDN(groupDN,groupList);
        if(prop!=null)
        {
            groupSid= UserMgmtUtil.getGroupSIDfromRID((String)prop.get("objectRID"),groupList);
        }
        // If the group's SID cannot be resolved from groupList, the group is left untouched and
        // true is still returned.
        if(groupSid!=null)
        {
            try{
                ADHandlerForMgmt.modifyGroup(groupDomainName,loginId, groupSid, groupDN, list,null);
            }catch(LocalizedException le)
            {
                le.printStackTrace();
                // The exception is logged here and then rethrown, so the caller still sees the
                // failure.
                throw le;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw e;
            }
        }
        return true;
    }

    public static void setTemplateDataFlags(FcFormDataContainer fcFormDataContainer, Boolean isModifyObject)
    {
        Enumeration<FcLayoutField> e             = fcFormDataContainer.elements();

        while(e.hasMoreElements())
        {
            FcLayoutField   fcField             = e.nextElement();
            boolean         hasEmptyValue       = fcField.getIComponent().hasEmptyValue(isModifyObject);

            // A naming format field counts as empty only when its format string is empty, even if
            // the component reports an empty value.
            if(fcField.getComponentId().intValue() == 9 && hasEmptyValue)// naming format component
            {
                FcNamingFormat fcNamingFormat   = (FcNamingFormat)fcField.getIComponent();
                hasEmptyValue                   = fcNamingFormat.getFormatValue().isEmpty();
            }

            // This method only ever sets the flag to true. A field already flagged stays flagged
            // even if its value is now empty.
            if(!hasEmptyValue)
            {
                fcField.setIsTemplateData(true);
            }
        }
    }

    public static ArrayList<Properties> getDirectoriesToBeChecked(FcLayoutField fcLayoutField, Properties domainDetails, Long loginId, String attributeName)
    {
        ArrayList<Properties> dirList = new ArrayList<Properties>();
        try
        {
            Boolean isOtherSourceDuplicationchecked = fcLayoutField.getIsOtherDataSourceDuplication();
            if(isOtherSourceDuplicationchecked)
            {
                String forestIDListStr              = fcLayoutField.getFcAvoidDuplicationDetails().getForestIdList();
                String MSSQLConfigListStr           = fcLayoutField.getFcAvoidDuplicationDetails().getMSSQLConfigList();
                String ORACLEConfigListStr          = fcLayoutField.getFcAvoidDuplicationDetails().getORACLEConfigList();

                DomainInfoCache cache               = DomainInfoCache.getInstance();
                Hashtable<Long, ArrayList<String>>  forestLinkedDomains         = cache.getAllForestLinkedDomains();
                // An empty config string gives an empty array, so that directory type contributes
                // nothing to the list.
                JSONArray forestIdArray             = forestIDListStr.isEmpty() ? new JSONArray() : new JSONArray(forestIDListStr);
                JSONArray            dbConfigIdArray;

                String directoryType      = null;
                JSONArray MSSQLdbConfigIdArray      = MSSQLConfigListStr.isEmpty() ? new JSONArray() : new JSONArray(MSSQLConfigListStr);
                JSONArray ORACLEDbConfigIdArray     = ORACLEConfigListStr.isEmpty() ? new JSONArray() : new JSONArray(ORACLEConfigListStr);

                JSONArray menuItemsForGivenField    = FcLayoutViewHandler.getMenuItemJSONArray(fcLayoutField.getFieldId(), fcLayoutField.getComponentId());
                boolean   isForestLevelDuplicationCheckSupported = menuItemsForGivenField.toList().contains("7");    //7 -> id for FOREST level duplication check
                // AD entries use the same duplication level for every forest, and that level is
                // decided by the field's menu items.
                String    adFieldDuplicationLevel                       = (isForestLevelDuplicationCheckSupported ? "forest" : "domain");
                Properties dirdetails;
                Properties prop;

                //get AD directories
                for (int i = 0; i < forestIdArray.length(); i++)
                {
                    Long forestId = Long.valueOf(forestIdArray.get(i).toString());
                    ArrayList<String> domainsList   = forestLinkedDomains.get(forestId);
                    // Only the first linked domain of each forest is used to read the directory
                    // details. The search covers the forest root naming context.
                    String domainName   = domainsList.get(0);
                    dirdetails  = ADHandler.getDomainDetails(domainName, loginId);
                    prop = new Properties();
                    prop.put("directoryDetails", dirdetails);
                    prop.put("searchScope", dirdetails.get("ROOT_DOMAIN_NAMING_CONTEXT"));
                    prop.put("duplicationLevel", adFieldDuplicationLevel);
                    prop.put("directoryType", "AD");
                    dirList.add(prop);
                }


                //get DB directories
                for (int j = 0; j < 2; j++)
                {

                    if (j == 0)
                    {
                        dbConfigIdArray = MSSQLdbConfigIdArray;
                        directoryType = "MSSQL";
                    }
                    else
                    {
                        dbConfigIdArray = ORACLEDbConfigIdArray;
                        directoryType = "ORACLE";
                    }

                    for (int i = 0; i < dbConfigIdArray.length(); i++)
                    {
                        Integer configId = Integer.parseInt(dbConfigIdArray.get(i).toString());
                        dirdetails = new Properties();
                        Hashtable configDetails = DBDataSourceUtil.getConfigDetails(configId);
                        Integer serverID = (Integer) configDetails.get("SERVER_ID");
                        String dbName = null;
                        // MSSQL configs are scoped by database name, and Oracle configs by SID.
                        if (directoryType.equalsIgnoreCase("MSSQL"))
                        {
                            dbName = (String) configDetails.get("DATABASE_NAME");
                        }
                        else
                        {
                            dbName = (String) configDetails.get("SID");
                        }
                        String dbColumnName = DBDataSourceUtil.getDBColumnName(configId, attributeName);
                        dirdetails.put("dbColumnName", dbColumnName);
                        // A config with no column mapped for the attribute stops the loop for the
                        // rest of that database type's configs, not just this one. The partly
                        // filled details are discarded.
                        if (dbColumnName.equalsIgnoreCase(""))
                        {
                            break;
                        }
                        dirdetails.put("inputTableName", configDetails.get("INPUT_TABLE_NAME"));
                        dirdetails.put("server_id", serverID);
                        prop = new Properties();
                        prop.put("directoryDetails", dirdetails);
                        prop.put("searchScope", dbName);
                        prop.put("duplicationLevel", directoryType);//which means attribute is having DBconfig for this
                        prop.put("directoryType", directoryType);
                        dirList.add(prop);
                    }
                }
            }
        }
        catch(Exception e)
        {
            // On any exception the directories collected before the failure are returned, not an
            // empty list.
            e.printStackTrace();
        }
        return dirList;
    }
}
