/*
 * Stand-in for the outside RTSP client library br.com.elvodor.rtspclient, which no package registry serves.
 * Own code written from this project's calls (README, "Stand-ins and peers").
 */
package br.com.elvodor.rtspclient;

import br.com.elvodor.rtspclient.RTSPMessage.RTSPRequest;
import br.com.elvodor.rtspclient.RTSPMessage.RTSPResponse;
import br.com.elvodor.rtspclient.concepts.Client;
import br.com.elvodor.rtspclient.concepts.ClientListener;
import br.com.elvodor.rtspclient.concepts.EntityMessage;
import br.com.elvodor.rtspclient.concepts.Header;
import br.com.elvodor.rtspclient.concepts.Message;
import br.com.elvodor.rtspclient.concepts.MessageBuffer;
import br.com.elvodor.rtspclient.concepts.Request;
import br.com.elvodor.rtspclient.headers.CSeqHeader;
import br.com.elvodor.rtspclient.transport.PlainTCP;

import com.zenlelin.media.RtcpInterleavedMessage;
import com.zenlelin.media.RtpPacket;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RTSP/1.0 client over one TCP connection with interleaved RTP and RTCP. Requests carry CSeq, Session once the
 * server gave one, and Authorization once a challenge was taken. A reader thread hands responses, the DESCRIBE
 * body and the interleaved blocks (read by the project's media.RtpPacket.parse) to the listener.
 */
public class RTSPClient implements Client, Runnable {

	private static final Pattern AUTH_PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

	private PlainTCP transport = null;
	private ClientListener listener = null;
	private String userInfo = null;
	private String baseUri = null;
	private String session = null;
	private int cseq = 0;
	private final Map<Integer, Request> pending = new HashMap<Integer, Request>();
	private volatile boolean connected = false;
	private volatile boolean closing = false;

	// authentication taken from the last challenge
	private String authScheme = null;
	private final Map<String, String> authParams = new HashMap<String, String>();
	private int nonceCount = 0;

	/** Interleaved TCP is the only mode this client speaks. */
	public void setTCPmode(boolean tcp) {
	}

	/** "user:password", as cut from the URL. */
	public void setAuth(String userInfo) {
		this.userInfo = userInfo;
	}

	public void setTransport(PlainTCP transport) {
		this.transport = transport;
	}

	public void setClientListener(ClientListener listener) {
		this.listener = listener;
	}

	/** Connects and sends DESCRIBE; the SDP comes to mediaDescriptor, then the response to response. */
	public void describe(URI uri) {
		baseUri = uri.toString();
		RTSPRequest request = new RTSPRequest(Request.Method.DESCRIBE, baseUri, nextCSeq());
		request.addHeader(new Header("Accept", "application/sdp"));
		try {
			if (transport == null)
				transport = new PlainTCP();
			transport.connect(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 554);
			connected = true;
			Thread reader = new Thread(this, "RTSPClient " + uri.getHost());
			reader.setDaemon(true);
			reader.start();
		} catch (IOException e) {
			listener.requestFailed(this, request, e);
			return;
		}
		send(request);
	}

	public void setup(URI uri, int channel, String control) {
		String target = uri.toString();
		if (control != null && control.startsWith("rtsp://"))
			target = control;
		else if (control != null && control.length() > 0 && !control.equals("*"))
			target += (target.endsWith("/") ? "" : "/") + control;
		RTSPRequest request = new RTSPRequest(Request.Method.SETUP, target, nextCSeq());
		request.addHeader(new Header("Transport", "RTP/AVP/TCP;unicast;interleaved=" + channel + "-" + (channel + 1)));
		send(request);
	}

	public void play() {
		RTSPRequest request = new RTSPRequest(Request.Method.PLAY, baseUri, nextCSeq());
		request.addHeader(new Header("Range", "npt=0.000-"));
		send(request);
	}

	/** Sends TEARDOWN when a session exists and closes after its answer (or 5 s); else closes now. */
	public void teardown() {
		if (!connected || closing)
			return;
		if (session == null) {
			close();
			return;
		}
		send(new RTSPRequest(Request.Method.TEARDOWN, baseUri, nextCSeq()));
		closing = true;
		try {
			transport.setTimeout(5000);
		} catch (IOException e) {
			close();
		}
	}

	public void send(Message message) {
		try {
			if (message instanceof RTSPRequest) {
				RTSPRequest request = (RTSPRequest) message;
				if (session != null)
					request.setHeader("Session", session);
				if (authScheme != null)
					request.setHeader("Authorization", authorization(request));
				synchronized (pending) {
					pending.put(Integer.valueOf(request.getCSeq().getRawValue()), request);
				}
			}
			transport.send(message.getBytes());
		} catch (IOException e) {
			if (message instanceof Request)
				listener.requestFailed(this, (Request) message, e);
			else
				listener.generalError(this, e);
		}
	}

	public synchronized int nextCSeq() {
		return ++cseq;
	}

	/**
	 * Takes a Basic or Digest challenge. False without user info, for another scheme, or when these credentials
	 * were already refused (a repeated challenge that is not marked stale).
	 */
	public boolean setAuthCfg(String challenge) {
		String[] schemeAndParams = challenge.trim().split("\\s+", 2);
		String scheme = schemeAndParams[0].toLowerCase();
		Map<String, String> params = new HashMap<String, String>();
		Matcher m = AUTH_PARAM.matcher(schemeAndParams.length > 1 ? schemeAndParams[1] : "");
		while (m.find())
			params.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
		if (userInfo == null || !(scheme.equals("basic") || scheme.equals("digest")))
			return false;
		if (authScheme != null && !"true".equalsIgnoreCase(params.get("stale")))
			return false;
		authScheme = scheme;
		authParams.clear();
		authParams.putAll(params);
		nonceCount = 0;
		return true;
	}

	private String authorization(Request request) {
		int colon = userInfo.indexOf(':');
		String user = colon < 0 ? userInfo : userInfo.substring(0, colon);
		String password = colon < 0 ? "" : userInfo.substring(colon + 1);
		if (authScheme.equals("basic"))
			return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		String realm = authParams.get("realm"), nonce = authParams.get("nonce"), qop = authParams.get("qop");
		String ha1 = md5(user + ":" + realm + ":" + password);
		String ha2 = md5(request.getMethod() + ":" + request.getURI());
		StringBuilder value = new StringBuilder("Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\""
				+ nonce + "\", uri=\"" + request.getURI() + "\"");
		if (qop != null && Arrays.asList(qop.split(",")).contains("auth")) {
			String nc = String.format("%08x", ++nonceCount), cnonce = md5(System.nanoTime() + "").substring(0, 16);
			value.append(", qop=auth, nc=" + nc + ", cnonce=\"" + cnonce + "\", response=\""
					+ md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2) + "\"");
		} else
			value.append(", response=\"" + md5(ha1 + ":" + nonce + ":" + ha2) + "\"");
		if (authParams.containsKey("opaque"))
			value.append(", opaque=\"" + authParams.get("opaque") + "\"");
		return value.toString();
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private void close() {
		closing = true;
		connected = false;
		transport.close();
	}

	/** The reader: frames what arrives into interleaved blocks and RTSP messages. */
	public void run() {
		byte[] buffer = new byte[65536];
		int length = 0;
		try {
			while (connected) {
				int n = transport.receive(buffer, length, buffer.length - length);
				if (n < 0)
					break;
				length += n;
				int offset = 0, used;
				while (connected && offset < length && (used = dispatch(buffer, offset, length - offset)) > 0)
					offset += used;
				System.arraycopy(buffer, offset, buffer, 0, length - offset);
				length -= offset;
				if (length == buffer.length)
					buffer = Arrays.copyOf(buffer, buffer.length * 2);
			}
		} catch (IOException e) {
			if (!closing)
				listener.generalError(this, e);
		} finally {
			if (connected)
				close();
		}
	}

	/** Handles one message at offset; returns the bytes it used, 0 when it is not complete yet. */
	private int dispatch(byte[] data, int offset, int available) {
		if (data[offset] == '$') {
			MessageBuffer block = new MessageBuffer(data, offset, available);
			try {
				RtpPacket.parse(block);
				Message message = block.getMessage();
				if (message instanceof RtpPacket)
					listener.rtpPacket(this, (RtpPacket) message);
				else
					listener.rtcpPacket(this, (RtcpInterleavedMessage) message);
			} catch (IncompleteMessageException e) {
				return 0;
			} catch (RuntimeException e) {
				listener.generalError(this, e);
			}
			return block.getUsed();
		}
		int end = indexOf(data, offset, offset + available, "\r\n\r\n".getBytes());
		if (end < 0)
			return 0;
		String[] lines = new String(data, offset, end - offset, StandardCharsets.ISO_8859_1).split("\r\n");
		int bodyLength = 0;
		for (String line : lines)
			if (line.toLowerCase().startsWith("content-length:"))
				bodyLength = Integer.parseInt(line.substring(15).trim());
		int total = end + 4 - offset + bodyLength;
		if (available < total)
			return 0;
		if (lines[0].startsWith("RTSP/")) // requests from the server are not answered
			response(lines, Arrays.copyOfRange(data, end + 4, end + 4 + bodyLength));
		return total;
	}

	private void response(String[] lines, byte[] body) {
		try {
			RTSPResponse response = new RTSPResponse(lines[0]);
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				if (colon < 0)
					continue;
				String name = lines[i].substring(0, colon).trim(), value = lines[i].substring(colon + 1).trim();
				response.addHeader(name.equalsIgnoreCase("CSeq") ? new CSeqHeader(Integer.parseInt(value)) : new Header(name, value));
				if (name.equalsIgnoreCase("Session"))
					session = value.split(";")[0];
			}
			if (body.length > 0)
				response.setEntityMessage(new EntityMessage(body));
			Request request;
			synchronized (pending) {
				request = response.getCSeq() == null ? null : pending.remove(Integer.valueOf(response.getCSeq().getRawValue()));
			}
			if (request == null)
				return;
			if (request.getMethod() == Request.Method.DESCRIBE && response.getStatusCode() == 200 && body.length > 0)
				listener.mediaDescriptor(this, new String(body, StandardCharsets.UTF_8));
			listener.response(this, request, response);
			if (request.getMethod() == Request.Method.TEARDOWN)
				close();
		} catch (RuntimeException e) {
			listener.generalError(this, e);
		}
	}

	private static int indexOf(byte[] data, int from, int to, byte[] pattern) {
		for (int i = from; i + pattern.length <= to; i++)
			if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length))
				return i;
		return -1;
	}
}
