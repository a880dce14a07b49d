/*
 * Servlet filter that runs the custom SSO check before each request and forwards the request down
 * the chain only when that check passes. At init it loads this product's rows from ADSFilterParams
 * into a JSON map. When clustering uses a dispatch strategy whose class name contains
 * TechnicianHashStrategy, it also splits technician login ids into those mapped to this node and
 * those mapped to other nodes. technicanNodeFilter reads those two lists to send technicians from
 * other nodes back to "/".
 */
package com.adventnet.sym.adsm.security.webclient.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ADMPFilter implements Filter{
	
	/**
	 * Filled only in init, and only under the technician strategy; left null otherwise.
	 */
	private ArrayList<Long> allowedLoginIds;
	private ArrayList<Long> restrictedLoginIds;
	/**
	 * Guards every use of the two lists above; it stays false when clustering is off or the
	 * strategy lookup fails.
	 */
	private Boolean isTechnicianStrategy = false;
	private JSONObject filterParams = new JSONObject();
	/**
	 * Full-string regex, so any URI ending in securityTabs/lbRedirect matches.
	 */
	private static final String LB_REDIRECT_URL = ".*securityTabs/lbRedirect";

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {


		filterParams = getFilterParams();
		isTechnicianStrategy = false;
		if(ClusterUtil.isClusteringEnabled())
		{
			try{
				// A lookup failure is caught below; any ids already added remain, but the flag is
				// already true.
				String className = CommonUtil.getProductParamValue("LB_CUSTOM_DISPATCH_STRATEGY");

				if(className!=null && className.contains("TechnicianHashStrategy"))
				{
					isTechnicianStrategy = true;
					allowedLoginIds = new ArrayList<>();
					restrictedLoginIds= new ArrayList<>();

					String techTableName = "ADSMClusterTechnicianIDVsNode";
					SelectQuery query = new SelectQueryImpl(Table.getTable(techTableName));

					// The inner join drops technicians whose NODE_ID has no node-details row, so
					// they land in neither list.
					query.addJoin(new Join(techTableName,"ADSClusterNodeDetails",new String[]{"NODE_ID"},new String[]{"NODE_ID"},Join.INNER_JOIN));
					query.addSelectColumn(Column.getColumn(null, "*"));

					DataObject dataObject = CommonUtil.getPersistence().get(query);
					Iterator<?> iterator;

					// Technicians mapped to this node are allowed, those mapped to other nodes are restricted
					Criteria crit = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_NAME"),ClusterUtil.getCurrNodeName(),QueryConstants.EQUAL,false);
					// EQUAL on the current node name picks this node's technicians; the NOT_EQUAL
					// query below picks all the rest.
					iterator = dataObject.getRows(techTableName,crit);
					while(iterator.hasNext())
					{
						Row row = (Row) iterator.next();
						allowedLoginIds.add((Long) row.get("TECHNICIAN_ID"));
					}

					crit = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_NAME"),ClusterUtil.getCurrNodeName(),QueryConstants.NOT_EQUAL, false);
					iterator = dataObject.getRows(techTableName,crit);
					while(iterator.hasNext())
					{
						Row row = (Row) iterator.next();
						restrictedLoginIds.add((Long) row.get("TECHNICIAN_ID"));
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				}
		}

		return;


	}

	@Override
	public void doFilter(ServletRequest servletRequest,ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

		final HttpServletRequest request = (HttpServletRequest) servletRequest;
		final HttpServletResponse response = (HttpServletResponse) servletResponse;

		// When the sub-filter returns false, the chain is not called and the response it set is
		// what the client gets.
		if(doSubFilters(request,response, filterChain)){
			filterChain.doFilter(request,response);
			return;
		}

	}

	@Override
	public void destroy() {

	}
	private boolean doSubFilters(ServletRequest servletRequest,ServletResponse servletResponse, FilterChain filterChain){
		Boolean FILTER_PASSED = Boolean.TRUE;
		Boolean FILTER_FAILED = Boolean.FALSE;
		HttpServletRequest request = (HttpServletRequest)servletRequest;
		HttpServletResponse response = (HttpServletResponse)servletResponse;
		String reqURI = request.getRequestURI();
		try {
			// A false result means doAction has already written a redirect or status.
			if(!ADMPCustomSSOFilter.doAction(request, response)){
				return FILTER_FAILED;
			}	
		} catch (Exception e) {
			// An exception still ends in FILTER_PASSED.
			e.printStackTrace();
		}
		return FILTER_PASSED;
	}

	/**
	 * Returns false only after redirecting to "/" a logged-in technician on the lbRedirect URI who
	 * is mapped to another node and not to this one, unless the request carries an ignoreTechNode
	 * header.
	 */
	private boolean technicanNodeFilter(HttpServletRequest request,HttpServletResponse response) {
		Boolean FILTER_PASSED = Boolean.TRUE;
		String reqURI = request.getRequestURI();
		try{
			if( ClusterUtil.isRequestFromLoadBalancer(request)&&	isTechnicianStrategy && request!=null)
			{
				Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
				// A request with no login id in the session passes, marked with a "0" loginId
				// response header.
				if(loginId==null)
				{
					response.addHeader("loginId", "0");
				}
				else if(Pattern.matches(LB_REDIRECT_URL, reqURI)&&!allowedLoginIds.contains(loginId)&&restrictedLoginIds.contains(loginId) && (request.getHeader("ignoreTechNode") == null))
				{
					response.addHeader("loginId", loginId.toString());
					response.sendRedirect("/");
					return !FILTER_PASSED;
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return FILTER_PASSED;	
		}
	
	
	/**
	 * Maps PARAM_NAME to PARAM_VALUE for this product id; with duplicate names the last row read
	 * wins, since JSONObject.put replaces. No rows or any error give an empty object.
	 */
	static JSONObject getFilterParams(){
		JSONObject params =new JSONObject();
		String tableName = "ADSFilterParams";
		try{
			Criteria c = new Criteria(Column.getColumn(tableName,"PRODUCT_ID"),CommonUtil.getProductId(),QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get(tableName,c);
			if(!dO.isEmpty()){
				Iterator<?> it = dO.getRows(tableName);
				while(it.hasNext()){
					Row row = (Row)it.next();
					params.put((String)row.get("PARAM_NAME"), (Object)row.get("PARAM_VALUE"));
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return params;
	}

}
