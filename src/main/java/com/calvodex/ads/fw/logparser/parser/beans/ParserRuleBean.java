/*
 * Holds one parser rule: its type, an optional apply-when condition, the attributes it writes, an
 * optional field to match against instead of the whole line, and a priority that defaults to 1.
 */
package com.calvodex.ads.fw.logparser.parser.beans;

import com.calvodex.ads.fw.logparser.parser.actions.ApplyWhenAction;

import java.util.ArrayList;

public class ParserRuleBean {
    private final Long ruleId;
    private RuleTypeBean parserRuleType = null;
    private ApplyWhenAction applyWhenCondition = null;
    private ArrayList<AttributeBean> attributes = null;
    /**
     * Name of an earlier extracted field whose text the rule's regex runs on; when null or absent,
     * the whole line is used.
     */
    private String applyOn = null;
    private int priority = 1;

    public ParserRuleBean(Long ruleId) {
        this.ruleId = ruleId;
    }

    /**
     * Requires setAttributes first, because attributes starts null.
     */
    public boolean isEmpty(){
        return this.attributes.isEmpty();
    }

    public RuleTypeBean getParserRuleType() {
        return parserRuleType;
    }

    public void setParserRuleType(RuleTypeBean parserRuleType) {
        this.parserRuleType = parserRuleType;
    }

    public ArrayList<AttributeBean> getAttributes() {
        return attributes;
    }

    public void setAttributes(ArrayList<AttributeBean> attributes) {
        this.attributes = attributes;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public ApplyWhenAction getApplyWhenCondition() {
        return applyWhenCondition;
    }

    public void setApplyWhenCondition(ApplyWhenAction applyWhenCondition) {
        this.applyWhenCondition = applyWhenCondition;
    }

    public String getApplyOn() {
        return applyOn;
    }

    public void setApplyOn(String applyOn) {
        this.applyOn = applyOn;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
