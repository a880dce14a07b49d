/*
 * Prepares the next page request after an executor has received a next token, by editing the URL
 * and API builder beans held by the executor bean's builder in place. The request structure string
 * comes from the executor bean or, if the bean has none yet, from the APFAPIValues row for the
 * action's URL id. The string is split on ";;", and its first segment selects how the change is
 * made: append the token to the base URL, use it as the whole URL, rewrite or set query
 * parameters, put it in a JSON body, or transform the current URL. The REST executor calls this
 * before it builds the final URL, so the changes apply to the request sent next.
 */
package com.calvodex.wsmfw.apf.acf.core.executor;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderBean;
import com.calvodex.wsmfw.apf.acf.util.JSONTransformerUtil;
import com.calvodex.wsmfw.apf.common.iamapps.server.util.JSONMergeUtil;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Helper util to process action executor specific classes
 *
 */
public class APFActionExecutorHandler {

	private static final Logger LOGGER = Logger.getLogger(APFActionExecutorHandler.class.getName());
	
	/**
	 * To set next token (updating query params with nextToken)
	 * 
	 * @param executorBean
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static void setNextToken(APFActionExecutorBean executorBean) throws Exception {
		
	    // The builder bean owns the URL builder, API builder and action input that every case
	    // below reads or changes.
	    APFActionBuilderBean actionBuilderBean = executorBean.getActionBuilderBean();
	    
	    // The DB lookup runs only while the bean has no structure; once stored on the bean it is
	    // reused for every later page.
	    if(executorBean.getNextTokenRequestStructure() == null) {
            Row urlValuesRow = (Row) DBUtil.getRowFromTable("APFAPIValues", "URL_ID", actionBuilderBean.getActionInput().getURLId());
            if(urlValuesRow != null) {
                executorBean.setNextTokenStructure((String) urlValuesRow.get("NEXT_TOKEN_REQUEST_STRUCTURE"));
            } else {
                // With no row the structure stays null and nothing else supplies it here.
                LOGGER.log(Level.INFO, "No request structure is found in DB or through input data");
            }
        }
		
		String nextTokenStructure = executorBean.getNextTokenRequestStructure();
        // The token is URL-decoded first, so a token such as "page%3D2" is used as "page=2".
        String nextToken = URLDecoder.decode(executorBean.getNextToken());
        
        // The structure has the form "selector;;argument;;...", so "1001;;<RemoveQueryParams>"
        // gives the selector "1001" and the argument "<RemoveQueryParams>"; cases that read
        // dataValue[1] or dataValue[2] need those segments to be present.
        String[] dataValue = nextTokenStructure.split(";;");
        LOGGER.log(Level.FINER,"Going to construct next token value for :: {0}",nextTokenStructure);
        switch(dataValue[0]) {
            // The token is appended to the base URL, so a base of "/items" and a token of
            // "?page=2" give "/items?page=2"; the base URL is then processed again with the
            // credential's URL keys.
            case "1000":
                APFAPIURLBean urlBuilder = actionBuilderBean.getURLBuilder();
                urlBuilder.setAbsoluteURL(urlBuilder.getBaseURL()+nextToken);
                urlBuilder.processBaseURL(APFCredentialUtil.getURLKeys(actionBuilderBean.getActionInput().getCredentialId(),actionBuilderBean.getActionInput().getAppConfigId()));
                break;
            // The token becomes the entire URL; with the marker, the query parameters are emptied
            // so the old ones are not added to that URL again.
            case "1001":
                APFAPIURLBean urlBuilder1 = actionBuilderBean.getURLBuilder();
                urlBuilder1.setAbsoluteURL(nextToken);
                if(dataValue[1].contains("<RemoveQueryParams>")) {
                    actionBuilderBean.getApiBuilder().setQueryParams(new String[] {});
                }
                break;
            // The argument is parsed into an attribute model with a name and a path, and query
            // parameters are a flat array of name and value pairs. Only the first pair whose name
            // matches (ignoring case) is changed: its JSON value has the value at the path
            // extracted and merged back in. This case does not read the token.
            case "1002":
                HashMap<String,String> attributeModel = JSONTransformerUtil.getAttributeModel(dataValue[1]);
                String attributeName =   attributeModel.get("ATTRIBUTE_NAME");
                APFAPIBean apiBuilder = actionBuilderBean.getApiBuilder();
                String[] queryParams =  apiBuilder.getQueryParams();
                for(int itr=0;itr<queryParams.length;itr+=2) {
                    if(attributeName.equalsIgnoreCase(queryParams[itr])) {
                        JSONObject valueJSON = new JSONObject(queryParams[itr+1]);
                        Object attributeValue = JSONTransformerUtil.transform(attributeModel.get("ATTRIBUTE_PATH"),valueJSON);
                        JSONObject queryParamsJSON = new JSONObject(JSONMergeUtil.merge(valueJSON.toString(), attributeValue.toString()));
                        queryParams[itr+1] = queryParamsJSON.toString();
                        apiBuilder.setQueryParams(queryParams);
                        break;
                    }
                }
                break;
            // The argument may be "name<ToBeRemoved>other", which also removes the parameter
            // "other" and its value; the value is removed before the name so the index found first
            // still points at it.
            case "1003": {
                APFAPIBean apiBuilder1 = actionBuilderBean.getApiBuilder();
                String[] queryParams1 = apiBuilder1.getQueryParams();
                ArrayList<String> wordList = new ArrayList<>(Arrays.asList(queryParams1));
                String[] paramArray = dataValue[1].split("<ToBeRemoved>");
                if(paramArray.length > 1) {
                    int paramIndex1 = wordList.indexOf(paramArray[1]);
                    if(paramIndex1 >= 0) {
                        wordList.remove(paramIndex1+1);
                        wordList.remove(paramArray[1]);
                    }
                }
                boolean isNewVariable = false;
                boolean sort = false;
                
                // The marker must follow the name, since "cursor<SortAlphabetically>" splits to
                // "cursor", while a leading marker would leave an empty name.
                if(paramArray[0].contains("<SortAlphabetically>")) {
                    paramArray = paramArray[0].split("<SortAlphabetically>");
                    sort = true;
                }
                
                // An existing parameter gets the token as its value; a missing one is appended,
                // e.g. ["limit","50"] with name "cursor" and token "abc" becomes
                // ["limit","50","cursor","abc"].
                int paramIndex2 = wordList.indexOf(paramArray[0]);
                if(paramIndex2 < 0) {
                    isNewVariable = true;
                    wordList.add(paramArray[0]);
                    wordList.add(nextToken);
                }
                else {
                    wordList.set(paramIndex2+1, nextToken);
                }
                
                // Pairs are reordered by name only when the parameter was newly added, so the
                // example becomes ["cursor","abc","limit","50"].
                if(sort && isNewVariable) {
                      TreeMap<String, String> sortedMap = new TreeMap<>();
                      for(int i=0; i<wordList.size(); i+=2) {
                          sortedMap.put(wordList.get(i), wordList.get(i+1));
                      }
                      int index=0;
                      for(Map.Entry<String,String> entry : sortedMap.entrySet())  {
                          wordList.set(index, entry.getKey());
                          wordList.set(index+1, entry.getValue());
                          index+=2;
                      }
                }
                apiBuilder1.setQueryParams(wordList.toArray(new String[0]));
                break;
            }
            // Every segment after the selector is an attribute model, and every pair whose name
            // matches it (ignoring case) has its value replaced by the transformed string. The
            // token is not used.
            case "1004":
                APFAPIBean apiBuilder1 = actionBuilderBean.getApiBuilder();
                String[] queryParams1 = apiBuilder1.getQueryParams();
                for(int i=1;i<dataValue.length;i++) {
                    HashMap<String, String> attributeModel1 = JSONTransformerUtil.getAttributeModel(dataValue[i]);
                    String attributeName1 = attributeModel1.get("ATTRIBUTE_NAME");
                    for(int itr=0;itr<queryParams1.length;itr+=2) {
                        if(attributeName1.equalsIgnoreCase(queryParams1[itr])) {
                            queryParams1[itr+1] = String.valueOf(JSONTransformerUtil.transform(attributeModel1.get("ATTRIBUTE_PATH"),queryParams1[itr+1]));
                        }
                    }
                }
                apiBuilder1.setQueryParams(queryParams1);
                break;
            // The URL is replaced by the second segment and any earlier body is replaced by a
            // single key from the third segment, e.g. {"cursor":"abc"}.
            case "1005":
                APFAPIURLBean urlBuilder2 = actionBuilderBean.getURLBuilder();
                APFAPIBean apiBuilder2 = actionBuilderBean.getApiBuilder();
                urlBuilder2.setAbsoluteURL(dataValue[1]);
                JSONObject bodyContent = new JSONObject();
                bodyContent.put(dataValue[2], nextToken);
                apiBuilder2.setBodyContent(bodyContent);
                break;
            // The whole unsplit structure string is the transform applied to the current URL, and
            // its result must be a String.
            case "1006":
            	APFAPIURLBean urlBuilder3 = actionBuilderBean.getURLBuilder();
            	String absoluteUrl = urlBuilder3.getAbsoluteURL();
            	urlBuilder3.setAbsoluteURL((String) JSONTransformerUtil.transform(nextTokenStructure, absoluteUrl));
                break;
            // For an unknown selector the request is left unchanged and only a log line is
            // written.
            default:
                LOGGER.log(Level.INFO,"Logic is not found to construct next token value for {0}" ,nextTokenStructure);
        }
	}

}
