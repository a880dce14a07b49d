package com.calvodex.ads.fw.common.mgmt.popup.constants;

/**
 * Names of the XML file tags that the popup configuration files are read under, one nested class
 * per file kind, each exposing its tag as FILE_TAG.
 */
public class XmlTagNames {
    
    /**
     * Popup Configurations XML file tag details.
     */
    public static class PopupConfigurations {
        public static final String FILE_TAG = "PopupFile";
        
    }
    
    /**
     * Popup Views XML file tag details.
     */
    public static class PopupView {
        public static final String FILE_TAG = "PopupViewFile";
    }
    
    /**
     * Popup Object Types XML file tag details.
     */
    public static class PopupObjectTypesFile {
        public static final String FILE_TAG = "PopupObjectTypesFile";
    }
    
    /**
     * Popup Column Definition XML file tag deatils.
     */
    public static class PopupColumnDefinitionFile {
        public static final String FILE_TAG = "PopupColumnDefinitionFile";
    }
    
    /**
     * Popup Table View Information XML file tag details.
     */
    public static class PopupTableViewDetailsFile {
		/**
		 * The tag value matches the nested class name here, as it does for the object types and
		 * column definition files.
		 */
		public static final String FILE_TAG = "PopupTableViewDetailsFile";
	}
		    
}
