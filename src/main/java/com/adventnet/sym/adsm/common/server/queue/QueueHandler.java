package com.adventnet.sym.adsm.common.server.queue;

import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out the queue of each directory object class (one thread each, made on first use) and
 * the registrations: a registration id stands for one sync or report run that fills the tables
 * of one or more object classes, and is routed to the queues of those classes.
 */
public class QueueHandler {

    private static final Logger LOGGER = Logger.getLogger(QueueHandler.class.getName());

    /** The handler once made; null until some run needed a queue. */
    public static QueueHandler instance = null;

    private final Hashtable<Integer, Queue> objectIdVsQueue = new Hashtable<Integer, Queue>();

    /** Registration id vs the object class ids whose queues it was registered with. */
    private final Hashtable<Long, List<Integer>> regIdVsObjectIds = new Hashtable<Long, List<Integer>>();

    /**
     * The counter only grows, so ids are unique within one run of the server; the seed only varies
     * the start. At a clock of 1700000012345 ms the seed is 12345 and the first id handed out is
     * 12346.
     */
    private final AtomicLong lastRegistrationId = new AtomicLong(System.currentTimeMillis() % 100000L);

    private QueueHandler() {
    }

    public static QueueHandler getInstance() {
        if (instance == null) {
            synchronized (QueueHandler.class) {
                if (instance == null) {
                    instance = new QueueHandler();
                }
            }
        }
        return instance;
    }

    /** The queue of an object class; the ranged attribute classes get the queue that writes value ranges. */
    public Queue getQueue(Integer objectId) {
        // The lock makes two threads asking for the same object id share one queue instead of each
        // making its own.
        synchronized (this.objectIdVsQueue) {
            Queue queue = this.objectIdVsQueue.get(objectId);
            if (queue == null) {
                ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
                // A class name ending in "rangedAttr" selects the ranged queue. An unknown object
                // id (null class) or a class without a name gets a default queue.
                if (objectClass != null && objectClass.getObjectClass() != null && objectClass.getObjectClass().endsWith("rangedAttr")) {
                    queue = new RangedAttrQueueImpl(objectId);
                } else {
                    queue = new DefaultQueueImpl(objectId);
                }
                this.objectIdVsQueue.put(objectId, queue);
            }
            return queue;
        }
    }

    /** Id of the object class that a named queue (an object class of the queue's name) serves. */
    public Integer getObjectIdFromQueueName(String queueName) {
        ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass(queueName);
        // An unknown name throws instead of returning null.
        if (objectClass == null) {
            throw new IllegalArgumentException("No object class for the queue " + queueName);
        }
        return objectClass.getId();
    }

    private List<Integer> toObjectIds(List objectIds) {
        List<Integer> ids = new ArrayList<Integer>();
        // A null list gives no ids, so the registration is routed to no queue.
        if (objectIds != null) {
            for (Object objectId : objectIds) {
                // An element may be an Integer or anything whose toString is a number, such as a
                // Long or "5". Anything else throws NumberFormatException, and a null element
                // throws NullPointerException.
                ids.add(objectId instanceof Integer ? (Integer) objectId : Integer.valueOf(objectId.toString()));
            }
        }
        return ids;
    }

    /**
     * Registers a run that fills the given tables (table name vs its columns and the directory
     * attributes they take) of the given object classes; returns its registration id.
     */
    public Long registerForUpdate(List objectIds, Hashtable tableNameVsColumns) {
        Long registrationId = this.lastRegistrationId.incrementAndGet();
        List<Integer> ids = toObjectIds(objectIds);
        // The id is mapped before the queues are told, so it is already known when a queue
        // registration is under way.
        this.regIdVsObjectIds.put(registrationId, ids);
        for (Integer objectId : ids) {
            getQueue(objectId).registerForUpdate(registrationId, tableNameVsColumns);
        }
        LOGGER.log(Level.FINE, "Registered " + registrationId + " for objects " + ids);
        return registrationId;
    }

    /** As registerForUpdate, for a run whose rows go to a temporary table first. */
    public Long registerForUpdateWithTempTable(List objectIds, Hashtable fieldVsLDAPColumn, String tempTableName) {
        Long registrationId = this.lastRegistrationId.incrementAndGet();
        List<Integer> ids = toObjectIds(objectIds);
        this.regIdVsObjectIds.put(registrationId, ids);
        for (Integer objectId : ids) {
            getQueue(objectId).registerForUpdateWithTempTable(registrationId, tempTableName, fieldVsLDAPColumn);
        }
        return registrationId;
    }

    /** Ends a registration in every queue it was registered with. */
    public void deRegister(Long registrationId) {
        if (registrationId == null) {
            return;
        }
        // Removing first makes a second deRegister of the same id do nothing; null and unknown ids
        // are ignored.
        List<Integer> ids = this.regIdVsObjectIds.remove(registrationId);
        if (ids != null) {
            for (Integer objectId : ids) {
                getQueue(objectId).deRegister(registrationId);
            }
        }
    }

    /** Writes the rows of a registration that the queues still hold. */
    public void postNativeData(Long registrationId) {
        // An id already deregistered or never handed out posts nothing.
        List<Integer> ids = registrationId == null ? null : this.regIdVsObjectIds.get(registrationId);
        if (ids != null) {
            for (Integer objectId : ids) {
                getQueue(objectId).postNativeData(registrationId);
            }
        }
    }

    public void postNativeData(Long registrationId, String tempTableName) {
        List<Integer> ids = registrationId == null ? null : this.regIdVsObjectIds.get(registrationId);
        if (ids != null) {
            for (Integer objectId : ids) {
                getQueue(objectId).postNativeData(registrationId, tempTableName);
            }
        }
    }

    /** The registrations still running. */
    public ArrayList getActiveRegID() {
        // A copy, so the caller can walk it while registrations come and go.
        return new ArrayList(this.regIdVsObjectIds.keySet());
    }

    /** Clears the data the queues keep in their tables between runs (at start up). */
    public void cleanUp() {
        // Only queues already made are cleaned. The keys are copied because getQueue may add
        // queues meanwhile, and a Hashtable key iterator fails on such a change.
        Iterator<Integer> objectIds = new ArrayList<Integer>(this.objectIdVsQueue.keySet()).iterator();
        while (objectIds.hasNext()) {
            Integer objectId = objectIds.next();
            try {
                getQueue(objectId).cleanUp(objectId);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Cannot clean the queue of object " + objectId, e);
            }
        }
    }

    /** Reloads the multi-valued tables of every queue after the custom attributes changed. */
    public void updateMultivalueDBTableObjects() {
        // Copied for the same reason as in cleanUp.
        for (Queue queue : new ArrayList<Queue>(this.objectIdVsQueue.values())) {
            queue.updateMultiValueDBTableObjects();
        }
    }
}
