// Stand-in for the host's persistence layer: names the bean (conf/services.xml, BeanUtil) that
// carries out persistence operations; the persistence looks it up by that name.
package com.adventnet.persistence.internal;

public final class Operation {

    private static volatile String operationHandler = "Persistence";

    private Operation() {
    }

    public static void setOperationHandler(String beanName) {
        if (beanName == null || beanName.trim().isEmpty()) {
            throw new IllegalArgumentException("No operation handler bean name");
        }
        operationHandler = beanName.trim();
    }

}
