/*
 * Tracks per-component license usage against alarm thresholds and builds the usage alert table for
 * mail. getLicenseParamMessage loads a license helper by class name, collects components with a
 * nonzero purchased count, and hands the helper's details to formatLicenseParamTable, which runs
 * getMailStatus per component and merges the results into one HTML table, a template id and an
 * overall status. getMailStatus reads thresholds from ADSLicUsageAlarmConfig, marks the triggered
 * row IS_SET and, through setAttemptStatus, updates remaining attempts on ADSLicUsageComponents
 * and the shared SCHEDULE_DATE in ADSLicUsageParams. setUsageCount replaces the user-defined
 * (non-primary) count thresholds, and updateSchedule and compareDate move and read the next mail
 * date. Every method catches its own exceptions, logs them and returns whatever default or partial
 * result it holds.
 */
package com.calvodex.ads.fw.license.alarm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.license.ADSLicenseUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.HtmlUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.math.BigDecimal;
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

/**
 * All members are static and no state is kept in memory; everything shared between calls lives in
 * the three tables named in the queries.
 */
public class LicenseUsageHandler {
	
	static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * These three values are the only ones written to PROP_STATUS; LIC_LIMIT_REACHED also serves
	 * as the template name looked up when the license is exhausted.
	 */
	private static final String LIC_STATUS = "status";
	private static final String LIC_APPROACHING_LIMIT = "approaching_limit";
	private static final String LIC_LIMIT_REACHED = "limit_reached";
	
	/**
	 * Returns PARAM_TABLE, TEMPLATE_ID and PROP_STATUS when at least one component yields a
	 * MESSAGE, otherwise only whatever PROP_STATUS was set (usually an empty object). A component
	 * whose getMailStatus returned early contributes nothing.
	 */
	public static JSONObject formatLicenseParamTable(JSONArray paramArray) {
		
		String message = null;
		Long templateId = 0L;
		Long paramTemplateId = HtmlUtil.getTemplateId("Usage_ParamTable");
		JSONObject paramJSON = new JSONObject();
		
		try {
			
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			JSONObject paramsJson = new JSONObject();
			JSONObject templateJson = new JSONObject();
			JSONArray templateArray = new JSONArray();
			Long componentId = 0L;
			Float maxThreshold = 0.0f;
			
			for (int i = 0; i < paramArray.length(); i++) {
				
				JSONObject json = paramArray.getJSONObject(i);
				// Component settings come from its ADSLicUsageComponents row; COMPONENT_VALUE
				// there is a resource key for the display name.
				JSONObject params = getComponentParams(json.optString("COMPONENT",null));
				
				String componentName = rb.getString(params
						.optString("COMPONENT_VALUE", null));
				String usedCount = rb.getString(json.optString("USED_COUNT",
						null));			
				
				String licenseCount = LicenseUsageHandler.getLicPurchasedCount(json.optString("COMPONENT",
						null), params.optString("PROPERTY_NAME", null));
				
				// With no count from the license the component's DEFAULT_LIMIT is used; a
				// non-numeric value makes parseInt throw, and the outer catch then ends the loop
				// for all remaining components.
				String purchasedCount = licenseCount == null ? params.optString("DEFAULT_LIMIT", null) : licenseCount;
				
				JSONObject statJSON = getMailStatus(Integer.parseInt(json
						.optString("USED_COUNT", null)), Integer
						.parseInt(purchasedCount), params);
				
				if (statJSON.has("MESSAGE")) {
					
					String status = statJSON.optString("MESSAGE", null);
					Float threshold = BigDecimal.valueOf(statJSON.getDouble("THRESHOLD")).floatValue();
					
					// componentId holds the id of the previous component that produced a row (0
					// before the first). A status with its own TEMPLATE_ID wins on a higher
					// threshold, or on an equal one when its component id is lower; otherwise the
					// template stored under the component id key is taken.
					if (statJSON.has("TEMPLATE_ID") && maxThreshold < threshold) {
						templateId = statJSON.getLong("TEMPLATE_ID");
					}
					else if (statJSON.has("TEMPLATE_ID") && maxThreshold == threshold && (componentId > params.getLong("COMPONENT_ID") || componentId == 0)) {
						templateId = statJSON.getLong("TEMPLATE_ID");
					}
					else if (componentId > params.getLong("COMPONENT_ID") || componentId == 0) {
						templateId = statJSON.getLong(String.valueOf(params.getLong("COMPONENT_ID")));
					}
					
					// Once limit_reached is recorded it is kept, while other values are
					// overwritten by later components; approaching_limit followed by limit_reached
					// ends as limit_reached, and the reverse order also ends as limit_reached.
					if (!paramJSON.has("PROP_STATUS") || (paramJSON.has("PROP_STATUS") && !paramJSON.optString("PROP_STATUS").equals(LIC_LIMIT_REACHED))) {
						paramJSON.put("PROP_STATUS",statJSON.optString("PROP_STATUS",null));
					}
					
					String[] templateParams = {componentName,usedCount,purchasedCount,status};
					
					// Each of the four cells becomes its own single-key object under the same row
					// key, so one table row is an array of four cells: name, used, purchased,
					// status.
					for (int j=0; j<templateParams.length; j++) {
								
						paramsJson.put("ads.mail.license_usage.component.row", templateParams[j]);
						templateArray.put(paramsJson);
						paramsJson = new JSONObject();
					}
					
					// Rows are keyed by the input index, so components that produced no message
					// leave gaps in the numbering.
					templateJson.put(Integer.toString(i), templateArray);
					componentId = params.getLong("COMPONENT_ID");
					templateArray = new JSONArray();
					paramsJson = new JSONObject();
				}
			}
			
			if (templateJson.length() == 0) {
				return paramJSON;
			}

			// paramsJson and templateArray are empty here because every pass resets them, so they
			// can be reused for the wrapper under key "0" and the enclosing tag list.
			paramsJson.put("0", templateJson);			
			templateArray.put("ads.mail.license_usage.enclosing_tag");
			message = HtmlUtil.constructTemplate(null, paramTemplateId);
			message = HtmlUtil.constructDynamicTemplate(paramsJson, paramTemplateId, templateArray, message);
			paramJSON.put("PARAM_TABLE", message);
			paramJSON.put("TEMPLATE_ID", templateId);
	
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}

		return paramJSON;
	}

	/**
	 * Decides one component's alert state and updates the alarm rows as a side effect. Returns an
	 * empty object when a matching LIMIT_COUNT is -1, or when no new alarm fired and SCHEDULE_DATE
	 * is still in the future.
	 */
	public static JSONObject getMailStatus(int usedCount, int purchasedCount, JSONObject params) {
		Boolean status = true;
		Long templateId = 0L;
		String propStat = LIC_STATUS;
		JSONObject statJSON = new JSONObject();
		try {			
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			int unusedCount = purchasedCount - usedCount;
			Float maxThreshold = -1.0F;
			// This message stays when usage crosses no threshold and licenses remain.
			String message = MessageFormat.format(rb.getString("ads.mail.license_usage.unused_components"), rb.getString("ads.help.document.quick_enrollment_link"));
			Criteria c = new Criteria(Column.getColumn("ADSLicUsageAlarmConfig", "COMPONENT_ID"), params.getLong("COMPONENT_ID"), QueryConstants.EQUAL);
			// If any non-primary (user-set count) rows exist in the table, only this component's
			// non-primary rows are used; otherwise all its rows are used, and the -10 marker below
			// switches to percent mode.
			Criteria cri = new Criteria(Column.getColumn("ADSLicUsageAlarmConfig", "IS_PRIMARY"), false, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("ADSLicUsageAlarmConfig", cri);
			
			if (!dObj.isEmpty()) {
				c = c.and(cri);
			}
			
			DataObject dO = CommonUtil.getPersistence().get("ADSLicUsageAlarmConfig",c);
			Row setRow = new Row();
			
			if (!dO.isEmpty()) {
				
				Iterator iter = dO.getRows("ADSLicUsageAlarmConfig");
				
				while(iter.hasNext()) {
					
					Row row = (Row)iter.next();
					int limitCount = !dObj.isEmpty() ? ((Integer) row.get("LIMIT_COUNT")) : -10;
					
					if (limitCount == -1) {
						return statJSON;
					}
					
					// Count mode: purchased 100 and LIMIT_COUNT 10 give threshold and checkVal 90,
					// so used 92 triggers. Percent mode: LIMIT_PERCENT 0.2 gives threshold 0.8 and
					// checkVal 80. The two modes put threshold on different scales.
					Float threshold = (limitCount != -10) ? (purchasedCount - (float)limitCount) : 1 - ((BigDecimal)row.get("LIMIT_PERCENT")).floatValue();
					Float checkVal = (limitCount != -10) ? purchasedCount - (float)limitCount : threshold*purchasedCount;
					
					if (usedCount >= checkVal) {
						
						message = rb.getString("ads.mail.license_usage.approaching_limit");
						propStat = LIC_APPROACHING_LIMIT;
						
						// Among the crossed rows, the one with the largest threshold wins; ties
						// keep the earlier row because the comparison is strict.
						if (threshold > maxThreshold) {
							maxThreshold = threshold;
							status = (Boolean)row.get("IS_SET");
							templateId = (Long)row.get("TEMPLATE_ID");
							setRow = row;
						}
					}
				}
				
				// status stays true when nothing crossed or the winning row was already set; with
				// SCHEDULE_DATE after today no new mail is due. A missing date counts as today,
				// which gives 0 and does not return.
				if (status && (compareDate(null) > 0)) {
					
					return statJSON;
				}
				
				// A newly crossed row clears IS_SET on every alarm row (the update has no
				// criteria) before the winner is marked below.
				if (!status) {
					UpdateQuery s = new UpdateQueryImpl("ADSLicUsageAlarmConfig");
					s.setUpdateColumn("IS_SET", false);
					CommonUtil.getPersistence().update(s);
				}
				
				statJSON.put("TEMPLATE_ID",templateId);
				
				if (setRow.toString().length() != 0) {
					setRow.set("IS_SET", true);
					dO.updateRow(setRow);
					CommonUtil.getPersistence().update(dO);
				}
				
				// maxThreshold is still -1 when nothing crossed, and setAttemptStatus then does
				// nothing.
				setAttemptStatus(maxThreshold, status, params);
			}
			
			//No unused licenses left: the limit is reached
			if (unusedCount <= 0) {
				
				// Exhaustion overrides any approaching-limit message and template, but not the
				// early returns above.
				message = rb.getString("ads.mail.license_usage.limit_reached");
				propStat = LIC_LIMIT_REACHED;
				templateId = HtmlUtil.getTemplateId(LIC_LIMIT_REACHED);
				statJSON.put("TEMPLATE_ID",templateId);
			}
			
			// The component-id key repeats the template id so formatLicenseParamTable can fall
			// back to it.
			statJSON.put("THRESHOLD", maxThreshold);
			statJSON.put("MESSAGE", message);	
			statJSON.put("PROP_STATUS",propStat);		
			statJSON.put(String.valueOf(params.getLong("COMPONENT_ID")),templateId);
			
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return statJSON;
	}

	/**
	 * Runs only when a threshold was crossed. A fresh alarm (status false) resets ATTEMPTS_LEFT to
	 * ATTEMPTS from ADSLicUsageParams and clears the schedule; a repeat decrements the value, so
	 * with ATTEMPTS 3 it goes 3, 2, 1, 0 and then stays 0.
	 */
	public static void setAttemptStatus(Float threshold, Boolean status, JSONObject params) {
		
		try {		
			if (threshold != -1.0f) {
				
				JSONObject mailerDetails = getLicenseUsageRow();
				Criteria c = new Criteria(Column.getColumn("ADSLicUsageComponents", "COMPONENT_NAME"), params.get("COMPONENT_NAME"),QueryConstants.EQUAL);
				DataObject dO = CommonUtil.getPersistence().get("ADSLicUsageComponents", c);
				Row r = dO.getRow("ADSLicUsageComponents");	
				
				// The decrement is based on ATTEMPTS_LEFT from the passed params when present,
				// while the zero check below reads the stored row.
				int attempts = params.has("ATTEMPTS_LEFT") ? params.getInt("ATTEMPTS_LEFT") : mailerDetails.getInt("ATTEMPTS");
				
				if (!status) {
					r.set("ATTEMPTS_LEFT", mailerDetails.getInt("ATTEMPTS"));
					CommonUtil.getPersistence().get("ADSLicUsageparams", (Criteria)null);		
					resetScheduleDate();
				}
				else {
					if ((int)r.get("ATTEMPTS_LEFT") != 0) {
						r.set("ATTEMPTS_LEFT", attempts-1);
					}
				}
				
				dO.updateRow(r);
				CommonUtil.getPersistence().update(dO);
			}
		}
		catch(Exception e) {
			out.log(Level.INFO, " ", e);
		}
	}

	/**
	 * Clears SCHEDULE_DATE on every ADSLicUsageParams row; afterwards compareDate(null) falls back
	 * to today.
	 */
	private static void resetScheduleDate() {
		
		try {		
			UpdateQuery s = new UpdateQueryImpl("ADSLicUsageParams");
			s.setUpdateColumn("SCHEDULE_DATE", null);
			CommonUtil.getPersistence().update(s);		 
		}
		catch(Exception e) {
			out.log(Level.INFO, "Error during date reset ", e);
		}
	}

	/**
	 * Returns the first matching ADSLicUsageComponents row as JSON; with no match,
	 * getJSONObject(0) throws on the empty array and the empty object is returned.
	 */
	public static JSONObject getComponentParams(String component) {
		JSONObject params = new JSONObject();
		try {
			Criteria c = new Criteria(Column.getColumn("ADSLicUsageComponents", "COMPONENT_NAME"), component,QueryConstants.EQUAL);
			DataObject comp = CommonUtil.getPersistence().get("ADSLicUsageComponents", c);
			params = JSONUtil.getTableDataAsJSON(comp, "ADSLicUsageComponents").getJSONObject(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return params;
	}

	/**
	 * Maps each component name (or only the given one) to the LIMIT_COUNT values of its
	 * non-primary alarm rows. Returns null when the join finds nothing or on error; components
	 * without non-primary rows are left out.
	 */
	public static JSONObject getUsageCount(String component) {
		
		JSONObject params = null;
		
		try {
			
			Table baseTable = new Table("ADSLicUsageComponents");
			Table srcTable = new Table("ADSLicUsageAlarmConfig");
			SelectQuery query = new SelectQueryImpl(baseTable);
			Column baseCols = Column.getColumn("ADSLicUsageComponents", "*");
			Column srcCols = Column.getColumn("ADSLicUsageAlarmConfig", "*");
			ArrayList colList = new ArrayList();
			colList.add(baseCols);
			colList.add(srcCols);
			query.addSelectColumns(colList);	
			query.addJoin(new Join(baseTable, srcTable, new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, 2));
			
			DataObject dO = CommonUtil.getPersistence().get(query);

			if (!dO.isEmpty()) {
				
				params = new JSONObject();
				Iterator iter = dO.getRows("ADSLicUsageComponents");
				
				while(iter.hasNext()) {
					
					Row rw = (Row)iter.next();
					JSONArray jArr = new JSONArray();
					String compName = (component != null) ? component : (String)rw.get("COMPONENT_NAME");
					Criteria c = new Criteria(Column.getColumn("ADSLicUsageAlarmConfig", "IS_PRIMARY"), false, QueryConstants.EQUAL);
					// The same query object is reused with its criteria replaced each pass; when a
					// component is given, every pass queries it and the loop stops after its first
					// non-empty result.
					query.setCriteria(c.and(new Criteria(Column.getColumn("ADSLicUsageComponents", "COMPONENT_NAME"), compName,QueryConstants.EQUAL)));					
					DataObject countObj = CommonUtil.getPersistence().get(query);
					
					if (!countObj.isEmpty()) {
						
						Iterator it = countObj.getRows("ADSLicUsageAlarmConfig");
						
						while(it.hasNext()) {
							
							Row r = (Row)it.next();
							jArr.put((Object)r.get("LIMIT_COUNT"));
						}
						
						params.put(compName, jArr);
						
						if (component != null) {
							break;
						}
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return params;
	}

	/**
	 * Returns the first ADSLicUsageParams row, which supplies INTERVAL, ATTEMPTS and SCHEDULE_DATE
	 * to the other methods; an empty object on error.
	 */
	public static JSONObject getLicenseUsageRow() {
		JSONObject jsonSchedule = new JSONObject();
		
		try {
			String tableName = "ADSLicUsageParams";
			DataObject dObj = CommonUtil.getPersistence().get(tableName, (Criteria)null);
			jsonSchedule = JSONUtil.getTableFirstRowAsJSON(dObj, tableName);
		}
		catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return jsonSchedule;
	}
	
	/**
	 * Sets the first row's SCHEDULE_DATE to today plus INTERVAL days in yyyy-MM-dd; INTERVAL 7
	 * gives the date seven days after today.
	 */
	public static void updateSchedule() {
		
		try {
			DataObject dO = CommonUtil.getPersistence().get("ADSLicUsageParams", (Criteria)null);
			Row r = dO.getRow("ADSLicUsageParams");
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			Date date = new Date();
			JSONObject jsonSchedule = getLicenseUsageRow();
			Long skipDateFrequency = jsonSchedule.getLong("INTERVAL");
			Long setDate = date.getTime() + TimeUnit.MILLISECONDS.convert(skipDateFrequency, TimeUnit.DAYS);
			r.set("SCHEDULE_DATE",dateFormat.format(new Date(setDate)));
			dO.updateRow(r);
			CommonUtil.getPersistence().update(dO);			
		}
		catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
	}	
	
	/**
	 * Returns whole days from today to the schedule date; format and parse truncate both to
	 * midnight, so a date two days ahead gives 172800000 ms and then 2. Past dates are negative,
	 * and a parse failure returns 0.
	 */
	public static Long compareDate(String dateString) {
		
		Long difference = 0L;
		
		try {
			
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			Date currentDate = new Date();
			
			if (dateString == null) {
				dateString = getLicenseUsageRow().optString("SCHEDULE_DATE", dateFormat.format(currentDate));
			}
			
			Date scheduleDate = dateFormat.parse(dateString);			
			String currentDateString = dateFormat.format(currentDate);			
			difference = scheduleDate.getTime() - dateFormat.parse(currentDateString).getTime();		
			return TimeUnit.DAYS.convert(difference,TimeUnit.MILLISECONDS);
		}
		catch(Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return difference;
	}

	/**
	 * Returns an empty object unless LICENSE_UTIL_IMPL names a class; that class must be an
	 * ADSLicenseUtil subtype with a no-argument constructor, or the exception is logged.
	 */
	public static JSONObject getLicenseParamMessage() {
		
		JSONObject paramMessage = new JSONObject();

		try {
			
			JSONArray paramArray = null;
			
			if (CommonUtil.getProductParamValue("LICENSE_UTIL_IMPL") != null) {
					
				String className = CommonUtil.getProductParamValue("LICENSE_UTIL_IMPL");
				Class<?> cc = Class.forName(className);
				ADSLicenseUtil util = (ADSLicenseUtil) cc.newInstance();
				
				/*
				 * Components present in the license, each mapped to true,
				 * e.g. {addon : true, Exchange Mailbox : true}
				 */
				JSONObject components = getMailerComponents();				
				paramArray = util.getLicenseParamDetails(components);
				paramMessage = formatLicenseParamTable(paramArray);
			}
		}
		catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}	
		return paramMessage;
	}

	/**
	 * Keeps components whose purchased count is not "0". A null count makes equals throw, and the
	 * catch returns the components gathered so far.
	 */
	public static JSONObject getMailerComponents() {
		
		JSONObject components = new JSONObject();
		
		try {
			
			DataObject compObj = CommonUtil.getPersistence().get("ADSLicUsageComponents", (Criteria)null);
			components = new JSONObject();
			
			if (!compObj.isEmpty()) {
				
				Iterator iter = compObj.getRows("ADSLicUsageComponents");
				
				while(iter.hasNext()) {
					
					Row row = (Row)iter.next();
					String checkComp = (String)row.get("COMPONENT_NAME");
					String checkProp = (String)row.get("PROPERTY_NAME");
					Boolean status = !getLicPurchasedCount(checkComp, checkProp).equals("0");
					
					if (status) {
						components.put(checkComp, status);
					}
				}
			}
		}		
		catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}		
		return components;
	}

	/**
	 * status is overwritten on each row, so the result reflects only the last row the iterator
	 * returns; a null or zero ATTEMPTS_LEFT there gives false.
	 */
	public static Boolean getAttemptStatus() {
		
		Boolean status = false;
		
		try {						
		
			DataObject dO = CommonUtil.getPersistence().get("ADSLicUsageComponents", (Criteria)null);
			
			if (!dO.isEmpty()) {
				
				Iterator iter = dO.getRows("ADSLicUsageComponents");
				
				while(iter.hasNext()) {
					
					Row row = (Row)iter.next();
					status = ((Integer)row.get("ATTEMPTS_LEFT") != null) && ((int)row.get("ATTEMPTS_LEFT") != 0);
				}
			}
		}	
		catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return status;
	}

	/**
	 * Input maps a component name to an array of alert counts. Each count becomes a non-primary
	 * alarm row whose template is taken from the primary rows the query returns.
	 */
	public static void setUsageCount(JSONObject component) {
		
		try {
			
			DataObject obj = CommonUtil.getPersistence().constructDataObject();
			Iterator<String> it = component.keys();
			
			while (it.hasNext()) {
				
				String compName = it.next();
				JSONArray compArr = component.getJSONArray(compName);				
				Table baseTable = new Table("ADSLicUsageComponents");
				Table srcTable = new Table("ADSLicUsageAlarmConfig");
				SelectQuery query = new SelectQueryImpl(baseTable);
				Column baseCols = Column.getColumn("ADSLicUsageComponents", "*");
				Column srcCols = Column.getColumn("ADSLicUsageAlarmConfig", "*");
				ArrayList colList = new ArrayList();
				colList.add(baseCols);
				colList.add(srcCols);
				query.addSelectColumns(colList);
    			Criteria c = new Criteria(Column.getColumn("ADSLicUsageComponents", "COMPONENT_NAME"), compName, QueryConstants.EQUAL);
    			query.setCriteria(c);
				query.addJoin(new Join(baseTable, srcTable, new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, 2));
    			query.setCriteria(new Criteria(Column.getColumn("ADSLicUsageAlarmConfig", "IS_PRIMARY"), true, QueryConstants.EQUAL));			
    			DataObject dO = CommonUtil.getPersistence().get(query);    			
    			// compJson is keyed by LIMIT_PERCENT values, which are parsed back into floats
    			// below.
    			JSONObject compJson = JSONUtil.getTableDataAsJSON(dO, "ADSLicUsageAlarmConfig", "LIMIT_PERCENT");
    			    			
    			JSONObject compParams = getComponentParams(compName);
				int licenseCount = Integer.parseInt(getLicPurchasedCount(compParams.optString("COMPONENT_NAME", null), compParams.optString("PROPERTY_NAME", null)));
				
				for (int i = 0; i < compArr.length(); i++) {
				
					float minThreshold = 1.0f;
					Long templateId = 0L;
					int inputCount = (Integer)compArr.getInt(i);
					Iterator<String> iter = compJson.keys();
				
					while(iter.hasNext()) {
					
						String key = iter.next();
						float threshold = Float.parseFloat(key);
						float percent = (float)inputCount/licenseCount;
						
						// Picks the smallest percent key at or above count/license. With license
						// 100 and count 70, keys 0.5, 0.75 and 0.9 leave 0.75. With no qualifying
						// key, or license 0 (division gives Infinity or NaN), templateId stays 0.
						if (percent <= threshold && threshold <= minThreshold) {
					
							minThreshold = threshold;
							templateId = compJson.getJSONObject(key).getLong("TEMPLATE_ID");
						}
					}				
					Row r = new Row("ADSLicUsageAlarmConfig");
					r.set("COMPONENT_ID" , compParams.getLong("COMPONENT_ID"));
					r.set("LIMIT_COUNT",inputCount);
					r.set("TEMPLATE_ID",templateId);
					r.set("IS_SET",false);
					obj.addRow(r);				
				}	
				
				// Every existing non-primary row is deleted before the new rows are added, so
				// earlier custom counts are replaced.
				Criteria cr = new Criteria(Column.getColumn("ADSLicUsageAlarmConfig", "IS_PRIMARY"), false, QueryConstants.EQUAL);
				CommonUtil.getPersistence().delete(cr);
				CommonUtil.getPersistence().add(obj);				
			}
			
			// Clearing IS_SET on primary rows lets percent alarms fire again against the new
			// counts.
			UpdateQuery s = new UpdateQueryImpl("ADSLicUsageAlarmConfig");
			Criteria cri = new Criteria(new Column("ADSLicUsageAlarmConfig", "IS_PRIMARY"), true, QueryConstants.EQUAL);
			s.setCriteria(cri);
			s.setUpdateColumn("IS_SET", false);
			CommonUtil.getPersistence().update(s);
		}
		catch(Exception e) {
			out.log(Level.INFO, "Error while setting License Usage count ", e);
		}		
	}

	/**
	 * Same lookup as getComponentParams but by id; returns an empty object on failure.
	 */
	public static JSONObject getComponentParamsFromId(Long compId) {
		JSONObject params = new JSONObject();
		try {
			Criteria c = new Criteria(Column.getColumn("ADSLicUsageComponents", "COMPONENT_ID"), compId,QueryConstants.EQUAL);
			DataObject comp = CommonUtil.getPersistence().get("ADSLicUsageComponents", c);
			params = JSONUtil.getTableDataAsJSON(comp, "ADSLicUsageComponents").getJSONObject(0);
		} catch (Exception e) {
			out.log(Level.INFO, "Error while getting component name ", e);
		}
		return params;
	}
	
	/**
	 * Both branches read the count through ADSLicenseUtil.getDetailsFromLicense. When
	 * LICENSE_COUNT_IMPL is set, the named class is also loaded and instantiated, so a bad name
	 * throws and null is returned.
	 */
	public static String getLicPurchasedCount(String component, String property) {
		
		String count = null;
		
		try {
			String className = CommonUtil.getProductParamValue("LICENSE_COUNT_IMPL");
			
			if (className != null) {
				Class<?> cc = Class.forName(className);
				ADSLicenseUtil util = (ADSLicenseUtil) cc.newInstance();
				count = ADSLicenseUtil.getDetailsFromLicense(component, property);
			}
			else {
				count = ADSLicenseUtil.getDetailsFromLicense(component, property);
			}
			
		}
		catch(Exception e) {
			out.log(Level.INFO, "Error while fetching License Details", e);
		}
		return count;
	}
}
