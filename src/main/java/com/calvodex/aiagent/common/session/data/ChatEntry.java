/*
 * Holds one chat entry of a session: key, untyped context value, its context type, millisecond
 * timestamps and an optional review. Lombok adds getters, chained setters, a no-argument
 * constructor and a builder with toBuilder copies.
 */
package com.calvodex.aiagent.common.session.data;

import com.calvodex.aiagent.common.state.constants.ContextType;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

@Getter
@Setter
@Accessors(chain = true)
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public class ChatEntry {

    private long chatEntryId;
    private long sessionId;
    private Object contextValue;
    private ContextType contextType;
    private String contextKey;
    private long createdTimeMs;
    private long accessedTimeMs;
    private long modifiedTimeMs;
    /**
     * Boxed, so it can stay null when no review is set.
     */
    private Integer userReview;
}
