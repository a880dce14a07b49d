// Stand-in for the host's persistence layer: hands out the values of one named sequence, a batch at
// a time. A name "Table.COLUMN" (the generator of a generated column) draws its batches from the
// sequence the store keys that column with, so values never collide with keys the store gives.
package com.adventnet.db.persistence;

import com.adventnet.persistence.PersistenceException;

public abstract class SequenceGenerator {

    /** Number of values reserved at once. */
    protected int batchSize = 100;

    private String name;

    public void init(String key) throws PersistenceException {
        if (key == null || key.trim().isEmpty()) {
            throw new PersistenceException("A sequence generator needs a name");
        }
        this.name = key;
    }

    public String getName() {
        return name;
    }

    /** Number of values reserved at once. */
    public int getBatchSize() {
        return batchSize;
    }

    /** The next value of the sequence (IllegalStateException when no batch can be had). */
    public abstract Object nextValue();

    /** Reserves the next batch: the value before its first and its last become the current ones. */
    protected abstract void getNextBatch() throws PersistenceException;

    /** Reserves the next batch when the current one is used up (IllegalStateException when none can be had). */
    protected void nextBatchWhen(boolean usedUp) {
        if (usedUp) {
            try {
                getNextBatch();
            } catch (PersistenceException e) {
                throw new IllegalStateException("No more values of sequence " + name + ": " + e.getMessage(), e);
            }
        }
    }

    /** Reserves the next batch of values and returns the first. */
    protected long reserveBatch() throws PersistenceException {
        if (name == null) {
            throw new PersistenceException("The sequence generator is not initialized");
        }
        int dot = name.lastIndexOf('.');
        String table = dot > 0 ? name.substring(0, dot) : name;
        String column = dot > 0 ? name.substring(dot + 1) : "SEQUENCE_VALUE";
        return com.adventnet.persistence.RowStore.getInstance().reserveValues(table, column, batchSize);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
