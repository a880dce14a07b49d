/*
 * Stores an ObjectStore to a file with Kryo and reads it back, plus helpers that split paths into
 * name and extension. A write either goes to a new timestamped sibling of the given path or to the
 * path itself, and it returns the written path or null on failure. A read returns null on failure.
 * Writes and reads each use their own Kryo instance under their own lock, so a write and a read
 * can run at the same time while calls of the same kind wait their turn.
 */
package com.calvodex.ads.fw.util.queue;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.objenesis.strategy.StdInstantiatorStrategy;

public class ObjectQueueIO {
    private static final Logger LOGGER = Logger.getLogger(ObjectQueueIO.class.getName());
    /**
     * A Kryo instance is not thread-safe, so each of these two is only used while its matching
     * lock below is held.
     */
    private static final Kryo KRYO_SERIALIZER = new Kryo();
    private static final Kryo KRYO_DESERIALIZER = new Kryo();
    private static final Lock SYNC_SERIALIZER = new ReentrantLock();
    private static final Lock SYNC_DESERIALIZER = new ReentrantLock();

    static {
        // Kryo gives registered classes IDs in registration order, so both instances must register
        // the same classes in the same order or stored files will not read back.
        KRYO_SERIALIZER.register(ObjectStore.class);
        KRYO_SERIALIZER.register(AtomicInteger.class);
        KRYO_SERIALIZER.register(AtomicLong.class);
        // The default strategy uses a no-arg constructor when one exists, and otherwise Objenesis
        // builds the object without calling any constructor.
        KRYO_SERIALIZER.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));

        KRYO_DESERIALIZER.register(ObjectStore.class);
        KRYO_DESERIALIZER.register(AtomicInteger.class);
        KRYO_DESERIALIZER.register(AtomicLong.class);
        KRYO_DESERIALIZER.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
    }

    public static String dumpObjectStore(String overFlowFilePath, ObjectStore dataContainer) {
        String filePath = null;
        String overFlowFile = overFlowFilePath;
        // Example: "/q/over.dat" becomes "/q/over_<nanoTime>.dat", so each dump gets a distinct
        // file.
        filePath = ObjectQueueIO.getTempFilePath(overFlowFile);
        if (!storeObjectInFile_KRYO(dataContainer, new File(filePath))) {
            LOGGER.log(Level.SEVERE, "Unable to store Object in file  {0}", filePath);
            filePath = null;
        }
        return filePath;
    }

    public static String dumpObjectStoreWOTimeStamp(String overFlowFilePath, ObjectStore dataContainer) {
        String filePath = overFlowFilePath;
        if (!storeObjectInFile_KRYO(dataContainer, new File(filePath))) {
            LOGGER.log(Level.SEVERE, "Unable to store Object in file  {0}", filePath);
            filePath = null;
        }
        return filePath;
    }

    public static ObjectStore readObjectStore(File file) {
        return readObjectFromFile_KRYO(file);
    }

    private static boolean storeObjectInFile_KRYO(ObjectStore dataContainer, File file) {
        long time = System.currentTimeMillis();
        SYNC_SERIALIZER.lock();
        // Resources close in reverse order, so Output flushes its 4096-byte buffer before the
        // RandomAccessFile closes; "rw" creates the file if it is absent.
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw"); Output output = new Output(new FileOutputStream(randomAccessFile.getFD()), 4096)) {
            KRYO_SERIALIZER.writeObject(output, dataContainer);
        }
        catch (Exception e) {
            // Failure is reported only by the false result, and the caller logs the path; the
            // finally block still releases the lock.
            return false;
        }
        finally {
            SYNC_SERIALIZER.unlock();
        }
        LOGGER.log(Level.FINE, "Time taken to store object in file : {0}", System.currentTimeMillis() - time);
        return true;
    }

    private static ObjectStore readObjectFromFile_KRYO(File file) {
        ObjectStore dataContainer;
        long time = System.currentTimeMillis();
        SYNC_DESERIALIZER.lock();
        // Success returns from inside the try, and the finally block still unlocks; any error is
        // logged and the method falls through to return null.
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw"); Input input = new Input(new FileInputStream(randomAccessFile.getFD()))) {
            dataContainer = KRYO_DESERIALIZER.readObject(input, ObjectStore.class);
            return dataContainer;
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while reading object from file kryo", e);
        }
        finally {
            SYNC_DESERIALIZER.unlock();
        }
        LOGGER.log(Level.FINEST, "Time taken to read object in file : {0}", System.currentTimeMillis() - time);
        return null;
    }

    public static String getFileExtension(String absolutePath) {
        int index;
        String extension;
        index = indexOfExtension(absolutePath);
        // Example: "/q/a.dat" gives "dat", and "/q/a" has no dot, so it gives "".
        extension = index == -1 ? "" : absolutePath.substring(index + 1);
        return extension;
    }

    public static String getFileNamewithoutExtension(String fileNameInput) {
        int index;
        String fileName;
        index = indexOfExtension(fileNameInput);
        fileName = index == -1 ? fileNameInput : fileNameInput.substring(0, index);
        return fileName;
    }

    private static int indexOfExtension(String filename) {
        if (filename == null) {
            return -1;
        }
        int extensionPos = filename.lastIndexOf('.');
        int lastSeparator = filename.lastIndexOf(File.separator);
        // A dot before the last separator belongs to a directory, so "/x.d/file" gives -1 rather
        // than 2.
        return lastSeparator > extensionPos ? -1 : extensionPos;
    }

    private static String getTempFilePath(String absolutePath) {
        String extension = ObjectQueueIO.getFileExtension(absolutePath);
        String fileName = ObjectQueueIO.getFileNamewithoutExtension(absolutePath);
        // A path with no extension still gets a trailing dot, for example "/q/data" becomes
        // "/q/data_<nanoTime>.".
        return fileName + "_" + System.nanoTime() + "." + extension;
    }

    public static boolean deleteFile(File file) {
        try {
            file.delete();
        }
        catch (Exception e) {
        }

        // Success means the file no longer exists, so a file that was already absent also returns
        // true; any exception from delete is ignored.
        return !file.exists();
    }
}
