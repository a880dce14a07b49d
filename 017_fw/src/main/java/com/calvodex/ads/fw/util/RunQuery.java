/*
 * Runs one SQL statement typed into a web form against the application database and hands the
 * outcome to the "page" forward as a JSON request attribute named RESULT. execute reads the QUERY
 * parameter when EXECUTE is present. validateQuery then finds the single statement keyword that
 * the ADSRunQueryConf table enables. That keyword picks executeQuery, which returns rows, or
 * executeUpdate, which returns a count. Validation and execution failures are stored as
 * ERROR_MESSAGE in the same JSON rather than thrown to the caller.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class RunQuery extends Action
{
	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Keywords here make execute call executeQuery and store ROWS; keywords in eUTasks make it
	 * call executeUpdate and store ROWS_AFFECTED.
	 */
	public static String[] eQTasks = {"SELECT", "DESC", "SHOW"};
	public static String[] eUTasks = {"INSERT", "CREATE", "DELETE", "DROP", "UPDATE", "ALTER"};

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		try
		{
			if(request.getParameter("EXECUTE") != null)
			{
				// With EXECUTE set but no QUERY parameter, trim throws NullPointerException, which
				// the outer catch only prints, so the page is forwarded without RESULT.
				String sqlQuery = request.getParameter("QUERY").trim();

				logger.log(Level.INFO,"Inside RunQuery() - SQL Query is " + sqlQuery);

				JSONObject result = new JSONObject();

				result.put("QUERY", sqlQuery);

				try
				{
					validateQuery(sqlQuery, result);

					// validateQuery stores SQL_TASK before checking it and throws when it is null,
					// so a non-null keyword reaches this line.
					String sqlTask = result.getString("SQL_TASK").toUpperCase(Locale.ENGLISH);

					if(Arrays.asList(eQTasks).contains(sqlTask))
					{
						result.put("ROWS",executeQuery(sqlQuery));
					}
					else if(Arrays.asList(eUTasks).contains(sqlTask))
					{
						result.put("ROWS_AFFECTED", executeUpdate(sqlQuery));
					}
				}
				catch(Exception e)
				{
					// Only the message is kept, so the page shows the text of the first failure
					// and no rows.
					result.put("ERROR_MESSAGE", e.getMessage());
				}

				request.setAttribute("RESULT", result);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return mapping.findForward("page");
	}

	private static void validateQuery(String query, JSONObject result) throws Exception
	{
		try
		{
			if(query == null)
			{
				throw new Exception("Please type the query and click on Execute Query button.");
			}

			JSONObject sqlTasks = getConfiguredSQLTasks();

			if(sqlTasks == null)
			{
				throw new Exception("Problem with the configuration. Please contact the application support team.");
			}

			query = query.toUpperCase(Locale.ENGLISH);

			boolean isTaskAvail = false;
			String taskName = null;

			List list = new ArrayList(Arrays.asList(eQTasks));
			list.addAll(Arrays.asList(eUTasks));

			Object[] supportedTasks = list.toArray();

			for (Object taskObj : supportedTasks)
			{
				String sqlTask = taskObj.toString();

				// A keyword with no configuration row counts as disabled.
				boolean isEnabled = sqlTasks.has(sqlTask) ? sqlTasks.getBoolean(sqlTask) : false;

				// The query was upper-cased above, and the word boundaries stop SELECT from
				// matching inside a word such as SELECTED.
				Matcher matcher = Pattern.compile("\\b" + sqlTask + "\\b").matcher(query);

				// DESC counts only at the very start, so "SELECT A FROM T ORDER BY A DESC" matches
				// SELECT at 0, and its DESC at a later offset is ignored.
				if (matcher.find() && (matcher.start() == 0 || !"DESC".equals(sqlTask)))
				{
					// This rejects a second matched keyword, a keyword not at offset 0, a repeat
					// of the same keyword, or a semicolon followed by more text. For example,
					// "SELECT 1;" passes, but "SELECT * FROM A WHERE X IN (SELECT Y FROM B)" fails
					// on the second find.
					if (isTaskAvail || matcher.start() != 0 || matcher.find() || Pattern.compile(";\\s*\\S").matcher(query).find())
					{
						throw new Exception("Operation not permitted. The specified SQL Query contains multiple subqueries. Please use single query and try again.");
					}
					else
					{
						isTaskAvail = true;
						// A recognised but disabled keyword still marks the query as having its
						// one keyword, but leaves taskName null so the check below rejects it.
						if (isEnabled)
						{
							taskName = sqlTask;
						}
					}
				}
			}

			result.put("SQL_TASK", taskName);

			if(taskName == null)
			{
				throw new Exception("Operation not permitted. Please try with other query.");
			}
		}
		catch(Exception e)
		{
			// Rewrapping keeps only the message text for execute to show.
			throw new Exception(e.getMessage());
		}
	}

	private static JSONObject getConfiguredSQLTasks()
	{
		DataObject dO;
		Iterator<Row> it;
		Row taskRow;
		JSONObject sqlTasks = new JSONObject();

		try
		{
			// Every configuration row is read, since no criteria is given.
			dO = CommonUtil.getCachedPersistence().get("ADSRunQueryConf", (Criteria) null);

			if (!dO.isEmpty())
			{
				sqlTasks = new JSONObject();

				it = dO.getRows("ADSRunQueryConf");

				while(it.hasNext())
				{
					taskRow = it.next();

					// Each row maps an upper-case keyword to its flag; a later row with the same
					// SQL_TASK replaces an earlier one.
					sqlTasks.put((String) taskRow.get("SQL_TASK"), taskRow.get("IS_ENABLED"));
				}
			}
			else
			{
				// An empty table enables only SELECT; an exception above returns an empty object,
				// which leaves every keyword disabled.
				sqlTasks.put("SELECT",true);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return sqlTasks;
	}

	private static int executeUpdate(String query) throws Exception
	{
		int affectedRows = 0;
		Connection conn = null;
		Statement stmt = null;

		try
		{
			// The connection and statement are closed in the finally block whether or not the
			// update succeeds.
			conn = RelationalAPI.getInstance().getConnection();

			stmt = conn.createStatement();

			affectedRows = stmt.executeUpdate(query);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Problem while executing RunQuery() - executeUpdate method. SQL Query is " + query, e);

			throw e;
		}
		finally
		{
			if (stmt != null) 
			{
				try 
				{
					stmt.close();
				}
				catch(Exception e) 
				{
					logger.log(Level.INFO, " ", e); 
				}  
			}

			if(conn != null)
			{
				try
				{
					conn.close();
				}
				catch(Exception e)
				{
					logger.log(Level.INFO," ", e);
				}
			}
		}

		return affectedRows;
	}

	private static JSONObject executeQuery(String query) throws Exception
	{
		Connection conn = null;
		ResultSet rs = null;
		Statement stmt = null;
		JSONObject returnedRows = new JSONObject();

		Vector dataVector = new Vector();		
		Vector headerVector = new Vector();
		Vector headerTableNameVector = new Vector();

		// header holds column labels, headerTableName the table of each column, and tabular one
		// Vector per row in the same column order.
		returnedRows.put("header", headerVector);    
		returnedRows.put("headerTableName", headerTableNameVector);
		returnedRows.put("tabular", dataVector);

		int rowCount = 500;

		try
		{
			conn = RelationalAPI.getInstance().getConnection();

			stmt = conn.createStatement();

			rs = stmt.executeQuery(query);

			ResultSetMetaData rsMetaData = rs.getMetaData();

			int columnCount = rsMetaData.getColumnCount();

			boolean[] isPasswordField = new boolean[columnCount];
			String header;
			String headerTableName;
			int rowsReturned;

			for(int i = 1; i <= columnCount; i++)
			{            
				header = rsMetaData.getColumnLabel(i).trim();

				headerVector.addElement(header);

				// Masking goes by the column label, compared without case, so any column labelled
				// password shows asterisks instead of its value.
				isPasswordField[i - 1] = header.equalsIgnoreCase("password");

				headerTableName = rsMetaData.getTableName(i).trim();

				headerTableNameVector.addElement(headerTableName);
			}   

			rowsReturned = 0;

			Vector tempVect;   
			String str;

			while(rs.next())
			{
				// The check runs before a row is added, so with 500 the 501st row is kept, and a
				// 502nd row throws and discards the whole result.
				if(rowsReturned > rowCount)
				{
					logger.log(Level.INFO,"Number of rows exceeds " + rowCount + ". Please use limit to ensure that no more than " + rowCount + " rows are returned");

					throw new Exception("Number of rows exceeds " + rowCount + ". Please use limit to ensure that no more than " + rowCount  + " rows are returned");
				}

				tempVect = new Vector();                

				for(int ii = 1; ii <= columnCount; ii++)
				{

					if(isPasswordField[ii - 1])
					{
						tempVect.addElement("***********");
					}
					else
					{
						str = rs.getString(ii);

						tempVect.addElement(str);
					}
				}    

				dataVector.addElement(tempVect);

				rowsReturned++;
			}
		}
		catch(Exception ee)
		{	    
			logger.log(Level.INFO,"Problem while executing RunQuery() - executeUpdate method. SQL Query is " + query + " Problem: " + ee.getMessage(), ee);

			throw ee;
		}
		finally
		{	
			// Result set, statement and connection close in that order, and each close failure is
			// only logged so the later ones still run.
			if (rs != null) 
			{
				try 
				{
					rs.close();
				}
				catch(Exception e) 
				{
					logger.log(Level.INFO, " ", e); 
				}  
			} 

			if (stmt != null) 
			{
				try 
				{
					stmt.close();
				}
				catch(Exception e) 
				{
					logger.log(Level.INFO, " ", e);
				}   
			}

			if(conn != null)
			{
				try
				{
					conn.close();
				}
				catch(Exception e)
				{
					logger.log(Level.INFO," ",e);
				}
			}
		}

		return returnedRows;
	}
}
