/*
 * Groups the callbacks an export run uses: start and failure hooks, per-record and completion
 * hooks, and the formatting of a single value.
 */
package com.calvodex.o365.server.export;

public class ExportInterface {


    public interface DataProvider{
	public void onStart( ReportExporter.ExportConfig dataConfig) throws Exception;
	public void onException(Exception ex);
    }

    public interface StructureHandler{
	public void onNext(Object[] values) throws Exception;

	public void onComplete() throws Exception;
    }

    public interface DataHandler{
	String handleValue(String param,String defValue,Object value,ReportExporter.ExportConfig dataConfig);
    }
}
