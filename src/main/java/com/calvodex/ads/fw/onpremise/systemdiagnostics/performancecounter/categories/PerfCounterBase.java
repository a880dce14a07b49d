package com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter.categories;

/**
 * Base of the performance counter categories whose process is worked out in code instead of
 * being given by the CATEGORY_FILENAME, CATEGORY_LOCATION and ADDITIONAL_OPTIONS columns of
 * the category row. The class named in CATEGORY_IMPLEMENTATION extends this one and is created
 * through its no-argument constructor.
 */
public abstract class PerfCounterBase {

    /**
     * @return the executable name of the process to watch, e.g. "java.exe"
     */
    public abstract String getFileName();

    /**
     * @return the folder the executable runs from
     */
    public abstract String getLocation();

    /**
     * The command line options that tell this process apart from others of the same file name.
     * The file name and these options together form the key of the category.
     * @return the options, or an empty string when there are none
     */
    public String getAdditionalOptions() {
        // With this default the file name alone forms the key, so two categories of the same file
        // name and no options share one key.
        return "";
    }
}
