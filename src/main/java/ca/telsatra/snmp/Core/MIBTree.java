/*
 * Keeps MIB groups sorted by group OID. It resolves a request OID to the group that should handle
 * it, or steps from one group to the next in that order.
 */
package ca.telsatra.snmp.Core;

import java.util.Vector;

public class MIBTree {
	Vector mibGroups = new Vector();

	public void addMIBGroup (MIBGroup mibGroup) {
		String oid = mibGroup.getGroupOID();
		int i = 0;

		for (i=0; i<mibGroups.size(); i++) {
			String groupOID = ((MIBGroup)mibGroups.elementAt(i)).getGroupOID();
			// Inserts before the first group whose OID sorts after the new one, so groups with
			// equal OIDs keep insertion order.
			if ( Util.compareOID(oid, groupOID) < 0 ) {
				break;
			}
		}

		mibGroups.insertElementAt (mibGroup, i);
	}

	public MIBGroup findFirstMIBGroup() {
		MIBGroup mibGroup = null;
		if (mibGroups.size() > 0) {
			mibGroup = (MIBGroup) mibGroups.elementAt(0);
		}
		return mibGroup;
	}

	public MIBGroup findMIBGroup(String oid) {
		MIBGroup mibGroupSelected = null;
		for (int i=0; i<mibGroups.size(); i++) {
			MIBGroup mibGroup = (MIBGroup)mibGroups.elementAt(i);
			String groupOID = mibGroup.getGroupOID();

			// A group whose OID is a textual prefix of the request OID is a candidate, and the
			// longest one wins. A group whose OID extends the request OID is returned at once;
			// since groups are sorted, it is the first such group.
			if (groupOID.length() <= oid.length() ) {
				String s = oid.substring(0, groupOID.length());
				if (s.equals(groupOID) ) {
					if ( 	(mibGroupSelected == null)
						 ||
						 (s.length() > mibGroupSelected.getGroupOID().length() )
					) {
						mibGroupSelected = mibGroup;
					}
				}
			}
			else {
				String s = groupOID.substring(0, oid.length());
				if ( s.equals(oid)) {
					if ( Util.compareOID(groupOID, oid) >= 0 ) {
						return mibGroup;
					}
				}
			}
		}
		return mibGroupSelected;
	}

	public MIBGroup findNextMIBGroup (MIBGroup mibGroup) {
		MIBGroup mibGroupSelected = null;
		String oid = mibGroup.getGroupOID();
		for (int i=0; i<mibGroups.size(); i++) {
			String groupOID = ((MIBGroup)mibGroups.elementAt(i)).getGroupOID();
			if (oid.equals(groupOID)) {
				if (i < mibGroups.size() - 1) {
					mibGroupSelected = (MIBGroup)mibGroups.elementAt(i+1);
				}
				break;
			}
		}

		return mibGroupSelected;
	}

}
