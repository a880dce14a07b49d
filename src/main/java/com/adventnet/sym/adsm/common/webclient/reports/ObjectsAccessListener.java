/*
 * Builds the objects-access report: it records the selected trustees as report inputs, runs a
 * background thread that processes each trustee, and turns user selections into INPUT_ID criteria
 * on the result table. fillInputDetails puts the trustee rows on the request, and start hands them
 * to an Action thread. The thread records failures in the shared errorList and errorMessage. The
 * filter-criteria methods later read those fields, so any error recorded for a selected input is
 * added to errorMessage when results are filtered.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Listener for the objects access report.
 */

public class ObjectsAccessListener extends AbstractSecurityReportsListener {

    @Override
    public Long getCategoryId() {
        // A fixed -1 is returned rather than a real category id.
        Long categoryId = new Long(-1);
        return categoryId;
    }

    @Override
    public boolean isResultViewOutputFilterAvailable() {
        return true;
    }

    @Override
    public String getOutputFilterLabelText() {
        // The value is a resource key, not display text.
        return "admp.reports.object_report.text.showing_object_of";
    }

    /*
     * Specifies whether Permissions column is included in the result view.
     */
    @Override
    public boolean isPermissionColumnIncluded() {
        return true;
    }

    /*
     * Adds the 'userAccountControl' attribute if it is missing.
     */
    @Override
    protected void checkAttributeList(ArrayList attributeList) {
        // This runs from start before the thread is created, so the attribute list handed to
        // Action always contains userAccountControl.
        if (!attributeList.contains("userAccountControl")) {
            attributeList.add("userAccountControl");
        }
    }

    /*
     * Performs no operation.
     */
    @Override
    public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList,
            NativeListener listener) throws Exception {
    }

    /*
     * Performs no operation for the given trustee.
     */
    public void doAction(String domainName, Long loginId, String distinguishedName, String trustee, ArrayList attributeList,
            NativeListener listener) throws Exception {
    }

    /*
     * Returns criteria restricting the results to the selected input ids,
     * taken from the request or, if absent, from the form's input objects.
     */
    public Criteria getReportResultFilterCriteria(HttpServletRequest request, DynaValidatorForm bean, Criteria crit) {
        // Any failure, including a missing inputObjects form value, is printed and the criteria
        // built so far are returned.
        try {
            String columnName = "INPUT_ID";
            ArrayList inputObjects = (ArrayList) bean.get("inputObjects");
            String inputFiltervalues[] = request.getParameterValues("inputs");

            // Request values take precedence. When present, they also replace the form's
            // inputObjects, so later calls without the parameter reuse this selection.
            if (inputFiltervalues != null) {
                inputObjects = new ArrayList();
                if (crit == null) {
                    // The new restriction is ANDed onto any caller criteria, never replacing them.
                    crit = new Criteria(new Column(resultTableName, columnName), inputFiltervalues, 8);
                }
                else {
                    crit = crit
                            .and(new Criteria(new Column(resultTableName, columnName), inputFiltervalues, 8));
                }

                for (int i = 0; i < inputFiltervalues.length; i++) {
                    inputObjects.add(inputFiltervalues[i]);
                    // errorList is keyed by the INPUT_ID string written in Action.run, so each
                    // selected id picks up its own failure message.
                    Hashtable errorValues = (Hashtable) errorList.get(inputFiltervalues[i]);
                    if (errorValues != null) {
                        if (errorMessage == null) {
                            errorMessage = (String) errorValues.get("ERROR_MESSAGE");
                        }
                        else {
                            // Messages already contained in errorMessage are skipped. For example,
                            // "A" then "B" then "A" gives "A,B".
                            if (!errorMessage.contains(((String) errorValues.get("ERROR_MESSAGE")))) {
                                errorMessage = errorMessage + "," + (String) errorValues.get("ERROR_MESSAGE");
                            }
                        }
                    }
                }
                bean.set("inputObjects", inputObjects);
            }
            else {
                // With neither request values nor stored inputs, crit is returned unchanged.
                if (!inputObjects.isEmpty()) {
                    String inputValues[] = new String[inputObjects.size()];
                    for (int i = 0; i < inputObjects.size(); i++) {
                        inputValues[i] = (String) inputObjects.get(i);
                    }
                    if (crit == null) {
                        crit = new Criteria(new Column(resultTableName, columnName), inputValues, 8);
                    }
                    else {
                        crit = crit.and(new Criteria(new Column(resultTableName, columnName), inputValues, 8));
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return crit;
    }

    /*
     * Returns criteria restricting the results to the given inputId.
     */
    @Override
    public Criteria getReportResultFilterCriteria(HttpServletRequest request, DynaValidatorForm bean, Criteria crit,
            String inputId) {
        try {
            String columnName = "INPUT_ID";
            ArrayList inputObjects = (ArrayList) bean.get("inputObjects");
            String inputFiltervalues[] = request.getParameterValues("inputs");
            // The given inputId is used only if it is in the selection or the selection is empty.
            // Otherwise the criterion compares INPUT_ID with 0L instead. For example, with
            // selection ["5"] and inputId "7", 0L is used.
            if (!inputObjects.contains(inputId)
                    && inputObjects.size() != 0) {// the input is not among the selected objects
                if (crit == null) {
                    crit = new Criteria(new Column(resultTableName, columnName), 0L, 0);
                }
                else {
                    crit = crit.and(new Criteria(new Column(resultTableName, columnName), 0L, 0));
                }
            }
            else {
                if (crit == null) {
                    crit = new Criteria(new Column(resultTableName, columnName), inputId, 0);
                }
                else {
                    crit = crit.and(new Criteria(new Column(resultTableName, columnName), inputId, 0));
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return crit;
    }

    /*
     * Thread that calls doAction of this listener for each input object in
     * inputParams.
     */

    public class Action extends Thread {
        /**
         * Holds the trusteesList placed there by start; run reads it as a list of Hashtables.
         */
        private Map inputParams = null;

        private String domainName = null;

        private ArrayList attributeList = null;

        private NativeListener listener = null;

        private Long loginId = null;

        private String distinguishedName = null;

        public Action(Long loginId, String domainName, Map inputParams, ArrayList attributeList, NativeListener li,
                String distinguishedName) {
            this.domainName = domainName;
            this.loginId = loginId;
            this.attributeList = attributeList;
            this.listener = li;
            this.inputParams = inputParams;
            this.distinguishedName = distinguishedName;
            // The fixed name makes these threads identifiable; each start call creates a new one.
            super.setName("ObjectsAccessActionThread");
        }

        @Override
        public void run() {
            // Errors from an earlier run are cleared before processing, so the filter methods only
            // report failures from this run.
            errorMessage = null;

            if (!errorList.isEmpty()) {
                errorList = new Hashtable();
            }

            Hashtable tableProps = getQueueProps();

            ArrayList inputsList = (ArrayList) inputParams.get("trusteesList");

            // continueAction is checked before each trustee, so clearing it stops the loop between
            // trustees but not during one.
            for (int i = 0; i < inputsList.size() && continueAction; i++) {
                Hashtable inputValues = (Hashtable) inputsList.get(i);
                try {
                    setDomainName(domainName);
                    // The same tableProps table is reused for every trustee, and inputId is
                    // overwritten each time before registering with the queue. Registration must
                    // precede doAction and updateQueue for each trustee.
                    tableProps.put("inputId", (Long) inputValues.get("INPUT_ID"));
                    addlResultIps.put("INPUT_ID", (Long) inputValues.get("INPUT_ID"));
                    queue.registerForUpdation(baseTableName, generationId, tableProps);
                    // The trustee passed is the bare object id that fillInputDetails leaves in
                    // INPUT_OBJECT_ID. The six-argument doAction in this class does nothing, so
                    // only the queue registration and update take effect here.
                    doAction(domainName, loginId, distinguishedName, (String) inputValues.get("INPUT_OBJECT_ID"), attributeList,
                            listener);

                    updateQueue();
                }
                catch (LocalizedException e) {
                    e.printStackTrace();
                    // LocalizedException messages are resolved through rb; other exceptions use
                    // their plain message.
                    errorMessage = e.getMessage(rb);
                    Hashtable errors = new Hashtable();
                    errors.put("INPUT_NAME", (String) inputValues.get("INPUT_NAME"));
                    errors.put("ERROR_MESSAGE", errorMessage);

                    // The failure is keyed by the INPUT_ID string, matching the lookups in the
                    // criteria methods. Processing then continues with the next trustee.
                    errorList.put(inputValues.get("INPUT_ID").toString(), errors);
                    updateErrorStatus(errors);
                }

                catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                    Hashtable errors = new Hashtable();
                    errors.put("INPUT_NAME", (String) inputValues.get("INPUT_NAME"));
                    errors.put("ERROR_MESSAGE", errorMessage);
                    errorList.put(inputValues.get("INPUT_ID").toString(), errors);

                    updateErrorStatus(errors);
                }

            }
            // Counters are reset and completedAction is called after the loop, whether it finished
            // or was stopped.
            updatedCount = 0;
            totalCount = 0;
            completedAction();
        }
    }

    /*
     * Runs doAction of this listener in a separate Thread. The inputs selected
     * by the user are put in the inputParams.
     */
    @Override
    public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response) {
        try {
            HttpSession session = request.getSession();
            // The login id comes from the session attribute set at login and is passed on to
            // report details and the thread.
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            checkAttributeList(attributeList);
            JSONObject reqParams = new JSONObject(request.getParameter("params"));
            Map reportInputParams = new HashMap();
            reportInputParams.put("trusteesList", request.getAttribute("trusteesList"));
            HashMap containerDetails = (HashMap) request.getAttribute("containerDetails");
            // excludeContainerHash and dnDomainNameMap are read but not passed on. Only domains
            // and the first entry of containerList feed the thread.
            Hashtable excludeContainerHash = (Hashtable) containerDetails.get("excludeContainerHash");
            Hashtable dnDomainNameMap = (Hashtable) containerDetails.get("dnDomainNameMap");
            ArrayList containerList = (ArrayList) containerDetails.get("containerList");
            ArrayList domains = (ArrayList) containerDetails.get("domains");

            // The domains are combined into one report domain, which is used for the description,
            // the sync and the thread.
            String reportDomain = getReportDomains(domains);

            getDescription(new Object[] { reportDomain });
            statusController.setProgressTask(StatusUpdater.TASKCODE.FETCTING_MANAGER_USERS.getValue());
            // The generation details are recorded with progress 0 before the sync and the thread
            // start.
            ReportHandler.updateReportGenerationDetails(generationId, 0, desc, loginId, indexPattern);

            triggerSync(reportDomain);

            Action action = new Action(loginId, reportDomain, reportInputParams, attributeList, this,
                    (String) containerList.get(0));
            action.start();

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void fillInputDetails(String inputTable, JSONObject params, String key, HttpServletRequest request) {
        // Errors are printed and the request attribute is left unset.
        try {
            Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
            String domain = params.getString("selectedDomain");
            ArrayList valuesList = new ArrayList();
            // params[key] maps each object type to an object of id-to-name pairs, giving one input
            // row per id.
            JSONObject selectedTypes = params.getJSONObject(key);
            for (Iterator<String> typeIter = selectedTypes.keys() ; typeIter.hasNext() ;) {
                String type = typeIter.next();
                JSONObject selectedObjects = selectedTypes.getJSONObject(type);
                for (Iterator<String> idIter = selectedObjects.keys() ; idIter.hasNext() ;) {
                    String id = idIter.next();
                    String inputName = selectedObjects.getString(id);
                    Hashtable inputs = new Hashtable();
                    inputs.put("INPUT_NAME", inputName);
                    // The type is prefixed only for the fillValues call. For example, type "user"
                    // and id "42" give "user:42" there, while the row kept on the request ends up
                    // with "42".
                    inputs.put("INPUT_OBJECT_ID", type+":"+id);
                    // The distinguished name is looked up per id in the selected domain, using the
                    // caller's login id.
                    inputs.put("DISTINGUISHED_NAME", UserHandler.getUserDN(domain, id, loginId));
                    inputs.put("REPORT_GENERATION_ID", generationId);
                    ListenerUtil.fillValues(inputTable, reportId, inputs, generationId);
                    inputs.put("INPUT_OBJECT_ID", id);
                    valuesList.add(inputs);
                }
            }
            // The rows are stored under the same key they came from, so later code reads them from
            // the request by that key.
            request.setAttribute(key, valuesList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    @Override
    public JSONArray getRvcFiltersArray(JSONObject reqParams){
        // If rvcFilter or trusteeList is missing, this empty array is returned instead.
        JSONArray rvcFiltersArray = new JSONArray();
        try {
            JSONObject trusteeList = reqParams.getJSONObject("rvcFilter");
            rvcFiltersArray=trusteeList.getJSONArray("trusteeList");
        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rvcFiltersArray;
    }
    
    @Override
    public Criteria getReportResultFilterCriteria(Criteria crit, JSONObject reqParams,ArrayList tableNames) {
        try {
            JSONObject trusteeList = reqParams.getJSONObject("rvcFilter");
            JSONArray rvcFiltersArray = trusteeList.getJSONArray("trusteeList");           
            String columnName = "INPUT_ID";

            // When the trustee list is empty, crit is returned unchanged.
            if (rvcFiltersArray != null && rvcFiltersArray.length() > 0) {
                String[] inputFiltervalues = new String[rvcFiltersArray.length()];
                for (int index = 0; index < rvcFiltersArray.length(); index++) {
                    JSONObject rvcFilterObject = (JSONObject) rvcFiltersArray.get(index);
                    Iterator iterator = rvcFilterObject.keys();
                    while (iterator.hasNext()) {
                        // Each filter object fills one slot, keyed by its index. If an object has
                        // several keys, the last key iterated stays in the slot.
                        String inputId = (String) iterator.next();
                        inputFiltervalues[index] = inputId;
                        Hashtable errorValues = (Hashtable) errorList.get(inputId);
                        if (errorValues != null) {
                            if (errorMessage == null) {
                                errorMessage = (String) errorValues.get("ERROR_MESSAGE");
                            } else {
                                // Unlike the request-based variant, messages are appended without
                                // checking for duplicates.
                                errorMessage = errorMessage + "," + (String) errorValues.get("ERROR_MESSAGE");
                            }
                        }
                    }

                }
                if (crit == null) {
                    crit = new Criteria(Column.getColumn(resultTableName, columnName), inputFiltervalues, 8);
                } else {
                    crit = crit.and(new Criteria(Column.getColumn(resultTableName, columnName), inputFiltervalues, 8));
                }
            }  
        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return crit;
    }

    @Override
    public Criteria getOutputfilterCriteria(Long inputId, ReportReqParams reqParams, Criteria crit) {
        try {
            String columnName = "INPUT_ID";
            if (crit == null) {
                // This is a single-id criterion, ANDed onto any existing criteria, used to limit
                // output to one input.
                crit = new Criteria(Column.getColumn(resultTableName, columnName), inputId, 0);
            }
            else {
                crit = crit.and(new Criteria(Column.getColumn(resultTableName, columnName), inputId, 0));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return crit;
    }
}
