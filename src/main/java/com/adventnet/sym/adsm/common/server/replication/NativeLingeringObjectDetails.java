/*
 * Collects the events read from a domain controller's "Directory Service" event log for one
 * destination DC, naming context and source DSA GUID, and turns each event into a row of
 * column-keyed values. The constructor saves those identifiers. It also prepares domain connection
 * settings that point only at the binding DC. Callers set the start time, then read the XPath
 * queries built from it and the value paths. Each raw event goes to addEvent, which tags it and
 * passes it to fillProps; fillProps maps the values to columns and searches the directory for the
 * object's type and display name. The completion flag, error flag and error object are only stored
 * and returned.
 */
package com.adventnet.sym.adsm.common.server.replication;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

/*
 * This class provides the details for the events that would be parsed.
 * It also has details like source DC, destination DC etc which can be used to update the details in the tables.
 *
 */
public class NativeLingeringObjectDetails {
    private String bindingDC; // destination dc
    private String namingContext;
    private String sourceDCGuid;
    private String domainName;

    /**
     * The literal 'Z' in the pattern is only accurate because the constructor sets this
     * formatter's time zone; SimpleDateFormat is not thread-safe, so this instance must not be
     * shared across threads.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * getEvtQueryAll fills %s with the formatted timeStarted, so the filter keeps only event 1946
     * records created at or after that moment.
     */
    private String evtQueryAll = "*[System[(EventID=1946) and TimeCreated[@SystemTime >= '%s']]]";
    private String evtQueryCompletion = "*[System[(EventID=1942) and TimeCreated[@SystemTime >= '%s']]]";
    private static final String EVT_PATH = "Directory Service";
    /**
     * XPath paths into each event's XML, for the data values and the event id; getValuePathList
     * returns them in this order.
     */
    private static final String EVT_VALUE_ARRAY[] = {"Event/EventData/Data", "Event/System/EventID"};

    /**
     * timeStarted holds the milliseconds produced by setTimeStarted, while timeCompleted is stored
     * exactly as given, with no conversion.
     */
    private Long timeStarted;
    private Long timeCompleted;
    private Long loginId;
    private Boolean hasErrors = Boolean.FALSE;
    private Boolean isCompleted = Boolean.FALSE;

    private ArrayList<Properties> eventList = new ArrayList<>(); //Parsed events will be added to here
    /**
     * HDTDomainHandler settings whose DC and GC lists are replaced by the binding DC alone; this
     * stays null if the lookup in the constructor throws.
     */
    private Properties domainDetails = null;
    private NativeError errHdlr = null;
    private String bindingDCDefaultNC = null;
    private String dnsName = null;

    public NativeLingeringObjectDetails(String bindingDC, String dnsName, String namingContxt, String srcDCGuid, String domainName, Long loginId) {
        this.bindingDC = bindingDC;
        this.dnsName = dnsName;
        this.namingContext = namingContxt;
        this.sourceDCGuid = srcDCGuid;
        this.domainName = domainName;
        this.timeStarted = this.timeCompleted = 0L;
        this.loginId = loginId;

        // fillProps compares each object's default naming context with this one to choose between
        // a DC search and a GC search.
        this.bindingDCDefaultNC = StrUtil.getDefaultNCFromDN(ReplicationUtil.getDNFromServerName(bindingDC, domainName));
        this.timeFormat.setTimeZone(TimeZone.getTimeZone("Greenwich/UTC"));

        // If getConfiguredValues throws, the trace is printed, domainDetails stays null and
        // construction still succeeds.
        try {
            this.domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);

            // Forming the details of the dc as list. Just for sake of passing it along to ADHandler.
            ArrayList dcList = new ArrayList();
            dcList.add(bindingDC);
            // The same one-element list serves as both the DC list and the GC list, so every
            // ADHandler search in fillProps is sent to bindingDC.
            this.domainDetails.put("DOMAIN_CONTROLLER_LIST", dcList);
            this.domainDetails.put("GC_LIST", dcList);
            this.domainDetails.put("DEFAULT_NAMING_CONTEXT", bindingDCDefaultNC);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getBindingDC() {
        return this.bindingDC;
    }

    public String getNamingContext() {
        return this.namingContext;
    }

    public String getDnsName() {
        return this.dnsName;
    }

    public String getSourceDCGuid() {
        return this.sourceDCGuid;
    }

    public String getEvtPath() {
        return EVT_PATH;
    }

    public Long getTimeStarted() {
        return this.timeStarted;
    }

    /**
     * Builds a new list on each call, so callers can change it without affecting EVT_VALUE_ARRAY.
     */
    public ArrayList<String> getValuePathList() {
        ArrayList valuePathList = new ArrayList<>();

        for (String valuePath : this.EVT_VALUE_ARRAY) {
            valuePathList.add(valuePath);
        }

        return valuePathList;
    }

    public void setTimeStarted(long timeStarted) {
        // Subtracts a fixed offset and divides by 10000 to get the milliseconds that the query
        // getters pass to Date; e.g. 116444736000010000 becomes 1. Integer division drops any
        // remainder below 10000.
        this.timeStarted = ((timeStarted - 116444736000000000L) / 10000);
    }

    public Long getTimeCompleted() {
        return this.timeCompleted;
    }

    public void setTimeCompleted(long timeCompleted) {
        this.timeCompleted = timeCompleted;
    }

    public boolean hasError() {
        return this.hasErrors;
    }

    public void setError(boolean hasError) {
        this.hasErrors = hasError;
    }

    public String getEvtQueryAll() {
        // Reads timeStarted as epoch milliseconds, so setTimeStarted must run first; with the
        // default 0 the filter starts at the epoch.
        Date dt = new Date(timeStarted);
        String formattedEvtQuery = String.format(evtQueryAll, timeFormat.format(dt));
        return formattedEvtQuery;
    }

    public String getEvtQueryComplete() {
        // Uses the same start-time filter as getEvtQueryAll, but for event 1942.
        Date dt = new Date(timeStarted);
        String formattedEvtQuery = String.format(evtQueryCompletion, timeFormat.format(dt));
        return formattedEvtQuery;
    }

    public void setIsCompleted(boolean isCompleted) {
        this.isCompleted = isCompleted;
    }

    public boolean isCompleted() {
        return this.isCompleted;
    }

    public ArrayList<Properties> getEventList() {
        return this.eventList;
    }

    public void setEventList(ArrayList<Properties> eventList) {
        this.eventList = eventList;
    }

    /**
     * Writes the three identifying keys into the caller's Properties, so the argument is modified;
     * the list then receives the new Properties built by fillProps, not the argument itself.
     */
    public void addEvent(Properties event) {
        event.put("DESTINATION_DC", this.bindingDC);
        event.put("NAMING_CONTEXT", this.namingContext);
        event.put("SOURCE_DSA_GUID", this.sourceDCGuid);

        event = fillProps(event);
        this.eventList.add(event);
    }

    public void setErrorObject(NativeError nErr) {
        this.errHdlr = nErr;
    }

    public NativeError getErrorObject() {
        return this.errHdlr;
    }

    @Override
    public String toString() {
        return (this.bindingDC + ":" + this.namingContext + ":" + this.sourceDCGuid + ":" + this.timeStarted + ":" + this.eventList.toString());
    }

    /**
     * Returns a new Properties whose values are one-element lists keyed by column name, except
     * EVENT_ID, which is a Long; any exception is printed and whatever was filled before it is
     * returned.
     */
    private Properties fillProps(Properties row) {
        Properties prop = new Properties();

        try {
            ArrayList domainList = new ArrayList();
            domainList.add(this.domainName);
            prop.put("DOMAIN_NAME", domainList);

            // Keys are visited in the Properties' hash order, so when several values map to the
            // same column, the last one visited wins.
            Iterator keyItr = row.keySet().iterator();
            String key = "";
            Object value = null;
            String objDN = "";
            String objGUID = "";

            while (keyItr.hasNext()) {
                key = (String) keyItr.next();
                value = row.get(key);
                switch (key) {
                    case "DESTINATION_DC":
                        ArrayList valList = new ArrayList();
                        valList.add(value);
                        prop.put("DEST_DC", valList);
                        break;
                    case "NAMING_CONTEXT":
                        valList = new ArrayList();
                        valList.add(value);
                        prop.put("NAMING_CONTEXT", valList);
                        break;
                    case "SOURCE_DSA_GUID":
                        valList = new ArrayList();
                        HashMap<String, String> uuidVsDCMap = ReplicationUVHCache.getInstance().getDCNameCache();
                        // The GUID is replaced by the DC name cached for it; a GUID missing from
                        // the cache yields a list holding null.
                        value = uuidVsDCMap.get(value);
                        valList.add(value);
                        prop.put("SOURCE_DC", valList);
                        break;
                    default:
                        // Every other key must hold a list of Strings; any other value makes the
                        // cast throw, which ends fillProps early.
                        valList = (ArrayList) value;
                        String objStr;
                        if (!valList.isEmpty()) {
                            // Each string is tested in order: a parsable long becomes EVENT_ID,
                            // else a valid LDAP DN becomes DISTINGUISHED_NAME, else a lowercase
                            // hex-and-hyphen string becomes OBJECT_GUID, else it is dropped; e.g.
                            // "1946" gives EVENT_ID 1946 and "CN=x,DC=a" gives DISTINGUISHED_NAME.
                            for (Object obj : valList) {
                                objStr = (String) obj;
                                ArrayList list = new ArrayList();

                                try {
                                    Long val = Long.parseLong(objStr);
                                    prop.put("EVENT_ID", val);
                                } catch (Exception e) {
                                    try {
                                        LdapName dn = new LdapName(objStr);
                                        list.add(objStr);
                                        prop.put("DISTINGUISHED_NAME", list);
                                        objDN = objStr;
                                    } catch (InvalidNameException ex) {
                                        if (isPatternMatch(objStr, this.GUID_REGEX)) {
                                            list.add(objStr);
                                            prop.put("OBJECT_GUID", list);
                                            objGUID = objStr;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
            }

            //Form the display name, object type attributes using the dn/guid
            if (!objDN.isEmpty()) {
                ArrayList attrList = new ArrayList();
                attrList.add("objectClass");
                attrList.add("name");
                attrList.add("displayName");

                // The search base names the object by the objGUID found in the loop; the DN only
                // decides which search is used.
                String baseDN = "<GUID=" + objGUID + ">";
                String searchString = "(objectClass=*)";
                ArrayList objProps = null;

                // Objects in the binding DC's default naming context are read through the DC
                // search, and all others through the GC search.
                if ((StrUtil.getDefaultNCFromDN(objDN).equalsIgnoreCase(this.bindingDCDefaultNC))) {
                    objProps = ADHandler.getObjectsWithOutListener(this.domainDetails, baseDN, attrList, searchString);
                } else {
                    objProps = ADHandler.getObjectsWithOutListenerFromGCUsingDN(this.domainDetails, baseDN, attrList, searchString);
                }

                if ((objProps != null) && (!objProps.isEmpty())) {
                    Properties attrProp = (Properties) objProps.get(0);
                    ArrayList tempList = new ArrayList();

                    if (attrProp.containsKey("objectClass")) {
                        tempList = (ArrayList) attrProp.get("objectClass");
                        // Keeps only the last objectClass value as OBJECT_TYPE; clear() empties
                        // the list held inside attrProp.
                        value = tempList.get(tempList.size() - 1);
                        tempList.clear();
                        tempList.add(value);
                        prop.put("OBJECT_TYPE", tempList);
                    }

                    // displayName takes precedence over name when both are returned.
                    if (attrProp.containsKey("displayName")) {
                        tempList = (ArrayList) attrProp.get("displayName");
                        prop.put("DISPLAY_NAME", tempList);
                    } else if (attrProp.containsKey("name")) {
                        tempList = (ArrayList) attrProp.get("name");
                        prop.put("DISPLAY_NAME", tempList);
                    }

                } else {
                    // With no search result, the display name falls back to the name parsed from
                    // the DN.
                    ArrayList tempList = new ArrayList();
                    tempList.add(StrUtil.getNameFromDN(objDN));
                    prop.put("DISPLAY_NAME", tempList);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return prop;
    }

    private boolean isPatternMatch(String testString, String pattern) {
        boolean isMatch = Boolean.FALSE;

        // matches() requires the whole string to fit the pattern, and the pattern is compiled
        // again on every call.
        isMatch = Pattern.compile(pattern).matcher(testString).matches();
        return isMatch;
    }

    /**
     * Allows only lowercase hex digits and hyphens, so uppercase GUIDs fail, while strings such as
     * "abc" or "-" pass.
     */
    private static final String GUID_REGEX = "[a-f0-9-]+";
}
