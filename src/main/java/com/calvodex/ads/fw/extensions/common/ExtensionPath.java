/*
 * Abstracts a storage location for an extension's files, addressed by relative paths. Subclasses
 * provide raw reads, writes, deletes and existence checks, and this class builds JSON, properties
 * and XML readers on top of them. Each reader first asks isElementExists and returns null if the
 * file is absent; otherwise it opens a stream, parses it and closes the stream even when parsing
 * fails. The path separator is fetched once from the manager singleton when the class loads.
 */
package com.calvodex.ads.fw.extensions.common;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public abstract class ExtensionPath
{
    public static final String FILE_PATH_SEPARATOR;

    /**
     * Runs at class initialization, so merely loading ExtensionPath requires
     * ExtensionManager.getManagerInstance to succeed. An exception here aborts initialization, and
     * the JVM then treats the class as unusable for the rest of the run.
     */
    static
    {
        try
        {
            FILE_PATH_SEPARATOR = ExtensionManager.getManagerInstance().getFilePathSeparator();
        }
        catch (Exception exception)
        {
            throw new ExtensionException("Unable to get file path separator");
        }
    }

    public abstract String readAsString(String relativeFilePath);

    public abstract void write(String fileContent, String relativeFilePath);

    public abstract void write(InputStream contentStream, String relativeFilePath);

    public abstract void synchronizeWrite(byte[] contentBytes, String relativeFilePath);

    public abstract void delete(String relativeFilePath);

    public abstract ExtensionPath getPath(String extensionPath);

    public abstract String getFilePath(String extensionPath);

    public abstract InputStream getInputStream(String relativeFilePath);

    public abstract OutputStream getOutputStream(String relativeFilePath);

    public JSONObject readAsJSONObject(String relativeFilePath)
    {
        try
        {
            if (!this.isElementExists(relativeFilePath))
            {
                return null;
            }
            InputStream inputStream = this.getInputStream(relativeFilePath);
            try
            {
                // Parses straight from the stream. Malformed content raises the JSON library's
                // unchecked exception, which is not caught here, while an IOException from closing
                // the stream becomes an ExtensionException.
                return new JSONObject(new JSONTokener(inputStream));
            } finally
            {
                inputStream.close();
            }
        }
        catch (IOException exception)
        {
            throw new ExtensionException("Unable to read Json file");
        }
    }

    public Properties readAsProperties(String relativeFilePath)
    {
        try
        {
            if (!this.isElementExists(relativeFilePath))
            {
                return null;
            }
            Properties properties = new Properties();
            InputStream inputStream = this.getInputStream(relativeFilePath);
            try
            {
                // Properties.load with an InputStream decodes the bytes as ISO-8859-1.
                properties.load(inputStream);
                return properties;
            }
            finally
            {
                inputStream.close();
            }
        }
        catch (IOException exception)
        {
            throw new ExtensionException("Unable to read Properties file");
        }
    }

    public Document readAsXMLDocument(String relativeFilePath)
    {
        try
        {
            if (!this.isElementExists(relativeFilePath))
            {
                return null;
            }
            InputStream inputStream = this.getInputStream(relativeFilePath);
            try
            {
                // An unreadable stream and a parse error are both reported as the same
                // ExtensionException.
                return SecurityUtil.getDocumentBuilder().parse(inputStream);
            }
            finally
            {
                inputStream.close();
            }
        }
        catch (IOException | SAXException exception)
        {
            throw new ExtensionException("Unable to read XML file");
        }
    }

    public abstract boolean isElementExists(String fileName);

    /**
     * Writes json to storage at relativeFilePath and returns the same JSONObject.
     */
    public JSONObject write(JSONObject json, String relativeFilePath)
    {
        // json.toString() produces compact text with no indentation; a null json throws
        // NullPointerException before anything is written.
        this.write(json.toString(), relativeFilePath);
        return json;
    }

    public abstract String generateExtensionHash ();
}
