/*
 * Renders custom-field cells that hold file-time numbers as dates for the viewing login, showing
 * "-" for a null value.
 */
package com.adventnet.sym.adsm.common.webclient.transformers;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.util.HashMap;

public class CustomFieldsTransformers implements Transformers {

	@Override
	public Object renderCell(AdventNetResourceBundle rb, String columnName, Object value, HashMap attributeProperties,
			HashMap inputValues, boolean isExport) {

		Object finalValue = "";
		Long loginId = (Long)inputValues.get("LOGIN_ID");

		if (value != null) {
			// `TRIM_SIZE` is read here, with no default as in `DefaultTransformers`.
			int trimSize = (Integer) attributeProperties.get("TRIM_SIZE");
			finalValue = getvalue(rb, columnName, value.toString(), trimSize, loginId, isExport);
		} else {
			finalValue = "-";
		}

		return finalValue.toString();
	}

	private String getvalue(AdventNetResourceBundle rb, String columnName, String value, int trimSize, Long loginId,
			boolean isExport) {
		StringBuilder tdCellValue = new StringBuilder();

		// "0" and "-" are never parsed: "-" stays "-", and "0" stays "0" on screen but becomes "-"
		// in exports. Any other value must parse as a long; "abc" throws `NumberFormatException`
		// out of `renderCell`.
		if (!value.equals("0") && !value.equals("-")) {
			Long fileTime = Long.parseLong(value.toString());
			value = DateTimeUtil.getDateFromFileTime(fileTime, loginId);
		}
		else if (isExport) {
			value = "-";
		}
		tdCellValue.append(value.toString());
		return tdCellValue.toString();
	}

}
