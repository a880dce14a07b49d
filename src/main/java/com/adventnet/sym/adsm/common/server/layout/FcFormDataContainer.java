/*
 * Collects the fields of a form layout in a table keyed by field id. It supports merging,
 * splitting off, cloning and removing those fields, and matches custom fields by their LDAP name
 * rather than by id. init fills a container by walking a layout or a tab down to its fields.
 * splitCustomFields and the clone methods copy fields with FcLayoutField.clone, while
 * put(ArrayList) stores the given objects themselves. fillPassword and updatePwdString act only on
 * the entry held under the password component id.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.sym.adsm.common.server.admin.PasswordPolicy;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcPassword;
import com.adventnet.sym.adsm.common.server.security.PasswordGenerator;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class FcFormDataContainer extends Hashtable <Long,FcLayoutField> {

    /**
     * Logger.getLogger returns the same logger for the same name; here it is used only by
     * remove(FcLayoutField).
     */
    Logger logg = Logger.getLogger("FcLogger");

    public void init(FcLayout fcExecuteFormLayout) {
        init( fcExecuteFormLayout, false);
    }

    public void init(FcLayoutTab fcLayoutTab) {
            init( fcLayoutTab, false );
    }

    /**
     * Walks sub-tab groups, then sub-tabs, field groups and fields, storing each field under its
     * id, so a later field with the same id replaces an earlier one. Fields of non-option groups
     * are always taken; in an option group with checkOptionTab true, only default-selected
     * sub-tabs contribute. For an option group with default sub-tab A and sub-tab B, only A's
     * fields are added, or both with checkOptionTab false. A null group list adds nothing.
     */
    public void init(FcLayoutTab fcLayoutTab, boolean checkOptionTab) {
        ArrayList<FcLayoutSubTabGroup> fcLayoutSubTabGroupList = fcLayoutTab.getFcLayoutSubTabGroupList();
        if (fcLayoutSubTabGroupList != null) {
            for (FcLayoutSubTabGroup fcLayoutSubTabGroup : fcLayoutSubTabGroupList) {
                boolean isOptionTab = fcLayoutSubTabGroup.getIsOptionTab();
                ArrayList<FcLayoutSubTab> fcLayoutSubTabList = fcLayoutSubTabGroup.getFcLayoutSubTabList();
                for (FcLayoutSubTab fcLayoutSubTab : fcLayoutSubTabList) {
                    boolean isSelectedSubTab = fcLayoutSubTab.getIsDefaultSelectedSubTab();
                    ArrayList<FcLayoutFieldGroup> fcLayoutFieldGroupList = fcLayoutSubTab.getFcLayoutFieldGroupsList();
                    for (FcLayoutFieldGroup fcLayoutFieldGroup : fcLayoutFieldGroupList) {
                        ArrayList<FcLayoutField> fcLayoutFieldList = fcLayoutFieldGroup.getFcLayoutFieldsList();
                        for (FcLayoutField fcLayoutField : fcLayoutFieldList) {
                            if (isOptionTab) {
                                if (!checkOptionTab || isSelectedSubTab) {
                                    this.put(fcLayoutField.getFieldId(), fcLayoutField);
                                }
                            } else {
                                this.put(fcLayoutField.getFieldId(), fcLayoutField);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the tab walk to each tab in list order, so on duplicate ids the field from the last
     * tab wins.
     */
    public void init(FcLayout fcExecuteFormLayout, boolean checkOptionTab) {
        ArrayList<FcLayoutTab> fcLayoutTabList = fcExecuteFormLayout.getFcLayoutTabList();
        for (FcLayoutTab fcLayoutTab : fcLayoutTabList) {
            this.init( fcLayoutTab, checkOptionTab);
        }
    }

    public void splitCustomFields(FcFormDataContainer fcFormDataContainer) {
        splitCustomFields(fcFormDataContainer, true);
    }

    /**
     * Copies the custom fields of the given container into this one as clones, replacing entries
     * here with the same id. The source loses the originals only when doSpilt is true.
     */
    public void splitCustomFields(FcFormDataContainer fcFormDataContainer, boolean doSpilt) {
        Enumeration <FcLayoutField> e = fcFormDataContainer.elements();
        while (e.hasMoreElements()) {
            FcLayoutField field = e.nextElement();
            if (field.getIsCustomField()) {
                this.put(field.getFieldId(), field.clone());
                if (doSpilt) {
                    fcFormDataContainer.remove(field.getFieldId());
                }
            }
        }
    }

     /**
      * Acts when the argument's password component asks for a generated password (generatePassword
      * 2) but holds an empty string: it gives that component this container's password string.
      * This container must also hold the password component, as its entry is read without a check.
      */
     public void updatePwdString(FcFormDataContainer clientField) {
         if(clientField.containsKey(FcExecuteActionConstants.PASSWORD_COMPONENT_ID)) {
             FcLayoutField fcLayoutField = clientField.get(FcExecuteActionConstants.PASSWORD_COMPONENT_ID);
             FcPassword fcPassword  = (FcPassword)fcLayoutField.getIComponent();
             if(fcPassword.getGeneratePassword()==2  && fcPassword.getPasswordString().equals("")) {
                 FcLayoutField fcClientField = get(FcExecuteActionConstants.PASSWORD_COMPONENT_ID);
                 FcPassword fcPwd = (FcPassword)fcClientField.getIComponent();
                 fcPassword.setPasswordString(fcPwd.getPasswordString());
             }
         }
     }

    /**
     * Fills an empty password only. generatePassword 2 makes a new password from the current
     * policy; otherwise sameUserName 2 derives it from the user's LDAP attributes. A non-empty
     * result is stored, an empty one leaves the component unchanged, and any exception is printed
     * and swallowed.
     */
    public void fillPassword(Properties ldapVsValueProps, AdventNetResourceBundle rb) {
        try {
            if (containsKey(FcExecuteActionConstants.PASSWORD_COMPONENT_ID)) {
                String passwordStr = "";
                FcLayoutField fcLayoutField = get(FcExecuteActionConstants.PASSWORD_COMPONENT_ID);
                FcPassword fcPassword = (FcPassword) fcLayoutField.getIComponent();
                if (fcPassword.getPasswordString().equals("")) {
                    if (fcPassword.getGeneratePassword() == 2) {
                        PasswordPolicy pwdPolicy = new PasswordPolicy();
                        pwdPolicy.setPolicyDetails();
                        passwordStr = PasswordGenerator.generatePassword(pwdPolicy, rb);
                    } else if (fcPassword.getSameUserName() == 2) {
                        passwordStr = (String) ldapVsValueProps.get("sAMAccountName");
                        if (passwordStr == null || passwordStr.equals("")) {
                            passwordStr = (String) ldapVsValueProps.get("userPrincipalName");
                            if (passwordStr == null || passwordStr.equals("")) {
                                passwordStr = (String) ldapVsValueProps.get("O365UserPrincipalName");
                            }
                            // Only the principal-name values are cut at the first '@', keeping the
                            // part before it. A value without '@' makes substring throw; the outer
                            // catch prints the exception, so no password is set.
                            passwordStr = ((passwordStr == null) || (passwordStr.equals(""))) ? ""
                                    : passwordStr.substring(0, passwordStr.indexOf('@'));
                        } else if (passwordStr.length() > 19) {
                            passwordStr = passwordStr.substring(0, 20);
                        }
                    }
                    if (!passwordStr.equals("")) {
                        fcPassword.setPasswordString(passwordStr);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the ids of custom fields in Hashtable enumeration order, which follows no set order.
     */
    public ArrayList getCustomFieldArrayList() {
        ArrayList customFieldsList = new ArrayList();
        Enumeration <FcLayoutField> e = elements();
        while (e.hasMoreElements()) {
            FcLayoutField field = e.nextElement();
            if (field.getIsCustomField()) {
                customFieldsList.add(field.getFieldId());
            }
        }
        return customFieldsList;
    }

    /**
     * Works like getCustomFieldArrayList but returns the stored field objects themselves, not
     * clones.
     */
    public ArrayList <FcLayoutField> getCustomFields() {
        ArrayList customFieldsList = new ArrayList();
        Enumeration <FcLayoutField> e = elements();
        while (e.hasMoreElements()) {
            FcLayoutField field = e.nextElement();
            if (field.getIsCustomField()) {
                customFieldsList.add(field);
            }
        }
        return customFieldsList;
    }

    /**
     * Keys are field ids as decimal strings; values are clones made by FcLayoutField.clone rather
     * than the stored objects.
     */
    public JSONObject serializeToJsonObject() {
        JSONObject jsonObject = new JSONObject();
        Enumeration <FcLayoutField> e = elements();
        while (e.hasMoreElements()) {
            FcLayoutField fcField = e.nextElement();
            jsonObject.put(fcField.getFieldId().toString(), fcField.clone());
        }
        return jsonObject;
    }

    /**
     * Copies only the listed ids that are present, each as a clone; ids not held here are skipped,
     * and an empty list gives an empty container.
     */
    public FcFormDataContainer clone(ArrayList <Long> fieldIdList) {
        FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
        for (Long fieldId : fieldIdList) {
            FcLayoutField field = get(fieldId);
            if (field != null) {
                fcFormDataContainer.put(field.getFieldId(), field.clone());
            }
        }
        return fcFormDataContainer;
    }

    /**
     * A non-custom field is added only if its id is free, so it never replaces a held entry. A
     * custom field is added only if no held entry has the same LDAP name, ignoring case, and one
     * without an LDAP name is dropped. Because custom fields are matched by name, not id, one with
     * a new name replaces any held entry with the same id. Fields added earlier in the list count
     * for later ones, so of two matching names in the list the first wins.
     */
    public void put(ArrayList <FcLayoutField> fields) {
        for (FcLayoutField field : fields) {

            Long fieldId = field.getFieldId();
            if (field.getIsCustomField()) {
                boolean available = false;

                String ldapName = field.getCustomFieldLdapName();
                if (ldapName == null) {
                    continue;
                }
                Enumeration e = this.elements();

                while (e.hasMoreElements()) {
                    FcLayoutField fcLayoutField = (FcLayoutField) e.nextElement();
                    String customLdapName = fcLayoutField.getCustomFieldLdapName();
                    if (customLdapName == null) {
                        continue;
                    }
                    if (customLdapName.equalsIgnoreCase(ldapName)) {
                        available = true;
                        break;
                    }
                }
                if (!available) {
                    put(fieldId, field);
                }
            } else {
                if (this.get(fieldId) == null) {
                    put(fieldId, field);
                }
            }
        }
    }

    /**
     * Returns the first match from getCustomFields, or null; with several matches, which one comes
     * first depends on enumeration order.
     */
    public FcLayoutField getCustomField(FcLayoutField field) {
        ArrayList <FcLayoutField> customFields = getCustomFields(field);
        if (customFields.size() > 0) {
            return customFields.get(0);
        }
        return null;
    }

    /**
     * Collects held entries whose LDAP name equals the field's, ignoring case. The result is empty
     * for a non-custom field or one without an LDAP name.
     */
    public ArrayList <FcLayoutField> getCustomFields(FcLayoutField field) {
        ArrayList <FcLayoutField> customFields = new ArrayList();
        if (field.getIsCustomField()) {
            String ldapName = field.getCustomFieldLdapName();
            if (ldapName == null) {
                return customFields;
            }
            Enumeration e = this.elements();

            while (e.hasMoreElements()) {
                FcLayoutField fcLayoutField = (FcLayoutField) e.nextElement();
                String customLdapName = fcLayoutField.getCustomFieldLdapName();
                if (customLdapName == null) {
                    continue;
                }
                if (customLdapName.equalsIgnoreCase(ldapName)) {
                    customFields.add(fcLayoutField);
                }
            }
        }
        return customFields;
    }

    /**
     * Custom fields are removed by LDAP name, so the entry removed can have a different id from
     * the argument, and only the first match found is removed. A custom field without an LDAP name
     * is logged and nothing is removed. A null return also means no match.
     */
    public FcLayoutField remove(FcLayoutField field) {
        if (field.getIsCustomField()) {
            String ldapName = field.getCustomFieldLdapName();
            if (ldapName == null) {
                logg.log(Level.INFO,"Unable to identify the LDAP Name for the custom attribute : " + field.getAttribDisplayText());
                return null;
            }
            Enumeration e = this.elements();

            while (e.hasMoreElements()) {
                FcLayoutField fcLayoutField = (FcLayoutField) e.nextElement();
                String customLdapName = fcLayoutField.getCustomFieldLdapName();
                if (customLdapName == null) {
                    continue;
                }
                if (customLdapName.equalsIgnoreCase(ldapName)) {
                    // The Long argument resolves to Hashtable.remove(Object), not back to this
                    // method.
                    return remove(fcLayoutField.getFieldId());
                }
            }
            return null;
        }
        return remove(field.getFieldId());
    }

    /**
     * Returns a new container holding clones of every field, made by FcLayoutField.clone, under
     * the same ids.
     */
    public FcFormDataContainer clone() {
        FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
        Enumeration <FcLayoutField> e = elements();
        while (e.hasMoreElements()) {
            FcLayoutField fcField = e.nextElement();
            fcFormDataContainer.put(fcField.getFieldId(), fcField.clone());
        }
        return fcFormDataContainer;
    }
}
