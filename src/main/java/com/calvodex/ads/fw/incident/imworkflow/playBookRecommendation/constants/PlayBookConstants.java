/*
 * Holds the string keys and fixed values shared by the playbook recommendation code: handler
 * lookup names, JSON request and response keys, scoring weights, an allowed class set, table and
 * column names, and XML tag and attribute names. As members of an interface, its fields are
 * implicitly public static final and its nested classes implicitly static, so implementers such as
 * PlayBookDataAPI use the top-level names unqualified. Several nested classes repeat a string such
 * as LABEL or ACTION_BLOCK_ID, so the nested class you use shows the context, not a different
 * value.
 */
package com.calvodex.ads.fw.incident.imworkflow.playBookRecommendation.constants;

import com.calvodex.ads.fw.incident.imworkflow.playBookRecommendation.util.PlayBookUtil;

import java.util.Arrays;
import java.util.HashSet;

public interface PlayBookConstants {
	//dataHandler
	public static String PLAYBOOK_DATA_ADAPTER="PLAYBOOK_DATA_ADAPTER";
	/**
	 * These are declared without final, but interface fields are implicitly final, so the names
	 * can't be reassigned.
	 */
	public static String LOG_DATA_HANDLER_FOR_PLAY_BOOKS= "LOG_DATA_HANDLER_FOR_PLAY_BOOKS";
	public static String PLAYBOOK_STORAGE_HANDLER = "PLAYBOOK_STORAGE_HANDLER";

	/**
	 * The first six names match the parameters of putProfileVsPlaybookRecommendationData, and
	 * LAST_MODIFIED_TIME has no matching parameter.
	 */
	class JsonConstants {
		public static final String ALERT_PROFILE_ID = "ALERT_PROFILE_ID" ;
		public static final String EXECUTED_PLAYBOOK_IDS = "EXECUTED_PLAYBOOK_IDS" ;
		public static final String CRITERIA_CLASSIFIER_LIST = "CRITERIA_CLASSIFIER_LIST" ;
		public static final String REPORT_CLASSIFIER_LIST = "REPORT_CLASSIFIER_LIST" ;
		public static final String CRITERIA_FIELDS = "CRITERIA_FIELDS" ;
		public static final String REPORT_UNIQUE_KEY_LIST = "REPORT_UNIQUE_KEY_LIST";
		public static final String LAST_MODIFIED_TIME = "LAST_MODIFIED_TIME" ;
		public static final String RECOMMENDED_PLAYBOOKS_FROM_STATIC_DATA = "RECOMMENDED_PLAYBOOKS_FROM_STATIC_DATA";

		public static final String RECOMMENDED_PLAYBOOK_SET = "RECOMMENDED_PLAYBOOK_SET" ;
	}

	class RequestConstants {
		/**
		 * Same value as the parameter PlayBookDataAPI reads the request JSON from.
		 */
		public static final String REQUEST = "request";
		public static final String LOG_UNIQUE_ID = "LOG_UNIQUE_ID";
		public static final String ES_ID = "ESID";
		public static final String ALERT_GENERATED_TIME = "ALERT_GENERATED_TIME";
		public static final String NF_ID = "NF_ID";
		public static final String COMMON_REPORT_NAME = "COMMON_REPORT_NAME";
		public static final String HOSTTYPE = "HOSTTYPE";
		public static final String PLAYBOOK_ID = "PLAYBOOK_ID";
		public static final String EXECUTION_ID_LIST = "EXECUTION_ID_LIST";
	}

	class ResponseConstants {
		public static final String LABEL = "LABEL";
		public static final String KEY = "KEY";
		public static final String INPUT_TYPE = "INPUT_TYPE";
		public static final String VALIDATION_IDS = "VALIDATION_IDS";
		public static final String CLASS_NAME = "CLASS_NAME";
		public static final String MAX_LENGTH = "MAX_LENGTH";
		public static final String DATA_BLOCK_INPUT_ID = "DATA_BLOCK_INPUT_ID";
		public static final String INPUT_ID = "INPUT_ID";
		public static final String BLOCK_ID = "BLOCK_ID";
		public static final String VALUE = "VALUE";
		public static final String QUICK_ACTION_BLOCKS = "QUICK_ACTION_BLOCKS";
		/**
		 * Most response values equal their constant names, but WORKFLOW_BLOCK_LIST is
		 * "wfBlockList", E_STATUS is "eSTATUS" and RECOMMENDED_REMEDIATION is a spaced phrase, so
		 * reference the constant, not the name.
		 */
		public static final String WORKFLOW_BLOCK_LIST = "wfBlockList";
		public static final String E_STATUS = "eSTATUS";
		public static final String REMEDIATION_HISTORY_DATA = "REMEDIATION_HISTORY_DATA";
		public static final String NAME = "NAME";
		public static final String TIME = "TIME";
		public static final String IS_SUCCESS = "IS_SUCCESS";
		public static final String EXECUTION_ID = "EXECUTION_ID";
		public static final String IS_EXECUTING = "IS_EXECUTING";
		public static final String INPUT_OPTIONS ="INPUT_OPTIONS";
		public static final String RECOMMENDED_REMEDIATION = "Recommended Remediation";
		public static final String LIST = "LIST";
		public static final String DESC = "DESC";
		public static final String ID = "ID";
		public static final String CLIENT_VALUE = "CLIENT_VALUE";
		public static final String IS_DISABLED = "IS_DISABLED";
		public static final String SERVER_VALUE = "SERVER_VALUE";
		public static final String IGNORE_TRANSLATION = "IGNORE_TRANSLATION";
		public static final String OPT_GROUP ="OPT_GROUP";
		public static final String OPTIONS ="OPTIONS";

		/**
		 * The two LABEL values are dotted lower-case strings, unlike the upper-case _KEY values
		 * for the same two groups.
		 */
		public static final String RECOMMENDED_PLAYBOOKS_LABEL = "ads.playbook.recommended_playbooks";
		public static final String OTHER_PLAYBOOKS_LABEL = "ads.playbook.other_playbooks";
		public static final String RECOMMENDED_PLAYBOOKS_KEY = "RECOMMENDED_PLAYBOOKS";
		public static final String OTHER_PLAYBOOKS_KEY = "OTHER_PLAYBOOKS";


	}

	class ScoreConstants {
		/**
		 * By value, one EXECUTED_HISTORY_SCORE (100) is more than three CRN_SCORE values (3 × 30 =
		 * 90).
		 */
		public static final Integer CRN_SCORE = 30;
		public static final Integer EXECUTED_HISTORY_SCORE = 100;
	}

	class PlayBookSecurityConstants {
		/**
		 * The set has exactly one entry, the fully qualified class name of PlayBookUtil.
		 */
		public final static HashSet<String> ALLOWED_IMPL_CLASS = new HashSet<>(Arrays.asList(PlayBookUtil.class.getName()));
	}

	/**
	 * Its column values LABEL, INPUT_TYPE, VALIDATION_IDS, CLASS_NAME and MAX_LENGTH equal the
	 * ResponseConstants keys of the same name.
	 */
	class QuickActionBlockTable {
		public static final String TABLE_NAME = "ADSPlayBookQuickActionBlock";
		public static final String ACTION_BLOCK_ID = "ACTION_BLOCK_ID";
		public static final String LABEL = "LABEL";
		public static final String INPUT_TYPE = "INPUT_TYPE";
		public static final String VALIDATION_IDS = "VALIDATION_IDS";
		public static final String CLASS_NAME = "CLASS_NAME";
		public static final String MAX_LENGTH = "MAX_LENGTH";
	}

	class QuickActionVsBlockInputTable {
		public static final String TABLE_NAME = "ADSPlayBookQuickActionVsBlockInput";
		public static final String UNIQUE_ID = "UNIQUE_ID";
		/**
		 * The value is abbreviated, so it differs from the DATA_BLOCK_INPUT_ID response key and
		 * the two can't be swapped.
		 */
		public static final String DATA_BLOCK_INP_ID = "DATA_BLOCK_INP_ID";
		/**
		 * Same column name as QuickActionBlockTable.ACTION_BLOCK_ID.
		 */
		public static final String ACTION_BLOCK_ID = "ACTION_BLOCK_ID";
	}

	class XMLConstants {
		/**
		 * This is an inner class of XMLConstants, but its fields are compile-time constants, so
		 * XMLConstants.TagConstants.NAME reads them with no instance.
		 */
		public class TagConstants {
			public static final String PLAYBOOK_RECOMMENDATION = "PlaybookRecommendation";
			public static final String REPORT_CLASSIFIERS = "ReportClassifiers";
			public static final String CRN_CLASSIFIERS = "CRNClassifiers";
			public static final String CLASSIFIER_BLOCKS = "ClassifierBlocks";
			public static final String CRITERIA_CLASSIFIERS = "CriteriaClassifiers";
			public static final String FIELD_VS_BLOCKS_CATEGORY = "FieldVsBlocksCategory";
			/**
			 * XML names are case-sensitive, and the two logType tags start lower case while the
			 * other tags start upper case.
			 */
			public static final String LOGTYPE_VS_BLOCKS_CATEGORY = "logTypeVsBlocksCategory";
			public static final String CLASSIFIER_VS_BLOCK = "ClassifierVsBlock";
			public static final String REPORT_VS_CLASSIFIER = "ReportVsClassifier";
			public static final String CRN_VS_CLASSIFIER= "CrnVsClassifier";
			public static final String CRITERIA_VS_CLASSIFIER = "CriteriaVsClassifier";
			public static final String FIELD_VS_BLOCKS = "FieldVsBlocks";
			public static final String LOGTYPE_VS_BLOCKS = "logTypeVsBlocks";
		}

		public class AttributeConstants {
			public static final String BLOCKS = "blocks";
			public static final String BLOCK = "block";
			public static final String BLOCKS_NAME = "blocks_name";
			public static final String CLASSIFIER = "classifier";
			/**
			 * This is the only upper-case attribute name among lower-case ones.
			 */
			public static final String UNIQUE_KEY = "UNIQUE_KEY";
			/**
			 * Same string as TagConstants.LOGTYPE_VS_BLOCKS, so one name serves as both a tag and
			 * an attribute.
			 */
			public static final String LOGTYPE_VS_BLOCKS = "logTypeVsBlocks";
			public static final String CRN = "crn";
			public static final String KEY = "key";
			public static final String VALUE = "value";
			public static final String FIELD = "field";
			public static final String FIELDS = "fields";
			public static final String LOGTYPE = "logType";
			public static final String COMPARATOR = "comparator";
		}
	}
}
