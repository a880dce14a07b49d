/*
 * Turns an incoming TransportRequest into one DataRepositoryActionRequest per data-repository
 * action. Each static builder follows the same path. It creates an instance holding the request id
 * and action type, then checks its mandatory parameters with has() and throws an Exception naming
 * any that are missing. After that it copies in only the fields its action needs, and every other
 * field keeps its declared default. Builders for single-repository actions resolve the repository
 * by 'dr_name' through DataRepositoryManager, while list-based builders keep the raw JSON. The
 * getters only read the fields.
 */
package com.calvodex.adap.dataengine.xnode.datarepository;

import com.calvodex.adap.dataengine.xnode.connector.global.transport.TransportRequest;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.search.Query;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataRepositoryActionRequest {
    // Common for all requests related to data-repository
	/**
	 * To uniquely identify each request
	 */
	private final long requestId;
	
	/**
	 * request_type
	 */
	private final String actionType;
	
	/**
	 * Set only by builders that read 'dr_name', resolved by name through DataRepositoryManager;
	 * list-based builders such as the blocks-meta fetch or dr-schema sync leave it null.
	 */
	private DataRepository dataRepository;
	
	// For - sync-blocks-meta-request
	private JSONObject dataRepositoryListObj;
	
	// For - dr-request, blocks-meta-fetch-request and dr-size-fetch-request
	private JSONArray dataRepositoryList;
	
	// For - dr-schema-sync-request
	private JSONObject drSchemaListObj;
	
	// For - archive-locations-sync-request
	private JSONArray archiveLocationList;
	
	// For blocks-meta fetch
	private long fromTime = -1l;
	/**
	 * fromTime and toTime start at -1, and the fetch builders also use -1 as the optLong default,
	 * so an absent 'from_time' and an explicit -1 give the same value.
	 */
	private long toTime = -1l;
    
    /**
     * Filled only by the migration add and migration validate builders; stays -1 for every other
     * action.
     */
    private long creationTime = -1l;
	
	// For search
	private int offset = 0;
	/**
	 * Both paging values default to 0 and are read only by the blocks-meta fetch builder.
	 */
	private int size = 0;
	private String sortField = null;
	private String sortOrder = null;
	private String searchText = null;
	
	// For bulk insertion
	private String dataFilePath = null;
    
	// For migration bulk insertion
	private JSONArray dataFilePathList = null;
	/**
	 * Set only on the file-based paths. In the migration builder it can stay null when no encoding
	 * is given.
	 */
	private Charset fileEncoding;
	private char splitBy;

	private JSONArray bulkData = null;
	
	/**
	 * Defaults to true; only the two blocks-meta builders can turn it false through 'dr_is_main'.
	 */
	private boolean isMain = true;
	
	// For Archive Locations sync
	private boolean clean = false;
	
	// For defrost and freeze
	private String blockName;
	
	// - for delete_data_request
	private String queryText;
    /**
     * Parsed from queryText while the delete request is being built, so callers receive a ready
     * Query.
     */
    private Query query;
    
	/**
	 * Private, so instances come only from the static builders. Each builder fixes the id and type
	 * here before validating, and a builder that throws never returns its partly filled object.
	 */
	private DataRepositoryActionRequest(long requestId, String actionType) {
		this.requestId = requestId;
		this.actionType = actionType;
	}

	/**
	 * @return request_type
	 */
	public String actionType() {
		return actionType;
	}

	public DataRepository dataRepository() {
		return dataRepository;
	}

	/**
	 * Represents request parameter - 'dr_list' for 'sync-blocks-meta-request'
	 * @return 'dr_list' object
	 */
	public JSONObject dataRepositoryListObj() {
		return dataRepositoryListObj;
	}
	
	/**
	 * Represents request parameter - 'dr_name_list' or 'dr_list'
	 * @return data repository list array
	 */
	public JSONArray dataRepositoryList() {
		return dataRepositoryList;
	}
	
	/**
	 * For 'dr-schema-sync-request' request
	 * @return drSchemaListObj
	 */
	public JSONObject drSchemaListObj() {
		return drSchemaListObj;
	}
	
	/**
	 * For 'archive-locations-sync-request' request
	 * @return archiveLocationList
	 */
	public JSONArray archiveLocationList() {
		return archiveLocationList;
	}

	public long fromTime() {
		return fromTime;
	}

	public long toTime() {
		return toTime;
	}

	public long creationTime() {
		return creationTime;
	}

	public int offset() {
		return offset;
	}

	public int size() {
		return size;
	}

	public String sortField() {
		return sortField;
	}

	public String sortOrder() {
		return sortOrder;
	}

	/**
	 * For search_request
	 * @return searchText
	 */
	public String searchText() {
		return searchText;
	}

	/**
	 * 
	 * @return dataFilePath
	 */
	public String dataFilePath() {
		return dataFilePath;
	}
	
	public JSONArray dataFilePathList() {
		return dataFilePathList;
	}
	
	public Charset fileEncoding() {
		return fileEncoding;
	}

    public char splitBy() {
        return splitBy;
    }
	
    public JSONArray bulkData() {
        return bulkData;
    }

	/**
	 * For defrost and freeze
	 * @return blockName
	 */
	public String blockName() {
		return blockName;
	}

	public boolean isMain() {
		return isMain;
	}
    
    /**
     * For - archive-locations-sync-request. 
     * Value of the 'archive_location_clean' parameter
     */
    public boolean clean() {
    	return clean;
    }

	/**
	 * For { delete_request } 
	 * @return queryText
	 */
	public String queryText() {
		return queryText;
	}
	
	/**
	 * For { delete_request } 
	 * @return query
	 */
	public Query query() {
		return query;
	}
	
	public static DataRepositoryActionRequest buildDataAddRequest(TransportRequest request) throws Exception {
		DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());

		// The repository name is checked first, then the check for at least one data source; a
		// request missing both reports only dr_name.
		if(!request.has("dr_name")) {
			throw new Exception("EXCEPTION while processing data-add-request, missing some mandatory request parameters(dr_name)");
		}
		
		if(!(request.has("data_file_path") || request.has("data_doc_list"))) {
			throw new Exception("EXCEPTION while processing index-request, request should have either data_file_path or data_doc_list parameter!");
		}
		
		// When both sources are present, data_file_path wins and data_doc_list is ignored. With
		// only data_doc_list, the encoding and split character are never set.
		if(request.has("data_file_path")) {
			drRequest.dataFilePath = request.getString("data_file_path");
			// Charset.forName throws for an illegal or unsupported name, so a bad 'file_encoding'
			// makes the whole build fail. An absent value becomes UTF-8.
			drRequest.fileEncoding = Charset.forName(request.optString("file_encoding", "UTF-8"));
            // Only the first character of the value is kept; for example "\t;" splits on tab
            // alone.
            drRequest.splitBy = request.optString("file_line_split_by", "\t").charAt(0);
		} else {
			drRequest.bulkData = request.getJSONArray("data_doc_list");
		}
		
		String repoName = request.getString("dr_name");

		// The lookup happens after all parameter checks, so a request with missing parameters
		// fails before any repository is resolved.
		drRequest.dataRepository = DataRepositoryManager.getDataRepository(repoName);
		
		return drRequest;
	}
	
	public static DataRepositoryActionRequest buildMigrationDataAddRequest(TransportRequest request) throws Exception {
		DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());

		// Both parameters are checked in one test, and the message lists both names, whichever one
		// is missing.
		if(!(request.has("dr_name") && request.has("data_file_path_list"))) {
			throw new Exception("EXCEPTION while processing migration-data-add-request, missing some mandatory request parameters(dr_name|data_file_path_list)");
		}
		
		drRequest.dataFilePathList = request.getJSONArray("data_file_path_list");
        drRequest.creationTime = request.getLong("creation_time");
		
		String encoding = request.optString("file_encoding", null);
		
		// Absent or empty encoding yields null here, unlike the UTF-8 default in
		// buildDataAddRequest. For example "" gives null and "ISO-8859-1" gives that charset.
		drRequest.fileEncoding = encoding == null || encoding.isEmpty() ? null : Charset.forName(encoding);
        drRequest.splitBy = request.optString("file_line_split_by", "\t").charAt(0);
		
		String repoName = request.getString("dr_name");

		drRequest.dataRepository = DataRepositoryManager.getDataRepository(repoName);
		
		return drRequest;
	}
	
	/**
	 * Build migration-data-validate-request
	 */
	public static DataRepositoryActionRequest buildMigrationDataValidateRequest(TransportRequest request) throws Exception {
		DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());

		if(!(request.has("dr_name") && request.has("creation_time"))) {
			throw new Exception("EXCEPTION while processing migration-data-validate-request, missing some mandatory request parameters(dr_name|creation_time)");
		}
        
        // Validation needs only the repository and the creation time it is checked against; no
        // file parameters are read.
        drRequest.creationTime = request.getLong("creation_time");
		
		String repoName = request.getString("dr_name");

		drRequest.dataRepository = DataRepositoryManager.getDataRepository(repoName);
		
		return drRequest;
	}
	
	public static DataRepositoryActionRequest buildDataUpdateRequest(TransportRequest request) throws Exception {
		// Only the request id and action type are carried; no parameters are read and the
		// repository stays null.
		DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());
		return drRequest;
	}
	
	/**
	 * Build data-delete-request
	 */
	public static DataRepositoryActionRequest buildDataDeleteRequest(TransportRequest request) throws Exception {
		DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());
        // Both 'query' and 'dr_name' are required before any parsing or lookup takes place.
        if(!(request.has("query") && request.has("dr_name"))) {
			throw new Exception("Error while processing data-delete-request, missing some mandatory request parameters(query|dr_name)");
        }
        
        drRequest.queryText = request.getString("query");
		
		drRequest.dataRepository = DataRepositoryManager.getDataRepository(request.getString("dr_name"));
        
        // The single repository is wrapped in a one-element list because the analyzer wrapper and
        // the parser both take a list of repositories.
        List<DataRepository> dataRepositoryList = Arrays.asList(drRequest.dataRepository);

        DRQueryParser parser = new DRQueryParser(null, DataRepositoryManager.getAnalyzerWrapper(dataRepositoryList), dataRepositoryList);
        // Parsing happens while building, so any exception thrown by parse propagates out of this
        // builder and the delete action never receives an unparsed query.
        drRequest.query = parser.parse(drRequest.queryText);
		
        return drRequest;
	}
	
	/**
	 * Build defrost-request
	 */
	public static DataRepositoryActionRequest buildArchiveBlocksLoadRequest(TransportRequest request) throws Exception {
		DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());

		if(!request.has("dr_name")) {
			throw new Exception("Error while processing defrost-request, missing some mandatory request parameters(dr_name)");
		}
		
		if(!request.has("dr_block_name")) {
			throw new Exception("EXCEPTION while processing defrost-request, missing dr_block_name parameter!");
		}
		
		// The defrost action needs the block name in addition to the repository it belongs to.
		drRequest.blockName = request.getString("dr_block_name");
		
		String repoName = request.getString("dr_name");

		drRequest.dataRepository = DataRepositoryManager.getDataRepository(repoName);
		
		return drRequest;
	}
	
	/**
	 * Build Freeze Blocks Request
	 */
	public static DataRepositoryActionRequest buildArchiveBlocksUnloadRequest(TransportRequest request) throws Exception {
		DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());

		if(!request.has("dr_name")) {
			throw new Exception("Error while processing freeze-defrost-request, missing some mandatory request parameters(dr_name)");
		}
		
		if(!request.has("dr_block_name")) {
			throw new Exception("EXCEPTION while processing freeze-request, missing dr_block_name parameter!");
		}
		
		// Reads the same parameters as the defrost builder; only the action type taken from the
		// request distinguishes freeze from defrost.
		drRequest.blockName = request.getString("dr_block_name");
		
		String repoName = request.getString("dr_name");

		drRequest.dataRepository = DataRepositoryManager.getDataRepository(repoName);
		
		return drRequest;
	}
	
	/**
	 * Build sync-blocks-meta-request
	 */
	public static DataRepositoryActionRequest buildBlocksMetaSyncRequest(TransportRequest request) throws Exception {
		DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());

		if(!request.has("dr_list")) {
			throw new Exception("Error while processing sync-blocks-meta-request, missing some mandatory request parameters(dr_list)");
		}
		
		// Kept as a raw JSON object keyed under 'dr_list'; no repository is resolved here.
		drRequest.dataRepositoryListObj = request.getJSONObject("dr_list");
		
		return drRequest;
    }
    
	/**
	 * Build blocks-meta-fetch-request
	 */
	public static DataRepositoryActionRequest buildBlocksMetaFetchRequest(TransportRequest request) throws Exception {
		DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());

		if(!request.has("dr_name_list")) {
			throw new Exception("Error while processing blocks-meta-fetch-request, missing some mandatory request parameters(dr_name_list)");
		}
		
		// The names stay as a raw JSON array; resolving them is left to the fetch action.
		drRequest.dataRepositoryList = request.getJSONArray("dr_name_list");
		drRequest.isMain = request.optBoolean("dr_is_main", true);
		
		// Absent time bounds keep -1, matching the field defaults.
		drRequest.fromTime = request.optLong("from_time", -1);
		drRequest.toTime = request.optLong("to_time", -1);
		
		// Absent paging gives offset 0 and size 0.
		drRequest.offset = request.optInt("offset", 0);
		drRequest.size = request.optInt("size", 0);
		
		// Sort field, sort order and search text are null when absent.
		drRequest.sortField = request.optString("sort_field", null);
		drRequest.sortOrder = request.optString("sort_order", null);
		
		drRequest.searchText = request.optString("search_text", null);
		
		return drRequest;
	}
	
	/**
	 * Builds blocks-meta-fetch-count-request
	 */
	public static DataRepositoryActionRequest buildBlocksCountFetchRequest(TransportRequest request) throws Exception {
		DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());

		if(!request.has("dr_name_list")) {
			throw new Exception("Error while processing blocks-meta-fetch-count-request, missing some mandatory request parameters(dr_name_list)");
		}
		
		// Reads the same list, main flag, time bounds and search text as the fetch builder, but no
		// paging or sort, so those keep their defaults.
		drRequest.dataRepositoryList = request.getJSONArray("dr_name_list");
		drRequest.isMain = request.optBoolean("dr_is_main", true);
		
		drRequest.fromTime = request.optLong("from_time", -1);
		drRequest.toTime = request.optLong("to_time", -1);
		
		drRequest.searchText = request.optString("search_text", null);
		
		return drRequest;
	}
	
	/**
	 * Build dr-add-request or dr-update-request
	 */
	public static DataRepositoryActionRequest buildDRSyncOrUpdateRequest(TransportRequest request) throws Exception {
		DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());

		if(!request.has("dr_list")) {
			throw new Exception("Error while processing dr-request, missing some mandatory request parameters(dr_list)");
		}
		
		// The same 'dr_list' key is read here as an array, whereas the blocks-meta sync builder
		// reads it as an object.
		drRequest.dataRepositoryList = request.getJSONArray("dr_list");
		
		return drRequest;
	}
	
	/**
	 * Build dr-schema add-request or dr-schema update-request
	 */
	public static DataRepositoryActionRequest buildDRSchemaSyncRequest(TransportRequest request) throws Exception {
		DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());

		if(!request.has("dr_schema_list")) {
			throw new Exception("Error while processing dr-schema-sync-request, missing some mandatory request parameters(dr_schema_list)");
		}
		
		// The schema list is stored as a JSON object, not an array.
		drRequest.drSchemaListObj = request.getJSONObject("dr_schema_list");
		
		return drRequest;
	}
	
	/**
	 * Builds DataRepositoryActionRequest for 'dr-disk-size-fetch-request'
	 */
	public static DataRepositoryActionRequest buildDRDiskSizeFetchRequest(TransportRequest request) throws Exception {
		DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());

		if(!request.has("dr_name_list")) {
			throw new Exception("Error while processing dr-size-fetch-request, missing some mandatory request parameters(dr_name_list)");
		}
		
		// Only the repository name list is needed to fetch disk sizes.
		drRequest.dataRepositoryList = request.getJSONArray("dr_name_list");
		
		return drRequest;
	}

	/**
	 * For 'archive-locations-sync-request' request
	 */
	public static DataRepositoryActionRequest buildArchiveLocationsSyncRequest(TransportRequest request) throws Exception {
		DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());

		if(!(request.has("archive_location_list"))) {
			throw new Exception("Error while processing archive-locations-sync-request, missing some mandatory request parameters(archive_location_list)");
		}
		
		drRequest.archiveLocationList = request.getJSONArray("archive_location_list");
		// 'archive_location_clean' is optional and defaults to false.
		drRequest.clean = request.optBoolean("archive_location_clean", false);
		
		return drRequest;
	}
}
