/*
 * Supplies the shared memory handler with a YAML parser built for this client library. Its
 * command-line entry point picks a directory, then runs the inherited memory check before the
 * node-lock deletion.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.MemoryConfig.impl.restclient.v_6_5_4;

import com.fasterxml.jackson.dataformat.yaml.YAMLParser;
import com.calvodex.ads.fw.onpremise.elasticsearch.MemoryConfig.MemoryHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;

import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.common.xcontent.yaml.YamlXContentParser;

public class MemoryHandlerImpl extends MemoryHandler {

	@Override
	protected YamlXContentParser getYamlXContentParser(YAMLParser parser) {
		// The empty registry resolves no named objects, and null fills the constructor's middle
		// argument.
		return new YamlXContentParser(new NamedXContentRegistry(new ArrayList<>()), null, parser);
	}
	
	public static void main(String[] args) {
		
		logger.log(Level.INFO, " Rewriting wrapper.conf file...... ");
		
		String location = "";
		// The length test short-circuits, so args[0] is read only when at least one argument
		// exists.
		if(args.length == 0 || args[0] == null) {
			logger.log(Level.INFO, " Location not provided ");
			// With product.home set to /opt/app this gives /opt/app/ES/bin on Unix; if the
			// property is unset the path starts with "null".
			location = System.getProperty("product.home");
			location = location+File.separator+"ES"+File.separator+"bin";
		}
		else {
			location = args[0];
		}
		
		MemoryHandlerImpl impl = new MemoryHandlerImpl();
		impl.checkMemoryConfg(location);
		impl.deleteNodeLockFile(location);
	}

}
