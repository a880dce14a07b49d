package com.calvodex.ads.fw.flow;

/**
 * Id, name, type and position of a flow node.
 */
public abstract class AbstractFlowObject implements FlowObject {

    protected Long id = null;
    protected String name = null;
    protected int type;
    protected int order;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public void setOrder(int order) {
        this.order = order;
    }
}
