/*
 * Holds a search query for one or more data repositories and turns it into a Lucene-syntax string
 * with Elasticsearch _index and _type filters. build validates the input, stores the trimmed query
 * and resolves the repositories from either a comma-separated name string or a ready list. An
 * optional secondary clause is scanned with regexes for keyword(arguments) directives such as
 * SELECT, GROUP, MIN or DAY_SERIES. Those directives fill the column fields and combine bits into
 * the query type. getParsedElasticQueryStr then passes the query through DE.drGeneralQueryParser()
 * and appends the index and type filters, counting indices in a counter it recreates on each call.
 */
package com.calvodex.dataengine.controller.datarepository;

import com.calvodex.adap.dataengine.commons.datarepository.DRQueryType;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.view.DEParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.queryparser.classic.QueryParser;
import org.json.JSONObject;

public class DRQuery {

	/**
	 * Set to 0 by build and changed only through setQueryId.
	 */
	private long queryId;
	private String queryStr;
	private DRQueryType queryType;
	/**
	 * The two lists are kept in step, since each repository-list setter also rebuilds the name
	 * list. getParsedElasticQueryStr reads this list when present and falls back to the names only
	 * when it is null.
	 */
	private ArrayList<CtlrDataRepository> refDataRepositoryList = null;
	private ArrayList<String> refDataRepositoryNameList = null;
	/**
	 * Stored and returned as given; nothing in this class reads it.
	 */
	private JSONObject queryParams;
	
	// Parsed metatdata
	private String secondarySearchClause = null;
	/**
	 * Filled from GROUP_PRIME(...); when GROUP(...) is also present it becomes the first entry of
	 * groupByColList.
	 */
	private String primGroupCol = null;
	private ArrayList<String> groupByColList;
	private ArrayList<String> selectColList;
	/**
	 * Each alias maps to its parsed {column=value} clauses in order, and a '*' body maps the alias
	 * to an empty list.
	 */
	private HashMap<String, ArrayList<HashMap<String, String>>> colCaseMap = null; //Column to Case-response
	private HashMap<String, String> colRefCaseMap = null; //Column to Column-reference
	
	private String minCol = null;
	private String maxCol = null;
	private String sumCol = null;
	private String timeCol = null;
	private String statsCol = null;
	/**
	 * Alias defaults, kept unless the matching *_COL_ALIAS(...) directive replaces them.
	 */
	private String countColAlias = "COUNT";
	private String minColAlias = "MIN";
	private String maxColAlias = "MAX";
	private String sumColAlias = "SUM";
	/**
	 * One of HOUR, DAY, MONTH or YEAR, always set together with timeCol.
	 */
	private String timeInterval = null;
	
	// Execution Metatdata
	private AtomicInteger totalIndices = new AtomicInteger (0);
	
	// Pattern Objects
	private static final Pattern SELECT_PATTERN = Pattern.compile("SELECT[\\s]*\\(([^\\(]*)\\)");
	/**
	 * Each directive pattern captures the text from the keyword's '(' to the last ')' before the
	 * next '(', so an argument cannot hold '('. For 'MIN(a) MAX(b)' the MIN group is 'a'. The
	 * keyword must be followed only by whitespace and '(', so GROUP does not match inside
	 * GROUP_PRIME, nor MIN inside MIN_COL_ALIAS.
	 */
	private static final Pattern GROUP_PRIME_COL_PATTERN = Pattern.compile("GROUP_PRIME[\\s]*\\(([^\\(]*)\\)");
	private static final Pattern GROUP_PATTERN = Pattern.compile("GROUP[\\s]*\\(([^\\(]*)\\)");
	private static final Pattern MIN_COL_PATTERN = Pattern.compile("MIN[\\s]*\\(([^\\(]*)\\)");
	private static final Pattern MAX_COL_PATTERN = Pattern.compile("MAX[\\s]*\\(([^\\(]*)\\)");
	private static final Pattern SUM_COL_PATTERN = Pattern.compile("SUM[\\s]*\\(([^\\(]*)\\)");
	private static final Pattern STATS_COL_PATTERN = Pattern.compile("STATS[\\s]*\\(([^\\(]*)\\)");
	private static final Pattern COUNT_COL_ALIAS_PATTERN = Pattern.compile("COUNT_COL_ALIAS[\\s]*\\(([^\\(]*)\\)");
	private static final Pattern MIN_COL_ALIAS_PATTERN = Pattern.compile("MIN_COL_ALIAS[\\s]*\\(([^\\(]*)\\)");
	private static final Pattern MAX_COL_ALIAS_PATTERN = Pattern.compile("MAX_COL_ALIAS[\\s]*\\(([^\\(]*)\\)");
	private static final Pattern SUM_COL_ALIAS_PATTERN = Pattern.compile("SUM_COL_ALIAS[\\s]*\\(([^\\(]*)\\)");
	private static final Pattern HOUR_SERIES_PATTERN = Pattern.compile("HOUR_SERIES[\\s]*\\(([^\\(]*)\\)");
	private static final Pattern DAY_SERIES_PATTERN = Pattern.compile("DAY_SERIES[\\s]*\\(([^\\(]*)\\)");
	private static final Pattern MONTH_SERIES_PATTERN = Pattern.compile("MONTH_SERIES[\\s]*\\(([^\\(]*)\\)");
	private static final Pattern YEAR_SERIES_PATTERN = Pattern.compile("YEAR_SERIES[\\s]*\\(([^\\(]*)\\)");
	private static final Pattern COL_CASE_PATTERN = Pattern.compile("COL_CASE[\\s]*\\(([^\\(]*)\\)");
	private static final Pattern COL_REF_CASE_PATTERN = Pattern.compile("COL_REF_CASE[\\s]*\\(([^\\(]*)\\)");
	/**
	 * Splits a COL_CASE body into {column=value} terms, each optionally preceded by AND or OR. For
	 * '{a=1} OR {b=2}' it yields (null, 'a=1') and then ('OR', 'b=2').
	 */
	private static final Pattern COL_CASE_CLAUSE_PATTERN = Pattern.compile("(AND|OR)?[\\s]*\\{(.*?)\\}");
		
	/**
	 * Integer operator codes read by buildSingleQueryClauseStr. INVALID, AND, OR and NOT have no
	 * case there and produce the plain key:value form.
	 */
	public static class Operator {
		public static final int INVALID = 0;
		
		public static final int EQUALS = 1;
		public static final int NOT_EQUALS = 2;
		public static final int LESS_THAN = 3;
		public static final int LESS_THAN_OR_EQUAL = 4;
		public static final int GREATER_THAN = 5;
		public static final int GREATER_THAN_OR_EQUAL = 6;
		
		public static final int STARTS_WITH = 7;
		public static final int ENDS_WITH = 8;
		public static final int NOT_STARTS_WITH = 9;
		public static final int NOT_ENDS_WITH = 10;
		
		public static final int LIKE = 11;
		public static final int NOTLIKE = 12;
		public static final int CONTAINS = 13;
		public static final int NOTCONTAINS = 14;
		
		public static final int AND = 101;
		public static final int OR = 102;
		public static final int NOT = 103;
		
	}
	
	/**
	 * The query type starts as SEARCH_ONLY and changes only through setQueryType or
	 * setSecondarySearchClause. queryStr must be non-null, which build checks.
	 */
	private DRQuery (long queryId,String queryStr) throws Exception
	{
		this.queryId = queryId;
		this.queryType = DRQueryType.SEARCH_ONLY;
		this.queryStr = queryStr.trim();
	}

	/**
	 * The repositories may be a comma-separated String of names or an ArrayList of
	 * CtlrDataRepository; any other type throws, as does a null or empty query or a null list. The
	 * secondary clause is parsed only when it is non-blank, and it is set before the repositories.
	 */
	public static DRQuery build (String queryStr,String secondaryClause,Object refDataRepositoryList) throws Exception
	{
		DRQuery drQuery = null;
		
		if (queryStr == null || queryStr.isEmpty() || refDataRepositoryList == null)
		{
			throw new Exception("Trying to build DRQuery with queryStr|refDataRepositoryList as null!");
		}
		
		drQuery = new DRQuery (0,queryStr);
		
		if (secondaryClause != null && !secondaryClause.trim().isEmpty())
		{
			drQuery.setSecondarySearchClause(secondaryClause.trim());
		}
		
		if (refDataRepositoryList instanceof java.lang.String)
		{
			drQuery.setRefDataRepositoryList((String) refDataRepositoryList);
		}
		else if (refDataRepositoryList instanceof java.util.ArrayList)
		{
			// The elements are assumed to be CtlrDataRepository, since the cast cannot check them.
			@SuppressWarnings("unchecked")
			ArrayList<CtlrDataRepository> repoList = (ArrayList<CtlrDataRepository>) refDataRepositoryList;

			drQuery.setRefDataRepositoryList(repoList);
		}
		else
		{
			throw new Exception("DataType of refDataRepositoryList not supported!");
		}
		
		return drQuery;
	}

	public long getQueryId() {
		return queryId;
	}

	public void setQueryId(long queryId) {
		this.queryId = queryId;
	}

	public String getQueryStr() {
		return queryStr;
	}

	public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	/**
	 * Appends a parenthesised clause joined by the upper-cased operator, with AND as the default;
	 * a blank searchStr leaves the query unchanged. Query 'a:1', search 'b:2' and operator 'or'
	 * give 'a:1 OR (b:2)', and an empty query gives just '(b:2)'.
	 */
	public String addSearchStr (String searchStr,String operator)
	{		
		if (searchStr == null || searchStr.trim().isEmpty())
		{
			return queryStr;
		}
		
		operator = operator == null ? "AND" : operator.toUpperCase();
		
		if (queryStr == null || queryStr.isEmpty())
		{
			queryStr = "(" + searchStr + ")";
		}
		else
		{
			queryStr = queryStr + " " + operator + " (" + searchStr + ")";
		}

		return queryStr;
	}
	
	public ArrayList<CtlrDataRepository> getRefDataRepositoryList() {
		return refDataRepositoryList;
	}

	/**
	 * Rebuilds the name list from each repository's getRepositoryName in list order; the list must
	 * be non-null.
	 */
	public void setRefDataRepositoryList(ArrayList<CtlrDataRepository> refDataRepositoryList) {
		this.refDataRepositoryList = refDataRepositoryList;
		
		refDataRepositoryNameList = new ArrayList<String> ();
		
		for (CtlrDataRepository ctlrDataRepository : refDataRepositoryList)
		{
			refDataRepositoryNameList.add(ctlrDataRepository.getRepositoryName());
		}
	}
	
	/**
	 * A null string returns without touching either list. Blank entries are skipped, and each
	 * trimmed name is looked up through DE.DR().getDataRepository. The name list is then rebuilt
	 * from the same string with the same skipping, so 'a, ,b' gives names [a, b].
	 */
	public void setRefDataRepositoryList(String refDataRepositoryListStr) throws Exception {
	
		if (refDataRepositoryListStr == null)
		{
			return;
		}
		
		String repoArr[] = refDataRepositoryListStr.trim().split(",");
		int len = repoArr.length;
		
		refDataRepositoryList = new ArrayList<CtlrDataRepository> ();
		
		for (int i = 0; i < len; i++)
		{
			if (repoArr[i] == null || repoArr[i].trim().isEmpty())
			{
				continue;
			}
			
			refDataRepositoryList.add(DE.DR().getDataRepository(repoArr[i].trim()));
		}
		
		setRefDataRepositoryNameList (refDataRepositoryListStr);
	}

	public ArrayList<String> getRefDataRepositoryNameList() {
		return refDataRepositoryNameList;
	}
	
	private void setRefDataRepositoryNameList (String refDataRepositoryNameListStr) throws Exception
	{
		String indexArr[] = refDataRepositoryNameListStr.split(",");
		int len = indexArr.length;
		
		refDataRepositoryNameList = new ArrayList<String> ();
		
		for (int i = 0; i < len; i++)
		{
			if (indexArr[i] == null || indexArr[i].trim().isEmpty())
			{
				continue;
			}
			
			refDataRepositoryNameList.add(indexArr[i].trim());
		}
	}

	public JSONObject getQueryParams() {
		return queryParams;
	}

	public void setQueryParams(JSONObject queryParams) {
		this.queryParams = queryParams;
	}
	
	public void setQueryType (DRQueryType queryType)
	{
		this.queryType = queryType;
	}
	
	public DRQueryType getQueryType ()
	{
		return this.queryType;
	}
	
	/**
	 * Each call resets colCaseMap and colRefCaseMap. The select, group, aggregate, alias and time
	 * fields are overwritten only when their directive is found, so otherwise values from an
	 * earlier call survive. The single-value directives use only their first match. The bit mask
	 * starts at 1 and gains one DRQueryType bit per feature found, and DRQueryType.get turns the
	 * combined mask into queryType.
	 */
	public void setSecondarySearchClause(String secondarySearchClause)
	{
		this.secondarySearchClause = secondarySearchClause;
		
		int bitMask = 0x00000001;
		Matcher match = null;
		
		match = SELECT_PATTERN.matcher(secondarySearchClause);
		
		if (match.find())
		{
			String selectStr = match.group(1);
			String selectArr[] = selectStr.split(",");
			int len = selectArr.length;
			
			selectColList = new ArrayList<String> ();
			
			for (int i = 0; i < len; i++)
			{
				if (selectArr[i] == null || selectArr[i].trim().isEmpty())
				{
					continue;
				}
				
				selectColList.add(selectArr[i].trim());
			}
		}
		
		match = GROUP_PRIME_COL_PATTERN.matcher(secondarySearchClause);
		
		if (match.find())
		{
			// GROUP_PRIME turns on the terms-summary bit even when there is no GROUP(...).
			primGroupCol = match.group(1).trim();;
			bitMask = bitMask | DRQueryType.AGGR_TERMS_SUMMARY.bitMask();
		}
		
		match = COL_CASE_PATTERN.matcher(secondarySearchClause);
		colCaseMap = new HashMap<String, ArrayList<HashMap<String, String>>> ();
		
		while(match.find())
		{
			ArrayList<HashMap<String, String>> colCaseList = new ArrayList<HashMap<String, String>>();
			// The body must contain ' AS ' followed by the alias, because element 1 is read
			// directly. For example, '{a=1} OR {b=2} AS flag' maps flag to two clause maps.
			String colCaseStr[] = match.group(1).trim().split(" AS ");
			String colCaseAlias = colCaseStr[1].trim();
			
			if (colCaseStr[0].trim().equals("*"))
			{
				colCaseMap.put(colCaseAlias, colCaseList);
				continue;
			}
			
			Matcher clauseMatch = COL_CASE_CLAUSE_PATTERN.matcher(colCaseStr[0].trim());
			
			while (clauseMatch.find())
			{
				HashMap<String, String> colCaseClause = new HashMap<String, String>();
				String operator = clauseMatch.group(1);
				// The pieces around '=' are not trimmed, so '{a = 1}' stores column 'a ' and value
				// ' 1'; the first clause's operator is null.
				String keyVal[] = clauseMatch.group(2).trim().split("=");
				colCaseClause.put("operator", operator);
				colCaseClause.put("column",keyVal[0]);
				colCaseClause.put("value",keyVal[1]);
				colCaseList.add(colCaseClause);
			}
			
			colCaseMap.put(colCaseAlias, colCaseList);
		}
		
		match = COL_REF_CASE_PATTERN.matcher(secondarySearchClause);
		colRefCaseMap = new HashMap<String, String> ();
		
		while(match.find())
		{
			// Maps the alias to the referenced column text, so 'src AS dest' stores dest -> src.
			String colCaseStr[] = match.group(1).trim().split(" AS ");
			String colCaseAlias = colCaseStr[1].trim();	
			colRefCaseMap.put(colCaseAlias, colCaseStr[0].trim());
		}

		match = GROUP_PATTERN.matcher(secondarySearchClause);
		
		if (match.find())
		{
			String groupStr = match.group(1);
			String groupArr[] = groupStr.split(",");
			int len = groupArr.length;
			
			groupByColList = new ArrayList<String> ();
			
			// The prime column is added only here, so GROUP_PRIME without GROUP leaves
			// groupByColList as it was.
			if (primGroupCol != null)
			{
				groupByColList.add(primGroupCol);
			}
			
			for (int i = 0; i < len; i++)
			{
				if (groupArr[i] == null || groupArr[i].trim().isEmpty())
				{
					continue;
				}
				
				groupByColList.add(groupArr[i].trim());
			}
			
			bitMask = bitMask | DRQueryType.AGGR_TERMS_COUNT.bitMask();
		}
		
		match = MIN_COL_PATTERN.matcher(secondarySearchClause);
		
		if (match.find())
		{
			minCol = match.group(1).trim();
			bitMask = bitMask | DRQueryType.AGGR_STATS.bitMask();
		}
		
		match = MAX_COL_PATTERN.matcher(secondarySearchClause);
		
		if (match.find())
		{
			maxCol = match.group(1).trim();
			bitMask = bitMask | DRQueryType.AGGR_STATS.bitMask();
		}
		
		match = SUM_COL_PATTERN.matcher(secondarySearchClause);
		
		if (match.find())
		{
			sumCol = match.group(1).trim();
			bitMask = bitMask | DRQueryType.AGGR_STATS.bitMask();
		}
		
		match = STATS_COL_PATTERN.matcher(secondarySearchClause);
		
		if (match.find())
		{
			statsCol = match.group(1).trim();
			bitMask = bitMask | DRQueryType.AGGR_STATS.bitMask();
		}
		
		match = COUNT_COL_ALIAS_PATTERN.matcher(secondarySearchClause);
		
		if (match.find())
		{
			countColAlias = match.group(1).trim();
		}
		
		match = MIN_COL_ALIAS_PATTERN.matcher(secondarySearchClause);
		
		if (match.find())
		{
			minColAlias = match.group(1).trim();
		}
		
		match = MAX_COL_ALIAS_PATTERN.matcher(secondarySearchClause);
		
		if (match.find())
		{
			maxColAlias = match.group(1).trim();
		}
		
		match = SUM_COL_ALIAS_PATTERN.matcher(secondarySearchClause);
		
		if (match.find())
		{
			sumColAlias = match.group(1).trim();
		}
		
		// The four series checks run from HOUR to YEAR, and each one overwrites timeCol and
		// timeInterval. When several are present the last in that order wins, so DAY_SERIES with
		// MONTH_SERIES gives MONTH.
		match = HOUR_SERIES_PATTERN.matcher(secondarySearchClause);
		
		if (match.find())
		{
			timeCol = match.group(1).trim();
			timeInterval = "HOUR";
			bitMask = bitMask | DRQueryType.AGGR_DATE_HISTOGRAM.bitMask();
		}
		
		match = DAY_SERIES_PATTERN.matcher(secondarySearchClause);
		
		if (match.find())
		{
			timeCol = match.group(1).trim();
			timeInterval = "DAY";
			bitMask = bitMask | DRQueryType.AGGR_DATE_HISTOGRAM.bitMask();
		}
		
		match = MONTH_SERIES_PATTERN.matcher(secondarySearchClause);
		
		if (match.find())
		{
			timeCol = match.group(1).trim();
			timeInterval = "MONTH";
			bitMask = bitMask | DRQueryType.AGGR_DATE_HISTOGRAM.bitMask();
		}
		
		match = YEAR_SERIES_PATTERN.matcher(secondarySearchClause);
		
		if (match.find())
		{
			timeCol = match.group(1).trim();
			timeInterval = "YEAR";
			bitMask = bitMask | DRQueryType.AGGR_DATE_HISTOGRAM.bitMask();
		}
		
		queryType = DRQueryType.get(bitMask);
	}
	
	public String secondarySearchClause ()
	{
		return secondarySearchClause;
	}
	
	public String getPrimGroupByCol()
	{
		return primGroupCol;		
	}
	
	public ArrayList<String> getGroupByColList()
	{
		return groupByColList;
	}
	
	public ArrayList<String> getSelectColList()
	{
		return selectColList;
	}
	
	public String getMinCol ()
	{
		return minCol;
	}
	
	public String getMaxCol ()
	{
		return maxCol;
	}
	
	public String getSumCol ()
	{
		return sumCol;
	}
	
	public String getTimeCol ()
	{
		return timeCol;
	}
	
	public String getCountColAlias ()
	{
		return countColAlias;
	}
	
	public String getMinColAlias ()
	{
		return minColAlias;
	}
	
	public String getMaxColAlias ()
	{
		return maxColAlias;
	}
	
	public String getSumColAlias ()
	{
		return sumColAlias;
	}
	
	/**
	 * The counter is replaced on every getParsedElasticQueryStr call, so a reference taken before
	 * that call does not see the new count.
	 */
	public AtomicInteger getTotalIndices ()
	{
		return totalIndices;
	}
	
	public String getTimeInterval ()
	{
		return timeInterval;
	}
	
	public HashMap<String, ArrayList<HashMap<String, String>>> getColCases ()
	{
		return colCaseMap;
	}
	
	public HashMap<String, String> getColRefCases ()
	{
		return colRefCaseMap;
	}
	
	/**
	 * Resets the index counter, wraps the parsed query in parentheses, then ANDs on an _index
	 * filter and, if typeList is given, a _type filter, each list joined by OR. For example, names
	 * [a, b] with no repository objects and types [t] give '(q) AND _index:(a OR b) AND _type:(t)'
	 * and a count of 2. An empty query returns null before any counting.
	 */
	public String getParsedElasticQueryStr (DEParams deParams,ArrayList<String> typeList) throws Exception
	{
		String parsedQuery = null;
		
		totalIndices = new AtomicInteger (0);
		
		if (queryStr == null || queryStr.isEmpty())
		{
			return parsedQuery;
		}
		
		parsedQuery = "(" + getParsedQueryStr(deParams) + ")";
		
		String indexListStr = "";
		String typeListStr = "";
		
		if (refDataRepositoryList == null)
		{
			// In the name-only path each name counts as one index.
			for (String indexName : refDataRepositoryNameList)
			{
				indexListStr = indexListStr + " OR " + indexName;
				totalIndices.incrementAndGet();
			}
			
			// Drops the leading ' OR ' left by the join. An empty list leaves an empty string, and
			// then no _index filter is added.
			indexListStr = indexListStr.replaceFirst(" OR ", "");
		}
		else
		{
			// Each repository supplies its own index text for deParams.viw.from_time and to_time
			// and is handed the shared counter.
			for (CtlrDataRepository repo : refDataRepositoryList)
			{
				indexListStr = indexListStr + " OR " + repo.getElasticIndexListStr(deParams.viw.from_time,deParams.viw.to_time,totalIndices);
			}
			
			indexListStr = indexListStr.replaceFirst(" OR ", "");
		}
		
		if (typeList != null)
		{
			for (String typeName : typeList)
			{
				typeListStr = typeListStr + " OR " + typeName;
			}
			
			typeListStr = typeListStr.replaceFirst(" OR ", "");
		}
		
		if (!indexListStr.isEmpty())
		{
			parsedQuery = parsedQuery + " AND _index:(" + indexListStr + ")";
		}
		
		if (!typeListStr.isEmpty())
		{
			parsedQuery = parsedQuery + " AND _type:(" + typeListStr + ")";
		}
		
		return parsedQuery;
	}
	
	public String getParsedQueryStr (DEParams deParams) throws Exception
	{
		String parsedQuery = null;
		
		if (queryStr == null || queryStr.isEmpty())
		{
			return parsedQuery;
		}
		
		parsedQuery = DE.drGeneralQueryParser().parseQuery(queryStr,deParams);
		
		return parsedQuery;
	}
	
	/**
	 * Upper-cases the key, then optionally escapes Lucene special characters, then optionally
	 * wraps the value in quotes, and finally puts a backslash before each space. Key 'host' and
	 * value 'web 01' with EQUALS and neither flag give 'HOST:web\ 01', and STARTS_WITH gives
	 * 'HOST:web\ 01*'. LIKE and CONTAINS build the same text, as do NOTLIKE and NOTCONTAINS.
	 */
	public static String buildSingleQueryClauseStr (String key,String value,int operator,boolean quoted,boolean escape)
	{
		String searchStr = null;
		key = key.toUpperCase();
		value = escape ? QueryParser.escape(value) : value;
		value = quoted ? "\""+ value +"\"" : value;
		value = value.contains(" ") ? value.replaceAll(" ", "\\\\ ") : value;

		switch (operator)
		{
			case Operator.EQUALS :
				searchStr = key + ":" + value;
				break;
			case Operator.NOT_EQUALS :
				searchStr = "NOT " + key + ":" + value;
				break;
			case Operator.LESS_THAN :
				searchStr = key + ":<" + value;
				break;
			case Operator.LESS_THAN_OR_EQUAL :
				searchStr = key + ":<=" + value;
				break;
			case Operator.GREATER_THAN :
				searchStr = key + ":>" + value;
				break;
			case Operator.GREATER_THAN_OR_EQUAL :
				searchStr = key + ":>=" + value;
				break;
			case Operator.STARTS_WITH :
				searchStr = key + ":" + value + "*";
				break;
			case Operator.ENDS_WITH :
				searchStr = key + ":*" + value;
				break;
			case Operator.NOT_STARTS_WITH :
				searchStr = "NOT " + key + ":" + value + "*";
				break;
			case Operator.NOT_ENDS_WITH :
				searchStr = "NOT " + key + ":*" + value;
				break;
			case Operator.LIKE :
			case Operator.CONTAINS :
				searchStr = key + ":*" + value + "*";
				break;
			case Operator.NOTLIKE :
			case Operator.NOTCONTAINS :
				searchStr = "NOT " + key + ":*" + value + "*";
				break;
			default :
				searchStr = key + ":" + value;
				break;
		}
		
		return searchStr;
	}
	
	/**
	 * Wraps a value in leading and trailing '*' wildcards, keeping any '*' already at either end
	 * instead of doubling it. Without escaping, 'abc' gives '*abc*', 'abc*' stays 'abc*' and
	 * '*abc' stays '*abc'. Null or empty input is returned unchanged.
	 */
	public static String buildContainsStr (String value,boolean escape) throws Exception
	{
		int len;
		
		if (value == null || value.isEmpty())
		{
			return value;
		}
		
		len = value.length();
		value = escape ? QueryParser.escape(value) : value;
		
		if (value.charAt(0) == '*' && value.charAt(len-1) == '*')
		{
			value = value.substring(1,len-1);
			value = "*" + (escape ? QueryParser.escape(value) : value) + "*";
		}
		else if (value.charAt(len-1) == '*')
		{
			value = value.substring(0,len-1);
			value = (escape ? QueryParser.escape(value) : value) + "*";
		}
		else if (value.charAt(0) == '*')
		{
			value = value.substring(1,len);
			value = "*" + (escape ? QueryParser.escape(value) : value);
		}
		else
		{
			value = "*" + (escape ? QueryParser.escape(value) : value) + "*";
		}
		
		return value;
	}
}
