// Stand-in for the native Windows tray icon library: the error it raises when no tray icon can be shown.
package com.jeans.trayicon;

public class TrayIconException extends Exception {

	public TrayIconException(String message) {
		super(message);
	}
}
