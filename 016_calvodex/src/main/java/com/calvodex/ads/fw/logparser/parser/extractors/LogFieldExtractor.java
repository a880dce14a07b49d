/*
 * Turns one raw log line into a map of named fields using the rule set loaded for one log format.
 * Primary rules run first. Then the syslog priority and separator-based columns are normalized.
 * Skip rules run next, but only when their condition holds, followed by non-skip rules, which run
 * when they have no condition or it holds. Regex rules write captured groups, constants and
 * templated values into one shared map, so later rules can match against or reference fields set
 * earlier. Finally a timestamp is resolved and TIME, HOUR and HOUROFDAY are added.
 */
package com.calvodex.ads.fw.logparser.parser.extractors;

import com.google.common.base.Strings;
import com.calvodex.ads.fw.logparser.constants.LogParserConstants;
import com.calvodex.ads.fw.logparser.parser.actions.ApplyWhenAction;
import com.calvodex.ads.fw.logparser.parser.actions.ParserRuleAction;
import com.calvodex.ads.fw.logparser.parser.beans.AttributeBean;
import com.calvodex.ads.fw.logparser.parser.beans.ParserRuleBean;
import com.calvodex.ads.fw.logparser.parser.beans.RuleTypeBean;
import com.calvodex.ads.fw.logparser.regex.NamedMatcher;
import com.calvodex.ads.fw.logparser.regex.NamedPattern;
import com.calvodex.ads.fw.logparser.util.ParserFormatUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;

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

public class LogFieldExtractor extends BaseFieldExtractor {
    private static final Logger LOGGER = Logger.getLogger(LogFieldExtractor.class.getName());

    /**
     * Matches template placeholders written as _(NAME), with group 1 as the name; the lazy match
     * keeps _(A)_(B) as two separate names.
     */
    private static final Pattern SUB_PATTERN = Pattern.compile("_\\((.*?)\\)");
    private Matcher subMatcher = SUB_PATTERN.matcher("");

    /**
     * Column names and separator from the last header matched by a SEPARATOR rule; they are not
     * cleared per line, so they keep applying to later lines until another header replaces them.
     */
    private List<String> dynamicFields = null;
    private String keySeparator = null;

    /**
     * Fixes minutes and seconds at zero, giving the hour bucket stored under HOUR.
     */
    final private SimpleDateFormat hourDf = new SimpleDateFormat("yyyy-MM-dd HH:00:00");

    final private ArrayList<ParserRuleBean> primaryParserRules;
    final private ArrayList<ParserRuleBean> skipParserRules;
    final private ArrayList<ParserRuleBean> nonSkipParserRules;

    /**
     * Per-line state, cleared at the start of each getFieldsAsMap call and returned directly, so
     * callers keeping a result must copy it, and calls on one instance must not overlap.
     */
    final private HashMap<String, Object> fields = new HashMap<>();
    /**
     * Date formats collected from DATE_FORMAT_ attributes during the current line, tried in order
     * by resolveTime.
     */
    private ArrayList<String> dateFormatSet = new ArrayList<>();

    private NamedMatcher namedDatePrefixMatcher = null;

    public LogFieldExtractor(Long formatId) throws Exception {
        super(formatId);
        ParserRuleAction importParserRuleSet = new ParserRuleAction(formatId);

        primaryParserRules = importParserRuleSet.getPrimaryParserRuleList();
        skipParserRules = importParserRuleSet.getSkipParserRuleList();
        nonSkipParserRules = importParserRuleSet.getNonSkipParserRuleList();

        String prefixDatePattern = ParserFormatUtil.getFormatLogPrefix(formatId);

        // A '<' is taken as the sign of named groups; without one the matcher stays null and the
        // prefix time lookup is skipped.
        if (!Strings.isNullOrEmpty(prefixDatePattern) && prefixDatePattern.contains("<")) {
            NamedPattern namedPatternDatePrefix = NamedPattern.compile(prefixDatePattern);
            namedDatePrefixMatcher = namedPatternDatePrefix.matcher("");
        }
    }

    /**
     * Replaces each _(NAME) in the template with that field's current value, and leaves names not
     * in the map literal. For example, "_(HOST):_(PORT)" with HOST=a and PORT=80 gives "a:80",
     * while "_(X)" with no X stays "_(X)". Names are collected before any replacing, so inserted
     * values are never rescanned.
     */
    private String getDerivedValue(String pattern, HashMap fields) {
        subMatcher = subMatcher.reset(pattern);
        String returnValue = pattern, key;

        List<String> matchList = new ArrayList<>();

        while (subMatcher.find()) {
            matchList.add(subMatcher.group(1));
        }

        for (String s : matchList) {
            if (fields.containsKey(s)) {
                key = s;
                returnValue = returnValue.replace("_(" + key + ")", String.valueOf(fields.get(key)));
            }
        }
        return returnValue;
    }

    @Override
    public HashMap<String, Object> getFieldsAsMap(String line) throws Exception {
        // Null or empty lines return null rather than an empty map.
        if (Strings.isNullOrEmpty(line)) {
            return null;
        }

        fields.clear();
        dateFormatSet.clear();

        for(ParserRuleBean primaryParserRule : primaryParserRules) {
            matchAndSetAttribute(primaryParserRule, line);
        }

        // Runs after the primary rules, so priority and header-derived columns exist before the
        // conditional rules test fields.
        normalizeFields(line);

        for(ParserRuleBean skipParserRule : skipParserRules) {
            ApplyWhenAction applyWhenCondition = skipParserRule.getApplyWhenCondition();
            // A skip rule with no condition never runs; only a satisfied condition triggers it.
            if(applyWhenCondition != null && applyWhenCondition.isConditionSatisfied(fields)){
                matchAndSetAttribute(skipParserRule, line);
            }
        }

        for(ParserRuleBean nonSkipParserRule : nonSkipParserRules) {
            ApplyWhenAction applyWhenCondition = nonSkipParserRule.getApplyWhenCondition();
            if(applyWhenCondition != null && applyWhenCondition.isConditionSatisfied(fields)){
                matchAndSetAttribute(nonSkipParserRule, line);
            }else if(applyWhenCondition == null){ //No ApplyWhen Condition
                matchAndSetAttribute(nonSkipParserRule, line);
            }
        }

        // If nothing was extracted and no prefix pattern exists, the empty map is returned without
        // time fields.
        if (!fields.isEmpty()) {
            resolveTime(line);
        }else if (namedDatePrefixMatcher != null) {
            resolveTime(line);
        }

        return fields;
    }

    /**
     * Expands a raw syslog priority into facility and severity; for example, 134 gives facility
     * index 16 and severity 6, and a non-numeric value becomes 0. The raw key is removed. Then,
     * for any non-HEADER line, splits the line on the stored separator and names each value by its
     * header column, stopping at the shorter list.
     */
    private void normalizeFields(String line) {
        if(fields.containsKey("_NORMALIZE_PRI")){
            Integer priVal = NumberUtils.toInt(String.valueOf(fields.remove("_NORMALIZE_PRI")));
            Integer facility = priVal/8;
            Integer severity = priVal%8;

            fields.put("FACILITY", LogParserConstants.SYS_LOG_FACILITY_LIST.get(facility));
            fields.put("COMMON_SEVERITY", LogParserConstants.UNIX_SEVERITY_LIST.get(severity));
            fields.put("SEVERITY", severity);
        }

        if (dynamicFields != null && dynamicFields.size() > 0 && keySeparator != null) {
            if (fields.get("PARSER_KEY") != null && !fields.get("PARSER_KEY").equals("HEADER")) {
                // String.split treats the separator as a regex.
                List values = Arrays.asList(line.split(keySeparator));
                for (int i = 0; i < values.size() && i < dynamicFields.size(); i++) {
                    fields.put(dynamicFields.get(i), values.get(i));
                }
            }
        }
    }

    /**
     * Dispatches on rule type. REGEX writes fields. LOGFORMAT applies its child rules in order,
     * recursively. SEPARATOR only records header column names for normalizeFields.
     */
    private void matchAndSetAttribute(ParserRuleBean parserRule, String line) {
        RuleTypeBean parserRuleType = parserRule.getParserRuleType();
        RuleTypeBean.PARSER_TYPE parserType = parserRuleType.getParserType();

        switch(parserType) {
            case REGEX:
                regexMatchAndSet(parserRule, parserRuleType, line);
                break;

            case LOGFORMAT:
                ArrayList<ParserRuleBean> subParserRules = parserRuleType.getParserRules();
                for(ParserRuleBean subParserRule : subParserRules) {
                    matchAndSetAttribute(subParserRule, line);
                }
                break;

            case SEPARATOR:
                Matcher matcher = parserRuleType.getMatcher().reset(line);
                if (matcher.find()) {
                    String extractedHeader = matcher.group(1);
                    this.keySeparator = parserRuleType.getKeySeparator();
                    // Names are split on the same separator and '-' becomes '_', so
                    // "src-ip,dst-ip" with "," yields src_ip and dst_ip.
                    this.dynamicFields = Arrays.asList(extractedHeader.split(parserRuleType.getKeySeparator()));
                    List<String> tempList = new ArrayList<>();
                    for (String dynamicField : this.dynamicFields) {
                        tempList.add(dynamicField.replace('-', '_'));
                    }
                    this.dynamicFields = tempList;
                }
                break;
        }
    }

    /**
     * Writes the rule's attributes from its shared matcher. Attributes with positive group numbers
     * are copied first, so DERIVED templates in the second pass can reference them; group number 0
     * is ignored.
     */
    private void regexMatchAndSet(ParserRuleBean parserRule, RuleTypeBean parserRuleType, String line) {
        ArrayList<AttributeBean> attributes = parserRule.getAttributes();
        Matcher matcher;

        // If applyOn names a field already extracted, the regex runs on that field's text;
        // otherwise it falls back to the whole line.
        if (parserRule.getApplyOn() != null && fields.containsKey(parserRule.getApplyOn())) {
            matcher = parserRuleType.getMatcher().reset(String.valueOf(fields.get(parserRule.getApplyOn())));
        } else {
            matcher = parserRuleType.getMatcher().reset(line);
        }

        // find(0) resets and searches from the start; only the first match is used, and no match
        // writes nothing.
        if (matcher.find(0)) {
            String value;

            for (AttributeBean attribute : attributes) {
                if (attribute.getGroupNumber().intValue() > 0) {
                    value = matcher.group(attribute.getGroupNumber().intValue());
                    // Empty or unmatched groups are stored as "-", so each mapped key is present
                    // after a match.
                    if (Strings.isNullOrEmpty(value)) {
                        value = "-";
                    }
                    fields.put(attribute.getGroupName(), value);
                }
            }

            for (AttributeBean attribute : attributes) {
                if (attribute.getGroupNumber().intValue() < 0) {
                    String groupType = attribute.getGroupType(), groupName = attribute.getGroupName(), groupValue = attribute.getGroupValue();
                    if (groupType.equalsIgnoreCase("OPEN")) {
                        // DATE_FORMAT_ constants become candidate date formats instead of fields.
                        if (groupName.startsWith("DATE_FORMAT_")) {
                            dateFormatSet.add(groupValue);
                        } else {
                            fields.put(groupName, groupValue);
                        }
                    } else if (groupType.equalsIgnoreCase("DERIVED")) {
                        value = getDerivedValue(groupValue, fields);
                        // A derived log_msg, in any case, is stored as MESSAGE.
                        if (groupName.equalsIgnoreCase("log_msg")) {
                            groupName = "MESSAGE";
                        }

                        fields.put(groupName, value);
                    }
                }
            }
        }
    }

    /**
     * Starts from the current time. It then uses the candidate formats on DATE_STRING, or else
     * TIME_STRING as epoch milliseconds (0 if not numeric), and finally the prefix pattern, which
     * overrides both when it matches.
     */
    private void resolveTime(String line) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);

        if(!dateFormatSet.isEmpty()) {
            Set<String> uniqueValues = new HashSet<>();
            for(String dateFormat: dateFormatSet) {
                // Duplicate formats are tried once; each format that parses overwrites the
                // calendar, so the last success wins.
                if(uniqueValues.add(dateFormat)) {
                    try {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
                        Date date = simpleDateFormat.parse((String) fields.get("DATE_STRING"));

                        calendar.setTime(date);
                        // A year before 1999, such as the 1970 a year-less format yields, or any
                        // NO_YEAR field, is replaced with the current year.
                        if(calendar.get(Calendar.YEAR) < 1999 || fields.containsKey("NO_YEAR")){
                            calendar.set(Calendar.YEAR, year); //if Calendar.Year is default year or NoYear is true assign current year
                        }
                    }catch (Exception e){
                        LOGGER.fine("IMPLOG : Exception while parsing date");
                    }
                }
            }
        }else if(fields.get("TIME_STRING") != null && fields.get("TIME_STRING").toString().length() > 0) {
            calendar.setTimeInMillis(NumberUtils.toLong(fields.get("TIME_STRING").toString()));
        }

        if (namedDatePrefixMatcher != null) {
            namedDatePrefixMatcher = namedDatePrefixMatcher.reset(line);
            if (namedDatePrefixMatcher.find(0) && namedDatePrefixMatcher.groupCount() > 0) {
                Long time = TimeUtil.generateParsedTime(namedDatePrefixMatcher.namedGroups());
                calendar.setTimeInMillis(time);
            }
        }

        // TIME is stored before truncation, so it keeps millisecond precision.
        fields.put("TIME", calendar.getTimeInMillis());
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        fields.put("HOUR", hourDf.format(calendar.getTime()));
        fields.put("HOUROFDAY", "" + calendar.get(Calendar.HOUR_OF_DAY));
    }
}
