/*
 * Defines the numeric status codes that responses report, as public constants grouped under the
 * comments above each block. Most are int values written in hex or decimal. The block after the
 * managed server comment is a long run from 0 to 18. ResponseBuilder turns SUCCESS and UNDEFINED
 * into status objects through BaseStatusCode.getBaseStatusCode, and its isSuccess check depends on
 * SUCCESS being 0.
 */
package com.calvodex.ads.fw.common.response;

public class PredefinedStatusCodes {

  /**
   * UNDEFINED is 0xffff, that is 65535, the largest of the int codes; ResponseBuilder uses its
   * display text whenever a status message is null.
   */
  public static final int UNDEFINED = 0xffff;

  /**
   * ResponseBuilder.isSuccess compares the stored STATUS_CODE as a string with "0", so changing
   * this value would make every successful response read as failed there.
   */
  public static final int SUCCESS = 0;

  // Generic failure
  public static final int FAILED = -1;

  /**
   * The 0x1d01 to 0x1d0b run is not declared in numeric order (RESTRICTED_FILEPATH_ACCESS takes
   * 0x1d0a between 0x1d03 and 0x1d04), so check the whole run before choosing a new value.
   */
  public static final int PARTIAL_SUCCESS = 0x1d01;

  public static final int ACCESS_DENIED = 0x1d02;

  public static final int INVALID_PARAMETERS = 0x1d03;

  public static final int RESTRICTED_FILEPATH_ACCESS = 0x1d0a;

  public static final int REST_API_FAILED = 0x1d04;

  public static final int SQL_PROBLEM = 0x1d05;

  public static final int SQL_NO_ROWS = 0x1d06;

  public static final int NO_DATA_FOUND = 0x0bb9;

  public static final int UNABLE_TO_ADD = 0x1d07;

  public static final int UNABLE_TO_UPDATE = 0x1d08;

  public static final int UNABLE_TO_DELETE = 0x1d09;

  public static final int METHOD_INVOCATION_EXCEPTION = 0x1d0b;
  
  public static final int FILE_NOT_FOUND = 0x1388;

  public static final int NO_DRIVE_SPACE = 0x1389;


  // /UI compatibility errors/
  public static final int NOT_INTEGRATED = 0x03e8;

  public static final int NO_PRODUCTS_RUNNING = 0x03e9;

  public static final int UN_SUPPORTED_VERSION = 0x03ea;

  public static final int RESOURCE_MISSING = 0x03eb;

  /**
   * Decimal codes such as 2000, 10000, 15000 and 20000 sit among hex ones, so convert before
   * adding a code to avoid clashes; for example 0x03e8 is 1000 and 0x0FA0 is 4000.
   */
  public static final int DUPLICATE_ENTRY = 2000;

  public static final int SCHEDULE_TIME_LESSER_THAN_SERVER = 2001;

  public static final int TECHNICIAN_DUPLICATE_ENTRY = 2002;

  public static final int WIDGET_LIMIT_EXCEEDED = 10000;

  
  /**
   * Declared apart from the EP block below, but 0xea68 is 60008, the next value after that block's
   * 0xea61 to 0xea67 (60001 to 60007).
   */
  public static final int NO_CONNECTION = 0xea68;

  public static final int CREDENTIALS_LIMIT_EXCEEDED = 15000;

  public static final int URL_THROTTLE_LIMIT_EXCEED = 20000;

  /**
   * The 0x2b35 to 0x2b3e values are declared out of order and 0x2b36 is not taken; in decimal they
   * are 11061 to 11070, so REPORT_CATEGORY_ALTEASTONE at 11000 does not collide with them.
   */
  public static final int FAVOURITES_LIMIT_EXCEED = 0x2b35;

  public static final int ENABLED_VIEW_TAB_LIMIT_EXCEED = 0x2b3e;

  public static final int TOTAL_VIEW_TAB_LIMIT_EXCEED = 0x2b3b;

  public static final int REPORT_CATEGORY_ALTEASTONE = 11000;

  public static final int REPORT_GROUP_ALTEASTONE = 0x2b3c;

  public static final int REPORT_ALTEASTONE = 0x2b3d;

  public static final int REPORT_DISABLED = 0x2b37;

  public static final int REPORTS_VIEWS_ATLEASTONE = 0x2b38;

  public static final int REPORTS_INVALID_CONFIGURATION = 0x2b39;

  public static final int REPORTS_LIMIT_EXCEEDED = 0x2b3a;

  public static final int INVALID_WIDGET_DATA = 0x0FA0;

  public static final int UNABLE_TO_ADD_WIDGET = 0x0FA1;

  public static final int UNABLE_TO_EDIT_WIDGET = 0x0FA2;

  public static final int WIDGET_CANNOT_BE_UPDATED = 0x0FA3;

  public static final int INVALID_HEADER_DATA = 0x0FA4;

  public static final int INVALID_CHART_PARAMS = 0x0FA5;

  // /Error codes for Managed Server/
  public static final long ALLOCATED = 0L;

  /**
   * This long group counts up from ALLOCATED at 0 to COMPONENT_NOT_ACTIVATED at 18 and overlaps
   * the int codes (ALLOCATED and SUCCESS are both 0), so a value can only be read correctly
   * together with the group it came from.
   */
  public static final long ALLOCATING = 1L;

  public static final long DISABLED = 2L;

  public static final long NEED_TO_ALLOCATE = 3L;

  public static final long DID_NOT_MATCH_POLICY = 4L;

  public static final long DEVICE_COUNT_LIMIT_EXCEEDED = 5L;

  public static final long STORAGE_LIMIT_EXCEEDED = 6L;

  public static final long CANNOT_RUN_AA_ON_DEL_DEVICE = 7L;

  public static final long SERVICE_UNAVAILABLE = 8L;

  public static final long AUTHENTICATION_FAILED = 9L;

  public static final long UNABLE_TO_REACH_DEVICE = 10L;

  public static final long SA_ELA_NOT_FOUND = 11L;

  public static final long COMPONENT_NOT_FOUND = 12L;

  public static final long AUTO_ALLOC_POLICY_NOT_DEFINED = 13L;

  public static final long AUTO_ALLOC_TASK_NOT_RAN_FOR_DEVICE = 14L;

  public static final long UNABLE_TO_TRIGGER_AUTO_ALLOC = 15L;

  public static final long DEVICE_NOT_FOUND = 16L;

  public static final long NO_DOMAIN_AND_WORKGROUP_FOUND = 17L;

  public static final long COMPONENT_NOT_ACTIVATED = 18L;

  // /EP errors/
  public static final int MANAGED_SERVER_DOWN = 0xea61;

  public static final int DOMAIN_NOT_CONFIG_IN_MS = 0xea62;

  public static final int WKG_NOT_CONFIG_IN_MS = 0xea63;

  public static final int UNREACHABLE_SERVER = 0xea64;

  public static final int MANAGED_SERVER_NOT_FOUND = 0xea65;

  public static final int NO_MANAGED_SERVER_FOUND = 0xea66;

  public static final int UNABLE_TO_ADD_DEVICE_IN_MS = 0xea67;

  // /EP JSVC Codes/
  public static final int INVALID_DOMAIN = 0x1b01;

  // /Managed Server manager errors/

  public static final int SS_ELA_LICENSE_PRODUCT_CATEGORY_MISMATCH = 0x1f43;

  public static final int DS_ELA_LICENSE_PRODUCT_CATEGORY_MISMATCH = 0x1f44;
  
  /**
   * The 0x2329 to 0x232f run is 9001 to 9007, with 0x232b (9003) not declared.
   */
  public static final int UNABLE_TO_UPDATE_DEFAULT_ADMIN = 0x2329;

  public static final int UNKNOWN_ERROR_OCCURED = 0x232a;

  public static final int UNABLE_TO_UPDATE_LOGGED_IN_USER = 0x232c;

  public static final int INVALID_TECHNICIAN_PASSWORD = 0x232d;

  public static final int UNABLE_TO_REGENERATE_EXPIRED_EMBED_LINK = 0x232e;

  public static final int LINK_CREATION_LIMIT_EXCEED = 0x232f;
  
  /**
   * These continue from WIDGET_LIMIT_EXCEEDED at 10000, so a new code in this range would start at
   * 10004.
   */
  public static final int EXPORT_SCHEDULES_LIMIT_REACHED = 10001;
  
  public static final int CANNOT_DISABLE_ONE_TIME_SCHEDULE = 10002;

  public static final int DUPLICATE_SCHEDULE_NAME = 10003;
}
