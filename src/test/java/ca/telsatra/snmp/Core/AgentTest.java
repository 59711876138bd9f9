/*
 * Starts an SnmpServer on a free loopback port with three LeafOIDListeners and drives it through
 * SnmpClient and raw datagrams. It checks the answers to GET, GETNEXT, GETBULK and SET, the
 * hand-off of traps and informs, SNMPv3 authentication, privacy and reports, and that odd input
 * leaves the agent answering. The listeners record what they see in the test's fields, which the
 * assertions read after each exchange. JUnit builds a new instance per test, so security, its
 * counters and these fields start fresh, and each test gets its own server from start and stop.
 */
package ca.telsatra.snmp.Core;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

//
// A real SnmpServer on 127.0.0.1 answering a real SnmpClient.
//
public class AgentTest {
	/**
	 * DESCR and CONTACT share the group 1.3.6.1.2.1.1, since the dispatcher groups a leaf by its
	 * OID less the last sub-identifier, while IF_DESCR falls in 1.3.6.1.2.1.2.2.1, so a walk
	 * crosses two groups.
	 */
	static final String DESCR = "1.3.6.1.2.1.1.1";
	static final String CONTACT = "1.3.6.1.2.1.1.4";
	static final String IF_DESCR = "1.3.6.1.2.1.2.2.1.2";
	SnmpServer server;
	int port;
	TestSecurity security = new TestSecurity();
	SnmpClient client = new SnmpClient();
	/**
	 * Written only by the CONTACT listener's commit, so it shows whether a SET took effect.
	 */
	String contact = "nobody";
	/**
	 * Set by the CONTACT listener's undo, the sign that a failed SET rolled it back.
	 */
	boolean undone = false;
	/**
	 * The context engine ID the DESCR listener saw on its last read, filled in through the
	 * dispatcher's inContext.
	 */
	String seenContext;
	/**
	 * One name:message-type entry per notification a recorder gets, in the order they arrive.
	 */
	Vector<String> received = new Vector<String>();

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port; the real one is read back from the receive
		// socket so the clients know where to send.
		server = new SnmpServer("engine1", 0);
		port = server.receive_socket.getLocalPort();
		server.addSnmpSecurityInterface(security);
		server.addEventListener(new LeafOIDListener(DESCR) {
			public AsnObject getValue(String oid) {
				seenContext = contextEngineID;
				return new AsnOctets("test agent");
			}
		});
		server.addEventListener(new LeafOIDListener(CONTACT) {
			// setValue only keeps the new text here; commit copies it into contact once every
			// varbind of the request was accepted.
			String pending;
			public AsnObject getValue(String oid) {
				return new AsnOctets(contact);
			}
			public void setValue(String oid, AsnObject value) {
				pending = value.toString();
			}
			public void commit() {
				contact = pending;
			}
			public void undo() {
				undone = true;
			}
		});
		// a table column with the rows 1 and 2, in a second group
		server.addEventListener(new LeafOIDListener(IF_DESCR) {
			// With no instance after an OID, the dispatcher starts the next leaf at its OID plus
			// this index, so a walk reaching this column lands on row 1.
			public String getFirstIndex() {
				return ".1";
			}
			public String getNextInstanceID(String oid) {
				// Steps the column OID to row 1 and row 1 to row 2; null after row 2 makes the
				// dispatcher move to the next leaf or end the walk.
				return oid.equals(IF_DESCR) ? oid + ".1" : oid.equals(IF_DESCR + ".1") ? IF_DESCR + ".2" : null;
			}
			public AsnObject getValue(String oid) throws SnmpException {
				// extractIndex takes the last sub-identifier, so IF_DESCR.2 reads as if2.
				return new AsnOctets("if" + extractIndex(oid));
			}
		});
		server.start();
	}

	@After
	public void stop() throws Exception {
		// join waits at most 10 seconds for the server thread after its socket is closed.
		server.receive_socket.close();
		server.join(10000);
	}

	static SnmpGetSetPdu pdu(byte type, String... oids) {
		SnmpGetSetPdu pdu = new SnmpGetSetPdu();
		pdu.setMsgType(type);
		pdu.setReqId(7);
		for (String oid : oids)
			pdu.addNameValuePair(new AsnNameValuePair(oid));
		return pdu;
	}

	@SuppressWarnings("unchecked")
	<T extends SnmpPdu> T send(long version, T pdu) throws IOException {
		SnmpMessage msg = new SnmpMessage();
		msg.setSnmpVersion(version);
		msg.setPdu(pdu);
		client.sendSnmpMessage("127.0.0.1", port, msg);
		return (T) msg.getPdu();
	}

	static AsnObject value(SnmpGetSetPdu pdu, int ix) {
		return ((AsnNameValuePair) pdu.getVarBinds().elementAt(ix)).getValue();
	}

	@Test
	public void getAnswersFromListenersAndUnknownOidsGetTheProtocolsError() throws Exception {
		// Version 1 is SNMPv2c and 0 is SNMPv1, the value the dispatcher checks for.
		SnmpGetSetPdu rsp = send(1, pdu(AsnObject.GET_REQ_MSG, DESCR + ".0", CONTACT + ".0"));
		assertEquals(AsnObject.GET_RSP_MSG, rsp.getMsgType());
		assertEquals(7, rsp.getReqId());
		assertEquals(0, rsp.getErrorStatus());
		assertEquals("[1.3.6.1.2.1.1.1.0: test agent, 1.3.6.1.2.1.1.4.0: nobody]", rsp.getVarBinds().toString());

		// In SNMPv1 the unknown second OID fails the whole request: error-status 2 (noSuchName),
		// error-index 2, its position counted from 1.
		rsp = send(0, pdu(AsnObject.GET_REQ_MSG, DESCR + ".0", "1.3.6.1.2.1.1.9.0"));
		assertEquals(2, rsp.getErrorStatus());
		assertEquals(2, rsp.getErrorIndex());

		// After SNMPv1 the unknown OID gets a normal answer whose value has the noSuchObject type.
		rsp = send(1, pdu(AsnObject.GET_REQ_MSG, "1.3.6.1.2.1.1.9.0"));
		assertEquals(0, rsp.getErrorStatus());
		assertEquals(AsnObject.ASN_NOSUCHOBJECT, value(rsp, 0).getType());
	}

	@Test
	public void getNextWalksTheMibInOidOrderToItsEnd() throws Exception {
		Vector<String> walked = new Vector<String>();
		// No group holds this OID, so the dispatcher takes the first leaf after it, DESCR, at
		// instance .0.
		String oid = "1.3.6.1.2.1";
		SnmpGetSetPdu rsp = send(1, pdu(AsnObject.GETNEXT_REQ_MSG, oid));
		// At most 10 steps, so a walk that never ends fails the assertion instead of looping.
		for (int i = 0; i < 10 && value(rsp, 0).getType() != AsnObject.ASN_ENDOFMIBVIEW; i++) {
			walked.add(rsp.getVarBinds().elementAt(0).toString());
			oid = ((AsnNameValuePair) rsp.getVarBinds().elementAt(0)).getName().toString();
			rsp = send(1, pdu(AsnObject.GETNEXT_REQ_MSG, oid));
		}
		assertEquals("[1.3.6.1.2.1.1.1.0: test agent, 1.3.6.1.2.1.1.4.0: nobody, "
			+ "1.3.6.1.2.1.2.2.1.2.1: if1, 1.3.6.1.2.1.2.2.1.2.2: if2]", walked.toString());

		// SNMPv1 ends the walk with noSuchName
		rsp = send(0, pdu(AsnObject.GETNEXT_REQ_MSG, oid));
		// The walk's last OID again, now in SNMPv1: past the last leaf it is noSuchName at
		// error-index 1.
		assertEquals(2, rsp.getErrorStatus());
		assertEquals(1, rsp.getErrorIndex());
	}

	@Test
	public void getBulkStepsNonRepeatersOnceAndRepeatersUpToTheEnd() throws Exception {
		SnmpGetSetPdu bulk = pdu(AsnObject.GET_BULK_MSG, DESCR, IF_DESCR);
		// Non-repeaters 1 and max-repetitions 3 travel in error-status and error-index: DESCR is
		// stepped once and IF_DESCR three times, 1 + 3 * 1 = 4 varbinds.
		bulk.setErrorStatus(1);
		bulk.setErrorIndex(3);
		SnmpGetSetPdu rsp = send(1, bulk);
		assertEquals(0, rsp.getErrorStatus());
		assertEquals(0, rsp.getErrorIndex());
		// The third repetition steps on from IF_DESCR.2 and finds nothing, so that varbind keeps
		// the name with an endOfMibView value.
		assertEquals("[1.3.6.1.2.1.1.1.0: test agent, 1.3.6.1.2.1.2.2.1.2.1: if1, "
			+ "1.3.6.1.2.1.2.2.1.2.2: if2, 1.3.6.1.2.1.2.2.1.2.2: AsnNull]", rsp.getVarBinds().toString());
		assertEquals(AsnObject.ASN_ENDOFMIBVIEW, value(rsp, 3).getType());

		// negative non-repeaters count as none; a huge max-repetitions is not a hang
		bulk = pdu(AsnObject.GET_BULK_MSG, IF_DESCR);
		// min(-1, 1) is -1, raised to 0 by max, so the single varbind repeats twice: if1, if2.
		bulk.setErrorStatus(-1);
		bulk.setErrorIndex(2);
		assertEquals("[1.3.6.1.2.1.2.2.1.2.1: if1, 1.3.6.1.2.1.2.2.1.2.2: if2]", send(1, bulk).getVarBinds().toString());
		// Integer.MAX_VALUE times one repeater is multiplied as a long and capped at
		// MAX_PACKET_SIZE by the dispatcher.
		bulk.setErrorIndex(Integer.MAX_VALUE);
		SnmpMessage msg = new SnmpMessage();
		msg.setPdu(bulk);
		// Sent raw without waiting for an answer; what counts is that the GET after it still
		// succeeds.
		sendRawThenGet(SnmpMessageTest.bytes(msg.createAsnSequence(null)));
	}

	// sends bytes that the client would not; the socket gets the answer
	DatagramSocket sendRaw(byte[] b) throws IOException {
		// A 3-second receive timeout makes a missing answer fail the test instead of blocking it.
		DatagramSocket socket = new DatagramSocket();
		socket.setSoTimeout(3000);
		socket.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
		return socket;
	}

	// sends b, then checks that the agent still answers
	void sendRawThenGet(byte[] b) throws IOException {
		sendRaw(b).close();
		assertEquals("[1.3.6.1.2.1.1.1.0: test agent]", send(1, pdu(AsnObject.GET_REQ_MSG, DESCR + ".0")).getVarBinds().toString());
	}

	@Test
	public void setCommitsAndAFailingVarbindUndoesTheRest() throws Exception {
		SnmpGetSetPdu set = pdu(AsnObject.SET_REQ_MSG);
		// The dispatcher finds the CONTACT leaf for CONTACT.0; setValue keeps ops and commit
		// writes it into contact.
		set.addNameValuePair(new AsnNameValuePair(CONTACT + ".0", new AsnOctets("ops")));
		SnmpGetSetPdu rsp = send(1, set);
		assertEquals(0, rsp.getErrorStatus());
		assertEquals("ops", contact);

		// the second varbind's listener is read-only: wrongType (7) from LeafOIDListener
		set = pdu(AsnObject.SET_REQ_MSG);
		// The first varbind is accepted and the second fails, so commit never runs but CONTACT's
		// undo does, and contact keeps ops.
		set.addNameValuePair(new AsnNameValuePair(CONTACT + ".0", new AsnOctets("other")));
		set.addNameValuePair(new AsnNameValuePair(DESCR + ".0", new AsnOctets("x")));
		rsp = send(1, set);
		assertEquals(7, rsp.getErrorStatus());
		assertEquals(2, rsp.getErrorIndex());
		assertTrue(undone);
		assertEquals("ops", contact);

		// An OID with no leaf: notWritable (17) after SNMPv1, noSuchName (2) in SNMPv1.
		rsp = send(1, pdu(AsnObject.SET_REQ_MSG, "1.3.6.1.2.1.1.9.0"));
		assertEquals(17, rsp.getErrorStatus());
		rsp = send(0, pdu(AsnObject.SET_REQ_MSG, "1.3.6.1.2.1.1.9.0"));
		assertEquals(2, rsp.getErrorStatus());
	}

	SnmpServerListener recorder(final String name) {
		return new SnmpServerListener() {
			public void snmpRequest(SnmpPdu pdu) {
				received.add(name + ":" + pdu.getMsgTypeName());
			}
		};
	}

	@Test
	public void notificationsReachTheListenersRegisteredForTheirKind() throws Exception {
		// The masks send v1 traps and informs to the first recorder, v2 traps to the second and
		// reports to the third, which gets nothing here.
		server.addSnmpServerListener(recorder("v1+inform"), SnmpServer.TRAP_V1 | SnmpServer.INFORM);
		server.addSnmpServerListener(recorder("v2"), SnmpServer.TRAP_V2);
		server.addSnmpServerListener(recorder("report"), SnmpServer.REPORT);

		SnmpTrapPdu trap = new SnmpTrapPdu();
		trap.setEnterprise("1.3.6.1.4.1.99999");
		trap.setAgentAddr("\177\0\0\1");
		trap.addNameValuePair(DESCR + ".0");
		assertSame(trap, send(0, trap));
		send(1, pdu(AsnObject.SNMPV2_TRAP, DESCR + ".0"));
		// the inform is answered after the traps before it were handed on
		SnmpGetSetPdu ack = send(1, pdu(AsnObject.INFO_REQ_MSG, CONTACT + ".0"));
		// The inform is acknowledged as a response with the same varbinds, whose values were sent
		// empty.
		assertEquals(AsnObject.GET_RSP_MSG, ack.getMsgType());
		assertEquals("[1.3.6.1.2.1.1.4.0: AsnNull]", ack.getVarBinds().toString());
		assertEquals("[v1+inform:TRP_REQ_MSG, v2:SNMPV2_TRAP, v1+inform:INFO_REQ_MSG]", received.toString());
	}

	/**
	 * A new SnmpClient has to discover the engine first; a reused one keeps its sec parameters and
	 * startTime, which the security test relies on.
	 */
	SnmpGetSetPdu v3Get(SnmpClient v3client, String user, boolean auth, boolean priv, byte[] authKey) throws IOException {
		SnmpMessage msg = new SnmpMessage();
		msg.setSnmpVersion(3);
		msg.setPdu(pdu(AsnObject.GET_REQ_MSG, DESCR + ".0"));
		msg.setUserName(user.getBytes());
		msg.setContextEngineID("engine1");
		msg.setAuthMode(auth);
		msg.setAuthAlgorithm(security.getAuthenticationAlgorithm(user.getBytes()));
		msg.setAuthPassword(authKey);
		msg.setEncryptionMode(priv);
		msg.setEncryptPassword(TestSecurity.PRIV_KEY);
		v3client.sendSnmpMessage("127.0.0.1", port, msg);
		return (SnmpGetSetPdu) msg.getPdu();
	}

	@Test
	public void snmpV3UsersGetAnswersThroughDiscoveryFromAServerOfOneEngineID() throws Exception {
		// Security level rises with i: plain has none, md5user and shauser authenticate, privuser
		// also encrypts.
		String[] users = {"plain", "md5user", "shauser", "privuser"};
		for (int i = 0; i < users.length; i++) {
			SnmpGetSetPdu rsp = v3Get(new SnmpClient(), users[i], i > 0, i == 3, TestSecurity.authKey(users[i]));
			assertEquals(users[i], AsnObject.GET_RSP_MSG, rsp.getMsgType());
			assertEquals(users[i], "[1.3.6.1.2.1.1.1.0: test agent]", rsp.getVarBinds().toString());
		}
		// The engine ID set in v3Get reached the leaf through the scoped PDU.
		assertEquals("engine1", seenContext);

		// the answer to a SHA user is signed with SHA
		DatagramSocket socket = sendRaw(v3("shauser", params("shauser"), 5, pdu(AsnObject.GET_REQ_MSG, DESCR + ".0").createAsnSequence()));
		DatagramPacket answer = new DatagramPacket(new byte[4096], 4096);
		socket.receive(answer);
		socket.close();
		// Holds only if the answer's digest checks out; v3 below calls the same method with true
		// to sign a request.
		assertTrue(Authenticator.doSnmpAuthentication(Arrays.copyOf(answer.getData(), answer.getLength()), false, -1, null, security));
	}

	// the security parameters of a request from user to engine1 at boots 1, time 100
	static byte[] params(String user) {
		// Engine ID, boots 1 and time 100 are given directly, so a raw request needs no discovery.
		SnmpSecurityParameters sp = new SnmpSecurityParameters();
		sp.setMsgAuthoritativeEngineID("engine1".getBytes());
		sp.setMsgAuthoritativeEngineBoots(1);
		sp.setMsgAuthoritativeEngineTime(100);
		sp.setMsgUserName(user.getBytes());
		// Twelve bytes, the length doSnmpDigest gives, hold the place the signing fills in.
		sp.setMsgAuthenticationParameters(new byte[12]);
		return sp.createByteArray();
	}

	// an SNMPv3 message from user with the given security parameters, flags and scoped PDU
	byte[] v3(String user, byte[] securityParameters, int flags, AsnObject pdu) throws IOException {
		SnmpV3Header header = new SnmpV3Header();
		header.setMsgFlags(new byte[] {(byte) flags});
		header.setMsgSecurityParameters(securityParameters);
		AsnSequence msg = header.createAsnSequence();
		AsnSequence scoped = new AsnSequence();
		scoped.add(new AsnOctets("engine1"));
		scoped.add(new AsnOctets("ctx"));
		scoped.add(pdu);
		msg.add(scoped);
		byte[] b = SnmpMessageTest.bytes(msg);
		// Signs b in place with the user's algorithm and key, after the whole message is encoded.
		Authenticator.doSnmpAuthentication(b, true, security.getAuthenticationAlgorithm(user.getBytes()), TestSecurity.authKey(user), null);
		return b;
	}

	@Test
	public void unusualMessagesLeaveTheAgentAnswering() throws Exception {
		// A scoped PDU holding a NULL where the PDU belongs.
		sendRawThenGet(v3("md5user", params("md5user"), 5, new AsnNull()));
		// A community message, version 1 and community public, with a NULL in place of its PDU.
		AsnSequence v2c = new AsnSequence();
		v2c.add(new AsnInteger(1));
		v2c.add(new AsnOctets("public"));
		v2c.add(new AsnNull());
		sendRawThenGet(SnmpMessageTest.bytes(v2c));
		// a standard manager's discovery: no engine ID and an empty user name
		sendRawThenGet(v3("", new SnmpSecurityParameters().createByteArray(), 4, pdu(AsnObject.GET_REQ_MSG).createAsnSequence()));
		// security parameters cut off in a length field
		sendRawThenGet(v3("", new byte[] {0x30, (byte) 0x82, 0x01}, 4, pdu(AsnObject.GET_REQ_MSG, DESCR + ".0").createAsnSequence()));
	}

	/**
	 * The first varbind of a report names the failed check's counter; its value must equal the
	 * count TestSecurity keeps for that OID.
	 */
	void assertReport(SnmpGetSetPdu report, String statsOID) {
		assertEquals(AsnObject.REPORT, report.getMsgType());
		AsnNameValuePair nvp = (AsnNameValuePair) report.getVarBinds().elementAt(0);
		assertEquals(statsOID, nvp.getName().toString());
		assertEquals((long) security.counters.get(statsOID), ((AsnInteger) nvp.getValue()).getValue());
	}

	@Test
	public void snmpV3SecurityFailuresAreAnsweredWithTheirReport() throws Exception {
		// An unknown user, then a wrong authentication key, then an authenticating user sending
		// without authentication.
		assertReport(v3Get(new SnmpClient(), "nobody", false, false, null), SecurityInterface.usmStatsUnknownUserNames);
		assertReport(v3Get(new SnmpClient(), "md5user", true, false, "wrong".getBytes()), SecurityInterface.usmStatsWrongDigests);
		assertReport(v3Get(new SnmpClient(), "md5user", false, false, null), SecurityInterface.usmStatsUnsupportedSecLevels);

		SnmpClient v3client = new SnmpClient();
		// This client's discovery is kept, so the later requests reuse its engine boots and time.
		assertEquals(AsnObject.GET_RSP_MSG, v3Get(v3client, "md5user", true, false, TestSecurity.authKey("md5user")).getMsgType());
		// 100 s after discovery (the tests' agent stays at time 100), twice
		v3client.startTime -= 100000;
		// startTime is in milliseconds, so the client now puts the agent's time 100 s later than
		// it is; both requests are still answered.
		for (int i = 0; i < 2; i++)
			assertEquals(AsnObject.GET_RSP_MSG, v3Get(v3client, "md5user", true, false, TestSecurity.authKey("md5user")).getMsgType());
		// A further 1000 s puts the client's time outside the window, so the agent answers with
		// the notInTimeWindows report.
		v3client.sec.setMsgAuthoritativeEngineTime(v3client.sec.getMsgAuthoritativeEngineTime() + 1000);
		assertReport(v3Get(v3client, "md5user", true, false, TestSecurity.authKey("md5user")), SecurityInterface.usmStatsNotInTimeWindows);
	}
}
