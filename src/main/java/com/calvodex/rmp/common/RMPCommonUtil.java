package com.calvodex.rmp.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.util.RmpPaths;
import java.io.File;

/**
 * Common helpers of the backup and recovery: the state of the one-time operations of a domain
 * (RMPCommonFlags), the bundled Elasticsearch, and table checks.
 */
public class RMPCommonUtil
{
	/** One row per domain and one-time operation: DOMAIN_ID, OPERATION_TYPE, OPERATION_STATUS. */
	private static final String OPERATIONS_TABLE = "RMPCommonOperationsInfo";

	/** Records that a one-time operation of a domain has started (status 0). */
	public static void addCommonOperationsInfo(Long domainId, int operationType)
	{
		// Failures are only logged, and the caller cannot tell whether the state was recorded.
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get(OPERATIONS_TABLE, operationCriteria(domainId, operationType));
			// An existing row is reset to 0 rather than added again, which keeps one row per
			// domain and operation type.
			if (dataObject.isEmpty())
			{
				Row row = new Row(OPERATIONS_TABLE);
				row.set("DOMAIN_ID", domainId);
				row.set("OPERATION_TYPE", operationType);
				row.set("OPERATION_STATUS", 0);
				dataObject = new WritableDataObject();
				dataObject.addRow(row);
				CommonUtil.getPersistence().add(dataObject);
			}
			else
			{
				updateCommonOperationsInfo(domainId, operationType, 0);
			}
		}
		catch (Exception e)
		{
			LogWriter.general.severe("RMPCommonUtil.addCommonOperationsInfo: " + e);
		}
	}

	/** Sets the state of a one-time operation of a domain. */
	public static void updateCommonOperationsInfo(Long domainId, int operationType, int status)
	{
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get(OPERATIONS_TABLE, operationCriteria(domainId, operationType));
			// With no row for the domain and type, nothing is written; addCommonOperationsInfo
			// must create the row first.
			if (!dataObject.isEmpty())
			{
				// Only the first matching row is changed.
				Row row = dataObject.getFirstRow(OPERATIONS_TABLE);
				row.set("OPERATION_STATUS", status);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		}
		catch (Exception e)
		{
			LogWriter.general.severe("RMPCommonUtil.updateCommonOperationsInfo: " + e);
		}
	}

	/** True when the Elasticsearch bundle is installed under the product. */
	public static boolean isElasticSearchAvailable()
	{
		File bin = new File(RmpPaths.ES_BIN);
		// Either the Unix script or the Windows batch file counts as installed.
		return bin.isDirectory() && (new File(bin, "elasticsearch").exists() || new File(bin, "elasticsearch.bat").exists());
	}

	/** True when the Elasticsearch configuration holds a certificate or key store. */
	public static boolean isESCertificateGenerated()
	{
		// listFiles gives null for a missing or unreadable folder, which counts as no certificate.
		File[] files = new File(RmpPaths.ES_CONF_PATH).listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				String name = file.getName().toLowerCase();
				// Subfolders and empty files do not count. Extensions are compared in lower case,
				// so ".P12" matches.
				if (file.isFile() && file.length() > 0 && (name.endsWith(".p12") || name.endsWith(".jks") || name.endsWith(".pem") || name.endsWith(".crt")))
				{
					return true;
				}
			}
		}
		return false;
	}

	/** True when the table has no row matching the criteria (all rows with null criteria). */
	public static boolean isTableEmpty(String tableName, Criteria criteria, String[] columns) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		if (columns == null || columns.length == 0)
		{
			// With no columns given, all columns are selected.
			query.addSelectColumn(Column.getColumn(tableName, "*"));
		}
		else
		{
			for (String column : columns)
			{
				query.addSelectColumn(Column.getColumn(tableName, column));
			}
		}
		if (criteria != null)
		{
			query.setCriteria(criteria);
		}
		// At most one row is fetched, which is enough to tell empty from not empty.
		query.setRange(new Range(1, 1));
		return CommonUtil.getPersistence().get(query).isEmpty();
	}

	private static Criteria operationCriteria(Long domainId, int operationType)
	{
		return new Criteria(Column.getColumn(OPERATIONS_TABLE, "DOMAIN_ID"), domainId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(OPERATIONS_TABLE, "OPERATION_TYPE"), operationType, QueryConstants.EQUAL));
	}
}
