package com.calvodex.wsmfw.apf.discovery.service.data_pub_sub;

import java.io.Serializable;

/**
 * Interface that must be implemented by all the discovery task subscribers <p>
 *
 * {@link com.calvodex.wsmfw.apf.discovery.service.profile_transformer.APFDiscHandlerHook.DataSubscriber} is a convenient interface available for the discovery task subscriber authors<br>
 * and it offers the implementers a higher level of abstraction over the APFDiscDataSubscriber.
 */
public interface APFDiscDataSubscriber extends Serializable
{
  /**
   * Invoked by the framework when the discovery is initiated.
   * @throws Exception
   */
  public void onInit() throws Exception;
  
  /**
   * Invoked by the framework with the discovery data fetched from the target.
   * @param data The discovery data - this can be a single object or a collection based on the data processing model.
   * @throws Exception
   */
  public void onData(Object data) throws Exception;
  
  /**
   * Invoked by the framework when the discovery is completed without any failure.
   * @throws Exception
   */
  public void onComplete() throws Exception;
  
  /**
   * Invoked by the framework when the discovery process fails.
   */
  public void onFailure();
  
  /**
   * Invoked by the Discovery framework.
   * Provides the subscriber author an opportunity to perform a cleanup on the resources created during the data subscription.
   */
  public void cleanup();

}
