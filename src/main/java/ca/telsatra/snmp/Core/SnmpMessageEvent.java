package ca.telsatra.snmp.Core;

import java.net.InetAddress;
import java.util.EventObject;

//
// A received SnmpMessage with the address and port of its sender.
//
public class SnmpMessageEvent extends EventObject {
	protected InetAddress address;
	protected int port;

	public SnmpMessageEvent(InetAddress address, int port, SnmpMessage snmpMessage) {
		super(snmpMessage);
		this.address = address;
		this.port = port;
	}

	public InetAddress getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	public SnmpMessage getSnmpMessage() {
		return (SnmpMessage) getSource();
	}
}
