/*
 * Holds an IPv4 host and port together as one hex string: eight hex digits for the four octets,
 * then the port. The host-and-port constructor builds that string. getHost, getPort and
 * getINetAddress read it back by character position.
 */
package ca.telsatra.snmp.Core;

import java.net.InetAddress;

public class UDPTAddress {
	// hex string: two digits per IPv4 octet followed by four digits of port
	String value="";

	public UDPTAddress(String address) {
		value=address;
	}

	public UDPTAddress(String host, int port) throws Exception {
		int ix=0, count=0;
		do {
			count++;
			int i=host.indexOf('.',ix);
			String x;
			if (i!=-1) {
				x = host.substring(ix,i);
				ix=i+1;
			} else {
				x = host.substring(ix,host.length());
				ix=host.length();
			}
			String xh = Integer.toHexString(Integer.parseInt(x));
			// Pads single-digit octets, so "5" becomes "05" and "255" stays "ff". Values above 255
			// give three hex digits and throw.
			if (xh.length()==1)
				value += "0";
			else if (xh.length()>2) {
				System.out.println("invalid ip address :"+xh);
				throw new Exception("invalid ip address :"+xh);
			}
			// A fifth dot-separated part throws before it is appended.
			if (count>4) {
				System.out.println("invalid ip address: too long");
				throw new Exception("invalid ip address : too long");
			}
			value += xh;
		} while(ix<host.length());

		String ph = Integer.toHexString(port);
		// Left-pads the port to four hex digits, e.g. 161 gives "a1" and then "00a1".
		for (int i=ph.length();i<4;i++)
			value+="0";
		value += ph;
	}

	public String getHost() throws Exception {
		String result="";
		try {
			for (int i=0;i<4;i++) {
				// Each octet comes from two hex digits at offset i*2, so "7f000001" yields
				// 127.0.0.1.
				String hex = value.substring(i*2,i*2+2);
				result+=Integer.toString(Integer.parseInt(hex,16));
				if (i!=3)
					result+=".";
			}
			return result;
		} catch (Exception e) {
			System.out.println("UDPTAddress getHost wrong : ");
			throw e;
		}
	}

	public InetAddress getINetAddress() throws Exception {
		return InetAddress.getByName(getHost());
	}
	public int getPort() throws Exception {
		int port = 0;
		try {

			// Shorter strings have no port part, so 0 is returned.
			if (value.length()<12)
				return 0;
			String hex = value.substring(8);
			port = Integer.valueOf(hex,16).intValue();
		} catch (Exception e) {
			System.out.println("UDPTAddress getPort wrong : ");
			throw e;
		}
		return port;
	}

	public String toString() {
		return value;
	}

}
