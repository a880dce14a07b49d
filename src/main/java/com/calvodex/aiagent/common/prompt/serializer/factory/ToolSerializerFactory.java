package com.calvodex.aiagent.common.prompt.serializer.factory;

import com.calvodex.aiagent.common.executor.constants.AIResponseType;
import com.calvodex.aiagent.common.prompt.serializer.ToolSerializer;
import com.calvodex.aiagent.common.prompt.serializer.impl.ToolJSONSerializer;
import com.calvodex.aiagent.common.prompt.serializer.impl.ToolTextSerializer;
import com.calvodex.aiagent.common.prompt.serializer.impl.ToolXMLSerializer;

/**
 * Factory class responsible for providing the appropriate {@link ToolSerializer}
 * implementation based on the specified {@link AIResponseType}.
 * <p>
 * This allows different serialization formats (XML, JSON, Text) to be
 * dynamically selected at runtime based on the agent's response configuration.
 */
public class ToolSerializerFactory {

    /**
     * Returns the appropriate {@link ToolSerializer} implementation
     * corresponding to the given {@link AIResponseType}.
     *
     * @param responseType The desired AI response format; any type other than XML or JSON
     *                     yields the text serializer.
     * @return A concrete {@link ToolSerializer} instance responsible for
     * serializing tools into the specified format.
     */
    public static ToolSerializer getSerializer(AIResponseType responseType) {
        // A null responseType throws NullPointerException here, because switching on an enum calls
        // ordinal() on it.
        switch (responseType) {
            case XML:
                return new ToolXMLSerializer();
            case JSON:
                return new ToolJSONSerializer();
            // Every type other than XML and JSON falls through to the text serializer, whose
            // methods return null, so callers of this factory must handle null output.
            default:
                return new ToolTextSerializer();
        }
    }

    /**
     * Private constructor to prevent external instantiation of this utility class.
     */
    private ToolSerializerFactory() {}
}
