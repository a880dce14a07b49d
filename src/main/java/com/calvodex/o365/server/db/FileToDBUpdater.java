/*
 * Streams table rows into delimited temp files and loads each file into the database on a shared
 * pool of ten threads. addOrUpdate writes each row, after filling null sequence-generated columns,
 * to the current file; the 100th row, and after that every 25000th, hands the file to a
 * ForkedFileUpdate task and opens a fresh file. Each task closes its file and bulk-copies it
 * straight into the table (INSERT_ONLY) or into a temp table that is merged into the real table by
 * an update and an insert. During the merge, register and deRegister let only one report per
 * account and table proceed, through a static map of stacks. close forks the remaining rows and
 * blocks until every task is done, while failures are recorded in isError and errorMessage instead
 * of being thrown.
 */
package com.calvodex.o365.server.db;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.Logger;
import com.calvodex.o365.server.util.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;

public class FileToDBUpdater extends DefaultDBUpdater {
    
    /**
     * Account id, then table name, to a stack holding the report id that is currently merging into
     * that table; static, so it is shared by every instance and thread.
     */
    private static final HashMap<Long, HashMap<String, Stack<Long>>> TABLE_CONCURRENCY_MAP = new HashMap<Long, HashMap<String, Stack<Long>>>();
    private PrintWriter writer;
    private FileOutputStream fileOutputStream;
    private String filePath;
    private HashMap<String, SequenceGenerator> sequenceGeneratorHashMap = new HashMap<>();
    private DBTable dbTable;
    private String fieldTerminator;
    private String lineTerminator;
    private String nullToken;
    public static final int INSERT_UPDATE = 0;
    public static final int INSERT_ONLY = 1;    
    private int policy = INSERT_UPDATE;
    private int count = 0;
    /**
     * Fork thresholds: the first batch is forked after 100 rows, later batches after 25000 rows
     * each.
     */
    private int batchForkAt = 25000;
    private int firstForkAt = 100;
    private int forkAt = 100;
    /**
     * Shared by all instances, so tasks from every updater queue on the same ten threads.
     */
    private static final ExecutorService THREAD_POOL = Executors.newFixedThreadPool(10);
    /**
     * Every forked task's future, kept so close can wait for all of them.
     */
    private List<Future> updaters = new ArrayList<Future>();
    private boolean isError = false;
    private String errorMessage;
    
    static {
    	// Runs once on class load; a failure is only logged, and initFile will then fail to open
    	// its file and log that instead.
    	try {
            File f = new File(ProductHandler.MMP_TMP_DIR);
            if(!f.exists()) {
            	f.mkdirs();
            	CommonConstants.logger.log(Level.INFO, "MMP Tmp Directory created");
            }
        }catch (Exception e) {
        	CommonConstants.logger.log(Level.INFO, "MMP Tmp Directory creation Failed", e);
        }
    }
    
    private FileToDBUpdater(){
        
    }
    
    /**
     * Loads the table's sequence generators and opens the first batch file.
     */
    public FileToDBUpdater(DBTable dbTable){
        init(dbTable);
    }
    
    public boolean isError(){
        return this.isError;
    }
    
    public String getCustomErrorMessage(){
        return DBUtil.getCustomDBErrorMessage(this.errorMessage);
    }

    @Override
    public Object addOrUpdate(DBTable table,DBTable.DBTableRow dbTableRow) {
        
        Object[] values = dbTableRow.getValues();
        try{
            // fillSequenceValues writes into the array returned by getValues before it is
            // formatted as one line.
            writer.write(DBUtil.getQueryBuilder().valuesToString(fillSequenceValues(values)));
            writer.println(lineTerminator);
            this.count++;
            // Trace: rows 1 to 99 are only written; at row 100, count equals firstForkAt, so
            // forkAt becomes 25000, the file is forked and count resets; the next fork comes 25000
            // rows later.
            if(this.count % forkAt == 0) {
                if(this.count == this.firstForkAt) {
                    this.forkAt = this.batchForkAt;
                }
                forkThis(true);
                this.count = 0;
            }
        }catch(Exception e) {
            // The row is not retried; the error is kept for isError and getCustomErrorMessage.
            isError = true;
            errorMessage = e.getMessage();
            CommonConstants.logger.log(Level.INFO, "", e);
        }
        return null;
    }
    
    /**
     * For each column with a generator, a null at that column's schema index is replaced by the
     * generator's next value; values already present are kept.
     */
    private Object[] fillSequenceValues(Object[] values) {
        if(!this.sequenceGeneratorHashMap.isEmpty() ) {
            Set<String> strings = this.sequenceGeneratorHashMap.keySet();
            Hashtable<String, Integer> schema = this.dbTable.getSchema();
            for(String string : strings) {
                SequenceGenerator sequenceGenerator1 = this.sequenceGeneratorHashMap.get(string);
                if(values[schema.get(string)] == null) {
                    values[schema.get(string)] = sequenceGenerator1.nextValue();
                }
            }
        }
        return values;
    }
    
    private void forkThis(boolean reInitialize) {
        // The task copies the current path, writer, stream, policy and count, so it must be built
        // before initFile replaces them with a new file.
        ForkedFileUpdate forkedFileUpdate = new ForkedFileUpdate(this);
        Future fileUpdate = THREAD_POOL.submit(forkedFileUpdate);
        this.updaters.add(fileUpdate);
        // close passes false because it needs no file after the last batch.
        if(reInitialize) {
            this.initFile();
        }
    }

    public void close() {
        // The current file is closed first so that the last task reads complete content.
        flushAndClose(this.writer, this.fileOutputStream);
        if(count > 0) {
            forkThis(false);
        }else {
            // With no pending rows the file holds at most the header, so it is deleted instead of
            // loaded.
            FileUtil.deleteFile(this.filePath);
        }
        boolean completed = false;
        // Polls every future, sleeping 500 ms for each unfinished one, until all report done; an
        // interrupt is logged and waiting continues.
        while(!completed) {
            completed = true;
            for(Future updater : this.updaters) {
                if(!updater.isDone()) {
                    completed = false;
                    try {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e) {
                        CommonConstants.logger.log(Level.INFO, "", e);
                    }
                }
            }
        }
    }

    /**
     * Only pushes buffered text to the current file; nothing reaches the database until a batch is
     * forked.
     */
    public void update() {
        if(this.writer != null) {
            this.writer.flush();
        }
    }

    public void init(DBTable dbTable) {
        try {
            // Any exception here is only logged, leaving writer null, so later addOrUpdate calls
            // fail and set isError.
            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(dbTable.getTableName());
            List<ColumnDefinition> columnList = tableDefinition.getColumnList();
            for(ColumnDefinition columnDefinition: columnList) {
                UniqueValueGeneration uvhGen = columnDefinition.getUniqueValueGeneration();
                if(uvhGen != null) {
                    SequenceGenerator sequenceGenerator = SequenceGeneratorRepository.getOrCreate(uvhGen.getGeneratorName(),columnDefinition.getDataType());
                    if (sequenceGenerator != null) {
                        this.sequenceGeneratorHashMap.put(columnDefinition.getColumnName(),sequenceGenerator);
                    }
                }
            }
            // dbTable and the terminators must be set before initFile, which uses them for the
            // file name and the header line.
            this.dbTable = dbTable;
            DBQueryBuilder queryBuilder = DBUtil.getQueryBuilder();
            this.lineTerminator = queryBuilder.getLineTerminator();
            this.fieldTerminator = queryBuilder.getFieldTerminator();
            this.nullToken = queryBuilder.getNullToken();
            this.initFile();
        }
        catch(Exception e) {
            CommonConstants.logger.log(Level.INFO, "FileUpdaterError",e);
        }
    }
    
    public void initFile() {
        try {
            SecureRandom random = new SecureRandom();
            // Gives a value from 0 to 30, combined with nanoTime so batches of the same table and
            // report get distinct file names.
            int rand = random.nextInt(31) % 100;
            File f = SecurityFileUtil.getFile(ProductHandler.MMP_TMP_DIR+File.separator+this.dbTable.getTableName()+"_"+this.dbTable.getProperty("REPORT_ID")+"_"+rand+System.nanoTime()+"_"+this.dbTable.getProperty("O365_ACCOUNT_ID")+".txt",FileUtil.whiteListedPaths);
            this.filePath = f.getAbsolutePath();
            // false truncates any existing file of that name.
            this.fileOutputStream = new FileOutputStream(f, false);
            OutputStreamWriter oStreamWriter = new OutputStreamWriter(this.fileOutputStream, DBUtil.getQueryBuilder().getFileEncoding());
            BufferedWriter bufferedWriter = new BufferedWriter(oStreamWriter);
            // Autoflush is on, so each println flushes the line to the file.
            this.writer = new PrintWriter(bufferedWriter, true);
            // Only the Postgres builder gets a header: for columns A and B with field terminator
            // ",", the first line is "A,B" plus the line terminator.
            if (DBUtil.getQueryBuilder() instanceof PostgresQueryBuilder) {
                StringBuilder stringBuilder = new StringBuilder();
                List<String> columns = this.dbTable.getColumns();
                for(int i = 0 ; i < columns.size() ; i++) {
                    stringBuilder.append(columns.get(i));
                    if(i != columns.size() - 1) {
                        stringBuilder.append(fieldTerminator);
                    }
                }
                stringBuilder.append(this.lineTerminator);
                String s = stringBuilder.toString();
                this.writer.println(s);
            }
        }
        catch(Exception e) {
            CommonConstants.logger.log(Level.INFO, "FileUpdaterError",e);
        }
    }
    
    /**
     * Each task copies the policy when it is forked, so the policy must be set before the first
     * fork to apply to every batch.
     */
    public void setPolicy(int policy) {
        this.policy = policy;
    }
    /**
     * Flushes the writer, closes the stream, then closes the writer; with a null writer nothing is
     * closed.
     */
    public void flushAndClose(PrintWriter writer,FileOutputStream fileOutputStream) {
        if(writer != null) {
            writer.flush();
            if(fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            writer.close();
        }
    }

    /**
     * Inner class, so it reads the outer dbTable and writes the outer isError and errorMessage,
     * while owning one batch file.
     */
    public class ForkedFileUpdate implements Callable{
        
        String filePath;
        int policy;
        private PrintWriter writer;
        private FileOutputStream fileOutputStream;
        int count = 0;
        
        public ForkedFileUpdate(FileToDBUpdater fileToDBUpdater){
            this.filePath = fileToDBUpdater.filePath;
            this.writer  = fileToDBUpdater.writer;
            this.fileOutputStream  = fileToDBUpdater.fileOutputStream;
            this.policy = fileToDBUpdater.policy;
            this.count = fileToDBUpdater.count;
        }
        
        @Override
        public Boolean call(){
            try {
                flushAndClose(this.writer, this.fileOutputStream);
                this.persistToDB(dbTable, this.filePath,policy);
                return true;
            }
            catch(Exception e) {
                CommonConstants.logger.throwing("FileUpdater", "ForkedUpdate", e);
                return false;
            }
        }
        
        public void persistToDB(DBTable dbTable, String filePath,int policy) {
            
            String table = null;
            boolean registered = false;
            
            try {
                
                // Any policy other than INSERT_UPDATE loads the file directly into the real table.
                if(policy == FileToDBUpdater.INSERT_UPDATE) {
                    table = DBUtil.createTempTable(dbTable.getTableName());
                }
                else {
                    table = dbTable.getTableName();
                }
                
                boolean copied = DBUtil.getQueryBuilder().copyFileToTable(table, dbTable.getColumns(), filePath, null, null, null,null,false);
                // The claim is taken only after the copy, so copies into temp tables run in
                // parallel and only the merge is serialized.
                if(copied && policy == FileToDBUpdater.INSERT_UPDATE){
                    register(dbTable.getTableName(), (Long)dbTable.getProperty("O365_ACCOUNT_ID"), (Long)dbTable.getProperty("REPORT_ID"));
                    registered = true;

                    String updateToTableFromTable = DBUtil.getQueryBuilder().updateToTableFromTable(dbTable.getTableName(), dbTable.getUpdatingColumns(), table, dbTable.getPkColumn());
                    int updated = DBUtil.executeQuery(updateToTableFromTable, true);
                    Logger.finest("updated rows {0}:{1}", dbTable.getTableName(), updated);
                    // The code treats -99 from the update as failure.
                    if(updated == -99) {
                        throw new Exception("Error in updating from "+table+" to "+dbTable.getTableName());
                    }
                    String insertIntoTable = DBUtil.getQueryBuilder().insertIntoTable(dbTable.getTableName(), dbTable.getUpdatingColumnNames(), table, dbTable.getUpdatingColumnNames(), dbTable.getPkColumn(), dbTable.getPkColumn());
                    int inserted = DBUtil.executeQuery(insertIntoTable, true);
                    Logger.finest("inserted rows {0}:{1}", dbTable.getTableName(), inserted);
                    // When the insert returns -98, a group-by form of the insert is retried, but
                    // only for these two tables; -98 or -99 after that is an error.
                    if(inserted == -98) {
                        if(dbTable.getTableName().equalsIgnoreCase("O365AzureADAuditLogs") || dbTable.getTableName().equalsIgnoreCase("O365UserEmailActivity")) {
                            insertIntoTable = DBUtil.getQueryBuilder().insertIntoTableGroupBy(dbTable.getTableName(), dbTable.getUpdatingColumnNames(), table, dbTable.getUpdatingColumnNames(), dbTable.getPkColumn(), dbTable.getPkColumn());
                            inserted = DBUtil.executeQuery(insertIntoTable, true);
                        }
                    }
                    if(inserted == -99 || inserted == -98) {
                        throw new Exception("Error in inserting from "+table+" to "+dbTable.getTableName());
                    }
                }
                else {
                    // Both policies reach here when the copy fails, since the merge branch also
                    // needs copied to be true.
                    if(!copied){
                        throw new Exception("Error in copying from "+filePath+" to "+dbTable.getTableName());
                    }
                    CommonConstants.logger.log(Level.INFO, "false");
                }
                // Only reached without an exception, so a failed batch's file stays on disk.
                FileUtil.deleteFile(filePath);
            }
            catch(Exception e) {
                isError = true;
                errorMessage = e.getMessage();
                CommonConstants.logger.log(Level.INFO, "FileToDBUpdater:persistDB", e);
            }
            finally {
                // The claim is released only when this batch registered it.
                if(registered) {
                    deRegister(dbTable.getTableName(),(Long)dbTable.getProperty("O365_ACCOUNT_ID"),(Long)dbTable.getProperty("REPORT_ID"));
                }
                // The temp table is dropped whether or not the merge succeeded.
                if(policy == FileToDBUpdater.INSERT_UPDATE) {
                    DBUtil.dropTable(table);
                }
            }
        }
    }
    
    // Waits until no other report of the same account is updating this table, then claims it.
    private void register(String table,Long account,Long reportId) {
        // Check-then-create runs under one lock, so all batches of a table share the same stack.
        Stack<Long> reportMap;
        synchronized (TABLE_CONCURRENCY_MAP) {
            if(! TABLE_CONCURRENCY_MAP.containsKey(account)) {
                HashMap<String, Stack<Long>> tableMap = new HashMap<String, Stack<Long>>();
                TABLE_CONCURRENCY_MAP.put(account, tableMap);
            }
            HashMap<String, Stack<Long>> tableMap = TABLE_CONCURRENCY_MAP.get(account);
            if(! tableMap.containsKey(table)) {
                Stack<Long> reports = new Stack<Long>();
                tableMap.put(table, reports);
            }
            reportMap = tableMap.get(table);
        }
        
        boolean hasReportUpdatingSameTable = false;
        // The stack acts as a one-slot lock: an id is pushed only when it is empty, so a second
        // batch, even of the same report, waits.
        synchronized (reportMap) {
            if(!reportMap.isEmpty()) {
                hasReportUpdatingSameTable = true;
            }
            else {
                reportMap.push(reportId);
            }
        }
        // Example: report 7 holds the table, so report 9 sleeps 3 s and calls register again until
        // 7's deRegister empties the stack; an interrupt is logged and the retry still happens.
        if(hasReportUpdatingSameTable) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                CommonConstants.logger.log(Level.INFO, "register", e);
            }
            register(table, account, reportId);
        }
    }
    
    /**
     * Pops the top entry without comparing it to reportId; since register lets only one id in at a
     * time, the top is the caller's. Missing map entries throw and are only logged.
     */
    private void deRegister(String table, Long account, Long reportId) {
        try {
            Stack<Long> reportMap;
            synchronized (TABLE_CONCURRENCY_MAP) {
                reportMap = TABLE_CONCURRENCY_MAP.get(account).get(table);
            }
            
            synchronized (reportMap) {
                if(!reportMap.isEmpty()) {
                    reportMap.pop();
                }
            }
        }catch(Exception e) {
            CommonConstants.logger.log(Level.INFO, "FileToDBUpdater:deRegister", e);
        }
        
    }
}
