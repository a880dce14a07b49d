package com.calvodex.ads.fw.grc.models;

import com.calvodex.ads.fw.criteriabuilder.service.CriteriaService;
import com.calvodex.ads.fw.grc.adapters.GRCProductAdapter;
import com.calvodex.ads.fw.grc.constants.SODConstants;
import com.calvodex.ads.fw.grc.evaluator.prefixtree.GroupProfile;
import com.calvodex.ads.fw.grc.handlers.SoDGroupProfileHandler;
import com.calvodex.ads.fw.grc.util.GRCUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
  * This class holds the conflict profiles of a policy. 
  * It provides additional methods to retrieve the group profile list from the handlers along the conflict profiles as JSON objects
  */
public class SoDCriteriaProfiles {
    private final static Logger LOGGER = Logger.getLogger(SoDCriteriaProfiles.class.getName());
    private final static String CONFLICT_CONDITIONS = "conflictConditions";
    private final static String ACCESS_TEMPLATE_NAMES = "accessTemplateNames";
    /**
     * Both lists are used without null checks in the methods below, so the constructor must
     * receive non-null lists.
     */
    List<SoDGroupProfileHandler> baseCriteriaProfiles; // List of profiles that are the base profiles of the conflict pair
    List<SoDGroupProfileHandler> comparisonCriteriaProfiles; // List of profiles that are the comparison profiles of the conflict pair

    //Returns the group profiles from the argument
    private List<GroupProfile> getGroupProfiles(List<SoDGroupProfileHandler> criteriaProfiles){
        List<GroupProfile> groupProfileList= new ArrayList<>();
        for( SoDGroupProfileHandler groupProfile : criteriaProfiles) {
            groupProfileList.addAll(groupProfile.getGroupProfileList());
        }
        return groupProfileList;
    }

    //Fetches all the group profiles (base + comparison profiles)
    public List<GroupProfile> getAllCriteriaProfiles(){
        List<SoDGroupProfileHandler> criteriaProfiles = new ArrayList<>();
        criteriaProfiles.addAll(baseCriteriaProfiles);
        criteriaProfiles.addAll(comparisonCriteriaProfiles);
        return getGroupProfiles(criteriaProfiles);
    }

    //Fetches all the group profile handler objects (base + comparison profiles)
    public List<SoDGroupProfileHandler> getAllGroupProfilesHandlers(){
        List<SoDGroupProfileHandler> criteriaProfiles = new ArrayList<>();
        criteriaProfiles.addAll(baseCriteriaProfiles);
        criteriaProfiles.addAll(comparisonCriteriaProfiles);
        return criteriaProfiles;
    }

    //Returns the criteria from criteria profiles as a JSON
    private JSONObject getCriteriaAsJSON(List<SoDGroupProfileHandler> criteriaProfiles){
        List<String> accessTemplateNames = new ArrayList<>(); 
        JSONArray conflictConditionsArray = new JSONArray();
        try {
            GRCProductAdapter grcProductAdapter = GRCUtils.getGRCProductImpl();
            CriteriaService criteriaService = grcProductAdapter.getCriteriaServiceInstance();
            for (SoDGroupProfileHandler criteriaProfile : criteriaProfiles) {
                // The order of the type test matters: getType() must not return null, or the
                // equals call throws a NullPointerException.
                if(criteriaProfile.getType().equals(SODConstants.ConflictConfig.ACCESS_TEMPLATE)) {
                    accessTemplateNames.add(criteriaProfile.getName()); //pushes all access template names
                    continue;
                }
                conflictConditionsArray.put(criteriaService.getSavedCriteria(criteriaProfile.getId())); // fetches the criteria of the profile object
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to parse criteria as JSON", e);
        }
        // Both keys are always present, even when no criteria were collected, in which case the
        // arrays are empty.
        JSONObject criteriaJSON = new JSONObject();
        criteriaJSON.put(CONFLICT_CONDITIONS, conflictConditionsArray);
        criteriaJSON.put(ACCESS_TEMPLATE_NAMES, accessTemplateNames);
        return criteriaJSON;
    }

    //Fetches the criteria of the base conflict profiles as a JSON
    public JSONObject getBaseConditionsAsJSON(){
        return getCriteriaAsJSON(baseCriteriaProfiles);
    }

    //Fetches the criteria of the comparison conflict profiles as a JSON
    public JSONObject getComparisonConditionsAsJSON(){
        return getCriteriaAsJSON(comparisonCriteriaProfiles);
    }

    public SoDCriteriaProfiles(List<SoDGroupProfileHandler> baseCriteriaProfiles, List<SoDGroupProfileHandler> comparisonCriteriaProfiles) {
        this.baseCriteriaProfiles = baseCriteriaProfiles;
        this.comparisonCriteriaProfiles = comparisonCriteriaProfiles;
    }
    public List<SoDGroupProfileHandler> getBaseCriteriaProfiles() {
        return baseCriteriaProfiles;
    }
    public List<SoDGroupProfileHandler> getComparisonCriteriaProfiles() {
        return comparisonCriteriaProfiles;
    }

}
