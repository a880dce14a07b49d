/*
 * Collects message objects in the order they are added and renders them as array text: each
 * message's toString is joined with " , " between "[ " and " ]".
 */
package com.adventnet.sym.adsm.common.webclient.util.ajax;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

public class AjaxResponse{

	private static final Logger LOGGER = Logger.getLogger(AjaxResponse.class.getName());
	private ArrayList msgList;

	public AjaxResponse() {
		msgList = new ArrayList();
	}

	public void add(AjaxMessageObject amo) {
		msgList.add(amo);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("[ ");
		Iterator e = msgList.iterator();
		
		// The first message is appended without a separator so none leads the list. An empty list
		// renders as "[  ]".
		if (e.hasNext()) {
			sb.append(e.next().toString());
		}
		while(e.hasNext()){
			sb.append(" , ");
			sb.append(e.next().toString());
		}

		sb.append(" ]");
		return sb.toString();
	}

}
