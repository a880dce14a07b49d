/*
 * Base for clients tied to an XNode. Settings lookups and task scheduling go to that node. The
 * transport methods do nothing by default: sendMessage returns null and isConnected returns false,
 * so subclasses override only what their transport needs.
 */
package com.calvodex.adap.dataengine.controller.connector.client;

import com.calvodex.adap.dataengine.controller.engine.node.XNode;
import com.calvodex.dataengine.controller.engine.node.XNodeSettings;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public abstract class XNodeClient {
    private XNode xnode;

    public XNodeClient(XNode xnode){
        this.xnode=xnode;
    }

    public XNodeSettings getSettings(){
        return this.xnode.getSettings();
    }

    public ScheduledFuture schedule(Runnable command, long delay, TimeUnit timeUnit){
        return this.xnode.schedule(command,delay,timeUnit);
    }

    public void connect() throws Exception{}
    public JSONObject sendMessage(JSONObject jMsg) throws Exception{return null;}
    public void disConnect() throws Exception{}
    public boolean isConnected() throws Exception{return false;}
}
