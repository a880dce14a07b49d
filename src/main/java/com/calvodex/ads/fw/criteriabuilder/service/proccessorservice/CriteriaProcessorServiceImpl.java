/*
 * Turns an ADSCriteria into database, string or matcher form. Each of its rows is converted with
 * the matching constructor, then the per-row results are passed together with the criteria's hash
 * string to that constructor's list overload. The public applyCriteria overloads build the matcher
 * criteria and hand it to private overloads. These wrap each JSONObject in JSONData and test it
 * with one MethodBasedMatcher.
 */
package com.calvodex.ads.fw.criteriabuilder.service.proccessorservice;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.criteriabuilder.modal.ADSCriteria;
import com.calvodex.ads.fw.criteriabuilder.modal.ADSCriteriaRow;
import com.calvodex.ads.fw.criteriabuilder.modal.ElegantCriteriaRow;
import com.calvodex.ads.fw.criteriabuilder.service.proccessorservice.constructor.DBCriteriaConstructor;
import com.calvodex.ads.fw.criteriabuilder.service.proccessorservice.constructor.JSONCriteriaConstructor;
import com.calvodex.ads.fw.criteriabuilder.service.proccessorservice.constructor.StringConstructor;
import com.calvodex.ads.fw.criteriabuilder.service.proccessorservice.jsonmatcher.modal.JSONData;
import com.calvodex.criteriamatcher.core.methodmatcher.MethodBasedMatcher;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CriteriaProcessorServiceImpl implements CriteriaProcessorService {

    @Override
    public Criteria getDBCriteria(ADSCriteria adsCriteriaObj, JSONObject fieldRegistry) throws Exception {
        ArrayList<Criteria> criteriaArray = new ArrayList<Criteria>();
        // Rows are converted in list order, one database Criteria per row, before the list and the
        // hash string go to the combining call.
        for (ADSCriteriaRow criteriaRow : adsCriteriaObj.getAdsCriteriaRowList()) {
            Criteria crit = DBCriteriaConstructor.getDBCriteria(criteriaRow, fieldRegistry);
            criteriaArray.add(crit);
        }
        return DBCriteriaConstructor.getDBCriteria(criteriaArray, adsCriteriaObj.getHashString());
    }

    @Override
    public String getCriteriaString(ADSCriteria adsCriteriaObj, JSONObject fieldRegistry) throws Exception {
        ArrayList<com.calvodex.ads.fw.criteriabuilder.modal.stringformat.Criteria> criteriaArray = new ArrayList<>();
        for (ADSCriteriaRow criteriaRow : adsCriteriaObj.getAdsCriteriaRowList()) {
            // The cast requires every row to be an ElegantCriteriaRow; any other ADSCriteriaRow
            // subtype throws ClassCastException here.
            com.calvodex.ads.fw.criteriabuilder.modal.stringformat.Criteria crit = StringConstructor.getCriteriaString((ElegantCriteriaRow) criteriaRow, fieldRegistry);
            criteriaArray.add(crit);
        }
        return StringConstructor.getCriteriaString(criteriaArray, adsCriteriaObj.getHashString());
    }

    @Override
    public JSONArray applyCriteria(ADSCriteria adsCriteriaObj, JSONArray objects, JSONObject fieldRegistry) throws Exception {
        // The matcher criteria is rebuilt from the rows on every call; nothing is cached between
        // calls.
        return applyCriteria(getJSONCriteria(adsCriteriaObj, fieldRegistry), objects);
    }

    @Override
    public Boolean applyCriteria(ADSCriteria adsCriteriaObj, JSONObject object, JSONObject fieldRegistry) throws Exception {
        return applyCriteria(getJSONCriteria(adsCriteriaObj, fieldRegistry), object);
    }


    @Override
    public com.calvodex.criteriamatcher.core.data.Criteria getJSONCriteria(ADSCriteria adsCriteriaObj, final JSONObject fieldRegistry) throws Exception {
        ArrayList<com.calvodex.criteriamatcher.core.data.Criteria> criteriaArray = new ArrayList<>();
        for (ADSCriteriaRow criteriaRow : adsCriteriaObj.getAdsCriteriaRowList()) {
            com.calvodex.criteriamatcher.core.data.Criteria crit = JSONCriteriaConstructor.getJsonCriteria(criteriaRow, fieldRegistry);
            criteriaArray.add(crit);
        }
        return JSONCriteriaConstructor.getJsonCriteria(criteriaArray, adsCriteriaObj.getHashString());
    }

    private Boolean applyCriteria(com.calvodex.criteriamatcher.core.data.Criteria criteria, JSONObject object) throws Exception {
        // A null criteria places no condition, so the object is accepted.
        if (criteria == null) return true;

        MethodBasedMatcher methodBasedMatcher = new MethodBasedMatcher(criteria);

        JSONData jsonData = new JSONData(object);
        return methodBasedMatcher.match(jsonData);
    }

    private JSONArray applyCriteria(com.calvodex.criteriamatcher.core.data.Criteria criteria, JSONArray objects) throws Exception {
        JSONArray filteredList = new JSONArray();
        // With no criteria, the caller's own array is returned rather than a copy, so later
        // changes to the result also show in the input. Otherwise a new array is built.
        if (criteria == null) return objects;
        // One matcher is built per call and reused for every element.
        MethodBasedMatcher methodBasedMatcher = new MethodBasedMatcher(criteria);

        // Matching objects keep their input order. For example, with three objects where only the
        // second fails, the result holds the first and the third. getJSONObject throws if an
        // element is not a JSON object, which aborts the whole call.
        for (int i = 0; i < objects.length(); i++) {
            JSONObject jsonObject = objects.getJSONObject(i);
            JSONData jsonData = new JSONData(jsonObject);
            if (methodBasedMatcher.match(jsonData)) {
                filteredList.put(jsonObject);
            }
        }
        return filteredList;
    }
}
