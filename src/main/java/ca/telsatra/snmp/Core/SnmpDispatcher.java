package ca.telsatra.snmp.Core;

import java.util.Enumeration;
import java.util.Vector;

//
// The agent's logic between the SnmpServer thread and the caller's objects:
// it keeps the LeafOIDListeners in a MIBTree, answers GET, GETNEXT, GETBULK
// and SET requests in place (RFC 3416), and hands notifications on to the
// SnmpServerListeners registered for their kind.
//
public class SnmpDispatcher {
	SecurityInterface security = null;
	protected MIBTree mibTree = new MIBTree();
	protected Vector serverListeners = new Vector();
	/**
	 * Parallel to serverListeners: entry i holds the type mask of listener i, so both vectors must
	 * always grow and shrink together.
	 */
	protected Vector serverListenerTypes = new Vector();

	//
	// A leaf goes into the group whose OID is its own less the last sub-identifier.
	//
	public void addEventListener(LeafOIDListener listener) {
		try {
			// A leaf is grouped by exact string equality of its OID less the last sub-identifier,
			// e.g. "1.3.6.1.2.1.1.4" goes into "1.3.6.1.2.1.1".
			String groupOID = LeafOIDListener.extractOID(listener.getOID());
			MIBGroup mibGroup = mibTree.findFirstMIBGroup();
			while (mibGroup != null && !groupOID.equals(mibGroup.getGroupOID())) {
				mibGroup = mibTree.findNextMIBGroup(mibGroup);
			}
			if (mibGroup == null) {
				mibGroup = new MIBGroup();
				mibGroup.setGroupOID(groupOID);
				mibTree.addMIBGroup(mibGroup);
			}
			mibGroup.addLeafOIDListener(listener);
		} catch (SnmpException e) {
			// A listener whose OID extractOID rejects is not added; this message on stderr is the
			// only trace of it.
			System.err.println("SnmpDispatcher: invalid OID " + listener.getOID());
		}
	}

	//
	// type: a mask of SnmpServer.REPORT, TRAP_V1, TRAP_V2 and INFORM
	//
	public void addEventListener(SnmpServerListener listener, int type) {
		serverListeners.addElement(listener);
		serverListenerTypes.addElement(Integer.valueOf(type));
	}

	public void addSnmpSecurityInterface(SecurityInterface si) {
		security = si;
	}

	public void notifyEvent(SnmpMessageEvent snmpEvent) {
		SnmpMessage snmpMessage = snmpEvent.getSnmpMessage();
		SnmpPdu pdu = snmpMessage.getPdu();
		switch (pdu.getMsgType()) {
		case AsnObject.GET_REQ_MSG:
		case AsnObject.GETNEXT_REQ_MSG:
		case AsnObject.GET_BULK_MSG:
			answerGet(snmpMessage, (SnmpGetSetPdu) pdu);
			break;
		case AsnObject.SET_REQ_MSG:
			answerSet(snmpMessage, (SnmpGetSetPdu) pdu);
			break;
		case AsnObject.TRP_REQ_MSG:
			notifyListeners(pdu, SnmpServer.TRAP_V1);
			break;
		case AsnObject.SNMPV2_TRAP:
			notifyListeners(pdu, SnmpServer.TRAP_V2);
			break;
		case AsnObject.INFO_REQ_MSG:
			notifyListeners(pdu, SnmpServer.INFORM);
			// acknowledge with the same varbinds
			pdu.setMsgType(AsnObject.GET_RSP_MSG);
			break;
		case AsnObject.REPORT:
			notifyListeners(pdu, SnmpServer.REPORT);
			break;
		}
	}

	protected void notifyListeners(SnmpPdu pdu, int type) {
		for (int i = 0; i < serverListeners.size(); i++) {
			// A listener registered with TRAP_V1 | INFORM is called for both kinds; a mask of 0 is
			// never called.
			if ((((Integer) serverListenerTypes.elementAt(i)).intValue() & type) != 0) {
				((SnmpServerListener) serverListeners.elementAt(i)).snmpRequest(pdu);
			}
		}
	}

	//
	// GET, GETNEXT and GETBULK. A GETBULK's non-repeaters and max-repetitions
	// come in its error-status and error-index; GET and GETNEXT step each
	// varbind once.
	//
	protected void answerGet(SnmpMessage snmpMessage, SnmpGetSetPdu pdu) {
		Vector varbinds = pdu.getVarBinds();
		int nonRepeaters = varbinds.size();
		int repetitions = 1;
		if (pdu.getMsgType() == AsnObject.GET_BULK_MSG) {
			// Non-repeaters are clamped to [0, varbind count] and repetitions below 0 become 0,
			// e.g. -1 non-repeaters gives 0.
			nonRepeaters = Math.max(0, Math.min(pdu.getErrorStatus(), varbinds.size()));
			repetitions = Math.max(0, pdu.getErrorIndex());
			// Cleared so the response does not hand the bulk parameters back as an error-status
			// and error-index.
			pdu.setErrorStatus(0);
			pdu.setErrorIndex(0);
		}
		int repeaters = varbinds.size() - nonRepeaters;
		// a response holds fewer varbinds than MAX_PACKET_SIZE has bytes
		int count = (int) Math.min(nonRepeaters + (long) repetitions * repeaters, AsnObject.MAX_PACKET_SIZE);
		Vector answers = new Vector();
		int i = 0;
		try {
			for (i = 0; i < count; i++) {
				// a repetition steps on from the answer one row before
				AsnNameValuePair nvp = (AsnNameValuePair) (i < varbinds.size()
					? varbinds.elementAt(i) : answers.elementAt(i - repeaters));
				answers.addElement(answer(snmpMessage, pdu.getMsgType(), nvp));
			}
			// The request varbinds are replaced only when every answer succeeded; on an error they
			// go back as received.
			varbinds.removeAllElements();
			varbinds.addAll(answers);
		} catch (SnmpException e) {
			pdu.setErrorStatus(e.getErrorStatus());
			// error-index is 1-based; 0 would mean no varbind is to blame.
			pdu.setErrorIndex(i + 1);
		}
		pdu.setMsgType(AsnObject.GET_RSP_MSG);
	}

	//
	// The answer to one varbind. An OID with no object, or a walk past the
	// last one, is noSuchName in SNMPv1 and an exception value after it.
	//
	protected AsnNameValuePair answer(SnmpMessage snmpMessage, byte type, AsnNameValuePair request) throws SnmpException {
		String oid = request.getName().toString();
		// The context is set on the leaf before any call to it, so getValue sees the requester's
		// context.
		LeafOIDListener leaf = inContext(findLeafOIDListener(oid), snmpMessage);
		String instance = oid;
		if (type != AsnObject.GET_REQ_MSG) {
			// Within the same leaf the leaf itself chooses the next row; only when it returns null
			// does the walk move to the next leaf.
			instance = (leaf == null) ? null : leaf.getNextInstanceID(oid);
			if (instance == null) {
				leaf = inContext(findNextLeafOIDListener(oid), snmpMessage);
				if (leaf != null) {
					// The first row of the next leaf, e.g. "1.3.6.1.2.1.2.2.1.2" + ".1".
					instance = leaf.getOID() + leaf.getFirstIndex();
				}
			}
		}
		if (leaf == null) {
			if (snmpMessage.getSnmpVersion() == 0) {
				throw new SnmpException(2);
			}
			// The exception value keeps the requested name, so a repeated GETBULK row asks again
			// from the same OID.
			AsnNameValuePair nvp = new AsnNameValuePair(request);
			nvp.setValue(new AsnNull(type == AsnObject.GET_REQ_MSG
				? AsnObject.ASN_NOSUCHOBJECT : AsnObject.ASN_ENDOFMIBVIEW));
			return nvp;
		}
		return new AsnNameValuePair(instance, leaf.getValue(instance));
	}

	//
	// SET: every varbind is set, then each is committed; when one fails,
	// those already set are undone.
	//
	protected void answerSet(SnmpMessage snmpMessage, SnmpGetSetPdu pdu) {
		Vector varbinds = pdu.getVarBinds();
		Vector done = new Vector();
		int i = 0;
		try {
			for (i = 0; i < varbinds.size(); i++) {
				AsnNameValuePair nvp = (AsnNameValuePair) varbinds.elementAt(i);
				String oid = nvp.getName().toString();
				LeafOIDListener leaf = inContext(findLeafOIDListener(oid), snmpMessage);
				if (leaf == null) {
					// noSuchName in SNMPv1, notWritable after it
					throw new SnmpException(snmpMessage.getSnmpVersion() == 0 ? 2 : 17);
				}
				// A leaf enters done only after its setValue returned, so undo never reaches a
				// leaf whose set failed.
				leaf.setValue(oid, nvp.getValue());
				done.addElement(leaf);
			}
			// Commits start only when every setValue succeeded. done lists the varbinds in order,
			// so i + 1 still names the failing varbind if a commit fails.
			for (i = 0; i < done.size(); i++) {
				((LeafOIDListener) done.elementAt(i)).commit();
			}
		} catch (SnmpException e) {
			pdu.setErrorStatus(e.getErrorStatus());
			pdu.setErrorIndex(i + 1);
			for (Enumeration en = done.elements(); en.hasMoreElements(); ) {
				try {
					((LeafOIDListener) en.nextElement()).undo();
				} catch (SnmpException undoFailed) {
					// A failed undo replaces the first error with 15 and index 0, and the
					// remaining undos still run.
					pdu.setErrorStatus(15);
					pdu.setErrorIndex(0);
				}
			}
		}
		pdu.setMsgType(AsnObject.GET_RSP_MSG);
	}

	protected LeafOIDListener findLeafOIDListener(String oid) {
		MIBGroup mibGroup = mibTree.findMIBGroup(oid);
		return (mibGroup == null) ? null : mibGroup.findLeafOIDListener(oid);
	}

	//
	// The first leaf, in OID order across all groups, that comes after oid.
	//
	protected LeafOIDListener findNextLeafOIDListener(String oid) {
		// Every leaf of every group is scanned on each call. The smallest OID above oid wins,
		// compared by number, so "1.3.6.1.2" comes before "1.3.6.1.10".
		LeafOIDListener next = null;
		for (MIBGroup g = mibTree.findFirstMIBGroup(); g != null; g = mibTree.findNextMIBGroup(g)) {
			for (LeafOIDListener l = g.findFirstLeafOIDListener(); l != null; l = g.findNextLeafOIDListener(l.getOID())) {
				if (Util.compareOID(l.getOID(), oid) > 0
					&& (next == null || Util.compareOID(l.getOID(), next.getOID()) < 0)) {
					next = l;
				}
			}
		}
		return next;
	}

	protected LeafOIDListener inContext(LeafOIDListener leaf, SnmpMessage snmpMessage) {
		if (leaf != null) {
			// The context is stored on the shared listener object and is overwritten by each
			// request that reaches it.
			leaf.setCName(snmpMessage.getContextEngineID(), snmpMessage.getContextName());
		}
		return leaf;
	}
}
