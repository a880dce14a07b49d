package com.calvodex.ads.fw.util.queue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A queue of messages that keeps at most memoryLimit of them in memory: beyond that the messages
 * held in memory are spilled, as one ObjectStore, to a file "name_<nanoTime>.ext" in the
 * directory, and read back (oldest file first) when the memory part runs empty. shutdown spills
 * what is still in memory, so nothing queued is lost.
 */
public class ObjectMessenger<T> {

    private static final Logger LOGGER = Logger.getLogger(ObjectMessenger.class.getName());

    private final String directory;
    private final String fileName;
    private final int memoryLimit;
    private final LinkedBlockingDeque<T> messages = new LinkedBlockingDeque<>();

    public ObjectMessenger(String directory, String fileName, int memoryLimit) {
        this.directory = directory;
        this.fileName = fileName;
        // A limit below 1 is raised to 1. With that limit, storing a second message spills both.
        this.memoryLimit = Math.max(memoryLimit, 1);
    }

    public synchronized void storeMessage(T message) throws InterruptedException {
        messages.putLast(message);
        // Going over the limit spills every message held in memory, not just the excess. With a
        // limit of 3, the fourth message writes all four to one file.
        if (messages.size() > memoryLimit) {
            spill();
        }
    }

    /** The oldest message, from memory or else from the oldest spill file; null when none. */
    @SuppressWarnings("unchecked")
    public synchronized T getMessage() {
        if (messages.isEmpty()) {
            File spillFile = oldestSpillFile();
            if (spillFile != null) {
                ObjectStore store = ObjectQueueIO.readObjectStore(spillFile);
                // The file is deleted once read, so a file that cannot be read is dropped and not
                // retried.
                ObjectQueueIO.deleteFile(spillFile);
                if (store != null) {
                    for (Object object : store.getObjects()) {
                        messages.addLast((T) object);
                    }
                }
            }
        }
        return messages.pollFirst();
    }

    /** Whether no message is held in memory (spill files are not counted). */
    public boolean isEmpty() {
        // Not synchronized. LinkedBlockingDeque makes this read thread-safe on its own.
        return messages.isEmpty();
    }

    public synchronized void shutdown() {
        if (!messages.isEmpty()) {
            spill();
        }
    }

    private void spill() {
        // Messages are copied before writing, so memory is cleared only after the file is written.
        // A failed write keeps them queued in memory.
        ArrayList<T> batch = new ArrayList<>(messages);
        String written = ObjectQueueIO.dumpObjectStore(new File(directory, fileName).getAbsolutePath(), new ObjectStore(batch));
        if (written != null) {
            messages.clear();
        } else {
            LOGGER.log(Level.SEVERE, "Unable to spill {0} queued messages of {1}; they stay in memory", new Object[]{batch.size(), fileName});
        }
    }

    private File oldestSpillFile() {
        String prefix = ObjectQueueIO.getFileNamewithoutExtension(fileName) + "_";
        // listFiles returns null when the directory is missing or cannot be read.
        File[] files = new File(directory).listFiles((dir, name) -> name.startsWith(prefix));
        if (files == null || files.length == 0) {
            return null;
        }
        // Oldest means earliest modification time, with ties broken by name.
        return Arrays.stream(files).min(Comparator.comparingLong(File::lastModified).thenComparing(File::getName)).orElse(null);
    }
}
