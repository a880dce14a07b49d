/*
 * Static helpers for the web layer. They join string arrays and lists into display text, check the
 * session user's permissions through ClientAuthorizationUtil, and write small XML or JSON replies
 * straight into a servlet response. They also validate, store and measure uploaded image files.
 * Several methods read or write the persistence layer through CommonUtil, for example mailbox
 * objects, OU details, report action ids and the SystemUtility row that holds the logo settings.
 * Session state is shared by key: the login id, the auth object and a JSON map of form beans keyed
 * by a "uid". Many methods catch their own exceptions, print them and return a default such as an
 * empty string, list or table.
 */
package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPhotoMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkExecuteFormBean;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormBean;
import com.calvodex.o365.server.admin.PersonalizeHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.image4j.codec.ico.ICODecoder;

import org.apache.struts.upload.FormFile;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * All members are static, so callers use the class directly. The only shared state is the fixed
 * upload root, the logger and two constants.
 */
public class ClientUtil{

	
    public static final int OBJECTLIST_TRIM_SIZE = 6;
    /**
     * The single character U+FFFF. It falls in Unicode category C, so the pattern in
     * removeInvalidChars removes it as well.
     */
    public static final String inValidChar = "\uffff";
    
    /**
     * Upload root, resolved against the JVM working directory: its parent, then webapps/adp. It
     * ends with a separator so that storeFile can append a relative subdirectory and a file name
     * directly. It is computed once when the class loads, so a later change to user.dir has no
     * effect.
     */
    private static String imageDir = System.getProperty("user.dir") + File.separator + ".." + File.separator + "webapps" + File.separator + "adp" + File.separator;
    protected static Logger logger = Logger.getLogger("ADMangLogger");

    /**
     * Writes an uploaded file under imageDir and returns its path relative to that root. args[0]
     * is the file name and args[1] a subdirectory; both entries are required. The subdirectory is
     * joined without a separator, so it must be empty or end with one. Example: args {"logo.png",
     * "images/logos/"} writes imageDir + "images/logos/logo.png" and returns
     * "images/logos/logo.png". Any failure is rethrown after both streams are closed.
     */
    public static String storeFile(FormFile formFile , String... args)	throws  Exception 
    {
        FileOutputStream fout = null;
        InputStream fileInput = null;
        try 
        {
            fileInput = formFile.getInputStream();
            // The buffer is sized by available() and filled by a single read call.
            byte[] file = new byte[fileInput.available()];
            fileInput.read(file);
            
            
            String imageLocation = imageDir;

            // An empty args[1] keeps the root itself; otherwise the subdirectory is appended
            // exactly as given.
            if(!"".equals(args[1])){
                imageLocation = imageDir + args[1];                
            }        

            // The target directory and any missing parents are created at this point, before the
            // file name is checked below.
            File  saveDir = new File(imageLocation);
            if (!saveDir.exists())
            {
                    saveDir.mkdirs();
            }
            // isValidFileName keeps path separators out of the name, so the name cannot point into
            // another directory.
            if(!ClientUtil.isValidFileName(args[0])){
                throw new Exception("Invalid filename");
            }
            File writeFile = new File(imageLocation+args[0]);
            // FileOutputStream truncates an existing file of the same name, so a repeat upload
            // replaces the earlier content.
            fout = new FileOutputStream(writeFile);
            fout.write(file);
            return (args[1]+args[0]);
        } 
        catch(Exception ex) {
            throw ex;
        } 
        finally 
        {
            if (fout!=null) {try{fout.close();}catch(Exception e){e.printStackTrace();}}
            if (fileInput!=null){try{fileInput.close();}catch(Exception e){e.printStackTrace();}}
        }
    }
   

	/**
	 * Sorts distinguished names into users and groups by looking them up in ADSMMailBoxObjects.
	 * The names are joined into one OR of equality criteria, so a single query fetches every
	 * matching row. Names with no matching row are left out of the result. If the query fails, the
	 * returned table is empty because both keys are put only at the end.
	 */
	public static Hashtable getUserGroupList(String[] ar)
    {
		Hashtable hash = new Hashtable();
        try
        {
            ArrayList userList = new ArrayList();
            ArrayList groupList = new ArrayList();
            Criteria crit = null;
            for(int i=0;ar!=null && i<ar.length;i++)
            {
                if(crit == null)
                    crit = new Criteria(new Column("ADSMMailBoxObjects","DISTINGUISHED_NAME"),ar[i],QueryConstants.EQUAL);
                else
                    crit = crit.or(new Criteria(new Column("ADSMMailBoxObjects","DISTINGUISHED_NAME"),ar[i],QueryConstants.EQUAL));
            }
            // A null or empty array builds no criteria. The query is then skipped and both keys
            // map to empty lists.
            if(crit == null)
            {
                hash.put("users",userList);
                hash.put("groups",groupList);
                return hash;
            }
            DataObject obj = CommonUtil.getPersistence().get("ADSMMailBoxObjects",crit);
            Iterator it = obj.getRows("ADSMMailBoxObjects");
            while(it.hasNext())
            {
                Row r = (Row)it.next();
                String objClass = (String)r.get("OBJECT_CLASS");
                // Only an OBJECT_CLASS of "group", in any case, counts as a group. Every other
                // class, contacts included, goes into the users list.
                if(objClass.equalsIgnoreCase("group"))
                {
                    groupList.add(r.get("DISTINGUISHED_NAME"));
                }
                else
                {
                    userList.add(r.get("DISTINGUISHED_NAME"));
                }
            }
            hash.put("users",userList);
            hash.put("groups",groupList);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return hash;
	 }
     
     /**
      * Copies the array into a new ArrayList in order; null gives an empty list.
      */
     public static ArrayList getList(String[] ar)
    {
        ArrayList l = new ArrayList();
        for(int i=0;ar!=null && i<ar.length;i++)
        {
            l.add(ar[i]);
        }
        return l;
	 }
     
    /**
     * Joins with a bare comma and no space. Example: {"a","b"} gives "a,b". Null or empty input
     * gives "".
     */
    public static String getString(String[] ar)
    {
        StringBuffer str = new StringBuffer();
        for(int i=0;ar!=null && i<ar.length;i++){
            if(str.length()>0){
                str.append(",");
            }
			str.append(ar[i]);
        }
        return str.toString();
	 }

    /**
     * Joins at most limit entries with commas. Example: {"a","b","c"} gives "a,b" with limit 2 and
     * "a,b,c" with limit 5. The array must not be null, and a zero or negative limit gives "".
     */
    public static String getString(String[] ar, int limit)
    {
        StringBuilder trimString = new StringBuilder();
        if(ar.length <= limit){
            limit = ar.length;
        }
        for(int counter=0;counter<limit;counter++)
        {
            if(counter != 0)
            {
                trimString.append(",");
            }
            trimString.append(ar[counter]);
        }
        return trimString.toString();
    }


    /**
     * Unlike the array version, separates entries with a comma and a space; a null list gives "".
     */
    public static String getString(ArrayList list){
        StringBuilder str = new StringBuilder();
       
        for(int index=0;list!=null&&index<list.size();index++){
			if(str.length()>0){
				str.append(", ");
			}
			str.append(list.get(index));
        }
        return str.toString();
	 }     

     /**
      * Same join but with "; " between entries; for example, [x, y] becomes "x; y".
      */
     public static String getSemicolonSepString(ArrayList list){
        StringBuilder str = new StringBuilder();
       
        for(int index=0;list!=null&&index<list.size();index++){
			if(str.length()>0){
				str.append("; ");
			}
			str.append(list.get(index));
		 }
        return str.toString();
	 }

    /**
     * Collects the ATTRIB_ID of each table, joined by ";" without a space; ids 5 and 9 give "5;9".
     * A table without that key contributes the text "null".
     */
    public static String getSemicolonSepAttribString(ArrayList<Hashtable> list){
        StringBuilder str = new StringBuilder();
       
         if(list != null){
             for(Hashtable tempTable : list){
                Integer attributeId = (Integer)tempTable.get("ATTRIB_ID");
                if(str.length()>0){
				str.append(";");
                }
			str.append(attributeId);
             }
         }
        return str.toString();
	 }
    
    /**
     * Linear search using equals. The loop does not stop at a hit, so the index of the last match
     * is returned: {3,7,3} searched for 3 gives 2. A null array, a null value or no match gives
     * -1.
     */
    public static int indexOf(Long[] ar, Long val)
    {
        int index = -1;
        if(ar==null || val==null)
            return index;
        for(int i=0;i<ar.length;i++)
        {
            if(ar[i].equals(val))
            {
                index = i;
            }
        }
        return index;
    }

    /**
     * Finds the entry whose DISTINGUISHED_NAME equals ouDNName, ignoring case. It returns that
     * entry's OU_NAME followed by the location from ReportAttributeHandler in square brackets. If
     * several entries match, the last one wins; with no match the result is "". Both ouList and
     * ouDNName must be non-null.
     */
    public static String getOUName(String domainName, ArrayList ouList, String ouDNName){
        String ouName = "";
        for(int k=0;k<ouList.size();k++)
        {
                Properties ouProp = (Properties)ouList.get(k);
                String ouDN = ouProp.getProperty("DISTINGUISHED_NAME");
                        if(ouDNName.equalsIgnoreCase(ouDN))
                {
                                String ou = ReportAttributeHandler.getInstance().getLocation(domainName, ouDNName);
                                ouName = ouProp.getProperty("OU_NAME") + "[" + ou + "]";
                }
        }
        return ouName;
    }



    /**
     * Reads six attributes of one OU from the directory through ADHandler. It returns the first
     * name value as OU_NAME, together with the given distinguished name. As a side effect, the
     * details are stored in ADSMOUDetails. Each attribute arrives as a list, hence the get(0)
     * calls. On failure the returned Properties may be empty.
     */
    public static Properties getOUDetails(String domainName, String ouDNName, Long loginId){
        Properties p = new Properties();
        try{
            ArrayList attrList = new ArrayList();
            attrList.add("name");
            attrList.add("managedBy");
            attrList.add("whenCreated");
            attrList.add("whenChanged");
            attrList.add("objectGUID");
            attrList.add("description");
            Properties ouDetails = ADHandler.getObjectProperties(domainName,loginId,ouDNName,attrList);
            
            
            // Only the first value of the multi-valued name attribute is kept.
            ArrayList ouNameList = (ArrayList)ouDetails.get("name");
            String ouFirstName = (String)ouNameList.get(0);
            p.put("OU_NAME", ouFirstName);
            p.put("DISTINGUISHED_NAME", ouDNName);

            // This runs after the result is filled in and catches its own errors, so a storage
            // failure does not change what is returned.
            addOrUpdateDBWithOUDetails(ouDetails, domainName, ouDNName);

         }catch(Exception e){
                e.printStackTrace();
         }
        return p;
    }


    /**
     * Inserts a row for the OU, keyed by its objectGUID, only when no row with that GUID exists;
     * an existing row is left unchanged. The creation and change times arrive as strings and are
     * parsed to Long. Any error, such as a missing required attribute, is printed and the insert
     * is skipped.
     */
    private static void addOrUpdateDBWithOUDetails(Properties ouDetails, String domainName, String ouDNName){
        try{
            ArrayList objectGUIDList = (ArrayList)ouDetails.get("objectGUID");
            String objectGUID = (String)objectGUIDList.get(0);
            DataObject obj = null;
            Criteria crit = new Criteria(new Column("ADSMOUDetails","OBJECT_GUID"), objectGUID, QueryConstants.EQUAL);
            obj =CommonUtil.getPersistence().get("ADSMOUDetails",crit);
            if(obj.isEmpty()){
                obj = null;
                Row row = new Row("ADSMOUDetails");
                row.set("DOMAIN_NAME",domainName);
                ArrayList ouNameList = (ArrayList)ouDetails.get("name");
                String ouName = (String)ouNameList.get(0);
                row.set("NAME", ouName);
                row.set("DISTINGUISHED_NAME",ouDNName);
                row.set("MANAGED_BY", ouDetails.get("managedBy"));
                ArrayList whenCreatedList = (ArrayList)ouDetails.get("whenCreated");
                Long whenCreated = Long.parseLong((String)whenCreatedList.get(0));
                row.set("WHEN_CREATED", whenCreated);
                ArrayList whenChangedList = (ArrayList)ouDetails.get("whenChanged");
                Long whenChanged = Long.parseLong((String)whenChangedList.get(0));
                row.set("WHEN_CHANGED", whenChanged);
                row.set("OBJECT_GUID", objectGUID);
                ArrayList descriptionList = (ArrayList)ouDetails.get("description");
                // A null description list leaves DESCRIPTION unset instead of failing.
                if(descriptionList != null){
                    String description = (String)descriptionList.get(0);
                    row.set("DESCRIPTION", description);
                }
                obj = CommonUtil.getPersistence().constructDataObject();
                obj.addRow(row);
                CommonUtil.getPersistence().add(obj);
            }

        }catch(Exception e){
                e.printStackTrace();
         }
    }

    /**
     * Breaks long text by inserting spaces. Each pass looks at the next size characters. If they
     * contain a space, output runs up to and including the first space; otherwise the whole chunk
     * is emitted with a space appended. Example with size 4: "ab cdefg" emits "ab ", then "cdef ",
     * then the tail "g", giving "ab cdef g". Null gives "". size must be positive, or the loop
     * cannot advance.
     */
    public static String getSplitString(String s, int size)
    {
        StringBuffer buf = new StringBuffer();
        if(s!=null){
            int len = s.length();
            int l=0;
            while(len > size)
            {
                String str = s.substring(l,l+size);
                int index = str.indexOf(" ");
                if(index == -1)
                {
                    buf.append(str+" ");
                    len = len - size;
                    l = l + size;
                }
                else
                {
                    buf.append(str.substring(0,index+1));
                    len = len - (index+1);
                    l = l + (index+1);
                }
            }
            
            buf.append(s.substring(l));
        }
        return buf.toString();
    }

    
    
    /**
     * Strings longer than size are cut to size characters plus "..": ("abcdef", 3) gives "abc..".
     * Null gives "-".
     */
    public static String getTruncatedString(String str, int size)
    {
        if(str!=null)
        {
            int len = str.length();
            if(len > size)
            {
                str = str.substring(0,size);
                str = str+"..";
            }
        }
        else
        {
            str="-";
        }
        return str;
    }

    /**
     * Sends a status element carrying only the messageType and message attributes.
     */
    public static  void setStatusXMLElement(HttpServletResponse response,String messageType,String message)
    {
        setStatusXMLElement(response, messageType, message, new Properties());
    }
    /**
     * Replies with text/xml in the form <data><status messageType=.. message=.. ../></data>. Each
     * key in prop becomes a further attribute. Because setAttribute replaces, a prop key named
     * message or messageType overrides the argument. The XML is serialized into a byte buffer
     * first and then printed through the response writer. On an error the exception is printed and
     * the reply may stay empty.
     */
    public static  void setStatusXMLElement(HttpServletResponse response,String messageType,String message,Properties prop)
    {
            ByteArrayOutputStream outNode=null;
            try
            {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setValidating(true);
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    Document document = builder.newDocument();
                    Element data = document.createElement("data");
                    document.appendChild(data);

                    Element creationStatusElement = document.createElement("status");
                    creationStatusElement.setAttribute("messageType", messageType);
                    creationStatusElement.setAttribute("message",message);
					Enumeration e = prop.keys();
					while(e.hasMoreElements()){
						String key = (String)e.nextElement();
						creationStatusElement.setAttribute(key,prop.getProperty(key));
					}
                    data.appendChild(creationStatusElement);
                    
                    //write the elements to outputstream
                    response.setContentType("text/xml");
                    DOMSource source = new DOMSource(data);
                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    // The transformer encodes the bytes in the file.encoding charset and names
                    // that charset in the XML header. writer.print then turns the buffer back into
                    // text through ByteArrayOutputStream.toString, which uses the platform default
                    // charset.
                    transformer.setOutputProperty("encoding",System.getProperty("file.encoding"));
                    outNode = new ByteArrayOutputStream();
                    StreamResult result = new StreamResult(outNode);
                    transformer.transform (source , result);
                    PrintWriter writer = response.getWriter();
                    writer.print( outNode );


            }
            catch(Exception e)
            {
                    e.printStackTrace();
            }
    }



    /**
     * Replies with <data><count value=N/> followed by one ACE element per entry. Each entry must
     * be a Properties object. Each of its keys becomes an attribute holding the toString of the
     * stored value, so non-string values are accepted. Two entries give a count value of "2". A
     * null list lands in the catch before anything is written.
     */
    public static  void setACLXMLElement(HttpServletResponse response,ArrayList acList)
    {
        ByteArrayOutputStream outNode=null;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.newDocument();

            Element data = document.createElement("data");
            document.appendChild(data);

                // write count
            Element count = document.createElement("count");
            count.setAttribute("value",new Integer(acList.size()).toString()); 
            data.appendChild(count);

            Enumeration keys=null;
			for(Object object : acList){
                Element aceElement = document.createElement("ACE");
                Properties properties = (Properties)object;
                keys = properties.keys(); 
                while(keys.hasMoreElements())
				{
                    String key = (String)keys.nextElement();
                    aceElement.setAttribute(key,properties.get(key).toString());
                }
                data.appendChild(aceElement);
            }
            response.setContentType("text/xml");
            DOMSource source = new DOMSource(data);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            outNode = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(outNode);
            transformer.transform (source , result);
            PrintWriter writer = response.getWriter();
            writer.print( outNode );  
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Replies with <data><format formatValue=../></data>. Unlike setStatusXMLElement, no output
     * encoding is set, so the transformer's default applies.
     */
    public static  void setFormatXMLElement(HttpServletResponse response,String formatValue)
    {
            ByteArrayOutputStream outNode=null;
            try
            {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setValidating(true);
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    Document document = builder.newDocument();
                    Element data = document.createElement("data");
                    document.appendChild(data);
                    Element format = document.createElement("format");
                    format.setAttribute("formatValue", formatValue);
                    data.appendChild(format);
                    response.setContentType("text/xml");
                    DOMSource source = new DOMSource(data);
                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    outNode = new ByteArrayOutputStream();
                    StreamResult result = new StreamResult(outNode);
                    transformer.transform (source , result);
                    PrintWriter writer = response.getWriter();
                    writer.print( outNode );  
            }
            catch(Exception e)
            {
                    e.printStackTrace();
            }
    }
    

    /**
     * Delegates to ClientAuthorizationUtil for a single action id, boxing the primitive.
     */
    public static boolean checkAuthorization(HttpServletRequest request,long id)
    {
        return ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(id));
    }

    /**
     * Returns true when the request's user holds at least one of the action ids. Every id is
     * checked even after a hit, and an empty array gives false.
     */
    public static boolean checkAuthorization(HttpServletRequest request,long[] id)
    {
        Boolean isAuthorized = false;
        for(int i=0;i<id.length;i++){
            if(ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(id[i]))){
                isAuthorized = true;
            }
        }
        return isAuthorized;
    }

    public static boolean checkAuthorization(HttpServletRequest request,Long id)
    {
        return ClientAuthorizationUtil.isAuthorized(request,id);
    }

    /**
     * Same any-of rule for boxed ids; a null element is passed on unchanged.
     */
    public static boolean checkAuthorization(HttpServletRequest request,Long[] id)
    {
        Boolean isAuthorized = false;
        for(int i=0;i<id.length;i++){
            if(ClientAuthorizationUtil.isAuthorized(request,id[i])){
                isAuthorized = true;
            }
        }
        return isAuthorized;
    }
    
    /**
     * Checks one action id within the named domain for the request's user.
     */
    public static boolean checkAuthorization(HttpServletRequest request,String domainName,long id)
    {
        return ClientAuthorizationUtil.isAuthorized(request,domainName,Long.valueOf(id));
    }
    
    /**
     * Same check, made against an auth object instead of a request.
     */
    public static boolean checkAuthorization(ADMPAuthObject authObject,String domainName,long id)
    {
        return ClientAuthorizationUtil.isAuthorized(authObject,domainName,Long.valueOf(id));
    }
    
    /**
     * Checks whether user has action_id access for reportable domains.
     * @param authObject
     * @param domainList
     * @param actionId
     * @return true if the user is authorized
     */
    public static boolean checkAuthorization(ADMPAuthObject authObject, ArrayList<String> domainList, long actionId)
    {
        return ClientAuthorizationUtil.isAuthorized(authObject,domainList,Long.valueOf(actionId));
    }

    /**
     * Any-of check over several action ids in one domain; an empty array gives false.
     */
    public static boolean checkAuthorization(HttpServletRequest request,String domainName,long[] id)
    {
        Boolean isAuthorized = false;
        for(int i=0;i<id.length;i++){
            if(ClientAuthorizationUtil.isAuthorized(request,domainName,Long.valueOf(id[i]))){
                isAuthorized = true;
            }
        }
        return isAuthorized;
    }
    /**
     * loginId is not passed on, so the result depends only on the table, the domain and the id.
     */
    public static boolean checkAuthorization(Hashtable domainVsIds,String domainName,long id,Long loginId)
    {
      return checkAuthorization(domainVsIds,domainName,id);
    }
   
    /**
     * Checks one action id for the domain against a table supplied by the caller, not against the
     * session.
     */
    public static boolean checkAuthorization(Hashtable domainActionMap, String domainName, long id)
    {
        return ClientAuthorizationUtil.isAuthorized(domainActionMap,domainName,Long.valueOf(id));
    }
    
    
    /**
     * As in the single-id form, loginId is dropped and the any-of check below decides.
     */
    public static boolean checkAuthorization(Hashtable domainVsIds, String domainName, long id[],Long loginId)
    {
      return checkAuthorization(domainVsIds,domainName,id);
    }
       
    /**
     * Returns true when any id is authorized for the domain in the given table; an empty array
     * gives false.
     */
    public static boolean checkAuthorization(Hashtable domainVsIds,String domainName,long id[])
    {
    	Boolean isAuthorized = false;
    	for(int i=0;i<id.length;i++){
    		 if(ClientAuthorizationUtil.isAuthorized(domainVsIds,domainName,Long.valueOf(id[i]))){
    			 isAuthorized = true;
    		 }
    	}	
        return isAuthorized;
    }

    /**
     * Returns true only when checkStatus is set and the request's user lacks the action in the
     * domain. With checkStatus false the result is always false.
     */
    public static boolean getModifyStatus(boolean checkStatus,String domainName,HttpServletRequest request,long id,String type)
    {
        boolean b = false;
        if(checkStatus && !ClientAuthorizationUtil.isAuthorized(request,domainName,Long.valueOf(id)))
        {
            b = true;
        }
        return b;
    }
    
    /**
     * Looks up the ACTION_ID bound to a report in ADSMReports. Returns null when the report is
     * unknown or the query fails.
     */
    public static Long getActionId(Integer reportId){
        Long actionId = null;
        try{
            String tableName = "ADSMReports";
		Column col = new Column(tableName,"REPORT_ID");
		Criteria crit = new Criteria(col, reportId, QueryConstants.EQUAL);
		DataObject dob = CommonUtil.getPersistence().get(tableName,crit);   
            if(!dob.isEmpty()){
                Row r = dob.getFirstRow(tableName);
                actionId = (Long)r.get("ACTION_ID");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return actionId;
    }

    /**
     * Returns true only when checkStatus is set and the user lacks the action id; no domain is
     * involved.
     */
    public static boolean getTextBoxStatusString(boolean checkStatus,HttpServletRequest request,long id)
    {
        boolean b = false;
        if(checkStatus && !ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(id)))
        {
            b = true;
        }
        return b;
    }

    /**
     * Turns the check above into the HTML attribute text "disabled", or "" otherwise.
     */
    public static String getCheckBoxStatusString(boolean checkStatus,HttpServletRequest request,long id)
    {
      if(ClientUtil.getTextBoxStatusString(checkStatus, request, id))
      {
        return "disabled";
      }
        return "";
    }

    

    /**
     * Returns "checked" or "" for an action's checkbox. If a role DataObject is given, it takes
     * precedence and is searched for an ADMPRolePermissions row. Otherwise the submitted actions
     * array is scanned. OFFICE365_TAB_ACTION_ID counts as checked when any of its sub-action ids
     * is present. With both sources null the result is "". actionId must not be null.
     */
    public static String getRoleCheckStatus(DataObject roleObj,String[] actions,Long actionId)
    {
        String str = "";
        if(roleObj!=null)
        {
            try{
                Criteria crit = new Criteria(new Column("ADMPRolePermissions","ACTION_ID"), actionId,QueryConstants.EQUAL);
                if(actionId.equals(DelegationUtil.OFFICE365_TAB_ACTION_ID))
                {
                	// For the tab id, any row whose ACTION_ID is IN the sub-action set satisfies
                	// the search.
                	crit = new Criteria(new Column("ADMPRolePermissions","ACTION_ID"), DelegationUtil.ADMP_O365_SUB_ACTION_IDS,QueryConstants.IN);
                }
                Row r = roleObj.getRow("ADMPRolePermissions",crit);
                if(r!=null)
                {
                    str = "checked";
                }
            }catch(Exception e){e.printStackTrace();}
        }else if(actions!=null){
        	
        	if(actionId.equals(DelegationUtil.OFFICE365_TAB_ACTION_ID))
            {
        		// Only OMP_INT_MGMT_ACTION_ID and OMP_INT_REPORT_ACTION_ID are tested here,
        		// compared by their string forms.
        		for(int i=0;i<actions.length;i++){
        			if(actions[i].equals(DelegationUtil.OMP_INT_MGMT_ACTION_ID.toString()) || actions[i].equals(DelegationUtil.OMP_INT_REPORT_ACTION_ID.toString()))
        			{
        				str = "checked";
        				break;
        			}
        		}
            }else{
                // The submitted actions are strings, so actionId is compared through toString.
                for(int i=0;i<actions.length;i++)
                {
                	if(actions[i].equals(actionId.toString()))
                    {
                        str = "checked";
                    }
                }
        	}
        }
        return str;
    }

    /**
     * Escapes a string for a quoted JavaScript literal. Backslashes are doubled first, so the
     * backslashes later added before quotes are not doubled again. Newlines are removed, and
     * carriage returns become the two characters \r. The marker :BACKSLASH: is handled last, so
     * the single backslash it yields stays single. Example: a"b\ becomes a\"b\\. Null gives null.
     */
    public static String scriptEscape(String str)
    {
        if(str == null)
            return null;
        String[] chars = {"\\","\"","'","\n","\r",":BACKSLASH:"};
        String ret=str;
        for(String s : chars)
        {
            if(ret.contains(s))
            {
                if(s.equalsIgnoreCase("\\"))
                    ret = ret.replaceAll("\\\\","\\\\\\\\");
                else if(s.equalsIgnoreCase("\n"))
                    ret = ret.replaceAll(s,"");
                else if(s.equalsIgnoreCase("\r"))
                    ret = ret.replaceAll(s,"\\\\r");
                else if(s.equalsIgnoreCase(":BACKSLASH:"))
                	ret = ret.replaceAll(s,"\\\\");
                else
                    ret = ret.replaceAll(s, "\\\\"+s);
            }
        }
        return ret;
    }
    
    /**
     * Turns &, >, <, " and ' into entities and each carriage return into <br/>; line feeds pass
     * through unchanged. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Null gives null.
     */
    public static String htmlEscape(String str)
    {
        if(str == null)
            return null;
        // "&" must stay first: later replacements produce entities that begin with "&", and
        // escaping "&" after them would turn "&lt;" into "&amp;lt;".
        String[] chars = {"&",">","<","\"","\r","'"};
        String[] vals = {"&amp;","&gt;","&lt;","&quot;","<br/>", "&#39;"};
        for(int i =0;i < chars.length;i++)
        {
            String s = chars[i];
            if(str!=null && str.contains(s) )
            {
                    str = str.replaceAll(s,vals[i]);
            }
        }
        return str;
    }
    
    /**
     * Delegates audit-report escaping to CommonUtil.
     */
    public static String htmlEscapeForAuditReport(String str) {
		return CommonUtil.htmlEscapeForAuditReport(str);
	}
   
   /*
    * Returns the domains on which the session user holds the action of the given report
    */

    public static ArrayList getAuthorizedDomainList(HttpServletRequest request,Integer reportId){
    ArrayList domainList = new ArrayList();
        try{
            // Stays 0 when the report is missing from ADSMReports; the domain lookup below still
            // runs with that id.
            Long actionId = 0L;
            Criteria criteria = new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            DataObject dataobj = CommonUtil.getPersistence().get("ADSMReports", criteria);
            if(!dataobj.isEmpty()){
                Row r = dataobj.getFirstRow("ADSMReports");
                actionId = (Long)r.get("ACTION_ID");
            }
            Long loginId = getSessionLoginId(request);
            ADMPAuthObject authObject = getAuthObject(request);
            // The entries are Properties objects; getAuthorizedDomainNameList reads DOMAIN_NAME
            // from each. Any error leaves the list empty.
            domainList = HDTDomainHandler.getDomainListForUser(loginId, actionId, authObject);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return domainList;
    }

    /**
     * Reduces the authorized domain Properties to their DOMAIN_NAME values, in the same order. The
     * list is empty when the lookup failed.
     */
    public static ArrayList getAuthorizedDomainNameList(HttpServletRequest request,Integer reportId)
    {
        ArrayList authDomainProps = getAuthorizedDomainList(request, reportId);
        ArrayList authDomainNames = new ArrayList(authDomainProps.size());
        for (Object obj : authDomainProps) {
            Properties p = (Properties)obj;
            authDomainNames.add(p.getProperty("DOMAIN_NAME"));
        }

        return authDomainNames;
    }

    /**
     * List counterpart of getString(String[], int): joins at most limit entries with commas. The
     * list must not be null.
     */
    public static String getStringFromList(ArrayList list,int limit)
    {
        StringBuilder trimString = new StringBuilder();
        if(list.size() <= limit){
            limit = list.size();
        }
        for(int counter=0;counter<limit;counter++)
        {
            if(counter != 0)
            {
                trimString.append(",");
            }
            trimString.append(list.get(counter));
        }
        return trimString.toString();
    }
   
   
    /**
     * Replies with <data>, holding a PARENT element with one parentId per parent id and a CHILD
     * element with one childId per child id; each carries idValue. Entries in both lists must be
     * Long. Otherwise the cast fails and the reply is abandoned in the catch.
     */
    public static  void getXMLElement(HttpServletResponse response,ArrayList parentId,ArrayList childId)
    {
            ByteArrayOutputStream outNode=null;
            try
            {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setValidating(true);
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    Document document = builder.newDocument();
                    Element data = document.createElement("data");
                    document.appendChild(data);
                    Element parent = document.createElement("PARENT");
                    for(int i=0;i<parentId.size();i++)
                    {
                        Element Values = document.createElement("parentId");
                        Values.setAttribute("idValue", ((Long)parentId.get(i)).toString());
                        parent.appendChild(Values);
                    }
                    data.appendChild(parent);
                    Element child = document.createElement("CHILD");
                     for(int i=0;i<childId.size();i++)
                    {
                        Element Values = document.createElement("childId");
                        Values.setAttribute("idValue", ((Long)childId.get(i)).toString());
                        child.appendChild(Values);
                    }
                    data.appendChild(child);
                    response.setContentType("text/xml");
                    DOMSource source = new DOMSource(data);
                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    outNode = new ByteArrayOutputStream();
                    StreamResult result = new StreamResult(outNode);
                    transformer.transform (source , result);
                    PrintWriter writer = response.getWriter();
                    writer.print( outNode );  
            }
            catch(Exception e)
            {
                    e.printStackTrace();
            }
    }

    /**
     * Replies with an AUTHIDS element holding one loginId element per entry, followed by a status
     * element with message and messageType. A null loginIds array gives an empty AUTHIDS.
     */
    public static  void getXMLElement(HttpServletResponse response,String[] loginIds,String message,String messageType)
    {
            ByteArrayOutputStream outNode=null;
            try
            {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setValidating(true);
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    Document document = builder.newDocument();
                    Element data = document.createElement("data");
                    document.appendChild(data);
                    Element parent = document.createElement("AUTHIDS");
                    for(int index =0;loginIds!=null&&index<loginIds.length;index++){
                       Element Values = document.createElement("loginId");
                       Values.setAttribute("idValue", loginIds[index].toString());
                       parent.appendChild(Values);
                    }
                    data.appendChild(parent);

                    Element creationStatusElement = document.createElement("status");
                    creationStatusElement.setAttribute("message",message);
                    creationStatusElement.setAttribute("messageType",messageType);
                    data.appendChild(creationStatusElement);

                    response.setContentType("text/xml");
                    DOMSource source = new DOMSource(data);
                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    outNode = new ByteArrayOutputStream();
                    StreamResult result = new StreamResult(outNode);
                    transformer.transform (source , result);
                    PrintWriter writer = response.getWriter();
                    writer.print( outNode );  
            }
            catch(Exception e)
            {
                    e.printStackTrace();
            }
    }

    /**
     * Looks up a message key in the bundle for the request's locale, or in the default bundle when
     * request is null. A missing key or any other failure is printed and "" is returned.
     */
    public static String getLocalizedString(HttpServletRequest request,String value) {
      String fmtString = "";
      Locale locale = null;
      AdventNetResourceBundle rb=null;
      try 
      {
        if (request == null) 
        {
          rb = ResourceBundleMgr.getInstance().getBundle();
        } 
        else 
        {
          rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        }
        fmtString =  rb.getString(value);
      }
      catch(Exception e) 
      { 
        e.printStackTrace(); 
      }
      return fmtString.toString();
   }

   /**
    * Same lookup against a bundle the caller already holds. Returns "" on any failure, including a
    * null bundle.
    */
   public static String getLocalizedString(AdventNetResourceBundle rb,String value) 
   { 
     String fmtString = "";
     try 
     {        
       fmtString =  rb.getString(value);
     } 
     catch(Exception e) 
     {
       e.printStackTrace(); 
     }
     return fmtString.toString();
  }

  
   /**
    * Translates each space-separated word as its own key and appends a space after every result,
    * so the text ends in a space. Example: "a b" gives "A B " when the keys map to A and B. If a
    * lookup fails, the words translated so far are returned.
    */
   public static String getLocaledString(AdventNetResourceBundle rb,String value){
       StringBuffer fmtString = new StringBuffer();
       try{
            StringTokenizer st = new StringTokenizer(value," ");
            while(st.hasMoreTokens()){
				fmtString.append(rb.getString(st.nextToken()));
				fmtString.append(" ");
			}
       }catch(Exception e){
            e.printStackTrace(); 
       }
       return fmtString.toString();
   }

    /**
     * Returns true when the list is null or every entry is null or "-"; a single other value makes
     * it false. Entries must be Strings.
     */
    public static boolean checkIsEmpty(ArrayList values)
    {
        boolean isEmpty = true;
        if(values!=null)
        {
            for(int k=0;k<values.size();k++){
                String val = (String)values.get(k);
                if(val!=null && !val.equals("-"))
                {
                    isEmpty = false;
                    break;
                }
            }
        }
        return isEmpty;
    }

    /**
     * Replies with one status element whose attributes pair paramsName[i] with the toString of
     * list entry i. paramsName needs at least as many names as the list has entries; extra names
     * are ignored.
     */
    public static  void setAPCXMLElement(HttpServletResponse response,String[] paramsName,ArrayList list){
            ByteArrayOutputStream outNode=null;
            try
            {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setValidating(true);
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    Document document = builder.newDocument();
                    Element data = document.createElement("data");
                    document.appendChild(data);

                    Element creationStatusElement = document.createElement("status");
                    for(int i=0;i<list.size();i++){
                            creationStatusElement.setAttribute(paramsName[i],list.get(i).toString());
                    }
                    data.appendChild(creationStatusElement);
                    
                    //write the elements to outputstream
                    response.setContentType("text/xml");
                    DOMSource source = new DOMSource(data);
                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    transformer.setOutputProperty("encoding",System.getProperty("file.encoding"));
                    outNode = new ByteArrayOutputStream();
                    StreamResult result = new StreamResult(outNode);
                    transformer.transform (source , result);
                    PrintWriter writer = response.getWriter();
                    writer.print( outNode );
            }
            catch(Exception e)
            {
                    e.printStackTrace();
            }

    }

    /**
     * Shorthand that builds the filter list with multiple selection, so each row gets a checkbox.
     */
    public static ByteArrayOutputStream seteXMLElement(ArrayList<Hashtable<String,Object>> opFiltersList , int totalRecordsCount){
		return seteXMLElement(opFiltersList , totalRecordsCount , true);
     }

    /**
     * Returns, rather than writes, an XML buffer holding the filter list and the total count. The
     * filter list is an HTML table stored inside the filtersList attribute, and the serializer
     * escapes that markup. Null or empty input gives an empty filtersList. A failure before the
     * buffer is created returns null.
     */
    public static ByteArrayOutputStream seteXMLElement(ArrayList<Hashtable<String,Object>> opFiltersList , int totalRecordsCount , Boolean isMultipleSelection){
            ByteArrayOutputStream outNode = null;
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try
            {
                    factory.setValidating(true);
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    Document document = builder.newDocument();
                    Element data = document.createElement("data");
                    document.appendChild(data);
                     // write the filter
                     String filtersResultDiv = "";
                     if(opFiltersList!=null && !opFiltersList.isEmpty()){
                        filtersResultDiv += "<table width='280' border='0' cellspacing='0' cellpadding='3' bgcolor='fbfbfb'> ";
						for (Hashtable<String, Object> filtersDetails : opFiltersList){
							Long inputID = (Long) filtersDetails.get("inputId");
							String objectName = (String)filtersDetails.get("objectName");
							// The name is trimmed before it is escaped, so the cut counts raw
							// characters and cannot split an entity such as &amp;.
							String trimedObjectName = htmlEscape(getTrimedString(objectName, RVCConstants.RVC_OP_FILTERS_TEXT_TRIM_SIZE));
							String htmlEscapedObjectName = htmlEscape(objectName);
							
                                filtersResultDiv += "<tr> <td>";
                                if(isMultipleSelection){
                                    // The same inputID goes into the checkbox id opFilter_<id>,
                                    // its value and the span's value.
                                    filtersResultDiv	+= "<input type='checkbox' objectName=\""+ htmlEscapedObjectName +"\" id=opFilter_"+inputID+"  name='outputFilters' onclick='javascript:RVOutputFilter.addInputId(this)' value='"+inputID+"'>";
                                }
								// Without multiple selection the span's onclick calls
								// RVOutputFilter.changeFilter; with it, the onclick is empty and
								// the checkbox carries the handler.
								filtersResultDiv	+=	 "<span class='blacktxt1' alt='"+ htmlEscapedObjectName + "' title='"+ htmlEscapedObjectName+"' value='"+inputID+"' onclick='" + ((!isMultipleSelection) ? "RVOutputFilter.changeFilter(this);" : "")+"'>"+trimedObjectName +"</span></td><td>&nbsp;</td></tr>";
                        }
                        filtersResultDiv += "</table>";
                     }
                     //write the filter list
                     Element templateResultElt = document.createElement("filtersResultList");
                     templateResultElt.setAttribute("filtersList", filtersResultDiv);
                     data.appendChild(templateResultElt);

                     //write the count
                     Element templateSizeElt = document.createElement("filtersListSize");
                     templateSizeElt.setAttribute("filtersCount",Integer.toString(totalRecordsCount)); 
                     data.appendChild(templateSizeElt);

                     //write the elements to outputstream
                     DOMSource source = new DOMSource(data);
                     Transformer transformer = TransformerFactory.newInstance().newTransformer();
                     transformer.setOutputProperty("encoding",System.getProperty("file.encoding"));
                     outNode = new ByteArrayOutputStream();
                     StreamResult result = new StreamResult(outNode);
                     transformer.transform (source , result);

            }
            catch(Exception e)
            {
                    e.printStackTrace();
            }
            return outNode;
 
    }
    /**
     * Maps User, Group, Computer or Contact, in any case, to its img tag; anything else gives "".
     * objectClass must be non-null.
     */
    public static String getObjectImage(String objectClass){
       String image ="";
       if(objectClass.equalsIgnoreCase("User")){
           image = "<img border=\"0\" style=\"padding-right:2px;\" src=\"images/user_ad.gif\"/>";
       }else if(objectClass.equalsIgnoreCase("Group")){
           image = "<img border=\"0\" style=\"padding-right:3px;\" src=\"images/group_ad.gif\"/>";
       }else if(objectClass.equalsIgnoreCase("Computer")){
           image = "<img border=\"0\" style=\"padding-right:2px;\" src=\"images/computer_ad.gif\"/>";
       }else if(objectClass.equalsIgnoreCase("Contact")){
           image = "<img border=\"0\" style=\"padding-right:2px;\" src=\"images/contact_ad.gif\"/>";
       }
       return image;
    }

    /**
     * Numeric form: ids 1 to 4 give the user, group, computer and contact images, in that order.
     * Any other id gives "".
     */
    public static String getObjectImage(Integer objectId){
       String image ="";
       if(objectId.equals(1)){
           image = "<img border=\"0\" style=\"padding-right:2px;\" src=\"images/user_ad.gif\"/>";
       }else if(objectId.equals(2)){
           image = "<img border=\"0\" style=\"padding-right:3px;\" src=\"images/group_ad.gif\"/>";
       }else if(objectId.equals(3)){
           image = "<img border=\"0\" style=\"padding-right:2px;\" src=\"images/computer_ad.gif\"/>";
       }else if(objectId.equals(4)){
           image = "<img border=\"0\" style=\"padding-right:2px;\" src=\"images/contact_ad.gif\"/>";
       }
       return image;
    }
    
    /**
     * Same 1-to-4 mapping to CSS icon classes, each including the admp-mr-5 class. Any other id
     * gives "".
     */
    public static String getObjectIcnClass(Integer objectId){
        String image = "";
        if(objectId.equals(1)){
           image = "icn-greyUser admp-mr-5";
        }else if(objectId.equals(2)){
            image = "icn-grey-user-group admp-mr-5";
        }else if(objectId.equals(3)){
            image = "icn-comp-automation admp-mr-5";
        }else if(objectId.equals(4)){
            image = "icn-cont-automation admp-mr-5";
        }
        return image;
    }

    /**
     * Cuts the string to trimSize characters plus "..." when it is longer: ("abcdef", 4) gives
     * "abcd...". The source must be non-null.
     */
    public static String getTrimedString(String sourceString , int trimSize) {
        String resultString = "";
        if(sourceString.length() > trimSize){
            resultString += sourceString.substring(0, trimSize)+"...";
        }else{
            resultString += sourceString;
        }
        return resultString;
    }
    
    /**
     * Uses the explicit range when one is given, parsed as an integer. Otherwise it uses the
     * stored default for the module and login. When isNavigate is exactly "false", the chosen
     * range is saved as the new default; any other value leaves the stored default alone. A
     * non-numeric rangeStr throws NumberFormatException to the caller.
     */
    public static Integer getDefaultRange(String rangeStr, String isNavigate, String moduleName, Long loginId){
        Integer range = 25;
        if(rangeStr != null){
            range = Integer.parseInt(rangeStr);
        }else{
            range = NavigateRangeUtil.getDefaultRange(moduleName,loginId);
        }
        if(isNavigate!=null && isNavigate.equals("false")){
            NavigateRangeUtil.setDefaultRange(moduleName,range,loginId);
        }
        return range;
    }
    
    /**
     * Returns two arrays, under objectClass and recipientType, for the given input type.
     * "forwardTo", "sendOnBehalf" and "accept_messages" each get their own sets. Null or any other
     * value gets user, contact and group with the shorter recipient list. Every recipientType
     * array starts with "-".
     */
    public static Hashtable getObjectClassRecipientType(String inputType){
        Hashtable resHash = new Hashtable();
        if(inputType == null){
            String[] objectClass = {"user","contact","group"};
            String[] recipientType = {"-","1","8","128"};
            resHash.put("objectClass",objectClass);
            resHash.put("recipientType",recipientType);
        }else if(inputType.equals("forwardTo")){
            String[] objectClass = {"user","contact","group","publicFolder"};
            String[] recipientType = {"-","1","8","64","128","256","512","1024","2048","4096"};
            resHash.put("objectClass",objectClass);
            resHash.put("recipientType",recipientType);
                    
        }else if(inputType.equals("sendOnBehalf")){
            String[] objectClass = {"user"};
            String[] recipientType = {"-","1","8","128"};
            resHash.put("objectClass",objectClass);
            resHash.put("recipientType",recipientType);
        }
		else if(inputType.equals("accept_messages")){
			String[] objectClass = {"user","contact","group"};
			String[] recipientType = {"-","1","8","128","4","16","32","64","2147483648","8589934592","17179869184","34359738368"};
			resHash.put("objectClass",objectClass);
			resHash.put("recipientType",recipientType);
		}
        else{
            String[] objectClass = {"user","contact","group"};
            String[] recipientType = {"-","1","8","128"};
            resHash.put("objectClass",objectClass);
            resHash.put("recipientType",recipientType);
        }
        return resHash;
    }

    /**
     * For xls or csv reports, detected by a case-insensitive substring of reportType, the listed
     * field ids only have invalid characters stripped. All other fields also go through
     * CSV-injection escaping and pipe escaping. Other report types only have characters stripped.
     * Example: reportType "CSV" with fieldName "9999" goes through removeInvalidCharsWithCSVInj.
     * reportType and val must be non-null.
     */
    public static Object removeInvalidCharsCheck(String reportType, String fieldName,String val) {

        Object obj = null;
        if(reportType.toLowerCase().indexOf("xls") != -1 || reportType.toLowerCase().indexOf("csv") != -1 ){

        // DateFormat conversionTypes
        String[] dateformatConverionTypeIds = {"1031","3019","3025","3033","1192","1193","1194","1161","1162","1163","1164","1165","1166",
                                                "1038","1022","1040","1039","1029","1035","1030","1033","1044","2008","2009","3011","3012",
                                                "3019","5039","5040","6023","6024","1151","1152","1150"};

            if(Arrays.asList(dateformatConverionTypeIds).contains(fieldName)){
            obj = removeInvalidChars(val);
            }else{
            obj = removeInvalidCharsWithCSVInj(val);
            }          
        }else{
        obj = removeInvalidChars(val);
        }

        return obj;
    }


    /**
     * Returns the string without any Unicode category C character, so control characters such as
     * tab and line feed are removed too: "a\tb\nc" becomes "abc". The argument must be non-null.
     */
    public static String removeInvalidChars(String str){
    str.replaceAll(inValidChar,"");
    // strip control, format and unassigned characters
    str = str.replaceAll("\\p{C}","");
    return str;
    }

    /**
     * Strips characters as above, passes the result to CommonUtil.EscapeCSVInjection, then puts a
     * backslash before every pipe: "a|b" becomes "a\|b".
     */
    public static String removeInvalidCharsWithCSVInj(String str){
     str = removeInvalidChars(str);
     str = CommonUtil.EscapeCSVInjection(str);
     str = str.replaceAll("\\|","\\\\|");
     return str;
    }

    /**
     * getSession() creates a session when none exists. The result is null when the login id
     * attribute is unset.
     */
    public static Long getSessionLoginId(HttpServletRequest request)
    {
        return (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
    }
    
	/**
	 * Prefers the auth object stored in the session and falls back to the request attribute of the
	 * same name; the result may still be null.
	 */
	public static ADMPAuthObject getAuthObject(HttpServletRequest request) {
		HttpSession session = request.getSession();
		ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
		if(authObject == null) {
			authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
		}

		return authObject;
	}
    
    /**
     * Retrieve image dimensions for proper aspect ratio and resolution retention in jsp pages
     * @param imagePath - string path of image file
     * @param defaultWidth - set if you want to limit the image width display
     * @param defaultHeight - set if you want to limit the image height display
     * if adjust both the values to -1, to indicate the image to show in its default resolution
     * @return properties holding ImageWidth and ImageHeight
     */
    public static Properties getImageDimension(String imagePath , int defaultWidth, int defaultHeight) {
        Properties p = new Properties();
        int imageWidth = -1;
        int imageHeight = -1;
        try {
            // ImageIO.read returns null for a format it cannot decode. The dereference then fails
            // and the catch leaves the Properties empty, as it does for a missing file.
            BufferedImage bufImg = ImageIO.read(new File(imagePath));
            imageWidth  = bufImg.getWidth();
            imageHeight = bufImg.getHeight();
            // Each dimension is capped only against its own limit, with -1 meaning no limit.
            // Example: an 800x600 image with limits 200 and -1 gives 200x600.
            if(defaultWidth != -1 && imageWidth > defaultWidth) {
                imageWidth = defaultWidth;
            }
            if(defaultHeight != -1 && imageHeight > defaultHeight) {
                imageHeight = defaultHeight;
            }
            p.put("ImageWidth", new Integer(imageWidth));
            p.put("ImageHeight", new Integer(imageHeight));
        }catch(Exception e) {
            e.printStackTrace();
        }
        return p;
    }
    
    /**
     * Stores a new logo path, width and height, passed in that order in pdtInfo, on the first
     * SystemUtility row. It also pushes the same values, with the path prefixed by "/../", to the
     * admin user's personal settings. Nothing happens when SystemUtility has no row.
     */
    public static void updateLogoImage(String ... pdtInfo){
        try{
            DataObject dObj = CommonUtil.getPersistence().get("SystemUtility",(Criteria) null);
            if(!dObj.isEmpty()){
                JSONObject personalSettings = new JSONObject();
                Row r = dObj.getFirstRow("SystemUtility");
                // A null path leaves the row's values unchanged, although the row is still written
                // back, and skips the personal settings.
                if(pdtInfo[0] != null){
                    r.set("LOGO_PATH", pdtInfo[0]);
                    r.set("LOGO_WIDTH", pdtInfo[1]);
                    r.set("LOGO_HEIGHT", pdtInfo[2]);
                    personalSettings.put("LOGO_PATH","/../"+pdtInfo[0]);
                    personalSettings.put("LOGO_WIDTH",pdtInfo[1]);
                    personalSettings.put("LOGO_HEIGHT",pdtInfo[2]);
                }
                dObj.updateRow(r);
                CommonUtil.getPersistence().update(dObj);
                // personalSettings holds LOGO_PATH only when a path was given.
                if(personalSettings.has("LOGO_PATH")) {
                	PersonalizeHandler.updateSettings(CommonUtil.getUserId(CommonUtil.ADMIN_LOGIN_ID),personalSettings);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    
    /**
     * Returns the logo path, width and height for page rendering, read through cached persistence.
     * When SystemUtility is empty it falls back to the bundled logo, with -1 for both sizes. A
     * file name under "images/logos/" is passed through URLUtil.encodeURIComponent.
     */
    public static Hashtable getEncodedPageProps(HttpServletRequest request) {
        Hashtable hash = new Hashtable();
        try{
            String imageName = "emberapp/assets/images/logo.png";
            String imageWidth = "-1";
            String imageHeight = "-1";
            
            DataObject dObj = CommonUtil.getCachedPersistence().get("SystemUtility",(Criteria)null);
            if(!dObj.isEmpty()){
                Row r = dObj.getFirstRow("SystemUtility");
                imageName = (String)r.get("LOGO_PATH");
                imageWidth = (String)r.get("LOGO_WIDTH");
                imageHeight = (String)r.get("LOGO_HEIGHT");        
            }
			if(imageName.startsWith("images/logos/"))
			{
				// 13 is the length of "images/logos/", so the prefix stays as it is and only the
				// file name after it is encoded.
				imageName = "images/logos/"+URLUtil.encodeURIComponent(imageName.substring(13,imageName.length()));
			}
            hash.put("LOGO_PATH", imageName);
            // A null or non-numeric size makes new Integer throw. The catch then returns a table
            // holding only LOGO_PATH.
            hash.put("LOGO_WIDTH", new Integer(imageWidth));
            hash.put("LOGO_HEIGHT", new Integer(imageHeight));
        }catch(Exception e){
            e.printStackTrace();
        }
        return hash;
    }

	/**
	 * Same as getEncodedPageProps, but the file name is not encoded; the prefix branch rebuilds
	 * the same string.
	 */
	public static Hashtable getPageProps(HttpServletRequest request){
		Hashtable hash = new Hashtable();
	    try{
		String imageName = "emberapp/assets/images/logo.png";
		String imageWidth = "-1";
		String imageHeight = "-1";
		DataObject dObj = CommonUtil.getCachedPersistence().get("SystemUtility",(Criteria)null);
			if(!dObj.isEmpty()){
			    Row r = dObj.getFirstRow("SystemUtility");
			    imageName = (String)r.get("LOGO_PATH");
			    imageWidth = (String)r.get("LOGO_WIDTH");
			    imageHeight = (String)r.get("LOGO_HEIGHT");	   
			}
				if(imageName.startsWith("images/logos/"))
				{
				    imageName = "images/logos/"+imageName.substring(13,imageName.length());
				}
				hash.put("LOGO_PATH", imageName);
				hash.put("LOGO_WIDTH", new Integer(imageWidth));
				hash.put("LOGO_HEIGHT", new Integer(imageHeight));
		}catch(Exception e){
		    e.printStackTrace();
		}
		return hash;
	}

    /**
     * Replies with the JSON {"isAuthorized":false}.
     */
    public static void writeAsUnauthorizedRequest(HttpServletResponse response) throws Exception {

        JSONObject responseObj = new JSONObject().put("isAuthorized", false);
        writeJSONResponse(response, responseObj);
    }

    /**
     * Sets application/json, prints obj's toString and closes the writer, so nothing more can be
     * written to the response afterwards.
     */
    public static void writeJSONResponse(HttpServletResponse response, Object obj) throws Exception {

        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();
        writer.print(obj.toString());
        writer.close();
    }
    
    /**
     * Accepts a file as an image only if it decodes. Names ending in "ico", in any case, go to the
     * ICO decoder and must yield at least one image. All other names go to the ImageIO check. A
     * decode failure returns false, and the NullPointerException case is logged as an invalid
     * upload.
     */
    public static boolean isProperImageContent(File inputFile , String fileName) throws Exception{
        try{
            if(fileName.toLowerCase().endsWith("ico"))
            {
                List<BufferedImage> images = ICODecoder.read(inputFile);
                // get(0) throws on an empty image list, and the generic catch turns that into
                // false. toString only forces the access.
                images.get(0).toString();
                return true;
            }   
            else{
                    return isProperImageContent(inputFile);
                }
        }
        catch(NullPointerException e){
            logger.log(Level.SEVERE,"Invalid Image File Uploaded");
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return false;   
    }
    
     /**
      * Rejects files larger than UserPhotoMgmtUtil.file_MaxSize_security bytes before reading
      * them, then requires ImageIO to decode the content. ImageIO.read returns null for data in no
      * known format, so the toString call raises the NullPointerException that marks an invalid
      * image. try-with-resources closes the stream on every path.
      */
     public static boolean isProperImageContent(File inputFile) throws Exception{
         long fileSizeInBytes = inputFile.length();
	if(fileSizeInBytes <= UserPhotoMgmtUtil.file_MaxSize_security){
             try( FileInputStream fileStream = new FileInputStream(inputFile);) 
            {
                ImageIO.read(fileStream).toString();
                return true;
            }
            catch(NullPointerException e){
                logger.log(Level.SEVERE,"Invalid Image File Uploaded");
            }
            catch(Exception e){
                e.printStackTrace();
            }
            return false;   
        }
        logger.log(Level.SEVERE, "Error : The uploaded image file is too large(>50mb)");
       return false;
    }

    
    /**
     * Appends each new address not already present, by exact string match, to the existing list.
     * Before an address starting with uppercase "SMTP" is added, every current "SMTP:" entry is
     * lowered to "smtp:". Example: existing [SMTP:a@x, smtp:b@x] plus new [SMTP:c@x] gives
     * [smtp:a@x, smtp:b@x, SMTP:c@x]. Callers must use the returned list, because changePrimary
     * replaces the list object.
     */
    public static ArrayList updateProxyAddressList(ArrayList existingProxyAddressList, ArrayList newProxyAddressList)
    {
    	for(int i=0; i<newProxyAddressList.size(); i++)
    	{
    		String proxyAddressVal = (String) newProxyAddressList.get(i);
    		if (!existingProxyAddressList.contains(proxyAddressVal))
    		{
    			if (proxyAddressVal.startsWith("SMTP"))
    			{
    				existingProxyAddressList = ClientUtil.changePrimary(existingProxyAddressList);
    			}
    			existingProxyAddressList.add(proxyAddressVal);
    		}
    	}
    		
    	return existingProxyAddressList;
    }
    
    /**
     * Returns a new list in which entries starting with "SMTP" have their first "SMTP:" changed to
     * "smtp:". Other entries are copied unchanged, and the input list is not modified.
     */
    public static ArrayList changePrimary(ArrayList proxyAddresses) {
        ArrayList changedPrimaryAddresses = new ArrayList();
        for (int j = 0; j < proxyAddresses.size(); j++) {
            String proxyAdd = (String) proxyAddresses.get(j);
            if (proxyAdd.startsWith("SMTP")) {
                proxyAdd = proxyAdd.replaceFirst("SMTP:", "smtp:");
            }
            changedPrimaryAddresses.add(proxyAdd);
        }
        return changedPrimaryAddresses;
    }

     /**
      * Accepts names made only of ASCII letters and digits, Unicode letters, dot, underscore,
      * space and hyphen, and rejects the exact name "..". Slashes and backslashes never match. A
      * null name throws inside matches, is caught and gives false. An empty name fails the +
      * quantifier.
      */
     public static boolean isValidFileName(String name) throws Exception {
         String customNamePattern = "^[a-zA-Z0-9._ \\p{L}-]+$";
         try{
                if (Pattern.matches(customNamePattern, name) && !name.equals("..")) {
                    return true;
                }else{
                    return false;
                }
                
         }catch(Exception e){
             e.printStackTrace();
             return  false;
            }
        
}
     
     /**
      * Finds the single-execute form bean by uid in the session map. If that finds nothing, it
      * falls back to the session attribute FcExecuteFormBean.
      */
     public static FcExecuteFormBean getBeanFromRequest(HttpServletRequest request){
         FcExecuteFormBean bean = (FcExecuteFormBean)getBeanFromRequest(request, false);
         if(bean == null){
        	bean = (FcExecuteFormBean) request.getSession().getAttribute("FcExecuteFormBean");
         }
         return bean;
     }
      /**
       * Bulk counterpart, falling back to the session attribute FcBulkExecuteFormBean.
       */
      public static FcBulkExecuteFormBean getBulkExecuteFormBean(HttpServletRequest request)
     {	 
    	 FcBulkExecuteFormBean bean = (FcBulkExecuteFormBean)getBeanFromRequest(request, true);
         if(bean == null){
        	 bean = (FcBulkExecuteFormBean) request.getSession().getAttribute("FcBulkExecuteFormBean");
         }
         return bean;
     }
     /**
      * Reads the uid from the request attribute, else from the request parameter. Empty values and
      * "null" or "undefined" in any case are ignored. A usable uid is looked up in the session
      * JSONObject objIdVsBeans, which must hold an entry for it. The bean of the requested kind is
      * returned, or null if that entry lacks it.
      */
     public static Object getBeanFromRequest(HttpServletRequest request, boolean getBulkExecuteFormBean){
    	  HttpSession session = request.getSession();
          String beanId = (String) request.getAttribute("uid");
          if(beanId==null){
        	  beanId = request.getParameter("uid");
          }
          if(beanId!= null && !beanId.isEmpty()
        		  && !beanId.equalsIgnoreCase("null") && !beanId.equalsIgnoreCase("undefined")){
        	  
        		  JSONObject objIdVsBeans = (JSONObject) session.getAttribute("objIdVsBeans");
        		  JSONObject beanDetails = objIdVsBeans.getJSONObject(beanId);
        		  
        		  if(getBulkExecuteFormBean){
        			  if(beanDetails.has("FcBulkExecuteFormBean")){
        				  return  beanDetails.get("FcBulkExecuteFormBean");
        			  }
        		  }else{
        			  if(beanDetails.has("FcExecuteFormBean")){
        				  return beanDetails.get("FcExecuteFormBean");
        			  }
        		  }
          }
          
          return null;
     }
     
     /**
      * Builds a comma-separated preview of the table's values within about 20 characters. A name
      * is added only while the current text plus that name stays under 20; ", ..." is appended
      * when names are left out. Example, if met in the order Sales, Finance, Engineering: the
      * result is "Sales, Finance, ..." because 14 + 11 reaches 20. Iteration follows Hashtable
      * order, not insertion order.
      */
     public static String getDisplayString(Hashtable addToGroupSidVsNameMap)
     {
     	int count=0;
     	String displayString = "";
     	if(addToGroupSidVsNameMap == null) {
     		return "";	
     	}
     	for(Object obj:addToGroupSidVsNameMap.entrySet()) {
     		
     		Map.Entry entry = (Map.Entry)obj;
     		String groupName = (String)entry.getValue();
     		// temp leaves out the ", " separator, so the result can run a few characters past 20.
     		int temp = displayString.length() + groupName.length();
     		if((20-temp) <= 0)
     		{
     			break;
     		}
     		
     		if(displayString.length() > 0) {
     			displayString = displayString + ", ";
     		}
     		displayString = displayString + groupName;
     		count++;
     	}
     	if(count == 0) //this is the case when the first group name has 20 or more characters.
     	{
     		// In this branch the first name is at least 20 characters long, so substring(0, 20)
     		// cannot fail; the cut text gets "..." appended.
     		displayString = (String)(addToGroupSidVsNameMap.values()).iterator().next();
     		displayString = displayString.substring(0, 20) + "...";
     	}
     	else if(addToGroupSidVsNameMap.size() > count ) {
     		displayString = displayString + ", ...";		
     	}
     	return displayString;
     }  

   /**
    * Returns the request's CSP script nonce, or "" when none is set, so callers can embed it
    * without a null check.
    */
   public static String getNonceFromRequest(HttpServletRequest request){
       String nonce = (String) request.getAttribute("CSP_SCRIPT_NONCE");
       return nonce != null ? nonce:"";
   }
}
