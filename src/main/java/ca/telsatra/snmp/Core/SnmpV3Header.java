/*
 * Holds the SNMPv3 message header and converts it to and from an AsnSequence. The sequence is laid
 * out as the version 3, then a sequence of message ID, maximum size, flags and security model,
 * then the security parameters as octets. createAsnSequence always writes the version as 3, and
 * init skips element 0 and reads the rest in that same order.
 */
package ca.telsatra.snmp.Core;

public class SnmpV3Header {
	private int msgID = 0;
	/**
	 * These defaults hold until init or a setter replaces them: maximum size 484, security model
	 * 3, one zero flag byte and empty security parameters.
	 */
	private int msgMaxSize = 484;
	private byte[] msgFlags = new byte[1];
	private int msgSecurityModel = 3;
	private byte[] msgSecurityParameters = new byte[0];


	// create the common header with values set by users
	public AsnSequence createAsnSequence() {
		AsnSequence snmpHeader = new AsnSequence();
		AsnInteger v3 = new AsnInteger(3);
		snmpHeader.add(v3);
		
		AsnSequence dataFields = new AsnSequence();
		dataFields.add(new AsnInteger(msgID));
		dataFields.add(new AsnInteger(msgMaxSize));
		dataFields.add(new AsnOctets(msgFlags));
		dataFields.add(new AsnInteger(msgSecurityModel));
		snmpHeader.add(dataFields);
		
		snmpHeader.add( new AsnOctets(msgSecurityParameters));

		return snmpHeader;
 	}
	
	// get methods

	public byte[] getMsgFlags() {
		// The array getters and setters return and keep the caller's array itself, so changing
		// that array later changes the header.
		return msgFlags;
	}

	public int getMsgID() {
		return msgID;
	}

	public int getMsgMaxSize() {
		return msgMaxSize;
	}

	public int getMsgSecurityModel() {
		return msgSecurityModel;
	}

	public byte[] getMsgSecurityParameters() {
		return msgSecurityParameters;
	}

	// init header with passed in AsnSequence
	public void init(AsnSequence pdu){
		// At the first missing or wrongly typed element, init prints a message and returns. Fields
		// read before that point keep their new values, and the rest keep their old ones.
		Object obj;
		//msgVersion already know
		obj = pdu.getObj(1);
		if ((obj==null) || !(obj instanceof AsnSequence)) {
			System.out.println("Bad PDU format, cann't retrieve global header.");
			return;
		}
		AsnSequence msgGlobalData =(AsnSequence) obj;
		obj = msgGlobalData.getObj(0);
		if ((obj==null) || !(obj instanceof AsnInteger)) {
			System.out.println("Bad PDU format, cann't retrieve msg ID.");
			return;
		}
		// The long value is narrowed to int, so values outside the int range wrap.
		msgID = (int)((AsnInteger)obj).getValue();
		obj = msgGlobalData.getObj(1);
		if ((obj==null) || !(obj instanceof AsnInteger)) {
			System.out.println("Bad PDU format, cann't retrieve msg MAX size.");
			return;
		}
		msgMaxSize = (int)((AsnInteger)obj).getValue();
		obj = msgGlobalData.getObj(2);
		if ((obj==null) || !(obj instanceof  AsnOctets)) {
			System.out.println("Bad PDU format, cann't retrieve msg Flag.");
			return;
		}
		msgFlags = ((AsnOctets)obj).getValue();
		obj = msgGlobalData.getObj(3);
		if ((obj==null) || !(obj instanceof  AsnInteger)) {
			System.out.println("Bad PDU format, cann't retrieve security model.");
			return;
		}
		msgSecurityModel = (int)((AsnInteger)obj).getValue();
		obj = pdu.getObj(2);
		if ((obj==null) || !(obj instanceof  AsnOctets)) {
			System.out.println("Bad PDU format, cann't retrieve security params.");
			return;
		}
		msgSecurityParameters = ((AsnOctets)obj).getValue();
	}

	public void setMsgFlags(byte[] msgFlags) {
		this.msgFlags = msgFlags;
	}

	public void setMsgID(int msgID) {
		this.msgID = msgID;
	}

	public void setMsgMaxSize(int msgMaxSize) {
		this.msgMaxSize = msgMaxSize;
	}

	public void setMsgSecurityModel(int msgSecurityModel) {
		this.msgSecurityModel = msgSecurityModel;
	}

	public void setMsgSecurityParameters(byte[] msgSecurityParameters) {
		this.msgSecurityParameters = msgSecurityParameters;
	}


	
}
