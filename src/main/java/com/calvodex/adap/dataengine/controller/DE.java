package com.calvodex.adap.dataengine.controller;

import com.calvodex.adap.dataengine.controller.actions.CtlrDataRepositoryActions;
import com.calvodex.adap.dataengine.controller.actions.DEAdminActions;
import com.calvodex.dataengine.controller.datarepository.DRGeneralQueryParser;
import com.calvodex.adap.dataengine.controller.engine.node.DENode;
import com.calvodex.adap.dataengine.controller.engine.node.DENodes;

/**
 * Static access point to the running DataEngine: its controller and nodes, the repository and
 * admin actions, and the query parser of the engine in use. Filled once by initialize().
 */
public final class DE {
	/**
	 * Every field is null until initialize runs. volatile makes the values written by initialize
	 * visible to other threads.
	 */
	private static volatile DataEngineController controller;
	private static volatile CtlrDataRepositoryActions drActions;
	private static volatile DEAdminActions adminActions;
	private static volatile DRGeneralQueryParser drGeneralQueryParser;

	private DE() {
	}

	/**
	 * Each call replaces all four references. There is no check that initialize has run only once.
	 */
	public static void initialize(DataEngineController controller, CtlrDataRepositoryActions drActions, DEAdminActions adminActions, DRGeneralQueryParser drGeneralQueryParser) {
		DE.controller = controller;
		DE.drActions = drActions;
		DE.adminActions = adminActions;
		DE.drGeneralQueryParser = drGeneralQueryParser;
	}

	public static DataEngineController controller() {
		return controller;
	}

	public static DENodes deNodes() {
		// This throws NullPointerException if it is called before initialize has set the
		// controller.
		return controller.deNodes();
	}

	public static DENode deNode(String nodeHost) {
		return controller.deNodes().node(nodeHost);
	}

	public static CtlrDataRepositoryActions DR() {
		return drActions;
	}

	public static DEAdminActions admin() {
		return adminActions;
	}

	public static DRGeneralQueryParser drGeneralQueryParser() {
		return drGeneralQueryParser;
	}
}
