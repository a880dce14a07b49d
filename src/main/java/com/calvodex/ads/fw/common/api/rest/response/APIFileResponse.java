/*
 * Sends an InputStream back as a binary download instead of a text body. Every constructor sets
 * the octet-stream content type and UTF-8 encoding, and the short forms use status 200. Giving a
 * file name adds an attachment Content-Disposition header. isStreamContent returns true and
 * getContent throws, so the body has to be read through getStreamContent.
 */
package com.calvodex.ads.fw.common.api.rest.response;

import com.calvodex.ads.fw.common.api.rest.ADSRestConstants;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;

import java.io.InputStream;
import java.util.Objects;

public class APIFileResponse extends APIResponse {

    private InputStream responseFileStream;

    public APIFileResponse(InputStream responseFileStream){
        // Passing a null file name means no Content-Disposition header is added.
        this(200, responseFileStream, null);
    }

    public APIFileResponse(InputStream responseFileStream, String filename){
        this(200, responseFileStream, filename);
    }

    public APIFileResponse(Integer statusCode, InputStream responseFileStream, String fileName) {
        super.setStatus(statusCode);
        super.setContentType(ADSRestConstants.ContentType.OCTET_STREAM.getValue());
        super.setCharacterEncoding("UTF-8");
        setFileNameHeader(fileName);
        this.responseFileStream = responseFileStream;
    }

    @Override
    public String getContent() {
        // A stream response has no string body, so any caller that asks for text gets
        // UNSUPPORTED_OPERATION.
        throw new ADSException(ADSInternalError.UNSUPPORTED_OPERATION,"This method is not supported");
    }

    @Override
    public InputStream getStreamContent() {
        return responseFileStream;
    }

    @Override
    public boolean isStreamContent() {
        return true;
    }

    public InputStream getResponseFileStream() {
        return responseFileStream;
    }

    public void setResponseFileStream(InputStream responseFileStream) {
        this.responseFileStream = responseFileStream;
    }

    private void setFileNameHeader(String fileName){
        if(Objects.isNull(fileName)){
            return;
        }
        // The name is placed between double quotes as given, marking the body as an attachment to
        // be saved.
        super.setHeader("Content-Disposition", "attachment; filename=\""+fileName+"\"");
    }
}
