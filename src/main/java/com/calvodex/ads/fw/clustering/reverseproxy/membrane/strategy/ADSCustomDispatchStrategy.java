/*
 * Satisfies Membrane's load-balancer dispatching contract with three dispatch overloads and four
 * lifecycle hooks (init, done, handleResponse, updateValues). No overload ever throws the
 * EmptyNodeListException it declares.
 */
package com.calvodex.ads.fw.clustering.reverseproxy.membrane.strategy;

import com.predic8.membrane.core.Router;
import com.predic8.membrane.core.exchange.AbstractExchange;
import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.interceptor.balancer.DispatchingStrategy;
import com.predic8.membrane.core.interceptor.balancer.EmptyNodeListException;
import com.predic8.membrane.core.interceptor.balancer.LoadBalancingInterceptor;
import com.predic8.membrane.core.interceptor.balancer.Node;

/**
 * Every dispatch overload returns null and every hook is empty, so this strategy never picks a
 * node and keeps no per-exchange state.
 */
public class ADSCustomDispatchStrategy implements DispatchingStrategy {
	public void init(Router router) {
		
	}

	@Override
	public Node dispatch(LoadBalancingInterceptor lb, AbstractExchange exc)
			throws EmptyNodeListException {
		return null;
	}

	public void done(AbstractExchange exc) {
		
	}

	public Node dispatch(LoadBalancingInterceptor lb, Exchange exc)
			throws EmptyNodeListException {
		return null;
	}

	public Node dispatch(LoadBalancingInterceptor lb)
			throws EmptyNodeListException {
		return null;
	}

	public void handleResponse(LoadBalancingInterceptor lb, Exchange exc) {
		
	}

	public void updateValues() {
		
	}
}
