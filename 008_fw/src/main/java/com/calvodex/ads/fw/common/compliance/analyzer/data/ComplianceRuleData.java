/*
 * Holds one compliance rule read from a rule row: its ids, criteria name, display fields,
 * parameters and an analyzer instance created by reflection from the row's class name. After
 * construction, callers fill the parameters from a DataObject or a list and choose the sources to
 * analyze from a ComplianceData. The analyzer's output can then be stored through setResultParams.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer.AbstractComplianceRuleAnalyzer;
import com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer.ComplianceRuleAnalyzerInterface;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceRuleData
{
    Long ruleId;
    Long productId;
    ArrayList<ComplianceRuleParamData> paramsList;
    AbstractComplianceRuleAnalyzer analyzer;
    JSONArray selectedSource;
    String criteria;
    JSONObject resultParams;
    String ruleName;
    String responseType;

    /**
     * Takes the class name from RULE_ANALYZER_CLASS and resolves it through
     * WhitelistedReflectionHandler together with the abstract analyzer and analyzer interface
     * names; any reflection failure leaves the constructor by one of the declared exceptions.
     */
    public ComplianceRuleData(Row adscompliancerulesRow) throws ClassNotFoundException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException
    {
        ruleId = (Long) adscompliancerulesRow.get("RULE_ID");
        productId = (Long) adscompliancerulesRow.get("PRODUCT_ID");
        criteria = (String) adscompliancerulesRow.get("CRITERIA_NAME");
        String analyzerClassName = (String) adscompliancerulesRow.get("RULE_ANALYZER_CLASS");
		WhitelistedReflectionHandler ruleAnalyzerClassHandler=new WhitelistedReflectionHandler();
		ruleAnalyzerClassHandler.forName(analyzerClassName,AbstractComplianceRuleAnalyzer.class.getName(),ComplianceRuleAnalyzerInterface.class.getName());
        analyzer = (AbstractComplianceRuleAnalyzer)ruleAnalyzerClassHandler.newInstance();
        paramsList = new ArrayList<>();
        ruleName= (String) adscompliancerulesRow.get("RULE_NAME");
        // A missing RESPONSE_TYPE becomes an empty string, so getResponseType does not return null
        // for rows read here.
        responseType = adscompliancerulesRow.get("RESPONSE_TYPE") !=null ? (String) adscompliancerulesRow.get("RESPONSE_TYPE") : "";
    }

    /**
     * Replaces the list reference rather than copying; later addRuleParam calls add to the
     * caller's list.
     */
    public void setRuleParams(ArrayList paramsList)
    {
        this.paramsList = paramsList;
    }

    public void addRuleParam(String paramName, String paramValue, int comparator)
    {
        paramsList.add(new ComplianceRuleParamData(paramName, paramValue,comparator));
    }

    public void setExecutor(AbstractComplianceRuleAnalyzer analyzer)
    {
        this.analyzer = analyzer;
    }

    public AbstractComplianceRuleAnalyzer getAnalyzer()
    {
        return analyzer;
    }

    public JSONArray getSelectedSource()
    {
        return selectedSource;
    }

    public void setSelectedSourceData(JSONArray selectedSource)
    {
        this.selectedSource = selectedSource;
    }

    /**
     * An explicit non-empty filter on the ComplianceData wins and is shared as-is; otherwise the
     * source comes from the map entry for this rule's criteria name.
     */
    public void setSelectedSourceData(ComplianceData complianceData)
    {
        if( complianceData.getSelectedSourceFilter() != null && complianceData.getSelectedSourceFilter().length() != 0 )
        {
            selectedSource = complianceData.getSelectedSourceFilter();
        }
        else
        {
            JSONObject sourceData = complianceData.getSelectedSourceData(criteria);

            // With a source filter available, only the first selected element is kept:
            // SELECTED_ELEMENTS ["a","b"] gives ["a"], and no entry for this criteria gives an
            // empty array.
            if(complianceData.isSourceFilterAvailable())
            {
                JSONArray sourceArray = new JSONArray();
                if(sourceData != null)
                {
                    sourceArray.put(sourceData.getJSONArray("SELECTED_ELEMENTS").get(0));
                }
                selectedSource = sourceArray;
            }
            else
            {
                // Without a source filter, the whole SELECTED_ELEMENTS array of this criteria's
                // entry is used.
                selectedSource = sourceData.getJSONArray("SELECTED_ELEMENTS");
            }
        }
    }

    /**
     * Appends to the current list, so calling it twice adds every parameter twice.
     */
    public void setRuleParams(DataObject dataObject) throws DataAccessException
    {
        //Get the params from the params mapping table and add to the list
        Criteria criteria = new Criteria(Column.getColumn("FwComplianceRuleParamMapping", "RULE_ID"), ruleId, 0);
        // Picks the mapping rows whose RULE_ID is compared against this rule's id.
        Iterator<Row> iterator = dataObject.getRows("FwComplianceRuleParamMapping", criteria);

        while (iterator.hasNext())
        {
            Row row = iterator.next();

            // The parameter name comes from the FwComplianceRuleParams row that the DataObject
            // returns for this mapping row, while value and comparator come from the mapping row
            // itself.
            Row paramRow = dataObject.getRow("FwComplianceRuleParams", row);
            String paramName = (String) paramRow.get("PARAM_NAME");

            Row paramValueRow = dataObject.getRow("FwComplianceRuleParamMapping", row);
            String paramValue = (String) paramValueRow.get("PARAM_VALUE");

            // COMPARATOR is unboxed from an Integer column value into an int.
            int comparator = (Integer) paramValueRow.get("COMPARATOR");

            addRuleParam(paramName, paramValue, comparator);
        }
    }

    public ArrayList<ComplianceRuleParamData> getRuleParams()
    {
        return paramsList;
    }

    public void setResultParams(JSONObject jsonObject)
    {
        resultParams = jsonObject;
    }

    public JSONObject getResultParams()
    {
        return resultParams;
    }

    public Long getProductId() {
		return productId;
	}
    public Long getRuleId() {
		return ruleId;
	}

    public String getRuleName() {
		return ruleName;
	}

    public String getResponseType() {
	    return responseType;
    }
}
