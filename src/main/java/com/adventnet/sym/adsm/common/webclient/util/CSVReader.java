package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.FileReaderModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

public class CSVReader implements FileReaderModel{
	 
	private static Logger logger = Logger.getLogger(CSVReader.class.getName());

	private static Integer csvConfigID = null;

	private static final boolean DEBUGGING = true;

	//-------------------------------------------------------------------------------------------------------------------------------------
	// Variables.
	//-------------------------------------------------------------------------------------------------------------------------------------
	private BufferedReader r;
	private final char separator;
	private final char quote;
	private final boolean allowMultiLineFields;
	private final boolean trim;
	//-------------------------------------------------------------------------------------------------------------------------------------
	// Categories of characters.
	//-------------------------------------------------------------------------------------------------------------------------------------
	private static final int EOL = 0;
	private static final int ORDINARY = 1;
	private static final int QUOTE = 2;
	private static final int SEPARATOR = 3;
	private static final int WHITESPACE = 4;
	private static final int SEMICOLON = 5;
	private AdventNetResourceBundle rb;

	//-------------------------------------------------------------------------------------------------------------------------------------
	// Constructors.
	//-------------------------------------------------------------------------------------------------------------------------------------

	public CSVReader (InputStream stream,char separator, char quote, boolean allowMultiLineFields, boolean trim, boolean checkBOMCharacters, String encoding, AdventNetResourceBundle rb) throws Exception {
		super ();
                if(checkBOMCharacters){
                    r= getReaderWithoutBOM(stream, encoding);
                }
                else{
		    r = new BufferedReader(new InputStreamReader(stream, encoding));
                }
		if (r == null) {
            throw new IllegalArgumentException(
			"invalid Reader");
        }
		this.separator = separator;
		this.quote = quote;
		this.allowMultiLineFields = allowMultiLineFields;
		this.trim = trim;
		this.rb = rb;
	}

	public CSVReader (InputStream stream, String encoding, AdventNetResourceBundle rb) throws Exception {
		this (stream, ',', '\"', false, true, true, encoding,rb);
	}

	public CSVReader (InputStream stream, AdventNetResourceBundle rb) throws Exception {
		this (stream,"UTF-8", rb);
	}

	public CSVReader () {
		super ();
                this.separator = ',';
                this.quote = '\"';
                this.allowMultiLineFields = false;
                this.trim=true;
	}

	//-------------------------------------------------------------------------------------------------------------------------------------
	// Methods to scan a line of input and break it into fields.
	//-------------------------------------------------------------------------------------------------------------------------------------
	// Categorise a character
	private int categorise (char c) {
		switch (c) {
			case '\n':
				return EOL;
			case '\r':
			case (char) 0xff:
			case ' ':
				return WHITESPACE;
			default:
				if (c == quote) {
					return QUOTE;
				} else if (c == separator) {
					return SEPARATOR;
				} else if (c == ';') {
					return SEMICOLON;
				} else if ('\u0021' <= c && c <= '\u007e' ) {
					return ORDINARY;
				} else if ('\u0000' <= c && c <= '\u0020') {
					return WHITESPACE;
				} else if ('\u3000' <= c && c <= '\u303f') {
					return ORDINARY;
				} else if (Character.isWhitespace(c)) {
					return WHITESPACE;
				} else {
					return ORDINARY;
				}
		}
	}

	private String line = null;
	static String lineSeparator;
	static {
		lineSeparator = System.getProperty("line.separator");
		if(lineSeparator == null){
			lineSeparator = "\r012";
		}
	}
	private int lineCount = 0;
	private int fieldCount = 0;
	private boolean allFieldsDone = true;

    @Override
    public Vector getAllFieldsInLine() throws EOFException, IOException{
        Vector fields = new Vector();
        fieldCount = 0;
        int emptyCount = 0;
        while(true){
            String field = get();
            if(field == null){ /* End of Line */
                if(emptyCount == fieldCount){
                    return new Vector();
                }
                break;
            }else{
                if(field.isEmpty()){
                    emptyCount++;
                }
                fieldCount++;
                fields.add(field);
            }
        }
        return fields;
    }

	// Helper method: get a single field.

	public String get () throws EOFException, IOException {
		int state;
		StringBuffer field;
		field = new StringBuffer (allowMultiLineFields ? 512 : 64);
		int cat;
		state = SEEKING_START;

		readLoop:
		while (true) {
			getLineIfNeeded ();
			for (int i = 0; i < line.length (); i++) {
				char c = line.charAt (i);
				cat = categorise (c);

				switch (state) {
					case SEEKING_START: // Looking for the start of a field.
						switch (cat) {
							case EOL:
								if(allFieldsDone){
									line = null;
									return null;
								}
								allFieldsDone = true;
								line = line.substring (i);
								return "";
							case WHITESPACE:
								break;
							case SEMICOLON:
							case ORDINARY:
								field.append (c);
								state = IN_PLAIN;
								break;
							case QUOTE:
								state = IN_QUOTED;
								break;
							case SEPARATOR:
								line = line.substring (i + 1);
								return "";
						}
						break;
					case IN_PLAIN: // In a field that wasn't quoted.
						switch (cat) {
							case EOL:
								line = line.substring (i);
								allFieldsDone = true;
                                return maybeTrim (field.toString ());
							case SEMICOLON:
							case ORDINARY:
								field.append (c);
								break;
							case WHITESPACE:
								field.append (' ');
								break;
							case QUOTE:
								line = null;
								throw new IOException (rb.getString("admp.mgmt.csv_import.common.statmsg.missing_quote_at_start_of_field_reasons"));
							case SEPARATOR:
								line = line.substring (i + 1);
								return maybeTrim (field.toString ());
						}
						break;
					case IN_QUOTED: // In a field that was quoted.
						switch (cat) {
							case EOL:
								if (allowMultiLineFields) {
									field.append (lineSeparator);
									line = null;
									continue readLoop;
								} else {
									allFieldsDone = true;
									line = null;
									throw new IOException (rb.getString("admp.mgmt.csv_import.common.statmsg.missing_quote_after_field_reasons"));
								}
							case SEPARATOR:
							case SEMICOLON:
							case ORDINARY:
								field.append (c);
								break;
							case QUOTE:
								state = AFTER_END_QUOTE;
								break;
							case WHITESPACE:
								field.append (' ');
								break;
						}
						break;
					case AFTER_END_QUOTE: // After a quote ending a quoted field.
						switch (cat) {
							case EOL:
								line = line.substring (i);
								allFieldsDone = true;
								return maybeTrim(field.toString ());
							case QUOTE:
								field.append (c);
								state = IN_QUOTED;
								break;
							case SEMICOLON:
								field.append (c);
								break;
							case ORDINARY:
								line = null;
								throw new IOException (rb.getString("admp.mgmt.csv_import.common.statmsg.missing_separator_after_field_reasons"));
							case WHITESPACE:
								state = SKIPPING_TAIL;
								break;
							case SEPARATOR:
								line = line.substring (i + 1);
								return maybeTrim (field.toString ());
						}
						break;
					case SKIPPING_TAIL: // After the trailing quote before a
						                // separator.
						switch (cat) {
							case EOL:
								line = line.substring (i);
								allFieldsDone = true;
								return maybeTrim (field.toString ());
							case ORDINARY:
							case QUOTE:
								line = null;
								throw new IOException (rb.getString("admp.mgmt.csv_import.common.statmsg.missing_separator_after_space_reasons"));
							case SEMICOLON:
							case WHITESPACE:
								break;
							case SEPARATOR:
								line = line.substring (i + 1);
								return maybeTrim (field.toString ());
						}
						break;
				}
			}
		}
	}

	private String maybeTrim (String s) {
		if (trim) {
            return s.trim ();
        } else {
            return s;
        }
	}

	public int getInt () throws EOFException, IOException,
			NumberFormatException {
		String s = get ();
		if (s == null) {
            return 0;
        }
		if (!trim) {
            s = s.trim ();
        }
		if (s.length () == 0) {
            return 0;
        }
		return Integer.parseInt (s);
	}

	public long getLong () throws EOFException, IOException,
			NumberFormatException {
		String s = get ();
		if (s == null) {
            return 0L;
        }
		if (!trim) {
            s = s.trim ();
        }
		if (s.length () == 0) {
            return 0L;
        }
		return Long.parseLong (s);
	}

	public float getFloat () throws EOFException, IOException,
			NumberFormatException {
		String s = get ();
		if (s == null) {
            return 0.0f;
        }
		if (!trim) {
            s = s.trim ();
        }
		if (s.length () == 0) {
            return 0.0f;
        }
		return Float.parseFloat (s);
	}

	public double getDouble () throws EOFException, IOException,
			NumberFormatException {
		String s = get ();
		if (s == null) {
            return 0.0;
        }
		if (!trim) {
            s = s.trim ();
        }
		if (s.length () == 0) {
            return 0.0;
        }
		return Double.parseDouble (s);
	}

	private static final int SEEKING_START = 0;
	private static final int IN_PLAIN = 1;
	private static final int IN_QUOTED = 2;
	private static final int AFTER_END_QUOTE = 3;
	private static final int SKIPPING_TAIL = 4;

	// If the line buffer is null, get the next line from the BufferedReader.

	private void getLineIfNeeded () throws EOFException, IOException {
		if (line == null) {
			if (r == null) {
                throw new IllegalArgumentException (
				"attempt to use a closed CSVReader");
            }
			allFieldsDone = false;
			line = r.readLine ();
			if (line == null) {
				throw new EOFException ();
			} else {
				line += '\n';
			}
			lineCount++;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------------------------
	// Miscellaneous methods.
	//-------------------------------------------------------------------------------------------------------------------------------------

	public void skip (int fields) throws EOFException, IOException {
		if (fields <= 0) {
            return;
        }
		for (int i = 0; i < fields; i++) {
            get ();
        }
	}

	public void skipToNextLine () throws EOFException, IOException {
		if (line == null) {
            getLineIfNeeded ();
        }
		line = null;
	}
    @Override
	public void close () throws IOException {
		if (r != null) {
			r.close ();
			r = null;
		}
	}

	public static void main (String[] args) {
	}

    public void initialize(String filePath) throws FileNotFoundException {

        FileReader reader = new FileReader(filePath);  //put file into a filereader
        BufferedReader r1 = new BufferedReader(reader); //put file reader into to a buffered reader
         r = r1;
    }

    private BufferedReader getReaderWithoutBOM(InputStream stream, String encoding){
        BufferedReader br =null;
        String finalEncoding = null;
        int offset = 0;
        int n = 4;
        byte[] bom = new byte[n];
        try{
             PushbackInputStream pushStream = new PushbackInputStream(stream, 4);
             int bytesRead = pushStream.read(bom, 0, n);
            if (bom[0] == (byte) 0XEF && bom[1] == (byte) 0XBB && bom[2] == (byte) 0XBF){ //BOM for UTF-8
                finalEncoding = "UTF-8";
                offset = 3;
            }
            else if (bom[0]==(byte)0XFE && bom[1] == (byte) 0xFF){ //BOM for UTF-16BE
                finalEncoding = "UTF-16BE";
                offset = 2;
            }
            else if  (bom[0]==(byte)0XFF && bom[1] == (byte) 0XFE){  //BOM for UTF-16LE
                finalEncoding = "UTF-16LE";
                offset = 2;
            }
            else{
                finalEncoding=encoding;
                offset = 0;
            }
            // push back only the bytes actually read, minus the BOM
            if (bytesRead > offset) {
                pushStream.unread(bom, offset, bytesRead-offset);
            }
            br = new BufferedReader(new InputStreamReader(pushStream, finalEncoding));
         }
         catch(Exception e){
             e.printStackTrace();
         }
        return br;
    }

    public int getFieldIndex() {
        return fieldCount;
    }

    public int getLineCount() {
        return lineCount;
    }
 
    @Override
    public Vector getFieldsInLineAsLDAP() throws EOFException, IOException{
        HashMap<String, String> nameVsLDAP = getCustomNameVsLDAP();   //Get custom names from DB if it is specified else send the default headers
        if(nameVsLDAP.isEmpty()){
            return getAllFieldsInLine();
        }
        
        Vector fields = new Vector();
        fieldCount = 0;
        while(true){
            String field = get();
            if(field == null){ //End of line      
                break;
            }
            else{
                fieldCount++;
                String ldapName = nameVsLDAP.get(field.toLowerCase());
                if(ldapName == null){
                    ldapName = field; //consider the given custom header name
                }
                fields.add(ldapName);
            }
        }
        return fields;
    }
    
    private Integer getConfigID(){
        if(csvConfigID != null){
            return csvConfigID;
        }
        csvConfigID = -1;
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("DBInputConfig"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("DBInputConfig", "DB_TYPE"), "CSV", 0));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if(!dataObj.isEmpty()){
                Row row = dataObj.getFirstRow("DBInputConfig");
                csvConfigID = Integer.parseInt(row.get("CONFIG_ID").toString());
            }
            
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return csvConfigID;
    }

    private HashMap<String, String> getCustomNameVsLDAP(){
        HashMap<String, String> nameVsLDAP = new HashMap<String, String>();
        String isCSVCustomHeaderEnabled = ADSMPersUtil.getSyMParameter("isCSVCustomHeaderEnabled");
        if(isCSVCustomHeaderEnabled == null || !isCSVCustomHeaderEnabled.trim().equals("true")){
            return nameVsLDAP; //Nothing to Process .. return empty map
        }
        
        try{
            String tableName = "TPIntegrationAttrMapping";
            Integer configId = getConfigID();
            Table table = Table.getTable(tableName);
            SelectQuery query = new SelectQueryImpl(table);
            Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), configId, 0);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn(null, "*") );
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(!dataObject.isEmpty()){
                Iterator it = dataObject.getRows(tableName);
                while(it.hasNext()){
                    Row r = (Row) it.next();
                    String ldapAttribute = r.get("GENERIC_COLUMN").toString();
                    String customName = r.get("DB_COLUMN").toString().toLowerCase();
                    nameVsLDAP.put(customName, ldapAttribute);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return nameVsLDAP;
    }

    @Override
    public Vector getLDAPHeaderFromCustomizedHeader(Vector header){
        Vector<String> ldapHeader = new Vector<String>();
        try{
            HashMap<String, String> nameVsLDAP = getCustomNameVsLDAP();     
            for(int i=0; i<header.size();i++){
                String name = header.get(i).toString();
                String ldapName = nameVsLDAP.get(name.toLowerCase());
                if(ldapName == null){
                    ldapName = name; //consider the given custome header name 
                }
                ldapHeader.add(ldapName);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        
        return ldapHeader;
    }
}
