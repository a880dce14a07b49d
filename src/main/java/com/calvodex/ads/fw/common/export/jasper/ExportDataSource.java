/*
 * Feeds a Jasper master report one row per JasperExportItem, exposing each item's template path,
 * parameter map and inner data source through the JRXML, PARAM and DATA fields. The constructor
 * adds up the total counts of the items backed by an ExportItemDataSource, stamps every item with
 * the export id, and reports that total to the export adapter. next then walks the items in list
 * order, handing each ExportItemDataSource the progress interval derived from the total before
 * getFieldValue reads the current item.
 */
package com.calvodex.ads.fw.common.export.jasper;

import com.calvodex.ads.fw.common.export.ExportData;
import com.calvodex.ads.fw.common.export.constants.ExportConstants;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class ExportDataSource implements JRDataSource {
	public static final String JRXML = "JRXML";
	public static final String PARAM = "PARAM";
	public static final String DATA = "DATA";
	private static Logger logger = Logger.getLogger("ADSLogger");
	List<JasperExportItem> jasperExportItems;
	JasperExportItem exportItem;
	private int processingIndex = 0;
	private int totalEntries = 0;
	private int updateInterval = 1;

	public ExportDataSource(ExportData exportData) {
		this.jasperExportItems = exportData.getExportItems();

		for (JasperExportItem jasperExportItem : jasperExportItems) {
			if (jasperExportItem.getJasperDatasource() instanceof ExportItemDataSource) {
				totalEntries += ((ExportItemDataSource) jasperExportItem.getJasperDatasource()).getTotalCount();
			}
			jasperExportItem.setExportId(exportData.getExportId());
		}
		// A non-numeric property makes parseInt throw, which leaves updateInterval at 1 and skips
		// reporting the total.
		try {
			int updatePercentage = Integer.parseInt(ObjectFactory.getServiceProperty("export.update_interval_on_percentage", "1"));
			// Turns the percentage into a row count: 1% of 2,000 rows gives 20. Integer division
			// gives 0 for 50 rows at 1%, and ExportItemDataSource then reports progress only at
			// the last row of each batch.
			updateInterval = totalEntries * updatePercentage / 100;
			ObjectFactory.getInstance().getExportAdapter().updateTotalEntries(exportData.getExportId(), totalEntries);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while updating total entries", e);
		}
	}

	@Override
	public boolean next() throws JRException {
		// processingIndex only grows, so a second pass over the same instance returns false at
		// once.
		if (processingIndex < jasperExportItems.size()) {
			exportItem = jasperExportItems.get(processingIndex);
			// The interval is pushed just before the item becomes current, replacing the
			// ExportItemDataSource default of 1.
			if (exportItem.getJasperDatasource() instanceof ExportItemDataSource) {
				((ExportItemDataSource) exportItem.getJasperDatasource()).setUpdateInterval(updateInterval);
			}
			processingIndex++;
			return true;
		}
		return false;
	}

	@Override
	public Object getFieldValue(JRField jrField) throws JRException {
		String name = jrField.getName();

		if (JRXML.equals(name)) {
			return ExportConstants.JASPER_SOURCE_PATH + exportItem.getJasperFileName();
		} else if (PARAM.equals(name)) {
			return exportItem.getJasperParams();
		} else if (DATA.equals(name)) {
			return exportItem.getJasperDatasource();
		}
		// Unknown field names come back unchanged as their own value.
		return jrField.getName();
	}

}
