/*
 * Base for every encodable element. It defines the tag constants, keeps one tag byte per object
 * and supplies the length-field codec used by the classes here. Subclasses implement write and
 * toString(String), and each write shown here first calls buildAsnHeader with getType() and the
 * content size. readLength and getLengthFieldSize decode and size the same length forms that
 * buildAsnHeader emits.
 */
package ca.telsatra.snmp.Core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *   This is the base class for asn messages.
 */

public abstract class AsnObject
{
    /** ASN1 type defs **/
    /*--------------------------------------------------------- */
    /* Generic data types */
    public final static byte ASN_BOOLEAN = (byte) (0x1);
    public final static byte ASN_INTEGER = (byte) (0x2);
    public final static byte ASN_BIT_STR = (byte) (0x3);
    public final static byte ASN_OCTET_STR = (byte) (0x4);
    public final static byte ASN_NULL = (byte) (0x5);
    public final static byte ASN_OBJECT_ID = (byte) (0x6);
    public final static byte ASN_SEQUENCE = (byte) (0x10);
    public final static byte ASN_SET = (byte) (0x11);

    public final static byte ASN_UNIVERSAL = (byte) (0x0);
    public final static byte ASN_APPLICATION = (byte) (0x40);
    public final static byte ASN_CONTEXT = (byte) (0x80);
    public final static byte ASN_PRIVATE = (byte) (0xC0);

    public final static byte ASN_PRIMITIVE = (byte) (0x0);
    public final static byte ASN_CONSTRUCTOR = (byte) (0x20);

    public final static byte ASN_LONG_LEN = (byte) (0x80);
    public final static byte ASN_EXTENSION_ID = (byte) (0x1F);
    public final static byte ASN_BIT8 = (byte) (0x80);

    /**
     * These combine class, form and number, so INTEGER, STRING, OBJID and NULLOBJ equal
     * ASN_INTEGER, ASN_OCTET_STR, ASN_OBJECT_ID and ASN_NULL.
     */
    public final static byte INTEGER = ASN_UNIVERSAL | ASN_PRIMITIVE | 2;
    public final static byte STRING = ASN_UNIVERSAL | ASN_PRIMITIVE | 4;
    public final static byte OBJID = ASN_UNIVERSAL | ASN_PRIMITIVE | 6;
    public final static byte NULLOBJ = ASN_UNIVERSAL | ASN_PRIMITIVE | 5;

    public final static byte IPADDRESS = ASN_APPLICATION | ASN_PRIMITIVE | 0;
    public final static byte COUNTER = ASN_APPLICATION | ASN_PRIMITIVE | 1;
    public final static byte GAUGE = ASN_APPLICATION | ASN_PRIMITIVE | 2;
    public final static byte TIMETICKS = ASN_APPLICATION | ASN_PRIMITIVE | 3;
    public final static byte OPAQUE = ASN_APPLICATION | ASN_PRIMITIVE | 4;
    public final static byte COUNTER64 = ASN_APPLICATION | ASN_PRIMITIVE | 6;

    /* Context-specific Data Types */
    public final static byte ASN_NOSUCHOBJECT = ASN_CONTEXT | ASN_PRIMITIVE | 0;
    public final static byte ASN_NOSUCHINSTANCE = ASN_CONTEXT | ASN_PRIMITIVE | 1;
    public final static byte ASN_ENDOFMIBVIEW = ASN_CONTEXT | ASN_PRIMITIVE | 2;

    /* Trap types */
    public final static byte SNMP_TRAP_COLDSTART = (byte) (0x0);
    public final static byte SNMP_TRAP_WARMSTART = (byte) (0x1);
    public final static byte SNMP_TRAP_LINKDOWN = (byte) (0x2);
    public final static byte SNMP_TRAP_LINKUP = (byte) (0x3);
    public final static byte SNMP_TRAP_AUTHFAIL = (byte) (0x4);
    public final static byte SNMP_TRAP_EGPNEIGHBORLOSS = (byte) (0x5);
    public final static byte SNMP_TRAP_ENTERPRISESPECIFIC = (byte) (0x6);

    /* Versions */
    public final static byte SNMP_VERSION_1 = (byte) (0x0);
    public final static byte SNMP_VERSION_2 = (byte) (0x1);
    public final static byte SNMP_VERSION_3 = (byte) (0x3);

    /* PDU types */
    public static final byte GET_REQ_MSG = ASN_CONTEXT | ASN_CONSTRUCTOR;
    public static final byte GETNEXT_REQ_MSG = (GET_REQ_MSG + 1);
    public static final byte GET_RSP_MSG = (GET_REQ_MSG + 2);
    public static final byte SET_REQ_MSG = (GET_REQ_MSG + 3);
    public static final byte TRP_REQ_MSG = (GET_REQ_MSG + 4);
    public static final byte GET_BULK_MSG = (GET_REQ_MSG + 5);
    public static final byte INFO_REQ_MSG = (GET_REQ_MSG + 6);
    public static final byte SNMPV2_TRAP = (GET_REQ_MSG + 7);
    public static final byte REPORT = (GET_REQ_MSG + 8);

    /*--------------------------------------------------------- */
    public static final byte CONS_SEQ = (byte) (ASN_CONSTRUCTOR | ASN_SEQUENCE);

    public static final int MAX_PACKET_SIZE = 4096;
    /**
     * Tag used by write; it stays NULLOBJ until setType changes it.
     */
    byte type = NULLOBJ;

    public AsnObject()
    {
    }

    abstract public void write(OutputStream out)
                       throws IOException;

    /**
     * Base version ignores this object and returns val.
     */
    public AsnObject add(AsnObject val)
    {
        return(val);
    }

    /**
     * Given an output stream, write the asn type,
     * then write the asn length
     */

    public static void buildAsnHeader(OutputStream out, byte asnType, int asnLen)
                                throws IOException
    {
        int tmpLength;

        out.write(asnType);
        tmpLength = getLengthFieldSize(asnLen);
        // Lengths under 128 take one byte; otherwise a prefix of 0x80 ORed with the count of
        // following length bytes comes first.
        if (tmpLength > 1) /* 4 byte len max */
        {
            tmpLength--;
            out.write((byte) (ASN_LONG_LEN | (byte) tmpLength));
        }
        while (tmpLength != 0)
        {
            tmpLength--;
            // Length bytes go out most significant first, so 300 is written as 82 01 2C.
            out.write((byte)(((int) (asnLen >> (tmpLength << 3))) & 0xFF));
        }
    }

    public static long bytesToInteger(byte[] bytes)
    {
         long myInt = 0;

         // Reads the bytes as an unsigned big-endian number; 0x80 plus the low seven bits restores
         // each byte's unsigned value, so FF 38 gives 65336. More than eight bytes wrap.
         for (int i = 0; i < bytes.length; i++)
         {
              myInt *= 0x100;      // Rotate
              if ((bytes[i] & 0x80) != 0)
              { // If negative
                   myInt += 0x80;                 // Yes, treat it as an unsigned number
                   myInt += (0x7F & bytes[i]);
              }
              else
              { // Number's okay
                   myInt += 0x7F & bytes[i];
              }
         }
         return myInt;
    }

    /**
     * Counts the whole length field including any 0x80 prefix: 100 gives 1, 200 gives 2, and 300
     * gives 3.
     */
    public static int getLengthFieldSize(int asnLength)
    {
        int tmpLength;

        if (asnLength < 128)
        {
            tmpLength = 1;
        }
        else
        {
            int tmpShift = 4;
            // The mask starts on the top byte and the signed shift widens it downward, so the loop
            // stops at the highest non-zero byte.
            int msk = 0xFF << (3 << 3);
            while ((asnLength & msk) == 0)
            {
                msk >>= 8;
                tmpShift--;
            }
            tmpLength = tmpShift + 1;
        }
        return(tmpLength);
    }


    public String getOIDValue(String oid)    {
	return "";
    }

    public AsnObject getSnmpPDU()
    {
	return(null);
    }


    public byte getType()
    {
        return(type);
    }

    public static int readLength(InputStream in)
                          throws IOException
    {
        int asnLength = 0;
        byte b;
        byte[] bytes;

        b = (byte) in.read();
        // A set high bit means the low seven bits count the length bytes that follow; 82 01 2C
        // decodes to 300.
        if ((b & ASN_LONG_LEN) != 0)
        {
            int tmpLength = (b & 0x7F);
            // A count of 4 or more reads nothing further and returns 0.
            if (tmpLength < 4)
            {
                bytes = new byte[tmpLength];
                if (in.read(bytes, 0, tmpLength) != tmpLength)
                {
                    throw new IOException("Not enough data");
                }
                for (int i = 0; i < tmpLength; i++)
                {
                    int num = (bytes[i] & 0x7F);
                    if ((bytes[i] & (byte) 0x80) != 0)
                    {
                        num += 0x80;
                    }
                    asnLength =
                        (asnLength << 8) + num;
                }
            }
        }
        else
        {
            // In short form the byte itself is the length, 0 to 127.
            asnLength = (b & 0x7F);
        }
        return(asnLength);
    }

    public void setType(byte type)
    {
        this.type = type;
    }

    public int size()
    {
        return(0);
    }

    /**
     * Delegates to the subclass formatter with an empty suffix.
     */
    public String toString()
    {
        return(toString(""));
    }

    abstract public String toString(String suffix);
}
