/*
 * Applies the same organization attribute values chosen in the bean, such as title, department,
 * company or manager, to every user in a stored SID report result. modifyUser runs on the request
 * thread: it refuses to start while an earlier run is unfinished, puts the rows and their count on
 * the request, and starts a ModifyAction thread. That thread modifies each user in turn and sends
 * a per-user status and a running count to the page as script calls. It buffers these calls until
 * out is available, then calls completedAction so another run can start.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ModifyOrganizationAttributeListener extends ModifyUserListener
{
	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

	public ModifyOrganizationAttributeListener()
	{
		this.reportId = new Integer(1003);
	}

	@Override
	public void modifyUser(HttpServletRequest request, ReportBean bean)
	{
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

		try
		{
			// isCompleted guards against overlapping runs and is shared with the worker thread; it
			// is cleared here and set again when the run ends or by the catch below.
			if (!this.isCompleted)
			{
				return;
			}

			this.isCompleted = false;
			this.continueAction = true;

			ArrayList list = null;
			Criteria resultTableCriteria = super.getSIDCriteria(bean);
			Criteria columnSearchCriteria = null;
			Properties p = new Properties();

			// Rows come from the SID report result table keyed by SID_STRING, which the worker
			// later reads from each row.
			p.put("TABLE_NAME", "ADSMSIDReportResult");
			p.put("ATTRIB_COLUMN_NAME", "SID_STRING");

			ArrayList attributeList = ReportAttributeHandler.getInstance()
					.getModifiedColumns(this.reportId);
			list = super.getRows(attributeList, p, true, -1, -1,
					new Hashtable(), resultTableCriteria, columnSearchCriteria,
					new ArrayList());
			Integer count = ReportHandler.getSIDReportCount(
					getGenerationId(), this.resultTableName,
					resultTableCriteria);

			// These are exposed to the page so it can show the user list and total while the
			// thread updates the statuses.
			request.setAttribute("recordsCount", count);
			request.setAttribute("result", list);

			ModifyAction action = new ModifyAction(loginId, bean, list,
					this.getReportAttributeList());

			action.start();
		}
		catch (Exception e)
		{
			// Resetting the flag lets a later request retry when setup fails before the thread
			// starts.
			this.isCompleted = true;
			e.printStackTrace();
		}
	}

	private class ModifyAction extends Thread
	{
		private ArrayList list = null;

		/**
		 * Holds script snippets produced while out is null; they are written, in order, before the
		 * next new message.
		 */
		private ArrayList messageList = null;

		ReportBean bean = null;

		private ArrayList attributeList = null;

		/**
		 * Counts processed users, including failed ones, and is sent to the page after each
		 * status.
		 */
		private int modifyCount = 0;

		private Long loginId = null;

		public ModifyAction(Long loginId, ReportBean b, ArrayList list,
				ArrayList attrib)
		{
			this.loginId = loginId;
			this.bean = b;
			this.list = list;
			this.messageList = new ArrayList();
			this.attributeList = attrib;
			super.setName("ModifyUserAttributeActionThread");
		}

		/**
		 * Writes the buffered snippets first so the page receives statuses in the order users were
		 * processed, then empties the buffer.
		 */
		private void updatePreviousList()
		{
			if (messageList.size() > 0)
			{
				for (int i = 0; i < messageList.size(); i++)
				{
					out.write((String) messageList.get(i));
					out.flush();
				}
				messageList.clear();
			}
		}

		// Escapes text placed inside a single-quoted JavaScript string within a script tag
		private String escapeForScript(String text)
		{
			if (text == null)
			{
				return null;
			}
			// Backslashes are doubled first so that the backslashes added by the later
			// replacements are not doubled again; "<" becomes \x3c so text like </script> cannot
			// close the tag early. Example: O'Neil becomes O\'Neil.
			return text.replace("\\", "\\\\").replace("'", "\\'")
					.replace("\r", "\\r").replace("\n", "\\n")
					.replace("<", "\\x3c");
		}

		private void updateMessage(String sid, String message)
		{
			modifyCount++;
			// Both values are escaped because the message can carry exception text.
			String s = "<script> updateMessage('" + escapeForScript(sid) + "','" + escapeForScript(message)
					+ "')</script>";
			String s1 = "<script> updateCount('" + modifyCount
					+ "')</script>";
			System.out
					.println(" To Be updated Message.. " + s + " and the count : "+ s1);
			// When out is not yet available, the two snippets are queued instead of being dropped.
			if (out != null)
			{
				updatePreviousList();
				out.write(s);
				out.flush();
				out.write(s1);
				out.flush();
			}
			else
			{
				this.messageList.add(s);
				this.messageList.add(s1);
			}
		}

		@Override
		public void run()
		{
			try
			{
				String domains[] = (String[]) bean.get("domains");
				String selectedAttributes[] = (String[]) bean
						.get("selectedAttributes");

				ModifyUserListener listener = (ModifyUserListener) bean
						.getListener();
				// Only the first selected domain is used to find the domain name, so every row is
				// modified in that domain.
				String domainName = DomainUtil.getDomainNamefromDN(domains[0]);

				for (int i = 0; i < list.size(); i++)
				{
					Hashtable result = (Hashtable) list.get(i);
					StringBuffer message = new StringBuffer();
					Properties p;

					String sid = (String) result.get("SID_STRING"); //mandatory

					ArrayList setAttributeList = new ArrayList();

					// Builds one descriptor per selected attribute, valued from the bean entry of
					// the same name. Title, department and company get handler type 3, manager
					// gets type 1, and any other attribute gets no handler type.
					for (int j = 0; j < selectedAttributes.length; j++)
					{
						p = new Properties();
						p.put("ATTRIB_LDAP_NAME", selectedAttributes[j]);
						p.put("ATTRIB_VALUE", bean
								.get(selectedAttributes[j]));
						p.put("ATTRIB_VALUE_COUNT", new Long(1));

						if (selectedAttributes[j].equals("title"))
						{
							p.put("DATA_HANDLER_TYPE", new Long(3));
						}
						else if (selectedAttributes[j].equals("department"))
						{
							p.put("DATA_HANDLER_TYPE", new Long(3));
						}
						else if (selectedAttributes[j].equals("company"))
						{
							p.put("DATA_HANDLER_TYPE", new Long(3));
						}
						else if (selectedAttributes[j].equals("manager"))
						{
							p.put("DATA_HANDLER_TYPE", new Long(1));
						}

						setAttributeList.add(p);
					}

					System.out.println(" MODIFY USER, DOMAIN :  "
							+ DomainUtil.getDomainNamefromDN(domains[0])
							+ " SID : " + sid + " ATTRIBUTELIST : "+ setAttributeList);
					try
					{
						if (setAttributeList.size() != 0)
						{
							// The SID is passed with a null DN, unlike the single-user listener,
							// which passes both.
							ADHandlerForMgmt.modifyUser(domainName, loginId,
									sid, null, setAttributeList,
									new ArrayList(), attributeList, null);
									

							// message is created fresh for each row, so after a successful call it
							// becomes the success text.
							if (message.length() == 0)
								message
										.append(rb
												.getString("client.usermanagement.ModifyOrganizationAttributeListener.successfully_modified"));
							else
								message
										.insert(
												0,
												rb
														.getString("client.usermanagement.ModifyOrganizationAttributeListener.successfully_modified_error")
														+ " : ");
						}
						else
						{
							message
									.insert(
											0,
											rb
													.getString("client.usermanagement.ModifyOrganizationAttributeListener.unable_to_modify_the_user_error")
													+ " : ");
						}
					}
					catch (Exception e)
					{
						// A failure for one user goes into that user's status, and the loop
						// continues with the next row.
						message = new StringBuffer(
								MessageFormat
										.format(
												rb
														.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"),
												e.getMessage()));
					}
					updateMessage(sid, message.toString());
				}

				// Runs after the loop, so isCompleted becomes true again and a new run can start.
				// If an exception breaks the loop, the catch below calls it instead.
				completedAction();

				// Snippets still queued because out never became available are discarded here.
				messageList.clear();
			}
			catch (Exception e)
			{
				// Errors outside the per-row try, such as an empty domains array, stop the
				// remaining rows.
				e.printStackTrace();
				completedAction();
			}
		}
	}
}
