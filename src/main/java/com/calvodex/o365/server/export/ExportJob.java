/*
 * Tracks one export run as a job in the EXPORT module: its output file's name, path and type, row
 * counts, and flags for password protection, empty output and mail export. toJson writes this
 * state in two shapes, and fromJson reads back the raw shape, so a job saved without a resource
 * bundle can be rebuilt with its file details. downloadFile sends the finished file to an HTTP
 * response, with headers chosen from the file's extension.
 */
package com.calvodex.o365.server.export;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.jobs.Job;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ExportJob extends Job
{

	/**
	 * Kept as an int but read out as a Long by getExportedRows, and stored under COUNT in both
	 * JSON shapes.
	 */
	private int exportedRows = 0;
	/**
	 * Starts at 0, and fromJson also gives 0 when TOTAL_ROWS is absent, because optLong defaults
	 * to 0.
	 */
	private Long totalRows = 0l;
	private String fileName = null;
	private String fileExt = null;
	private String filePath = null;
	private boolean isPasswordProtected=false;
	private boolean isEmpty = false;
	private boolean isMailExport = false;
	
	/**
	 * Unlike the named constructors, this one sets no fields, so module keeps the inherited
	 * default.
	 */
	public ExportJob()
	{

	}

	public ExportJob(String name, Long userId, Long accountId)
	{
		super(userId,accountId,name);
		this.module = "EXPORT";
	}

	public ExportJob(String name, Long userId, Long accountId, Boolean isUserGenerated)
	{
		super(userId,accountId,name);
		this.isUserGenerated=isUserGenerated;
		this.module = "EXPORT";
	}

	public Long getEstimatedTime() {
		return estimatedTime;
	}

	public void setEstimatedTime(Long estimatedTime) {
		this.estimatedTime = estimatedTime;
	}

	public Long getTotalRows()
	{
		return totalRows;
	}

	public void setTotalRows(Long totalRows) {
		this.totalRows = totalRows;
	}

	/**
	 * Widens the int counter, so the count can only hold int-range values.
	 */
	public Long getExportedRows() {return Long.valueOf(this.exportedRows);}

	public void setExportedRows(int exportedRows) {this.exportedRows = exportedRows;}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public boolean isPasswordProtected() {
		return isPasswordProtected;
	}

	public void setPasswordProtected(boolean passwordProtected) {
		isPasswordProtected = passwordProtected;
	}

	@Override
	public String getModule()
	{
		return module;
	}

	public void setModule(String module)
	{
		this.module=module;
	}

	/**
	 * One-way here: only fromJson can set isEmpty back to false, by reading IS_EMPTY.
	 */
	public void markEmpty() {
		isEmpty = true;
	}
	public boolean isEmpty() {
		return isEmpty;
	}

	public void setIsMailExport(boolean mailExport) {
		this.isMailExport = mailExport;
	}
	public boolean getIsMailExport() {
		return isMailExport;
	}

	@Override
	public float getProgressPercent() {
		// Reports the exported row count, not a 0 to 100 share of totalRows.
		return this.exportedRows;
	}

	@Override
	public JSONObject toJson(ADSResourceBundle rb,SimpleDateFormat sdf)
	{
		JSONObject job = super.toJson(rb,sdf);
		try
		{
			// fromJson reads COUNT back into exportedRows, so progress survives a save and reload.
			job.put("COUNT", this.exportedRows);
			job.put("FILE_NAME",this.fileName);
			job.put("FILE_PATH",this.filePath);
			job.put("EXPORT", true);
			job.put("IS_WAITING",false);
			// Uses the set file type, otherwise the text after the last dot of the path.
			job.put("FILE_FORMAT",fileExt != null ? fileExt : filePath != null ? filePath.substring(filePath.lastIndexOf(".")+1) : "");
			job.put("MODULE_DISPLAY_NAME","o365.jobs.module_export");
			// A resource bundle means display output with localized names and formatted times;
			// null means the raw fields needed to rebuild the job in fromJson.
			if(rb != null)
			{
				// No account name when the cached account has no O365_ACCOUNT value.
				String accountName = accountId != null && accountId != -1 ? Office365Handler.getAccountsCache(accountId).optString("O365_ACCOUNT", null) : null;
				job.put("ACCOUNT_NAME", accountName != null ? accountName.toLowerCase() : null);
				String displayName = name != null ? rb.getString(name) : name;
				// The localized name gets the extension appended, e.g. "Mailbox Report" with type
				// "csv" gives "Mailbox Report.csv".
				job.put("NAME", displayName + (getFileExt() != null ? "." + getFileExt() : ""));
				// The failure or success title key is chosen by hasError, with the display name as
				// its argument.
				job.put("TITLE",rb.handleGetObject(this.hasError ? "o365.jobs.btm_export_fail" : "o365.jobs.btm_export_success",new String[]{displayName}));
				job.put("START_TIME",sdf.format(new Date(this.startTime)));
				// A job that has not ended shows "-" as its end time.
				job.put("END_TIME",this.endTime != null ? sdf.format(new Date(this.endTime)) : "-");
			}
			else
			{
				job.put("FILE_EXT",this.fileExt);
				job.put("TOTAL_ROWS",this.totalRows);
				job.put("IS_PASSWORD_PROTECTED",this.isPasswordProtected);
				job.put("IS_EMPTY",isEmpty);
				job.put("IS_MAIL_EXPORT",isMailExport);
			}

		}
		catch (JSONException e)
		{
			// A JSON error is only logged, and the partly filled object is still returned.
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return job;
	}

	@Override
	public JSONObject getFailureDetails()
	{
		JSONObject details = new JSONObject();
		try
		{
			// Failure details hold only the job message; an error is logged without its stack
			// trace.
			details.put("DETAILS",this.getMessage());
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO,ex.getMessage());
		}
		return details;
	}

	public void downloadFile(HttpServletResponse response) throws IOException
	{
		File file = new File(filePath);
		// The message key is thrown in place of a path, so the caller can localize it.
		if(!file.exists() || !file.canRead())
		{
			throw new FileNotFoundException("o365.exception.file_not_found");
		}
		// Content type and download headers come from the file extension.
		ReportExporter.ExportConstants.ExportType exportType = ReportExporter.ExportConstants.ExportType.getExportTypeFromExtension(filePath);
		exportType.setResponseHeader(response,filePath);
		// Headers are set before any bytes are copied, because they must come before the response
		// body.
		Files.copy(file.toPath(),response.getOutputStream());
	}

	@Override
	public void fromJson(JSONObject json) {
		// A null input leaves the job unchanged and also skips super.fromJson.
		if(json==null)
		{
			return;
		}
		super.fromJson(json);
		this.exportedRows = json.optInt("COUNT");
		// The inherited count is reset on load; progress lives in exportedRows.
		this.count = 0l;
		this.fileName = json.optString("FILE_NAME",null);
		this.filePath = json.optString("FILE_PATH",null);
		// A null default for an absent key lets getFileExt fall back to the path's extension.
		this.fileExt = json.optString("FILE_EXT",null);
		this.totalRows = json.optLong("TOTAL_ROWS");
		// Absent boolean keys read as false.
		this.isPasswordProtected=json.optBoolean("IS_PASSWORD_PROTECTED");
		this.isEmpty = json.optBoolean("IS_EMPTY");
		this.isMailExport = json.optBoolean("IS_MAIL_EXPORT");
	}

	/**
	 * Errors raise no notification for export jobs.
	 */
	@Override
	public void notifyError(Set<String> errors)
	{

	}
    public Boolean getIsHidden() { return isHidden; }

    public void setIsHidden(boolean b) { isHidden = b; }

	public void setFileType(String extension)
	{
		// "csvde" files are listed as "csv"; every other type is lowercased. A null extension
		// throws.
		this.fileExt = extension.equalsIgnoreCase("csvde") ? "csv" : extension.toLowerCase();
	}

	public String getFileExt()
	{
		// For a path "/tmp/Users.XLSX" with no set type, this returns "xlsx"; a path with no dot
		// gives the whole path lowercased, since lastIndexOf returns -1 and substring starts at 0.
		return this.fileExt != null ? this.fileExt : filePath != null ? filePath.substring(filePath.lastIndexOf(".")+1).toLowerCase() : null;
	}

    @Override
	protected void printJobStatus()
	{
		// Dont print logs
	}

}
