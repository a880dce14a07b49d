// Stand-in for the host framework's message filter (com.adventnet.mfw.message.MessageFilter):
// decides whether a published message reaches the listener it was subscribed with.
package com.adventnet.mfw.message;

public interface MessageFilter {

    boolean matches(Object message);
}
