/*
 * Serves an iOS enrollment profile tailored to one request: a new installation ID is generated,
 * recorded against the login and domain in a shared static JSON map, written into a copy of a
 * template profile on disk, and the copy is sent back as a downloadable attachment. Failures are
 * logged rather than thrown, and the finally block flushes and closes the streams.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.profile.ios;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.rmi.server.UID;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class IOSProfileInstallationHandler
{

	private static Logger out = Logger.getLogger(IOSProfileInstallationHandler.class.getName());
	/**
	 * Maps each installation ID to "login-@-domain"; writes here lock on the map object itself.
	 */
	public static JSONObject iIDUSERMAPING = new JSONObject();
	public IOSProfileInstallationHandler()
	{
	}
	
	public static HttpServletResponse installProfile(HttpServletResponse response, String loginName, String domainName) throws Exception
	{
		FileInputStream in = null;
		ServletOutputStream outStream = response.getOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(outStream);
		try
		{		    
			UID installationID = new UID();
			String IID = installationID.toString();
			// The colon-free UID text is both the map key and the value placed into the profile.
			IID=IID.replace(":", "");
			synchronized (iIDUSERMAPING)
			{
				iIDUSERMAPING.put(IID, loginName+"-@-"+domainName);
			}
			String line = null;
			byte[] sendData;
			// Every request rewrites and rereads the same EnrollUser.mobileconfig, so the
			// class-wide lock keeps two requests from mixing their copies.
			synchronized (IOSProfileInstallationHandler.class)
			{
				BufferedReader br = new BufferedReader(new FileReader(".." + File.separator + "MPM" + File.separator + "Certificates" + File.separator+ "Enroll.mobileconfig"));
				BufferedWriter bw = new BufferedWriter(new FileWriter(".." + File.separator + "MPM" + File.separator + "Certificates" + File.separator + "EnrollUser.mobileconfig"));	 
				while ((line = br.readLine()) != null)
				{
					if (line.contains("USER_NAME"))
					{
						// Each USER_NAME on a line becomes the installation ID; other lines are
						// copied unchanged.
						line = line.replace("USER_NAME",IID);
					}
					bw.write(line + "\n");
				}
				br.close();
				bw.close();
				String filePath = ".." + File.separator + "MPM" + File.separator + "Certificates" + File.separator+ "EnrollUser.mobileconfig";
				File file = new File(filePath);
				in = new FileInputStream(file);
				// The buffer is sized from the file length, which also becomes the Content-Length
				// header.
				sendData = new byte[(int) file.length()];
				in.read(sendData);
			}
			// This MIME type marks the download as an iOS configuration profile.
			response.setContentType("application/x-apple-aspen-config;charset=utf-8");
			response.setContentLength(sendData.length);
			response.setHeader("Content-Disposition", "attachment;filename=\"EnrollUser.mobileconfig\"");
			bos.write(sendData, 0, sendData.length);
		}
		catch (Exception e)
		{
			// The exception is swallowed, so the caller still gets the response back.
			out.log(Level.INFO, "Exception occured at installProfile." + e.getMessage());
		}
		finally
		{
			// Each close has its own try, so one failure does not skip the later steps.
			try { bos.flush(); } catch (Exception e1) { out.log(Level.INFO, "Exception occured at installProfile. " + e1.getMessage()); }
			try { in.close(); } catch (Exception e1) { out.log(Level.INFO, "Exception occured at installProfile. " + e1.getMessage()); }
			try { bos.close(); } catch (Exception e1) { out.log(Level.INFO, "Exception occured at installProfile. " + e1.getMessage()); }
			try { response.flushBuffer(); } catch (Exception e1) { out.log(Level.WARNING, Arrays.toString(e1.getStackTrace())); }
			try { outStream.close(); } catch (Exception e1) { out.log(Level.WARNING, Arrays.toString(e1.getStackTrace())); }
		}
		return response;
	}
}
