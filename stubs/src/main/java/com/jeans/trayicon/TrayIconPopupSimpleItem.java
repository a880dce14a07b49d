// Stand-in for the native Windows tray icon library: a clickable tray menu item, shown through java.awt.
package com.jeans.trayicon;

import java.awt.Font;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Clicks reach the listeners with this item as the event source.
 */
public class TrayIconPopupSimpleItem implements TrayIconPopupItem {

	private final String name;
	private boolean enabled = true;
	private boolean isDefault;
	private final List<ActionListener> listeners = new CopyOnWriteArrayList<>();

	public TrayIconPopupSimpleItem(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public void addActionListener(ActionListener listener) {
		listeners.add(listener);
	}

	public MenuItem toMenuItem() {
		MenuItem item = new MenuItem(name);
		item.setEnabled(enabled);
		if (isDefault) {
			item.setFont(new Font(Font.DIALOG, Font.BOLD, 12));
		}
		item.addActionListener(e -> {
			ActionEvent event = new ActionEvent(this, e.getID(), e.getActionCommand());
			listeners.forEach(l -> l.actionPerformed(event));
		});
		return item;
	}
}
