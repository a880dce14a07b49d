/*
 * Builds an in-memory XML DOM whose single element "root" holds one child element per row. Rows
 * are added with newRow and filled through ExtensionRow, which writes columns as attributes.
 * getValue finds a column value by matching another attribute among elements of one tag name.
 * print writes the whole document to a file. Each constructor sets uniqueId, which every row
 * copies for the id segments of its reference columns. The single-argument constructor leaves
 * extensionUId and extensionName null.
 */
package com.calvodex.ads.fw.extensions.common.component.configuration;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionException;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.util.Objects;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExtensionDataObject {
	
	private final Document doc;
	private final Element rootElement;
	/**
	 * extensionUId is kept as a String.
	 */
	private String extensionId = null, extensionUId = null, extensionName = null;
	private String uniqueId = null;
	
	public ExtensionDataObject(String extensionId, Long extensionUId, String extensionName) {
		this.extensionId = extensionId;
		this.uniqueId = extensionId;
		// String.valueOf on a null Long produces the text "null", not a null reference.
		this.extensionUId = String.valueOf(extensionUId);
		this.extensionName = extensionName;
		try {
			// Only DOMException is wrapped here; any other exception from building the document
			// propagates unchanged.
			doc = SecurityUtil.getDocumentBuilder().newDocument();
			rootElement = doc.createElement("root");
			doc.appendChild(rootElement);
		} catch (DOMException e) {
			throw new ExtensionException(ADSInternalError.I_O_EXCEPTION, e);
		}
	}
	
	/**
	 * Uses the same value as both uniqueId and extensionId.
	 */
	public ExtensionDataObject(String uniqueId) {
		try {
			this.uniqueId = uniqueId;
			extensionId = this.uniqueId;
			doc = SecurityUtil.getDocumentBuilder().newDocument();
			rootElement = doc.createElement("root");
			doc.appendChild(rootElement);
		} catch (DOMException e) {
			throw new ExtensionException(ADSInternalError.I_O_EXCEPTION, e);
		}
	}

	public String getExtensionUId() {
		return extensionUId;
	}

	public String getExtensionId() {
		return extensionId;
	}

	/**
	 * Each call appends a new element directly under root, so two rows of one table become two
	 * sibling elements. A tableName that is not a valid XML name makes createElement throw a
	 * DOMException, which is not caught.
	 */
	public ExtensionRow newRow(String tableName) { 
		Element childElement = doc.createElement(tableName);
		rootElement.appendChild(childElement);
		return new ExtensionRow(uniqueId, childElement);
	}

	/**
	 * getElementsByTagName searches the whole document in document order, nested child rows
	 * included, and the first match wins. Because getAttribute never returns null, a null criteria
	 * value never matches. A matched row without columnName yields an empty string. Null is
	 * returned only when nothing matches.
	 */
	public String getValue(String tableName, String columnName, String criteriaColumnName, String criteriaColumnValue) {
		NodeList elementList = doc.getElementsByTagName(tableName);
		for (int i = 0; i < elementList.getLength(); i++) {
			Node node = elementList.item(i);

			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				if (Objects.equals(criteriaColumnValue, element.getAttribute(criteriaColumnName))) {
					return element.getAttribute(columnName);
				}
			}
		}
		return null;
	}
	
	public Document getDocument() {
		return doc;
	}

	public void print(Path filePath) {
		// FileWriter replaces any existing file and uses the platform default charset; the
		// transformer runs with its default output settings.
		try (Writer writer = new FileWriter(filePath.toFile())) {
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(writer);
			transformer.transform(source, result);
		} catch (TransformerException | IOException e) {
			// The original exception is not passed on.
			throw new ExtensionException(ADSInternalError.I_O_EXCEPTION);
		}
	}
	
	public String getExtensionName() {
		return this.extensionName;
	}
}
