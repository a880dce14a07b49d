/*
 * Holds the captured output text, error text and exit status of one process run, set through the
 * constructor or the setters.
 */
package com.calvodex.ads.fw.agent.installation;

public class ProcessResponse {
    private String outputstream;
    private String errorstream;
    private int processStatus;

    public String getOutputstream() {
        return outputstream;
    }

    public String getErrorstream() {
        return errorstream;
    }

    public int getProcessStatus() {
        return processStatus;
    }

    public void setOutputstream(String outputstream) {
        this.outputstream = outputstream;
    }

    public void setErrorstream(String errorstream) {
        this.errorstream = errorstream;
    }

    public void setProcessStatus(int processStatus) {
        this.processStatus = processStatus;
    }

    public ProcessResponse(String outputstream, String errorstream, int processStatus) {
        this.errorstream = errorstream;
        this.outputstream = outputstream;
        this.processStatus = processStatus;
    }

    @Override
    public String toString() {
        // When the output is null the whole description is null, even if error text and a status
        // are present; otherwise the three values are joined on separate lines.
        if (this.outputstream == null) {
            return null;
        }
        return "Status:" + this.processStatus + "\nOutputStream:" + this.outputstream + "\nErrorstream:" + this.errorstream;
    }
}
