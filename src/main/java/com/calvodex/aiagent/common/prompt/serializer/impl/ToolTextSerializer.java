package com.calvodex.aiagent.common.prompt.serializer.impl;

import com.calvodex.aiagent.common.prompt.serializer.ToolSerializer;
import com.calvodex.aiagent.common.tools.constants.ToolType;
import com.calvodex.aiagent.common.tools.data.Tool;

import java.util.Collection;

/**
 * Plain text implementation of {@link ToolSerializer}.
 * <p>
 * This serializer is used when the agent is configured for a response type other
 * than XML or JSON. It produces no output.
 */
public class ToolTextSerializer implements ToolSerializer {

    /**
     * Plain text serialization is not provided.
     *
     * @param toolList The collection of {@link Tool} objects to be serialized.
     * @return Always {@code null}.
     */
    @Override
    public String serialize(Collection<Tool> toolList) {
        // Always returns null, so text mode adds no tool block to the prompt.
        return null;
    }

    @Override
    public String getSampleData(ToolType toolType) {
        // Always null, matching serialize; callers cannot use this as a sample for text mode.
        return null;
    }
}
