// Stand-in for the host framework's publish/subscribe bus (com.adventnet.mfw.message.Messenger):
// topics inside this server process. The Starter publishes "startupNotification" once every
// service has started and "SERVER_SHUTDOWN_NOTIFICATION" before it stops them.
package com.adventnet.mfw.message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Messenger {

    private static final Logger LOGGER = Logger.getLogger(Messenger.class.getName());

    private static final Map<String, List<Subscription>> TOPICS = new ConcurrentHashMap<>();

    private static final class Subscription {
        final MessageListener listener;
        final MessageFilter filter;

        Subscription(MessageListener listener, MessageFilter filter) {
            this.listener = listener;
            this.filter = filter;
        }
    }

    /**
     * Subscribes the listener to the topic. This host runs no cluster-wide bus, so every
     * subscription is local to the process whatever localOnly says.
     */
    public static void subscribe(String topic, MessageListener listener, boolean localOnly, MessageFilter filter) {
        if (topic == null || listener == null) {
            throw new IllegalArgumentException("topic and listener are required");
        }
        TOPICS.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(new Subscription(listener, filter));
    }

    /**
     * Hands the message to every listener of the topic whose filter, if any, matches it, in the
     * order they subscribed. A listener that throws is logged and the others still get it.
     */
    public static void publish(String topic, Object message) {
        List<Subscription> subscriptions = TOPICS.get(topic);
        if (subscriptions == null) {
            return;
        }
        for (Subscription subscription : new ArrayList<>(subscriptions)) {
            try {
                if (subscription.filter == null || subscription.filter.matches(message)) {
                    subscription.listener.onMessage(message);
                }
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Listener on topic " + topic + " failed", e);
            }
        }
    }
}
