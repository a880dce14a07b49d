// Stand-in for the host's persistence layer: a database function over columns and values, made by
// Column.createFunction; reserved parameters are SQL words passed as they are (a unit, a type).
package com.adventnet.ds.query;

import java.io.Serializable;

public class Function extends Column {

    private static final long serialVersionUID = 1L;

    /** An SQL word argument of a function (e.g. minute, TIME), not a value. */
    public static class ReservedParameter implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String parameter;

        public ReservedParameter(String parameter) {
            this.parameter = parameter;
        }

        public String getParameter() {
            return parameter;
        }

        @Override
        public String toString() {
            return parameter;
        }
    }

    Function(String functionName, Object[] arguments) {
        super(null, functionName);
        this.function = functionName.toUpperCase(java.util.Locale.ROOT);
        this.arguments = arguments != null ? arguments : new Object[0];
    }

    public Object[] getFunctionArguments() {
        return arguments;
    }
}
