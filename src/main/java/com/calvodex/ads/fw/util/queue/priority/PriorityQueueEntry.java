package com.calvodex.ads.fw.util.queue.priority;

/**
 * Queue Entry with priority. 
 * This Entry is used for the priority queue implementation.
 * The objects will be entered into the priority queue based on Priority not sequence of pushing in the queue
 *
 */
public class PriorityQueueEntry<E> implements Comparable<PriorityQueueEntry<E>>
{
	protected Priority priority = Priority.DEFAULT;
	
	protected E data = null;
	
	/**
	 * Constructs a PriorityQueueEntry holding the given data with default priority.
	 * Throws NullPointerException if data is null.
	 */
	public PriorityQueueEntry(E data) 
	{
		if(data == null)
			throw new NullPointerException();
		this.data = data;
	}
	
	/**
	 * Constructs a PriorityQueueEntry holding the given data with the given priority.
	 * Throws NullPointerException if data is null.
	 */
	public PriorityQueueEntry(E data,Priority prioRity) 
	{
		// A null prioRity is stored as given and makes compareTo throw NullPointerException.
		priority = prioRity;
		if(data == null)
			throw new NullPointerException();
		this.data = data;
	}
	
    /**
     * Compares priority.
     */
    @Override
    public int compareTo(PriorityQueueEntry<E> obj) 
    {
    	// Lower numbers sort first, so HIGH (10) compares below LOW (100). Equal priorities give
    	// 0, so entries that tie keep no push order.
    	int x = priority.getPriority(), y = obj.priority.getPriority();
    	return (x < y) ? -1 : ((x == y) ? 0 : 1);		
	}

	/**
	 * Returns the data stored with this element
	 * @return the stored data
	 */
	public E getData()
	{
		return data;
	}
    
    /**
     * Sets the data to be stored with this element
     * @param data - The data whose reference is to be stored with this element
     */
    public void setData(E data)
    {
    	// Unlike the constructors, this accepts null.
    	this.data = data;
    }
    
    /**
     * Returns priority of this Queue Element
     * @return the priority of this element
     */
    public Priority getPriority()
    {
		return priority;
	}
}
