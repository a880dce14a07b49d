/*
 * Writes a chosen bind address and ports into the server's configuration for the binding dialog
 * and serves that dialog its resource bundle. updateConfFiles runs three steps in order: the
 * server config through ServerHandler, the address line in system_properties.conf, and the process
 * URLs in ProcessInfo.xml. An exception in one step stops the later ones. The static block starts
 * persistence just long enough to load the bundle for the LOCALE system property.
 */
package com.calvodex.ads.fw.util.virtualip;

import com.adventnet.persistence.StandAlonePersistence;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.startup.process.ProcessInfoParser;
import com.calvodex.ads.startup.util.ServerHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.logging.Logger;

public class ConfigureVirtualIP
{

    /**
     * Built from SERVER_HOME when the class loads. getSystemProperties may overwrite it with a
     * relative path, and the later writes then use that path.
     */
    public static String systemPropsConf = System.getProperty("SERVER_HOME") + File.separator + "conf" + File.separator + "system_properties.conf";
    public static String processInfoConf = System.getProperty("SERVER_HOME") + File.separator + "conf" + File.separator + "ProcessInfo.xml";
    public static ADSResourceBundle i18n;
    private static Logger logger = Logger.getLogger("ADSLogger");

    static
    {
        i18n = getResourceBundle(System.getProperty("LOCALE"));
    }

    public static ADSResourceBundle getADSResourceBundle()
    {
        return i18n;
    }

    /**
     * If updateServerConf throws, the system properties file and ProcessInfo.xml are not touched.
     */
    public static void updateConfFiles(String address, String httpPort, String httpsPort) throws Exception
    {
        updateServerConf(address, httpPort, httpsPort);
        updateSystemProperties(address);
        ProcessInfoParser processInfoParser = new ProcessInfoParser(processInfoConf);
        processInfoParser.updateProcessUrlInfo(address);
    }

    private static void updateServerConf(String address, String httpPort, String httpsPort) throws Exception
    {
        String message = null;

        try
        {
            Properties prop = new Properties();
            prop.setProperty("WebServer", httpPort);
            if (httpsPort != null)
            {
                prop.setProperty("SSL", httpsPort);
            }
            prop.setProperty("address", address);
            // The result reports port problems under HTTP and HTTPS. The message is thrown after
            // the try so the generic wrapper in the catch does not replace it.
            Properties props = ServerHandler.updateServerConfig(prop);
            // port problems are reported under the HTTP and HTTPS keys
            if (props.containsKey("HTTP") || props.containsKey("HTTPS"))
            {
                message =  getPortExceptionMessage(props);
            }

        } catch (Exception e)
        {
            e.printStackTrace();
            throw new Exception("Error in updating server.xml. ");
        }
        if(message!=null){
            throw new Exception(message);
        }
    }
    /**
     * Code 1 adds the "in use" text for that port, and code 3 on either port adds the range text
     * once; the pieces are joined with no separator. Other codes add nothing.
     */
    private static String getPortExceptionMessage(Properties props){
        Integer httpMsg = (Integer) props.get("HTTP");
        Integer httpsMsg = (Integer) props.get("HTTPS");
        String message = "";
        if(httpMsg!=null && httpMsg == 1){
            message += i18n.getString("ads.fw.util.virtualip.http_port_alreay_in_use");
        }
        if(httpsMsg!=null && httpsMsg == 1){
            message += i18n.getString("ads.fw.util.virtualip.https_port_alreay_in_use");
        }

        if((httpMsg!=null && httpMsg == 3) ||(httpsMsg!=null && httpsMsg == 3)){
            message += i18n.getString("ads.fw.util.virtualip.port_out_of_range");
        }
        return message;

    }
    private static void updateSystemProperties(String address) throws Exception
    {

        try
        {
            Properties prop = new Properties();
            // Load, set and store rewrite the whole file, so comments in the original file are
            // lost and a timestamp comment line is written.
            prop.load(new FileInputStream(systemPropsConf));
            prop.setProperty("address", address);
            prop.store(new FileOutputStream(systemPropsConf), null);

        } catch (Exception e)
        {
            e.printStackTrace();
            throw new Exception("Error in updating system_properties.conf. ");
        }

    }

    public static String getSystemProperties(String key)
    {
        String str = null;
        try
        {
            // The static path is reassigned, so the relative fallback stays in effect for every
            // later read and write.
            if (!new File(systemPropsConf).exists())
            {
                systemPropsConf = ".." + File.separator + "conf" + File.separator + "system_properties.conf";
            }
            Properties prop = new Properties();
            prop.load(new FileInputStream(systemPropsConf));
            str = prop.getProperty(key);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return str;
    }

    public static boolean isHttpsEnabled()
    {

        // A port of -1 means no SSL connector is configured, so the dialog hides its HTTPS row.
        return ServerHandler.getSSLPort() != -1;
    }

    private static ADSResourceBundle getResourceBundle(String localeString)
    {


        ADSResourceBundle rb = null;
        try
        {
            // The database is stopped right after the lookup. If anything fails, the trace is
            // printed and null is returned, leaving the shared bundle null.
            StandAlonePersistence standAlonePersistence = new StandAlonePersistence();
            standAlonePersistence.startServer();

            rb = I18N.getInstance().getBundle(I18NUtil.getLocale(localeString));

            standAlonePersistence.stopDB();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return rb;

    }

}
