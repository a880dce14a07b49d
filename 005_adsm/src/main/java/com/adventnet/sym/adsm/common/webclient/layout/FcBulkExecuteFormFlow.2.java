package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

/**
 * Entry points for bulk creation or modification of objects from an uploaded row list; the many
 * addObjectDetailsForCreation overloads only fill in defaults and forward toward the fullest
 * signature.
 */
public class FcBulkExecuteFormFlow implements FcLayoutRhsConstants
{
    /**
     * Dispatches on isModification. objectProps is used only on the creation path; the
     * modification path never receives it.
     */
    public static boolean addObjectDetails(Long objectCreationId, HttpServletRequest request, DataObject dataObj, JSONObject errorDetailsObj, Vector headerVector, ArrayList<Vector> list, Long templateCategoryId, Long loginId, AdventNetResourceBundle rb, String domainName, boolean isTemplateNameHeaderAvailable, int templateNameHeaderIndex, Long selectedLayoutId, boolean checkAuthorization, Hashtable dpValues, ArrayList objectProps, boolean isModification) {
        if (!isModification) {
            return addObjectDetailsForCreation(objectCreationId, request, dataObj, errorDetailsObj, headerVector, list, templateCategoryId, loginId, rb, domainName, isTemplateNameHeaderAvailable, templateNameHeaderIndex, selectedLayoutId, checkAuthorization, dpValues, objectProps);
        }
        // Called for its side effect only, so a session exists before the bulk form bean is
        // fetched from the request.
        request.getSession();
        final FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
        final ArrayList csvVectorList = fcBulkExecuteFormBean.getObjectsVectorList();
        // Cleanup runs only when the bean already holds rows; a null or empty list goes straight
        // to modification with nothing deleted.
        if (csvVectorList != null && !csvVectorList.isEmpty()) {
            final ArrayList<Long> selectedObjectsist = new ArrayList<Long>();
            // The single id -1 is passed as the selection, so deleteSingleObject receives a list
            // holding just that value rather than any real object id.
            selectedObjectsist.add(Long.valueOf(-1L));
            // Deletion happens before the modification rows are added, so anything it removes for
            // this creation id is gone before the new details are written.
            FcExecuteFormFlow.deleteSingleObject(objectCreationId, selectedObjectsist, templateCategoryId);
            // Clearing the stored LDAP search names keeps earlier search criteria from being
            // reused in the modification pass.
            fcBulkExecuteFormBean.setSearchCritLdapNames(null);
        }
        return addObjectDetailsForModification(objectCreationId, request, dataObj, errorDetailsObj, headerVector, list, templateCategoryId, loginId, rb, domainName, isTemplateNameHeaderAvailable, templateNameHeaderIndex, selectedLayoutId, checkAuthorization, dpValues);
    }
    
    /**
     * Same as the full form with objectProps null.
     */
    public static boolean addObjectDetailsForCreation(Long objectCreationId, HttpServletRequest request, DataObject dataObj, JSONObject errorDetailsObj, Vector headerVector, ArrayList<Vector> list, Long templateCategoryId, Long loginId, AdventNetResourceBundle rb, String domainName, boolean isTemplateNameHeaderAvailable, int templateNameHeaderIndex, Long selectedLayoutId, boolean checkAuthorization, Hashtable dpValues, boolean isAutoExecution, int keyLdapIndex) {
        return addObjectDetailsForCreation(objectCreationId, request, dataObj, errorDetailsObj, headerVector, list, templateCategoryId, loginId, rb, domainName, isTemplateNameHeaderAvailable, templateNameHeaderIndex, selectedLayoutId, checkAuthorization, dpValues, null, isAutoExecution, keyLdapIndex);
    }
    
    /**
     * Defaults: objectProps null, isAutoExecution false and keyLdapIndex -1.
     */
    public static boolean addObjectDetailsForCreation(Long objectCreationId, HttpServletRequest request, DataObject dataObj, JSONObject errorDetailsObj, Vector headerVector, ArrayList<Vector> list, Long templateCategoryId, Long loginId, AdventNetResourceBundle rb, String domainName, boolean isTemplateNameHeaderAvailable, int templateNameHeaderIndex, Long selectedLayoutId, boolean checkAuthorization, Hashtable dpValues) {
        return addObjectDetailsForCreation(objectCreationId, request, dataObj, errorDetailsObj, headerVector, list, templateCategoryId, loginId, rb, domainName, isTemplateNameHeaderAvailable, templateNameHeaderIndex, selectedLayoutId, checkAuthorization, dpValues, null, false, -1);
    }
    
    /**
     * Defaults objectProps to null and keyLdapIndex to -1, and passes unMappedADObjects through.
     */
    public static boolean addObjectDetailsForCreation(Long objectCreationId, HttpServletRequest request, DataObject dataObj, JSONObject errorDetailsObj, Vector headerVector, ArrayList<Vector> list, Long templateCategoryId, Long loginId, AdventNetResourceBundle rb, String domainName, boolean isTemplateNameHeaderAvailable, int templateNameHeaderIndex, Long selectedLayoutId, boolean checkAuthorization, Hashtable dpValues, boolean isAutoExecution, DataObject unMappedADObjects) {
        return addObjectDetailsForCreation(objectCreationId, request, dataObj, errorDetailsObj, headerVector, list, templateCategoryId, loginId, rb, domainName, isTemplateNameHeaderAvailable, templateNameHeaderIndex, selectedLayoutId, checkAuthorization, dpValues, null, isAutoExecution, -1, unMappedADObjects);
    }
    
    /**
     * Defaults isAutoExecution to false, then forwards to the overload that adds keyLdapIndex -1.
     */
    public static boolean addObjectDetailsForCreation(Long objectCreationId, HttpServletRequest request, DataObject dataObj, JSONObject errorDetailsObj, Vector headerVector, ArrayList<Vector> list, Long templateCategoryId, Long loginId, AdventNetResourceBundle rb, String domainName, boolean isTemplateNameHeaderAvailable, int templateNameHeaderIndex, Long selectedLayoutId, boolean checkAuthorization, Hashtable dpValues, ArrayList objectProps) {
        return addObjectDetailsForCreation(objectCreationId, request, dataObj, errorDetailsObj, headerVector, list, templateCategoryId, loginId, rb, domainName, isTemplateNameHeaderAvailable, templateNameHeaderIndex, selectedLayoutId, checkAuthorization, dpValues, objectProps, false);
    }
    
    public static boolean addObjectDetailsForCreation(Long objectCreationId, HttpServletRequest request, DataObject dataObj, JSONObject errorDetailsObj, Vector headerVector, ArrayList<Vector> list, Long templateCategoryId, Long loginId, AdventNetResourceBundle rb, String domainName, boolean isTemplateNameHeaderAvailable, int templateNameHeaderIndex, Long selectedLayoutId, boolean checkAuthorization, Hashtable dpValues, ArrayList objectProps, boolean isAutoExecution) {
        return addObjectDetailsForCreation(objectCreationId, request, dataObj, errorDetailsObj, headerVector, list, templateCategoryId, loginId, rb, domainName, isTemplateNameHeaderAvailable, templateNameHeaderIndex, selectedLayoutId, checkAuthorization, dpValues, objectProps, isAutoExecution, -1);
    }
    
    /**
     * Last link in the chain of overloads: forwards with unMappedADObjects null, so every shorter
     * overload above ends here unless it supplies unMappedADObjects itself.
     */
    public static boolean addObjectDetailsForCreation(Long objectCreationId, HttpServletRequest request, DataObject dataObj, JSONObject errorDetailsObj, Vector headerVector, ArrayList<Vector> list, Long templateCategoryId, Long loginId, AdventNetResourceBundle rb, String domainName, boolean isTemplateNameHeaderAvailable, int templateNameHeaderIndex, Long selectedLayoutId, boolean checkAuthorization, Hashtable dpValues, ArrayList objectprops, boolean isAutoExecution, int keyLdapIndex) {
        return addObjectDetailsForCreation(objectCreationId, request, dataObj, errorDetailsObj, headerVector, list, templateCategoryId, loginId, rb, domainName, isTemplateNameHeaderAvailable, templateNameHeaderIndex, selectedLayoutId, checkAuthorization, dpValues, objectprops, isAutoExecution, keyLdapIndex, null);
    }
}
