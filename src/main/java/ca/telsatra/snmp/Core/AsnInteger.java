package ca.telsatra.snmp.Core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  Encodes and Decodes a signed ASN integer
 */

public class AsnInteger
    extends AsnObject
{
    protected long value;

    /**
     * Constructor with long
     */

    public AsnInteger(long value)
    {
        this.value = value;
        setType(INTEGER);
    }

    /**
     * Constructor with input stream
     */

    public AsnInteger(InputStream in, int len)
                                     throws IOException
    {
        // Reads exactly len big-endian two's-complement bytes; fewer bytes throw IOException.
        setType(INTEGER);
        byte[] buf = new byte[len];
        if (len == in.read(buf, 0, len))
        {
            long num = bytesToInteger(buf);
            // Eight or more bytes already wrap into the signed range
            if ((buf[0] & 0x80) != 0 && len < 8)
            {
                // Turns the unsigned value signed by subtracting 2^(8*len): FF 38 reads as 65336,
                // minus 65536 gives -200.
                num -= (1L << (len << 3));
            }
            value = num;
        }
        else
        {
            throw new IOException("Not enough data");
        }
    }

    /**
     * Get the value of the object
     */

    public long getValue()
    {
        return(value);
    }

    /**
     * Set the value of the object
     */

    public void setValue(long value)
    {
        this.value = value;
    }

    /**
     * Get the size of the ASN object, in bytes
     */

    public int size()
    {
        // Minimal two's-complement length. Leading 0x00 bytes (0xFF when negative) are dropped,
        // then one is added back if the top kept bit disagrees with the sign. 128 needs 2 bytes
        // (00 80), -129 needs 2 (FF 7F), and 0 and -1 need 1.
        int dummyByte = 0;
        int sign = 0;
        int tmpLength;
        long mask;

        if (value < 0)
        {
            dummyByte = 0xff;
            sign = 0x80;
        }
        mask = 0xFF;
        tmpLength = 56;
        while ((tmpLength > 0) && (((value >> tmpLength) & mask) == dummyByte))
        {
            tmpLength -= 8;
        }
        if (((value >> tmpLength) & 0x80) != sign)
        {
            tmpLength += 8;
        }
        return(1 + (tmpLength >> 3));
    }

    public String toString(String suffix)
    {
        return(String.valueOf(value));
    }

    /**
     * Write the ASN object out to an output stream
     */

    public void write(OutputStream out)
                throws IOException
    {
        // Uses the same length rule as size(). If the two differ, size() no longer matches the
        // bytes written.
        int dummyByte = 0;
        int sign = 0;
        int tmpLength;
        long mask;

        if (value < 0)
        {
            dummyByte = 0xff;
            sign = 0x80;
        }
        mask = 0xFF;
        tmpLength=56;
        while ((tmpLength > 0) && (((value >> tmpLength) & mask) == dummyByte))
        {
            tmpLength -= 8;
        }
        if (((value >> tmpLength) & 0x80) != sign)
        {
            tmpLength += 8;
        }
        buildAsnHeader(out, getType(), 1 + (tmpLength >> 3));
        while (tmpLength >= 0)
        {
            // Bytes go out most significant first.
            byte b = (byte) ((value >> tmpLength) & mask);
            out.write(b);
            tmpLength -= 8;
        }
    }
}
