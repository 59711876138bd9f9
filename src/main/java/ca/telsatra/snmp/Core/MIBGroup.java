/*
 * Holds the leaf listeners of one MIB group in a Vector that addLeafOIDListener keeps in ascending
 * OID order, which the lookups rely on. findLeafOIDListener maps a request OID to the listener
 * that owns it, and findNextLeafOIDListener picks the listener a get-next walk moves to.
 * areSameGroup compares two OIDs with their last two sub-identifiers removed.
 */
package ca.telsatra.snmp.Core;

import java.util.Vector;

public class MIBGroup {
	protected String groupOID;

	Vector leafOIDListeners = new Vector();

	public MIBGroup() {
	}

	public void addLeafOIDListener (LeafOIDListener leafOIDListener) {
		int index;

		String oid = leafOIDListener.getOID();

		// keep the listeners sorted by OID
		for (index = (leafOIDListeners.size()-1); index >= 0; index--) {
			// Scans from the end for the last listener whose OID does not sort after the new one
			// and inserts just behind it, so equal OIDs keep insertion order. With "1.1" and "1.3"
			// stored, "1.2" goes to position 1. If nothing qualifies, the loop ends at -1 and the
			// listener goes first.
			if ( Util.compareOID (oid, ((LeafOIDListener)leafOIDListeners.elementAt(index)).getOID()) >= 0 ) {
				index++;
				break;
			}
		}

		if (index == -1) index = 0;

		leafOIDListeners.insertElementAt(leafOIDListener, index);
	}

	public static boolean areSameGroup (String oid1, String oid2) {
		int index1 = oid1.lastIndexOf('.');
		int index2 = oid2.lastIndexOf('.');

		if (index1 < 0 || index2 < 0) {
			return false;
		}
		String groupOID1 = oid1.substring(0, index1);
		String groupOID2 = oid2.substring(0, index2);

		index1 = groupOID1.lastIndexOf('.');
		index2 = groupOID2.lastIndexOf('.');

		if (index1 < 0 || index2  < 0) {
			return false;
		}

		groupOID1 = groupOID1.substring(0, index1);
		groupOID2 = groupOID2.substring(0, index2);
		if (groupOID1.equals(groupOID2)) {
			return true;
		}
		return false;
	}

	public LeafOIDListener findFirstLeafOIDListener() {
		if (leafOIDListeners.size() > 0) {
			return (LeafOIDListener)leafOIDListeners.elementAt(0);
		}
		return null;
	}

	public LeafOIDListener findLeafOIDListener(String oid) {
		for (int i=0; i<leafOIDListeners.size(); i++) {

			String leafOID = ((LeafOIDListener)leafOIDListeners.elementAt(i)).getOID();
			if (leafOID.equals(oid)) {
				return (LeafOIDListener) (leafOIDListeners.elementAt(i));
			}

			if (leafOID.length() < oid.length()) {
				String s = oid.substring(0, leafOID.length());
				String remain = oid.substring(leafOID.length());
				if (s.equals(leafOID) &&	remain.startsWith(".")) {
					return (LeafOIDListener) (leafOIDListeners.elementAt(i));
				}
			}
			else {
				String s = leafOID.substring(0, oid.length());
				if ( ! s.equals(oid)) {
					continue;
				}
			}
		}
		return null;
	}

	public LeafOIDListener findNextLeafOIDListener (String oid) {

		LeafOIDListener leafOIDListener = null;
		// An exact match moves on to the following listener, or to null at the end. An OID that is
		// a textual prefix of a leaf OID selects that leaf, and an instance under a leaf moves to
		// the next leaf.
		for (int i=0; i<leafOIDListeners.size(); i++) {
			String leafOID = ((LeafOIDListener)leafOIDListeners.elementAt(i)).getOID();
			if (oid.equals(leafOID)) {
				if (i < leafOIDListeners.size() - 1) {
					leafOIDListener = (LeafOIDListener)(leafOIDListeners.elementAt(i+1));
				}
				break;
			}

			if (leafOID.length() > oid.length()) {
				String s = leafOID.substring(0, oid.length());
				if (s.equals(oid)) {
					leafOIDListener = (LeafOIDListener) (leafOIDListeners.elementAt(i));
					break;
				}
			}
			else {
				String s = oid.substring(0, leafOID.length());
				String remain = oid.substring(leafOID.length());
				if (s.equals(leafOID)	&& i<leafOIDListeners.size()-1 && remain.startsWith(".")) {
					leafOIDListener = (LeafOIDListener) (leafOIDListeners.elementAt(i+1));
					break;
				}
			}

		}

		return leafOIDListener;
	}

	public String getGroupOID () {
		return groupOID;
	}

	public void setGroupOID (String groupOID) {
		this.groupOID = groupOID;
	}

}
