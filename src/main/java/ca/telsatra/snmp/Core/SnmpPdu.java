/*
 * Base for SNMP PDU types: it stores the one-byte ASN tag that identifies the PDU kind, while
 * subclasses build and parse the PDU body through createAsnSequence and init.
 */
package ca.telsatra.snmp.Core;

import java.util.Observable;

/**
 * Abstract base class for SNMP PDUs.
 */
public abstract class SnmpPdu extends Observable {

    /**
     * Zero until setMsgType is called, by a caller or by a subclass.
     */
    private byte msg_type = 0;

    /**
     * Create an ASN sequence.
     */
    abstract public AsnSequence createAsnSequence();

    /**
     * Returns message type.
     */
    public byte getMsgType() {
        return msg_type;
    }

    public String getMsgTypeName() {

	// Compares against the AsnObject tag constants in turn; the first match wins, and a tag with
	// no match gives "Unknown type".
	if (msg_type == AsnObject.GET_REQ_MSG) {
	    return "GET_REQ_MSG";
        } else if (msg_type == AsnObject.GETNEXT_REQ_MSG) {
	    return "GETNEXT_REQ_MSG";
        } else if (msg_type == AsnObject.GET_RSP_MSG) {
	    return "GET_RSP_MSG";
        } else if (msg_type == AsnObject.SET_REQ_MSG) {
	    return "SET_REQ_MSG";
        } else if (msg_type == AsnObject.TRP_REQ_MSG) {
	    return "TRP_REQ_MSG";
        } else if (msg_type == AsnObject.GET_BULK_MSG) {
	    return "GET_BULK_MSG";
        } else if (msg_type == AsnObject.INFO_REQ_MSG) {
	    return "INFO_REQ_MSG";
        } else if (msg_type == AsnObject.SNMPV2_TRAP) {
	    return "SNMPV2_TRAP";
        } else if (msg_type == AsnObject.REPORT) {
	    return "REPORT";
        } else {
	    return "Unknown type";
        }
    }

    abstract public void init(AsnSequence sequence);

    public void setMsgType(byte type) {
        msg_type = type;
    }

    public String toString() {

	StringBuffer sb = new StringBuffer(getClass().getName());
	sb.append("{");
	// Uses AsnFactory's own naming of the tag rather than getMsgTypeName.
	sb.append("msg_type=").append(AsnFactory.asnType2String(msg_type));
	sb.append("}");

	return sb.toString();
    }

}
