/*
 * Runs a report on its own thread by driving one listener across every selected container DN. For
 * each DN it resolves the domain, sets the domain and child-OU flag on the listener, registers the
 * listener's base table with the database queue, lets the listener fetch data and then flushes its
 * queue. Errors are recorded on the listener instead of stopping the loop.
 * initializeActionVariables runs once before the loop and completedAction once after it.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.DBQueue;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Action thread for reports. This is a common class for all the reports,
 * which runs the given listener over each selected container.
 */
public class ReportThread extends Thread {
	
	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	private ArrayList containerList = null;

	private ArrayList attributeList = null;

	private AbstractListener listener = null;

	private Hashtable excludeChildOUHash = null;

	private Long loginId = null;

	private AdventNetResourceBundle rb = null;

	public ReportThread(AdventNetResourceBundle rb, Long loginId, ArrayList list,
			ArrayList attributeList, AbstractListener li, Hashtable excludeChildOUHash) {
		this.loginId = loginId;
		this.containerList = list;
		this.attributeList = attributeList;
		this.listener = li;
		this.excludeChildOUHash = excludeChildOUHash;
		this.rb = rb;
		super.setName("ReportActionThread");
	}

	/**
	 * a worker function of the thread that will do actual report and notify the changes.
	 */
	@Override
	public void run() {
		reportLogger.log(Level.FINE,"ReportThread running for the generationID : "+listener.generationId);
		listener.initializeActionVariables();
		// Queue properties are computed once and reused for every container's registration.
		Hashtable tableProps = ListenerUtil.getQueueProps(listener);

		for (int i = 0; i < containerList.size(); i++) {
			String dn = (String) containerList.get(i);
			String domainName = DomainUtil.getDomainNamefromDN(dn);
			String errStr = null;
			try {
				// A null domain means the DN could not be mapped to a domain, so that container is
				// skipped with a console message and nothing is registered for it.
				if (domainName != null) {
					reportLogger.log(Level.FINE,"Running report for genertarion ID : "+listener.generationId+ " for DN : "+dn);
					// Child OUs are included unless the map holds an entry for this exact DN.
					Boolean isExcludeChildOU = Boolean.FALSE;
					if(excludeChildOUHash != null && excludeChildOUHash.containsKey(dn))
					{
						isExcludeChildOU = (Boolean)excludeChildOUHash.get(dn);
					}
					listener.setDomainName(domainName);
					listener.setIsExcludeChildOU(isExcludeChildOU);
					// Registration comes before doAction and updateQueue comes after it, so each
					// container's results are queued under the listener's base table and
					// generation id.
					DBQueue.getInstance().registerForUpdation(
							listener.baseTableName, listener
									.getGenerationId(), tableProps);
					reportLogger.log(Level.INFO,"Getting the Empty Groups from the domain " + domainName);
					listener.doAction(domainName, loginId, dn, attributeList, listener);
					listener.updateQueue();					
				} else {
					System.out.println("Error - Selected OU has been moved in Ad manually" + dn);
				}
			} catch (LocalizedException e) {
				e.printStackTrace();
				// The exception is turned into a localized message and message keys on the
				// listener, plus an error entry stored under the domain name.
				listener.setErrorMessage(e.getMessage(rb));
				listener.setErrorMessageKeys(e.getErrorMsgString());
				errStr = rb.getString(
						"client.reports.RealLastLogonListener.error_while_getting_the_reports_from_the_domain") + " "
						+ domainName + ". " + e.getMessage(rb);
				Hashtable errors = new Hashtable();
				String tempdn = DomainUtil.getDefaultNamingContext(domainName);
				// When the DN is the domain root (its default naming context), the error names the
				// domain; otherwise it names the specific container.
				if(tempdn.equals(dn)) {
					errors.put("INPUT_NAME", domainName);
				}
				else {
					errors.put("INPUT_NAME", dn);
				}
				errors.put("ERROR_MESSAGE", errStr);
				listener.errorList.put(domainName, errors);
				listener.updateErrorStatus(errors);
				System.out.println("LocalizedException: - " + listener.errorMessage);
			} catch (Exception e) {
				// Other exceptions only set the raw message; no error entry is added, and the loop
				// goes on with the next DN.
				e.printStackTrace();
				listener.setErrorMessage(e.getMessage());
			}
		}
		reportLogger.log(Level.INFO,"Completed the Reports for generation ID : "+listener.generationId+ " Count : "+listener.totalCount);
		// Reached after every container has been tried, whether or not any of them failed.
		listener.completedAction();
		reportLogger.log(Level.FINE,"ReportThread finished for the generationID : "+listener.generationId);
	}
}
