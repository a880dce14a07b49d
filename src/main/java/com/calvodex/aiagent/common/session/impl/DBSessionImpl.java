package com.calvodex.aiagent.common.session.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.aiagent.common.exception.AIAgentException;
import com.calvodex.aiagent.common.exception.AIErrorCode;
import com.calvodex.aiagent.common.exception.codes.AISessionStatusCodes;
import com.calvodex.aiagent.common.session.BaseSessionImpl;
import com.calvodex.aiagent.common.state.StateEntry;
import com.calvodex.aiagent.common.state.constants.ContextType;
import com.calvodex.aiagent.common.util.AIAgentCommonUtil;
import com.calvodex.aiagent.common.util.AIAgentPropertyUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Session store backed by the ADSAIChatEntry table. Every query filters on SESSION_ID, so an entry
 * id from another session is never read, updated or deleted.
 */
public class DBSessionImpl extends BaseSessionImpl {

    private static final Logger LOGGER = Logger.getLogger(DBSessionImpl.class.getName());
    private static final int DEFAULT_HISTORY_LIMIT = 50;
    private static final int MAX_HISTORY_LIMIT = 1000;
    private static final String COMPRESSION_ENABLED_KEY = "session.context.compression.enabled";
    /**
     * Read once at class load; changing the property later has no effect until restart. Rows
     * written while compression was off are still decompressed if it is turned on, and the
     * reverse, so the flag must stay the same for the life of the stored data.
     */
    private static final boolean COMPRESSION_ENABLED = AIAgentPropertyUtil.getBoolean(COMPRESSION_ENABLED_KEY, false);

    /**
     * {@inheritDoc}
     */
    @Override
    public List<StateEntry> getContext(long sessionId, ContextType[] contextTypes, boolean includeContextTypes) throws AIAgentException {
        // Delegates with a cap of 50 entries, the newest ones.
        return getContext(sessionId, contextTypes, includeContextTypes, DEFAULT_HISTORY_LIMIT);
    }

    /**
     * Retrieves the context entries for a specific session, latest first.
     *
     * <p>The {@code contextTypes} parameter is an optional array. If provided, the query
     * includes or excludes the specified types depending on {@code includeContextTypes};
     * otherwise, all types are included.</p>
     *
     * @param sessionId          the session ID
     * @param contextTypes       optional predefined types to filter the context by
     * @param includeContextTypes include (true) or exclude (false) the given context types
     * @param limit              the maximum number of context entries to return
     * @return the context entries
     * @throws AIAgentException if the retrieval fails
     */
    @Override
    public List<StateEntry> getContext(long sessionId, ContextType[] contextTypes, boolean includeContextTypes, int limit) throws AIAgentException {
        // Both Range and the descending CREATED_AT sort apply, so a limit of 50 returns the newest
        // 50 in newest-first order; a caller wanting chronological order must reverse the list.
        try {
            SelectQuery selectQuery = getChatEntryBaseSQ(sessionId, contextTypes, includeContextTypes, limit);
            selectQuery.addSortColumn(new SortColumn("ADSAIChatEntry", "CREATED_AT", false));
            DataObject dataObject = DataAccess.get(selectQuery);
            return dataObject.getRowsAsStream("ADSAIChatEntry")
                    .map(row -> StateEntry.builder().sessionId(sessionId)
                            .chatEntryId(row.getLong("CHAT_ENTRY_ID"))
                            .contextKey(row.getString("CONTEXT_KEY"))
                            .contextValue(COMPRESSION_ENABLED ? AIAgentCommonUtil.decompressString(row.getString("CONTEXT_VALUE")) : row.getString("CONTEXT_VALUE"))
                            .contextType(ContextType.getContextType(row.getInt("CONTEXT_TYPE")))
                            .createdTimeMs(row.getLong("CREATED_AT"))
                            .accessedTimeMs(row.getLong("ACCESSED_AT"))
                            .modifiedTimeMs(row.getLong("MODIFIED_AT"))
                            .userReview((Integer) row.get("USER_REVIEW"))
                            .isPreviousState(true)
                            .build())
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // Any failure, including a decompression error or an unknown context type, is wrapped
            // as CONTEXT_FETCH_FAILURE.
            throw AIErrorCode.get(AISessionStatusCodes.CONTEXT_FETCH_FAILURE, e);
        }
    }

    /**
     * Fetch the initial (oldest to latest) context history including specific context types.
     * Only includes context types. Set limit to 0 to fetch unlimited data.
     *
     * @param sessionId    The session ID
     * @param contextTypes The chat entry context types to include
     * @param limit        The maximum number of chat entries to return (0 for unlimited)
     * @return List of state entries for the chat entries
     * @throws AIAgentException If there's an error fetching data
     */
    @Override
    public List<StateEntry> getInitialContextByType(long sessionId, ContextType[] contextTypes, int limit) throws AIAgentException {
        // Same filter as getContext but always inclusive and sorted ascending, so the limit keeps
        // the oldest entries. A null or empty type array applies no type filter at all, returning
        // every type.
        try {
            SelectQuery selectQuery = getChatEntryBaseSQ(sessionId, contextTypes, true, limit);
            selectQuery.addSortColumn(new SortColumn("ADSAIChatEntry", "CREATED_AT", true));
            DataObject dataObject = DataAccess.get(selectQuery);
            return dataObject.getRowsAsStream("ADSAIChatEntry")
                    .map(row -> StateEntry.builder().sessionId(sessionId)
                            .chatEntryId(row.getLong("CHAT_ENTRY_ID"))
                            .contextKey(row.getString("CONTEXT_KEY"))
                            .contextValue(COMPRESSION_ENABLED ? AIAgentCommonUtil.decompressString(row.getString("CONTEXT_VALUE")) : row.getString("CONTEXT_VALUE"))
                            .contextType(ContextType.getContextType(row.getInt("CONTEXT_TYPE")))
                            .createdTimeMs(row.getLong("CREATED_AT"))
                            .accessedTimeMs(row.getLong("ACCESSED_AT"))
                            .modifiedTimeMs(row.getLong("MODIFIED_AT"))
                            .userReview((Integer) row.get("USER_REVIEW"))
                            .isPreviousState(true)
                            .build())
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw AIErrorCode.get(AISessionStatusCodes.CONTEXT_FETCH_FAILURE, e);
        }

    }

    /**
     * Fetch the chat history for a specific session with optional filtering by chat entry context types.
     * Can specify one or more ContextType values to filter the results.
     * Default limit is 50.
     *
     * @param sessionId    The session ID
     * @param contextTypes The list of context types to filter by, or null/empty for USER and RESPONSE
     * @return List of maps containing chat entry details
     * @throws AIAgentException If there's an error fetching data
     */
    @Override
    public List<Map<String, Object>> getChatHistory(long sessionId, List<ContextType> contextTypes) throws AIAgentException {
        // Chronological order with the 50-row cap means this returns the oldest 50 entries, not
        // the latest.
        return getChatHistoryByTime(sessionId, contextTypes, null, DEFAULT_HISTORY_LIMIT);
    }

    /**
     * Fetch the chat history for a specific session after a given time with optional filtering by chat entry context types.
     * Can specify one or more ContextType values to filter the results.
     * Default limit is 50.
     *
     * @param sessionId    The session ID
     * @param contextTypes The list of context types to filter by, or null/empty for USER and RESPONSE
     * @param afterTime    Only entries created after this time are returned, or null for no time filter
     * @return List of maps containing chat entry details
     * @throws AIAgentException If there's an error fetching data
     */
    @Override
    public List<Map<String, Object>> getChatHistoryByTime(long sessionId, List<ContextType> contextTypes, Long afterTime) throws AIAgentException {
        return getChatHistoryByTime(sessionId, contextTypes, afterTime, DEFAULT_HISTORY_LIMIT);
    }

    /**
     * Fetch the chat history for a specific session after a given time with optional filtering by chat entry context types.
     * Can specify one or more ContextType values to filter the results.
     *
     * @param sessionId    The session ID
     * @param contextTypes The list of context types to filter by, or null/empty for USER and RESPONSE
     * @param afterTime    Only entries created after this time are returned, or null for no time filter
     * @param limit        The maximum number of chat entries to return (0 for unlimited)
     * @return List of maps containing chat entry details
     * @throws AIAgentException If there's an error fetching data
     */
    @Override
    public List<Map<String, Object>> getChatHistoryByTime(long sessionId, List<ContextType> contextTypes, Long afterTime, int limit) throws AIAgentException {
        try {
            // Null or empty means only USER and RESPONSE entries; unlike getContext, other types
            // are never returned by default.
            if (contextTypes == null || contextTypes.isEmpty()) {
                contextTypes = Arrays.asList(ContextType.USER, ContextType.RESPONSE);
            }

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAIChatEntry"));
            selectQuery.addSelectColumn(Column.getColumn("ADSAIChatEntry", "CHAT_ENTRY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSAIChatEntry", "CONTEXT_TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("ADSAIChatEntry", "CONTEXT_KEY"));
            selectQuery.addSelectColumn(Column.getColumn("ADSAIChatEntry", "CONTEXT_VALUE"));
            selectQuery.addSelectColumn(Column.getColumn("ADSAIChatEntry", "CREATED_AT"));
            selectQuery.addSelectColumn(Column.getColumn("ADSAIChatEntry", "USER_REVIEW"));

            Criteria criteria = new Criteria(Column.getColumn("ADSAIChatEntry", "SESSION_ID"), sessionId, QueryConstants.EQUAL);
            if (afterTime != null) {
                // Strictly greater than, so an entry created exactly at afterTime is excluded;
                // passing the last seen CREATED_AT does not repeat that entry.
                criteria = criteria.and(new Criteria(Column.getColumn("ADSAIChatEntry", "CREATED_AT"), afterTime, QueryConstants.GREATER_THAN));
            }
            criteria = criteria.and(new Criteria(Column.getColumn("ADSAIChatEntry", "CONTEXT_TYPE"), contextTypes.stream().map(ContextType::getValue).toArray(), QueryConstants.IN));
            selectQuery.setCriteria(criteria);

            selectQuery.addSortColumn(new SortColumn("ADSAIChatEntry", "CREATED_AT", true));

            // Zero or a negative value means no limit. A positive limit is capped at 1000, so 5000
            // yields at most 1000 rows.
            if (limit > 0) {
                // Apply limit if specified and greater than 0
                // Apply max limit cap
                int finalLimit = Math.min(limit, MAX_HISTORY_LIMIT);
                // Range starts at 1 and takes finalLimit rows, for example 1 to 50 for the
                // default.
                Range range = new Range(1, finalLimit); // Set range to limit the results
                selectQuery.setRange(range);
            }

            DataObject dataObject = DataAccess.get(selectQuery);
            return dataObject.getRowsAsStream("ADSAIChatEntry")
                    .map(row -> {
                        Map<String, Object> chatEntry = new HashMap<>();
                        chatEntry.put("CHAT_ENTRY_ID", row.get("CHAT_ENTRY_ID"));
                        // The map holds the enum, not the stored integer, while the id and time
                        // are left as the raw column objects.
                        chatEntry.put("CONTEXT_TYPE", ContextType.getContextType(row.getInt("CONTEXT_TYPE")));
                        chatEntry.put("CONTEXT_KEY", row.getString("CONTEXT_KEY"));
                        chatEntry.put("CONTEXT_VALUE", COMPRESSION_ENABLED ? AIAgentCommonUtil.decompressString(row.getString("CONTEXT_VALUE")) : row.getString("CONTEXT_VALUE"));
                        chatEntry.put("CREATED_AT", row.get("CREATED_AT"));
                        chatEntry.put("USER_REVIEW", row.get("USER_REVIEW"));
                        return chatEntry;
                    }).collect(Collectors.toList());
        } catch (Exception e) {
            throw AIErrorCode.get(AISessionStatusCodes.CONTEXT_FETCH_FAILURE, e);
        }
    }

    /**
     * Get a specific chat entry by its ID.
     *
     * @param sessionId   The session ID
     * @param chatEntryId The chat entry ID
     * @return The chat entry data, or an empty map if not found
     * @throws AIAgentException If there's an error fetching data
     */
    @Override
    public Map<String, Object> getChatEntry(long sessionId, long chatEntryId) throws AIAgentException {

        // Created before the query so a missing entry gives an empty map rather than null.
        Map<String, Object> chatEntry = new HashMap<>();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSAIChatEntry", "SESSION_ID"), sessionId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSAIChatEntry", "CHAT_ENTRY_ID"), chatEntryId, QueryConstants.EQUAL));
            DataObject dataObject = DataAccess.get("ADSAIChatEntry", criteria);
            // Both the session id and the entry id must match, so an entry id belonging to another
            // session yields an empty map.
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSAIChatEntry");
                chatEntry.put("CHAT_ENTRY_ID", row.get("CHAT_ENTRY_ID"));
                chatEntry.put("CONTEXT_TYPE", ContextType.getContextType(row.getInt("CONTEXT_TYPE")));
                chatEntry.put("CONTEXT_KEY", row.getString("CONTEXT_KEY"));
                chatEntry.put("CONTEXT_VALUE", COMPRESSION_ENABLED ? AIAgentCommonUtil.decompressString(row.getString("CONTEXT_VALUE")) : row.getString("CONTEXT_VALUE"));
                chatEntry.put("CREATED_AT", row.get("CREATED_AT"));
                chatEntry.put("USER_REVIEW", row.get("USER_REVIEW"));
            }
            return chatEntry;
        } catch (Exception e) {
            throw AIErrorCode.get(AISessionStatusCodes.CONTEXT_FETCH_FAILURE, e);
        }
    }

    /**
     * Clears the chat history for a specific session based on context types.
     * If contextTypes is null or empty, clears all chat entries for the session.
     *
     * @param sessionId    The session ID
     * @param contextTypes The context types to clear, or null/empty to clear all
     * @throws AIAgentException If there's an error clearing the chat history
     */
    @Override
    public void clearChatHistory(long sessionId, List<ContextType> contextTypes) throws AIAgentException {
        try {
            // Create delete query for ADSAIChatEntry table
            DeleteQuery deleteQuery = new DeleteQueryImpl("ADSAIChatEntry");

            // Build criteria for session ID
            Criteria criteria = new Criteria(
                    new Column("ADSAIChatEntry", "SESSION_ID"),
                    sessionId,
                    QueryConstants.EQUAL
            );

            // Add context type criteria if provided
            if (contextTypes != null && !contextTypes.isEmpty()) {
                // Unlike getChatHistoryByTime, an empty type list here widens the delete to every
                // entry of the session instead of defaulting to USER and RESPONSE.
                Criteria typeCriteria = new Criteria(
                        new Column("ADSAIChatEntry", "CONTEXT_TYPE"),
                        contextTypes.stream().map(ContextType::getValue).toArray(),
                        QueryConstants.IN
                );
                criteria = criteria.and(typeCriteria);
            }

            deleteQuery.setCriteria(criteria);

            // Execute the delete operation
            DataAccess.delete(deleteQuery);

            // Logged even when no row matched; the delete count is not checked.
            LOGGER.log(Level.INFO, "Cleared chat history for session ID: {0,number,#}", sessionId);
        } catch (Exception e) {
            throw AIErrorCode.get(AISessionStatusCodes.CONTEXT_CLEAR_FAILURE, e);
        }
    }

    /**
     * Adds chat entries to the specified session.
     *
     * @param sessionId The session ID to which the chat entries will be added.
     * @param context   The list of StateEntry objects representing the chat entries to add.
     * @throws AIAgentException If there is an error while adding the chat entries.
     */
    @Override
    public void addChatEntries(long sessionId, List<StateEntry> context) throws AIAgentException {

        // All rows go into one DataObject and are added in a single persistence call. A null or
        // empty list adds nothing; a null list throws and is reported as CONTEXT_ADD_FAILURE.
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            for (StateEntry stateEntry : context) {
                // A null value is stored as an empty string, so reading it back gives an empty
                // string rather than null.
                String contextValue = stateEntry.getContextValue() != null ? stateEntry.getContextValue().toString() : "";
                Row row = new Row("ADSAIChatEntry");
                row.set("SESSION_ID", sessionId);
                // Every entry must carry a context type; a null type throws and aborts the whole
                // batch.
                row.set("CONTEXT_TYPE", stateEntry.getContextType().getValue());
                row.set("CONTEXT_KEY", stateEntry.getContextKey());
                row.set("CONTEXT_VALUE", COMPRESSION_ENABLED ? AIAgentCommonUtil.compressString(contextValue) : contextValue);
                row.set("CREATED_AT", stateEntry.getCreatedTimeMs());
                row.set("ACCESSED_AT", stateEntry.getAccessedTimeMs());
                row.set("MODIFIED_AT", stateEntry.getModifiedTimeMs());
                dataObject.addRow(row);
            }
            // Skips the persistence call when the list produced no rows.
            if (!dataObject.isEmpty()) {
                CommonUtil.getPersistence().add(dataObject);
            }
        } catch (Exception e) {
            throw AIErrorCode.get(AISessionStatusCodes.CONTEXT_ADD_FAILURE, e);
        }
    }

    /**
     * Updates the user review for a specific chat entry.
     *
     * @param sessionId   the session ID
     * @param chatEntryId the chat entry ID
     * @param review      the user review value
     * @throws AIAgentException if there is an error updating the user review
     */
    @Override
    public void updateUserReview(long sessionId, long chatEntryId, int review) throws AIAgentException {
        try {
            // Create criteria for the update
            Criteria criteria = new Criteria(
                    new Column("ADSAIChatEntry", "SESSION_ID"),
                    sessionId,
                    QueryConstants.EQUAL
            );
            // Matching the session as well as the id keeps a review from landing on another
            // session's entry; if nothing matches, the update changes no rows and no error is
            // raised.
            criteria = criteria.and(new Criteria(
                    new Column("ADSAIChatEntry", "CHAT_ENTRY_ID"),
                    chatEntryId,
                    QueryConstants.EQUAL
            ));

            // Create and execute the update query
            UpdateQuery updateQuery = new UpdateQueryImpl("ADSAIChatEntry");
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("USER_REVIEW", review);

            CommonUtil.getPersistence().update(updateQuery);

        } catch (Exception e) {
            throw AIErrorCode.get(AISessionStatusCodes.USER_REVIEW_UPDATE_FAILURE, e);
        }
    }

    /**
     * Gets the user review value for a specific chat entry.
     *
     * @param sessionId   the session ID
     * @param chatEntryId the chat entry ID
     * @return the user review value, or null if not found
     * @throws AIAgentException if there is an error retrieving the user review
     */
    @Override
    public Integer getUserReview(long sessionId, long chatEntryId) throws AIAgentException {
        try {
            // Create criteria for the select query
            Criteria criteria = new Criteria(
                    new Column("ADSAIChatEntry", "SESSION_ID"),
                    sessionId,
                    QueryConstants.EQUAL
            );
            criteria = criteria.and(new Criteria(
                    new Column("ADSAIChatEntry", "CHAT_ENTRY_ID"),
                    chatEntryId,
                    QueryConstants.EQUAL
            ));

            // Create and execute the select query
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAIChatEntry"));
            selectQuery.addSelectColumn(new Column("ADSAIChatEntry", "USER_REVIEW"));
            selectQuery.addSelectColumn(new Column("ADSAIChatEntry", "CHAT_ENTRY_ID"));
            selectQuery.setCriteria(criteria);

            DataObject dataObject = DataAccess.get(selectQuery);

            // Null here means no such entry in this session; an existing entry with no review also
            // returns null, so callers cannot tell the two apart.
            if (dataObject.isEmpty()) {
                return null;
            }

            Row row = dataObject.getFirstRow("ADSAIChatEntry");
            return (Integer) row.get("USER_REVIEW");

        } catch (Exception e) {
            throw AIErrorCode.get(AISessionStatusCodes.USER_REVIEW_FETCH_FAILURE, e);
        }
    }

    /**
     * Builds and returns a SelectQuery for retrieving chat entries based on filters.
     *
     * @param sessionId          the session ID
     * @param contextTypes       the context types to include or exclude
     * @param includeContextTypes whether to include or exclude the specified context types
     * @param limit              the maximum number of chat entries to return (0 for unlimited)
     * @return the constructed SelectQuery object
     */
    private SelectQuery getChatEntryBaseSQ(Long sessionId, ContextType[] contextTypes, boolean includeContextTypes, int limit) {

        // Shared base for getContext and getInitialContextByType; the caller adds the sort order,
        // which decides whether the range keeps the newest or the oldest rows.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAIChatEntry"));
        selectQuery.addSelectColumn(new Column("ADSAIChatEntry", "CHAT_ENTRY_ID"));
        selectQuery.addSelectColumn(new Column("ADSAIChatEntry", "CONTEXT_TYPE"));
        selectQuery.addSelectColumn(new Column("ADSAIChatEntry", "CONTEXT_KEY"));
        selectQuery.addSelectColumn(new Column("ADSAIChatEntry", "CONTEXT_VALUE"));
        selectQuery.addSelectColumn(new Column("ADSAIChatEntry", "SESSION_ID"));
        selectQuery.addSelectColumn(new Column("ADSAIChatEntry", "CREATED_AT"));
        selectQuery.addSelectColumn(new Column("ADSAIChatEntry", "ACCESSED_AT"));
        selectQuery.addSelectColumn(new Column("ADSAIChatEntry", "MODIFIED_AT"));
        selectQuery.addSelectColumn(new Column("ADSAIChatEntry", "USER_REVIEW"));
        Criteria criteria = new Criteria(new Column("ADSAIChatEntry", "SESSION_ID"), sessionId, QueryConstants.EQUAL);

        // With include false the types are excluded via NOT_IN; a null or empty array skips the
        // filter whichever mode is set.
        if (contextTypes != null && contextTypes.length > 0) {
            criteria = criteria.and(new Criteria(
                    Column.getColumn("ADSAIChatEntry", "CONTEXT_TYPE"),
                    Arrays.stream(contextTypes).mapToInt(ContextType::getValue).toArray(),
                    includeContextTypes ? QueryConstants.IN : QueryConstants.NOT_IN
            ));
        }
        selectQuery.setCriteria(criteria);
        // Same cap as getChatHistoryByTime: zero or negative is unlimited, positive values are
        // limited to 1000.
        if (limit > 0) {
            // Apply limit if specified and greater than 0
            // Apply max limit cap
            Range range = new Range(1, Math.min(limit, MAX_HISTORY_LIMIT)); // Set range to limit the results
            selectQuery.setRange(range);
        }
        return selectQuery;
    }
}
