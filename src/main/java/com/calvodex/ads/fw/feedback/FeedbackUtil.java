/*
 * Reads and writes the feedback, alert and form tables behind an in-product feedback and rating
 * workflow, and builds the JSON and text that the feedback forms use. getFeedbackStatus is the
 * hub. It reads every feedback param, the license details and a reachability check of the support
 * form URL, then picks at most one alert (demo, trial phase, help, promotion or rate-us) and adds
 * the shared form settings, calling getCurrentPhaseStatus, getAlertSettings, getAlertStatus and
 * getDDoptions along the way. getAlertStatus writes back through updateAlertSettings, so reading
 * an alert's status can change its stored STATUS, REMINDER_TIME and END_TIME. A product may name
 * its own ADSFeedbackProvider class in the FEEDBACK_CUSTOM_FIELDS_PROVIDER product param; that
 * provider supplies custom field values, decides on the rate-us alert and decides whether
 * admin-only options appear. Methods catch their exceptions, log them and return whatever they had
 * built so far.
 */
package com.calvodex.ads.fw.feedback;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.ssl.ADSURLConnection;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.license.promotion.LicensePromotionHandler;
import com.calvodex.ads.fw.promotion.PromotionHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the class keeps no state beyond the logger, so every call reads the
 * tables afresh.
 */
public class FeedbackUtil
{
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Method to update feedback parameters
     */
    public static void updateFeedbackParams(JSONObject params)
    {
        try
        {
            // When UPDATE_REMINDER is true the object is an alert update rather than a set of
            // params. The flag is removed first so that updateAlertSettings does not try to write
            // it as a column, and no param row is touched.
            if(params.optBoolean("UPDATE_REMINDER"))
            {
                params.remove("UPDATE_REMINDER");
                updateAlertSettings(params);
                return;
            }
            
            // Each remaining key is upserted as one ADSFeedbackParams row. Values must be strings:
            // the cast below fails otherwise, the catch stops the loop, and keys already written
            // stay in place.
            Iterator iterator = params.keys();
            while (iterator.hasNext())
            {
                String paramName = (String) iterator.next();
                String paramValue = (String) params.get(paramName);
                
                Criteria cr = new Criteria(Column.getColumn("ADSFeedbackParams", "PARAM_NAME"), paramName, 0);
                DataObject paramDO = CommonUtil.getPersistence().get("ADSFeedbackParams", cr);
                
                // now update or insert the param details based on it is available
                if (!paramDO.isEmpty())
                {
                    // Only the first row with this PARAM_NAME is changed if several exist.
                    Row r = paramDO.getFirstRow("ADSFeedbackParams");
                    r.set("PARAM_VALUE", paramValue);
                    paramDO.updateRow(r);
                    CommonUtil.getPersistence().update(paramDO);
                }
                else
                {
                    Row r = new Row("ADSFeedbackParams");
                    r.set("PARAM_NAME", paramName);
                    r.set("PARAM_VALUE", paramValue);
                    paramDO.addRow(r);
                    CommonUtil.getPersistence().add(paramDO);
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while setting feedback params: ", e);
        }
    }

    /**
     * Method to update alert settings
     */
    public static void updateAlertSettings(JSONObject params)
    {
        try
        {
            // ALERT_NAME selects the row. An absent name, or one with no row, leaves the table
            // unchanged.
            String alertName = params.optString("ALERT_NAME");
            Criteria cr = new Criteria(Column.getColumn("ADSFeedbackAlerts", "ALERT_NAME"), alertName, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSFeedbackAlerts", cr);
            
            if (!dO.isEmpty())
            {
                Row r = dO.getFirstRow("ADSFeedbackAlerts");
                
                // Every key, ALERT_NAME included, is written as a column of that row, so callers
                // pass only column names. getAlertStatus relies on this by sending back a whole
                // row read through getAlertSettings with a few values changed.
                Iterator iter = params.keys();
                while(iter.hasNext())
                {
                    String key = (String) iter.next();
                    r.set(key, params.get(key));
                }
                dO.updateRow(r);
                CommonUtil.getPersistence().update(dO);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while updating feedback alert settings: ", e);
        }
    }

    /**
     * Get feedback parameters for all fields
     */
    public static JSONObject getFeedbackParams()
    {
        // Passing null means no name filter is built in the overload; getFeedbackStatus uses this
        // to read every param at once.
        return FeedbackUtil.getFeedbackParams(null);
    }

    /**
     * Method to get feedback param values for particular field
     */
    public static JSONObject getFeedbackParams(String[] paramNames)
    {
        JSONObject params = new JSONObject();
        try
        {
            Criteria criteria = null;
            
            // A null or empty array leaves criteria null, so no name filter is applied.
            if (paramNames != null && paramNames.length > 0)
            {
                criteria = new Criteria(Column.getColumn("ADSFeedbackParams", "PARAM_NAME"), paramNames, 8);
            }

            Iterator iterator = DBUtil.getRows("ADSFeedbackParams", criteria);
            while (iterator.hasNext())
            {
                Row row = (Row) iterator.next();
                // Both columns are cast to String. A later row with the same PARAM_NAME would
                // overwrite an earlier one in the result.
                params.put((String) row.get("PARAM_NAME"), (String) row.get("PARAM_VALUE"));
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, ":: Exception in getFeedBackParamValue::" + e.getMessage(), e);
        }
        return params;
    }

    /**
     * Method to get feedback alert status
     */
    public static JSONObject getFeedbackStatus()
    {
        // The returned object drives the feedback popup: SHOW_ALERT and ALERT_NAME choose the
        // alert, and the other keys configure the form. Branches are tried in the order demo,
        // trial, registered with help alert, then promotion. The demo branch and a matching trial
        // phase return early with their own keys; every other path ends in the shared tail at the
        // bottom.
        JSONObject feedbackStatus = new JSONObject();
        try
        {
            //1. Get all the Feedback params
            JSONObject feedbackParams = getFeedbackParams();
            // The license details supply LICENSE_TYPE_CODE and DAYS_TO_EXPIRE for the branches
            // below.
            JSONObject licenseDetails = LicenseManager.getLicenseDetails();
            
            //2. Check for Network Connectivity and DENY_INTERNET_ACCESS
            boolean isConnectionAvailable = checkConnection(feedbackParams.optString("SUPPORT_FORM_URL", null));
            // Either DISABLE_FOOTER_FORMS set to true or a failed reachability check ends the
            // method with IS_CONNECTION_AVAILABLE false as the only key, so no alert is chosen.
            if (feedbackParams.optString("DISABLE_FOOTER_FORMS").equalsIgnoreCase("true") || !isConnectionAvailable)
            {
                feedbackStatus.put("IS_CONNECTION_AVAILABLE", false);
                logger.log(Level.INFO, "Connection to site cannot be established. Feedback disabled");
                return feedbackStatus;
            }
            
            Long.valueOf(feedbackParams.optString("REMINDER_DAYS", "10"));
            
            //3. Check whether it is a trial license and proceed to Feedback workflow
            boolean isTrial = licenseDetails.optString("LICENSE_TYPE_CODE").equals("T");
            // Rating stays on unless DISABLE_RATING is present and parses as true. Any other text,
            // such as "yes", keeps it on.
            boolean showRating = ((!feedbackParams.has("DISABLE_RATING")) || (!Boolean.parseBoolean(feedbackParams.optString("DISABLE_RATING", null))));
            boolean isRated = false;
            Long todayTime = System.currentTimeMillis();
            // isRated also reads true while a rate-later time still lies ahead, which holds back
            // the rate-us alert until then. With PRODUCT_RATING_LATER_TIME one hour ahead,
            // todayTime is smaller and isRated becomes true. A missing value defaults to 0, which
            // allows the alert.
            if (showRating)
            {
                if (feedbackParams.has("IS_RATED") && Boolean.parseBoolean(feedbackParams.optString("IS_RATED",null)))
                {
                    isRated = true;
                }
                else
                {
                    Long productRatingLaterTime = Long.parseLong(feedbackParams.optString("PRODUCT_RATING_LATER_TIME", "0"));
                    if (todayTime >= productRatingLaterTime)
                    {
                        isRated = false;
                    }
                    else
                    {
                        isRated = true;
                    }
                }
            }
            //to get custom class to get support forms details for particular product if any
            String className = CommonUtil.getProductParamValue("FEEDBACK_CUSTOM_FIELDS_PROVIDER");
            // The provider class is loaded by name on each call and is cast to ADSFeedbackProvider
            // after newInstance. If loading fails, control drops to the catch and the still-empty
            // status is returned.
            ADSFeedbackProvider provider = (className != null) ? (ADSFeedbackProvider) Class.forName(className).newInstance() : new ADSFeedbackProvider();
            // Demo mode always shows DEMO_ALERT as a trial and forces SHOW_ATTACH_LOGS to "0". It
            // returns before the shared tail, so it never carries CC_ADDRESS or PRODUCT_LIC_NAME.
            if(CommonUtil.isDemo())
            {
        		feedbackStatus.put("SHOW_ALERT", true);
        		feedbackStatus.put("ALERT_NAME", "DEMO_ALERT");
        		feedbackStatus.put("IS_CONNECTION_AVAILABLE", isConnectionAvailable);
                feedbackStatus.put("IS_TRIAL", true);
                feedbackStatus.put("SUPPORT_FORM_URL", feedbackParams.optString("SUPPORT_FORM_URL", ""));
                feedbackStatus.put("POPUP_STATE", feedbackParams.optString("POPUP_STATE", "2"));
                feedbackStatus.put("DD_OPTIONS", FeedbackUtil.getDDoptions(true));
                feedbackStatus.put("SHOW_ATTACH_LOGS", "0");
                feedbackStatus.put("SHOW_RATING", showRating);
                feedbackStatus.put("PRODUCT_NAME", CommonUtil.getProductName());
        		logger.log(Level.FINE, "Demo feedback");
        		return feedbackStatus;
            }
            else if (isTrial)
            {
                // EVALUATION_PERIOD defaults to 30 days. Phases PHASE1 to PHASEn are checked in
                // order, and the first phase that both covers today and has an open alert wins.
                Long evalPeriod = Long.valueOf(feedbackParams.optString("EVALUATION_PERIOD", "30"));
                int phaseCount = Integer.valueOf(feedbackParams.optString("PHASE_COUNT",null));
                for (int i = 1; i <= phaseCount; i++)
                {
                    // feedbackStatus is replaced on each pass, so when no phase returns early it
                    // holds the last phase's lookup when the shared tail runs.
                    feedbackStatus = getCurrentPhaseStatus(feedbackParams, "PHASE" + i);
                    
                    // a phase is given either as fixed days or as a range of days
                    Long evalDays = feedbackParams.has("PHASE" + i + "_EVAL_DAYS") ? Long.valueOf(feedbackParams.optString("PHASE" + i + "_EVAL_DAYS", null)) : null;
                    // daysToExpire is reread from the license on every pass because the fixed-days
                    // branch rewrites it.
                    Long evalDaysStart = null, evalDaysEnd = null, daysToExpire = licenseDetails.getLong("DAYS_TO_EXPIRE");
                    Boolean isRange = false;
                    
                    // Without fixed days the phase uses an inclusive window of days left, with
                    // START as the larger bound. Start 20 and end 10 match 10 to 20 days left, so
                    // 15 days left matches and 9 does not.
                    if (evalDays == null)
                    {
                        evalDaysStart = Long.valueOf(feedbackParams.optString("PHASE" + i + "_EVAL_DAYS_START", null));
                        evalDaysEnd = Long.valueOf(feedbackParams.optString("PHASE" + i + "_EVAL_DAYS_END", null));
                        isRange = true;
                    }
                    else
                    {
                        // A positive evalDays keeps the days left, while a negative one turns them
                        // into days used. Either way the test below needs the value to be at least
                        // evalPeriod minus the absolute value of evalDays. With evalPeriod 30 and
                        // evalDays 5, 27 days left passes 27 >= 25, which is the first five days.
                        // With evalDays -5 and 3 days left, 30 - 3 = 27 also passes, which is the
                        // last five days.
                        daysToExpire = (evalDays > 0) ? daysToExpire : (evalPeriod - daysToExpire);
                        logger.log(Level.FINE, "fixed days:" + daysToExpire);
                    }
                    //Get Feedback status for current phase
                    if (((evalDays != null) && (daysToExpire >= (evalPeriod - Math.abs(evalDays)))) || (isRange && (daysToExpire <= evalDaysStart) && (daysToExpire >= evalDaysEnd))) 
                    {
                        // A phase that covers today but whose listed alerts are all submitted has
                        // no ALERT_STATUS, so the loop moves on to the next phase.
                        if (feedbackStatus.has("ALERT_STATUS"))
                        {
                            JSONObject alertDetails = getAlertSettings(feedbackStatus.optString("ALERT_NAME",null));
                            Long showAlertLaterTime = alertDetails.optLong("REMINDER_TIME", 0);
                            // STATUS 0 with a reminder time still ahead means the alert was put
                            // off, and only in that case may the rate-us alert take its place. Any
                            // other status, or a reminder time that has passed, shows the phase
                            // alert.
                            if ((feedbackStatus.getInt("ALERT_STATUS") == 0) && (todayTime < showAlertLaterTime))
                            {
                                if(showRating && !isRated && provider.showRateUsAlert(isTrial))
                                {
                                    feedbackStatus.put("SHOW_ALERT", true);
                                    feedbackStatus.put("ALERT_NAME", "RATEUS_ALERT");
                                    logger.log(Level.INFO, "Rate Us Alert");
                                }
                                else
                                {
                                    feedbackStatus.put("SHOW_ALERT", false);
                                }
                            }
                            else
                            {
                                feedbackStatus.put("SHOW_ALERT", true);
                                logger.log(Level.INFO, "Feedback Alert");
                            }
                            // This early return takes POPUP_STATE only from the phase lookup and
                            // skips the shared tail.
                            feedbackStatus.put("IS_CONNECTION_AVAILABLE", isConnectionAvailable);
                            feedbackStatus.put("CC_ADDRESS", feedbackParams.optString("CC_ADDRESS", ""));
                            feedbackStatus.put("PRODUCT_LIC_NAME", feedbackParams.optString("PRODUCT_LIC_NAME", ""));
                            feedbackStatus.put("IS_TRIAL", isTrial);
                            feedbackStatus.put("SUPPORT_FORM_URL", feedbackParams.optString("SUPPORT_FORM_URL", ""));
                            feedbackStatus.put("DD_OPTIONS", FeedbackUtil.getDDoptions(isTrial));
                            feedbackStatus.put("SHOW_ATTACH_LOGS", feedbackParams.optString("SHOW_ATTACH_LOGS", "1"));
                            feedbackStatus.put("SHOW_RATING", showRating);
                            feedbackStatus.put("PRODUCT_NAME", CommonUtil.getProductName());
                            logger.log(Level.FINE, "Feedback Status: ", feedbackStatus.toString());
                            return feedbackStatus;
                        }
                    }
                }
            }
            else if (licenseDetails.optString("LICENSE_TYPE_CODE").equals("R") && !getAlertSettings("HELP_ALERT").getBoolean("IS_TRIAL_ALERT") && getAlertStatus("HELP_ALERT"))
            {
                // For a license of type R, the help alert shows while HELP_ALERT is not flagged as
                // a trial alert and getAlertStatus reports it open. That check can itself rewrite
                // the alert row, for example closing it once END_TIME has passed.
                feedbackStatus.put("SHOW_ALERT", true);
                feedbackStatus.put("ALERT_NAME", "HELP_ALERT");
                logger.log(Level.INFO, "Implementation help Alert");
            }
            else if(LicensePromotionHandler.isPromotionEnabled())
            {
                // Only products with promotion enabled are collected, keyed by product tag name
                // with the product id as the value, so two rows with the same tag collapse into
                // one entry.
                Criteria cri = new Criteria(Column.getColumn("ADSLicPromotionSettings", "IS_PROMOTION_ENABLED"), true, 0);
                DataObject dO = CommonUtil.getPersistence().get("ADSLicPromotionSettings", cri);
                
                JSONObject promotionComponents = new JSONObject();
                if (!dO.isEmpty())
                {
                    JSONObject promotionDetails = JSONUtil.getTableDataAsJSON(dO, "ADSLicPromotionSettings", "PRIORITY");
                    Iterator iter = promotionDetails.keys();
                    while (iter.hasNext())
                    {
                        String key = (String) iter.next();
                        JSONObject currentRow = promotionDetails.getJSONObject(key);
                        promotionComponents.put(CommonUtil.getProductTagName(Long.valueOf(currentRow.getLong("PRODUCT_ID"))), currentRow.getLong("PRODUCT_ID"));
                    }
                }
                // The promotion alert shows only when at least one product was collected, while
                // HAS_PARENT_APP is set in either case.
                if (promotionComponents.length() != 0)
                {
                    feedbackStatus.put("PROMOTION_COMPONENTS", promotionComponents);
                    feedbackStatus.put("SHOW_ALERT", true);
                    feedbackStatus.put("ALERT_NAME", "PROMOTION_ALERT");
                    logger.log(Level.INFO, "Free Subscription Alert");
                }
                String parentApp = CommonUtil.getParentAppName();
                // HAS_PARENT_APP is false only when this is not the parent product and the parent
                // app is not integrated.
                if(!CommonUtil.isParentProduct() && !CommonUtil.isProductIntegrated(parentApp))
                {
                	feedbackStatus.put("HAS_PARENT_APP", false);
                }
                else
                {
                	feedbackStatus.put("HAS_PARENT_APP", true);
                }
            }
            
            // When no branch chose to show an alert, the provider may still raise the rate-us
            // alert, provided rating is on and has not been done or deferred.
            if(!feedbackStatus.optBoolean("SHOW_ALERT") && showRating && !isRated && provider.showRateUsAlert(isTrial))
            {
                feedbackStatus.put("SHOW_ALERT", true);
                feedbackStatus.put("ALERT_NAME", "RATEUS_ALERT");
                logger.log(Level.INFO, "Rate Us Alert");
            }
            
            // From here on, a license of type F also counts as trial, so it gets the trial
            // dropdown options; the trial phase check above did not include it.
            isTrial = licenseDetails.optString("LICENSE_TYPE_CODE").equals("F") || isTrial;
            // POPUP_STATE comes from the chosen alert's row. It is -1 when no alert name is set or
            // no row matches.
            JSONObject alertDetails = feedbackStatus.has("ALERT_NAME") ? getAlertSettings(feedbackStatus.optString("ALERT_NAME",null)) : new JSONObject();
            feedbackStatus.put("IS_CONNECTION_AVAILABLE", isConnectionAvailable);
            feedbackStatus.put("IS_TRIAL", isTrial);
            feedbackStatus.put("DD_OPTIONS", FeedbackUtil.getDDoptions(isTrial));
            feedbackStatus.put("CC_ADDRESS", feedbackParams.optString("CC_ADDRESS", ""));
            feedbackStatus.put("PRODUCT_LIC_NAME", feedbackParams.optString("PRODUCT_LIC_NAME", ""));
            feedbackStatus.put("SUPPORT_FORM_URL", feedbackParams.optString("SUPPORT_FORM_URL", ""));
            feedbackStatus.put("POPUP_STATE", alertDetails.optInt("POPUP_STATE", -1));
            feedbackStatus.put("SHOW_ATTACH_LOGS", feedbackParams.optString("SHOW_ATTACH_LOGS", "1"));
            feedbackStatus.put("SHOW_RATING", showRating);
            feedbackStatus.put("PRODUCT_NAME", CommonUtil.getProductName());
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while getting feedbacksettings: ", e);
        }
        return feedbackStatus;
    }

    /**
     * Method to get form details
     */
    public static JSONObject getFeedbackForms()
    {
        // The result maps each FORM_NAME to that form's fields, field order, success status and
        // mail subject.
        JSONObject formDetails = new JSONObject();
        
        try
        {
            DataObject dO = CommonUtil.getPersistence().get("ADSFeedbackForms", (Criteria) null);
            JSONObject formObj = JSONUtil.getTableDataAsJSON(dO, "ADSFeedbackForms", "FORM_NAME");
            
            Iterator iter = formObj.keys();
            while (iter.hasNext())
            {
                String key = (String) iter.next();
                JSONObject currentRow = formObj.getJSONObject(key);

                Long formId = currentRow.getLong("FORM_ID");
                // For each form, the fields are joined to the form-to-field mapping and filtered
                // by FORM_ID, with the mapping's PRIORITY as the sort column. Mapping columns are
                // selected as well so that IS_MANDATORY can be read for each field.
                SelectQuery query = new SelectQueryImpl(Table.getTable("ADSFeedbackFields"));
                Column fields = Column.getColumn("ADSFeedbackFields", "*");
                Column mapping = Column.getColumn("ADSFeedbackFormsvsFields", "*");
                
                ArrayList colList = new ArrayList();
                colList.add(fields);
                colList.add(mapping);
                query.addSelectColumns(colList);
                query.addJoin(new Join(Table.getTable("ADSFeedbackFields"), Table.getTable("ADSFeedbackFormsvsFields"), new String[] { "FIELD_ID" }, new String[] { "FIELD_ID" }, 2));
                Criteria cr = new Criteria(Column.getColumn("ADSFeedbackFormsvsFields", "FORM_ID"), formId, 0);
                query.addSortColumn(new SortColumn(Column.getColumn("ADSFeedbackFormsvsFields", "PRIORITY"), true));
                query.setCriteria(cr);
                
                DataObject dObj = CommonUtil.getPersistence().get(query);
                JSONObject singleFormDetails = new JSONObject();
                
                if (!dObj.isEmpty())
                {
                    JSONArray fieldList = new JSONArray();
                    for (Iterator iterator = dObj.getRows("ADSFeedbackFields"); iterator.hasNext();)
                    {
                        JSONObject fieldData = new JSONObject();
                        Row r = (Row) iterator.next();
                        // The mapping row is found again by FIELD_ID inside the fetched object. A
                        // null IS_MANDATORY counts as optional.
                        Criteria cri = new Criteria(Column.getColumn("ADSFeedbackFormsvsFields", "FIELD_ID"), r.get("FIELD_ID"), 0);
                        Row mapRow = dObj.getRow("ADSFeedbackFormsvsFields", cri);
                        Boolean isMandatory = (mapRow.get("IS_MANDATORY") != null) && (Boolean) mapRow.get("IS_MANDATORY");
                        fieldData.put("FIELD_NAME", r.get("FIELD_NAME"));
                        fieldData.put("IS_MANDATORY", isMandatory);
                        fieldList.put(fieldData);
                    }
                    singleFormDetails.put("FORM_FIELDS", fieldList);
                }
                
                // FORM_ORDER is stored as a comma list: "a,b,c" becomes ["a","b","c"].
                // StringTokenizer skips empty tokens, so "a,,b" yields two entries.
                if(currentRow.has("FORM_ORDER") && !currentRow.optString("FORM_ORDER").equals(""))
                {
                    StringTokenizer st = new StringTokenizer(currentRow.optString("FORM_ORDER"), ",");
                    JSONArray formArray = new JSONArray();
                    while (st.hasMoreTokens())
                    {
                        formArray.put(st.nextToken());
                    }
                    singleFormDetails.put("FORM_ORDER", formArray);
                }
                if (currentRow.has("SUCCESS_STATUS"))
                {
                    singleFormDetails.put("SUCCESS_STATUS", currentRow.optString("SUCCESS_STATUS"));
                }
                // In demo mode DEMO_MAIL_SUBJECT takes precedence over MAIL_SUBJECT when it is
                // present.
                if(CommonUtil.isDemo() && currentRow.has("DEMO_MAIL_SUBJECT"))
                {
                    singleFormDetails.put("MAIL_SUBJECT", currentRow.optString("DEMO_MAIL_SUBJECT"));
                }
                else if (currentRow.has("MAIL_SUBJECT"))
                {
                    singleFormDetails.put("MAIL_SUBJECT", currentRow.optString("MAIL_SUBJECT"));
                }
                singleFormDetails.put("FORM_NAME", currentRow.optString("FORM_NAME", null));
                formDetails.put(currentRow.optString("FORM_NAME"), singleFormDetails);
                
                logger.log(Level.FINE, "Form Details: ", formDetails.toString());
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while getting feedback form details: ", e);
        }
        return formDetails;
    }

    /**
     * Builds the compliance panel: one entry per ADSFeedbackFormComplianceDetails row, ordered by
     * PRIORITY_ID. TITLE and DESCRIPTION are used as resource bundle keys and resolved to text,
     * and a panel title is formatted with the product display name. A null ICN_CLASS_NAME, TITLE
     * or DESCRIPTION throws on toString, and the catch then returns the still-empty object.
     */
    public static JSONObject getFeedbackFormComplianceDetails()
    {
        JSONObject complianceDetails = new JSONObject();
        JSONArray complianceDetailsList = new JSONArray();
        try
        {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            String complianceTable = "ADSFeedbackFormComplianceDetails";
            Iterator iter = DBUtil.getRows(complianceTable, "PRIORITY_ID", true);
            
            JSONObject complianceObj = null;
            
            while (iter != null && iter.hasNext())
            {
                Row complianceRow = (Row) iter.next();
                complianceObj = new JSONObject();
                complianceObj.put("ICON_NAME", complianceRow.get("ICN_CLASS_NAME").toString());
                complianceObj.put("TITLE_NAME", rb.getString(complianceRow.get("TITLE").toString()));
                complianceObj.put("DESCRIPTION", rb.getString(complianceRow.get("DESCRIPTION").toString()));
                complianceObj.put("URL", complianceRow.get("URL"));
                complianceDetailsList.put(complianceObj);
            }
            complianceDetails.put("COMPLIANCE_LIST", complianceDetailsList);
            complianceDetails.put("COMPLIANCE_TITLE", MessageFormat.format(rb.getString("ads.feedback.compliance.title"), new Object[] { CommonUtil.getProductDisplayName() }));
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception while getting Compliance details: ", e);
        }
        return complianceDetails;
    }

    /**
     * Method to populate the details of the current Phase
     */
    private static JSONObject getCurrentPhaseStatus(JSONObject feedbackParams, String phase)
    {
        JSONObject status = new JSONObject();
        try
        {
            // PHASEn_ALERTS is a comma list of alert names. The first listed alert whose STATUS is
            // not -1 is returned with its status, name and POPUP_STATE, so for "A,B" with A
            // submitted, B is returned.
            String phaseAlerts = feedbackParams.optString(phase + "_ALERTS", null);
            // All alerts are loaded once and keyed by ALERT_NAME, so each listed name is a lookup.
            // A listed name with no row throws and ends the search with an empty result.
            DataObject dO = CommonUtil.getPersistence().get("ADSFeedbackAlerts", (Criteria) null);
            JSONObject alertDetails = JSONUtil.getTableDataAsJSON(dO, "ADSFeedbackAlerts", "ALERT_NAME");
            
            // Without a PHASEn_ALERTS param the tokenizer receives null and throws, which also
            // gives an empty status.
            StringTokenizer st = new StringTokenizer(phaseAlerts, ",");
            List<String> alertList = new ArrayList<String>();
            while (st.hasMoreTokens())
            {
                alertList.add(st.nextToken());
            }
            for (Iterator iterator = alertList.iterator(); iterator.hasNext();)
            {
                String alert = (String) iterator.next();
                JSONObject currentAlert = alertDetails.getJSONObject(alert);
                int alertStatus = currentAlert.getInt("STATUS");
                if (alertStatus == -1)
                {
                    continue;
                }
                status.put("ALERT_STATUS", alertStatus);
                status.put("ALERT_NAME", alert);
                status.put("POPUP_STATE", currentAlert.getInt("POPUP_STATE"));
                break;
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while getting phase status: ", e);
        }
        return status;
    }

    /**
     * Check if internet connection is available
     */
    public static boolean checkConnection(String site) throws SocketException
    {
        boolean connectivity = false;
        try
        {
            // DENY_INTERNET_ACCESS set to true returns false without any network use. When the
            // property is unset, the call on null throws and the catch also yields false.
            if(System.getProperty("DENY_INTERNET_ACCESS").equalsIgnoreCase("true"))
            {
                return false;
            }
            // Reachability means only a successful connect to the support form URL through the
            // product's proxy-aware connection; no response is read. A null or malformed site ends
            // in false.
            URL url = new URL(site);
            URLConnection conn = ADSURLConnection.openADSURLConnectionWithProxy(url, true);
            conn.connect();
            connectivity = true;
        }
        catch (Exception e)
        {
            connectivity = false;
        }
        return connectivity;
    }

    /**
     * Method to retrieve custom fields
     */
    public static JSONObject getCustomFields()
    {
        JSONObject fields = new JSONObject();
        try
        {
            // Only rows flagged IS_CUSTOM_FIELD are read. Hidden fields carry a value from the
            // provider, text fields carry only their name and placeholder, and other types are
            // left out.
            Criteria cri = new Criteria(Column.getColumn("ADSFeedbackFields", "IS_CUSTOM_FIELD"), true, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSFeedbackFields", cri);
            
            JSONObject customValues = new JSONObject();
            String className = CommonUtil.getProductParamValue("FEEDBACK_CUSTOM_FIELDS_PROVIDER");
            ADSFeedbackProvider provider = (className != null) ? (ADSFeedbackProvider) Class.forName(className).newInstance() : new ADSFeedbackProvider();
            customValues = provider.getCustomFieldValues();
            
            // With no custom rows the result has neither HIDDEN_FIELDS nor TEXT_FIELDS. In
            // constructMailTemplate, getJSONArray then throws and the mail body becomes empty.
            if (!dO.isEmpty())
            {
                JSONArray hiddenFields = new JSONArray();
                JSONArray textFields = new JSONArray();
                for (Iterator iterator = dO.getRows("ADSFeedbackFields"); iterator.hasNext();)
                {
                    JSONObject fieldVals = new JSONObject();
                    Row r = (Row) iterator.next();
                    String type = (String) r.get("FIELD_TYPE");
                    // In the output, FIELD_NAME holds the placeholder text and FIELD_ID holds the
                    // stored field name.
                    if (type.equalsIgnoreCase("hidden"))
                    {
                        fieldVals.put("FIELD_NAME", r.get("FIELD_PLACEHOLDER"));
                        fieldVals.put("FIELD_ID", r.get("FIELD_NAME"));
                        //Retrieve the values from the feedback provider
                        if (customValues.length() != 0)
                        {
                            // When the provider has no value for a field, the null default reaches
                            // org.json's put, which leaves FIELD_VALUE out.
                            fieldVals.put("FIELD_VALUE", customValues.optString((String) r.get("FIELD_NAME"), null));
                        }
                        hiddenFields.put(fieldVals);
                    }
                    else if (type.equalsIgnoreCase("text"))
                    {
                        fieldVals.put("FIELD_NAME", r.get("FIELD_PLACEHOLDER"));
                        fieldVals.put("FIELD_ID", r.get("FIELD_NAME"));
                        textFields.put(fieldVals);
                    }
                    fieldVals = new JSONObject();
                }
                fields.put("HIDDEN_FIELDS", hiddenFields);
                fields.put("TEXT_FIELDS", textFields);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while getting custom fields: ", e);
        }
        return fields;
    }

    /**
     * Returns details of the activated products for feedback
     */
    public static JSONObject getFeedbackProductDetails()
    {
        JSONObject productDetails = new JSONObject();
        try
        {
            // Both tables are read into one DataObject with no criteria, and detail rows are
            // matched to products by PRODUCT_ID below.
            DataObject obj = CommonUtil.getPersistence().get(Arrays.asList(new String[] { "ADSProducts", "ADSProductDetails" }), Arrays.asList(new String[] { "ADSProductDetails" }), (Criteria) null);
            if (!obj.isEmpty())
            {
                for (Iterator it = obj.getRows("ADSProducts"); it.hasNext();)
                {
                    JSONObject settings = new JSONObject();
                    Row row = (Row) it.next();
                    if (!CommonUtil.isProductActivated((Long) row.get("PRODUCT_ID")))
                    {
                        continue;
                    }
                    // Null columns are skipped. Product columns go in first, so detail columns
                    // with the same name overwrite them.
                    List<String> columns = row.getColumns();
                    for (String col : columns)
                    {
                        if (row.get(col) != null)
                        {
                            settings.put(col, row.get(col));
                        }
                    }
                    Criteria c = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), row.get("PRODUCT_ID"), 0);
                    Row r = obj.getRow("ADSProductDetails", c);
                    if (r != null)
                    {
                        List<String> cols = r.getColumns();
                        for (String col : cols)
                        {
                            if (!col.equals("HOST") && !col.equals("PORT") && !col.equals("SEQUENCE_ID") && (r.get(col) != null))
                            {
                                settings.put(col, r.get(col));
                            }
                        }
                        // IS_INTEGRATED is set only when a details row exists; without one the key
                        // is absent rather than false.
                        settings.put("IS_INTEGRATED", true);
                    }
                    // Entries are keyed by TAG_NAME, so if two activated products share a tag,
                    // only the later one is kept.
                    String key = (String) row.get("TAG_NAME");
                    productDetails.put(key.toString(), settings);
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while getting product details for feedback: ", e);
        }
        return productDetails;
    }

    /**
     * Method to get tracking status of feedback alerts
     */
    public static String getFeedbackTrackingStatus()
    {
        JSONObject feedbackDetails = new JSONObject();
        try
        {
            // Maps stored STATUS codes to labels. A code other than -1, 0 or 1 gives null, and
            // that alert is then left out of the result because put with null drops the key.
            HashMap<Integer, String> status = new HashMap<Integer, String>();
            status.put(-1, "Submitted");
            status.put(0, "Cancelled");
            status.put(1, "Idle");
            DataObject dO = CommonUtil.getPersistence().get("ADSFeedbackAlerts", (Criteria) null);
            JSONArray feedbackAlerts = JSONUtil.getTableDataAsJSON(dO, "ADSFeedbackAlerts");
            
            for (int i = 0; i < feedbackAlerts.length(); i++)
            {
                JSONObject alertDetails = feedbackAlerts.getJSONObject(i);
                String alertName = alertDetails.optString("ALERT_NAME", null);
                String alertStatus = status.get(alertDetails.getInt("STATUS"));
                feedbackDetails.put(alertName, alertStatus);
            }
            // WEB_NOTIFICATION sits beside the per-alert labels. On failure, the string of
            // whatever was collected so far is returned.
            feedbackDetails.put("WEB_NOTIFICATION", PromotionHandler.getPromotionAudit());
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while getting feedback tracking status: ", e);
        }
        return feedbackDetails.toString();
    }

    /**
     * Method to check alert status
     */
    public static boolean getAlertStatus(String alertName)
    {
        try
        {
            // Decides whether an alert should show now and stores any state change. An alert with
            // no row reads as status 0 with no reminder, so the method returns true and the
            // write-back finds no row to change.
            JSONObject alertDetails = getAlertSettings(alertName);
            Integer status = alertDetails.optInt("STATUS");
            if (status == -1)
            {
                return false;
            }
            Long todayTime = System.currentTimeMillis();
            Long scheduledTime = alertDetails.optLong("REMINDER_TIME", 0);
            Long endTime = alertDetails.optLong("END_TIME", 0);
            // The first check after DURATION (in days) is set fixes END_TIME at now plus that many
            // days and stores it. DURATION 7 checked today gives an END_TIME seven days ahead.
            if(endTime == 0 && alertDetails.has("DURATION"))
            {
                Long resetInterval = TimeUnit.DAYS.toMillis(alertDetails.getLong("DURATION"));
                endTime = System.currentTimeMillis() + resetInterval;
                alertDetails.put("END_TIME", endTime);
                FeedbackUtil.updateAlertSettings(alertDetails);
            }
            // Once END_TIME has passed, the alert is closed: STATUS becomes -1 and SHOW_DD false.
            // This drops it from getDDoptions and makes phase lookups skip it.
            if ((todayTime > endTime) && endTime != 0)
            {
                alertDetails.put("STATUS", -1);
                alertDetails.put("SHOW_DD", false);
                FeedbackUtil.updateAlertSettings(alertDetails);
                return false;
            }
            else if ((status == 0) && (scheduledTime <= todayTime))
            {
                // A deferred alert (STATUS 0) whose REMINDER_TIME has arrived is reopened as
                // STATUS 1 and its reminder is cleared.
                alertDetails.put("STATUS", 1);
                alertDetails.put("REMINDER_TIME", 0L);
                FeedbackUtil.updateAlertSettings(alertDetails);
                return true;
            }
            else if (status == 1)
            {
                return true;
            }
            // STATUS 0 with a reminder still ahead stays hidden.
            return false;
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exeption while getting alert status: ", e);
        }
        return false;
    }

    /**
     * Method to get settings for required alert from ALERTS table
     */
    public static JSONObject getAlertSettings(String alertName)
    {
        JSONObject alertDetails = new JSONObject();
        try
        {
            // Returns the whole ADSFeedbackAlerts row as JSON, or an empty object when no row
            // matches or the read fails. Callers rely on optX defaults to handle the empty case.
            Criteria cr = new Criteria(Column.getColumn("ADSFeedbackAlerts", "ALERT_NAME"), alertName, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSFeedbackAlerts", cr);
            if (!dO.isEmpty())
            {
                alertDetails = JSONUtil.getTableFirstRowAsJSON(dO, "ADSFeedbackAlerts");
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while getting alert settings: ", e);
        }
        return alertDetails;
    }

    /**
     * Method to get dropdown options
     */
    public static JSONArray getDDoptions(boolean isTrial) throws Exception
    {
        JSONArray options = new JSONArray();
        try
        {
            String className = CommonUtil.getProductParamValue("FEEDBACK_CUSTOM_FIELDS_PROVIDER");
            ADSFeedbackProvider provider = (className != null) ? (ADSFeedbackProvider) Class.forName(className).newInstance() : new ADSFeedbackProvider();
            boolean includeAdminFeedbackParams = provider.includeAdminFeedbackParams(UserHandler.isAdmin());
            
            // Only alerts whose IS_TRIAL_ALERT equals the given trial flag and whose SHOW_DD is
            // true become options, so trial and paid licenses see different lists and closed
            // alerts drop out.
            Criteria cr = new Criteria(Column.getColumn("ADSFeedbackAlerts", "IS_TRIAL_ALERT"), isTrial, 0);
            cr = cr.and(new Criteria(Column.getColumn("ADSFeedbackAlerts", "SHOW_DD"), true, 0));
            DataObject dO = CommonUtil.getPersistence().get("ADSFeedbackAlerts", cr);
            if (!dO.isEmpty())
            {
                for (Iterator iter = dO.getRows("ADSFeedbackAlerts"); iter.hasNext();)
                {
                    Row r = (Row) iter.next();
                    String alertName = (String) r.get("ALERT_NAME");
                    // QUOTE_ALERT and EXTEND_TRIAL_ALERT are kept only when the provider, given
                    // the user's admin flag, says to include admin feedback options.
                    if (!includeAdminFeedbackParams && (alertName.equals("QUOTE_ALERT") || alertName.equals("EXTEND_TRIAL_ALERT")))
                    {
                        continue;
                    }
                    options.put(alertName);
                }
            }
            // Non-admins lose those two options even when the provider kept them.
            if(!UserHandler.isAdmin())
            {
                for(int i = 0;i< options.length();i++)
                {
                    if(options.getString(i).equals("QUOTE_ALERT") || options.getString(i).equals("EXTEND_TRIAL_ALERT"))
                    {
                        options.remove(i);
                        // recheck the element that moved into this index
                        i--;
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while getting feedback DD Options: ", e);
        }
        return options;
    }

    /**
     * Returns component name, description and quantity
     */
    public static String getLicenseComponentDetails(HttpServletRequest request)
    {
        // Stays null if anything fails, so callers get null rather than an empty string.
        String componentData = null;
        try
        {
            StringBuilder data = new StringBuilder();
            // In the parent product, every product from the jump-to settings is listed as its
            // name, a colon and its component lines, skipping products with no lines. Otherwise
            // only this product is listed, even when it has no component lines.
            if (CommonUtil.isParentProduct())
            {
                JSONObject productDetails = JumpToHandler.getProductSettingsWOC(request);
                for (Iterator<String> iter = productDetails.keys(); iter.hasNext();)
                {
                    String key = iter.next();
                    JSONObject productData = productDetails.getJSONObject(key);

                    Long productID = productData.getLong("PRODUCT_ID");
                    String licData = buildComponentData(productID, request);
                    if (licData.length() != 0)
                    {
                        data.append(productData.optString("PRODUCT_NAME", null) + ":\n" + licData + "\n");
                    }
                }
            }
            else
            {
                data.append(CommonUtil.getProductName() + ":\n" + buildComponentData(CommonUtil.getProductId(), request));
            }
            componentData = data.toString();
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while getting license component details for feedback forms: ", e);
        }
        return componentData;
    }

    /**
     * Lists the license components quoted for one product. PRODUCT_QUOTE is a URL-encoded JSON
     * object mapping component PARAM_NAME to quantity, and each ADSFeedbackLicenseComponents row
     * whose PARAM_NAME appears in it adds a line of the form PARAM_VALUE - quantity. With
     * {"c1":"5"} and a row c1 whose PARAM_VALUE is Users, the result is "Users - 5" and a newline.
     * Without the parameter, or when it fails to parse, the result is empty.
     */
    private static String buildComponentData(Long productID, HttpServletRequest request)
    {
        String componentTable = "ADSFeedbackLicenseComponents";
        StringBuilder data = new StringBuilder();
        JSONObject params = new JSONObject();
        try
        {
            if (request.getParameter("PRODUCT_QUOTE") != null)
            {
                params = new JSONObject(URLDecoder.decode(request.getParameter("PRODUCT_QUOTE"), "UTF-8"));
            }
            Criteria cri = new Criteria(Column.getColumn(componentTable, "PRODUCT_ID"), productID, 0);
            DataObject componentObj = CommonUtil.getPersistence().get(componentTable, cri);
            if (!componentObj.isEmpty())
            {
                for (Iterator<Row> componetRows = componentObj.getRows(componentTable); componetRows.hasNext();)
                {
                    Row componentRow = componetRows.next();
                    String componentName = (String) componentRow.get("PARAM_NAME");
                    if (params.has(componentName))
                    {
                        data.append(componentRow.get("PARAM_VALUE") + " - " + params.getString(componentName) + "\n");
                    }
                }
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception while building component data for creator: ", e);
        }
        return data.toString();
    }
    
    /**
     * Returns string containing the listed request parameters in name : value format
     */
    public static String constructMailTemplate(HttpServletRequest request, JSONArray paramList, boolean addHiddenFields)
    {
        StringBuilder content = new StringBuilder();
        try
        {
            // Each pair is preceded by the platform line separator, so the text starts with one.
            // paramList ["A"] with request parameter A=x gives a separator followed by "A : x". A
            // missing request parameter appends the text null.
            String lineSeparator = System.getProperty("line.separator");
            for(int i=0;i<paramList.length();i++)
            {
                content.append(lineSeparator).append(paramList.get(i))
                .append(" : ")
                .append(request.getParameter((String)paramList.get(i)));
            }
            
            // Hidden custom fields are appended with their provider values. Any failure, including
            // a form with no custom fields, discards the whole text and returns an empty string.
            if(addHiddenFields)
            {
                JSONArray hiddenFields = FeedbackUtil.getCustomFields().getJSONArray("HIDDEN_FIELDS");
                for(int i=0;i<hiddenFields.length();i++)
                {
                    JSONObject field = hiddenFields.getJSONObject(i);
                    content.append(lineSeparator).append(field.optString("FIELD_ID", null))
                    .append(" : ")
                    .append(field.optString("FIELD_VALUE", null));
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while fetching all params in request: ", e);
            content = new StringBuilder();
        }
        return content.toString();
    }
}
