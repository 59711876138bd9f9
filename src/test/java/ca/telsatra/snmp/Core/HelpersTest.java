/*
 * Checks helpers around the MIB: string indexes in LeafOIDListener, the hex form of UDPTAddress,
 * numeric OID ordering in Util, and how MIBTree and MIBGroup order and find groups and leaves.
 */
package ca.telsatra.snmp.Core;

import static org.junit.Assert.*;

import org.junit.Test;

public class HelpersTest {
	static final String COLUMN = "1.3.6.1.4.1.99.1.1";

	@Test
	public void stringIndexRoundTripsAndLastSubIdentifierIsExtracted() throws Exception {
		String index = LeafOIDListener.createStringIndex("Ab1");
		// The length comes first, then each character's code: 3, then the codes of A, b and 1.
		assertEquals(".3.65.98.49", index);
		assertEquals("Ab1", LeafOIDListener.extractIndex(COLUMN, COLUMN + index));
		// With one argument extractIndex gives the last sub-identifier; text that is not an OID
		// throws error-status 18.
		assertEquals("7", LeafOIDListener.extractIndex(COLUMN + ".7"));
		try {
			LeafOIDListener.extractIndex("sysDescr");
			fail();
		} catch (SnmpException e) {
			assertEquals(18, e.getErrorStatus());
		}
	}

	@Test
	public void udpAddressGoesToHexAndBack() throws Exception {
		UDPTAddress address = new UDPTAddress("127.0.0.1", 161);
		// Four address bytes then two port bytes, 161 being 00a1.
		assertEquals("7f00000100a1", address.toString());
		address = new UDPTAddress(address.toString());
		assertEquals("127.0.0.1", address.getHost());
		assertEquals(161, address.getPort());
	}

	@Test
	public void oidsOrderByNumber() {
		// Sub-identifiers compare as numbers, so 2 comes before 10, and a prefix comes before any
		// OID that extends it.
		assertTrue(Util.compareOID("1.3.6.1.2", "1.3.6.1.10") < 0);
		assertTrue(Util.compareOID("1.3.6.1", "1.3.6.1.2") < 0);
		assertTrue(Util.compareOID("1.3.6.1.2", "1.3.6.1") > 0);
		assertEquals(0, Util.compareOID("1.3.6.1", "1.3.6.1"));
	}

	static MIBGroup group(String oid) {
		MIBGroup group = new MIBGroup();
		group.setGroupOID(oid);
		return group;
	}

	static LeafOIDListener leaf(String oid) {
		return new LeafOIDListener(oid) {
		};
	}

	@Test
	public void mibKeepsGroupsAndLeavesInOidOrder() {
		MIBTree tree = new MIBTree();
		MIBGroup system = group("1.3.6.1.2.1.1");
		MIBGroup sysOR = group("1.3.6.1.2.1.1.9.1");
		MIBGroup ifEntry = group("1.3.6.1.2.1.2.2.1");
		// Groups are added out of order to show that the tree sorts them.
		tree.addMIBGroup(ifEntry);
		tree.addMIBGroup(sysOR);
		tree.addMIBGroup(system);
		assertSame(system, tree.findFirstMIBGroup());
		assertSame(sysOR, tree.findNextMIBGroup(system));
		assertSame(ifEntry, tree.findNextMIBGroup(sysOR));
		assertNull(tree.findNextMIBGroup(ifEntry));
		// An OID under both system and sysOR goes to sysOR, the longer matching group.
		assertSame(sysOR, tree.findMIBGroup("1.3.6.1.2.1.1.9.1.2.1"));
		assertSame(system, tree.findMIBGroup("1.3.6.1.2.1.1.4.0"));

		LeafOIDListener descr = leaf("1.3.6.1.2.1.1.1");
		LeafOIDListener contact = leaf("1.3.6.1.2.1.1.4");
		// The .10 leaf sorts after .4 although as text it would come first.
		LeafOIDListener services = leaf("1.3.6.1.2.1.1.10");
		system.addLeafOIDListener(services);
		system.addLeafOIDListener(descr);
		system.addLeafOIDListener(contact);
		assertSame(descr, system.findFirstLeafOIDListener());
		assertSame(contact, system.findNextLeafOIDListener(descr.getOID()));
		assertSame(services, system.findNextLeafOIDListener(contact.getOID()));
		assertNull(system.findNextLeafOIDListener(services.getOID()));
		// An instance OID finds the leaf whose OID it extends.
		assertSame(services, system.findLeafOIDListener("1.3.6.1.2.1.1.10.0"));
		assertSame(descr, system.findLeafOIDListener("1.3.6.1.2.1.1.1.0"));
	}
}
