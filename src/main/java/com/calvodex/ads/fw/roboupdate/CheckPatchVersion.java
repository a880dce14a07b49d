/*
 * Works out which published patches this installation may download. isPatchAvailableForDownload
 * fetches the patch list from the creator address. updatePatchDetail filters that list against the
 * installed build, the local patch records and the download limits. It fills the instance fields
 * that getPatchList, getLatestPatchDetailsForDownload and isDownloadCountExceeded then read, so
 * those give results only after a check on the same instance. Results of repeated checks on one
 * instance pile up in the list.
 */
package com.calvodex.ads.fw.roboupdate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class CheckPatchVersion
{

	JSONObject proxySettings = null;

	/**
	 * The last patch accepted by updatePatchDetail, which has the highest build number because
	 * each acceptance raises the baseline.
	 */
	Properties latestPatchDetailsForDownload = null;
	List<Properties> availablePatchDetailList = new ArrayList<Properties>();
	/**
	 * Build number of a patch held back only by its download limit. It is null when there is none,
	 * and it is cleared when a later patch is accepted.
	 */
	String downloadCountExceededBuildNo = null;
	private Logger logger = Logger.getLogger("ADSLogger");

	public void setProxy(JSONObject proxySettings)
	{
		this.proxySettings = proxySettings;
	}

	public boolean isPatchAvailableForDownload(String productName) throws Exception
	{
		String creatorURL = null;
		String patchString = null;
		try
		{
			// "&raw=true" is added only for this check; getCreatorURL returns the address without
			// it.
			creatorURL = RoboUpdateUtil.getRUMParam(productName) + "&raw=true";
			patchString = RoboUpdateUtil.processCreatorURL(creatorURL);
			// A null response is raised as an exception, logged and rethrown like any other
			// failure, so an unreachable server never yields a plain false.
			if (patchString == null)
			{
				throw new Exception("Patch String is null");
			}
			updatePatchDetail(creatorURL, patchString);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Error in checking for a new patch" + e.getMessage());
			throw e;
		}
		return (availablePatchDetailList != null && !availablePatchDetailList.isEmpty()) ? true : false;
	}

	public Properties getLatestPatchDetails()
	{
		return getLatestPatchDetails(false);
	}

	public Properties getLatestPatchDetails(Boolean skipReadyForUpdate)
	{
		return RoboUpdateUtil.getLatestPatchDetails(CommonUtil.getProductName(), skipReadyForUpdate);

	}

	public Properties getLatestPatchDetailsForDownload()
	{
		return latestPatchDetailsForDownload;
	}
	
	// Keeps only the highest build number for each base build
	public List<Properties> getPatchList(){
		List<Properties> availablePatchDetailToDownload = new ArrayList<Properties>();
		for(Properties patch:availablePatchDetailList) {
			if(availablePatchDetailToDownload.size() > 0) {
				boolean isAdded = false;
			    String baseBuild = String.valueOf(patch.get("BASE_BUILD"));
			    
			    for(Properties availablePatch:availablePatchDetailToDownload) {
			    	String availableBaseBuild = String.valueOf(availablePatch.get("BASE_BUILD"));
			    	if(availableBaseBuild.equals(baseBuild)) {
			    		Long buildNo = Long.parseLong(String.valueOf(patch.get("BUILD_NO")));
			    		Long availableBuildNo = Long.parseLong(String.valueOf(availablePatch.get("BUILD_NO")));
			    		// A newer build for a base build that is already listed replaces that
			    		// entry at the end of the list. The break leaves the loop as soon as the
			    		// list has changed.
			    		if(availableBuildNo < buildNo) {
			    			availablePatchDetailToDownload.remove(availablePatch);
			    			availablePatchDetailToDownload.add(patch);
			    			isAdded = true;
			    			break;
			    		}
			    	}
			    	
			    }
			    if(!isAdded) {
			    	availablePatchDetailToDownload.add(patch);
			    }
			    
			}
			else {
				availablePatchDetailToDownload.add(patch);
			}
		}
		return availablePatchDetailToDownload;
	}

	public String getCreatorURL(String productName){
		String url = RoboUpdateUtil.getRUMParam(productName);
		return url;
	}

	public void updatePatchDetail(String creatorURL, String patchString)
	{
		String productName = CommonUtil.getProductName();

		Properties patchDetails;
		Iterator itr;
		List<Properties> patchListFromCreator = RoboUpdateUtil.parseCreatorList(creatorURL, patchString);
		long latestPatchFromDB = RoboUpdateUtil.getLatestPatchBuild(productName);

		// The baseline is the newest patch build recorded in the database or, when that is 0, the
		// product's own build number.
		long latestPatchBuildNo = (latestPatchFromDB != 0) ? latestPatchFromDB : Long.parseLong(CommonUtil.getBuildNumber(true));
		itr = patchListFromCreator.iterator();
		while (itr.hasNext())
		{
			patchDetails = (Properties) itr.next();
			long maxCount = Long.parseLong(patchDetails.getProperty("DOWNLOAD_LIMIT"));
			long downloadedCount = Long.parseLong(patchDetails.getProperty("DOWNLOADED_COUNT"));
			long patchBuildNo = Long.parseLong(patchDetails.getProperty("BUILD_NO"));
			long patchBaseBuild = Long.parseLong(patchDetails.getProperty("BASE_BUILD"));
			boolean isLicensedUser = false;
			// License code "R" switches to the CX_ download counters and marks the patch in
			// IS_LICENSED_USER.
			if ("R".equals(LicenseManager.getLicenseCode()))
			{
				maxCount = Long.parseLong(patchDetails.getProperty("CX_DOWNLOAD_LIMIT"));
				downloadedCount = Long.parseLong(patchDetails.getProperty("CX_DOWNLOADED_COUNT"));
				isLicensedUser = true;
			}
			patchDetails.setProperty("IS_LICENSED_USER", String.valueOf(isLicensedUser));
			// A limit of 0 means no limit. The baseline advances on each acceptance, so patches
			// are taken as a chain in list order. With baseline 1000, (base 1000, build 1005) is
			// accepted and raises the baseline to 1005. Next, (base 1005, build 1010) is accepted.
			// A later (base 1000, build 1003) is rejected because 1003 is not above 1010.
			if (((maxCount == 0) || (downloadedCount < maxCount))
					&& !isPatchAlreadyExists(patchDetails) 
					&& patchBaseBuild <= latestPatchBuildNo
					&& latestPatchBuildNo < patchBuildNo)
			{
				availablePatchDetailList.add(patchDetails);
				latestPatchDetailsForDownload = patchDetails;
				latestPatchBuildNo = patchBuildNo;
				downloadCountExceededBuildNo = null;
			}
			else if (!isPatchAlreadyExists(patchDetails)
					&& patchBaseBuild <= latestPatchBuildNo
					&& latestPatchBuildNo < patchBuildNo)
			{
				// The download limit is reached. Recorded only while no patch has been accepted;
				// accepting a later patch clears it.
				if (latestPatchDetailsForDownload == null || latestPatchDetailsForDownload.isEmpty())
				{
					downloadCountExceededBuildNo = patchDetails.getProperty("BUILD_NO");
				}
			}
		}
	}
	private boolean isPatchAlreadyExists(Properties patchDetails) {
		String productName = CommonUtil.getProductName();
		long buildNo = Long.parseLong(patchDetails.getProperty("BUILD_NO"));
			
		List<String> existingPatchBuild = RoboUpdateUtil.getExistingPatchBuild(productName);
		Hashtable<String, Long> hash = RoboUpdateUtil.getExistingBaseVsPatchBuild(productName);
		// The highest patch build already recorded for this patch's base build, or 0 when that
		// base has none.
		long patchForBaseBuild = (hash.get(patchDetails.getProperty("BASE_BUILD")) != null) ? hash.get(patchDetails.getProperty("BASE_BUILD")): 0;
		
		// A patch counts as new only when its build is above that recorded build: for base 1000
		// with 1005 recorded, build 1003 counts as existing and 1008 as new.
		if(!existingPatchBuild.contains(buildNo) && patchForBaseBuild < buildNo) {
			return false;
		}
		return true;
	}

	public Boolean isUpdatePending(Long buildNo)
	{
		// Starts as true, so a missing audit row or a query error yields false, meaning not
		// pending.
		Boolean isApplied = true;
		try {
	    	SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSRUMProcessAudit"));		
	    	Criteria cri = new Criteria(Column.getColumn("ADSRUMProcessAudit","BUILD_NO"),buildNo,5);
			sq.setCriteria(cri);		
			sq.addSelectColumn(Column.getColumn(null, "*"));
			sq.addSortColumn(new SortColumn(Column.getColumn("ADSRUMProcessAudit", "UPDATED_TIME"),false));
			DataObject obj = CommonUtil.getPersistence().get(sq);
			if (!obj.isEmpty()) 
			{			
				// The first row of the sorted result supplies STATUS, and the method returns true
				// only when that STATUS is false.
				Row row = (Row) obj.getFirstRow("ADSRUMProcessAudit");
				isApplied = (Boolean) row.get("STATUS");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.log(Level.INFO,"Error while trying to find "+buildNo+" PPM was applied sucessfully. "+e.getMessage());
		}
		return !isApplied;
	}

	public boolean isDownloadCountExceeded() {
		// True when a limit-blocked patch was recorded and no patch was accepted after it.
		return downloadCountExceededBuildNo != null && !downloadCountExceededBuildNo.isEmpty();
	}
}
