package ca.telsatra.snmp.Core;

import java.util.Enumeration;
import java.util.Vector;

/**
 * SNMPv1 trap PDU. createAsnSequence and init use the same fixed positions: enterprise, agent
 * address, generic trap, specific trap, time stamp, varbind list.
 */
public class SnmpTrapPdu extends SnmpPdu {
	protected String enterprise = null;
	protected String agentAddr = null;
	/**
	 * Defaults to the enterprise-specific generic trap code.
	 */
	protected long genericTrap = AsnObject.SNMP_TRAP_ENTERPRISESPECIFIC;
	protected long specificTrap = 0L;
	protected long timeStamp = 0L;
	protected Vector varbinds = new Vector();

	//
	// When creating an empty TRAP PDU, make sure we set its type.
	//
	public SnmpTrapPdu() {
		setMsgType(AsnObject.TRP_REQ_MSG);
	}

	
	//
	// Create with AsnSequence data
	//
	public SnmpTrapPdu(AsnSequence data) {
		// The message type comes from data and is not forced to TRP_REQ_MSG.
		init(data);
	}


	//
	// Add new name/value pair
	//
	public void addNameValuePair(AsnNameValuePair varbind) {
		varbinds.addElement(varbind);
	}
	
	public void addNameValuePair(String oid) {
		AsnNameValuePair varbind = new AsnNameValuePair(oid);
		varbinds.addElement(varbind);
	}
	

	//
	// Get an AsnSequence object for this TRAP PDU.
	//
	public AsnSequence createAsnSequence() {
		AsnSequence snmp = new AsnSequence();
		snmp.setType(getMsgType());
		snmp.add(new AsnOID(enterprise));
		// The agent address is written as octets retagged IPADDRESS. The time stamp is written as
		// an unsigned integer retagged TIMETICKS.
		AsnOctets octets = new AsnOctets(agentAddr);
		octets.setType(AsnObject.IPADDRESS);
		snmp.add(octets);
		snmp.add(new AsnInteger(genericTrap));
		snmp.add(new AsnInteger(specificTrap));
		AsnUnsignedInteger ticks = new AsnUnsignedInteger(timeStamp);
		ticks.setType(AsnObject.TIMETICKS);
		snmp.add(ticks);
		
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
	
	
	//
	// Get agent address
	//
	public String getAgentAddr() {
		return agentAddr;
	}


	//
	// Get enterprise
	//
	public String getEnterprise() {
		return enterprise;
	}


	//
	// Get generic trap
	//
	public long getGenericTrap() {
		return genericTrap;
	}


	//
	// Get name/value pair
	//
	public AsnNameValuePair getNameValuePair(int ix) {
		return (AsnNameValuePair)varbinds.elementAt(ix);
	}


	//
	// Get specific trap
	//
	public long getSpecificTrap() {
		return specificTrap;
	}
	

	//
	// Get time stamp
	//
	public long getTimeStamp() {
		return timeStamp;
	}
	

	//
	// Get the value at a particular name/value pair
	//
	public AsnObject getValue(int ix) {
		AsnNameValuePair var = (AsnNameValuePair)varbinds.elementAt(ix);
		return var.getValue();
	}
	
	
	//
	// Get value of name with this AsnOID
	//
	public AsnObject getValue(AsnOID wanted) {
		for (Enumeration e = varbinds.elements(); e.hasMoreElements(); ) {
			AsnNameValuePair x = (AsnNameValuePair)e.nextElement();
			if (x.getName().same(wanted))
				return x.getValue();
		}
		// When no name matches, an AsnNull is returned, never null.
		return new AsnNull();	
	}
	

	//
	// Get value of name with this OID
	//
	public AsnObject getValue(String wanted) {
		return getValue(new AsnOID(wanted));
	}
	
	
	//
	// Get the number of values
	//
	public int getValueSize() {
		return varbinds.size();
	}
	

	//
	// Inializes values in this TRAP PDU from an AsnSequence
	//
	public void init(AsnSequence data) {
		setMsgType(data.getType());
		enterprise = ((AsnOID)data.getObj(0)).toString();
		agentAddr = ((AsnOctets)data.getObj(1)).toString();
		genericTrap = ((AsnInteger)data.getObj(2)).getValue();
		specificTrap = ((AsnInteger)data.getObj(3)).getValue();
		timeStamp = ((AsnUnsignedInteger)data.getObj(4)).getValue();

		// If the sixth element is not a sequence, varbinds keeps its earlier contents. Entries in
		// the list that are not sequences are skipped.
		AsnObject obj = data.getObj(5);
		if (obj instanceof AsnSequence) {
			AsnSequence seq = (AsnSequence)obj;
			int s = seq.size();
			// Starts with capacity s and grows by s/2. With s = 0 or 1 the increment is 0, and
			// Vector then doubles its capacity when it grows.
			varbinds = new Vector(s, s/2);
			for (int ix=0; ix<seq.size(); ix++) {
				AsnObject obj2 = seq.getObj(ix);
				if (obj2 instanceof AsnSequence) {
					AsnSequence line = (AsnSequence)obj2;
					AsnNameValuePair nvp = new AsnNameValuePair();
					nvp.setData(line);
					varbinds.addElement(nvp);
					setChanged();
				}
			}
		}

		clearChanged();
		
		// notify requires holding this monitor. It wakes one thread waiting on this PDU.
		synchronized(this) {
			notify();
		}		
	}
	
	//
	// Set agent address
	//
	public void setAgentAddr(String s) {
		agentAddr = s;
	}
	

	//
	// Set enterprise
	//
	public void setEnterprise(String s) {
		enterprise = s;
	}


	//
	// Set generic trap
	//
	public void setGenericTrap(long l) {
		genericTrap = l;
	}


	//
	// Set specific trap
	//
	public void setSpecificTrap(int i) {
		// The int is widened to long, so negative values stay negative.
		specificTrap = i;
	}


	//
	// Set time stamp
	//
	public void setTimeStamp(int ui) {
		timeStamp = ui;
	}
	
	
	//
	// Set value with particular OID
	//
	public void setValue(AsnOID name, AsnObject value) {
		// Every entry with this name is updated. If none matches, no entry is added.
		for (Enumeration e = varbinds.elements(); e.hasMoreElements(); ) {
			AsnNameValuePair x = (AsnNameValuePair)e.nextElement();
			if (x.getName().same(name))
				x.setValue(value);
		}	
	}
	
	
	//
	// Set generic value with particular OID
	//
	public void setValue(String oid, AsnObject value) {
		setValue(new AsnOID(oid), value);
	}


	//
	// String representation 
	//
	@Override
	public String toString() {
		return getClass().getName() + "{" + 
		"msg_type=" + AsnFactory.asnType2String(getMsgType()) + 
		", enterprise=" + enterprise + 
		", agentAddr=" + agentAddr + 
		", genericTrap=" + genericTrap + 
		", specificTrap=" + specificTrap + 
		", timeStamp=" + timeStamp + 
		", varbinds=" + varbinds +
		"}";
	}
}
