/*
 * Adapts a CSVProcessor to the DataSourceReader interface, limiting each row to the permitted
 * columns and turning parser failures into exceptions that carry message keys; close releases the
 * file.
 */
package com.calvodex.o365.server.datasource.file;

import com.calvodex.o365.server.datasource.DataSourceReader;
import com.calvodex.o365.server.datasource.file.csv.CSVProcessor;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * CSV Reader Wrapper. This class must ensure that the opened resources are cleaned up
 */
public class FileSourceReader extends DataSourceReader
{
    private CSVProcessor reader = null;
    private static Logger logger=Logger.getLogger("O365Logger");

    public FileSourceReader(CSVProcessor reader)
    {
        this.reader = reader;
    }

    public boolean isValidInput(List<String> mandatoryHeaders, List<String> optionalHeader)
    {
        // A null list skips its check. Otherwise every mandatory header must be permitted and at
        // least one optional header too; e.g. permitted {Name, Dept} with mandatory [Name] and
        // optional [Phone, Dept] passes.
        return (mandatoryHeaders == null || this.getPermittedParams().containsAll(mandatoryHeaders)) && (optionalHeader == null || !Collections.disjoint(this.getPermittedParams(), optionalHeader));
    }

    @Override
    public boolean hasNext() throws Exception {
        try {
            return reader.hasNext();
        } catch (Exception ex) {
            throw new Exception("o365.common.error_msg.csv_invalid");
        }
    }

    @Override
    public JSONObject next() throws Exception {
        try {
            // The inner reader throws IllegalStateException when no record is left, and that is
            // passed on unchanged. A record with fewer cells than a permitted column's index
            // throws ArrayIndexOutOfBoundsException, which is reported as missing data.
            return reader.getNextRow((Set) this.getPermittedParams());
        }
        catch(IllegalStateException ex){
            throw ex;
        }
        catch(ArrayIndexOutOfBoundsException ex){
           throw new IllegalStateException("o365.mgmt.invalid_csv.no_data");
        }catch (Exception ex){
            logger.log(Level.INFO,"Error occurred while getting nextRow() of FileSourceReader : ",ex);
            throw new  Exception("o365.admin.schedule_reports.unexpected_error");
        }
    }

    @Override
    public Map<String, Object> nextAsMap() throws Exception {
        return null;
    }

    @Override
    public void close()
    {
       if(reader!=null){
           reader.releaseResources();
       }

    }
}
