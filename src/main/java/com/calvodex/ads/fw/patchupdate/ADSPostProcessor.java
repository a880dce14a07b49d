/*
 * Two independent migration steps used in patch updates. The first copies customer-config.xml to a
 * .old file, fills each configuration value in that copy from persistence-configurations.xml.old
 * and then deletes that old persistence file, so it needs that file to be present. The second
 * reads a whitespace-separated list of frame URLs from the ADSFilterParams table and adds a host
 * row for every product whose host resolves to the same address as a listed host. Only the first
 * uses productHome, which is read once from UpdateUtil when the class loads.
 */
package com.calvodex.ads.fw.patchupdate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.ConnectionUtil;
import com.calvodex.ads.fw.util.ProductAccessHostHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ADSPostProcessor {

	/**
	 * Fixed at class initialisation; every path in the configuration step is built from it.
	 */
	private static String productHome = UpdateUtil.getProductHome();

	private static final Logger LOGGER = Logger.getLogger(ADSPostProcessor.class.getName());
	
	/**
	 * Copies customer-config.xml to customer-config.xml.old, fills its configuration values
	 * from the old persistence configuration and deletes that old persistence configuration.
	 */
	public static void updatePresistanceConfigurationBackup() throws Exception {
		
		String customerConfig = productHome + File.separator + "conf" + File.separator + "customer-config.xml";
		String oldCustomerConfig = productHome + File.separator + "conf" + File.separator + "customer-config.xml.old";
		
		// The copy is what gets rewritten below; customer-config.xml itself is not written by this
		// method.
		UpdateUtil.copyFile(new File(customerConfig), new File(oldCustomerConfig));
		
		String oldPeristanceConfig = productHome + File.separator + "conf" + File.separator + "Persistence" + File.separator + "persistence-configurations.xml.old";
		HashMap<String, String> oldconfNameVsValue = new HashMap<String, String>();
		
	    // Yields a map from configuration name to value, used to fill the copy.
	    ConfigurationParser parser = new ConfigurationParser(oldPeristanceConfig);
	    oldconfNameVsValue.putAll(parser.getConfigurationValues());
		
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// These settings stop the parser from resolving external entities or loading an external
		// DTD while reading the file.
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		docFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		Document doc = docBuilder.parse(new FileInputStream(oldCustomerConfig));
		doc.setXmlStandalone(true);
		
    	NodeList attributes = doc.getElementsByTagName("configuration");
    	// Each configuration element gets the old value looked up by its exact name attribute.
    	for(int i=0;i<attributes.getLength();i++){
    		Element ele =(Element)attributes.item(i);
    		String attributeName =  ele.getAttribute("name");
    		ele.setAttribute("value", oldconfNameVsValue.get(attributeName));
    	}

		// Merges adjacent text nodes before the document is written back.
		doc.getDocumentElement().normalize();
		
		TransformerFactory tfac = TransformerFactory.newInstance();
		// Indentation is set both as a factory attribute and as the Xalan output property, so
		// transformers that read either one indent by 4.
		tfac.setAttribute("indent-number", new Integer(4));
		Transformer transformer = tfac.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT,"yes");
		
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount","4");
		DOMSource doms=new DOMSource(doc);
		// Opened with append false, so the file is truncated and replaced by the rewritten
		// document.
		StreamResult stream=new StreamResult(new FileOutputStream(oldCustomerConfig,false));
		transformer.transform(doms,stream);
		
		// Reached only after the rewrite succeeds; any earlier exception leaves the old
		// persistence file in place for a rerun.
		UpdateUtil.deleteFiles(new JSONArray().put(oldPeristanceConfig));
	}
	
	/**
	 * Copies the hosts of CUSTOM_ALLOW_FROM_FRAME_URLS from ADSFilterParams Table into FwProductAccessHosts Table
	 * for every product whose host resolves to the same address.
	 * 
	 * @throws DataAccessException 
	 */
	public static void migrateCustomAllowFrameUrls() throws DataAccessException {
		LOGGER.log(Level.INFO,"Going to migrate CUSTOM_ALLOW_FROM_FRAME_URLS to FwProductAccessHosts Table");
		
        String filterParamsTable = "ADSFilterParams";
        Criteria filterParamsCriteria = new Criteria(Column.getColumn(filterParamsTable, "PARAM_NAME"), "CUSTOM_ALLOW_FROM_FRAME_URLS", 0);
        DataObject dataObject = DataAccess.get(filterParamsTable, filterParamsCriteria);
        // Null when the parameter was never stored, in which case nothing is migrated.
        Row filterParamsRow = dataObject.getRow(filterParamsTable);
        if(filterParamsRow != null) {
        	LOGGER.log(Level.INFO,"Filter Param Found, Migration starts for Custom Hosts");
        	HashSet<String> customHosts = new HashSet<String>();
        	
        	// Splits on runs of whitespace; two URLs separated by a space give two hosts, and a
        	// host listed twice is kept once by the set. A malformed URL makes URI.create throw
        	// IllegalArgumentException, which this method does not catch.
        	for (String frameUrl : filterParamsRow.get("PARAM_VALUE").toString().split("\\s+")){
        		LOGGER.log(Level.INFO,"Parsing Custom URI \"{0}\" from FilterParams",new String [] {frameUrl});
        		customHosts.add(URI.create(frameUrl).getHost());
        	}
            // Collects all matching rows so they are stored in one DataAccess.add call at the end.
            DataObject newHosts = new WritableDataObject();

            // A null criteria fetches every product row.
            Iterator productIterator = DataAccess.get("ADSProductDetails", (Criteria) null).getRows("ADSProductDetails");
            while (productIterator.hasNext()) {
                Row adsProductDetailsRow = (Row) productIterator.next();
                
                Long productId = (Long) adsProductDetailsRow.get("PRODUCT_ID");
                String productHost = (String) adsProductDetailsRow.get("HOST");

                for (String customHost : customHosts) {
	                try {
						// A lookup failure is logged and skips only this host for this product;
						// the other hosts and products are still checked.
						if(ConnectionUtil.hasSameHostAddress(customHost, productHost)) {
							newHosts.addRow(ProductAccessHostHandler.constructHostRow(productId, customHost, null, true));
						}
					} catch (UnknownHostException e) {
						LOGGER.log(Level.SEVERE,"Unable to Find the Proper DNS Entries for Custom Host {0}",new String [] {customHost});
					}
                }
            }
            // When no host matched any product, nothing is written.
            if(!newHosts.isEmpty()) {
            	DataAccess.add(newHosts);
            }
        }
	}	
}
