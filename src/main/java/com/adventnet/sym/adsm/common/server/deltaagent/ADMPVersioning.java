/*
 * Describes this product as a versioned component and ranks other version strings against its own
 * fixed version, 7210, read as a number whose thousands and hundreds digits mark the major and
 * minor parts.
 */
package com.adventnet.sym.adsm.common.server.deltaagent;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class ADMPVersioning implements Component
{
    @Override
    public int compare(String version, String componentVersion)
    {
        Integer versionInt = new Integer(version);
        Integer componentVersionInt = new Integer(componentVersion);
        return versionInt.compareTo(componentVersionInt);
    }

    @Override
    public PatchType getPatchType(String version)
    {
        // Checks run in order and the first match wins: exact text, then the thousands digit, then
        // the hundreds digit within the last three digits.
        if(version.equalsIgnoreCase(this.version()))
        {
            return PatchType.SAME;
        }
        else if(Math.floor(Double.parseDouble(version)/1000) > Math.floor(Double.parseDouble(this.version())/1000))
        {
            return PatchType.MAJOR;
        }
        else if(Math.floor((Double.parseDouble(version)%1000)/100) > Math.floor((Double.parseDouble(this.version())%1000)/100))
        {
            return PatchType.MINOR;
        }
        // Reached only when the leading parts are not higher, so a higher whole value, for example
        // 7213 against 7210, gives MAINTENANCE.
        if(Double.parseDouble(version) > Double.parseDouble(this.version()))
        {
            return PatchType.MAINTENANCE;
        }
        else
        {
            return PatchType.LOWER;
        }
    }

    @Override
    public String name()
    {
        return "CalvoDex ADManager Plus";
    }

    @Override
    public String version()
    {
        return "7210";
    }

    @Override
    public String description()
    {
        return "CalvoDex ADManager Plus";
    }

    @Override
    public String[] componentType()
    {
        return new String[0];
    }

    @Override
    public String[][] dependencies()
    {
        return new String[][] {
                {"Versioning", "7.2.10"}
        };
    }
}
