package com.calvodex.ads.fw.platform.common.zapp.widget.constant;

public class FwZAppWidgetConstant
{
	/**
	 * How a widget's content is served; the name is what FwWidgets.WIDGET_MODE holds.
	 */
	public enum WidgetMode
	{
		/**
		 * The names are stored in FwWidgets, so renaming one makes valueOf fail for existing rows.
		 */
		SIGMA_HOSTED,
		EXTERNAL_URL_HOSTED,
		DEVELOPMENT_MODE
	}
}
