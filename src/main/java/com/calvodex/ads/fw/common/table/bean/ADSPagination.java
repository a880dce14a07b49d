/*
 * Holds the paging state for a table query in one of two modes, fixed by the constructor used:
 * offset paging by start index and limit, or cursor paging by a cursor string. Each mode-specific
 * accessor checks the mode and throws an ADSException with UNSUPPORTED_OPERATION when called in
 * the other mode. Both modes become a database Range capped at 1000 rows. isLast decides whether
 * another page exists from the total count in offset mode, or from whether a next cursor was set
 * in cursor mode.
 */
package com.calvodex.ads.fw.common.table.bean;

import com.adventnet.ds.query.Range;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;

public class ADSPagination
{
	private int startIndex;
	/**
	 * Null until set, meaning the total is unknown; in offset mode isLast needs it non-null.
	 */
	private Long totalObjects;
	private int limit;
	private PaginationType type;
	private String cursor;
	private String nextCursor;

	public enum PaginationType
	{
		CURSOR, OFFSET, AUTO
	}

	public ADSPagination(int startIndex, int limit)
	{
		this(startIndex, limit, null);
	}

	public ADSPagination(int startIndex, int limit, Long totalObjects)
	{
		this.startIndex = startIndex;
		this.limit = limit;
		this.totalObjects = totalObjects;
		type = PaginationType.OFFSET;
	}

	public ADSPagination(String cursor, int limit)
	{
		this.cursor = cursor;
		// Cursor mode always starts at row 0 of whatever set the cursor selects.
		this.startIndex = 0;
		this.limit = limit;
		type = PaginationType.CURSOR;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public void setStartIndex(int startIndex)
	{
		if (type != PaginationType.OFFSET)
		{
			throw new ADSException(ADSInternalError.UNSUPPORTED_OPERATION);
		}
		this.startIndex = startIndex;
	}

	public Long getTotalObjects()
	{
		return totalObjects;
	}

	public void setTotalObjects(Long noOfObjects)
	{
		totalObjects = noOfObjects;
	}

	public int getLimit()
	{
		return limit;
	}

	public void setLimit(int limit)
	{
		this.limit = limit;
	}

	public Range getRange()
	{
		// The row count is capped at 1000, so a limit of 5000 gives Range(startIndex, 1000).
		return new Range(startIndex, Math.min(limit, 1000));
	}

	public Range getExtendedRange()
	{
		if (type != PaginationType.CURSOR)
		{
			throw new ADSException(ADSInternalError.UNSUPPORTED_OPERATION);
		}
		// Asks for one row beyond the limit under the same cap: limit 50 gives Range(0, 51), limit
		// 1000 gives Range(0, 1000).
		return new Range(startIndex, Math.min(limit + 1, 1000));
	}

	public Long getEndIndex()
	{
		if (type != PaginationType.OFFSET)
		{
			throw new ADSException(ADSInternalError.UNSUPPORTED_OPERATION);
		}
		// Widening to long before adding keeps start plus limit from overflowing int. With start
		// 90, limit 20 and total 100, the sum 110 is clamped to 100.
		Long endIndex = (long) startIndex + limit;
		if (totalObjects != null && endIndex > totalObjects)
		{
			return totalObjects;
		}
		return endIndex;
	}

	public String getCursor()
	{
		if (type != PaginationType.CURSOR)
		{
			throw new ADSException(ADSInternalError.UNSUPPORTED_OPERATION);
		}
		return cursor;
	}

	public String getNextCursor()
	{
		if (type != PaginationType.CURSOR)
		{
			throw new ADSException(ADSInternalError.UNSUPPORTED_OPERATION);
		}
		return nextCursor;
	}

	public void setNextCursor(String nextCursor)
	{
		if (type != PaginationType.CURSOR)
		{
			throw new ADSException(ADSInternalError.UNSUPPORTED_OPERATION);
		}
		this.nextCursor = nextCursor;
	}

	public boolean isLast()
	{
		if (type == PaginationType.CURSOR)
		{
			// A null next cursor marks the last page, so callers must set one whenever more rows
			// remain.
			return nextCursor == null;
		}
		else if (type == PaginationType.OFFSET)
		{
			return getEndIndex() >= getTotalObjects();
		}
		else
		{
			throw new ADSException(ADSInternalError.UNSUPPORTED_OPERATION);
		}
	}

	public PaginationType getType()
	{
		return type;
	}
}
