/*
 * Turns a string-keyed details map into bytes and back with Kryo. Each direction builds a new Kryo
 * and applies the same registerClases list with registration required, so only those types can be
 * written or read. Kryo gives class IDs in registration order, so both sides must register the
 * same classes in the same order. Only deserialization sets an instantiator strategy, because only
 * reading has to create objects.
 */
package com.calvodex.ads.fw.clustering.impl;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.SerializationInterface;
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
    public ByteArrayOutputStream serialize(HashMap<String, Object> details) {
        Kryo kryo = new Kryo();
        registerClases(kryo);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Output output = new Output(baos);
        kryo.writeObject(output, details);
        // Output buffers its writes, and closing it flushes the buffer into baos; without this,
        // the returned stream could be missing bytes.
        output.close();
        return baos;
    }

    @Override
    public Map<String, Object> deserailize(byte[] buf) {
        Kryo kryo = new Kryo();
        registerClases(kryo);
        // Tries a no-arg constructor first and falls back to Objenesis, which creates instances
        // without calling a constructor, for classes that have none.
        kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        Input input = new Input(bais);
        // writeObject stores no class tag for the root object, so the reader has to name HashMap
        // itself.
        HashMap<String, Object> details = kryo.readObject(input, HashMap.class);
        input.close();
        return details;
    }

    @Override
    public void registerClases(Kryo kryo) {
        // With registration required, writing or reading any class not listed below throws instead
        // of writing its class name.
        kryo.setRegistrationRequired(true);
        // The order below sets the class IDs, so inserting or reordering entries makes older bytes
        // unreadable.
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
        kryo.register(ColumnDefinition.class);
        kryo.register(IndexDefinition.class);
        kryo.register(IndexColumnDefinition.class);
        // Each array type needs its own registration, separate from its element type; int[] and
        // byte[] are registered on their own.
        kryo.register(int[].class);
        kryo.register(PrimaryKeyDefinition.class);
        kryo.register(ForeignKeyDefinition.class);
        kryo.register(UniqueKeyDefinition.class);
        kryo.register(byte[].class);
    }

}
