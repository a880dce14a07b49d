// Stand-in for SMSLib's serial GSM modem gateway. This build has no serial port driver, so the
// modem on the configured port is always unavailable: starting it, querying it or sending through
// it fails with a GatewayException that names the port.
package org.smslib.modem;

import org.smslib.AGateway;
import org.smslib.GatewayException;
import org.smslib.OutboundMessage;

public class SerialModemGateway extends AGateway {

    private final String comPort;
    private final int baudRate;
    private final String manufacturer;
    private final String model;
    private String simPin;
    private String smscNumber;

    public SerialModemGateway(String gatewayId, String comPort, int baudRate, String manufacturer, String model) {
        super(gatewayId);
        this.comPort = comPort;
        this.baudRate = baudRate;
        this.manufacturer = manufacturer;
        this.model = model;
    }

    public void setSimPin(String simPin) {
        this.simPin = simPin;
    }

    public void setSmscNumber(String smscNumber) {
        this.smscNumber = smscNumber;
    }

    @Override
    public void startGateway() throws GatewayException {
        throw unavailable();
    }

    @Override
    public void stopGateway() throws GatewayException {
        // Never started, so nothing is open.
    }

    @Override
    protected boolean sendMessage(OutboundMessage msg) throws GatewayException {
        fail(msg, OutboundMessage.FailureCauses.GATEWAY_FAILURE);
        throw unavailable();
    }

    public String getManufacturer() throws GatewayException {
        throw unavailable();
    }

    public String getModel() throws GatewayException {
        throw unavailable();
    }

    public String getSerialNo() throws GatewayException {
        throw unavailable();
    }

    public String getImsi() throws GatewayException {
        throw unavailable();
    }

    public int getSignalLevel() throws GatewayException {
        throw unavailable();
    }

    public int getBatteryLevel() throws GatewayException {
        throw unavailable();
    }

    private GatewayException unavailable() {
        return new GatewayException("GSM modem " + manufacturer + " " + model + " on port " + comPort + " (" + baudRate
                + " baud) is not available: this build has no serial port driver");
    }
}
