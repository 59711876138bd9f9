/*
 * Compares two dotted numeric OIDs one component at a time and returns a negative, zero or
 * positive result like a comparator.
 */
package ca.telsatra.snmp.Core;

public class Util {
	public static int compareOID(String a, String b) {
		int ai, bi, i=0, ib=0;
		try {

			do {
				int j = a.indexOf('.',i);
				int k = b.indexOf('.',ib);
				String as, bs;
				if (j==-1) {
					as = a.substring(i,a.length());
					j = a.length();
				}
				else {
					as = a.substring(i,j);
				}
				if (k==-1) {
					bs = b.substring(ib,b.length());
					k = b.length();
				}
				else {
					bs = b.substring(ib,k);
				}
				ai = Integer.valueOf(as).intValue();
				bi = Integer.valueOf(bs).intValue();
				// Returns the difference of the first unequal components, e.g. "1.3.6" against
				// "1.3.2" gives 4.
				if (ai-bi!=0)
					return ai-bi;
				i=j+1;
				ib=k+1;
			} while (i<a.length() && ib<b.length());

			// When all shared components match, string length decides, so "1.3" against "1.3.6"
			// gives -1.
			if (a.length()>b.length()) {
				return 1;
			} else if (a.length()==b.length()) {
				return 0;
			} else {
				return -1;
			}
		} catch (Exception e) {
			System.out.println("MIBGroup invalid OID : "+a+"  "+b);
			// A non-numeric component is printed and the pair counts as equal.
			return 0;
		}
	}

}
