package com.calvodex.rmp.common.querygenerator;

import com.adventnet.persistence.PersistenceInitializer;

/**
 * The query generator of the database the product runs on (DBName of the persistence
 * configuration: postgres or mssql).
 */
public class QueryGeneratorFactory {

    private static QueryGeneratorFactory instance = null;
    private QueryGenerator queryGenerator = null;

    /**
     * synchronized so that concurrent first calls share one factory.
     */
    public static synchronized QueryGeneratorFactory getInstance() {
        if (instance == null) {
            instance = new QueryGeneratorFactory();
        }
        return instance;
    }

    public synchronized QueryGenerator getQueryGenerator() {
        // Chosen once from DBName and kept. With any DBName other than mssql or postgres (case
        // ignored), every call throws, since nothing is stored.
        if (queryGenerator == null) {
            String dbName = PersistenceInitializer.getConfigurationValue("DBName");
            if ("mssql".equalsIgnoreCase(dbName)) {
                queryGenerator = new MSSQLQueryGenerator();
            } else if ("postgres".equalsIgnoreCase(dbName)) {
                queryGenerator = new PostgreSQLQueryGenerator();
            } else {
                throw new IllegalStateException("No query generator for the database " + dbName);
            }
        }
        return queryGenerator;
    }
}
