/*
 * Stand-in for the outside RTSP client library br.com.elvodor.rtspclient, which no package registry serves.
 * Own code written from this project's calls (README, "Stand-ins and peers").
 */
package br.com.elvodor.rtspclient;

import br.com.elvodor.rtspclient.concepts.EntityMessage;
import br.com.elvodor.rtspclient.concepts.Header;
import br.com.elvodor.rtspclient.concepts.Message;
import br.com.elvodor.rtspclient.concepts.Request;
import br.com.elvodor.rtspclient.concepts.Response;
import br.com.elvodor.rtspclient.headers.CSeqHeader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** An RTSP request or response: the first line, the headers and an optional body. */
abstract class RTSPMessage implements Message {

	private final String line;
	private final ArrayList<Header> headers = new ArrayList<Header>();
	private EntityMessage entityMessage;

	RTSPMessage(String line) {
		this.line = line;
	}

	public String getLine() {
		return line;
	}

	public void addHeader(Header header) {
		headers.add(header);
	}

	/** Replaces any header of the same name. */
	void setHeader(String name, String value) {
		headers.removeIf(h -> h.getName().equalsIgnoreCase(name));
		headers.add(new Header(name, value));
	}

	public Header[] getHeaders() {
		return headers.toArray(new Header[0]);
	}

	public CSeqHeader getCSeq() {
		for (Header h : headers)
			if (h instanceof CSeqHeader)
				return (CSeqHeader) h;
		return null;
	}

	public Header getHeader(String name) {
		for (Header h : headers)
			if (h.getName().equalsIgnoreCase(name))
				return h;
		throw new MissingHeaderException(name);
	}

	public EntityMessage getEntityMessage() {
		return entityMessage;
	}

	public Message setEntityMessage(EntityMessage entityMessage) {
		this.entityMessage = entityMessage;
		return this;
	}

	public byte[] getBytes() {
		StringBuilder text = new StringBuilder(line).append("\r\n");
		byte[] body = entityMessage != null ? entityMessage.getContent() : new byte[0];
		for (Header h : headers)
			if (!h.getName().equalsIgnoreCase("Content-Length"))
				text.append(h.getName()).append(": ").append(h.getRawValue()).append("\r\n");
		if (body.length > 0)
			text.append("Content-Length: ").append(body.length).append("\r\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(text.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
		out.writeBytes(body);
		return out.toByteArray();
	}

	public String toString() {
		return new String(getBytes(), StandardCharsets.ISO_8859_1);
	}

	static class RTSPRequest extends RTSPMessage implements Request {
		private final Method method;
		private final String uri;

		RTSPRequest(Method method, String uri, int cseq) {
			super(method + " " + uri + " RTSP/1.0");
			this.method = method;
			this.uri = uri;
			addHeader(new CSeqHeader(cseq));
		}

		public Method getMethod() {
			return method;
		}

		public String getURI() {
			return uri;
		}
	}

	static class RTSPResponse extends RTSPMessage implements Response {
		private final int statusCode;

		/** line: "RTSP/1.0 200 OK" */
		RTSPResponse(String line) {
			super(line);
			String[] parts = line.split(" ", 3);
			statusCode = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
		}

		public int getStatusCode() {
			return statusCode;
		}
	}
}
