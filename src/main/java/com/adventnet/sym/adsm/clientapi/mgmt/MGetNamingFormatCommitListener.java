/*
 * Computes naming-format values for a user form sent from a mobile client and returns them as
 * JSON. The constructor reads the template category and name from the request. commitMobileRequest
 * then loads that template's layout into a form container and lets the category's management
 * handler fill in attributes and values. It maps each field id to its LDAP names and lays the
 * client's new user details over the handler's LDAP values. It drops naming-format fields whose
 * inputs differ between old and new details, applies the format to the rest and answers with
 * values keyed by LDAP name.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MGetNamingFormatCommitListener extends MobileCommitListener {

    Long templateCategoryId = null;
    String templateName ="";
    /**
     * Both request parameters must be present: a missing templateCategoryId makes parseLong throw,
     * and a missing templateName throws on toString.
     */
    public MGetNamingFormatCommitListener(HttpServletRequest request) throws Exception {
        super(request);
        templateCategoryId = Long.parseLong(request.getParameter("templateCategoryId"));
        templateName = request.getParameter("templateName").toString();
    }

    /**
     * The inputFormat parameter must be JSON with oldUserDetails, newUserDetails and
     * namingFormatFields. JSON errors are rethrown as Exception "00001113". Any other exception is
     * only printed, and the method returns responseJson as built so far, often just "{}".
     */
    public String commitMobileRequest(HttpServletRequest request) throws Exception {
        String formattedNameJSONString = "";
        JSONObject resultJson = new JSONObject();
        JSONObject responseJson = new JSONObject();
        try {
            String inputFormat = request.getParameter("inputFormat");
            JSONObject inputGiven = new JSONObject(inputFormat.toString());
            JSONObject oldUserDetailsJson = inputGiven.getJSONObject("oldUserDetails");
            JSONObject newUserDetailsJson = inputGiven.getJSONObject("newUserDetails");
            JSONArray namingFormatFieldsJson = inputGiven.getJSONArray("namingFormatFields");
            Long layoutId = FcLayoutViewHandler.getLayoutId(templateName, templateCategoryId);
            FcLayout defaultLayout = new FcLayout(layoutId, rb, domainName);
            JSONObject fcLayoutJsonObj = defaultLayout.serializeToJsonObject();
            FcLayout executeLayout = new FcLayout();
            executeLayout.init(fcLayoutJsonObj);
            FcFormDataContainer fromClientData = new FcFormDataContainer();
            fromClientData.init(executeLayout);
            IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
            // Both handler calls must come before the field loop and getLdapVsValues, which read
            // the attributes and values they put into the container.
            iMgmtHandler.updateFieldsAttributes(fromClientData);
            iMgmtHandler.updateFieldValuesToAttributes(fromClientData);
            String mailSuffix = "";
            Hashtable idVsName = new Hashtable();
            FcLayoutField fcField = null;
            Long fieldId = null;
			Enumeration<FcLayoutField> e = fromClientData.elements();
            while (e.hasMoreElements()) {
            	fcField = e.nextElement();
                fieldId = fcField.getFieldId();
				// To get user upn suffix
				if (fieldId.equals(2012L)) {
					JSONObject serializedJson = fcField.serializeToJsonObject();
					// Only a field with ComponentVals gives the suffix; without field 2012 the
					// suffix stays empty.
					if (serializedJson.has("ComponentVals")) {
						serializedJson.getJSONObject("ComponentVals");
						mailSuffix = serializedJson.getJSONObject("ComponentVals").getJSONObject("fcUpnSuffix")
								.getString("userTypedValue");
					}
				}
                // Maps each field id to its attributes' LDAP names. These lists decide which
                // inputs are compared later and where each formatted value is written.
                ArrayList lNames = new ArrayList();
                ArrayList<FcAttributes> fcAttributeList = fcField.getFcAttributeList();
                for(FcAttributes lName : fcAttributeList) {
					lNames.add(lName.getAttribLdapName());
				}
                idVsName.put(fieldId, lNames);
            }
            
            Properties prop = new Properties();
            prop.put("domainName", domainName);
            prop.put("domainDNSName", DomainHandler.getDomainDNSName(domainName));
            Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(fromClientData, prop);
            // New user details override the handler's values key by key. For
            // {"userPrincipalName":"a@b"}, both userPrincipalName and upn become "a@b".
            Iterator it = newUserDetailsJson.keys();
            while (it.hasNext()) {
                String key = (String)it.next();
                String value = newUserDetailsJson.get(key).toString();
                ldapVsValueProps.setProperty(key, value);
                if (key.equals("userPrincipalName")) {
                    ldapVsValueProps.setProperty("upn", value);
                }
            }
            ArrayList<Long> namingFormatFields = new ArrayList<Long>();
            // A non-empty client list takes precedence; an empty array falls back to the
            // naming-format fields of the form itself.
            if(namingFormatFieldsJson.length() != 0) {
                for(int i=0; i< namingFormatFieldsJson.length(); i++) {
                    String value = namingFormatFieldsJson.get(i).toString();
                    namingFormatFields.add(Long.parseLong(value));
                }
            }
            else {
				namingFormatFields = FcExecuteFormFlow.getNamingFormatFields(fromClientData);
			}
            
            ArrayList<Long> removeNamingFormatFields = new ArrayList<Long>();
            ArrayList<String> lNames;
            // With empty old details nothing is removed. Otherwise a field is dropped as soon as
            // one of its LDAP names has different string values in old and new details. For
            // example, old sn "Lee" and new sn "Li" drop the field whose attributes include sn.
            if(oldUserDetailsJson.length() != 0) {
                for(Long fId : namingFormatFields) {
					lNames = (ArrayList) idVsName.get(fId);
                    for(String lName : lNames) {
						if (oldUserDetailsJson.has(lName) && newUserDetailsJson.has(lName)
								&& !oldUserDetailsJson.get(lName).toString().equals(newUserDetailsJson.get(lName).toString())) {
							removeNamingFormatFields.add(fId);
							break;
						}
                    }
                }
            }
            for (Long fId: removeNamingFormatFields) {
                // The argument is a Long, so remove(Object) runs and deletes the first element
                // equal to that id, not an index.
                namingFormatFields.remove(fId);
            }
           
            // The result is a JSON object keyed by field id as text, mapped to the formatted
            // value.
            formattedNameJSONString = FcExecuteFormFlow.applyNamingFormat(ldapVsValueProps,namingFormatFields,fromClientData,(new FcFormDataContainer()));
            JSONObject formattedNameJSONObj = new JSONObject(formattedNameJSONString);
            it = formattedNameJSONObj.keys();
            while (it.hasNext()) {
				String fId = (String) it.next();
				String fValue = formattedNameJSONObj.get(fId).toString();
                // Keys come back as strings and must be turned into Long to match the keys in
                // idVsName.
                ArrayList<String> fNames = (ArrayList) idVsName.get(Long.valueOf(fId));
                // Every LDAP name of the field gets the same formatted value.
                for(String fName : fNames) {
                	resultJson.put(fName, fValue);
                }
            }
            resultJson.put("mailSuffix", mailSuffix);
            responseJson.put("userDetails", resultJson);
            // Lists the field ids that were actually formatted after the removals above.
            responseJson.put("updatedNamingFormatFields", new JSONArray(namingFormatFields));
        } 
        catch (JSONException e) {
            e.printStackTrace();
            throw new Exception ("00001113");
        } 
		catch (Exception e) {
        	 e.printStackTrace();
        }
        return responseJson.toString();
    }  
}
