/*
 * Represents an ASN.1 constructed sequence as an ordered list of child objects. It is built either
 * empty or by pulling objects from a stream through AsnFactory until the factory returns null.
 * Child order drives every other operation. OID lookup takes the value from the child right after
 * a matching OID. PDU extraction keeps the first PDU-typed child and all children after it.
 * Encoding writes a header sized by size() and then each child in turn.
 */
package ca.telsatra.snmp.Core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * ASN.1 SEQUENCE holding a list of child objects.
 */
public class AsnSequence extends AsnObject { 
	private Vector children;

	public AsnSequence() {
		children = new Vector(5, 2);
		this.setType(CONS_SEQ); 
	}

	public AsnSequence(InputStream is, int l) throws IOException {
		// l is not used; children are read until the stream is exhausted.
		children = new Vector(5, 2);
		this.setType(CONS_SEQ); 

		AsnObject obj = null;
		// The factory returning null is the only stop condition, so every object left in the
		// stream becomes a child.
		while ((obj = AsnFactory.extractAsnObject(is)) != null) {
			add(obj);
		}
	}

	public AsnObject add(AsnObject obj) { 
	  children.addElement(obj);
	  return obj; // obj is newly added.
	}

	/**
	 * Searches depth-first. Nested sequences and PDU-typed children are searched recursively, and
	 * the first non-null result is returned. At this level, an OBJID whose string form equals oid
	 * yields the string form of the following child. Returns null when nothing matches.
	 */
	public String getOIDValue(String oid) { 
		String v = null;
		 AsnObject obj = null; 

		for (Enumeration en = children.elements(); en.hasMoreElements(); ) { 
			obj = (AsnObject) en.nextElement();
			if (obj.getType() == CONS_SEQ
				|| obj.getType() == GETNEXT_REQ_MSG
				|| obj.getType() == TRP_REQ_MSG
				|| obj.getType() == GET_REQ_MSG
				|| obj.getType() == SET_REQ_MSG
				|| obj.getType() == GET_RSP_MSG
				|| obj.getType() == GET_BULK_MSG) 
			{
				v = obj.getOIDValue(oid);
				if (v!=null)
					return v;
			} 
			if (obj.getType() == OBJID) { 
				if (oid.equals(obj.toString())) {
					// the value follows the matching OID
					obj = (AsnObject) en.nextElement(); 
					if (obj != null) 
						v = obj.toString();
					// Stops at the first matching OID at this level, even if a later one also
					// matches.
					break;
				}
			}
		}
		return v;
	}
	
	/**
	 * An out-of-range index, including a negative one, gives a fresh AsnNull instead of an
	 * exception.
	 */
	public AsnObject getObj(int idx) {
		try {
			return (AsnObject) children.elementAt(idx);
		} catch (ArrayIndexOutOfBoundsException ex) {
			return new AsnNull();
		}
	}

	/**
	 * Builds a new sequence holding the first PDU-typed child and every child after it, in order.
	 * Children before it are dropped. With no PDU-typed child the result is an empty sequence. The
	 * child objects are shared with this sequence.
	 */
	public AsnObject getSnmpPDU() {
		AsnSequence snmpPDU = new AsnSequence();
		AsnObject tmp = null;
		for (Enumeration en = children.elements(); en.hasMoreElements(); ) { 
			tmp = (AsnObject) en.nextElement();
			if (tmp.getType() == GETNEXT_REQ_MSG
					|| tmp.getType() == TRP_REQ_MSG
					|| tmp.getType() == GET_REQ_MSG
					|| tmp.getType() == SET_REQ_MSG
					|| tmp.getType() == GET_RSP_MSG
					|| tmp.getType() == GET_BULK_MSG) {
				snmpPDU.add(tmp);
				while(en.hasMoreElements()) {
					tmp = (AsnObject) en.nextElement();
					snmpPDU.add(tmp);
				}
				return snmpPDU;
			}
		}
		return snmpPDU;
	}

	/**
	 * Gives content length only, without this sequence's own header. Each child adds its content
	 * size, one tag byte and its length-field size. For example, a child of content size 3 adds 3
	 * + 1 + getLengthFieldSize(3).
	 */
	public int size() {
		int children_size = 0;
		AsnObject a = null; 
		for (Enumeration en = children.elements(); en.hasMoreElements();) { 
			a = (AsnObject) en.nextElement();
			int ls = a.size();
			int ls0 = getLengthFieldSize(ls); // length field size
			children_size += ls+(1+ls0);
		} // for
		return children_size;
	} 

	/**
	 * Each child gets its own line with class name, type name and recursively rendered value. Each
	 * line is indented two spaces deeper than the enclosing level.
	 */
	public String toString(String indent) {
		StringBuffer buf = new StringBuffer(); 
		AsnObject asnObject = null; 
		String typeName = AsnFactory.asnType2String(type);
		buf.append(typeName);
		buf.append(" {\n"); 
		Enumeration en = children.elements();
		while (en.hasMoreElements()) { 
			asnObject = (AsnObject) en.nextElement();
			buf.append(indent+"  ");
			buf.append(asnObject.getClass().getName());
			buf.append(" ");
			buf.append(AsnFactory.asnType2String(asnObject.getType()));
			buf.append(":");
			buf.append(asnObject.toString(indent+"  ")); 
			buf.append("\n");
		} 
		
		buf.append(indent); 
		buf.append("}");
		return buf.toString();
	}

	public void write(OutputStream os) throws IOException { 
		// The header length comes from size(), so it must match the bytes the children's write
		// calls emit.
		buildAsnHeader(os, getType(), size());
		for (Enumeration en = children.elements(); en.hasMoreElements();) {
			((AsnObject) en.nextElement()).write(os);
		} // for
	} // write  
}
