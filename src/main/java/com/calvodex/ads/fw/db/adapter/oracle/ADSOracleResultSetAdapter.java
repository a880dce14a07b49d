/*
 * Wraps a ResultSet for the Oracle adapter. It allows only forward relative moves and turns the
 * "${{empty}}" marker, which the Oracle setValue stores for empty CHAR/VARCHAR values, back into
 * an empty string.
 */
package com.calvodex.ads.fw.db.adapter.oracle;

import com.adventnet.db.adapter.ResultSetAdapter;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ADSOracleResultSetAdapter extends ResultSetAdapter{
	public ADSOracleResultSetAdapter(ResultSet rs) throws SQLException{
		super(rs);
    }
    public boolean relative(int rows) throws SQLException {
		// only forward relative movement is supported
		if(rows < 0)
			throw new SQLException("Only forward movement of cursor is supported");

    	boolean result = true;
    	// call next rows times
    	for(int i=0; i<rows; i++)
    	{
    		if( ! getResultSet().next()) 
    		{
		    	result = false;
			break;
		}
	}
    	return result;
    }
    public String getString(int columnIndex,int type) throws SQLException{
	    String value = rs.getString(columnIndex);
	    if(value != null && value.equals("${{empty}}")) {
		    return "";
	    }
	    return value;
    }		
}
