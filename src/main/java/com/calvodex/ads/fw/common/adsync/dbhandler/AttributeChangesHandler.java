/*
 * Base class for per-table handlers of synchronised attribute changes, holding the table name,
 * domain, sync settings, object lookups and output file that subclasses use. getObjectClass maps
 * an object type to its class through ADSADSyncObjects and then calls getObjClassId, which reads
 * the object id and base table name from ADSADObjects. getFileInfo picks the query generator and
 * opens a new text file for writing. handleChanges, addToTempTable and getColList are empty
 * defaults here.
 */
package com.calvodex.ads.fw.common.adsync.dbhandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.adsync.querygenerator.QueryGenerator;
import com.calvodex.ads.fw.common.adsync.util.ADSyncUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Random;

import org.json.JSONObject;

public abstract class AttributeChangesHandler  {

    public AttributeChangesHandler(String tableName) 
    {
        this.tableName = tableName;
    }

    protected String tableName ;
    protected String baseTableName = null;
    /**
     * objTypeId and baseTableName stay null until getObjClassId finds a matching ADSADObjects row.
     */
    protected Integer objTypeId = null;
    protected QueryGenerator queryGenerator;
    protected PrintWriter fileWriter ;
    protected Long domainId;
    protected String filePath;
    protected String syncObjectType;
    protected Boolean isFullSync;
    public static final int BATCH_SIZE = 2000;
    public String getTableName()
    {
        return this.tableName;
    }
    // common Interface functions
    
    public void handleChanges() throws Exception{}
 
    /**
     * Defaults to true; a subclass returns false to say its changes need no temporary table.
     */
    public Boolean needTempTable()
    {
        return Boolean.TRUE;
    }
    public void addToTempTable(String guid,JSONObject changesRow,boolean isDeleted){}
    
    
    public Hashtable getColList()
    {
        return null;
    }
    /**
     * If no row matches, syncObjectType keeps its earlier value, which may be null; only a
     * non-null value goes on to getObjClassId.
     */
    protected void getObjectClass(String objectTyp) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE"), objectTyp, 0);
        DataObject dataObject = CommonUtil.getCachedPersistence().get("ADSADSyncObjects", criteria);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("ADSADSyncObjects");
            syncObjectType = (String)row.get("OBJECT_CLASS");
        }
        if (syncObjectType != null) {
            getObjClassId();
        }
    }

    /**
     * Throws RuntimeException when the class has no ADSADObjects row; when several rows match,
     * both values come from the first.
     */
    protected void getObjClassId() throws DataAccessException {
        DataObject dataObject = CommonUtil.getCachedPersistence().get("ADSADObjects", new Criteria(Column.getColumn("ADSADObjects", "OBJECT_CLASS"), this.syncObjectType, 0));
        if (dataObject.isEmpty()) {
            throw new RuntimeException("entries for the given object type is empty:" + this.syncObjectType);
        }
        Row row = dataObject.getFirstRow("ADSADObjects");
        this.objTypeId = (Integer)row.get("OBJECT_ID");
        this.baseTableName = (String)row.get("BASE_TABLE_NAME");
    }

    protected void getFileInfo(String objClass) throws IOException {
        this.queryGenerator = ADSyncUtil.getQueryGeneratorClass();
        this.filePath = createFile(objClass);
        // The file is truncated, not appended to, and written in the generator's encoding; the
        // PrintWriter does not autoflush, so callers must flush or close fileWriter.
        OutputStreamWriter oStreamWriter = new OutputStreamWriter(new FileOutputStream(this.filePath, false), this.queryGenerator.getFileEncoding());
        this.fileWriter = new PrintWriter(oStreamWriter, false);
    }

    /**
     * Builds a domainContent folder for today's date under the working directory, with each
     * occurrence of bin removed from its path, and creates the folders if needed. Returns a file
     * name of domain id, object class and a random number, e.g. 7_user_123.txt for domain 7 and
     * class user; the file itself is created later, when getFileInfo opens it.
     */
    private String createFile(String objClass) {
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = date.format(System.currentTimeMillis());
        String tempFilePath = System.getProperty("user.dir").replace("bin", "") + "domainContent" + File.separator + formattedDate + File.separator;
        File dir = new File(tempFilePath);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new RuntimeException("not able to create directory");
            }
        }
        String fileName = tempFilePath + this.domainId + "_" + objClass + "_" + Math.abs(new Random().nextLong()) + ".txt";
        return fileName;
    }
    
}
