/*
 * Forwards session operations to a SessionAdapter that SessionManager supplies at construction,
 * either a default one or one chosen by session id. Reading history, loading sessions, creating
 * sessions and closing sessions all pass AIAgentException on to the caller. Adding history entries
 * instead catches and logs any failure, so the caller carries on. Closing a session is done by
 * setting its status to CLOSED.
 */
package com.calvodex.aiagent.common.agent.component.impl;

import com.calvodex.aiagent.common.agent.component.AgentSessionAdapter;
import com.calvodex.aiagent.common.agent.constants.ComponentType;
import com.calvodex.aiagent.common.exception.AIAgentException;
import com.calvodex.aiagent.common.session.SessionAdapter;
import com.calvodex.aiagent.common.session.SessionManager;
import com.calvodex.aiagent.common.session.constants.SessionStatus;
import com.calvodex.aiagent.common.session.data.Session;
import com.calvodex.aiagent.common.state.StateEntry;
import com.calvodex.aiagent.common.state.constants.ContextType;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentSessionComponent extends BaseAgentComponent implements AgentSessionAdapter {
    private static final Logger LOGGER = Logger.getLogger(AgentSessionComponent.class.getName());
    private final SessionAdapter sessionAdapter;

    public AgentSessionComponent(String componentId) {
        super(componentId, ComponentType.AGENT_SESSION_COMPONENT);
        // The no-argument SessionManager.get() is declared to throw no checked exception, so this
        // constructor cannot fail with AIAgentException.
        this.sessionAdapter = SessionManager.get();
    }

    public AgentSessionComponent(String componentId, long sessionId) throws AIAgentException {
        super(componentId, ComponentType.AGENT_SESSION_COMPONENT);
        // Construction fails with AIAgentException if SessionManager cannot supply an adapter for
        // this sessionId.
        this.sessionAdapter = SessionManager.get(sessionId);
    }

    @Override
    protected void onInitialize() {
        // There is no operation to load session as it is loaded on demand
    }

    @Override
    protected void onShutdown() {
        // There is no operation specific to session component needed on shutdown
    }


    @Override
    public List<StateEntry> getSessionHistory(long sessionId, ContextType[] contextTypes, boolean includeContextTypes) throws AIAgentException {
        // contextTypes and includeContextTypes are passed through unchanged; the adapter does the
        // include or exclude filtering.
        return this.sessionAdapter.getContext(sessionId, contextTypes, includeContextTypes);
    }

    @Override
    public void addContextToHistory(long sessionId, List<StateEntry> context) {
        try {
            // Any Exception raised while saving entries is caught, so a failed save leaves the
            // caller with no signal other than the SEVERE log record.
            this.sessionAdapter.addChatEntries(sessionId, context);
        } catch (Exception e) {
            // The session id fills the {0} placeholder in the log message.
            LOGGER.log(Level.SEVERE, "Failed to add context to history for session {0}", new Object[]{sessionId, e});
        }
    }

    @Override
    public Session loadSessionById(long sessionId) throws AIAgentException {
        return this.sessionAdapter.getSessionById(sessionId);
    }

    @Override
    public Session loadSession(long featureId) throws AIAgentException {
        // Looks up the session by feature id, whereas loadSessionById looks it up by session id.
        return this.sessionAdapter.getSession(featureId);
    }

    @Override
    public Session createNewSession(long featureId, String name) throws AIAgentException {
        return this.sessionAdapter.createSession(featureId, name);
    }

    @Override
    public void closeSession(long sessionId) throws AIAgentException {
        // Closing only updates the session's status through the adapter.
        this.sessionAdapter.updateSessionStatus(sessionId, SessionStatus.CLOSED);
    }
}
