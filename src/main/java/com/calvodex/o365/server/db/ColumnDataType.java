/*
 * Defines column data types, each tied to an integer code, and sorts them by code range. The 1000s
 * are numeric, the 2000s string, the 3000s boolean and the 4000s date, with smaller bands inside
 * them for big integers, enum-like values and select-object columns. A static map built at class
 * load turns a code back into its constant, and a lazily built set tells whether a code is
 * declared at all. The is* predicates compare a constant's code with the codes of the constants
 * that mark band edges, so a new constant's kind depends only on the band its code falls in.
 */
package com.calvodex.o365.server.db;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public enum ColumnDataType {

	/**
	 * This will be used for all numeric columns
	 */
	BIGINT(1000),
	/**
	 * Columns which store sizes such as mail quota size
	 */
	SIZE(1001),
	/**
	 * Columns that stores number of days(Not dates) - represented in days
	 */
	DAYS_SINCE(1002),
	/**
	 * Columns that stores mail limits - number of logins
	 */
	LIMIT_COUNT(1003),
	/**
	 * Columns that stores durations
	 */
	DURATION(1004),
	/**
	 * Columns that stores percentage
	 */
	PERCENT(1005),
	/**
	 * Stores number of days right away
	 */
	NO_OF_DAYS(1006),
	/**
	 * INTEGER (numeric)
	 */
	INTEGER(1007),

	/**
	 * DAYS_TO_EXPIRE, DAYS_SINCE_FROM_DATE and DAYS_TO_EXPIRE_FROM_MILLIS are the three codes
	 * isDaysPseudoColumn accepts.
	 */
	DAYS_TO_EXPIRE(1008),

	/**
	 * Code 1009 is not declared, so a lookup of 1009 returns null and isValidEnum(1009) is false.
	 */
	WHOLE_NUMBER(1010),

	GENERATION_ID(1011),

	DAYS_SINCE_FROM_DATE(1012),

	DAYS_TO_EXPIRE_FROM_MILLIS(1013),

	NEXT_LIFECYCLE_DATE(1014),

	/**
	 * 1101 through 1116 is one of the two bands isEnumDataType reports; these codes also count as
	 * big-int and numeric columns.
	 */
	SEVERITY_MONITORING(1101),

	LOGON_TYPE(1103),

	USER_TYPE(1104),

	/**
	 * BIGINT column type specific to O365 object type
	 * object_type will have long value in source data
	 */
	OBJECT_TYPE_BIGINT(1105),

	OPERATION_RESULT_BIGINT(1106),

	ENDPOINT_BIGINT(1107),

	DEVICE_TYPE_BIGINT(1108),

	ADD_ON_TYPE(1109),

	SEVERITY_ALERTS(1110),

	RECORD_TYPE(1111),

	MAIL_TEMP_MODE(1112),

	MAIL_TEMP_MODULE(1113),

	MAIL_TEMP_SEVERITY(1114),

	HDT_ACTIVITY_TYPES(1115),

	HDT_ACTIVITY_CATEGORIES(1116),

	HDT_ADMIN_ACTIONS(1117),

	HDT_ADMIN_CATEGORIES(1118),

	SITE_MEMBER_TYPE(1119),

	/**
	 * Decimal number
	 */
	DECIMAL(1200),
	/**
	 * Size same as SIZE added to DECIMAL
	 */
	SIZE_IN_BYTES(1201),
	/**
	 * Size same as SIZE_IN_BYTES in KB
	 */
	SIZE_IN_KB(1202),
	/**
	 * Size same as SIZE_IN_BYTES in MB
	 */
	SIZE_IN_MB(1203),

	/**
	 * The 1300s codes are numeric but fall outside the big-int band.
	 */
	BH_DAY_OF_WEEK(1300),

	BH_MINUTE_OF_DAY(1301),

	/**
	 * NCHAR opens the string band: isString is true for codes from 2000 up to, but not including,
	 * BOOLEAN's 3000.
	 */
	NCHAR(2000),
	/**
	 * NCHAR - Password has to be encrypted and stored
	 */
	PASSWORD(2001),

	USER_CN(2002),

	IMMUTABLE_ID(2003),

	ACCOUNT_SKU(2004),

	DATE_RANGE (2005),

	DIAL_PLANS(2006),

	SINGLE_SELECT(2007),

	MACRO_STRING(2008),

	EMPTY_STRING_ALLOWED(2009),

	NCHAR_NULLABLE(2010),

	PWD_POLICY_EXPIRY(2011),

	PWD_POLICY_STRONG_PWD(2012),

	EXTENSION_ATTRIBUTE(2013),

	ACCOUNT_SKU_1(2015),

	LICENSE_SERVICE_STATUS(2016),

	JsonObject(2017),
	JsonArray(2018),
	ODATA_BIND_ENTITY_ARRAY(2019),
	ACCOUNT_SKU_2(2020),
	CUSTOM_AUTHENTICATOR_FACTOR(2021),
	EXCLUDED_APPLICATIONS(2022),
	INCLUDED_APPLICATIONS(2023),
	EXCLUDED_GROUP(2024),
	INCLUDED_GROUP(2025),
	EXCLUDED_LOCATIONS(2026),
	INCLUDED_LOCATIONS(2027),
	INCLUDED_USERS(2028),
	EXCLUDED_USERS(2029),
	INCLUDED_ROLES(2030),
	EXCLUDED_ROLES(2031),
	CALENDAR_LOCATION(2032),
	CLIENT(2033),
	SP_LOGIN_NAME(2034),
	SP_USER_META_DATA(2035),
	SP_GROUP_META_DATA(2036),
	DUMMY_DATA(2037),

	/**
	 * 2101 through 2116 is the other band isEnumDataType reports.
	 */
	ITEM_TYPE (2101),

	EVENT_SOURCE(2102),

	MODIFIED_GROUP_TYPE(2104),

	TRUE_OR_FALSE_NA(2105),

	TRUE_OR_FALSE(2106),

	ENABLED_OR_DISABLED_NA(2107),

	ENABLED_OR_DISABLED(2108),

	YES_OR_NO(2109),

	AAD_AUDITLOG_RESULT(2110),

	IP_TO_COUNTRY(2111),

	ISO2_COUNTRY_CODE(2112),

	OBJECT_TYPE(2113),

	STATE(2114),

    GRANT_CONTROL_OPERATOR(2115),
	INCLUDED_USER_ACTIONS(2116),
	CONDITIONAL_ACCESS_STATUS(2117),
	GROUP_TYPE(2118),
	DEFAULT_MFA_METHOD(2119),
	USER_PREFERRED_METHOD(2120),
	MGMT_STATUS_CODE(2121),
  
	USER_PRINCIPAL_NAME(2201),
	IP(2202),
	MAIL_ID(2203),
	CLIENT_INFO_STRING(2204),
	DOMAIN(2205),
	MULTI_SELECT(2206),
	USERS_LIST(2207),
	GROUPS(2208),
	MANAGED_DOMAINS(2209),
	LICENSE_STATUS(2210),
	MULTI_SELECT_UI(2211),
	/**
	 * Column Size may not be in control of the program.can be any size
	 */
	COLUMN_SIZE_UNLIMITED(2300),

	JSONArray(2301),

	JSONObject(2302),

	LICENSE_DETAILS(2303),

	LICENSE_DETAILS_1(2304),

	LICENSE_DETAILS_2(2305),

	LICENSE_SERVICE_DETAILS(2306),

	CMDLET_PARAMETERS(2307),

	FORWARD_BASED_ON_INBOX_RULES(2308),

	HTML_STRING(2309),

	SERVICE_DETAILS(2310),
    MODIFIED_PROPERTIES(2311),
	EXTENDED_PROPERTIES(2312),
	CUSTOM_ATTRIBUTES(2313),
	PERMISSION_SELECTION(2314),
	JSONArrayOfValues(2315),
	O365_LICENSE_SERVICES(2316),
	MFA_METHODS(2317),
	COMMA_SEPERATED_VALUES(2318),
	SERVICE_DETAILS_1(2319),
	SERVICE_NAMES(2320),
	KEY_VALUE_COLLECTION(2321),
	TARGET_RESOURCES(2322),
	ADDITIONAL_INFO(2323),
	ACTIVITY_PARAMETERS(2324),
    USER_GRAPH_OBJECT_COLLECTION(2325),
    MULTIPLE_ISO2_COUNTRY_CODE(2326),
	MULTIPLE_IP_ADDRESS(2327),
	ENTITY_DETAILS(2328),
	IDENTITY_COLLECTION(2329),
	SITE_PERMISSION_SELECTION(2330),
	POLICY_DETAILS(2331),
	SET_USER_MESSAGE_INFO(2332),
	METHODS_REGISTERED(2333),
	SYSTEM_PREFERRED_AUTH_METHODS(2334),
	EXCHANGE_METADATA(2335),
	AAD_MODIFIED_PROPERTIES(2336),
	SENSITIVITY_LABEL_EVENT_DATA(2337),

	HASH_ID (2401),

	O365_ACCOUNT_ID (2402),

	IDENTITY(2403),

	OBJECT_ID(2404),

	GUID(2405),

	O365_DOMAIN_ID_DOMAIN(2406),

	O365_DOMAIN_ID(2407),

	OBJECT_ID_NULLABLE(2408),

	ROLE_OBJECT_ID(2409),

	SECURITY_GROUP_ID(2410),

	LICENSE_ASSIGNMENT_PATH_ID(2411),

	O365_LICENSE_OPERATION(2412),

	CALENDAR_FOLDER_IDENTITY (2413),

	/**
	 * 2501 up to, but not including, SENDER_DOMAIN's 2601 is the band isSelectObjectColumn tests.
	 */
	DOMAIN_IN_QUERY(2501),

	MNG_LIC_GROUPS_IN_QUERY(2502),

	MNG_LIC_UPN_IN_QUERY(2503),

	AUDIT_TARGETS(2504),

	GROUP_IN_QUERY(2505),

	CONTACT_IN_QUERY(2506),

	TEAM_IN_QUERY(2507),

	DEVICE_IN_QUERY(2508),

	PUBLIC_FOLDER_IN_QUERY(2509),
	SHAREPOINT_SITE_IN_QUERY(2510),

	SENDER_DOMAIN(2601),
	RECIPIENT_DOMAIN(2602),
	SENDER_TYPE_DETAIL(2603),
	RECIPIENT_TYPE_DETAIL(2604),

	CLIENT_APP_TYPES (2701),
	PLATFORMS (2702),
	RISK_LEVEL_SIGN_IN (2703),
	BUILT_IN_CONTROLS(2704),

	/**
	 * Boolean band: codes from 3000 up to, but not including, DATETIME's 4000.
	 */
	BOOLEAN (3000),

	DEFAULT_TRUE (3001),

	INVERTED_BOOLEAN(3002),

	IS_LICENSED(3003),

	MANAGED(3004),

	ON_PREM_SYNC_ENABLED(3005),

	SIGNIN_RESULT(3101),

	AUTHENTICATION_CAPABLE(3102),

	AUTHENTICATION_REGISTERED(3103),

	AUTHENTICATION_ENABLED(3104),

	/**
	 * Date band: codes from 4000 through INFINITE_DATE_RANGE's 4201 inclusive, so a code added
	 * above 4201 would not count as a date.
	 */
	DATETIME(4000),

	/**
	 * Always in GMT date format
	 */
	GMT_DATE(4001),

	DATETIME_UTC_STRING(4002),

	GMT_DATETIME_UTC_STRING(4003),

	DATETIME_MFA_REMEMBER_DEVICE(4004),

	NEXT_LIFECYCLE_DATETIME(4005),

	FUTURE_DATE(4100),
	/**
	 * Future GMT date
	 */
	GMT_DATE_FUTURE(4101),

	PWD_EXPIRY_DATE(4102),

	SP_CREATION_SENSITIVITY(4103),
	/**
	 * Can come for any date
	 */
	ALL_DATE(4200),

	INFINITE_DATE_RANGE(4201)

	;



	/**
	 * Filled by the static block once all constants exist; if two constants shared a code, the one
	 * declared later would be kept.
	 */
	private static final Map<Integer, ColumnDataType> LOOKUP = new HashMap<>();

	static {
		for(ColumnDataType columnDataType : ColumnDataType.values()) {
			LOOKUP.put(columnDataType.getColumnDataType(), columnDataType);
		}
	}

	/**
	 * Numeric code that every range predicate compares.
	 */
	int type;
	/**
	 * Cache for isString that stays null until the first call; the result depends only on type, so
	 * computing it again gives the same value.
	 */
	Boolean isString = null;

	ColumnDataType(int DataType) {
		this.type = DataType;
	}

	/**
	 * Returns null for a code that no constant declares.
	 */
	public static ColumnDataType getColumnDataType(int columnDataType) {
		return LOOKUP.get(columnDataType);
	}

	public static ColumnDataType getColumnDataType(Long columnDataType) {
		// If columnDataType is null then it will throw NPE which is expected
		return LOOKUP.get(columnDataType.intValue());
	}


	public int getColumnDataType() {
		return this.type;
	}

	public boolean isBooleanColumn() {
		return type >= BOOLEAN.type && type < DATETIME.type;
	}

	public boolean isDateColumn() {
		return type >= DATETIME.type && type <= INFINITE_DATE_RANGE.type;
	}

	/**
	 * Covers 1000 through 1999, so the decimal, size and 1300s codes count as numeric too.
	 */
	public boolean isNumericColumn() {
		return type >= BIGINT.type && type < NCHAR.type;
	}

	/**
	 * Only code 1200 matches; SIZE_IN_BYTES through SIZE_IN_MB share the decimal band but return
	 * false here.
	 */
	public boolean isDecimalColumn() {
		return type == DECIMAL.type;
	}

	public boolean isString() {
		if(isString == null){
			isString = !(type < NCHAR.type || type >= BOOLEAN.type);
		}
		return isString;
	}

	public boolean isBigIntColumn() {
		// True for 1000 through 1199, which leaves out DECIMAL and the sizes from 1200 up.
		return !(type < BIGINT.type || type >= DECIMAL.type);
	}

	public boolean isDaysPseudoColumn() {
		return type == DAYS_TO_EXPIRE.type || type == DAYS_TO_EXPIRE_FROM_MILLIS.type
				|| type == DAYS_SINCE_FROM_DATE.type;
	}

	public boolean isLicenseColumn() {
		// Looking up this constant's own code always finds a constant, because every declared code
		// is in LOOKUP and no two codes repeat.
		switch (getColumnDataType(type)) {
			case LICENSE_DETAILS:
			case LICENSE_DETAILS_1:
			case LICENSE_DETAILS_2:
			case LICENSE_SERVICE_DETAILS:
				return true;
		}
		return false;
	}

	public boolean isSelectObjectColumn() {
		return type >= DOMAIN_IN_QUERY.type && type < SENDER_DOMAIN.type;
	}

	private static volatile HashSet<Integer> enums = null;

	/**
	 * valueOf throws IllegalArgumentException for an unknown name, so this returns true for any
	 * declared name and throws rather than returning false.
	 */
	public static boolean isValidEnum(String type) {
		return isValidEnum(ColumnDataType.valueOf(type).getColumnDataType());
	}

	public static boolean isValidEnum(Long type) {
		return isValidEnum(type.intValue());
	}

	/**
	 * Builds the set of declared codes once, under the class lock, and publishes it through the
	 * volatile field; later calls only read it.
	 */
	public static boolean isValidEnum(int enumValue) {
		if (enums == null) {
			synchronized (ColumnDataType.class) {
				if (enums == null) {
					HashSet<Integer> set = new HashSet<>();
					ColumnDataType[] vals = ColumnDataType.values();
					for (ColumnDataType val : vals) {
						set.add(val.getColumnDataType());
					}
					enums = set;
				}
			}
		}
		return enums.contains(enumValue);
	}

	/**
	 * True for codes 1101 through 1116 or 2101 through 2116, because && binds tighter than ||; a
	 * null argument throws when it is unboxed.
	 */
	public static boolean isEnumDataType(Long dataType) {
		return (dataType >= ColumnDataType.SEVERITY_MONITORING.getColumnDataType() && dataType <= ColumnDataType.HDT_ACTIVITY_CATEGORIES.getColumnDataType()) ||
				(dataType >= ColumnDataType.ITEM_TYPE.getColumnDataType() && dataType <= ColumnDataType.INCLUDED_USER_ACTIONS.getColumnDataType()) && dataType <= GROUP_TYPE.getColumnDataType();
	}

}
