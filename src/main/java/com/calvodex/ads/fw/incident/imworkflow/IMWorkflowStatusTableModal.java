/*
 * Supplies the rows for the workflow execution status table. Each ADSIMExecution row is joined to
 * its ADSIMDataTemplate on TEMPLATE_ID and sorted on MODIFIED_TIME. getDefaultCriteria first
 * enforces authorisation, then optionally filters by requested execution ids, and limits non-admin
 * users to their own templates or default ones. customizeSearchResults then turns each row into
 * display form with a formatted time, a localised default template name and a normalised status
 * object.
 */
package com.calvodex.ads.fw.incident.imworkflow;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.time.FastDateFormat;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents the table model for managing and retrieving information about Incident Management (IM) workflow status.
 */
public class IMWorkflowStatusTableModal extends ClientTableDBModel {

    private static final Logger LOGGER = Logger.getLogger(IMWorkflowStatusTableModal.class.getName());

    /**
     * Retrieves the default select query for IM execution details along with associated data template details.
     *
     * @return SelectQuery object for retrieving IM execution details.
     */
    @Override
    public SelectQuery getDefaultSelectQuery() {
        // The same TEMPLATE_ID column is used on both sides of the join; the join type is passed
        // as the constant 2.
        String[] columnNames = new String[]{"TEMPLATE_ID"};
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMExecution"));
        query.addJoin(new Join("ADSIMExecution", "ADSIMDataTemplate", columnNames, columnNames, 2));
        return query;
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler clientTableDBRequestHandler) throws BaseStatusCode {
        // Sorts on ADSIMExecution.MODIFIED_TIME, passing false as the order flag.
        return new SortColumn(Column.getColumn("ADSIMExecution", "MODIFIED_TIME"), false);
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler clientTableDBRequestHandler) throws BaseStatusCode {
        Criteria criteria = null;
        try{
            // An unauthorised user gets status code 7426. Any other exception is also mapped to
            // 7426, while a BaseStatusCode is rethrown unchanged so that its own code is kept.
            Long userId = requestHandler.getUserID();
            if(!IMUtil.isAuthorised("", userId)){
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            JSONArray executionIdList = clientTableDBRequestHandler.getJSONArray("EXECUTION_ID_LIST");
            // An absent or empty EXECUTION_ID_LIST adds no id filter, so for an admin the criteria
            // stays null.
            if(executionIdList != null && executionIdList.length() > 0){
                criteria = new Criteria(Column.getColumn("ADSIMExecution","EXECUTION_ID"), JSONUtil.getObjectArray(executionIdList), QueryConstants.IN);
            }
            if(!UserHandler.isAdmin()){
                // A non-admin sees only rows whose template has CREATED_BY equal to the current
                // credential's user id, or has IS_DEFAULT true; this OR group is ANDed with any id
                // filter.
                Criteria crit = new Criteria(Column.getColumn("ADSIMDataTemplate","CREATED_BY"),AuthUtil.getUserCredential().getUserId(), QueryConstants.EQUAL);
                crit = crit.or(new Criteria(Column.getColumn("ADSIMDataTemplate","IS_DEFAULT"),true, QueryConstants.EQUAL));
                criteria = criteria == null ? crit : criteria.and(crit);
            }
        }
        catch(BaseStatusCode e){
            throw e;
        }
        catch(Exception e){
            LOGGER.log(Level.INFO, "Exception occurred in IMWorkflowStatusTableModal.getDefaultCriteria : ",e);
            throw BaseStatusCode.getBaseStatusCode(7426);
        }
        return criteria;
    }

    @Override
    protected Column getKeyBasedSearchConditionColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler clientTableDBRequestHandler) throws BaseStatusCode {
        // Key-based search is directed at the template's IS_DEFAULT column.
        return Column.getColumn("ADSIMDataTemplate", "IS_DEFAULT");
    }

    @Override
    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray jsonArray) throws BaseStatusCode {
        // Rows are rebuilt into a new array. On any exception, the error is logged and only the
        // rows finished so far are returned.
        JSONArray resultArr = new JSONArray();
        try{
            ADSResourceBundle rb = I18N.getInstance().getBundle(requestHandler.getRequest());
            for(int i = 0 ; i < jsonArray.length();i++){
                JSONObject resultObj= null;
                resultObj = jsonArray.getJSONObject(i);
                // The epoch-millisecond value is replaced under the same key by a string in the
                // request's date format and time zone.
                Long time = resultObj.getLong("ADSIMExecution_MODIFIED_TIME");
                FastDateFormat format = FastDateFormat.getInstance(requestHandler.getDateFormat(), requestHandler.getTimeZone());
                resultObj.put("ADSIMExecution_MODIFIED_TIME", format.format(time));
                boolean isDefault = resultObj.getBoolean("ADSIMDataTemplate_IS_DEFAULT");
                // For default templates, the stored name is used as a key in the request locale's
                // bundle and replaced by the localised text.
                if(isDefault){
                    resultObj.put("ADSIMDataTemplate_TEMPLATE_NAME", I18N.getInstance().getBundle(requestHandler.getLocale()).getString(resultObj.optString("ADSIMDataTemplate_TEMPLATE_NAME")));
                }
                // The status is normalised before use; for example, a stored 5 becomes 3. The
                // message and icon class are then looked up from the normalised value, so
                // IMUtil.execStatusVsIconClass is only ever queried with 1, 2 or 3.
                int status = resultObj.getInt("ADSIMExecution_STATUS");
                // Any status other than 1 or 2 is shown as 3
                status = (status == 1 || status == 2) ? status : 3;
                JSONObject statusJson = new JSONObject();
                statusJson.put("STATUS_VALUE", status);
                statusJson.put("STATUS_MESSAGE", IMUtil.getExecutionStatusMsg(status,rb));
                statusJson.put("STATUS_CLASS", IMUtil.execStatusVsIconClass.get(status));
                resultObj.put("ADSIMExecution_STATUS_MSG",statusJson);
                resultArr.put(resultObj);
            }
        }
        catch(Exception e){
            LOGGER.log(Level.INFO, "Exception occurred in IMWorkflowStatusTableModal.customizeSearchResults : ",e);
        }
        return resultArr;
    }
}
