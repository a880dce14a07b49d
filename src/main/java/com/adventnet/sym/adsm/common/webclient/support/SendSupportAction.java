/*
 * Routes support-page requests to one of two handlers, chosen by the "methodToCall" parameter and
 * called by reflection. One handler either redirects in demo mode or stores the requested file
 * name for the "sendSupport" view. The other reads the sender, message and file name, checks
 * upload access, confirms the file lies under ../logs/support and passes that path to
 * UploadAction, storing the outcome as the "uploaded" request attribute. deleteDir removes a
 * directory tree from the bottom up.
 */
package com.adventnet.sym.adsm.common.webclient.support;

import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SendSupportAction extends HttpServlet {
    private Logger out = Logger.getLogger(SendSupportAction.class.getName());  /* This is a log event object */
    private static String  fs = File.separator;
    private static volatile SendSupportAction instance = null;

    private  SendSupportAction() {
	}

    /**
     * Double-checked locking: the volatile field lets other threads see the finished object, and
     * the second null check inside the lock stops two racing threads from each creating one.
     */
    public static SendSupportAction getInstance() {
        if(instance==null){
            synchronized(SendSupportAction.class ){
                if (instance==null){
                    instance= new SendSupportAction();
                }
            }
        }
        return instance;
    }

    public Object execute(HttpServletRequest request,
            HttpServletResponse response){
        try
        {
            String methodToCall = request.getParameter("methodToCall");
            // Only these two names reach reflection; a missing parameter (null) or any other name,
            // such as "deleteDir", is logged and gives null.
            if (!"sendSupportInfo".equals(methodToCall) && !"uploadSupportFile".equals(methodToCall)) {
                out.log(Level.INFO,"Unsupported method requested");
                return null;
            }
            // getMethod finds only public methods, so both handlers must stay public with exactly
            // this (request, response) signature.
            Method method = this.getClass().getMethod(methodToCall, new Class[]{HttpServletRequest.class,HttpServletResponse.class});
            // An exception thrown inside a handler comes back wrapped in InvocationTargetException
            // and ends in the catch below, so the caller only ever sees null.
            return method.invoke(this, new Object[]{request,response});
        }
        catch(Exception e)
        {
            out.log(Level.INFO,"Exception while invoking method ",e);
            return null;
        }
    }

    public String sendSupportInfo(HttpServletRequest request,
                                      HttpServletResponse response) throws Exception{
    	if(CommonUtil.isDemo()){ 
    		 // Returns null rather than a view name because the redirect has already committed the
    		 // response.
    		 response.sendRedirect("/403Error.do");
    		return null;
    	}
        String fileName = request.getParameter("file");
        request.setAttribute("FileName",fileName);
        return "sendSupport";
    }

    public String uploadSupportFile(HttpServletRequest request,
                                    HttpServletResponse response) throws Exception {

        out.log(Level.WARNING,"Starting Upload .... " );
        String fromAddress=request.getParameter("fromAddress");
        out.log(Level.WARNING,"fromAddress " + fromAddress);
        String userMessage=request.getParameter("userMessage");
        out.log(Level.WARNING,"userMessage " + userMessage);
        String supportFile=request.getParameter("supportfile");
        out.log(Level.WARNING,"supportFile " + supportFile);
        request.setAttribute("FileName",supportFile);
        request.setAttribute("supportfile",supportFile);
        try {
            // The result is only logged; a false value or an exception here does not stop the
            // upload below.
            boolean accessAvailable = UploadAction.checkUploadAccess();
            out.log(Level.WARNING,"Connection got while uploading:" + accessAvailable);

        } catch (Exception e) {
            out.log(Level.WARNING,"Error while obtaining Connection", e);
        }
        try {
            File supportDir = new File(".."+File.separator+"logs"+File.separator+"support");
            // A name like "../../conf/x" resolves outside the base, so "uploaded" is set to false
            // and the view is still shown; a null name makes the File constructor throw, ending in
            // the catch below.
            if (!isWithinDirectory(supportDir, new File(supportDir, supportFile))) {
                out.log(Level.WARNING,"Support file is outside the support folder");
                request.setAttribute("uploaded", false);
                return "sendSupport";
            }
            // The path stays relative, so it resolves against the process working directory, the
            // same base the check above used.
            supportFile = ".."+File.separator+"logs"+File.separator+"support"+File.separator+supportFile;
            boolean uploaded = UploadAction.uploadSupportFile(request,supportFile,fromAddress,userMessage);
            out.log(Level.WARNING,"Uploaded:" + uploaded);
            request.setAttribute("uploaded", uploaded);
            return "sendSupport";
        } catch (Exception e) {
            out.log(Level.WARNING,"Error while obtaining Connection"+e.toString(),e);
        }
        // Reached only when the check or upload threw, leaving no view name.
        return null;
    }

    private static boolean isWithinDirectory(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The trailing separator stops a sibling such as ".../support2/x" from matching
        // ".../support", and rejects the base directory itself.
        return targetPath.startsWith(basePath + File.separator);
    }

    /**
     * Children are deleted before their parent because File.delete fails on a non-empty directory;
     * the first failure returns false at once, leaving the rest in place.
     */
    public static boolean deleteDir(File dir) {
        if(dir.isDirectory())
        {
            String[] dirobject = dir.list();
            for (int i=0; i<dirobject.length; i++)
            {
                boolean success = deleteDir(new File(dir, dirobject[i]));
                if (!success)
                {
                    return false;
                }
            }
        }

      return dir.delete();

    }
}
