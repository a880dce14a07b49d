/*
 * Converts a string-keyed map to Kryo bytes and back. Each call builds a fresh Kryo with
 * registerClases, so writer and reader share one class list. Because registration is required, a
 * value of any unlisted class fails.
 */
package com.calvodex.ads.fw.onpremise.loadbalancing.clustering;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.objenesis.strategy.StdInstantiatorStrategy;

public class DefaultSerializationImpl implements SerializationInterface {
	
	@Override
	public ByteArrayOutputStream serialize(HashMap<String, Object> data) {
		Kryo kryo = new Kryo();
		registerClases(kryo);
		
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		Output op = new Output(bs);
		kryo.writeObject(op, data);
		// Closing flushes Kryo's buffer into bs; otherwise the returned bytes could be incomplete.
		op.close();
		
		return bs;
	}

	@Override
	public Map<String, Object> deserailize(byte[] bytes) {
		Kryo kryo = new Kryo();
		registerClases(kryo);
		// Lets classes lacking a no-arg constructor be created through Objenesis, which skips
		// their constructors.
		kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
		
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		Input input = new Input(bais);
		// writeObject stores no class tag for the top-level object, so the reader must name
		// HashMap itself.
		HashMap<String,Object> data = kryo.readObject(input, HashMap.class);
		input.close();
		
		return data;
	}
	
	@Override
	public void registerClases(Kryo kryo) {
		kryo.setRegistrationRequired(true);
		
		// Kryo numbers classes in registration order, so every node needs this exact list and
		// order.
		kryo.register(HashMap.class);
		kryo.register(TreeMap.class);
		kryo.register(JSONObject.class);
		kryo.register(JSONArray.class);
		kryo.register(ArrayList.class);
		kryo.register(ConcurrentHashMap.class);
		kryo.register(Hashtable.class);
		kryo.register(AlterTableQuery.class);
		kryo.register(Properties.class);
		kryo.register(TableDefinition.class);
		kryo.register(byte[].class);
	}

}
