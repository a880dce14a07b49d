// Stand-in for the host framework's service registry (com.adventnet.mfw.service.ServiceUtil): the
// services that com.adventnet.mfw.Starter created, by the name conf/services.xml gives them.
package com.adventnet.mfw.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServiceUtil {

    private static final Map<String, Service> SERVICES = new LinkedHashMap<>();

    public static synchronized Service lookup(String serviceName) {
        Service service = SERVICES.get(serviceName);
        if (service == null) {
            throw new IllegalStateException("No service named " + serviceName + " is running");
        }
        return service;
    }

    /** Called by the Starter when it has created a service. */
    public static synchronized void register(String serviceName, Service service) {
        SERVICES.put(serviceName, service);
    }

    /** Called by the Starter when it has destroyed a service. */
    public static synchronized void unregister(String serviceName) {
        SERVICES.remove(serviceName);
    }

}
