/*
 * Contract used by APFActionParserBean: one init method receives the bean, then doParse runs.
 */
package com.calvodex.wsmfw.apf.acf.core.parser;

import org.json.JSONObject;

public interface APFActionParserInterface {

	public void initWithDbData(APFActionParserBean parserBean) throws Exception;

	public void initWithJSONData(APFActionParserBean parserBean, JSONObject parserValues);

	public void doParse() throws Exception;

}
