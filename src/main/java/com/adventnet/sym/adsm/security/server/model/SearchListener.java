package com.adventnet.sym.adsm.security.server.model;

import com.adventnet.sym.adsm.security.server.SearchHandler;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Responsible for Replying to a search request.
 * Search results are passed to SearchHandler and written back to the client.
 **/

public class SearchListener implements com.adventnet.sym.adsm.common.server.model.NativeListener{

    /**
     * One listener runs at most one search at a time. The isCompleted flag is shared between the
     * request thread and the Action thread without volatile.
     */
    private Long searchId                      = null;
    private Action current                     = null;
    private boolean updateNow 				   = true;
    private PrintWriter out 				   = null;
    private long sleepMillis                   = 700;
    private boolean isCompleted                = true;

    public void init(HttpServletRequest request){
    }
    
    public void setWriter(PrintWriter writer){
        out = writer;
    }
    
    /**
     * Each row is stored with SearchHandler under the current searchId and then pushed to the
     * client at once.
     */
    public void addRow(Properties prop){
        SearchHandler.addSearchResult(searchId, prop);
        updateUI(prop); //send informative data back to callback functions
    }
    
    /**
     * This makes three fixed sample rows, five seconds apart. It is what the Action thread runs in
     * place of a real search.
     */
    private void test(){
        try{
            for(int x = 0; x<3; ++x){
                Properties prop = new Properties();
                prop.setProperty("NAME", "name"+x);
                prop.setProperty("OBJECT_CLASS", "objectClass"+x);
                prop.setProperty("LOCATION", "location"+x);
                synchronized(this){
                    if(Thread.currentThread() != current) break;
                    this.addRow(prop);
                }
                Thread.sleep(5000);
            }
        }
        catch(Exception e){e.printStackTrace();}
    }

    /**
     * Registers a new search with SearchHandler and runs it
     * in a background thread.
     * @param userName -- name of the user
     * @param adsPath -- ADS path of the object
     * @param sid -- security principal
     * @param aceList -- list of ACEs
     */
    
    public synchronized void searchACE(String userName, String adsPath, String sid, ArrayList aceList){

        if(!isCompleted) return;      //Returns if there is already a search going on

	isCompleted = false;
	System.out.println("SEARCH TEST 11 ");
	
        try{

		Hashtable prop = new Hashtable();
		prop.put("ADS_PATH", adsPath);		
		prop.put("SECURITY_PRINCIPAL", sid);
		prop.put("USER_NAME", userName);
		prop.put("STATUS", 1);
		prop.put("aceList",aceList);
		
		/**
		This prop is a new hashtable with the in-progress status that is handed to the SearchHandler.
		**/
		
		SearchHandler.add(prop); //now SEARCH_ID has been updated
		searchId = (Long) prop.get("SEARCH_ID");
		System.out.println("SEARCH 11 "+adsPath);
		System.out.println("SEARCH 12 "+sid);
		System.out.println("SEARCH 13 "+aceList);
		Action action = new Action("MAILAGER",adsPath,sid,aceList,this);			
		current = action;
		action.start();
        }
	catch(Exception e){e.printStackTrace(); isCompleted = true;}
    }

    /**
     * sets the value for the updateNow.
     * @param value -- value expressed in the boolean form
     */
     
    public void setUpdateNow(boolean value){
        updateNow = value;
    }
 
    /**
     * returns the value of the instance variable updateNow.
     * @return -- value expressed in the boolean format
     */

    public boolean getUpdateNow(){
        return updateNow;
    }

    // Nothing to be done here
    public void stop(HttpServletRequest request){}
    public void start(Integer id, HttpServletRequest request){}
    
    /**
     * We set this value to update the UI if the user has intentionally stopped the search.
     */
     
    public void stopSearch(){
	isCompleted = true;
    }

    /**
     * Used to display the user name , object type and location to the user
     */
    
    private void updateUI(Properties prop) {
	if(out != null){	    
	    out.write("<script> updateUI('" + escapeJs(prop.getProperty("NAME")) + "','" + escapeJs(prop.getProperty("OBJECT_CLASS")) + "','" + escapeJs(prop.getProperty("LOCATION")) + "')</script>");
	    out.flush();
	}
    }

    /**
     * This also escapes '&', unlike the PermissionObject version, so the values are safe within an
     * HTML script context.
     */
    private static String escapeJs(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    /**
     * Returns true if the Users search is completed.
     * @return boolean value, true if the user search is completed false if in progress.
     */

    public boolean isCompleted() {
	return isCompleted;
    }

    @Override
    public boolean isExcludeChildOU() {
        return false;
    }

    @Override
    public boolean isReturnData() {
        return false;
    }

   @Override
    public boolean isDuplicateResultRow(Properties properties) {
        return false;
    }

    @Override
    public void setIsExcludeChildOU(Boolean aBoolean) {
    }

    @Override
    public void setDomainName(String domainName) {
    }

    @Override
    public void setNativeError(String domainName, Hashtable errorHash) {
    }

    @Override
    public void setNativeError(String domainName, String dcName, Hashtable errorHash) {
    }

    /**
     * Writes the hidden divs holding the result frames.
     */

    private void writeDivTags() {

        out.write("<div id=\"ADObjects\"  style=\"display:none\" height=\"700\" >\n");
	out.write("<iframe frameborder=\"1\" width=\"100%\" name=\"ADObjects\" src=\"Search.do?methodToCall=getADObjects\"> </iframe>\n");
	out.write("</div>\n");
	out.write("<div id=\"SIDs\"  style=\"display:none\" height=\"700\" >\n");
	out.write("<iframe frameborder=\"1\" width=\"100%\" name=\"SIDs\" src=\"Search.do?methodToCall=getSIDs\"> </iframe>\n");
	out.write("</div>\n");
	out.write("<div id=\"Permissions\"  style=\"display:none\" height=\"700\" >\n");
	out.write("<iframe frameborder=\"1\" width=\"100%\" name=\"Permissions\" src=\"Search.do?methodToCall=getPermissions\"> </iframe>\n");
	out.write("</div>\n");	
	
    }
    
    /**
     * Waits until the search is completed and then writes the result frames.
     */
    public void controlUI(){
    
        if(isCompleted){return;}       //Executed concurrently with new search, hence a search could be already over
	boolean actionSet = false;
	while(!isCompleted){
	    try{
		if(!actionSet) // The flag lets in only if an action is yet to be set
		{
		    actionSet = true;
		}
		Thread.sleep(sleepMillis);
                if(sleepMillis == 700)
                    sleepMillis = 200;
	    }
	    catch(Exception e){
	        e.printStackTrace();
		out.write("<b> Error Occurred : "+e.getMessage()+" </b>");
	    }
	}
	// The result frames are only written if the client stream has no error. The writer is then
	// dropped, so later rows are no longer sent to the client.
	if(!out.checkError() && isCompleted){
	    /** 
	    If checkError is false, then the Stream is open.
	    **/
	    writeDivTags();
	    out.flush();
	}
	out = null;
    }

    private class Action extends Thread{  //inner class used to access the outer listener's state

	private String domainName = null;
	private String adsPath = null;
	private String sid = null;
	private ArrayList aceList = null;
	private SearchListener listener = null;
	private Long id = searchId;
	/**
	Constructor for the Action class, takes the domain name, the ADS path, the SID, the ACE list and the listener
	**/
    	public Action(String domain, String ads,String s, ArrayList l, SearchListener li){
	    domainName = domain;
	    adsPath = ads;
	    sid = s;
	    aceList = l;
	    listener = li;
	    super.setName("SearchListenerActionThread");
	}

	/**
	Runs the search in the background, then marks it as completed
	**/
	
	public void run(){	
	    test();
	    // Completion is set before the status update, so controlUI may finish before SearchHandler
	    // records status 0.
	    synchronized(SearchListener.this){
	        if(current == this) isCompleted = true;
	    }
	    SearchHandler.update(id, 0); //sets the status as completed.
	}
    }
}
