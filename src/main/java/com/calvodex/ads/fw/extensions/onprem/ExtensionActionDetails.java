/*
 * Holds one requested extension action: an action name, the new extension and module selections,
 * optionally the previous ones, and the credential of the user who is current when the object is
 * built. The three-argument constructor leaves the previous extension and previous selections
 * null; OnPremExtensionManager uses it for install and uninstall, and the five-argument form for
 * update and modify. The action name is fixed at construction, while the extension objects and
 * selections can be replaced through setters.
 */
package com.calvodex.ads.fw.extensions.onprem;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.extensions.common.install.ExtensionObject;

import org.json.JSONObject;

public class ExtensionActionDetails {
    /**
     * OnPremExtensionManager passes "install", "update", "modify" or "uninstall" here.
     */
    private final String extensionAction;
    private ExtensionObject extensionObject;
    private ExtensionObject oldExtensionObject;
    private JSONObject selectedModuleItems;
    private JSONObject oldSelectedModuleItems;
    /**
     * Read from AuthUtil in both constructors and never set afterwards, so it records the user
     * current when the action was created, not when it is later read.
     */
    private Credential userDetails;

    public ExtensionActionDetails(String extensionAction, ExtensionObject extensionObject, JSONObject selectedModuleItems){
        this.extensionAction = extensionAction;
        this.extensionObject = extensionObject;
        this.selectedModuleItems = selectedModuleItems;
        this.userDetails = AuthUtil.getUserCredential();
    }

    public ExtensionActionDetails(String extensionAction, ExtensionObject extensionObject, ExtensionObject oldExtensionObject, JSONObject selectedModuleItems, JSONObject oldSelectedModuleItems){
        this.extensionAction = extensionAction;
        this.extensionObject = extensionObject;
        this.oldExtensionObject = oldExtensionObject;
        this.selectedModuleItems = selectedModuleItems;
        this.oldSelectedModuleItems = oldSelectedModuleItems;
        this.userDetails = AuthUtil.getUserCredential();
    }

    public String getExtensionAction() {
        return extensionAction;
    }

    public void setExtensionObject(ExtensionObject extensionObject) {
        this.extensionObject = extensionObject;
    }

    public ExtensionObject getExtensionObject() {
        return extensionObject;
    }

    public Credential getUserDetails() {
        return userDetails;
    }

    public void setOldExtensionObject(ExtensionObject oldExtensionObject) {
        this.oldExtensionObject = oldExtensionObject;
    }

    public ExtensionObject getOldExtensionObject() {
        return oldExtensionObject;
    }

    public void setSelectedModuleItems(JSONObject selectedModuleItems) {
        this.selectedModuleItems = selectedModuleItems;
    }

    public JSONObject getSelectedModuleItems() {
        return selectedModuleItems;
    }

    public void setOldSelectedModuleItems(JSONObject oldSelectedModuleItems) {
        this.oldSelectedModuleItems = oldSelectedModuleItems;
    }

    public JSONObject getOldSelectedModuleItems() {
        return oldSelectedModuleItems;
    }
}
