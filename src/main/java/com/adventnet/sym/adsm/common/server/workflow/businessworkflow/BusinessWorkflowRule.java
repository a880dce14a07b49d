/*
 * Loads the ordered element list of one business workflow rule and answers questions about moving
 * through it: which element comes next or before, which elements lie behind a point, and how many
 * processings remain. The constructor reads the rule's WFRuleOrderDetails rows once into three
 * tables, and every later call reads only those tables. Elements whose count is 0 are skipped by
 * the next and previous lookups. An element with a higher count is returned again until that many
 * processings are done, and a next lookup returns 0 when no element follows.
 */
package com.adventnet.sym.adsm.common.server.workflow.businessworkflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

public class BusinessWorkflowRule {
    private Long businessRuleID;
    /**
     * Element ID to its PROCESS_ORDER; orderHash holds the reverse mapping, so both are filled
     * together for each row.
     */
    private Hashtable<Integer,Integer> elementHash = new Hashtable<>();
    private Hashtable<Integer,Integer> orderHash = new Hashtable<>();
    /**
     * Element ID to the number of times it must be processed; a count of 0 marks an element that
     * the lookups skip.
     */
    private Hashtable<Integer, Long> countHash = new Hashtable<>();

    public BusinessWorkflowRule(Long businessRuleID){
        this.businessRuleID = businessRuleID;
        // Loading happens only here, so later changes to the rule's rows are not seen by this
        // instance.
        this.fillWorkflowOrderDetails(businessRuleID);

    }

    /**
     * Resolves the business rule behind an assigning rule and reloads its rows on every call.
     */
    public static BusinessWorkflowRule getBusinessWorkflowRule(Long assigningRuleId) {
        return new BusinessWorkflowRule(WFRuleHandler.getBusinessRuleId(assigningRuleId));
    }

    public Long getWFElementCount(Integer elementId){
        return countHash.get(elementId);
    }

    /**
     * Walks orders downward to 1, skipping elements with count 0 but keeping elements missing from
     * countHash. With 1:A, 2:B (count 0), 3:C, 4:D: for C with its count reached, the next element
     * is D, the walk starts at 3 and returns [C, A]. With C's count not reached, the next element
     * is C itself, the walk starts at 2 and returns [A].
     */
    public ArrayList<Integer> getPreviousWFProcess(Integer currentWFId,Long wFCount){
        ArrayList<Integer>previousWFStatusIds=new ArrayList<>();
        Integer nextWorkflow = getNextElement(currentWFId,wFCount);
        // When the next element is 0 or has no order, the walk starts from the current element's
        // order, so the current element is included.
        Integer nextOrder = elementHash.get(nextWorkflow);
        int order = nextOrder != null ? nextOrder - 1 : elementHash.get(currentWFId);
        for(int i=order;i>0;i--){
            Integer prevElementId = orderHash.get(i);
            if(prevElementId != null && !Long.valueOf(0L).equals(countHash.get(prevElementId))) {
                previousWFStatusIds.add(prevElementId);
            }
        }
        return  previousWFStatusIds;
    }

    /**
     * Steps one order lower and recurses past count-0 elements; returns null for an unknown
     * element or when nothing lies before it.
     */
    public Integer getPrevWFElementId(Integer currentWFId){
        Integer prevWFId = null;
        Integer processOrder = elementHash.get(currentWFId);
        if(processOrder!=null){
            processOrder=processOrder-1;
            prevWFId=orderHash.get(processOrder);
        }
        if(prevWFId != null && countHash.get(prevWFId)!=null && countHash.get(prevWFId).equals(0L)){
            return getPrevWFElementId(prevWFId);
        }
        return prevWFId;
    }

    /**
     * A count of 0 is handed to the one-argument form, which always moves past the current
     * element. Otherwise the element repeats while the count is below its required count: with a
     * required count of 2, a count of 1 returns the same element and 2 returns the next one.
     */
    public Integer getNextElement(Integer currentWFId,Long currentWFCount){
        if(currentWFCount.compareTo(0L)==0){
            return getNextElement(currentWFId);
        }
        Integer nextWFElementId = 0;
        Long actualProcessCount = countHash.get(currentWFId);
        if(currentWFCount<actualProcessCount){
            nextWFElementId = currentWFId;
        }else if(currentWFCount>=actualProcessCount || actualProcessCount.equals(0L)){
            nextWFElementId = getNextElement(currentWFId);
        }
        return nextWFElementId;
    }

    /**
     * Returns the element at order plus one, recursing past count-0 elements, or 0 for an unknown
     * or last element. With 1:A, 2:B (count 0), 3:C: from A, B is skipped and C is returned; from
     * C the result is 0.
     */
    public Integer getNextElement(Integer currentWFId){
        Integer currentWFProcessOrder = elementHash.get(currentWFId);
        if(currentWFProcessOrder==null){
            return 0;
        }
        Integer nextWFElementId = orderHash.get(currentWFProcessOrder+1);
        if(nextWFElementId==null){
            nextWFElementId = 0;
        }else{
            if(countHash.get(nextWFElementId)!=null && countHash.get(nextWFElementId).equals(0L)){
                return getNextElement(nextWFElementId);
            }
        }
        return nextWFElementId;
    }

    /**
     * Clamped at zero: required 3 and processed 1 gives 2, while processed 5 gives 0.
     */
    public Long getRemainingPrcessCount(Integer currentWFId,Long processedCount){
        Long actualCount = getWFElementCount(currentWFId);
        Long remainingCount = 0L;
        if(actualCount>processedCount){
            remainingCount = actualCount-processedCount;
        }
        return remainingCount;
    }

    private void fillWorkflowOrderDetails(Long businessRuleId){
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("WFRuleOrderDetails"));
            query.addSortColumn(new SortColumn(Column.getColumn("WFRuleOrderDetails", "PROCESS_ORDER"), true));
            Criteria crit = new Criteria(Column.getColumn("WFRuleOrderDetails", "BUSINESS_RULE_ID"), businessRuleId, 0);
            query.setCriteria(crit);
            DataObject dataObject = CommonUtil.getCachedPersistence().get("WFRuleOrderDetails", crit);
            Iterator it = dataObject.getRows("WFRuleOrderDetails");
            // Row order does not matter here, because each row is stored under its own
            // PROCESS_ORDER.
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Integer elementId = (Integer) row.get("WF_ELEMENT_ID");
                Long processCount = (Long) row.get("PROCESS_COUNT");
                Integer processOrder = (Integer) row.get("PROCESS_ORDER");
                // Hashtable rejects null keys and values, so a row with a null column throws here;
                // the exception is printed and the rows already read stay loaded.
                countHash.put(elementId,processCount);
                elementHash.put(elementId,processOrder);
                orderHash.put(processOrder,elementId);

            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public String toString(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("businessRuleID",this.businessRuleID);
            jsonObject.put("getCountHash",this.countHash);
            jsonObject.put("getElementHash",this.elementHash);
            jsonObject.put("getOrderHash",this.orderHash);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return jsonObject.toString();
    }
}
