/*
 * Groups the GRC REST names into path segments, query parameter names and filter resource names.
 * Each is an interface field and so implicitly public static final.
 */
package com.calvodex.ads.fw.grc.constants;

public interface GRCRestConstants {

    /**
     * Path segments are hyphenated and mostly plural, for example "jit-policies".
     */
    interface PathResource {

        String ENTITLEMENTS = "entitlements";

        String ENTITLEMENT = "entitlement";

        String JIT_POLICY = "jit-policies";

        String ACCESS_TEMPLATES = "access-templates";

        String ACCESS_TEMPLATE = "access-template";

        String SOD_POLICY = "sod-policies";

        String EXECUTIONS = "executions";

        String RULE = "rules";

        String USERS = "users";

        String SYNC = "sync";

        String REQUESTS = "requests";

        String TASKS = "tasks";

        String OBJECTS = "objects";
    }

    /**
     * Query parameter names, all in lower snake case.
     */
    interface QueryResource {

        String DIRECTORY_IDS = "directory_ids";

        String JIT_POLICY_ASSOCIATION = "jit_policy_association";

        String SOD_POLICY_ASSOCIATION = "sod_policy_association";

        String FILTER = "filter";

        String IDS = "ids";
        String GROUP_BY = "group_by";

        String CATEGORY_GROUP_ID = "category_group_id";

        String OBJECT_ID = "object_id";

        String OBJECT_TYPE = "object_type";
    }

    /**
     * VIOLATION is the name ViolationResourceFilter passes to GRCUtils to find the status column.
     * JIT_POLICY here is "jitpolicy", while PathResource.JIT_POLICY is "jit-policies", so qualify
     * the nested interface when using it.
     */
    interface FilterResource {

        String ENTITLEMENT = "entitlement";
        String ACCESS_TEMPLATE = "access_template";
        String JIT_POLICY = "jitpolicy";
        String MY_ACCESS = "my_access";
        String ASSOCIATION_SUMMARY = "association_summary";
        String ASSOCIATION_SUMMARY_HISTORY = "association_summary_history";

        String SOD_POLICY = "sodpolicy";

        String VIOLATION = "violation";

        String SOD_POLICY_HISTORY = "sodpolicy_history";

        String APPLICATION_SERVICE = "application_service";

        String WORKFLOW_DETAILS = "workflow_details";
    }
}
