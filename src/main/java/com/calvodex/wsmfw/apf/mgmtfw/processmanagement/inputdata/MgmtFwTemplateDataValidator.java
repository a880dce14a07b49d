/*
 * Validates a task request's input and returns a map that always holds IS_VALID and, depending on
 * the path, ERROR_MESSAGE or VALIDATED_DATA. When both input data and a template id are present,
 * the input JSON array is turned into a component container, then, for USER_UPDATE, checked for
 * licensing and for unchanged values, then run through rules, naming formats, macros, the
 * duplicate check and template validation, in that order. Without a template id the raw input is
 * passed through unchanged. Any exception on any path surfaces as a DataError that carries the
 * cause.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.jobs.JobsManager;
import com.calvodex.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.templates.TemplateMacroHandler;
import com.calvodex.ads.fw.common.templates.validation.ADSTemplateValidator;
import com.calvodex.ads.fw.common.templates.validation.TemplateValidationUtil;
import com.calvodex.ads.fw.common.templates.validation.ValidationResult;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwEntityObject;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.Management;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.interfaces.MgmtFwDataValidatorAndProcessor;
import com.calvodex.wsmfw.apf.mgmtfw.utils.MgmtFwUtil;
import com.calvodex.wsmfw.apf.mgmtfw.utils.TemplateDataFileHandler;
import com.calvodex.wsmfw.apf.templates.APFLayoutDataProvider;
import com.calvodex.wsmfw.apf.templates.APFTemplateExecutionHandler;
import com.calvodex.wsmfw.apf.templates.TemplateDuplicationHandler;
import com.calvodex.wsmfw.apf.templates.TemplateUtils;
import com.calvodex.wsmfw.apf.templates.namingformat.ApplyNamingFormatHandler;
import com.calvodex.wsmfw.apf.templates.rule.APFRuleInstance;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * D is the value type of the returned map, but Boolean, String and container values are all placed
 * in it through unchecked casts, so a caller must cast each entry by its key.
 */
public abstract class MgmtFwTemplateDataValidator<D> implements MgmtFwDataValidatorAndProcessor<D> {

    @Override
    public HashMap<String, D> validateInputData(Long taskId, MgmtFwTaskRequest taskRequest) {
        try {
            HashMap<String, D> validateObj = new HashMap<>();
            validateObj.put(MgmtFwEnums.MgmtFwConstants.IS_VALID.name(), (D) Boolean.TRUE);
            // The template path needs both values; input without a template id goes to the
            // pass-through branch at 232.
            if (!Objects.isNull(taskRequest.getInputData()) && !Objects.isNull(taskRequest.getTemplateId())) {
                JSONArray templateData = (JSONArray) taskRequest.getInputData();
                JSONArray multiDirectoryConfigData = taskRequest.getMultiDirectoryConfigData();
                ArrayList<HashMap<String, Object>> appConfigInfo = null;
                // With no multi-directory config, appConfigInfo stays null and is handed on as
                // null to the execution handler, the duplicate check and the layout provider.
                if(multiDirectoryConfigData != null){
                    appConfigInfo = TemplateUtils.convertToSelectedAppConfigInfo(multiDirectoryConfigData);
                }
                Management mgmtObj = Management.getManagementObject(taskRequest.getManagementId());
                APFTemplateExecutionHandler apfTemplateExecutionHandler = new APFTemplateExecutionHandler();
                apfTemplateExecutionHandler.entityName = mgmtObj.getObjectType().toLowerCase();
                apfTemplateExecutionHandler.actionName = mgmtObj.getOperationType();
                apfTemplateExecutionHandler.setAppConfigDetails(appConfigInfo);
                apfTemplateExecutionHandler.templateId = taskRequest.getTemplateId();
                // The first selected user's id becomes the layout provider's object id; if there
                // is no selected user or the provider is of another type, the exception is printed
                // and conversion goes on without that id.
                try{
                    ((APFLayoutDataProvider) apfTemplateExecutionHandler.getLayoutDataProvider())
                            .objectID = taskRequest.getSelectedObjects().getUserObjects().get(0).getUserId();
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                ADSTemplateComponentContainer componentContainer = apfTemplateExecutionHandler.convertExecutionDataToComponentContainer(templateData);


               if(taskRequest.getManagementId().equals("USER_UPDATE")){
                   List<Long> unlicensedUsers;
                   try {
                       // Only the first selected user is checked; any id in the returned list
                       // rejects the request with a message key rather than translated text.
                       unlicensedUsers = MgmtFwUtil.filterLicensedUserIDs(Collections.singletonList(taskRequest.getSelectedObjects().getUserObjects().get(0).getUserId()));
                       if(!unlicensedUsers.isEmpty()){
                           validateObj.put("IS_VALID", (D) Boolean.FALSE);
                           validateObj.put("ERROR_MESSAGE", (D) "idmpod.validation.unlicensed_users.cannot_modify_unlicensed_user");
                           return validateObj;
                       }
                   } catch (DataAccessException e) {
                       validateObj.put("IS_VALID", (D) Boolean.FALSE);
                       validateObj.put("ERROR_MESSAGE", (D) "idmpod.validation.unlicensed_users.error_fetching_users_license_status");
                       return validateObj;
                   }
                   // When no native value was modified, the job registered for this task (looked
                   // up under EVENT_ID equal to taskId) is deleted using the first match's
                   // UNIQUE_ID, and the request is rejected.
                   boolean noChangesFound =  TemplateDataFileHandler.isNativeValueNotModified(componentContainer);
                   if(noChangesFound){
                       JSONArray jobArray = JobsManager.getCustomJobDetails("Management","EVENT_ID",taskId);
                       Long uniqueId = ((JSONObject) jobArray.get(0)).getLong("UNIQUE_ID");
                       JobsManager.deleteJob(uniqueId);
                       validateObj.put("IS_VALID", (D) Boolean.FALSE);
                       validateObj.put("ERROR_MESSAGE", (D) "idmpod.directory.users.status.msg.no_changes_found");
                       return validateObj;
                   }
               }

                // Rules, naming formats and macros all change the container in place, so the
                // duplicate check and the validator see the values these three steps produce.
                APFRuleInstance ruleInstance = new APFRuleInstance(taskRequest.getTemplateId());
                ruleInstance.applyRules(componentContainer);

                ApplyNamingFormatHandler namingFormatHandler = new ApplyNamingFormatHandler();
                namingFormatHandler.applyNamingFormats(componentContainer);

                TemplateMacroHandler.applyMacro(componentContainer);

                ArrayList<TemplateComponent> duplicateComps = TemplateDuplicationHandler.checkAndUpdateDuplicates(componentContainer, appConfigInfo, false);
                // Any duplicate rejects the request; the message is filled from the first
                // duplicate's label only.
                if(duplicateComps.size() > 0){
                    validateObj.put("IS_VALID", (D) Boolean.FALSE);
                    validateObj.put("ERROR_MESSAGE", (D) MessageFormat.format(I18N.getInstance().getBundle().getString("apf.templates.duplicate.user_error"), duplicateComps.get(0).label));
                    return validateObj;
                }

                // The validator runs in TEMPLATE_EDIT mode with a new layout provider that carries
                // the same appConfigInfo used for conversion.
                Long templateTypeId = TemplateValidationUtil.getTemplateTypeId(taskRequest.getTemplateId());
                ADSTemplateValidator adsTemplateValidator = new ADSTemplateValidator();
                adsTemplateValidator.setExecutionType("TEMPLATE_EDIT");
                adsTemplateValidator.setTemplateTypeId(templateTypeId);
                adsTemplateValidator.setTemplateComponentContainer(componentContainer);
                APFLayoutDataProvider apfLayoutDataProvider = new APFLayoutDataProvider();
                apfLayoutDataProvider.setTemplateAppConfigDetails(appConfigInfo);
                adsTemplateValidator.setLayoutDataProvider(apfLayoutDataProvider);
                ValidationResult validationResult = adsTemplateValidator.validateTemplate();
                // The validator's map replaces the one built so far, so IS_VALID from here on is
                // the validator's verdict alone.
                validateObj = (HashMap) ValidationResult.getValidateObj(validationResult);
                if ((Boolean) validateObj.get(MgmtFwEnums.MgmtFwConstants.IS_VALID.name())) {
                    // The converted container is attached only when valid, so a rejected result
                    // carries no VALIDATED_DATA.
                    validateObj.put(MgmtFwEnums.MgmtFwConstants.VALIDATED_DATA.name(), (D) componentContainer);
                }
            }
            else if (!Objects.isNull(taskRequest.getInputData())){
                validateObj.put(MgmtFwEnums.MgmtFwConstants.VALIDATED_DATA.name(), (D) taskRequest.getInputData());
            }
            else {
                // With no input at all, a template request gets an empty container and any other
                // request gets null.
                validateObj.put(MgmtFwEnums.MgmtFwConstants.VALIDATED_DATA.name(), (D) (!Objects.isNull(taskRequest.getTemplateId()) ? new ADSTemplateComponentContainer() : null));
            }
            return validateObj;
        }
        catch(Exception e){
            throw new MgmtFwException.DataError("Error while processing input data.", MgmtFwException.DataError.ErrorType.INVALID_INPUT, e);
        }
    }
}
