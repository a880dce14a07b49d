/*
 * Holds the executor bean and action result for one parse step and loads the parser class named in
 * the APFActionParsers table. A build method must run before parse. It looks up the row by the
 * parser id from the builder's action input, creates PARSER_CLASS reflectively and hands this bean
 * to the parser, alone or with JSON values. Parsers can then read the beans and set a delta token
 * through the accessors.
 */
package com.calvodex.wsmfw.apf.acf.core.parser;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorBean;

import java.io.Serializable;

import org.json.JSONObject;

public class APFActionParserBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private APFActionExecutorBean actionExecutorBean = null;

	private APFActionResult actionResult = null;

	private APFActionParserInterface parserClass = null;

	private String deltaToken = null;

	public APFActionParserBean() {

	}

	/**
	 * Either this constructor or setActionExecutorBean must supply the executor bean before build,
	 * since build dereferences it.
	 */
	public APFActionParserBean(APFActionExecutorBean actionExecutorBean, APFActionResult actionResult) {
		this.actionExecutorBean = actionExecutorBean;
		this.actionResult = actionResult;
	}

	public APFActionParserBean build() throws Exception {
		Row parserRow = (Row) DBUtil.getRowFromTable("APFActionParsers", "PARSER_ID",
				this.actionExecutorBean.getActionBuilderBean().getActionInput().getParserId());
		// newInstance needs an accessible no-argument constructor, and the cast fails if the class
		// does not implement APFActionParserInterface.
		this.parserClass = (APFActionParserInterface) Class.forName((String) parserRow.get("PARSER_CLASS"))
				.newInstance();
		this.parserClass.initWithDbData(this);

		return this;
	}

	public APFActionParserBean build(JSONObject parserValues) throws Exception {
		Row parserRow = (Row) DBUtil.getRowFromTable("APFActionParsers", "PARSER_ID",
				this.actionExecutorBean.getActionBuilderBean().getActionInput().getParserId());
		this.parserClass = (APFActionParserInterface) Class.forName((String) parserRow.get("PARSER_CLASS"))
				.newInstance();
		this.parserClass.initWithJSONData(this, parserValues);

		return this;
	}

	/**
	 * Throws a NullPointerException if neither build method has run, because parserClass starts as
	 * null.
	 */
	public void parse() throws Exception {
		this.parserClass.doParse();
	}

	public void setActionExecutorBean(APFActionExecutorBean actionExecutorBean) {
		this.actionExecutorBean = actionExecutorBean;
	}

	public void setActionResult(APFActionResult actionResult) {
		this.actionResult = actionResult;
	}

	public void setDeltaToken(String deltaToken) {
		this.deltaToken = deltaToken;
	}

	public APFActionExecutorBean getActionExecutorBean() {
		return actionExecutorBean;
	}

	public APFActionResult getActionResult() {
		return actionResult;
	}

	public String getDeltaToken() {
		return deltaToken;
	}

}
