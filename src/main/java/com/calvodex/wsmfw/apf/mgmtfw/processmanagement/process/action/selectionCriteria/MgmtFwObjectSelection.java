/*
 * Builds a select query that picks objects of one type for an action, using settings read from an
 * XML selection element. The constructor stores an optional STATUS value. Only when the element
 * has a SelectionCriteria attribute does it also read SelectionCriteria elements into column
 * conditions. buildSelectQuery selects the object identifier column from the type's table and
 * joins toward MgmtFwActionExecution by one of two join paths, chosen by whether conditions exist.
 * It then ANDs a status match and a match on the previous action execution id.
 * getSelectionCriteria folds the stored conditions into one Criteria, which can start from a
 * Criteria the caller gives.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.selectionCriteria;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.wsmfw.apf.mgmtfw.utils.MgmtFwUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MgmtFwObjectSelection implements Serializable{
	
	private static final long serialVersionUID = -5853478337601310107L;
	
	private String status;
	private String objectType;
	private List<MgmtFwSelectionCriteria> selectionCriteriaList;	
	
	public MgmtFwObjectSelection(String objectType, Element objectSelection) {
		this.objectType= objectType;
		// A missing STATUS leaves null, which later switches the status match to condition code 1.
		this.status= objectSelection.hasAttribute("STATUS")?objectSelection.getAttribute("STATUS"):null;		
		
		// The list is filled only when this attribute is present; otherwise it is left empty.
		if(objectSelection.hasAttribute("SelectionCriteria")) {
			List<MgmtFwSelectionCriteria> criteriaList=new ArrayList<>();				
			// getElementsByTagName finds nested matches at any depth in document order, not only
			// direct children.
			NodeList criteriaNodes = objectSelection.getElementsByTagName("SelectionCriteria");
			for (int i = 0; i < criteriaNodes.getLength(); i++) {
	            Element criteriaElement = (Element) criteriaNodes.item(i);
				MgmtFwSelectionCriteria criteria= new MgmtFwSelectionCriteria(criteriaElement);
				criteriaList.add(criteria);
				}
			this.selectionCriteriaList= criteriaList;
		}else {
			this.selectionCriteriaList= new ArrayList<>();
		}
	}
	
	public SelectQuery buildSelectQuery(Long prevActionExecId) {
		return buildSelectQuery(prevActionExecId, Optional.empty());
	}
	
	public SelectQuery buildSelectQuery(Long prevActionExecId, Optional<Criteria> optionalCriteria) {
		String objectTableName = MgmtFwUtil.getTableNameByObjectType(objectType);
		// Only the first table name in the array that MgmtFwUtil returns is used as the
		// action-object map table.
		String actionObjectMap = MgmtFwUtil.getTableNameByObjectType(objectType, true)[0];
		String objectId=MgmtFwUtil.getObjectTypeIdentifier(objectType);
		
		SelectQuery subQuery= new SelectQueryImpl(Table.getTable(objectTableName));
		subQuery.addSelectColumn(new Column(objectTableName, objectId));
		Optional<Criteria> criteriaOptional= Optional.empty();
		
		// With stored conditions, the objects reach the action execution through their task,
		// process execution and sub-process execution. Without them, the map table is joined
		// straight to the object table and the execution table, and only the caller's optional
		// Criteria is kept.
		if(!selectionCriteriaList.isEmpty()) {
			subQuery= addJoinClausesForSelectionCriteria(subQuery, objectTableName, actionObjectMap);
			criteriaOptional= Optional.ofNullable(getSelectionCriteria(optionalCriteria));
		}else {
			criteriaOptional= optionalCriteria;
			subQuery.addJoin(new Join(actionObjectMap, objectTableName, new String[] { objectId }, new String[] { objectId }, 2));		
			subQuery.addJoin(new Join(actionObjectMap, "MgmtFwActionExecution", new String[] { "ACTION_EXEC_ID" }, new String[] { "ACTION_EXEC_ID" }, 2));
		}
		
		// 1 matches a missing status, 0 matches the given status
		int condition= Objects.isNull(status)?1:0;
		
		if(criteriaOptional.isPresent()) {
			// The status match is ANDed after the selection conditions, so it narrows whatever
			// they matched.
			criteriaOptional= Optional.ofNullable(criteriaOptional.get().and(new Criteria(Column.getColumn(actionObjectMap, "STATUS"), status, condition)));
		}else {
			criteriaOptional= Optional.ofNullable(new Criteria(Column.getColumn(actionObjectMap, "STATUS"), status, condition));
		}
		// Adds the previous execution id with condition code 0, the code getQueryConstant gives
		// EQUAL. This keeps only objects mapped to that one execution.
		Criteria criteria=criteriaOptional.get().and((new Criteria(Column.getColumn("MgmtFwActionExecution", "ACTION_EXEC_ID"), prevActionExecId, 0)));
		subQuery.setCriteria(criteria);
		return subQuery;		
	}
	
	/**
	 * Join chain: object table to MgmtFwTask on TASK_ID, then to MgmtFwProcessExecution,
	 * MgmtFwSubProcessExecution and MgmtFwActionExecution. The map table is then joined on both
	 * the object identifier and ACTION_EXEC_ID. The same query object is changed and returned.
	 */
	private SelectQuery addJoinClausesForSelectionCriteria(SelectQuery subQuery, String objectTableName, String actionObjectMap) {
		subQuery.addJoin(new Join(objectTableName, "MgmtFwTask", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, 2));
		subQuery.addJoin(new Join("MgmtFwTask", "MgmtFwProcessExecution", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, 2));
		subQuery.addJoin(new Join("MgmtFwProcessExecution", "MgmtFwSubProcessExecution", new String[]{"EXEC_ID"}, new String[]{"EXEC_ID"}, 2));
		subQuery.addJoin(new Join("MgmtFwSubProcessExecution", "MgmtFwActionExecution", new String[]{"ACTION_EXEC_ID"}, new String[]{"ACTION_EXEC_ID"}, 2));
		subQuery.addJoin(new Join("MgmtFwActionExecution", actionObjectMap, new String[]{MgmtFwUtil.getObjectTypeIdentifier(objectType)}, new String[]{MgmtFwUtil.getObjectTypeIdentifier(objectType)}, 2));
		subQuery.addJoin(new Join("MgmtFwActionExecution", actionObjectMap, new String[]{"ACTION_EXEC_ID"}, new String[]{"ACTION_EXEC_ID"}, 2));
		return subQuery;
	}
	
	public Criteria getSelectionCriteria(){
		return getSelectionCriteria(Optional.empty());
	}

	/**
	 * A null argument is treated like no starting Criteria.
	 */
	public Criteria getSelectionCriteria(Criteria criteria){
		return getSelectionCriteria(Optional.ofNullable(criteria));
	}
	
	public Criteria getSelectionCriteria(Optional<Criteria> criteriaOptional) {
		// With no starting Criteria, a new empty Criteria is the seed of the fold.
		Criteria criteria = criteriaOptional.orElseGet(Criteria::new);

		// Each stored condition becomes a Criteria on its own table and column with its value and
		// condition code. The results are folded left onto the seed, so a seed s with conditions A
		// then B yields s combined with A, then with B.
		Criteria finalCriteria = selectionCriteriaList.stream().map(criteriaObject-> {
			Column column = Column.getColumn(criteriaObject.getTableName(), criteriaObject.getColumnName());
			return new Criteria(column, criteriaObject.getValue(), criteriaObject.getCondition());
		}).reduce(criteria, (c, crit) -> {
			if (criteria.getOperator() == " OR ") {
				return c.or(crit);
			}
			return c.and(crit);
		});

		return finalCriteria;
	}
}
