/*
 * Invokes a named method on a notifier class with a single argument.
 */
package com.calvodex.ads.fw.common.notifications;

public interface NotificationAdapter {
    public Object executeMethod(Class<?> className,String instanceMethod, Object param)
            throws Exception;
}
