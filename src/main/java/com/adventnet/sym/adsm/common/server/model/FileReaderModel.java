/*
 * Contract for a line-oriented file reader: after initialize with a file name, callers read a
 * line's fields as a Vector, either raw or as LDAP fields, skip lines and close. EOFException
 * signals the end of input, and a customized header can be mapped to LDAP names.
 */
package com.adventnet.sym.adsm.common.server.model;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

public interface FileReaderModel{
    public void initialize(String fileName) throws FileNotFoundException;
    public Vector getAllFieldsInLine() throws EOFException,IOException;
    public Vector getFieldsInLineAsLDAP() throws EOFException,IOException;
    public void skipToNextLine() throws EOFException,IOException;
    public void close() throws IOException;
    public Vector getLDAPHeaderFromCustomizedHeader(Vector customizedHeader);
}
