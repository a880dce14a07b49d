/*
 * Base client for one XNode that passes settings lookups and task scheduling through to that node;
 * its connect, sendMessage, disConnect and isConnected do nothing by default, returning null and
 * false, until a subclass overrides them.
 */
package com.calvodex.dataengine.controller.connector.client;

import com.calvodex.dataengine.controller.engine.node.XNode;
import com.calvodex.dataengine.controller.engine.node.XNodeSettings;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public abstract class XNodeClient {

    private XNode xnode;

    public XNodeClient(XNode xnode) {
        this.xnode = xnode;
    }

    public XNodeSettings getSettings() {
        return xnode.getSettings();
    }

    public ScheduledFuture schedule(Runnable task, long delay, TimeUnit unit) {
        return xnode.schedule(task, delay, unit);
    }

    public void connect() throws Exception {
    }

    public JSONObject sendMessage(JSONObject jMsg) throws Exception {
        return null;
    }

    public void disConnect() throws Exception {
    }
    
    public boolean isConnected() throws Exception {
        return false;
    }
}
