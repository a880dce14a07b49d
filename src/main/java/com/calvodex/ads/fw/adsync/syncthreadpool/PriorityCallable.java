/*
 * A Callable that also reports an integer priority, which the sync thread pools read when wrapping
 * submitted tasks.
 */
package com.calvodex.ads.fw.adsync.syncthreadpool;

import java.util.concurrent.Callable;

public interface PriorityCallable<T> extends Callable<T> 
{
 int getPriority();
}
