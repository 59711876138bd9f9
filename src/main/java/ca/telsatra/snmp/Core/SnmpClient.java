/*
 * Sends SNMP messages over UDP and, except for traps, blocks for the reply, which overwrites the
 * message passed in. For version 3 it first runs a two-step discovery: a request under user
 * "initial" obtains the agent's security parameters, then a request with the caller's user and
 * authentication settings refreshes them. The result is kept in sec, so later calls from the same
 * client skip discovery and only advance the engine time by the seconds elapsed since it was
 * learned. sendSnmpMessage sets the destination address and port fields, which send then reads.
 */
package ca.telsatra.snmp.Core;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Random;

public class SnmpClient {
	protected DatagramSocket receive_socket = null;
	protected DatagramSocket send_socket = null;
	protected BufferedReader in = null;
	
	protected boolean responde = false;
	
	SnmpSecurityParameters sec = null;
	
	InetAddress address = null;
	
	int port;
	
	long startTime;
	
	Random random =  new SecureRandom();
	
	SnmpMessage snmpMessage;
	
	public SnmpClient() {
		// A SocketException is only printed, leaving both sockets null. The 3000 ms timeout makes
		// a missing reply raise an IOException from receive.
		try {
			receive_socket = new DatagramSocket();
			receive_socket.setSoTimeout(3000);
			send_socket = receive_socket;
		} catch (SocketException e) {
			System.err.println("SnmpClient exception : " + e);
		}
		
	}
	
	private void discoverRemoteEngineID() throws IOException {

		snmpMessage = new SnmpMessage();
		SnmpGetSetPdu pdu = new SnmpGetSetPdu();		
		pdu.setMsgType(AsnObject.GET_REQ_MSG);
		pdu.setReqId(1);
		snmpMessage.setPdu(pdu);
		
		snmpMessage.isReportRequired(true);
		
		snmpMessage.setSnmpVersion(3);
		
		sec = new SnmpSecurityParameters();
		sec.setMsgUserName("initial".getBytes());
		
		snmpMessage.setSecurityParameters(sec);
		
		send(snmpMessage);
		
		// send replaced the PDU with the agent's reply, so a non-zero error status drops the
		// cached parameters and signals failure to sendSnmpMessage.
		if(((SnmpGetSetPdu)snmpMessage.getPdu()).getErrorStatus() != 0 ) {
			sec = null;
		}
		else {
			sec = snmpMessage.getSecurityParameters();
		}
		// Marks when the engine time was learned; sendSnmpMessage measures elapsed time from here.
		startTime = System.currentTimeMillis();
	}

	private void discoverRemoteEngineTime(byte[] userName, byte[] authPwd, int authAlgorithm, boolean authMode) throws IOException {

		snmpMessage = new SnmpMessage();
		SnmpGetSetPdu pdu = new SnmpGetSetPdu();		
		pdu.setMsgType(AsnObject.GET_REQ_MSG);
		pdu.setReqId(1);
		snmpMessage.setPdu(pdu);
		snmpMessage.isReportRequired(true);
		snmpMessage.setSnmpVersion(3);
		sec.setMsgUserName(userName);
		snmpMessage.setSecurityParameters(sec);

		snmpMessage.setAuthMode(authMode);
		snmpMessage.setAuthAlgorithm(authAlgorithm);
		snmpMessage.setAuthPassword(authPwd);
		send(snmpMessage);
		
		if(((SnmpGetSetPdu)snmpMessage.getPdu()).getErrorStatus() != 0 ) {
			sec = null;
		}
		else {
			sec = snmpMessage.getSecurityParameters();
		}
	}

	private void send(SnmpMessage msg) throws IOException {
		
		msg.isAgent = false;
				
		// create SNMP PDU and write to ASN.1 output stream;
		AsnSequence snmpAsnSeq = msg.createAsnSequence(null);

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		
		snmpAsnSeq.write(bout);
		
		bout.close();

		byte[] buf = bout.toByteArray();		

		Authenticator.doSnmpAuthentication(buf, true, msg.getAuthAlgorithm(), msg.getAuthPassword(), null);
		
		// send the message
		DatagramPacket packet = new DatagramPacket(buf, buf.length, address, port);
 		send_socket.send(packet);

		SnmpPdu pdu = msg.getPdu();
		// for snmp traps, no response is expected;
		if (pdu.getMsgType() == AsnObject.TRP_REQ_MSG || pdu.getMsgType() == AsnObject.SNMPV2_TRAP) {
			return;
		}
		
		// receive packet from SNMP agent;
		byte[] buf1 = new byte[AsnObject.MAX_PACKET_SIZE + 1];
		
		DatagramPacket receive = new DatagramPacket(buf1, buf1.length);
		synchronized (this) {
			receive_socket.receive(receive);
		}

		ByteArrayInputStream bin = new ByteArrayInputStream( 
						receive.getData(), 0, receive.getLength());

		// The buffer is one byte larger than MAX_PACKET_SIZE, so a longer length means the
		// datagram did not fit, and the reply is dropped.
		if (receive.getLength() > AsnObject.MAX_PACKET_SIZE) {
			System.err.println("packet is too large.");
			return;
		}

		AsnObject asnObject = AsnFactory.extractAsnObject(bin); 
		if (asnObject == null) {
			System.out.println("Unsupported PDU...");
			return;
		}
		else  {
			// init message with received message;
			msg.init((AsnSequence)asnObject, null);
		}

	}

	public void sendSnmpMessage(String ipAddress, int port, SnmpMessage msg) throws IOException {
		
		address = InetAddress.getByName(ipAddress);
		this.port = port;
		if (msg.getSnmpVersion() == 3 ) {
			
			if ( msg.getPdu().getMsgType() != AsnObject.SNMPV2_TRAP && sec == null) {
			
				discoverRemoteEngineID();
		
				// Discovery failed, so the caller's message receives the reply PDU of the failed
				// request and the error is visible to it.
				if (sec == null) {
					msg.setPdu(snmpMessage.getPdu());
					return;
				}
				
				discoverRemoteEngineTime(msg.getUserName(), msg.getAuthPassword(), msg.getAuthAlgorithm(), msg.getAuthMode());
		
				if (sec == null) {
					msg.setPdu(snmpMessage.getPdu());
					return;
				}
			}

			if (sec == null) {
				sec = new SnmpSecurityParameters();
				sec.setMsgUserName(msg.getUserName());
			}

			if (msg.getEncryptionMode()) {
				// A fresh 8-byte value from SecureRandom becomes the privacy parameters of each
				// encrypted message.
				byte[] randomBytes = new byte[8];
				random.nextBytes(randomBytes);
				sec.setMsgPrivacyParameters(randomBytes);
			}

			if (msg.getPdu().getMsgType() != AsnObject.SNMPV2_TRAP) {
				msg.isReportRequired(true);
			}

			// Counts whole seconds only. After 2500 ms the engine time grows by 2 and startTime
			// moves by 2000 ms, so the remaining 500 ms count toward the next call.
			long time = (System.currentTimeMillis() - startTime)/1000;
			sec.setMsgAuthoritativeEngineTime(sec.getMsgAuthoritativeEngineTime() + (int) time);
			startTime += time * 1000;
			
			msg.setSecurityParameters(sec);
		}				

		send(msg);
	
	}

}
