/*
 * Represents one Elastic node and wires together its settings, Windows service wrapper, REST
 * client, and admin and repository call handles. Nodes are built only through the static build
 * methods, either from indexed configuration properties or from explicit host, connector type and
 * port. The private constructor rejects any connector type other than REST. createIndexTemplates
 * creates missing index templates for each registered data repository. For a newly templated
 * repository whose hot blocks rotate by size, it also seeds a first hot block.
 */
package com.calvodex.adap.dataengine.controller.engine.node;

import com.calvodex.adap.dataengine.commons.connector.ConnectorType;
import com.calvodex.adap.dataengine.commons.datarepository.DRBlockRotationType;
import com.calvodex.adap.dataengine.commons.file.PropertiesFileUtil;
import com.calvodex.adap.dataengine.controller.DE;
import com.calvodex.adap.dataengine.controller.connector.client.rest.ElasticRestClient;
import com.calvodex.adap.dataengine.controller.connector.netcalls.ElasticRestAdminNetCalls;
import com.calvodex.adap.dataengine.controller.connector.netcalls.ElasticRestDRNetCalls;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.adap.dataengine.controller.datarepository.ElasticCtlrDataRepository;
import com.calvodex.adap.dataengine.controller.engine.node.winservice.DENodeWinService;
import com.calvodex.adap.dataengine.controller.engine.node.winservice.ElasticNodeWinService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.elasticsearch.client.RestClient;
import org.json.JSONObject;

public class ElasticNode implements DENode {

	private String nodeHost;
	private String location;
	private String serviceName;
	private boolean isLocal;
	private ConnectorType connectorType;
	private int connectorPort;
	private ElasticRestClient restClient;
	private ElasticNodeWinService winService;
	private ElasticNodeSettings settings;
	private ElasticRestAdminNetCalls adminNetCalls;
	private ElasticRestDRNetCalls drNetCalls;
	
	private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

	/**
	 * Private so that settings are always filled in by one of the build methods first.
	 */
	private ElasticNode(ElasticNodeSettings settings) throws Exception {
		// node settings
		this.nodeHost = settings.elastic_host.value();
		this.location = settings.elastic_location.value();
		this.serviceName = settings.elastic_service_name.value();
		// The service wrapper, REST client and call handles receive this before isLocal,
		// connectorType and connectorPort are assigned, so those fields still hold false, null and
		// 0 while these constructors run.
		this.winService = new ElasticNodeWinService(this);
		this.settings = settings;
		this.restClient = new ElasticRestClient(this);
		this.adminNetCalls = new ElasticRestAdminNetCalls(this);
		this.drNetCalls = new ElasticRestDRNetCalls(this);
		// Only these three literal host names mark a node as local; another name or address that
		// resolves to this machine does not.
		this.isLocal = nodeHost.equalsIgnoreCase("localhost") || nodeHost.equalsIgnoreCase("local") || nodeHost.equalsIgnoreCase("127.0.0.1");
		
		// connection type settings
		if (settings.elastic_connector_type.value().equalsIgnoreCase(ConnectorType.REST.name())) {
			this.connectorType = ConnectorType.REST;
			this.connectorPort = settings.elastic_connector_rest_port.value();
		} else {
			// Any other value aborts node construction, and with it the enclosing controller
			// constructor.
			throw new IllegalArgumentException("EXCEPTION : Elastic connector type '" + settings.elastic_connector_type.value() + "' not supported!");
		}
	}

	@Override
	public String getNodeHost() {
		return this.nodeHost;
	}

	@Override
	public String getLocation() {
		return this.location;
	}

	@Override
	public String getServiceName() {
		return this.serviceName;
	}

	@Override
	public boolean isLocal() {
		return this.isLocal;
	}

	@Override
	public ConnectorType getConnectorType() {
		return this.connectorType;
	}

	@Override
	public int getConnectorPort() {
		return this.connectorPort;
	}
	
	public ElasticNodeSettings getSettings() {
		return this.settings;
	}
	
	public RestClient getRestClient() {
		return this.restClient.getRestClient();
	}

	@Override
	public ElasticRestAdminNetCalls admin() {
		return this.adminNetCalls;
	}

	@Override
	public ElasticRestDRNetCalls DR() {
		return this.drNetCalls;
	}

	@Override
	public DENodeWinService getWinService() {
		return this.winService;
	}
	
	/**
	 * Each key is prefixed with the node index, e.g. index 2 reads
	 * "2.elastic.connector.rest.port", and any key that is absent takes the setting's default;
	 * location is not read here.
	 */
	public static ElasticNode build(PropertiesFileUtil.PropertiesFileHandle propFileHandler, int index) throws Exception {
		ElasticNodeSettings settings = new ElasticNodeSettings();
		
		// loading settings
		settings.elastic_host.set(propFileHandler.getString(index+"."+ElasticNodeSettings.ELASTIC_HOST_KEY, settings.elastic_host.getDefaultValue()));
		// Service name may differ per node, allowing several node services on one machine.
		settings.elastic_service_name.set(propFileHandler.getString(index+"."+ElasticNodeSettings.ELASTIC_SERVICE_NAME_KEY, settings.elastic_service_name.getDefaultValue()));
		settings.elastic_connector_type.set(propFileHandler.getString(index+"."+ElasticNodeSettings.ELASTIC_CONNECTOR_TYPE_KEY, settings.elastic_connector_type.getDefaultValue()));
		settings.elastic_connector_rest_port.set(propFileHandler.getInt(index+"."+ElasticNodeSettings.ELASTIC_CONNECTOR_REST_PORT_KEY, settings.elastic_connector_rest_port.getDefaultValue()));
		settings.elastic_dr_sync_onstartup.set(propFileHandler.getBoolean(index+"."+ElasticNodeSettings.ELASTIC_DR_SYNC_ONSTARTUP_KEY, settings.elastic_dr_sync_onstartup.getDefaultValue()));
		
		return new ElasticNode(settings);
	}
	
	/**
	 * Builds a node from explicit values rather than the configuration file; service name and
	 * startup sync use their defaults.
	 */
	public static ElasticNode build(String host, String connectorType, int port) throws Exception {
		ElasticNodeSettings settings = new ElasticNodeSettings();
		
		// loading settings
		settings.elastic_host.set(host);
		settings.elastic_service_name.set(settings.elastic_service_name.getDefaultValue());
		settings.elastic_connector_type.set(connectorType);
		settings.elastic_connector_rest_port.set(port);
		settings.elastic_dr_sync_onstartup.set(settings.elastic_dr_sync_onstartup.getDefaultValue());
		
		return new ElasticNode(settings);
	}
	
	//NOTE: Creates template for indices
	public void createIndexTemplates() throws Exception { 
		
		// getting template list
		JSONObject templateList = this.drNetCalls.getIndexTemplateList(); 
		
		// all dr list
		ArrayList<CtlrDataRepository> repoList = DE.DR().getDataRepositories();
		
		// Every repository is cast to the Elastic type, so a repository of another type here
		// raises ClassCastException.
		for (CtlrDataRepository dataRepo : repoList) {
			ElasticCtlrDataRepository elasticDataRepo = (ElasticCtlrDataRepository) dataRepo;
			
			// Existence is checked by template name against the list fetched once before the loop.
			if (!templateList.has(elasticDataRepo.getElasticIndexTemplateName())) {
				
				// info
				LOGGER.info("Index Template '" + elasticDataRepo.getElasticIndexTemplateName()+"' does not exist!!");
				
				// creating
				this.drNetCalls.createIndexTemplate(
						elasticDataRepo.getElasticIndexTemplateName(),
						elasticDataRepo.getElasticIndexTemplateContent());
				
				// handling block rotation for SIZE based
				if (elasticDataRepo.getHotBlockRotationType().compareTo(DRBlockRotationType.SIZE)==0) {
					// initializing blockInfoFile
					elasticDataRepo.initBlockInfoFile();
					
					// creating hot block
					elasticDataRepo.createBlock(
								URLEncoder.encode(elasticDataRepo.getIndexAlias()+ "_0", "UTF-8"), 
								0L, 
								0L,
								0L,
								"HOT",
								true
							);
				}
				
			} else {
				// Nothing is created or re-seeded for existing templates.
				LOGGER.info("Index Template '" + elasticDataRepo.getElasticIndexTemplateName()+"' already exists!");
			}
		}
	}
	
}
