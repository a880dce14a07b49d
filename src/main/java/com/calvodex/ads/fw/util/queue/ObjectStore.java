package com.calvodex.ads.fw.util.queue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A batch of queued objects as written to and read from a spill file by ObjectQueueIO, with the
 * time the batch was stored.
 */
public class ObjectStore {

    private final ArrayList<Object> objects = new ArrayList<>();
    /**
     * Stays 0 when the no-argument constructor is used.
     */
    private final AtomicLong storedTime = new AtomicLong();

    public ObjectStore() {
    }

    public ObjectStore(List<?> objects) {
        this.objects.addAll(objects);
        this.storedTime.set(System.currentTimeMillis());
    }

    public List<Object> getObjects() {
        // Returns the live list, not a copy, so changes through it alter the batch.
        return objects;
    }

    public long getStoredTime() {
        return storedTime.get();
    }
}
