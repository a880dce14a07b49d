package com.calvodex.wsmfw.apf.producthook.sas;

import com.adventnet.iam.GroupAPI;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.OrgAPI;
import com.adventnet.iam.UserAPI;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.dto.APFUserPrimarySourceChangeRequest;
import com.calvodex.wsmfw.apf.producthook.APFApplicationProductImpl;

import java.util.List;
import java.util.Map;

/**
 * SaaS-only hooks: primary-source changes, IAM APIs, app-account membership and per-space sync
 * control on top of the common product hook.
 */
public interface APFApplicationProductSasImpl extends APFApplicationProductImpl {

    /**
     * This method interacts and updates the primary source as per APFUserPrimarySourceChangeRequest for the given userId
     *
     * @param userId
     * @param primarySourceChangeRequest
     * @throws Exception
     */
    public void handleUserPrimarySourceChange(Long userId, APFUserPrimarySourceChangeRequest primarySourceChangeRequest) throws Exception;

    /**
     * This method interacts and updates the primary source as per APFUserPrimarySourceChangeRequest for given userId's
     * @param primarySourceChangeRequestMap
     * @throws Exception
     */
    public void handleUserPrimarySourceChange(Map<Long, APFUserPrimarySourceChangeRequest> primarySourceChangeRequestMap) throws Exception;

    public OrgAPI getOrgAPI() throws IAMException;

    public GroupAPI getGroupAPI() throws IAMException;

    public UserAPI getUserAPI() throws IAMException;

    /**
     * The bulk form takes a list of members for one app account; the single form below takes one.
     */
    public void addMembersToAppAccount(List<Long> memberIds, Long zaId);

    public void addMemberToAppAccount(Long memberId, Long zaId);

    /**
     * The defaults throw APFException here and for the space list, so callers must be ready for
     * that when no product override exists.
     */
    public Persistence getCommonDBPersistence() throws Exception;

    public List<String> getAllSpaceIds() throws Exception;

    public void enableSyncForSpace(String espaceId) throws APFException, DataAccessException;

    public void disableSyncForSpace(String currentSpaceId) throws Exception;

    /**
     * Reads the setting for the space in the current context; no space id is passed.
     */
    public boolean isSyncDisabledCurrentSpace() throws APFException, DataAccessException;
}
