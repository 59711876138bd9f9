package ca.telsatra.snmp.Core;

import java.util.EventListener;

/**
 * Registered through SnmpServer.addSnmpServerListener together with an int type.
 */
public interface SnmpServerListener extends EventListener {
	//
	// Called when a message comes in.
	//
	public void snmpRequest(SnmpPdu message);
}
