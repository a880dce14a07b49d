package com.adventnet.sym.adsm.common.server.gpomgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class GPOMgmtUtil
{
    private static Logger logger = Logger.getLogger(GPOMgmtUtil.class.getName());

    static JSONArray parseSDDLforUI(String sddl,
	                         String sddlPrefix,
		                 String sidTableName,
		                 JSONObject stringVsAceTypeId,
		                 JSONObject stringVsAppliesTo,
		                 JSONObject accessStringVsBasicPermissionId,
		                 JSONObject accessStringVsAdvancedPermId,
		                 HashMap<Long,Long> accessMaskVsBasicPermId,
		                 HashMap<Long,Long> accessMaskVsAdvancedPermId,
		                 JSONObject basicPermIdVsValues,
		                 JSONObject advancedPermIdVsValues)  {
	JSONArray trusteeRows = new JSONArray();
	try {
	    DataObject trusteeKeys = CommonUtil.getPersistence().get("TrusteeValueMapping", (Criteria) null);
	    int i = 0;
	    // The DACL runs from sddlPrefix up to the "S:" SACL marker, or to the end of the string
	    // when there is no SACL. If the prefix is missing, the result is an empty array.
	    int daclIndex = sddl.indexOf(sddlPrefix);
	    String dacl = "";
	    if(daclIndex!=-1) {
		if(sddl.contains("S:")) {
		    // This assumes "S:" comes after the prefix. If it came earlier, substring would throw,
		    // the catch below would fire, and whatever rows were parsed so far would be returned.
		    dacl = sddl.substring(daclIndex,sddl.indexOf("S:"));
		}
		else {
		    dacl = sddl.substring(daclIndex);
		}
		if(dacl.contains("(")) {
		    i = 0;
		    DataObject sidDO = CommonUtil.getPersistenceNT().get(sidTableName, (Criteria) null);
		    char da[] = dacl.toCharArray();
		    // Each '(' marks the start of an ACE, and the matching ')' closes it. One row is
		    // produced per ACE, taking fields 0 (ACE type), 1 (applies-to flags), 2 (rights) and 5
		    // (trustee) of the ';'-separated parts.
		    for(int j=i;j<da.length;j++) {
			JSONObject trusteeRow = new JSONObject();     //Each row represents a trustee
			if(da[j]=='(') {
			    i = j;
			}
			if(da[j]==')') {
			    String ace = dacl.substring(i+1, j);
		            JSONArray basicPermList = new JSONArray();
			    JSONArray advancedPermList = new JSONArray();
			    String aceComp[] = ace.split(";");
			    String appliesTo = null;
			    for(int k=0;k<aceComp.length;k++) {
				if(k==0) {
				    trusteeRow.put("aceTypeId",stringVsAceTypeId.get(aceComp[k]));
				}
				else if(k==1) {
				    if(aceComp[k].length()>0) {
					appliesTo = aceComp[k];
					trusteeRow.put("appliesTo",stringVsAppliesTo.get(appliesTo));
				    }
				    else {
					// An empty applies-to field is stored as -1.
					trusteeRow.put("appliesTo",-1);
				    }
				}
				else if(k==2) {
				    String perm = aceComp[k];
		                    if(perm.startsWith("0x")) {
					Long permLongValue = Long.parseLong(perm.substring(2),16);
				        if(accessMaskVsBasicPermId.containsKey(permLongValue)) {
					    basicPermList.put(accessMaskVsBasicPermId.get(permLongValue));
					}
			    		else if(accessMaskVsAdvancedPermId.containsKey(permLongValue)) {
					    advancedPermList.put(accessMaskVsAdvancedPermId.get(permLongValue));
					} 
					else {//Permission is combination of many permissions
					    Set accessMasksEntries = accessMaskVsBasicPermId.entrySet();
					    for(Object accessMaskEntry : accessMasksEntries) {
						Map.Entry m = (Map.Entry) accessMaskEntry;
						Long accessMask = (Long)m.getKey();
						// A basic or advanced permission is reported when every bit of its mask is
						// set in the ACE mask. For example, ACE mask 0x7 matches masks 0x1, 0x2,
						// 0x4, 0x3 and so on. removeDependentPermissions later trims the basic
						// list.
						if(Long.valueOf(permLongValue & accessMask).equals(accessMask)) {
						    basicPermList.put(accessMaskVsBasicPermId.get(accessMask));
						}
					    }
					    accessMasksEntries = accessMaskVsAdvancedPermId.entrySet();
					    for(Object accessMaskEntry : accessMasksEntries) {
						Map.Entry m = (Map.Entry) accessMaskEntry;
						Long accessMask = (Long)m.getKey();
						if(Long.valueOf(permLongValue & accessMask).equals(accessMask)) {
						    advancedPermList.put(accessMaskVsAdvancedPermId.get(accessMask));
						}
					    }
					}
				    }
				    else if(accessStringVsBasicPermissionId.has(perm)) {
					// This access string with container inherit ("CI") is forced to basic id 23
					// rather than taking the id from the lookup table.
					if(perm.equalsIgnoreCase("CCSWWPLORC") && appliesTo!=null && appliesTo.equalsIgnoreCase("CI")) {
					    //Notification Register exists in both basic and advanced permissions; report it as basic
					    basicPermList.put(23);  //Notification Register perm - basic Id is 23
					}
					else {
					    basicPermList.put(accessStringVsBasicPermissionId.get(perm));
					}
				    }
				    else if(accessStringVsAdvancedPermId.has(perm)) {
					advancedPermList.put(accessStringVsAdvancedPermId.get(perm));
				    }
				    else {//Permission is combination of many permissions
					Iterator<String> accessString = accessStringVsBasicPermissionId.keys();
					while(accessString.hasNext()) {
					    String actual = accessString.next();
					    boolean flag = false;
					    // An access string is split into two-character rights, for example "CCSW"
					    // becomes "CC" and "SW". The permission matches only if the ACE rights
					    // string contains every pair. The pair order in the ACE is not checked.
					    for(int index=0;index<=actual.length()-1;index+=2) {
						String sub = actual.substring(index,index+2); 
						if(perm.contains(sub)) {
						    flag=true;
						}
						else {
						    flag=false;
						    break;
						}
					    }
					    if(flag) {
						basicPermList.put(accessStringVsBasicPermissionId.get(actual));
					    }
					}
					accessString = accessStringVsAdvancedPermId.keys();
					while(accessString.hasNext()) {
					    String actual = accessString.next();
					    boolean flag = false;
					    for(int index=0;index<=actual.length()-1;index+=2) {
						String sub = actual.substring(index,index+2); 
						if(perm.contains(sub)) {
						    flag=true;
						}
						else {
						    flag=false;
						    break;
						}
					    }
					    if(flag) {
						advancedPermList.put(accessStringVsAdvancedPermId.get(actual));
					    }
					}
				    }
				    removeDependentPermissions(basicPermList, basicPermIdVsValues, accessMaskVsBasicPermId);    //Drop basic permissions implied by a broader one in the list
				    String permString = getPermissionStringForUI(basicPermList, advancedPermList, basicPermIdVsValues, advancedPermIdVsValues);
				    if(permString.length()>0) {
					trusteeRow.put("permString", permString);
				    }
				    trusteeRow.put("basicPermissionId", basicPermList);
				    trusteeRow.put("advancedPermissionId", advancedPermList);
				}
				else if(k==5) {
				    String trustee = aceComp[k];
				    String name = null;
				    if(!trustee.startsWith("S-")) {
					// A trustee given as an alias rather than an "S-" SID is resolved through
					// TrusteeValueMapping to its SID and name. If no mapping row exists, r is null
					// and parsing stops in the catch.
					Row r = trusteeKeys.getRow("TrusteeValueMapping", new Criteria(Column.getColumn("TrusteeValueMapping", "VALUE"), trustee, 0));
					name = (String)r.get("TRUSTEE_NAME");
					trustee = (String)r.get("SID_STRING");
				    }
				    else {
					Row r = trusteeKeys.getRow("TrusteeValueMapping", new Criteria(Column.getColumn("TrusteeValueMapping", "SID_STRING"), trustee, 0));
					if(r!=null) {
					    name = (String)r.get("TRUSTEE_NAME");
					}
					else if(sidDO.getRow(sidTableName, new Criteria(Column.getColumn(sidTableName, "SID_STRING"), trustee, 0))!=null) {
					    name = (String)sidDO.getRow(sidTableName, new Criteria(Column.getColumn(sidTableName, "SID_STRING"), trustee, 0)).get("DISPLAY_NAME");
					}
					else {
					    name = trustee;
					    logger.log(Level.INFO, "Unable to resolve SID String "+trustee);
					}
				    }
				    if(name!=null) {
				        trusteeRow.put("name", name);
				    }
				    trusteeRow.put("trusteeId", trustee);
				    JSONObject selectedList = new JSONObject();
				    selectedList.put(trustee, name);
			            trusteeRow.put("selectedList", selectedList);
				}
			    }
			    trusteeRows.put(trusteeRow);
			}
		    }
		}
	    }
	}
	catch(Exception e) {
	    // Any failure is printed, and the rows collected so far are returned. The caller cannot
	    // tell a partial result from a complete one.
	    e.printStackTrace();
	}
	return trusteeRows;
    }

    static DataObject getDatObjectForSD(long uniqId, boolean withTrusteesMapping) {
	DataObject securityDescriptor = null;
	try {
	    SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentSDMapping"));
	        sq.addSelectColumn(Column.getColumn("ComponentSDMapping", "*"));
	        sq.addSelectColumn(Column.getColumn("SecurityDescriptorDetails", "*"));
	        sq.addSelectColumn(Column.getColumn("SDPermissionsMapping", "*"));
	        sq.addSelectColumn(Column.getColumn("PermissionsMapping", "*"));
	        sq.addSelectColumn(Column.getColumn("SDAppliesToMapping", "*"));
	        sq.addSelectColumn(Column.getColumn("SDACETypeMapping", "*"));
	        sq.addJoin(new Join("ComponentSDMapping", "SecurityDescriptorDetails", new String[]{"SECURITY_DESCRIPTOR_ID"}, new String[]{"SECURITY_DESCRIPTOR_ID"}, 1));
	        sq.addJoin(new Join("SecurityDescriptorDetails", "SDPermissionsMapping", new String[]{"SECURITY_DESCRIPTOR_ID"}, new String[]{"SECURITY_DESCRIPTOR_ID"}, 1));
	        sq.addJoin(new Join("SDPermissionsMapping", "PermissionsMapping", new String[]{"PERMISSION_ID"}, new String[]{"PERMISSION_ID"}, 1));
	        sq.addJoin(new Join("SecurityDescriptorDetails", "SDAppliesToMapping", new String[]{"SECURITY_DESCRIPTOR_ID"}, new String[]{"SECURITY_DESCRIPTOR_ID"}, 1));
	        sq.addJoin(new Join("SecurityDescriptorDetails", "SDACETypeMapping", new String[]{"SECURITY_DESCRIPTOR_ID"}, new String[]{"SECURITY_DESCRIPTOR_ID"}, 1));
	        // Every join is an inner join keyed to one component id. The trustee tables are joined
	        // only on request, and their PRIORITY sort is added before the other sorts, so it is
	        // the primary order.
	        sq.setCriteria(new Criteria(Column.getColumn("ComponentSDMapping", "UNIQUE_COMPONENT_ID"), uniqId, 0));
	    if(withTrusteesMapping) {	
		sq.addSelectColumn(Column.getColumn("TrusteeValueMapping", "*"));
		sq.addSelectColumn(Column.getColumn("SDTrusteeACEMapping", "*"));
		sq.addSelectColumn(Column.getColumn("SDTrusteePermissionMapping", "*"));
		sq.addJoin(new Join("SecurityDescriptorDetails", "SDTrusteeACEMapping", new String[]{"SECURITY_DESCRIPTOR_ID"}, new String[]{"SECURITY_DESCRIPTOR_ID"}, 1));
		sq.addJoin(new Join("SecurityDescriptorDetails", "SDTrusteePermissionMapping", new String[]{"SECURITY_DESCRIPTOR_ID"}, new String[]{"SECURITY_DESCRIPTOR_ID"}, 1));
		sq.addJoin(new Join("SDTrusteeACEMapping", "TrusteeValueMapping", new String[]{"TRUSTEE_ID"}, new String[]{"TRUSTEE_ID"}, 1));
		sq.addSortColumn(new SortColumn(Column.getColumn("SDTrusteeACEMapping", "PRIORITY"), true));
	    }
	        sq.addSortColumn(new SortColumn(Column.getColumn("SDPermissionsMapping", "PRIORITY"), true));
	        sq.addSortColumn(new SortColumn(Column.getColumn("SDAppliesToMapping", "PRIORITY"), true));
	        sq.addSortColumn(new SortColumn(Column.getColumn("SDACETypeMapping", "PRIORITY"), true));
	    securityDescriptor = CommonUtil.getPersistence().get(sq);
	}
	catch(Exception e) {
	    e.printStackTrace();
	}
	return securityDescriptor;
    }


    static String getPermissionStringForUI(JSONArray basicPermList, JSONArray advancedPermList, JSONObject basicPermIdVsValues, JSONObject advancedPermIdVsValues) throws Exception {
	String permString="";
	String permission = "";
	for(int val=0;val<basicPermList.length();val++) {
	    permission = basicPermIdVsValues.getJSONObject(basicPermList.get(val).toString()).getString("text");
	    // The display string is capped near 30 characters. Adding stops once it is longer than 30,
	    // and the final text is cut to 30 with "..." appended. Names already contained in the
	    // string are skipped.
	    if(permString.length()>30) {
		break;
	    }
	    if(!permString.contains(permission)) {
		// The comma test uses val==0 rather than emptiness. If the first basic name were empty,
		// the next name would get a leading comma.
		permString = val==0?permString:permString + ",";
		permString = permString + permission;
	    }
	}
	for(int val=0;val<advancedPermList.length();val++) {
	    permission = advancedPermIdVsValues.getJSONObject(advancedPermList.get(val).toString()).getString("text");
	    if(permString.length()>30) {
		break;
	    }
	    if(!permString.contains(permission)) {
		permString = permString.isEmpty()?permString:permString + ",";
		permString = permString + permission;
	    }
	}
	if(permString.length()>30) {
	    permString = permString.substring(0,30);
	    permString = permString + "...";
	}
	return permString;
    }

    static void removeDependentPermissions(JSONArray basicPermList, JSONObject basicPermIdVsValues, HashMap<Long,Long> accessMasksVsId) {
	// Only permissions whose value object has "accessMask" take part. The TreeSet needs those
	// masks to be mutually comparable.
	TreeSet accessMasks = new TreeSet();
	for(Object obj : basicPermList) {
	    JSONObject permValues = basicPermIdVsValues.getJSONObject(obj.toString());
	    if(permValues.has("accessMask")) {
		accessMasks.add(permValues.get("accessMask"));
	    }
	}
	// Masks are walked from largest to smallest, so the broadest permissions claim their subsets
	// first. A mask already queued for removal does not remove anything further.
	Iterator itr = accessMasks.descendingIterator();
	List<Long> toBeRemovedAccessMasks = new ArrayList<Long>();
	while(itr.hasNext()) {
	    Long accessMask = (Long) itr.next();
	    if(!toBeRemovedAccessMasks.contains(accessMask)) {
		Iterator itr2 = accessMasks.iterator();	//Generate a new iterator and iterate it for every parent access mask value
		while(itr2.hasNext()) {
		    Long child = (Long) itr2.next();
		    // A child mask whose bits all lie inside a larger mask is implied by it and is queued
		    // for removal. Masks are compared by reference with !=, and equal values appear only
		    // once in the TreeSet.
		    if(child!=accessMask && (accessMask & child)==child) {
			toBeRemovedAccessMasks.add(child);
		    }
		}
	    }
	}
	for(Long accessMask : toBeRemovedAccessMasks) {
	    FcJSONUtility.removeFromJSONArray(basicPermList, accessMasksVsId.get(accessMask));
	}
    }


    public static ArrayList getDisabledGPOs(String domainName) {
	ArrayList disabledGPOs = new ArrayList();
	try {
	    DomainHandler.updateDomainDatas(domainName, CommonUtil.ADMIN_LOGIN_ID, new String[]{"GroupPolicyContainer"});//No I18N
	    Criteria crit = new Criteria(Column.getColumn("ADSMGPODetails", "DOMAIN_NAME"), domainName, 0);//No I18N
	    crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails", "IS_DELETED"), 1, 0));//No I18N
	    // Matches rows for the domain whose IS_DELETED equals 1 and whose GPO_FLAGS is not 0. The
	    // domain data is refreshed first, so the table reflects the directory.
	    crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails", "GPO_FLAGS"), 0, 1));//No I18N
	    DataObject dataObject = CommonUtil.getPersistence().get("ADSMGPODetails", crit);//No I18N
	    if(!dataObject.isEmpty()) {
		Iterator itr = dataObject.getRows("ADSMGPODetails");//No I18N
		while(itr.hasNext()) {
		    Row r = (Row)itr.next();
		    Properties props = new Properties();
		    props.put("distinguishedName", r.get("GPO_DN"));//No I18N
		    props.put("displayName", r.get("DISPLAY_NAME"));//No I18N
		    props.put("flags", r.get("GPO_FLAGS"));//No I18N
		    disabledGPOs.add(props);
		}
	    }
	}
	catch(Exception e) {
	    e.printStackTrace();
	}
	return disabledGPOs;
    }


    public static void fileWrite(List lines, String fileLocation, String encoding) throws Exception
    {
	BufferedWriter bw = null;
	if(encoding!=null) {
	    bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileLocation), encoding));
	}
	else {
	    // With no encoding given, the platform default charset is used.
	    bw = new BufferedWriter(new FileWriter(fileLocation));
	}
	int noOfLines = lines.size();
	for(int i=0;i<noOfLines;i++) {
	    String curLine = lines.get(i).toString();		//No I18N
	    // Three kinds of line are dropped: empty lines other than the last, a "[section]" header
	    // immediately followed by another header, and a header on the last line. This keeps empty
	    // sections out of the written file. The next line is cast to String, so lists holding
	    // other types would fail here.
	    if((i==noOfLines-1 && curLine.startsWith("[")) || (i<noOfLines-1 && (curLine.isEmpty() || (curLine.startsWith("[") && ((String)lines.get(i+1)).startsWith("["))))) {		//No I18N
		continue;
	    }
	    bw.write(curLine);
	    bw.newLine();
	}
	// If a write throws, the writer is not closed.
	bw.flush();
	bw.close();
    }

    public static void updateGpoVersion(String localGpoLocation,String remoteGpoLocation,String domainName,Long loginId , String gpoDN,int countToIncrementBy,String machineOrUserFolder) throws LocalizedException,Exception
    {
        String gptDotIniLocalPath = localGpoLocation+File.separator+"GPT.INI";
        String gptDotIniRemotePath = remoteGpoLocation+File.separator+"GPT.INI";

        int versionNumber = calculateGpoVersion(domainName, loginId, gpoDN, countToIncrementBy, machineOrUserFolder);

        String line       = ""; //NO I18N
        List allLines     = new ArrayList();
        FileReader fr     = new FileReader(gptDotIniLocalPath);
        BufferedReader br = new BufferedReader(fr);

        while((line=br.readLine())!=null)
        {
            // Every line containing "Version", not only the key itself, is rewritten as
            // "Version=<new value>".
            if(line.contains("Version"))//NO I18N
            {
                String replaceString = "Version=" + ((Integer)versionNumber).toString();	     //NO I18N
                allLines.add(replaceString);
            }
            else
            {
                allLines.add(line);
            }
        }
        br.close();
        // The local GPT.INI is rewritten first, then the directory versionNumber is set, and only
        // then is the file copied to the remote path.
        fileWrite(allLines,gptDotIniLocalPath,null);

        Properties props = new Properties();
        props.put("ATTRIB_LDAP_NAME","versionNumber");//No I18N
        props.put("ATTRIB_VALUE",((Integer)versionNumber).toString());//No I18N
        ADHandlerGPO.setGPOProperties(domainName,loginId,gpoDN,props);
        ADHandler.writeToFile(domainName,loginId,gptDotIniLocalPath,gptDotIniRemotePath);
    }

    /**
     * 32 bit version of group policy
     * 16 bits ==> 1st 16 bits ==> User version
     * 16 bits ==> 2nd last 16 bits ==> Computer 
     */
    public static int calculateGpoVersion(String domainName,Long loginId , String gpoDN,int countToIncrementBy,String machineOrUserFolder) throws LocalizedException,Exception
    {
    	ArrayList attrList      = new ArrayList(1);
    	attrList.add("versionNumber");//NO I18N
    	Properties versionNumberDetails= ADHandler.getObjectProperties(domainName,loginId,gpoDN,attrList);
    	String currentVersion   = (String)((ArrayList) versionNumberDetails.get("versionNumber")).get(0);//No I18N
    	int newCount            = -1;
    	//versionNumber holds the user version in the upper 16 bits and the computer version in the lower 16 bits
    	int twoPowerSixteen     = (int) Math.pow(2,16); //16 bit space is available for user and computer version.
    	// versionNumber keeps the user version in the high 16 bits and the computer version in the
    	// low 16 bits. For example, 196613 = 3*65536 + 5 gives userVersion 3 and computerVersion
    	// 5. Integer.parseInt throws on a non-numeric value, and the exception reaches the caller.
    	int userVersion         = (int)Integer.parseInt(currentVersion)/twoPowerSixteen; //truncated result is of interest
    	int userVersionLeftShiftedBeforeUpdate = userVersion * twoPowerSixteen;
    	int computerVersion     = Integer.parseInt(currentVersion) - (int)userVersionLeftShiftedBeforeUpdate;
    	int userVersionLeftShifted = userVersionLeftShiftedBeforeUpdate;
    	if(machineOrUserFolder.equalsIgnoreCase("Machine"))//NO I18N
    	{
    		// The increment wraps modulo 65535, so the part never reaches 65535. A result of 0 is
    		// bumped to 1. With computerVersion 65534 and an increment of 1 the result is 0, which
    		// becomes 1.
    		computerVersion = (countToIncrementBy + computerVersion) % 65535;
    		computerVersion = (computerVersion==0)?(1):(computerVersion);
    	}
    	else if(machineOrUserFolder.equalsIgnoreCase("User"))//NO I18N
    	{
    		// The user part follows the same wrap rule and is then shifted back into the high 16
    		// bits. Any other folder value leaves both parts unchanged, so the stored version is
    		// returned as it was.
    		userVersion = (countToIncrementBy + userVersion) % 65535;
    		userVersion = (userVersion==0)?(1):(userVersion);
    		userVersionLeftShifted = (userVersion) * (twoPowerSixteen);
    	}
    	// The halves are recombined by addition. This works because the computer part is always
    	// below 65536.
    	newCount=(userVersionLeftShifted+computerVersion) ;
    	return newCount;
    }
    
}
