/*
 * Builds the workflow navigation for a login in two shapes. `execute` fills request attributes for
 * a Tiles page, and `getWorkflowTabs` returns a similar grouping as JSON. Both read every
 * WFLinksToWFBoard row, sorted by PRIORITY, and every WorkflowLinks row once, then split them into
 * categories. Configuration and delegation links appear only when the request passes the 8000
 * authorization check, and request links come from the boards the login may use. Each method also
 * picks a default tile and path: link 8 when no user-defined workflows exist, then link 2, then a
 * scan over the built categories.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.workflow.SelfRequesterUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.admin.AdminUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowController extends Action implements Controller
{

	/**
	 * Tiles entry point. It runs the Struts `execute` with no mapping or form, so only its request
	 * attributes matter here; the returned forward is dropped and any exception is printed.
	 */
	@Override
	public void execute(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) 
	{

		try 
		{
			execute(null, null, request, response);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}



	@Override
	public void perform(ComponentContext tileContext, HttpServletRequest request,
			HttpServletResponse response, ServletContext servletContext) 
	{

	}

	/**
	 * Sets "tilesTable", which maps category 3 (links 8, 9), 2 (links 4, 5, 6) and 1 (board
	 * request links) to lists of Properties with displayName, id, url and desc. It also sets
	 * "selectedTile", then forwards without redirect to the chosen path.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws Exception
	{

		Row r;
		ActionForward forward=null;

		String path=null;

		String selectedTile=request.getParameter("selectedTile");

		try 
		{
			Hashtable<Long, ArrayList> tilesTable = new Hashtable<Long, ArrayList>();
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			ArrayList<Long> userBoards = WorkFlowUserHandler.getBoardsForUser(loginId);
			// Login 1 with no assigned boards gets board 1, and loginId becomes null for the
			// isEnabled check below.
			if(loginId == 1 && userBoards.isEmpty()){
				userBoards.add(new Long(1));
				loginId = null;
			}

			// Rows come back in ascending PRIORITY and are filtered in memory per board further
			// down, so each board's tiles keep that order.
			SelectQuery sq = new SelectQueryImpl(new Table("WFLinksToWFBoard"));
			sq.addSelectColumn(new Column(null, "*"));
			SortColumn sortColumn = new SortColumn("WFLinksToWFBoard", "PRIORITY", true);
			sq.addSortColumn(sortColumn);
			DataObject tilesDataObject = DataAccess.get(sq);
			DataObject linkDataOBject = DataAccess.get("WorkflowLinks",(Criteria)null);
			boolean isCustomizedBusinessWorkflowConfigured = false;
			if(AdminUtil.getRefValue("HAS_USER_DEFINED_WORKFLOWS"))
			{
				isCustomizedBusinessWorkflowConfigured = true;
			}

			Iterator itr ;
			ArrayList<Properties> arrayList=new ArrayList<Properties>();

			if(ClientUtil.checkAuthorization(request,new long[]{8000L}))
			{
				Criteria c=new Criteria(new Column("WorkflowLinks","WORKFLOWLINK_ID"),new Integer[]{8,9},8);

				itr=linkDataOBject.getRows("WorkflowLinks",c);

				while(itr.hasNext())
				{
					r=(Row) itr.next();


					Properties p=new Properties();

					p.setProperty("displayName",(String) r.get("DISPLAY_NAME"));
					p.setProperty("id",(String) r.get("TILE_NAME"));
					p.setProperty("url",(String) r.get("URL"));
					p.setProperty("desc",(String) r.get("DESCRIPTION"));

					// Properties equality compares all entries, so a tile identical in every field
					// to a listed one is skipped.
					if(!arrayList.contains(p)){
						arrayList.add(p);
					}
					// Link 8 becomes the default only when the request named no tile and no
					// user-defined workflows exist. Once selectedTile is set, later rows cannot
					// replace it.
					if (!isCustomizedBusinessWorkflowConfigured && ((Integer)r.get("WORKFLOWLINK_ID")).intValue() == 8 && selectedTile == null ) 
					{
						selectedTile = (String) r.get("TILE_NAME");
						path = (String) r.get("URL");
					}
				}

				tilesTable.put(3L, arrayList);
			}

			// Same check as above, so categories 3 and 2 are either both present or both absent.
			if(ClientUtil.checkAuthorization(request,new long[]{8000L}))
			{
				arrayList=new ArrayList<Properties>();
				Criteria c=new Criteria(new Column("WorkflowLinks","WORKFLOWLINK_ID"),new Integer[]{4,5,6},8);

				itr=linkDataOBject.getRows("WorkflowLinks",c);

				while(itr.hasNext())
				{
					r=(Row) itr.next();
					Integer workflowlinkId = (Integer)r.get("WORKFLOWLINK_ID");
					// Link 5 expands into one tile per distinct workflow element, with name and
					// description from that board's details.
					if(workflowlinkId == 5){
						ArrayList availableWFelementsList = WorkFlowUtil.getDistinctWFElement();
						// Starts at index 1, so element 0 never gets a tile.
						for(int index= 1;index < availableWFelementsList.size();index++){
							Properties p=new Properties();
							String url = (String) r.get("URL");
							Integer boardId = (Integer)availableWFelementsList.get(index);
							// For board 7, "7&selectedTechId=7" is appended to the stored URL and
							// the tile id becomes TILE_NAME followed by 7.
							url = url+""+boardId+"&selectedTechId="+boardId;
							ArrayList boardDetailsList = WorkFlowUtil.getBoardDetails(boardId);
							Properties prop = (Properties)boardDetailsList.get(0);
							String displayName = prop.getProperty("BOARD_NAME");
							String desc = prop.getProperty("DESCRIPTION");
							p.setProperty("displayName",displayName);
							p.setProperty("id",(String) r.get("TILE_NAME")+boardId);
							p.setProperty("url", url);
							p.setProperty("desc",desc);
							arrayList.add(p);
						}
					}else{
						Properties p=new Properties();
						p.setProperty("displayName",(String) r.get("DISPLAY_NAME"));
						p.setProperty("id",(String) r.get("TILE_NAME"));
						p.setProperty("url",(String) r.get("URL"));
						p.setProperty("desc",(String) r.get("DESCRIPTION"));
						if(!arrayList.contains(p)){
							arrayList.add(p);
						}
					}          	
				}

				tilesTable.put(2L, arrayList);		
			}

			arrayList=new ArrayList<Properties>();


			// For each usable board, its top-level rows (PARENT_ID 1) are resolved to their
			// WorkflowLinks rows; a link reached through several boards is listed once.
			for( Long userBoard : userBoards ) 
			{
				if(WorkFlowClientUtil.isEnabled(loginId, new Integer(userBoard.intValue())) )
				{
					Criteria cri=new Criteria(new Column("WFLinksToWFBoard","PARENT_ID"),1L,0);					
					cri = cri.and(new Criteria(new Column("WFLinksToWFBoard","BOARD_ID"),userBoard,0));

					Iterator tilesIterator = tilesDataObject.getRows("WFLinksToWFBoard", cri);

					while(tilesIterator.hasNext())
					{
						r = (Row) tilesIterator.next(); 

						Integer workflowLinkId = (Integer)r.get("WORKFLOWLINK_ID");
						Criteria c=new Criteria(new Column("WorkflowLinks","WORKFLOWLINK_ID"),workflowLinkId,0);
						Row linkRow = linkDataOBject.getRow("WorkflowLinks", c);





						Properties p=new Properties();

						p.setProperty("displayName",(String) linkRow.get("DISPLAY_NAME"));
						p.setProperty("id",(String) linkRow.get("TILE_NAME"));
						p.setProperty("url",(String) linkRow.get("URL"));
						p.setProperty("desc",(String) linkRow.get("DESCRIPTION"));

						if(!arrayList.contains(p)){
							arrayList.add(p);
						}
						// Tile and path are filled independently and only while empty. A requested
						// tile therefore keeps its name but still takes link 2's URL.
						if(workflowLinkId == 2){
							if(selectedTile == null){
								selectedTile=(String) linkRow.get("TILE_NAME");
							}
							if(path == null){
								path = (String) linkRow.get("URL");
							}
						}

					} //end while()


				}
			}


			tilesTable.put(1L, arrayList);

			Enumeration enumerator=tilesTable.keys();
			// Fallback that takes the first entry of the first non-empty category. Hashtable
			// enumeration does not follow key order, so which category wins depends on hashing.
			// The loop stops once either value is set.
			while(selectedTile == null && enumerator.hasMoreElements() && path == null)
			{
				ArrayList list=tilesTable.get(enumerator.nextElement());
				if(list.size()>0)
				{
					Properties prop=(Properties) list.get(0);
					selectedTile=(String) prop.get("id");
					path=(String) prop.get("url");
				}
			}


			request.setAttribute("selectedTile",selectedTile);
			request.setAttribute("tilesTable", tilesTable);

		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		// Built even after an exception, so the path may be null.
		forward=new ActionForward("url",path,false);
		return forward;
	}

	/**
	 * Returns {selectedTile, path, tilesTable}, where tilesTable holds category objects at index 0
	 * (requests), 1 (delegation) and 2 (configurations). Module names come in the request locale
	 * and in US English, and URLs come from ROUTE. On an exception, keys not yet put are missing.
	 */
	public static JSONObject getWorkflowTabs(HttpServletRequest request){

		Row r;
		JSONObject tabs = new JSONObject();
		JSONObject json= new JSONObject();
		String path=null;

		String selectedTile = null;

		try 
		{
			JSONArray tilesTable = new JSONArray();
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			AdventNetResourceBundle rbEng = ResourceBundleMgr.getInstance().getResourceBundle(Locale.US);
			
			// Unlike `execute`, this takes only enabled boards, and self requesters also get the
			// self-requester board.
			ArrayList<Long> userBoards = WorkFlowUserHandler.getEnabledBoardsForUser(loginId);

			if(SelfRequesterUtil.isSelfRequester(loginId)){
				userBoards.add(WorkFlowUserHandler.SELF_REQUESTER_BOARD_ID);
			}
			if(loginId == 1 && userBoards.isEmpty()){
				userBoards.add(new Long(1));
				loginId = null;
			}

			SelectQuery sq = new SelectQueryImpl(new Table("WFLinksToWFBoard"));
			sq.addSelectColumn(new Column(null, "*"));
			SortColumn sortColumn = new SortColumn("WFLinksToWFBoard", "PRIORITY", true);
			sq.addSortColumn(sortColumn);
			DataObject tilesDataObject = DataAccess.get(sq);
			DataObject linkDataOBject = DataAccess.get("WorkflowLinks",(Criteria)null);
			boolean isCustomizedBusinessWorkflowConfigured = false;
			if(AdminUtil.getRefValue("HAS_USER_DEFINED_WORKFLOWS"))
			{
				isCustomizedBusinessWorkflowConfigured = true;
			}

			Iterator itr ;
			ArrayList<Properties> arrayList=new ArrayList<Properties>();

			if(ClientUtil.checkAuthorization(request,new long[]{8000L}))
			{
				Criteria c=new Criteria(new Column("WorkflowLinks","WORKFLOWLINK_ID"),new Integer[]{8,9,10},8);

				itr=linkDataOBject.getRows("WorkflowLinks",c);

				while(itr.hasNext())
				{
					r=(Row) itr.next();


					Properties p=new Properties();

					p.setProperty("MODULE_NAME",rb.getString((String) r.get("DISPLAY_NAME")));
					p.setProperty("MODULE_NAME_EN",rbEng.getString((String) r.get("DISPLAY_NAME")));
					p.setProperty("MODULE_ID",(String) r.get("TILE_NAME"));
					p.setProperty("URL",(String) r.get("ROUTE"));
					p.setProperty("desc",(String) r.get("DESCRIPTION"));

					if(!arrayList.contains(p)){
						arrayList.add(p);
					}
					if (!isCustomizedBusinessWorkflowConfigured && ((Integer)r.get("WORKFLOWLINK_ID")).intValue() == 8 && selectedTile == null ) 
					{
						selectedTile = (String) r.get("TILE_NAME");
						path = (String) r.get("ROUTE");
					}
				}
				json = new JSONObject();
				json.put("MODULE_CATEGORY_ID",3L);
				json.put("MODULE_CATEGORY_NAME",rb.getString("admp.workflow.layout.heading_configurations"));
				json.put("modules",FcJSONUtility.listToJSONArray(arrayList));

				// Putting at index 2 of an empty array pads indexes 0 and 1 with JSONObject.NULL,
				// which the later puts at 1 and 0 replace.
				tilesTable.put(2,json);
			}

			if(ClientUtil.checkAuthorization(request,new long[]{8000L}))
			{
				arrayList=new ArrayList<Properties>();
				Criteria c=new Criteria(new Column("WorkflowLinks","WORKFLOWLINK_ID"),new Integer[]{4,5,6},8);

				itr=linkDataOBject.getRows("WorkflowLinks",c);

				while(itr.hasNext())
				{
					r=(Row) itr.next();
					Properties p=new Properties();
					p.setProperty("MODULE_NAME",rb.getString((String) r.get("DISPLAY_NAME")));
					p.setProperty("MODULE_NAME_EN",rbEng.getString((String) r.get("DISPLAY_NAME")));
					p.setProperty("MODULE_ID",(String) r.get("TILE_NAME"));
					p.setProperty("URL",(String) r.get("ROUTE"));
					p.setProperty("desc",(String) r.get("DESCRIPTION"));
					if(!arrayList.contains(p)){
						arrayList.add(p);
					}
				}
				json = new JSONObject();
				json.put("MODULE_CATEGORY_ID",2L);
				json.put("MODULE_CATEGORY_NAME",rb.getString("admp.workflow.layout.heading_delegation"));
				json.put("modules",FcJSONUtility.listToJSONArray(arrayList));
				tilesTable.put(1,json);
			}

			JSONArray requestList = new JSONArray();


			for( Long userBoard : userBoards ) 
			{ 
				// A self requester passes for every board, enabled or not.
				if((WorkFlowClientUtil.isEnabled(loginId, userBoard.intValue())) || SelfRequesterUtil.isSelfRequester(loginId))
				{

					Criteria cri=new Criteria(new Column("WFLinksToWFBoard","PARENT_ID"),1L,0);					
					cri = cri.and(new Criteria(new Column("WFLinksToWFBoard","BOARD_ID"),userBoard,0));

					Iterator tilesIterator = tilesDataObject.getRows("WFLinksToWFBoard", cri);

					while(tilesIterator.hasNext())
					{
						r = (Row) tilesIterator.next(); 

						Integer workflowLinkId = (Integer)r.get("WORKFLOWLINK_ID");
						
						// requestList is indexed by link id, so a slot is non-null only if an
						// earlier board already placed that link, and the first board wins.
						if(!requestList.isNull(workflowLinkId)){
							continue;
						}
						Criteria c=new Criteria(new Column("WorkflowLinks","WORKFLOWLINK_ID"),workflowLinkId,0);
						Row linkRow = linkDataOBject.getRow("WorkflowLinks", c);


						Properties p=new Properties();
						p.setProperty("MODULE_NAME",rb.getString((String) linkRow.get("DISPLAY_NAME")));
						p.setProperty("MODULE_NAME_EN",rbEng.getString((String) linkRow.get("DISPLAY_NAME")));
						p.setProperty("MODULE_ID",(String) linkRow.get("TILE_NAME"));
						p.setProperty("URL",(String) linkRow.get("ROUTE"));
						p.setProperty("desc",(String) linkRow.get("DESCRIPTION"));

						// Placing at the link id pads unused lower slots with NULL, so request
						// modules end up in ascending link id order, not PRIORITY. For example,
						// links 7 then 2 fill slots 2 and 7, and after cleanup the list is [2, 7].
						requestList.put(workflowLinkId.intValue(), p);
								
						// Only link 2 reached through board 1 sets the defaults here.
						if(userBoard == 1L && workflowLinkId == 2){
							if(selectedTile == null){
								selectedTile=(String) linkRow.get("TILE_NAME");
							}
							if(path == null){
								path = (String) linkRow.get("ROUTE");
							}
						}

					}
				}
			}
			
			// Walks backwards so removing a slot does not shift indexes still to be checked.
			for(int i=requestList.length() -1 ; i>=0 ;i--){
				if(requestList.isNull(i)){
					requestList.remove(i);
				}
			}
			
			json = new JSONObject();
			json.put("MODULE_CATEGORY_ID",1L);
			json.put("MODULE_CATEGORY_NAME",rb.getString("admp.workflow.layout.heading_requests"));
			json.put("modules",requestList);
			tilesTable.put(0, json);


			/* Inorder do get the default redirect url if not initialised. */
			if(path == null){
				// Categories are scanned in index order. The inner loop overwrites path for each
				// module, so the result is the last module's URL in the first non-empty category.
				// selectedTile stays unset by this step.
				for(int i=0;i<tilesTable.length();i++){
					JSONObject tile = tilesTable.getJSONObject(i);
					JSONArray modules = tile.getJSONArray("modules");
					if(modules.length() > 0){
						for(int j=0;j<modules.length();j++){
							JSONObject module = modules.getJSONObject(j);
							path = module.getString("URL");
						}
						break;
					}
				}
			}


			// org.json drops a key put with a null value, so a still-null selectedTile or path is
			// absent from the result.
			tabs.put("selectedTile",selectedTile);
			tabs.put("path",path);
			tabs.put("tilesTable",tilesTable);

		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		return tabs;

	}
}
