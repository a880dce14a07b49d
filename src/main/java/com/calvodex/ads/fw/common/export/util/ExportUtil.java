/*
 * Picks the no-data text for an export item: the item's own message when it has one, otherwise the
 * localized default.
 */
package com.calvodex.ads.fw.common.export.util;

import com.calvodex.ads.fw.common.export.ExportHandler;
import com.calvodex.ads.fw.common.export.itext.ExportItem;

public class ExportUtil 
{
	public static String getExportNoDataMessage(ExportItem exportItem) throws Exception
	{
		String noDataMsg = ExportHandler.i18nText("ads.export.noData");
		if(exportItem != null && exportItem.getNoDataMessage() != null)
		{
			noDataMsg = exportItem.getNoDataMessage();
		}
		return noDataMsg;
	}
}
