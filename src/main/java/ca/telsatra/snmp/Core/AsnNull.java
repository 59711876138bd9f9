/*
 * Represents a value-less element that keeps only a tag and writes that tag with a zero length.
 */
package ca.telsatra.snmp.Core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  Encode and decode a null object. This is actually very easy.
 */

public class AsnNull
    extends AsnObject
{
    public AsnNull()
    {
        setType(NULLOBJ);
    }

    public AsnNull(byte intType)
    {
        setType(intType);
    }

    /**
     * Consumes nothing from in, and len is ignored.
     */
    public AsnNull(InputStream in, int len)
    {
        setType(NULLOBJ);
    }

    public String toString(String suffix)
    {
        return("AsnNull");
    }

    public void write(OutputStream out)
                throws IOException
    {
        buildAsnHeader(out, getType(), 0);
    }
}
