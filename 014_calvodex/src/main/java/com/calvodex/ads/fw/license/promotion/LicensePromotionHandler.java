/*
 * Keeps the per-product promotion flags and a single reminder record in the database in step with
 * the installed parent license, and turns them into promotion mails and a daily RHS promotion
 * entry. updatePromotionComponents recomputes IS_PROMOTION_ENABLED in ADSLicPromotionSettings from
 * the license file's user type. It then arms the ADSLicPromotionParams row with the expiry date
 * and may send a mail built by sendPromotionMail and formatPromotionProducts. Later,
 * isPromotionEnabled moves that params row through its reminder states using compareDate, and
 * getRhsPromotionDetails rotates one non-integrated product per day. All methods are static, share
 * only the database tables and the logger, and catch Exception, log it at INFO and fall back to an
 * empty or false result.
 */
package com.calvodex.ads.fw.license.promotion;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.license.LicenseXMLParser;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.HtmlUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LicensePromotionHandler {
	/**
	 * Shared named logger; every failure path in these methods logs here at INFO level instead of
	 * rethrowing.
	 */
	static Logger out=Logger.getLogger("ADSLogger");
	/**
	 * Updating the ADSLicPromotionSettings by checking the license of the product components.
	 * IS_PROMOTION_ENABLED decides which product components are promoted.
	 */

	public static void updatePromotionComponents(Boolean isAppliedLocally, JSONObject existingLicenseDetails)
	{
		try
		{
			// Only the parent application's license file is consulted; when it is missing, the
			// else branch below switches the reminder record off and leaves the per-product flags
			// untouched.
			String parentLicenseName = LicenseManager.getParentAppLicenseFile();
			File parentLicense = new File(parentLicenseName);
			if(parentLicense.exists()){
					LicenseXMLParser xmlParser = new LicenseXMLParser(parentLicenseName);
					// This is the toString of the parsed product-name collection;
					// formatPromotionProducts later matches names against it by substring, not by
					// exact element.
					String licenseProducts = xmlParser.getAllProductNames().toString();
					String tableName = "ADSLicPromotionSettings";
					// A null criteria loads every ADSLicPromotionSettings row, so each known
					// product has its flag recomputed on every call.
					DataObject dObj = CommonUtil.getPersistence().get(tableName, (Criteria) null);
					
					Iterator<Row> dObjIterator = dObj.getRows(tableName);
					while (dObjIterator.hasNext())
					{
						Row promotionRow = dObjIterator.next();
						String productName = CommonUtil.getProductName(promotionRow.get("PRODUCT_ID").toString());
						CommonUtil.getProductDisplayName((Long)promotionRow.get("PRODUCT_ID"));
						String componentName = LicenseManager.getProductComponentName(productName);
						String componentLicense=null;
						try
						{
							componentLicense = xmlParser.getComponentLicense(productName);
						}
						catch(Exception e){
							out.log(Level.INFO, "Going to check with componentName");
						}
						// The product name is tried first and the component name second. If the
						// second lookup returns, its result replaces the first; if it throws, the
						// first result stays. Either failure is only logged.
						try
						{
							componentLicense=xmlParser.getComponentLicense(componentName);
						}
						catch(Exception e){
							out.log(Level.INFO, "License not available");
						}
						
						if(componentLicense!=null)
						{
							JSONObject licenseDetails = new JSONObject();
							// Details come from the product name when the parser has that
							// component, otherwise from the component name; if neither is present,
							// the empty object leads to a false flag.
							if (xmlParser.isComponentPresent(productName))
							{
								licenseDetails = xmlParser.getLicenseDetails(productName);
							}
							else if (xmlParser.isComponentPresent(componentName))
							{
								licenseDetails = xmlParser.getLicenseDetails(componentName);
							}
							// Promotion is enabled only when the license user type equals
							// complement, ignoring case; any other or absent type disables it.
							if(licenseDetails.has("licenseusertype") && licenseDetails.getString("licenseusertype").equalsIgnoreCase("complement")){
								promotionRow.set("IS_PROMOTION_ENABLED",true);
							}
							else {
								promotionRow.set("IS_PROMOTION_ENABLED",false);
							}
						}
						else
						{
							promotionRow.set("IS_PROMOTION_ENABLED",false);
						}
						dObj.updateRow(promotionRow);
					}
					// Rows are marked updated one by one inside the loop but written to the
					// database in this single update.
					CommonUtil.getPersistence().update(dObj);
					tableName="ADSLicPromotionParams";
					
					
					// Picks the first enabled, non-integrated product; an empty result skips both
					// the reminder setup and the mail.
					JSONObject promotionProduct =getPromotionProduct();
					if(promotionProduct.has("PRODUCT_NAME"))
					{
						// The expiry date on the next line is read from the same parser after this
						// call for the promoted product.
						LicenseManager.getComponentLicense(xmlParser, promotionProduct.getString("PRODUCT_NAME"));
						String expiryDate=xmlParser.getLicenseExpiryDate();
						DataObject dO = CommonUtil.getPersistence().get(tableName, (Criteria)null);
						// Only the first ADSLicPromotionParams row is set: expiry stored as text,
						// and IS_ENABLED and REMINDER_STATUS both true. isPromotionEnabled then
						// reports true until the expiry date arrives.
						Row r=dO.getRow(tableName);
						r.set("EXPIRY_DATE",(String)expiryDate);
						r.set("IS_ENABLED",(Boolean)true);
						r.set("REMINDER_STATUS",(Boolean)true);
						dO.updateRow(r);
						CommonUtil.getPersistence().update(dO);
						
							// The mail goes out only after the database writes. A null flag fails
							// on unboxing here and is logged by the outer catch, with the rows
							// already saved.
							if(isAppliedLocally)
							{
								sendPromotionMail(licenseProducts,existingLicenseDetails);
								}
					}
					
					
			}
			else{
					// Without a parent license both params flags go false, so isPromotionEnabled
					// skips its reminder logic and returns false.
					DataObject dO = CommonUtil.getPersistence().get("ADSLicPromotionParams",(Criteria)null);
					Row r=dO.getRow("ADSLicPromotionParams");
					r.set("IS_ENABLED",(Boolean)false);
					r.set("REMINDER_STATUS",(Boolean)false);
					dO.updateRow(r);
					CommonUtil.getPersistence().update(dO);
					}
			}
			catch(Exception e)
			{
				out.log(Level.INFO, "Error occured in updatePromotionComponents", e);
			}
	}
	public static void updatePromotionComponents(Boolean isAppliedLocally)
	{
		try
		{
			// Passing null old details makes sendPromotionMail use the non-renewal template.
			updatePromotionComponents(isAppliedLocally,null);
		}
		catch(Exception e)
		{
			out.log(Level.INFO, "Exception while calling updatePromotionCoponents",e);
		}
	}

	/**
	 * Get the product which can be promoted to the user
	 * 
	 */

	public static JSONObject getPromotionProduct()
	{
		JSONObject promotionDetails=new JSONObject();
		try
		{	
			// Selects all columns of both tables, keeps only rows whose IS_PROMOTION_ENABLED
			// matches true, and sorts on PRIORITY.
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSLicPromotionSettings"));
			Column promotionCols=Column.getColumn("ADSLicPromotionSettings", "*");
    		Column productCols = Column.getColumn("ADSProducts", "*");
    		ArrayList colList = new ArrayList(); colList.add(promotionCols); colList.add(productCols);
    		sq.addSelectColumns(colList);
    		sq.addJoin(new Join("ADSLicPromotionSettings", "ADSProducts",new String[] { "PRODUCT_ID" }, new String[] { "PRODUCT_ID" },1));
			Criteria cri = new Criteria(Column.getColumn("ADSLicPromotionSettings","IS_PROMOTION_ENABLED"),true,0);
			sq.setCriteria(cri);
			SortColumn sortCol = new SortColumn(Column.getColumn("ADSLicPromotionSettings", "PRIORITY"),true);
			sq.addSortColumn(sortCol);
			DataObject dO=CommonUtil.getPersistence().get(sq);
    		// The first ADSProducts row whose product is not integrated is returned. If every row
    		// is integrated, or an error occurs, the empty object is returned.
    		Iterator iterator = dO.getRows("ADSProducts");
    		while(iterator.hasNext())
    		{
    			Row row = (Row) iterator.next();
	      	   	if(CommonUtil.isProductIntegrated((String)row.get("PRODUCT_NAME")))
	      	   	{
					continue;
				}
				promotionDetails.put("PRODUCT_NAME", (String)row.get("PRODUCT_NAME"));
				promotionDetails.put("COMPONENT_NAME", (String)row.get("COMPONENT_NAME"));
				return promotionDetails;
			}
			return promotionDetails;
		}
		catch(Exception e)
		{
			out.log(Level.INFO, "Error while getting promotion product", e);
		}
		return promotionDetails;
	}

	/**
	 * Send promotion mail to admin to know more about the product which prompts to buy anew.
	 * 
	 */

	public static void sendPromotionMail(String licensedProducts, JSONObject oldLicenseDetails )
	{
		try
		{
			JSONObject params=new JSONObject();
			String templateName = "Promotion_Mailer";
			// Old details whose LICENSE_TYPE_CODE is R select the renewal template; null details
			// or any other code keep the default.
			if (oldLicenseDetails != null && oldLicenseDetails.optString("LICENSE_TYPE_CODE").equals("R")) {
				templateName = "Promotion_Mailer_Renewal";
			}
			JSONObject licenseDetails=new JSONObject();
			licenseDetails=LicenseManager.getLicenseDetails();
			String adminName=(String)licenseDetails.getString("LICENSE_MAIL_ID");
			// Keeps the text before the first '@' of the license mail id as the greeting name. An
			// id without '@' makes substring throw, so no mail is sent.
			adminName = adminName.substring(0, adminName.indexOf('@'));
			String productName=CommonUtil.getProductName();
			JSONObject promotionProducts= new JSONObject(); 
			promotionProducts=formatPromotionProducts(licensedProducts);
			Long subTemplateId=HtmlUtil.getTemplateId(templateName);
			//promotion product list and product names that need to be mentioned in email subject
			String promotionList ; 
			String products;
			// formatPromotionProducts returns null when no licensed, non-integrated product
			// matched, and an object without these keys on error. Both cases end the method here
			// without mail.
			if(promotionProducts != null && promotionProducts.has("PROMOTION_LIST") && promotionProducts.has("PRODUCTS")){
				promotionList  = promotionProducts.getString("PROMOTION_LIST"); 
				products  = promotionProducts.getString("PRODUCTS");
			}
			else
			{
				//No products available to promote the complement products
				return;
			}
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			params.put("PRODUCT",productName); 
			params.put("PRODUCT_LIST",promotionList);
			params.put("LICENSE_TO",adminName);
			// PARENT_DETAIL uses the integrated text when product id 1 is integrated or is the
			// running product, and the other bundle text otherwise.
			if(CommonUtil.isProductIntegrated(1L) || CommonUtil.getProductId() == 1) {
				params.put("PARENT_DETAIL", rb.getString("ads.mail.license_promotion.ad360_integrated_detail"));
			}
			else {
				params.put("PARENT_DETAIL", rb.getString("ads.mail.license_promotion.ad360_not_integrated_detail"));
			}
			String buyNewDetails=HtmlUtil.constructTemplate(params,subTemplateId);
			String toAddress = null;
			JSONObject settings =new JSONObject();
			JSONObject mailSettings = MailHandler.getMailSettings();
			// Recipient rule: a LICENSE_ADMIN_MAIL product param replaces everything. Otherwise
			// the license mail id is used, and ADMIN_MAIL_ID from the mail settings is appended
			// with a comma when set and different, or used alone when there is no license id.
			String licenseAdmin=CommonUtil.getProductParamValue("LICENSE_ADMIN_MAIL");
			if(licenseAdmin !=null)
			{
				toAddress=licenseAdmin;
			}
			else
			{
			toAddress=LicenseManager.getLicenseDetails().has("LICENSE_MAIL_ID")?LicenseManager.getLicenseDetails().getString("LICENSE_MAIL_ID"):null;
			//To send the mail to ADMIN_MAIL_ID if configured by user
			if(mailSettings.has("ADMIN_MAIL_ID") && !mailSettings.getString("ADMIN_MAIL_ID").equals(toAddress))
			{
				toAddress=((toAddress==null)?(mailSettings.getString("ADMIN_MAIL_ID")):(toAddress+","+mailSettings.getString("ADMIN_MAIL_ID")));
			}
			}
			
			// The comma-separated display names are argument 0 of the subject pattern.
			String subject = MessageFormat.format(rb.getString("ads.mail.license_promotion.subject"), products);
			settings.put("MESSAGE",buyNewDetails); 
			// getString throws when FROM_MAIL_ID is not in the mail settings, so the mail is
			// skipped and the error logged.
			settings.put("FROM_MAIL_ID",mailSettings.getString("FROM_MAIL_ID")); 
			settings.put("TO_ADDRESSES",toAddress);
			settings.put("SUBJECT",subject);
			settings.put("ENABLE_HTML_FORMAT",true); 
			MailAction.sendMail(settings);
		}
		catch(Exception e)
		{
			out.log(Level.INFO, "Error Occurred while triggering Promotion mail", e);
		}
	}
	
	public static JSONObject formatPromotionProducts(String licensedProducts )
	{
		JSONObject promotionProducts = new JSONObject();
		try
		{
			// The string {0} serves both as the key of each content entry and as the template
			// handed to constructDynamicTemplate.
			String modTemplate="{0}";
			Table baseTable=new Table("ADSProducts");
			Table srcTable=new Table("ADSLicPromotionSettings");
			SelectQuery query=new SelectQueryImpl(baseTable);
			Column promotionCols=Column.getColumn("ADSLicPromotionSettings", "*");
    		Column productCols = Column.getColumn("ADSProducts", "*");
    		ArrayList colList = new ArrayList(); colList.add(promotionCols); colList.add(productCols);
    		query.addSelectColumns(colList);
			query.setCriteria(new Criteria(Column.getColumn("ADSLicPromotionSettings","IS_PROMOTION_ENABLED"),true,0));
			// Unlike getPromotionProduct, the base table here is ADSProducts and a different join
			// type number is passed; the enabled filter and PRIORITY sort are the same.
			query.addJoin(new Join(baseTable, srcTable, new String[] { "PRODUCT_ID" }, new String[] { "PRODUCT_ID" },2)); 
			query.addSortColumn(new SortColumn(Column.getColumn("ADSLicPromotionSettings","PRIORITY"),true));
			DataObject dO=CommonUtil.getPersistence().get(query);	
			JSONObject paramJSON = new JSONObject();
			JSONObject templateJson = new JSONObject();
			JSONArray templateArray=new JSONArray();
			// Settings rows keyed by PRODUCT_ID as a string; used below to look up each product's
			// MAILER_CONTENT.
			JSONObject promotionSettings=JSONUtil.getTableDataAsJSON(dO, "ADSLicPromotionSettings", "PRODUCT_ID");
			String products= null;
			int index=0;
			Iterator iterator = dO.getRows("ADSProducts");
			while(iterator.hasNext())
			{
				Row r = (Row) iterator.next();
				// A product matches when the license product string contains its component,
				// product or display name as a substring and the product is not integrated. A null
				// name column makes contains throw, which leaves the result empty.
				if(((licensedProducts.contains((String)r.get("COMPONENT_NAME"))) || (licensedProducts.contains((String)r.get("PRODUCT_NAME")))|| (licensedProducts.contains((String)r.get("DISPLAY_NAME")))) && !CommonUtil.isProductIntegrated((String)r.get("PRODUCT_NAME")))
				{
					// Each match becomes a one-element array under the next index. For example,
					// matches A then B give {"0":[{"{0}":contentA}],"1":[{"{0}":contentB}]} and
					// products "A, B".
					paramJSON.put(modTemplate,promotionSettings.getJSONObject(String.valueOf((Long)r.get("PRODUCT_ID"))).getString("MAILER_CONTENT"));
					templateArray.put(paramJSON);

					paramJSON=new JSONObject();
					products = products!=null?products+", "+(String)r.get("DISPLAY_NAME"):(String)r.get("DISPLAY_NAME");
					templateJson.put(Integer.toString(index), templateArray);
					index++;
				}
				// Reset after every row, matched or not, so no entry carries into the next
				// product's slot.
				templateArray = new JSONArray();
				paramJSON = new JSONObject();
			}
			// The whole index map is wrapped under key 0 before being passed to
			// constructDynamicTemplate.
			paramJSON.put("0",templateJson);

			if(products == null)
			{
				return null;
			}
			String promotionList=HtmlUtil.constructDynamicTemplate(paramJSON, null, null, modTemplate);
			promotionProducts.put("PROMOTION_LIST",promotionList);
			promotionProducts.put("PRODUCTS",products);
		}
		catch(
			Exception e)
		{
			out.log(Level.INFO, "Error while constructing promotion products ", e);
		}
		return promotionProducts;
	}

	/**
	get list of products which are enabled for promotion from ADSLicPromotionSettings 
	**/
	public static JSONArray getLoginPromotionProducts()
	{	
		JSONArray promotionArray = new JSONArray();
		try
		{
			String promotionTableName="ADSLicPromotionSettings";
			Criteria cri = new Criteria(Column.getColumn(promotionTableName,"IS_PROMOTION_ENABLED"),true,0);
			SelectQuery sq = new SelectQueryImpl(Table.getTable(promotionTableName));
			sq.addSelectColumn(Column.getColumn(promotionTableName, "*"));
			sq.addSortColumn(new SortColumn(promotionTableName, "PRIORITY", true));
			sq.setCriteria(cri);
			DataObject promotionObj=CommonUtil.getPersistence().get(sq);
			// Rows are keyed by PRODUCT_ID. JSONObject is an unordered collection, so the array
			// order need not follow the PRIORITY sort.
			JSONObject promotionJSON= JSONUtil.getTableDataAsJSON(promotionObj, "ADSLicPromotionSettings", "PRODUCT_ID");
			if(!promotionObj.isEmpty())
			{
				Iterator<?> keys=promotionJSON.keys();
				while (keys.hasNext())
				{
					String key = (String) keys.next();
					promotionArray.put(promotionJSON.getJSONObject(key));
			    }
			}
		}
		catch(Exception e)
		{
			out.log(Level.INFO, "Error occured in getPromotionalProducts", e);
		}
		return promotionArray;		   
	}


	public static boolean isPromotionEnabled()
	{
		boolean status=false;
		try
		{
			String tableName="ADSLicPromotionParams";
			DataObject dObj = CommonUtil.getPersistence().get(tableName, (Criteria) null);
			if(dObj.isEmpty())
			{
				return false;
			}
	
			JSONObject paramJSON = JSONUtil.getTableFirstRowAsJSON(dObj, tableName);
			Row r=dObj.getRow("ADSLicPromotionParams");
			// isPromotionAvailable may itself write both params flags false, but paramJSON was
			// read before that call. In that case it returns false, so the block below is skipped
			// anyway.
			boolean promotionStatus=isPromotionAvailable();
			// This block runs only while the row is enabled and a non-integrated enabled product
			// exists. With the reminder off and expiry ahead, the reminder turns on once
			// REMINDER_DATE is today or past. With the reminder on and expiry today or past, both
			// flags are cleared. With the reminder on and expiry ahead, true is reported.
			if(paramJSON!= null && paramJSON.getBoolean("IS_ENABLED") && promotionStatus)
			{
				// Example: reminder off, expiry 10 days ahead and REMINDER_DATE two days ago give
				// compareDate -2, so the reminder is switched on and true is returned.
				if(!(paramJSON.getBoolean("REMINDER_STATUS")) && compareDate(null, paramJSON.getString("EXPIRY_DATE"))>0)
				{
					if(compareDate(null, paramJSON.getString("REMINDER_DATE"))<=0)
					{
						r.set("REMINDER_STATUS",(Boolean)true);
						dObj.updateRow(r);
						status = true;
					}
				}
				else if(paramJSON.getBoolean("REMINDER_STATUS") && compareDate(null, paramJSON.getString("EXPIRY_DATE"))<=0)
				{
					r.set("IS_ENABLED",(Boolean)false);
					r.set("REMINDER_STATUS",(Boolean)false);
					dObj.updateRow(r);	
				}
				else if (paramJSON.getBoolean("IS_ENABLED") && paramJSON.getBoolean("REMINDER_STATUS"))
				{
					status = true;
				}
				// Row changes stay in dObj until this single update, which runs whichever branch
				// was taken.
				CommonUtil.getPersistence().update(dObj);
			}
		}
		catch(Exception e)
		{
			out.log(Level.INFO, "Error in getting Promotion Status", e);
		}
		return status;
	}

	public static Long compareDate(String firstDate,String secondDate)
	{
		// Returns whole days from firstDate to secondDate, with null meaning now; a positive
		// result means secondDate is later.
		Long difference = 0L;
		try
		{
			//an expiry date of "never" is always treated as a future date
			if((firstDate != null && firstDate.equals("never")) || (secondDate != null && secondDate.equals("never")))
			{
				return 1L;
			}
			// Parsed dates fall at midnight while now carries the time of day, and DAYS.convert
			// truncates toward zero. At 15:00, today gives -15 hours and tomorrow +9 hours, and
			// both become 0 days. A parse failure returns the initial 0.
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");		
			Date currentDate = firstDate!=null?dateFormat.parse(firstDate):new Date();
			Date scheduleDate = secondDate!=null?dateFormat.parse(secondDate):new Date();
			difference = scheduleDate.getTime()-currentDate.getTime();
			return TimeUnit.DAYS.convert(difference,TimeUnit.MILLISECONDS);
		}
		catch(Exception e)
		{
			out.log(Level.INFO, " ", e);
			return difference;
		}
	}
	public static JSONObject getRhsPromotionDetails(Long contId)
	{
		JSONObject promotionDetails = new JSONObject();
		try
		{
			// isPromotionEnabled supplies the answer and also advances the reminder record as a
			// side effect; when it is false, the empty object is returned.
			if(isPromotionEnabled())
			{
				Criteria cri = new Criteria(Column.getColumn("ADSLicPromotionSettings","IS_PROMOTION_ENABLED"),true,0);
				SelectQuery productQuery = new SelectQueryImpl(Table.getTable("ADSProducts"));
				productQuery.addSelectColumn(Column.getColumn(null, "*"));
				// With a container id, products are further limited to those linked to it in
				// ADSLayoutRHSPromotion; without one, every enabled product is considered.
				if(contId !=null)
				{
					cri = cri.and(new Criteria(Column.getColumn("ADSLayoutRHSPromotion","CONTAINER_ID"),contId,0));
					productQuery.addJoin(new Join(Table.getTable("ADSProducts"),Table.getTable("ADSLayoutRHSPromotion"),new String[]{"PRODUCT_ID"},new String[]{"PRODUCT_ID"},2));
				}

				productQuery.addJoin(new Join(Table.getTable("ADSProducts"),Table.getTable("ADSLicPromotionSettings"),new String[]{"PRODUCT_ID"},new String[]{"PRODUCT_ID"},2));
				productQuery.addSortColumn(new SortColumn(Column.getColumn("ADSLicPromotionSettings","PRIORITY"),true));
    			productQuery.setCriteria(cri);
				DataObject dO = CommonUtil.getPersistence().get(productQuery);
				JSONUtil.getTableDataAsJSON(dO, "ADSLicPromotionSettings", "PRODUCT_ID");
				if(!dO.isEmpty())
				{	
					Iterator iterator = dO.getRows("ADSLicPromotionSettings");
					while(iterator.hasNext())
					{
						Row r = (Row) iterator.next();
						JSONObject productDetails = CommonUtil.getADSProductDetails("PRODUCT_ID",String.valueOf((Long)r.get("PRODUCT_ID")));
						Criteria cr = new Criteria(Column.getColumn("ADSProductDetails","PRODUCT_ID"),(Long)r.get("PRODUCT_ID"),0);
						DataObject dObj = CommonUtil.getPersistence().get("ADSProductDetails", cr);
						// Integration here means at least one ADSProductDetails row exists for the
						// product.
						Boolean isIntegrated = !dObj.isEmpty();
						//promote a non-integrated product whose display date is unset or is today
						if(((String)r.get("RHS_DISPLAY_DATE") == null || (String)r.get("RHS_DISPLAY_DATE") == "" || compareDate(null, (String)r.get("RHS_DISPLAY_DATE"))==0) && !isIntegrated)
						{
							Long productId = (Long)r.get("PRODUCT_ID");
							promotionDetails.put("PRODUCT_ID", productId);
							promotionDetails.put("DASHBOARD_CONTENT", (String) r.get("DASHBOARD_CONTENT"));
							promotionDetails.put("PROMOTION", true);
							promotionDetails.put("TAG_NAME", productDetails.getString("TAG_NAME").toLowerCase());
							DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
							// Stamping today makes the same product win again for the rest of the
							// day. From the next day its date no longer matches, so the next
							// product with an empty date is shown, giving one product per day.
							r.set("RHS_DISPLAY_DATE", dateFormat.format(new Date()));
							dO.updateRow(r);
							CommonUtil.getPersistence().update(dO);
							return promotionDetails;
						}
					}
					// Every candidate already had an older date or was integrated, so the dates
					// are cleared and the rotation starts again from the first product.
					return resetDate(contId);
				}
			}
		}
		catch(Exception e)
		{
			out.log(Level.INFO, "Exception in getPromotionDetails", e);
		}
		return promotionDetails;
	}


	private static JSONObject resetDate(Long contId)
	{
		try
		{
			// Clears RHS_DISPLAY_DATE on the rows matched by the null-valued criteria across all
			// promotion settings, not only one container, then reruns the lookup. A failed reset
			// is logged and the rerun still happens.
			UpdateQuery s = new UpdateQueryImpl("ADSLicPromotionSettings");
			Criteria cri = new Criteria(new Column("ADSLicPromotionSettings", "RHS_DISPLAY_DATE"), null, 1);
			s.setCriteria(cri);
			s.setUpdateColumn("RHS_DISPLAY_DATE", null);
			CommonUtil.getPersistence().update(s); 
		}
		catch(Exception e)
		{
			out.log(Level.INFO, "Error during date reset ", e);
		}
		return getRhsPromotionDetails(contId);
	}
	
	private static boolean isPromotionAvailable()
	{
		boolean status=false;
		try
		{
			String tableName="ADSLicPromotionSettings";
			Criteria cri = new Criteria(Column.getColumn(tableName,"IS_PROMOTION_ENABLED"),true,0);
			DataObject dO = CommonUtil.getPersistence().get(tableName, cri);
			// Returns true at the first enabled product that is not integrated. If enabled rows
			// exist but all are integrated, the params row is switched off; with no enabled rows
			// it is left unchanged and false is returned.
			if(!dO.isEmpty())
			{
				Iterator<Row> dObjIterator = dO.getRows(tableName);
				while (dObjIterator.hasNext())
				{
					Row r = dObjIterator.next();
					if(CommonUtil.isProductIntegrated((Long)r.get("PRODUCT_ID")))
					{
						continue;
					}
					else
					{
						return true;
					}
				}
				tableName="ADSLicPromotionParams";
				DataObject dObj = CommonUtil.getPersistence().get(tableName, (Criteria) null);
				JSONUtil.getTableFirstRowAsJSON(dObj, tableName);
				Row r=dObj.getRow("ADSLicPromotionParams");
				r.set("IS_ENABLED",(Boolean)false);
				r.set("REMINDER_STATUS",(Boolean)false);
				dObj.updateRow(r);
				CommonUtil.getPersistence().update(dObj);
			}
		}
		catch(Exception e)
		{
			out.log(Level.INFO, " ", e);
		}
		return status;
	}
	public static void  updatePromotionStatus(JSONObject promotionDetails)
	{
		try{
			// Keys are product names and values booleans, and each matching settings row is saved
			// separately. A non-boolean value throws and stops the loop, with earlier products
			// already updated. Names with no settings row are skipped.
			Iterator<?> keys=promotionDetails.keys();
			while(keys.hasNext())
			{
			String productName=(String)keys.next();
			Long productID=CommonUtil.getProductId(productName);
			Criteria cr = new Criteria(Column.getColumn("ADSLicPromotionSettings","PRODUCT_ID"),productID,0);			
			DataObject dO = CommonUtil.getPersistence().get("ADSLicPromotionSettings", cr);
			if(!dO.isEmpty())
			{
				Row r = dO.getRow("ADSLicPromotionSettings");
				r.set("IS_PROMOTION_ENABLED",(Boolean)promotionDetails.getBoolean(productName));
				dO.updateRow(r);
				CommonUtil.getPersistence().update(dO);
				out.log(Level.INFO, "Promotion status of "+productName + " changed to:"+promotionDetails.getBoolean(productName));
			}	
			}			
		}
		catch(Exception e){
			out.log(Level.INFO, "Exception while updating promotion status",e);
		}
	}	
 }
