/*
 * Encodes ASN.1 objects with the SnmpMessageTest helpers and decodes them again, checking that
 * values and type tags survive. It also checks that bytes from other encoders decode and re-encode
 * unchanged, and that a decoded message gives its varbind values and its PDU.
 */
package ca.telsatra.snmp.Core;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;

public class AsnCodecTest {

	@Test
	public void everyTypeReadsBackEqual() throws Exception {
		// -129 needs a second byte, and the eight-byte values of both signs use the full long.
		long[] ints = {1234567, -129, 0, 0x0102030405060708L, -0x0102030405060708L};
		// 300 bytes need a length of more than one byte, which BER writes in long form.
		byte[] text = new byte[300];
		Arrays.fill(text, (byte) 'x');
		AsnSequence seq = new AsnSequence();
		for (long v : ints)
			seq.add(new AsnInteger(v));
		seq.add(new AsnOctets(text));
		// Sub-identifiers above 127 such as 674 and 10889 take several base-128 bytes.
		seq.add(new AsnOID("1.3.6.1.4.1.674.10889.2.1.0"));
		seq.add(new AsnNull());
		// 4000000000 is above Integer.MAX_VALUE, so it must come back unsigned.
		AsnUnsignedInteger counter = new AsnUnsignedInteger(4000000000L);
		counter.setType(AsnObject.COUNTER);
		seq.add(counter);
		AsnUnsignedInteger ticks = new AsnUnsignedInteger(12345);
		ticks.setType(AsnObject.TIMETICKS);
		seq.add(ticks);
		seq.add(new AsnNull(AsnObject.ASN_ENDOFMIBVIEW));

		AsnSequence back = SnmpMessageTest.read(SnmpMessageTest.bytes(seq));
		// The five integers sit at positions 0 to 4, so the other objects follow from 5.
		for (int i = 0; i < ints.length; i++)
			assertEquals(ints[i], ((AsnInteger) back.getObj(i)).getValue());
		assertArrayEquals(text, ((AsnOctets) back.getObj(5)).getValue());
		assertEquals("1.3.6.1.4.1.674.10889.2.1.0", back.getObj(6).toString());
		assertEquals(AsnObject.ASN_NULL, back.getObj(7).getType());
		assertEquals(AsnObject.COUNTER, back.getObj(8).getType());
		assertEquals(4000000000L, ((AsnUnsignedInteger) back.getObj(8)).getValue());
		assertEquals(AsnObject.TIMETICKS, back.getObj(9).getType());
		assertEquals(12345, ((AsnUnsignedInteger) back.getObj(9)).getValue());
		assertEquals(AsnObject.ASN_ENDOFMIBVIEW, back.getObj(10).getType());
	}

	// as they come from the wire: a sub-identifier of 2^32-1, and noSuchInstance
	@Test(timeout = 10000)
	public void objectsFromOtherEncodersAreRead() throws Exception {
		byte[] oid = {0x06, 0x0a, 0x2b, 6, 1, 4, 1, (byte) 0x8f, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x7f};
		// Re-encoding what was read must give the same bytes.
		assertArrayEquals(oid, SnmpMessageTest.bytes(AsnFactory.extractAsnObject(new ByteArrayInputStream(oid))));
		AsnSequence seq = SnmpMessageTest.read(new byte[] {0x30, 0x02, (byte) 0x81, 0x00});
		assertEquals(AsnObject.ASN_NOSUCHINSTANCE, seq.getObj(0).getType());
	}

	@Test
	public void decodedMessageGivesOidValuesAndItsPdu() throws Exception {
		SnmpGetSetPdu rsp = new SnmpGetSetPdu();
		rsp.setMsgType(AsnObject.GET_RSP_MSG);
		rsp.addNameValuePair(new AsnNameValuePair("1.3.6.1.2.1.1.5.0", new AsnOctets("host")));
		SnmpMessage msg = new SnmpMessage();
		msg.setPdu(rsp);
		AsnSequence back = SnmpMessageTest.read(SnmpMessageTest.bytes(msg.createAsnSequence(null)));

		// getOIDValue finds a varbind's value by its name and gives null when none matches.
		assertEquals("host", back.getOIDValue("1.3.6.1.2.1.1.5.0"));
		assertNull(back.getOIDValue("1.3.6.1.2.1.1.6.0"));
		AsnObject pdu = ((AsnSequence) back.getSnmpPDU()).getObj(0);
		assertEquals(AsnObject.GET_RSP_MSG, pdu.getType());
		// asnType2String gives the type's name with its tag in hex; toHex ends each byte with a
		// comma.
		assertEquals("GET_RSP_MSG(A2)", AsnFactory.asnType2String(pdu.getType()));
		assertEquals("30,", AsnFactory.toHex(new byte[] {0x30}));
	}
}
