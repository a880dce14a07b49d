package com.calvodex.ads.fw.clustering.persistence;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.persistence.PersistenceException;
import com.adventnet.persistence.RowStore;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reserves the next range of a sequence in the shared store, inside the transaction the generator
 * has begun, so that every node of a cluster draws distinct ranges.
 */
public class ADSSequenceGenBean
{
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    /**
     * The first and last value of the next batch of the generator's sequence. A name
     * "Table.COLUMN" takes its values from the sequence of that generated column. The store
     * reserves the range the same way on every database type.
     */
    public Long[] getNextBatch(SequenceGenerator generator, String dbType) throws PersistenceException
    {
        String name = generator.getName();
        if (name == null)
        {
            throw new PersistenceException("The sequence generator is not initialized");
        }
        // Splits at the last dot, so "A.B.C" gives table "A.B" and column "C". A name without a
        // dot, or one starting with a dot, is used whole as the table, with SEQUENCE_VALUE as the
        // column.
        int dot = name.lastIndexOf('.');
        String table = dot > 0 ? name.substring(0, dot) : name;
        String column = dot > 0 ? name.substring(dot + 1) : "SEQUENCE_VALUE";
        int batchSize = generator.getBatchSize();
        long first = RowStore.getInstance().reserveValues(table, column, batchSize);
        LOGGER.log(Level.FINEST, "Reserved {0} values of {1} on {2} from {3}", new Object[]{batchSize, name, dbType, first});
        // Both ends are inclusive. For example, first 1001 with batch size 50 gives 1001..1050.
        return new Long[]{first, first + batchSize - 1};
    }
}
