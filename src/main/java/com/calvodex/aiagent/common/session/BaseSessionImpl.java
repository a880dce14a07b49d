/*
 * Implements the session-record half of SessionAdapter against the ADSAISession table and stays
 * abstract, so the context, chat-history and review methods are left to subclasses. Lookups build
 * a Criteria on SESSION_ID, FEATURE_ID or STATUS and hand it to SessionDAO, which runs the select
 * and maps rows to Session objects. Deletes and status updates go straight to the persistence
 * layer. Caught failures are rethrown through AIErrorCode.get with a create, fetch, delete or
 * update status code.
 */
package com.calvodex.aiagent.common.session;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.aiagent.common.exception.AIAgentException;
import com.calvodex.aiagent.common.exception.AIErrorCode;
import com.calvodex.aiagent.common.exception.codes.AISessionStatusCodes;
import com.calvodex.aiagent.common.session.constants.SessionStatus;
import com.calvodex.aiagent.common.session.dao.SessionDAO;
import com.calvodex.aiagent.common.session.data.Session;

import java.util.List;

public abstract class BaseSessionImpl implements SessionAdapter {

    @Override
    public Session createSession(long featureId, String sessionName) throws AIAgentException {
        try {
            return SessionDAO.createSession(featureId, sessionName);
        } catch (Exception e) {
            // Catches Exception, so an AIAgentException already raised inside
            // SessionDAO.createSession is passed through AIErrorCode.get again with the
            // create-failure code.
            throw AIErrorCode.get(AISessionStatusCodes.SESSION_CREATE_FAILURE, e);
        }
    }

    @Override
    public Session getSession(long featureId) throws AIAgentException {
        try {
            // Returns null when the feature has no session. When it has several, SessionDAO takes
            // the first row and no sort order is set, so which one comes back is not fixed.
            Criteria criteria = new Criteria(new Column("ADSAISession", "FEATURE_ID"), featureId, QueryConstants.EQUAL);
            return SessionDAO.getSingleSession(criteria);
        } catch (Exception e) {
            throw AIErrorCode.get(AISessionStatusCodes.SESSION_FETCH_FAILURE, e);
        }
    }

    @Override
    public void deleteSession(List<Long> sessionIds) throws AIAgentException {
        try {
            // Ids go in as an Object array for an IN match. Only DataAccessException is caught, so
            // a null list fails with an unwrapped NullPointerException.
            Criteria sessionCriteria = new Criteria(
                    new Column("ADSAISession", "SESSION_ID"),
                    sessionIds.toArray(), QueryConstants.IN);
            DataAccess.delete(sessionCriteria);
        } catch (DataAccessException e) {
            throw AIErrorCode.get(AISessionStatusCodes.SESSION_DELETE_FAILURE, e);
        }
    }

    @Override
    public Session getSessionById(long sessionId) throws AIAgentException {
        try {
            // Gives null, not an exception, when no row has this id.
            Criteria criteria = new Criteria(new Column("ADSAISession", "SESSION_ID"), sessionId, QueryConstants.EQUAL);
            return SessionDAO.getSingleSession(criteria);
        } catch (Exception e) {
            throw AIErrorCode.get(AISessionStatusCodes.SESSION_FETCH_FAILURE, e);
        }
    }

    @Override
    public List<Session> getSessionsByFeatureId(long featureId, SessionStatus status) throws AIAgentException {
        try {
            Criteria criteria = new Criteria(new Column("ADSAISession", "FEATURE_ID"), featureId, QueryConstants.EQUAL);
            // STATUS holds the enum name, as written by SessionDAO.createSession. For feature 5
            // and ACTIVE this matches FEATURE_ID = 5 AND STATUS = 'ACTIVE'.
            criteria = criteria.and(new Criteria(new Column("ADSAISession", "STATUS"), status.name(), QueryConstants.EQUAL));
            return SessionDAO.getSessionList(criteria);
        } catch (Exception e) {
            throw AIErrorCode.get(AISessionStatusCodes.SESSION_FETCH_FAILURE, e);
        }
    }

    @Override
    public List<Session> getSessionsByIds(List<Long> sessionIds) throws AIAgentException {
        try {
            Criteria criteria = new Criteria(new Column("ADSAISession", "SESSION_ID"), sessionIds.toArray(), QueryConstants.IN);
            // Yields an empty list when no id matches.
            return SessionDAO.getSessionList(criteria);
        } catch (Exception e) {
            throw AIErrorCode.get(AISessionStatusCodes.SESSION_FETCH_FAILURE, e);
        }
    }

    @Override
    public void updateSessionStatus(long sessionId, SessionStatus status) throws AIAgentException {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("ADSAISession");
            updateQuery.setCriteria(new Criteria(new Column("ADSAISession", "SESSION_ID"), sessionId, QueryConstants.EQUAL));

            updateQuery.setUpdateColumn("STATUS", status.name());
            // UPDATED_AT is set to the current epoch milliseconds on each status change, while
            // CREATED_AT is left as it was.
            updateQuery.setUpdateColumn("UPDATED_AT", System.currentTimeMillis());
            CommonUtil.getPersistence().update(updateQuery);
        } catch (DataAccessException e) {
            throw AIErrorCode.get(AISessionStatusCodes.SESSION_UPDATE_FAILURE, e);
        }
    }

}
