/*
 * Runs an SNMP agent and a manager in one process, talking over the loopback address. main
 * configures SnmpServer with a user table, two leaf objects and a trap/inform listener, then
 * starts it as a daemon thread. After that, it sends each request through SnmpClient and prints
 * the PDU held by the message. request builds the GET/GETNEXT/SET/INFORM messages, and print
 * formats a PDU on one line.
 */
package ca.telsatra.snmp.Example;

import java.net.DatagramSocket;
import java.util.Hashtable;

import ca.telsatra.snmp.Core.*;

//
// Starts an SNMP agent on 127.0.0.1 and talks to it with the manager:
// SNMPv2c GET, a GETNEXT walk, SET then GET, an SNMPv3 auth+priv GET,
// a v1 trap and an inform.
//
public class Example {
	static final String SYS_DESCR = "1.3.6.1.2.1.1.1";
	static final String SYS_CONTACT = "1.3.6.1.2.1.1.4";
	static final byte[] AUTH_KEY = "authentication-key-0".getBytes();
	static final byte[] PRIV_KEY = "privacy-key-0123".getBytes();

	public static void main(String[] args) throws Exception {
		int port;
		if (args.length > 0) {
			// A port given as the first argument is used as is, and a non-numeric argument makes
			// parseInt throw.
			port = Integer.parseInt(args[0]);
		} else {
			// Binding to port 0 lets the system pick a free port. The socket is closed so the
			// server can bind that same number.
			DatagramSocket free = new DatagramSocket(0);
			port = free.getLocalPort();
			free.close();
		}
		// Used as the zero point for engine time, which counts whole seconds since startup.
		final long start = System.currentTimeMillis();

		// the agent: one auth+priv user "admin", a read-only and a writable object
		SnmpServer server = new SnmpServer("engine1", port);
		server.addSnmpSecurityInterface(new SecurityInterface() {
			Hashtable counters = new Hashtable();
			public int getAuthenticationAlgorithm(byte[] userName) { return SHA; }
			public byte[] getAuthenticationPassword(byte[] userName) { return AUTH_KEY; }
			public byte[] getEncryptionPassword(byte[] userName) { return PRIV_KEY; }
			public long getEngineBoots() { return 1; }
			public byte[] getEngineID() { return "engine1".getBytes(); }
			public long getEngineTime() { return (System.currentTimeMillis() - start) / 1000; }
			// Each call adds one to the counter kept for that statsOID and returns the new value,
			// so the first call for an OID returns 1 and the second returns 2.
			public int getStats(String statsOID) {
				Integer n = (Integer) counters.get(statsOID);
				counters.put(statsOID, n = Integer.valueOf(n == null ? 1 : n.intValue() + 1));
				return n.intValue();
			}
			// Only the user name "admin" gets any flags, and every other name gets profile 0.
			public int getUserProfile(byte[] userName) {
				return "admin".equals(new String(userName)) ? VALID_USER | AUTH_REQUIRED | ENCRYPT_REQUIRED : 0;
			}
		});
		server.addEventListener(new LeafOIDListener(SYS_DESCR) {
			public AsnObject getValue(String oid) {
				return new AsnOctets("SNMP Core example agent");
			}
		});
		server.addEventListener(new LeafOIDListener(SYS_CONTACT) {
			// A SET only stores its value in pending, and commit copies it into contact, which is
			// what GET reads.
			String contact = "nobody", pending;
			public AsnObject getValue(String oid) {
				return new AsnOctets(contact);
			}
			public void setValue(String oid, AsnObject value) {
				pending = value.toString();
			}
			public void commit() {
				contact = pending;
			}
		});
		// The event mask ORs three PDU kinds, so this listener prints traps and informs only.
		server.addSnmpServerListener(new SnmpServerListener() {
			public void snmpRequest(SnmpPdu pdu) {
				print("agent received", pdu);
			}
		}, SnmpServer.TRAP_V1 | SnmpServer.TRAP_V2 | SnmpServer.INFORM);
		// the server thread is a daemon: it stops when the program ends
		server.setDaemon(true);
		server.start();

		// the manager
		SnmpClient client = new SnmpClient();
		SnmpMessage msg = request(1, AsnObject.GET_REQ_MSG, SYS_DESCR + ".0", SYS_CONTACT + ".0");
		client.sendSnmpMessage("127.0.0.1", port, msg);
		print("v2c GET", msg.getPdu());

		// The walk starts at this prefix, and each pass sends the name taken from the first
		// varbind of the previous message.
		AsnNameValuePair last = new AsnNameValuePair("1.3.6.1.2.1.1");
		while (last.getValue().getType() != AsnObject.ASN_ENDOFMIBVIEW) {
			msg = request(1, AsnObject.GETNEXT_REQ_MSG, last.getName().toString());
			client.sendSnmpMessage("127.0.0.1", port, msg);
			print("v2c GETNEXT", msg.getPdu());
			last = (AsnNameValuePair) ((SnmpGetSetPdu) msg.getPdu()).getVarBinds().elementAt(0);
		}

		msg = request(1, AsnObject.SET_REQ_MSG);
		((SnmpGetSetPdu) msg.getPdu()).addNameValuePair(new AsnNameValuePair(SYS_CONTACT + ".0", new AsnOctets("ops@example.org")));
		client.sendSnmpMessage("127.0.0.1", port, msg);
		print("v2c SET", msg.getPdu());
		msg = request(1, AsnObject.GET_REQ_MSG, SYS_CONTACT + ".0");
		client.sendSnmpMessage("127.0.0.1", port, msg);
		print("v2c GET", msg.getPdu());

		// The user, context engine, SHA algorithm and both keys must match what the agent's
		// security interface returns for "admin".
		msg = request(3, AsnObject.GET_REQ_MSG, SYS_DESCR + ".0", SYS_CONTACT + ".0");
		msg.setUserName("admin".getBytes());
		msg.setContextEngineID("engine1");
		msg.setAuthMode(true);
		msg.setAuthAlgorithm(SecurityInterface.SHA);
		msg.setAuthPassword(AUTH_KEY);
		msg.setEncryptionMode(true);
		msg.setEncryptPassword(PRIV_KEY);
		new SnmpClient().sendSnmpMessage("127.0.0.1", port, msg);
		print("v3 auth+priv GET", msg.getPdu());

		SnmpTrapPdu trap = new SnmpTrapPdu();
		trap.setEnterprise("1.3.6.1.4.1.99999");
		trap.setAgentAddr("\177\0\0\1");
		trap.setGenericTrap(0);
		trap.addNameValuePair(new AsnNameValuePair(SYS_DESCR + ".0", new AsnOctets("cold start")));
		msg = new SnmpMessage();
		msg.setSnmpVersion(0);
		msg.setPdu(trap);
		client.sendSnmpMessage("127.0.0.1", port, msg);

		// The inform carries one varbind whose value is an OID.
		msg = request(1, AsnObject.INFO_REQ_MSG);
		((SnmpGetSetPdu) msg.getPdu()).addNameValuePair(new AsnNameValuePair("1.3.6.1.6.3.1.1.4.1.0", new AsnOID("1.3.6.1.6.3.1.1.5.1")));
		client.sendSnmpMessage("127.0.0.1", port, msg);
		print("v2c INFORM acknowledged", msg.getPdu());
	}

	/**
	 * Every request uses request ID 1, and each OID becomes a varbind with a name only. Passing no
	 * OIDs leaves the PDU empty for the caller to fill.
	 */
	static SnmpMessage request(int version, byte type, String... oids) {
		SnmpGetSetPdu pdu = new SnmpGetSetPdu();
		pdu.setMsgType(type);
		pdu.setReqId(1);
		for (String oid : oids) {
			pdu.addNameValuePair(new AsnNameValuePair(oid));
		}
		SnmpMessage msg = new SnmpMessage();
		msg.setSnmpVersion(version);
		msg.setPdu(pdu);
		return msg;
	}

	/**
	 * Get/set PDUs show their type, error-status, error-index and varbinds, and any other PDU is
	 * printed with its toString.
	 */
	static void print(String what, SnmpPdu pdu) {
		if (pdu instanceof SnmpGetSetPdu) {
			SnmpGetSetPdu p = (SnmpGetSetPdu) pdu;
			System.out.println(what + ": " + p.getMsgTypeName() + " error-status " + p.getErrorStatus()
				+ " error-index " + p.getErrorIndex() + " " + p.getVarBinds());
		} else {
			System.out.println(what + ": " + pdu);
		}
	}
}
