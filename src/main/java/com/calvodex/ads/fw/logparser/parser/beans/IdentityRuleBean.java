/*
 * Describes a rule that identifies which log format a file uses. It pairs a rule id and format id
 * with a compiled pattern, a sub-regex, a primary flag (true by default) and a limit of five lines
 * to check.
 */
package com.calvodex.ads.fw.logparser.parser.beans;

import java.util.regex.Pattern;

public class IdentityRuleBean {
    private Long ruleId = null;
    private Long formatId = null;
    private Pattern pattern = null;
    private String subRegex = null;
    private Boolean isPrimary = true; //Sub should be false
    private Long checkLines = 5L; // check only these many lines

    public IdentityRuleBean(Long ruleId) {
        this.ruleId = ruleId;
    }

    public Long getFormatId() {
        return formatId;
    }

    public void setFormatId(Long formatId) {
        this.formatId = formatId;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public Pattern getPattern() {
        return pattern;
    }

    /**
     * Compiles the text at once, so a bad regex throws PatternSyntaxException here rather than
     * when matching.
     */
    public void setPattern(String regex) {
        pattern = Pattern.compile(regex);
    }

    public void setPattern(Pattern pattern) {
        this.pattern = pattern;
    }

    public String getSubRegex() {
        return subRegex;
    }

    public void setSubRegex(String subRegex) {
        this.subRegex = subRegex;
    }

    public Boolean isPrimary() {
        return isPrimary;
    }

    public void setIsPrimary(Boolean primary) {
        isPrimary = primary;
    }

    public Long getCheckLines() {
        return checkLines;
    }

    public void setCheckLines(Long checkLines) {
        this.checkLines = checkLines;
    }
}
