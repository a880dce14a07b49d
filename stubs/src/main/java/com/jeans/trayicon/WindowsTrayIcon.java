// Stand-in for the native Windows tray icon library: shows the icon through java.awt.SystemTray, and keeps
// one tray per application name with a file lock in the temporary folder.
package com.jeans.trayicon;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class WindowsTrayIcon {

	private static FileChannel channel;
	private static FileLock lock;

	private final TrayIcon trayIcon;

	public WindowsTrayIcon(Image image, int width, int height) throws TrayIconException, InterruptedException {
		if (!SystemTray.isSupported()) {
			throw new TrayIconException("The system tray is not supported on this desktop");
		}
		trayIcon = new TrayIcon(image.getScaledInstance(width, height, Image.SCALE_SMOOTH));
	}

	private static File lockFile(String applicationName) {
		return new File(System.getProperty("java.io.tmpdir"), applicationName + ".tray.lock");
	}

	/**
	 * True while another process holds the tray of this application name.
	 */
	public static boolean isRunning(String applicationName) {
		if (lock != null) {
			return false;
		}
		try (FileChannel probe = new RandomAccessFile(lockFile(applicationName), "rw").getChannel()) {
			FileLock probeLock = probe.tryLock();
			if (probeLock == null) {
				return true;
			}
			probeLock.release();
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	public static void initTrayIcon(String applicationName) throws TrayIconException {
		try {
			channel = new RandomAccessFile(lockFile(applicationName), "rw").getChannel();
			lock = channel.tryLock();
		} catch (IOException e) {
			throw new TrayIconException("Cannot register the tray of " + applicationName + ": " + e.getMessage());
		}
	}

	/**
	 * The AWT event thread keeps the tray alive; nothing else is needed.
	 */
	public static void keepAlive() {
	}

	public static void cleanUp() {
		try {
			if (lock != null) {
				lock.release();
				channel.close();
			}
		} catch (IOException e) {
			// the lock goes with the process anyway
		}
		lock = null;
	}

	public void setVisible(boolean visible) throws TrayIconException {
		try {
			if (visible) {
				SystemTray.getSystemTray().add(trayIcon);
			} else {
				SystemTray.getSystemTray().remove(trayIcon);
			}
		} catch (AWTException e) {
			throw new TrayIconException(e.getMessage());
		}
	}

	public void setImage(Image image, int width, int height) {
		trayIcon.setImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH));
	}

	public void setToolTipText(String text) {
		trayIcon.setToolTip(text);
	}

	public void addActionListener(ActionListener listener) {
		trayIcon.addActionListener(listener);
	}

	public void addMouseListener(MouseListener listener) {
		trayIcon.addMouseListener(listener);
	}

	public void setPopup(TrayIconPopup popup) {
		trayIcon.setPopupMenu(popup.toPopupMenu());
	}

	public void freeIcon() {
		SystemTray.getSystemTray().remove(trayIcon);
	}
}
