/*
 * Produces a report of computers that are not members of chosen groups, built on MultiDCListener.
 * There are two entry points. start reads its inputs from an HTTP request and launches the inner
 * Action thread without waiting. executeTask, used for scheduled runs, builds per-group input maps
 * from a ReportFilterConfig, records a generation, runs Action and polls until it finishes. Action
 * walks each group input, each domain controller and each container, calling
 * ADHandler.getComputersNotInGroup and recording per-DC failures in errorList. The
 * getReportResultFilterCriteria overloads later turn selected input ids into INPUT_ID criteria on
 * the result table and merge any matching errorList messages into errorMessage.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComputersNotInGroupsListener extends MultiDCListener
{
    public Long getCategoryId()
    {
        Long categoryId = new Long(1040);
        return categoryId;
    }
        
    public ComputersNotInGroupsListener()
    {
        // Sets the management ids this listener reports under and clears multiDC; Action still
        // calls runMultiDCSync and waitForCompletionAndProcessMultiDCSync unconditionally.
        mgmtIds = new int[]{3020,3018,3016,3022};
        multiDC=false;
    }
    
    
    /**
     * Reports the message for the object count without filters, not a filtered count.
     */
    public String getCountDisplayMessage()
    {
        return noOfObjectsWithoutFilterMessage;
    }
    
    /**
     * Leaves the attribute list unchanged; start calls it, but the Action it launches receives
     * getAttributeList() rather than this list.
     */
    protected void checkAttributeList(ArrayList attributeList)
    {
        
    }
        
    /**
     * Empty five-argument form; Action calls the six-argument overload below, which also takes the
     * group DN.
     */
    protected void doAction(String domainName,Long loginId,String distinguishedName,ArrayList attributeList, NativeListener listener)
    throws Exception{
        
    }
    
    public void getDescription(Object[] args)
    {
        // Fills the inherited desc from the localized pattern; start and executeTask pass the
        // group name or names and the domain as args.
        desc = MessageFormat.format(rb.getString("admp.reports.grp_reports.users_not_in_group.text.computers_not_in_group_of"),args);
    }
    
    public boolean isResultViewOutputFilterAvailable()
    {
        return true;
    }
    
    public java.lang.String getOutputFilterLabelText()
    {
        return "admp.reports.group_report.text.showing_computer_of";
    }
    
    /**
     * Per-container worker called from Action.run: dn is the container searched and group is the
     * distinguished name of the group; results go to listener, which Action sets to this listener.
     */
    public void doAction(String domainName,Long loginId,String dn,String group, ArrayList attributeList, NativeListener listener)
    throws Exception{
        ADHandler.getComputersNotInGroup(domainName, loginId, dn, group,attributeList, listener);
    }
    
    public void updateUICount(Properties uiValues,String objectClass, String guid)
    {
        if(statusController != null) {
            statusController.updateStatus(uiValues,objectClass,guid);
        }
        // Counts every update, even when no statusController is set; Action.run resets
        // updatedCount to 0 near its end.
        ++updatedCount;
    }
    
    public void updateUI(Properties uiValues,String objectClass, String guid, String message)
    {
        if(statusController != null) {
            statusController.updateStatus(uiValues,objectClass,guid);
        }
        // Forwards the message to the single-argument updateUI after the status update.
        updateUI(message);
    }
    
    /**
     * Builds an INPUT_ID IN criterion from the filters in reqParams and ANDs it onto crit. Each
     * filter entry is a JSON object whose key is an input id; for example [{"12":"A"},{"15":"B"}]
     * yields IN ("12","15"). With no filters crit is returned unchanged, and on a JSON or other
     * failure the error is printed and crit is returned as it stands.
     */
    public Criteria getReportResultFilterCriteria(ReportReqParams reqParams,Criteria crit)
    {
        JSONArray rvcFiltersArray = reqParams.getRvcFilters();
        
        try
        {
            String tempTableName = resultTableName;
            // When the result table name is one that needs resolving, the table recorded for this
            // generationId is used instead; a null lookup falls back to resultTableName.
            if(ReportHandler.useTableName(resultTableName))
            {
                tempTableName = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
                if(tempTableName == null) {
                    tempTableName = resultTableName;
                }
            }
            
            String columnName = "INPUT_ID";
            
            
            if(rvcFiltersArray != null && rvcFiltersArray.length() >0)
            {
                String[] inputFiltervalues = new String[rvcFiltersArray.length()];
                
                for(int index = 0; index<rvcFiltersArray.length(); index++)
                    
                {
                    JSONObject rvcFilterObject	= (JSONObject)rvcFiltersArray.get(index);
                    
                    Iterator iterator  = rvcFilterObject.keys();
                    
                    while ( iterator.hasNext())
                    {
                        String inputId =  (String) iterator.next();
                        
                        // One slot per filter object: if an object has several keys, the last one
                        // iterated overwrites the earlier ones in that slot.
                        inputFiltervalues[index] =  inputId;
                        
                        
                        // Action stores errorList entries under the DC name, so an input id only
                        // pulls in a message when it equals such a key.
                        Hashtable errorValues = (Hashtable)errorList.get(inputId);
                        
                        if(errorValues != null)
                        {
                            if( errorMessage  == null)
                            {
                                errorMessage = (String)errorValues.get("ERROR_MESSAGE");
                            }
                            else
                            {
                                // Text already contained in errorMessage is skipped, so repeated
                                // filters do not duplicate it; the JSONObject overload below
                                // appends without this check.
                                if(!errorMessage.contains( (String)errorValues.get("ERROR_MESSAGE")))
                                errorMessage = errorMessage +  ","  +  (String)errorValues.get("ERROR_MESSAGE");
                            }
                            
                        }
                        
                        
                    }
                }
                
                // An existing crit is kept and extended with AND, so earlier conditions still
                // apply.
                if ( crit == null)
                crit = new Criteria(new Column(tempTableName, columnName),inputFiltervalues,QueryConstants.IN);
                else
                crit = crit.and(new Criteria(new Column(tempTableName, columnName),inputFiltervalues,QueryConstants.IN));
                
            }
            
        }
        catch (JSONException jsonEx)
        {
            jsonEx.printStackTrace();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        return crit;
        
    }
    
    /**
     * Filters on one inputId: if the form's inputObjects list contains it, or is empty, the
     * criterion is INPUT_ID = inputId; otherwise INPUT_ID = 0L is used. A null inputObjects fails
     * inside the try, so crit comes back unchanged.
     */
    public Criteria getReportResultFilterCriteria(HttpServletRequest request, DynaValidatorForm bean,Criteria crit, String inputId)
    {
        try
        {
            
            String columnName = "INPUT_ID";
            
            ArrayList inputObjects = (ArrayList)bean.get("inputObjects");
            if(inputObjects.contains(inputId) || inputObjects.size() == 0)
            {
                if (crit == null)
                {
                    crit = new Criteria(new Column(resultTableName, columnName),inputId,QueryConstants.EQUAL);
                }
                else
                {
                    crit = crit.and(new Criteria(new Column(resultTableName, columnName),inputId,QueryConstants.EQUAL));
                }
            }
            else
            {
                if (crit == null)
                {
                    crit = new Criteria(new Column(resultTableName, columnName),0L,QueryConstants.EQUAL);
                }
                else
                {
                    crit = crit.and(new Criteria(new Column(resultTableName, columnName),0L,QueryConstants.EQUAL));
                }
                
            }
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return crit;
        
    }
    
    public void executeTask(ArrayList containerList,Hashtable dnDomainNameMap, ReportFilterConfig reportFilterConfig)
    {
        this.executeTask(containerList,dnDomainNameMap,null,null,reportFilterConfig);
    }
    
    
    /**
     * Runs a scheduled report synchronously. It reads group inputs from reportFilterConfig,
     * creates a generation record, starts Action and blocks until Action finishes, then marks the
     * generation done. Any exception is printed and the method returns without that final update.
     */
    public void executeTask(ArrayList containerList,Hashtable dnDomainNameMap,Hashtable excludedOUList,Hashtable domainVsExcludeChildOU,ReportFilterConfig reportFilterConfig)
    {
        try
        {
            loginId = reportFilterConfig.getLoginId();
            // Reset before Action starts, because the wait loop below treats a true value as
            // completion.
            isCompleted =  false;
            String sidStr = "";
            String groupName = "";
            String groupNames = "";
            
            ArrayList inputList = new ArrayList();
            
            
            Long scheduleId = reportFilterConfig.getScheduleId();
            
            String inputTableName =  "ADSMReportObjectDNDetails";
            
            // Holds the ADSMReportObjectDNDetails rows for this report and schedule; each group's
            // INPUT_ID is later looked up in it by SID.
            DataObject dataObject  = ListenerUtil.getInputIdForSchedulerReportResult( reportId ,scheduleId, inputTableName);
            
            // Must come before the input loop, which stores this generationId in every input map.
            generationId = ReportHandler.addReportGenerationDetails(reportId, desc,loginId,reportFilterConfig.getGenerationType());
            
            // The domain comes from the first container, so containerList must be non-empty; this
            // one domain is used to resolve every group SID.
            domainName = (String)dnDomainNameMap.get(containerList.get(0));
            
            AdmpInput admpInput = null;
            ArrayList inputs = reportFilterConfig.getInputList();
            Iterator inputIter = inputs.iterator();
            while(inputIter.hasNext())
            {
                admpInput = (AdmpInput)inputIter.next();
                
                // Only multi-valued inputs are treated as groups; each supplies its SID_STRING and
                // NAME as FcOption labels, matched case-insensitively.
                if(admpInput.getIsMultiple())
                {
                    ArrayList trusteeList = admpInput.getMultipleInput();
                    Iterator iter = trusteeList.iterator();
                    
                    while(iter.hasNext())
                    {
                        FcOption option = (FcOption)iter.next();
                        // sidStr and groupName are not reset between inputs, so an input lacking
                        // one label keeps the previous input's value.
                        if(option.getLabel().equalsIgnoreCase("SID_STRING"))
                        {
                            sidStr = option.getValue();
                        }
                        else if(option.getLabel().equalsIgnoreCase("NAME"))
                        {
                            groupName = option.getValue();
                        }
                    }

                    // Resolves the group's DN from its SID in the chosen domain; Action passes
                    // this DN to doAction as the group.
                    String dn = UserHandler.getUserDN(domainName,sidStr,loginId);
                    
                    Hashtable<String,Object> inputValues = new Hashtable<String,Object>();
                    inputValues.put("INPUT_NAME",groupName);
                    inputValues.put("DISTINGUISHED_NAME",dn);
                    inputValues.put("REPORT_GENERATION_ID",generationId);
                    
                    // The scheduler DataObject must contain a row for this SID; its
                    // UNIQUE_VALUE_MAPPING becomes the INPUT_ID that tags results and drives the
                    // output filters.
                    Row row  = dataObject.getRow(inputTableName,new Criteria(Column.getColumn(inputTableName,"SID_STRING"),sidStr,QueryConstants.EQUAL));
                    inputValues.put("INPUT_ID",row.get("UNIQUE_VALUE_MAPPING"));
                    inputList.add(inputValues);
                    // Joins names with a comma and space for the description; groups A then B give
                    // "A, B".
                    if(!groupNames.equals(""))
                    groupNames = groupNames +", ";
                    groupNames = groupNames +groupName;
                    
                }
            }
            
            // With no domain found for the first container nothing runs, and the generation record
            // stays as created.
            if(domainName != null)
            {
                String schedulerDomains = getSchedulerDomains(containerList,dnDomainNameMap);
                //update report description based on the group name and domain name.
                desc = MessageFormat.format(rb.getString("admp.reports.grp_reports.users_not_in_group.text.computers_not_in_group_of"),new Object[]{groupNames,schedulerDomains});
                
                
                //Get the report input in map and pass it to the action thread
                Map<String,ArrayList> reportInputParams = new HashMap<String,ArrayList>();
                // Action reads the list under this same key; start uses the key too, taking the
                // list from the request.
                reportInputParams.put("trusteesList",inputList);
                
                Hashtable reportDomains = getReportDomains(loginId,containerList,dnDomainNameMap);
                
                // Runs the scheduler sync for the containers and returns the attribute list that
                // Action passes to each doAction call.
                ArrayList attrList = runSchedulerSync(reportFilterConfig,dnDomainNameMap,containerList);
                getReportDomains(loginId,containerList,dnDomainNameMap);
                
                //start the action thread and wait until it completes
                Action action = new Action(loginId,containerList,reportInputParams,attrList,this,dnDomainNameMap,reportDomains);
                action.start();
                // Polls every 200 ms; the loop ends when isCompleted is set, or when the Action
                // thread has ended without setting it.
                while(isCompleted == false && action.isAlive())
                {
                    try{Thread.sleep(200);}catch(Exception e){e.printStackTrace();}
                }
                // Marks the generation with status 1 and the rebuilt description once the wait
                // ends, whether isCompleted was set or the thread simply stopped.
                ReportHandler.updateReportGenerationDetails(generationId,1,desc,loginId);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        
    }
    
    /**
     * Worker thread that performs the directory queries off the caller's thread. Its loginId field
     * shadows the outer one, while run reads and writes outer state such as generationId,
     * errorList, dcName, dcIndex and domainName directly.
     */
    public class Action extends Thread
    {
        private ArrayList containerList = null;
        private Map inputParams = null;
        private ArrayList attributeList = null;
        private NativeListener listener = null;
        private Hashtable dnDomainNameMap = null;
        private Long loginId = null;
        private Hashtable reportDomains = null;
        
        public Action(Long loginId,ArrayList containerList,Map inputParams,ArrayList attributeList, NativeListener li,Hashtable map,Hashtable reportDomains)
        {
            this.loginId = loginId;
            this.containerList = containerList;
            this.inputParams = inputParams;
            this.attributeList = attributeList;
            this.listener = li;
            this.dnDomainNameMap = map;
            this.reportDomains = reportDomains;
            super.setName("ComputersNotInGroupsActionThread");
        }
        
        /**
         * Registers for queue and result updates, syncs the DCs, then for each input tries the DCs
         * in order and queries every container. It ends with
         * waitForCompletionAndProcessMultiDCSync and completedAction, which let the waiting caller
         * finish.
         */
        public void run()
        {
            String dn = "";
            
            guidList = new ArrayList();
            Hashtable tableProps = getQueueProps();
            ArrayList multiDCAttributes = getMultiDCAttributes();
            
            ArrayList objectIds = getObjIdList();
            queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds,getTableColumns());
            resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
            ArrayList inputsList = (ArrayList)inputParams.get("trusteesList");
            Hashtable inputValues = null;
            ArrayList list = new ArrayList();
            
            Hashtable domainprops = new Hashtable();
            ArrayList dclist = new ArrayList();
            // With no report domains domainName is cleared; otherwise the loop below leaves it set
            // to the last domain visited.
            if ( reportDomains.isEmpty() )
            {
                domainName = null;
            }
            // Collects every domain's containers into list for runMultiDCSync. dclist ends as the
            // DC list of the last domain visited, and that is the list the query loop walks.
            Enumeration e = reportDomains.keys();
            while (e.hasMoreElements())
            {
                domainName = (String) e.nextElement();
                ReportDomain reportDomain = (ReportDomain) reportDomains.get(domainName);
                ArrayList containerList = reportDomain.getContainerList();
                list.addAll(containerList);
                dclist = reportDomain.getDCList();
                domainprops.put(domainName, dclist);
            }
            Integer status  = null;
            runMultiDCSync(multiDCAttributes,list,dnDomainNameMap,objectIds,reportDomains);
            boolean error = true;
            String errStr = "";
            for(int i=0;i<inputsList.size();i++)
            {
                inputValues = (Hashtable)inputsList.get(i);
                // Visits the DCs in order. Only a DC whose status entry is 0 is queried, and
                // dcName and dcIndex are set for the status and error calls that follow.
                for(int j=0;j<dclist.size();j++)
                {
                    errStr = MessageFormat.format(AbstractListener.rb.getString("admp.reports.comp_reports.inactive_computers.errstr"),new Object[]{domainName});
                    Hashtable hash = (Hashtable)dclist.get(j);
                    status = (Integer)hash.get("status");
                    dcName = (String)hash.get("dcName");
                    dcIndex = j;
                    if(status == 0)
                    {
                        error = true;
                        // Queries every container of this Action through the current DC; error
                        // becomes false as soon as one container succeeds.
                        for(int k=0;k<containerList.size();k++)
                        {
                            try
                            {
                                dn = (String)containerList.get(k);
                                domainName = (String)dnDomainNameMap.get(dn);
                                setDomainName(domainName);
                                // Tags queue entries and result rows with this input's INPUT_ID so
                                // the output filters can tell the groups apart.
                                tableProps.put("inputId",(Long)inputValues.get("INPUT_ID"));
                                addlResultIps.put("INPUT_ID",(Long)inputValues.get("INPUT_ID"));
                                // Registration has to happen before doAction so that its results
                                // are queued under this generation.
                                queue.registerForUpdation(baseTableName,generationId,tableProps);
                                doAction(domainName, loginId,dn,(String)inputValues.get("DISTINGUISHED_NAME"),attributeList,listener);
                                error = false;
                                updateCompletionStatus();
                                updateQueue();
                            }
                            catch(LocalizedException e1)
                            {
                                // LocalizedException is caught first so its message is localized
                                // with rb. The failure is stored in errorList under the DC name
                                // and shown against that DC, and errorMessage keeps only the
                                // latest message.
                                e1.printStackTrace();
                                errorMessage = e1.getMessage(rb);
                                errStr = AbstractListener.rb.getString("client.reports.InactiveComputersListener.error_while_getting_the_reports_from_the_domain")+" " + domainName+". "+e1.getMessage(rb);
                                Hashtable errors = new Hashtable();
                                errors.put("INPUT_NAME",dcName);
                                errors.put("ERROR_MESSAGE",errStr);
                                errorList.put(dcName,errors);
                                updateErrorStatus(errors);
                                updateMultiDCStatus(domainName,dcName,"icn-dc-error",null);
                            }
                            catch(Exception e1)
                            {
                                // Same handling as above for any other exception, using its plain
                                // message.
                                e1.printStackTrace();
                                errorMessage = e1.getMessage();
                                errStr = AbstractListener.rb.getString("client.reports.InactiveComputersListener.error_while_getting_the_reports_from_the_domain")+" " + domainName+". "+e1.getMessage();
                                Hashtable errors = new Hashtable();
                                errors.put("INPUT_NAME",dcName);
                                errors.put("ERROR_MESSAGE",errStr);
                                errorList.put(dcName,errors);
                                updateErrorStatus(errors);
                                updateMultiDCStatus(domainName,dcName,"icn-dc-error",null);
                            }
                        }
                        // Stops trying further DCs for this input after any success, or after a
                        // failure whose text lacks the 8007203a code; only that code moves on to
                        // the next DC. For example, if DC1 fails with that code in its message and
                        // DC2 succeeds, the loop breaks after DC2.
                        if( !error || ( error && !errStr.contains("8007203a") ) )
                        break;
                    }
                }
            }
            // Counters are cleared before the final multi-DC processing and completion call.
            updatedCount = 0;
            totalCount = 0;
            waitForCompletionAndProcessMultiDCSync();
            completedAction();
        }
        
        
    }
    
    /**
     * Looks up a group's name and DN by GUID and domain in ADSMGroupGeneralDetails. It returns
     * empty Properties when no row matches or the lookup fails, so callers must handle missing
     * keys.
     */
    public static Properties getGroupProp(String guid,String domainName)
    {
        Properties prop = new Properties();
        try
        {
            String tableName = "ADSMGroupGeneralDetails";
            Criteria crit = new Criteria(Column.getColumn(tableName,"OBJECT_GUID"),guid,QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"),domainName,QueryConstants.EQUAL));
            DataObject obj = CommonUtil.getPersistence().get(tableName,crit);
            if(!obj.isEmpty())
            {
                Row r = obj.getFirstRow(tableName);
                prop.put("GROUP_NAME",(String)r.get("GROUP_NAME"));
                prop.put("DISTINGUISHED_NAME",(String)r.get("DISTINGUISHED_NAME"));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return prop;
    }
    
    
    /**
     * Turns the selected objects under params[key], a map of id to display name, into input maps
     * for the report. Each gets its DN from GroupHandler in the selectedDomain, is saved through
     * ListenerUtil.fillValues with the current generationId, and the list is put on the request
     * under key. On any error the attribute is not set.
     */
    public void fillInputDetails(String inputTable,JSONObject params,String key,HttpServletRequest request)
    {
        try
        {
            Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
            String domain = params.getString("selectedDomain");
            JSONObject selectedObjects = params.getJSONObject(key);
            ArrayList valuesList = new ArrayList();
            for(Iterator<String> idIter = selectedObjects.keys();idIter.hasNext();)
            {
                String id = idIter.next();
                String inputName = selectedObjects.getString(id);
                Hashtable<String,Object> inputValues = new Hashtable<String,Object>();
                inputValues.put("INPUT_NAME",inputName);
                inputValues.put("INPUT_OBJECT_ID",id);
                inputValues.put("DISTINGUISHED_NAME",GroupHandler.getDN(id,domain));
                inputValues.put("REPORT_GENERATION_ID",generationId);
                ListenerUtil.fillValues(inputTable,reportId,inputValues,generationId);
                valuesList.add(inputValues);
            }
            request.setAttribute(key,valuesList);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Returns rvcFilter.trusteeList from the request JSON, or an empty array when either key is
     * missing.
     */
    public JSONArray getRvcFiltersArray(JSONObject reqParams)
    {
        JSONArray rvcFiltersArray = new JSONArray();
        
        try
        {
            JSONObject trusteeList = reqParams.getJSONObject("rvcFilter");
            
            rvcFiltersArray =  trusteeList.getJSONArray("trusteeList");
        }
        catch (JSONException jsonEx)
        {
            jsonEx.printStackTrace();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        
        return rvcFiltersArray;
        
    }
    
    
    /**
     * Same INPUT_ID IN filtering as the ReportReqParams overload, but reads the filters from
     * reqParams.rvcFilter.trusteeList; a missing key throws JSONException and leaves crit
     * unchanged. Unlike that overload, every matching error message is appended even if it is
     * already present.
     */
    public Criteria getReportResultFilterCriteria(Criteria crit,JSONObject reqParams,ArrayList tableNames)
    {
        try
        {
            // Unlike the ReportReqParams version, this one overwrites resultTableName itself; a
            // null lookup keeps the current table.
            resultTableName = getFilterTableName();
            
            JSONObject trusteeList = reqParams.getJSONObject("rvcFilter");
            
            JSONArray rvcFiltersArray =  trusteeList.getJSONArray("trusteeList");
            
            
            String columnName = "INPUT_ID";
            
            if(rvcFiltersArray != null && rvcFiltersArray.length() >0)
            {
                String[] inputFiltervalues = new String[rvcFiltersArray.length()];
                
                for(int index = 0; index<rvcFiltersArray.length(); index++)
                    
                {
                    JSONObject rvcFilterObject	= (JSONObject)rvcFiltersArray.get(index);
                    
                    Iterator iterator  = rvcFilterObject.keys();
                    
                    while ( iterator.hasNext())
                    {
                        String inputId =  (String) iterator.next();
                        
                        inputFiltervalues[index] =  inputId;
                        
                        Hashtable errorValues = (Hashtable)errorList.get(inputId);
                        if(errorValues != null)
                        {
                            if( errorMessage  == null)
                            {
                                errorMessage = (String)errorValues.get("ERROR_MESSAGE");
                            }
                            else
                            errorMessage = errorMessage +  ","  +  (String)errorValues.get("ERROR_MESSAGE");
                        }
                    }
                }
                
                if(crit == null)
                crit = new Criteria(Column.getColumn(resultTableName, columnName),inputFiltervalues,QueryConstants.IN);
                else
                crit = crit.and(new Criteria(Column.getColumn(resultTableName, columnName),inputFiltervalues,QueryConstants.IN));
                
                
            }
        }
        catch (JSONException jsonEx)
        {
            jsonEx.printStackTrace();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        return crit;
        
    }
    
    /**
     * Interactive entry point. It reads the container details and trusteesList set on the request
     * earlier, prepares statusController for the report domains, and starts Action without
     * waiting, so progress is reported only through the status controller. If the containerDetails
     * attribute is missing, the failure is printed and nothing starts.
     */
    public void start(ArrayList attributeList,HttpServletRequest request,HttpServletResponse response)
    {
        try
        {
            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            checkAttributeList(attributeList);
            JSONObject params = new JSONObject(request.getParameter("params"));
            
            Map inputParams = new HashMap<String,ArrayList>();
            inputParams.put("trusteesList",request.getAttribute("trusteesList"));
            HashMap containerDetails = (HashMap)request.getAttribute("containerDetails");
            Hashtable excludeContainerHash = (Hashtable)containerDetails.get("excludeContainerHash");
            Hashtable dnDomainNameMap = (Hashtable)containerDetails.get("dnDomainNameMap");
            ArrayList containerList = (ArrayList)containerDetails.get("containerList");
            ArrayList domains = (ArrayList)containerDetails.get("domains");
            Hashtable reportDomains =  getReportDomains(loginId,containerList,dnDomainNameMap);
            // statusController must be initialized with the domains before Action starts sending
            // updates through updateUI and updateUICount.
            statusController.init(reportDomains);
            statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_DETAILS_FROM_DCS.getValue());
            // The description uses the gnameStr parameter and only the first selected domain.
            String groupName = params.getString("gnameStr");
            String domainName = (String)domains.get(0);
            getDescription(new Object[]{groupName,domainName});
            Action action = new Action(loginId,containerList,inputParams,getAttributeList(),this,dnDomainNameMap,reportDomains);
            action.start();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /* To get the output filter criteria, i.e. the criteria on the selected input id */
    public Criteria getOutputfilterCriteria(Long inputId,ReportReqParams reqParams,Criteria crit)
    {
        // Adds INPUT_ID = inputId on resultTableName, combined with AND when crit already holds
        // conditions.
        try
        {
            String columnName = "INPUT_ID";
            if(crit == null)
            crit = new Criteria(Column.getColumn(resultTableName,columnName),inputId,QueryConstants.EQUAL);
            else
            crit = crit.and(new Criteria(Column.getColumn(resultTableName,columnName),inputId,QueryConstants.EQUAL));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return crit;
    }
    
    
    
    
}
