/*
 * Keeps a role-delegation form's selections of security principals (SIDs), directory objects and
 * role templates across requests. Each selectedX method reads a delimited request parameter,
 * merges new entries into the matching list property of this Struts dynamic form without
 * duplicates, then publishes the result to the session. When a del parameter is present, it
 * instead removes the entry named by delList, or every entry for DeleteAll. Directory object
 * choices resolve against a tree model kept in the session under ApplyTreeModel, which
 * setDirectoryObject builds and later expands for the logged-in technician's default domain.
 */
package com.adventnet.sym.adsm.security.webclient.model;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.model.DirectoryObject;
import com.adventnet.sym.adsm.common.server.model.DirectoryObjectTreeModel;
import com.adventnet.sym.adsm.common.server.model.DirectoryObjectTreeNode;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.DirectoryObjectUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.validator.DynaValidatorForm;

public class ApplyBean extends DynaValidatorForm {

    /**
     * Action id passed, together with the login's domain-action map, to every default-domain
     * lookup here.
     */
    private static Long DELEGATE_ROLE_ACTION_ID= 1805L ;

    /**
     * The mere presence of the del parameter selects delete mode; its value is never read.
     */
    public void selectedSIDs(HttpServletRequest request) {
        String del = null;
        del = request.getParameter("del");
        ArrayList SID_PATH = (ArrayList) get("SID_PATH");
        String str = request.getParameter("selectedSIDS");

        if(del ==null){
            boolean selected =false;
            if(str!=null){
                // selectedSIDS is comma-separated, and each token is added to SID_PATH only if an
                // equal string is not already there. Merging "a,b" into [a] gives [a, b], and a
                // token repeated in the same request is added once.
                StringTokenizer token = new StringTokenizer(str, ",");
                token.countTokens();

                while(token.hasMoreTokens()){
                    selected =false;
                    String tmp = token.nextToken();

                    if(SID_PATH.size()>0){
                        for(int i=0;i<SID_PATH.size();i++){
                            String temp = (String)SID_PATH.get(i);
                            if(temp.equals(tmp))
                                selected =true;
                        }
                        if(!selected)
                            SID_PATH.add(tmp);
                    }
                    else{
                        SID_PATH.add(tmp);
                    }
                }
            }
            // Runs even when selectedSIDS is absent, so the session list is rebuilt from SID_PATH
            // as it stands.
            setSelectedSIDs(SID_PATH,request);
        }

        else{
            String delstr = request.getParameter("delList");
            deleteSIDs( SID_PATH, request, delstr);
        }
    }

    /**
     * Turns SID strings into the Properties rows of the form's sidList whose SID_STRING matches,
     * appending each one to the session list only if that SID is not already there. The existing
     * session list is reused only when it exists and list is non-empty; otherwise a new list is
     * stored, so an empty list resets the session selection to empty.
     */
    public void setSelectedSIDs(ArrayList list, HttpServletRequest request){

        HttpSession session = request.getSession();
        ArrayList selectedSIDList = new ArrayList();
        ArrayList sidList = (ArrayList) get("sidList");

        if(session.getAttribute("selectedSIDList")!=null && list.size()>0){
            selectedSIDList = (ArrayList)session.getAttribute("selectedSIDList");
        }

        for(int i=0; i<list.size() ; i++){

            String selectedSIDName = (String) list.get(i);

            for(int j=0; j<sidList.size() ; j++){
                 Properties prop = (Properties)sidList.get(j);
                 String listSIDName = (String)prop.get("SID_STRING");

                 if(selectedSIDName.equals(listSIDName)){
                    Boolean oldSID =true;

                    for(int k=0;k<selectedSIDList.size();k++){
                        Properties prop1 = (Properties)selectedSIDList.get(k);
                        String selectedSID = (String)prop1.get("SID_STRING");
                        if(selectedSID.equals(listSIDName)){
                            oldSID=false;
                            break;
                        }
                    }
                    if(oldSID)
                        selectedSIDList.add(prop);
                 }
            }
        }

        session.setAttribute("selectedSIDList", selectedSIDList);
    }

    /**
     * Removes one SID, matched by SID_STRING, from both the session list and the form list;
     * DeleteAll clears the form list and sets the session attribute to null. A null delString
     * changes nothing, and the session list is not rebuilt afterwards.
     */
    public void deleteSIDs(ArrayList list, HttpServletRequest request,String delString){
    if(delString!=null){
        HttpSession session = request.getSession();
        if(delString.equals("DeleteAll")){
            list.clear();
            session.setAttribute("selectedSIDList",null);
        }
        else{
            ArrayList selectedSIDList = (ArrayList)session.getAttribute("selectedSIDList");
            for(int i=0;i<selectedSIDList.size();i++){
                Properties prop = (Properties)selectedSIDList.get(i);
                String temp =(String)prop.get("SID_STRING");
                if(temp.equals(delString)){
                    selectedSIDList.remove(i);
                    list.remove(temp);
                }
            }
        }
        }
    }
    /**
     * Only delegates to setDirectoryObject(request).
     */
    public void getADObjects(HttpServletRequest request) throws Exception{

        setDirectoryObject(request);

    }
    /**
     * Builds the initial tree for the technician's default domain, limited to the OUs the request
     * is authorized for, and stores it as ApplyTreeModel, which the node-click overload and
     * setSelectedADOs read. Any failure propagates to the caller.
     */
    public void setDirectoryObject(HttpServletRequest request) throws Exception{

        HttpSession session   = request.getSession();
        Long loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        ADMPAuthObject authObject=(ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        Hashtable domainVsactions = authObject.getDomainActionMap();
        Properties selectedDomain = HDTDomainHandler.getDefaultDomainForTechinician(loginId,domainVsactions,DELEGATE_ROLE_ACTION_ID);
        String domainName =selectedDomain.getProperty("DOMAIN_NAME");
        String rootPath=selectedDomain.getProperty("DEFAULT_NAMING_CONTEXT");
        ArrayList ouList= ClientAuthorizationUtil.getAuthorizedOUList(request, domainName);
        DirectoryObject object = DirectoryObjectUtil.getDirectoryObject(domainName,loginId,rootPath,ouList);
        DirectoryObjectTreeModel model = new DirectoryObjectTreeModel(object) ;

        session.setAttribute("ApplyTreeModel", model);

    }

    /**
     * Expands the stored ApplyTreeModel below a clicked node, so the other overload must have
     * stored the model first. Failures are printed and swallowed, leaving the previous model in
     * place.
     */
    public void setDirectoryObject(String nodeClicked, HttpServletRequest request){
        try{
            HttpSession session   = request.getSession();
            Long loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject=(ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            Hashtable domainVsactions = authObject.getDomainActionMap();
            Properties selectedDomain = HDTDomainHandler.getDefaultDomainForTechinician(loginId,domainVsactions,DELEGATE_ROLE_ACTION_ID);
            String rootPath=selectedDomain.getProperty("DEFAULT_NAMING_CONTEXT");

            DirectoryObjectTreeModel model = (DirectoryObjectTreeModel)session.getAttribute("ApplyTreeModel");
            DirectoryObject object = (DirectoryObject) ((DirectoryObjectTreeNode) model.getRoot()).getUserObject() ;

            // A node is expanded only if it contains the root path after its first character. With
            // root "DC=corp", "OU=Sales,DC=corp" gives 9 and is loaded, while the root itself
            // gives 0 and a node outside the root gives -1; both of those are skipped.
            int index = nodeClicked.indexOf(rootPath);

            if(index > 0 ){
                // Loads children into the existing root object, then wraps that same root in a new
                // model, so the session holds a model built after the change.
                DirectoryObjectUtil.getDirectoryObject(object, nodeClicked, selectedDomain,loginId);
                DirectoryObjectTreeModel newModel = new DirectoryObjectTreeModel(object) ;

                session.setAttribute("ApplyTreeModel", newModel);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same merge and delete flow as selectedSIDs, except that addADOList separates paths with
     * ";;", so "p1;;p2" gives two entries.
     */
    public void selectedADOs(HttpServletRequest request) {
        String del = null;
        del = request.getParameter("del");
        ArrayList ADOBJECT_PATH = (ArrayList)get("ADOBJECT_PATH");
        String str = request.getParameter("addADOList");

        if(del ==null){
            boolean selected =false;
            if(str!=null){
                String result[] = str.split(";;");
                for(int x=0;x<result.length;x++){
                    selected =false;
                    String tmp = (String)result[x];
                    if(ADOBJECT_PATH.size()>0){
                        for(int i=0;i<ADOBJECT_PATH.size();i++){
                            String temp = (String)ADOBJECT_PATH.get(i);
                            if(temp.equals(tmp))
                                selected =true;
                        }
                        if(!selected)
                            ADOBJECT_PATH.add(tmp);
                    }
                    else{
                        ADOBJECT_PATH.add(tmp);
                    }
                }
            }
            // As with SIDs, this runs even without addADOList and re-resolves every stored path.
            setSelectedADOs(ADOBJECT_PATH,request);
        }

        else{
            String delstr = request.getParameter("delList");
            deleteADOs( ADOBJECT_PATH, request, delstr);
        }
    }

    public void setSelectedADOs( ArrayList adoPath, HttpServletRequest request) {
    // Resolves each selected path to its directory object using a tree model kept in the session
        ArrayList selectedADObjectsList = new ArrayList();
        HttpSession session = request.getSession();
        Long loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");

        try{
            // The raw path list is stored before resolution, so it reaches the session even if a
            // later lookup throws.
            session.setAttribute("ADOBJECT_PATH",adoPath);
            ADMPAuthObject authObject=(ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            Hashtable domainVsactions = authObject.getDomainActionMap();
            Properties selectedDomain = HDTDomainHandler.getDefaultDomainForTechinician(loginId,domainVsactions,DELEGATE_ROLE_ACTION_ID);
            String domainName =selectedDomain.getProperty("DOMAIN_NAME");
            DirectoryObject object=null;
            if(adoPath.size()>0){
                for(int i=0;i<adoPath.size();i++){
                    String adoPathString = (String)adoPath.get(i);
                    // Lookup order is ApplyTreeModel, then TreeModel, and only when neither exists
                    // a temporary model rooted at the parent container.
                    if(session.getAttribute("ApplyTreeModel")!=null){
                        object = DirectoryObjectUtil.getDirectoryObject(adoPathString,request,"ApplyTreeModel");
                    }
                    else if(session.getAttribute("TreeModel")!=null){
                        object= DirectoryObjectUtil.getDirectoryObject(adoPathString,request,"TreeModel");
                    }
                    else{
                        System.out.println("Nothing is there in the session");
                        // The parent is everything after the first comma, so "OU=A,DC=x" gives
                        // "DC=x"; a path with no comma gives index -1, and the whole path is used.
                        int index = adoPathString.indexOf(",");
                        String tempString = adoPathString.substring(index+1,adoPathString.length());
                        DirectoryObject tempObject = (DirectoryObject)ADHandler.getDomainObject(domainName,loginId,tempString);
                        DirectoryObjectTreeModel model = new DirectoryObjectTreeModel(tempObject);
                        session.setAttribute("TempTreeModel",model);
                        object = DirectoryObjectUtil.getDirectoryObject(adoPathString,request,"TempTreeModel");
                    }

                    Properties prop = new Properties();

                    if(object==null){ // not found in the session tree model, load it from the parent container
                        int index = adoPathString.indexOf(",");
                        String tempString = adoPathString.substring(index+1,adoPathString.length());

                        DirectoryObject tempObject = (DirectoryObject)ADHandler.getDomainObject(domainName,loginId,tempString);
                        DirectoryObjectTreeModel model = new DirectoryObjectTreeModel(tempObject);
                        session.setAttribute("TempTreeModel",model);
                        object = DirectoryObjectUtil.getDirectoryObject(adoPathString,request,"TempTreeModel");
                    }
                    // Each entry holds the object's ID, name and object class under relativeName,
                    // displayName and objectType, in the order of adoPath.
                    prop.put("relativeName",object.getID());
                    prop.put("displayName",object.getName());
                    prop.put("objectType",object.getObjectClass());
                    selectedADObjectsList.add(prop);
                }
            }

        }
        catch(Exception e){
            // Any exception stops the loop, but entries resolved before it are still stored below,
            // so the session list can be shorter than adoPath.
            e.printStackTrace();
        }

        session.setAttribute("selectedADObjectsList", selectedADObjectsList);
    }

    /**
     * Drops the matching path from the form list, or all paths for DeleteAll, then re-resolves
     * whatever remains. When nothing remains, selectedADObjectsList is set to null, and
     * ADOBJECT_PATH in the session is not refreshed, because only setSelectedADOs writes it.
     */
    public void deleteADOs(ArrayList list, HttpServletRequest request,String delString){
        System.out.println("To be deleted : "+ delString);
        if(delString!=null){
            if(delString.equals("DeleteAll")){
                list.clear();
            }
            else{
                for(int i=0;i<list.size();i++){
                    String temp =(String)list.get(i);
                    if(temp.equals(delString)){
                        list.remove(i);
                    }
                }
            }
             if(list.size()>0)
                setSelectedADOs(list,request);
             else{
                HttpSession session = request.getSession();
                session.setAttribute("selectedADObjectsList",null);
             }
        }
    }

    /**
     * Merges role template names the same way. StringTokenizer treats "||" as a set of delimiter
     * characters, so both "r1||r2" and "r1|r2" give r1 and r2, and a name containing '|' is split.
     */
    public void selectedRoles(HttpServletRequest request) {
        String del = null;
        del = request.getParameter("del");
        ArrayList TEMPLATE_LIST = (ArrayList)get("TEMPLATE_LIST");
        String str = request.getParameter("selectedRolesList");

        if(del ==null){
            boolean selected =false;
            if(str!=null){
                StringTokenizer token = new StringTokenizer(str, "||");
                token.countTokens();

                while(token.hasMoreTokens()){
                    selected =false;
                    String tmp = token.nextToken();

                    if(TEMPLATE_LIST.size()>0){
                        for(int i=0;i<TEMPLATE_LIST.size();i++){
                            String temp = (String)TEMPLATE_LIST.get(i);
                            if(temp.equals(tmp))
                                selected =true;
                        }
                        if(!selected)
                            TEMPLATE_LIST.add(tmp);
                    }
                    else{
                        TEMPLATE_LIST.add(tmp);
                    }
                }
            }
            setSelectedRoles(TEMPLATE_LIST,request);
        }

        else{
            String delstr = request.getParameter("delList");
            deleteRoles( TEMPLATE_LIST, request, delstr);
        }
    }

    /**
     * Same shape as deleteADOs, but for templates; when nothing remains, the session TEMPLATE_LIST
     * becomes null rather than an empty list.
     */
    public void deleteRoles(ArrayList list, HttpServletRequest request,String delString){
        if(delString!=null){
            if(delString.equals("DeleteAll")){
                list.clear();
            }
            else{
                for(int i=0;i<list.size();i++){
                    String temp =(String)list.get(i);
                    if(temp.equals(delString)){
                        list.remove(i);
                    }
                }
            }
             if(list.size()>0)
                setSelectedRoles(list,request);
             else{
                HttpSession session = request.getSession();
                session.setAttribute("TEMPLATE_LIST",null);
             }
        }
    }

    /**
     * Publishes the form's template list under TEMPLATE_LIST with no resolution step.
     */
    public void setSelectedRoles(ArrayList rolesList, HttpServletRequest request) {

        HttpSession session = request.getSession();
        session.setAttribute("TEMPLATE_LIST", rolesList);
    }


}
