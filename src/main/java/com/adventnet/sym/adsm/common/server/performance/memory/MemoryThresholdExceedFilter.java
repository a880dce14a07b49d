package com.adventnet.sym.adsm.common.server.performance.memory;

import java.lang.management.MemoryNotificationInfo;

import javax.management.Notification;
import javax.management.NotificationFilter;

/**
 * Filters all the memory notifications based on the notification type.
 * <p/>
 * <br>Listens for {@link MemoryNotificationInfo#MEMORY_THRESHOLD_EXCEEDED} type
 * notification only.
 */
class MemoryThresholdExceedFilter implements NotificationFilter {
	/**
	 * Returns true if the {@link Notification#getType()} is equals to the
	 * {@link MemoryNotificationInfo#MEMORY_THRESHOLD_EXCEEDED} type.
	 *
	 * @return True if the notification type is {@link MemoryNotificationInfo#MEMORY_THRESHOLD_EXCEEDED}
	 */
	@Override
	public boolean isNotificationEnabled(Notification notification) {
		// Collection-threshold and other memory notifications are rejected, so only
		// usage-threshold crossings reach the listener.
		return MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED.equals(notification.getType());
	}
}
