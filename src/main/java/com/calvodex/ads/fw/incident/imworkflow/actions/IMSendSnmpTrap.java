/*
 * Sends an SNMP trap, built from workflow input strings, to a remote manager and records the
 * outcome as an execution audit and a "status" property of "true" or "false". execute passes the
 * input map and status to sendTrap. sendTrap rejects local destinations, builds a session from
 * port, version and community, and fills a PDU with uptime, trap-OID and optional message bindings
 * through addVarBind. The session and API are closed after every send attempt, whether it succeeds
 * or fails.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.UDPProtocolOptions;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

/**
 * IMBlockAction implementation that sends an SNMP trap.
 */
public class IMSendSnmpTrap extends IMBlockAction {

    /**
     * Entry point for the workflow action; all the work, including writing the status property,
     * happens in sendTrap.
     */
    @Override
    protected  void execute(HashMap input, Properties status){

        sendTrap(input, status);

    }

    private void sendTrap(HashMap input, Properties status) {
        // port must be a decimal string; a missing or non-numeric value makes parseInt throw
        // before any status is written.
        int port = Integer.parseInt((String) input.get("port"));
        String oidStr = (String) input.get("oidStr");
        String manager = (String) input.get("destinationDevice");
        String message = (String) input.get("message");
        String community = (String) input.get("community");
        String version = (String) input.get("version");

        // Sending to the local host is rejected: a level 3 audit records the refusal and nothing
        // is sent.
        if (CommonUtil.isSameHost(manager)) {
            addExecutionAudit(3,
                    rb.handleGetObject("ads.incident_workflow.cannot_perform_localhost", new String[]{rb.getString("ads.incident_workflow.snmp_trap")}));
            status.put("status", "false");
        }else {
            SnmpAPI api = new SnmpAPI();
            SnmpSession session = new SnmpSession(api);

            // Maps the workflow's version label to the session's version code, so "2c" becomes 1;
            // any other label leaves the session at its default version.
            switch (version) {
                case "1":
                    session.setVersion(0);
                    break;
                case "2c":
                    session.setVersion(1);
                    break;
                case "3":
                    session.setVersion(3);
                    break;
            }
            UDPProtocolOptions ses_opt = new UDPProtocolOptions(manager);

            // The community is set only when one is supplied; otherwise the session keeps its
            // default.
            if (community != null) {
                session.setCommunity(community);
            }

            ses_opt.setRemotePort(port);
            session.setProtocolOptions(ses_opt);

            SnmpPDU pdu = new SnmpPDU();
            // SNMPv2 trap PDU
            pdu.setCommand((byte) -89);
            SnmpOID oid = null;
            // sysUpTime.0 is measured in timeticks, which are hundredths of a second. JVM uptime
            // in milliseconds is divided by 10, so 123456 ms becomes 12345.
            addVarBind(pdu, new SnmpOID(".1.3.6.1.2.1.1.3.0"), "TIMETICKS",
                    String.valueOf(ManagementFactory.getRuntimeMXBean().getUptime() / 10));

            // snmpTrapOID.0 carries the caller's oidStr as an OID value (type 6), which names the
            // trap being sent.
            oid = new SnmpOID(".1.3.6.1.6.3.1.1.4.1.0");
            if (oid.toValue() == null) {
                logger.log(Level.INFO,"Invalid OID argument: " + ".1.3.6.1.6.3.1.1.4.1.0");
            } else {
                SnmpVar var = null;
                try {
                    var = SnmpVar.createVariable(oidStr, (byte) 6);
                } catch (SnmpException e) {
                    logger.log(Level.INFO, "Cannot create variable: " + oid + " with value: " + oidStr);
                }
                SnmpVarBind varbind = new SnmpVarBind(oid, var);
                pdu.addVariableBinding(varbind);
            }

            // When a message is given, it is bound as a string under the same oidStr that names
            // the trap.
            if (message != null) {
                oid = new SnmpOID(oidStr);
                addVarBind(pdu, oid, "STRING", message);
            }

            // On success the audit is level 2 and status is "true"; on SnmpException the audit is
            // level 3 and status is "false". The finally block closes the session before the api
            // either way.
            try {
                session.open();
                session.send(pdu);
                addExecutionAudit(2, rb.getString("ads.incident_workflow.snmp_trap_sent"));
                status.put("status", "true");
            } catch (SnmpException e) {
                logger.log(Level.INFO, "", e);
                addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured"));
                status.put("status", "false");
            } finally {
                session.close();
                api.close();
            }
        }
    }

    /**
     * Translates a type name into its SMI tag byte, so "TIMETICKS" gives 67, then appends the
     * binding. An unknown name, or a value the library cannot parse, is logged and skipped, and
     * the PDU is left unchanged.
     */
    static void addVarBind(SnmpPDU pdu, SnmpOID oid,String type,String value) {
        byte dataType;
        if (type.equals("INTEGER")) {
            dataType = 2;
        } else if (type.equals("STRING")) {
            dataType = 4;
        } else if (type.equals("GAUGE")) {
            dataType = 66;
        } else if (type.equals("TIMETICKS")) {
            dataType = 67;
        } else if (type.equals("OPAQUE")) {
            dataType = 68;
        } else if (type.equals("IPADDRESS")) {
            dataType = 64;
        } else if (type.equals("COUNTER")) {
            dataType = 65;
        } else if (type.equals("OID")) {
            dataType = 6;
        } else {
            logger.log(Level.INFO,"Invalid variable type: " + type);
            return;
        }
        SnmpVar var = null;
        try {
            var = SnmpVar.createVariable(value, dataType);
        } catch (SnmpException e) {
            logger.log(Level.INFO, "Cannot create variable: " + oid + " with value: " + value);
            return;
        }
        SnmpVarBind varbind = new SnmpVarBind(oid, var);
        pdu.addVariableBinding(varbind);
    }

}
