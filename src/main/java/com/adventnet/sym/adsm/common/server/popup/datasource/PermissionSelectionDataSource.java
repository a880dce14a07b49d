/*
 * Builds the tree of directory permissions shown in a popup selector. Without a schema class GUID
 * the tree holds generic rights; with one, it also holds that class's property sets, attributes,
 * validated writes, extended rights and child object classes. fillTreeDataModel is the only filler
 * with a body: it calls init to cache the request, popup model and both selection lists, resolves
 * a domain, loads the sorted schema class lists through initSchemaValues, fetches the class's
 * permission data and hands the root node to a PopupTreeDataModel. Every node is a
 * PermissionObject built from its parent, a localized label, a string id, an access mask and the
 * two shared selection lists.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTreeDataModel;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.security.server.model.PermissionObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The filler keeps per-request state in fields that init and fillTreeDataModel overwrite on each
 * call, so one instance serves one request at a time.
 */
public class PermissionSelectionDataSource implements FillDataModel {

    /**
     * init overwrites this with the request's model id, so the starting value 1 matters only
     * before init runs.
     */
    private Long pdmId = Long.valueOf(1);
    /**
     * Popup model for this request, looked up in init; fillTreeDataModel reads its module name and
     * its single or multiple selection mode from it.
     */
    private PopupDataModel pdmObject = null;
    private PopupReqParams popupReqParams = null;
    
    /**
     * Node ids the request marks as selected and as partly selected; the same two list references
     * are handed to every PermissionObject built here, so all nodes share one view of the
     * selection.
     */
    private ArrayList topSelectedNodes = null;
    private ArrayList undeterminedNodes = null;
    
    /**
     * Mask values attached to nodes; a node's string id is the mask as text, such as "16" for
     * READ_PROPERTIES, or "<guid>__16" for a GUID-based node under it.
     */
    private static final long DELETE = 65536L;
    private static final long READ_PERMISSIONS = 131072L;
    private static final long MODIFY_PERMISSIONS = 262144L;
    private static final long MODIFY_OWNER = 524288L;

    
    /**
     * Masks for the child-level rights; validAccesses "8" and "256" below equal VALIDATED_WRITES
     * and EXTENDED_RIGHTS here.
     */
    private static final long CREATE_OBJECTS = 1L;
    private static final long DELETE_OBJECTS = 2L;
    private static final long LIST_CONTENTS = 4L;
    private static final long VALIDATED_WRITES = 8L;
    private static final long READ_PROPERTIES = 16L;
    private static final long WRITE_PROPERTIES = 32L;
    private static final long DELETE_SUBTREE = 64L;
    private static final long LIST_OBJECTS = 128L;
    private static final long EXTENDED_RIGHTS = 256L;
    /**
     * Mask and id given to the root node of both tree shapes.
     */
    private static final long FULL_CONTROL = 983551L;
    
    private static final long ALLOW = 0L;
    private static final long DENY = 1L;
    private static final long ALLOW_INHERITED = 5L;
    private static final long DENY_INHERITED = 6L;
    
    private static final long THIS_OBJECT_ONLY = 0L;
    private static final long OBJECT_AND_CHILD = 2L;
    private static final long CHILD_OBJECT_ONLY = 10L;
    
    private static final long SPECIFIC_OBJECTS = 10L;

    /**
     * Action id passed to the default domain lookup in getDomain when the request carries no
     * domain DN.
     */
    private static Long DELEGATE_ROLE_ACTION_ID = 1805L;

    
    public PermissionSelectionDataSource(){
        
    }
    
    /**
     * Must run before any builder, because they all read popupReqParams, topSelectedNodes and
     * undeterminedNodes; the popup model comes from the singleton's selection for this popup id
     * and login id, picked by the model id.
     */
    public void init(PopupReqParams popupReqParams){
        
        this.popupReqParams = popupReqParams;
        
        pdmId = popupReqParams.getPDMId();
        pdmObject = PopupSingleton.getInstance().getPopupSelection(
                popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
        
        topSelectedNodes = this.popupReqParams.getTopSelectedNodes();
        undeterminedNodes = this.popupReqParams.getUndeterminedNodes();

    }
    
    /**
     * Has no body, so a table request leaves the given model unchanged, as do the add/remove and
     * search fillers below.
     */
    public void fillTableDataModel(PopupReqParams popupReqParams, DataModel dataModel) {
        
    }

    /**
     * The given model must be a PopupTreeDataModel or the cast below throws; any exception during
     * the whole build is caught and printed, so a failure leaves the model partly or wholly
     * unfilled rather than reaching the caller.
     */
    public void fillTreeDataModel(PopupReqParams popupReqParams, DataModel dataModel) {
        init(popupReqParams);
    
        try{
            
            // object stays null only if a builder throws, and then the catch skips setting the
            // model.
            PermissionObject object = null;
            ArrayList pathList = new ArrayList();
            String nodeClicked = popupReqParams.getNodeClicked();
            
            // A missing GUID or the literal text "null" selects the generic rights tree; any other
            // value builds the schema-specific tree for that class.
            if( popupReqParams.getSchemaGUID() != null && !popupReqParams.getSchemaGUID().equals("null")){

                String domainDN = popupReqParams.getDomainName();
                // A non-empty DN names the domain directly; otherwise the technician's default
                // domain for the delegate-role action is looked up from the login's
                // domain-to-actions map.
                if( domainDN != null && !domainDN.equals("")){
                    domainName = DomainUtil.getDomainNamefromDN(domainDN);
                }
                else {
                    ADMPAuthObject authObject = popupReqParams.getAuthObject();
                    Hashtable domainVsactions = authObject.getDomainActionMap();
                    domainName = getDomain(popupReqParams.getLoginId(), domainVsactions);
                }
    
                // Must follow the domain lookup, since the schema and display specifier queries
                // read domainName.
                initSchemaValues();
    
                Properties permissions = null;
                
                // Permissions are fetched only for a clicked node; with none, permissions stays
                // null, and getPermissionObjects then reads no prop. The class's path is taken at
                // the GUID's index in schemaIDGuidList; a GUID not in that list gives index -1,
                // get throws, and the catch below ends the build.
                if( nodeClicked != null ){
                    // get permissions of selected object
                    permissions = ADHandler.getPermissions(domainName, popupReqParams.getLoginId(), 
                    (String)adsPathList.get(schemaIDGuidList.indexOf(popupReqParams.getSchemaGUID())), 
                    popupReqParams.getSchemaGUID());
                }
                
                // pathList collects the root label and then one key per child in build order.
                pathList = new ArrayList();
                object = getPermissionObjects(permissions, pathList, nodeClicked);
           }
            else {
                // The generic tree needs no directory lookups, so no domain or schema data is
                // loaded on this branch.
                object = getGenericRights( nodeClicked);
            }
            
            PopupTreeDataModel treeModel  = (PopupTreeDataModel) dataModel;

            // Column settings come from the module's custom view for the admin login id, not for
            // the current login.
            Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(),DelegationUtil.ADMIN_LOGIN_ID);
            String uniqueColumn = null;
            ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId.longValue());

            // Each column map must hold both flags as Booleans, since a missing flag unboxes null
            // and throws; if several columns carry the same flag, the last one seen is the one set
            // on the model.
            for(int k=0; k<totalColumn.size(); k++){
                HashMap map = (HashMap)totalColumn.get(k);
                Boolean isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
                if( isUniqueColumn ){
                    treeModel.setUniqueColumnMap(map);
                    uniqueColumn = (String)map.get("COLUMN_NAME");
                }
                Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
                if(isUniqueDisplayColumn){
                    treeModel.setUniqueDisplayColumnMap(map);
                }
            }
            
            // The single root node is shown and carries the whole tree through its child lists.
            treeModel.setShowRootNode();
            treeModel.setData(object);
            // Whether one or many permissions may be picked follows the popup model read in init.
            treeModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
            
        }catch(Exception e ){
            e.printStackTrace();
        }
        
        
    }
    
    public void fillAddRemoveDataModel(PopupReqParams popupReqParams, DataModel dataModel) {

    }

    public void fillSearchDataModel(PopupReqParams popupReqParams, DataModel dataModel) {

    }
    
    /**
     * Builds a root with thirteen flat children in the same order as getPermissionObjects, but
     * with no per-attribute, per-right or per-class nodes, so no directory data is needed. With
     * nodeClicked null, only the childless root is returned.
     */
    private PermissionObject getGenericRights( String nodeClicked){
        
        AdventNetResourceBundle rb = popupReqParams.getRb();
        PermissionObject fullControl = null;
            
            fullControl = new PermissionObject(null, rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.fullcontrol"), 
                    String.valueOf(FULL_CONTROL), FULL_CONTROL, topSelectedNodes, undeterminedNodes);
            
            if( nodeClicked != null ){
            	ArrayList list = new ArrayList();
                list.add(new PermissionObject(fullControl, rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.listcontents"), 
                        String.valueOf(LIST_CONTENTS), LIST_CONTENTS, topSelectedNodes, undeterminedNodes));
                list.add(new PermissionObject(fullControl, rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.readallproperties"), 
                        String.valueOf(READ_PROPERTIES), READ_PROPERTIES, topSelectedNodes, undeterminedNodes));
                list.add(new PermissionObject(fullControl, rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.writeallproperties"), 
                        String.valueOf(WRITE_PROPERTIES), WRITE_PROPERTIES, topSelectedNodes, undeterminedNodes));
                list.add(new PermissionObject(fullControl, rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.delete"), 
                        String.valueOf(DELETE), DELETE, topSelectedNodes, undeterminedNodes));
                list.add(new PermissionObject(fullControl, rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.deletesubtree"), 
                        String.valueOf(DELETE_SUBTREE), DELETE_SUBTREE, topSelectedNodes, undeterminedNodes));
                list.add(new PermissionObject(fullControl, rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.readpermissions"), 
                        String.valueOf(READ_PERMISSIONS), READ_PERMISSIONS, topSelectedNodes, undeterminedNodes));
                list.add(new PermissionObject(fullControl, rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.modifypermissions"), 
                        String.valueOf(MODIFY_PERMISSIONS), MODIFY_PERMISSIONS, topSelectedNodes, undeterminedNodes));
                list.add(new PermissionObject(fullControl, rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.modifyowner"), 
                        String.valueOf(MODIFY_OWNER), MODIFY_OWNER, topSelectedNodes, undeterminedNodes));
                list.add(new PermissionObject(fullControl, rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.allvalidatedwrites"), 
                        String.valueOf(VALIDATED_WRITES), VALIDATED_WRITES, topSelectedNodes, undeterminedNodes));
                list.add(new PermissionObject(fullControl, rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.allextendedrights"), 
                        String.valueOf(EXTENDED_RIGHTS), EXTENDED_RIGHTS, topSelectedNodes, undeterminedNodes));
                list.add(new PermissionObject(fullControl, rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.createallchildobjects"), 
                        String.valueOf(CREATE_OBJECTS), CREATE_OBJECTS, topSelectedNodes, undeterminedNodes));
                list.add(new PermissionObject(fullControl, rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.deleteallchildobjects"), 
                        String.valueOf(DELETE_OBJECTS), DELETE_OBJECTS, topSelectedNodes, undeterminedNodes));
                list.add(new PermissionObject(fullControl, rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.listobject"), 
                        String.valueOf(LIST_OBJECTS), LIST_OBJECTS, topSelectedNodes, undeterminedNodes));
                // Children are attached in one call after all thirteen are built, so the root's
                // list order is the display order.
                fullControl.setChildObjectList(list);
            }                        
        return fullControl;
    }
    
    /**
     * Root is the full-control node; the thirteen child builders run in a fixed order that is both
     * the display order and the order of keys appended to pathList after the root label. Six
     * builders read prop's extendedPermission, schemaPermission or objectClasses entries, so prop
     * must be non-null whenever nodeClicked is.
     */
    private PermissionObject getPermissionObjects(Properties prop, ArrayList pathList, String nodeClicked) {
        
        AdventNetResourceBundle rb = popupReqParams.getRb();
        PermissionObject fullControl = new PermissionObject(null, rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.fullcontrol"), 
                String.valueOf(FULL_CONTROL), FULL_CONTROL, topSelectedNodes, undeterminedNodes);

        // The root label goes first, so each later key in pathList sits one place after its
        // child's position in the list.
        pathList.add(rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.fullcontrol")); 
        
        if( nodeClicked != null ){

            ArrayList list = new ArrayList();
            list.add(getListContents(pathList, fullControl));
            list.add(getReadAll(prop, pathList, fullControl));
            list.add(getWriteAll(prop, pathList, fullControl));
            list.add(getDelete(pathList, fullControl));
            list.add(getDeleteSubtree(pathList, fullControl));
            list.add(getReadPermissions(pathList, fullControl));
            list.add(getModifyPermissions(pathList, fullControl));
            list.add(getModifyOwner(pathList, fullControl));
            list.add(getValidatedWrites(prop,pathList, fullControl));
            list.add(getExtendedRights(prop, pathList, fullControl));
            list.add(getCreateAllChildObjects(prop, pathList, fullControl));
            list.add(getDeleteAllChildObjects(prop, pathList, fullControl));
            list.add(getListObject(pathList, fullControl));
            fullControl.setChildObjectList(list);
        }
        
        return fullControl;
        
    }
    
    /**
     * Leaf node with no children; like the other simple builders it only records its key in
     * pathList.
     */
    private PermissionObject getListContents( ArrayList pathList, PermissionObject parentObject ){
        AdventNetResourceBundle rb = popupReqParams.getRb();
        PermissionObject  listContents = null;
        listContents = new PermissionObject(parentObject, rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.listcontents"), 
                String.valueOf(LIST_CONTENTS), LIST_CONTENTS, topSelectedNodes, undeterminedNodes);
        pathList.add("listContents"); 
        return listContents;
    }
    
    /**
     * Returns a node with exactly two children, a property set branch and a property permission
     * branch. Their ids are "16_Child1" and "16_Child2", so they differ from the parent id "16"
     * and from the GUID-based ids, which contain "__".
     */
    private PermissionObject getReadAll( Properties permissions,  ArrayList pathList, PermissionObject parentObject ){
        AdventNetResourceBundle rb = popupReqParams.getRb();
        PermissionObject  readAll = null;
        readAll = new PermissionObject(parentObject, rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.readallproperties"), 
                String.valueOf(READ_PROPERTIES), READ_PROPERTIES, topSelectedNodes, undeterminedNodes);        
        pathList.add("readAll"); 
        
        ArrayList readAllChildList = new ArrayList();
        PermissionObject  readPropertySet = null;
        readPropertySet = new PermissionObject (readAll, rb.getString("admp.ad_delegation.create_security_role.available_permission.read_property_set"), 
                String.valueOf(READ_PROPERTIES)+"_Child1", READ_PROPERTIES, true, topSelectedNodes, undeterminedNodes);
        ArrayList readPropertySetChildList = new ArrayList();
        // Only extended entries whose validAccesses is "48" become property sets here; each value
        // read by getString must be a list, and its first element is used.
        ArrayList extendedList = (ArrayList)permissions.get("extendedPermission");
        for(int i=0; i< extendedList.size(); i++){
            Properties p = (Properties)extendedList.get(i);
            String validAccesses = getString(p, "validAccesses");
            String displayName = getString(p, "displayName");
            String rightsGUID = getString(p, "rightsGUID");
            ArrayList list = (ArrayList)p.get("properties");
            if( validAccesses.equals("48") ){

                PermissionObject readObj = null;
                // An entry with displayName X and rightsGUID g becomes a child whose label is the
                // read prefix joined to X with no space, and whose id is "g__16";
                // getPropertyObjects, by contrast, inserts a space.
                readObj = new PermissionObject(readPropertySet, rb.getString("admp.ad_delegation.create_security_role.available_permission.read")+displayName, 
                        rightsGUID+"__"+String.valueOf(READ_PROPERTIES), READ_PROPERTIES, topSelectedNodes, undeterminedNodes);
                // Grandchildren are added only for a non-empty properties list, but that list must
                // exist, since size is called on it.
                if( list.size() > 0){
                    readObj.setChildObjectList( getPropertyObjects(list, rb.getString("admp.ad_delegation.create_security_role.available_permission.read"), READ_PROPERTIES, readObj ) );
                }
                readPropertySetChildList.add(readObj);
            }
        }
        readPropertySet.setChildObjectList(readPropertySetChildList);
        readAllChildList.add(readPropertySet);
        
        PermissionObject  readPropertyPermissions = null;
        readPropertyPermissions = new PermissionObject(readAll, rb.getString("admp.ad_delegation.create_security_role.available_permission.read_property_permissions"), 
                String.valueOf(READ_PROPERTIES)+"_Child2", READ_PROPERTIES, true, topSelectedNodes, undeterminedNodes);
        ArrayList readPropertyChildList = new ArrayList();
        // The four attribute groups are walked in this order, and each group key must be present
        // in schemaPermission, since a missing list throws; an attribute listed in two groups
        // appears twice.
        String[] arr = {"mayContain", "mustContain", "systemMayContain", "systemMustContain"};
        Properties property = (Properties)permissions.get("schemaPermission");
        for(int i=0; i< arr.length; i++){
            ArrayList list  = (ArrayList)property.get(arr[i]);
            for(int j=0; j< list.size(); j++){
                Properties p = (Properties)list.get(j);
                String displayName = getString(p, "ldapDisplayName");
                String schemaIDGuid = getString(p, "schemaIDGUID");
                PermissionObject  read = null;
                read = new PermissionObject(readPropertyPermissions, rb.getString("admp.ad_delegation.create_security_role.available_permission.read") +displayName, 
                        schemaIDGuid+"__"+String.valueOf(READ_PROPERTIES), READ_PROPERTIES, topSelectedNodes, undeterminedNodes);
                readPropertyChildList.add(read);
            }
        }
        readPropertyPermissions.setChildObjectList(readPropertyChildList);
        readAllChildList.add(readPropertyPermissions);
        // Both branches are attached only after their child lists are complete, set branch first.
        readAll.setChildObjectList(readAllChildList);        
        
        return readAll;
    }
    
    /**
     * Mirrors getReadAll with the write label and WRITE_PROPERTIES, so ids end in "__32" and the
     * branches are "32_Child1" and "32_Child2". Both methods filter on the same validAccesses
     * value "48", so each property set appears under both read and write.
     */
    private PermissionObject getWriteAll( Properties permissions, ArrayList pathList, PermissionObject parentObject ){
        
        AdventNetResourceBundle rb = popupReqParams.getRb();
        PermissionObject  writeAll = null;
        writeAll = new PermissionObject(parentObject, rb.getString("admp.ad_delegation.create_security_role.available_permission.write_all_properties"), 
                String.valueOf(WRITE_PROPERTIES), WRITE_PROPERTIES, topSelectedNodes, undeterminedNodes);                  
        pathList.add("writeAll"); 

        ArrayList writeAllChildList = new ArrayList();
        
        PermissionObject  writePropertySet = null;
        writePropertySet = new PermissionObject (writeAll, rb.getString("admp.ad_delegation.create_security_role.available_permission.write_property_set"), 
                String.valueOf(WRITE_PROPERTIES)+"_Child1", WRITE_PROPERTIES, true, topSelectedNodes, undeterminedNodes);
        ArrayList writePropertySetChildList = new ArrayList();
        
        ArrayList extendedList = (ArrayList)permissions.get("extendedPermission");
        for(int i=0; i< extendedList.size(); i++){
            Properties p = (Properties)extendedList.get(i);
            String validAccesses = getString(p, "validAccesses");
            String displayName = getString(p, "displayName");
            String rightsGUID = getString(p, "rightsGUID");
            ArrayList list = (ArrayList)p.get("properties");
            // The same "48" test as in getReadAll; the label here uses the write prefix, again
            // joined without a space.
            if( validAccesses.equals("48") ){
                PermissionObject writeObj = null;
                writeObj = new PermissionObject(writePropertySet, rb.getString("admp.ad_delegation.create_security_role.available_permission.write")+displayName, 
                        rightsGUID+"__"+String.valueOf(WRITE_PROPERTIES), WRITE_PROPERTIES, topSelectedNodes, undeterminedNodes);
                if( list.size() >0 ){
                    writeObj.setChildObjectList( getPropertyObjects(list,rb.getString("admp.ad_delegation.create_security_role.available_permission.write"), WRITE_PROPERTIES, writeObj) );
                }
                writePropertySetChildList.add(writeObj);
            }
        }
        writePropertySet.setChildObjectList(writePropertySetChildList);
        writeAllChildList.add(writePropertySet);
        
        PermissionObject  writePropertyPermissions = null;
        writePropertyPermissions = new PermissionObject(writeAll, rb.getString("admp.ad_delegation.create_security_role.available_permission.write_property_permissions"), 
                String.valueOf(WRITE_PROPERTIES)+"_Child2", WRITE_PROPERTIES, true, topSelectedNodes, undeterminedNodes);
        ArrayList writePropertyChildList = new ArrayList();
        String[] arr = {"mayContain", "mustContain", "systemMayContain", "systemMustContain"};
        // Same four groups as the read branch, so the read and write attribute lists hold the same
        // attributes in the same order.
        Properties property = (Properties)permissions.get("schemaPermission");
        for(int i=0; i< arr.length; i++){
            ArrayList list  = (ArrayList)property.get(arr[i]);
            for(int j=0; j< list.size(); j++){
                Properties p = (Properties)list.get(j);
                String displayName = getString(p, "ldapDisplayName");
                String schemaIDGuid = getString(p, "schemaIDGUID");
                PermissionObject  write = null;
                write = new PermissionObject(writePropertyPermissions, rb.getString("admp.ad_delegation.create_security_role.available_permission.write") +displayName, 
                        schemaIDGuid+"__"+String.valueOf(WRITE_PROPERTIES), WRITE_PROPERTIES, topSelectedNodes, undeterminedNodes);
                writePropertyChildList.add(write);
            }
        }
        
        writePropertyPermissions.setChildObjectList(writePropertyChildList);
        writeAllChildList.add(writePropertyPermissions);
        writeAll.setChildObjectList(writeAllChildList);
        return writeAll;
        
    }
    
    /**
     * Leaf with the DELETE mask; its id "65536" is the plain mask text.
     */
    private PermissionObject getDelete(  ArrayList pathList,  PermissionObject parentObject ){
        AdventNetResourceBundle rb = popupReqParams.getRb();
        PermissionObject  deletePermission = null;
        deletePermission = new PermissionObject(parentObject, rb.getString("admp.ad_delegation.create_security_role.available_permission.delete"), 
                String.valueOf(DELETE), DELETE, topSelectedNodes, undeterminedNodes);
        pathList.add("deletePermission"); 
        return  deletePermission;
    }

    private PermissionObject getDeleteSubtree(  ArrayList pathList, PermissionObject parentObject ){
        
        AdventNetResourceBundle rb = popupReqParams.getRb();
        PermissionObject  deleteSubtree = null;
        deleteSubtree = new PermissionObject(parentObject, rb.getString("admp.ad_delegation.create_security_role.available_permission.delete_subtree"), 
                String.valueOf(DELETE_SUBTREE), DELETE_SUBTREE, topSelectedNodes, undeterminedNodes);
        pathList.add("deleteSubtree"); 
        return deleteSubtree;
        
    }
    
    /**
     * Read permissions, modify permissions and modify owner are leaves whose ids are plain mask
     * numbers, so they cannot collide with the GUID-based ids built elsewhere here, which all
     * contain "__".
     */
    private PermissionObject getReadPermissions(  ArrayList pathList, PermissionObject parentObject ){
        
        AdventNetResourceBundle rb = popupReqParams.getRb();
        PermissionObject  readPermissions = null;
        readPermissions = new PermissionObject(parentObject, rb.getString("admp.ad_delegation.create_security_role.available_permission.read_permissions"), 
                String.valueOf(READ_PERMISSIONS), READ_PERMISSIONS, topSelectedNodes, undeterminedNodes);
        pathList.add("readPermissions"); 
        return readPermissions;
    }

    private PermissionObject getModifyPermissions(  ArrayList pathList, PermissionObject parentObject ){
        
        AdventNetResourceBundle rb = popupReqParams.getRb();
        PermissionObject  modifyPermissions = null;
        modifyPermissions = new PermissionObject(parentObject, rb.getString("admp.ad_delegation.create_security_role.available_permission.modify_permissions"), 
                String.valueOf(MODIFY_PERMISSIONS), MODIFY_PERMISSIONS, topSelectedNodes, undeterminedNodes);
        pathList.add("modifyPermissions"); 
        return modifyPermissions;
    }

    private PermissionObject getModifyOwner(  ArrayList pathList, PermissionObject parentObject ){
        
        AdventNetResourceBundle rb = popupReqParams.getRb();
        PermissionObject  modifyOwner = null;
        modifyOwner = new PermissionObject(parentObject, rb.getString("admp.ad_delegation.create_security_role.available_permission.modify_owner"), 
                String.valueOf(MODIFY_OWNER), MODIFY_OWNER, topSelectedNodes, undeterminedNodes);
        pathList.add("modifyOwner"); 
        return modifyOwner;
    }
    
    /**
     * Keeps only extended entries whose validAccesses is "8"; labels are the bare display names,
     * and passing null to getPropertyObjects leaves attribute labels unprefixed too.
     */
    private PermissionObject getValidatedWrites( Properties permissions, ArrayList pathList, PermissionObject parentObject ){
        
        AdventNetResourceBundle rb = popupReqParams.getRb();
        PermissionObject  validatedWrites = null;
        validatedWrites = new PermissionObject(parentObject, rb.getString("admp.ad_delegation.create_security_role.available_permission.all_validated_writes"), 
                String.valueOf(VALIDATED_WRITES), VALIDATED_WRITES, topSelectedNodes, undeterminedNodes);
        pathList.add("validatedWrites"); 
        
        ArrayList childList = new ArrayList();
        ArrayList extendedList = (ArrayList)permissions.get("extendedPermission");
        for(int i=0; i< extendedList.size(); i++){
            Properties p = (Properties)extendedList.get(i);
            String validAccesses = getString(p, "validAccesses");
            String displayName = getString(p, "displayName");
            String rightsGUID = getString(p, "rightsGUID");
            ArrayList list = (ArrayList)p.get("properties");
            // An entry matches at most one of "8", "256" and "48", so it lands under at most one
            // of the validated, extended and property set filters.
            if( validAccesses.equals("8") ){
                PermissionObject obj = null;
                obj = new PermissionObject(validatedWrites, displayName, 
                        rightsGUID+"__"+String.valueOf(VALIDATED_WRITES), VALIDATED_WRITES, topSelectedNodes, undeterminedNodes);
                if( list.size() > 0 ){
                    obj.setChildObjectList(getPropertyObjects(list, null,  VALIDATED_WRITES, obj));
                }
                childList.add(obj);
            }
        }
        validatedWrites.setChildObjectList(childList);
        return validatedWrites;
    }
    
    /**
     * Same filter pattern as getValidatedWrites with "256", giving children with ids
     * "<rightsGUID>__256" and unprefixed attribute leaves.
     */
    private PermissionObject getExtendedRights(  Properties permissions, ArrayList pathList, PermissionObject parentObject ){
        
        AdventNetResourceBundle rb = popupReqParams.getRb();
        PermissionObject  extendedRights = null;
        extendedRights = new PermissionObject(parentObject, rb.getString("admp.ad_delegation.create_security_role.available_permission.all_extended_rights"), 
                String.valueOf(EXTENDED_RIGHTS), EXTENDED_RIGHTS, topSelectedNodes, undeterminedNodes);                
        pathList.add("extendedRights"); 
        
        ArrayList childList = new ArrayList();        
        ArrayList extendedList = (ArrayList)permissions.get("extendedPermission");
        for(int i=0; i< extendedList.size(); i++){
            Properties p = (Properties)extendedList.get(i);
            String validAccesses = getString(p, "validAccesses");
            String displayName = getString(p, "displayName");
            String rightsGUID = getString(p, "rightsGUID");
            ArrayList list = (ArrayList)p.get("properties");
            if( validAccesses.equals("256") ){
                PermissionObject obj = null;
                obj = new PermissionObject(extendedRights, displayName, 
                        rightsGUID+"__"+String.valueOf(EXTENDED_RIGHTS), EXTENDED_RIGHTS, topSelectedNodes, undeterminedNodes);
                if( list.size() > 0 ){
                    obj.setChildObjectList(getPropertyObjects(list, null,  EXTENDED_RIGHTS, obj));
                }
                childList.add(obj);
            }
        }
        extendedRights.setChildObjectList(childList);
        return extendedRights;
    }
    
    /**
     * One child per entry of objectClasses, labelled by filling the localized pattern's
     * placeholder with the class name. That name is taken from index 1 of lDAPDisplayName, so each
     * such list needs at least two elements, unlike the other lookups, which use index 0.
     */
    private PermissionObject getCreateAllChildObjects(  Properties permissions,  ArrayList pathList, PermissionObject parentObject ){
        
        AdventNetResourceBundle rb = popupReqParams.getRb();
        PermissionObject  createObjectsPermissions = null;
        createObjectsPermissions = new PermissionObject(parentObject, rb.getString("admp.ad_delegation.create_security_role.available_permission.create_all_child_objects"), 
                String.valueOf(CREATE_OBJECTS), CREATE_OBJECTS, topSelectedNodes, undeterminedNodes);        
        pathList.add("createObjectsPermissions"); 
        
        ArrayList childList = new ArrayList();        
        ArrayList list = (ArrayList)permissions.get("objectClasses");
        for(int i=0; i< list.size(); i++){
            Properties p = (Properties)list.get(i);
            String ldapDisplayName = getString(p, "lDAPDisplayName", 1);
            String rightsGUID = getString(p, "schemaIDGUID");
            PermissionObject createObj = null;
            // MessageFormat applies its own quoting rules to the pattern, so the localized text
            // must be written as a MessageFormat pattern.
            createObj = new PermissionObject(createObjectsPermissions, 
                    MessageFormat.format(rb.getString("admp.ad_delegation.create_security_role.available_permission.create_objects"), ldapDisplayName), 
                    rightsGUID+"__"+String.valueOf(CREATE_OBJECTS), CREATE_OBJECTS, topSelectedNodes, undeterminedNodes);
            childList.add(createObj);                
        }
        createObjectsPermissions.setChildObjectList(childList);
        return createObjectsPermissions;
    }

    /**
     * Same as getCreateAllChildObjects with DELETE_OBJECTS, so a class with GUID g yields id
     * "g__1" under create and "g__2" under delete.
     */
    private PermissionObject getDeleteAllChildObjects(  Properties permissions,  ArrayList pathList, PermissionObject parentObject ){
        
        AdventNetResourceBundle rb = popupReqParams.getRb();
        PermissionObject  deleteObjectsPermissions = null;
        deleteObjectsPermissions = new PermissionObject(parentObject, rb.getString("admp.ad_delegation.create_security_role.available_permission.delete_all_child_objects"), 
                String.valueOf(DELETE_OBJECTS), DELETE_OBJECTS, topSelectedNodes, undeterminedNodes) ;       
        pathList.add("deleteObjectsPermissions"); 
        
        ArrayList childList = new ArrayList();        
        ArrayList list = (ArrayList)permissions.get("objectClasses");
        for(int i=0; i< list.size(); i++){
            Properties p = (Properties)list.get(i);
            String ldapDisplayName = getString(p, "lDAPDisplayName", 1);
            String rightsGUID = getString(p, "schemaIDGUID");
            PermissionObject deleteObj = null;
            deleteObj = new PermissionObject(deleteObjectsPermissions, 
                    MessageFormat.format(rb.getString("admp.ad_delegation.create_security_role.available_permission.delete_objects"), ldapDisplayName), 
                    rightsGUID+"__"+String.valueOf(DELETE_OBJECTS), DELETE_OBJECTS, topSelectedNodes, undeterminedNodes);
            childList.add(deleteObj);                
        }
        deleteObjectsPermissions.setChildObjectList(childList);
        return deleteObjectsPermissions;
    }
        
    /**
     * Last child in both tree shapes.
     */
    private PermissionObject getListObject(  ArrayList pathList, PermissionObject parentObject ){
        
        AdventNetResourceBundle rb = popupReqParams.getRb();
        PermissionObject  listObject = null;
        listObject = new PermissionObject(parentObject, rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.listobject"), 
                String.valueOf(LIST_OBJECTS), LIST_OBJECTS, topSelectedNodes, undeterminedNodes);        
        pathList.add("listObject"); 
        return listObject;
    }
    
    
    // for schema classes
    ArrayList schemaIDGuidList = new ArrayList();
    /**
     * Parallel to schemaIDGuidList: the entry at each index is the distinguished name of the class
     * whose GUID sits at the same index, and index 0 of both holds the text "null".
     */
    ArrayList adsPathList = new ArrayList();
    /**
     * Set by fillTreeDataModel before initSchemaValues and the permissions lookup read it.
     */
    String domainName = "";
    /**
     * Loads the lists only while schemaIDGuidList is empty, so later calls on the same instance
     * reuse the first load even if domainName has changed. Classes are ordered by display name,
     * and a display specifier entry "<name>-display" replaces the LDAP name with its first value.
     */
    public void initSchemaValues() throws Exception {
        
        AdventNetResourceBundle rb = popupReqParams.getRb();
        Long loginId = popupReqParams.getLoginId();
        if( schemaIDGuidList == null || schemaIDGuidList.size() == 0 ){
            ArrayList schemaList = ADHandler.getSchemaObjects(domainName, loginId );
            Properties displayProp = ADHandler.getDisplaySpecifiers(domainName, loginId);
            
            ArrayList names = new ArrayList();
            ArrayList  guids = new ArrayList();
            ArrayList  paths = new ArrayList();
            Properties properties = new Properties();
            
            for(int i=0; i< schemaList.size(); i++ ){
                Properties p = (Properties)schemaList.get(i);
                String ldapDisplayName = getString(p, "lDAPDisplayName");
                String schemaId = getString(p, "schemaIDGUID");
                String distinguishedName = getString(p,"distinguishedName");
                // The override changes only the sort key and lookup name; the GUID and path still
                // belong to the same class.
                if(displayProp.get(ldapDisplayName+"-display") != null ){
                    ArrayList values = (ArrayList)displayProp.get(ldapDisplayName+"-display");
                    ldapDisplayName = (String)values.get(0);
                }
                names.add(ldapDisplayName);
                guids.add(schemaId);
                paths.add(distinguishedName);
            }
            
            // TreeSet sorts and drops duplicate names, and indexOf finds the first match, so of
            // the classes sharing a display name only the first is kept. Names [B, A, B] with
            // guids [g1, g2, g3] give schemaIDGuidList [g2, g1].
            TreeSet sort = new TreeSet((ArrayList)names.clone());
            Iterator it = sort.iterator();
            while(it.hasNext()){
                String s = (String)it.next();
                int index = names.indexOf(s);
                schemaIDGuidList.add(guids.get(index));
                adsPathList.add(paths.get(index));
            }
            // Inserting at index 0 in both lists keeps them aligned, turning the example above
            // into ["null", g2, g1].
            schemaIDGuidList.add(0, "null");
            adsPathList.add(0, "null");
        }
    }

    /**
     * Reads the first element of the list stored under key.
     */
    private String getString(Properties p, String key){
        return getString(p,key,0);
    }
    
    /**
     * Each value in these Properties is a list of strings; a missing key or a list too short for
     * index throws rather than returning null.
     */
    private String getString(Properties p, String key, int index){
        ArrayList l = (ArrayList)p.get(key);
        return (String)l.get(index);
    }
    

    private ArrayList getPropertyObjects( ArrayList list, String readWrite, long accessMask, PermissionObject parentObject ){
        
        ArrayList childList = new ArrayList();
        for(int i=0; i< list.size(); i++ ){
            Properties p = (Properties)list.get(i);
            String  displayName = getString(p, "ldapDisplayName");
            String schemaIDGuid = getString(p, "schemaIDGUID");
            if( readWrite != null ){
                displayName = readWrite+" "+displayName;
            }
            // The mask is joined as a long, so VALIDATED_WRITES gives an id such as "g__8".
            PermissionObject  o = new PermissionObject(parentObject, displayName, schemaIDGuid+"__"+accessMask, accessMask, topSelectedNodes, undeterminedNodes);            
            childList.add(o);
        }
        return childList;
        
    }
    
    /**
     * Returns the DOMAIN_NAME property of the default domain chosen for this login and action; the
     * lookup must return non-null properties, or the getProperty call throws.
     */
    private String getDomain(Long loginId, Hashtable domainVsactions){
        Properties selectedDomain = HDTDomainHandler.getDefaultDomainForTechinician(loginId, domainVsactions, DELEGATE_ROLE_ACTION_ID);
        return selectedDomain.getProperty("DOMAIN_NAME");
    }
}
