/*
 * Lists the categories that criteria are grouped under, each with a numeric id, a message-key
 * display name and a sort priority. A static map from id to constant backs getCriteriaCategory,
 * and getCriteriaCategoriesList returns the categories ordered by ascending priority.
 */
package com.calvodex.ads.fw.criteriabuilder.constants;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum CriteriaCategory {

	/**
	 * The id is null, and HashMap accepts a null key, so getCriteriaCategory(null) returns EMPTY
	 * instead of throwing; with priority 10 it sorts first.
	 */
	EMPTY(null, "", 10),
	GENERAL(20, "ads.criteria.categories.general", 20),
	GROUP(40, "ads.criteria.categories.group", 40),
	ADDRESS(60, "ads.criteria.categories.address", 60),
	TELEPHONE_ORGANIZATION(80, "ads.criteria.categories.telephone_organization", 80),
	ACCOUNT(100, "ads.criteria.categories.account", 100),
	PROFILE(120, "ads.criteria.categories.profile", 120),
	ENVIRONMENT(140, "ads.criteria.categories.environment", 140),
	SESSION(160, "ads.criteria.categories.session", 160),
	REMOTE(180, "ads.criteria.categories.remote", 180),
	CONTACT(200, "ads.criteria.categories.contact", 200),
	CUSTOM_ATTRIBUTES(250, "ads.criteria.categories.custom_attributes", 250),
	GROUPS_AND_ROLES(510, "ads.criteria.categories.group_roles", 510),
	MAILBOX_PROPERTIES(520, "ads.criteria.categories.mailbox_properties", 520),
	PROTOCOLS_AND_POLICIES(530, "ads.criteria.categories.protocols_and_policies", 530);

	private final Integer categoryId;
	private final String categoryDisplayName;
	/**
	 * Not final, so setPriority changes the shared enum constant for the whole JVM and alters the
	 * order of every later category list.
	 */
	private int priority;

	/**
	 * Keyed by category id; two constants with the same id would leave only the later one in the
	 * map and in the sorted list.
	 */
	private static final Map<Integer, CriteriaCategory> LOOKUP = new HashMap<>();

	static {
		for (final CriteriaCategory criteriaCategory : CriteriaCategory.values()) {
			LOOKUP.put(criteriaCategory.getCategoryId(), criteriaCategory);
		}
	}

	private CriteriaCategory(final Integer categoryId, final String categoryDisplayName, int priority) {
		this.categoryId = categoryId;
		this.categoryDisplayName = categoryDisplayName;
		this.priority = priority;
	}

	public Integer getCategoryId() {
		return this.categoryId;
	}

	public String getCategoryDisplayName() {
		return this.categoryDisplayName;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public static List<CriteriaCategory> getCriteriaCategoriesList() {
		// Builds a new list from the map's values on each call, so callers may modify it freely.
		// Sorting by priority puts GENERAL (20) before GROUP (40), and CUSTOM_ATTRIBUTES (250)
		// before GROUPS_AND_ROLES (510).
		final List<CriteriaCategory> criteriaCategoryList = new ArrayList<>(LOOKUP.values());
		criteriaCategoryList.sort(Comparator.comparingInt(CriteriaCategory::getPriority));
		return criteriaCategoryList;
	}

	/**
	 * Any id without a constant throws a checked Exception; for example, 30 gives "Invalid
	 * criteriaCategoryId 30".
	 */
	public static CriteriaCategory getCriteriaCategory(final Integer categoryId) throws Exception {
		final CriteriaCategory criteriaCategory = LOOKUP.get(categoryId);
		if (criteriaCategory == null) {
			throw new Exception("Invalid criteriaCategoryId " + categoryId);
		}
		return criteriaCategory;
	}
}
