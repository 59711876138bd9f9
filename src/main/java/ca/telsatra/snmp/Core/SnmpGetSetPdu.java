package ca.telsatra.snmp.Core;

import java.util.Enumeration;
import java.util.Vector;

//
// The PDU of every request, response, inform, SNMPv2 trap and report
// (RFC 1157, RFC 3416): request-id, error-status, error-index and the
// variable bindings. A GETBULK carries its non-repeaters and
// max-repetitions in the error-status and error-index.
//
public class SnmpGetSetPdu extends SnmpPdu {
	protected int reqId = 0;
	protected int errorStatus = 0;
	protected int errorIndex = 0;
	/**
	 * The dispatcher edits this vector in place through getVarBinds.
	 */
	protected Vector varbinds = new Vector();

	public SnmpGetSetPdu() {
	}

	//
	// Create with AsnSequence data
	//
	public SnmpGetSetPdu(AsnSequence data) {
		init(data);
	}


	//
	// Add new name/value pair
	//
	public void addNameValuePair(AsnNameValuePair varbind) {
		varbinds.addElement(varbind);
	}


	//
	// Get an AsnSequence object for this PDU.
	//
	public AsnSequence createAsnSequence() {
		AsnSequence snmp = new AsnSequence();
		// The sequence carries the message type as its tag, so this one class encodes every kind
		// of PDU it covers.
		snmp.setType(getMsgType());
		snmp.add(new AsnInteger(reqId));
		snmp.add(new AsnInteger(errorStatus));
		snmp.add(new AsnInteger(errorIndex));

		AsnSequence varbindList = new AsnSequence();
		snmp.add(varbindList);

		for (Enumeration vb = varbinds.elements(); vb.hasMoreElements(); ) {
			AsnNameValuePair nvp = (AsnNameValuePair)vb.nextElement();
			AsnSequence var = new AsnSequence();
			var.add(nvp.getName());
			var.add(nvp.getValue());

			varbindList.add(var);
		}

		return snmp;
	}

	public int getErrorIndex() {
		return errorIndex;
	}

	public int getErrorStatus() {
		return errorStatus;
	}

	public int getReqId() {
		return reqId;
	}

	public Vector getVarBinds() {
		return varbinds;
	}


	//
	// Inializes values in this PDU from an AsnSequence
	//
	public void init(AsnSequence data) {
		setMsgType(data.getType());
		// The first three elements must be AsnInteger, or the cast throws; the long values are
		// narrowed to int.
		reqId = (int)((AsnInteger)data.getObj(0)).getValue();
		errorStatus = (int)((AsnInteger)data.getObj(1)).getValue();
		errorIndex = (int)((AsnInteger)data.getObj(2)).getValue();

		// Replaced rather than appended to, so calling init on a reused PDU drops the earlier
		// varbinds.
		varbinds = new Vector();
		AsnObject obj = data.getObj(3);
		// When the fourth element is not a sequence, the PDU is left with no varbinds.
		if (obj instanceof AsnSequence) {
			AsnSequence seq = (AsnSequence)obj;
			// getObj gives an AsnNull past the last varbind
			for (int ix=0; seq.getObj(ix) instanceof AsnSequence; ix++) {
				AsnNameValuePair nvp = new AsnNameValuePair();
				nvp.setData((AsnSequence)seq.getObj(ix));
				varbinds.addElement(nvp);
			}
		}
	}

	public void setErrorIndex(int i) {
		errorIndex = i;
	}

	public void setErrorStatus(int i) {
		errorStatus = i;
	}

	public void setReqId(int i) {
		reqId = i;
	}
}
