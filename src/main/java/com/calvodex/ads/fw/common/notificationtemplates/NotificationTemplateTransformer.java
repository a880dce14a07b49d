/*
 * Turns a notification template's numeric mode column into a localized label for display, falling
 * back to the raw column value when the lookup fails.
 */
package com.calvodex.ads.fw.common.notificationtemplates;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.table.transformer.CommonConfigTransformer;

import java.util.Locale;
import java.util.Map;

public class NotificationTemplateTransformer extends CommonConfigTransformer {

	public static final String DEFAULT_ARGS = "defaultargs";

	public String getModeDisplayValue(Object value, Map<Column, Object> map, Map<Object, Object> additionalArgs) {

		Column default_args[] = (Column[]) additionalArgs.get(DEFAULT_ARGS);
		Locale locale = (Locale) additionalArgs.get("conversionLocale");
		try {
			// Reads the column named by the first entry of the array passed under DEFAULT_ARGS.
			Integer mode = (Integer)  map.get(default_args[0]);
			return I18N.getInstance().getBundle(locale).getString(NotificationTemplatesConstants.Mode.getMode(mode).getKey());
		} catch (Exception e) {
			// Any failure, such as a non-Integer value or an unknown mode or key, shows the raw
			// stored value instead.
			return map.get(default_args[0]).toString();
		}
	}

}
