package com.adventnet.sym.adsm.common.server.gpomgmt;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class GPOMgmtUtil {

    private static Logger logger = Logger.getLogger(GPOMgmtUtil.class.getName());

    /*
     * Utility method to get subkeys of a given registry key from GPO setting.
     * 
     * @param  parentNodeDetails node details of the parent node from where the request is made
     * @param  rootNode node details to build
     * @param  moduleSpecifics values to get subkeys of a given registry key
     * @return void
     */
    private static void getRegistryKeysForBrowsing(JSONObject parentNodeDetails, JSONObject rootNode, JSONObject moduleSpecifics) throws LocalizedException,Exception {

        JSONArray children = new JSONArray();
        JSONObject state = new JSONObject();
        String rootKeyName = null, path = null, parentNodeName = null;
        String parentNode = parentNodeDetails.getString("id");
        // Ids look like ROOT\sub\path; a bare root name such as MACHINE has no path, so path stays
        // null and the root itself is browsed.
        if (parentNode.contains("\\")) {
          rootKeyName = parentNode.substring(0, parentNode.indexOf("\\"));
          path = parentNode.substring(parentNode.indexOf("\\") + 1);
          parentNodeName = parentNodeDetails.getString("text");
        } else {
          rootKeyName = parentNodeDetails.getString("id");
          parentNodeName = rootKeyName;
        }
        rootNode.put("showRootNode", true);
        rootNode.put("children", children);
        rootNode.put("id", parentNode);
        rootNode.put("text", parentNodeName);
        rootNode.put("values", parentNodeDetails.has("values") ? parentNodeDetails.getJSONArray("values") : new ArrayList());
        rootNode.put("type","registry");  
        state.put("opened", true);
        if(parentNodeDetails.getBoolean("isCurrentSelection") && moduleSpecifics.getString("moduleName").equals("preferenceIlt")) {
            state.put("selected", true);//This is added for ILT context, we will select the current selected node instead of root node.
        }
        rootNode.put("state", state);

        ArrayList subKeysList = new ArrayList();
        String actualRootKeyName = rootKeyName;
        // In security settings the short root names are mapped to HKEY_ names before the lookup,
        // while the ids sent back keep the root name as the client gave it.
        if (moduleSpecifics.getString("moduleName").equalsIgnoreCase("securitySettings")) {
          //Change in root key is done because in security settings it should be there in HKEY_ format
          if (rootKeyName.equalsIgnoreCase("CLASSES_ROOT")) {
            actualRootKeyName = "HKEY_CLASSES_ROOT";
          } else if (rootKeyName.equalsIgnoreCase("MACHINE")) {
            actualRootKeyName = "HKEY_LOCAL_MACHINE";
          } else if (rootKeyName.equalsIgnoreCase("USERS")) {
            actualRootKeyName = "HKEY_USERS";
          }
        }
        //HKEY_LOCAL_MACHINE_CC is read from HKEY_LOCAL_MACHINE
        if(actualRootKeyName.equalsIgnoreCase("HKEY_LOCAL_MACHINE_CC")) {
          actualRootKeyName = "HKEY_LOCAL_MACHINE";
        }
        boolean isKeyAndValue = moduleSpecifics.getString("variant").equalsIgnoreCase("keyAndValue");
        //ADHandler.getSubKeysAndValueDetails expects list of properties. So key name and path are added inside that.
        ArrayList keyList=new ArrayList(); 
        Properties prop=new Properties();
        prop.put("keyName", actualRootKeyName);
        prop.put("path", path == null ? "" : path);
        keyList.add(prop);
        // The server name is prefixed with two backslashes to form a UNC name, for example
        // \\srv01.
        ADHandler.getSubKeysAndValueDetails(keyList, subKeysList,  isKeyAndValue ? "getSubKeysAndValues" : "getSubKeys", 
            "\\\\"+moduleSpecifics.getString("serverName"), moduleSpecifics.getString("domainName"), moduleSpecifics.getLong("loginId") );
        if (subKeysList.size() > 0) {
          Iterator subKeysIterator = subKeysList.iterator();
          while (subKeysIterator.hasNext()) {
            Properties subKeyProp = (Properties)subKeysIterator.next();
            String subKeyName = (String)subKeyProp.getProperty("keyName");
            String subKeyPath = null;
            // Child ids keep the original root name so a later expand request takes the same path;
            // for example MACHINE\Software plus Microsoft gives MACHINE\Software\Microsoft.
            if (path != null) {
              subKeyPath = rootKeyName + "\\" + path + "\\" + subKeyName;
            } else {
              subKeyPath = rootKeyName + "\\" + subKeyName;
            }
            JSONObject child = new JSONObject();
            // Default values and formatted data are added only when values are also fetched; for
            // plain key browsing the values entry is whatever the lookup returned.
            if(isKeyAndValue) {
                addDefaultValueAndFormatDataForRegistryKeys(subKeyProp);
            }
            child.put("values",(ArrayList)subKeyProp.get("values"));
            child.put("children", Boolean.valueOf(subKeyProp.getProperty("hasChildren")));
            child.put("id", subKeyPath);
            child.put("text", subKeyName);
            child.put("type","registry");
            JSONObject nodeState = new JSONObject();
            nodeState.put("opened", false);
            child.put("state", nodeState);
            children.put(child);     
          }
        }
    }
    
    /*
     * Adding (Default) static value in preference and Adding '0x<number in hexadecimal> (number in decimal)' format for data if type is REG_DWORD  
     * 
     * @param  keyProps contains subkeys value details
     * @return void
     */
    private static void addDefaultValueAndFormatDataForRegistryKeys(Properties keyProps) throws Exception{
        ArrayList<Properties> values = (ArrayList<Properties>)keyProps.get("values");
        // The (Default) entry goes in at index 0 so it is listed first; the flag must be present
        // or equals() on null throws.
        if(keyProps.getProperty("isInsertDefaultValue").equals("true")) {
            Properties defaultProperty = new Properties();
            defaultProperty.put("name", "(Default)");
            defaultProperty.put("type", "REG_SZ");
            defaultProperty.put("data", "(value not set)");
            values.add(0, defaultProperty);
        }
        Iterator valueIterator = values.iterator();
        while(valueIterator.hasNext()) {
            Properties valueProp = (Properties)valueIterator.next();
            String dataToShow = valueProp.getProperty("data");
            String type = valueProp.getProperty("type");
            // DWORD data shows as hex with the decimal in brackets, for example 255 becomes "0x ff
            // (255)" without the space: "0xff (255)". Data that is not a number throws here.
            if(type.equalsIgnoreCase("REG_DWORD")) {
                long dword = Long.parseLong(dataToShow);
                dataToShow = "0x"+ Long.toHexString(dword) + " ("+ dataToShow+")";
            }
            valueProp.put("dataToShow", dataToShow);
        }
    }
    
    /*
     * Utility method to get files and folder details to build node/tree.
     * 
     * @param  parentNodeDetails node details of the parent node from where the request is made
     * @param  rootNode node details to build
     * @return void
     */
    private static void getFilesAndDirectories(JSONObject parentNodeDetails, JSONObject rootNode, JSONObject moduleSpecifics, AdventNetResourceBundle rb) throws LocalizedException{
        try {
            Long loginId = moduleSpecifics.getLong("loginId");
            String domainName = moduleSpecifics.getString("domainName");
            JSONArray children = new JSONArray();
            JSONObject state = new JSONObject();
          
            rootNode.put("children", children);
            rootNode.put("id", parentNodeDetails.getString("id"));
            rootNode.put("type",parentNodeDetails.getString("type"));
            rootNode.put("text", parentNodeDetails.getString("text"));
            state.put("opened", true);
            rootNode.put("state", state);
            
            Properties nameVsPath = new Properties();
            ADHandler.getFilesAndDirectories(parentNodeDetails.getString("id"), domainName, nameVsPath, loginId);
            String variant = moduleSpecifics.getString("variant");
            // A TreeMap sorts the entries by path, so folders and files are listed in path order.
            Map sortedNameVsPath = new TreeMap();
            sortedNameVsPath.putAll(nameVsPath);
            Set<Map.Entry<String, Hashtable>> nameVsPathSet = sortedNameVsPath.entrySet();
            for (Map.Entry<String, Hashtable> m : nameVsPathSet) {
                String objectPath = m.getKey();//File path
                Hashtable value = m.getValue();
                boolean isDirectory = Boolean.valueOf((String)value.get("isDirectory"));
                boolean isAddChild = true;
                String folderName = (String)value.get("folderName");
                // The ini variant keeps folders and files whose name ends in ini; the folder
                // variant keeps only folders.
                if (variant.equals("ini") && !isDirectory && !folderName.matches("(.*).ini")) { //No I18N
                    isAddChild = false;
                } else if(variant.equals("folder") && !isDirectory) { //No I18N
                    isAddChild = false;
                }
                if(isAddChild) {
                    JSONObject child = new JSONObject();
                    child.put("children",Boolean.valueOf((String)value.get("hasChildren")));
                    // The trailing backslash is removed so each child id is a plain path, for
                    // example C:\Data\ becomes C:\Data.
                    objectPath = objectPath.endsWith("\\")?objectPath.substring(0, objectPath.length()-1):objectPath;//Removing the end backslash
                    child.put("id",objectPath); 
                    child.put("text", folderName);
                    child.put("type",isDirectory?"folder":"file");
                    JSONObject nodeState = new JSONObject();
                    nodeState.put("opened", false);
                    child.put("state", nodeState);
                    children.put(child);
                }
                
            }
        }
        catch(LocalizedException le){
          le.printStackTrace();
          // A LocalizedException is raised again with its message in the request language; any
          // other error is only printed, which leaves the root node with whatever children were
          // added before it.
          throw new LocalizedException(le.getMessage(rb));
        }
        catch(Exception e) {
          e.printStackTrace();
        }
        
    }

    
    /*
     * Utility method to get root level folder details to build node/tree.
     * 
     * @param  rootNode node details to build
     * @param  nonExistingFolders collects the user folders that do not exist
     * @param  environmentVariables collects folder name vs predefined path
     * @param  moduleSpecifics login and domain details of the request
     * @return void
     */
     private static void onAddFileClicked(JSONObject rootNode, JSONArray nonExistingFolders, JSONObject environmentVariables, JSONObject moduleSpecifics) throws Exception { 
      
        Long loginId = moduleSpecifics.getLong("loginId");
        String domainName = moduleSpecifics.getString("domainName");
        JSONArray children = new JSONArray();
        JSONObject state = new JSONObject();
        Criteria userNameCriteria = null;
        String userName = null;
        String tableName = "UserFoldersDomainMapping"; //No I18N
                    
        rootNode.put("children", children);
        rootNode.put("id", "root");   
        rootNode.put("text", "This PC");
        rootNode.put("type","folder");
        rootNode.put("showRootNode", true);
        state.put("selected", true);
        state.put("opened", true);
        rootNode.put("state", state);
          
        SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, "*")); //No I18N
        Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL); //No I18N
        sql.setCriteria(criteria);
        // Rows are ordered by TYPE in descending order.
        sql.addSortColumn(new SortColumn(Column.getColumn(tableName, "TYPE"), false));//No I18N
        DataObject rootTreeFolders = CommonUtil.getPersistence().get(sql);
        
        tableName="ADSMDomainConfiguration";
        criteria=new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"),domainName,QueryConstants.EQUAL); //No I18N
        DataObject domainDO = CommonUtil.getPersistence().get(tableName, criteria);
        // A user who is not the admin and has no credentials of their own for this domain sees
        // their own folders, unless they are a local user; all others use the user name from the
        // domain settings.
        if((!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) && !(HelpdeskUtil.getUserCredentialForDomain(loginId,domainName))){
            if(!(HelpdeskUtil.isADMPLocalUser(loginId,false))){ 
                userName=HelpdeskUtil.getName(loginId);
            }
        }else if(domainDO.get(tableName,"USER_NAME").next()!=null){ //No I18N
            userName=(domainDO.get(tableName,"USER_NAME").next()).toString(); //No I18N
        }else{
            logger.log(Level.INFO,"Username is null in Domain Settings for domain :: "+domainName );
        }
        
        if(userName!=null){
            userNameCriteria = new Criteria(Column.getColumn("UserFoldersDomainMapping","NAME"), userName, QueryConstants.EQUAL);//No I18N
            userNameCriteria=userNameCriteria.and(new Criteria(Column.getColumn("UserFoldersDomainMapping", "TYPE"), 2, QueryConstants.EQUAL));//No I18N
        }
        
        // Type 1 rows, shown as drives, are always listed; type 2 rows are user folders and are
        // added only for the user name found above.
        Criteria defCrit = new Criteria(Column.getColumn("UserFoldersDomainMapping","TYPE"), 1, QueryConstants.EQUAL);//No I18N
        if( userNameCriteria!=null ){
            defCrit = defCrit.or(userNameCriteria);
        }
      
        Iterator itr = rootTreeFolders.getRows("UserFoldersDomainMapping", defCrit);
        while (itr.hasNext()) { 
            Row row = (Row)itr.next();
            
            JSONObject child = new JSONObject();
            child.put("children",true);
            String folderPath = (String)row.get("FOLDER_PATH");
            child.put("id",folderPath); 
            
            // Only non-drive folders are checked for existence; missing ones are still listed and
            // also reported in nonExistingFolders.
            if((int)row.get("TYPE")!=1){//No I18N
              if(!ADHandler.isFolderExists(domainName, loginId, folderPath)) {
                nonExistingFolders.put(folderPath);
              }
            }
            
            child.put("text", (String)row.get("FOLDER_NAME"));
            if(((int)row.get("TYPE"))==1){//No I18N
              child.put("type","drive");
            } else {
      	      child.put("type","folder");
            }
            JSONObject nodeState = new JSONObject();
            nodeState.put("opened", false);
            child.put("state", nodeState);
            children.put(child);
        }
        
        // Type 3 rows are not shown as nodes; they map a folder name to its predefined path, and a
        // row with no NAME applies to every user.
        defCrit = new Criteria(Column.getColumn("UserFoldersDomainMapping","TYPE"), 3, QueryConstants.EQUAL); //No I18N
        itr = rootTreeFolders.getRows("UserFoldersDomainMapping", defCrit);
        while (itr.hasNext()) {
            Row row = (Row)itr.next();
            String predefinedPath = (String)row.get("FOLDER_PATH");
            String name = (String)row.get("NAME");
            String folderName = (String)row.get("FOLDER_NAME");     
            if(name==null || (userName!=null && name.equalsIgnoreCase(userName))) {
                environmentVariables.put(folderName, predefinedPath);
            }
        }    
     }
    
    
 public static JSONObject getGPOSettings(String domainName, JSONObject parentNodeDetails, HashSet previousSelectedList,HashSet previousUnSelectedList,HashMap gpoTableDetails, AdventNetResourceBundle rb) throws Exception{
        
      String selectedNodeId = parentNodeDetails.getString("id");//No I18N
        JSONObject subNodeDetails = new JSONObject();
        JSONObject rootNode = new JSONObject();
        subNodeDetails.put("rootNode",rootNode );
        JSONArray children = new JSONArray();
        JSONObject state = new JSONObject();
        rootNode.put("children", children);
        rootNode.put("id", selectedNodeId);
        rootNode.put("text", selectedNodeId.equals("initialRoot")? "" : parentNodeDetails.getString("text"));
        rootNode.put("type",selectedNodeId.equals("initialRoot")? "" : parentNodeDetails.getString("type"));
        state.put("opened", true);
        state.put("checked", parentNodeDetails.optBoolean("checked",false));
        rootNode.put("state", state);
      
        Long parentId = null;
        int folderType = 0;
        // The initial root has no folder of its own, so -1 is the parent id of the top-level
        // folders and folder type stays 0.
        if(selectedNodeId.equals("initialRoot"))//No I18N
          parentId = -1L;
        else {
          // Ids other than initialRoot must be <folderType>_<folderId>, for example "2_15" gives
          // folder type 2 and parent 15; an id without an underscore makes index -1, so the whole
          // id is parsed as the parent and the folder type parse fails on an empty string.
          int index = selectedNodeId.indexOf("_");//No I18N
          parentId = Long.parseLong(selectedNodeId.substring(index + 1));
          folderType = Integer.parseInt(selectedNodeId.substring(0 , index));
        }
     
        // All rows for the tree are loaded once here, and the builders below only filter these
        // rows in memory instead of querying again per node.
        HashMap<String, DataObject> daoMap = getRequiredDao(parentId, domainName, gpoTableDetails);  
        HashSet openNodes = getOpenNodes(previousSelectedList, previousUnSelectedList, daoMap);
          
        HashSet previousSelectedADMX = new HashSet();
        HashSet previousSelectedSecuritySettings = new HashSet();
      
        Iterator itr = previousSelectedList.iterator();
        while(itr.hasNext()) {
          String id = (String)itr.next();
          // Each id has the form <prefix>_<number>; -1 marks an ADMX setting and -2 a security
          // setting, and an id with no underscore fails on parts[1].
          String[] parts = id.split("_");
          switch (parts[0]) {
            case "-1":   
              previousSelectedADMX.add(Long.parseLong(parts[1]));
              break;
            case "-2":
              previousSelectedSecuritySettings.add(Long.parseLong(parts[1]));
              break;
            default:
              // Ids with any other prefix go by number alone: 19999 is treated as a security
              // setting, while 20000 and above are treated as ADMX, which is the same cut as the
              // view check below, where 20000 itself counts as security.
              if(Long.parseLong(parts[1]) < 20000l) {//Ids without the '-2_' prefix are treated as security settings when below 20000
                previousSelectedSecuritySettings.add(Long.parseLong(parts[1]));
              } else {
                previousSelectedADMX.add(Long.parseLong(parts[1]));
              }
          }
        }
        
        // A node counts as security settings when its id is at most 20000 and not the -1 initial
        // root, or when its folder type is 2; every other node, including the initial root, builds
        // the ADMX view.
        if((((parentId != -1l) && ((parentId.compareTo(20000l)) <= 0)) || (folderType==2))) {//i.e The security settings view
          getSecurityFoldersAndSettings(parentId, folderType, children, previousSelectedSecuritySettings, openNodes, daoMap, rb);  
        } else {//ADMX settings view
          getADMXFoldersAndSettings(domainName, parentId, children, previousSelectedADMX, previousSelectedSecuritySettings, openNodes, gpoTableDetails, daoMap, rb);
        }
        return subNodeDetails;
        
    }
    
    public static void getADMXFoldersAndSettings(String domainName, Long parentId, JSONArray children, HashSet previousSelectedADMX, HashSet previousSelectedSecurity, HashSet openNodes, HashMap gpoTableDetails, HashMap<String, DataObject> daoMap, AdventNetResourceBundle rb) throws Exception {
      
      // Node ids are of the form <type>_<id> 
      String childFolderTableName = (String)gpoTableDetails.get("GPOSettingFolderDetails");
      String childSettingTableName = (String)gpoTableDetails.get("GPORegSetting");
      Criteria crit = new Criteria(Column.getColumn("GPOSettingFolderDetails","PARENT_ID"), parentId, QueryConstants.EQUAL);//No I18N
      crit = crit.and(new Criteria(Column.getColumn("GPOSettingFolderDetails","DOMAIN_NAME"), domainName, QueryConstants.EQUAL));//No I18N
      // Folders of type 1 are left out of the ADMX view.
      crit = crit.and(new Criteria(Column.getColumn("GPOSettingFolderDetails","FOLDER_TYPE"), 1L, QueryConstants.NOT_EQUAL));//No I18N
 
      DataObject dataObj = daoMap.get("admxFolderDetails");
      if(!dataObj.isEmpty()) {
        Iterator iter = dataObj.getRows("GPOSettingFolderDetails",crit);
        while(iter.hasNext()) {
          Row r = (Row)iter.next();
          JSONObject child = new JSONObject();
          String id = r.get("FOLDER_TYPE")+"_"+r.get("FOLDER_ID");
          child.put("id", id);//No I18N
          String folderi18n = (String)r.get("FOLDER_NAME_I18N_KEY");
          // Top-level folders take their name from the resource bundle and are typed computer or
          // user; deeper folders take their name from the per-domain child folder table.
          if(parentId.equals(-1L)) {
            child.put("text", rb.getString(folderi18n));//No I18N
            child.put("type",(Boolean)r.get("IS_MACHINE_FOLDER")?"computer":"user");
          } else {
            //The folder name is read from the child folder table
            Iterator itr = dataObj.getRows(childFolderTableName,new Criteria(Column.getColumn(childFolderTableName,"FOLDER_ID"),r.get("FOLDER_ID"),QueryConstants.EQUAL));
            Row r2 = (Row)itr.next();
            child.put("text",(String)r2.get("FOLDER_NAME"));//No I18N
            child.put("type","folder");//No I18N
          }
          JSONArray nodesChildren = null;
          // Only folders in openNodes are expanded eagerly; every other folder sends children=true
          // so the tree fetches its children when the user opens it.
          if(openNodes.contains(r.get("FOLDER_ID"))) {
            nodesChildren = new JSONArray();
            // A folder of type 2 holds security folders as well as ADMX content, so both kinds are
            // added under the same node, security entries first.
            if((int)r.get("FOLDER_TYPE") == 2) {//Getting security folders incase of scripts 
              getSecurityFoldersAndSettings((Long)r.get("FOLDER_ID"), (int)r.get("FOLDER_TYPE"), nodesChildren, previousSelectedSecurity, openNodes, daoMap, rb);  
            }
            getADMXFoldersAndSettings(domainName, (Long)r.get("FOLDER_ID"), nodesChildren, previousSelectedADMX, previousSelectedSecurity, openNodes, gpoTableDetails, daoMap, rb); 
          }
          child.put("children",nodesChildren == null ? Boolean.valueOf(true) : nodesChildren);
          JSONObject nodeState = new JSONObject();
          nodeState.put("opened", openNodes.contains(r.get("FOLDER_ID")));
          nodeState.put("checked", previousSelectedADMX.contains(r.get("FOLDER_ID")));//No I18N
          child.put("state", nodeState);
          children.put(child);
        }
      }
      crit = new Criteria(Column.getColumn("GPORegSetting","PARENT_ID"), parentId, QueryConstants.EQUAL);//No I18N
      dataObj = daoMap.get("admxSettingDetails");
      if(!dataObj.isEmpty()) {
        Iterator iter = dataObj.getRows("GPORegSetting", crit);
        while(iter.hasNext()) {
          Row r = (Row)iter.next();
          JSONObject child = new JSONObject();
          // The -1_ prefix marks this as an ADMX setting, so a later request puts it back into
          // previousSelectedADMX.
          String id = "-1_"+ r.get("REG_SETTING_ID");//No I18N
          child.put("id", id);//No I18N
          //The setting name is read from the child setting table
          Iterator itr = dataObj.getRows(childSettingTableName,new Criteria(Column.getColumn(childSettingTableName,"REG_SETTING_ID"),r.get("REG_SETTING_ID"),QueryConstants.EQUAL));
          Row r2 = (Row)itr.next();
          child.put("text",(String)r2.get("REG_SETTING"));//No I18N
          child.put("children", false);//No I18N
          child.put("type","file");//No I18N
          JSONObject nodeState = new JSONObject();
          nodeState.put("opened", false);
          nodeState.put("checked", previousSelectedADMX.contains(r.get("REG_SETTING_ID")));//No I18N
          child.put("state", nodeState);
          children.put(child);
        }
      }
    }
    
    public static void getSecurityFoldersAndSettings(Long parentId, int parentFolderType, JSONArray children, HashSet previousSelectedList, HashSet openNodes, HashMap<String, DataObject> daoMap, AdventNetResourceBundle rb) throws Exception {
      DataObject dataObject = null;
      // A folder of type 1 holds only settings; any other type holds only subfolders.
      if(parentFolderType != 1) {
        dataObject = daoMap.get("secFolderDetails");
        if(!dataObject.isEmpty()) {
        Iterator itr = dataObject.getRows("GPOFolderDetails",new Criteria(Column.getColumn("GPOFolderDetails","PARENT_ID"),parentId, QueryConstants.EQUAL));
       
        while(itr.hasNext()) {
          Row r = (Row)itr.next();
          JSONObject child = new JSONObject();
          String id = r.get("FOLDER_TYPE")+"_"+r.get("FOLDER_ID");
          child.put("id", id);//No I18N
          child.put("text", rb.getString((String)r.get("FOLDER_NAME_I18N_KEY")));//No I18N
          JSONArray nodesChildren = null;
          if(openNodes.contains(r.get("FOLDER_ID"))) {
            nodesChildren = new JSONArray();
            getSecurityFoldersAndSettings((Long)r.get("FOLDER_ID"), (int)r.get("FOLDER_TYPE"), nodesChildren, previousSelectedList, openNodes, daoMap, rb);
          }
          
          // Folders of type 2 or above are shown as leaves even when open; type 1 and below are
          // expandable and carry the loaded children when already open.
          child.put("children",(int)r.get("FOLDER_TYPE") > 1 ? Boolean.valueOf(false) : nodesChildren == null ? Boolean.valueOf(true) : nodesChildren);
          child.put("type","folder");
          JSONObject nodeState = new JSONObject();
          nodeState.put("opened", openNodes.contains(r.get("FOLDER_ID")));
          nodeState.put("checked", previousSelectedList.contains(r.get("FOLDER_ID")));//No I18N
          child.put("state", nodeState);
          children.put(child);
        }
        }
      } else if(parentFolderType == 1) {
        dataObject = daoMap.get("secSettingDetails");
        if(!dataObject.isEmpty()) {
          Iterator itr = dataObject.getRows("GPOSetting", new Criteria(Column.getColumn("GPOSetting","FOLDER_ID"), parentId, QueryConstants.EQUAL));//No I18N
          while(itr.hasNext()) {
            Row r = (Row)itr.next();
            JSONObject child = new JSONObject();
            // The -2_ prefix marks this as a security setting, so a later request routes it to the
            // security selection set.
            String id = "-2_"+ r.get("SETTING_ID");//No I18N
            child.put("id", id);//No I18N
            child.put("text",rb.getString((String)r.get("SETTING_I18N_KEY")));//No I18N
            child.put("children", false);//No I18N
            child.put("type","file");//No I18N
            JSONObject nodeState = new JSONObject();
            nodeState.put("opened", false);//No I18N
            nodeState.put("checked", previousSelectedList.contains(r.get("SETTING_ID")));//No I18N
            child.put("state", nodeState);
            children.put(child);
          }
        }
      }  
      
    }
}
