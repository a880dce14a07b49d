/*
 * Routes load-balancer requests for the securityTabs/lbRedirect endpoint to cluster nodes,
 * choosing the node by the tab named in the request body. updateValues loads tab-to-node bindings
 * and the remaining common nodes from the database into in-memory JSON lists that dispatch reads.
 * Until it runs, those lists are empty and dispatch finds no node. A tab with no bound node that
 * is up falls back to a common node: either the node recorded for the sticky session cookie or the
 * next one in round-robin order. handleResponse registers the session with the cluster manager
 * and, for redirected exchanges, records the chosen node in a bounded cookie map that is pruned
 * hourly.
 */
package com.adventnet.sym.adsm.common.server.admin.clustering;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.calvodex.ads.fw.clustering.ClusterHandler;
import com.calvodex.ads.fw.clustering.reverseproxy.membrane.ADSLoadBalancingInterceptor;
import com.calvodex.ads.fw.clustering.reverseproxy.membrane.strategy.ADSCustomDispatchStrategy;
import com.calvodex.ads.fw.onpremise.util.ThreadUtil;
import com.predic8.membrane.core.exchange.AbstractExchange;
import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.Header;
import com.predic8.membrane.core.http.Request;
import com.predic8.membrane.core.interceptor.balancer.BalancerUtil;
import com.predic8.membrane.core.interceptor.balancer.EmptyNodeListException;
import com.predic8.membrane.core.interceptor.balancer.LoadBalancingInterceptor;
import com.predic8.membrane.core.interceptor.balancer.Node;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class URLHashStrategy extends ADSCustomDispatchStrategy {

	protected static Logger logger = Logger.getLogger("LBLogger");
	
	/**
	 * Each entry holds a lowercased URL plus NODE_HOST and NODE_PORT. The same URL can appear
	 * several times, once per joined node row, and dispatch tries them in list order.
	 */
	private JSONArray urlVsNodeList = new JSONArray();
	/**
	 * Holds host and port entries for the nodes selected by the second query in updateValues. Only
	 * getNextCommonNode reads it, by index.
	 */
	private JSONArray commonNodeList = new JSONArray();
	
	private ArrayList<String> commonTabs = new ArrayList<String>();
	private ArrayList<String> ignoreTabs = new ArrayList<String>();
	
	private static final Long ONE_HOUR_IN_MILLISEC = 60*60*1000L;

	/**
	 * Maps a sticky cookie value to a pair of [insert time in millis, Node]. It keeps insertion
	 * order, so the entry evicted once the size passes getMaxHashEntries is the oldest inserted
	 * one. Re-putting an existing key does not move it. Every access is guarded by the monitor on
	 * this.
	 */
	private LinkedHashMap<String, ArrayList<Object>> cookieMap = new LinkedHashMap<String, ArrayList<Object>>() {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, ArrayList<Object>> eldest) {

			// The check runs after each put and removes at most one entry. If the limit is
			// lowered, the map therefore shrinks by only one per insertion.
			if (size() > getMaxHashEntries()) {
				return true;
			} else {
				return false;
			}
		}
	};

	/**
	 * Index of the last common node handed out. Starting at -1 makes the first pick index 0.
	 */
	private int last = -1;
	/**
	 * Starting at -1 means the first call to cleanCookieMap always schedules a pruning pass.
	 */
	private Long lastCleanedTime = -1L;

	private static final String URLNODEMAP = "ADSMClusterURLVsNode";
	private static final String URLNODEMAP_NODEID = "NODE_ID";
	private static final String URLNODEMAP_URL = "URL";

	private static final String NODE_HOST = "NODE_HOST";
	private static final String NODE_PORT = "NODE_PORT";
	
	/**
	 * Logs only whether each of five cookies is present, never their values.
	 */
	private void printlogs(Exchange exc) {
		Header head = exc.getRequest().getHeader();
		
		logger.log(Level.INFO, "Cokkies...");
		logger.log(Level.INFO, "JSESSIONIDADMP present : "+(head.getFirstCookie("JSESSIONIDADMP") != null));
		logger.log(Level.INFO, "ADSLBCOOKIE_ADMP present : "+(head.getFirstCookie("ADSLBCOOKIE_ADMP") != null));
		logger.log(Level.INFO, "JSESSIONIDADSMSSO present : "+(head.getFirstCookie("JSESSIONIDADSMSSO") != null));
		logger.log(Level.INFO, "CUSTOM_SSO_TICKET present : "+(head.getFirstCookie("CUSTOM_SSO_TICKET") != null));
		logger.log(Level.INFO, "CUSTOM_SSO_APP_TAG_NAME present : "+(head.getFirstCookie("CUSTOM_SSO_APP_TAG_NAME") != null));
	}
	
	public void done(AbstractExchange exc) {
	}

	public Node dispatch(LoadBalancingInterceptor interceptor, Exchange exc) throws EmptyNodeListException {

		ADSLoadBalancingInterceptor adsInterceptor = (ADSLoadBalancingInterceptor)interceptor;

		try{

			String reqURI = exc.getRequestURI();

			// Any other URI returns null at once, with no exchange property set.
			if(!Pattern.matches(".*securityTabs/lbRedirect", reqURI)){
				//other urls
				return null;
			}
			String body = new String(exc.getRequest().getBody().getContent(), StandardCharsets.UTF_8);

			String[] valPairs = body.split("&");
			// The tab is the value of the first form pair. A body with no "=" in that pair throws
			// here, and the outer catch then marks the exchange redirected and returns null.
			String currentTab = valPairs[0].split("=")[1];

			if(currentTab.equals("tech")){
				exc.setProperty("URLRedirected", true);
				return null;
			}

			if(ignoreTabs.contains(currentTab)){
				return null;
			}

			// The first matching entry whose node is up wins. Down nodes and lookup failures are
			// logged, and the scan moves on to later entries for the same tab.
			for(int i=0 ; i < urlVsNodeList.length() ; i++){

				JSONObject urlVsNodes = urlVsNodeList.getJSONObject(i);
				String url_tab = urlVsNodes.getString(URLNODEMAP_URL);

				if(url_tab.equals(currentTab)){

					Node node = null;
					try{
						node = adsInterceptor.getNode(urlVsNodes.getString(NODE_HOST), urlVsNodes.getInt(NODE_PORT));

						if (node.isUp()) {
							printlogs(exc);
							return node;
						} else {
							logger.log(Level.INFO, "Node ["+urlVsNodes.getString(NODE_HOST)+":"+urlVsNodes.getInt(NODE_PORT)+"] is down for tab "+currentTab);
						}
					}catch(Exception e){
						logger.log(Level.INFO, "Error in getting node ["+urlVsNodes.getString(NODE_HOST)+":"+urlVsNodes.getInt(NODE_PORT)+"] for tab: "+currentTab);
						e.printStackTrace();
					}			
				}
			}

			// Set before the fallback so that handleResponse stores the chosen common node in
			// cookieMap for this session.
			exc.setProperty("URLRedirected", true);
			return getCommonNode(adsInterceptor, exc);

		}catch(Exception e){
			logger.log(Level.INFO, "Error forwarding to node"+e);
			e.printStackTrace();
		}
		exc.setProperty("URLRedirected", true);
		return null;
	}

	public Node dispatch(LoadBalancingInterceptor lbi) throws EmptyNodeListException {
		return null;
	}
	

	public void updateValues(){

		// The lists are replaced with fresh instances before querying. If a query fails partway,
		// they stay empty or partly filled rather than keeping the old data.
		urlVsNodeList = new JSONArray();
		commonNodeList = new JSONArray();
		commonTabs = new ArrayList<String>();
		ignoreTabs = new ArrayList<String>();
		
		ArrayList<Long> usedNodeIdsList = new ArrayList<Long>();
		
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable(URLNODEMAP));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join(URLNODEMAP, "ADSClusterNodeDetails", new String[] {URLNODEMAP_NODEID },new String[]{ "NODE_ID" }, 1));

			DataObject dataObj = CommonUtil.getPersistence().get(query);

			if (!dataObj.isEmpty()) {

				Iterator<?> strategyrows = dataObj.getRows(URLNODEMAP);
				while(strategyrows.hasNext()){
					Row strategyrow = (Row)strategyrows.next();
					String url = (String)strategyrow.get(URLNODEMAP_URL);
					Long nodeID = (Long)strategyrow.get(URLNODEMAP_NODEID);

					// A node ID of 0 records the URL as a common tab but does not skip it, so any
					// joined node rows are still added below.
					if(nodeID == 0){
						commonTabs.add(url);
					}
					// -1 marks a tab that dispatch leaves alone, so none of its node rows are
					// added.
					if(nodeID == -1){
						ignoreTabs.add(url);
						continue;
					}

					Iterator<?> noderows = dataObj.getRows("ADSClusterNodeDetails", strategyrow);
					while(noderows.hasNext()){
						Row noderow = (Row)noderows.next();
						JSONObject patternVsNode = new JSONObject();
						patternVsNode.put(URLNODEMAP_URL, url.toLowerCase());
						patternVsNode.put(NODE_HOST, (String)noderow.get("NODE_IP"));
						patternVsNode.put(NODE_PORT, ((Integer)noderow.get("NODE_PORT")).intValue());
						urlVsNodeList.put(patternVsNode);
						// The ID is added once per joined row. Duplicates only repeat values in
						// the criterion below.
						usedNodeIdsList.add(nodeID);
					}
				}
			}
			
			// nodes not bound to any tab serve as common nodes
			query = new SelectQueryImpl(Table.getTable("ADSClusterNodeDetails"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			
			Long[] usedNodeIds = new Long[usedNodeIdsList.size()]; 
			usedNodeIds = usedNodeIdsList.toArray(usedNodeIds);
			// Filters node details against every node ID bound to a tab above.
			Criteria crit = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_ID"), usedNodeIds, 9);
			query.setCriteria(crit);
			
			dataObj = CommonUtil.getPersistence().get(query);

			if (!dataObj.isEmpty()) {

				Iterator<?> noderows = dataObj.getRows("ADSClusterNodeDetails");
				// Every remaining node is added, so the round-robin below cycles through all of
				// them.
				while(noderows.hasNext()){
				Row noderow = (Row)noderows.next();

				JSONObject nodeDetails = new JSONObject();
				nodeDetails.put(NODE_HOST, (String)noderow.get("NODE_IP"));
				nodeDetails.put(NODE_PORT, ((Integer)noderow.get("NODE_PORT")).intValue());				
				commonNodeList.put(nodeDetails);
				}
			}
		}catch(Exception e){
			logger.log(Level.INFO, "Error in updateValues in TechnicianHashStatergy"+e.getMessage());
		}


	}

	public void handleResponse(LoadBalancingInterceptor lbi, Exchange exc) {
		Request request = exc.getRequest();

		// Without the sticky cookie, no session or cookie-map entry can be keyed, so nothing is
		// recorded.
		String adsLBSessionId = request.getHeader().getFirstCookie(ClusterHandler.getStickyCookieName());
		if(adsLBSessionId == null){
			return;
		}

		Node dispatchedNode = (Node) exc.getProperty("dispatchedNode");
		lbi.getClusterManager().addSession2Cluster(adsLBSessionId, BalancerUtil.getSingleClusterNameOrDefault(lbi.getClusterManager()), dispatchedNode);

		// Only exchanges that dispatch marked as redirected are cached. Tab-bound picks are not
		// cached, because dispatch finds them again from urlVsNodeList.
		if(exc.getProperty("URLRedirected") != null && (Boolean)exc.getProperty("URLRedirected")){
			ArrayList<Object> node = new ArrayList<Object>();
			node.add(System.currentTimeMillis());
			node.add(dispatchedNode);
			synchronized(this){
				cookieMap.put(adsLBSessionId, node);
			}
			cleanCookieMap();
		}
	}
	
	/**
	 * A session seen before keeps its recorded node while that node is up. A missing cookie, a
	 * missing entry or a down node falls through to round-robin. The entry's timestamp is not
	 * refreshed here.
	 */
	private Node getCommonNode(ADSLoadBalancingInterceptor interceptor, Exchange exc) throws EmptyNodeListException{
		
		Request request = exc.getRequest();
		
		String adsLBSessionId = request.getHeader().getFirstCookie(ClusterHandler.getStickyCookieName());
		if(adsLBSessionId == null){
			return getNextCommonNode(interceptor, exc);
		}
		
		ArrayList<Object> node;
		synchronized(this){
			node = cookieMap.get(adsLBSessionId);
		}
		if(node == null){
			return getNextCommonNode(interceptor, exc);
		}
		
		Node dispatchedNode = (Node)node.get(1);
		if(dispatchedNode != null && dispatchedNode.isUp()){
			return dispatchedNode;
		}
		
		return getNextCommonNode(interceptor, exc);
	}
		
	private Node getNextCommonNode(ADSLoadBalancingInterceptor interceptor, Exchange exc) throws EmptyNodeListException{
		
		if(commonNodeList.isEmpty()) return null;
		
		Node node = null;

		// round-robin over the common nodes until one is up
		for(int itr1=0 ; itr1 < commonNodeList.length() ;itr1++){

			try{
				int itr = incrementAndGet(commonNodeList.length());
				JSONObject commonNode = commonNodeList.getJSONObject(itr);
				node = interceptor.getNode(commonNode.getString(NODE_HOST), commonNode.getInt(NODE_PORT));

				if(!node.isUp()){
					continue;
				}

				printlogs(exc);
				return node;
			}catch(Exception e){
			}
		}
		return null; 
	}

	private void cleanCookieMap() {

		Long currentTime = System.currentTimeMillis();
		// Limits scheduling to once per hour. A call 30 minutes after the last clean returns
		// without scheduling.
		if (currentTime < lastCleanedTime + ONE_HOUR_IN_MILLISEC) {
			return;
		}

		lastCleanedTime = currentTime;

		// Pruning runs on another thread, so the response path does not wait on the scan.
		ThreadUtil.executeTask(new Runnable() {
			@Override
			public void run() {
				removeOutdatedCacheFromCookieMap();
			}
		});
	}

	/**
	 * Synchronized on the same monitor as the cookieMap get and put. Entries whose stored time is
	 * more than an hour old are removed through the iterator, which avoids concurrent
	 * modification.
	 */
	private synchronized void removeOutdatedCacheFromCookieMap() {
		
		Long cutOffTime = System.currentTimeMillis() - ONE_HOUR_IN_MILLISEC;
		Set<Map.Entry<String, ArrayList<Object>>> cookieSet = cookieMap.entrySet();
		Iterator<Map.Entry<String, ArrayList<Object>>> entryIterator = cookieSet.iterator();
		while(entryIterator.hasNext()) {
			Map.Entry<String, ArrayList<Object>> eachEntry = entryIterator.next();
			ArrayList<Object> node = eachEntry.getValue();
			if((Long)node.get(0) < cutOffTime) {
				entryIterator.remove();
			}
		}
	}

	/**
	 * Wraps to 0 once last reaches numEndpoints. With 3 endpoints, last 2 becomes 3 and then 0. If
	 * the list has shrunk below last, the counter also resets to 0.
	 */
	private synchronized int incrementAndGet(int numEndpoints) {
		last++;
		if (last >= numEndpoints) {
			last = 0;
		}
		return last;
	}
	
	public int getMaxHashEntries() {
		return maxHashEntries;
	}
	
	/**
	 * Returns the new limit. Existing entries are not trimmed at once; see removeEldestEntry
	 * above.
	 */
	public int setMaxHashEntries(int max) {
		return maxHashEntries = max; 
	}

	/**
	 * Default cap of 10000 entries for cookieMap.
	 */
	private int maxHashEntries = 10000;

}
