/*
 * Round-trips SNMP messages and PDUs through their ASN encoding and checks that decoding restores
 * the same fields. The helpers below write an AsnObject into bytes and parse bytes back into an
 * AsnSequence. roundTrip wraps a PDU in an SnmpMessage with community "private" and rebuilds it
 * through the decoding constructor. The later tests cover SNMPv3 scoped PDUs, DES encryption with
 * a salted IV, and a signed, encrypted GET that is checked against TestSecurity.
 */
package ca.telsatra.snmp.Core;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class SnmpMessageTest {
	static final String DESCR = "1.3.6.1.2.1.1.1.0";

	/**
	 * Serializes obj by having it write its own encoding into an in-memory stream.
	 */
	static byte[] bytes(AsnObject obj) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		obj.write(out);
		return out.toByteArray();
	}

	/**
	 * Parses one object from b; the cast assumes the top-level encoding is a sequence and throws
	 * ClassCastException otherwise.
	 */
	static AsnSequence read(byte[] b) throws IOException {
		return (AsnSequence) AsnFactory.extractAsnObject(new ByteArrayInputStream(b));
	}

	static SnmpMessage roundTrip(long version, SnmpPdu pdu) throws IOException {
		SnmpMessage msg = new SnmpMessage();
		msg.setSnmpVersion(version);
		msg.setCommunity("private");
		msg.setPdu(pdu);
		// Encodes and decodes with a null security interface; only version and community are
		// asserted here, and the PDU is handed back for the caller's checks.
		SnmpMessage back = new SnmpMessage(read(bytes(msg.createAsnSequence(null))), null);
		assertEquals(version, back.getSnmpVersion());
		assertEquals("private", back.getCommunity());
		return back;
	}

	@Test
	public void requestsResponsesAndTrapsReadBackEqual() throws Exception {
		SnmpGetSetPdu get = new SnmpGetSetPdu();
		get.setMsgType(AsnObject.GET_REQ_MSG);
		get.setReqId(42);
		// A name given no value reads back as AsnNull, as the expected varbind string shows.
		get.addNameValuePair(new AsnNameValuePair(DESCR));
		SnmpGetSetPdu back = (SnmpGetSetPdu) roundTrip(0, get).getPdu();
		assertEquals(AsnObject.GET_REQ_MSG, back.getMsgType());
		assertEquals(42, back.getReqId());
		assertEquals("[1.3.6.1.2.1.1.1.0: AsnNull]", back.getVarBinds().toString());

		SnmpGetSetPdu rsp = new SnmpGetSetPdu();
		rsp.setMsgType(AsnObject.GET_RSP_MSG);
		// A negative request id checks that the sign survives the integer encoding.
		rsp.setReqId(-3);
		rsp.setErrorStatus(5);
		rsp.setErrorIndex(2);
		rsp.addNameValuePair(new AsnNameValuePair(DESCR, new AsnOctets("agent")));
		rsp.addNameValuePair(new AsnNameValuePair("1.3.6.1.2.1.1.7.0", new AsnInteger(72)));
		back = (SnmpGetSetPdu) roundTrip(1, rsp).getPdu();
		assertEquals(AsnObject.GET_RSP_MSG, back.getMsgType());
		assertEquals(-3, back.getReqId());
		assertEquals(5, back.getErrorStatus());
		assertEquals(2, back.getErrorIndex());
		assertEquals("[1.3.6.1.2.1.1.1.0: agent, 1.3.6.1.2.1.1.7.0: 72]", back.getVarBinds().toString());

		SnmpTrapPdu trap = new SnmpTrapPdu();
		trap.setEnterprise("1.3.6.1.4.1.99999");
		// The octal escapes give the four address bytes 127, 0, 0, 1.
		trap.setAgentAddr("\177\0\0\1");
		trap.setGenericTrap(2);
		trap.setSpecificTrap(9);
		trap.setTimeStamp(12345);
		trap.addNameValuePair(new AsnNameValuePair("1.3.6.1.2.1.2.2.1.1.3", new AsnInteger(3)));
		SnmpTrapPdu trapBack = (SnmpTrapPdu) roundTrip(0, trap).getPdu();
		// The whole trap is compared through toString, so every field that toString prints must
		// survive the round trip.
		assertEquals(trap.toString(), trapBack.toString());
	}

	@Test
	public void snmpV3PduReadsBackEqual() throws Exception {
		SnmpV3Pdu pdu = new SnmpV3Pdu();
		pdu.setMsgType(AsnObject.GET_REQ_MSG);
		pdu.setReqId(5);
		pdu.setMsgID(77);
		pdu.setContextEngineID("engine1".getBytes());
		pdu.setContextName("ctx".getBytes());
		pdu.setMsgSecurityParameters(new SnmpSecurityParameters().createByteArray());
		pdu.addNameValuePair(new AsnNameValuePair(DESCR));
		SnmpV3Pdu back = new SnmpV3Pdu();
		// init reads the sequence the PDU built itself, without an SnmpMessage around it.
		back.init(read(bytes(pdu.createAsnSequence())));
		assertEquals(77, back.getMsgID());
		assertEquals("engine1", new String(back.getContextEngineID()));
		assertEquals("ctx", new String(back.getContextName()));
		assertArrayEquals(pdu.getMsgSecurityParameters(), back.getMsgSecurityParameters());
		assertEquals(AsnObject.GET_REQ_MSG, back.getMsgType());
		assertEquals(5, back.getReqId());
		assertEquals("[1.3.6.1.2.1.1.1.0: AsnNull]", back.getVarBinds().toString());

		// empty context fields; then the privacy flag, with the scoped PDU encrypted
		pdu.setContextEngineID(new byte[0]);
		pdu.setContextName(new byte[0]);
		back.init(read(bytes(pdu.createAsnSequence())));
		// The sum is zero only if both empty context fields come back empty rather than missing or
		// padded.
		assertEquals(0, back.getContextEngineID().length + back.getContextName().length);
		pdu.setMsgFlags(new byte[] {3});
		pdu.setMsgID(78);
		AsnSequence encrypted = pdu.createAsnSequence();
		// Only msgID and flags are asserted afterwards, so the content of this appended 16-byte
		// octet string is never inspected.
		encrypted.add(new AsnOctets(new byte[16]));
		back.init(read(bytes(encrypted)));
		assertEquals(78, back.getMsgID());
		assertArrayEquals(new byte[] {3}, back.getMsgFlags());
	}

	// a standard manager reads the context fields as octet strings, empty when not set
	@Test
	public void emptyContextFieldsAreOctetStrings() throws Exception {
		SnmpMessage msg = new SnmpMessage();
		msg.isAgent = false;
		msg.setSnmpVersion(3);
		msg.setSecurityParameters(new SnmpSecurityParameters());
		msg.setPdu(new SnmpGetSetPdu());
		// Index 3 of the v3 message is the scoped PDU, whose first two items are contextEngineID
		// and contextName.
		AsnSequence scoped = (AsnSequence) read(bytes(msg.createAsnSequence(null))).getObj(3);
		assertEquals(AsnObject.ASN_OCTET_STR, scoped.getObj(0).getType());
		assertEquals(AsnObject.ASN_OCTET_STR, scoped.getObj(1).getType());
	}

	// DES key: bytes 0-7, IV: bytes 8-15 XOR the salt, zero padding (RFC 3414, 8.1.1)
	@Test
	public void encryptorIsDesCbcWithTheSaltedIv() {
		byte[] salt = {1, 2, 3, 4, 5, 6, 7, 8};
		// The 10-byte plaintext is padded to 16 bytes, two DES blocks; mode 0 encrypts and mode 1
		// decrypts, as the second half of the test shows.
		Encryptor encryptor = new Encryptor("ABCDEFGHIJ".getBytes(), TestSecurity.PRIV_KEY);
		encryptor.init(0, salt);
		byte[] encrypted = encryptor.doFinal();
		assertEquals("d9a24badc869766ab478a53a2782f6e5", AuthenticatorTest.hex(encrypted));
		encryptor = new Encryptor(encrypted, TestSecurity.PRIV_KEY);
		encryptor.init(1, salt);
		assertEquals("ABCDEFGHIJ\0\0\0\0\0\0", new String(encryptor.doFinal()));
	}

	//
	// A manager's authPriv GET, signed, as the agent receives it.
	//
	static byte[] authPrivGet() throws IOException {
		SnmpGetSetPdu get = new SnmpGetSetPdu();
		get.setMsgType(AsnObject.GET_REQ_MSG);
		get.setReqId(9);
		get.addNameValuePair(new AsnNameValuePair(DESCR));
		SnmpSecurityParameters sp = new SnmpSecurityParameters();
		sp.setMsgAuthoritativeEngineID("engine1".getBytes());
		sp.setMsgAuthoritativeEngineBoots(1);
		sp.setMsgAuthoritativeEngineTime(100);
		sp.setMsgUserName("privuser".getBytes());
		// These 8 bytes are the salt that the encryptor XORs into the IV.
		sp.setMsgPrivacyParameters(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
		SnmpMessage msg = new SnmpMessage();
		msg.isAgent = false;
		msg.setSnmpVersion(3);
		msg.setPdu(get);
		msg.setSecurityParameters(sp);
		msg.setContextEngineID("engine1");
		msg.setAuthMode(true);
		msg.setEncryptionMode(true);
		msg.setEncryptPassword(TestSecurity.PRIV_KEY);
		byte[] b = bytes(msg.createAsnSequence(null));
		// Signs b in place with SHA and the same key TestSecurity returns for "privuser", so the
		// agent-side check can succeed.
		Authenticator.doSnmpAuthentication(b, true, SecurityInterface.SHA, TestSecurity.authKey("privuser"), null);
		return b;
	}

	@Test
	public void authPrivMessageIsSignedAndEncrypted() throws Exception {
		TestSecurity si = new TestSecurity();
		byte[] b = authPrivGet();
		byte[] oid = bytes(new AsnOID(DESCR));
		// Slides over every window of the message looking for the OID's encoding; finding none
		// shows the varbind is not sent in plaintext.
		for (int i = 0; i + oid.length <= b.length; i++)
			assertFalse(Arrays.equals(oid, Arrays.copyOfRange(b, i, i + oid.length)));

		// The clone leaves b untouched for the decoding further down.
		assertTrue(Authenticator.doSnmpAuthentication(b.clone(), false, -1, null, si));
		byte[] changed = b.clone();
		// Flipping one bit of the last byte must break the digest.
		changed[changed.length - 1] ^= 1;
		assertFalse(Authenticator.doSnmpAuthentication(changed, false, -1, null, si));
		// the authentication flag with an empty digest field fails too
		SnmpV3Pdu unsigned = new SnmpV3Pdu();
		unsigned.setMsgFlags(new byte[] {1});
		SnmpSecurityParameters sp = new SnmpSecurityParameters();
		sp.setMsgUserName("md5user".getBytes());
		unsigned.setMsgSecurityParameters(sp.createByteArray());
		// md5user requires authentication in TestSecurity, and flag 1 claims it, yet no digest was
		// ever written.
		assertFalse(Authenticator.doSnmpAuthentication(bytes(unsigned.createAsnSequence()), false, -1, null, si));

		SnmpMessage msg = new SnmpMessage(read(b), si);
		assertEquals(0, msg.errorStatus);
		assertEquals("engine1", new String(msg.getContextEngineID()));
		SnmpGetSetPdu pdu = (SnmpGetSetPdu) msg.getPdu();
		assertEquals(AsnObject.GET_REQ_MSG, pdu.getMsgType());
		assertEquals(9, pdu.getReqId());
		assertEquals("[1.3.6.1.2.1.1.1.0: AsnNull]", pdu.getVarBinds().toString());

		// With the wrong privacy key, decryption no longer yields a readable scoped PDU, so the
		// message reports errorStatus 16 and has no PDU.
		si.privKey = "fedcba9876543210".getBytes();
		msg = new SnmpMessage(read(b), si);
		assertEquals(16, msg.errorStatus);
		assertNull(msg.getPdu());
	}
}
