/*
 * Presents an existing JSONObject as read-only: every write method shown throws
 * UnsupportedOperationException, while the read, query and serialisation methods forward to the
 * wrapped delegate. The inherited JSONObject state comes from the implicit no-argument super
 * constructor and starts empty, so the content lives only in the delegate. Nested objects read
 * through getJSONObject and optJSONObject are wrapped again, which keeps a chain of object reads
 * read-only. Arrays, key sets, maps and query results are returned from the delegate without a
 * wrapper.
 */
package com.calvodex.aiagent.common.prompt.loader;

import com.calvodex.aiagent.common.exception.codes.AICommonErrorCodes;

import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps a `JSONObject` to prevent modifications while allowing read access.
 */
public class ReadOnlyJSONObject extends JSONObject {

    /**
     * Read once at class load from the shared error code, so every rejected write carries the same
     * message.
     */
    private static  final String READ_ONLY_ERROR_MESSAGE = AICommonErrorCodes.READ_ONLY_OBJECT_MODIFICATION_DENIED.getMessage();

    /**
     * Backing object for all forwarded reads; no method of this class writes to it.
     */
    private final JSONObject delegate;

    /**
     * A null delegate fails here with NullPointerException, so the forwarding methods can rely on
     * the delegate being present.
     */
    public ReadOnlyJSONObject(JSONObject delegate) {
        Objects.requireNonNull(delegate);
        this.delegate = delegate;
    }

    /**
     * Each put overload throws instead of storing, whatever the value type, so the delegate's
     * contents cannot be changed through these methods.
     */
    @Override
    public JSONObject put(String key, boolean value) {
        throw new UnsupportedOperationException(READ_ONLY_ERROR_MESSAGE);
    }

    public JSONObject put(String key, Collection<?> value) {
        throw new UnsupportedOperationException(READ_ONLY_ERROR_MESSAGE);
    }

    public JSONObject put(String key, double value) {
        throw new UnsupportedOperationException(READ_ONLY_ERROR_MESSAGE);
    }

    public JSONObject put(String key, float value) {
        throw new UnsupportedOperationException(READ_ONLY_ERROR_MESSAGE);    }

    public JSONObject put(String key, int value) {
        throw new UnsupportedOperationException(READ_ONLY_ERROR_MESSAGE);
    }

    @Override
    public JSONObject put(String key, long value) {
        throw new UnsupportedOperationException(READ_ONLY_ERROR_MESSAGE);
    }

    public JSONObject put(String key, Map<?, ?> value) {
        throw new UnsupportedOperationException(READ_ONLY_ERROR_MESSAGE);
    }

    @Override
    public JSONObject put(String key, Object value) {
        throw new UnsupportedOperationException(READ_ONLY_ERROR_MESSAGE);
    }

    public JSONObject putOnce(String key, Object value) {
        throw new UnsupportedOperationException(READ_ONLY_ERROR_MESSAGE);
    }

    public JSONObject putOpt(String key, Object value) {
        throw new UnsupportedOperationException(READ_ONLY_ERROR_MESSAGE);
    }

    /**
     * Removal is rejected in the same way as writes.
     */
    @Override
    public Object remove(String key) {
        throw new UnsupportedOperationException(READ_ONLY_ERROR_MESSAGE);
    }

    /**
     * accumulate, append and increment each read a key and then write it, so they are blocked as
     * well.
     */
    public JSONObject accumulate(String key, Object value) {
        throw new UnsupportedOperationException(READ_ONLY_ERROR_MESSAGE);
    }

    public JSONObject append(String key, Object value) {
        throw new UnsupportedOperationException(READ_ONLY_ERROR_MESSAGE);
    }

    public JSONObject increment(String key) {
        throw new UnsupportedOperationException(READ_ONLY_ERROR_MESSAGE);
    }

    /**
     * Plain reads go straight to the delegate, including its failures. A missing or mistyped key
     * makes the getters throw JSONException, just as the delegate does.
     */
    @Override
    public Object get(String key) {
        return delegate.get(key);
    }

    @Override
    public <E extends Enum<E>> E getEnum(Class<E> clazz, String key) {
        return delegate.getEnum(clazz, key);
    }

    @Override
    public boolean getBoolean(String key) {
        return delegate.getBoolean(key);
    }

    @Override
    public BigInteger getBigInteger(String key) {
        return delegate.getBigInteger(key);
    }

    @Override
    public BigDecimal getBigDecimal(String key) {
        return delegate.getBigDecimal(key);
    }

    @Override
    public double getDouble(String key) {
        return delegate.getDouble(key);
    }

    @Override
    public float getFloat(String key) {
        return delegate.getFloat(key);
    }

    @Override
    public Number getNumber(String key) {
        return delegate.getNumber(key);
    }

    @Override
    public int getInt(String key) {
        return delegate.getInt(key);
    }

    /**
     * The array comes from the delegate without a read-only wrapper.
     */
    @Override
    public JSONArray getJSONArray(String key) {
        return delegate.getJSONArray(key);
    }

    /**
     * Wraps the nested object, so data.getJSONObject("a").getJSONObject("b") returns a read-only
     * view at both levels.
     */
    @Override
    public JSONObject getJSONObject(String key) {
        return new ReadOnlyJSONObject(delegate.getJSONObject(key));
    }

    @Override
    public long getLong(String key) {
        return delegate.getLong(key);
    }

    @Override
    public String getString(String key) {
        return delegate.getString(key);
    }

    @Override
    public boolean has(String key) {
        return delegate.has(key);
    }

    @Override
    public boolean isNull(String key) {
        return delegate.isNull(key);
    }

    /**
     * Keys come from the delegate, so iteration sees its entries rather than the empty inherited
     * state.
     */
    @Override
    public Iterator<String> keys() {
        return delegate.keys();
    }

    @Override
    public Set<String> keySet() {
        return delegate.keySet();
    }

    /**
     * Size and emptiness are also taken from the delegate, not from the inherited state.
     */
    @Override
    public int length() {
        return delegate.length();
    }

    @Override
    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    /**
     * Serialisation is forwarded here and in toString below, so the output reflects the delegate's
     * content.
     */
    @Override
    public Writer write(Writer writer, int indentFactor, int indent) {
        return delegate.write(writer, indentFactor, indent);
    }

    @Override
    public JSONArray names() {
        return delegate.names();
    }

    @Override
    public Object opt(String key) {
        return delegate.opt(key);
    }

    @Override
    public <E extends Enum<E>> E optEnum(Class<E> clazz, String key) {
        return delegate.optEnum(clazz, key);
    }

    @Override
    public <E extends Enum<E>> E optEnum(Class<E> clazz, String key, E defaultValue) {
        return delegate.optEnum(clazz, key, defaultValue);
    }

    @Override
    public boolean optBoolean(String key) {
        return delegate.optBoolean(key);
    }

    @Override
    public boolean optBoolean(String key, boolean defaultValue) {
        return delegate.optBoolean(key, defaultValue);
    }

    @Override
    public BigDecimal optBigDecimal(String key, BigDecimal defaultValue) {
        return delegate.optBigDecimal(key, defaultValue);
    }

    @Override
    public BigInteger optBigInteger(String key, BigInteger defaultValue) {
        return delegate.optBigInteger(key, defaultValue);
    }

    @Override
    public double optDouble(String key) {
        return delegate.optDouble(key);    }

    @Override
    public double optDouble(String key, double defaultValue) {
        return delegate.optDouble(key, defaultValue);    }

    @Override
    public float optFloat(String key) {
        return delegate.optFloat(key);
    }

    @Override
    public float optFloat(String key, float defaultValue) {
        return delegate.optFloat(key, defaultValue);
    }

    @Override
    public int optInt(String key) {
        return delegate.optInt(key);    }

    @Override
    public int optInt(String key, int defaultValue) {
        return delegate.optInt(key, defaultValue);    }

    @Override
    public JSONArray optJSONArray(String key) {
        return delegate.optJSONArray(key);
    }

    /**
     * Wraps only an object that was found. A missing key or a non-object value gives null, as the
     * delegate does.
     */
    @Override
    public JSONObject optJSONObject(String key) {
        JSONObject obj = delegate.optJSONObject(key);
        return obj != null ? new ReadOnlyJSONObject(obj) : null;    }

    /**
     * If the key is missing, the delegate returns defaultValue, which is then wrapped too. A null
     * default gives null.
     */
    @Override
    public JSONObject optJSONObject(String key, JSONObject defaultValue) {
        JSONObject obj =  delegate.optJSONObject(key, defaultValue);
        return obj != null ? new ReadOnlyJSONObject(obj) : null;
    }

    @Override
    public long optLong(String key) {
        return delegate.optLong(key);    }

    @Override
    public long optLong(String key, long defaultValue) {
        return delegate.optLong(key, defaultValue);
    }

    @Override
    public Number optNumber(String key) {
        return delegate.optNumber(key);
    }

    @Override
    public Number optNumber(String key, Number defaultValue) {
        return delegate.optNumber(key, defaultValue);
    }

    @Override
    public String optString(String key) {
        return delegate.optString(key);
    }

    @Override
    public String optString(String key, String defaultValue) {
        return delegate.optString(key, defaultValue);
    }

    /**
     * Builds the array from the delegate's values for the given names.
     */
    @Override
    public JSONArray toJSONArray(JSONArray names) {
        return delegate.toJSONArray(names);
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    @Override
    public String toString(int indentFactor) {
        return delegate.toString(indentFactor);
    }

    /**
     * The map is built by the delegate and is returned without a wrapper.
     */
    @Override
    public Map<String, Object> toMap() {
        return delegate.toMap();
    }

    /**
     * Compares the delegate's contents with other.
     */
    @Override
    public boolean similar(Object other) {
        return delegate.similar(other);
    }

    /**
     * Pointer lookups run against the delegate. An object found this way is returned without the
     * read-only wrapper.
     */
    @Override
    public Object query(String jsonPointer) {
        return delegate.query(jsonPointer);
    }

    @Override
    public Object optQuery(String jsonPointer) {
        return delegate.optQuery(jsonPointer);
    }
}
