/*
 * Declares the session contract: creating, finding, closing and deleting session records, plus
 * reading and writing per-session context entries, chat history and user reviews. BaseSessionImpl
 * supplies the session-record methods over the ADSAISession table, and SessionManager returns an
 * implementation picked by storage type. Every method reports failure as AIAgentException.
 */
package com.calvodex.aiagent.common.session;

import com.calvodex.aiagent.common.exception.AIAgentException;
import com.calvodex.aiagent.common.session.constants.SessionStatus;
import com.calvodex.aiagent.common.session.data.Session;
import com.calvodex.aiagent.common.state.StateEntry;
import com.calvodex.aiagent.common.state.constants.ContextType;

import java.util.List;
import java.util.Map;

public interface SessionAdapter {
    public Session createSession(long featureId, String sessionName) throws AIAgentException;
    /**
     * Looks up a session by feature id and returns one session; BaseSessionImpl returns null when
     * none exists.
     */
    public Session getSession(long featureId) throws AIAgentException;
    public void deleteSession(List<Long> sessionIds) throws AIAgentException;

    public Session getSessionById(long sessionId) throws AIAgentException;
    public List<Session> getSessionsByFeatureId(long featureId, SessionStatus status) throws AIAgentException;
    public List<Session> getSessionsByIds(List<Long> sessionId) throws AIAgentException;
    /**
     * BaseSessionImpl writes the status by enum name and sets UPDATED_AT to the current time.
     */
    public void updateSessionStatus(long sessionId, SessionStatus status) throws AIAgentException;

    /**
     * The two getContext overloads differ only in the trailing int limit, and so do the two
     * getChatHistoryByTime forms below.
     */
    public List<StateEntry> getContext(long sessionId, ContextType[] contextTypes, boolean withoutHiddenType, int limit) throws AIAgentException;
    public List<StateEntry> getContext(long sessionId, ContextType[] contextTypes, boolean withoutHiddenType) throws AIAgentException;
    public List<StateEntry> getInitialContextByType(long sessionId, ContextType[] contextTypes, int limit) throws AIAgentException;
    public List<Map<String, Object>> getChatHistory(long sessionId, List<ContextType> contextTypes) throws AIAgentException;
    public List<Map<String, Object>> getChatHistoryByTime(long sessionId, List<ContextType> contextTypes, Long entryId) throws AIAgentException;
    public List<Map<String, Object>> getChatHistoryByTime(long sessionId, List<ContextType> contextTypes, Long entryId, int limit) throws AIAgentException;
    public Map<String, Object> getChatEntry(long sessionId, long entryId) throws AIAgentException;
    public void clearChatHistory(long sessionId, List<ContextType> contextTypes) throws AIAgentException;

    public void addChatEntries(long sessionId, List<StateEntry> stateEntries) throws AIAgentException;
    public void updateUserReview(long sessionId, long stateEntryId, int userReview) throws AIAgentException;
    public Integer getUserReview(long sessionId, long stateEntryId) throws AIAgentException;
}
