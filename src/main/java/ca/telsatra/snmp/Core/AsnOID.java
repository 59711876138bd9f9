/*
 * Holds an object identifier as an array of arcs and converts it between dotted text and its
 * encoded byte form. The stream constructor and setOID fill value. size and write walk the arcs
 * with the same 7-bit grouping and merge the first two arcs into one subidentifier, so the header
 * length matches the bytes that follow. changeIndex and extractIndex replace or read the last arc.
 */
package ca.telsatra.snmp.Core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encode and Decode ASN OIDs
 */

public  class AsnOID extends AsnObject
{
    /**
     * Default arcs, kept until a constructor or setter replaces them.
     */
    private int[] value = {1, 3, 6, 1, 4, 1, 674, 10889, 2, 1, 0 };

    /** Constructors **/
    public AsnOID()
    {
        setType(OBJID);
    }

    public AsnOID(InputStream in, int len)
           throws IOException
    {
        setType(OBJID);

        byte[] tmp = new byte[len];
        if (len != in.read(tmp, 0, len))
        {
            throw new IOException("Could not read input stream");
        }

        /* Count the number of subfields */
        int subIDCount = 1;
        // A byte with its high bit clear ends a subidentifier, and the first one holds two arcs,
        // hence the count starts at 1; 2B 06 01 yields four arcs.
        for (int i = 0; i < len; i++)
        {
            if (tmp[i] >= 0)
            {
                subIDCount++;
            }
        }

        /* Extract the subfields */
        value = new int[subIDCount];
        // The first byte splits into two arcs: 0x2B is 43, giving 1 and 3.
        value[0] = tmp[0] / 40;
        value[1] = tmp[0] % 40;
        int idx = 1;
        for (int i = 2; i < value.length; i++)
        {
            int num = 0;
            // Accumulates 7 bits per byte while the continuation bit is set, so 86 48 gives (6 <<
            // 7) | 0x48 = 840.
            do
            {
                num = (num << 7) |
                      (tmp[idx] & 0x7F);
            }
                while (tmp[idx++] < 0);
            value[i] = num;
        }
    }

    public AsnOID(String oid)
    {
        setType(OBJID);
        setOID(oid);
    }

    /** Methods **/

    //this method is to update or make up last oid index number of current oids
    //to be used in table walking
    public void changeIndex(String newIndex)
    {
        // Replaces the last arc; a non-numeric string throws NumberFormatException.
        value[value.length-1] = Integer.valueOf(newIndex).intValue();
    }

    private void encodeSubID(OutputStream out, int field)
              throws IOException
    {
        // A 32-bit arc splits into a 4-bit top group and four 7-bit groups, so the scan starts at
        // shift 28 with a 4-bit mask and skips leading zero groups.
        int shift = 28;
        int msk = 0x0F;
        while (shift > 0)
        {
            if (((field >> shift) & msk) != 0)
            {
                break;
            }
            shift -= 7;
            msk = 0x7F;
        }
        while (shift >= 0)
        {
            // Every byte but the last sets 0x80: 840 writes 86 48, and 0 writes the single byte
            // 00.
            out.write((byte) (((field >> shift) & msk) | (shift > 0 ? 0x80 : 0x00)));
            shift -= 7;
            msk = 0x7F;
        }
    }

    /**
     * Compare one OID with another
     */

    public boolean equals(Object obj)
    {
        if (obj instanceof AsnOID)
        {
            return(same((AsnOID) obj));
        }
        else
        {
            return(super.equals(obj));
        }
    }

    /**
     * Extract the index number used in table walking
     */

    public int extractIndex()
    {
        // With fewer than two arcs the index is reported as 0.
        if (value.length > 1)
        {
            return(value[value.length - 1]);
        }
        else
        {
            return 0;
        }
    }

    private int getSubIDLength(int field)
    {
        int lenBytes = 1;
        // Unsigned shifts count 7-bit groups, matching the bytes encodeSubID writes, which is five
        // for a negative arc.
        while ((field >>>= 7) != 0)
        {
            lenBytes++;
        }
        return(lenBytes);
    }

    /**
     * Get the value of the ASN object
     */

    public int[] getValue()
    {
        // Returns the backing array itself, so changes to it alter this OID.
        return(value);
    }

    /**
     * Compare one OID to another
     */

    public boolean same(AsnOID oid)
    {
        boolean ret = false;
        if (value.length == oid.value.length)
        {
            int i = 0;
            // Stops at the first differing arc; reaching the end means every arc matched.
            for (i = 0;
                i < value.length && value[i] == oid.value[i];
                i++)
            {
            }
            if (i == value.length)
            {
                ret = true;
            }
        }
        return(ret);
    }

    /**
     * Set the value of this OID via a string. In this case the OID looks like
     * this:
     *
     *     1.2.54.32
     */

    public void setOID(String oid)
    {
        int subIDCount = 1;
        for (int i = oid.indexOf('.'); i >= 0; i = oid.indexOf('.', i + 1))
        {
            subIDCount++;
        }
        value = new int[subIDCount];
        int i = 0;
        int j;
        try
        {
            for (j = 0;
                    j < subIDCount;)
            {
                int q = oid.indexOf('.', i);
                String val;
                if (q > 0)
                {
                    val = oid.substring(i, q);
                }
                else
                {
                    val = oid.substring(i);
                }
                // A non-numeric arc ends parsing, leaving the arcs parsed so far and zeros after
                // them, so 1.3.x becomes 1.3.0.
                value[j] = Integer.valueOf(val).intValue();
                j++;
                i = q + 1;
            }
        } catch (NumberFormatException ex)
        {
            System.out.println(new StringBuffer("AsnOID bad OID ")
                            .append(oid)
                            .append(":")
                            .append(ex.getMessage()).toString());
        }
    }

    /**
     * Set the ASN object's value.
     */

    public void setValue(int[] value)
    {
        this.value = value;
    }

    /**
     * Get the size of the object
     */

    public int size()
    {
        int len = getSubIDLength(value[0] * 40 + value[1]);
        for (int i = 2; i < value.length; i++)
        {
            len += getSubIDLength(value[i]);
        }
        return(len);
    }

    /**
     * Get the object as a string
     */

    public String toString(String suffix)
    {
        StringBuffer tmp = new StringBuffer();
        int i;
        for (i = 0;
                i < value.length - 1; i++)
        {
            tmp.append(value[i]).append(".");
        }
        tmp.append(value[value.length - 1]);
        return(tmp.toString());
    }

    /**
     * Write the object out to an output stream
     */

    public void write(OutputStream out)
                throws IOException
    {
        buildAsnHeader(out, getType(), size());
        encodeSubID(out, value[0] * 40 + value[1]);
        for (int i = 2; i < value.length; i++)
        {
            encodeSubID(out, value[i]);
        }
    }
}
