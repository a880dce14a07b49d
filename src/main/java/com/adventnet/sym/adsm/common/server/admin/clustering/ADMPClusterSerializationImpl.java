/*
 * Adds classes to the Kryo registrations made by the default cluster serialization.
 */
package com.adventnet.sym.adsm.common.server.admin.clustering;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.esotericsoftware.kryo.Kryo;
import com.calvodex.ads.fw.clustering.impl.DefaultSerializationImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ADMPClusterSerializationImpl extends DefaultSerializationImpl {
    private static Logger logger = Logger.getLogger(ADMPClusterSerializationImpl.class.getName());
    @Override
    public void registerClases(Kryo kryo) {
        // The parent's registrations run first, and the extra classes are registered after them.
        super.registerClases(kryo);
        try {
            kryo.register(Integer[].class);
			kryo.register(ColumnDefinition.class);
			// The sun.nio.fs Windows classes are loaded by name. Where one is missing,
			// ClassNotFoundException is logged at INFO and the remaining lines of the try are
			// skipped. Integer[] and ColumnDefinition stay registered, since they come first.
			kryo.register(Class.forName("sun.nio.fs.WindowsPath")); 
			kryo.register(Class.forName("sun.nio.fs.WindowsFileSystem")); 
			kryo.register(Class.forName("sun.nio.fs.WindowsFileSystemProvider")); 
			kryo.register(Class.forName("sun.nio.fs.WindowsPathType")); 
        } catch (ClassNotFoundException e) {
            logger.log(Level.INFO, "", e);
        }
    }
}
