/*
 * Picks a footer promotion from a remote Creator report filtered by product, country and
 * registration. It chooses the first promotion the user has neither viewed nor closed according to
 * the local ADSPromotionAudit table, downloads its image into server.home/images and returns a
 * reduced JSON copy. Audit rows written by addPromotionAudit feed getAuditDetails, which drives
 * that exclusion, and getPromotionAuditCount, which counts rows per promotion. Each public method
 * catches its exceptions, logs them at INFO and returns null, an empty or a partial result instead
 * of throwing.
 */
package com.calvodex.ads.fw.promotion;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.CreatorAPIHandler;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ads.fw.ssl.ADSURLConnection;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.CreatorCriteriaUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionHandler implements PromotionConstants{
	private static Logger logger=Logger.getLogger("ADSLogger");

	/**
	 * Returns null when the report has no records, when every record is already viewed or closed,
	 * or when any step throws. The country value is upper-cased before it is added to the
	 * criteria.
	 */
	public static JSONObject getFooterPromotion(Long userId, String includedCountryValue){
		JSONObject promotionDetails = null;
		try{

			String productName =  CommonUtil.getProductName();

			String countryCriteria=null;

			if(includedCountryValue != null)
			{
				countryCriteria = CreatorCriteriaUtil.getCountriesCriteria("COUNTRY", "EXCLUDED_COUNTRIES", includedCountryValue.toUpperCase());
			}
			else{
				countryCriteria = CreatorCriteriaUtil.getCountriesCriteria("COUNTRY", "EXCLUDED_COUNTRIES");
			}

			String productNameCriteria = "PRODUCT_NAME==\""+productName+"\"";

			String enabledForCriteria = CreatorCriteriaUtil.getRegisterUserCriteria("ENABLED_FOR",false);

			// The three conditions are joined with &&, and the product name sits between double
			// quotes in its condition.
			String creatorCriteria = productNameCriteria +" && "+countryCriteria +" && "+enabledForCriteria;

			JSONArray promotionsArray = CreatorAPIHandler.getAllRecords("FOOTER_PROMOTION","Web_Notification_Report", creatorCriteria);

			if(promotionsArray != null && promotionsArray.length() > 0){

				JSONObject viewedData=PromotionHandler.getAuditDetails(userId, STATUS_VIEWED);
				JSONObject closedData=PromotionHandler.getAuditDetails(userId,STATUS_CLOSED);

				// Records are tried in report order, and the first one not yet seen wins because
				// of the break.
				for(int i=0;i<promotionsArray.length();i++ ) {
					JSONObject promotionData = promotionsArray.getJSONObject(i);
					// Audit maps are keyed by the promotion id as a string, so a record with
					// PROMOTION_ID "12" is skipped when audit key "12" exists.
					if(!viewedData.has(promotionData.optString("PROMOTION_ID", null)) && !closedData.has(promotionData.optString("PROMOTION_ID", null)))
					{
						/** Store Images in local directory and map it to actual URL column**/
						storeImage(promotionData);
						promotionDetails = PromotionHandler.filterPromotionData(promotionData);
						break;
					}
				}
			}
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception in PromotionHandler.getFooterPromotion():"+e.getMessage());
			promotionDetails =null;
		}
		return promotionDetails;
	}

	public static void updateFooterViewCount(String promotionId){
		try{
			// Parsed as a number so the request value cannot alter the criteria
			String criteria = "PROMOTION_ID"+"=="+Long.parseLong(promotionId);
			Boolean isLicensedUser = CreatorCriteriaUtil.isLicensedUser();

			// Licensed users and leads are counted in separate columns.
			String columnName = (isLicensedUser ? "CUSTOMERS_VIEW_COUNT" : "LEADS_VIEW_COUNT");

			JSONObject params = new JSONObject();
			params.put(columnName,"-1");
			CreatorAPIHandler.updateData("FOOTER_PROMOTION","Web_Notification_Report", params,criteria);
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception in PromotionHandler.updateFooterViewCount():"+e.getMessage());
		}
	}

	private static void storeImage(JSONObject promotionData) throws Exception{

		String fileName = null;

		try{
			String promotionId = promotionData.optString("PROMOTION_ID", null);
			String imageURL = promotionData.optString("IMAGE_URL", null);
			// The extension keeps its dot, so ".../banner.png" gives ".png". A URL without a dot
			// makes substring(-1) throw, which the catch below handles.
			String extension = imageURL.substring(imageURL.lastIndexOf("."));
			URLConnection connection = ADSURLConnection.openADSURLConnection(promotionData.optString("IMAGE_URL", null));

			InputStream inputStream = connection.getInputStream();

			// With id 12 and ".png" this gives "promotion_12.png", so a later download of the same
			// promotion writes to the same name.
			fileName="promotion_"+promotionId+extension;

			File file = SecurityFileUtil.getFile(System.getProperty("server.home")+File.separator+"images"+File.separator+fileName, System.getProperty("server.home")+File.separator+"images"+File.separator);

			OutputStream outputStream = new FileOutputStream(file);
			byte[] buffer = new byte[2048];
			int length;
			while((length = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, length);
			}
			inputStream.close();
			outputStream.close();

			// Only the bare file name is kept; getPromotionImage resolves it under
			// server.home/images.
			promotionData.put("IMAGE_URL", fileName);
		}
		catch(Exception e)
		{	try {
			// The cast selects the Collection overload of put, since a bare null would match more
			// than one overload.
			promotionData.put("IMAGE_URL", (Collection) null);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		logger.log(Level.INFO, "Exception in PromotionHandler.storeImage():"+e.getMessage());
		}

	}

	public static byte[] getPromotionImage(String promotionImageURL)
	{
		byte[] imageData = null;

		try{
			// A session value of "promotion_12.png" resolves to
			// server.home/images/promotion_12.png.
			String fileLocation = "/images/"+promotionImageURL;
			File file = new File(System.getProperty("server.home"),fileLocation);

			imageData =FileUtils.readFileToByteArray(file);
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception in PromotionHandler.getPromotionImage():"+e.getMessage());
			imageData =null;
		}
		return imageData;
	}

	public static void addPromotionAudit(Long userId,String promotionId,Long status){
		try{
			Persistence persistence = CommonUtil.getPersistence();
			DataObject dataObject = persistence.constructDataObject();
			Row row = new Row("ADSPromotionAudit");
			row.set("USER_ID",userId);
			// A non-numeric promotion id throws here, so no row is added and the error is only
			// logged.
			row.set("PROMOTION_ID", Long.parseLong(promotionId));
			row.set("PRODUCT_ID",CommonUtil.getProductId());
			row.set("STATUS_FLAG",status);
			dataObject.addRow(row);

			persistence.add(dataObject);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in PromotionHandler.addPromotionAudit():"+e.getMessage());
		}
	}

	/**
	 * Returns this user's audit entries for the current product and the given status, keyed by
	 * promotion id string. Repeated rows for one promotion overwrite each other, so each key holds
	 * the last row read.
	 */
	public static JSONObject getAuditDetails(Long userId, Long statusFlag)
	{
		JSONObject result = new JSONObject();
		try{

			Criteria criteria = new Criteria(Column.getColumn("ADSPromotionAudit", "PRODUCT_ID"), CommonUtil.getProductId(), 0);

			criteria=criteria.and(Column.getColumn("ADSPromotionAudit", "USER_ID"), userId, 0);

			criteria=criteria.and(Column.getColumn("ADSPromotionAudit", "STATUS_FLAG"), statusFlag,0);

			Persistence persistence = CommonUtil.getPersistence();

			DataObject dataObject = persistence.get("ADSPromotionAudit", criteria);

			Iterator iterator = dataObject.getRows("ADSPromotionAudit");
			while(iterator.hasNext())
			{
				Row row = (Row) iterator.next();

				JSONObject auditEntry = new JSONObject();
				auditEntry.put("AUDIT_ID", row.get("AUDIT_ID"));
				auditEntry.put("PROMOTION_ID", row.get("PROMOTION_ID"));
				auditEntry.put("STATUS_FLAG", row.get("STATUS_FLAG"));
				auditEntry.put("PRODUCT_ID", row.get("PRODUCT_ID"));
				result.put(row.get("PROMOTION_ID").toString(), auditEntry);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in PromotionHandler.getViewedDetails():"+e.getMessage());
		}
		return result;
	}

	public static JSONObject getPromotionAudit()
	{
		JSONObject result = new JSONObject();
		try{
			// Both counts span every user and product, because getPromotionAuditCount filters on
			// status alone.
			result.put("VIEWED_COUNT", getPromotionAuditCount(STATUS_VIEWED));
			result.put("CLOSED_COUNT", getPromotionAuditCount(STATUS_CLOSED));
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in PromotionHandler.getPromotionAudit():"+e.getMessage());
		}
		return result;
	}

	public static JSONObject getPromotionAuditCount(Long status)
	{
		JSONObject result = new JSONObject();
		try{
			Criteria criteria = new Criteria(Column.getColumn("ADSPromotionAudit", "STATUS_FLAG"), status, 0);

			Persistence persistence = CommonUtil.getPersistence();

			DataObject dataObject = persistence.get("ADSPromotionAudit", criteria);

			Iterator iterator = dataObject.getRows("ADSPromotionAudit");

			while(iterator.hasNext())
			{
				Row row = (Row) iterator.next();
				String promotionId = row.get("PROMOTION_ID").toString();
				// Tallies rows per promotion, so three rows for promotion 12 give {"12":3}.
				if(result.has(promotionId))
				{
					result.put(promotionId,result.getInt(promotionId)+1);
				}
				else
				{
					result.put(promotionId, 1);
				}

			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in PromotionHandler.getPromotionAuditCount():"+e.getMessage());
		}
		return result;
	}

	private static JSONObject filterPromotionData(JSONObject data){
		JSONObject promotionData = new JSONObject();
		// optString yields an empty string for absent keys, so all five keys are always present in
		// the copy.
		promotionData.put("IMAGE_URL", data.optString("IMAGE_URL"));
		promotionData.put("PROMOTION_ID", data.optString("PROMOTION_ID"));
		promotionData.put("ONCLICK_URL", data.optString("ONCLICK_URL"));
		promotionData.put("PRODUCT_NAME", data.optString("PRODUCT_NAME"));
		promotionData.put("TITLE_TEXT", data.optString("TITLE_TEXT"));

		return promotionData;
	}
}
