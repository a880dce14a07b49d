// Stand-in for the host's persistence layer: arithmetic operations between a column and a value.
package com.adventnet.ds.query;

public class Operation {

    public enum operationType {
        ADD, SUBTRACT, MULTIPLY, DIVIDE
    }

    private Operation() {
    }
}
