package com.adventnet.sym.adsm.common.server.layout;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import org.json.JSONObject;

public class FcLayoutUtil implements FcLayoutRhsConstants, FcLayoutConstants {
  

  /**
   * Builds the six help entries (main link, template link without drag and drop, template link
   * with drag and drop, plus a tooltip for each) for one template category. A category with no
   * matching branch returns an empty object rather than null, so callers must treat absent keys as
   * "no help" and not assume all six keys exist.
   */
  public static JSONObject getHelpLinkDetails(Long templateCategoryId, AdventNetResourceBundle rb) {
        JSONObject helpLinkObj = new JSONObject();
        try {
            // Categories are matched with compareTo on Long values, so equal ids held in different
            // Long instances still match. A null templateCategoryId throws here and is swallowed
            // by the catch below, which also yields an empty object.
            if (templateCategoryId.compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0) { //create contact
                helpLinkObj.put("helpLink", "/help/user_management/active-directory-create-single-contact.html");
                helpLinkObj.put("helpLinkToolTip", rb.getString("admp.mgmt.fc_layout.cre_single_contact.imgtitle_how_to_create_contacts"));
                helpLinkObj.put("helpLinkWithoutDD", "/help/user_management/active-directory-creating-contact-template.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", rb.getString("admp.mgmt.fc_layout.cre_single_contact.imgtitle_how_to_create_contact_templates"));
                helpLinkObj.put("helpLinkWithDD", "/help/user_management/active-directory-creating-contact-template-with-drag-n-drop-enabled.html");
                helpLinkObj.put("helpLinkTooltipWithDD", rb.getString("admp.mgmt.fc_layout.cre_single_contact.imgtitle_how_to_create_contact_templates_with_dd_enabled"));

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.contactModificationTemplateCategoryId) == 0) { //modify contact
                helpLinkObj.put("helpLink", "/help/user_management/active-directory-modify-single-contact.html");
                // This category has no main-link tooltip, so an empty string is stored instead of
                // leaving the key out, keeping the key present for callers that read it directly.
                helpLinkObj.put("helpLinkToolTip", "");
                helpLinkObj.put("helpLinkWithoutDD", "/help/user_management/active-directory-contact-modification-template.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", rb.getString("admp.mgmt.fc_layout.cre_single_contact.imgtitle_how_to_create_contact_modification_templates"));
                // The with and without drag-and-drop links point to the same page for this
                // category, so only the tooltip distinguishes the two entries.
                helpLinkObj.put("helpLinkWithDD", "/help/user_management/active-directory-contact-modification-template.html");
                helpLinkObj.put("helpLinkTooltipWithDD", rb.getString("admp.mgmt.fc_layout.cre_single_contact.imgtitle_how_to_create_contact_modification_templates_with_dd_enabled"));
            
	    } else if (templateCategoryId.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0) { //create computer
                  helpLinkObj.put("helpLink", "/help/user_management/bulk-computer-modification/active-directory-create-single-computer.html");
                  helpLinkObj.put("helpLinkToolTip", rb.getString("admp.mgmt.fc_layout.cre_single_computer.imgtitle_how_to_create_computer"));
                  helpLinkObj.put("helpLinkWithoutDD", "/help/user_management/bulk-computer-modification/active-directory-create-computer-creation-template.html");
                  helpLinkObj.put("helpLinkTooltipWithoutDD", rb.getString("admp.mgmt.fc_layout.cre_single_computer.imgtitle_how_to_create_computer_templates"));
                  helpLinkObj.put("helpLinkWithDD", "/help/user_management/bulk-computer-modification/active-directory-create-computer-creation-template-with-drag-n-drop.html");
                  helpLinkObj.put("helpLinkTooltipWithDD", rb.getString("admp.mgmt.fc_layout.cre_single_computer.imgtitle_how_to_create_computer_templates_with_dd_enabled"));

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.computerModificationTemplateCategoryId) == 0) { //modify computer
                  helpLinkObj.put("helpLink", "/help/user_management/modify-single-computer-in-active-directory.html");
                  helpLinkObj.put("helpLinkToolTip", rb.getString("admp.mgmt.fc_layout.mod_single_computer.imgtitle_how_to_modify_computer"));
                  helpLinkObj.put("helpLinkWithoutDD", "/help/user_management/active-directory-computer-modification-template.html");
                  helpLinkObj.put("helpLinkTooltipWithoutDD", rb.getString("admp.mgmt.fc_layout.mod_single_computer.imgtitle_how_to_modify_computer_templates"));
                  helpLinkObj.put("helpLinkWithDD", "/help/user_management/active-directory-computer-modification-template.html");
                  helpLinkObj.put("helpLinkTooltipWithDD", rb.getString("admp.mgmt.fc_layout.mod_single_computer.imgtitle_how_to_modify_computer_templates_with_dd_enabled"));

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) { //modify user
                helpLinkObj.put("helpLink", "/help/user_management/active-directory-modify-single-user.html");
                helpLinkObj.put("helpLinkToolTip", rb.getString("admp.mgmt.fc_layout.mod_single_user.imgtitle_how_to_modify_user"));
                helpLinkObj.put("helpLinkWithoutDD", "/help/user_management/active-directory-user-modification-template.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", rb.getString("admp.mgmt.fc_layout.mod_single_user.imgtitle_how_to_create_user_modification_templates"));
                helpLinkObj.put("helpLinkWithDD", "/help/user_management/active-directory-user-modification-template.html");
                helpLinkObj.put("helpLinkTooltipWithDD", rb.getString("admp.mgmt.fc_layout.mod_single_user.imgtitle_how_to_create_user_modification_templates_with_dd_enabled"));

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) { //create user
                // Both template tooltips below use the same resource key, so the with and without
                // drag-and-drop entries show identical text for user creation.
                helpLinkObj.put("helpLink", "/help/user_management/creating_a_windows_user.html");
                helpLinkObj.put("helpLinkToolTip", rb.getString("admp.mgmt.fc_layout.cre_single_contact.imgtitle_how_to_create_users"));
                helpLinkObj.put("helpLinkWithoutDD", "/help/user_management/creating_user_templates.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", rb.getString("admp.mgmt.fc_layout.mod_single_user.imgtitle_how_to_create_user_creation_templates"));
                helpLinkObj.put("helpLinkWithDD", "/help/user_management/creating_user_templates.html");
                helpLinkObj.put("helpLinkTooltipWithDD", rb.getString("admp.mgmt.fc_layout.mod_single_user.imgtitle_how_to_create_user_creation_templates"));

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0) { // create group
                helpLinkObj.put("helpLink", "/help/user_management/windows-active-directory-group-management.html#Creation");
                helpLinkObj.put("helpLinkToolTip", rb.getString("admp.mgmt.fc_layout.template_group.imgtitle_how_to_create_group"));
                helpLinkObj.put("helpLinkWithoutDD", "/help/user_management/active-directory-creating-group-creation-template.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", rb.getString("admp.mgmt.fc_layout.template_group.imgtitle_how_to_create_group_creation_templates"));
                helpLinkObj.put("helpLinkWithDD", "/help/user_management/active-directory-creating-group-creation-template-with-drag-n-drop-enabled.html");
                helpLinkObj.put("helpLinkTooltipWithDD", rb.getString("admp.mgmt.fc_layout.template_group.imgtitle_how_to_create_group_creation_templates_with_dd_enable"));

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0) { // modify group
                // Group modification has no single-object help page, so both the main link and its
                // tooltip are empty strings; the template links below are still set.
                helpLinkObj.put("helpLink", "");
                helpLinkObj.put("helpLinkToolTip", "");
                helpLinkObj.put("helpLinkWithoutDD", "/help/user_management/active-directory-group-modification-template.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", rb.getString("admp.mgmt.fc_layout.mod_single_user.imgtitle_how_to_create_group_modification_templates"));
                helpLinkObj.put("helpLinkWithDD", "/help/user_management/active-directory-group-modification-template.html");
                helpLinkObj.put("helpLinkTooltipWithDD", rb.getString("admp.mgmt.fc_layout.mod_single_user.imgtitle_how_to_create_group_modification_templates_with_dd_enabled"));

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.ouCreationTemplateCategoryId) == 0) { // create OU
                helpLinkObj.put("helpLink", "/help/ou-management/create-single-active-directory-organizational-unit.html");
                helpLinkObj.put("helpLinkToolTip", rb.getString("admp.mgmt.fc_layout.mod_single_ou.imgtitle_how_to_create_ou"));
                helpLinkObj.put("helpLinkWithoutDD", "/help/ou-management/configuring_ou_creation_templates.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", rb.getString("admp.mgmt.fc_layout.mod_single_user.imgtitle_how_to_create_ou_templates"));
                helpLinkObj.put("helpLinkWithDD", "/help/ou-management/configuring_ou_creation_templates.html");
                helpLinkObj.put("helpLinkTooltipWithDD", rb.getString("admp.mgmt.fc_layout.mod_single_user.imgtitle_how_to_create_ou_templates"));

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.ouModificationTemplateCategoryId) == 0) { // modify OU
                // OU modification reuses the OU creation page and tooltip for its main link; only
                // the template links differ from the creation branch.
                helpLinkObj.put("helpLink", "/help/ou-management/create-single-active-directory-organizational-unit.html");
                helpLinkObj.put("helpLinkToolTip", rb.getString("admp.mgmt.fc_layout.mod_single_ou.imgtitle_how_to_create_ou"));
                helpLinkObj.put("helpLinkWithoutDD", "/help/ou-management/configuring-organizational-unit-ou-modification-template.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", rb.getString("admp.mgmt.fc_layout.mod_single_user.imgtitle_how_to_create_ou_modification_templates"));
                helpLinkObj.put("helpLinkWithDD", "/help/ou-management/configuring-organizational-unit-ou-modification-template.html");
                helpLinkObj.put("helpLinkTooltipWithDD", rb.getString("admp.mgmt.fc_layout.mod_single_user.imgtitle_how_to_create_ou_modification_templates"));

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId) == 0) { // create O365 share mailbox
                helpLinkObj.put("helpLink", "/help/user_management/exchange_attributes/windows-active-directory-exchange-office-365-shared-mailbox-management.html");
                helpLinkObj.put("helpLinkToolTip", rb.getString("admp.mgmt.fc_layout.mod_single_ou.imgtitle_how_to_create_sh"));
                helpLinkObj.put("helpLinkWithoutDD", "/help/user_management/exchange_attributes/windows-active-directory-exchange-office-365-shared-mailbox-management.html");
                // Mailbox categories carry no template tooltips, so these keys hold empty strings
                // rather than being omitted.
                helpLinkObj.put("helpLinkTooltipWithoutDD", "");
                helpLinkObj.put("helpLinkWithDD", "/help/user_management/exchange_attributes/active-directory-office365-shared-mailbox-creation-template.html");
                helpLinkObj.put("helpLinkTooltipWithDD", "");

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId) == 0) { // create linked mailbox
                helpLinkObj.put("helpLink", "/help/user_management/exchange_attributes/windows-active-directory-exchange-linked-mailbox-management.html");
                helpLinkObj.put("helpLinkToolTip", rb.getString("admp.mgmt.fc_layout.mod_single_ou.imgtitle_how_to_create_lk"));
                helpLinkObj.put("helpLinkWithoutDD", "/help/user_management/exchange_attributes/windows-active-directory-exchange-linked-mailbox-management.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", "");
                helpLinkObj.put("helpLinkWithDD", "/help/user_management/exchange_attributes/active-directory-exchange-linked-mailbox-creation-template.html");
                helpLinkObj.put("helpLinkTooltipWithDD", "");

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId) == 0) { // modify O365 share mailbox
                helpLinkObj.put("helpLink", "/help/user_management/exchange_attributes/active-directory-exchange-office365-shared-mailbox-modification.html");
                helpLinkObj.put("helpLinkToolTip", "");
                helpLinkObj.put("helpLinkWithoutDD", "/help/user_management/exchange_attributes/active-directory-exchange-office365-shared-mailbox-modification.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", "");
                helpLinkObj.put("helpLinkWithDD", "/help/user_management/exchange_attributes/active-directory-office365-shared-mailbox-modification-template.html");
                helpLinkObj.put("helpLinkTooltipWithDD", "");

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.dlGroupCreationTemplateCategoryId) == 0) { // create dynamic distribution list
                // These paths have no leading slash, unlike every other branch, so they resolve
                // relative to the current page rather than the site root.
                helpLinkObj.put("helpLink", "help/user_management/active-directory-exchange-dynamic-distribution-list-creation.html");
                helpLinkObj.put("helpLinkToolTip", rb.getString("admp.mgmt.fc_layout.template_group.imgtitle_how_to_create_dl_group"));
                helpLinkObj.put("helpLinkWithoutDD", "help/user_management/active-directory-dynamic-distribution-list-creation-template.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", rb.getString("admp.mgmt.fc_layout.template_group.imgtitle_how_to_create_dl_group_creation_templates"));
                helpLinkObj.put("helpLinkWithDD", "help/user_management/active-directory-dynamic-distribution-list-creation-template.html");
                helpLinkObj.put("helpLinkTooltipWithDD", rb.getString("admp.mgmt.fc_layout.template_group.imgtitle_how_to_create_dl_group_creation_templates_with_dd_enable"));

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId) == 0) { // office365 room mailbox creation
                helpLinkObj.put("helpLink", "/help/user_management/exchange_attributes/active-directory-exchange-office365-room-mailbox-creation.html");
                helpLinkObj.put("helpLinkToolTip", rb.getString("admp.mgmt.fc_layout.mod_single_ou.imgtitle_how_to_create_rm"));
                helpLinkObj.put("helpLinkWithoutDD", "/help/user_management/exchange_attributes/active-directory-exchange-office365-room-mailbox-creation.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", "");
                helpLinkObj.put("helpLinkWithDD", "/help/user_management/exchange_attributes/active-directory-office365-room-mailbox-creation-template.html");
                helpLinkObj.put("helpLinkTooltipWithDD", "");

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId) == 0) { // office365 room mailbox modification
                helpLinkObj.put("helpLink", "/help/user_management/exchange_attributes/active-directory-exchange-room-mailbox-modification.html");
                helpLinkObj.put("helpLinkToolTip", "");
                helpLinkObj.put("helpLinkWithoutDD", "/help/user_management/exchange_attributes/active-directory-exchange-room-mailbox-modification.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", "");
                helpLinkObj.put("helpLinkWithDD", "/help/user_management/exchange_attributes/active-directory-office365-room-mailbox-modification-template.html");
                helpLinkObj.put("helpLinkTooltipWithDD", "");

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId) == 0){//office365 Equipment mailbox
                // The equipment mailbox main and without-drag-and-drop links use the shared
                // mailbox creation page, while the drag-and-drop link points to the equipment
                // template page.
                helpLinkObj.put("helpLink", "/help/user_management/exchange_attributes/active-directory-exchange-office365-shared-mailbox-creation.html");
                helpLinkObj.put("helpLinkToolTip", rb.getString("admp.mgmt.fc_layout.mod_single_ou.imgtitle_how_to_create_em"));
                helpLinkObj.put("helpLinkWithoutDD", "/help/user_management/exchange_attributes/active-directory-exchange-office365-shared-mailbox-creation.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", "");
                helpLinkObj.put("helpLinkWithDD", "/help/user_management/exchange_attributes/active-directory-office365-equipment-mailbox-creation-template.html");
                helpLinkObj.put("helpLinkTooltipWithDD", "");
            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId) == 0) { // office365 Equipment mailbox modification
                helpLinkObj.put("helpLink", "/help/user_management/exchange_attributes/active-directory-exchange-equipment-mailbox-modification.html");
                helpLinkObj.put("helpLinkToolTip", "");
                helpLinkObj.put("helpLinkWithoutDD", "/help/user_management/exchange_attributes/active-directory-exchange-equipment-mailbox-modification.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", "");
                helpLinkObj.put("helpLinkWithDD", "/help/user_management/exchange_attributes/active-directory-office365-equipment-mailbox-modification-template.html");
                helpLinkObj.put("helpLinkTooltipWithDD", "");
            }
           
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Always non-null; may be empty or partial as described above.
            return helpLinkObj;
        }

        /**
         * Returns the localized help text shown when adding rule conditions. Only contact, user
         * and group modification and user and computer creation have text; every other category
         * returns an empty string, never null. A null id throws, since there is no catch here.
         */
        public static String getRuleConditionHelpText(Long templateCategoryId, AdventNetResourceBundle rb) {
            String helpTextStr = "";
            if (templateCategoryId.compareTo(FcExecuteActionConstants.contactModificationTemplateCategoryId) == 0) { //contact modification
                helpTextStr = rb.getString("admp.mgmt.fc_layout.common_link.add_conditions_help_text_while_modifyin_contact");

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) { //User modification
                helpTextStr = rb.getString("admp.mgmt.fc_layout.common_link.add_conditions_help_text_while_modifyin_user");

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0) { //Group modification
                helpTextStr = rb.getString("admp.mgmt.fc_layout.common_link.add_conditions_help_text_while_modifyin_group");

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) { //User creation
                helpTextStr = rb.getString("admp.mgmt.fc_layout.common_link.add_conditions_help_text_while_creating_user");

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0) { //computer creation
                helpTextStr = rb.getString("admp.mgmt.fc_layout.common_link.add_conditions_help_text_while_creating_computer");
               
            }

            return helpTextStr;
        }

        /**
         * Chooses the label for the create button. The default create label is always looked up
         * first, so a missing key for it fails even when the workflow label would replace it.
         */
        public static String getCreateButtonText(Long templateCategoryId, boolean isWorkFlowMode, AdventNetResourceBundle rb) {
            String text = "";

            text = rb.getString("admp.common.button.create");
            // For user, group, contact and computer creation with workflow enabled
            if (isWorkFlowMode
                    && (templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0
                    || templateCategoryId.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0
                    || templateCategoryId.compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0
                    || templateCategoryId.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0)) {
                text = rb.getString("admp.mgmt.user_mgmt.cre_single_user.button_create_request");
            }

            return text;
        }
  
}
