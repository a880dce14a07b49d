// Stand-in for the native Windows tray icon library: a tray popup menu or submenu, shown through java.awt.
package com.jeans.trayicon;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.util.ArrayList;
import java.util.List;

public class TrayIconPopup implements TrayIconPopupItem {

	private final String name;
	private final List<TrayIconPopupItem> items = new ArrayList<>();

	public TrayIconPopup() {
		this(null);
	}

	public TrayIconPopup(String name) {
		this.name = name;
	}

	public void addMenuItem(TrayIconPopupItem item) {
		items.add(item);
	}

	public MenuItem toMenuItem() {
		Menu menu = new Menu(name == null ? "" : name);
		items.forEach(item -> menu.add(item.toMenuItem()));
		return menu;
	}

	PopupMenu toPopupMenu() {
		PopupMenu popup = new PopupMenu();
		items.forEach(item -> popup.add(item.toMenuItem()));
		return popup;
	}
}
