/*
 * Tiles controller that prepares the tab bar for a page. It reads the tab list that login stored
 * in the session's AUTH_OBJECT and picks the selected tab from the selTab request parameter, or
 * the first tab's NAME if none is given. Both values are set as request attributes for the view.
 */
package com.calvodex.ads.client.common;

import com.calvodex.ads.server.authentication.AuthObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Populates the available tabs and the selected tab for the tab view.
 */
public class TabComponent implements Controller {

    @Override
    public void perform( ComponentContext tileContext, HttpServletRequest request, 
            HttpServletResponse response, ServletContext servletContext )
    {
        HttpSession session = request.getSession();
        // The session must already hold AUTH_OBJECT, otherwise the next line throws a
        // NullPointerException.
        AuthObject authObject = ( AuthObject ) session.getAttribute( "AUTH_OBJECT" );
        HashMap aaaDetails = authObject.getAaaDetails();
        ArrayList availableTabs = ( ArrayList ) aaaDetails.get( "AVAILABLE_TABS" );
        String selectedTab = request.getParameter("selTab");
        // With no selTab parameter, the first entry of the tab list becomes the default. That list
        // must then hold at least one map.
        if( selectedTab == null )
        {
            Map<String, Object> tabs = ( Map ) availableTabs.get( 0 );
            selectedTab = ( String ) tabs.get( "NAME" );
        }
        request.setAttribute( "AVAILABLE_TABS", availableTabs );
        request.setAttribute( "selTab", selectedTab );
    }

    /**
     * Left empty, because all the work happens in perform.
     */
    @Override
    public void execute( ComponentContext tileContext, HttpServletRequest request, 
            HttpServletResponse response, ServletContext servletContext )
    {
        
    }
}
