/*
 * Holds the six SNMPv3 security parameters and converts them to and from encoded bytes.
 * createByteArray writes them as one ASN sequence in fixed order: authoritative engine ID, boots,
 * time, user name, authentication parameters and privacy parameters. Null byte arrays are written
 * as empty octet strings. init reads the same order back, unwrapping one extra level of sequence
 * if present and turning AsnNull elements into defaults. SnmpMessage fills the fields through the
 * setters before encoding and reads them after decoding.
 */
package ca.telsatra.snmp.Core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SnmpSecurityParameters {

    /**
     * Null means absent; createByteArray still emits an empty octet string in its place.
     */
    private byte[] msgAuthoritativeEngineID = null;
    private int msgAuthoritativeEngineBoots = 0;
    private int msgAuthoritativeEngineTime = 0;
    /**
     * init stores an empty array, not null, when this element is AsnNull.
     */
    private byte[] msgUserName = null;
    private byte[] msgAuthenticationParameters = null;
    private byte[] msgPrivacyParameters = null;

    /**
     * Every field is added whether set or not, so the encoded sequence always has six elements in
     * the same order that init reads.
     */
    public byte[] createByteArray() {

        AsnSequence sequence = new AsnSequence();
        if (msgAuthoritativeEngineID != null)
            sequence.add(new AsnOctets(msgAuthoritativeEngineID));
        else
            sequence.add(new AsnOctets(new byte[0]));
        sequence.add(new AsnInteger(msgAuthoritativeEngineBoots));
        sequence.add(new AsnInteger(msgAuthoritativeEngineTime));
        if (msgUserName != null)
            sequence.add(new AsnOctets(msgUserName));
        else
            sequence.add(new AsnOctets(new byte[0]));
        if (msgAuthenticationParameters != null)
            sequence.add(new AsnOctets(msgAuthenticationParameters));
        else
            sequence.add(new AsnOctets(new byte[0]));
        if (msgPrivacyParameters != null)
            sequence.add(new AsnOctets(msgPrivacyParameters));
        else
            sequence.add(new AsnOctets(new byte[0]));

        // The sequence is written to an in-memory buffer, whose bytes are the result.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            sequence.write(bos);
        } catch (IOException ex) {
        }

        return bos.toByteArray();
    }

    public byte[] getMsgAuthenticationParameters() {
        return msgAuthenticationParameters;
    }

    public int getMsgAuthoritativeEngineBoots() {
        return msgAuthoritativeEngineBoots;
    }

    public byte[] getMsgAuthoritativeEngineID() {
        return msgAuthoritativeEngineID;
    }

    public int getMsgAuthoritativeEngineTime() {
        return msgAuthoritativeEngineTime;
    }

    public byte[] getMsgPrivacyParameters() {
        return msgPrivacyParameters;
    }

    public byte[] getMsgUserName() {
        return msgUserName;
    }

    /**
     * byteSP must not be null, since its length is read first. Elements are read by position from
     * 0 to 5, and each one that is not AsnNull is cast to the expected ASN type.
     */
    public void init(byte[] byteSP) throws IOException {

        AsnSequence sequence = null;
        ByteArrayInputStream bis = null;

        bis = new ByteArrayInputStream(byteSP, 0, byteSP.length);
        sequence = new AsnSequence(bis, byteSP.length);

        // the parameters may be wrapped in an extra sequence
        AsnObject tmpObj = sequence.getObj(0);
        // If the first element is itself a sequence, parsing continues inside it, so both a bare
        // and a wrapped parameter sequence are accepted.
        if (tmpObj instanceof AsnSequence)
            sequence = (AsnSequence) tmpObj;

        tmpObj = sequence.getObj(0);
        if (tmpObj instanceof AsnNull)
            msgAuthoritativeEngineID = null;
        else
            msgAuthoritativeEngineID = ((AsnOctets) tmpObj).getValue();
        tmpObj = sequence.getObj(1);
        // AsnNull boots or time become 0; other values are read as a long and cast to int, which
        // keeps only the low 32 bits.
        if (tmpObj instanceof AsnNull)
            msgAuthoritativeEngineBoots = 0;
        else
            msgAuthoritativeEngineBoots = (int)((AsnInteger) tmpObj).getValue();
        tmpObj = sequence.getObj(2);
        if (tmpObj instanceof AsnNull)
            msgAuthoritativeEngineTime = 0;
        else
            msgAuthoritativeEngineTime = (int)((AsnInteger) tmpObj).getValue();
        tmpObj = sequence.getObj(3);
        if (tmpObj instanceof AsnNull)
            msgUserName = new byte[0];
        else
            msgUserName = ((AsnOctets) tmpObj).getValue();
        tmpObj = sequence.getObj(4);
        if (tmpObj instanceof AsnNull)
            msgAuthenticationParameters = null;
        else
            msgAuthenticationParameters = ((AsnOctets) tmpObj).getValue();
        tmpObj = sequence.getObj(5);
        if (tmpObj instanceof AsnNull)
            msgPrivacyParameters = null;
        else
            msgPrivacyParameters = ((AsnOctets) tmpObj).getValue();
    }

    public void setMsgAuthenticationParameters(byte[] params) {
        msgAuthenticationParameters = params;
    }

    public void setMsgAuthoritativeEngineBoots(int boots) {
        msgAuthoritativeEngineBoots = boots;
    }

    public void setMsgAuthoritativeEngineID(byte[] engineID) {
        msgAuthoritativeEngineID = engineID;
    }

    public void setMsgAuthoritativeEngineTime(int time) {
        msgAuthoritativeEngineTime = time;
    }

    public void setMsgPrivacyParameters(byte[] params) {
        msgPrivacyParameters = params;
    }

    public void setMsgUserName(byte[] userName) {
        msgUserName = userName;
    }
}
