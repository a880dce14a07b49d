/**
 * Needs logging, JNA and its platform bindings; exports file and process packages.
 */
module zoho.toolkit.os {
	requires java.logging;
	requires static lombok;
	requires zoho.toolkit.commons;
	requires com.sun.jna;
	requires com.sun.jna.platform;
	exports com.zoho.toolkit.os.file;
	exports com.zoho.toolkit.os.process;
}
