/*
 * Carries a complete SNMPv3 message: the header fields, the context engine ID and context name,
 * and the get/set PDU inherited from SnmpGetSetPdu. That PDU is the innermost element of the
 * scoped PDU. createAsnSequence and init share one layout, and both test bit 0x02 of the first
 * flags byte to decide whether the scoped PDU appears in readable form.
 */
package ca.telsatra.snmp.Core;

public class SnmpV3Pdu extends SnmpGetSetPdu {
	private int msgID = 0;
	private int msgMaxSize = 484;
	private byte[] msgFlags = new byte[1];
	private int msgSecurityModel = 3;
	private byte[] msgSecurityParameters = new byte[0];
	// these ids should equal snmpEngineID from the remote SNMP entity with whom 
	//  this message is exchanged.
	private byte[] contextEngineID = new byte[0];
	private byte[] contextName = new byte[0];  

	
	public SnmpV3Pdu() {
		super();
	}


	/**
	 * Writes version 3, the header sequence, the security parameters and then the scoped PDU of
	 * engine ID, context name and inherited PDU. When the privacy bit is set, the result ends
	 * after the security parameters. msgFlags must hold at least one byte.
	 */
	public AsnSequence createAsnSequence() {
		AsnSequence snmpV3 = new AsnSequence();
		AsnInteger v3 = new AsnInteger(3);
		snmpV3.add(v3);
		 
		AsnSequence dataFields = new AsnSequence();
		dataFields.add(new AsnInteger(msgID));
		dataFields.add(new AsnInteger(msgMaxSize));
		dataFields.add(new AsnOctets(msgFlags));
		dataFields.add(new AsnInteger(msgSecurityModel));
		snmpV3.add(dataFields);
		
		snmpV3.add( new AsnOctets(msgSecurityParameters));
		
		AsnSequence scopedPDU = new AsnSequence();
		scopedPDU.add(new AsnOctets(contextEngineID));
		scopedPDU.add(new AsnOctets(contextName));
		scopedPDU.add(super.createAsnSequence());
		// the scoped PDU is only added when the privacy flag is not set
		if ( (msgFlags[0] & 2) == 0) {
			snmpV3.add(scopedPDU);
		}
		return snmpV3;
	}
	
	// get methods
	public byte[] getContextEngineID() {
		return contextEngineID;
	}
	public byte[] getContextName() {
		return contextName;
	}
	public byte[] getMsgFlags() {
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
	
	/**
	 * No types are checked here: a wrongly typed element makes a cast throw ClassCastException,
	 * and a flags value with no bytes fails at the privacy test.
	 */
	public void init(AsnSequence pdu){
		Object obj;
		//msgVersion already know
		obj = pdu.getObj(1);
		AsnSequence msgGlobalData =(AsnSequence) obj;
		obj = msgGlobalData.getObj(0);
		msgID = (int)((AsnInteger)obj).getValue();
		obj = msgGlobalData.getObj(1);
		msgMaxSize = (int)((AsnInteger)obj).getValue();
		obj = msgGlobalData.getObj(2);
		msgFlags = ((AsnOctets)obj).getValue();
		obj = msgGlobalData.getObj(3);
		msgSecurityModel = (int)((AsnInteger)obj).getValue();
		obj = pdu.getObj(2);
		msgSecurityParameters = ((AsnOctets)obj).getValue();
		// with the privacy flag, the scoped PDU is encrypted: it is not read here
		if ( (msgFlags[0] & 2) != 0) {
			// When privacy is set, the context fields and the inherited PDU keep their earlier
			// values.
			return;
		}
		obj = pdu.getObj(3);
		AsnSequence scopedPDU = (AsnSequence)obj;
		// an empty octet string is read as an AsnNull
		obj = scopedPDU.getObj(0);
		contextEngineID = (obj instanceof AsnNull) ? new byte[0] : ((AsnOctets)obj).getValue();
		obj = scopedPDU.getObj(1);
		contextName = (obj instanceof AsnNull) ? new byte[0] : ((AsnOctets)obj).getValue();
		obj = scopedPDU.getObj(2);
		// The inner PDU is the third element of the scoped PDU and is parsed by SnmpGetSetPdu.
		super.init((AsnSequence)obj);
	}
	public void setContextEngineID(byte[] contextEngineID) {
		this.contextEngineID = contextEngineID;
	}
	public void setContextName(byte[] contextName) {
		this.contextName = contextName;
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
