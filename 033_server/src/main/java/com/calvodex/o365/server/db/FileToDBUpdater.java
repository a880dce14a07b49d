/*
 * Streams table rows into delimited text files and loads each file into the database as a task on
 * a shared pool of ten threads. addOrUpdate fills null sequence columns and writes each row as a
 * line; once a batch size is reached it hands the current file to a ForkedFileUpdate task and
 * opens a fresh file. With INSERT_UPDATE a task copies its file into a temp table and merges it
 * into the target table; with any other policy it copies straight into the target table. During a
 * merge, a static map keyed by account and table admits one merging batch per table per account at
 * a time. init must run before rows are added, and close must run last to load the remaining rows
 * and wait for every task.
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

public class FileToDBUpdater extends DefaultDBUpdater
  {
  /**
   * Maps account id to table name to a stack of report ids. A non-empty stack means a batch is
   * merging into that table for that account. The map is static, so it is shared by every
   * instance.
   */
  private static final HashMap<Long, HashMap<String, Stack<Long>>> TABLE_CONCURRENCY_MAP = new HashMap<>();
  private PrintWriter writer;
  private FileOutputStream fileOutputStream;
  private String filePath;
  /**
   * Filled by init for each column whose definition has unique value generation. Used to supply
   * values for those columns when a row leaves them null.
   */
  private HashMap<String, SequenceGenerator> sequenceGeneratorHashMap = new HashMap<String, SequenceGenerator>();
  private DBTable dbTable;
  private String fieldTerminator;
  private String lineTerminator;
  private String nullToken;
  public static final int INSERT_UPDATE = 0;
  public static final int INSERT_ONLY = 1;
  /**
   * persistToDB checks only for INSERT_UPDATE, so INSERT_ONLY and any other value copy straight
   * into the target table.
   */
  private int policy = INSERT_UPDATE;
  private int count = 0;
  /**
   * The first file forks at firstForkAt rows and every later file at batchForkAt rows (see
   * addOrUpdate).
   */
  private int batchForkAt = 25000;
  private int firstForkAt = 100;
  private int forkAt = 100;
  /**
   * Static, so tasks from every updater instance queue on the same ten threads.
   */
  private static final ExecutorService THREAD_POOL = Executors.newFixedThreadPool(10);
  /**
   * Holds one Future per forked batch; close polls these until all are done.
   */
  private List<Future> updaters = new ArrayList<>();
  private boolean isError = false;
  private String errorMessage;

  /**
   * Creates the temp directory before any instance builds a file path in it; a failure is only
   * logged.
   */
  static
    {
    try
      {
      File f = new File(ProductHandler.MMP_TMP_DIR);
      if (!f.exists())
        {
        f.mkdirs();
        CommonConstants.logger.log(Level.INFO, "MMP Tmp Directory created");
        }
      }
    catch (Exception e)
      {
      CommonConstants.logger.log(Level.INFO, "MMP Tmp Directory creation Failed", e);
      }
    }

  private FileToDBUpdater()
    {
    }

  public FileToDBUpdater(DBTable dbTable)
    {
    init(dbTable);
    }

  public boolean isError()
    {
    return isError;
    }

  public String getCustomErrorMessage()
    {
    return DBUtil.getCustomDBErrorMessage(errorMessage);
    }

  /**
   * Returns null in every case. A write failure is logged and not rethrown. fillSequenceValues
   * writes generated values into the row's own array.
   */
  @Override
  public Object addOrUpdate(DBTable table, DBTable.DBTableRow dbTableRow)
    {
    Object[] values = dbTableRow.getValues();
    try
      {
      writer.write(DBUtil.getQueryBuilder().valuesToString(fillSequenceValues(values)));
      writer.println(lineTerminator);
      count++;
      // Trace: at row 100, 100 % 100 == 0 and count equals firstForkAt, so forkAt becomes 25000
      // and the first file is forked. After that the check fires at each 25000th row of the new
      // file.
      if (count % forkAt == 0)
        {
        if (count == firstForkAt)
          {
          forkAt = batchForkAt;
          }
        forkThis(true);
        // Reset only after forkThis, because the task copies count when it is constructed.
        count = 0;
        }
      }
    catch (Exception e)
      {
      CommonConstants.logger.log(Level.INFO, "", e);
      }
    return null;
    }

  /**
   * For each sequence column, looks up the column's index in the table schema and fills that slot
   * only when it is null, so values the caller supplied are kept. Each fill consumes one value
   * from that column's generator.
   */
  private Object[] fillSequenceValues(Object[] values)
    {
    if (!sequenceGeneratorHashMap.isEmpty())
      {
      Set<String> strings = sequenceGeneratorHashMap.keySet();
      Hashtable<String, Integer> schema = dbTable.getSchema();
      for (String string : strings)
        {
        SequenceGenerator sequenceGenerator = sequenceGeneratorHashMap.get(string);
        if (values[schema.get(string)] == null)
          {
          values[schema.get(string)] = sequenceGenerator.nextValue();
          }
        }
      }
    return values;
    }

  /**
   * The task copies the current writer, stream, path, policy and count in its constructor, so
   * initFile must come after construction or the task would take the new file. close passes false
   * because no more rows follow.
   */
  private void forkThis(boolean reInitialize)
    {
    ForkedFileUpdate forkedFileUpdate = new ForkedFileUpdate(this);
    Future fileUpdate = THREAD_POOL.submit(forkedFileUpdate);
    updaters.add(fileUpdate);
    if (reInitialize)
      {
      initFile();
      }
    }

  /**
   * Closes the current file first. If no rows were written since the last fork, the file holds at
   * most the Postgres header and is deleted instead of being loaded. Task failures are not
   * rethrown; read isError afterwards.
   */
  public void close()
    {
    flushAndClose(writer, fileOutputStream);
    if (count > 0)
      {
      forkThis(false);
      }
    else
      {
      FileUtil.deleteFile(filePath);
      }
    boolean completed = false;
    // Each pass sleeps five seconds for every unfinished future, then rescans the whole list until
    // one pass finds every future done.
    while (!completed)
      {
      completed = true;
      for (Future updater : updaters)
        {
        if (!updater.isDone())
          {
          completed = false;
          try
            {
            Thread.sleep(5000);
            }
          catch (InterruptedException e)
            {
            CommonConstants.logger.log(Level.INFO, "", e);
            }
          }
        }
      }
    }

  /**
   * Only pushes buffered text to the current file; it does not load anything into the database.
   */
  public void update()
    {
    if (writer != null)
      {
      writer.flush();
      }
    }

  /**
   * Collects the sequence generators, caches the terminators from the query builder and opens the
   * first file. Any exception is logged, and then the writer can be left unset.
   */
  public void init(DBTable dbTable)
    {
    try
      {
      TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(dbTable.getTableName());
      List<ColumnDefinition> columnList = tableDefinition.getColumnList();
      for (ColumnDefinition columnDefinition : columnList)
        {
        UniqueValueGeneration uvhGen = columnDefinition.getUniqueValueGeneration();
        if (uvhGen != null)
          {
          SequenceGenerator sequenceGenerator = SequenceGeneratorRepository.getOrCreate(uvhGen.getGeneratorName(), columnDefinition.getDataType());
          if (sequenceGenerator != null)
            {
            sequenceGeneratorHashMap.put(columnDefinition.getColumnName(), sequenceGenerator);
            }
          }
        }
      this.dbTable = dbTable;
      DBQueryBuilder queryBuilder = DBUtil.getQueryBuilder();
      this.lineTerminator = queryBuilder.getLineTerminator();
      this.fieldTerminator = queryBuilder.getFieldTerminator();
      this.nullToken = queryBuilder.getNullToken();
      initFile();
      }
    catch (Exception e)
      {
      CommonConstants.logger.log(Level.INFO, "FileUpdaterError", e);
      }
    }

  public void initFile()
    {
    try
      {
      // The name combines the table, report id, millisecond timestamp and account id, so each
      // batch gets its own file. The path is built through SecurityFileUtil with FileUtil's
      // whitelisted paths.
      File f = SecurityFileUtil.getFile(ProductHandler.MMP_TMP_DIR + File.separator + dbTable.getTableName() + "_" + dbTable.getProperty("REPORT_ID") + "_" + System.currentTimeMillis() + "_" + dbTable.getProperty("O365_ACCOUNT_ID") + ".txt", FileUtil.whiteListedPaths);
      this.filePath = f.getAbsolutePath();
      fileOutputStream = new FileOutputStream(f, false);
      OutputStreamWriter oStreamWriter = new OutputStreamWriter(fileOutputStream, DBUtil.getQueryBuilder().getFileEncoding());
      BufferedWriter bufferedWriter = new BufferedWriter(oStreamWriter);
      // The second argument turns on autoflush, so each println flushes the writer.
      writer = new PrintWriter(bufferedWriter, true);
      // Postgres files start with a header of column names. For columns A and B with terminator
      // ',' the header is A,B followed by the line terminator, then println's newline.
      if (DBUtil.getQueryBuilder() instanceof PostgresQueryBuilder)
        {
        StringBuilder stringBuilder = new StringBuilder();
        List<String> columns = dbTable.getColumns();
        for (int i = 0; i < columns.size(); i++)
          {
          stringBuilder.append(columns.get(i));
          if (i != columns.size() - 1)
            {
            stringBuilder.append(fieldTerminator);
            }
          }
        stringBuilder.append(lineTerminator);
        String s = stringBuilder.toString();
        writer.println(s);
        }
      }
    catch (Exception e)
      {
      CommonConstants.logger.log(Level.INFO, "FileUpdaterError", e);
      }
    }

  /**
   * Affects only batches forked after the call, because each task copies policy when it is
   * constructed.
   */
  public void setPolicy(int policy)
    {
    this.policy = policy;
    }

  /**
   * Closes the file stream before the PrintWriter. Does nothing when writer is null, which also
   * skips closing the stream.
   */
  public void flushAndClose(PrintWriter writer, FileOutputStream fileOutputStream)
    {
    if (writer != null)
      {
      writer.flush();
      if (fileOutputStream != null)
        {
        try
          {
          fileOutputStream.close();
          }
        catch (IOException e)
          {
          e.printStackTrace();
          }
        }
      writer.close();
      }
    }

  /**
   * Holds one finished file and the settings copied when it was forked. It reads dbTable from the
   * outer instance when it runs.
   */
  public class ForkedFileUpdate implements Callable
    {
    String filePath;
    int policy;
    int count = 0;
    private PrintWriter writer;
    private FileOutputStream fileOutputStream;

    public ForkedFileUpdate(FileToDBUpdater fileToDBUpdater)
      {
      this.filePath = fileToDBUpdater.filePath;
      this.writer = fileToDBUpdater.writer;
      this.fileOutputStream = fileToDBUpdater.fileOutputStream;
      this.policy = fileToDBUpdater.policy;
      this.count = fileToDBUpdater.count;
      }

    @Override
    public Boolean call()
      {
      try
        {
        flushAndClose(writer, fileOutputStream);
        persistToDB(dbTable, filePath, policy);
        return true;
        }
      catch (Exception e)
        {
        CommonConstants.logger.throwing("FileUpdater", "ForkedUpdate", e);
        return false;
        }
      }

    public void persistToDB(DBTable dbTable, String filePath, int policy)
      {
      String table = null;
      boolean registered = false;
      try
        {
        if (policy == INSERT_UPDATE)
          {
          // The merge path loads into a temp table created by DBUtil; the finally block drops it.
          table = DBUtil.createTempTable(dbTable.getTableName());
          }
        else
          {
          table = dbTable.getTableName();
          }

        // Columns are loaded in dbTable's column order, which matches the order of the values
        // written by addOrUpdate.
        boolean copied = DBUtil.getQueryBuilder().copyFileToTable(table, dbTable.getColumns(), filePath, null, null, null, null, false);
        if (copied && policy == INSERT_UPDATE)
          {
          // Blocks until no other batch is merging into this table for the same account.
          // registered is set only after register returns, so finally deregisters only a slot this
          // batch took.
          register(dbTable.getTableName(), (Long)dbTable.getProperty("O365_ACCOUNT_ID"), (Long)dbTable.getProperty("REPORT_ID"));
          registered = true;
          // Existing rows are updated from the temp table first. Then insertIntoTable is built
          // with the primary key column on both the source and the target side.
          String updateToTableFromTable = DBUtil.getQueryBuilder().updateToTableFromTable(dbTable.getTableName(), dbTable.getUpdatingColumns(), table, dbTable.getPkColumn());
          int updated = DBUtil.executeQuery(updateToTableFromTable, true);
          Logger.finest("updated rows {0}:{1}", dbTable.getTableName(), updated);
          // executeQuery's result of -99 is treated as a failure, and the thrown exception is
          // recorded by the catch below.
          if (updated == -99)
            {
            throw new Exception("Error in updating from " + table + " to " + dbTable.getTableName());
            }
          String insertIntoTable = DBUtil.getQueryBuilder().insertIntoTable(dbTable.getTableName(), dbTable.getUpdatingColumnNames(), table, dbTable.getUpdatingColumnNames(), dbTable.getPkColumn(), dbTable.getPkColumn());
          int inserted = DBUtil.executeQuery(insertIntoTable, true);
          Logger.finest("inserted rows {0}:{1}", dbTable.getTableName(), inserted);
          if (inserted == -99)
            {
            throw new Exception("Error in inserting from " + table + " to " + dbTable.getTableName());
            }
          }
        else
          {
          // A successful INSERT_ONLY copy only logs; a failed copy in either mode throws.
          if (copied)
            {
            CommonConstants.logger.log(Level.INFO, "false");
            }
          else
            {
            throw new Exception("Error in copying from " + filePath + " to " + dbTable.getTableName());
            }
          }
        // Reached only when every step succeeded, so a failed batch leaves its file on disk.
        FileUtil.deleteFile(filePath);
        }
      catch (Exception e)
        {
        // Stored on the outer instance. When several batches fail, the last one to write sets the
        // message.
        isError = true;
        errorMessage = e.getMessage();
        CommonConstants.logger.log(Level.INFO, "FileToDBUpdater:persistDB", e);
        }
      finally
        {
        // Runs even on failure, so a lock taken by this batch is released and the temp table is
        // dropped.
        if (registered)
          {
          deRegister(dbTable.getTableName(), (Long)dbTable.getProperty("O365_ACCOUNT_ID"), (Long)dbTable.getProperty("REPORT_ID"));
          }
        if (policy == INSERT_UPDATE)
          {
          DBUtil.dropTable(table);
          }
        }
      }
    }

  /**
   * Under the global lock, gets or creates the account's map and the table's stack. Under the
   * stack's own lock, pushes the report id only if the stack is empty. Otherwise it sleeps three
   * seconds and calls itself again. Example: two batches for account 7, table T. The first pushes;
   * the second keeps retrying until the first one's deRegister pops the stack.
   */
  private void register(String table, Long account, Long reportId)
    {
    // The check, the put that creates the map and the lookup all happen under the lock.
    HashMap<String, Stack<Long>> tableMap;
    synchronized (TABLE_CONCURRENCY_MAP)
      {
      if (!TABLE_CONCURRENCY_MAP.containsKey(account)) // account based
        {
        TABLE_CONCURRENCY_MAP.put(account, new HashMap<String, Stack<Long>>());
        }
      tableMap = TABLE_CONCURRENCY_MAP.get(account);
      }

    Stack<Long> reportMap;
    synchronized (TABLE_CONCURRENCY_MAP) // Table and other report based
      {
      if (!tableMap.containsKey(table))
        {
        Stack<Long> reports = new Stack<>();
        tableMap.put(table, reports);
        }
      reportMap = tableMap.get(table);
      }

    boolean hasReportUpdatingSameTable = false;

    synchronized (reportMap) // check if any thread is updating the same table
      {
      if (!reportMap.isEmpty())
        {
        hasReportUpdatingSameTable = true;
        }
      else
        {
        reportMap.push(reportId);
        }
      }

    if (hasReportUpdatingSameTable)
      {
      try
        {
        Thread.sleep(3000);
        }
      catch (InterruptedException e)
        {
        CommonConstants.logger.log(Level.INFO, "register", e);
        }
      register(table, account, reportId);
      }
    }

  /**
   * Pops one entry, if any, so the next waiting register call can push. A missing account or table
   * is logged, not thrown.
   */
  private void deRegister(String table, Long account, Long reportId)
    {
    try
      {
      Stack<Long> reportMap;
      synchronized (TABLE_CONCURRENCY_MAP)
        {
        reportMap = TABLE_CONCURRENCY_MAP.get(account).get(table);
        }
      synchronized (reportMap)
        {
        if (!reportMap.isEmpty())
          {
          reportMap.pop();
          }
        }
      }
    catch (Exception e)
      {
      CommonConstants.logger.log(Level.INFO, "FileToDBUpdater:deRegister", e);
      }
    }
  }
