package com.calvodex.ads.fw.platform.common.zapp.widget;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.platform.common.zapp.widget.constant.FwZAppWidgetConstant.WidgetMode;
import com.calvodex.ads.fw.platform.common.zapp.widget.error.PlatformException;
import com.calvodex.ads.fw.platform.common.zapp.widget.model.FwWidget;
import com.calvodex.ads.fw.platform.common.zapp.widget.model.FwWidgetModule;
import com.calvodex.ads.fw.platform.common.zapp.widget.model.FwWidgetModuleDetail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks a widget before its rows are built, and tells each module's handler of the saved changes.
 */
public class WidgetHandler
{
	private static final Logger LOGGER = Logger.getLogger(WidgetHandler.class.getName());

	private static final WidgetHandler INSTANCE = new WidgetHandler();

	public static WidgetHandler getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Refuses a widget with no name, a hosted widget with no file, or another widget with no url.
	 * With checkModules set, every module the widget is placed in must exist.
	 */
	public void preAction(FwWidget widget, Map<String, Map<String, FwWidgetModuleDetail>> moduleSubWidgetMap, boolean checkModules) throws Exception
	{
		if (StringUtil.isNullOrEmpty(widget.getName()))
		{
			throw new PlatformException(ADSInternalError.ILLEGAL_ARGUMENT, "Widget name is empty");
		}
		if (widget.getWidgetMode() == WidgetMode.SIGMA_HOSTED)
		{
			// Only the stream is checked here, because the FwWidget constructor has already read
			// FILE_NAME.
			if (widget.getWidgetFile().opt("FILE_STREAM") == null)
			{
				throw new PlatformException(ADSInternalError.ILLEGAL_ARGUMENT, "Widget file missing for " + widget.getName());
			}
		}
		else if (StringUtil.isNullOrEmpty(widget.getSource()))
		{
			// DEVELOPMENT_MODE widgets also need a url, since only SIGMA_HOSTED is exempt.
			throw new PlatformException(ADSInternalError.ILLEGAL_ARGUMENT, "Widget url missing for " + widget.getName());
		}
		if (checkModules)
		{
			for (String moduleName : moduleSubWidgetMap.keySet())
			{
				// The row is not used. The call only throws PlatformException for an unknown
				// module, and costs one query per module.
				WidgetUtil.getModuleRow(moduleName);
			}
		}
	}

	/**
	 * Passes each module's saved location changes to the handler class named in its CLASS column.
	 * A failing handler is logged and the other modules are still told.
	 */
	public void postAction(Map<FwWidgetModule, HashMap<String, List<Row>>> moduleSubWidgetRowMap) throws Exception
	{
		// The map is a HashMap, so modules are told in no fixed order.
		for (Map.Entry<FwWidgetModule, HashMap<String, List<Row>>> entry : moduleSubWidgetRowMap.entrySet())
		{
			FwWidgetModule module = entry.getKey();
			// A module with no CLASS gets no notice of its changes.
			if (StringUtil.isNullOrEmpty(module.getClassName()))
			{
				continue;
			}
			try
			{
				// A new handler is made for every module on every call. A missing class, a missing
				// no-argument constructor or a class that is not a WidgetModuleHandler fails here
				// and is only logged.
				WidgetModuleHandler handler = (WidgetModuleHandler) Class.forName(module.getClassName()).getDeclaredConstructor().newInstance();
				handler.postAction(module, entry.getValue());
			}
			catch (Exception e)
			{
				// Swallowed so that the other modules are still told. The saved changes stay
				// saved.
				LOGGER.log(Level.SEVERE, "Widget post action failed for module " + module.getName(), e);
			}
		}
	}
}
