package com.calvodex.ads.fw.clustering.impl;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns cluster message maps into bytes and back, with the Kryo registrations of
 * DefaultSerializationImpl (so every node must send only the registered classes).
 */
public class SerializationUtil {

    private static final DefaultSerializationImpl SERIALIZER = new DefaultSerializationImpl();

    public static ByteArrayOutputStream serialize(HashMap<String, Object> map) {
        return SERIALIZER.serialize(map);
    }

    public static Map<String, Object> deserailize(byte[] bytes) {
        return SERIALIZER.deserailize(bytes);
    }
}
