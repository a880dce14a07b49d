package com.calvodex.wsmfw.apf.mgmtfw.constants;

import java.util.EnumMap;

/**
 * This class represents enumeration constants used within the Management Framework.
 * It encapsulates various states and processes, providing a centralized repository for related enumerations.
 * <p>
 * The Management Framework utilizes these enum constants to track and control the status of different processes,
 * tasks, and actions.
 * </p>
 */
public final class MgmtFwEnums {

    /**
     * Default timeout duration.
     */
    public static final Long DEFAULT_TIMEOUT = 86400L;

    /**
     * Management Framework specific constants.
     */
    public enum MgmtFwConstants {
        /**
         * Separator placed between parts of a cache key that starts with CACHE_KEY_PREFIX.
         */
        CACHE_KEY_DELIMITER("#"),
        CACHE_KEY_PREFIX("MGMT_FW"),
        MGMT_OBJECT_MAP("MGMT_OBJECT_MAP"),
        MGMT_PROCESS_MAP("MGMT_PROCESS_MAP"),
        MGMT_ACTION_MAP("MGMT_ACTION_MAP"),
        ACTION_SEQUENCE("ACTION_SEQUENCE"),
        ACTION_PARAMS("ACTION_PARAMS"),
        SUB_PROCESS_SEQUENCE("SUB_PROCESS_SEQUENCE"),
        SUB_PROCESS_MAP("SUB_PROCESS_MAP"),
        MANAGEMENT_ID("MANAGEMENT_ID"),
        TEMPLATE_ID("TEMPLATE_ID"),
        TEMPLATE_TYPE_ID("TEMPLATE_TYPE_ID"),
        APP_INSTANCE_ID("APP_INSTANCE_ID"),
        /**
         * Shares its value with APP_INSTANCE_ID, so both constants resolve to the same key string.
         */
        PRIMARY_INSTANCE_ID("APP_INSTANCE_ID"),
        TEMPLATE_DATA("TEMPLATE_DATA"),
        OBJECT_DATA("OBJECT_DATA"),
        OBJECT_TYPE("OBJECT_TYPE"),
        OBJECT_COUNT("OBJECT_COUNT"),
        OBJECTS_STATUS("OBJECTS_STATUS"),
        STATUS("STATUS"),
        /**
         * The constant name and its value differ; lookups use the value "INPUT_PARAMS".
         */
        INPUT_DATA("INPUT_PARAMS"),
        PROCESS_PARAMS("PROCESS_PARAMS"),
        TASK_RESPONSE("TASK_RESPONSE"),
        MESSAGE("MESSAGE"),
        IS_VALID("IS_VALID"),
        ERROR_MESSAGE("ERROR_MESSAGE"),
        VALIDATED_DATA("VALIDATED_DATA"),
        TASK_ID("TASK_ID"),
        EXECUTION_ID("EXECUTION_ID"),
        PROCESS_DATA("PROCESS_DATA"),
        ;
        /**
         * getValue supplies the string actually used as a key; name() gives the constant name
         * instead.
         */
        private final String value;

        MgmtFwConstants(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Enumeration Representing Management IDs.
     */
    public enum ManagementId {
        /**
         * Constant names may be matched by name against stored or configured ids, so renaming them
         * can break those lookups.
         */
        BULK_APP_USERS_CREATION,
        BULK_USERS_ACCESS_MANAGEMENT,
        BULK_APP_USERS_DELETION,
        BULK_APP_USERS_ACTIVATION,
        ORCH_USER_CREATION,
    }

    /**
     * Enumeration representing the stages of a task throughout its life cycle.
     * Each state signifies a checkpoint or milestone reached during the execution of a task.
     * This enum helps track the progress of tasks, providing visibility into their current state.
     */
    public enum TaskState {
        /**
         * The task has been scheduled for processing
         */
        SCHEDULED,
        /**
         * A Task for processing data has been created but has not yet initiated processing
         */
        CREATED,
        /**
         * The task is pending and currently in progress
         */
        PENDING,
        /**
         * The task has been successfully completed
         */
        COMPLETED,
        /**
         * Completed but with some of the objects failed to process
         */
        COMPLETED_WITH_ERRORS,
        /**
         * The task has failed
         * Indicates that the task encountered errors and was not completed successfully.
         */
        FAILED,
        /**
         * The task has been interrupted
         * Indicates that the task has been interrupted before completion.
         */
        INTERRUPTED,
        /**
         * No description is given in the source for this state.
         */
        TIMED_OUT
    }

    /**
     * This map is static and mutable, so every user shares it, and any put changes it for all of
     * them. get returns null for a state that has no entry.
     */
    public static final EnumMap<TaskState, String> TASK_STATE_DESCRIPTIONS = new EnumMap<TaskState, String>(TaskState.class);

    static{
        // Entries are filled by the static initializer when the class loads; SCHEDULED and CREATED
        // describe the process rather than the task.
        TASK_STATE_DESCRIPTIONS.put(TaskState.SCHEDULED, "The process has been scheduled.");
        TASK_STATE_DESCRIPTIONS.put(TaskState.CREATED, "The process has been created.");
        TASK_STATE_DESCRIPTIONS.put(TaskState.PENDING, "The task is waiting to be executed.");
        TASK_STATE_DESCRIPTIONS.put(TaskState.COMPLETED, "The task has been executed successfully.");
        TASK_STATE_DESCRIPTIONS.put(TaskState.COMPLETED_WITH_ERRORS, "The task completed but with errors.");
        TASK_STATE_DESCRIPTIONS.put(TaskState.FAILED, "The task has failed to execute.");
        TASK_STATE_DESCRIPTIONS.put(TaskState.TIMED_OUT, "The task has timed out.");
    }

    /**
     * Enum representing the state of data processing.
     */
    public enum DataProcessingState{
        /**
         * The constant names overlap with TaskState but belong to a separate type, so the two are
         * not interchangeable.
         */
        PENDING,
        COMPLETED,
        COMPLETED_WITH_ERRORS,
        FAILED
    }

    /**
     * Enum to represent the state of a management framework process.
     */
    public enum ProcessState {
        /**
         * The process has been created but has not yet started.
         */
        CREATED,
        /**
         * The process is currently running.
         */
        RUNNING,
        /**
         * The process has partially successful.
         */
        PARTIALLY_SUCCESSFUL,
        /**
         * The process has completed with an error.
         */
        COMPLETED_WITH_ERROR,
        /**
         * The process has completed successfully.
         */
        COMPLETED_SUCCESSFULLY,
        /**
         * The process has failed.
         */
        FAILED
    }

    /**
     * Shared static EnumMap; it iterates in ProcessState declaration order, not in insertion
     * order.
     */
    public static final EnumMap<ProcessState, String> PROCESS_STATE_DESCRIPTIONS = new EnumMap<ProcessState, String>(ProcessState.class);

    static{
        PROCESS_STATE_DESCRIPTIONS.put(ProcessState.CREATED, "The process has been created but has not started.");
        PROCESS_STATE_DESCRIPTIONS.put(ProcessState.RUNNING, "The process is currently running.");
        PROCESS_STATE_DESCRIPTIONS.put(ProcessState.PARTIALLY_SUCCESSFUL, "The process completed but with some errors.");
        PROCESS_STATE_DESCRIPTIONS.put(ProcessState.COMPLETED_SUCCESSFULLY, "The process completed successfully.");
        // COMPLETED_WITH_ERROR is described as a failed execution, while PARTIALLY_SUCCESSFUL
        // covers completion with some errors.
        PROCESS_STATE_DESCRIPTIONS.put(ProcessState.COMPLETED_WITH_ERROR, "The process execution failed due to some errors.");
        PROCESS_STATE_DESCRIPTIONS.put(ProcessState.FAILED, "The process has failed.");
    }

    /**
     * Represents the different states of a sub-process within the management framework.
     * A sub-process can be in various states depending on its execution progress.
     */
    public enum SubProcessState {
        /**
         * The sub-process is pending but not yet started.
         */
        PENDING,
        /**
         * The sub-process has been initiated but processing has not yet begun.
         * For example, payload generation or task creation.
         * This state indicates that the sub-process is preparing for execution.
         */
        STARTED,
        /**
         * The sub-process is actively running.
         */
        RUNNING,
        /**
         * The sub-process has completed successfully.
         * This state indicates that all operations within the sub-process have been executed without any errors.
         */
        COMPLETED_SUCCESSFULLY,
        /**
         * The sub-process has completed successfully but with some errors.
         * This state indicates that the sub-process has completed its processing, allowing for the possibility of errors
         * during execution.
         */
        PARTIALLY_SUCCESSFUL,
        /**
         * The Sub Process has completed with errors.
         */
        COMPLETED_WITH_ERROR,
        /**
         * The sub-process has failed.
         * This state indicates that the execution encountered critical errors and could not be completed successfully.
         */
        FAILED
    }

    /**
     * Shared static map; get returns null for states that were never put, such as PENDING.
     */
    public static final EnumMap<SubProcessState, String> SUB_PROCESS_STATE_DESCRIPTIONS = new EnumMap<SubProcessState, String>(SubProcessState.class);

    static{
        SUB_PROCESS_STATE_DESCRIPTIONS.put(SubProcessState.STARTED, "The sub-process has started.");
        SUB_PROCESS_STATE_DESCRIPTIONS.put(SubProcessState.RUNNING, "The sub-process is currently running.");
        SUB_PROCESS_STATE_DESCRIPTIONS.put(SubProcessState.PARTIALLY_SUCCESSFUL, "The sub-process completed but with some errors.");
        SUB_PROCESS_STATE_DESCRIPTIONS.put(SubProcessState.COMPLETED_SUCCESSFULLY, "The sub-process completed successfully.");
        SUB_PROCESS_STATE_DESCRIPTIONS.put(SubProcessState.COMPLETED_WITH_ERROR, "The sub-process completed but with errors.");
        SUB_PROCESS_STATE_DESCRIPTIONS.put(SubProcessState.FAILED, "The sub-process has failed.");
    }

    /**
     * Represents the different states of an action within the management framework.
     * An action can be in various states depending on its execution progress.
     */
    public enum ActionState {
        /**
         * The action has been scheduled for execution.
         * This state indicates that the action is queued but has not yet started.
         */
        SCHEDULED,
        /**
         * The action has been started but processing has not yet begun.
         * For example, preparation or payload generation.
         */
        STARTED,
        /**
         * The action has failed.
         * This state indicates that the action has encountered errors and was not completed successfully.
         */
        FAILED,
        /**
         * The action has completed.
         * This state indicates that the action has been successfully completed.
         */
        COMPLETED,
        /**
         * The action completed but with some of the objects failed to process due to some errors
         */
        COMPLETED_WITH_ERROR
    }

    /**
     * Shared static map with one entry for each ActionState constant.
     */
    public static final EnumMap<ActionState, String> ACTION_STATE_DESCRIPTIONS = new EnumMap<ActionState, String>(ActionState.class);

    static{
        ACTION_STATE_DESCRIPTIONS.put(ActionState.SCHEDULED, "The operation has been scheduled.");
        ACTION_STATE_DESCRIPTIONS.put(ActionState.STARTED, "The operation has started.");
        ACTION_STATE_DESCRIPTIONS.put(ActionState.FAILED, "The operation has failed.");
        ACTION_STATE_DESCRIPTIONS.put(ActionState.COMPLETED, "The operation has completed.");
        ACTION_STATE_DESCRIPTIONS.put(ActionState.COMPLETED_WITH_ERROR, "The operation has completed but with errors.");
    }
}
