/*
 * Contract for the cluster map serializer: serialize and deserailize must configure Kryo through
 * the same registerClases list.
 */
package com.calvodex.ads.fw.onpremise.loadbalancing.clustering;

import com.esotericsoftware.kryo.Kryo;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public interface SerializationInterface {

	public ByteArrayOutputStream serialize(HashMap<String, Object> data);

	public Map<String, Object> deserailize(byte[] bytes);

	void registerClases(Kryo kryo);

}
