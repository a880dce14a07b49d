/*
 * Turns one raw log line into a map of named fields, using the parser rules loaded for a log
 * format id. getFieldsAsMap first applies the primary rules, then normalizes a priority value and
 * header-driven columns, then applies the conditional skip and non-skip rules, and finally derives
 * TIME, HOUR and HOUROFDAY. Rules write into the shared fields map and the dateFormatSet list,
 * which are cleared per line. dynamicFields and keySeparator are not cleared, so a header line
 * seen earlier shapes later lines. Matchers and maps are instance fields, so calls on one instance
 * must not overlap.
 */
package com.calvodex.ads.fw.logparser.parser.extractors;

import com.google.common.base.Strings;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.logparser.constants.LogParserConstants;
import com.calvodex.ads.fw.logparser.parser.actions.ApplyWhenAction;
import com.calvodex.ads.fw.logparser.parser.actions.ParserRuleAction;
import com.calvodex.ads.fw.logparser.parser.beans.AttributeBean;
import com.calvodex.ads.fw.logparser.parser.beans.ParserRuleBean;
import com.calvodex.ads.fw.logparser.parser.beans.RuleTypeBean;
import com.calvodex.ads.fw.logparser.regex.NamedMatcher;
import com.calvodex.ads.fw.logparser.regex.NamedPattern;
import com.calvodex.ads.fw.logparser.util.ParserFormatUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.math.NumberUtils;

public class LogFieldExtractor extends BaseFieldExtractor{

	private static final Logger LOGGER = Logger.getLogger(LogFieldExtractor.class.getName());
	
	private static final Pattern SUB_PATTERN	=	 Pattern.compile("_\\((.*?)\\)");//No I18N
	
	/**
	 * Reset and reused by getDerivedValue, so no new matcher is built per template.
	 */
	private Matcher subMatcher = SUB_PATTERN.matcher("");//No I18N

	final private ArrayList<ParserRuleBean> primaryParserRules;
	final private ArrayList<ParserRuleBean> skipParserRules;
	final private ArrayList<ParserRuleBean> nonSkipParserRules;
	final private HashMap<String, Object> fields = new HashMap<>();
	
	/**
	 * Collects the values of rule attributes named DATE_FORMAT_*; resolveTime tries each distinct
	 * one against DATE_STRING.
	 */
	private ArrayList<String> dateFormatSet = new ArrayList<>();
	private NamedMatcher namedDatePrefixMatcher	=	null;

	private List<String> dynamicFields = null;
	private String keySeparator = null;

	final private SimpleDateFormat hourDf = new SimpleDateFormat("yyyy-MM-dd HH:00:00");//No I18N
	
	/**
	 * The date prefix matcher is built only when the prefix pattern contains "<", meaning it can
	 * declare named groups; otherwise it stays null and resolveTime skips it.
	 */
	public LogFieldExtractor(Long formatId) throws Exception {
		super(formatId);
		ParserRuleAction importParserRuleSet = new ParserRuleAction(formatId);
		primaryParserRules = importParserRuleSet.getPrimaryParserRuleList();
		skipParserRules	=	importParserRuleSet.getSkipParserRuleList();
		nonSkipParserRules	=	importParserRuleSet.getNonSkipParserRuleList();
		String prefixDatePattern = ParserFormatUtil.getFormatLogPrefix(formatId);
		if(!Strings.isNullOrEmpty(prefixDatePattern) && prefixDatePattern.contains("<")){//No I18N
			NamedPattern namedPatternDatePrefix	=	NamedPattern.compile(prefixDatePattern);
			namedDatePrefixMatcher	=	namedPatternDatePrefix.matcher("");//No I18N
		}
	}

	/**
	 * Replaces each _(NAME) placeholder with that field's value. With fields HOST=a and PORT=80,
	 * "_(HOST):_(PORT)" becomes "a:80"; placeholders naming absent fields stay as written.
	 */
	private String getDerivedValue(String pattern, HashMap fields) {
		subMatcher	=	subMatcher.reset(pattern);
		String returnValue = pattern;
		List<String> matchList = new ArrayList<String>();
		while(subMatcher.find()) {
			matchList.add(subMatcher.group(1));
		}
		for(String s : matchList) {
			if(fields.containsKey(s)) {
				returnValue = returnValue.replace("_("+s+")", String.valueOf(fields.get(s)));
			}
		}
		return returnValue;
	}

	@Override
	public HashMap<String, Object> getFieldsAsMap(String line) throws Exception {

		if(Strings.isNullOrEmpty(line)){
			return null;
		}

		// The same map instance is returned on every call, so a caller's earlier result is emptied
		// here.
		fields.clear();
		dateFormatSet.clear();

		//Get fields which are needed to apply skip, non-skip parser.
		for (ParserRuleBean primaryParserRule : primaryParserRules){
			matchAndSetAttribute(primaryParserRule, line);
		}

		normalizeFields(line);

		// Skip rules run only when they have a condition and it holds; a rule with no condition is
		// never applied.
		for (ParserRuleBean skipParserRule : skipParserRules){
			ApplyWhenAction applyWhenCondition	=	skipParserRule.getApplyWhenCondition();
			if(applyWhenCondition!=null && applyWhenCondition.isConditionSatisfied(fields)){
				matchAndSetAttribute(skipParserRule, line);
			}
		}

		// Non-skip rules run when their condition holds or when they have none.
		for (ParserRuleBean nonSkipParserRule : nonSkipParserRules){
			ApplyWhenAction applyWhenCondition	=	nonSkipParserRule.getApplyWhenCondition();
			if(applyWhenCondition!=null && applyWhenCondition.isConditionSatisfied(fields)){
				matchAndSetAttribute(nonSkipParserRule, line);
			}else if(applyWhenCondition==null){
				matchAndSetAttribute(nonSkipParserRule, line);
			}
		}

		// Resolving TIME	
		if(!fields.isEmpty()){
			resolveTime(line);
		} else if(namedDatePrefixMatcher!=null){
			resolveTime(line);
		}

		return fields;
	}

	private void normalizeFields(String line) {
		if(fields.containsKey("_NORMALIZE_PRI")){
			Integer priVal	=	NumberUtils.toInt(String.valueOf(fields.remove("_NORMALIZE_PRI")));//No I18N 

			// Splits a priority into facility and severity as value = facility*8 + severity; for
			// 134, facility is 16 and severity is 6. A non-numeric value becomes 0.
			Integer facility	=	priVal/8;
			Integer severity  = priVal%8;

			fields.put("FACILITY", LogParserConstants.SYS_LOG_FACILITY_LIST.get(facility));
			fields.put("COMMON_SEVERITY", LogParserConstants.UNIX_SEVERITY_LIST.get(severity));
			fields.put("SEVERITY", severity);
		}
		// Lines whose PARSER_KEY is HEADER are excluded, since they supplied the column names;
		// other lines are split by the same separator and paired with those names by position,
		// stopping at the shorter list.
		if(dynamicFields != null && dynamicFields.size() > 0 && keySeparator != null && fields.get("PARSER_KEY") != null && !fields.get("PARSER_KEY").equals("HEADER")) {
			List values = Arrays.asList(line.split(keySeparator));
			for(int index=0; index < values.size() && index < dynamicFields.size(); index++) {
				fields.put(dynamicFields.get(index),values.get(index));
			}
		}
	}

	private void matchAndSetAttribute(ParserRuleBean parserRule, String line) {

		RuleTypeBean parserRuleType		=	parserRule.getParserRuleType();
		RuleTypeBean.PARSER_TYPE parserType = parserRuleType.getParserType();

		switch (parserType) {
		case REGEX:
			regexMatchAndSet(parserRule, parserRuleType, line);
			break;

		// A LOGFORMAT rule holds nested rules, which are applied recursively to the same line.
		case LOGFORMAT:
			ArrayList<ParserRuleBean> subParserRules	=	parserRuleType.getParserRules();
			for(ParserRuleBean subParserRule : subParserRules){
				matchAndSetAttribute(subParserRule, line);
			}
			break;
		case SEPARATOR:
			Matcher matcher = parserRuleType.getMatcher().reset(line);
			if(matcher.find())
			{
				String extractedHeader = matcher.group(1);
				keySeparator = parserRuleType.getKeySeparator();
				// Column names come from the first group of the header match; hyphens become
				// underscores so HEADER column a-b yields key a_b.
				dynamicFields = Arrays.asList(extractedHeader.split(parserRuleType.getKeySeparator()));
				List<String> tempList = new ArrayList<>();
				for(String dynamicField : dynamicFields) {
					tempList.add(dynamicField.replace('-', '_'));
				}
				dynamicFields = tempList;
			}
			
		default:
			break;
		}

	}

	private void regexMatchAndSet(ParserRuleBean parserRule, RuleTypeBean parserRuleType, String line){

		ArrayList<AttributeBean> attributes = parserRule.getAttributes();
		
		Matcher matcher;
		// When applyOn names a field already extracted, the regex runs on that field's value
		// instead of the whole line.
		if(parserRule.getApplyOn()!=null && fields.containsKey(parserRule.getApplyOn())){//regex matching is done on basis of some attribute value
			matcher	=	parserRuleType.getMatcher().reset(String.valueOf(fields.get(parserRule.getApplyOn())));
		}else{
			matcher	=	parserRuleType.getMatcher().reset(line);
		}

		if(matcher.find(0)){

			for (AttributeBean attribute : attributes){
				// Positive group numbers are captured groups; an empty or unmatched group is
				// stored as "-".
				if(attribute.getGroupNumber()>0){
					String value = matcher.group(attribute.getGroupNumber());
					if(Strings.isNullOrEmpty(value)){
						value	=	"-";
					}
					fields.put(attribute.getGroupName(), value);
				}
			}

			// Constant and derived attributes are handled after all captures, so derived templates
			// can refer to values just captured.
			for (AttributeBean attribute : attributes){
				if(attribute.getGroupNumber()<0){
					String groupType = attribute.getGroupType();
					String groupName = attribute.getGroupName();
					String groupValue = attribute.getGroupValue();

					if(groupType.equalsIgnoreCase("OPEN")) {
						if(groupName.startsWith("DATE_FORMAT_")) {
							dateFormatSet.add(groupValue);
						}else{
							fields.put(groupName, groupValue);
						}
					}else if (groupType.equalsIgnoreCase("DERIVED"))
					{
						String value = getDerivedValue(groupValue, fields);
						if(groupName.equalsIgnoreCase("log_msg")) {
							groupName = "MESSAGE";
						}
						fields.put(groupName, value);
					}
				}
			}
		}
	}

	private void resolveTime(String line) {

		Calendar calendar	=	Calendar.getInstance();
		int year	=	calendar.get(Calendar.YEAR);

		// Each successful parse overwrites the calendar, so the last distinct format that parses
		// wins; a failed parse leaves the earlier result.
		if (!dateFormatSet.isEmpty()) {
			/* Multiple DATE_FORMAT rules may update calendar instance to generate parsed date/time.
			 * Duplicate DATE_FORMAT rule occurrences are applied only once.
			 */
			Set<String> uniqueValues = new HashSet<>();

			for(String dateFormat : dateFormatSet) {
				if(uniqueValues.add(dateFormat)){
					try{
						SimpleDateFormat dateFormatObj	=	new SimpleDateFormat(dateFormat);
						Date date	=	dateFormatObj.parse((String)fields.get("DATE_STRING"));//No I18N
						calendar.setTime(date);

						// A parsed year before 1999, or a NO_YEAR field, is replaced by the
						// current year, for formats without a year.
						if(calendar.get(Calendar.YEAR)<1999 || fields.containsKey("NO_YEAR")){//No I18N
							calendar.set(Calendar.YEAR, year);
						}
					}catch(Exception ex){
						LOGGER.fine("IMPLOG : Exception while parsing date");
					}
				}
			}
		}
		else if(fields.get("TIME_STRING")!=null && fields.get("TIME_STRING").toString().length()>0){//No I18N
			// TIME_STRING is read as epoch milliseconds; a non-numeric value gives 0.
			calendar.setTimeInMillis(NumberUtils.toLong(fields.get("TIME_STRING").toString()));//No I18N
		}

		// A date prefix match is applied last and overrides any time set above.
		if(namedDatePrefixMatcher!=null){
			namedDatePrefixMatcher	=	namedDatePrefixMatcher.reset(line);
			if(namedDatePrefixMatcher.find(0) && namedDatePrefixMatcher.groupCount()>0){
				Long time	= TimeUtil.generateParsedTime(namedDatePrefixMatcher.namedGroups());
				calendar.setTimeInMillis(time);
			}
		}

		// TIME keeps full precision; fields are zeroed only afterwards for the hour bucket, and
		// with no time source it is the current time.
		fields.put("TIME", calendar.getTimeInMillis());//No I18N
		calendar.set(Calendar.MILLISECOND,0);
		calendar.set(Calendar.SECOND,0);
		calendar.set(Calendar.MINUTE,0);
		fields.put("HOUR", hourDf.format(calendar.getTime()));//No I18N
		fields.put("HOUROFDAY", ""+calendar.get(Calendar.HOUR_OF_DAY));//No I18N
	}
}
