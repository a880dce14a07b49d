// Stand-in for the native Windows tray icon library: an entry of a tray popup menu.
package com.jeans.trayicon;

import java.awt.MenuItem;

public interface TrayIconPopupItem {

	MenuItem toMenuItem();
}
