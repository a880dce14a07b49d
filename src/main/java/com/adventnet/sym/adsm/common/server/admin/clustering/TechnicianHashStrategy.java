/*
 * Membrane load-balancer strategy that pins a session cookie to a node chosen from the technician
 * id in the response. handleResponse reads the "loginId" response header. A value of "0" drops the
 * session's entry. Any other id maps the cookie to that technician's up node from techVsNodeList
 * (filled by updateValues from ADSMClusterTechnicianIDVsNode), or else to the node that served the
 * request. On later requests, dispatch looks the cookie up, adds the ignoreTechNode header and
 * returns the pinned node if it is up, otherwise null. All access to the session map goes through
 * synchronized methods.
 */
package com.adventnet.sym.adsm.common.server.admin.clustering;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.clustering.ClusterHandler;
import com.calvodex.ads.fw.clustering.reverseproxy.membrane.strategy.ADSCustomDispatchStrategy;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.predic8.membrane.core.exchange.AbstractExchange;
import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.Header;
import com.predic8.membrane.core.http.HeaderField;
import com.predic8.membrane.core.http.Request;
import com.predic8.membrane.core.interceptor.balancer.BalancerUtil;
import com.predic8.membrane.core.interceptor.balancer.EmptyNodeListException;
import com.predic8.membrane.core.interceptor.balancer.LoadBalancingInterceptor;
import com.predic8.membrane.core.interceptor.balancer.Node;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianHashStrategy extends ADSCustomDispatchStrategy {

	
	/**
	 * Size cap checked by the map's eviction rule on each put; changing it affects only later
	 * puts.
	 */
	private int maxHashEntries = 10000;
	protected static Logger logger = Logger.getLogger("LBLogger");
	
	// Session id -> [time added, node]; entries expire after an hour or when the map grows too large
	private LinkedHashMap<String,ArrayList<Object>> cookieMap = new LinkedHashMap<String, ArrayList<Object>>() {
		private static final long serialVersionUID = 1L;
		// Runs after each put and looks only at the eldest entry in insertion order, so at most
		// one entry leaves per put. With the default cap, the 10001st entry evicts the oldest, and
		// an eldest entry stamped more than 3600000 ms ago also goes. Re-putting an existing key
		// refreshes its time but keeps its position.
		protected boolean removeEldestEntry(Map.Entry<String,ArrayList<Object>> eldest) {
			if (size() > getMaxHashEntries()) {
				return true;
			}
			if((long) eldest.getValue().get(0) < System.currentTimeMillis() - 3600000) {
				return true;
			}
			return false;
		}
    };

    /**
     * Each element holds TECHNICIAN_ID, NODE_HOST and NODE_PORT; updateValues replaces the whole
     * array.
     */
    private JSONArray techVsNodeList = new JSONArray();
	private static final String TECHNODEMAP_TABLE = "ADSMClusterTechnicianIDVsNode";
	private static final String TECHNODEMAP_NODEID = "NODE_ID";
	private static final String TECHNODEMAP_TECHID = "TECHNICIAN_ID";
	private static final String TECH_ID = "TECHNICIAN_ID";
	private static final String NODE_HOST = "NODE_HOST";
	private static final String NODE_PORT = "NODE_PORT";

	@Override
	public void done(AbstractExchange exc) {}
	
	@Override
	public Node dispatch(LoadBalancingInterceptor interceptor, Exchange exc) throws EmptyNodeListException {
		String adsLBSessionId = exc.getRequest().getHeader().getFirstCookie(ClusterHandler.getStickyCookieName());
        if(adsLBSessionId == null) {
        	return null;
        }
        Node node=getNodeFromSession(adsLBSessionId);
        if(node!=null){
        	// The header is added whenever the session has an entry, even when the node is down
        	// and null is returned.
        	setHeaders(exc);
        	if(node.isDown()) {
        		node=null;
        	}
        }
        return node;
	}

	private void setHeaders(Exchange exc){
		Header header=exc.getRequest().getHeader();
		header.add(new HeaderField("ignoreTechNode","true"));
	}
	
	@Override
	public Node dispatch(LoadBalancingInterceptor lbi) throws EmptyNodeListException {
		return null;
	}

	/**
	 * Clears the list first, so a failed query leaves it empty or partly filled. The inner join
	 * keeps only technicians whose node row exists, and NODE_HOST is taken from the NODE_IP
	 * column. A technician may get several entries.
	 */
	public void updateValues() {
		this.techVsNodeList = new JSONArray();
		try {
			SelectQuery query=new SelectQueryImpl(Table.getTable(TECHNODEMAP_TABLE));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join(TECHNODEMAP_TABLE, "ADSClusterNodeDetails", new String[] {TECHNODEMAP_NODEID}, new String[]{TECHNODEMAP_NODEID}, Join.INNER_JOIN));
			DataObject dataObj=CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty()){
				Iterator<?> strategyrows=dataObj.getRows(TECHNODEMAP_TABLE);
				while(strategyrows.hasNext()){
					Row strategyrow=(Row)strategyrows.next();
					Long techID=(Long)strategyrow.get(TECH_ID);
					Iterator<?> noderows=dataObj.getRows("ADSClusterNodeDetails",strategyrow);
					while(noderows.hasNext()){
						Row noderow=(Row)noderows.next();
						JSONObject techVsNode = new JSONObject();
						techVsNode.put(TECH_ID, techID);
						techVsNode.put(NODE_HOST, (String)noderow.get("NODE_IP"));
						techVsNode.put(NODE_PORT, (int)noderow.get(NODE_PORT));
						this.techVsNodeList.put(techVsNode);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Error in updateValues in TechnicianHashStatergy"+e.getMessage());
		}
	}

	
	@Override
	public void handleResponse(LoadBalancingInterceptor lbi, Exchange exc) {
		Header resHead=exc.getResponse().getHeader();
		String techId=resHead.getFirstValue("loginId");
		Request request=exc.getRequest();
		String adsLBSessionId=request.getHeader().getFirstCookie(ClusterHandler.getStickyCookieName());
		if(adsLBSessionId==null){
			return;
		}
		// Read before the techId check; it is the fallback when the technician has no usable node.
		Node dispatchedNode=(Node)exc.getProperty("dispatchedNode");
		if(techId == null) {
			return;
		}
		if(techId.equals("0")) {
			removeSessionFromCache(adsLBSessionId);
		} else {
			// A non-numeric loginId throws NumberFormatException out of this method.
			Node techNode=getTechnicianNode(Long.parseLong(techId),lbi);
			if(techNode ==null || techNode.isDown()) {		
				techNode=dispatchedNode;
			}
			addNodeToSession(adsLBSessionId,techNode);
		}
		
	}

	private Node getTechnicianNode(Long loginId,LoadBalancingInterceptor lbi) {
		for(int i = 0 ; i < this.techVsNodeList.length() ; i++) {
			JSONObject techVsNode = this.techVsNodeList.getJSONObject(i);
			// The boxed loginId is unboxed here, so this compares numeric values.
			if(loginId == techVsNode.getLong(TECH_ID)) {
				Node node = null;
				try {
					// A node that is not up, or whose lookup throws, is skipped and later entries
					// for the same technician are tried; the first up node wins.
					node=lbi.getClusterManager().getNode(BalancerUtil.getSingleClusterNameOrDefault(lbi.getClusterManager()), techVsNode.getString(NODE_HOST), techVsNode.getInt(NODE_PORT));
					if(node.isUp()) {
						logger.log(Level.INFO,"Redirect to"+node+" for loginId : "+loginId);
						return node;
					}
				} catch (Exception e) {
					logger.log(Level.INFO,"Error in getting node ["+techVsNode.getString(NODE_HOST)+":"+techVsNode.getInt(NODE_PORT)+"] for techID : "+loginId);
					e.printStackTrace();
				}
			}
		}
		logger.log(Level.FINE,"No node found to redirect for loginId : "+loginId);
		return null;
	}
 
	
	/**
	 * Returns the node however old the entry is, because expiry happens only when a put triggers
	 * the eviction rule.
	 */
	private synchronized Node getNodeFromSession(String adsLBSessionId) {
		ArrayList<Object> nodePair = cookieMap.get(adsLBSessionId);
		if(nodePair == null) {
			return null;
		}
		Node node = (Node) nodePair.get(1);
		return node;
	}

	/**
	 * The stored time drives the one-hour eviction in cookieMap.
	 */
	private synchronized void addNodeToSession(String adsLBSessionId, Node techNode) {
		ArrayList<Object> node = new ArrayList<Object>();
		node.add(System.currentTimeMillis());
		node.add(techNode);
		this.cookieMap.put(adsLBSessionId, node);
	}
	
	private synchronized void removeSessionFromCache(String adsLBSessionId) {
		this.cookieMap.remove(adsLBSessionId);
	}

	public int getMaxHashEntries() {
		return this.maxHashEntries ;
	}

	/**
	 * Returns the value just set.
	 */
	public int setMaxHashEntries(int max) {
		this.maxHashEntries = max;
		return this.maxHashEntries;
	}
}
