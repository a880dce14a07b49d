/*
 * Holds constants shared by the directory replication code: directory class and attribute names,
 * LDAP search filters with matching attribute arrays, table names, column keys, message keys,
 * report ids and replication neighbor flag masks. Nothing here is computed. Several column-key
 * values are equal to string literals that NativeLingeringObjectDetails writes into event rows
 * without referring to these constants, so a changed value here must also be changed there. The
 * arrays and lists are public and mutable, so a change made by any caller is seen by all users.
 */
package com.adventnet.sym.adsm.common.server.replication;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The class Contains Constant used in any accessing AD Directory Site & Services and Replication Methods.
 */
public final class ReplicationConstants {

    /**
     * Directory class names; the *_BIND_STRING filters below repeat these names as literals, so
     * changing a constant here does not change any filter.
     */
    public static final String SITE                      = "site";
    public static final String SERVER                    = "server";
    public static final String NTDSDSA                   = "nTDSDSA";
    public static final String SITELINK                  = "siteLink";
    public static final String NAMINGCONTEXT             = "namingContext";
    public static final String CROSSREF                  = "crossRef";
    public static final String SITEENV                   = "siteEnv";
    public static final String SERVICES                  = "services";
    public static final String NTDSSERVICE               = "nTDSService";
    public static final String NCDETAILS                 = "NCDetails";
    public static final String DFSR_MEMBER               = "dfsrMember";

    //Attribute Declaration
    public static final String CN_A                      = "cn";
    /**
     * Attribute names sent in LDAP searches; the attribute arrays below are built from these
     * constants, so a change here reaches every array that uses one.
     */
    public static final String NAME_A                    = "name";
    public static final String COST_A                    = "cost";
    public static final String NC_NAME_A                 = "nCName";
    public static final String OPTIONS_A                 = "options";
    public static final String SITE_LIST_A               = "siteList";
    public static final String OBJECT_GUID_A             = "objectGUID";
    public static final String OBJECT_CLASS_A            = "objectClass";
    public static final String SYSTEM_FLAGS_A            = "systemFlags";
    public static final String DNS_HOST_NAME_A           = "dNSHostName";
    public static final String SERVER_REF_A              = "serverReference";
    public static final String REPL_INTERVAL_A           = "replInterval";
    public static final String INVOCATION_ID_A           = "invocationId";
    public static final String DISTINGUISHED_NAME_A      = "distinguishedName";
    public static final String SERVER_REF_BL             = "serverReferenceBL";
    public static final String TOMBSTONELIFETIME         = "tombstoneLifetime";
    public static final String MSDFSR_COMP_REF_A         = "msDFSR-ComputerReference";
    public static final String DC_A                      = "dc";
    public static final String MSDFSR_MEMBER_A           = "msDFSR-Member";

    /**
     * SERVER_DN is a lowercase key, not a directory attribute; NTDS_DOMAIN_NC holds an attribute
     * name.
     */
    public static final String SERVER_DN                 = "server_dn";
    public static final String NTDS_DOMAIN_NC           = "msDs-hasDomainNCs" ;

    //Binding String for obtain Collection
    public static final String OBJECT_BIND_STRING        = "(&(objectClass=*)(distinguishedName=%s))";
    /**
     * Filters that match a single class; NTDSDSA_STRING holds the same text as
     * NTDSDSA_BIND_STRING, so the two run the same search.
     */
    public static final String SITE_BIND_STRING          = "(objectClass=site)";
    public static final String SERVER_BIND_STRING        = "(objectClass=server)";
    public static final String NTDSDSA_BIND_STRING       = "(objectClass=nTDSDSA)";
    public static final String SITELINK_BIND_STRING      = "(objectClass=siteLink)";
    public static final String NAMINGCONTEXT_BIND_STRING = "(objectClass=crossRef)";
    /**
     * OR filter that matches any server, site or siteLink object in one search; it is meant to be
     * used with SITE_ENV_ATTRIBUTES.
     */
    public static final String SITE_ENV_BIND_STRING      = "(|(objectClass=server)(objectClass=site)(objectClass=siteLink))";
    public static final String SERVICES_BIND_STRING      = "(objectClass=nTDSService)";
    /**
     * Template for String.format: filling %s with "CN=PC1,DC=a" gives
     * (&(objectClass=msDFSR-Member)(msDFSR-ComputerReference=CN=PC1,DC=a)); the value is inserted
     * unchanged.
     */
    public static final String DFSR_MEMBER_STRING        = "(&(objectClass=msDFSR-Member)(msDFSR-ComputerReference=%s))";
    public static final String NTDSDSA_STRING            = "(objectClass=nTDSDSA)"; 
    public static final String APPLICATION_SETTINGS      = "(objectClass=applicationSettings)";

    //Array of Attributes on search
    public static final String CROSSREF_ATTRIBUTES[]     = {DISTINGUISHED_NAME_A,NAME_A,OBJECT_GUID_A,NC_NAME_A,SYSTEM_FLAGS_A,OBJECT_CLASS_A};
    /**
     * Every attribute array here includes distinguishedName, objectGUID and objectClass; static
     * final fixes only the array reference, so writing an element changes that array for every
     * user.
     */
    public static final String SITE_ATTRIBUTES[]         = {DISTINGUISHED_NAME_A,NAME_A,OBJECT_GUID_A,CN_A,OBJECT_CLASS_A};
    public static final String NTDSDSA_ATTRIBUTES[]      = {DISTINGUISHED_NAME_A,NAME_A,OBJECT_GUID_A,INVOCATION_ID_A,OPTIONS_A,OBJECT_CLASS_A,SERVER_REF_BL};
    public static final String SERVER_ATTRIBUTES[]       = {DISTINGUISHED_NAME_A,NAME_A,OBJECT_GUID_A,CN_A,SERVER_REF_A,DNS_HOST_NAME_A,OBJECT_CLASS_A};
    public static final String SITELINK_ATTRIBUTES[]     = {DISTINGUISHED_NAME_A,NAME_A,OBJECT_GUID_A,REPL_INTERVAL_A,SITE_LIST_A,COST_A,OBJECT_CLASS_A};
    /**
     * Covers every attribute that the site, server and siteLink arrays request, plus invocationId,
     * options and serverReferenceBL, so a single search with the OR filter returns all of them.
     */
    public static final String SITE_ENV_ATTRIBUTES[]     = {DISTINGUISHED_NAME_A,OBJECT_GUID_A,CN_A,SERVER_REF_A,SERVER_REF_BL,DNS_HOST_NAME_A,REPL_INTERVAL_A,SITE_LIST_A,NAME_A,COST_A,OBJECT_CLASS_A,INVOCATION_ID_A,OPTIONS_A};
    public static final String SERVICES_ATTRIBUTES[]     = {DISTINGUISHED_NAME_A,NAME_A,CN_A,OBJECT_GUID_A, OBJECT_CLASS_A, TOMBSTONELIFETIME};
    public static final String NC_ATTRIBUTES[]           = {DISTINGUISHED_NAME_A,NAME_A,DC_A,CN_A,OBJECT_GUID_A,OBJECT_CLASS_A};
    public static final String DFSR_MEMBER_ATTRIBUTES[]  = {DISTINGUISHED_NAME_A,NAME_A,CN_A,OBJECT_GUID_A,OBJECT_CLASS_A,MSDFSR_COMP_REF_A};

    //Table Name used
    public static final String NTDS_OBJ_TABLE                 = "ADSMNTDSObjectDetails";
    /**
     * Table names are plain strings, so a misspelled name still compiles.
     */
    public static final String REPLICATION_ENV_TABLE          = "ADSMReplEnvDetails";
    public static final String REPL_PARTITION_TABLE           = "ADSMReplNCResultRows";
    public static final String REPL_ERROR_TABLE               = "ADSMReplErrorDetails";
    public static final String REPL_OBJ_TABLE                 = "ADSMReplObjResultRows";
    public static final String RESULT_TABLE                   = "ADSMReplStatusResult";
    public static final String NC_GUID_MAPPING_TABLE          = "ADSMReplNCGUIDMapping";
    public static final String LINGERING_OBJS_TABLE           = "ADSMLingeringObjectDetails";
    public static final String REPL_MGMT_TABLE                = "ADSMReplMgmtResult";

    //Column Headers used in Replication Result Tables
    public static final String DOMAIN_NAME                    = "DOMAIN_NAME";
    /**
     * DOMAIN_NAME, NAMING_CONTEXT, DEST_DC, SOURCE_DC and DISPLAY_NAME are equal to literals
     * written by NativeLingeringObjectDetails.fillProps, so a value changed here must also be
     * changed there.
     */
    public static final String NAMING_CONTEXT                 = "NAMING_CONTEXT";
    public static final String SOURCE_DC_DN                   = "SOURCE_DC_DN";
    public static final String SOURCE_DSA_DN                  = "SOURCE_DSA_DN";
    public static final String DEST_DC_DN                     = "DEST_DC_DN";
    public static final String SOURCE_DSA_ADDRESS             = "SOURCE_DSA_ADDRESS";
    public static final String SOURCE_DSA_INVOCATION_GUID     = "SOURCE_DSA_INVOCATION_GUID";
    public static final String ASYNC_INTERSITE_TRANSPORT_GUID = "ASYNC_INTERSITE_TRANSPORT_GUID";
    public static final String DWORD_RESERVED                 = "DWORD_RESERVED";
    public static final String CONSECUTIVE_SYNC_FAILURES      = "CONSECUTIVE_SYNC_FAILURES";
    public static final String ERROR_DAYS                     = "ERROR_DAYS";
    public static final String ERROR_LEGEND                   = "ERROR_LEGEND";
    public static final String SRC_DC                         = "SOURCE_DC";
    public static final String DEST_DC                        = "DEST_DC";
    public static final String DISPLAY_NAME                   = "DISPLAY_NAME";
    public static final String ACTUAL_DOMAIN_NAME             = "ACTUAL_DOMAIN_NAME";

    //Column Headers for the Replication Environment
    public static final String NAME                           = "NAME";
    public static final String PARAMS                         = "PARAMS";
    /**
     * OBJECT_GUID, OBJECT_TYPE and DISTINGUISHED_NAME are also keys that fillProps writes as
     * literals.
     */
    public static final String OBJECT_GUID                    = "OBJECT_GUID";
    public static final String OBJECT_TYPE                    = "OBJECT_TYPE";
    public static final String DISTINGUISHED_NAME             = "DISTINGUISHED_NAME";
    /**
     * Five environment column keys, in this fixed order.
     */
    public static final String[] REPLICATION_ENV_TABLE_PROP   = {OBJECT_GUID,OBJECT_TYPE,NAME,DISTINGUISHED_NAME,PARAMS};

    //Column Header for Manage Replication
    public static final String TSL                            = "TSL";
    public static final String UNIQUE_ID                      = "UNIQUE_ID";
    public static final String REPLICA_FLAGS                  = "REPLICA_FLAGS";
    public static final String CONSEC_FAILURES                = "CONSEC_FAILURES";
    public static final String LAST_SYNC_RESULT               = "LAST_SYNC_RESULT";
    public static final String LAST_SYNC_SUCCESS              = "LAST_SYNC_SUCCESS";
    public static final String LAST_SYNC_ATTEMPT              = "LAST_SYNC_ATTEMPT";
    public static final String USN_ATTRIBUTE_FILTER           = "USN_ATTRIBUTE_FILTER";
    public static final String INTERSITE_TRANSPORT_GUID       = "INTERSITE_TRANSPORT_GUID";
    public static final String LAST_OBJ_CHANGE_SYNCED_USN     = "LAST_OBJ_CHANGE_SYNCED_USN";
    public static final String MAPPING_ID                     = "MAPPING_ID";
    /**
     * DESTINATION_DC and SOURCE_DSA_GUID are equal to the keys that addEvent writes as literals.
     */
    public static final String DESTINATION_DC                 = "DESTINATION_DC";
    public static final String SOURCE_DSA_GUID                = "SOURCE_DSA_GUID";
    public static final String NAMING_CONTEXT_GUID            = "NAMING_CONTEXT_GUID";
    public static final String DEST_DSA_GUID                  = "DEST_DSA_GUID";
    public static final String CONNECTION_MAPPING_ID          = "CONNECTION_MAPPING_ID";
    public static final String ERROR_CODE                     = "ERROR_CODE";
    public static final String RESOLUTION                     = "RESOLUTION";
    /**
     * The value is "CAUSE", which differs from the constant's name.
     */
    public static final String ERROR_CAUSE                    = "CAUSE";
    public static final String LAST_SYNC_MESSAGE              = "LAST_SYNC_MESSAGE";
    /**
     * ERROR_RESOLUTION and RESOLUTION hold the same string, so they name the same key and either
     * can be used.
     */
    public static final String ERROR_RESOLUTION               = "RESOLUTION";
    public static final String ERROR_MESSAGE                  = "ERROR_MESSAGE";
    public static final String KNOWLEDGEBASE_ID               = "KNOWLEDGEBASE_ID";
    public static final String[] NC_REPL_DETAILS_COLUMNS      = {SOURCE_DC_DN, DEST_DC_DN, NAMING_CONTEXT, LAST_SYNC_RESULT};
    
    //Utility Constants for translation of Error Code
    public static final String DEFAULT_REPL_ERR_MESSAGE   = "admp.reports.replication.error_code";
    /**
     * These are dotted keys, not display text; REPL_MSDN_LINK is the only literal URL in this
     * group.
     */
    public static final String DEFAULT_REPL_CAUSE_MESSAGE = "admp.reports.replication.cause";
    public static final String DEFAULT_REPL_RESOLUTION_MESSAGE = "admp.reports.replication.resolution";
    public static final String REPL_MSDN_LINK             = "https://docs.microsoft.com/en-us/troubleshoot/windows-server/identity/common-active-directory-replication-errors";
    public static final String DEFAULT_MSDN_ERR_LINK      = "admp.reports.replication.err_link";
    public static final String MSDN_REPL_ERR_LINK         = "admp.reports.replication.msdn_repl_err_link";
    /**
     * Ends with a dot because it is a key prefix; a suffix is appended to it to form the full key.
     */
    public static final String MSDN_REPL_ERR_CUSTOM_LINK  = "admp.reports.replication.msdn_repl_err_custom_link.";
    public static final String MSDN_ERR_REF_LINK          = "admp.reports.replication.msdn_ref_link";

    //Column Header used for Lingering Objects Report
    public static final String LOCAL_USN                      = "LOCAL_USN";
    /**
     * Column keys for the lingering objects report, continuing the group above.
     */
    public static final String DW_VERSION                     = "DW_VERSION";
    public static final String ATTRIBUTE_NAME                 = "ATTRIBUTE_NAME";
    public static final String ORIGINATING_USN                = "ORIGINATING_USN";
    public static final String ORIGINATING_TIME               = "ORIGINATING_TIME";
    public static final String DSA_INVOCATION_ID              = "DSA_INVOCATION_ID";

    public static final String SITE_NAME                      = "SITE_NAME";
    public static final String ATTRIBUTE_FILTER_USN           = "ATTRIBUTE_FILTER_USN";
    public static final String LAST_OBJ_SYNCED_USN            = "LAST_OBJ_SYNCED_USN";

    /**
     * These boxed Integers are above 127, outside the default Integer cache, so compare them with
     * equals; == between two Integer objects can be false even when their values match.
     */
    public static final Integer SOURCE_DC_DN_ATTRIB_ID        = 74218;
    public static final Integer ERROR_ATTRIB_ID               = 74214;
    public static final Integer ERROR_LEGEND_ATTRIB_ID        = 74222;

    /**
     * STATS_ values run from 1 to 3 and SYNC_TIME is also 1, so values from different groups can
     * collide and must not be mixed.
     */
    public static final Integer STATS_OVERVIEW                = 1;
    public static final Integer STATS_SOURCE_SERVER           = 2;
    public static final Integer STATS_DEST_SERVER             = 3;

    public static final Integer SYNC_TIME                     = 1;	

    public static final Integer DC_REPLICATION_REPORT_ID      = 440;
    public static final String  EVT_ID                        = "EVENT_ID";
    /**
     * A mutable list shared by all users, holding 440 from DC_REPLICATION_REPORT_ID plus 441 and
     * 442; any add or remove changes it for every caller.
     */
    public static final ArrayList<Integer> REPLICATION_REPORT_IDS         = new ArrayList<Integer>(Arrays.asList(DC_REPLICATION_REPORT_ID,441,442));
    /**
     * NAMING_CONTEXT appears twice, so size() returns ten while there are nine distinct names;
     * contains() gives the same result either way.
     */
    public static final ArrayList<String> PROPERTIES_AS_STRINGS           = new ArrayList<String>(Arrays.asList("DEST_DC_DN","SOURCE_DSA_GUID","NAMING_CONTEXT_GUID","SOURCE_DSA_INVOCATION_GUID","NAMING_CONTEXT","NAMING_CONTEXT","SOURCE_DC_DN","LAST_SYNC_SUCCESS","REPLICA_FLAGS","LAST_SYNC_ATTEMPT"));
    /**
     * Built from the constants above, so renaming a value there updates this list too.
     */
    public static final ArrayList<String> COLUMNS_TO_COMPUTE              = new ArrayList<String>(Arrays.asList(SOURCE_DC_DN,DEST_DC_DN,SOURCE_DSA_ADDRESS,ERROR_LEGEND));

    /**
     * Each flag is a distinct single bit, so flags combine with | and are tested with &; e.g.
     * WRITEABLE | SYNC_ON_STARTUP = 0x30, and (flags & DS_REPL_NBR_NEVER_SYNCED) != 0 tests that
     * one bit. The largest flag, 0x40000000, still fits in a positive int.
     */
    public static final int DS_REPL_NBR_WRITEABLE                        = 0x00000010;
    public static final int DS_REPL_NBR_SYNC_ON_STARTUP                  = 0x00000020;
    public static final int DS_REPL_NBR_DO_SCHEDULED_SYNCS               = 0x00000040;
    public static final int DS_REPL_NBR_USE_ASYNC_INTERSITE_TRANSPORT    = 0x00000080;
    public static final int DS_REPL_NBR_TWO_WAY_SYNC                     = 0x00000200;
    public static final int DS_REPL_NBR_RETURN_OBJECT_PARENTS            = 0x00000800;
    public static final int DS_REPL_NBR_FULL_SYNC_IN_PROGRESS            = 0x00010000;
    public static final int DS_REPL_NBR_FULL_SYNC_NEXT_PACKET            = 0x00020000;
    public static final int DS_REPL_NBR_NEVER_SYNCED                     = 0x00200000;
    public static final int DS_REPL_NBR_PREEMPTED                        = 0x01000000;
    public static final int DS_REPL_NBR_IGNORE_CHANGE_NOTIFICATIONS      = 0x04000000;
    public static final int DS_REPL_NBR_DISABLE_SCHEDULED_SYNC           = 0x08000000;
    public static final int DS_REPL_NBR_COMPRESS_CHANGES                 = 0x10000000;
    public static final int DS_REPL_NBR_NO_CHANGE_NOTIFICATIONS          = 0x20000000;
    public static final int DS_REPL_NBR_PARTIAL_ATTRIBUTE_SET            = 0x40000000;
}
