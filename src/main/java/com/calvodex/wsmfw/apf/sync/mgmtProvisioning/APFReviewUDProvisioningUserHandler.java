/*
 * Provisions users from a sync review, using separate configured templates for creation and
 * modification. setIAMApis captures the caller's auth header, token type, user API and current
 * user name, so that setExistingAuthHeaderAndTokenType can later put the same header and token
 * type back on the thread. initiateTemplate builds each template, keeps a cloned component
 * container and derives its component attribute map. processTemplateData maps incoming attributes
 * to template attribute ids, then fills, formats and reads back the container and rebuilds it for
 * the next record. Disable requests are queued by user id rather than applied immediately.
 */
package com.calvodex.wsmfw.apf.sync.mgmtProvisioning;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.IAMUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.utils.MgmtFwDataProcessorUtils;
import com.calvodex.wsmfw.apf.mgmtfw.utils.TemplateDataFileHandler;
import com.calvodex.wsmfw.apf.producthook.sas.APFProductImplSasHandler;
import com.calvodex.wsmfw.apf.sync.service.dataprocessing.hook.APFSyncBaseImpl;
import com.calvodex.wsmfw.apf.sync.util.APFSyncUtil;
import com.calvodex.wsmfw.apf.templates.APFTemplate;
import com.calvodex.wsmfw.apf.templates.TemplateUtils;
import com.zoho.resource.AuthHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

public class APFReviewUDProvisioningUserHandler extends APFTemplateUDProvisioningUserHandler {
    /**
     * Most recently built template; the creation and modification paths both overwrite it, so
     * processTemplateData clones it right after each rebuild.
     */
    APFTemplate template;
    ADSTemplateComponentContainer componentContainerForCreation;
    /**
     * Attribute map for the creation container; it stays null unless a creation template id other
     * than -1 was initiated.
     */
    HashMap<Long, HashMap<Long, String>> componentAttributeMapForCreation;
    ADSTemplateComponentContainer componentContainerForModification;
    HashMap<Long, HashMap<Long, String>> componentAttributeMapForModification;
    /**
     * Template ids are remembered so processTemplateData can rebuild the matching template after
     * each record; they stay null until initiated.
     */
    Long creationTemplateId;
    Long modificationTemplateId;
    
    public static final String USER_CREATION_FROM_SYNC_REVIEW = "USER_CREATION_FROM_SYNC_REVIEW";
    
    public APFReviewUDProvisioningUserHandler(final Long appConfigId, final Long appEntityId, final boolean isZohoAvailableinTemplate) {
        super(appConfigId, appEntityId, isZohoAvailableinTemplate);
    }
    
    @Override
    public void setIAMApis() {
        try {
            authHeader = AuthHeader.getCurrentAuthHeader();
            tokenType = IAMUtil.getCurrentTokenType();
            userAPI = APFProductImplSasHandler.getUserAPI();
            LOGGER.log(Level.INFO,"current AuthHeader : "+ authHeader);
            LOGGER.log(Level.INFO,"current tokenType : "+ tokenType);
            currentUserName = APFSyncUtil.getCurrentUserName(ADSSaSThreadLocal.getCurrentZuid(), userAPI);
        } catch (final Exception e) {
            LOGGER.log(Level.SEVERE,"Error while setting IAM APIs",e);
        }
    }
    
    @Override
    public void setExistingAuthHeaderAndTokenType(){
        IAMUtil.setCurrentAuthHeader(authHeader);
        IAMUtil.setCurrentTokenType(tokenType);
    }
    
    // A template id of -1 means no template is configured for that operation.
    @Override
    public void initiateTemplate(final Long creationTemplateId, final Long modificationTemplateId) throws Exception{
        // The Long is unboxed for this comparison, so a null id throws a NullPointerException here
        // rather than being skipped.
        if(creationTemplateId != -1) {
            initiateTemplate(creationTemplateId, false);
            // The map is built from the container that the call above just stored, so the two
            // calls must stay in this order.
            componentAttributeMapForCreation = TemplateDataFileHandler.getComponentAttributeMap(componentContainerForCreation, udAppConfigId);
        }
            
        if(modificationTemplateId != -1) {
        initiateTemplate(modificationTemplateId, true);
        componentAttributeMapForModification = TemplateDataFileHandler.getComponentAttributeMap(componentContainerForModification, udAppConfigId);
        }
    }
    
    @Override
    public void setHookImplClass(final Long appConfigId) throws Exception {
        // Finds the APFAppProps row for this app config by joining the two tables on APP_ID.
        final SelectQuery appPropsSQ = new SelectQueryImpl(Table.getTable("APFAppConfig"));
        appPropsSQ.addJoin(new Join("APFAppConfig", "APFAppProps", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
        appPropsSQ.addSelectColumn(Column.getColumn("APFAppProps", "*"));
        appPropsSQ.setCriteria(new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, 0));
        final DataObject appPropsDob = CommonUtil.getPersistence().get(appPropsSQ);
        final Row appPropsRow = appPropsDob.getRow("APFAppProps");
        // With no props row, syncImpl keeps its current value; otherwise the class named in
        // SYNC_CLASS is created through its no-arg constructor and cast to APFSyncBaseImpl.
        if (appPropsRow != null) {
            syncImpl = (APFSyncBaseImpl) Class.forName((String) appPropsRow.get("SYNC_CLASS")).newInstance();
        }
    }
    
    /**
     * A null id leaves every field unchanged; any exception from template setup is rethrown
     * wrapped in a RuntimeException.
     */
    public void initiateTemplate(final Long templateId, final Boolean isUpdate) {
        try {
            if (templateId!=null)
            {
                template = new APFTemplate(templateId);
                // For a multi-directory template, only udAppConfigId is set as the selected
                // application before init.
                boolean isMultiDirectoryTemplate=APFTemplate.hasMultipleDirectories(templateId);
                if(isMultiDirectoryTemplate){
                    List<Object> objects=new ArrayList<>();
                    objects.add(udAppConfigId);
                    ArrayList<HashMap<String, Object>> applicationRowMap=TemplateUtils.getApplicationRowMap(objects);
                    template.setSelectedApplications(applicationRowMap);
                }
                template.setResourceBundle(I18N.getInstance().getBundle());
                template.init();
                template.applyFieldValues();
                // Each path stores a container cloned from the template and records the id, so
                // processTemplateData can rebuild the same template later.
                if(!isUpdate) {
                    componentContainerForCreation = template.clone().getTemplateComponentContainer();
                    this.creationTemplateId =templateId;
                }
                else {
                    componentContainerForModification = template.clone().getTemplateComponentContainer();
                    this.modificationTemplateId =templateId;
                }
            }
        } catch (final Exception e) {
           throw new RuntimeException(e);
        }
    }
    
    // Fills the template with the mapped attribute values, then re-initiates the template so the next record starts clean.
    @Override
    public HashMap<String, Object> processTemplateData(final Map<String, Object> attributeMap, final boolean isUpdate) throws Exception {
        // Updates with no modification template, either null or -1, fall back to the parent's
        // handling.
        if (isUpdate && (this.modificationTemplateId == null || this.modificationTemplateId == -1)) {
        	return super.processTemplateData(attributeMap, isUpdate);
        }
        final HashMap<Long, Object> zdAttributeValues = new HashMap<>();
        HashMap<String, Object> resultantAttributes= new HashMap<>();
        new ADSTemplateComponentContainer();
        // Only keys found in udToZDAttributeNameList are kept, re-keyed by their ATTRIBUTE_ID; for
        // example, a key mapped to attribute id 12 becomes {12: value}, and an unmapped key is
        // dropped.
        final Iterator keyIterator = attributeMap.keySet().iterator();
        while (keyIterator.hasNext()) {
            final Object key = keyIterator.next();
            if (this.udToZDAttributeNameList.containsKey((String) key)) {
                zdAttributeValues.put((Long) this.udToZDAttributeNameList.get(key).get("ATTRIBUTE_ID"), attributeMap.get(key));
            }
        }
        if(!isUpdate) {
            TemplateDataFileHandler.fillTemplateData(this.componentContainerForCreation, zdAttributeValues, this.componentAttributeMapForCreation);
            // Rules and formats are applied before the values are read back, so the returned
            // attributes reflect them.
            MgmtFwDataProcessorUtils.applyRulesAndFormats(this.componentContainerForCreation, creationTemplateId);
            resultantAttributes = TemplateDataFileHandler.getTemplateAttributeValues(this.componentContainerForCreation, this.componentAttributeMapForCreation, isUpdate);
            // Rebuilding the template and storing a fresh clone discards this record's filled
            // values before the next record.
            initiateTemplate(this.creationTemplateId, false);
            if(this.componentContainerForCreation != null) {
                this.componentContainerForCreation = this.template.clone().getTemplateComponentContainer();
            }
        }else {
            TemplateDataFileHandler.fillTemplateData(this.componentContainerForModification, zdAttributeValues, this.componentAttributeMapForModification);
            MgmtFwDataProcessorUtils.applyRulesAndFormats(this.componentContainerForModification, modificationTemplateId);
            resultantAttributes = TemplateDataFileHandler.getTemplateAttributeValues(this.componentContainerForModification, this.componentAttributeMapForModification, isUpdate);
            initiateTemplate(this.modificationTemplateId, true);
            if(this.componentContainerForModification != null) {
                this.componentContainerForModification = this.template.clone().getTemplateComponentContainer();
            }

         }
        return resultantAttributes;
    }

    @Override
    protected void handleDisableOperation(final Long aaaUserID, final String userStatus) {
        // The status is queued under STATUS, keyed by user id; a second call for the same id
        // replaces the first entry.
        orchInputDisableMap.put(aaaUserID, new JSONObject().put("STATUS", userStatus));
    }

    @Override
    public boolean isPrimaryChangedManually() {
        return false;
    }
}
