/*
 * Holds static checks that each look at one template component's value and throw ValidationError
 * with a message when the value breaks a rule, returning normally otherwise. Most of them read
 * localized messages from the resource bundle of the ADSComponentValidator passed in. Some take
 * the message key, or the message itself, from ComponentValidation.errorMessage, and a limit from
 * its validationParameter. Values come either as plain strings (external email, alias, message
 * size, display name) or as JSON holding sub-fields such as NAME and DOMAIN or quota fields.
 * DisabledMandatoryComponentWithoutValue instead takes an ADSTemplateValidator and scans every
 * component of the template. Every check stops at the first broken rule, so one call reports at
 * most one error.
 */
package com.calvodex.wsmfw.apf.templates.validation;

import com.calvodex.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.templates.TemplateUIComponent;
import com.calvodex.ads.fw.common.templates.validation.ADSComponentValidator;
import com.calvodex.ads.fw.common.templates.validation.ADSTemplateComponentValidations;
import com.calvodex.ads.fw.common.templates.validation.ADSTemplateValidator;
import com.calvodex.ads.fw.common.templates.validation.ComponentValidation;
import com.calvodex.ads.fw.common.templates.validation.ValidationError;
import com.calvodex.wsmfw.apf.templates.namingformat.UIComponentNamingFormatInterface;

import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class APFTemplateComponentValidations {

    public static void ExternalEmailIdValidation(ComponentValidation componentValidation, TemplateComponent component, ADSComponentValidator componentValidator) throws Exception{
        ResourceBundle rb=componentValidator.getRb();
        Pattern regexVal=Pattern.compile("^[A-Z0-9._'%=+!`#~$*?^{}|-]+@[A-Z0-9.-]+\\.[A-Z]{1,}$",Pattern.CASE_INSENSITIVE);

        if(component.getValue()!=null) {
            String strValue = String.valueOf(component.getValue());
            if(strValue.trim().length()>0) {
                if(!strValue.startsWith("SMTP:")){
                    throw new ValidationError(rb.getString("ads.validation.external_email_start_with_smtp"));
                }
                strValue=strValue.substring(5);
                if(!regexVal.matcher(strValue).matches()){
                    throw new ValidationError(rb.getString("ads.validation.external_email_not_valid"),strValue);
                }
            }
        }
    }

    /**
     * Builds 'remoteRoutingAddress@Domain' from the JSON value and checks it only when
     * remoteRoutingAddress is present; otherwise email stays empty and the method returns without
     * error.
     */
    public static void RemoteRoutingAddressValidation(ComponentValidation componentValidation, TemplateComponent component, ADSComponentValidator componentValidator) throws Exception {
        ResourceBundle rb = componentValidator.getRb();
        String email = "";
        if (component.getValue() != null) {
            String remoteRoutingAddress = (String) ((JSONObject) component.getValue()).get("remoteRoutingAddress");
            String domain = (String) ((JSONObject) component.getValue()).get("Domain");
            if (remoteRoutingAddress != null) {
                email = remoteRoutingAddress + "@" + domain;
            }
            if (!email.trim().isEmpty()) {
                // The local part is one or more runs of allowed characters (letters, digits, the
                // listed symbols and Unicode ranges) joined by single dots, since each lookahead
                // forbids a second dot. An optional '@' and one label may follow, then any number
                // of dot-prefixed labels.
                Pattern regexVal = Pattern.compile("^[A-Z0-9_\\u00BF-\\u1FFF\\u2C00-\\uD7FF'%=+!`#~$/*?^{}&|-]+([.](?![.])[A-Z0-9_\\u00BF-\\u1FFF\\u2C00-\\uD7FF'%=+!`#~$/*?^{}&|-]+)*(@[A-Z0-9-]+)?([.](?![.])[A-Z0-9-]*)*$", Pattern.CASE_INSENSITIVE);
                if (!regexVal.matcher(email).matches() || (email.split("%").length % 2 == 1 && email.indexOf('%') > -1)) {
                    throw new ValidationError(rb.getString("ads.validation.invalid_email"));
                }
            }
        }
    }

    /**
     * An empty string counts as no alias and returns at once. A value made only of whitespace is
     * rejected as empty. Anything else must match the alias pattern and must not start or end with
     * a dot.
     */
    public static void EmailAliasValidation (ComponentValidation componentValidation, TemplateComponent component, ADSComponentValidator componentValidator) throws Exception {
        ResourceBundle rb = componentValidator.getRb();
        if("".equalsIgnoreCase((String) component.getValue())) {
            return;
        }
        
        if (component.getValue() != null && StringUtils.isBlank(String.valueOf(component.getValue()))) {
            throw new ValidationError(rb.getString("ads.validation.email_alias_empty"));
        }
        
        String strValue = String.valueOf(component.getValue());
        // Inside the character classes, '\\--/' and '+-/' are ranges ('-' to '/' and '+' to '/'),
        // so '.' belongs to those classes too. The dot-separated groups therefore do not keep a
        // dot off the ends, which the check below handles.
        Pattern regexVal = Pattern.compile("^[A-Z0-9\\u00A1-\\u00FF!#$%&'*+\\--/=?^_`{|}~]+([\\.](?![\\.])[A-Z0-9_\\u00A1-\\u00FF!#$%&'*+-/=?^_`{|}~]+)*$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = regexVal.matcher(strValue);
        
        if(!matcher.matches()) {
        	throw new ValidationError(rb.getString("ads.validation.email_validation"));   
        }
        
        // The value has matched a pattern that needs at least one character, so both indexes are
        // in range; '.abc' and 'abc.' both match the pattern but fail here.
        if(strValue.charAt(0) == '.' || strValue.charAt(strValue.length() - 1) == '.') {
        	throw new ValidationError(rb.getString("ads.validation.email_validation_1"));
        }
    }

    /**
     * Accepts a whole number from 1 to 2097151, and null or whitespace-only values are skipped.
     * Parsing does not trim, so ' 10' is reported as not a number. For example '0' gives the
     * positive-value message, '2097152' the too-large message, and 'abc' or '3000000000' (beyond
     * int range) the invalid-number message.
     */
    public static void MessageSizeValidation(ComponentValidation componentValidation, TemplateComponent component, ADSComponentValidator componentValidator) throws  Exception{
        ResourceBundle rb=componentValidator.getRb();
        if(component.getValue()!=null) {
            String strValue = String.valueOf(component.getValue());
            if(!strValue.trim().isEmpty()) {
                try {
                    int receivedMessageSize = Integer.parseInt(strValue);
                    if(receivedMessageSize <= 0) {
                        throw new ValidationError(rb.getString("ads.validation.enter_positive_value_message_size"));
                    } else if(receivedMessageSize > 2097151) {
                        throw new ValidationError(rb.getString("ads.validation.message_size_greater"));
                    }
                } catch (NumberFormatException e) {
                    throw new ValidationError(rb.getString("ads.validation.message_size"));
                }
            }
        }
    }

    public static void SimpleDisplayNameValidation(ComponentValidation componentValidation, TemplateComponent component, ADSComponentValidator componentValidator) throws Exception{
        ResourceBundle rb=componentValidator.getRb();
        // The pattern is a character class that finds any one of the listed characters.
        Pattern regexVal=Pattern.compile("[!@#$%^&*_=\\[\\]\\\\{}|;<>]");
        // String.valueOf turns a null value into the text 'null', which holds none of the listed
        // characters, so a missing value passes.
        Matcher matcher = regexVal.matcher(String.valueOf(component.getValue()));
        if(matcher.find()) {
            throw new ValidationError(rb.getString("ads.validation.simple_display_name_validation"));   
        }
    }
    
    /**
     * Rejects a logon name whose NAME is filled but whose DOMAIN is blank, and uses errorMessage
     * as the message text itself rather than as a bundle key. Both keys must exist in the JSON,
     * because JSONObject.getString throws when a key is absent.
     */
    public static void LogonNameValidation(ComponentValidation componentValidation, TemplateComponent component, ADSComponentValidator componentValidator) throws ValidationError {
        // The value is parsed only when present; a null value is skipped by the condition below.
        JSONObject componentValue = component.getValue() == null ? null : new JSONObject(component.getValue().toString());
        if (component.getValue() != null && !StringUtils.isBlank(componentValue.getString("NAME")) && StringUtils.isBlank(componentValue.getString("DOMAIN"))) {
            throw new ValidationError(componentValidation.errorMessage);
        }
    }



    /**
     * Duration is checked only when EnabledBox is the string 'true', and then it must be present
     * and made only of digits. optString gives '' for a missing key, so absence gets the empty
     * message. '12a' or '-5' get the number message, since StringUtils.isNumeric accepts only
     * digits. Each message is the localized component label, a space, then the rule text.
     */
    public static void LitigationHoldValidation(ComponentValidation componentValidation, TemplateComponent component, ADSComponentValidator componentValidator) throws Exception {
        ResourceBundle rb = componentValidator.getRb();
        JSONObject value = (JSONObject)component.getValue();
        String enabledBox = value.optString("EnabledBox");
        String duration = value.optString("Duration");


        if (enabledBox.equals("true")) {
            if (!StringUtils.isEmpty(duration) && !StringUtils.isNumeric(duration)) {
                throw new ValidationError(rb.getString(component.label) + " " + rb.getString("idmpod.validation.azure.litigation_hold_number"));
            }
            if (StringUtils.isEmpty(duration)) {
                throw new ValidationError(rb.getString(component.label) + " " + rb.getString("idmpod.validation.azure.litigation_hold_empty"));
            }
        }
    }
    /**
     * Each of the four quota fields may be empty, but a filled one must be all digits; '1.5' or
     * '-1' fail with the configured message formatted with the label. Next the warning quota may
     * not exceed the prohibit-send quota: IssueWarningQuota '500' with ProhibitSendQuota '400'
     * fails. Last, each of the first three quotas must not exceed 2147483647, the largest int
     * value. RetainDeletedItems is only digit-checked here.
     */
    public static void AzureStorageLimitValidation(ComponentValidation componentValidation, TemplateComponent component, ADSComponentValidator componentValidator) throws Exception {
        ResourceBundle rb = componentValidator.getRb();
        JSONObject value = (JSONObject)component.getValue();
        String issueWarning = value.optString("IssueWarningQuota");
        String prohibitSend = value.optString("ProhibitSendQuota");
        String prohibitSendReceive = value.optString("ProhibitSendReceiveQuota");
        String deletedItems = value.optString("RetainDeletedItems");

        if ((!StringUtils.isEmpty(issueWarning) && !StringUtils.isNumeric(issueWarning)) || (!StringUtils.isEmpty(prohibitSend) && !StringUtils.isNumeric(prohibitSend)) || (!StringUtils.isEmpty(prohibitSendReceive) && !StringUtils.isNumeric(prohibitSendReceive)) || (!StringUtils.isEmpty(deletedItems) && !StringUtils.isNumeric(deletedItems))) {
            throw new ValidationError(rb.getString(componentValidation.errorMessage), new Object[] { rb.getString(component.label) });
        }
        if (!StringUtils.isEmpty(issueWarning) && !StringUtils.isEmpty(prohibitSend) && StringUtils.isNumeric(issueWarning) && StringUtils.isNumeric(prohibitSend) && Long.parseLong(issueWarning) > Long.parseLong(prohibitSend)) {
            throw new ValidationError(rb.getString("idmpod.validation.azure.warning_and_send"));
        }

        Long storageLimitRange = Long.valueOf(2147483647L);
        if (StringUtils.isNumeric(issueWarning) && Long.parseLong(issueWarning) > storageLimitRange.longValue()) {
            throw new ValidationError(rb.getString("idmpod.validation.azure.storage_limit.warning_at_limit"));
        }
        if (StringUtils.isNumeric(prohibitSend) && Long.parseLong(prohibitSend) > storageLimitRange.longValue()) {
            throw new ValidationError(rb.getString("idmpod.validation.azure.storage_limit.prohibit_send_at_limit"));
        }
        if (StringUtils.isNumeric(prohibitSendReceive) && Long.parseLong(prohibitSendReceive) > storageLimitRange.longValue()) {
            throw new ValidationError(rb.getString("idmpod.validation.azure.storage_limit.prohibit_send_receive_at_limit"));
        }
    }

    /**
     * Rejects a RetainDeletedItems count above 30, so '30' passes and '31' fails. Empty or
     * non-digit values are not reported by this method.
     */
    public static void RetainDeletedItemsLimitValidation(ComponentValidation componentValidation, TemplateComponent component, ADSComponentValidator componentValidator) throws Exception {
        ResourceBundle rb = componentValidator.getRb();
        JSONObject value = (JSONObject)component.getValue();
        String deletedLimit = value.optString("RetainDeletedItems");

        if (!StringUtils.isEmpty(deletedLimit) && StringUtils.isNumeric(deletedLimit) && Integer.parseInt(deletedLimit) > 30) {
            throw new ValidationError(rb.getString(componentValidation.errorMessage));
        }
    }

    /**
     * Requires ProhibitSendQuota not to exceed ProhibitSendReceiveQuota when both are all digits.
     * For example '900' against '800' fails and equal values pass, while an empty or non-numeric
     * field skips the check.
     */
    public static void ProhibitSendReceiveValidation(ComponentValidation componentValidation, TemplateComponent component, ADSComponentValidator componentValidator) throws Exception {
        ResourceBundle rb = componentValidator.getRb();
        JSONObject value = (JSONObject)component.getValue();
        String send = value.optString("ProhibitSendQuota");
        String sendAndReceive = value.optString("ProhibitSendReceiveQuota");

        if (!StringUtils.isEmpty(send) && !StringUtils.isEmpty(sendAndReceive) && StringUtils.isNumeric(send) && StringUtils.isNumeric(sendAndReceive) && Long.parseLong(send) > Long.parseLong(sendAndReceive)) {
            throw new ValidationError(rb.getString(componentValidation.errorMessage));
        }
    }

    /**
     * Fails on the first component that is mandatory, silently active or read-only, and without a
     * value, and names its label in the message. A component is exempt when any of its UI
     * components implements UIComponentNamingFormatInterface; the inner loop stops at the first
     * such UI component.
     */
    public static void DisabledMandatoryComponentWithoutValue(ADSTemplateValidator templateValidator) throws Exception {
        ResourceBundle rb = templateValidator.getRb();
        ADSTemplateComponentContainer components = templateValidator.getTemplateComponentContainer();
        for (TemplateComponent component : components.values()) {
            if (component.isMandatoryComponent() && (component.isSilentlyActive() || component.isReadOnly()) && component.isEmptyValue()) {
                ArrayList<TemplateUIComponent> allUIComponents = component.getAllUIComponents();
                Boolean hasNamingFormatComp = Boolean.valueOf(false);
                for (TemplateUIComponent uiComponent : allUIComponents) {
                    if (uiComponent instanceof UIComponentNamingFormatInterface) {
                        hasNamingFormatComp = Boolean.valueOf(true);
                        break;
                    }
                }
                if (!hasNamingFormatComp.booleanValue())
                    throw new ValidationError(rb.getString("ads.template.validation.mandatory_field_cannot_empty"), new Object[] { rb.getString(component.label) });
            }
        }
    }

    /**
     * When the country value is a non-empty JSON object, the USAGE_LOCATION component found
     * through the shared helper must also have a value. If that component is not found, the check
     * passes, and a null or empty country is not checked.
     */
    public static void AzureCountryValidation(ComponentValidation componentValidation, TemplateComponent component, ADSComponentValidator componentValidator) throws Exception {
        ResourceBundle rb = componentValidator.getRb();
        JSONObject value = (JSONObject)component.getValue();
        if (value != null && !value.isEmpty()) {
            TemplateComponent usageLocationComponent = ADSTemplateComponentValidations.getDependentComponent(componentValidator, "USAGE_LOCATION");
            if (usageLocationComponent != null &&
            		usageLocationComponent.isEmptyValue()) {
                throw new ValidationError(rb.getString(componentValidation.errorMessage));
            }
        }
    }
    
    
    /**
     * Returns early unless the JSON value has a NAME key, then joins NAME and DOMAIN as
     * 'name@domain'. A missing DOMAIN becomes '', giving 'name@', which fails the pattern.
     */
    public static void ZOHOEmailIDValidation (ComponentValidation componentValidation, TemplateComponent component, ADSComponentValidator componentValidator) throws Exception
	{
		ResourceBundle rb = componentValidator.getRb();

		JSONObject componentValue = (JSONObject) component.getValue();

		if (componentValue == null || componentValue.has("NAME") == false)
		{
			return;
		}

		String namePart = componentValue.optString("NAME", "");
		String domainPart = componentValue.optString("DOMAIN", "");

		String value = namePart + "@" + domainPart;

		Pattern basicPattern = Pattern.compile("^[A-Za-z0-9_-][A-Za-z0-9_.-]*@(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,})$");
		Pattern zohoTestPattern = Pattern.compile("^[A-Za-z0-9_-](?!.*\\+.*\\+)[A-Za-z0-9+_.-]*@(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,})$");

		// this test domain additionally allows a single '+' in the name part
		boolean isZohoTestDomain = "mailtest.example".equalsIgnoreCase(domainPart);

		// A blank name skips the pattern checks, but the length limit below still applies to the
		// joined value.
		if (!StringUtils.isBlank(namePart))
		{
			if ((isZohoTestDomain && !zohoTestPattern.matcher(value).matches())
				|| (!isZohoTestDomain && !basicPattern.matcher(value).matches()))
			{
				throw new ValidationError(
					rb.getString(componentValidation.errorMessage),
					rb.getString(component.label),
					value
				);
			}
		}

		JSONObject validationParameters = componentValidation.validationParameter;
		if (validationParameters != null && validationParameters.has("MAX_LENGTH"))
		{
			int maxLength = Integer.valueOf((String) validationParameters.get("MAX_LENGTH"));

			if (value.trim().length() > maxLength)
			{
				throw new ValidationError(
					rb.getString("ads.validation.exceeds_maximum_length"),
					rb.getString(component.label),
					maxLength
				);
			}
		}
	}
}
