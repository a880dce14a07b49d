/*
 * Stores block metadata for one data repository in two HSQLDB text tables, a main and an archive
 * table, each backed by its own tab-separated .meta file. Table names come from the repository
 * name in the constructor, and every method picks one of the two with an isMain flag. Callers
 * create the table and its file source with createMetaFile, then insert, update, delete or query
 * rows by block name or time range. Writes commit on the passed connection, while teardown
 * detaches and drops a table with dropMetaFile and removes the backing file with deleteMetaFile.
 */
package com.calvodex.adap.dataengine.xnode.datarepository;

import com.calvodex.adap.dataengine.xnode.bootstrap.Environment;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DataRepositoryPersistenceHandler class is to perform actions related to write/read to/from DR meta file.
 */
public class DRPersistenceHandler {

	/**
	 * Source of the repository name, used for table names and as the datarepository_name value on
	 * insert.
	 */
	private DataRepository dataRepository;
	private String mainTableName;
	private String archiveTableName;
	private static final Logger LOGGER = LogManager.getLogger("DataRepository");
	/**
	 * Allow-list for ORDER BY fields in the paged query, matched against the lower-cased, trimmed
	 * field.
	 */
	private static final Set<String> COLUMN_NAMES = new HashSet<>(Arrays.asList("block_id", "block_name", "version",
			"datarepository_name", "creation_time", "state", "status", "range_from", "range_to", "doc_count",
			"zip_password", "is_merged", "size", "raw_size"));
	private static final Set<String> SORT_ORDERS = new HashSet<>(Arrays.asList("asc", "desc"));

	/**
	 * Turns a value into text but keeps null as SQL NULL, unlike String.valueOf(Object), which
	 * would store the four letters "null".
	 */
	private static String textOf(Object value) {
		return value == null ? null : String.valueOf(value);
	}

	/**
	 * Constructor to initialize the table names with the datarepository name.
	 *
	 * @param dataRepository instance of datarepository
	 */
	protected DRPersistenceHandler(DataRepository dataRepository) {
		this.dataRepository = dataRepository;
		// For a repository named "my-repo" the tables become my_repo_main and my_repo_archive once
		// the hyphens are replaced below.
		this.mainTableName = dataRepository.repositoryName()+"_main";
		this.archiveTableName = dataRepository.repositoryName()+"_archive";

		// Every hyphen becomes an underscore, so "a-b-c" gives "a_b_c" and the name can be used as
		// an unquoted table name.
		this.mainTableName = this.mainTableName.replaceAll("-","_");
		this.archiveTableName = this.archiveTableName.replaceAll("-","_");
	}

	/**
	 * Counts rows with the same time and search filters as the paged readFromMetaFile, so a count
	 * and a page line up when both get the same arguments.
	 */
	protected int getBlocksCount(Statement statement, boolean isMain, long fromTime, long toTime, String searchText) throws Exception {
		int count = 0;

		String query = "SELECT COUNT(*) AS COUNT FROM " + (isMain ? mainTableName : archiveTableName);

		// The filter is skipped when both bounds are -1 or both are 0; any other pair, even -1
		// with 500, adds the overlap condition.
		if ((fromTime != -1 || toTime != -1) && !(fromTime == 0 && toTime == 0)) {
			// Keeps blocks whose [range_from, range_to] overlaps [fromTime, toTime] by dropping
			// blocks that lie wholly before fromTime or wholly after toTime; with bounds 100..200,
			// a block 50..120 stays and a block 10..90 goes.
			query += " WHERE ((NOT ("+"range_from"+"<"+fromTime+" AND "+"range_to"+"<"+fromTime+")) AND "+"(NOT ("+"range_from"+">"+toTime+" AND "+"range_to"+">"+toTime+")))";
		}

		if (searchText != null && !searchText.isEmpty()) {
			// searchText is added verbatim as an SQL condition, joined with AND if the time filter
			// already added a WHERE.
			query += (query.contains("WHERE") ? " AND "+searchText : " WHERE "+searchText);
		}

		try (ResultSet resultSet = statement.executeQuery(query)) {
			if (resultSet.next()) {
				count = resultSet.getInt("COUNT");
			}
		}

		return count;
	}

	/**
	 * Builds one page of blocks: optional time overlap filter, optional raw search condition,
	 * optional checked sort, then LIMIT and OFFSET when size is nonzero.
	 */
	protected JSONArray readFromMetaFile(Statement statement, boolean isMain, long fromTime, long toTime, int size, int offset, String sortField, String sortOrder, String searchText) throws Exception {
		JSONObject blockObj = null;
		JSONArray blockList = new JSONArray();

		String query = "SELECT * FROM " + (isMain ? mainTableName : archiveTableName);

		if ((fromTime != -1 || toTime != -1) && !(fromTime == 0 && toTime == 0)) {
			query += " WHERE ((NOT ("+"range_from"+"<"+fromTime+" AND "+"range_to"+"<"+fromTime+")) AND "+"(NOT ("+"range_from"+">"+toTime+" AND "+"range_to"+">"+toTime+")))";
		}

		if (searchText != null && !searchText.isEmpty()) {
			query += (query.contains("WHERE") ? " AND "+searchText : " WHERE "+searchText);
		}

		if (sortField != null && !sortField.isEmpty() && sortOrder != null && !sortOrder.isEmpty()) {
			String field = sortField.trim();
			String order = sortOrder.trim();
			// The check ignores case and surrounding spaces, but the trimmed text as given is what
			// goes into the query; an unknown field or order throws IllegalArgumentException
			// before any query runs.
			if (!COLUMN_NAMES.contains(field.toLowerCase(Locale.ROOT)) || !SORT_ORDERS.contains(order.toLowerCase(Locale.ROOT))) {
				throw new IllegalArgumentException("Invalid sort field or sort order: " + sortField + " " + sortOrder);
			}
			query += " ORDER BY " + field + " " + order;
		}

		// A size of 0 means no paging, and offset is then ignored.
		if (size != 0) {
			query += (" LIMIT " + size + " OFFSET " + offset);
		}

		try (ResultSet resultSet = statement.executeQuery(query)) {
			while(resultSet.next()) {
				// Unlike the ResultSet overload, these objects carry no block_id and read
				// is_merged as a boolean.
				blockObj = (new JSONObject())
						.put("version", resultSet.getInt("version"))
						.put("block_name", resultSet.getString("block_name"))
						.put("datarepository_name", resultSet.getString("datarepository_name"))
						.put("creation_time", resultSet.getLong("creation_time"))
						.put("state", resultSet.getString("state"))
						.put("status", resultSet.getString("status"))
						.put("range_from", resultSet.getLong("range_from"))
						.put("range_to", resultSet.getLong("range_to"))
						.put("doc_count", resultSet.getInt("doc_count"))
						.put("zip_password", resultSet.getString("zip_password"))
						.put("is_merged", resultSet.getBoolean("is_merged"))
						.put("size", resultSet.getLong("size"))
						.put("raw_size", resultSet.getLong("raw_size"));

				blockList.put(blockObj);
			}
		}

		return blockList;
	}

	/**
	 * Looks up one block by name with a bound parameter and returns null when no row matches; if
	 * several rows share the name, only the first returned is used.
	 */
	protected JSONObject readFromMetaFile(Statement statement, boolean isMain, String blockName) throws Exception {
		JSONObject blockObj = null;

		// Generate and execute the query
		String query = ("SELECT * FROM " + (isMain ? mainTableName : archiveTableName)
				+ " WHERE " + "block_name" + "=?");

		// The PreparedStatement is made on the connection behind the given Statement, so the
		// lookup runs in that same session.
		try (PreparedStatement preparedStatement = statement.getConnection().prepareStatement(query)) {
			preparedStatement.setString(1, blockName);
			try (ResultSet resultSet = preparedStatement.executeQuery()) {
				if (resultSet.next()) {
					blockObj = readFromMetaFile(resultSet, isMain);
				}
			}
		}

		return blockObj;
	}

	/**
	 * A null offset or limit leaves that clause out; offset 20 and limit 10 give "SELECT * FROM t
	 * OFFSET 20 LIMIT 10".
	 */
	protected JSONArray readFromMetaFile(Statement statement, boolean isMain, Integer offset, Integer limit) throws Exception {
		JSONArray resArr = new JSONArray();

		// Generate and execute the query
		String query = ("SELECT * FROM " + (isMain ? mainTableName : archiveTableName)
				+ ((offset == null) ? "" : " OFFSET " + offset)
				+ ((limit == null) ? "" : " LIMIT " + limit));

		try (ResultSet resultSet = statement.executeQuery(query)) {
			while (resultSet.next()) {
				// Construct a new block
				resArr.put(readFromMetaFile(resultSet, isMain));
			}
		}

		return resArr;
	}

	/**
	 * Maps the current row, including block_id, to JSON without moving the cursor; is_merged is
	 * read with getString here.
	 */
	protected JSONObject readFromMetaFile(ResultSet resultSet, boolean isMain) throws Exception {
		JSONObject blockObj = new JSONObject();
		blockObj.put("block_id", resultSet.getInt("block_id"))
				.put("block_name", resultSet.getString("block_name"))
				.put("version", resultSet.getInt("version"))
				.put("datarepository_name", resultSet.getString("datarepository_name"))
				.put("creation_time", resultSet.getLong("creation_time"))
				.put("state", resultSet.getString("state"))
				.put("status", resultSet.getString("status"))
				.put("range_from", resultSet.getLong("range_from"))
				.put("range_to", resultSet.getLong("range_to"))
				.put("doc_count", resultSet.getInt("doc_count"))
				.put("zip_password", resultSet.getString("zip_password"))
				.put("is_merged", resultSet.getString("is_merged"))
				.put("size", resultSet.getLong("size"))
				.put("raw_size", resultSet.getLong("raw_size"));
		return blockObj;
	}

	/**
	 * Inserts one block and commits at once; block_id is left out because the table generates it
	 * as an identity column.
	 */
	protected void addToMetaFile(Connection connection, DRBlock block, boolean isMain) throws Exception {
		//table name is chosen based on isMain value. if isMain is true, query is performed on maintable else on archive table
		String query = "INSERT INTO "+(isMain ? mainTableName : archiveTableName)+ "("+"block_name"+","
				+"version"+"," +"datarepository_name"+","
				+"creation_time"+","+"state"+","+"status"+","+"range_from"+","+"range_to"+","
				+"doc_count"+","+"zip_password"+","+"is_merged"+","+"size"+","+"raw_size"+") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";

		try (PreparedStatement statement = connection.prepareStatement(query)) {
			// Text columns go through textOf so null stays NULL, while numeric and boolean fields
			// use setObject with whatever type the block returns.
			statement.setString(1, textOf(block.blockName()));
			statement.setObject(2, block.version());
			statement.setString(3, textOf(dataRepository.repositoryName()));
			statement.setObject(4, block.creationTime());
			statement.setString(5, textOf(block.currentBlockStateAction()));
			statement.setString(6, textOf(block.status()));
			statement.setObject(7, block.rangeFrom());
			statement.setObject(8, block.rangeTo());
			statement.setObject(9, block.docCount());
			statement.setString(10, textOf(block.encryptedZipPassword()));
			statement.setObject(11, block.isMerged());
			statement.setObject(12, block.size());
			statement.setObject(13, block.rawSize());
			statement.executeUpdate();
			connection.commit();
		}
	}

	/**
	 * Inserts many JSON blocks with one reused PreparedStatement and commits once after the loop,
	 * so the commit is reached only if every row inserts.
	 */
	protected void addToMetaFile(Connection connection, JSONArray blockList, boolean isMain) throws Exception {
		//table name is chosen based on isMain value. if isMain is true, query is performed on maintable else on archive table
		String queryPrefix = "INSERT INTO "+(isMain ? mainTableName : archiveTableName)+ "("+"block_name"+","
				+"version"+"," +"datarepository_name"+","
				+"creation_time"+","+"state"+","+"status"+","+"range_from"+","+"range_to"+","
				+"doc_count"+","+"zip_password"+","+"is_merged"+","+"size"+","+"raw_size"+") VALUES (";

		String query = queryPrefix + "?,?,?,?,?,?,?,?,?,?,?,?,?)";

		try (PreparedStatement statement = connection.prepareStatement(query)) {
			for (int i = 0, listSize = blockList.length(); i < listSize; i++) {
				JSONObject block = blockList.getJSONObject(i);

				// block_name, state, status, range_from and range_to are required: getString and
				// getLong throw if a key is missing, which stops the batch before the commit.
				statement.setString(1, block.getString("block_name"));
				// Optional fields fall back to defaults: version 10, the repository name, 0 for
				// times, counts and sizes, no zip password and false for is_merged.
				statement.setInt(2, block.optInt("version", 10));
				statement.setString(3, block.optString("datarepository_name", dataRepository.repositoryName()));
				statement.setLong(4, block.optLong("creation_time", 0));
				statement.setString(5, block.getString("state"));
				statement.setString(6, block.getString("status"));
				statement.setLong(7, block.getLong("range_from"));
				statement.setLong(8, block.getLong("range_to"));
				statement.setLong(9, block.optLong("doc_count", 0));
				statement.setString(10, block.optString("zip_password", null));
				statement.setBoolean(11, block.optBoolean("is_merged", false));
				statement.setLong(12, block.optLong("size", 0));
				statement.setLong(13, block.optLong("raw_size", 0));

				statement.executeUpdate();
			}

			connection.commit();
		}
	}

	/**
	 * Overwrites every column but block_id, block_name and datarepository_name for each row with
	 * the block's name, then commits.
	 */
	protected void updateToMetaFile(Connection connection, DRBlock block, boolean isMain) throws Exception {
		//table name is chosen based on isMain value. if isMain is true, query is performed on maintable else on archive table
		String query = "UPDATE "+(isMain ? mainTableName : archiveTableName)+ " SET "+ "version"+"=?"
				+","+"creation_time"+"=?"
				+","+"state"+"=?"
				+","+"status"+"=?"
				+","+"range_from"+"=?"+","+"range_to"+"=?"
				+","+"doc_count"+"=?"+","+"zip_password"+"=?"
				+","+"is_merged"+"=?"+","+"size"+"=?"+","+"raw_size"+"=?"
				+ " WHERE " + "block_name" + "=?";

		try (PreparedStatement statement = connection.prepareStatement(query)) {
			statement.setObject(1, block.version());
			statement.setObject(2, block.creationTime());
			statement.setString(3, textOf(block.currentBlockStateAction()));
			statement.setString(4, textOf(block.status()));
			statement.setObject(5, block.rangeFrom());
			statement.setObject(6, block.rangeTo());
			statement.setObject(7, block.docCount());
			statement.setString(8, textOf(block.encryptedZipPassword()));
			statement.setObject(9, block.isMerged());
			statement.setObject(10, block.size());
			statement.setObject(11, block.rawSize());
			// String.valueOf turns a null name into the text "null" rather than NULL, so the WHERE
			// clause matches a block literally named that.
			statement.setString(12, String.valueOf(block.blockName()));
			statement.executeUpdate();
			connection.commit();
		}
	}

	protected void deleteFromMetaFile(Connection connection, String blockName, boolean isMain) throws Exception {
		//table name is chosen based on isMain value. if isMain is true, query is performed on maintable else on archive table
		String query = "DELETE FROM "+(isMain ? mainTableName : archiveTableName)+ " WHERE " + "block_name" + "=?";

		try (PreparedStatement statement = connection.prepareStatement(query)) {
			// Same String.valueOf handling as in the update, so a null name looks for rows named
			// "null" instead of matching nothing via NULL.
			statement.setString(1, String.valueOf(blockName));
			statement.executeUpdate();
			connection.commit();
		}
	}

	protected void deleteFromMetaFile(Connection connection, DRBlock block, boolean isMain) throws Exception {
		deleteFromMetaFile(connection, block.blockName(), isMain);
	}

	/**
	 * Scans every table from the connection metadata rather than asking for one name, and compares
	 * names ignoring case, so a name the database stored upper-cased still matches.
	 */
	protected boolean checkIfMetaFileExists(Connection connection, boolean isMain) throws Exception {
		boolean tableExists = false;
		String tableName = isMain ? mainTableName : archiveTableName;

		try (ResultSet rs = connection.getMetaData().getTables(null, null, null, new String[]{"TABLE"})) {
			String tName;

			while (rs.next()) {
				tName = rs.getString("TABLE_NAME");

				// The loop stops at the first match.
				if (tName != null && tName.equalsIgnoreCase(tableName)) {
					tableExists = true;
					break;
				}
			}
		}

		return tableExists;
	}

	protected void createMetaFile(Connection connection, boolean isMain) throws Exception {
		// Both spellings are needed: the raw tab separates header names, while the escaped "\t" is
		// the form the SOURCE property string expects.
		String fieldSeparator = "\t";
		String fieldSeparatorWithEscape = "\\t";
		StringBuilder strBuilder = new StringBuilder();
		// A TEXT table keeps its rows in a delimited file set by the SOURCE statements below, not
		// only in the database store.
		strBuilder.append("CREATE TEXT TABLE "+(isMain ? mainTableName : archiveTableName)+"(");

		strBuilder.append("block_id INTEGER NOT NULL PRIMARY KEY GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1),");
		strBuilder.append("block_name VARCHAR(100) NOT NULL,");
		strBuilder.append("version INTEGER,");
		strBuilder.append("datarepository_name VARCHAR(100) NOT NULL,");
		strBuilder.append("creation_time BIGINT,");
		strBuilder.append("state VARCHAR(50),");
		strBuilder.append("status VARCHAR(250),");
		strBuilder.append("range_from BIGINT,");
		strBuilder.append("range_to BIGINT,");
		strBuilder.append("doc_count INTEGER,");
		strBuilder.append("zip_password VARCHAR(100),");
		strBuilder.append("is_merged BOOLEAN,");
		strBuilder.append("size BIGINT,");
		strBuilder.append("raw_size BIGINT)");

		StringBuilder header = new StringBuilder();
		// The header is wrapped in double quotes, opening before block_id and closing after a
		// trailing tab, so it is passed as one value in the SET TABLE ... SOURCE HEADER statement.
		header.append("\"block_id"+fieldSeparator);
		header.append("block_name"+fieldSeparator);
		header.append("version"+fieldSeparator);
		header.append("datarepository_name"+fieldSeparator);
		header.append("creation_time"+fieldSeparator);
		header.append("state"+fieldSeparator);
		header.append("status"+fieldSeparator);
		header.append("range_from"+fieldSeparator);
		header.append("range_to"+fieldSeparator);
		header.append("doc_count"+fieldSeparator);
		header.append("zip_password"+fieldSeparator);
		header.append("is_merged"+fieldSeparator);
		header.append("size"+fieldSeparator);
		header.append("raw_size"+fieldSeparator+"\"");

		try (Statement statement = connection.createStatement()) {
			// The order matters: the table must exist before its source is set, and the source
			// must be set before its header line is written.
			statement.execute(strBuilder.toString());
			// Binds the table to "<table>.meta" with tab as field separator; ignore_first=true
			// makes the first line, the header, be skipped when rows are read.
			statement.execute("SET TABLE "+(isMain ? mainTableName : archiveTableName)+" SOURCE \""+(isMain ? mainTableName : archiveTableName)+".meta;ignore_first=true;fs="+fieldSeparatorWithEscape+"\"");
			statement.execute("SET TABLE " + (isMain ? mainTableName : archiveTableName) + " SOURCE HEADER " + header.toString());
			connection.commit();

		}
	}

	protected void dropMetaFile(Connection connection, boolean isMain) throws Exception {
		try (Statement statement = connection.createStatement()) {
			// Detaches the table from its .meta file before dropping it; the file itself is
			// removed only by deleteMetaFile.
			statement.execute("SET TABLE " + (isMain ? mainTableName : archiveTableName) + " SOURCE OFF");
			statement.execute("DROP TABLE " + (isMain ? mainTableName : archiveTableName));
			connection.commit();
		}
	}

	/**
	 * The path is the DB directory, then the store name, then "<table>.meta", the same name
	 * createMetaFile gave the source.
	 */
	protected void deleteMetaFile(boolean isMain) throws Exception {
		File srcFile = new File(Environment.XNODE_DB_DIR.value() + File.separator + Environment.XNODE_DB_STORE_DBNAME.value() + File.separator+ (isMain ? mainTableName : archiveTableName) + ".meta");

		if (srcFile.exists()) {
			// deleteQuietly returns false instead of throwing, so a failed delete is only logged
			// and the caller gets no error.
			if (FileUtils.deleteQuietly(srcFile)) {
				LOGGER.info("MetaFile '" + srcFile.getName() + "' has been deleted!");
			} else {
				LOGGER.info("Unable to delete MetaFile '" + srcFile.getName() + "'!");
			}
		}
	}
}
