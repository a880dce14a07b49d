// Stand-in for the host's persistence layer: a sequence of BIGINT values.
package com.adventnet.db.persistence;

import com.adventnet.persistence.PersistenceException;

public class LongSequenceGenerator extends SequenceGenerator {

    /** Last value handed out and last value of the reserved batch. */
    protected long currVal;
    protected long batchEnd;

    /** Reserves the next batch: currVal becomes one less than its first value, batchEnd its last. */
    protected void getNextBatch() throws PersistenceException {
        long first = reserveBatch();
        currVal = first - 1;
        batchEnd = first + batchSize - 1;
    }

    @Override
    public synchronized Object nextValue() {
        nextBatchWhen(currVal >= batchEnd);
        return ++currVal;
    }
}
