// Stand-in for the native Windows tray icon library: a separator line in a tray popup menu.
package com.jeans.trayicon;

import java.awt.MenuItem;

public class TrayIconPopupSeparator implements TrayIconPopupItem {

	public MenuItem toMenuItem() {
		return new MenuItem("-");
	}
}
