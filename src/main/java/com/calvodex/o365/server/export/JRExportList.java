package com.calvodex.o365.server.export;

import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.commons.io.FileUtils;

/**
 * The filled batches of a PDF export, kept as .jrprint files and read back one at a time when the
 * exporter asks for them, so that a large export does not hold every page in memory.
 */
public class JRExportList extends AbstractList<JasperPrint> {

    /**
     * Only paths are kept, so each get reads the file again and returns a new object.
     */
    private final List<String> jrPrintPaths = new ArrayList<>();

    /** Adds the batch filled into the .jrprint file at the path. */
    public boolean add(String jrPrintPath) {
        // This is an overload taking a path. AbstractList.add(JasperPrint) still throws
        // UnsupportedOperationException.
        return jrPrintPaths.add(jrPrintPath);
    }

    @Override
    public JasperPrint get(int index) {
        try {
            return (JasperPrint) JRLoader.loadObject(new File(jrPrintPaths.get(index)));
        } catch (JRException e) {
            // Wrapped in an unchecked exception because List.get cannot throw JRException.
            throw new IllegalStateException("Unable to read the filled report " + jrPrintPaths.get(index), e);
        }
    }

    @Override
    public int size() {
        return jrPrintPaths.size();
    }

    /** Deletes the .jrprint files of the batches and forgets them. */
    public void deleteJRFiles() {
        for (String path : jrPrintPaths) {
            // A file that is already gone is ignored. After this call, size is 0.
            FileUtils.deleteQuietly(new File(path));
        }
        jrPrintPaths.clear();
    }
}
