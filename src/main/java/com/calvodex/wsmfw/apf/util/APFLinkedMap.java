/*
 * Stores values by key while remembering key insertion order, so entries can be read by key or by
 * position. A HashMap holds the pairs, an ArrayList holds the keys in order, and a counter tracks
 * the count. put and both remove methods update all three together. Subclasses define add(V) and
 * can build on the protected add(K, V).
 */
package com.calvodex.wsmfw.apf.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public abstract class APFLinkedMap<K, V> implements Iterable<V>
{

	private HashMap<K, V> map = new HashMap<>();
	private ArrayList<K> keys = new ArrayList<>();
	/**
	 * Always equals keys.size(), because every path that adds or removes a key moves it by exactly
	 * one.
	 */
	private int size = 0;

	protected APFLinkedMap()
	{

	}

	public int getSize()
	{
		return size;
	}

	private int incrementSize()
	{
		return ++size;
	}

	private int decrementSize()
	{
		return --size;
	}

	public V get(K key)
	{
		return map.get(key);
	}

	public V get(int index) throws IndexOutOfBoundsException 
	{
		if (index < 0 || index > getSize() - 1)
			throw new IndexOutOfBoundsException();
		return map.get(keys.get(index));
	}

	public V put(K key, V value)
	{
		if(key != null && value != null)
		{
			// This is a linear search over the key list, so put costs O(n) in the number of keys.
			int postion = keys.indexOf(key);
			if(postion == -1)
			{
				keys.add(key);
				incrementSize();
			}
			else 
			{
				// existing key keeps its position
				keys.set(postion, key);
			}
			return map.put(key, value);
		}
		else 
		{
			throw new NullPointerException("Key or Value is null");
		}
	}
	
	public abstract boolean add(V value);

	public V remove(K key)
	{
		// When the key is absent, returns null and leaves size unchanged.
		if (!keys.remove(key))
			return null;
		decrementSize();
		return map.remove(key);
	}

	public V remove(int index) throws IndexOutOfBoundsException
	{
		// An out-of-range index throws here, before size is decremented, so the counter stays in
		// step with the list.
		K key = keys.remove(index);
		decrementSize();
		return map.remove(key);
	}
	
	public boolean has(K key)
	{
		return map.containsKey(key);
	}
	
	public boolean contains(V value)
	{
		return map.containsValue(value);
	}
	
	public boolean isEmpty()
	{
		return getSize() == 0;
	}
	
	public Iterator<V> iterator()
	{
		return this.new Itr();
	}

	private class Itr implements Iterator<V>
	{
		int cursor;

		int lastRet = -1;
		/**
		 * The iterator detects changes only by comparing sizes, so replacing a value with put
		 * keeps the size and is not reported.
		 */
		int expectedSize = getSize();

		public boolean hasNext()
		{
			return cursor != getSize();
		}

		public V next()
		{
			checkForComodification();
			int i = cursor;
			if (i >= size)
				throw new NoSuchElementException();
			if (i >= getSize())
				throw new ConcurrentModificationException();
			cursor = i + 1;
			return get(lastRet = i);
		}

		public void remove()
		{
			if (lastRet < 0)
				throw new IllegalStateException();
			checkForComodification();

			try
			{
				APFLinkedMap.this.remove(lastRet);
				// Moving the cursor back to the removed slot makes next return the element that
				// shifted into that slot.
				cursor = lastRet;
				lastRet = -1;
				expectedSize = getSize();
			}
			catch (IndexOutOfBoundsException ex)
			{
				throw new ConcurrentModificationException();
			}
		}

		final void checkForComodification()
		{
			if (getSize() != expectedSize)
				throw new ConcurrentModificationException();
		}
	}
	
	/**
	 * Both views come from the HashMap, so they follow hash order, not insertion order.
	 */
	public Set<K> keySet()
	{
		return map.keySet();
	}
	
	public Collection<V> values()
	{
		return map.values();
	}
	
	public String toString()
	{
		String[] values = new String[getSize()];
		for(int i = 0; i < getSize(); i++)
		values[i] = get(i).toString();
		
		return Arrays.toString(values);
	}
	
	protected boolean add(K key, V value)
	{
		boolean retType = true;
		// Returns false when the key already existed, but the value is still replaced.
		if(this.has(key))
			retType = false;
		this.put(key, value);
		return retType;
	}
}
