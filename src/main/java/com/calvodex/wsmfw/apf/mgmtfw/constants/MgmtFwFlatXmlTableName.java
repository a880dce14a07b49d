/*
 * Collects the names used to read the management framework's XML configuration: five file paths
 * under the directory given by the server.home system property, and nested classes that each give
 * a table name plus its column names. The paths are built once, when the class initializes, so
 * setting server.home later has no effect, and an unset property puts the text null at the front
 * of every path. For example, with server.home as /opt/app and / as separator, the management path
 * is /opt/app/conf/idmpod/mgmtFw/MgmtFwManagement.xml.
 */
package com.calvodex.wsmfw.apf.mgmtfw.constants;

import java.io.File;

/**
 * Every member is a public static final String or a nested holder of such strings, so nothing here
 * changes after class initialization.
 */
public class MgmtFwFlatXmlTableName {

    /**
     * File name for the Management.
     */
    public static final String MANAGEMENT_FILE_NAME = System.getProperty("server.home")+ File.separator +"conf"+ File.separator +"idmpod"+ File.separator +"mgmtFw"+ File.separator +"MgmtFwManagement.xml";

    /**
     * File name for the Process.
     */
    public static final String PROCESS_FILE_NAME = System.getProperty("server.home")+ File.separator +"conf"+ File.separator +"idmpod"+ File.separator +"mgmtFw"+ File.separator +"MgmtFwProcess.xml";

    /**
     * File name for the Action.
     */
    public static final String ACTION_FILE_NAME = System.getProperty("server.home")+ File.separator +"conf"+ File.separator +"idmpod"+ File.separator +"mgmtFw"+ File.separator +"MgmtFwAction.xml";

    /**
     * File name for the ActionSequence.
     */
    public static final String ACTION_SEQUENCE_FILE_NAME = System.getProperty("server.home")+ File.separator +"conf"+ File.separator +"idmpod"+ File.separator +"mgmtFw"+ File.separator +"MgmtFwActionSequence.xml";

    /**
     * File name for the ActionParams.
     */
    public static final String ACTION_PARAMS_FILE_NAME = System.getProperty("server.home")+ File.separator +"conf"+ File.separator +"idmpod"+ File.separator +"mgmtFw"+ File.separator +"MgmtFwActionParams.xml";

    /**
     * Its ID value, MANAGEMENT_ID, is the same string as
     * MgmtFwEnums.MgmtFwConstants.MANAGEMENT_ID.
     */
    public static final class MgmtFwManagement{
        public static final String TABLE = "MgmtFwManagement";
        public static final String ID = "MANAGEMENT_ID";
        public static final String NAME = "MANAGEMENT_NAME";
        public static final String OBJECT_TYPE = "OBJECT_TYPE";
        public static final String MODULE = "MODULE";
        public static final String RESULTANT_OBJECT_TYPE = "RESULTANT_OBJECT_TYPE";
        public static final String PROCESS_BUILDER = "PROCESS_BUILDER";
        public static final String DATA_PROCESSOR = "DATA_PROCESSOR";
        public static final String IS_BULK_MGMT = "IS_BULK_MGMT";
        public static final String WAIT_TILL_COMPLETION = "WAIT_TILL_COMPLETION";
    }
    /**
     * Shares the APP_NAME string with MgmtFwProcess; the two constants differ only by their
     * enclosing class.
     */
    public static final class MgmtFwInputDataTable {
        public static final String TABLE = "MgmtFwInputDataTable";
        public static final String ID = "DATA_TABLE_ID";
        public static final String NAME = "DATA_TABLE_NAME";
        public static final String IS_APP_SPECIFIC = "IS_APP_SPECIFIC";
        public static final String APP_NAME = "APP_NAME";
    }
    /**
     * Defines only a table name, with no column constants.
     */
    public static final class DataTableMap {
        public static final String TABLE = "DataTableMap";
    }
    public static final class MgmtFwProcess{
        public static final String TABLE = "MgmtFwProcess";
        public static final String ID = "PROCESS_ID";
        public static final String NAME = "PROCESS_NAME";
        public static final String APP_NAME = "APP_NAME";

    }
    public static final class MgmtFwSubProcess {
        public static final String TABLE = "MgmtFwSubProcess";
        public static final String ID = "SUB_PROCESS_ID";
        public static final String NAME = "SUB_PROCESS_NAME";
        public static final String BUILDER = "SUB_PROCESS_BUILDER";
    }
    /**
     * Unlike most table classes it has no ID or NAME key; it lists only ORDER and two flag
     * columns.
     */
    public static final class MgmtFwSubProcessSequence {
        public static final String TABLE = "MgmtFwSubProcessSequence";
        public static final String ORDER = "ORDER";
        public static final String IS_PRIMARY = "IS_PRIMARY";
        public static final String IS_DYNAMIC_SUB_PROCESS = "IS_DYNAMIC_SUB_PROCESS";
    }
    /**
     * OBJECT_TYPE here holds the same string as MgmtFwManagement.OBJECT_TYPE.
     */
    public static final class MgmtFwAction {
        public static final String TABLE = "MgmtFwAction";
        public static final String ID = "ACTION_ID";
        public static final String NAME = "ACTION_NAME";
        public static final String OBJECT_TYPE = "OBJECT_TYPE";
        public static final String INPUT_DATA_HANDLER = "INPUT_DATA_HANDLER";
        public static final String RESPONSE_HANDLER = "RESPONSE_HANDLER";
        public static final String ACTION_EXECUTOR = "ACTION_EXECUTOR";
        public static final String ERROR_HANDLER = "ERROR_HANDLER";
        /**
         * Only the column names for the retry count and retry delay are kept here, with no count,
         * delay or unit values.
         */
        public static final String ALLOWED_RETRY_COUNT = "ALLOWED_RETRY_COUNT";
        public static final String DELAY_RETRY_TIME = "DELAY_RETRY_TIME";
    }
    /**
     * The TABLE value is DataTable, without the MgmtFwAction prefix of the class name, and COLUMN
     * is the mixed-case Column while the other keys are upper case.
     */
    public static final class MgmtFwActionDataTable {
        public static final String TABLE = "DataTable";
        public static final String NAME = "TABLE_NAME";
        public static final String COLUMN = "Column";
        public static final String COLUMN_NAME = "COLUMN_NAME";
    }
    /**
     * Holds just TABLE and ORDER, no ID or NAME key.
     */
    public static final class MgmtFwActionSequence {
        public static final String TABLE = "MgmtFwActionSequence";
        public static final String ORDER = "ORDER";
    }
    public static final class MgmtFwActionDecision {
        public static final String TABLE = "MgmtFwActionDecision";
        public static final String ID = "DECISION_ID";
        public static final String NAME = "DECISION_NAME";
        public static final String DESCRIPTION = "DESCRIPTION";
        public static final String DECISION_HANDLER = "DECISION_HANDLER";
    }

    /**
     * TABLE is ObjectSelection, without the MgmtFw prefix the class name carries, as also holds
     * for MgmtFwSelectionCriteria.
     */
    public static final class MgmtFwObjectSelection {
        public static final String TABLE = "ObjectSelection";
        public static final String STATUS = "STATUS";
    }

    /**
     * TABLE_NAME and COLUMN_NAME hold the same strings as MgmtFwActionDataTable.NAME and
     * MgmtFwActionDataTable.COLUMN_NAME.
     */
    public static final class MgmtFwSelectionCriteria {
        public static final String TABLE = "SelectionCriteria";
        public static final String TABLE_NAME = "TABLE_NAME";
        public static final String COLUMN_NAME = "COLUMN_NAME";
        public static final String CONDITION = "CONDITION";
        public static final String VALUE = "VALUE";
        public static final String CRITERIA = "CRITERIA";
    }
}
