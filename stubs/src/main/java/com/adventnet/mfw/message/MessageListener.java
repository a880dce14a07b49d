// Stand-in for the host framework's message listener (com.adventnet.mfw.message.MessageListener):
// receives what is published on a topic it subscribed to through Messenger.
package com.adventnet.mfw.message;

public interface MessageListener {

    void onMessage(Object message);
}
