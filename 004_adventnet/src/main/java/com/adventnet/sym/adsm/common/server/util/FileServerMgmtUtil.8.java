package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtErrorHandler;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class FileServerMgmtUtil
{
    public static Integer[] ATTRIBUTE_IDS_SUMMARY={9101, 9102, 9103, 9104};
    public static Integer[] ATTRIBUTE_IDS_STANDARD={9101, 9102};
    public static Integer[] DETAIL_ATTRIBUTE_IDS_SUMMARY={12161, 12162, 12163, 12164, 12165};
    public static Integer[] SUBATTRIBUTE_IDS_MODIFY={9101, 9102, 12161, 12162, 12163, 12164, 12165};
    public static Integer[] SUBATTRIBUTE_IDS_OTHERS={9101, 9102, 12161, 12162, 12164, 12165};
     /**
      * Fills resultList and, for pdf or html reports, detailsListHash (folder id to its detail
      * rows) from the modify-folder result rows of one report generation. Errors are printed and
      * swallowed, so callers may receive partial data.
      */
     public static void getExportData(Long generationId, ArrayList attributelist, Hashtable detailsListHash, ArrayList resultList, String reportType, AdventNetResourceBundle rb)
    {
        ArrayList folderIdList = new ArrayList();
        Hashtable resultHash=new Hashtable();
        ArrayList detailsList=new ArrayList();
        Hashtable detailsHash = new Hashtable();
        List accessMaskMapList=null;
        List advancedAccessMaskMapList=null;
        List inheritTypes=null;
        DataSet dataSet=null;
    	Connection connection = null;
        Hashtable<Long,Integer> folderIdVsResultIndex = new Hashtable<Long, Integer>();
        Integer resultStatusId = null;
        try
        {
        	//build query.
            Criteria reportGenerationCriteria = null;
			String baseTableName=FileServerMgmtHandler.getModifyFolderResultTableName(null);
			SelectQuery query =new SelectQueryImpl(Table.getTable(baseTableName));
			
			String accessMaskTable=	"CVCAccessMaskData";				
			String permissionTable="CVCPermissionData";				
			String folderSelTable="CVCFolderSelectionData";
			String configTable="CVConfigurationData";
			
			Join join1=new Join(baseTableName, accessMaskTable, new String[] {"CVC_PERMISSION_ID"},
					new String[] {"UNIQUE_ID"}, 1);
			
			Join join2=new Join(accessMaskTable, permissionTable, new String[] {"PERM_DATA_ID"},
					new String[] {"INPUT_ID"}, 1);
			Join join3=new Join(baseTableName, folderSelTable, new String[] {"CVC_FOLDER_ID"},
					new String[] {"INPUT_ID"}, 1);
			Join join4=new Join(folderSelTable,configTable, new String[] {"CVC_DATA_ID"},
					new String[] {"CVC_DATA_ID"}, 1);
			query.addJoin(join1);
			query.addJoin(join2);
			query.addJoin(join3);
			query.addJoin(join4);
			reportGenerationCriteria = new Criteria(Column.getColumn(baseTableName, "REPORT_GENERATION_ID"), generationId, 0);
			query.setCriteria(reportGenerationCriteria);
			query.addSortColumn(new SortColumn(baseTableName, "CVC_FOLDER_ID", true));
            query.addSortColumn(new SortColumn(baseTableName, "CVC_PERMISSION_ID", true));
			query.addSelectColumn(Column.getColumn(null, "*"));

            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(query, connection);
            Long previousFolderId=null;
            Boolean isSummary=false;
            // Only "pdf" and "html", in any case, produce the grouped summary layout.
            isSummary=(reportType.equalsIgnoreCase("pdf") || reportType.equalsIgnoreCase("html")); 
            
            // Rows arrive sorted by folder id then permission id, so all rows of one folder are
            // contiguous; the summary grouping below depends on that order.
            while(dataSet.next())
            {
            	detailsHash =new Hashtable();
            	String permObjectType=(String) dataSet.getValue("FOLDER_TYPE");
            	accessMaskMapList=FileServerMgmtHandler.getAccessMaskList(permObjectType);
            	advancedAccessMaskMapList=FileServerMgmtHandler.getAccessMaskList(permObjectType, true);
            	inheritTypes=FileServerMgmtHandler.getInheritTypeList(permObjectType);
            	Long folderId=(Long)dataSet.getValue("CVC_FOLDER_ID");
            	Long errorCode=(Long)dataSet.getValue("ERROR_CODE");
            	String errorMsg=rb.getString(FileServerMgmtErrorHandler.getErrorMessageForMoreInfo(errorCode));
            	if(isSummary)
            	{
            		
            			// First row of a folder: build its summary entry and flush the details
            			// gathered for the previous folder, since contiguity means that folder has
            			// no more rows.
            			if (!folderIdList.contains(folderId)) 
            			{		
            				resultHash =new Hashtable();
            				folderIdList.add(folderId);
            				ArrayList attibuteListForFolder=getAttributeList(ATTRIBUTE_IDS_SUMMARY);
            				for(int i=0;i<attibuteListForFolder.size();i++)
            				{
            					Properties prop=(Properties) attibuteListForFolder.get(i);
            					Integer attribId=(Integer)prop.get("ATTRIB_ID");
            					String columnName=(String)prop.get("ATTRIB_COLUMN_NAME");
            					switch(columnName){
            					case "FOLDER_NAME" :
            						resultHash.put(attribId, (String) dataSet.getValue("FOLDER_NAME"));
            						break;
            					case "FOLDER_PATH" :
            						resultHash.put(attribId, (String) dataSet.getValue("FOLDER_PATH"));
            						break;
            					case "ERROR_CODE" :
            						if(errorCode.equals(0L)){
                                        resultHash.put(attribId, rb.getString(FileServerMgmtErrorHandler.getErrorMessage(0L)));
                                    }
            						else{
            							resultHash.put(attribId,  rb.getString("admp.mgmt.fileserver.perm_mgmt.warning.one_more_permissions_not_updated_successfully"));
            						}
            						// Kept across folders so later rows know which summary key
            						// holds the status text.
            						resultStatusId = attribId;
            						break;
            					case "CVC_FOLDER_ID" :
            						resultHash.put(attribId,folderId);
            						break;
            					}
            				}
            			    resultList.add(resultHash);
            			    // Remembers where this folder's summary sits in resultList so later
            			    // rows of the same folder can overwrite its status.
            			    folderIdVsResultIndex.put(folderId,(resultList.size()-1));
            			    if(previousFolderId!=null){
            			    	detailsListHash.put(previousFolderId, detailsList);
            			    	detailsList=new ArrayList();
            			    	
            			    }
            		    }
            		    else
            		    { 
            		    	try{
            		    	// A later failing row of an already summarised folder downgrades the
            		    	// folder's status to the warning, even when its first row succeeded.
            		    	if(!errorCode.equals(0L) && folderIdVsResultIndex.containsKey(folderId)) { 
            		    		Hashtable resultDetails = ((Hashtable)resultList.get(folderIdVsResultIndex.get(folderId)));
            		    		// resultStatusId is only set once an attribute mapped to
            		    		// ERROR_CODE has been seen, so without that attribute no status is
            		    		// overwritten.
            		    		if(resultStatusId != null){
            		    			resultDetails.put(resultStatusId,  rb.getString("admp.mgmt.fileserver.perm_mgmt.warning.one_more_permissions_not_updated_successfully"));
            		    		}
            		    	}
            		    	}catch(Exception ex){
            		    		ex.printStackTrace();
            		    	}
            	        }
            		   
            }
            		else{
            			ArrayList attibuteListForStandard=getAttributeList(ATTRIBUTE_IDS_STANDARD);
            			
        				for(int i=0;i<attibuteListForStandard.size();i++)
        				{
        					Properties prop=(Properties) attibuteListForStandard.get(i);
        					Integer attribId=(Integer)prop.get("ATTRIB_ID");
        					String columnName=(String)prop.get("ATTRIB_COLUMN_NAME");
        					detailsHash.put(attribId,(Object) dataSet.getValue(columnName));
        				}
            		}
            	
            	     	
				String permStr="";
				Long permVal=(Long )dataSet.getValue("ACCESS_MASK");
				// An access mask of -1 stands for removal of all permissions and is shown as a
				// single label instead of being looked up.
				if(permVal.equals(-1L))
				{
					 permStr =rb.getString("admp.mgmt.fileserver.perm_mgmt.remove_perm.all_permission");
				}
				else
				{
				    permStr=getPermissionFromVal((ArrayList)accessMaskMapList, permVal, "ACCESS_MASK", "ACCESS_MASK_STRING");
				    // An empty result means the mask is not among the basic masks, so the advanced
				    // mask list is tried next.
				    if(permStr.equals(""))
				    {
				    	permStr=getPermissionFromVal((ArrayList)advancedAccessMaskMapList, permVal, "ACCESS_MASK", "ACCESS_MASK_STRING");
				    }
				}
				
				Long appliesToVal=(Long)dataSet.getValue("INHERIT_TYPE_FLAG");
				String appliesTo="";
				// A null inherit flag leaves the applies-to text empty rather than failing the
				// lookup.
				if(appliesToVal!=null)
				{
					appliesTo=rb.getString(getPermissionFromVal((ArrayList)inheritTypes, appliesToVal, "INHERIT_TYPE_FLAG", "APPLIES_TO_STRING"));
				}
				Long aceTypeVal=(Long)dataSet.getValue("ACE_TYPE");
				String aceType=rb.getString(getAceTypeString(aceTypeVal));
				ArrayList detailsAttributeList=getAttributeList(DETAIL_ATTRIBUTE_IDS_SUMMARY);
				for(int i=0; i<detailsAttributeList.size();i++)
    			{
    				Properties prop=(Properties) detailsAttributeList.get(i);
    				Integer attribId=(Integer)prop.get("ATTRIB_ID");
    				String attribIdString=attribId.toString();
    				String columnName=(String)prop.get("ATTRIB_COLUMN_NAME");
    				switch(columnName){
    				  // Summary reports key details by the attribute id as a String, other reports
    				  // by the Integer itself; callers must look them up with the matching key
    				  // type.
    				  case "ACCOUNT_NAME" : detailsHash.put(isSummary ? attribIdString : attribId,(String)dataSet.getValue("ACCOUNT_NAME")); break;
    				  case "ACCESS_MASK" : detailsHash.put(isSummary ? attribIdString : attribId,rb.getString(permStr)); break;
    				  // The ACE_TYPE key receives the applies-to text and the INHERIT_TYPE_FLAG
    				  // key receives the ACE type text; the two values are crossed relative to
    				  // their column names.
    				  case "ACE_TYPE" : detailsHash.put(isSummary ? attribIdString : attribId,appliesTo); break;
    				  case "INHERIT_TYPE_FLAG" : detailsHash.put(isSummary ? attribIdString : attribId,aceType);break;
    				  case "ERROR_CODE" : detailsHash.put(isSummary ? attribIdString : attribId,errorMsg); break;
    				}
    			}
				// Summary reports collect details per folder; other reports append each detail row
				// straight to resultList beside no summary rows.
				if(reportType.equalsIgnoreCase("pdf") || reportType.equalsIgnoreCase("html")){
					detailsList.add(detailsHash);
				previousFolderId=folderId;
				}
				else{
					resultList.add(detailsHash);
				}
					}
			// Flushes the last folder's details, which no following new folder triggers; skipped
			// when nothing was collected.
			if(!detailsList.isEmpty()){
			detailsListHash.put(previousFolderId, detailsList);
			}
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
        	  // Closes the data set and connection even when the loop fails partway, leaving the
        	  // output lists with whatever was added before the failure.
        	  DBUtil.closeDataSetAndConnection(dataSet, connection);
        	}
     }
	
	/**
	 * Looks up the report attribute properties for the given ids; each entry is expected to carry
	 * ATTRIB_ID and ATTRIB_COLUMN_NAME.
	 */
	public static ArrayList getAttributeList(Integer[] attributeIds)
	{
		ArrayList attributeList= new ArrayList();
		ArrayList attributeIdlist= new ArrayList();
		attributeIdlist=new ArrayList(Arrays.asList(attributeIds));
		attributeList = ReportAttributeHandler.getInstance().getAttributeProps(attributeIdlist);
		return attributeList;
	}
	
    /**
     * The modify-folder report also includes attribute 12163, which every other report omits.
     */
    public static ArrayList getAttributeListForStandardReport(Integer reportId)
    {
    	ArrayList attributelist=new ArrayList();
		
		if(reportId.equals(ReportsUtil.MODIFY_FOLDER_PERMISSIONS_REPORT_ID))
		{
            attributelist = ReportAttributeHandler.getInstance().getAttributeProps(new ArrayList<Integer>(Arrays.asList(SUBATTRIBUTE_IDS_MODIFY)));
		}
		else
    	{	
    		attributelist = ReportAttributeHandler.getInstance().getAttributeProps(new ArrayList<Integer>(Arrays.asList(SUBATTRIBUTE_IDS_OTHERS)));
		}
		return attributelist;
    }
    
    /**
     * Maps exact mask values to their names; values with no exact match, including combined masks
     * other than the listed composites, are dropped, so the result may be shorter than the input.
     */
    public static ArrayList getStringValueForPermission(ArrayList<Long> permissionList)
    {
     ArrayList permissionMaskList = new ArrayList();
     String [] accessMaskName = { "FULL_CONTROL", "MODIFY_PERMISSIONS","GENERIC_EXECUTE",
    		 "GENERIC_READ", "GENERIC_WRITE","LIST_FOLDER_CONTENTS", "FILE_EXECUTE",
    		 "FILE_READ_DATA","FILE_READ_ATTRIBUTES","FILE_READ_EA","FILE_WRITE_DATA",
    		 "FILE_APPEND_DATA","FILE_WRITE_ATTRIBUTES","FILE_WRITE_EA", "FILE_DELETE_CHILD" ,
    		 "DELETE","READ_CONTROL", "WRITE_DAC","WRITE_OWNER"};
     Long[] accessMaskValue = { 2032127L,1245631L,1179817L,1179785L,1048854L,
    		 131241L,32L,1L,128L,8L,2L,4L,256L,16L,64L,65536L,131072L,262144L,524288L};
     for(Long permission: permissionList)
 	  {
 		   for (int i = 0; i < accessMaskValue.length; i++) 
 		   {
 			   if (accessMaskValue[i].equals(permission)) 
 			   {
 				   String maskValue = accessMaskName[i];
 				   permissionMaskList.add(maskValue);
 				   break;
 			   }
 		   }
 		
 	  }
       return permissionMaskList;
    }
    
    /**
     * Reverse of the value-to-name mapping, matching names case-insensitively; unknown names are
     * dropped rather than mapped to 0.
     */
    public static ArrayList getLongValueForPermission(ArrayList<String> permissionList)
    {
     ArrayList permissionMaskList = new ArrayList();
     String [] accessMaskName = { "FULL_CONTROL", "MODIFY_PERMISSIONS","GENERIC_EXECUTE",
    		 "GENERIC_READ", "GENERIC_WRITE","LIST_FOLDER_CONTENTS", "FILE_EXECUTE",
    		 "FILE_READ_DATA","FILE_READ_ATTRIBUTES","FILE_READ_EA","FILE_WRITE_DATA",
    		 "FILE_APPEND_DATA","FILE_WRITE_ATTRIBUTES","FILE_WRITE_EA", "FILE_DELETE_CHILD" ,
    		 "DELETE","READ_CONTROL", "WRITE_DAC","WRITE_OWNER"};
     Long[] accessMaskValue = { 2032127L,1245631L,1179817L,1179785L,1048854L,
    		 131241L,32L,1L,128L,8L,2L,4L,256L,16L,64L,65536L,131072L,262144L,524288L};
     for(String permission: permissionList)
 	{
 		Long maskValue = 0L;
 		for (int i = 0; i < accessMaskName.length; i++) 
 		{
 			if (accessMaskName[i].equalsIgnoreCase(permission)) 
 			{
 				maskValue = accessMaskValue[i];
 				permissionMaskList.add(maskValue);
 				break;
 			}
 		}
 		
 	}
       return permissionMaskList;
    }
    
    /**
     * Unknown names fall through to 0, the same value as folder-only, so a misspelt name is
     * indistinguishable from APPLIES_TO_FOLDER. A null argument throws from the string switch.
     */
    public static long getLongValueForInheritType(String appliesTo)
    {
    	long inheritFlagValue=0L;
    	
    	switch(appliesTo){
    	case "APPLIES_TO_FOLDER" : inheritFlagValue=0L; break;
    	case "APPLIES_TO_FOLDER_FILES" : inheritFlagValue=1L; break;
    	case "APPLIES_TO_FOLDER_SUBFOLDER" : inheritFlagValue=2L; break;
    	case "APPLIES_TO_FOLDER_SUBFOLDER_FILES" : inheritFlagValue=3L; break;
    	case "APPLIES_TO_FILES" : inheritFlagValue=9L; break;
    	case "APPLIES_TO_SUBFOLDERS" : inheritFlagValue=10L; break;
    	case "APPLIES_TO_SUBFOLDERS_FILES" : inheritFlagValue=11L; break;    	
    	
    	}
    	return inheritFlagValue;
    }
    
    /**
     * Defaults to "win_server" when the server is not found, its OS is neither match, or the
     * lookup throws.
     */
    public static String getFileServerType(String serverName)
    {
    	String type="win_server";
    	 try
         {
    		 String tableName="ADSMFileServers";
    		 String joinTable="ADSMComputerGeneralDetails";
    		 Criteria crit = new Criteria(Column.getColumn(tableName, "NAME"), serverName, 0);
    		 SelectQuery sq=new SelectQueryImpl(Table.getTable(tableName));
    		 sq.addJoin(new Join(Table.getTable(tableName),Table.getTable(joinTable),new String[] {"OBJECT_GUID"}, new String[] {"OBJECT_GUID"}, 2));
             sq.setCriteria(crit);
             sq.addSelectColumn(Column.getColumn(null, "*"));
             DataObject dObj=  CommonUtil.getPersistence().get(sq);
             if(dObj!=null && !dObj.isEmpty())
             {    	         	 
        	 Row r=dObj.getFirstRow(joinTable);
        	 // The OS text is lowercased so the substring checks are case-insensitive; a null
        	 // OPERATING_SYSTEM throws and leaves the default.
        	 String osType=((String)r.get("OPERATING_SYSTEM")).toLowerCase();
        	 if(osType.contains("onefs")){
        		 type="OneFS";
        	 }else if(osType.contains("netapp")){
        		 type="Netapp";
        	 }
             }
         }
    	 catch(Exception e)
    	 {
    		 e.printStackTrace();
    	 }
    	 return type;
    }
    
    /**
     * The feature counter name is "fsm_mgmt_" followed by the type, for example "fsm_mgmt_Netapp";
     * failures are printed and ignored.
     */
    public static void updateFSMTypeCount(String type,Long loginId)
    {
    	StringBuilder paramName=new StringBuilder("fsm_mgmt_");
    	try{		
		paramName=paramName.append(type);	
	  ModuleFeatureCountsHandler.getInstance().updateFeatureCount(paramName.toString(), METrackerConstantsUtil.OBJECTS_COUNT, Long.valueOf(1L), loginId, false, false);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    public static Boolean isValidDFSNamespacePath(String path,Long loginId)
    {
    	return isValidDFSNamespacePath(path, loginId, false,false);
    }
    /**
     * Allows a path when the user is the admin login, all DFS servers are selected, the path
     * starts with an allowed entry, or, for a path naming only the domain with no namespace part,
     * the domain equals an entry's domain. Any exception yields false.
     */
    public static Boolean isValidDFSNamespacePath(String path,Long loginId, boolean isWorkFlowMode, boolean isSelfRequest)
    {    	
    	try{
    		String dfsNamespace="";
    		// For "\\\\corp\\ns\\dir" this gives domain "corp" and namespace "ns\\dir"; without a
    		// backslash after the domain the namespace stays empty.
    		String domainName = path.substring(path.indexOf("\\\\") + 2);
    		if (domainName.indexOf("\\") != -1) {
    			dfsNamespace = domainName.substring(domainName.indexOf("\\") + 1);
    			domainName = domainName.substring(0, domainName.indexOf("\\"));
    		}    
    		// The path is parsed before this check, so a malformed path throws and returns false
    		// even for the admin.
    		if(DelegationUtil.ADMIN_LOGIN_ID.longValue() == loginId.longValue()  ){
    			return true;
    		}
    		Hashtable fileServerListHash=HelpdeskUtil.getDFSServerList(loginId, isWorkFlowMode, isSelfRequest);
    		Boolean isAllSelected=(Boolean)fileServerListHash.get("isAllSelected");
    		if(isAllSelected){
    			return true;
    		}
    		ArrayList<Properties> fileServerList =(ArrayList<Properties>)fileServerListHash.get("fileServerList");
    		if(fileServerList.size()>0)
    		for(Properties fileServerProp: fileServerList){
    		String entryPath=(String)fileServerProp.get("NAME");
    		if(StringUtils.startsWithIgnoreCase(path, entryPath)){
    			return true;
    		}
    		if(dfsNamespace.equals("")){
    			// The offset comes from the requested path, not from the entry, so the entry is
    			// cut at the position where the path's leading double backslash ends.
    			String namespaceDomainName = entryPath.substring(path.indexOf("\\\\") + 2);
    			if (namespaceDomainName.indexOf("\\") != -1) {    				
    				namespaceDomainName = namespaceDomainName.substring(0, namespaceDomainName.indexOf("\\"));
    			}
    			if(domainName.equals(namespaceDomainName)){
    				return true;
    			}
    		}
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}    	
    	return false;    	
    }
    /**
	 * Description : This function check the given server name is a valid IP
	 * address or not
	 * 
	 * @param serverName
	 *          - String - Name of server or IP address
	 * 
	 * @return isValidIPAddress - Boolean
	 */
	public static Boolean  isIPAddress(String serverName){		
		Boolean isValidIPAddress = false;
		try{
			String ipPattern = "^((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
			Pattern pattern = Pattern.compile(ipPattern);
			Matcher matcher = pattern.matcher(serverName);
			isValidIPAddress = matcher.matches();
		}catch(Exception e){
			e.printStackTrace();
		}
		return isValidIPAddress;
	}
}
