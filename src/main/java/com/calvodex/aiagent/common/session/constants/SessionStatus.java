/*
 * Session lifecycle states, stored by name in ADSAISession's STATUS column.
 */
package com.calvodex.aiagent.common.session.constants;

public enum SessionStatus {
    ACTIVE,
    CLOSED
}
