// Stand-in for SMSLib's service: the process-wide set of gateways that messages are sent through.
// Gateways are added and removed while it is stopped; startService starts them all (and stops
// again if one cannot start); sendMessage hands a message to the first started outbound gateway.
package org.smslib;

import java.util.ArrayList;
import java.util.List;

public final class Service {

    public enum ServiceStatus {
        STARTING, STARTED, STOPPING, STOPPED
    }

    private static final Service INSTANCE = new Service();

    private final List<AGateway> gateways = new ArrayList<>();
    private final List<AGateway> started = new ArrayList<>();
    private ServiceStatus status = ServiceStatus.STOPPED;

    private Service() {
    }

    public static Service getInstance() {
        return INSTANCE;
    }

    public synchronized ServiceStatus getServiceStatus() {
        return status;
    }

    public synchronized void addGateway(AGateway gateway) throws GatewayException {
        if (status != ServiceStatus.STOPPED) {
            throw new GatewayException("Cannot add gateways while the Service is running");
        }
        gateways.add(gateway);
    }

    public synchronized boolean removeGateway(AGateway gateway) throws GatewayException {
        if (status != ServiceStatus.STOPPED) {
            throw new GatewayException("Cannot remove gateways while the Service is running");
        }
        return gateways.remove(gateway);
    }

    public synchronized AGateway findGateway(String gatewayId) {
        for (AGateway gateway : gateways) {
            if (gateway.getGatewayId().equals(gatewayId)) {
                return gateway;
            }
        }
        return null;
    }

    public synchronized void startService() throws GatewayException {
        if (status != ServiceStatus.STOPPED) {
            return;
        }
        status = ServiceStatus.STARTING;
        try {
            for (AGateway gateway : gateways) {
                gateway.startGateway();
                started.add(gateway);
            }
            status = ServiceStatus.STARTED;
        } catch (GatewayException e) {
            stopStarted();
            throw e;
        }
    }

    public synchronized void stopService() throws GatewayException {
        if (status == ServiceStatus.STOPPED) {
            return;
        }
        status = ServiceStatus.STOPPING;
        stopStarted();
    }

    public synchronized boolean sendMessage(OutboundMessage msg) throws GatewayException {
        if (status == ServiceStatus.STARTED) {
            for (AGateway gateway : started) {
                if (gateway.isOutbound()) {
                    return gateway.sendMessage(msg);
                }
            }
        }
        msg.setFailureCause(OutboundMessage.FailureCauses.NO_ROUTE);
        return false;
    }

    private void stopStarted() throws GatewayException {
        try {
            for (AGateway gateway : started) {
                gateway.stopGateway();
            }
        } finally {
            started.clear();
            status = ServiceStatus.STOPPED;
        }
    }
}
