/*
 * Passes only notifications of the JDK's GC notification type, so the GC listener sees nothing
 * else.
 */
package com.adventnet.sym.adsm.common.server.performance.gc;

import javax.management.Notification;
import javax.management.NotificationFilter;

class GCFilter implements NotificationFilter {
    @Override
    public boolean isNotificationEnabled(Notification notification) {
        return "com.sun.management.gc.notification".equals(notification.getType());
    }
}
