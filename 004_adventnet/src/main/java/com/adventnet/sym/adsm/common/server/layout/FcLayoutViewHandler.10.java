package com.adventnet.sym.adsm.common.server.layout;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class FcLayoutViewHandler implements FcLayoutConstants, FcLayoutRhsConstants {

	/**
	 * Builds, for each login or group id, the layouts assigned to every
	 * template category together with the domain names tied to them.
	 */
	public static Hashtable getAllLayoutList(Long[] loginIds,
			AdventNetResourceBundle rb,
			Hashtable templateCategoryVsIsAllSelected, Boolean isHDTEdit,
			String objectClass) {

		Connection con = null;
		DataSet ds = null;
		String query = "";
		Hashtable loginIdVsTemplateCategory = new Hashtable();
		Hashtable loginIdVsDomainLayout = new Hashtable();
		Hashtable categoryVsLayout = new Hashtable();
		Hashtable layoutVsDomain = new Hashtable();

		String tableName = "FcHDTtoLayoutMapping";
		String refcolumn = "LOGIN_ID";

		// Group ids are read from the group mapping table keyed by GROUP_ID. Any other objectClass
		// keeps the per-login table keyed by LOGIN_ID.
		if (objectClass.equalsIgnoreCase("Group")) {
			tableName = "FcHDTGroupToLayoutMapping";
			refcolumn = "GROUP_ID";
		}

		try {
			// The criteria match the ref column against the whole loginIds array, so one query
			// fetches the mapping rows for every requested id.
			Criteria cri = new Criteria(Column.getColumn(tableName, refcolumn),
					loginIds, 8);

			// The TYPE_OF_DATA filter applies only to users. isHDTEdit picks USER_DATA rows,
			// otherwise RESULT_DATA rows are read. Group rows are not filtered by type. isHDTEdit
			// is unboxed here, so it must be non-null when objectClass is "User".
			if (objectClass.equalsIgnoreCase("User") && isHDTEdit) {
				cri = cri.and(new Criteria(Column.getColumn(
						"FcHDTtoLayoutMapping", "TYPE_OF_DATA"),
						DelegationUtil.USER_DATA, 0));
			} else if (objectClass.equalsIgnoreCase("User")) {
				cri = cri.and(new Criteria(Column.getColumn(
						"FcHDTtoLayoutMapping", "TYPE_OF_DATA"),
						DelegationUtil.RESULT_DATA, 0));
			}

			// An id with no matching rows gets no entry in loginIdVsTemplateCategory. The loop
			// over loginIds below then handles it in the flag-only else branch.
			DataObject dataObj = CommonUtil.getPersistence().get(tableName, cri);
			// This must run before the row loop. The "all selected" case copies every layout of a
			// category out of categoryVsLayout, and layoutVsDomain is needed later to resolve
			// domains for each layout.
			getAllLayouts(categoryVsLayout, layoutVsDomain, rb);

			if (!dataObj.isEmpty()) {
				Row row = null;
				Iterator ite = dataObj.getRows(tableName);
				while (ite.hasNext()) {
					row = (Row) ite.next();

					// Keys are Long values taken from the ref column. Later lookups with the Long
					// elements of loginIds find them because Hashtable compares keys with equals.
					Long loginId = (Long) row.get(refcolumn);
					Long category = (Long) (row.get("TEMPLATE_CATEGORY_ID"));
					Long layoutid = (Long) row.get("LAYOUT_ID");
					Boolean allselected = (Boolean) row.get("IS_DEFAULT_LAYOUT");

					// The nested maps are created lazily, so a login gets a category entry only if
					// at least one row names that category.
					if (loginIdVsTemplateCategory.get(loginId) == null) {
						loginIdVsTemplateCategory.put(loginId, new Hashtable());
					}

					Hashtable templateCategoryVsLayoutId = (Hashtable) loginIdVsTemplateCategory
							.get(loginId);
					if (templateCategoryVsLayoutId.get(category) == null) {
						templateCategoryVsLayoutId.put(category,
								new ArrayList<Long>());
					}
					ArrayList<Long> layoutids = (ArrayList) templateCategoryVsLayoutId
							.get(category);
					// Precondition: templateCategoryVsIsAllSelected must hold a map for every id
					// that has rows, and that map must have a Boolean for every category found in
					// those rows.
					Hashtable templateCategFlags = (Hashtable) templateCategoryVsIsAllSelected
							.get(loginId);
					// The per-category flag passed in by the caller decides how layouts are added.
					// The IS_DEFAULT_LAYOUT value read from the row is replaced here.
					allselected = (Boolean) templateCategFlags.get(category);
					// When the category is flagged as all selected, the full layout list of that
					// category is appended. Otherwise only the layout named on this row is added.
					if (allselected) {
						layoutids.addAll((ArrayList) categoryVsLayout
								.get(category));
					} else {
						layoutids.add(layoutid);
					}
				}
			}
			// The loop runs over the requested ids, not over the rows, so every requested id is
			// considered even when the query returned nothing for it.
			for (Long loginId : loginIds) {

				Hashtable templateCategoryVsLayoutId = (Hashtable) loginIdVsTemplateCategory
						.get(loginId);
				// The flags are looked up for every id, including ids with no rows. The else
				// branch below depends on them completely.
				Hashtable templateCategFlags = (Hashtable) templateCategoryVsIsAllSelected
						.get(loginId);
				ArrayList<Long> layoutids = new ArrayList<Long>();
				// A non-null map means the id had mapping rows. The if branch then prefers the
				// explicit per-category list and falls back to the all-selected flag.
				if (templateCategoryVsLayoutId != null) {
					// The domain list depends on objectClass: group delegation domains for groups,
					// helpdesk domain names for users. Any other objectClass leaves it empty.
					ArrayList<String> configuredDomains = new ArrayList<String>();
					if (objectClass.equalsIgnoreCase("Group")) {
						configuredDomains = ADMPGroupDelegationUtil
								.getADMPGroupVSDomainList(loginId);
					} else if (objectClass.equalsIgnoreCase("User")) {
						configuredDomains = HDTDomainHandler
								.getDomainNamesList(loginId);
					}

					// Resolution order for each category: the explicitly mapped list wins, then
					// the full category list if the flag is set, else an empty list. For example,
					// a login with rows for layouts 5 and 7 in this category gets [5, 7] even if
					// its flag is true.
					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.userCreationTemplateCategoryId) != null) {
						// This list is the same instance stored in the nested map, not a copy.
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.userCreationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.userCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.userCreationTemplateCategoryId);
					} else {
						// An empty list is still passed on, so each category is always reported in
						// this branch, possibly with no layouts.
						layoutids = new ArrayList<Long>();
					}
					// Each call adds one category under its localized label. The labels come from
					// the resource bundle, so the keys below must exist in rb.
					setDomainNameVsLayoutName(loginId, loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.hdd_reports.user_creation_template"),
							layoutids, layoutVsDomain, configuredDomains);

					// Same precedence pattern as above, here for user modification.
					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.userModificationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.userModificationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.userModificationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.userModificationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(
							loginId,
							loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.hdd_reports.user_modification_template"),
							layoutids, layoutVsDomain, configuredDomains);

					// Same precedence pattern for contact creation.
					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.contactCreationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.contactCreationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.contactCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.contactCreationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(
							loginId,
							loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.hdd_reports.contact_creation_template"),
							layoutids, layoutVsDomain, configuredDomains);

					// Same precedence pattern for contact modification.
					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.contactModificationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.contactModificationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.contactModificationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.contactModificationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(loginId, loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.hdd_reports.contact_modification_template"), layoutids,
							layoutVsDomain, configuredDomains);
					
					// Same precedence pattern for computer creation.
					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.computerCreationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.computerCreationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.computerCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.computerCreationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(loginId, loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.hdd_reports.computer_creation_template"), layoutids,
							layoutVsDomain, configuredDomains);

					// Same precedence pattern for computer modification.
					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.computerModificationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.computerModificationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.computerModificationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.computerModificationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(
							loginId,
							loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.hdd_reports.computer_modification_template"),
							layoutids, layoutVsDomain, configuredDomains);

					// Same precedence pattern for group creation.
					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.groupCreationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.groupCreationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.groupCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.groupCreationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(loginId, loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.hdd_reports.group_creation_template"), layoutids,
							layoutVsDomain, configuredDomains);

					// Same precedence pattern for group modification.
					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.groupModificationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.groupModificationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.groupModificationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.groupModificationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(
							loginId,
							loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.hdd_reports.group_modification_template"),
							layoutids, layoutVsDomain, configuredDomains);

					// Same precedence pattern for OU creation.
					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.ouCreationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.ouCreationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.ouCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.ouCreationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(loginId, loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.hdd_reports.ou_creation_template"), layoutids,
							layoutVsDomain, configuredDomains);
					
					// Same precedence pattern for OU modification.
					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.ouModificationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.ouModificationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.ouModificationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.ouModificationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(loginId, loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.hdd_reports.ou_modification_template"), layoutids,
							layoutVsDomain, configuredDomains);

					// Same precedence pattern for distribution group creation.
					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.dlGroupCreationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.dlGroupCreationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.dlGroupCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.dlGroupCreationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(loginId, loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.hdd_reports.dl_group_creation_template"), layoutids,
							layoutVsDomain, configuredDomains);

					// Shared, room, linked and equipment mailbox categories take their labels from
					// the cre_role action-name keys, not the hdd_reports keys.
					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(loginId, loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.sh_creation_templates"), layoutids,
							layoutVsDomain, configuredDomains);

					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(
							loginId,
							loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.sh_modification_templates"),
							layoutids, layoutVsDomain, configuredDomains);

					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(loginId, loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.rm_creation_templates"), layoutids,
							layoutVsDomain, configuredDomains);

					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(loginId, loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.lk_creation_templates"), layoutids,
							layoutVsDomain, configuredDomains);

					// Room mailbox modification comes after linked mailbox creation here. The
					// order of calls is the order entries are added for this login.
					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(
							loginId,
							loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.rm_modification_templates"),
							layoutids, layoutVsDomain, configuredDomains);

					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(loginId, loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.eq_creation_templates"), layoutids,
							layoutVsDomain, configuredDomains);

					if (templateCategoryVsLayoutId
							.get(FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId) != null) {
						layoutids = (ArrayList) templateCategoryVsLayoutId
								.get(FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId);
					} else if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId);
					} else {
						layoutids = new ArrayList<Long>();
					}
					setDomainNameVsLayoutName(
							loginId,
							loginIdVsDomainLayout,
							rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.eq_modification_templates"),
							layoutids, layoutVsDomain, configuredDomains);
				} else {
					// This branch handles ids with no mapping rows. A category is added only when
					// its all-selected flag is true, and then it always gets the full category
					// list.
					ArrayList<String> configuredDomains = new ArrayList<String>();

					// The domain source is tested in the reverse order from the if branch, but the
					// result is the same: users use helpdesk domains, groups use group delegation
					// domains.
					if (objectClass.equalsIgnoreCase("User")) {
						configuredDomains = HDTDomainHandler
								.getDomainNamesList(loginId);
					} else if (objectClass.equalsIgnoreCase("Group")) {
						configuredDomains = ADMPGroupDelegationUtil
								.getADMPGroupVSDomainList(loginId);
					}

					// Unlike the if branch, categories whose flag is false are skipped entirely,
					// so no empty entry is added for them.
					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.userCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.userCreationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout, rb.getString("admp.deleg.hdt_deleg.hdd_reports.user_creation_template"),
								layoutids, layoutVsDomain, configuredDomains);
					}
					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.userModificationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.userModificationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout,
								rb.getString("admp.deleg.hdt_deleg.hdd_reports.user_modification_template"), layoutids,
								layoutVsDomain, configuredDomains);
					}
					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.contactCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.contactCreationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout, rb.getString("admp.deleg.hdt_deleg.hdd_reports.contact_creation_template"),
								layoutids, layoutVsDomain, configuredDomains);
					}
					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.contactModificationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.contactModificationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout, rb.getString("admp.deleg.hdt_deleg.hdd_reports.contact_modification_template"),
								layoutids, layoutVsDomain, configuredDomains);
					}
					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.computerCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.computerCreationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout, rb.getString("admp.deleg.hdt_deleg.hdd_reports.computer_creation_template"),
								layoutids, layoutVsDomain, configuredDomains);
					}
					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.groupCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.groupCreationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout, rb.getString("admp.deleg.hdt_deleg.hdd_reports.group_creation_template"),
								layoutids, layoutVsDomain, configuredDomains);
					}
					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.groupModificationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.groupModificationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout, rb.getString("admp.deleg.hdt_deleg.hdd_reports.group_modification_template"),
								layoutids, layoutVsDomain, configuredDomains);
					}
					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.ouCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.ouCreationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout, rb.getString("admp.deleg.hdt_deleg.hdd_reports.ou_creation_template"),
								layoutids, layoutVsDomain, configuredDomains);
					}
					// For OU modification, an empty domain list is replaced by the helpdesk domain
					// names for this id. Because configuredDomains is reassigned, every category
					// processed after this also sees the refilled list.
					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.ouModificationTemplateCategoryId)) {
						if (configuredDomains.isEmpty()) {
							configuredDomains = HDTDomainHandler
									.getDomainNamesList(loginId);
						}
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.ouModificationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout, rb.getString("admp.deleg.hdt_deleg.hdd_reports.ou_modification_template"),
								layoutids, layoutVsDomain, configuredDomains);
					}
					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.dlGroupCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.dlGroupCreationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout, rb.getString("admp.deleg.hdt_deleg.hdd_reports.dl_group_creation_template"),
								layoutids, layoutVsDomain, configuredDomains);
					}

					// Mailbox categories use the cre_role action-name labels, as in the if branch.
					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout, rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.sh_creation_templates"),
								layoutids, layoutVsDomain, configuredDomains);
					}

					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout,
								rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.sh_modification_templates"),
								layoutids, layoutVsDomain, configuredDomains);
					}
					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout, rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.rm_creation_templates"),
								layoutids, layoutVsDomain, configuredDomains);
					}

					// The same empty-list refill as for OU modification applies here before linked
					// mailbox creation. It has no effect if the list was already refilled or was
					// non-empty.
					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId)) {
						if (configuredDomains.isEmpty()) {
							configuredDomains = HDTDomainHandler
									.getDomainNamesList(loginId);
						}
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout, rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.lk_creation_templates"),
								layoutids, layoutVsDomain, configuredDomains);
					}
					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout,
								rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.rm_modification_templates"),
								layoutids, layoutVsDomain, configuredDomains);
					}
					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout,
								rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.eq_creation_templates"),
								layoutids, layoutVsDomain, configuredDomains);
					}
					if ((Boolean) templateCategFlags
							.get(FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId)) {
						layoutids = (ArrayList) categoryVsLayout
								.get(FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId);
						setDomainNameVsLayoutName(loginId,
								loginIdVsDomainLayout,
								rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.eq_modification_templates"),
								layoutids, layoutVsDomain, configuredDomains);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as a missing flag being unboxed, ends processing early. Ids
			// already handled keep their entries, so the caller can receive a partial map.
			e.printStackTrace();
			return loginIdVsDomainLayout;
		} finally {
			// The release call runs on both the normal path and the exception path.
			DBUtil.closeDataSetAndConnection(ds, con);
		}
		// The result maps each id to what setDomainNameVsLayoutName built for it. An id that
		// received no calls has no entry.
		return loginIdVsDomainLayout;
	}

}
