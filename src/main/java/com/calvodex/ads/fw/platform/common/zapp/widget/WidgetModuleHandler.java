package com.calvodex.ads.fw.platform.common.zapp.widget;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.platform.common.zapp.widget.model.FwWidgetModule;

import java.util.List;
import java.util.Map;

/**
 * Implemented by the class named in a module's FwWidgetModules.CLASS; it is told of the widget
 * locations ("Added", "Updated", "Removed" FwSigmaWidgetModuleDetails rows) of its module once they
 * are saved.
 */
public interface WidgetModuleHandler
{
	/**
	 * changedRows holds only the kinds that occurred. An absent "Added", "Updated" or "Removed"
	 * key means no rows of that kind.
	 */
	void postAction(FwWidgetModule module, Map<String, List<Row>> changedRows) throws Exception;
}
