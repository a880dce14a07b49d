/*
 * A Struts action that lets a user run one SQL statement against the product database and shows
 * the outcome on the "page" forward. execute first reads two switches from the ADSRunQueryParams
 * table: whether the feature is on, and whether all users may use it. It resolves the caller's
 * rights and stores both answers as CONFIG. When the EXECUTE parameter is present, it validates
 * the query, runs it through executeQuery or executeUpdate depending on its leading keyword, and
 * stores RESULT. The static setters and getters maintain the same table rows, including the
 * comma-separated list of enabled keywords that validateQuery checks.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSProductAuthenticator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.logging.Level;
import java.util.logging.Logger;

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

	private static Logger                logger          = Logger.getLogger("ADSLogger");
	/**
	 * Keywords whose statements return rows; executeQuery renders their results as a table.
	 */
	public static String 			 eQTasks[]       = {"SELECT","DESC","SHOW"};
	/**
	 * Keywords run through executeUpdate, which reports only an affected-row count.
	 */
	public static String 			 eUTasks[]       = {"INSERT","CREATE","DELETE","DROP","UPDATE","ALTER"};
	/**
	 * PARAM_NAME key in ADSRunQueryParams for the on/off switch; authConfig and enabledTasks are
	 * keys in the same table, while superAdminParam is looked up through
	 * CommonUtil.getProductParamValue.
	 */
	public static String                runQueryConfig = "ENABLE_RUN_QUERY";
	public static String			    authConfig     = "ALLOW_ALL_USERS";
	public static String                superAdminParam = "PRODUCT_AUTHENTICATION_CLASS";
	public static String				enabledTasks	= "SQL_TASKS";

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			//Get the Configurations for Run Query
                        JSONObject config = new JSONObject();
                        // Starts true so that, when getAuthConstraint reports all users allowed,
                        // no authenticator is consulted and every caller passes the rights check.
                        Boolean isSuperAdmin = true ;
                        boolean isConfigEnabled = getQueryConfig();
                        config.put("CONFIGENABLED", isConfigEnabled);
                        if(!getAuthConstraint()){
                                String className = CommonUtil.getProductParamValue(superAdminParam);
                                // With no configured class the base authenticator is used;
                                // otherwise the named class is instantiated reflectively and must
                                // extend ADSProductAuthenticator, or the cast fails, the outer
                                // catch prints it, and CONFIG is never set.
                                ADSProductAuthenticator authenticator = (className == null) ? new ADSProductAuthenticator() : (ADSProductAuthenticator) Class.forName(className).newInstance();
                                isSuperAdmin = authenticator.isProductSuperAdmin(request);
                        }
                        config.put("AUTHCONSTRAINT",isSuperAdmin);
                        request.setAttribute("CONFIG",config);

			// The page can be shown without running anything; only a request carrying EXECUTE
			// triggers validation and execution.
			if(request.getParameter("EXECUTE") != null)
			{
				// Get the parameters from the request
				String sqlQuery = request.getParameter("QUERY");
				if (sqlQuery != null)
				{
					sqlQuery = sqlQuery.trim();
				}
				logger.log(Level.INFO,"Inside RunQuery() - SQL Query is " + sqlQuery);
				JSONObject result = new JSONObject();
				result.put("QUERY",sqlQuery);
				try
				{
					// Checked here rather than earlier so that a refusal still comes back as an
					// ERROR_MESSAGE inside RESULT, alongside the echoed QUERY.
					if (!isConfigEnabled || isSuperAdmin == null || !isSuperAdmin)
					{
						throw new Exception("Operation not permitted.");
					}
					//Doing the query validation
					validateQuery(sqlQuery, result);
					// Execute Query and Get Result
					String sqlTask = result.getString("SQL_TASK").toUpperCase(Locale.ENGLISH);
					if (Arrays.asList(eQTasks).contains(sqlTask))
					{
						result.put("ROWS",executeQuery(sqlQuery));
					}
					else if (Arrays.asList(eUTasks).contains(sqlTask))
					{
						result.put("ROWS_AFFECTED",executeUpdate(sqlQuery));
					}
				}
				catch(Exception e)
				{
					// Every failure, whether from validation or from the database, reaches the
					// page through its message rather than being rethrown.
					result.put("ERROR_MESSAGE", e.getMessage());
				}
				request.setAttribute("RESULT", result);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return mapping.findForward("page");
	}

	/**
	 * Accepts a query only if exactly one of the nine known keywords appears, once, at position 0,
	 * with no semicolon followed by more text, and that keyword is in the enabled list; the chosen
	 * keyword is written to result as SQL_TASK. For example, "SELECT * FROM T WHERE A IN (SELECT B
	 * FROM U)" finds SELECT twice and is refused, while "SELECT UPDATE_TIME FROM T" passes because
	 * the underscore keeps \bUPDATE\b from matching.
	 */
	private static void validateQuery(String query, JSONObject result) throws Exception
	{
		try
		{
			if (query == null)
			{
				throw new Exception("Please type the query and click on Execute Query button.");
			}
			List<String> sqlTasks = getConfiguredSQLTasks();
			if (sqlTasks == null)
			{
				throw new Exception("Problem with the configuration. Please contact the application support team.");
			}
			query = query.toUpperCase(Locale.ENGLISH);
			boolean isTaskAvail = false;
			String taskName = null;
			List list = new ArrayList(Arrays.asList(eQTasks));
			list.addAll(Arrays.asList(eUTasks));
			Object supportedTasks[] = list.toArray();
			for (Object taskObj : supportedTasks)
			{
				String sqlTask = taskObj.toString();
				boolean isEnabled = sqlTasks.contains(sqlTask);
				// DESC is anchored to the start so that a trailing ORDER BY ... DESC in a SELECT
				// is not counted as a second keyword; every other keyword may match anywhere on
				// word boundaries.
				Matcher taskMatcher = Pattern.compile("DESC".equals(sqlTask) ? "^DESC(RIBE)?\\b" : "\\b" + sqlTask + "\\b").matcher(query);
				if (taskMatcher.find())
				{
					// The second find call checks for a repeat of the same keyword after its first
					// match.
					if (isTaskAvail || taskMatcher.start() != 0 || taskMatcher.find() || Pattern.compile(";\\s*\\S").matcher(query).find())
					{
						throw new Exception("Operation not permitted. The specified SQL Query contains multiple subqueries. Please use single query and try again.");
					}
					isTaskAvail = true;
					// A keyword that is present but not enabled still sets isTaskAvail, so
					// taskName stays null and the query is refused below; with only SELECT
					// enabled, "UPDATE T SET A=1" ends with no SQL_TASK.
					if (isEnabled)
					{
						taskName = sqlTask;
					}
				}
			}
			result.put("SQL_TASK", taskName);
			// An empty query matches no keyword and is refused here as well.
			if (taskName == null)
			{
				throw new Exception("Operation not permitted. Please try with other query.");
			}
		}
		catch (Exception e)
		{
			// Rewrapping keeps only the message, which is all that execute shows.
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Reads the enabled keywords from the SQL_TASKS row. With no row, or a row with a null value,
	 * only SELECT is enabled. The stored text is split on commas with optional surrounding spaces,
	 * so "SELECT , UPDATE" gives SELECT and UPDATE. Entries are matched case-sensitively against
	 * the uppercase keywords. If the lookup fails, the exception is printed and the list built so
	 * far, normally empty, is returned, so no keyword is enabled.
	 */
	private static List<String> getConfiguredSQLTasks()
	{
		List<String> sqlTasks = new ArrayList<String>();
		try
		{
			Criteria c = new Criteria(Column.getColumn("ADSRunQueryParams","PARAM_NAME"),enabledTasks,0);
			DataObject dO = CommonUtil.getPersistence().get("ADSRunQueryParams",c);
			if(!dO.isEmpty())
			{
				Row r = dO.getRow("ADSRunQueryParams");
				String vals = r.get("PARAM_VALUE") != null ? (String)r.get("PARAM_VALUE") : "SELECT";
				sqlTasks = Arrays.asList(vals.split("\\s*,\\s*"));
			}
			else
			{
				sqlTasks.add("SELECT");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return sqlTasks;
	}

	/**
	 * Runs a data-changing or DDL statement on its own connection and returns the driver's update
	 * count; errors are logged with the query and rethrown to execute. The statement is closed
	 * before the connection, and close failures are only logged so they do not replace the result.
	 */
	private static int executeUpdate(String query) throws Exception
	{
		int affectedRows = 0;
		Connection conn = null;
		Statement stmt = null;
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			affectedRows = stmt.executeUpdate(query);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO,"Problem while executing RunQuery() - executeUpdate method. SQL Query is " + query,e);
			throw e;
		}
		finally
		{
			if(stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch(Exception e)
				{
					logger.log(Level.INFO," ",e);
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
		return affectedRows;
	}

	/**
	 * Runs a row-returning statement and returns JSON with three parallel lists: the column
	 * labels, each column's table name as the driver reports it, and the rows as lists of strings.
	 */
	private static JSONObject executeQuery(String query) throws Exception
	{
		Connection conn = null;
		ResultSet rs = null;
		Statement stmt = null;
		JSONObject returnedRows = new JSONObject();
		Vector dataVector = new Vector();		// to store the values
		Vector headerVector= new Vector();		// to store headers of the resultset
		Vector headerTableNameVector = new Vector();	// to store the table names of the columns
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
			// Masking is decided by column label, case-insensitively, so any column selected under
			// the alias password is also shown as asterisks.
			boolean isPasswordField[] = new boolean[columnCount];
			for (int i = 1; i <= columnCount; i++ )
			{
				String header = rsMetaData.getColumnLabel(i).trim(); // getColumnLabel instead of getColumnName
				headerVector.addElement(header);
				isPasswordField[i-1] = header.equalsIgnoreCase("password");
				String headerTableName = rsMetaData.getTableName(i).trim();
				headerTableNameVector.addElement(headerTableName);	// stored the table names for the headers

			}
			int rowsReturned=0;
			while(rs.next())
			{
				// The count is checked before a row is stored, so the whole query fails once a row
				// is read after more than 500 have been collected; no partial result is returned.
				if (rowsReturned > rowCount)
				{
					logger.log(Level.INFO,"Number of rows exceeds " + rowCount +  ". Please use limit to ensure that no more than " + rowCount + " rows are returned");
					throw new Exception("Number of rows exceeds " + rowCount +  ". Please use limit to ensure that no more than " + rowCount + " rows are returned");
				}
				Vector tempVect = new Vector();
				for (int ii = 1; ii <= columnCount; ii++ )
				{
					if(isPasswordField[ii-1])
					{
						tempVect.addElement("***********");
					}
					else
					{
						// getString gives null for SQL NULL values, and that null is stored as it
						// is.
						String str = rs.getString(ii);
						tempVect.addElement(str);
					}
				}
				dataVector.addElement(tempVect);
				rowsReturned++;
			}
		}
		catch (Exception ee)
		{
			logger.log(Level.INFO,"Problem while executing RunQuery() - executeUpdate method. SQL Query is " + query + " Problem: " + ee.getMessage(),ee);
			throw ee;
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{
					logger.log(Level.INFO," ",e);
				}
			}
			if(stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch(Exception e)
				{
					logger.log(Level.INFO," ",e);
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


	/**
	 * Creates or updates the ENABLE_RUN_QUERY row with "true" or "false"; failures are printed and
	 * not rethrown.
	 */
	public static void setQueryConfig(boolean stat) throws Exception
	{
		try{
                        Criteria c = new Criteria(Column.getColumn("ADSRunQueryParams","PARAM_NAME"), runQueryConfig, 0);
		        DataObject dO = CommonUtil.getPersistence().get("ADSRunQueryParams",c);
		        Row r = !dO.isEmpty() ? dO.getRow("ADSRunQueryParams") : new Row("ADSRunQueryParams");
		        if (!dO.isEmpty())
		        {
			        r.set("PARAM_VALUE",String.valueOf(stat));
			        dO.updateRow(r);
		        }
		   	else
		   	{
			        r.set("PARAM_NAME",runQueryConfig);
			        r.set("PARAM_VALUE", String.valueOf(stat));
			        dO.addRow(r);
		        }
		        CommonUtil.getPersistence().update(dO);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Defaults to enabled when the row is missing or cannot be read; any stored value other than
	 * "true", in any letter case, reads as disabled.
	 */
	public static boolean getQueryConfig() throws Exception
	{
		boolean val = true;
		try{
			Criteria c = new Criteria(Column.getColumn("ADSRunQueryParams","PARAM_NAME"), runQueryConfig, 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSRunQueryParams",c);
			if(!dO.isEmpty())
			{
				Row r = dO.getRow("ADSRunQueryParams");
				val = Boolean.parseBoolean((String)r.get("PARAM_VALUE"));
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return val;
	}
	/**
	 * Adds each given name that is one of the nine keywords, uppercased, to the stored comma list
	 * unless it is already there; other names are ignored. For example, a stored "SELECT" with {"
	 * update ", "foo"} becomes "SELECT,UPDATE".
	 */
	public static void setSQLoperations(String[] task)throws Exception
	{
		try{

			Criteria c = new Criteria(Column.getColumn("ADSRunQueryParams","PARAM_NAME"),enabledTasks,0);
			DataObject dO = CommonUtil.getPersistence().get("ADSRunQueryParams",c);
			Row r = !dO.isEmpty() ? dO.getRow("ADSRunQueryParams") : new Row("ADSRunQueryParams");
			String vals = r.get("PARAM_VALUE") != null ? (String)r.get("PARAM_VALUE") : "";
			List<String> items = Arrays.asList(vals.split("\\s*,\\s*"));
			for (String s : task)
			{
				if (Arrays.asList(eUTasks).contains(s.trim().toUpperCase()) || Arrays.asList(eQTasks).contains(s.trim().toUpperCase()))
				{
					// With no stored value, vals starts as "", so appending gives ",INSERT" and
					// the leading comma is stripped to "INSERT".
					vals = items.contains(s.trim().toUpperCase()) ? vals : (vals +","+s.trim().toUpperCase()).replaceAll("^,","");
				}
			}
			if(!dO.isEmpty())
			{
				 r.set("PARAM_VALUE",vals);
                                 dO.updateRow(r);
			}
			else
			{
				r.set("PARAM_NAME",enabledTasks);
				r.set("PARAM_VALUE", vals);
				dO.addRow(r);
			}
			CommonUtil.getPersistence().update(dO);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Removes the given names, uppercased, from the SQL_TASKS list and writes the list back.
	 */
	public static void delSQLoperations(String[] del)throws Exception
	{
		try
		{
			Criteria c = new Criteria(Column.getColumn("ADSRunQueryParams","PARAM_NAME"),enabledTasks,0);
			DataObject dO = CommonUtil.getPersistence().get("ADSRunQueryParams",c);
			Row r = dO.getRow("ADSRunQueryParams");
			String vals = r.get("PARAM_VALUE") != null ? (String)r.get("PARAM_VALUE") : "";
			List<String> items = new ArrayList<String>(Arrays.asList(vals.split("\\s*,\\s*")));

			for (String s : del)
			{
				if(items.contains(s.toUpperCase()))
				{
					items.remove(s.toUpperCase());
				}
			}
			// List.toString gives "[SELECT, UPDATE]"; the regex drops the brackets and the spaces
			// after commas, leaving "SELECT,UPDATE". Removing every entry stores "", which
			// getConfiguredSQLTasks reads as no keyword enabled rather than as the SELECT default.
			vals = items.toString().replaceAll("[\\[\\]]|(?<=,)\\s+","");
			r.set("PARAM_VALUE", vals);
			dO.updateRow(r);
			CommonUtil.getPersistence().update(dO);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Creates or updates the ALLOW_ALL_USERS row; true lets execute skip the super-admin check.
	 */
	public static void setAuthConstraint(boolean stat)throws Exception
	{
		try
		{
			Criteria c = new Criteria(Column.getColumn("ADSRunQueryParams","PARAM_NAME"), authConfig, 0);
                        DataObject dO = CommonUtil.getPersistence().get("ADSRunQueryParams",c);
			if(!dO.isEmpty()){
				Row r = dO.getRow("ADSRunQueryParams");
				r.set("PARAM_VALUE",String.valueOf(stat));
				dO.updateRow(r);
			}
			else{
				Row r = new Row("ADSRunQueryParams");
				r.set("PARAM_VALUE",String.valueOf(stat));
				r.set("PARAM_NAME",authConfig);
				dO.addRow(r);
			}
			CommonUtil.getPersistence().update(dO);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Defaults to false, so when the row is missing or unreadable, execute asks the authenticator.
	 */
	public static boolean getAuthConstraint() throws Exception
	{
		boolean status = false;
		try{
			Criteria c = new Criteria(Column.getColumn("ADSRunQueryParams","PARAM_NAME"), authConfig, 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSRunQueryParams",c);
			if(!dO.isEmpty())
			{
				Row r = dO.getRow("ADSRunQueryParams");
				status = Boolean.parseBoolean((String)r.get("PARAM_VALUE"));
			} 
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return status;
	}
}
