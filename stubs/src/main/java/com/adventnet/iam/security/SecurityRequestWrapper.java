// Stand-in for the host framework's request security layer: the request as the security filter
// hands it on, with the files of a multipart request saved to temporary files (through the
// servlet container's multipart parsing) and a parameter read as a JSON array.
package com.adventnet.iam.security;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

import org.json.JSONArray;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

    private static final Logger LOGGER = Logger.getLogger(SecurityRequestWrapper.class.getName());
    private static final String ATTRIBUTE = SecurityRequestWrapper.class.getName();

    private List<UploadedFileItem> files;
    private Set<String> declaredParamNames;

    public SecurityRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    /** The wrapper of the request: the request itself, one it wraps, or a new one. */
    public static SecurityRequestWrapper getInstance(HttpServletRequest request) {
        ServletRequest r = request;
        while (r != null) {
            if (r instanceof SecurityRequestWrapper) {
                return (SecurityRequestWrapper) r;
            }
            r = r instanceof ServletRequestWrapper ? ((ServletRequestWrapper) r).getRequest() : null;
        }
        Object cached = request.getAttribute(ATTRIBUTE);
        if (cached instanceof SecurityRequestWrapper) {
            return (SecurityRequestWrapper) cached;
        }
        SecurityRequestWrapper wrapper = new SecurityRequestWrapper(request);
        request.setAttribute(ATTRIBUTE, wrapper);
        return wrapper;
    }

    /** Names of the request's parameters that the URL's rule does not declare. */
    public List<String> getDynamicParamNames() {
        List<String> names = new ArrayList<>();
        if (declaredParamNames == null) {
            return names;
        }
        for (String name : Collections.list(getParameterNames())) {
            if (!declaredParamNames.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }

    /** The value of the parameter parsed as a JSON array; null when the parameter is absent. */
    public JSONArray getJSONArrayParameter(String name) {
        String value = getParameter(name);
        return value == null ? null : new JSONArray(value);
    }

    /** All files of a multipart request, in the order sent. */
    public synchronized List<UploadedFileItem> getMultipartFiles() {
        if (files == null) {
            files = readFiles();
        }
        return files;
    }

    /** The files sent in the field; empty when none. */
    public ArrayList<UploadedFileItem> getMultipartParameters(String fieldName) {
        ArrayList<UploadedFileItem> list = new ArrayList<>();
        for (UploadedFileItem item : getMultipartFiles()) {
            if (item.getFieldName().equals(fieldName)) {
                list.add(item);
            }
        }
        return list;
    }

    /** The first file sent in the field; null when none. */
    public UploadedFileItem getMultipartParameter(String fieldName) {
        List<UploadedFileItem> list = getMultipartParameters(fieldName);
        return list.isEmpty() ? null : list.get(0);
    }

    private List<UploadedFileItem> readFiles() {
        List<UploadedFileItem> list = new ArrayList<>();
        String type = getContentType();
        if (type == null || !type.toLowerCase().startsWith("multipart/")) {
            return list;
        }
        try {
            for (Part part : getParts()) {
                String submitted = part.getSubmittedFileName();
                if (submitted == null) {
                    continue;
                }
                String fileName = Paths.get(submitted.replace('\\', '/')).getFileName() == null ? ""
                        : Paths.get(submitted.replace('\\', '/')).getFileName().toString();
                File temp = File.createTempFile("upload", ".tmp");
                temp.deleteOnExit();
                try (InputStream in = part.getInputStream()) {
                    Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                list.add(new UploadedFileItem(part.getName(), fileName, temp, temp.length(), part.getContentType()));
            }
        } catch (IOException | ServletException | IllegalStateException e) {
            LOGGER.log(Level.WARNING, "Files of the multipart request not read", e);
        }
        return list;
    }
}
