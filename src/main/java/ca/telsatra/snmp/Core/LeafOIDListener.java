/*
 * Base class for a handler that serves one leaf OID of a MIB. By default it answers only the
 * scalar instance, the OID plus ".0". It rejects reads and writes with SnmpException codes 6 and
 * 7, and commit and undo do nothing, so subclasses override what they support. The static helpers
 * split an OID at its last dot, or convert between a string and a length-prefixed index of
 * character codes; createStringIndex and the two-argument extractIndex reverse each other.
 * setCName stores the request's context engine ID and name for subclasses.
 */
package ca.telsatra.snmp.Core;

public abstract class LeafOIDListener {
	protected String leafOID;
	protected String contextEngineID;
	protected String contextName;

	public static final String ROWSTATUS_ACTIVE = "active";
	public static final String ROWSTATUS_NOT_IN_SERVICE = "notInService";
	public static final String ROWSTATUS_NOT_READY = "notReady";
	public static final String ROWSTATUS_CREATE_AND_GO = "createAndGo";
	public static final String ROWSTATUS_CREATE_AND_WAIT = "createAndWait";	
	public static final String ROWSTATUS_DESTROY = "destroy";

	public LeafOIDListener() {
	}

	public LeafOIDListener(String oid) {
		leafOID = oid;
	}

	public void commit() throws SnmpException {
	}

	/**
	 * Builds a length-prefixed index: the string length, then one sub-identifier per character
	 * holding its character code. For example, "ab1" gives ".3.97.98.49". Only characters from 'A'
	 * to 'z' and digits produce a code.
	 */
	public static String createStringIndex(String strIn) {
		int i;
		String strIndex = "";
		strIndex += "." + strIn.length();
		for (i=0; i<strIn.length(); i++) {
			strIndex += ".";
			char c = strIn.charAt(i);
			if (c <='z' && c>= 'A') {
				strIndex += Integer.toString(c);
			}
			else if (c>='0' && c<='9'){
				strIndex += Integer.toString(c);
			}
			else {
				System.out.println ("LeafOIDListener: createStringIndex: invalid character :" + c);
			}
		}
		return strIndex;
	}

	public static String extractIndex(String oid) throws SnmpException {
		// For example, "1.3.6.1.0" yields "0". An OID with no dot fails with code 18.
		int index = oid.lastIndexOf('.');
		if (index < 0) {
			throw new SnmpException (18);
		}
		return oid.substring (index + 1);
	}

	public static String extractIndex (String prefix, String oid) throws SnmpException {
		int index = oid.indexOf(prefix);
		if (index < 0) {
			throw new SnmpException (18);
		}

		// Nothing follows the prefix and its separating dot, so the index is empty.
		if (index >= oid.length() - prefix.length() - 1) {
			return "";
		}
		String remain = oid.substring(index + 1 + prefix.length());

		// the first sub-identifier is the length, the rest are character codes
		char[] code = new char[remain.length()];
		int begin = 0;
		int i;
		String oidCode;
		int number;
		int codeIndex = 0;
		do {
			i = remain.indexOf('.',begin);
			if (i == -1) {
				oidCode = remain.substring(begin, remain.length());
				i = remain.length();
			}
			else {
				oidCode = remain.substring(begin, i);
			}
			if (begin != 0) {
				number = Integer.valueOf(oidCode).intValue();
				if (number >= 65) {
					code[codeIndex++] = (char) number;
				}
				else if (number >= 48) {
					code[codeIndex++] = (char) number;
					
				}
				else {
					System.out.println("LeafOIDListener: extractIndex: invalid code  : " );
					code[codeIndex++] = '0';
					
				}
			}
			begin = i + 1;
		} 	while (i < remain.length());

		String codeString = new String (code, 0, codeIndex);
		
		return codeString;
	}

	protected static String extractOID(String oid) throws SnmpException {
		int index = oid.lastIndexOf('.');
		if (index < 0) {
			throw new SnmpException (18);
		}
		return oid.substring (0, index);
	}

	public String getFirstIndex() {
		return ".0";
	}

	public String getNextInstanceID(String oid) throws SnmpException {
		if (oid.equals(getOID()) ) {
			return oid + ".0";
		}
		else { 
			return null;
		}
	}

	public String getOID() {
		return leafOID;
	}

	public AsnObject getValue(String oid) throws SnmpException {
		throw new SnmpException (6);
	}

	public boolean isJustCommit() {
		return false;
	}

	void setCName(byte[] engineID, byte[] contextName) {
		if (engineID != null ) {
			this.contextEngineID = new String(engineID);
		} else {
			this.contextEngineID = null;
		}
		if (contextName != null ) {
			this.contextName = new String(contextName);
		}
		else {
			this.contextName = null;
		}
	}

	public void setValue(String oid, AsnObject value) throws SnmpException {
		throw new SnmpException(7);
	}

	public void undo() throws SnmpException {
	}

}
