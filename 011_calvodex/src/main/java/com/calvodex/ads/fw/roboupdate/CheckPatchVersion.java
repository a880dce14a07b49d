/*
 * Fetches the patch list from the URL given by RoboUpdateUtil.getRUMParam and filters it against
 * the installed build and the patches already recorded. The result is kept in instance state that
 * the getters later read. isPatchAvailableForDownload must run first, since through
 * updatePatchDetail it fills availablePatchDetailList, latestPatchDetailsForDownload and
 * downloadCountExceededBuildNo. getPatchList then reduces that list, and isUpdatePending
 * separately reads the ADSRUMProcessAudit table. Repeating the check on one instance appends to
 * the same list.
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
import com.calvodex.ads.fw.api.CreatorV2API;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.CreatorCriteriaUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CheckPatchVersion{
	JSONObject proxySettings = null;
	/**
	 * Each accepted patch has a higher BUILD_NO than the one before, so this ends up holding the
	 * highest accepted build.
	 */
	Properties latestPatchDetailsForDownload = null;
	List<Properties> availablePatchDetailList = new ArrayList <> ();
	/**
	 * Holds a build rejected for its download limit while nothing has been accepted yet, and is
	 * cleared when a later patch is accepted.
	 */
	String downloadCountExceededBuildNo = null;
    private Logger logger=Logger.getLogger("ADSLogger");
	
	public void setProxy(JSONObject proxySettings){
		this.proxySettings = proxySettings;
	}
	
	/**
	 * A null response is turned into an exception. Errors are logged and rethrown, and the result
	 * is true when at least one patch was accepted.
	 */
	public boolean isPatchAvailableForDownload(String productName) throws Exception{
		String creatorURL = null;
		try {
			creatorURL = RoboUpdateUtil.getRUMParam();
			String patchString = CreatorV2API.processURL(creatorURL,"GET");	//NO I18N
			if(patchString == null) {
				throw new Exception("Patch String is null");
			}
			updatePatchDetail(creatorURL,patchString);
		}
		catch(Exception e) {
			logger.log(Level.INFO,"Error in checking for a new patch"+e.getMessage());
			throw e;
		}
		return availablePatchDetailList != null && !availablePatchDetailList.isEmpty();
	}
	
	public Properties getLatestPatchDetails(){
		return getLatestPatchDetails(false);
	}
	
	public Properties getLatestPatchDetails(Boolean skipReadyForUpdate){
		return RoboUpdateUtil.getLatestPatchDetails(CommonUtil.getProductName(), skipReadyForUpdate);
	}
	
	public Properties getLatestPatchDetailsForDownload() {
		return latestPatchDetailsForDownload;
	}
	
	// Keeps only the highest build number for each base build
	public List<Properties> getPatchList() {
		// updatePatchDetail accepts patches in ascending BUILD_NO order, so a later patch of the
		// same base replaces the earlier one. For example, base 100 builds 105 and 110 plus base
		// 200 build 205 give [110, 205].
		List<Properties> availablePatchDetailToDownload = new ArrayList <> ();
		for(Properties patch : availablePatchDetailList) {
			if(availablePatchDetailToDownload.size() > 0) {
			    boolean isAdded = false;
			    String baseBuild = String.valueOf(patch.get("BASE_BUILD"));
		        for(Properties availablePatch : availablePatchDetailToDownload) {
		        	 String availableBaseBuild  = String.valueOf(availablePatch.get("BASE_BUILD"));
		        	if(!availableBaseBuild.equals(baseBuild)) {
		        		continue;
		        	}
		        	Long buildNo = Long.parseLong(String.valueOf(patch.get("BUILD_NO")));
		            Long availableBuildNo = Long.parseLong(String.valueOf(availablePatch.get("BUILD_NO")));
		            if(availableBuildNo < buildNo) {
		                // The list is changed inside its own for-each, and the immediate break
		                // keeps the loop from continuing and throwing
		                // ConcurrentModificationException.
		                availablePatchDetailToDownload.remove(availablePatch);
		                availablePatchDetailToDownload.add(patch);
		                isAdded = true;
		                break;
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
	
	public void updatePatchDetail(String creatorURL,String patchString){
		String productName = CommonUtil.getProductName();
		List<Properties> patchListFromCreator = RoboUpdateUtil.parseCreatorList(creatorURL,patchString);
		long latestPatchFromDB =  RoboUpdateUtil.getLatestPatchBuild(productName);
		// A recorded patch build of 0 means none is recorded, so the installed build number
		// becomes the threshold.
		long latestPatchBuildNo = latestPatchFromDB != 0 ?  latestPatchFromDB : Long.parseLong(CommonUtil.getBuildNumber(true));
		for(Properties patch : patchListFromCreator){
    		// A missing or non-numeric property throws NumberFormatException, which
    		// isPatchAvailableForDownload logs and rethrows.
    		long maxCount = Long.parseLong(patch.getProperty("DOWNLOAD_LIMIT")); //NO I18N
    		long downloadedCount = Long.parseLong(patch.getProperty("DOWNLOADED_COUNT"));
    		long patchBuildNo = Long.parseLong(patch.getProperty("BUILD_NO"));
    		long patchBaseBuild = Long.parseLong(patch.getProperty("BASE_BUILD"));
    		boolean isLicensedUser = false;
    		// Licensed users are checked against the CX_ limit and count instead of the general
    		// ones.
    		if(CreatorCriteriaUtil.isLicensedUser()) {
    			maxCount = Long.parseLong(patch.getProperty("CX_DOWNLOAD_LIMIT")); //NO I18N
        		downloadedCount = Long.parseLong(patch.getProperty("CX_DOWNLOADED_COUNT"));
        		isLicensedUser = true;
    		}
    		patch.setProperty("IS_LICENSED_USER",String.valueOf(isLicensedUser));
    		// The patch must build on the current threshold and exceed it, and the threshold rises
    		// with each acceptance. For example, with installed build 5000, base 4900 build 5100
    		// is accepted, and a later base 5000 build 5050 is then rejected because 5050 is not
    		// above 5100.
    		if(!isPatchAlreadyExists(patch) && patchBaseBuild <= latestPatchBuildNo && latestPatchBuildNo < patchBuildNo) {
				// A limit of 0 means no limit.
				if(maxCount == 0 || (maxCount != 0 && downloadedCount < maxCount) ){
					availablePatchDetailList.add(patch);
					latestPatchDetailsForDownload = patch;
					latestPatchBuildNo = patchBuildNo;
					downloadCountExceededBuildNo = null;
				} else {
					if(getLatestPatchDetailsForDownload() == null || getLatestPatchDetailsForDownload().isEmpty()) {
						downloadCountExceededBuildNo = patch.getProperty("BUILD_NO");
					}
				}
			}
		}
	}

	/**
	 * A patch counts as existing when the recorded patch for its base build is at least as new, so
	 * a recorded 5100 for base 5000 excludes build 5050. An unknown base gives 0, leaving only the
	 * build-list test.
	 */
	private boolean isPatchAlreadyExists(Properties patchDetails) {
		String productName = CommonUtil.getProductName();
		long buildNo = Long.parseLong(patchDetails.getProperty("BUILD_NO"));
		List<String> existingPatchBuild = RoboUpdateUtil.getExistingPatchBuild(productName);
		Hashtable<String,Long> hash = RoboUpdateUtil.getExistingBaseVsPatchBuild(productName);
		long patchForBaseBuild = hash.get(patchDetails.getProperty("BASE_BUILD"))!=null ? hash.get(patchDetails.getProperty("BASE_BUILD")) : 0;
		if(existingPatchBuild.contains(buildNo) || patchForBaseBuild >= buildNo) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Rows are sorted by UPDATED_TIME descending, so only the newest audit row's STATUS counts.
	 * With no row, or on an error, isApplied stays true and the method returns false.
	 */
	public Boolean isUpdatePending(Long buildNo) {
		Boolean isApplied = true;
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSRUMProcessAudit")); //NO I18N
			Criteria cri = new Criteria(Column.getColumn("ADSRUMProcessAudit", "BUILD_NO"), buildNo, 5);
			sq.setCriteria(cri);
	        sq.addSelectColumn(Column.getColumn(null, "*")); //NO I18N
	        sq.addSortColumn(new SortColumn(Column.getColumn("ADSRUMProcessAudit", "UPDATED_TIME"),false)); //NO I18N
	        DataObject obj = CommonUtil.getPersistence().get(sq);
	        if(!obj.isEmpty()){
	        	Row row = obj.getFirstRow("ADSRUMProcessAudit"); //NO I18N
	        	isApplied = (Boolean) row.get("STATUS"); //NO I18N
	        }
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO,"Error while trying to find "+buildNo+ " PPM was applied sucessfully. "+e.getMessage()); //NO I18N
		}
		return !isApplied;
	}
	
	/**
	 * True only after updatePatchDetail recorded a limit-blocked build that no later acceptance
	 * cleared.
	 */
	public boolean isDownloadCountExceeded() {
		return downloadCountExceededBuildNo != null && !downloadCountExceededBuildNo.isEmpty();
	}
}
