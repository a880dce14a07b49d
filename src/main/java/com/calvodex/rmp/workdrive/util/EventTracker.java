package com.calvodex.rmp.workdrive.util;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Times of recent events (API calls), for rate limiting: how many fell in the past minute.
 */
public class EventTracker
{
	private static final long ONE_MINUTE_MILLIS = 60 * 1000L;

	/**
	 * Times are appended in order, oldest first, so pruning can stop at the first recent one. The
	 * instance lock guards the deque.
	 */
	private final Deque<Long> eventTimes = new ArrayDeque<>();

	public synchronized void addEvent()
	{
		eventTimes.addLast(System.currentTimeMillis());
		// Pruning on every add keeps the deque small even when counts are never asked for.
		removeOlderThanAMinute();
	}

	public synchronized int countPastMinuteEntries()
	{
		removeOlderThanAMinute();
		return eventTimes.size();
	}

	private void removeOlderThanAMinute()
	{
		long oldestKept = System.currentTimeMillis() - ONE_MINUTE_MILLIS;
		// The comparison is strict, so an event exactly 60000 ms old is still counted.
		while (!eventTimes.isEmpty() && eventTimes.peekFirst() < oldestKept)
		{
			eventTimes.removeFirst();
		}
	}
}
