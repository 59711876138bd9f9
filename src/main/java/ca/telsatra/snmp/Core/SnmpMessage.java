/*
 * Converts SNMP messages between this object and AsnSequence trees, in both directions.
 * createAsnSequence encodes SNMPv1 and v2c as [version, community, PDU]. It encodes SNMPv3 as an
 * SnmpV3Header sequence that carries the serialized security parameters, followed by a scoped PDU
 * [contextEngineID, contextName, PDU], which is encrypted into octets when the privacy flag is
 * set. init decodes the same layouts and, while isAgent is true, checks the sender against the
 * SecurityInterface, stopping at the first failure with errorStatus and secFailureReason set. The
 * auth, privacy and report flags share the first byte of v3header's msgFlags, and the header is
 * created on first use.
 */
package ca.telsatra.snmp.Core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Observable;

/**
 * This class represents complex snmp message structure.
 *
 * Versions supported: SNMPv1, SNMPv2c and SNMPv3.
 */
public class SnmpMessage extends Observable {

    /**
     * Defaults to 1; createAsnSequence and init branch only on the value 3, so any other value
     * takes the community-string layout.
     */
    long snmp_version = 1L;
    String community = "public";
    /**
     * Stays null when decoding fails before the PDU is built, and is reset to null by the
     * discovery and time-window checks at the end of init.
     */
    protected SnmpPdu pdu = null;
    /**
     * Created lazily by the flag setters and by createAsnSequence, or by init for v3 input; the
     * flag getters report false while it is null.
     */
    SnmpV3Header v3header = null;
    /**
     * Must be set before a v3 message is encoded, since createAsnSequence calls methods on it
     * without a null check.
     */
    SnmpSecurityParameters securityParameters = null;
    byte[] contextEngineID = null;
    byte[] contextName = null;
    byte[] authPassword = null;
    /**
     * Filled by init from the SecurityInterface when the user's profile requires privacy, or
     * fetched lazily by createAsnSequence; once set, it is reused by later encodes.
     */
    byte[] encryptPassword = null;
    byte[] userName = null;
    /**
     * Set by init from the SecurityInterface only when the user profile requires authentication;
     * otherwise it keeps its previous value.
     */
    int authAlgorithm = 0;
    /**
     * True by default, so init runs the user-profile, security-level, engine-ID and time checks,
     * and createAsnSequence stamps the local engine ID, boots and time into the security
     * parameters.
     */
    boolean isAgent = true;
    /**
     * Set by init when an authenticated v3 request uses the user name "initial", or has boots and
     * time both zero.
     */
    boolean discoveryPhase = false;
    /**
     * Holds one of the SecurityInterface usmStats constants, naming which v3 check failed; it is
     * always set together with errorStatus 16.
     */
    String secFailureReason = null;
    /**
     * init sets 5 when the message layout cannot be read and 16 when a v3 security check fails; 0
     * means no failure was recorded.
     */
    int errorStatus = 0;

    public SnmpMessage() {

    }

    /**
     * Create an SNMPMessage from a decoded ASN sequence.
      */
    public SnmpMessage(AsnSequence sequence, SecurityInterface si) {
        // Decodes at once with isAgent at its default of true, so the agent-side security checks
        // run during construction.
        init(sequence, si);
    }

    /**
     * Create AsnSequence out of this class.
     */
    public AsnSequence createAsnSequence(SecurityInterface si) {

        AsnSequence sequence        = null;

        // create top-level sequence to which SNMP message will be coded
        if (snmp_version == 3L) {
            // Created here if no flag setter ran, so an unconfigured message is encoded with the
            // header's default flags.
            if (v3header == null)
                v3header = new SnmpV3Header();

            // msgFlags bit 0x01: authentication
            if ((v3header.getMsgFlags()[0] & 1) != 0) {
                // Twelve zero bytes go in as the authentication parameters; this method computes
                // no digest, so they stay zero in the encoded output.
                byte[] tmp = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                securityParameters.setMsgAuthenticationParameters(tmp);
            }
            // As agent, the local engine is written as authoritative. Boots and time are copied
            // too, unless the user name is "initial"; in that case securityParameters keeps
            // whatever values it already holds.
            if (isAgent) {
                securityParameters.setMsgAuthoritativeEngineID(si.getEngineID());
                if (!"initial".equals(new String(securityParameters.getMsgUserName()))) {
                    securityParameters.setMsgAuthoritativeEngineBoots(
                                            (int) si.getEngineBoots());
                    securityParameters.setMsgAuthoritativeEngineTime(
                                            (int) si.getEngineTime());
                }
            }
            // The security parameters are serialized only after the fields above are set, so later
            // changes to them are not reflected in this sequence.
            v3header.setMsgSecurityParameters(securityParameters.createByteArray());
            sequence = v3header.createAsnSequence();
        } else {    /* it's SNMPv1 or SNMPv2c */
            sequence = new AsnSequence();
            sequence.add(new AsnInteger(snmp_version));
            sequence.add(new AsnOctets(community));
        }

        // append PDU
        if (pdu != null) {
            if (snmp_version == 3L) {
                AsnSequence scopedPDU = new AsnSequence();
                // Null context fields are encoded as empty octet strings, so the scoped PDU always
                // has three elements in fixed order.
                if (contextEngineID != null)
                    scopedPDU.add(new AsnOctets(contextEngineID));
                else
                    scopedPDU.add(new AsnOctets(new byte[0]));

                if (contextName != null)
                    scopedPDU.add(new AsnOctets(contextName));
                else
                    scopedPDU.add(new AsnOctets(new byte[0]));

                scopedPDU.add(pdu.createAsnSequence());

                // msgFlags bit 0x02: privacy
                if ((v3header.getMsgFlags()[0] & 2) != 0) {
                    // With privacy, the whole scoped PDU is BER-encoded to bytes and encrypted
                    // with the user's encryption password and the message's privacy parameters.
                    // The result is appended as a single octet string instead of a sequence.
                    byte[] msgPrivacyParameters = securityParameters.getMsgPrivacyParameters();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    try {
                        scopedPDU.write(bos);
                        bos.close();
                    } catch(Exception e) {}
                    byte[] tobeEncrypted = bos.toByteArray();
                    // The password is fetched from si only if none was set or loaded earlier, and
                    // it stays cached in the field afterwards.
                    if (encryptPassword == null)
                        encryptPassword = si.getEncryptionPassword(
                                            securityParameters.getMsgUserName());
                    Encryptor encryptor = new Encryptor(
                                        tobeEncrypted, encryptPassword);
                    // mode 0: encrypt
                    encryptor.init(0, msgPrivacyParameters);
                    byte[] encrypted = encryptor.doFinal();
                    sequence.add(new AsnOctets(encrypted));
                } else {
                    sequence.add(scopedPDU);
                }
            } else {
                // v1 and v2c PDUs follow the community directly, with no scoped wrapper.
                sequence.add(pdu.createAsnSequence());
            }
        }
        return sequence;
    }

    public int getAuthAlgorithm() {
        return authAlgorithm;
    }

    public boolean getAuthMode() {

        // Reads bit 0x01 of the first msgFlags byte; without a header, the message counts as
        // unauthenticated.
        if (v3header == null)
            return false;
        else {
            if ((v3header.getMsgFlags()[0] & 1) != 0)
                return true;
            else
                return false;
        }
    }

    public byte[] getAuthPassword() {
        return authPassword;
    }

    public String getCommunity() {
        return community;
    }

    public byte[] getContextEngineID() {
        return contextEngineID;
    }

    public byte[] getContextName() {
        return contextName;
    }

    public boolean getEncryptionMode() {

        // Reads bit 0x02 of the first msgFlags byte; without a header, the message counts as
        // unencrypted.
        if (v3header == null)
            return false;
        else {
            if ((v3header.getMsgFlags()[0] & 2) != 0)
                return true;
            else
                return false;
        }
    }

    public SnmpPdu getPdu() {
        return pdu;
    }

    public SnmpSecurityParameters getSecurityParameters() {
        return securityParameters;
    }

    public long getSnmpVersion() {
        return snmp_version;
    }

    public byte[] getUserName() {
        return userName;
    }

    /**
     * Decodes the sequence into this object's fields, running checks in a fixed order. The order
     * is: version, v3 header and security parameters, agent profile and security-level checks,
     * decryption and scoped PDU, PDU construction, then engine ID, discovery and time-window
     * checks. Each failure returns at once, so fields that later steps would set keep their prior
     * values.
     */
    public void init(AsnSequence sequence, SecurityInterface si) {

        AsnObject pduObj = null;
        // Element 0 must be an AsnInteger version in every layout; anything else ends decoding
        // with errorStatus 5.
        AsnObject snmpVersionObj = sequence.getObj(0);

        // init SNMP version
        if (snmpVersionObj != null && snmpVersionObj instanceof AsnInteger) {
            snmp_version = ((AsnInteger) snmpVersionObj).getValue();
        } else {
            System.out.println("Bad PDU format, cann't retrieve SNMP version");
            errorStatus = 5;
            return;
        }

        if (snmp_version == 3L) {
            v3header = new SnmpV3Header();
            // The header reads its own parts out of the same top-level sequence; the scoped PDU is
            // taken from index 3 further down.
            v3header.init(sequence);

            securityParameters = new SnmpSecurityParameters();
            try {
                // Only an IOException from parsing the security parameters is caught here; other
                // exceptions thrown while decoding reach the caller.
                securityParameters.init(v3header.getMsgSecurityParameters());
            } catch (IOException e) {
                System.out.println("Bad PDU format, cann't retrieve security parameters.");
                // dropped without a report
                isReportRequired(false);
                errorStatus = 5;
                return;
            }

            if (isAgent) {
                // A v3 message decoded as agent without a SecurityInterface stops here, with
                // errorStatus still 0 and no PDU built.
                if (si == null) {
                    System.err.println("Security interface implementation is missing.");
                    return;
                }
                // check the user's security profile
                int userProfile = 0;
                // A discovery request, meaning user "initial" with no authoritative engine ID, is
                // accepted as a valid user without consulting si; every other user name is looked
                // up.
                if ("initial".equals(new String(securityParameters.getMsgUserName())) &&
                    securityParameters.getMsgAuthoritativeEngineID() == null)
                    userProfile = SecurityInterface.VALID_USER;
                else
                    userProfile = si.getUserProfile(securityParameters.getMsgUserName());

                // VALID_USER, AUTH_REQUIRED and ENCRYPT_REQUIRED are tested as separate bits of
                // the one profile value.
                if ((userProfile & SecurityInterface.VALID_USER) == 0) {
                    System.err.println("Unknown user name " + new String(securityParameters.getMsgUserName()));
                    secFailureReason = SecurityInterface.usmStatsUnknownUserNames;
                    errorStatus = 16;
                    return;
                }

                // authenticate
                boolean flag = (userProfile & SecurityInterface.AUTH_REQUIRED) != 0;
                // The check needs an exact match. A profile requiring authentication rejects a
                // message without the auth flag, and a profile not requiring it rejects a message
                // that has the flag set.
                if (flag != ((v3header.getMsgFlags()[0] & 1) != 0)) {
                    System.err.println("Authentication is required for user " + new String(securityParameters.getMsgUserName()));
                    secFailureReason = SecurityInterface.usmStatsUnsupportedSecLevels;
                    errorStatus = 16;
                    return;
                }
                // authAlgorithm is looked up only for users whose profile requires authentication;
                // for others it keeps its earlier value.
                if (flag)
                    authAlgorithm = si.getAuthenticationAlgorithm(securityParameters.getMsgUserName());

                // privacy
                if (securityParameters.getMsgAuthoritativeEngineBoots() != 0 ||
                    securityParameters.getMsgAuthoritativeEngineTime() != 0) {
                    flag = (userProfile & SecurityInterface.ENCRYPT_REQUIRED) != 0;
                    if (flag != ((v3header.getMsgFlags()[0] & 2) != 0)) {
                        System.err.println("Encryption is required for user " + new String(securityParameters.getMsgUserName()));
                        secFailureReason = SecurityInterface.usmStatsUnsupportedSecLevels;
                        errorStatus = 16;
                        return;
                    }
                    if (flag)
                        encryptPassword = si.getEncryptionPassword(securityParameters.getMsgUserName());
                }
            }

            // Index 3 holds the scoped PDU: a sequence in plaintext, or an octet string when the
            // privacy flag is set.
            AsnObject scopedPDUObj = sequence.getObj(3);
            if ((v3header.getMsgFlags()[0] & 2) != 0) {
                byte[] msgPrivacyParameters = securityParameters.getMsgPrivacyParameters();
                // For example, a privacy-flagged message with boots and time both zero skips the
                // privacy check above. It reaches here with no password, unless one was set
                // beforehand, and fails with usmStatsUnsupportedSecLevels.
                if (encryptPassword == null) {
                    System.err.println("encryption password for user " + new String(securityParameters.getMsgUserName()) + " is missing.");
                    secFailureReason = SecurityInterface.usmStatsUnsupportedSecLevels;
                    errorStatus = 16;
                    return;
                }
                // The cast assumes an octet string at index 3 whenever the privacy flag is set.
                Encryptor encryptor = new Encryptor(((AsnOctets) scopedPDUObj).getValue(), encryptPassword);
                // mode 1: decrypt
                encryptor.init(1, msgPrivacyParameters);

                byte[] decrypted = encryptor.doFinal();

                ByteArrayInputStream bis = new ByteArrayInputStream(
                                        decrypted, 0, decrypted.length);

                try {
                    // The decrypted bytes are parsed back into an ASN object, which replaces the
                    // octet string and goes through the same sequence check below; a parse
                    // exception counts as a decryption error.
                    scopedPDUObj = AsnFactory.extractAsnObject(bis);
                } catch (Exception e) {
                    secFailureReason = SecurityInterface.usmStatsDecryptionErrors;
                    errorStatus = 16;
                    return;
                }
            }
            // A plaintext message whose index 3 is not a sequence is reported with the same
            // usmStatsDecryptionErrors reason as a failed decryption.
            if (scopedPDUObj == null || !(scopedPDUObj instanceof AsnSequence)) {
                System.out.println("Bad format, cann't retrieve scoped PDU.");
                secFailureReason = SecurityInterface.usmStatsDecryptionErrors;
                errorStatus = 16;
                return;
            } else {
                AsnSequence scopedPDU = (AsnSequence) scopedPDUObj;
                AsnObject tmp = scopedPDU.getObj(0);
                // AsnNull context fields map to null; any other element is read as AsnOctets.
                if (tmp instanceof AsnNull)
                    contextEngineID = null;
                else
                    contextEngineID = ((AsnOctets) tmp).getValue();
                tmp = scopedPDU.getObj(1);
                if (tmp instanceof AsnNull)
                    contextName = null;
                else
                    contextName = ((AsnOctets) tmp).getValue();
                pduObj = scopedPDU.getObj(2);
                // An AsnNull PDU element leaves pduObj null, which the check below treats as a
                // format error with errorStatus 5.
                if (pduObj instanceof AsnNull)
                    pduObj = null;
                else
                    pduObj = (AsnSequence) pduObj;
            }
        } else {    /* it's SNMPv1 or SNMPv2c */
            // init SNMP community name
            community = ((AsnOctets) sequence.getObj(1)).toString();

            // In the v1/v2c layout, index 1 is the community string and index 2 the PDU sequence.
            pduObj = sequence.getObj(2);
        }

        if (pduObj instanceof AsnSequence) {
            AsnSequence pd = (AsnSequence) pduObj;

            // Only the v1 trap tag gets SnmpTrapPdu; every other tag, v2 traps and reports
            // included, is decoded as SnmpGetSetPdu.
            switch (pd.getType()) {
                // SNMPv1 trap
                case AsnObject.TRP_REQ_MSG:
                    pdu = new SnmpTrapPdu(pd);
                    break;
                default:
                    pdu = new SnmpGetSetPdu(pd);
                    break;
            }
            // Wakes one thread waiting on this object's monitor once a PDU exists; this is the
            // monitor notify, not Observable's notifyObservers.
            synchronized(this) {
                notify();
            }
        } else {
            System.out.println("Bad PDU format, cann't retrieve PDU.");
            errorStatus = 5;
            return;
        }

        // These checks run only after the PDU is built, and only for an authenticated v3 message
        // that is received as agent and is not an SNMPv2 trap.
        if (isAgent && getAuthMode() && snmp_version == 3L &&
            pdu.getMsgType() != AsnObject.SNMPV2_TRAP) {

            // The engine ID must be present and, once both sides are turned into strings with the
            // platform default charset, equal to the local engine ID from si.
            if (securityParameters.getMsgAuthoritativeEngineID() == null) {
                System.err.println("Authoritative EngineID is mandatory.");
                secFailureReason = SecurityInterface.usmStatsUnknownEngineIDs;
                errorStatus = 16;
                return;
            } else if (!(new String(
                        securityParameters.getMsgAuthoritativeEngineID())).
                        equals(new String(si.getEngineID()))) {
                System.err.println("EngineID " + new String(
                    securityParameters.getMsgAuthoritativeEngineID()) + " is invalid.");
                secFailureReason = SecurityInterface.usmStatsUnknownEngineIDs;
                errorStatus = 16;
                return;
            }

            // Discovery requests, whether by user "initial" or with zero boots and time, must
            // carry no variable bindings. A non-empty list drops the PDU with errorStatus 16 but
            // no secFailureReason, and discoveryPhase is set either way.
            if ("initial".equals(new String(securityParameters.getMsgUserName()))) {
                if (((SnmpGetSetPdu) pdu).getVarBinds().size() != 0 ) {
                    System.err.println("Discovery phase requests should not have name value pairs.");
                    pdu = null;
                    errorStatus = 16;
                }
                discoveryPhase = true;
            } else if (securityParameters.getMsgAuthoritativeEngineBoots() == 0 &&
                        securityParameters.getMsgAuthoritativeEngineTime() == 0) {
                if (((SnmpGetSetPdu) pdu).getVarBinds().size() != 0 ) {
                    System.err.println("Discovery phase requests should not have name value pairs.");
                    pdu = null;
                    errorStatus = 16;
                }
                discoveryPhase = true;
            } else {
                // The difference is taken as a long and made absolute. For example, local time
                // 1000 and message time 1200 give 200, above 150, so the message fails with
                // usmStatsNotInTimeWindows; a message time of 1100 gives 100 and passes.
                long timeWindow = (int) si.getEngineTime() - securityParameters.getMsgAuthoritativeEngineTime();
                if (timeWindow < 0)
                    timeWindow = -timeWindow;
                // Boots must match exactly; a mismatch fails even when the times are equal.
                boolean ok = ((int) si.getEngineBoots()) == securityParameters.getMsgAuthoritativeEngineBoots();
                if (!ok || timeWindow > 150) {
                    System.err.println("Timing isn't synchronized.");
                    secFailureReason = SecurityInterface.usmStatsNotInTimeWindows;
                    errorStatus = 16;
                    pdu = null;
                }
            }
        }
    }

    public boolean isReportRequired() {

        // Reads bit 0x04 of the first msgFlags byte; without a header, no report is required.
        if (v3header == null)
            return false;
        else {
            if ((v3header.getMsgFlags()[0] & 4) != 0)
                return true;
            else
                return false;
        }
    }

    /**
     * Sets or clears bit 0x04, creating a default header if needed. For example, flags 0x07 with
     * false become 0x07 & 0xfb = 0x03, leaving the auth and privacy bits untouched.
     */
    public void isReportRequired(boolean isReportRequired) {

        if (v3header == null)
            v3header = new SnmpV3Header();

        byte[] msgFlags = v3header.getMsgFlags();
        if (isReportRequired) {
            msgFlags[0] |= 4;
        } else {
            msgFlags[0] &= 0xfb;
        }
        // The modified array is stored back through setMsgFlags, so the change does not depend on
        // getMsgFlags returning the header's own array.
        v3header.setMsgFlags(msgFlags);
    }

    public void setAuthAlgorithm(int authAlgorithm) {
        this.authAlgorithm = authAlgorithm;
    }

    /**
     * Sets or clears bit 0x01 only; the mask 0xfe keeps the other flag bits, so 0x03 with false
     * becomes 0x02.
     */
    public void setAuthMode(boolean authMode) {
        if (v3header == null)
            v3header = new SnmpV3Header();

        byte[] msgFlags = v3header.getMsgFlags();
        if (authMode)
            msgFlags[0] |= 1;
        else
            msgFlags[0] &= 0xfe;

        v3header.setMsgFlags(msgFlags);
    }

    public void setAuthPassword(byte[] authPassword) {
        this.authPassword = authPassword;
    }

    public void setCommunity(String community) {
        this.community = community;
    }

    /**
     * Converts with the platform default charset, while init stores the received bytes unchanged.
     */
    public void setContextEngineID(String contextEngineID) {
        this.contextEngineID = contextEngineID.getBytes();
    }

    public void setContextName(String contextName) {
        this.contextName = contextName.getBytes();
    }

    public void setEncryptPassword(byte[] encryptPassword) {
        this.encryptPassword = encryptPassword;
    }

    /**
     * Sets or clears bit 0x02 only; for example, 0x03 with false becomes 0x01.
     */
    public void setEncryptionMode(boolean privMode) {
        if (v3header == null)
            v3header = new SnmpV3Header();

        byte[] msgFlags = v3header.getMsgFlags();
        if (privMode)
            msgFlags[0] |= 2;
        else
            msgFlags[0] &= 0xfd;

        v3header.setMsgFlags(msgFlags);
    }

    public void setPdu(SnmpPdu pdu) {
        this.pdu = pdu;
    }

    public void setSecurityParameters(SnmpSecurityParameters params) {
        this.securityParameters = params;
    }

    public void setSnmpVersion(long version) {
        this.snmp_version = version;
    }

    public void setUserName(byte[] userName) {
        this.userName = userName;
    }

    /**
     * Lists only version, community and PDU; v3 fields such as user name and context are left out.
     */
    public String toString() {

        StringBuffer sb = new StringBuffer(getClass().getName());
        sb.append("{");
        sb.append("snmp version=").append(snmp_version).append(", ");
        sb.append("community=").append(community).append(", ");
        sb.append("pdu=").append(pdu).append("}");

        return sb.toString();
    }

}
