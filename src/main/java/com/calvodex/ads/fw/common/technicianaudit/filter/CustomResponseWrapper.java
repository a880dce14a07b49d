package com.calvodex.ads.fw.common.technicianaudit.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Passes the response on to the client unchanged while keeping a copy of the body, so the audit
 * filter can read what the request answered (getResponseString) after the chain has run.
 */
public class CustomResponseWrapper extends HttpServletResponseWrapper {

    private final ByteArrayOutputStream copy = new ByteArrayOutputStream();
    private ServletOutputStream outputStream;
    private PrintWriter writer;

    public CustomResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // The response gives out either its stream or its writer, never both, as the servlet API
        // requires.
        if (writer != null) {
            throw new IllegalStateException("getWriter() has already been called on this response");
        }
        // The same wrapping stream is returned on every call, so everything written goes to both
        // the client and the copy.
        if (outputStream == null) {
            final ServletOutputStream original = getResponse().getOutputStream();
            outputStream = new ServletOutputStream() {
                @Override
                public void write(int b) throws IOException {
                    // Client first: if the client write throws, the bytes are not copied.
                    original.write(b);
                    copy.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    original.write(b, off, len);
                    copy.write(b, off, len);
                }

                @Override
                public void flush() throws IOException {
                    // The copy is in memory and needs no flushing.
                    original.flush();
                }

                @Override
                public boolean isReady() {
                    return original.isReady();
                }

                @Override
                public void setWriteListener(WriteListener listener) {
                    original.setWriteListener(listener);
                }
            };
        }
        return outputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            if (outputStream != null) {
                throw new IllegalStateException("getOutputStream() has already been called on this response");
            }
            // The writer sits on the wrapping stream, so text is copied too. Auto-flush acts only
            // on println, printf and format.
            writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()), true);
            // Reset so that a non-null outputStream means only that the caller asked for the
            // stream.
            outputStream = null;
        }
        return writer;
    }

    @Override
    public void flushBuffer() throws IOException {
        if (writer != null) {
            writer.flush();
        }
        super.flushBuffer();
    }

    /** The body written so far, decoded with the response's character encoding. */
    public String getResponseString() {
        // Flushes text still buffered in the writer so it reaches the copy.
        if (writer != null) {
            writer.flush();
        }
        try {
            return copy.toString(getCharacterEncoding());
        } catch (UnsupportedEncodingException e) {
            // An encoding the platform does not know falls back to the default charset.
            return new String(copy.toByteArray(), Charset.defaultCharset());
        }
    }
}
