/*
 * Runs a UDP SNMP agent loop on its own thread. run receives each datagram, decodes it into an
 * SnmpMessage, checks its authentication and passes it to notifyListeners. notifyListeners either
 * turns the message into a report or hands it to the shared SnmpDispatcher, which holds the
 * listeners and the security interface. Responses and reports are then encoded and authenticated
 * by sendSnmpMessage and sent back over the same socket that receives. The dispatcher's security
 * interface is used for every packet, in decoding, authentication and encoding, and the loop ends
 * at the first IOException from receiving or decoding.
 */
package ca.telsatra.snmp.Core;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

//
// The SnmpServer uses a DatagramSocket to receive SNMP queries, allows
// optional callbacks to be
// specified for certain SNMP queries, and sends back answers to the SNMP query
// (that may just be a
// response to a callback call).
//
// Called callbacks just need to implement a particular interface (SnmpServerListener) and add
// themselves as callbacks by making a methodcall (addSnmpServerListener).
//

public class SnmpServer extends Thread {
    /**
     * Distinct powers of two, meant as the type argument that addSnmpServerListener passes on to
     * the dispatcher.
     */
    public static int REPORT = 1;
    public static int TRAP_V1 = 2;
    public static int TRAP_V2 = 4;
    public static int INFORM = 8;     
    protected static final boolean debug = false;
    protected DatagramSocket receive_socket = null;
    protected DatagramSocket send_socket = null;
    protected BufferedReader in = null;
    /**
     * Loop flag for run; it is cleared only when receiving or decoding throws an IOException.
     */
    protected boolean moreReqs = true;
    protected boolean responde = false;
    /**
     * Static, so it is shared by every SnmpServer; each constructor overwrites it with its own
     * port.
     */
    protected static int defaultPort =161;
    /**
     * Compared with a v3 message's context engine ID in notifyListeners; the value "*" accepts any
     * ID.
     */
    String registeredContextEngineID;
    SnmpDispatcher snmpDispatcher = new SnmpDispatcher();
    protected Vector listeners = new Vector();
    //parsing mode: is the parser checking of type, length or data?
    protected static final int TYPE_MODE = 0;
    protected static final int LEN_MODE  = 1;
    protected static final int DATA_MODE = 2;
    
    public SnmpServer(String contextEngineID) throws IOException {
        this(contextEngineID, "SNMP Server", defaultPort);
    }
    public SnmpServer(String contextEngineID, int port) throws IOException {
        this(contextEngineID, "SNMP Server", port);
    }
    /**
     * The socket is bound here, so a port that is busy or not permitted makes the constructor
     * throw. Replies reuse this socket and leave from the listening port.
     */
    public SnmpServer(String contextEngineID, String name, int port) throws IOException {
        super(name);
    	defaultPort = port;
        receive_socket = new DatagramSocket(defaultPort);
    	send_socket = receive_socket;
    	registeredContextEngineID = contextEngineID;

	}
    
	public void addEventListener(LeafOIDListener listener) {
		snmpDispatcher.addEventListener(listener);
	}
	public void addSnmpSecurityInterface(SecurityInterface si) {
		snmpDispatcher.addSnmpSecurityInterface(si);
	}
	public void addSnmpServerListener(SnmpServerListener listener, int type) {
		snmpDispatcher.addEventListener(listener, type);
	}
	
	public int getDefaultPort() {
		return defaultPort;
	}
	/**
	 * The three branches are exclusive, so discovery and error messages never reach the
	 * dispatcher's listeners and are answered only with a report.
	 */
	protected void notifyListeners(SnmpMessageEvent snmpEvent) {
		SnmpMessage snmpMessage = snmpEvent.getSnmpMessage();
		if (snmpMessage.discoveryPhase) {
			//
			// Discovery phase: answer with a report PDU.
			//
			snmpMessage.getPdu().setMsgType(AsnObject.REPORT);
		}
		else if (snmpMessage.errorStatus != 0) {
 		    // This message was goofy so toss them a report if the bit is set to do so.
	    	if (!snmpMessage.isReportRequired()) {
	    		// No report was requested, so the bad message is dropped without a reply.
	    		return;
	    	}
	        int inc = 0;
	        String secFailureReason =  snmpMessage.secFailureReason;
	        if (secFailureReason != null) {
	        	// The counter for the failure reason comes from the security interface and is sent
	        	// as the value of a varbind named by that reason.
	        	inc = snmpDispatcher.security.getStats(secFailureReason);
	        }
			//
			// Build a report PDU carrying the error status and, if known,
			// the counter of the security failure.
			//		
	        SnmpGetSetPdu errorPdu = new SnmpGetSetPdu();
	        errorPdu.setErrorStatus(snmpMessage.errorStatus);
	        if (secFailureReason != null) {
	        	AsnInteger ai = new AsnInteger(inc);
	        	AsnNameValuePair nvpair  = new AsnNameValuePair(secFailureReason, ai);
	        	errorPdu.addNameValuePair(nvpair);
	        }
	        errorPdu.setMsgType(AsnObject.REPORT);
	        snmpMessage.setPdu(errorPdu);
	        // For these two failure reasons the report goes out unencrypted; other failures keep
	        // the message's encryption mode.
	        if (secFailureReason != null
	        	 && ( (secFailureReason.equals(SecurityInterface.usmStatsDecryptionErrors))
	        	 || (secFailureReason.equals(SecurityInterface.usmStatsUnsupportedSecLevels)) ))	{
		        snmpMessage.setEncryptionMode(false);
	        }
		}
	    else 
	    {
	    	// A v3 message is dispatched only if any engine ID is accepted, the message carries
	    	// none, or its bytes read as a String in the platform charset equal the registered ID.
	    	// Other versions are always dispatched.
	    	if (snmpMessage.getSnmpVersion() ==3 ) {
	    		if (registeredContextEngineID.equals("*") 
	    				|| snmpMessage.getContextEngineID() == null
	    				|| (registeredContextEngineID.equals(new String(snmpMessage.getContextEngineID())))) {
	    	      	snmpDispatcher.notifyEvent(snmpEvent);
	    		}
	    	}
	    	else {
	 	       	snmpDispatcher.notifyEvent(snmpEvent);
	    	}
	    	
	    }
	    // send back responses and reports
	    if ( (snmpMessage.getPdu().getMsgType() == AsnObject.GET_RSP_MSG)
		   ||  (snmpMessage.getPdu().getMsgType() == AsnObject.REPORT)) 
	    {
	    	       
	       try {
		            sendSnmpMessage(snmpEvent.getAddress(), snmpEvent.getPort(), snmpMessage);	        	
	       } catch (IOException io) {
	            io.printStackTrace();
	       }
	    }
	    
	}


	
	
	//
	// For debugging -- prints out a packet (in Hex and ASCII).
	//
	protected void printPacket(DatagramPacket packet) {
		System.out.println("DatagramPacket from " + packet.getAddress() + ":" + packet.getPort());
		System.out.println("-------------------------");

		byte[] b = packet.getData();
		Vector lines = new Vector();
		Vector ascii = new Vector();
		StringBuffer line = new StringBuffer();
		lines.addElement(line);
		StringBuffer text = new StringBuffer();
		ascii.addElement(text);

		for (int ix=0; ix<packet.getLength(); ix++) {
			byte num = b[ix];

			line.append(AsnFactory.toHex(num) + ",");
			
			// Whitespace bytes print as a blank, so the text column keeps one cell per byte.
			if (!Character.isWhitespace((char)num))
				text.append(((char)num) + ",");
			else
				text.append(" ,");
				
			// Rows hold 8 bytes each: 10 bytes print as a row of 8 and a row of 2, and a length
			// that is a multiple of 8 leaves an empty last row.
			if ((ix + 1) % 8 == 0) {
				line = new StringBuffer();
				lines.addElement(line);
				text = new StringBuffer();
				ascii.addElement(text);
			}
		}

		for (int ix=0; ix < lines.size(); ix++) {
			StringBuffer temp = (StringBuffer)lines.elementAt(ix);
			StringBuffer temp2 = (StringBuffer)ascii.elementAt(ix);
			System.out.println(temp + "    " + temp2);
		}
		
		System.out.println("-------------------------");
	}

	
	//
	// For debugging -- prints out a packet (in more detail)
	//
	protected void printPacketDetails(DatagramPacket packet) {
		System.out.println("DatagramPacket from " + packet.getAddress() + ":" + packet.getPort());
		System.out.println("-------------------------");
		System.out.println("0x INT CHR INFO");
		System.out.println("-- --- --- --------------");
		byte[] b = packet.getData();
		int mode = TYPE_MODE;
		boolean is_seq = false;
		long len = 0;
		long ix2 = 0;
		// Walks the bytes as type, one-byte length, value. For 02 01 05 the type and the length
		// are printed, then one data byte, and the next byte is read as a type again.
		for (int ix=0; ix<packet.getLength(); ix++) {
			byte num = b[ix];
			
			switch(mode) {
			case TYPE_MODE:
				System.out.println(AsnFactory.toHex(num) + " " + threeChar(num) + " '" + 
						   ((!Character.isISOControl((char)num) && !Character.isWhitespace((char)num)) 
							 ? ((char)num)
							 : ' ') + "' TYPE=" + AsnFactory.asnType2String(num));
				// constructed types: their content is parsed as further TLVs
				switch (num) {
				// For constructed types no data bytes are skipped: after their length, the next
				// byte is read as the first inner type.
				case AsnObject.GET_REQ_MSG:
				case AsnObject.GETNEXT_REQ_MSG:
				case AsnObject.GET_RSP_MSG:
				case AsnObject.SET_REQ_MSG:
				case AsnObject.TRP_REQ_MSG:
				case AsnObject.GET_BULK_MSG:
				case AsnObject.CONS_SEQ:
					is_seq = true;
					break;
					
				default:
					is_seq = false;
				}
				
				mode = LEN_MODE;
				break;
				
			case LEN_MODE:
				len = num;
				System.out.println(AsnFactory.toHex(num) + " " + threeChar(num) + " '" + 
						   ((!Character.isISOControl((char)num) && !Character.isWhitespace((char)num)) 
							 ? ((char)num)
							 : ' ') + "' LEN =" + num);
				
				// Constructed types and zero-length values go straight back to TYPE_MODE; any
				// other value resets the data counter to read len bytes.
				if (is_seq)
					mode = TYPE_MODE;
				else if (len == 0)
					mode = TYPE_MODE;
				else {
					mode = DATA_MODE;
				
					ix2 = 0;
				}
				break;
				
			case DATA_MODE:
				System.out.println(AsnFactory.toHex(num) + " " + threeChar(num) + " '" + 
						   ((!Character.isISOControl((char)num) && !Character.isWhitespace((char)num)) 
							 ? ((char)num)
							 : ' ') + "'");
				
				ix2++;
				if (ix2 >= len)
					mode = TYPE_MODE;
				
				break;
			}
		}
		
		System.out.println("-------------------------");
	}

	
	public void run() {
		while (moreReqs) {
			try {
				// Each packet gets a fresh buffer of the maximum packet size.
				byte[] bytes = new byte[AsnObject.MAX_PACKET_SIZE];
				DatagramPacket packet = new DatagramPacket(bytes, bytes.length);

				// The receive holds this object's monitor while it blocks, so other code
				// synchronized on the server waits until a packet arrives.
				synchronized(this) {
				    receive_socket.receive(packet);
				}

				// Only the received length is decoded; a packet that decodes to null, or to
				// anything but a sequence, is dropped without a reply.
				AsnObject obj = AsnFactory.extractAsnObject(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
									
				if (obj != null) {
					SnmpMessage snmpMessage = null;
					if (obj instanceof AsnSequence) {
					    snmpMessage = new SnmpMessage((AsnSequence)obj, this.snmpDispatcher.security);

					    // authentication check
					    byte packetbytes[] = new byte[packet.getLength()];
					    byte b[] = packet.getData();
					    for (int i = 0; i < packetbytes.length; i++) {
					    	packetbytes[i] = b[i];
					    }
					    boolean authenticationPassed = Authenticator.doSnmpAuthentication(packetbytes, 
					    			false, -1, null, this.snmpDispatcher.security);
					    // A failed check does not drop the message: error status 16 and the
					    // wrong-digest reason make notifyListeners answer with a report if one is
					    // requested.
					    if (!authenticationPassed) {
					    	System.err.println("Authentication failure.");
					    	snmpMessage.errorStatus=16;
					    	snmpMessage.secFailureReason = SecurityInterface.usmStatsWrongDigests;
					    }
					    notifyListeners(new SnmpMessageEvent(packet.getAddress(), packet.getPort(), snmpMessage));
					}
				} 
			}
			catch (IOException e) {
				// The loop ends after this, and the socket is closed once it exits.
				e.printStackTrace();
				moreReqs = false;
			}
		}    

		receive_socket.close();
	}

	/**
	 * Encodes the message, then runs authentication in sending mode with the message's algorithm
	 * and password on the encoded bytes before they are wrapped in the packet. Whatever that call
	 * writes into the array is what gets sent.
	 */
	public void sendSnmpMessage(InetAddress ip, int port, SnmpMessage msg) throws IOException { // msg is response message from one of the request messages
    	AsnSequence sequence = msg.createAsnSequence(snmpDispatcher.security);   	
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	sequence.write(baos);
        baos.close();
        byte tmpData[] = baos.toByteArray();
        byte[] passwordBytes = msg.getAuthPassword();
 
     	Authenticator.doSnmpAuthentication(tmpData, true, msg.getAuthAlgorithm(),
    			passwordBytes, 
    			this.snmpDispatcher.security);      
	    DatagramPacket p = new DatagramPacket(tmpData, tmpData.length, ip, port);
        send_socket.send(p);
    }
		
	
	/**
	 * Only later constructions are affected; this server's socket stays bound to its port.
	 */
	public void setDefaultPort(int i) {
		defaultPort = i;
	}
	
	//
	// Used for formatting integer outputted to screen to use 3 digits
	//
	protected String threeChar(byte b) {
		// Treats the byte as unsigned, 0 to 255, padded to three digits: byte -1 gives 127 + 128 =
		// 255, and byte 7 gives "007".
		int val = b;
		if (val < 0) {
			val = b & 0x7f;
			val += 128;
		}
		
		if (val < 10)
			return "00" + val;
		else if (val < 100)
			return "0" + val;
		else
			return "" + val;
	}
}
