// Stand-in for the host's persistence layer: a sequence of INTEGER values.
package com.adventnet.db.persistence;

import com.adventnet.persistence.PersistenceException;

public class IntegerSequenceGenerator extends SequenceGenerator {

    /** Last value handed out and last value of the reserved batch. */
    protected int currVal;
    protected int batchEnd;

    /** Reserves the next batch: currVal becomes one less than its first value, batchEnd its last. */
    protected void getNextBatch() throws PersistenceException {
        long first = reserveBatch();
        if (first + batchSize - 1 > Integer.MAX_VALUE) {
            throw new PersistenceException("Sequence " + getName() + " is past the INTEGER range");
        }
        currVal = (int) first - 1;
        batchEnd = (int) (first + batchSize - 1);
    }

    @Override
    public synchronized Object nextValue() {
        nextBatchWhen(currVal >= batchEnd);
        return ++currVal;
    }
}
