package com.calvodex.o365.server.management;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.common.CommonConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.logging.Level;

/**
 * Tables of the management templates.
 */
public class DBConstants {

	/**
	 * Stays null until a read succeeds, so a failed read is tried again on the next call.
	 */
	private static List<String> templateTables = null;

	/**
	 * The data tables that hold template field values besides ADSTemplateFieldValues: the
	 * DATA_TABLE_NAME of every UI component (ADSUIComponents) that has one. Read once.
	 */
	public static synchronized List<String> getTemplateTables() {
		if (templateTables == null) {
			LinkedHashSet<String> tables = new LinkedHashSet<>();
			try {
				// The criterion selects rows whose DATA_TABLE_NAME is not null.
				DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSUIComponents", new Criteria(Column.getColumn("ADSUIComponents", "DATA_TABLE_NAME"), null, QueryConstants.NOT_EQUAL));
				Iterator<Row> rows = dataObject.getRows("ADSUIComponents");
				while (rows.hasNext()) {
					String tableName = (String) rows.next().get("DATA_TABLE_NAME");
					// Names are trimmed and blanks are dropped. The set removes duplicates and
					// keeps first-seen order.
					if (tableName != null && !tableName.trim().isEmpty()) {
						tables.add(tableName.trim());
					}
				}
				templateTables = new ArrayList<>(tables);
			} catch (Exception e) {
				CommonConstants.logger.log(Level.INFO, "DBConstants:: unable to read the template data tables", e);
				// On failure this returns what was read so far, without caching it.
				return new ArrayList<>(tables);
			}
		}
		// A copy, so callers cannot change the cached list.
		return new ArrayList<>(templateTables);
	}
}
