package com.calvodex.ads.fw.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public class ADSADSyncImpl implements ADSyncInterface{

	private Logger	logger	=Logger.getLogger("ADSLogger");

	private String   tableName;

	private String domainName;
	
	private String domainDN;
	
	private String deletedOUDN;
	
	private ArrayList<String> domainNameList;
	
	private boolean	isFullSync;
	
	protected Criteria specificCriteria =null; //for handling USN markdeletes
	
	private String baseDN = null;

	//For storing the Photo for Particular  Object in File System with Domain as Name
	private static List<String> photoAttribList = Arrays.asList("jpegPhoto","thumbnailPhoto","thumbnailLogo", "photo");

	public String getTableName(){

		return "";
	}

	public void setMultiDCTableName(String tableName){


	}

	public void setAttributeList(ArrayList attrList){


	}

	public void setSyncType(String syncType){

	}
	
	public String createMultiDCTable(String dcName){

		return "";
	}

public void setOtherProperties(Hashtable otherPropertiesHash){

	

}

public boolean isSyncSuccess(){

	return false;
}
	@Override
	public void addRow(Properties prop)
	{
		try{
			ArrayList objectGUID= (ArrayList)prop.get("objectGUID");
			// The GUID is wrapped in braces and upper-cased, so "ab-12" is stored as "{AB-12}";
			// only the first value of the list is kept.
			String guid     = "{"+(String)objectGUID.get(0)+"}";
			guid            = guid.toUpperCase();
			ArrayList resultGuid=new ArrayList<String>();
			resultGuid.add(guid);
			prop.put("objectGUID",resultGuid);
			// Every row is tagged with the single domain set in initialize(domainName, ...), so
			// that method must run before any rows arrive.
			prop.put("domainName",domainNameList);
			if((prop.get("name")!=null)&&(prop.get("cn")==null))			//No I18N
			{
				ArrayList cnName= (ArrayList)prop.get("name");			    //No I18N
				prop.put("cn",cnName);										//No I18N
			}

			//handling USN version incremental
			if((prop.get("isDeleted")== null)&&(prop.get("distinguishedName")!=null))
			{
				ArrayList distinguishedName= (ArrayList)prop.get("distinguishedName");
				String DN_STRING= (String)distinguishedName.get(0);  
				// An object under "CN=Deleted Objects,<domainDN>" is marked deleted, but the
				// Deleted Objects container itself is not.
				if(DN_STRING.endsWith(deletedOUDN) && !DN_STRING.equals(deletedOUDN)){    //checked for whether its deleted object or if its deleted ou then it should be not deleted

					ArrayList vlist=new ArrayList<ADSyncConstants>();
					vlist.add(ADSyncConstants.DELETED.toString());
					prop.put("isDeleted",vlist);

				}else if(isFullSync){

					ArrayList vlist=new ArrayList<ADSyncConstants>();
					vlist.add(ADSyncConstants.NOT_DELETED.toString());
					prop.put("isDeleted",vlist);
				}
			}

			// Any failure here is logged at INFO and swallowed, so a single bad row never stops
			// the sync.
			ADSyncUtil.updateRow(tableName, prop);

		}
		
		
		
		catch (Exception e) {
			logger.log(Level.INFO, "Exception in ADSADSyncimpl:addRow()::"+prop);
		}

	}


	/**
	 * Stages run in the order "initial", then "completed" or "error". Initial marks NOT_DELETED
	 * rows UNKNOWN, error reverts them, and any other stage turns rows still UNKNOWN into DELETED.
	 * Incremental syncs do nothing here.
	 */
	public void handleDeletedObjects(String stage) throws Exception
	{

		if(isFullSync){

			if(stage.equalsIgnoreCase("initial")){

				//handle initial condition
				ADSyncUtil.updateIsDeleted(tableName,domainName,ADSyncConstants.NOT_DELETED,ADSyncConstants.UNKNOWN,specificCriteria);// No i18n

			}else if(stage.equalsIgnoreCase("error")){

				//revert changes 
				ADSyncUtil.updateIsDeleted(tableName,domainName,ADSyncConstants.UNKNOWN,ADSyncConstants.NOT_DELETED,specificCriteria);// No i18n

			}else if(baseDN != null && !(baseDN.equalsIgnoreCase(domainDN))){

				//For scheduled search with OU Path
				updateIsDeleted();

			}else{
				
			ADSyncUtil.updateIsDeleted(tableName,domainName,ADSyncConstants.UNKNOWN,ADSyncConstants.DELETED,specificCriteria);// No i18n

			}
		}
		

	}

    /**
     * Tries to handle error object which cannot be handled by native call
     *
     * @param prop
     * @return returns boolean for retry and remove the error object
     *
     */

	public boolean handleError(Properties prop){

		
		return false;
	}

	/**
	 * Sets domainName, domainNameList, domainDN and deletedOUDN for later use. If the domain
	 * lookup throws, domainDN and deletedOUDN stay null, and addRow then fails for rows with a DN.
	 */
	public void initialize( String domainName, ArrayList objects, boolean isNewlyAddedDomain)	{

		try{
			this.domainName = domainName;
			domainNameList=new ArrayList<String>();
			domainNameList.add(this.domainName);
			domainDN = ADSDomainHandler.getDomainDetails(domainName).getString("DEFAULT_NAMING_CONTEXT");
			deletedOUDN = "CN=Deleted Objects,"+domainDN;
		}catch(JSONException e){

			logger.log(Level.INFO, "Exception in ADSADSyncimpl:initialize():"+e);
		}

	}

	/**
	 * Prepares the sync of the given objectType and creates the photo folders for the requested photo attributes
	 *
	 * @param objectType  Type of the object(user,computer,group...) 	
	 * @param isFullSync search string is used for fullsync(true) or polling sync(false)  												 	
	 *
	 * @return  the given search string, unchanged
	 *
	 */	

	public String initialize(String objectType, boolean isFullSync, String searchString, ArrayList objectAttrib, String baseDN){

		tableName = ADSyncUtil.getTableNameForObjectType(objectType);
		this.isFullSync=isFullSync;
		this.baseDN = baseDN;	//For Scheduled Search

		// The criteria narrows isDeleted updates to rows whose DN matches baseDN. It stays null
		// (the whole domain) when baseDN is the domain root.
		if(tableName != null && baseDN!= null && !(baseDN.equalsIgnoreCase(domainDN))){

			specificCriteria = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"),baseDN,12);// No i18n

		}

		try{

			// One folder per requested photo attribute is made, as <path><attribute>/<domain>. The
			// configured path must therefore end with a separator.
			for(String photoAttribute : photoAttribList){

				if(objectAttrib.contains(photoAttribute)){

					String photoPath = CommonUtil.getProductParamValue("ADSYNC_PHOTO_PATH");

					if(photoPath != null){

						photoPath = photoPath+photoAttribute+File.separator+domainName;

						File file = new File(photoPath);

						if(!file.exists()){

							file.mkdirs();
						}
					}
				}

			}

		}catch(Exception e){

			e.printStackTrace();
		}

		return searchString;
	}

	public boolean isCompleted(){

	    return true;		//No I18N
	}

	/**
	 * This method is to wait for complete the domain sync upon Condition. For FX ADS Sync
	 *
	 */
	public void waitForCompletion(){

		

	}

	public boolean waitForCompletion(String type){

		

		return true;
	}

	/**
	 * This method is used  to update the Other Base DN Values in the Existing Object's Table
	 *
	 */
	public void postNativeUpdation(Hashtable prop){

		
		
	}

	/**
	 * This method is to update Non-AD Specific Objects (Dynamic OUs) in the sync table.
	 *
	 */
	public void updateOtherObjects(Properties domainDetails) throws Exception{

	
	}
	/**
	 * 
	 * This method is used to update base DN updated Objects in OUs and need to change the marked_delete value.
	 */
	private void updateIsDeleted(){

		try{
			
			List<String> baseDNList = ADSyncUtil.getUnknownObjectsBaseDN(tableName,"DISTINGUISHED_NAME",baseDN);	//No i18n

			if(!baseDNList.isEmpty()){

				List<String> deletedObjGUIDS = ADSyncUtil.getDeletedObjectsGUIDs(domainName,baseDNList);

				if(deletedObjGUIDS != null && !deletedObjGUIDS.isEmpty()){

					Criteria criteria = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), deletedObjGUIDS.toArray(),8);	//No i18n

					ADSyncUtil.updateIsDeleted(tableName,domainName,ADSyncConstants.UNKNOWN,ADSyncConstants.DELETED,criteria);
				}
			}

		}catch(Exception e){

			logger.log(Level.INFO,"Exception in ADSADSyncimpl:updateIsDeleted:"+e);

		}

	}
}
