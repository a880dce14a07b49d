package com.calvodex.aiagent.common.state;

import com.calvodex.aiagent.common.session.data.ChatEntry;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

/**
 * One entry of an agent's context: a chat entry (type, key, value and times) that may come from a
 * previous state of the session, such as a summary of evicted entries.
 */
@Getter
@Setter
@Accessors(chain = true)
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public class StateEntry extends ChatEntry {

    /**
     * Lombok names the accessors of this boolean isPreviousState() and setPreviousState().
     */
    private boolean isPreviousState;

    /** The entry as an XML element for a prompt: type and key as attributes, the value as escaped text. */
    public String serializeToXML() {
        StringBuilder xml = new StringBuilder("<entry");
        if (getContextType() != null) {
            // The type is written by constant name, not by its stored number.
            xml.append(" type=\"").append(escape(getContextType().name())).append('"');
        }
        if (getContextKey() != null) {
            xml.append(" key=\"").append(escape(getContextKey())).append('"');
        }
        xml.append('>');
        if (getContextValue() != null) {
            // The value is written through String.valueOf, so its toString decides the text.
            xml.append(escape(String.valueOf(getContextValue())));
        }
        return xml.append("</entry>").toString();
    }

    private static String escape(String text) {
        // "&" is replaced first; otherwise the "&" of later entities would be escaped again, and
        // "<" would become "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
