/*
 * Loads a process-description XML file and can write edits back to it. The constructor parses the
 * file with external entities and DTD loading turned off. updateProcessInfo then maps each PROCESS
 * Name to an ordered list of command Properties, and maps Name plus "Properties" to that element's
 * own attributes. The attributes of the first PROCESS-PROPS element become the global properties.
 * The DOM and file name are kept so updateProcessUrlInfo can rewrite hosts and save the same file.
 */
package com.calvodex.ads.startup.process;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProcessInfoParser 
{
	private static final String PROCESS = "PROCESS";
	private static final String PROCESS_PROPS = "PROCESS-PROPS";
	/**
	 * Created once in the constructor and used for the single parse.
	 */
	DocumentBuilder dBuild = null;
	/**
	 * Kept after parsing so updateProcessUrlInfo can edit the same tree.
	 */
	Document doc = null;
	/**
	 * Used both for reading and as the file writeToXMLFile overwrites.
	 */
	String fileName = null;
    
    /**
     * Map object to store the process and its related information.
     */
	HashMap processInfos = new HashMap();
    /**
     * Replaced, not merged, by updateProcessInfo.
     */
    Properties processProperties = new Properties();
	
	public ProcessInfoParser(String fileName) throws Exception
	{
		//Object to create DocumentBuilder instance.
		DocumentBuilderFactory dBuildFac = DocumentBuilderFactory.newInstance();
		//Do not resolve external entities or DTDs
		dBuildFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dBuildFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// setFeature throws ParserConfigurationException if the parser does not support a feature,
		// and that exception propagates out of the constructor.
		dBuildFac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dBuildFac.setExpandEntityReferences(false);
		
		//Object to get document from the XML file.
		dBuild = dBuildFac.newDocumentBuilder();
		
		this.fileName = fileName;
		// Parse and IO errors propagate to the caller; ProcessHandler's constructor catches them.
		readXmlFile(fileName);
	}
	
	void readXmlFile(String fileName)throws Exception
	{
		doc = dBuild.parse(new File(fileName));
		Node rootNode = doc.getDocumentElement();
		updateProcessInfo(rootNode);
	}
	
	/**
	 * Copies every attribute as a string property; an element with no attributes gives empty
	 * Properties.
	 */
	public Properties getAttributesAsProperties(Element ele)
	{
		Properties props = new Properties();
		NamedNodeMap nnMap = ele.getAttributes();
		for(int i=0;i<nnMap.getLength();i++)
		{
			Node node = nnMap.item(i);
			props.setProperty(node.getNodeName(),node.getNodeValue());
		}
		return props;
	}
	
	void updateProcessInfo(Node rootNode)
	{
		// getElementsByTagName searches all descendants in document order, not only direct
		// children.
		NodeList processList = ((Element)rootNode).getElementsByTagName(PROCESS);
        NodeList processProps = ((Element)rootNode).getElementsByTagName(PROCESS_PROPS);
        
        // Only the first PROCESS-PROPS element is read. If there is none, item(0) is null and
        // getAttributesAsProperties throws.
        Element processPropsElem = (Element)processProps.item(0);
        processProperties = getAttributesAsProperties(processPropsElem);
		int totProcs = processList.getLength();
		for(int i=0;i<totProcs;i++)
		{
			Element proccessElem = (Element)processList.item(i); 		
		 	// A repeated Name replaces the earlier entry, and a missing Name gives the key "".
		 	String processName = proccessElem.getAttribute("Name");
            Properties currentProcessProperties = getAttributesAsProperties(proccessElem);
			NodeList commandList = proccessElem.getElementsByTagName("COMMAND");
			int totComms = commandList.getLength();		
			ArrayList commands = new ArrayList(totComms);  			
			for(int j=0;j<totComms;j++)
			{
				Element commElem = (Element)commandList.item(j);
				
				// Attributes such as Type, ExecutionDecider and AlternateProcess come through
				// here. The three keys added below are stored with put, and getProperty returns
				// null for the two non-String values.
				Properties commandStruct = getAttributesAsProperties(commElem);
				
				//command string
				String originalCommand = new String();
				
				//obtaining environment variables info (optional)
				ArrayList envVaribles = new ArrayList();
                //set of additional params (optional)
                Properties additionalParams=new Properties(); 
                
				// Unlike the searches above, this looks only at direct children of COMMAND.
				NodeList comms = commElem.getChildNodes();
				int totCommands = comms.getLength();
				for(int k=0;k<totCommands;k++)
				{
					Node comm = comms.item(k);
					// Only CDATA counts as the command, and the last section wins; plain text
					// leaves OriginalCommand as "".
					if(comm.getNodeType()==Node.CDATA_SECTION_NODE)
					{
						originalCommand = comms.item(k).getNodeValue();						
					}

					// Each Variable value ends up as one Runtime.exec envp entry, which expects
					// name=value form.
					if(comm.getNodeName().equals("ENVIRONMENT-VARIABLE"))
					{
						String envVar = ((Element)comm).getAttribute("Variable");
						envVaribles.add(envVar);
					}
                  if(comm.getNodeName().equals("ADDITIONALPARAMS"))
                  {
                        String paramName=((Element)comm).getAttribute("ParamName");
                        String paramValue=((Element)comm).getAttribute("ParamValue");

                       // A repeated ParamName keeps the later value.
                       additionalParams.setProperty(paramName,paramValue);
                  }
				}
				commandStruct.setProperty("OriginalCommand",originalCommand);
				// Stored with put because the value is a list; ProcessHandler reads it back with
				// get and a cast.
				commandStruct.put("EnvironmentVariables",envVaribles);					
				commandStruct.put("AdditionalParams",additionalParams);
				commands.add(commandStruct);
			}
			processInfos.put(processName,commands);
            processInfos.put(processName+"Properties",currentProcessProperties);
		}
	}
    
    public void updateProcessUrlInfo(String address)throws Exception
    {
		try
		{
			Element rootElement = doc.getDocumentElement();
			NodeList nlist = rootElement.getElementsByTagName(PROCESS);
			for(int i=0;i<nlist.getLength();i++)
			{
				Element ele1=(Element)nlist.item(i);
				NodeList nl=ele1.getElementsByTagName("COMMAND");
				for(int j=0;j<nl.getLength();j++)
				{
					Element ele2=(Element)nl.item(j);
					NodeList nl2=ele2.getElementsByTagName("ADDITIONALPARAMS");
					for(int k=0;k<nl2.getLength();k++)
					{
						Element ele3=(Element)nl2.item(k);
						if(ele3.getAttribute("ParamName").equals("command"))
						{
							String paramValue = ele3.getAttribute("ParamValue");
							// The address is part of a replaceFirst replacement string, so any '$'
							// or '\' in it would be treated as a group reference or escape.
							ele3.setAttribute("ParamValue", paramValue.replaceFirst( "http://(.*?):", "http://" + address + ":"));
						}
					}

				}
			}
			writeToXMLFile(rootElement);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// The cause is printed and then replaced by a generic checked Exception, including
			// RuntimeExceptions from writeToXMLFile.
			throw new Exception("Error in updating ProcessInfo.xml. "); 
		}     	
    }

    public void writeToXMLFile(Element rootElement){
		try{
			TransformerFactory fac = TransformerFactory.newInstance();
			Transformer trans = fac.newTransformer();
			// An identity transform with indentation turned on; FileWriter encodes with the
			// platform default charset.
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource domSource = new DOMSource(rootElement);
			// Overwrites the file the document was read from; errors are printed and rethrown unchecked.
			FileWriter writer = new FileWriter(new File(fileName));
			StreamResult streamResult = new StreamResult(writer);
			trans.transform(domSource, streamResult);
			if(writer!=null){
				writer.flush();
				writer.close();
			}
		}
		catch(Exception e){
				e.printStackTrace();
				throw new RuntimeException(e);
		}
	}

	/**
	 * Returns null for an unknown name.
	 */
	public Properties getProcessProperties(String processName){
		return (Properties)processInfos.get(processName+"Properties");
	}

	public Properties getProcessProperties(){
		return processProperties;
	}
	
	/**
	 * Returns the live map, so changes callers make show up in later lookups.
	 */
	public HashMap getAllProcessInfos(){
		return processInfos;
	}
	
	/**
	 * The list is in document order, or null for an unknown name.
	 */
	public ArrayList getProcessInfo(String processName){
		return (ArrayList)processInfos.get(processName);
	}
}
