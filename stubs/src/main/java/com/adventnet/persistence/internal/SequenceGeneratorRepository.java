// Stand-in for the host's persistence layer: the sequence generators by name. The class for a data
// type comes from the persistence configuration "SeqGenTypeVsClass" (type -> class), else
// IntegerSequenceGenerator for INTEGER and LongSequenceGenerator for the rest.
package com.adventnet.persistence.internal;

import com.adventnet.db.persistence.IntegerSequenceGenerator;
import com.adventnet.db.persistence.LongSequenceGenerator;
import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.PersistenceException;
import com.adventnet.persistence.PersistenceInitializer;

import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class SequenceGeneratorRepository {

    private static final Map<String, SequenceGenerator> GENERATORS = new ConcurrentHashMap<>();

    private SequenceGeneratorRepository() {
    }

    /** The generator of the name, or null when none is made yet. */
    public static SequenceGenerator get(String name) {
        return GENERATORS.get(name);
    }

    /** The generator of the name, made for the data type when there is none. */
    public static synchronized SequenceGenerator getOrCreate(String name, String dataType) throws PersistenceException {
        SequenceGenerator g = GENERATORS.get(name);
        if (g == null) {
            g = create(dataType);
            g.init(name);
            GENERATORS.put(name, g);
        }
        return g;
    }

    /** Makes the generators of the table's generated columns. */
    public static void initGeneratorValues(TableDefinition tableDefinition) throws PersistenceException {
        for (ColumnDefinition c : tableDefinition.getColumnList()) {
            if (c.getUniqueValueGeneration() != null) {
                String name = c.getUniqueValueGeneration().getGeneratorName();
                getOrCreate(name != null ? name : tableDefinition.getTableName() + "." + c.getColumnName(),
                        c.getDataType());
            }
        }
    }

    private static SequenceGenerator create(String dataType) throws PersistenceException {
        String type = dataType == null ? "BIGINT" : dataType.toUpperCase(Locale.ROOT);
        Properties classes = null;
        try {
            classes = PersistenceInitializer.getConfigurationProps("SeqGenTypeVsClass");
        } catch (RuntimeException e) {
            // no configuration to read: the default classes
        }
        String cls = classes != null ? classes.getProperty(type) : null;
        if (cls != null && !cls.trim().isEmpty()) {
            try {
                return (SequenceGenerator) Class.forName(cls.trim()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new PersistenceException("Cannot make sequence generator " + cls + " for " + type, e);
            }
        }
        return type.equals("INTEGER") ? new IntegerSequenceGenerator() : new LongSequenceGenerator();
    }
}
