/*
 * Lifecycle the handler drives: init with a count, progress updates, then completion.
 */
package com.calvodex.ads.fw.roboupdate.manual.process;

public interface ADSPPMProcessInterface {

    public void init(int count);

    public void setHeader(String headstr);

    public void updateProgressBar(String status);

    public void updateProgressBar(int per, String status, String curHeader);

    public void setCompleted();
}
