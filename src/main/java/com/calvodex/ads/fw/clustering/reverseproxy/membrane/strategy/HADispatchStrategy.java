/*
 * Sends every request to one master node held in a static field shared by all instances. Dispatch
 * rejects an empty endpoint list, then keeps the current master while it reports up, and otherwise
 * takes the first up endpoint in list order. The done, handleResponse and updateValues hooks do
 * nothing, and the one-argument dispatch returns null.
 */
package com.calvodex.ads.fw.clustering.reverseproxy.membrane.strategy;

import com.predic8.membrane.core.exchange.AbstractExchange;
import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.interceptor.balancer.EmptyNodeListException;
import com.predic8.membrane.core.interceptor.balancer.LoadBalancingInterceptor;
import com.predic8.membrane.core.interceptor.balancer.Node;

import java.util.List;

public class HADispatchStrategy extends ADSCustomDispatchStrategy {
    /**
     * Stays null until a dispatch finds an up node, then persists across calls and instances.
     */
    public static Node masterNodeData = null;
    @Override
    public void done(AbstractExchange exc) {

    }

    public Node dispatch(LoadBalancingInterceptor lb) {
        return null;
    }

    @Override
    public Node dispatch(LoadBalancingInterceptor lb, AbstractExchange exc) throws EmptyNodeListException {
        // Exchanges of other types become null, which getDispatchedNode never reads.
        return dispatch(lb, exc instanceof Exchange ? (Exchange) exc : null);
    }

    public Node dispatch(LoadBalancingInterceptor lb, Exchange exc) throws EmptyNodeListException {
        List<Node> endpoints = lb.getEndpoints();
        if(endpoints.isEmpty()) {
            throw new EmptyNodeListException();
        }
        Node dispatchNode = getDispatchedNode(endpoints, exc);
        return dispatchNode;
    }

    @Override
    public void handleResponse(LoadBalancingInterceptor lb, Exchange exc) {

    }

    public void updateValues() {

    }

    // Keeps the current master while it is up, otherwise switches to the first node that is up
    private Node getDispatchedNode(List<Node> endpoints, Exchange exc) {
        // Only up-state is checked, not membership in endpoints, so an up master missing from the
        // list stays selected.
        if (!isMasterNodeUp()) {
            for (Node nodeData : endpoints) {
                if (nodeData.isUp()) {
                    masterNodeData = nodeData;
                    break;
                }
            }
        }
        // With endpoints [A down, B up] and no master, B is returned; if none is up, the old
        // master, possibly null or down, is returned.
        return masterNodeData;
    }

    private boolean isMasterNodeUp() {
        if ((masterNodeData != null) && (masterNodeData.isUp())) {
            return true;
        }
        return false;
    }

}
