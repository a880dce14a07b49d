/*
 * Adapts the criteria service to the CriteriaRepository contract: each method forwards to the
 * CriteriaServiceImpl held in criteriaService, logs failures at SEVERE and rethrows them wrapped
 * in RuntimeException, except getFieldDetails, which rethrows without logging. Saving and updating
 * both go through the service's saveCriteria call; update differs by the criteria id it passes and
 * stores in the config. The batch methods loop over ADSCriteriaDetails and call the single-item
 * methods in list order, so the returned ids line up with the input.
 */
package com.calvodex.wsmfw.ids.policy.management.repository;

import com.calvodex.ads.fw.criteriabuilder.builder.ADSElegantCriteriaBuilder;
import com.calvodex.ads.fw.criteriabuilder.service.CriteriaServiceImpl;
import com.calvodex.criteriamatcher.core.data.Criteria;
import com.calvodex.wsmfw.ids.policy.model.ADSCriteriaDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Implementation of CriteriaRepository.
 * Provides concrete implementation for criteria management operations.
 *
 */
public class CriteriaRepositoryImpl implements CriteriaRepository {

    private static final Logger LOGGER = Logger.getLogger(CriteriaRepositoryImpl.class.getName());

    /**
     * Sole collaborator, set once by either constructor and shared by every method.
     */
    private final CriteriaServiceImpl criteriaService;

    public CriteriaRepositoryImpl() {
        // The builder's service instance is cast to CriteriaServiceImpl, so a different
        // implementation returned here would fail with ClassCastException at construction.
        this.criteriaService = (CriteriaServiceImpl) new ADSElegantCriteriaBuilder().getCriteriaServiceInstance();
    }

    /**
     * Lets a caller supply the service directly instead of building one through the builder.
     */
    public CriteriaRepositoryImpl(CriteriaServiceImpl criteriaService) {
        this.criteriaService = criteriaService;
    }

    @Override
    public Long saveCriteria(String profileName, Long profileId, JSONObject criteriaConfig) {
        try {
            // Writes profileName into the caller's JSONObject before saving, so the passed config
            // is changed even when the save itself fails.
            criteriaConfig.put("profileName", profileName);

            return criteriaService.saveCriteria(
                    profileName,
                    profileId,
                    null,
                    null,
                    criteriaConfig,
                    new JSONObject(),
                    true);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to save criteria for profile: " + profileName, e);
            throw new RuntimeException("Failed to save criteria", e);
        }
    }

    @Override
    public Long updateCriteria(String profileName, Long profileId, Long criteriaId, JSONObject criteriaConfig) {
        try {
            // Stores the id in the caller's config, then makes the same service saveCriteria call
            // as saveCriteria but with criteriaId as the third argument. Unlike saveCriteria, the
            // profile name is not written into the config here.
            criteriaConfig.put("criteriaId", criteriaId);

            return criteriaService.saveCriteria(
                    profileName,
                    profileId,
                    criteriaId,
                    null,
                    criteriaConfig,
                    new JSONObject(),
                    true);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to update criteria: " + criteriaId, e);
            throw new RuntimeException("Failed to update criteria", e);
        }
    }

    @Override
    public Criteria getCriteria(Long criteriaId) {
        try {
            return criteriaService.getJSONCriteria(criteriaId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to retrieve criteria: " + criteriaId, e);
            throw new RuntimeException("Failed to retrieve criteria", e);
        }
    }

    @Override
    public JSONObject getSavedCriteria(Long criteriaId) {
        try {
            return criteriaService.getSavedCriteria(criteriaId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to retrieve savedCriteria: " + criteriaId, e);
            throw new RuntimeException("Failed to retrieve savedCriteria", e);
        }
    }

    @Override
    public void deleteCriteria(List<Long> criteriaIds) {
        // Null or empty input returns at once without calling the service.
        if (criteriaIds == null || criteriaIds.isEmpty()) {
            return;
        }

        try {
            criteriaService.deleteCriteria(criteriaIds);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to delete criteria: " + criteriaIds, e);
            throw new RuntimeException("Failed to delete criteria", e);
        }
    }

    @Override
    public List<Long> saveAllCriteria(List<ADSCriteriaDetails> criteriaDetailsList) {
        List<Long> savedCriteriaIds = new ArrayList<>();

        // A null list throws NullPointerException. Saves run one by one with no rollback. If the
        // second of three fails, the first stays saved and its detail already holds its new id,
        // while the exception propagates and no list is returned.
        for (ADSCriteriaDetails criteriaDetail : criteriaDetailsList) {
            JSONObject criteriaConfig = criteriaDetail.getCriteriaConfigData();
            String profileName = criteriaDetail.getAdsProfileDetails().getProfileName();
            Long profileId = criteriaDetail.getAdsProfileDetails().getProfileId();

            Long savedId = saveCriteria(profileName, profileId, criteriaConfig);
            savedCriteriaIds.add(savedId);

            // Update the criteria object with saved ID
            criteriaDetail.setCriteriaId(savedId);
        }

        return savedCriteriaIds;
    }

    @Override
    public List<Long> updateAllCriteria(List<ADSCriteriaDetails> criteriaDetailsList) {
        List<Long> updatedCriteriaIds = new ArrayList<>();

        // Unlike saveAllCriteria, nothing is written back to the details. Each detail's own
        // getCriteriaId value is the id sent to updateCriteria.
        for (ADSCriteriaDetails criteriaDetail : criteriaDetailsList) {
            JSONObject criteriaConfig = criteriaDetail.getCriteriaConfigData();
            String profileName = criteriaDetail.getAdsProfileDetails().getProfileName();
            Long profileId = criteriaDetail.getAdsProfileDetails().getProfileId();
            Long criteriaId = criteriaDetail.getCriteriaId();

            Long updatedId = updateCriteria(profileName, profileId, criteriaId, criteriaConfig);
            updatedCriteriaIds.add(updatedId);
        }

        return updatedCriteriaIds;
    }

    @Override
    public JSONObject getFieldDetails(String profileName) {
        try {
            return criteriaService.getFieldDetails(profileName);
        } catch (Exception e) {
            // Wrapped without a log entry, so callers such as PolicyTypesRepositoryImpl, which
            // calls this while loading profiles, see only the RuntimeException.
            throw new RuntimeException(e);
        }
    }
}
