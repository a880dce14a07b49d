/*
 * Holds the parameters of one search over a named Elasticsearch index: the parent web, list or
 * channel, the backup operation, paging and sorting, and which document fields to include or
 * exclude. Each constructor stores its arguments and then calls getFieldsByESItemType to pick the
 * field arrays from the item type and retrieval type. Most settings are public and may be changed
 * after construction. constructAfterKey builds a map of the kind the constructors accept as
 * afterKey.
 */
package com.calvodex.rmp.sharepoint.explorer;

import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.index.query.QueryBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFilter {

	/**
	 * getFieldsByESItemType assigns these arrays themselves, not copies, so writing into an
	 * instance's includeFields or excludeFields changes them for every filter.
	 */
	public static final String[] LIST_ITEM_INCLUDE_FIELDS_FOR_PRE_RESTORE = {"BACKUP_OPERATION_ID", "FileDirRef", "VersionId", "Id", "UniqueId", "ParentUniqueId", "GUID", "FileRef", "owshiddenversion", "FileSystemObjectType", "HasUniqueRoleAssignments"};
	public static final String[] LIST_ITEM_EXCLUDE_FIELDS_FOR_RESTORE = {"FieldValuesAsText", "LIST_ID", "WEB_ID", "UniqueId", "VersionId"};
	private static final String[] ATTACHMENT_INCLUDE_FIELDS_FOR_RESTORE = {"BACKUP_OPERATION_ID", "Name", "ContentVersion", "UniqueId", "COUNTER", "PATH_ID"};
	private static final String[] WEB_PART_INCLUDE_FIELDS_FOR_RESTORE = {"BACKUP_OPERATION_ID", "Name", "UniqueId", "COUNTER", "PATH_ID"};
	public static final String[] LIST_ITEM_INCLUDE_FIELDS_FOR_DOWNLOAD = {"Id", "FileRef", "FileSystemObjectType", "COUNTER", "PATH_ID", "BACKUP_OPERATION_ID"};
	public static final String[] POST_INCLUDE_FIELDS_FOR_DOWNLOAD = {"id", "replyToId", "channelGuid", "teamGuid", "ItemType", "subject", "FileDirRef", "BACKUP_OPERATION_ID", "COUNTER", "PATH_ID"};
	public static final String[] POST_INCLUDE_FIELDS_FOR_RESTORE_UI_REPLY = {"id", "replyToId", "channelGuid", "teamGuid", "ItemType", "subject", "body", "from", "attachments", "lastModifiedDateTime", "createdDateTime", "FileDirRef", "BACKUP_OPERATION_ID", "COUNTER", "PATH_ID", "IsDeleted", "hostedContents"};
	public static final String[] POST_INCLUDE_FIELDS_FOR_RESTORE_UI = {"id", "channelGuid", "teamGuid", "ItemType", "IsDeleted", "subject", "body", "from", "attachments", "lastModifiedDateTime", "createdDateTime", "FileDirRef", "BACKUP_OPERATION_ID", "COUNTER", "PATH_ID", "hostedContents"};
	
	/**
	 * Defaults to pages of 10000 starting at page 0; totalItemsCount stays null unless it is set
	 * from outside this class.
	 */
	public Integer size = 10000;
	public Integer pageNo = 0;
	public boolean needTotalItemsCount;
	public Long totalItemsCount;
	SPConstants.ESItemType itemType;
	/**
	 * Both arrays start empty, and getFieldsByESItemType replaces at most one of them, so a case
	 * it does not match leaves both empty.
	 */
	public String[] includeFields = new String[0];
	String[] excludeFields = new String[0];

	long parentWebId;
	String parentListId;
	String indexNameToSearch;

	public Map<String, Object> afterKey;
	/**
	 * Set only by the eight-argument constructor; under the other constructors it stays null,
	 * which is distinct from false.
	 */
	public Boolean foldersRetrieval;

	public QueryBuilder additionalQuery;

	public String sortField;
	public boolean isAscendingSort;
	public boolean reverseSearch;
	
	public long backupOperationId;
	public String teamGuid;
	public String channelGuid;
	public long postId;
	public long replyToId;
	public boolean getReplies;

	public SearchFilter(String indexName, long parentWebId, String parentListId, long backupOperationId, Map<String, Object> afterKey, SPConstants.DataRetrievalType dataRetrievalType, SPConstants.ESItemType itemType){
		this.indexNameToSearch = indexName;
		this.parentWebId = parentWebId;
		this.parentListId = parentListId;
		this.backupOperationId = backupOperationId;
		this.afterKey = afterKey;
		this.itemType = itemType;
		getFieldsByESItemType(itemType, dataRetrievalType);
	}

	/**
	 * Variant keyed by team and channel GUIDs, where isGetReply decides the role of replyToId.
	 * With true, it is stored as replyToId and postId stays -1. With false and replyToId 42,
	 * postId becomes 42 and the replyToId field keeps 0. With false and -1, postId stays -1.
	 */
	public SearchFilter(String indexName, long parentWebId, String teamGuid, String channelGuid, long backupOperationId, Map<String, Object> afterKey, SPConstants.DataRetrievalType dataRetrievalType, SPConstants.ESItemType itemType, boolean isGetReply, long replyToId){
		this.indexNameToSearch = indexName;
		this.parentWebId = parentWebId;
		this.teamGuid = teamGuid;
		this.channelGuid = channelGuid;
		this.backupOperationId = backupOperationId;
		this.afterKey = afterKey;
		this.itemType = itemType;
		this.getReplies = isGetReply;
		this.postId = -1;
		if(isGetReply){
			this.replyToId = replyToId;
		} else if(!isGetReply && replyToId != -1){
			this.postId = replyToId;
		}
		getFieldsByESItemType(itemType, dataRetrievalType);
	}


	/**
	 * LIST_ITEM uses include lists for PRE_RESTORE and DOWNLOAD and an exclude list for RESTORE.
	 * ATTACHMENT changes fields only for RESTORE, and WEB_PART sets its list for any retrieval
	 * type. Posts use the download list, or for UI the reply or message list. A null
	 * dataRetrievalType throws at equals for every matched type except WEB_PART.
	 */
	void getFieldsByESItemType(SPConstants.ESItemType itemType, SPConstants.DataRetrievalType dataRetrievalType){
		if(itemType == SPConstants.ESItemType.LIST_ITEM){
			if(dataRetrievalType.equals(SPConstants.DataRetrievalType.PRE_RESTORE)){
				includeFields = LIST_ITEM_INCLUDE_FIELDS_FOR_PRE_RESTORE;
			} else if(dataRetrievalType.equals(SPConstants.DataRetrievalType.DOWNLOAD)){
				includeFields = LIST_ITEM_INCLUDE_FIELDS_FOR_DOWNLOAD;
			} else if(dataRetrievalType.equals(SPConstants.DataRetrievalType.RESTORE)){
				excludeFields = LIST_ITEM_EXCLUDE_FIELDS_FOR_RESTORE;
			}
		} else if(itemType == SPConstants.ESItemType.ATTACHMENT) {
			if(dataRetrievalType.equals(SPConstants.DataRetrievalType.RESTORE)){
				includeFields = ATTACHMENT_INCLUDE_FIELDS_FOR_RESTORE;
			}
		} else if(itemType == SPConstants.ESItemType.WEB_PART){
			includeFields = WEB_PART_INCLUDE_FIELDS_FOR_RESTORE;
		} else if(itemType == SPConstants.ESItemType.POST_MESSAGE || itemType == SPConstants.ESItemType.POST_MESSAGE_REPLY){
			if(dataRetrievalType.equals(SPConstants.DataRetrievalType.DOWNLOAD)){
				includeFields = POST_INCLUDE_FIELDS_FOR_DOWNLOAD;
			} else if(dataRetrievalType.equals(SPConstants.DataRetrievalType.UI) && itemType == SPConstants.ESItemType.POST_MESSAGE_REPLY){
				includeFields = POST_INCLUDE_FIELDS_FOR_RESTORE_UI_REPLY;
			} else if(dataRetrievalType.equals(SPConstants.DataRetrievalType.UI) && itemType == SPConstants.ESItemType.POST_MESSAGE){
				includeFields = POST_INCLUDE_FIELDS_FOR_RESTORE_UI;
			}
		}
	}

	public SearchFilter(String indexName, long parentWebId, String parentListId, long backupOperationId, Map<String, Object> afterKey, SPConstants.DataRetrievalType dataRetrievalType, SPConstants.ESItemType itemType, boolean foldersRetrieval) {
		this(indexName, parentWebId, parentListId, backupOperationId, afterKey, dataRetrievalType, itemType);
		this.foldersRetrieval = foldersRetrieval;
	}


	/**
	 * Returns null when afterKeyObj has no keys; otherwise it returns a map of only the eight
	 * known cursor names. Unknown keys are dropped, so {"BY_ID":57,"X":"y"} gives {BY_ID=57} and
	 * an object with only unknown keys gives an empty map.
	 */
	public static Map<String, Object> constructAfterKey(JSONObject afterKeyObj) throws JSONException, UnsupportedEncodingException {
		Map<String, Object> afterKey = null;
		if(afterKeyObj.keys().hasNext()) {
			String[] afterKeyNames = {"BY_UNIQUE_ID", "BY_PARENT_UNIQUE_ID", "BY_FILE_DIR_REF", "BY_SORT_FIELD", "BY_VERSION_ID_WITH_SORT", "BY_ID", "BY_CHANNEL_GUID", "BY_REPLY_TO_ID"};
			afterKey = new HashMap<>();
			for (String keyName : afterKeyNames) {
				if (afterKeyObj.has(keyName)) {
					Object value = afterKeyObj.get(keyName);
					// String values pass through GeneralUtil.replaceChar for this key and are then
					// URL-decoded as UTF-8; numbers and other values are kept as parsed.
					afterKey.put(keyName, value instanceof String ? URLDecoder.decode(GeneralUtil.replaceChar(afterKeyObj, keyName), "utf-8") : value);
				}
			}
		}
		return afterKey;
	}
}
