/*
 * Static helpers for loading a Properties object from a file path and for checking whether a
 * character sequence is null or zero-length.
 */
package com.calvodex.criteriamatcher.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Utils
{
    public static Properties loadProperties(String filePath)
    {
        try(FileInputStream stream = new FileInputStream(filePath))
        {
            Properties properties = new Properties();
            properties.load(stream);
            return properties;
        }
        catch (IOException e)
        {
            // Any IOException, such as a missing or unreadable file, is rethrown unchecked;
            // try-with-resources still closes the stream.
            throw new RuntimeException(e);
        }
    }

    public static Boolean isEmpty(final CharSequence cs)
    {
        return cs == null || cs.length() == 0;
    }

    public static Boolean isNotEmpty(final CharSequence cs)
    {
        return !isEmpty(cs);
    }


}
