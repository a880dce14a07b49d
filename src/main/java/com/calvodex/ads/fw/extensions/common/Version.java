/*
 * Parses a version string into integer major and minor parts and orders versions by those two
 * numbers only. Any part beyond the second is ignored, so compare, equals and hashCode all agree
 * on the "major.minor" form.
 */
package com.calvodex.ads.fw.extensions.common;

public class Version
{
    private int major;
    private int minor;

    public static final int EQUAL = 0;
    public static final int GREATER = 1;
    public static final int LESSER = -1;

    private String delimiter = ".";

    public Version (String str) throws IllegalArgumentException
    {
        // The delimiter is a regular expression for String.split; a bare "." would match every
        // character, so the dot is wrapped in a character class.
        delimiter = "[.]";
        setVersion(str);
    }

    Version (String str, String delimiter) throws IllegalArgumentException
    {
        setVersion(str, delimiter);
    }

    public void setVersion (String str, String delimiter) throws IllegalArgumentException
    {
        // The new delimiter stays on the object and is used by any later setVersion(String) call.
        this.delimiter = delimiter;
        setVersion(str);
    }

    public void setVersion (String versionString) throws IllegalArgumentException
    {
        String[] versions = versionString.split(delimiter, 3);
        try
        {
            this.major = Integer.parseInt(versions[0]);
            // A single number such as "3" leaves minor at 0, giving 3.0. "3.x" fails parseInt and
            // becomes an IllegalArgumentException carrying the original string, after major has
            // already been set to 3.
            this.minor = 0;
            if (versions.length > 1)
            {
                this.minor = Integer.parseInt(versions[1]);
            }
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException(versionString);
        }
    }

    public int getMajorVersion ()
    {
        return this.major;
    }

    public int getMinorVersion ()
    {
        return this.minor;
    }

    public String getDelimiter ()
    {
        return this.delimiter;
    }

    public void setDelimiter (String delimiter)
    {
        this.delimiter = delimiter;
    }

    public int compare (Version version)
    {
        if (this.getMajorVersion() > version.getMajorVersion())
        {
            return GREATER;
        }
        if (this.getMajorVersion() < version.getMajorVersion())
        {
            return LESSER;
        }
        if (this.getMinorVersion() > version.getMinorVersion())
        {
            return GREATER;
        }
        if (this.getMinorVersion() < version.getMinorVersion())
        {
            return LESSER;
        }
        return EQUAL;
    }

    public boolean isGreaterThan (Version version)
    {
        return this.compare(version) == GREATER;
    }

    public boolean isLesserThan (Version version)
    {
        return this.compare(version) == LESSER;
    }

    @Override
    public int hashCode ()
    {
        return this.toString().hashCode();
    }

    @Override
    public boolean equals(Object anObject)
    {
        if (this == anObject)
        {
            return true;
        }
        if (anObject instanceof Version )
        {
            Version version = (Version)anObject;
            // Equality goes through compare, so "1.2" and "1.2.9" are equal, consistent with
            // hashCode, which hashes toString's "1.2".
            if (this.compare(version) == EQUAL)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString ()
    {
        return String.valueOf(this.getMajorVersion()).concat(".").concat(String.valueOf(this.getMinorVersion()));
    }
}
