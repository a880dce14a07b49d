/*
 * Supplies the shared memory handler with a YAML parser built for this older library. Its
 * command-line entry point resolves a directory, then runs the inherited memory check before the
 * node-lock deletion.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.MemoryConfig.impl.transport.v_5_6_4;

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
		// This constructor takes only the registry and the parser, and the empty registry resolves
		// no named objects.
		return new YamlXContentParser(new NamedXContentRegistry(new ArrayList<>()), parser);
	}
	
	public static void main(String[] args) {
		logger.log(Level.INFO, " Rewriting wrapper.conf file...... ");
		
		String location = "";
		// The length test short-circuits before args[0] is read.
		if(args.length == 0 || args[0] == null) {
			logger.log(Level.INFO, " Location not provided ");
			location = System.getProperty("product.home");
			// For example, a product.home of /opt/app gives /opt/app/ES/bin on Unix, and an unset
			// property yields a path starting with "null".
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
