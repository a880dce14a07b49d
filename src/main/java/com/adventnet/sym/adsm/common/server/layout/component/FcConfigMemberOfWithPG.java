/*
 * Manages a member-of form component with a primary group, plus the groups to strip from an
 * object: a list of group options to remove and a flag for removing every existing group. State
 * comes in through init (from JSON or layout rows) and goes out through serializeToJSONObject,
 * addRow and the bulk-table methods. It is filled from CSV, from bulk rows, or from directory
 * values in setValuesFromAD. setValuesFromAD stores the directory's current groups as a cloned
 * field in the AD data container, which dontUpdateMemberOfToAD later reads. The attribute list is
 * read by position: index 0 member-of, 1 primary group, 2 remove-member-of. getAppendToADSetting
 * decides whether directory groups are merged with or overridden by template groups.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayout;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcConfigMemberOfWithPG  extends FcMemberOfWithPG
{
  /**
   * When true, every existing group of the object is to be removed. It is read from
   * IS_REMOVE_EXISTING_GROUP or the isRemoveExistingGroup JSON key, and is stored in bulk tables
   * as a "-" MEMBER_OF marker row.
   */
  boolean isRemoveExistingGroup=false;
  /**
   * Set from the appendValue JSON key, and only in the two-argument init.
   */
  private boolean appendValue=false;
  /**
   * Groups to strip from the object, one option each; where filled from CSV or bulk rows, each
   * value is a group DN. The setter and the CSV and bulk-table loaders replace the whole list
   * rather than appending to it.
   */
  ArrayList<FcOption> toBeRemovedGroupsOptionList=new ArrayList<FcOption>();    
  @Override
  public void init(FcLayoutField fcLayoutField){
     // Empty JSON sends the two-argument init down its persistence branch, which loads the flag
     // for this layout field from the database.
     init(fcLayoutField,new JSONObject());
  }
  
  /**
   * Parses the same JSON keys as the two-argument init but takes the flag from the given
   * DataObject instead of a fresh persistence query, and does not read appendValue.
   */
  @Override
  public void init(DataObject dataObject,FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
    super.init(dataObject,fcLayoutField, fcComponentJsonObject);
    try {
      if(fcComponentJsonObject.length()==0){
        // Looks up the component's row for this layout field. Only IS_REMOVE_EXISTING_GROUP is
        // taken from it, so with no row the flag keeps its default false.
        Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(),0);
        if(dataObject!=null){
           Row r= dataObject.getRow(layoutDatatableName, cri);
           if(r!=null) {
           isRemoveExistingGroup=(Boolean)r.get("IS_REMOVE_EXISTING_GROUP");
           }
        }
        else{
            try {
              // A null DataObject is only reported as a printed stack trace; the flag stays as it
              // was and init carries on.
              throw new Exception("FcConfigMemberOfWithPG -- Exception in init with DataObject");
            } catch (Exception ex) {
             ex.printStackTrace();
            }
        }
      }
      else{
        // Each getBoolean or getString throws if its key is missing, and the outer catch then
        // skips every later key. For example, a JSON lacking showAddBtn leaves showRemBtn,
        // guidJSON and the removal list unread.
        isRemoveExistingGroup= fcComponentJsonObject.getBoolean("isRemoveExistingGroup");
        showAddBtn=fcComponentJsonObject.getBoolean("showAddBtn");
        showRemBtn=fcComponentJsonObject.getBoolean("showRemBtn");
        // guidJSON and GroupTypeJSON arrive as strings holding JSON objects, matching how
        // serializeToJSONObject writes them.
        guidObj= new JSONObject(fcComponentJsonObject.getString("guidJSON"));
        if(fcComponentJsonObject.has("GroupTypeJSON")) {
        groupTypeObj= new JSONObject(fcComponentJsonObject.getString("GroupTypeJSON"));
        }
        if(fcComponentJsonObject.has("toBeRemovedGroupsOption")) {
          JSONArray fcOptionsJsonArr= fcComponentJsonObject.getJSONArray("toBeRemovedGroupsOption");
          for(int i=0; i<fcOptionsJsonArr.length(); i++) {
            JSONObject fcOptionJsonObj= fcOptionsJsonArr.getJSONObject(i);
            FcOption fcOption= new FcOption(fcOptionJsonObj.getString("value"),fcOptionJsonObj.getString("label"),fcOptionJsonObj.getBoolean("isSelected"));
            // An option is dropped only when both value and label are empty; an entry with just a
            // label is kept.
            if(!(fcOption.getValue().equals("")) || !(fcOption.getLabel().equals("")))
            {
              toBeRemovedGroupsOptionList.add(fcOption);
            }
          }            
        }
        if(fcComponentJsonObject.has("userModifiedInUI")){
          userModifiedInUI=fcComponentJsonObject.getBoolean("userModifiedInUI");
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  @Override
  public void init(FcLayoutField fcLayoutField,JSONObject fcComponentJsonObject){
    try {
      
      super.init(fcLayoutField,fcComponentJsonObject);
      if(fcComponentJsonObject.length()==0)
      {    
        Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(),0);
        // Queries persistence directly; an empty result leaves the flag unchanged.
        DataObject dataObject= CommonUtil.getPersistence().get(layoutDatatableName, cri);
        if(!dataObject.isEmpty())
        {
          Row r= dataObject.getFirstRow(layoutDatatableName);
          isRemoveExistingGroup=(Boolean)r.get("IS_REMOVE_EXISTING_GROUP");
        }        
      }
      else
      {
      isRemoveExistingGroup= fcComponentJsonObject.getBoolean("isRemoveExistingGroup");
      showAddBtn=fcComponentJsonObject.getBoolean("showAddBtn");
      showRemBtn=fcComponentJsonObject.getBoolean("showRemBtn");
      guidObj= new JSONObject(fcComponentJsonObject.getString("guidJSON"));
      // appendValue is required on this path: if the key is missing, the exception stops parsing
      // before GroupTypeJSON, the removal list and userModifiedInUI.
      appendValue= fcComponentJsonObject.getBoolean("appendValue");
      if(fcComponentJsonObject.has("GroupTypeJSON")) {
        groupTypeObj= new JSONObject(fcComponentJsonObject.getString("GroupTypeJSON"));
        }
      if(fcComponentJsonObject.has("toBeRemovedGroupsOption"))
      {
        JSONArray fcOptionsJsonArr= fcComponentJsonObject.getJSONArray("toBeRemovedGroupsOption");
        for(int i=0; i<fcOptionsJsonArr.length(); i++)
        {
          JSONObject fcOptionJsonObj= fcOptionsJsonArr.getJSONObject(i);
          FcOption fcOption= new FcOption(fcOptionJsonObj.getString("value"),fcOptionJsonObj.getString("label"),fcOptionJsonObj.getBoolean("isSelected"));
          if(!(fcOption.getValue().equals("")) || !(fcOption.getLabel().equals("")))
          {
            toBeRemovedGroupsOptionList.add(fcOption);
          }
        }  
      }
      if(fcComponentJsonObject.has("userModifiedInUI")){
        userModifiedInUI=fcComponentJsonObject.getBoolean("userModifiedInUI");
      }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  @Override
  public JSONObject serializeToJSONObject()
  {
    JSONObject fcMultipleSelectionJsonObject=new JSONObject();
   
    try {
      // Starts from the superclass JSON and adds this class's keys. If an exception hits part-way,
      // for example from a null groupTypeObj, the object is returned holding only the keys put
      // before it.
      fcMultipleSelectionJsonObject=super.serializeToJSONObject();
      fcMultipleSelectionJsonObject.put("isRemoveExistingGroup", isRemoveExistingGroup);
      fcMultipleSelectionJsonObject.put("GroupTypeJSON", groupTypeObj.toString());
      fcMultipleSelectionJsonObject.put("guidJSON", guidObj.toString());
      fcMultipleSelectionJsonObject.put("showAddBtn", showAddBtn);
      fcMultipleSelectionJsonObject.put("showRemBtn", showRemBtn);
      fcMultipleSelectionJsonObject.put("appendValue", getAppendValue());
      fcMultipleSelectionJsonObject.put("userModifiedInUI", userModifiedInUI);
      JSONArray fcOptionArray=new JSONArray();
      for(int i=0;i<toBeRemovedGroupsOptionList.size();i++)
      {
        FcOption fcOption=toBeRemovedGroupsOptionList.get(i);
        JSONObject fcOptionJsonObject=fcOption.serializeToJSONObject();
        fcOptionArray.put(fcOptionJsonObject);
      }
      // Written as an array of serialized options, which init reads back by value, label and
      // isSelected, dropping entries where both value and label are empty.
      fcMultipleSelectionJsonObject.put("toBeRemovedGroupsOption", fcOptionArray);
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    return fcMultipleSelectionJsonObject;
    
  }
  

  @Override
  public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException{
    // A template component id of 0 selects the modification path in the three-argument overload.
    addRow(fcFieldRow,dataObj,0L);
  }
  
  @Override
  public void addRow(Row fcFieldRow, DataObject dataObj, Long crossCopyTemplateComponentId) throws DataAccessException
  {
    // The Long is unboxed for the comparison, so a null id throws NullPointerException to the
    // caller.
    if(crossCopyTemplateComponentId==0){
      addRowForModification(fcFieldRow, dataObj,fcOptionList,isRemoveExistingGroup,groupTypeObj,guidObj,layoutDatatableName);
    }
    else{
      // For a cross copy, rows are written only when the source template component forwards to
      // FcMemberOfWithPG (case-insensitive); any other forward location writes nothing. The
      // creation rows go to the FcMemberOfVals table and do not carry the remove flag.
      String dpClassName=FcDefaultLayout.getInstance().getComponentForwardLocation(crossCopyTemplateComponentId);
      if(dpClassName.equalsIgnoreCase("FcMemberOfWithPG")){
        FcMemberOf.addRowForCreation(fcFieldRow,dataObj,fcOptionList,groupTypeObj,guidObj,"FcMemberOfVals");
      }
    }
  }
  
  /**
   * Writes one row per option with its GROUPTYPE and OBJECT_GUID looked up by the option value. An
   * option missing from either JSON object leaves those columns unset and its row is still written.
   */
  public static void addRowForModification(Row fcFieldRow, DataObject dataObj, ArrayList<FcOption> argFcOptionList, boolean argRemoveExistingGroup, JSONObject argGroupTypeObj, JSONObject argGuidObj, String argLayoutDatatableName ){
    
    try {
      // An empty option list adds no rows. The outer catch swallows any failure, so rows added
      // before it stay in the DataObject and the remaining options are skipped.
      for(int i=0; i<argFcOptionList.size(); i++){
        Row r=new Row(argLayoutDatatableName);
        r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
  
        FcOption option=argFcOptionList.get(i);
        r.set("VALUE", option.getValue());
        r.set("LABEL", option.getLabel());
        r.set("IS_SELECTED", option.getIsSelected());
        try {
          // getInt also parses numeric strings, so a type stored as "-1" by setValuesFromAD is
          // written as -1. Because the type is read first, a missing type key also skips
          // OBJECT_GUID, while a missing GUID key still leaves GROUPTYPE set.
          r.set("GROUPTYPE", (Integer)argGroupTypeObj.getInt(option.getValue()));
          r.set("OBJECT_GUID", argGuidObj.getString(option.getValue()));
        } catch (Exception e) {}
        // Every row repeats the same remove flag, which is why init can read it back from a single
        // row.
        r.set("IS_REMOVE_EXISTING_GROUP", argRemoveExistingGroup);
        dataObj.addRow(r);
      }
      
    } catch (Exception e) {
    }
    
  }
  
  @Override
  public void mergeADValues(FcLayoutField adDataField,FcLayoutField userDataField,Properties configProps){
    try {      
      // If the user's component was edited in the UI, the method returns before any merge, so no
      // directory groups are merged.
      if(userDataField != null){
        FcConfigMemberOfWithPG userCom=(FcConfigMemberOfWithPG)userDataField.getIComponent();
        if(userCom.userModifiedInUI){
          return;
        }
      }
      boolean removeMemberOfFromCSV = false;
      ArrayList csvLdapNames,selectedLdapNames;
      // True merges directory groups into the template list. False overrides, only bringing in the
      // directory's primary group when the template has none.
      boolean appendToAD = getAppendToADSetting(configProps);
      //appendToAD ==true means merge else override
      if(appendToAD){
        Long componentId=adDataField.getComponentId();
        // Component id 62 is the only id this merge branch handles.
        if(componentId==62){
          FcConfigMemberOfWithPG adCom=(FcConfigMemberOfWithPG)adDataField.getIComponent();
          ArrayList<FcOption> thisValue=getFcOptionList();
          ArrayList<FcOption> adValue=adCom.getFcOptionList();
          for(int i=0;i<adValue.size();i++){
            FcOption option=null;
            FcOption adValueObj=adValue.get(i);
            // When this component already has a primary-group option, each directory option is
            // copied unselected, so the directory's primary flag does not compete with the
            // existing one.
            if(getPGFcOption()!= null){
              option=adValue.get(i);
              adValueObj=new FcOption(option.getValue(),option.getLabel(),false);
            }
            
            // A group already present is skipped. For a new one the option is added before its
            // GUID and type are copied; if the directory maps lack that DN, getString or getInt
            // throws, the catch ends the merge, and the option stays without map entries.
            if(!contains(thisValue,adValueObj)){
                 thisValue.add(adValueObj);
              guidObj.put(adValueObj.getValue(), adCom.guidObj.getString(adValueObj.getValue()));
                 groupTypeObj.put(adValueObj.getValue(), adCom.groupTypeObj.getInt(adValueObj.getValue()));
             }
             
          }
        }
      }
      else{        
        // In override mode, a template without a primary group takes the directory's primary
        // group, with its GUID and type, unless an equal option is already listed.
        if(getPGFcOption() == null){
          FcConfigMemberOfWithPG adCom =(FcConfigMemberOfWithPG)adDataField.getIComponent();
          ArrayList<FcOption> adFieldVal =adCom.getFcOptionList();
          ArrayList<FcOption> thisValue=getFcOptionList();
           FcOption adValueObj=null;
           if(adCom.getPGFcOption() != null){
             adValueObj =adCom.getPGFcOption();
             if(!contains(thisValue,adValueObj)){
                thisValue.add(adValueObj);
                  guidObj.put(adValueObj.getValue(), adCom.guidObj.getString(adValueObj.getValue()));
                 groupTypeObj.put(adValueObj.getValue(), adCom.groupTypeObj.getInt(adValueObj.getValue()));
             }         
              
           }
        }
       if(configProps != null){
         csvLdapNames = (ArrayList)configProps.get("csvLdapNames");
         selectedLdapNames = (ArrayList)configProps.get("selectedLdapNames");
         // This applies when the CSV carries memberOf but the user did not select it. With
         // removeMemberOf selected and the remove flag set, the option list is cut down to a clone
         // of the primary option alone. Without a primary option the list is left as it is. A null
         // csvLdapNames or selectedLdapNames throws and is caught.
         if(csvLdapNames.contains("memberOf") && !selectedLdapNames.contains("memberOf")){
           if (selectedLdapNames.contains("removeMemberOf") && isRemoveExistingGroup) {
             removeMemberOfFromCSV = true;
           }
           
           if(removeMemberOfFromCSV){
             FcOption pgOption = getPGFcOption();
             if(pgOption!= null){
               pgOption=pgOption.clone();
             }

             if(pgOption != null){
               ArrayList<FcOption> valueList = new ArrayList<FcOption>();
               valueList.add(pgOption);
               setFcOptionList(valueList);
             }
           }
         }
       }
        
      }
      
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  @Override
  public void removeValues(FcLayoutField adDataField){
    try {
      // For component id 62, each directory option found in this list removes one matching entry.
      // Example: this {A,B,C} with directory {A,B} leaves {C}.
      Long componentId=adDataField.getComponentId();
      if(componentId==62){
        FcConfigMemberOfWithPG adCom=(FcConfigMemberOfWithPG)adDataField.getIComponent();
        ArrayList<FcOption> thisValue=getFcOptionList();
        ArrayList<FcOption> adValue=adCom.getFcOptionList();
        for(int i=0;i<adValue.size();i++){
          FcOption adValueObj=adValue.get(i);
          int removeindex =containsAndGetIndex(thisValue,adValueObj);
          if(removeindex != -1){
             thisValue.remove(removeindex);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  /**
   * Works like removeValues(FcLayoutField), but a directory group is kept when the client field
   * still lists it. Example: this {A,B,C}, directory {A,B}, client {B} leaves {B,C}.
   */
  public void removeValues(FcLayoutField adDataField,FcLayoutField fromClientField){
    try {
      Long componentId=adDataField.getComponentId();
      if(componentId==62){
        FcConfigMemberOfWithPG adCom=(FcConfigMemberOfWithPG)adDataField.getIComponent();
        FcConfigMemberOfWithPG clientCom=(FcConfigMemberOfWithPG)fromClientField.getIComponent();
        ArrayList<FcOption> thisValue=getFcOptionList();
        ArrayList<FcOption> adValue=adCom.getFcOptionList();
        ArrayList<FcOption> clientValue=clientCom.getFcOptionList();
        for(int i=0;i<adValue.size();i++){
          FcOption adValueObj=adValue.get(i);
          int removeindex =containsAndGetIndex(thisValue,adValueObj);
          int clientIndex=containsAndGetIndex(clientValue,adValueObj);
          if(removeindex != -1 && clientIndex==-1){
             thisValue.remove(removeindex);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Reports whether existing directory group memberships are to be cleared, which is the remove
   * flag itself.
   */
  public boolean clearExistingADData(){
    return isRemoveExistingGroup;
  }
  
  @Override
  public void applyTemplate(FcLayoutField userDataField){
     // Only a user field with component id 62 is applied; any other id leaves the template
     // unchanged.
     Long componentId=userDataField.getComponentId();
  if(componentId==62){
    FcConfigMemberOfWithPG userC=(FcConfigMemberOfWithPG)userDataField.getIComponent();
    ArrayList<FcOption> userValue=userC.getFcOptionList();
    ArrayList<FcOption> removeGroupList= userC.getToBeRemovedGroupsOptionList();
    boolean userCRemoveExistingGroup=userC.getIsRemoveExistingGroup();
    logg.log(Level.INFO," User Value updated over the template value for Member Of Selection ");
    // A value edited in the UI, with no removals and no remove flag, replaces the template list
    // even when empty, so a user who cleared every group keeps the empty list. In any other case
    // an empty user list keeps the template's groups.
    if(removeGroupList.isEmpty() && !userCRemoveExistingGroup && userC.userModifiedInUI){
      setFcOptionList(userValue);
      this.guidObj = userC.getGuidObj();
      this.unauthorizedGroups = userC.getUnAuthorisedGroups();
      this.groupTypeObj = userC.getGroupTypeObj();
    }
    else{
      if( (!userValue.isEmpty()) ){
        setFcOptionList(userValue);
        this.guidObj = userC.getGuidObj();
        this.unauthorizedGroups = userC.getUnAuthorisedGroups();
        this.groupTypeObj = userC.getGroupTypeObj();
      }
    }   
    // The removal list, out-of-scope groups and remove flag are taken from the user component in
    // both branches, even when the option list was not.
    setToBeRemovedGroupsOptionList(removeGroupList);
    this.outOfScopeGroups = userC.getOutOfScopeGroups();
    this.isRemoveExistingGroup= userC.getIsRemoveExistingGroup();
  }
}

    
/**
 * Delegates with AD comparison off, so any difference in the removal list or flag counts as a
 * change.
 */
public boolean isUserChangedValue(FcLayoutField toClientField){
  return isUserChangedValue(toClientField,false);
}
  
@Override
  public boolean isUserChangedValue(FcLayoutField toClientField,boolean adValueComparsion){
  // The superclass compares the option list first; the removal list and flag are checked only when
  // it finds no change.
  boolean returnValue= super.isUserChangedValue(toClientField);
  if(returnValue == false){
    FcConfigMemberOfWithPG toClientC=(FcConfigMemberOfWithPG)toClientField.getIComponent();
    ArrayList<FcOption> toClientValue=toClientC.getToBeRemovedGroupsOptionList();
    ArrayList<FcOption> fromClientValue=getToBeRemovedGroupsOptionList();
    if(!super.isEquals(fromClientValue, toClientValue)|| (this.isRemoveExistingGroup!=toClientC.getIsRemoveExistingGroup())){
      // With AD comparison on and a non-empty removal list, a change counts only when a group to
      // remove is one of the directory groups and is not the directory primary group, compared
      // case-insensitively. Example: with directory {A primary, B}, removals {A} give false and
      // {A,B} give true.
      if(adValueComparsion && !fromClientValue.isEmpty() ){
        ArrayList<String> adGroupListValues = new ArrayList<String>(); 
        String adPrimaryGroupDN="";
        for (FcOption option : toClientC.getFcOptionList()) {
          adGroupListValues.add(option.getValue().toLowerCase());
          if(option.getIsSelected()){
            adPrimaryGroupDN=option.getValue();
          }
        }
        
        for (FcOption option : fromClientValue) {
          if(adGroupListValues.contains(option.getValue().toLowerCase()) && !adPrimaryGroupDN.equalsIgnoreCase(option.getValue())){
            returnValue = true;
            break;
          }
          // Reset after each non-matching option, while the break on the first match keeps true,
          // so the result is whether any option matched.
          returnValue = false;
        }
      }else{
        returnValue=true;  
      }
    }
  }
  return returnValue;
}

  @Override
  public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification){
    // Passes null config properties, so after the superclass step only the removal attribute is
    // set.
    setAttributesToAD(fcLayoutField,isModification,null);
  }
  
  
  @Override
  public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps){
    
    super.setAttributesToAD(fcLayoutField, isModification);
    ArrayList<FcAttributes> fcAttributesList=fcLayoutField.getFcAttributeList();
    // The attribute list must hold at least three entries in this order: member-of, primary group,
    // remove-member-of. A shorter list throws IndexOutOfBoundsException, which is not caught here.
    FcAttributes  memberOfAttr= fcAttributesList.get(0);
    FcAttributes  primaryGroupAttr= fcAttributesList.get(1);
    FcAttributes  removeMemberOfAttr= fcAttributesList.get(2);
    // Group DNs to remove are sent only on modification; on creation, or with no removals, the
    // attribute is cleared to null.
    if(isModification &&  !toBeRemovedGroupsOptionList.isEmpty()) {
      ArrayList<String> tempList = new ArrayList<String>();
      for(int i=0; i<toBeRemovedGroupsOptionList.size(); i++) {
        FcOption option = toBeRemovedGroupsOptionList.get(i);
        tempList.add(option.getValue()); 
      }
      removeMemberOfAttr.setAttributeValue(tempList);
    }else{
      removeMemberOfAttr.setAttributeValue(null);
    }
    
    if(configProps != null){
      ArrayList csvLdapNames;
      ArrayList selectedLdapNames;
      
      String memberOfLdapName = memberOfAttr.getAttribLdapName();
      String primaryGroupLdapName = primaryGroupAttr.getAttribLdapName();
      String removeMemberOfLdapName = removeMemberOfAttr.getAttribLdapName();
      
      csvLdapNames = (ArrayList)configProps.get("csvLdapNames");
      selectedLdapNames = (ArrayList)configProps.get("selectedLdapNames");
      // configProps must hold a Boolean under overrideTemplateConfig, otherwise unboxing throws
      // uncaught. isUserData may be absent and then counts as false.
      boolean overrideTemplateConfig = ((Boolean)configProps.get("overrideTemplateConfig")).booleanValue();
      boolean isUserData = configProps.get("isUserData") !=null ? ((Boolean)configProps.get("isUserData")).booleanValue():false;
      // An attribute present as a CSV header but not selected by the user is excluded from the
      // update. Member-of gets its own handling because its value depends on the primary group.
      if(csvLdapNames.contains(memberOfLdapName) && !selectedLdapNames.contains(memberOfLdapName)){
        dontUpdateMemberOfToAD(fcLayoutField,configProps);
      }
      if(csvLdapNames.contains(primaryGroupLdapName) && !selectedLdapNames.contains(primaryGroupLdapName)){
        dontUpdateAttributeInAD(primaryGroupAttr);
      }
      if(csvLdapNames.contains(removeMemberOfLdapName) && !selectedLdapNames.contains(removeMemberOfLdapName)){
        dontUpdateAttributeInAD(removeMemberOfAttr);
      }
      // For user data, an empty option list clears member-of and primary group. With
      // removeMemberOf selected and the remove flag set, the removal attribute becomes an empty
      // list rather than null.
      if(isUserData){
        if(fcOptionList.isEmpty()){
          memberOfAttr.setAttributeValue(null);
          primaryGroupAttr.setAttributeValue(null);
        }
        if(selectedLdapNames.contains("removeMemberOf") && isRemoveExistingGroup){
          ArrayList<String> tempList = new ArrayList<String>();
          removeMemberOfAttr.setAttributeValue(tempList);
        }
      }
    }        
  }
  
  
 /**
  * Sets member-of when its CSV column was not selected. Example: primary P and directory groups
  * {P, G1} give member-of [P, G1]; with removeMemberOf selected and the flag set, it is [P] alone.
  */
 private void dontUpdateMemberOfToAD(FcLayoutField fcLayoutField,Properties configProps){
   ArrayList<FcAttributes> fcAttributesList=fcLayoutField.getFcAttributeList();
   FcAttributes  memberOfAttr= fcAttributesList.get(0);
   FcAttributes  primaryGroupAttr= fcAttributesList.get(1);
   String primaryGroupLdapName = primaryGroupAttr.getAttribLdapName();
   ArrayList csvLdapNames,selectedLdapNames;
   boolean removeMemberOfFromCSV = false;
   csvLdapNames = (ArrayList)configProps.get("csvLdapNames");
   selectedLdapNames = (ArrayList)configProps.get("selectedLdapNames");
   // The primary group value must be a String DN. With no primary group value, only member-of is
   // excluded.
   if(primaryGroupAttr.getAttribValue() != null){
    ArrayList<String> tempList = new ArrayList<String>();
    FcFormDataContainer adDataContainer =(FcFormDataContainer)configProps.get("adDataContainer");
    tempList.add((String)primaryGroupAttr.getAttribValue());
    if(selectedLdapNames.contains("removeMemberOf") && isRemoveExistingGroup){
      removeMemberOfFromCSV = true;
    }
    if(removeMemberOfFromCSV){
      memberOfAttr.setAttributeValue(tempList);
      return;
    }
    // Directory groups come from the field stored in the AD data container by setValuesFromAD.
    // Duplicates are skipped by exact string match, so two DNs differing only in case both appear.
    if(adDataContainer!=null && adDataContainer.get(fcLayoutField.getFieldId()) !=null){
      FcConfigMemberOfWithPG adDataMemberOf =(FcConfigMemberOfWithPG)adDataContainer.get(fcLayoutField.getFieldId()).getIComponent();
      for (int i = 0; i < adDataMemberOf.fcOptionList.size(); i++) {
        FcOption option = adDataMemberOf.fcOptionList.get(i);
        if(!tempList.contains(option.getValue())){
          tempList.add(option.getValue());
        }
      }
    }
    // Unless the primary group column was also selected, both member-of and primary group are
    // excluded from the update.
    if(selectedLdapNames.contains(primaryGroupLdapName)){
      memberOfAttr.setAttributeValue(tempList);
    }
    else{
      dontUpdateAttributeInAD(memberOfAttr);
      dontUpdateAttributeInAD(primaryGroupAttr);
    }
  }
  else{
    dontUpdateAttributeInAD(memberOfAttr);
  }
}
 
  /**
   * Decides merge (true) or override (false), defaulting to the opposite of the remove flag.
   * configProps' appendValues decides only when the flag is clear, the option list is non-empty
   * and overrideTemplateConfig is true. Example: flag false, two options, override true and
   * appendValues false give false.
   */
  private boolean getAppendToADSetting(Properties configProps){
    boolean appendToAD = !getIsRemoveExistingGroup();
    if(configProps != null){
      boolean overrideTemplateConfig = ((Boolean)configProps.get("overrideTemplateConfig")).booleanValue();
      ArrayList selectedLdapNames = (ArrayList)configProps.get("selectedLdapNames");
      
      boolean removeMemberOfFromCSV = false;
      if(selectedLdapNames.contains("removeMemberOf") && isRemoveExistingGroup){
        removeMemberOfFromCSV = true;
      }
      
      if(!getIsRemoveExistingGroup() && !removeMemberOfFromCSV && !(getFcOptionList().isEmpty()) && overrideTemplateConfig){
        appendToAD = ((Boolean) configProps.get("appendValues")).booleanValue();        
      }
    }
    return appendToAD;
  }

  @Override
  public void setValueForBulkDisplay(FcLayoutField fcLayoutField,Properties prop){
    super.setValueForBulkDisplay(fcLayoutField, prop);
    ArrayList<FcAttributes> fcAttributesList=fcLayoutField.getFcAttributeList();
    FcAttributes  removeMemberOfAttr= fcAttributesList.get(2);
    // The removal attribute takes one of three shapes: a list of DNs, Boolean true for remove-all,
    // or null for neither. A non-empty list wins over the flag.
    if(!toBeRemovedGroupsOptionList.isEmpty()) {
      ArrayList<String> tempList = new ArrayList<String>();
      for(int i=0; i<toBeRemovedGroupsOptionList.size(); i++) {
        FcOption option = toBeRemovedGroupsOptionList.get(i);
        tempList.add(option.getValue());
      }
      removeMemberOfAttr.setAttributeValue(tempList);
    }else if(isRemoveExistingGroup){
      removeMemberOfAttr.setAttributeValue(true);
    }
    else{
      removeMemberOfAttr.setAttributeValue(null);
    }
  }
  
  @Override
  public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector,Vector valueVector,ArrayList filledheaders,Properties prop)throws Exception{
    boolean isFilled = super.fillValuesFromCSV(fcLayoutField, headerVector,valueVector,filledheaders,prop);
    
    ArrayList<FcAttributes> fcAttributesList=fcLayoutField.getFcAttributeList();
    FcAttributes  removeMemberOfAttr= fcAttributesList.get(2);
    // Scans for the header that matches the removal attribute's LDAP name, case-insensitively.
    for(int i=0; i<headerVector.size(); i++) {
      String headerLdapName = headerVector.get(i).toString();
      if(removeMemberOfAttr.getAttribLdapName().equalsIgnoreCase(headerLdapName)) {
        String value = valueVector.get(i).toString();
        if(value != null && !value.trim().equals("") && !value.trim().equalsIgnoreCase("false") ){
          // A "true" cell sets remove-all and returns at once, so later headers are not scanned
          // and the removal list keeps its earlier contents.
          if(value.trim().equalsIgnoreCase("true")){
            isRemoveExistingGroup=true;
            isFilled=true;
            userModifiedInUI = false;
            filledheaders.add(headerLdapName);
            return isFilled;
          } else {
            // Any other non-blank value is a multi-value list of DNs. Each is trimmed, escaped as
            // for memberOf, and turned into an unselected option labelled with the name from the
            // DN. The new list replaces the removal list and leaves the flag unchanged.
            String multiValuesArray[] = FcLayoutUtil.getMultiValuesFromCSV(value);
            ArrayList list = new ArrayList();
            for (String string : multiValuesArray) {
              list.add(string.trim());
            }
            ArrayList<String> escapedList = FcLayoutUtil.getEscapedList(list, "memberOf");
            ArrayList<FcOption> removeGroupList = new ArrayList();
            for (String dnString : escapedList) {
              FcOption fcOption = new FcOption(dnString, StrUtil.getNameFromDN(dnString), false);
              removeGroupList.add(fcOption);
            }
            setToBeRemovedGroupsOptionList(removeGroupList);
            isFilled = true;
            filledheaders.add(headerLdapName);
          }
        }else{
          // A blank or "false" cell clears the remove flag and still counts as filled.
          isRemoveExistingGroup=Boolean.FALSE;
          isFilled=Boolean.TRUE;
          userModifiedInUI = false;
          filledheaders.add(headerLdapName);
        } 
      }
    }
   return isFilled;
  }
  
  @Override
   public void addRowForBulkMgmt(FcLayoutField fcLayoutField,DataObject dataObj,Long objectIndexId,Integer objectIndexType,Long templateCategoryId) throws DataAccessException{
    super.addRowForBulkMgmt(fcLayoutField, dataObj,objectIndexId,objectIndexType,templateCategoryId);
    
    ArrayList<FcAttributes> fcAttributesList=fcLayoutField.getFcAttributeList();
    FcAttributes  removeMemberOfAttr= fcAttributesList.get(2);
    
    // Nothing is written or deleted unless there are removals or the remove flag is set, and the
    // removal attribute names a bulk table.
    if(!toBeRemovedGroupsOptionList.isEmpty() || getIsRemoveExistingGroup()) {
      String bulkLayoutTableName = removeMemberOfAttr.getBulkLayoutTableName();
      if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")){
        // For user or directory data, earlier removal rows of this object are deleted first so a
        // rewrite does not pile up duplicates; other index types only add rows.
        if(objectIndexType==FcExecuteActionConstants.userDataId || objectIndexType==FcExecuteActionConstants.adDataId){
          Criteria cri = new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_ID"), objectIndexId, 0);
          cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_TYPE"), objectIndexType, 0));
          cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "REMOVE_SELECTED_GROUP"), "true", 0));
          dataObj.deleteRows(bulkLayoutTableName, cri);
        }
        if(!toBeRemovedGroupsOptionList.isEmpty())
        {
          // Writes one row per DN to remove. The list takes precedence: with both a list and the
          // flag set, no "-" row is written, so the flag is not stored in this table.
          for (FcOption fcOption : toBeRemovedGroupsOptionList) {
            Row row = new Row(bulkLayoutTableName);
            row.set("OBJECT_INDEX_ID", objectIndexId);
            row.set("OBJECT_INDEX_TYPE", objectIndexType);
            row.set("MEMBER_OF", fcOption.getValue());
            row.set("REMOVE_SELECTED_GROUP", true);
            dataObj.addRow(row);
          }
        }
        else if(getIsRemoveExistingGroup()){
            Row row = new Row(bulkLayoutTableName);
            row.set("OBJECT_INDEX_ID", objectIndexId);
            row.set("OBJECT_INDEX_TYPE", objectIndexType);
            // The "-" MEMBER_OF value is the marker that fillFromBulkLayoutTable reads back as
            // remove-all.
            row.set("MEMBER_OF", "-");
            row.set("REMOVE_SELECTED_GROUP", true);
            dataObj.addRow(row);
          }
      }
    }
  }
  
  @Override
   public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj,Long templateCategoryId,Properties prop) throws DataAccessException{
    boolean hasValue=super.fillFromBulkLayoutTable(fcLayoutField, dataObj,templateCategoryId, prop);
     
    ArrayList<FcAttributes> fcAttributesList=fcLayoutField.getFcAttributeList();
    FcAttributes  removeMemberOfAttr= fcAttributesList.get(2);
    String bulkLayoutTableName = removeMemberOfAttr.getBulkLayoutTableName();
    if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")){
      // Only rows marked REMOVE_SELECTED_GROUP are read. An empty DataObject, or one without the
      // table, leaves the removal state untouched.
      if(!dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)){
        Criteria toBeRemovedGroupsCriteria = new Criteria(Column.getColumn(bulkLayoutTableName, "REMOVE_SELECTED_GROUP"), "true", 0);
        Iterator it=dataObj.getRows(bulkLayoutTableName, toBeRemovedGroupsCriteria);
        ArrayList<FcOption> removeGroupOptionList=new ArrayList<FcOption>();
        ArrayList<ArrayList<String>> valueArr=new ArrayList<ArrayList<String>>();
        while(it.hasNext()){
          Row r=(Row)it.next();
          if(r == null){
            continue;
          }
          String dnStr = (String)r.get("MEMBER_OF");
          
          // A "-" row sets remove-all and stops reading, so DN rows after it in iteration order
          // are not loaded.
          if(dnStr.equals("-")){
            isRemoveExistingGroup=true;
            break;
          }
          FcOption fcOption=new FcOption(dnStr, StrUtil.getNameFromDN(dnStr),false);
          removeGroupOptionList.add(fcOption);
        }
        // The removal list is replaced even when no rows matched. hasValue also becomes true when
        // the flag was already set before this call.
        setToBeRemovedGroupsOptionList(removeGroupOptionList);
        if(removeGroupOptionList.size()>0 || isRemoveExistingGroup){
          hasValue=true;
        }
      }
    }
    return hasValue;
  }
  
  @Override
   public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop,boolean showADValue){
    // Passes null config properties, so getAppendToADSetting falls back to the opposite of the
    // remove flag.
    setValuesFromAD(fcLayoutField, adDataContainer, valuesList, prop, showADValue,null);
  }
  
  @Override
  public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop,boolean showADValue,Properties configProps){
    try {
      ArrayList<FcAttributes> fcAttributesList=fcLayoutField.getFcAttributeList();
      FcAttributes fcAttribute=fcAttributesList.get(0);
      String scope=getScope(fcLayoutField);
      String ldapName=fcAttribute.getAttribLdapName();
      FcAttributes  primaryGroupAttr= fcAttributesList.get(1);
      String primaryGroupldapName=primaryGroupAttr.getAttribLdapName();
      FcAttributes  removeMemberOfAttr= fcAttributesList.get(2);
      String removeMemberOfldapName=removeMemberOfAttr.getAttribLdapName();
      boolean isCopiedObject = false;
      if(prop.get("isCopyExecuteFlow") != null){
      isCopiedObject = ((Boolean)prop.get("isCopyExecuteFlow")).booleanValue();
      }
      // valuesList maps LDAP names to value lists: member-of DNs under that attribute's name, and
      // the primary group id as the first element under the primary group's name. Nothing happens
      // unless a primary group value is present.
      ArrayList valueList =(ArrayList)valuesList.get(ldapName);
      ArrayList valueList2 =(ArrayList)valuesList.get(primaryGroupldapName);
      boolean appendToAD = getAppendToADSetting(configProps);
      
      if(valueList2 !=null){
        ArrayList<FcOption> adList=new ArrayList<FcOption>();
        ArrayList adDNList= new ArrayList();
        if(valueList != null){
          // A copy of the member-of DNs. Entries are removed from it as they are matched, so what
          // remains afterwards are groups not found in the group table.
          adDNList=(ArrayList)valueList.clone();
        }
        String primaryGroupDN="";
        String primaryGroupRID=(String)valueList2.get(0);
        // The primary group id is resolved within the domain. When found, it becomes the first,
        // selected option and is taken out of the DN list so it is not added twice.
        Properties primaryGroupProps=GroupHandler.getGroupDetailsFromRID(primaryGroupRID, (String)prop.get("domainName"));
          if(primaryGroupProps.size()>0){
            primaryGroupDN=(String)primaryGroupProps.get("Distinguished_Name");
            groupTypeObj.put((String)primaryGroupProps.get("Distinguished_Name"), GroupHandler.getGroupType((String)primaryGroupProps.get("Distinguished_Name")));
            guidObj.put((String)primaryGroupProps.get("Distinguished_Name"), GroupHandler.getGUID((String)primaryGroupProps.get("Distinguished_Name")));
            FcOption primaryGroupOption =new FcOption((String)primaryGroupProps.get("Distinguished_Name") , (String)primaryGroupProps.get("Display_Name"),true);
            adList.add(primaryGroupOption);
            if(adDNList.contains(primaryGroupDN)){
              adDNList.remove(primaryGroupDN);
            }
      }else if(primaryGroupProps == null && isCopiedObject){
        FcOption defaultGrp = FcLayoutUtil.getDefaultGroupOption((Long)prop.get("templateCategoryId"), (String)prop.get("domainName"), CommonUtil.ADMIN_LOGIN_ID);
        adList.add(defaultGrp);
      }
        
          String cols[]={"OBJECT_GUID","DISTINGUISHED_NAME","GROUP_NAME","GROUP_TYPE","GROUP_SCOPE","GROUPTYPE"};
          String domainDN=DomainUtil.getDefaultNamingContext((String)prop.get("domainName"));
          if(valueList != null){
            // A group table in prop is used when present and non-empty; otherwise groups are
            // queried by DN within this field's scope, fetching the listed columns.
            Hashtable authorizedGroupList = (Hashtable)prop.get("groupDetailsTable");
            if(authorizedGroupList == null || authorizedGroupList.isEmpty()) {
              logg.log(Level.INFO,"Using IN query in memberOf component");
              authorizedGroupList = GroupHandler.getGroupsPropFromDN((String)prop.get("domainName"),(Long)prop.get("loginId"),adDNList,scope,cols);
            }
            Iterator iter=authorizedGroupList.keySet().iterator();
            while(iter.hasNext()){
              String key=(String)iter.next();
              Properties properties=(Properties)authorizedGroupList.get(key);
              String objectGUID=properties.getProperty("OBJECT_GUID");
              String groupType=String.valueOf(properties.get("GROUPTYPE"));
              // Only table entries whose DN is still in the list become options. Each is labelled
              // with the group name, left unselected, and has its type and GUID recorded.
              if(adDNList.contains((String)properties.get("DISTINGUISHED_NAME"))){
                groupTypeObj.put((String)properties.get("DISTINGUISHED_NAME"), groupType);
                guidObj.put((String)properties.get("DISTINGUISHED_NAME"), objectGUID);
                FcOption fcOption=new FcOption((String)properties.get("DISTINGUISHED_NAME"), (String)properties.get("GROUP_NAME"),false);
                adList.add(fcOption);
                adDNList.remove(fcOption.getValue());
              }
            }
            // Leftover DNs are still shown, with group type "-1", a single-space GUID and a label
            // taken from the DN. For copied objects, groups reported as unauthorized for the login
            // are skipped; in all other cases no such check runs.
            if(!adDNList.isEmpty()){
              ArrayList<String> unAuthGrpLst = new ArrayList<String>();
              if(isCopiedObject){
                unAuthGrpLst = GroupHandler.getUnAuthorisedGroups((String)prop.get("domainName"),(Long) prop.get("loginId"),adDNList,scope);
              }
              Iterator itr = adDNList.iterator();
              while(itr.hasNext()){
                String distinguishedName = (String)itr.next();
                if(unAuthGrpLst.contains(distinguishedName)){
                  // groups the login is not authorized for are skipped
                }else{
                  groupTypeObj.put(distinguishedName,"-1");
                  guidObj.put(distinguishedName," ");
                  FcOption fcOption=new FcOption(distinguishedName, StrUtil.getNameFromDN(distinguishedName),false);
                  adList.add(fcOption);
                }
              }
            }
          }
          // The directory's groups go into a cloned field stored in the container under this
          // field's id, where dontUpdateMemberOfToAD reads them later.
          FcLayoutField adField=fcLayoutField.clone();
          ((FcConfigMemberOfWithPG)adField.getIComponent()).setFcOptionList(adList);
          adDataContainer.put(adField.getFieldId(), adField);  
          // In merge mode with directory values shown, the list becomes the directory groups
          // followed by template groups not already present (exact DN match). New option objects
          // are made so that selection changes here do not alter the stored directory field.
          if(showADValue && appendToAD)
          {
            String AdPrimaryGroupDN = "";
            String TemplatePrimaryGroupDN = "";
            ArrayList<FcOption> adFieldValues = ((FcConfigMemberOfWithPG)adField.getIComponent()).getFcOptionList();
            ArrayList<FcOption> AdAndTemplateValuesList=new ArrayList<FcOption>();
            for (FcOption fcOption : adFieldValues) {
              FcOption newOption = new FcOption(fcOption.getValue() ,fcOption.getLabel(),fcOption.getIsSelected());
              AdAndTemplateValuesList.add(newOption);
            }
            ArrayList<String> AdAndTemplateValuesListDNs =new ArrayList<String>();
            for (FcOption tmpOption : AdAndTemplateValuesList) {
              AdAndTemplateValuesListDNs.add(tmpOption.getValue());
              if(tmpOption.getIsSelected()){
                AdPrimaryGroupDN = tmpOption.getValue();
              }
            }
            // When hasDefaultGroupOnly reports true, template groups are not appended and the
            // directory primary stays selected.
            boolean isAddDeafultGroup = hasDefaultGroupOnly((String)prop.get("domainName"),CommonUtil.ADMIN_LOGIN_ID);
            if(!isAddDeafultGroup){
              for (FcOption tmpOption : fcOptionList) {
              if(tmpOption.getIsSelected()){
                TemplatePrimaryGroupDN = tmpOption.getValue();
              }
              if(!AdAndTemplateValuesListDNs.contains(tmpOption.getValue())){
                 AdAndTemplateValuesList.add(new FcOption(tmpOption.getValue() ,tmpOption.getLabel(),tmpOption.getIsSelected()));
                 AdAndTemplateValuesListDNs.add(tmpOption.getValue());
              }
            }
            // If the primaries differ and the template primary is neither empty nor the default
            // group, the template primary becomes the only selected option. Example: directory
            // primary P1 and template primary P2 give P2 selected and P1 not; a template primary
            // equal to the default group keeps P1.
            if(!AdPrimaryGroupDN.equalsIgnoreCase(TemplatePrimaryGroupDN)){
              String defaultGroupDNValue=FcLayoutUtil.getDefaultGroupOption(templateCategoryId, (String)prop.get("domainName"), (Long)prop.get("loginId")).getValue();
              if(!TemplatePrimaryGroupDN.equalsIgnoreCase(defaultGroupDNValue) && !"".equals(TemplatePrimaryGroupDN)){
                for (FcOption tmpOption : AdAndTemplateValuesList) {
                  if(TemplatePrimaryGroupDN.equalsIgnoreCase(tmpOption.getValue())){
                  tmpOption.setIsSelected(true);
                }else{
                  tmpOption.setIsSelected(false);
                }
                }
              }
            }
            }
            setFcOptionList(AdAndTemplateValuesList);
          }
          // In override mode, an empty template list still gets the directory primary group as a
          // selected option labelled from its DN.
          if(!appendToAD && getFcOptionList().size() == 0 && !primaryGroupDN.equals("")){
             FcOption primaryGroupOption =new FcOption(primaryGroupDN , StrUtil.getNameFromDN(primaryGroupDN),true);
             getFcOptionList().add(primaryGroupOption);
          }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void fillMgmtRuleValue(JSONObject valueObj){
    super.fillMgmtRuleValue(valueObj);
  }
  
  @Override
  public ArrayList<AdmpInput> getAdmpInputList(){
    return super.getAdmpInputList();
  }
  
  @Override
  public boolean isConditionSatisfied(JSONObject valueObj,int matchCriteriaId){
    try {
      // Without fieldValues, or on any exception, the result is false. Only the first fieldValues
      // entry is compared.
      if(valueObj.has("fieldValues")){
      JSONArray valueArray=valueObj.getJSONArray("fieldValues");
      JSONObject admpInputJsonObj=valueArray.getJSONObject(0);
      AdmpInput admpInput=new AdmpInput(admpInputJsonObj);
      ArrayList<FcOption> dbList=admpInput.getMultipleInput();
      // Groups to remove are taken out of a shallow copy before matching, compared
      // case-insensitively, so conditions test the membership as it will be after removal.
      // Example: options {A,B,C} and removals {b} give {A,C}.
      ArrayList<FcOption> cloneFcOptionList = (ArrayList<FcOption>) fcOptionList.clone();
      if (!toBeRemovedGroupsOptionList.isEmpty()) {
        for (int j = 0; j < cloneFcOptionList.size(); j++) {
          FcOption option = cloneFcOptionList.get(j);
          for (int k = 0; k < toBeRemovedGroupsOptionList.size(); k++) {
            FcOption toBeRemovedOption = toBeRemovedGroupsOptionList.get(k);
            if(option.getValue().equalsIgnoreCase(toBeRemovedOption.getValue())){
              cloneFcOptionList.remove(option);
              // Steps back one index because the removal shifts the next option into slot j.
              j--;
              break;
            }
          }
        }
      }
      if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS){
        if(isEquals(dbList, cloneFcOptionList)){
          return true;
        }
        else{
          return false;
        }
      }
      else if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_CONTAINS){
        // Every non-empty rule value must be among the effective groups. Empty values are ignored,
        // and an empty rule list gives true. Example: effective {A,C} and rule {a,c} give true.
        for(int i=0; i<dbList.size(); i++){
          boolean isAvailable=false;
          FcOption dbValueObj=dbList.get(i);
          String dbValue=dbValueObj.getValue();
          if(dbValue!=null && !dbValue.equals("")){
               for(int j=0; j<cloneFcOptionList.size(); j++){
                 FcOption option=cloneFcOptionList.get(j);
                 if(option.getValue().equalsIgnoreCase(dbValue)){
                   isAvailable=true;
                   break;
                 }
               }
               if(isAvailable==false){
                 return false;
               }
          }
        }
        return true;
      }
      else if(matchCriteriaId == 9){
        // The reverse of contains: true only when no non-empty rule value is among the effective
        // groups. Example: effective {A,C} and rule {B} give true.
        for(int i=0; i<dbList.size(); i++){
          boolean isAvailable=false;
          FcOption dbValueObj=dbList.get(i);
          String dbValue=dbValueObj.getValue();
          if(dbValue!=null && !dbValue.equals("")){
            for(int j=0; j<cloneFcOptionList.size(); j++){
              FcOption option=cloneFcOptionList.get(j);
              if(option.getValue().equalsIgnoreCase(dbValue)){
                isAvailable=true;
                break;
              }
            }
            if(isAvailable==true){
              return false;
            }
          }
        }
          return true;
      }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }
  
  @Override
  public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt){
    return super.getRuleFieldListDisplayValue(rb, canAddHelpTxt);
  }
  
  @Override
  public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt){
    return super.getRuleFieldListDefaultDisplayValue(rb,canAddHelpTxt);
  }
  
  @Override
    public boolean hasDefaultGroupOnly(String domainName,Long loginId){
      return super.hasDefaultGroupOnly(domainName,loginId);
  }
  
  @Override
  public boolean getAppendValue(){
    return super.getAppendValue();
  }
  @Override
  public void setAppendValue(boolean value) {
    super.setAppendValue(value);
  }
  
  public boolean getIsRemoveExistingGroup()
  {
    return isRemoveExistingGroup;
  }
  
  public void setIsRemoveExistingGroup(boolean value)
  {
    isRemoveExistingGroup=value;
  }
  
  public void setToBeRemovedGroupsOptionList(ArrayList<FcOption> optionList)
  {
    toBeRemovedGroupsOptionList=optionList;
  }
  
  public ArrayList<FcOption> getToBeRemovedGroupsOptionList()
  {
    return toBeRemovedGroupsOptionList;
  }
  @Override
  public boolean hasEmptyValue(){
    // The value is not empty while there are removals or the remove flag is set; only otherwise is
    // the superclass check used. Example: an empty list with flag false defers to the superclass,
    // while flag true gives false.
    if(!(toBeRemovedGroupsOptionList.isEmpty() && !isRemoveExistingGroup)){
      return false;
    }
    return super.hasEmptyValue();
  }
  
  /**
   * Builds rule field values from a CSV cell. Example: a cell with DNs G1 and G2 and appendValue
   * "true" gives multipleInput [G1 selected, G2 unselected, {value true, label appendValue}] and
   * value G1.
   */
  public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj,String inputValue,Properties supportedProps)throws Exception {
    JSONObject fieldValuesObj=new JSONObject();
    
    int lineNo=(Integer)supportedProps.get("lineNo");
    AdventNetResourceBundle rb = (AdventNetResourceBundle)supportedProps.get("rb");
    // parseBoolean turns a missing or non-"true" appendValue into false.
    boolean appendValue=Boolean.parseBoolean((String)supportedProps.get("appendValue"));
    String ldapName=(String)supportedProps.get("ldapName");
    ArrayList<String>aL=FcLayoutUtil.getMultiValueListFromCSV(inputValue.trim());
    JSONArray multipleInput=new JSONArray();
    JSONObject multipleInputobj=new JSONObject();
    Boolean isValueSelected = true; //only the first value is marked as selected
    for(String value:aL){
      value = value.trim();
      multipleInputobj=new JSONObject();
      multipleInputobj.put("value", value);
      // A "true" entry ends the scan, so values after it are ignored.
      if(value.equalsIgnoreCase("true")){
        multipleInputobj.put("label", "removeAllGroups");
        multipleInputobj.put("isSelected","true");
        break; 
      }
      else{
      String label=StrUtil.getNameFromDN(value);
      multipleInputobj.put("label", label);
      // Only the first DN is marked selected; selection flags are stored as the strings "true" and
      // "false".
      if(isValueSelected){
        multipleInputobj.put("isSelected","true");
        isValueSelected = false;
      }else{
        multipleInputobj.put("isSelected", "false");
        }
      multipleInput.put(multipleInputobj);
      }
    }
    
    // A trailing entry after the group entries carries the append setting.
    multipleInputobj=new JSONObject();
    multipleInputobj.put("value", appendValue);
    multipleInputobj.put("label", "appendValue");
    multipleInputobj.put("isSelected","true");
    multipleInput.put(multipleInputobj);
    fieldValuesObj.put("isMultiple","true");
    // value is the first trimmed CSV entry; an empty list throws IndexOutOfBoundsException to the
    // caller.
    fieldValuesObj.put("value", aL.get(0).trim());
    fieldValuesObj.put("multipleInput",multipleInput);   
    fieldValuesObj.put("name","");
    fieldValuesObj.put("multipleInput",multipleInput);
    return fieldValuesObj;
  }
}
