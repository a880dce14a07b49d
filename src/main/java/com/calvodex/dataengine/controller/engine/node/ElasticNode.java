/*
 * Represents one Elasticsearch node configured from numbered properties or from explicit values.
 * The constructor wires a REST client, admin and DR call objects and a service wrapper to this
 * node. It also derives isLocal and the connector port. start and stop go through the service
 * wrapper. createIndexTemplates creates any missing index template for each data repository and,
 * for size-rotated repositories, sets up a first block.
 */
package com.calvodex.dataengine.controller.engine.node;

import com.calvodex.adap.dataengine.commons.connector.ConnectorType;
import com.calvodex.adap.dataengine.commons.datarepository.DRBlockRotationType;
import com.calvodex.adap.dataengine.commons.file.PropertiesFileUtil;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.connector.client.rest.ElasticRestClient;
import com.calvodex.dataengine.controller.connector.netcalls.ElasticRestAdminNetCalls;
import com.calvodex.dataengine.controller.connector.netcalls.ElasticRestDRNetCalls;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dataengine.controller.datarepository.ElasticCtlrDataRepository;
import com.calvodex.dataengine.controller.engine.node.winservice.DENodeWinService;
import com.calvodex.dataengine.controller.engine.node.winservice.ElasticNodeWinService;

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
	
	private static final Logger LOGGER=Logger.getLogger("DataEngineLogger");
	
	/**
	 * Private, so instances come only from the build methods. The service wrapper, REST client and
	 * call objects receive this before isLocal, connectorType and connectorPort are assigned. An
	 * unsupported connector type throws after those objects already exist.
	 */
	private ElasticNode(ElasticNodeSettings settings) throws Exception {
		this.nodeHost=settings.elastic_host.<String>value();
		this.location=settings.elastic_location.<String>value();
		this.serviceName=settings.elastic_service_name.<String>value();
		this.winService=new ElasticNodeWinService(this);
		this.settings=settings;
		this.restClient=new ElasticRestClient(this);
		this.adminNetCalls=new ElasticRestAdminNetCalls(this);
		this.drNetCalls=new ElasticRestDRNetCalls(this);
		this.isLocal=(this.nodeHost.equalsIgnoreCase("localhost") || this.nodeHost.equalsIgnoreCase("local") || this.nodeHost.equalsIgnoreCase("127.0.0.1"));
		
		// Compared case-insensitively with the enum name, so the default "rest" selects REST; any
		// other value throws IllegalArgumentException.
		if (settings.elastic_connector_type.<String>value().equalsIgnoreCase(ConnectorType.REST.name())) {
			this.connectorType=ConnectorType.REST;
			this.connectorPort=settings.elastic_connector_rest_port.<Integer>value();
		}
		else {
			throw new IllegalArgumentException("EXCEPTION : Elastic connector type '"+settings.elastic_connector_type.<String>value()+"' not supported!");
		}
	}
	
	@Override
	public String getNodeHost() {
		return nodeHost;
	}
	
	@Override
	public String getLocation() {
		return location;
	}

	@Override
	public String getServiceName() {
		return serviceName;
	}
	
	@Override
	public boolean isLocal() {
		return isLocal;
	}

	@Override
	public ConnectorType getConnectorType() {
		return connectorType;
	}

	@Override
	public int getConnectorPort() {
		return connectorPort;
	}
	
	public ElasticNodeSettings getSettings() {
		return settings;
	}
	
	public RestClient getRestClient() {
		return restClient.getRestClient();
	}
	
	@Override
	public ElasticRestAdminNetCalls admin() {
		return adminNetCalls;
	}
	
	@Override
	public ElasticRestDRNetCalls DR() {
		return drNetCalls;
	}
	

	@Override
	public DENodeWinService getWinService() {
		return winService;
	}
	
	public static ElasticNode build(PropertiesFileUtil.PropertiesFileHandle propFileHandler, int index) throws Exception {
		ElasticNodeSettings settings=new ElasticNodeSettings();
		
		// Keys carry the node index as a prefix: index 2 reads "2.elastic.host", falling back to
		// the setting's default when the key is absent.
		settings.elastic_host.set(propFileHandler.getString(index+"."+ElasticNodeSettings.ELASTIC_HOST_KEY, settings.elastic_host.<String>getDefaultValue()));
		settings.elastic_service_name.set(propFileHandler.getString(index+"."+ElasticNodeSettings.ELASTIC_SERVICE_NAME_KEY, settings.elastic_service_name.<String>getDefaultValue()));
		settings.elastic_connector_type.set(propFileHandler.getString(index+"."+ElasticNodeSettings.ELASTIC_CONNECTOR_TYPE_KEY, settings.elastic_connector_type.<String>getDefaultValue()));
		settings.elastic_connector_rest_port.set(propFileHandler.getInt(index+"."+ElasticNodeSettings.ELASTIC_CONNECTOR_REST_PORT_KEY, settings.elastic_connector_rest_port.<Integer>getDefaultValue()));
		settings.elastic_dr_sync_onstartup.set(propFileHandler.getBoolean(index+"."+ElasticNodeSettings.ELASTIC_DR_SYNC_ONSTARTUP_KEY, settings.elastic_dr_sync_onstartup.<Boolean>getDefaultValue()));
		
		return new ElasticNode(settings);
	}
	
	/**
	 * Builds from explicit host, connector type and port; the service name and DR sync flag take
	 * their defaults.
	 */
	public static ElasticNode build(String host, String connectorType, int port) throws Exception {
		ElasticNodeSettings settings=new ElasticNodeSettings();
		
		settings.elastic_host.set(host);
		settings.elastic_service_name.set(settings.elastic_service_name.getDefaultValue());
		settings.elastic_connector_type.set(connectorType);
		settings.elastic_connector_rest_port.set(port);
		settings.elastic_dr_sync_onstartup.set(settings.elastic_dr_sync_onstartup.getDefaultValue());
		
		return new ElasticNode(settings);
	}
	
	/**
	 * Fetches the node's template list once, then checks each repository's template name against
	 * it. Every repository is cast to ElasticCtlrDataRepository, so a repository of any other type
	 * throws ClassCastException.
	 */
	public void createIndexTemplates() throws Exception {
		JSONObject templateList=this.drNetCalls.getIndexTemplateList();
		ArrayList<CtlrDataRepository> repoList=DE.DR().getDataRepositories();
		
		for(CtlrDataRepository dataRepo : repoList) {
			ElasticCtlrDataRepository elasticDataRepo=(ElasticCtlrDataRepository)dataRepo;
			if (!templateList.has(elasticDataRepo.getElasticIndexTemplateName())) {
				LOGGER.info("Index Template '"+elasticDataRepo.getElasticIndexTemplateName()+"' does not exist!!");
				this.drNetCalls.createIndexTemplate(elasticDataRepo.getElasticIndexTemplateName(), elasticDataRepo.getElasticIndexTemplateContent());
				
				// compareTo of 0 on an enum means the same constant, here SIZE rotation.
				if (elasticDataRepo.getHotBlockRotationType().compareTo(DRBlockRotationType.SIZE)==0) {
					elasticDataRepo.initBlockInfoFile();
					// Runs only when the template was just created, so an existing template never
					// gets a second initial block. An alias "events" yields the block name
					// "events_0", which URL encoding leaves unchanged.
					elasticDataRepo.createBlock(URLEncoder.encode(elasticDataRepo.getIndexAlias()+"_0", "UTF-8"), 0, 0, 0, "HOT", true);
				}
			}
			else {
				LOGGER.info("Index Template '"+elasticDataRepo.getElasticIndexTemplateName()+"' already exists!");
			}
		}
	}
	
	@Override
	public void start() throws Exception {
		this.getWinService().start();
	}

	@Override
	public void stop() throws Exception {
		this.getWinService().stop();
	}

	@Override
	public String getState() {
		return null;
	}

	@Override
	public String refreshState() {
		return null;
	}

	@Override
	public long getDownTime() {
		return 0l;
	}
}
