/*
 * Decodes tag-length-value elements from a byte stream into typed AsnObject instances, and renders
 * tags and bytes as text for diagnostics. extractAsnObject reads one tag byte and a length through
 * AsnObject.readLength. It then copies exactly that many content bytes into a private buffer and
 * passes them to createAsnObjectInstance, which picks the concrete class by tag and stamps the tag
 * onto the result. asnType2String, bytes2String and both toHex methods are standalone formatters
 * that share the hex_v digit table. Every method is static.
 */
package ca.telsatra.snmp.Core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is the class which creates all the objects, This is what you should
 * use.
 */

public abstract class AsnFactory
{
    /**
     * Digit lookup for toHex: index n holds the uppercase hex character for nibble value n, so
     * only indexes 0 to 15 are used.
     */
    protected static final char[] hex_v =
    {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F',
    };

    /**
     * Maps a tag byte to a constant name followed by the tag in two hex digits; for example (byte)
     * 0xA0 matches GET_REQ_MSG and yields GET_REQ_MSG(A0).
     */
    public static String asnType2String(byte asnType)
    {
        // Several constants share a value (INTEGER equals ASN_INTEGER, ASN_NOSUCHOBJECT equals
        // ASN_CONTEXT), so the printed name is whichever label is listed here, e.g. tag 2 prints
        // as ASN_INTEGER(02).
        switch (asnType)
        {
            case AsnObject.ASN_BOOLEAN:
                return(new StringBuffer("ASN_BOOLEAN(").
                             append(toHex(asnType)).
                             append(")").toString());

            case AsnObject.ASN_INTEGER:
                return(new StringBuffer("ASN_INTEGER(").
                             append(toHex(asnType)).
                             append(")").toString());

            case AsnObject.ASN_BIT_STR:
                return(new StringBuffer("ASN_BIT_STR(").
                             append(toHex(asnType)).
                             append(")").toString());

            case AsnObject.ASN_OCTET_STR:
                return(new StringBuffer("ASN_OCTET_STR(").
                             append(toHex(asnType)).
                             append(")").toString());

            case AsnObject.ASN_NULL:
                return(new StringBuffer("ASN_NULL(").
                             append(toHex(asnType)).
                             append(")").toString());

            case AsnObject.ASN_OBJECT_ID:
                return(new StringBuffer("ASN_OBJECT_ID(").
                             append(toHex(asnType)).
                             append(")").toString());

            case AsnObject.ASN_SEQUENCE:
                return(new StringBuffer("ASN_SEQUENCE(").
                             append(toHex(asnType)).
                             append(")").toString());

            case AsnObject.ASN_SET:
                return(new StringBuffer("ASN_SET(").
                             append(toHex(asnType)).
                             append(")").toString());

            case AsnObject.ASN_UNIVERSAL:
                return(new StringBuffer("ASN_UNIVERSAL(").
                             append(toHex(asnType)).
                             append(")").toString());

            case AsnObject.ASN_CONTEXT:
                return(new StringBuffer("ASN_CONTEXT(").
                             append(toHex(asnType)).
                             append(")").toString());

            case AsnObject.ASN_PRIVATE:
                return(new StringBuffer("ASN_PRIVATE(").
                             append(toHex(asnType)).
                             append(")").toString());

            case AsnObject.ASN_CONSTRUCTOR:
                return(new StringBuffer("ASN_CONSTRUCTOR(").
                             append(toHex(asnType)).
                             append(")").toString());

            case AsnObject.ASN_EXTENSION_ID:
                return(new StringBuffer("ASN_EXTENSION_ID(").
                             append(toHex(asnType)).
                             append(")").toString());

            case AsnObject.CONS_SEQ:
                return(new StringBuffer("CONS_SEQ(").
                             append(toHex(asnType)).
                             append(")").toString());

            case AsnObject.IPADDRESS:
                return(new StringBuffer("IPADDRESS(").
                             append(toHex(asnType)).
                             append(")").toString());

            case AsnObject.COUNTER:
                return(new StringBuffer("COUNTER(").
                             append(toHex(asnType)).
                             append(")").toString());

            case AsnObject.GAUGE:
                return(new StringBuffer("GAUGE(").
                             append(toHex(asnType)).
                             append(")").toString());

            case AsnObject.TIMETICKS:
                return(new StringBuffer("TIMETICKS(").
                             append(toHex(asnType)).
                             append(")").toString());

            case AsnObject.OPAQUE:
                return(new StringBuffer("OPAQUE(").
                             append(toHex(asnType)).
                             append(")").toString());

            case AsnObject.GET_REQ_MSG:
                return(new StringBuffer("GET_REQ_MSG(").
                             append(toHex(asnType)).
                             append(")").toString());

            case AsnObject.GETNEXT_REQ_MSG:
                return(new StringBuffer("GETNEXT_REQ_MSG(").
                             append(toHex(asnType)).
                             append(")").toString());

            case AsnObject.GET_RSP_MSG:
                return(new StringBuffer("GET_RSP_MSG(").
                             append(toHex(asnType)).
                             append(")").toString());

            case AsnObject.SET_REQ_MSG:
                return(new StringBuffer("SET_REQ_MSG(").
                             append(toHex(asnType)).
                             append(")").toString());

            case AsnObject.TRP_REQ_MSG:
                return(new StringBuffer("TRP_REQ_MSG(").
                             append(toHex(asnType)).
                             append(")").toString());

            case AsnObject.GET_BULK_MSG:
                return(new StringBuffer("GET_BULK_MSG(").
                             append(toHex(asnType)).
                             append(")").toString());

            // Unlisted tags such as INFO_REQ_MSG, SNMPV2_TRAP, REPORT and COUNTER64 print as a
            // signed decimal, so (byte) 0xA8 gives Unknown ASN type '-88'.
            default:
                return(new StringBuffer("Unknown ASN type '")
                             .append(asnType)
                             .append("'").toString());
        }
    }

    /**
     * Writes each byte as the char of the same numeric value followed by a comma, and a space for
     * any whitespace byte; {0x41, 0x20, 0x42} gives "A, ,B,".
     */
    public static String bytes2String(byte[] bytes)
    {
        StringBuffer tmp = new StringBuffer();
        for (int i = 0; i < bytes.length; i++)
        {
            if (Character.isWhitespace((char) bytes[i]))
            {
                tmp.append(" ,");
            }
            else
            {
                tmp.append((char) bytes[i]).append(",");
            }
        }
        return(tmp.toString());
    }

    /**
     * Builds the object for one element whose content bytes are already isolated in in; asnLength
     * is the content length. Integer, OID, sequence, octet and unsigned branches read that
     * content, while the null-like branches consume nothing.
     */
    protected static AsnObject createAsnObjectInstance(InputStream in,
                                                       byte asnType,
                                                       int asnLength)
                                                       throws IOException
    {
        AsnObject retVar = null;
        switch (asnType)
        {
            case AsnObject.ASN_NULL:
                retVar = new AsnNull(in, asnLength);
                break;

            case AsnObject.INTEGER:
                retVar = new AsnInteger(in, asnLength);
                break;

            case AsnObject.OBJID:
                retVar = new AsnOID(in, asnLength);
                break;

            case AsnObject.GET_REQ_MSG:
            case AsnObject.GETNEXT_REQ_MSG:
            case AsnObject.GET_RSP_MSG:
            case AsnObject.SET_REQ_MSG:
            case AsnObject.TRP_REQ_MSG:
            case AsnObject.GET_BULK_MSG:
            case AsnObject.INFO_REQ_MSG:
            case AsnObject.SNMPV2_TRAP:
            case AsnObject.CONS_SEQ:
            case AsnObject.REPORT:
            {
                retVar = new AsnSequence(in, asnLength);
                break;
            }

            // IP addresses are kept as raw octets, the same as strings.
            case AsnObject.STRING:
            case AsnObject.IPADDRESS:
            {
                retVar = new AsnOctets(in, asnLength);
                break;
            }

            // These exception values carry no content, so the object is built from the tag alone.
            case AsnObject.ASN_NOSUCHOBJECT:
            case AsnObject.ASN_ENDOFMIBVIEW:
            {
                retVar = new AsnNull(asnType);
                break;
            }

            case AsnObject.COUNTER:
            case AsnObject.GAUGE:
            case AsnObject.TIMETICKS:
            case AsnObject.COUNTER64:
            {
                retVar = new AsnUnsignedInteger(in, asnLength);
                break;
            }

            // Any other tag, such as OPAQUE or ASN_NOSUCHINSTANCE, becomes an AsnNull and its
            // content bytes are left unread.
            default:
            {
            	retVar = new AsnNull(in, asnLength);
                break;
            }
        }
        if (retVar != null)
        {
            // Stamping asnType last overrides the type each constructor set, so an IPADDRESS
            // decoded by AsnOctets keeps tag 0x40 instead of STRING and is written back with that
            // tag.
            retVar.setType(asnType);
        }
        return(retVar);
    }

    /**
     * Extract one Asn Object. Only supports ASN types that are of the form:
     *   <ASN Type><length><object>
     * like String, int, etc.
     */
    public static AsnObject extractAsnObject(InputStream in)
                                                       throws IOException

    {
        byte asnType;
        int asnLength;
        byte[] asnData;
        // Placeholder returned when the content is empty or cannot be read in full; it still
        // receives the tag read below.
        AsnObject retVar = new AsnNull();
        // Null here means the stream reported nothing available to read.
        if (in.available() == 0)
        {
            return(null);
        }
        asnType = (byte) in.read();
        retVar.setType(asnType);
        // readLength consumes the short or long length form, leaving in at the first content byte.
        asnLength = AsnObject.readLength(in);
        // A zero length, as in the bytes 05 00, skips the content read and returns the placeholder
        // carrying tag 05.
        if (asnLength != 0)
        {
            int realRead = 0;

            asnData = new byte[asnLength];
            if (asnLength > 0)
            {
                // One read call may deliver fewer bytes than requested; realRead then differs and
                // the placeholder is returned instead of a partial object.
                realRead = in.read(asnData, 0, asnLength);
            }
            if (realRead == asnLength)
            {
                // Decoding from a private copy of exactly asnLength bytes keeps the constructor
                // from reading past this element and leaves in just after it. For 02 01 05, the
                // buffer holds one byte and an AsnInteger of 5 results.
                retVar = createAsnObjectInstance(new ByteArrayInputStream(asnData),
                   asnType,
                   asnLength);
            }
        }
        return(retVar);
    }

    /**
     * Masking after sign extension keeps both indexes within 0 to 15, so (byte) 0xA0 gives "A0".
     */
    public static String toHex(byte b)
    {
        return(new StringBuffer()
             .append(hex_v[(b&0xf0)>>4])
             .append(hex_v[b&0x0f])
             .toString());
    }

    /**
     * Each byte's two hex digits are followed by a comma: {0x30, 0x0A} gives "30,0A,", and an
     * empty array gives an empty string.
     */
    public static String toHex(byte[] b)
    {
        StringBuffer tmp = new StringBuffer();
        for (int i = 0; i < b.length; i++)
        {
            tmp.append(toHex(b[i])).append(",");
        }
        return(tmp.toString());
    }
}
