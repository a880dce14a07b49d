/*
 * Lazily creates one process-wide factory and, through it, one QueryGenerator chosen by the
 * configured DBName: mysql, postgres or mssql, compared ignoring case. Both creation steps lock on
 * the class, so concurrent first calls build only one of each. For any other DBName, the generator
 * stays null and every call returns null. When validation is requested and a postgres generator
 * already exists, its shared connection is checked and reopened if needed.
 */
package com.adventnet.sym.adsm.common.server.querygenerator;

import com.adventnet.persistence.PersistenceInitializer;

/**
 * This class loads the db specific QueryGenerator
 */
public class QueryGeneratorFactory {
    private static QueryGeneratorFactory instance = null;
    private QueryGenerator queryGenerator = null;
    private static String dbServerName = null;

    /**
     * Public, and each call re-reads DBName into a static field that the singleton also reads.
     */
    public QueryGeneratorFactory() {
        dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
    }

    public static QueryGeneratorFactory getInstance() {
        synchronized (QueryGeneratorFactory.class) {
            if (instance == null) {
                instance = new QueryGeneratorFactory();
            }
        }
        return instance;
    }

    public QueryGenerator getQueryGenerator() {
    	return getQueryGenerator(Boolean.FALSE);
    }
    
    public QueryGenerator getQueryGenerator(Boolean isValidationRequired) {
        synchronized (QueryGeneratorFactory.class) {
            if (queryGenerator == null) {
                if (dbServerName.equalsIgnoreCase("mysql")) {
                    queryGenerator = new MySQLQueryGenerator();
                } else if (dbServerName.equalsIgnoreCase("postgres")) {
                    queryGenerator = new PostGreSQLQueryGenerator();
                } else if (dbServerName.equalsIgnoreCase("mssql")) {
                    queryGenerator = new MSSQLQueryGenerator();
                }
            }else if(isValidationRequired){
            	if(dbServerName.equalsIgnoreCase("postgres")){
            		((PostGreSQLQueryGenerator)queryGenerator).validateAndReInit();
            	}
            }
        }
        return queryGenerator;
    }
}
