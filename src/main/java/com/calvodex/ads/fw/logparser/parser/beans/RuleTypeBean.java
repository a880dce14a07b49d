/*
 * Holds the matching machinery of a rule type. That is either a compiled pattern with one reusable
 * matcher, a key separator for header-driven columns, or a list of child rules for LOGFORMAT
 * types.
 */
package com.calvodex.ads.fw.logparser.parser.beans;

import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RuleTypeBean {
    private final Long ruleId;
    private final PARSER_TYPE parserType;
    private Pattern pattern = null;
    private Matcher matcher = null;
    private String keySeparator = null;
    private String valueSeparator = null;
    private ArrayList<ParserRuleBean> parserRules = null;

    public RuleTypeBean(Long ruleId, PARSER_TYPE parserType) {
        this.ruleId = ruleId;
        this.parserType = parserType;
    }

    /**
     * Rejects null and builds a single matcher that every caller of getMatcher shares and resets,
     * so matching through one instance must not overlap.
     */
    public void setPattern(Pattern pattern) throws Exception {
        if (pattern == null) {
            throw new Exception("Null Pattern");
        }
        this.pattern = pattern;
        this.matcher = pattern.matcher("");
    }

    public Long getRuleId() {
        return ruleId;
    }


    public Pattern getPattern() {
        return pattern;
    }

    public PARSER_TYPE getParserType() {
        return parserType;
    }

    public Matcher getMatcher() {
        return matcher;
    }

    public ArrayList<ParserRuleBean> getParserRules() {
        return parserRules;
    }

    public void setParserRules(ArrayList<ParserRuleBean> parserRules) {
        this.parserRules = parserRules;
    }

    public enum PARSER_TYPE {
        REGEX,
        LOGFORMAT,
        SEPARATOR;

        /**
         * Unknown names fall back to REGEX; a null name throws NullPointerException from equals.
         */
        public static PARSER_TYPE getParserType(String type) {
            if (type.equals("REGEX")) {
                return REGEX;
            } else if (type.equals("LOGFORMAT")) {
                return LOGFORMAT;
            } else if (type.equals("SEPARATOR")) {
                return SEPARATOR;
            } else {
                return REGEX;
            }
        }
    }

    public String getKeySeparator() {
        return keySeparator;
    }

    /**
     * Null or empty input stores null, which turns off separator splitting. Otherwise the text is
     * URL-decoded, so "%2C" becomes "," and "+" becomes a space. If the decoding fails, the raw
     * text is kept.
     */
    public void setKeySeparator(String keySeparator) {
        if (Strings.isNullOrEmpty(keySeparator)) {
            this.keySeparator = null;
            return;
        }
        try {
            this.keySeparator = URLDecoder.decode(keySeparator, "UTF8");
        } catch (UnsupportedEncodingException e) {
            this.keySeparator = keySeparator;
            e.printStackTrace();
        }
    }

    public String getValueSeparator() {
        return valueSeparator;
    }

    public void setValueSeparator(String valueSeparator) {
        this.valueSeparator = valueSeparator;
    }
}
