package com.calvodex.wsmfw.apf.acf.core.builder;

/**
 * Builds the request of an action into its builder bean: doBuild for a first run, reBuild when a
 * failed action is run again. The class named in APFActionBuilders.BUILDER_CLASS implements it.
 */
public interface APFActionBuilderInterface {

	void doBuild(APFActionBuilderBean actionBuilderBean) throws Exception;

	/**
	 * Receives a bean that already went through doBuild, so it may still carry the results and
	 * exception of that run.
	 */
	void reBuild(APFActionBuilderBean actionBuilderBean) throws Exception;
}
