/*
 * Lets per-report handlers adjust a ReportQuery before it runs. The base modifyQuery changes
 * nothing and returns true. Executor is built from a report id and type, loads the handler classes
 * registered for that report from the O365ReportInterceptors table, and hands each of them the
 * same query in turn. Handlers are loaded only for report types in the static
 * executableReportTypes set, so for any other type an Executor holds no handlers.
 */
package com.calvodex.o365.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.query.ReportQuery;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class ReportInterceptor {
	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * Filled once in the static block and only read afterwards; a type not listed here, including
	 * null, gets no interceptors.
	 */
	private static HashSet<String> executableReportTypes = new HashSet<>();
	static {
			executableReportTypes.add("USER");
			executableReportTypes.add("MAILBOX");
			executableReportTypes.add("GROUP");
			executableReportTypes.add("CAS_MAILBOX");
			executableReportTypes.add("GROUP_MEMBER");
			executableReportTypes.add("UNLICENSED_USER");
			executableReportTypes.add("ARCHIVE_MAILBOX");
			executableReportTypes.add("SHARED_MAILBOX");
			executableReportTypes.add("MBX_FOLDER_PERMISSION");
			executableReportTypes.add("CALENDAR_FOLDER");	
			executableReportTypes.add("SYNCED_USER");		
			executableReportTypes.add("EX_USER");		
			executableReportTypes.add("MANAGER_USER");		
			executableReportTypes.add("AAD_USER");		
			executableReportTypes.add("EX_RECIPIENTS");		
			executableReportTypes.add("MS_GRAPH_REPORT");		
	}
	
	/**
	 * Returning true lets Executor pass the query on to the next handler, and returning false ends
	 * the chain.
	 */
	public boolean modifyQuery(Long o365AccountId,Long userId,String reportType ,JSONObject ouFilterDetails,ReportQuery selectQuery)throws Exception{
		return true;
	}
	
	public static class Executor extends ReportInterceptor {
		private ArrayList<ReportInterceptor> handlers = new ArrayList<>();
		private Long reportId;
		public Executor(Long reportId,String reportType) {
			this.reportId = reportId;
			if (executableReportTypes.contains(reportType)) {
				initHandlers();
			}
		}

		private void initHandlers() {
			Criteria criteria = new Criteria(Column.getColumn("O365ReportInterceptors", "REPORT_ID"),this.reportId,0);
			try {
				DataObject dataObject = CommonUtil.getPersistence().get("O365ReportInterceptors",criteria);
				// Rows are sorted on PRIORITY with the ascending flag false, so handlers with a
				// higher priority run first.
				dataObject.sortRows("O365ReportInterceptors", new SortColumn[] {new SortColumn("O365ReportInterceptors", "PRIORITY",false)});
				if(!dataObject.isEmpty()) {
					Iterator rows = dataObject.getRows("O365ReportInterceptors");
					while (rows.hasNext()) {
						Row row = (Row) rows.next();
						// Each HANDLER_CLASS must name a ReportInterceptor subclass with a public
						// no-argument constructor. A failure on any row stops loading at that row,
						// and handlers added from earlier rows are kept.
						Class<?> c = Class.forName((String)row.get("HANDLER_CLASS"));
						Constructor<?> constructor = c.getConstructor(null);
						handlers.add((ReportInterceptor)constructor.newInstance(null));
					}				
				}
			} catch (Exception e) {
				logger.log(Level.INFO,e.getMessage(),e);
			}
		}

		@Override
		public boolean modifyQuery(Long o365AccountId,Long userId,String reportType ,JSONObject ouFilterDetails,ReportQuery query)throws Exception{
			for (ReportInterceptor reportInterceptor : handlers) {
				if(!reportInterceptor.modifyQuery(o365AccountId, userId, reportType, ouFilterDetails, query)) {
					break;
				}
			}
			// The result is false whether the loop ran through every handler or stopped early.
			return false;
		}
	}
}
