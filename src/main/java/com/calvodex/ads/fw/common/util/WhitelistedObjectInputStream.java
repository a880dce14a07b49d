/*
 * Restricts Java deserialization to classes named in a caller-supplied set, rejecting any other
 * class with InvalidClassException before ObjectInputStream's default class loading runs.
 */
package com.calvodex.ads.fw.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Set;

public class WhitelistedObjectInputStream extends ObjectInputStream
{
    public Set<String> whitelist;

    public WhitelistedObjectInputStream(InputStream inputStream, Set<String> wlist) throws IOException
    {
        super(inputStream);
        this.whitelist = wlist;
    }
    @Override
    protected Class<?> resolveClass(ObjectStreamClass streamClass) throws IOException, ClassNotFoundException
    {
        // The match is on the exact binary name, so array types need entries such as
        // [Ljava.lang.String; and a null whitelist throws NullPointerException here.
        if (!this.whitelist.contains(streamClass.getName()))
        {
            throw new InvalidClassException("Unexpected serialized class", streamClass.getName());
        }
        return super.resolveClass(streamClass);
    }
}
