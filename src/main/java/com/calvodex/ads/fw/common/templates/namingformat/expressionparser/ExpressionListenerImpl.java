package com.calvodex.ads.fw.common.templates.namingformat.expressionparser;

import com.calvodex.ads.fw.common.templates.namingformat.expressionparser.g4.ExpressionBaseListener;
import com.calvodex.ads.fw.common.templates.namingformat.expressionparser.g4.ExpressionParser;

import java.util.ArrayList;

/**
 * Collects the names of the attributes an expression refers to, in the order they first appear;
 * a name used several times is listed once.
 */
public class ExpressionListenerImpl extends ExpressionBaseListener {

    ArrayList<String> attributes = new ArrayList<>();

    /**
     * Attributes are collected whether they stand where a string or an integer is expected.
     */
    @Override
    public void enterLdapAttributes(ExpressionParser.LdapAttributesContext ctx) {
        addAttribute(ctx.getText());
    }

    @Override
    public void enterLdapIntegerAttributes(ExpressionParser.LdapIntegerAttributesContext ctx) {
        addAttribute(ctx.getText());
    }

    private void addAttribute(String attribute) {
        // The token text carries the braces, as in "{sn}", which are dropped for the name.
        String attributeName = attribute.substring(1, attribute.length() - 1);
        // The linear check keeps first-appearance order; "{sn}+{sn}" gives sn once.
        if (!attributes.contains(attributeName)) {
            attributes.add(attributeName);
        }
    }
}
