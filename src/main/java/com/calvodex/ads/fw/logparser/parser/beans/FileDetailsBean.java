/*
 * Holds reading progress for one file: its name, the last line seen and a line count, which start
 * as null, null and zero.
 */
package com.calvodex.ads.fw.logparser.parser.beans;

public class FileDetailsBean {
    private String fileName = null;
    private String lastLine = null;
    private long lineCount = 0;

    public FileDetailsBean() {
        // Delegates to the named constructor with a null name.
        this(null);
    }

    public FileDetailsBean(String fileName){
        this.fileName = fileName;
        this.lastLine = null;
        this.lineCount = 0;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getLastLine() {
        return lastLine;
    }

    public void setLastLine(String lastLine) {
        this.lastLine = lastLine;
    }

    public long getLineCount() {
        return lineCount;
    }

    public void setLineCount(long lineCount) {
        this.lineCount = lineCount;
    }
}
