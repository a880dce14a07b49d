// Stand-in for the host's persistence layer: the window of rows a query returns, from a start
// index counted from 1 (0 also means the first row) and a number of rows (0: all the rest).
package com.adventnet.ds.query;

import java.io.Serializable;

public class Range implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private final int startIndex;
    private final int numOfObjects;

    public Range(int startIndex, int numOfObjects) {
        this.startIndex = startIndex;
        this.numOfObjects = numOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumOfObjects() {
        return numOfObjects;
    }

    public int getNumberOfObjects() {
        return numOfObjects;
    }

    @Override
    public String toString() {
        return "LIMIT " + numOfObjects + " OFFSET " + Math.max(0, startIndex - 1);
    }
}
