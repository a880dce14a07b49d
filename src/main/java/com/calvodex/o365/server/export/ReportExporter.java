/*
 * Turns rows of report data into a downloadable or mailed file in one of several formats.
 * ExportConfig gathers the settings: columns, storage path, file name, type, header properties,
 * mail templates and personal settings. Its exportFile method then picks a concrete ReportExporter
 * subclass, calls the exporter's onStart to create a uniquely named empty result file, and calls
 * the data provider's onStart, which pushes each row through onNext and ends with onComplete.
 * Afterwards the file may be password-zipped, is mailed if templates are set, and the outcome is
 * recorded on an optional ExportJob. The config and its exporter point at each other, and the
 * exporter must start before the provider because the provider writes through getReportExporter().
 */
package com.calvodex.o365.server.export;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplate;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.PowerShellUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.common.ZipUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.o365.server.util.CommonUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for format-specific writers: a subclass supplies onNext to write one row, while this class
 * creates the result file, turns raw values into display strings, and deletes the partial file on
 * failure.
 */
public abstract class ReportExporter
{
    /**
     * Config that drives this export; it stays null until onStart runs, which exportFile checks
     * before reading isEmpty from it.
     */
    public ExportConfig exporter;
    /**
     * Counts calls to handleData, not calls to onNext, so it only grows when a subclass converts
     * its rows through handleData.
     */
    public int exportedRows = 0;
    public List<ExportColumn> exportColumns;
    public ExportInterface.DataHandler dataHandler;
    /**
     * Result file and its path, both fixed by onStart after the "(n)" suffix search; exportFile
     * zips, serves or mails this path.
     */
    public File resultfile;
    public String resultPath;
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Returns true for null, for an empty string and for a whitespace-only string such as "  ";
     * any non-String object, even one whose toString is empty, counts as present.
     */
    public static boolean isNull(Object val)
    {
        return val == null || val instanceof String && (((String) val).isEmpty() || ((String) val).trim().isEmpty());
    }

    /**
     * Replaces each listed separator, control or wildcard character with '_', so "Q1/Q2: users?"
     * becomes "Q1_Q2_ users_"; a null name throws NullPointerException at the first replace.
     */
    public static String escapeFileName(String fileName)
    {
        final char[] illegalCharacters = { '/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':' };
        for (char illegalCharacter : illegalCharacters)
        {
            fileName = fileName.replace(illegalCharacter, '_');
        }
        return fileName;
    }

    /**
     * Names of 242 characters or fewer are returned unchanged; longer ones are cut down to exactly
     * 242 characters, with "..." marking the cut.
     */
    public static String limitFileNameLength(String fileName)
    {
        int length = fileName.length();

        if (length > 242)
        {
            int lastIndexOf = fileName.lastIndexOf('_');
            // With no underscore the cut point defaults to 242: a 300-char name loses 300 + 3 -
            // 242 = 61 chars, giving substring(0, 181) + "..." + the last 58 chars.
            lastIndexOf = (lastIndexOf == -1) ? 242 : lastIndexOf;
            int removingLength = (length + 3) - 242;
            // For names over 481 chars, removingLength exceeds 242 and becomes the cut point
            // itself. A 500-char name gives removingLength 261, so the result is "..." +
            // substring(261, 500), which is 3 + 239 = 242 chars.
            lastIndexOf = (lastIndexOf < removingLength) ? Math.max(242, removingLength) : lastIndexOf;
            // Keeps the tail from the last underscore onward and cuts the needed characters just
            // before it, inserting "..." so the result is exactly 242 long. Example: a 250-char
            // name whose last '_' is at 200 loses 250 + 3 - 242 = 11 chars, giving substring(0,
            // 189) + "..." + the 50-char tail. If the last underscore sits too early (index below
            // removingLength) the cut point becomes 242, or removingLength when that is larger.
            fileName = fileName.substring(0, lastIndexOf - removingLength) + "..." + fileName.substring(lastIndexOf, length);
        }
        return fileName;
    }

    /**
     * Must run before any onNext. It binds this exporter to the config and copies its columns and
     * data handler. It then makes sure the storage folder exists, picks a file name that is not
     * yet taken, and creates that file empty.
     */
    public void onStart(final ExportConfig exporter) throws Exception
    {
        this.exporter = exporter;
        this.exportColumns = exporter.exportColumns;
        this.dataHandler = exporter.dataHandler;

        if (!new File(exporter.storagePath).exists())
        {
            try
            {
                FileUtils.forceMkdir(new File(exporter.storagePath));
            }
            catch (IOException e)
            {
                logger.log(Level.SEVERE, "ReportExporter mkDir Issue", e);
                // The fallback changes the config's own storagePath, so the later zip step and the
                // mail attachment's DIRECTORY_PATH also use the default folder. If creating this
                // folder fails too, the IOException reaches exportFile.
                exporter.storagePath = ExportConfig.DEFAULT_FILE_STORAGE_LOCATION;
                FileUtils.forceMkdir(new File(exporter.storagePath));
            }
        }

        resultPath = exporter.storagePath + File.separator + exporter.fileName + "." + exporter.exportType.getFileExtension();

        Path path = Paths.get(resultPath);

        int counter = 0;

        // The counter starts at 0, so if "Users.csv" exists the next tries are "Users(0).csv",
        // then "Users(1).csv", and so on until a free name is found.
        while (Files.exists(path))
        {
            resultPath = exporter.storagePath + File.separator + exporter.fileName + "(" + counter + ")." + exporter.exportType.getFileExtension();
            path = Paths.get(resultPath);
            counter++;
        }

        this.resultfile = new File(resultPath);
        // Creating the empty file right away reserves the name, so another export with the same
        // name sees it and takes the next counter; onException deletes it if the run fails.
        this.resultfile.createNewFile();
    }

    /**
     * Called once per row by the data provider, with values in the same order as exportColumns
     * (sorted by columnIndex).
     */
    public abstract void onNext(Object[] values) throws Exception;

    /**
     * Called by DefaultDataProvider after the last row, also when there were no rows; subclasses
     * override it to finish their output.
     */
    public void onComplete() throws Exception
    {
    }

    /**
     * Reads the config's private chartSVG field directly; it is null unless setChartSVG accepted
     * an image.
     */
    public String exportChart()
    {
        return JRDesignUtil.exportSVGAsImage(exporter.chartSVG);
    }

    /**
     * Converts one row into strings indexed like exportColumns. Rows longer than exportColumns
     * would index past customValues, and shorter rows leave trailing nulls, so callers must pass
     * exactly one value per column.
     */
    public String[] handleData(Object[] values)
    {
        this.exportedRows++;
        String[] customValues = new String[exportColumns.size()];

        // A configured data handler takes over all formatting: it gets the column name, display
        // name, raw value and config, and its return value is used as is, including null.
        if (dataHandler != null)
        {
            for (int i = 0; i < values.length; i++)
            {
                Object val = values[i];
                customValues[i] = dataHandler.handleValue(exportColumns.get(i).columnName, exportColumns.get(i).columnDisplayName, val, this.exporter);
            }
        }
        else
        {
            for (int i = 0; i < values.length; i++)
            {
                Object val = values[i];
                if (isNull(val))
                {
                    // Without a handler, null and blank strings show as "-"; everything else uses
                    // toString, so the Integer 0 becomes "0" and the string " x " is kept
                    // untouched.
                    customValues[i] = "-";
                }
                else
                {
                    customValues[i] = (val instanceof String) ? (String) val : val.toString();
                }
            }
        }
        return customValues;
    }

    /**
     * Ignores null and swallows any close error. Java picks the most specific overload by static
     * type, so a variable typed FileWriter or FileOutputStream gets the flushing variants below
     * instead.
     */
    public void safeClose(Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (Exception e)
            {

            }
        }
    }

    /**
     * Flushes before closing; if the flush throws, close is skipped and the error is swallowed.
     */
    public void safeClose(FileWriter fileWriter)
    {
        if (fileWriter != null)
        {
            try
            {
                fileWriter.flush();
                fileWriter.close();
            }
            catch (Exception e)
            {

            }
        }
    }

    /**
     * Same flush-then-close order as the FileWriter variant; a flush failure also skips close.
     */
    public void safeClose(FileOutputStream fileOutputStream)
    {
        if (fileOutputStream != null)
        {
            try
            {
                fileOutputStream.flush();
                fileOutputStream.close();
            }
            catch (Exception e)
            {

            }
        }
    }

    /**
     * Only valid after onStart; resultfile is null before that.
     */
    public String getResultFilePath()
    {
        return resultfile.getPath();
    }

    /**
     * Deletes the partially written result file so a failed export leaves nothing behind; it does
     * nothing if onStart never created one.
     */
    public void onException(Exception e)
    {
        if (resultfile != null && resultfile.exists())
        {
            FileUtils.deleteQuietly(resultfile);
        }
    }

    public static class ExportConstants
    {
        public enum ExportType
        {
            PDF,
            HTML,
            CSV,
            CSVDE,
            XLS,
            EML,
            XLSX;

            /**
             * Matches by case-insensitive suffix: null maps to CSV and any unmatched text, such as
             * "txt", falls through to PDF. "csvde" does not end with "csv" and "xlsx" does not end
             * with "xls", so each suffix reaches its own branch.
             */
            public static ExportType getExportTypeFromExtension(String extension)
            {
                if (extension == null)
                {
                    return CSV;
                }
                extension = extension.toLowerCase();
                if (extension.endsWith("csv"))
                {
                    return CSV;
                }
                if (extension.endsWith("csvde"))
                {
                    return CSVDE;
                }
                if (extension.endsWith("xls"))
                {
                    // A "xls" request becomes XLS only when the product execution policy sets
                    // XLS_ENABLED; otherwise it silently becomes XLSX.
                    JSONObject executionPolicy = ProductHandler.getExecutionPolicy();
                    if(executionPolicy.optBoolean("XLS_ENABLED"))
                    {
                        return XLS;
                    }
                    else
                    {
                        return XLSX;
                    }
                }
                if (extension.endsWith("xlsx"))
                {
                    return XLSX;
                }
                if (extension.endsWith("html"))
                {
                    return HTML;
                }
                if (extension.endsWith("eml"))
                {
                    return EML;
                }
                return PDF;
            }

            /**
             * CSVDE output keeps the ".csv" extension; every other type uses its lowercased name,
             * so XLSX gives "xlsx".
             */
            public String getFileExtension()
            {
                if (this == CSVDE)
                {
                    return "csv";
                }
                return toString().toLowerCase();
            }

            /**
             * A file path ending in ".zip" (case-sensitive) reports "zip" whatever the enum value,
             * so password-zipped exports get zip response headers.
             */
            public String getFileExtension(String fileName)
            {
                if (fileName.endsWith(".zip"))
                {
                    return "zip";
                }
                return getFileExtension();
            }

            public void setResponseHeader(HttpServletResponse response, String filePath)
            {
                setResponseHeader(response, filePath, false);
            }

            /**
             * Resets the response first, which clears headers and buffered output set earlier. The
             * file name is URL-encoded as UTF-8 with "+" turned into "%20", so "Mail Report.csv"
             * is sent as "Mail%20Report.csv"; if encoding throws, the raw name is used.
             */
            public void setResponseHeader(HttpServletResponse response, String filePath, boolean isPrint)
            {
                response.reset();
                String encodedFilename;
                try
                {
                    encodedFilename = URLEncoder.encode(new File(filePath).getName(), "UTF-8").replace("+", "%20");
                }
                catch (Exception e)
                {
                    encodedFilename = new File(filePath).getName();
                }

                switch (this.getFileExtension(filePath))
                {
                    case "pdf":
                        response.setContentType("application/pdf");
                        response.setHeader("content-disposition", "attachment;filename=" + "\"" + encodedFilename + "\"");
                        break;
                    case "xls":
                        response.setContentType("application/xls");
                        response.setHeader("content-disposition", "attachment;filename=" + "\"" + encodedFilename + "\"");
                        break;
                    case "eml":
                        response.setContentType("application/octet-stream");
                        response.setHeader("content-disposition", "attachment;filename=" + "\"" + encodedFilename + "\"");
                        break;
                    case "xlsx":
                        response.setContentType("application/xlsx");
                        response.setHeader("content-disposition", "attachment;filename=" + "\"" + encodedFilename + "\"");
                        break;
                    case "html":
                        response.setContentType("text/html");
                        // A print request leaves out content-disposition so the browser shows the
                        // HTML inline instead of downloading it.
                        if (!isPrint)
                        {
                            response.setHeader("content-disposition", "attachment;filename=" + "\"" + encodedFilename + "\"");
                        }
                        break;
                    case "csvde":
                    case "csv":
                        response.setContentType("application/msexcel-comma");
                        response.setHeader("content-disposition", "attachment;filename=" + "\"" + encodedFilename + "\"");
                        break;
                    case "zip":
                        response.setContentType("application/zip");
                        response.setHeader("content-disposition", "attachment;filename=" + "\"" + encodedFilename + "\"");
                }
            }
        }
    }

    /**
     * Describes one output column. The natural order is by columnIndex, which setExportColumns
     * uses to sort the list.
     */
    public static class ExportColumn implements Comparable<ExportColumn>
    {
        public String columnName;
        public String columnDisplayName;
        public String columnDisplayNameKey;
        public String tableName;
        public Integer columnIndex;
        private String columnAlias;
        public String columnAttributeName;
        public Integer columnDataType;
        public String extendedProperties;

        /**
         * Unboxes columnIndex, so passing null throws NullPointerException; the select alias
         * defaults to the column name itself.
         */
        public ExportColumn(String columnName, String columnDisplayName, Integer columnIndex)
        {
            this(columnName, columnDisplayName, columnIndex.intValue(), columnName, null);
        }

        public ExportColumn(String columnName, String columnDisplayName, int columnIndex, String columnAlias)
        {
            this(columnName, columnDisplayName, columnIndex, columnAlias, null);
        }

        public ExportColumn(String columnName, String columnDisplayName, int columnIndex, String columnAlias, String columnAttributeName)
        {
            this(columnName, columnDisplayName, columnIndex, columnAlias, columnAttributeName, null);
        }

        /**
         * All other constructors end here; none of them sets tableName or extendedProperties, and
         * columnDisplayNameKey is always cleared to null.
         */
        public ExportColumn(String columnName, String columnDisplayName, int columnIndex, String columnAlias, String columnAttributeName,
                            Integer columnDataType)
        {
            this.columnName = columnName;
            this.columnDisplayName = columnDisplayName;
            this.columnIndex = columnIndex;
            this.columnAlias = columnAlias;
            this.columnAttributeName = columnAttributeName;
            this.columnDataType = columnDataType;
            this.columnDisplayNameKey = null;
        }

        /**
         * Returns the alias given at construction, which is the column name for the three-argument
         * constructor.
         */
        public String getSelectColumnName()
        {
            return this.columnAlias;
        }

        /**
         * Falls back to the display name when no attribute name was supplied.
         */
        public String getcolumnAttributeName()
        {
            if (this.columnAttributeName != null)
            {
                return this.columnAttributeName;
            }
            else
            {
                return this.columnDisplayName;
            }
        }

        /**
         * Integer.compare avoids the overflow that subtracting indices could cause; both indices
         * are unboxed, which the constructors make safe by always setting them.
         */
        @Override
        public int compareTo(ExportColumn o)
        {
            return Integer.compare(this.columnIndex, o.columnIndex);
        }

        @Override
        public String toString()
        {
            return "ExportColumn{" +
                    "columnDisplayName='" + columnDisplayName + '\'' +
                    ", columnName='" + columnName + '\'' +
                    ", columnIndex=" + columnIndex +
                    '}';
        }
    }

    /**
     * Builder-style settings for a single export run, which also runs it through exportFile. Most
     * setters return this so calls can be chained before export().
     */
    public static class ExportConfig
    {
        /**
         * Both locations are built with literal backslashes, not File.separator, and are fixed
         * once when the class loads.
         */
        public static final String WEBAPPS_O365_LOCATION = ProductHandler.INSTALL_LOCATION + "\\webapps\\o365\\";
        public static final String DEFAULT_FILE_STORAGE_LOCATION = ProductHandler.INSTALL_LOCATION + "\\omp-schedule-reports";
        /**
         * The report template path is chosen once when the class loads: the configured jrxml
         * folder under the install location if one is set, otherwise the jrxml folder under the
         * web app.
         */
        public static final String JRXML_MODEL = (ProductHandler.jrxmlPath != null) ? (ProductHandler.INSTALL_LOCATION + File.separator
                + ProductHandler.jrxmlPath + File.separator + "Office365Reports.xml") : (WEBAPPS_O365_LOCATION + "jrxml" + File.separator + "Office365Reports.xml");
        public static final int LOW_PRIORITY_MAIL = 0;
        public static final int MEDIUM_PRIORITY_MAIL = 1;
        public static final int HIGH_PRIORITY_MAIL = 2;
        public List<ExportColumn> exportColumns = new ArrayList<>();
        public String title;
        public String storagePath;
        public String fileName;
        public ExportConstants.ExportType exportType;
        public LinkedHashMap<String, String> headerProperties = new LinkedHashMap<>();
        /**
         * Null means no mail is sent; set only through the setMailSettings overloads.
         */
        public JSONObject mailProps;
        public ExportInterface.DataProvider dataProvider;
        /**
         * Created by exportFile from exportType when it is still null, and replaced by a new
         * PDFExporter during the PDF retry.
         */
        private ReportExporter reportExporter;
        public ExportInterface.DataHandler dataHandler;
        /**
         * path is the final deliverable, either the zip or the exporter's result file;
         * responseFile is set only on the unzipped branch.
         */
        public String responseFile;
        public ZipFile zipFiles;
        public String path;
        /**
         * Filled by exportFile from personal settings, or with "" when ignorePassword was called;
         * an empty password means no zipping.
         */
        public String password;
        private boolean ignorePassword = false;
        public boolean print = false;
        public boolean csvde = false;
        /**
         * Null when the chosen constructor did not ask for job tracking; every job update in
         * exportFile is skipped then.
         */
        public ExportJob exportJob = null;
        public String structureType = "TABLE";
        private boolean excludeLogoInAllHeaders = false;
        private String chartSVG = null;
        private int chartWidth = 420;
        private int chartHeight = 270;
        private String logoPath = null;
        private Long userId;
        private SimpleDateFormat sdf;
        private String emptyReportMailContent;
        private JSONObject personalizeSettings;
        private ADSResourceBundle rb;
        /**
         * Set by markEmpty; when true, sendMail deletes the result file and mails only the
         * empty-report content, and a failed export deletes the file as well.
         */
        private Boolean isEmpty = false;
        /**
         * Turned on only by the PDF retry in exportFile, before the new PDFExporter starts.
         */
        private boolean replaceUnSupportedChars = false;

        /**
         * No job is created and neither sdf nor the user time zone is set here; setUserId or
         * setSdf must be called before a provider formats Timestamp values.
         */
        public ExportConfig(String title, Long userId)
        {
            this(title, userId, false);
        }

        /**
         * Always creates a job, tied to the given account id, which may be null.
         */
        public ExportConfig(String title, Long userId, Long accountId)
        {
            this.title = title;
            this.userId = userId;
            this.exportJob = new ExportJob(title, userId, accountId);
        }

        public ExportConfig(String title, Long userId, boolean includeJob)
        {
            this.title = title;
            this.userId = userId;
            if (includeJob)
            {
                this.exportJob = new ExportJob(title, userId, null);
            }
        }

        public ExportConfig(String title, Long userId, boolean includeJob, boolean isExportHidden)
        {
            this.title = title;
            this.userId = userId;
            if (includeJob)
            {
                this.exportJob = new ExportJob(title, userId, null);
                this.exportJob.setIsHidden(isExportHidden);
            }
        }

        public ExportConfig(String title, Long userId, Long accountId, Boolean isUserGenerated)
        {
            this.title = title;
            this.userId = userId;
            this.exportJob = new ExportJob(title, userId, accountId, isUserGenerated);
        }

        public SimpleDateFormat getSdf()
        {
            return sdf;
        }

        public void setSdf(SimpleDateFormat sdf)
        {
            this.sdf = sdf;
        }

        public ExportJob getExportJob()
        {
            return exportJob;
        }

        /**
         * Also flags the job, if any, so its final status can tell that the report was empty.
         */
        public void markEmpty()
        {
            this.isEmpty = true;
            if (this.exportJob != null)
            {
                this.exportJob.markEmpty();
            }
        }

        /**
         * Sorts the caller's list in place by columnIndex and keeps that same list, so later
         * changes to it by the caller show up here.
         */
        public ExportConfig setExportColumns(List<ExportColumn> exportColumns)
        {
            this.exportColumns = exportColumns;
            Collections.sort(this.exportColumns);
            return this;
        }

        /**
         * Escapes first and then limits length, so the 242-char limit applies to the final name; a
         * null fileName throws.
         */
        public ExportConfig setFilePath(String storagePath, String fileName)
        {
            this.storagePath = storagePath;
            this.fileName = ReportExporter.limitFileNameLength(escapeFileName(fileName));
            return this;
        }

        public ExportConfig addHeaderProperty(String property, String value)
        {
            this.headerProperties.put(property, value);
            return this;
        }

        /**
         * The enum comes from the suffix mapping, but the job records the raw extension as given,
         * e.g. "xls" even when XLSX is chosen.
         */
        public ExportConfig setExportType(String extension)
        {
            this.exportType = ExportConstants.ExportType.getExportTypeFromExtension(extension);
            if (this.exportJob != null)
            {
                this.exportJob.setFileType(extension);
            }
            return this;
        }

        public ExportConfig setMailSettings(JSONArray mailTemplates) throws Exception
        {
            this.mailProps = new JSONObject().put("MAIL_TEMPLATES", mailTemplates).put("ENABLE_HTML_FORMAT", true);
            return this;
        }

        /**
         * Forces an empty password in exportFile, which turns off zipping even if the user has an
         * export password set.
         */
        public ExportConfig ignorePassword()
        {
            this.ignorePassword = true;
            return this;
        }

        /**
         * Each template is resolved for this config's userId with the macro values, so userId
         * should be set before calling this.
         */
        public ExportConfig setMailSettings(List<NotificationTemplate> notificationTemplates, Map<String, Object> macroValueMap) throws Exception
        {
            JSONArray mailTemplates = new JSONArray();
            for (int i = 0; i < notificationTemplates.size(); i++)
            {
                JSONObject object = NotificationTemplateHandler.getMailProperties(notificationTemplates.get(i), userId, macroValueMap);
                mailTemplates.put(object);
            }
            this.mailProps = new JSONObject().put("MAIL_TEMPLATES", mailTemplates).put("ENABLE_HTML_FORMAT", true);
            return this;
        }

        /**
         * Loads once and caches the result for the life of this config; later changes to the
         * user's settings are not seen.
         */
        public JSONObject getPersonalizedSettings() throws DataAccessException, JSONException
        {
            if (this.personalizeSettings == null)
            {
                this.personalizeSettings = PersonalizeHandler.getUserPersonalizedSettings(this.userId);
            }
            return this.personalizeSettings;
        }

        public ExportConfig setExcludeLogoInAllHeaders(boolean excludeLogoInAllHeaders)
        {
            this.excludeLogoInAllHeaders = excludeLogoInAllHeaders;
            return this;
        }

        public boolean isLogoExcludedInAllHeader()
        {
            return this.excludeLogoInAllHeaders;
        }

        public ADSResourceBundle getResourceBundle()
        {
            return (rb != null) ? rb : HDTAuthHandler.getDefaultADSResourceBundle();
        }

        public ExportConfig setResourceBundle(ADSResourceBundle adsrb)
        {
            this.rb = (adsrb != null) ? adsrb : HDTAuthHandler.getDefaultADSResourceBundle();
            return this;
        }

        public ReportExporter getReportExporter()
        {
            return this.reportExporter;
        }

        public boolean getReplaceUnSupportedChars()
        {
            return replaceUnSupportedChars;
        }

        /**
         * Returns the three types that export() sends to the queue instead of running them here.
         */
        public Boolean isPdfOrXlsExporter()
        {
            return exportType == ExportConstants.ExportType.XLS || exportType == ExportConstants.ExportType.XLSX || exportType == ExportConstants.ExportType.PDF;
        }

        /**
         * PDF, XLS and XLSX runs are handed to ExportQueue for this user; other types are exported
         * at once, on the calling thread.
         */
        public void export() throws Exception
        {
            if (isPdfOrXlsExporter())
            {
                ExportConfig currentExportConfig = this;
                Long userId = this.getUserId();
                ExportQueue.addExportQueue(userId, currentExportConfig);
            }
            else
            {
                this.exportFile();
            }
        }

        /**
         * Returns false on failure instead of throwing. Either way the finally block records the
         * outcome on the job, if one exists. The steps run in this order: pick the exporter, read
         * the password and logo settings, start the exporter, stream the rows, zip if needed, and
         * mail.
         */
        public boolean exportFile() throws Exception
        {
            boolean exported = true;
            boolean noZip = false;
            String errorMessage = null;
            try
            {
                if (this.reportExporter == null)
                {
                    switch (this.exportType)
                    {
                        case CSVDE:
                            this.reportExporter = new CSVExporter(1);
                            this.csvde = true;
                            break;
                        case CSV:
                            this.reportExporter = new CSVExporter();
                            break;
                        case XLS:
                            this.reportExporter = new XLSExporter();
                            noZip = true;
                            break;
                        case XLSX:
                            this.reportExporter = new XLSXExporter();
                            noZip = true;
                            break;
                        case HTML:
                            this.reportExporter = new HTMLExporter();
                            break;
                        case EML:
                            this.reportExporter = new EMLExporter();
                            break;
                        case PDF:
                        default:
                            this.reportExporter = new PDFExporter();
                            noZip = true;
                            break;

                    }
                }

                // Reads personal settings, so userId must already be set unless ignorePassword was
                // called.
                this.password = (this.ignorePassword) ? "" : this.getExportPassword();

                // ALL_HEADER defaults to true, so the logo is shown in all headers unless the user
                // turned it off.
                this.excludeLogoInAllHeaders = !(this.getPersonalizedSettings().optBoolean("ALL_HEADER", true));

                // The exporter must start first: it creates the result file and links itself to
                // this config, and the provider then pushes rows into it through
                // getReportExporter().
                this.reportExporter.onStart(this);
                try
                {
                    this.dataProvider.onStart(this);
                }
                catch (ArrayIndexOutOfBoundsException ex)
                {
                    if (!this.exportType.equals(ExportConstants.ExportType.PDF))
                    {
                        throw ex;
                    }
                    logger.log(Level.INFO, "ReportExporter exportFile Issue occurred. Initiating retry with unsupported characters replacement...");
                    replaceUnSupportedChars = true;
                    this.dataProvider.onException(ex);
                    this.reportExporter.onException(ex);
                    this.reportExporter = new PDFExporter();
                    this.reportExporter.onStart(this);
                    this.dataProvider.onStart(this);
                }
                // Only CSV, CSVDE, HTML and EML outputs are zipped, and only when there is a
                // password and this is not a print request; the plain file is then removed so only
                // the zip remains.
                if (!noZip && this.password.length() > 0 && !this.print)
                {
                    makeZip(null);
                    FileUtils.forceDelete(new File(this.reportExporter.resultPath));
                }
                else
                {
                    this.responseFile = this.reportExporter.resultPath;
                    this.path = this.reportExporter.resultPath;
                }

                // Runs after path is final, so the attachment is the zip when one was made.
                this.sendMail();
            } catch (Exception e)
            {
                exported = false;
                // Both cleanup hooks run before the message is classified. If the exception came
                // before an exporter was built or before onStart, the exporter or its exporter
                // field is null here and the exporter steps are skipped.
                this.dataProvider.onException(e);
                if (this.reportExporter != null)
                {
                    this.reportExporter.onException(e);
                    if(this.reportExporter.exporter != null && this.reportExporter.exporter.isEmpty)
                    {
                        FileUtils.deleteQuietly(new File(this.reportExporter.getResultFilePath()));
                    }
                }
                logger.log(Level.SEVERE, "ReportExporter exportFile Issue", e);
                String message = e.getMessage() != null ? e.getMessage() : "";
                // Checks run in order and the first match wins. "Invalid username or password"
                // maps to the credentials key, XLS and XLSX errors keep their own message, no
                // internet gives its own key, and any other message is kept only if the resource
                // bundle has it as a key.
                if (message.contains("Invalid username or password") || message.contains("ads.common.error.invalid_credential"))
                {
                    errorMessage = "o365.jobs.export.send_mail_invalid_credentials";
                }
                else if (message.toLowerCase().contains("verify if the client id"))
                {
                    errorMessage = "o365.admin.schedule_reports.send_mail_invalid_client_failure";
                }
                else if (message.toLowerCase().contains("verify whether the from address and the uploaded json private key are correct"))
                {
                    errorMessage = "o365.admin.schedule_reports.send_mail_private_key_error";
                }
                else if (e instanceof XLSExporter.XLSException || e instanceof XLSXExporter.XLSXException)
                {
                    errorMessage = e.getMessage();
                }
                else if (!CommonUtil.hasInternetConnection())
                {
                    errorMessage = "o365.application.no_internet";
                }
                else
                {
                    errorMessage = this.getResourceBundle().containsKey(message) ? message : "o365.job.unexpected_exception";
                }
            } finally
            {
                // A null errorMessage means success, so the job stores the path and name and
                // completes normally. Hidden jobs are removed from JobManager once they finish
                // either way.
                if (this.exportJob != null)
                {
                    if(errorMessage == null)
                    {
                        this.exportJob.setFilePath(this.path);
                        this.exportJob.setFileName(this.fileName);
                        this.exportJob.completeJob();
                    }
                    else{
                        this.exportJob.completeJobWithError(errorMessage,true);
                    }
                    if(this.exportJob.getIsHidden())
                    {
                        JobManager.getInstance().removeJob(this.exportJob.getJobId(),this.userId,true);
                    }
                }
            }

            return exported;
        }

        /**
         * Sends one mail per template. Each template's keys are copied into a new JSONObject, and
         * image-name decoding is turned on for every mail.
         */
        public void sendMail() throws Exception
        {
            if (this.mailProps != null)
            {
                JSONArray mailTemplates = this.mailProps.getJSONArray("MAIL_TEMPLATES");
                for (int i = 0; i < mailTemplates.length(); i++)
                {
                    JSONObject mailConfig = new JSONObject();
                    Iterator keys = mailTemplates.getJSONObject(i).keys();
                    while (keys.hasNext())
                    {
                        String key = (String) keys.next();
                        mailConfig.put(key, mailTemplates.getJSONObject(i).get(key));
                    }
                    mailConfig.put("DECODE_IMAGE_NAME", true);
                    if(!this.reportExporter.exporter.isEmpty)
                    {
                        // The copy is shallow: an existing FILE_NAME array is the same object as
                        // in the template, so the attachment entry is appended to the template's
                        // array too.
                        JSONArray fileArray = mailConfig.has("FILE_NAME") ? (JSONArray) mailConfig.get("FILE_NAME") : new JSONArray();

                        JSONObject mailAttachement = new JSONObject();
                        // The attachment is found by the file name of path inside storagePath; the
                        // zip and the result file are both written there.
                        mailAttachement.put("SERVER_FILE_NAME", new File(this.path).getName());
                        mailAttachement.put("DIRECTORY_PATH", this.storagePath);
                        mailAttachement.put("ATTACHMENT_TYPE", "FILE");

                        fileArray.put(mailAttachement);

                        mailConfig.put("FILE_NAME", fileArray);
                        MailAction.sendMail(mailConfig);
                    }else
                    {
                        // An empty report's file is deleted, and a mail goes out only if
                        // empty-report content is set, with that text as MESSAGE.
                        FileUtils.deleteQuietly(new File(this.reportExporter.getResultFilePath()));
                        if(StringUtils.isNotBlank(this.emptyReportMailContent))
                        {
                            mailConfig.put("MESSAGE", emptyReportMailContent);
                            MailAction.sendMail(mailConfig);
                        }
                    }
                }
            }
        }

        /**
         * Builds the name from the file name (or customName) plus the lowercased type, e.g.
         * fileName "Users" with type CSV gives storagePath/Users_csv.zip. Unlike onStart, no
         * counter is added to make the name unique.
         */
        public void makeZip(String customName) throws Exception
        {
            this.path = this.storagePath + File.separator + (customName != null ? customName : this.fileName) + "_" + String.valueOf(this.exportType).toLowerCase() + ".zip";
            ArrayList<File> files = new ArrayList<>();
            files.add(this.reportExporter.resultfile);
            ZipUtil.makeZip(new File(this.path), files, this.password);
        }

        /**
         * Returns the user's EXPORT_PASSWORD setting, or "" when none is set.
         */
        public String getExportPassword() throws Exception
        {
            String pass = "";
            JSONObject personalizeSettings = this.getPersonalizedSettings();
            pass = personalizeSettings.optString("EXPORT_PASSWORD", "");
            return pass;
        }

        /**
         * Always runs synchronously, even for types that export() would queue. On success it
         * streams path, zip or plain file, to the response; on failure it throws with the job's
         * message, or the generic key when there is no job.
         */
        public void export(final HttpServletResponse response) throws Exception
        {
            boolean exported = exportFile();
            if (exported)
            {
                this.exportType.setResponseHeader(response, this.path, this.print);
                Files.copy(Paths.get(this.path), response.getOutputStream());
            }
            else
            {
                String errorMessage = this.exportJob != null ? this.exportJob.getMessage() : "o365.job.unexpected_exception";
                throw new Exception(errorMessage);
            }
        }

        public void setEmptyReportMailContent(String emptyReportMailContent)
        {
            this.emptyReportMailContent = emptyReportMailContent;
        }

        /**
         * Order of choice: a non-empty REPORTS_LOGO_PATH setting, then a logo set through
         * setLogoPath, then the LOGO_PATH setting with a built-in image as default.
         */
        public String getLogoPath() throws DataAccessException, JSONException
        {
            JSONObject personalizeSettings = this.getPersonalizedSettings();
            String logopath = "";
            if (personalizeSettings.optString("REPORTS_LOGO_PATH", "").length() > 0)
            {
                logopath = personalizeSettings.optString("REPORTS_LOGO_PATH");
            }
            else if (this.logoPath != null)
            {
                logopath = this.logoPath;
            }
            else
            {
                logopath = personalizeSettings.optString("LOGO_PATH", "/images/me-o365-logo-b.png");
            }
            return logopath;
        }

        public ExportConfig setLogoPath(String logoPath)
        {
            this.logoPath = logoPath;
            return this;
        }

        public Long getUserId()
        {
            return this.userId;
        }

        @Override
        public String toString()
        {
            return "ExportConfig{" +
                    "exportColumns=" + exportColumns +
                    ", title='" + title + '\'' +
                    ", storagePath='" + storagePath + '\'' +
                    ", fileName='" + fileName + '\'' +
                    ", exportType=" + exportType +
                    ", headerProperties=" + headerProperties +
                    ", mailProps=" + mailProps +
                    ", dataProvider=" + dataProvider +
                    ", reportExporter=" + reportExporter +
                    ", dataHandler=" + dataHandler +
                    ", excludeLogoInAllHeaders=" + excludeLogoInAllHeaders +
                    ", chartSVG='" + chartSVG + '\'' +
                    ", logoPath='" + logoPath + '\'' +
                    ", userId=" + userId +
                    ", sdf=" + sdf +
                    '}';
        }

        /**
         * Also sets the date format from the user's time zone; a later setSdf call replaces it.
         */
        public ExportConfig setUserId(Long userId)
        {
            this.userId = userId;
            this.sdf = TimeZoneHandler.getSimpleDateFormat(userId);
            return this;
        }

        public String getChartSVG()
        {
            return this.chartSVG;
        }

        /**
         * Loads personal settings, so userId must be set first. EXCLUDE_GRAPH keeps chartSVG
         * unchanged, input that PowerShellUtil flags as its null string is ignored, and each
         * U+00A6 character becomes "...".
         */
        public ExportConfig setChartSVG(String chartSVG) throws DataAccessException, JSONException
        {
            JSONObject personalizeSettings = this.getPersonalizedSettings();
            if (personalizeSettings.optBoolean("EXCLUDE_GRAPH", false))
            {
            }
            else
            {
                if (!PowerShellUtil.isPowerShellNullString(chartSVG))
                {
                    this.chartSVG = chartSVG.replace("\u00a6", "...");
                }
            }

            return this;
        }

        public int getChartWidth()
        {
            return this.chartWidth;
        }

        public int getChartHeight()
        {
            return this.chartHeight;
        }

        public void setChartWidth(int chartWidth)
        {
            this.chartWidth = chartWidth;
        }

        public void setChartHeight(int chartHeight)
        {
            this.chartHeight = chartHeight;
        }
    }

    /**
     * Feeds rows from either a database query or an in-memory JSON array, one value per column,
     * into the exporter's onNext, then calls onComplete.
     */
    public static class DefaultDataProvider implements ExportInterface.DataProvider
    {
        private SelectQuery selectQuery;
        private JSONArray exportData;
        private RelationalAPI relationalAPI;
        private Connection connection;
        private DataSet dataSet;

        public DefaultDataProvider(SelectQuery selectQuery)
        {
            this.selectQuery = selectQuery;
        }

        public DefaultDataProvider(JSONArray exportData)
        {
            this.exportData = exportData;
        }

        @Override
        public void onStart(ExportConfig exportConfig) throws Exception
        {
            ReportExporter reportExporter = exportConfig.getReportExporter();
            List<ExportColumn> exportColumns;
            // The query wins when it is set. With neither source, no rows are sent and only
            // onComplete runs, giving a file with no data rows.
            if (this.selectQuery != null)
            {
                relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(this.selectQuery, connection);
                exportColumns = exportConfig.exportColumns;
                while (dataSet.next())
                {
                    Object[] values = new Object[exportColumns.size()];
                    for (int i = 0; i < exportColumns.size(); i++)
                    {
                        ExportColumn exportColumn = exportColumns.get(i);
                        // Timestamp values are formatted with the config's date format, so getSdf
                        // must be non-null whenever such values occur; other values pass through
                        // as is.
                        if (dataSet.getValue(exportColumn.columnName) != null && dataSet.getValue(exportColumn.columnName) instanceof Timestamp)
                        {
                            values[i] = exportConfig.getSdf().format((Timestamp) dataSet.getValue(exportColumn.columnName));
                        }
                        else
                        {
                            values[i] = dataSet.getValue(exportColumn.columnName);
                        }
                    }
                    reportExporter.onNext(values);
                }

                // Closes only on the normal path; if a row throws, onException closes the
                // connection and data set.
                DBUtil.safeClose(connection, dataSet);
            }
            else if (exportData != null)
            {
                exportColumns = exportConfig.exportColumns;

                for (int j = 0; j < exportData.length(); j++)
                {
                    final JSONObject rowObj = exportData.getJSONObject(j);
                    Object[] values = new Object[exportColumns.size()];
                    for (int i = 0; i < exportColumns.size(); i++)
                    {
                        ExportColumn exportColumn = exportColumns.get(i);
                        // JSONObject.get throws JSONException for a missing key, so every column
                        // name must be present in every row; JSONObject.NULL is passed on as that
                        // object, not as Java null.
                        if (rowObj.get(exportColumn.columnName) != null && rowObj.get(exportColumn.columnName) instanceof Timestamp)
                        {
                            values[i] = exportConfig.getSdf().format((Timestamp) rowObj.get(exportColumn.columnName));
                        }
                        else
                        {
                            values[i] = rowObj.get(exportColumn.columnName);
                        }
                    }
                    reportExporter.onNext(values);
                }
            }
            reportExporter.onComplete();
        }

        @Override
        public void onException(Exception e)
        {
            // Called by exportFile on any failure; for the JSON source the connection and data set
            // are still null here.
            DBUtil.safeClose(this.connection, this.dataSet);
            logger.log(Level.SEVERE, "ReportExporter onException", e);
        }
    }

    /**
     * A non-static inner class, so each instance needs an enclosing ReportExporter.
     */
    public abstract class StructureHandlerImpl implements ExportInterface.StructureHandler
    {
        @Override
        public abstract void onNext(Object[] values) throws Exception;

        @Override
        public abstract void onComplete() throws Exception;
    }
}
