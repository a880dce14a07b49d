/*
 * Loads the parser rules of one log format from the database and turns them into ParserRuleBean
 * objects, keeping a separate list for each of rule categories 1, 2 and 3. A single static query,
 * built once, joins locales, the locale-format map, formats, rules, rule types, attributes and
 * apply-when conditions. getParserRules sets that query's criteria under a lock and fetches
 * everything in one DataObject. It then walks the rule rows and looks up each rule's type,
 * condition and attribute rows in memory. LOGFORMAT types call getParserRules again to load the
 * rules of the nested format.
 */
package com.calvodex.ads.fw.logparser.parser.actions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.logparser.constants.LogParserConstants;
import com.calvodex.ads.fw.logparser.parser.beans.AttributeBean;
import com.calvodex.ads.fw.logparser.parser.beans.ParserRuleBean;
import com.calvodex.ads.fw.logparser.parser.beans.RuleTypeBean;
import com.calvodex.ads.fw.logparser.util.ParserFormatUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Loads parser rules of one format from the database, per rule category, and caches each list
 * after the first load.
 */
public class ParserRuleAction {

    /**
     * Fetched once when the class loads and shared by every instance, so all rule loads use the
     * same persistence handle.
     */
    private static final Persistence PERSISTENCE_LITE = CommonUtil.getPersistence();

    /**
     * One query shared by all instances; getParserRules sets its criteria and runs it while
     * holding the query's lock.
     */
    private static SelectQuery selectQuery = null;

    static {
        // PARSER_LOCALE is the base table, and all of its columns are selected; every other table
        // reaches it through the joins below.
        selectQuery = new SelectQueryImpl(Table.getTable(LogParserConstants.PARSER_LOCALE));
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.PARSER_LOCALE, "*"));

        // Inner joins drop any locale, format or rule without a matching locale-map, format, rule
        // or rule-type row.
        selectQuery.addJoin(new Join(LogParserConstants.PARSER_LOCALE, LogParserConstants.PARSER_LOCALE_FORMAT_MAP, new String[]{"LOCALE_ID"}, new String[]{"LOCALE_ID"}, Join.INNER_JOIN));
        // These map columns link a locale to a format; FORMAT_ID is the key the LOG_FORMATS join
        // matches on.
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.PARSER_LOCALE_FORMAT_MAP, "LOCALEMAP_ID"));
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.PARSER_LOCALE_FORMAT_MAP, "LOCALE_ID"));
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.PARSER_LOCALE_FORMAT_MAP, "FORMAT_ID"));

        // LOG_FORMATS.FORMAT_ID is the column getParserRules filters on.
        selectQuery.addJoin(new Join(LogParserConstants.PARSER_LOCALE_FORMAT_MAP, LogParserConstants.LOG_FORMATS, new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.LOG_FORMATS, "FORMAT_ID"));
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.LOG_FORMATS, "FORMAT_NAME"));

        // Rules join to the locale-format map row, not to the format itself, so a rule belongs to
        // a format only through a locale mapping.
        selectQuery.addJoin(new Join(LogParserConstants.PARSER_LOCALE_FORMAT_MAP, LogParserConstants.PARSER_RULES, new String[]{"LOCALEMAP_ID"}, new String[]{"LOCALEMAP_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.PARSER_RULES, "RULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.PARSER_RULES, "LOCALEMAP_ID"));
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.PARSER_RULES, "RULE_NAME"));
        // RULE_CATEGORY is the second filter column, matched against 1, 2 or 3 from the public
        // getters.
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.PARSER_RULES, "RULE_CATEGORY"));
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.PARSER_RULES, "APPLY_ON"));
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.PARSER_RULES, "PRIORITY"));

        // Each rule's type row, matched on RULE_ID; the type decides how the rule's pattern,
        // nested rules or separator are built.
        selectQuery.addJoin(new Join(LogParserConstants.PARSER_RULES, LogParserConstants.PARSER_TYPE, new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.PARSER_TYPE, "TYPE_ID"));
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.PARSER_TYPE, "RULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.PARSER_TYPE, "TYPE"));
        // Of the type columns selected here, getParserRules reads TYPE, RAW_PATTERN, KEY_SEPARATOR
        // and LOGFORMAT.
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.PARSER_TYPE, "RAW_PATTERN"));
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.PARSER_TYPE, "VALUE_SEPARATOR"));
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.PARSER_TYPE, "KEY_SEPARATOR"));
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.PARSER_TYPE, "LOGFORMAT"));
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.PARSER_TYPE, "VALUE_GROUPING_CHAR"));

        // Left joins keep rules that have no attributes or no apply-when setting.
        selectQuery.addJoin(new Join(LogParserConstants.PARSER_RULES, LogParserConstants.ATTRIBUTES, new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.LEFT_JOIN));
        // The GROUP_NUMBER, KEY, TYPE and VALUE columns become one AttributeBean each, in the
        // attribute loop of getParserRules.
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.ATTRIBUTES, "ATTR_ID"));
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.ATTRIBUTES, "RULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.ATTRIBUTES, "GROUP_NUMBER"));
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.ATTRIBUTES, "KEY"));
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.ATTRIBUTES, "TYPE"));
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.ATTRIBUTES, "VALUE"));

        selectQuery.addJoin(new Join(LogParserConstants.PARSER_RULES, LogParserConstants.PARSER_APPLY_WHEN, new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.LEFT_JOIN));
        // The FIELD, CONDITION and VALUE columns build the rule's ApplyWhenAction.
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.PARSER_APPLY_WHEN, "APPLY_ID"));
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.PARSER_APPLY_WHEN, "RULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.PARSER_APPLY_WHEN, "FIELD"));
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.PARSER_APPLY_WHEN, "VALUE"));
        selectQuery.addSelectColumn(Column.getColumn(LogParserConstants.PARSER_APPLY_WHEN, "CONDITION"));
    }

    /**
     * Set once in the constructor and used for all three categories.
     */
    private final Long formatId;

    /**
     * Each list stays null until its getter is first called. getParserRules never returns null, so
     * an empty list is cached as well.
     */
    private ArrayList<ParserRuleBean> primaryParserRuleList = null;
    private ArrayList<ParserRuleBean> skipParserRuleList = null;
    private ArrayList<ParserRuleBean> nonSkipParserRuleList = null;


    /**
     * The constructor does no database work; each category is loaded lazily by its getter.
     */
    public ParserRuleAction(Long formatid) {

        this.formatId = formatid;
    }

    /**
     * Category 1; loaded on first call and then reused, so database changes are not seen
     * afterwards.
     */
    public ArrayList<ParserRuleBean> getPrimaryParserRuleList() throws Exception {
        // Because an empty result is cached too, a format with no category-1 rules is queried only
        // once per instance.
        if (this.primaryParserRuleList == null) {
            this.primaryParserRuleList = getParserRules(formatId, 1);
        }
        return this.primaryParserRuleList;
    }

    /**
     * Category 2, cached the same way.
     */
    public ArrayList<ParserRuleBean> getSkipParserRuleList() throws Exception {
        if (this.skipParserRuleList == null) {
            this.skipParserRuleList = getParserRules(formatId, 2);
        }
        return this.skipParserRuleList;
    }

    /**
     * Category 3, cached the same way.
     */
    public ArrayList<ParserRuleBean> getNonSkipParserRuleList() throws Exception {
        if (this.nonSkipParserRuleList == null) {
            this.nonSkipParserRuleList = getParserRules(formatId, 3);
        }
        return this.nonSkipParserRuleList;
    }

    //Get all the configured parser rules for particular format
    private ArrayList<ParserRuleBean> getParserRules(Long formatId, Integer ruleCategory) throws Exception {

        // Returned as it is, empty, when no row matches the format and category.
        ArrayList<ParserRuleBean> parserRules = new ArrayList<ParserRuleBean>();

        // Both conditions must hold. For example, formatId 5 with category 2 loads only the skip
        // rules of format 5.
        Criteria criteria = new Criteria(Column.getColumn(LogParserConstants.LOG_FORMATS, "FORMAT_ID"), formatId, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn(LogParserConstants.PARSER_RULES, "RULE_CATEGORY"), ruleCategory, QueryConstants.EQUAL);

        DataObject dataObject;
        // setCriteria changes the shared static query. Without the lock, another thread could
        // replace the criteria between setting them and running get. The lock is released before
        // the rows are processed, so a nested LOGFORMAT load takes it again separately.
        synchronized (selectQuery) {
            selectQuery.setCriteria(criteria);

            // One query returns all rule, type, attribute and condition rows; per-rule rows are then
            // picked out of this result in memory.
            dataObject = PERSISTENCE_LITE.get(selectQuery);
        }

        // An empty result skips all processing and returns the empty list.
        if (!dataObject.isEmpty()) {

            // Rule rows are taken in the order the DataObject gives them; the list is not sorted
            // by priority here.
            Iterator parserRulesIterator = dataObject.getRows(LogParserConstants.PARSER_RULES);

            while (parserRulesIterator.hasNext()) {

                Row parserRuleRow = (Row) parserRulesIterator.next();

                // A missing or non-numeric id becomes 0.
                Long ruleId = NumberUtils.toLong(String.valueOf(parserRuleRow.get("RULE_ID")));

                // A null APPLY_ON is not passed on, so the bean keeps whatever default it has.
                String applyOn = (String) parserRuleRow.get("APPLY_ON");
                // Priority defaults to 1 when missing or not a number.
                int priority = NumberUtils.toInt(String.valueOf(parserRuleRow.get("PRIORITY")), 1);

                ParserRuleBean parserRule = new ParserRuleBean(ruleId);

                if (applyOn != null) {
                    parserRule.setApplyOn(applyOn);
                }

                // The priority is stored on the bean only; nothing in this class orders or
                // compares it.
                parserRule.setPriority(priority);

                // Only the first type row of a rule is used.
                Row ruleTypeRow = dataObject.getRow(LogParserConstants.PARSER_TYPE, new Criteria(Column.getColumn(LogParserConstants.PARSER_TYPE, "RULE_ID"), ruleId, QueryConstants.EQUAL));

                if (ruleTypeRow != null) {

                    // String.valueOf turns a null TYPE into the text "null" before it reaches
                    // getParserType.
                    String parserType = String.valueOf(ruleTypeRow.get("TYPE"));

                    // The type text is resolved twice, once for the bean and once for the switch
                    // below, and both calls receive the same string.
                    RuleTypeBean parserRuleType = new RuleTypeBean(ruleId, RuleTypeBean.PARSER_TYPE.getParserType(parserType));

                    // Types other than REGEX, LOGFORMAT and SEPARATOR leave the type bean with no
                    // pattern or nested rules.
                    switch (RuleTypeBean.PARSER_TYPE.getParserType(parserType)) {

                        case REGEX:
                            // A null RAW_PATTERN compiles as the literal text "null"; an invalid
                            // pattern throws and aborts the whole load.
                            Pattern pattern = Pattern.compile(String.valueOf(ruleTypeRow.get("RAW_PATTERN")));
                            parserRuleType.setPattern(pattern);
                            break;

                        case LOGFORMAT:
                            // A missing or empty LOGFORMAT name leaves the type with no nested
                            // rules.
                            String formatName = (String) ruleTypeRow.get("LOGFORMAT");

                            if (formatName != null && formatName.length() > 0) {
                                // Nested format rules are loaded recursively with the same
                                // category and share the static query; formats that refer to each
                                // other recurse without end.
                                Long subFormatId = ParserFormatUtil.getFormatId(formatName);
                                parserRuleType.setParserRules(getParserRules(subFormatId, ruleCategory));
                            }
                            break;

                        case SEPARATOR:

                            // Unlike REGEX, the pattern is optional here: a null or empty
                            // RAW_PATTERN leaves no pattern instead of compiling text.
                            String patternString = (String) ruleTypeRow.get("RAW_PATTERN");

                            if (patternString != null && patternString.length() > 0) {
                                Pattern rawPattern = Pattern.compile(patternString);
                                parserRuleType.setPattern(rawPattern);
                            }

                            // The key separator is set even when the column is null.
                            parserRuleType.setKeySeparator((String) ruleTypeRow.get("KEY_SEPARATOR"));
                            break;
                    }

                    // A rule with no type row is still added to the result, with no type set.
                    parserRule.setParserRuleType(parserRuleType);

                }

                // Only one apply-when row per rule is used.
                Row applyWhenRow = dataObject.getRow(LogParserConstants.PARSER_APPLY_WHEN, new Criteria(Column.getColumn(LogParserConstants.PARSER_APPLY_WHEN, "RULE_ID"), ruleId, QueryConstants.EQUAL));

                if (applyWhenRow != null) {

                    // FIELD, CONDITION and VALUE may each be null, because the apply-when join is
                    // a left join.
                    String keyField = (String) applyWhenRow.get("FIELD");
                    String conditionType = (String) applyWhenRow.get("CONDITION");
                    String value = (String) applyWhenRow.get("VALUE");

                    // An unknown CONDITION text gives a null condition, and setValue then throws
                    // on any non-empty value.
                    ApplyWhenAction applyWhenCondition = new ApplyWhenAction(ruleId, keyField, ApplyWhenAction.CONDITION.getConditionType(conditionType));
                    applyWhenCondition.setValue(value);

                    parserRule.setApplyWhenCondition(applyWhenCondition);
                }

                // A rule with no attribute rows still gets an empty list rather than null.
                ArrayList<AttributeBean> attributes = new ArrayList<AttributeBean>();

                // Attribute rows are filtered in memory from the single query result by the
                // current rule's id.
                Iterator attributeIterator = dataObject.getRows(LogParserConstants.ATTRIBUTES, new Criteria(Column.getColumn(LogParserConstants.ATTRIBUTES, "RULE_ID"), ruleId, QueryConstants.EQUAL));

                while (attributeIterator.hasNext()) {

                    Row attributeRow = (Row) attributeIterator.next();

                    // A null GROUP_NUMBER throws here; a non-numeric one becomes 0.
                    Integer groupId = NumberUtils.toInt(attributeRow.get("GROUP_NUMBER").toString());
                    // KEY becomes the attribute name, paired with its group number.
                    String groupName = (String) attributeRow.get("KEY");
                    String groupType = (String) attributeRow.get("TYPE");
                    String groupValue = (String) attributeRow.get("VALUE");

                    AttributeBean attribute = new AttributeBean(groupId, groupName);
                    attribute.setGroupType(groupType);
                    attribute.setGroupValue(groupValue);

                    attributes.add(attribute);
                }

                // The attribute list is set even when empty, so every returned rule carries a
                // non-null list.
                parserRule.setAttributes(attributes);

                // Rules are appended in iteration order, one bean for each PARSER_RULES row in the
                // result.
                parserRules.add(parserRule);
            }
        }

        // The list holds every rule of the format and category, including those whose type,
        // condition or attributes were absent.
        return parserRules;
    }

}
