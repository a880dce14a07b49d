package com.calvodex.ads.fw.common.api.rest.filter.objects;

import com.calvodex.ads.fw.common.api.rest.filter.operators.ADSRestFilterAttributeOperator;

/**
 * "attribute operator value" (the value is absent for unary operators).
 */
public class ADSRestFilterAtomic extends ADSRestFilter {

    private final Node<String> attributeNode;
    private final Node<ADSRestFilterAttributeOperator> attributeOperatorNode;
    /**
     * There is no value to hold when the operator is unary, such as PR.
     */
    private final Node<Object> valueNode;

    public ADSRestFilterAtomic(Node<String> attributeNode, Node<ADSRestFilterAttributeOperator> attributeOperatorNode, Node<Object> valueNode) {
        this.attributeNode = attributeNode;
        this.attributeOperatorNode = attributeOperatorNode;
        this.valueNode = valueNode;
    }

    @Override
    public Type getType() {
        return Type.ATOMIC;
    }

    public Node<String> getAttributeNode() {
        return attributeNode;
    }

    public Node<ADSRestFilterAttributeOperator> getAttributeOperatorNode() {
        return attributeOperatorNode;
    }

    /**
     * Check getOperatorArity before reading this; unary operators come with no value.
     */
    public Node<Object> getValueNode() {
        return valueNode;
    }
}
