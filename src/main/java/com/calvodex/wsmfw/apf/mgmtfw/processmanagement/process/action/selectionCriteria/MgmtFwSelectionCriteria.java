/*
 * Holds one column condition read from a SelectionCriteria XML element: table, column, value, a
 * numeric condition code and an AND or OR joining word. It can turn these into a query Criteria.
 * getQueryConstant is the only place that turns condition names into the integer codes the query
 * library takes.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.selectionCriteria;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

import java.io.Serializable;

import org.w3c.dom.Element;

public class MgmtFwSelectionCriteria implements Serializable{
	
	private static final long serialVersionUID = -8058797312717172226L;

	private String tableName;
	private String columnName;
	private int condition;
	private String value;
	private String criteria;
	
	public MgmtFwSelectionCriteria(Element element) {
		// TABLE_NAME, COLUMN_NAME and VALUE are read without any check that they exist.
		this.tableName=element.getAttribute("TABLE_NAME");
		this.columnName=element.getAttribute("COLUMN_NAME");
		// A missing CONDITION defaults to code 0, the EQUAL code. The name must match exactly in
		// case, and an unknown name throws IllegalArgumentException from getQueryConstant.
		this.condition=element.hasAttribute("CONDITION")?getQueryConstant(element.getAttribute("CONDITION")):0;
		this.value=element.getAttribute("VALUE");
		// CRITERIA is matched ignoring case and defaults to AND. A value other than AND or OR
		// makes fromString return null, and the name() call then throws NullPointerException.
		this.criteria=element.hasAttribute("CRITERIA")?CriteriaEnum.fromString(element.getAttribute("CRITERIA")).name():CriteriaEnum.AND.name();
	}
	
	/**
	 * Builds the same Criteria that MgmtFwObjectSelection builds inline from the getters.
	 */
	public Criteria getSelectionCriteria() {
		Criteria selectionCriteria= new Criteria(Column.getColumn(tableName, columnName), value, condition);
		return selectionCriteria;
	}
	
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public String getColumnName() {
		return columnName;
	}
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	public int getCondition() {
		return condition;
	}
	public void setCondition(int condition) {
		this.condition = condition;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getCriteria() {
		return criteria;
	}
	public void setCriteria(String criteria) {
		this.criteria = criteria;
	}
	
	/**
	 * Maps the sixteen names to codes 0 to 15 in the listed order; for example "LIKE" gives 2 and
	 * "IN" gives 8. The match is case-sensitive, and a null name throws NullPointerException from
	 * the string switch.
	 */
	public static int getQueryConstant(String constant) {
        switch (constant) {
            case "EQUAL":
                return 0;
            case "NOT_EQUAL":
                return 1;
            case "LIKE":
                return 2;
            case "NOT_LIKE":
                return 3;
            case "GREATER_EQUAL":
                return 4;
            case "GREATER_THAN":
                return 5;
            case "LESS_EQUAL":
                return 6;
            case "LESS_THAN":
                return 7;
            case "IN":
                return 8;
            case "NOT_IN":
                return 9;
            case "STARTS_WITH":
                return 10;
            case "ENDS_WITH":
                return 11;
            case "CONTAINS":
                return 12;
            case "NOT_CONTAINS":
                return 13;
            case "BETWEEN":
                return 14;
            case "NOT_BETWEEN":
                return 15;
            default:
                throw new IllegalArgumentException("Invalid query constant: " + constant);
        }
    }
	
}
