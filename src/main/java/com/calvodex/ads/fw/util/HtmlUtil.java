/*
 * Produces localized HTML text by filling template files under the server.dir directory with
 * MessageFormat. constructTemplate takes a template file and an ordered list of placeholder
 * definitions from the database, preferring a custom template matched by criteria, and turns each
 * definition into the value for placeholder {index}. constructDynamicTemplate instead takes the
 * structure of the placeholder values from the caller and resolves every piece through the
 * resource bundle. Errors are logged and give null, or 0 for getTemplateId.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class HtmlUtil {

	private static Logger out = Logger.getLogger("ADSLogger");

	public HtmlUtil() {
	}

	public static String constructTemplate(JSONObject params, Long templateId) {
		return constructTemplate(params, templateId, null);
	}

	/**
	 * A custom template is used only when customTemplateCriteria is given and an
	 * ADSCustomHtmlTemplates row matches both it and templateId. Otherwise the default
	 * ADSHtmlTemplates row and its ADSHtmlTemplateConfig entries apply. Text comes from the bundle
	 * for the product locale, and any failure, such as no default row for templateId, returns
	 * null.
	 */
	public static String constructTemplate(JSONObject params, Long templateId, String customTemplateCriteria) {
		String template = null;
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getProductLocale());
			String keyVal = "";
			String paramVal = "";
			JSONObject indexJson = new JSONObject();
			String filePath = "";
			JSONObject templateKeys = new JSONObject();
			Long customTemplateId = null;
			if (customTemplateCriteria != null) {
				Criteria customCriteria = new Criteria(Column.getColumn("ADSCustomHtmlTemplates", "TEMPLATE_ID"),
						templateId, QueryConstants.EQUAL);
				customCriteria = customCriteria.and(new Criteria(Column.getColumn("ADSCustomHtmlTemplates", "CRITERIA"),
						customTemplateCriteria, QueryConstants.EQUAL, false));
				DataObject dObj = CommonUtil.getPersistence().get("ADSCustomHtmlTemplates", customCriteria);
				if (!dObj.isEmpty()) {
					Row row = dObj.getRow("ADSCustomHtmlTemplates");
					if (row != null) {
						filePath = (String) row.get("PATH");
						customTemplateId = (Long) row.get("CUSTOM_TEMPLATE_ID");
					}
				}
				if (customTemplateId != null) {
					Criteria cri = new Criteria(Column.getColumn("ADSCustomHtmlTemplateConfig", "CUSTOM_TEMPLATE_ID"),
							customTemplateId, QueryConstants.EQUAL);
					DataObject confObj = CommonUtil.getPersistence().get("ADSCustomHtmlTemplateConfig", cri);
					templateKeys = JSONUtil.getTableDataAsJSON(confObj, "ADSCustomHtmlTemplateConfig", "INDEX");
				}
			}
			if (customTemplateId == null) {
				Criteria c = new Criteria(Column.getColumn("ADSHtmlTemplates", "TEMPLATE_ID"), templateId,
						QueryConstants.EQUAL);
				DataObject dO = CommonUtil.getPersistence().get("ADSHtmlTemplates", c);
				Row r = dO.getRow("ADSHtmlTemplates");
				filePath = (String) r.get("PATH");
				Criteria cri = new Criteria(Column.getColumn("ADSHtmlTemplateConfig", "TEMPLATE_ID"), templateId,
						QueryConstants.EQUAL);
				DataObject confObj = CommonUtil.getPersistence().get("ADSHtmlTemplateConfig", cri);
				templateKeys = JSONUtil.getTableDataAsJSON(confObj, "ADSHtmlTemplateConfig", "INDEX");
			}
			// The stored PATH is relative to the server.dir system property.
			filePath = System.getProperty("server.dir") + File.separator + filePath;
			int index = 0;
			ArrayList<Object> mailerList = new ArrayList<Object>();
			while (index < JSONUtil.getJSONLength(templateKeys)) {
				// Config rows are keyed by their INDEX value, and entry n fills placeholder {n} in
				// the template file.
				if (templateKeys.has(Integer.toString(index))) {
					indexJson = templateKeys.getJSONObject(Integer.toString(index));
					String appendObj;
					// An entry with both names formats the localized KEY_NAME pattern with the
					// listed parameters. For PARAM_NAME "USER, DOMAIN" the split gives USER and
					// DOMAIN; each one present in params becomes the next argument, and absent
					// ones are skipped, which shifts later arguments down.
					if (indexJson.has("KEY_NAME") && indexJson.has("PARAM_NAME")) {
						ArrayList<Object> keyParams = new ArrayList<Object>();
						List<String> paramList = new ArrayList<String>();
						keyVal = (String) indexJson.get("KEY_NAME");
						paramVal = (String) indexJson.get("PARAM_NAME");
						paramList = Arrays.asList(paramVal.split("\\s*,\\s*"));
						for (String temp : paramList) {
							if (params.has(temp)) {
								keyParams.add(params.get(temp));
							}
						}
						appendObj = MessageFormat.format(rb.getString(keyVal), keyParams.toArray());
					} else if (indexJson.has("KEY_NAME")) {
						keyVal = (String) indexJson.get("KEY_NAME");
						appendObj = rb.getString(keyVal);
					} else {
						paramVal = (String) indexJson.get("PARAM_NAME");
						appendObj = (String) params.get(paramVal);
					}
					mailerList.add(appendObj);
					index++;
				}
			}
			// MessageFormat treats single quotes and braces in the file as syntax, so the file
			// must be written as a MessageFormat pattern.
			String modTemplate = FileUtil.getFileContent(filePath, "");
			template = MessageFormat.format(modTemplate, mailerList.toArray());
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return template;
	}

	/**
	 * Fills a template whose placeholder values are built from resource keys given in params.
	 * params maps "0".."n-1" to groups, each group maps "0".."m-1" to arrays of single-key objects
	 * {patternKey: "argKey1,argKey2"}. Each argument key and pattern key is resolved through the
	 * default bundle, and the formatted strings are joined into the value for placeholder {index}.
	 * When modTemplate is given, it is used instead of the stored file.
	 */
	public static String constructDynamicTemplate(JSONObject params, Long templateId, JSONArray enclosingTags,
			String modTemplate) {
		String template = null;
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			String paramVal = "";
			JSONObject indexJson = new JSONObject();
			if (templateId != null) {
				Criteria c = new Criteria(Column.getColumn("ADSHtmlTemplates", "TEMPLATE_ID"), templateId,
						QueryConstants.EQUAL);
				DataObject dO = CommonUtil.getPersistence().get("ADSHtmlTemplates", c);
				Row r = dO.getRow("ADSHtmlTemplates");
				String filePath = (String) r.get("PATH");
				filePath = System.getProperty("server.dir") + File.separator + filePath;
				// The ADSHtmlTemplates row is still read when modTemplate is given, so templateId
				// must exist either way.
				template = (modTemplate != null) ? modTemplate : FileUtil.getFileContent(filePath, "");
			} else {
				template = modTemplate;
			}
			Object[] appendObj = {};
			ArrayList<Object> appendList = new ArrayList<Object>();
			for (int index = 0; index < JSONUtil.getJSONLength(params); index++) {
				indexJson = params.getJSONObject(Integer.toString(index));
				String message = "";
				for (int i = 0; i < JSONUtil.getJSONLength(indexJson); i++) {
					JSONArray json = indexJson.getJSONArray(Integer.toString(i));
					for (int j = 0; j < json.length(); j++) {
						JSONObject paramJSON = json.getJSONObject(j);
						// Only the first key of each object is used.
						String key = paramJSON.keys().next();
						ArrayList<Object> keyParams = new ArrayList<Object>();
						List<String> paramList = new ArrayList<String>();
						paramVal = (String) paramJSON.get(key);
						paramList = Arrays.asList(paramVal.split("\\s*,\\s*"));
						for (String temp : paramList) {
							keyParams.add(rb.getString(temp));
						}
						message += MessageFormat.format(rb.getString(key), keyParams.toArray());
					}
					// The wrap runs after each inner group i on the whole message built so far.
					// With two groups and tags A and B, the first group's text ends up inside A,
					// and that together with the second group's text then goes inside B. Empty or
					// missing tags leave the message unwrapped.
					message = (enclosingTags != null && enclosingTags.optString(i, null) != null
							&& !enclosingTags.optString(i).equals("")) ? MessageFormat
									.format(rb.getString(enclosingTags.optString(i, null)), message)
									: message;
				}
				appendList.add(message);
			}
			template = MessageFormat.format(template, appendList.toArray());
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return template;
	}

	/**
	 * Returns 0 when no ADSHtmlTemplates row has this NAME or the lookup fails.
	 */
	public static Long getTemplateId(String name) {
		Long id = 0L;
		try {
			Criteria c = new Criteria(Column.getColumn("ADSHtmlTemplates", "NAME"), name, QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("ADSHtmlTemplates", c);
			Row r = dO.getRow("ADSHtmlTemplates");
			id = (Long) r.get("TEMPLATE_ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}
}
