/*
 * Holds an octet string as a byte array and writes it as a header followed by the raw bytes. The
 * char and String forms keep only the low 8 bits of each character.
 */
package ca.telsatra.snmp.Core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encode and Decode a Octet String.
 */

public class AsnOctets extends AsnObject
{
    byte[] value = null;

    /**
     * Constructor with an input stream.
     */

    public AsnOctets(InputStream in, int len)
                throws IOException
    {
        setType(STRING);
        value = new byte[len];
        // A short read prints both counts and throws IOException, so construction fails.
        int read = in.read(value, 0, len);

        if (read != len)
        {
            System.out.println(new StringBuffer("*************AsnOctets  exception ").append(read).append(
                               " len : ").append(len).toString());
            throw new IOException("AsnOctet: could not read input stream");
        }

    }

    /**
     * Constructor with a String
     *
     */

    public AsnOctets(String value)
    {
        this(value.toCharArray());
        setType(STRING);
     }

    /** Constructor with bytes.
     *
     */

    public AsnOctets(byte[] value)
    {
        // Stores the given array itself, so later changes to it show in this object.
        this.value = value;
        setType(STRING);
    }

    public AsnOctets(char[] value)
    {
        setValue(value);
        setType(STRING);
    }

    public byte[] getValue()
    {
       return(value);
    }

    public void setValue(String value)
    {
        setValue(value.toCharArray());
    }

    public void setValue(byte[] value)
    {
        this.value = value;
    }

    public void setValue(char[] value)
    {
        this.value = new byte[value.length];
        for (int i = 0; i < value.length; i++)
        {
            // The cast keeps the low 8 bits, so a char above U+00FF loses its high byte.
            this.value[i] = (byte) value[i];
        }
    }

    public int size()
    {
        return(value.length);
    }

    public String toString(String suffix)
    {
        // A high byte of 0 maps each byte to a char from U+0000 to U+00FF, reversing
        // setValue(char[]) for such chars.
        return(new String(value, 0));
    }

    public void write(OutputStream out)
                throws IOException
    {
        buildAsnHeader(out, getType(), size());

        for (int i = 0; i < value.length; i++)
        {
            out.write(value[i]);
        }
    }
}
