package com.calvodex.wsmfw.apf.discovery.service.data_pub_sub;

import java.io.Serializable;

/**
 * All the access to the data subscriber should be proxied through the publisher.
 */
public final class APFDiscDataPublisher implements Serializable
{
  /**
   * Reference to the data subscriber.
   */
  private final APFDiscDataSubscriber dataSubscriber;
  
  /**
   * Initializes the discovery data publisher with given subscriber.
   * @param discDataSubscriber The discovery data subscriber
   */
  public APFDiscDataPublisher(APFDiscDataSubscriber discDataSubscriber)
  {
    this.dataSubscriber = discDataSubscriber;
  }
  
  /**
   * Returns the reference to the discovery data subscriber.
   * @return The discovery data subscriber
   */
  public APFDiscDataSubscriber getDataSubscriber()
  {
    return dataSubscriber;
  }

  /**
   * Initializes the data subscriber when the discovery process is initiated.
   */
  public void initialize() throws Exception
  {
    dataSubscriber.onInit();
  }
  
  /**
   * Publishes the discovery data to the subscriber. This method can be called multiple times per discovery task.
   * @param data The discovery data
   * @throws Exception
   */
  public void publishData(Object data) throws Exception
  {
    dataSubscriber.onData(data);
  }
  
  /**
   * Signals the completion of the discovery process.
   * @throws Exception
   */
  public void complete() throws Exception
  {
    dataSubscriber.onComplete();
  }
  
  /**
   * Notifies failure of the discovery process.
   */
  public void notifyFailure()
  {
    dataSubscriber.onFailure();
  }
  
  /**
   * Invoked by the Discovery framework.
   * Provides the subscriber author an opportunity to perform a cleanup on the resources created during the data subscription.
   */
  public void cleanup()
  {
    dataSubscriber.cleanup();
  }

}
