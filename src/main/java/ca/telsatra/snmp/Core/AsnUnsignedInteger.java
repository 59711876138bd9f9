/*
 * Holds an integer under the INTEGER tag and encodes it big-endian in the fewest bytes, dropping
 * leading zero bytes. size() and write() run the same scan, so the header length matches the bytes
 * written.
 */
package ca.telsatra.snmp.Core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AsnUnsignedInteger extends AsnObject {
  protected long value ;
	public AsnUnsignedInteger(long v) { value = v ; setType(INTEGER) ; } 

	public AsnUnsignedInteger(InputStream iStream, int l) throws IOException { 
	  setType(INTEGER) ;
	  byte[] b = new byte[l] ;
	  int ll = iStream.read(b, 0, l) ;
	  // A short read aborts with IOException instead of decoding a partly filled buffer.
	  if( ll != l) throw new IOException("Not enough data") ;

	  value = bytesToInteger(b);
	}

	public long getValue() { return value ; }
	public void setValue(long v) { value = v ; } 

	/**
	 * Example: for value 0x1234, i falls from 56 to 8, where byte 0x12 is non-zero, giving
	 * (8>>3)+1 = 2. Value 0 stops at i=0 and still returns 1.
	 */
	public int size() { 
		int i = 56 ;    //long
		// skip leading zero bytes
		while( i > 0 && ((value >> i) & 0xffl) == 0 ) { i -= 8 ; }
		return (i>>3) + 1 ; 
	}

	public String toString(String indent) { 
		return String.valueOf(value);
	};
  
	public void write(OutputStream os) throws IOException {
	  int i = 56 ;    //long
	  while(i > 0 && ((value >> i) & 0xffl) == 0) i -= 8 ;
		  buildAsnHeader(os, getType(), ( i >> 3 ) + 1);
	  // Writes from the highest kept byte down to byte 0. The do-while writes at least one byte,
	  // so zero encodes as a single 0x00.
	  do {
		  os.write((byte)((value >> i) & 0xffl)) ;
		  i -= 8;
	  } while(i>=0) ;
	}
}
