/*
 * Converts a string-keyed map to and from Kryo bytes, using a fresh Kryo per call and the same
 * class registrations on both sides, so written class IDs read back as the same types.
 */
package com.calvodex.ads.fw.onpremise.loadbalancing.clustering;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objenesis.strategy.StdInstantiatorStrategy;

public class SerializationUtil
{
    public static ByteArrayOutputStream serialize(HashMap<String, Object> map)
    {
        Kryo kryo = new Kryo();
        registerClases(kryo);
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Output output = new Output(baos);
        kryo.writeObject(output, map);
        // Closing flushes Output's internal buffer into baos; without it the returned stream could
        // lack the tail of the data.
        output.close();
        return baos;
    }
    
    public static Map<String, Object> deserailize(byte[] bytes)
    {
        Kryo kryo = new Kryo();
        registerClases(kryo);
        // Only reading sets this strategy: types with a no-arg constructor use it, and others are
        // created without running a constructor.
        kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));

        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        Input input = new Input(bais);
        
        HashMap<String, Object> map = kryo.readObject(input, HashMap.class);
        input.close();
        
        return map;
    }
    
    /**
     * Registration order decides the IDs, so writer and reader must register the same classes in
     * this order.
     */
    public static void registerClases(Kryo kryo)
    {
        kryo.register(HashMap.class);
        kryo.register(ArrayList.class);
        kryo.register(ConcurrentHashMap.class);
        kryo.register(Object.class);
        kryo.register(Hashtable.class);
    }
}
