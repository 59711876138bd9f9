package ca.telsatra.snmp.Core;

import java.util.Observable;

/**
 * Abstract base class for SNMP PDUs.
 */
public abstract class SnmpPdu extends Observable {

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

	if (msg_type == -96) {
	    return "GET_REQ_MSG";
        } else if (msg_type == -95) {
	    return "GETNEXT_REQ_MSG";
        } else if (msg_type == -94) {
	    return "GET_RSP_MSG";
        } else if (msg_type == -93) {
	    return "SET_REQ_MSG";
        } else if (msg_type == -92) {
	    return "TRP_REQ_MSG";
        } else if (msg_type == -91) {
	    return "GET_BULK_MSG";
        } else if (msg_type == -90) {
	    return "INFO_REQ_MSG";
        } else if (msg_type == -89) {
	    return "SNMPV2_TRAP";
        } else if (msg_type == -88) {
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
	sb.append("msg_type=").append(AsnFactory.asnType2String(msg_type));
	sb.append("}");

	return sb.toString();
    }

}
