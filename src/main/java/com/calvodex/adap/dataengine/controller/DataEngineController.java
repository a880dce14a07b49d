package com.calvodex.adap.dataengine.controller;

import com.calvodex.adap.dataengine.controller.engine.node.DENodes;

/**
 * Controller of one engine type: owns its nodes, runs their lifecycle and keeps the combined
 * GREEN/ORANGE/RED state.
 */
public abstract class DataEngineController {
	/**
	 * The state starts as RED and changes only through setState. volatile lets other threads see
	 * the latest value.
	 */
	private volatile String state = "RED";

	public abstract void create() throws Exception;

	public abstract void destroy() throws Exception;

	public abstract void start() throws Exception;

	public abstract void stop() throws Exception;

	public abstract DENodes deNodes();

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
