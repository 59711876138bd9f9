package ca.telsatra.snmp.Core;

//
// Thrown by a LeafOIDListener; carries the SNMP error-status (RFC 3416)
// that the agent puts into its response.
//
public class SnmpException extends Exception {
	protected int errorStatus;

	public SnmpException(int errorStatus) {
		super("SNMP error status " + errorStatus);
		this.errorStatus = errorStatus;
	}

	public int getErrorStatus() {
		return errorStatus;
	}
}
