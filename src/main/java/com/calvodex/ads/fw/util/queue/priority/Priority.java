package com.calvodex.ads.fw.util.queue.priority;

/**
 * Priority of every object .
 * Priority can be of one of the levels High, Medium, Low and Default
 * getPriority method returns the priority level of an object in integer 
 *
 */
public enum Priority 
{
	/**
	 * High Priority
	 */
	HIGH, 
	/**
	 * Medium Priority
	 */
	MEDIUM, 
	/**
	 * LOW Priority
	 */
	LOW, 
	/**
	 * Normal/Default Priority
	 */
    DEFAULT;
    
    /**
     * Returns priority value.
     * @return int priority as an integer value.
     */
    public int getPriority()
    {
    	int priority;
    	// Smaller values mean higher priority: HIGH 10, MEDIUM 20, DEFAULT 50, LOW 100. DEFAULT
    	// ranks above LOW even though it is declared last.
    	switch(this)
    	{
    		case HIGH	: priority = 10; break;
    		case MEDIUM	: priority = 20; break;
    		case LOW	: priority = 100; break;
    		default		: priority = 50; break;
    	}
    	return priority;
    }
}
