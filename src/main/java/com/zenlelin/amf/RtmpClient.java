/*
 * Runs one RTMP connection on its own thread, either as a client that dials a URL over plain TCP
 * or an HTTP tunnel (RTMPT), or as a server side wrapping an already accepted socket.
 * connectInternal parses the URL and starts the thread, and run() calls initialize to open the
 * socket and selectors, start the handshake and queue the connect and chunk-size messages. Inbound
 * bytes flow through doHandshake and then readChunks, which rebuilds messages and hands them to
 * dispatchPacket. Outbound messages are queued per chunk channel by queuePacket under streamLock
 * and cut into chunks by writeNextChunk. disconnect sets the shared closing flag and waits for the
 * thread. onStatus and pollStatus do nothing in this class, so status text only surfaces where
 * they are overridden.
 */
package com.zenlelin.amf;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.red5.server.net.rtmp.InboundHandshake;
import org.red5.server.net.rtmp.OutboundHandshake;

/**
 * Socket I/O happens only on this thread; other threads interact through queuePacket, getStream
 * and disconnect, which share state via streamLock, closeLock and counterLock.
 */
public class RtmpClient extends Thread implements ClientConnection {

    /**
     * Indexed by the top two bits of the first chunk byte: format 0 gives 12 bytes, 1 gives 8, 2
     * gives 4, 3 gives 1. For example, 0x83 yields (0x83 & 0xC0) >> 6 = 2, a 4-byte header on
     * channel 3.
     */
    protected byte[] headerSizes = { 12, 8, 4, 1 };
    /**
     * Result codes returned by the long-valued methods; callers treat any negative value as
     * failure.
     */
    public static long RESULT_OK = 0;
    public static long RESULT_RETRY = 1;
    public static long RESULT_NULL_ARG = -1;
    public static long RESULT_BAD_CHANNEL = -2;
    public static long RESULT_FAILED = -3;
    public static long RESULT_ERROR = -4;
    
    /**
     * Sent as the pageUrl connect property only when non-null; swfUrl defaults to the location
     * this class was loaded from.
     */
    public static String pageUrl = null;
    public static String swfUrl = RtmpClient.class.getProtectionDomain().getCodeSource().getLocation().toString();

	String pendingText = "";

    public static String[] dayNames = {
    	"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"
    };
    public static String[] monthNames = {
    	"Jan", "Feb", "March", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    };

    /**
     * Replaced on an RTMPT reconnect and on each proxy attempt; disconnect closes it and sets it
     * to null.
     */
    protected SocketChannel channel;
    /**
     * readSelector is registered for read and write readiness, writeSelector for read readiness
     * only; run() waits on writeSelector when it has nothing to send so that a constantly writable
     * socket does not keep waking it.
     */
    protected Selector readSelector;
    protected Selector writeSelector;
    /**
     * Guarded by closeLock; disconnect sets it and run() checks it once per loop pass.
     */
    protected boolean closing;
    protected Object closeLock = new Object();
    /**
     * streamLock guards writeState.queues and the streams map, which are touched both by callers
     * and by the I/O thread.
     */
    protected Object streamLock = new Object();
    /**
     * Reset to 0 by initialize, so the first id handed out after a connect is 1.
     */
    protected long invokeCounter = 0;
    protected Object counterLock = new Object();

    /**
     * Filled by connectInternal: protocol is the text before "://", host runs up to the next "/"
     * and may include ":port", path is everything after that slash.
     */
    protected String url;
    protected String protocol;
    protected String host;
    protected String path;
    protected boolean serverMode = false;
    /**
     * Each state holds a chunk size, a staging buffer and a per-channel record of the message in
     * progress; writeState also holds the outgoing queues keyed by channel id.
     */
    protected StreamState readState = new StreamState();
    protected StreamState writeState = new StreamState();
    /**
     * Set once a set-chunk-size message has been fully written and applied at the start of the
     * next writeNextChunk, so only chunks after that message use the new size.
     */
    protected int pendingChunkSize;
    /**
     * Chosen lazily by doHandshake the first time it needs to produce or answer handshake bytes.
     */
    protected Handshake handshake = null;
    /**
     * Stays -1 until initialize sends the connect command; dispatchPacket only treats
     * _result/_error replies carrying this id as the connect outcome.
     */
    protected long connectTransactionId = -1;

    /**
     * Used only when tunneled: the read buffer collects one HTTP response and the write buffer
     * holds one HTTP request. When they are null, run() reads and writes the RTMP staging buffers
     * directly.
     */
    protected ByteBuffer tunnelReadBuffer = null;
    protected ByteBuffer tunnelWriteBuffer = null;

    /**
     * 0 means the RTMPT session is not yet opened (tunneled only), 1 means handshake bytes are
     * being exchanged, 2 means the chunk stream is running.
     */
    protected int handshakeState = 0;
    protected InetSocketAddress proxyAddress = null;
    protected boolean tunneled = false;

    /**
     * Taken from the fmsVer property of the connect reply, if the server sends one.
     */
    protected String fmsVersion;

    /**
     * Keyed by trimmed stream name; dispatchPacket routes shared-object messages to the entry
     * whose key equals the object name.
     */
    protected TreeMap<String, RtmpStream> streams = new TreeMap<String, RtmpStream>();

    /**
     * Set by connectInternal and cleared by disconnect, so the "close" status is reported once per
     * connection.
     */
    protected boolean started = false;

	protected RtmpClient() {
		super();
	}

	
	/**
	 * Releases the socket, selectors and thread through disconnect when the object is collected.
	 */
	@Override protected void finalize() throws Throwable {
		disconnect();
		super.finalize();
	}

	/**
	 * Pre-increments under counterLock, so ids are unique across threads and always start from 1,
	 * which the connectTransactionId > 0 checks depend on.
	 */
	protected long nextInvokeId() {
		synchronized (counterLock) {
			return ++invokeCounter;
		}
	}
	
	/**
	 * Formats one line per packet and reports it through onStatus with code "[rtmp]": types 18 and
	 * 20 are decoded as AMF, type 19 is parsed as a shared-object message, and anything else shows
	 * type and size, plus frame type and AVC NAL units for video (type 9).
	 */
	protected void logPacket(String prefix, RtmpPacket packet) {
		boolean handled = false;
		if (packet.type == 18 || packet.type == 20) {
			// notify or invoke
			String description = (packet.type == 18) ? "notify" : packet.type == 19 ? "shrobj" : "invoke";
			// The AMF decoder reads a separate view wrapping the same array, so packet.body itself
			// is left at position 0 for later readers.
			packet.body.position(0);
			AmfBody status = new AmfBody();
			status.read(ByteBuffer.wrap(packet.body.array()));
			onStatus(null, "[rtmp]", String.format("%s %s[%d]: %s, ts: %d",
				prefix, description, packet.channelId, status.describe(), (int)packet.timestamp));
			handled = true;
		}
		else if (packet.type == 19) {
			// The parse below consumes packet.body, so its position is saved here and restored
			// after the do block.
			int pos = packet.body.position();
			// shared object
			int objectNameLen;
			// A do/while(false) lets every short-input check break straight to the position
			// restore; handled then stays false and the generic one-line description is used
			// instead.
			do {
				if (packet.body.remaining() < 2) {
					break;
				}
				// Two-byte big-endian name length; the next check needs the name plus a 4-byte
				// version and an 8-byte flags field, for example 3 + 12 = 15 bytes for a
				// three-character name.
				objectNameLen = (int)(((packet.body.get() & 0xff) << 8) | (packet.body.get() & 0xff));
				if (packet.body.remaining() < objectNameLen + 12) {
					break;
				}
				String objectName;
				try {
					objectName = new String(packet.body.array(), packet.body.arrayOffset() + packet.body.position(), objectNameLen, "US-ASCII");
					packet.body.position(packet.body.position() + objectNameLen);
				}
				catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					break;
				}
				// Version is read as a 32-bit and flags as a 64-bit big-endian value.
				int objectVersion = (int)(((packet.body.get() & 0xff) << 24) | ((packet.body.get() & 0xff) << 16) | ((packet.body.get() & 0xff) << 8) | (packet.body.get() & 0xff));
				long objectFlags = ((long)(packet.body.get() & 0xff) << 56) | ((long)(packet.body.get() & 0xff) << 48) | ((long)(packet.body.get() & 0xff) << 40) | ((long)(packet.body.get() & 0xff) << 32) | ((long)(packet.body.get() & 0xff) << 24) | ((long)(packet.body.get() & 0xff) << 16) | ((long)(packet.body.get() & 0xff) << 8) | (long)(packet.body.get() & 0xff);
				String description = String.format("[%s, v_%d, f_%d]: ", objectName, objectVersion, objectFlags);
				ByteBuffer events = packet.body;
				boolean firstEvent = true;
				// Each event is a type byte, a 4-byte big-endian data length and the data, so
				// fewer than 5 bytes cannot start another event.
				while (events.remaining() >= 5) {
					byte eventType = events.get();
					long eventDataLength = (long)(((events.get() & 0xff) << 24) | ((events.get() & 0xff) << 16) | ((events.get() & 0xff) << 8) | (events.get() & 0xff));
					// A truncated event ends the listing but keeps what was described so far.
					if (events.remaining() < eventDataLength) {
						break;
					}
					String eventDescription = String.format("ev_%d:%d", eventType, eventDataLength);
					if (!firstEvent) {
						eventDescription = ", " + eventDescription;
					}
					firstEvent = false;
					int eventDataStartPosition = events.position();
					// Status events are shown only as their property names, each read as a 2-byte
					// length followed by ASCII text.
					if (eventType == SharedObjectEventType.server_client_status.code()) {
						// A separate view limited to this event's data keeps the property loop
						// from reading into the next event.
						ByteBuffer eventData = ByteBuffer.wrap(events.array());
						eventData.limit(eventDataStartPosition + (int)eventDataLength);
						eventData.position(eventDataStartPosition);
						eventDescription += " {";
						boolean firstProperty = true;
						while (eventData.remaining() >= 2) {
							int propertyNameLen = (int)(((eventData.get() & 0xff) << 8) | (eventData.get() & 0xff));
							if (eventData.remaining() < propertyNameLen) {
								break;
							}
							String propertyName;
							try {
								propertyName = new String(eventData.array(), eventData.arrayOffset() + eventData.position(), propertyNameLen, "US-ASCII");
								eventData.position(eventData.position() + propertyNameLen);
							}
							catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
								break;
							}
							if (!firstProperty) {
								eventDescription += ", ";
							}
							firstProperty = false;
							eventDescription += "\"" + propertyName + "\"";
						}
						eventDescription += "}";
					}
					else if (eventType == SharedObjectEventType.server_client_change.code()) {
						ByteBuffer eventData = ByteBuffer.wrap(events.array());
						eventData.limit(eventDataStartPosition + (int)eventDataLength);
						eventData.position(eventDataStartPosition);
						AmfBody propertyChanges = new AmfBody();
						propertyChanges.read(eventData, true);
						eventDescription += " " + propertyChanges.describe(true);
					}
					description += eventDescription;
					// Jumps to the end of this event whatever the sub-parser consumed, so a partly
					// parsed event cannot misalign the next one.
					events.position(eventDataStartPosition + (int)eventDataLength);
				}
				onStatus(null, "[rtmp]", String.format("%s %s[%d]: %s, ts: %d", prefix, "so", packet.channelId, description, (int)packet.timestamp));
				handled = true;
			} while (false);
			packet.body.position(pos);
		}
		
		if (!handled) {
			String description = "";
			// The first video byte holds the frame type in its high nibble and the codec id in its
			// low nibble; codec 7 is AVC.
			if (packet.type == 9 && packet.body.limit() > 0) {
				// video packet. decode some information
				int codecId = packet.body.get(0);
				int frameType = (codecId & 0xf0) >> 4;
				if (frameType == 1) {
					description += "kf"; // key frame
				}
				else if (frameType == 2) {
					description += "df"; // intermediate frame
				}
				else if (frameType == 3) {
					description += "ds"; // disposable intermediate frame
				}
				else if (frameType == 4) {
					description += "gf"; // generated key frame
				}
				else if (frameType == 5) {
					description += "vi"; // video info/command frame
				}
				else {
					description += "unk" + frameType;
				}
				if ((codecId & 0xf) == 7) {
					// AVC
					if (packet.body.limit() > 1) {
						// The second byte is the AVC packet type: 0 is the decoder configuration
						// header, 1 carries NAL units.
						int videoPacketType = (packet.body.get(1) & 0xff);
						if (videoPacketType == 0) {
							description += " header";
						}
						else if (videoPacketType == 1) {
							// NAL units start after the codec byte, packet type and 3-byte
							// composition time. Each is a 4-byte big-endian length and the data,
							// and its type is the low five bits of the first data byte: bytes 00
							// 00 00 0A then 0x65 at index 9 give "nal:5(10)" and the next unit at
							// 19.
							int pos = 5;
							while (pos + 4 <= packet.body.limit()) {
								int nalSize = (int)(((packet.body.get(pos) & 0xff) << 24) | ((packet.body.get(pos + 1) & 0xff) << 16) | ((packet.body.get(pos + 2) & 0xff) << 8) | (packet.body.get(pos + 3) & 0xff));
								if (nalSize > 0 && pos + 4 + nalSize <= packet.body.limit()) {
									int nalType = (int)(packet.body.get(pos + 4) & 0x1f);
									description += String.format(" nal:%d(%d)", nalType, nalSize);
								}
								// Advances even past units that did not fit, so the loop ends once
								// fewer than four bytes remain.
								pos += 4 + nalSize;
							}
						}
						else {
							description += " unk" + videoPacketType;
						}
					}
				}
			}
			if (description.length() > 0) {
				description = String.format(" (%s)", description);
			}
			onStatus(null, "[rtmp]", String.format("%s packet[%d]: %d, ts: %d, sz: %d%s",
				prefix, packet.channelId, packet.type, (int)packet.timestamp, packet.body.limit(), description));
		}
	}

	/**
	 * Appends the packet to its channel's queue, creating the queue on first use, and wakes both
	 * selectors so run() notices the new data whichever one it is blocked on.
	 */
	protected long queuePacket(RtmpPacket packet) {
		if (packet == null) {
			return RESULT_NULL_ARG;
		}
		// writeNextChunk treats body position 0 as "first fragment" and sends from the position
		// onward, so the whole body goes out.
		packet.body.position(0);
		synchronized (streamLock) {
			// The range keeps the id within the six bits that writeNextChunk ORs into the first
			// header byte.
			if (packet.channelId < 0 || packet.channelId > 63) {
				return RESULT_BAD_CHANNEL;
			}
			PacketQueue q = writeState.queues.get(new Integer(packet.channelId));
			if (q == null) {
				q = new PacketQueue();
				writeState.queues.put(packet.channelId, q);
			}
			q.packets.add(packet);
			readSelector.wakeup();
			writeSelector.wakeup();
		}
		return RESULT_OK;
	}

	/**
	 * Handles protocol-level messages before readChunks looks at unhandled commands; a negative
	 * return (only from a failed AMF decode of a type 20 body) makes readChunks stop parsing.
	 */
	protected long dispatchPacket(RtmpPacket packet) {
		packet.body.position(0);
		// Type 1 is set chunk size: a 4-byte big-endian value that governs the size of chunks read
		// from the peer from now on.
		if (packet.type == 1) {
			if (packet.body.limit() >= 4) {
				int requestedChunkSize = (int)(packet.body.get(0) & 0xff) << 24
				| (int)(packet.body.get(1) & 0xff) << 16
				| (int)(packet.body.get(2) & 0xff) << 8
				| (int)(packet.body.get(3) & 0xff);
				if (requestedChunkSize > 0) {
					// a chunk never carries more than the largest message length (24 bits)
					readState.chunkSize = java.lang.Math.min(requestedChunkSize, 0xFFFFFF);
					// The staging buffer must hold one chunk plus the largest header, 12 bytes
					// plus 2 extended-id bytes plus a 4-byte extended timestamp; for 4096 that is
					// 4114. It only grows, and bytes already received are copied across.
					ByteBuffer b = ByteBuffer.allocate(java.lang.Math.max(readState.chunkSize + 18, readState.buffer.capacity()));
					b.put(readState.buffer.array(), 0, readState.buffer.position());
					readState.buffer = b;
				}
			}
		}
		else if (packet.type == 4) {
			// A user-control message with event type 6 (ping request) is answered by a copy with
			// event type 7 and a 6-byte body, echoing the 4-byte value back.
			if (packet.body.limit() >= 6 && packet.body.array()[0] == 0 && packet.body.array()[1] == 6) {
				RtmpPacket r = new RtmpPacket(packet);
				r.body.array()[1] = 7;
				r.body.limit(6);
				queuePacket(r);
			}
		}
		else if (packet.type == 19) {
			// Shared-object messages are routed only on the client side; the header layout matches
			// the one parsed in logPacket, and the bytes after the flags go to the stream named
			// like the object, or are dropped if there is none.
			if (!serverMode) {
				do {
					if (packet.body.remaining() < 2) {
						break;
					}
					int objectNameLen = (int)(((packet.body.get() & 0xff) << 8) | (packet.body.get() & 0xff));
					if (packet.body.remaining() < objectNameLen + 12) {
						break;
					}
					String objectName;
					try {
						objectName = new String(packet.body.array(), packet.body.arrayOffset() + packet.body.position(), objectNameLen, "US-ASCII");
						packet.body.position(packet.body.position() + objectNameLen);
					}
					catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
						break;
					}
					int objectVersion = (int)(((packet.body.get() & 0xff) << 24) | ((packet.body.get() & 0xff) << 16) | ((packet.body.get() & 0xff) << 8) | (packet.body.get() & 0xff));
					long objectFlags = ((long)(packet.body.get() & 0xff) << 56) | ((long)(packet.body.get() & 0xff) << 48) | ((long)(packet.body.get() & 0xff) << 40) | ((long)(packet.body.get() & 0xff) << 32) | ((long)(packet.body.get() & 0xff) << 24) | ((long)(packet.body.get() & 0xff) << 16) | ((long)(packet.body.get() & 0xff) << 8) | (long)(packet.body.get() & 0xff);
					RtmpStream stream;
					synchronized (streamLock) {
						stream = streams.get(objectName);
					}
					if (stream != null) {
						stream.handleData(objectVersion, objectFlags, packet.body);
					}
				} while (false);
			}
		}
		else if (packet.type == 20) {
			// Only a _result or _error whose transaction id equals connectTransactionId is
			// examined; its fourth value supplies code and description, and fmsVer is looked for
			// there first and then in the third value.
			AmfBody decoded = new AmfBody();
			long status = decoded.read(packet.body);
			if (status < 0) {
				return status;
			}
			if (decoded.values.size() > 1 &&
				decoded.values.get(0).type == AmfType.ValString &&
				decoded.values.get(1).type == AmfType.ValNumber &&
				(decoded.values.get(0).stringValue.compareTo("_result") == 0 ||
				decoded.values.get(0).stringValue.compareTo("_error") == 0) &&
				connectTransactionId > 0 && decoded.values.get(1).number == connectTransactionId) {
				if (decoded.values.size() > 3 && (
					decoded.values.get(2).type == AmfType.ValNull || decoded.values.get(2).type == AmfType.ValObject) &&
					decoded.values.get(3).type == AmfType.ValObject) {
					// connect result or error -> check for status information
					if (connectTransactionId > 0 && decoded.values.get(1).number == connectTransactionId) {
						AmfValue props = decoded.values.get(3);
						AmfValue code = props.findChild("code");
						AmfValue description = props.findChild("description");
						AmfValue fmsVersion = props.findChild("fmsVer");
						if (fmsVersion == null) {
							fmsVersion = decoded.values.get(2).findChild("fmsVer");
						}
						String codeStr = "";
						String descriptionStr = "";
						if (code != null && code.type == AmfType.ValString) {
							codeStr = code.stringValue;
						}
						if (description != null && description.type == AmfType.ValString) {
							descriptionStr = description.stringValue;
						}
						if (fmsVersion != null && fmsVersion.type == AmfType.ValString) {
							this.fmsVersion = fmsVersion.stringValue;
						}
						onStatus(decoded.values.get(0).stringValue.compareTo("_result") == 0 ?
							"connect result" : "connect error", codeStr, descriptionStr);
					}
				}
			}
		}
		// Leaves the body rewound for readChunks, which decodes command messages again when they
		// are not marked handled.
		packet.body.position(0);
		return RESULT_OK;
	}

	/**
	 * Channel 3 always passes queuePacket's range check, so the command is queued whenever this is
	 * called.
	 */
	protected long sendCommand(AmfBody props) {
		RtmpPacket commandPacket = new RtmpPacket();
		commandPacket.channelId = 3; // command
		commandPacket.type = 20; // AMF0 command
		commandPacket.body = props.encode();
		queuePacket(commandPacket);
		return RESULT_OK;
	}

	/**
	 * Called at the end of initialize; a negative result would be returned from initialize.
	 */
	protected long pollStatus() {
		return RESULT_OK;
	}

	/**
	 * connectionStatus is a category such as "connection" or "socket closed", or null for plain
	 * log lines from logPacket and the proxy search.
	 */
	protected void onStatus(String connectionStatus, String code, String description) {
		return;
	}

	/**
	 * Client entry point: returns once the thread is started, so socket errors are reported later
	 * through onStatus from run().
	 */
	protected synchronized long connect(String url) {
		return connectInternal(url, null, false);
	}

	/**
	 * Server entry point for a socket accepted elsewhere; the URL is empty, so protocol, host and
	 * path stay empty.
	 */
	protected synchronized long acceptChannel(SocketChannel channel) {
		return connectInternal("", channel, true);
	}

	/**
	 * Validates the arguments, tears down any previous session, parses the URL, then starts the
	 * I/O thread; a return of 0 means only that the thread was started.
	 */
	protected synchronized long connectInternal(String url, SocketChannel channel, boolean serverMode) {
		if (url.length() == 0 && !serverMode) {
			return RESULT_NULL_ARG;
		}
        if (channel == null && serverMode) {
            return RESULT_NULL_ARG;
        }

		// disconnect also sets closing, which is cleared again just before start so the new thread
		// does not exit at once.
		disconnect();
		readState.reset();
		writeState.reset();

		this.url = "";
		protocol = "";
		host = "";
		path = "";
		this.url = url;

		int separatorPos = this.url.indexOf("://");
		int slashPos = -1;
		if (separatorPos >= 0) {
			protocol = this.url.substring(0, separatorPos);
			slashPos = this.url.indexOf("/", separatorPos + 3);
		}
		if (slashPos >= 0) {
			host = this.url.substring(separatorPos + 3, slashPos);
			path = this.url.substring(slashPos + 1);
		}
		// In client mode channel is null here, because disconnect cleared the field and
		// connectSocket opens a new one on the thread.
		if (channel != null) {
			this.channel = channel;
		}
		if (serverMode) {
			if (this.channel == null) {
				return RESULT_BAD_CHANNEL;
			}
		}
		else {
	        if (host.length() <= 0 || path.length() <= 0 || protocol.length() <= 0) {
	            return RESULT_BAD_CHANNEL;
	        }
		}
		this.serverMode = serverMode;
		tunneled = false;
		proxyAddress = null;
		connectTransactionId = -1;
		started = true;
		synchronized (closeLock) {
			closing = false;
		}
		// Runs run() on the new thread; the socket is opened there, not here.
		start();
		return 0;
	}

	/**
	 * Order matters: set closing, wake both selectors so run() sees the flag, wait up to 10
	 * seconds for it to finish sending, then close the socket so a thread still busy cannot keep
	 * the session alive, and finally wait without limit before closing the selectors.
	 */
	public synchronized long disconnect() {
		// Thread.join on a thread that was never started returns at once, so calling this before
		// any connect only resets state.
		if (started) {
			onStatus("connection", "close", "");
			started = false;
		}
		synchronized (closeLock) {
			closing = true;
		}
		if (readSelector != null) {
			readSelector.wakeup();
		}
		if (writeSelector != null) {
			writeSelector.wakeup();
		}
		try {
			this.join(10000); // 10 sec timeout
		}
		catch (InterruptedException e) {
			/* ignored */
		}
		if (channel != null) {
			try {
				channel.close();
			}
			catch (IOException e) {
				/* ignored */
			}
		}
		this.channel = null;
		try {
			this.join();
		}
		catch (InterruptedException e1) {
			/* ignored */
		}
		if (readSelector != null) {
			try {
				readSelector.close();
			}
			catch (IOException e) {
				/* ignored */
			}
			readSelector = null;
		}
		if (writeSelector != null) {
			try {
				writeSelector.close();
			}
			catch (IOException e) {
				/* ignored */
			}
			writeSelector = null;
		}
		// Streams handed out by getStream are dropped from the map; a later getStream creates new
		// ones.
		streams.clear();
		return 0;
	}

	/**
	 * I/O loop of the connection thread. Each pass waits on the current selector, checks the
	 * closing flag, drains readable data into the handshake or chunk parser, and then writes as
	 * much as possible: handshake bytes, chunks, or in tunnel mode one HTTP POST per response
	 * received. Returning from here ends the connection.
	 */
	@Override public void run() {
		onStatus("connection", "open", "");
		// wantsToWrite starts true so the first pass sends what initialize prepared: the first
		// handshake bytes, or the tunnel's "open" request.
		boolean wantsToRead = false;
		boolean wantsToWrite = true;
		// sessionId comes from the body of the response to "open"; seq numbers the later requests
		// in their URL path.
		String sessionId = "";
		int seq = 0;
		// 0 while the tunnel is open, 1 once closing was requested, 2 after the "close" request
		// was built; a full response read in state 2 ends the thread.
		int tunnelClosing = 0;
		try {
			// Any failure to connect or set up is reported through onStatus and ends the thread
			// before the loop starts.
			initialize();
		}
		catch (IOException e) {
			onStatus("init exception", e.getMessage(), e.getLocalizedMessage());
			e.printStackTrace();
			return;
		}
		catch (InterruptedException e) {
			onStatus("init exception (interrupt)", e.getMessage(), e.getLocalizedMessage());
			e.printStackTrace();
			return;
		}
		catch (URISyntaxException e) {
			onStatus("init exception (URI syntax)", e.getMessage(), e.getLocalizedMessage());
			e.printStackTrace();
			return;
		}
		// A tunneled client may send a new HTTP request only after the previous response was
		// consumed; it starts true so the "open" request can go out.
		boolean needNewRequest = !serverMode;
		long lastRequest = 0;
		// The polling byte that begins each tunnel response body; it controls the delay before the
		// next idle request.
		byte tunnelInterval = 1;
		long minSpacing = 0;
		// readSelector while there is data to send, writeSelector while waiting for the peer.
		Selector selector = readSelector;

		do {
			try {
				// Tunneled connections wake every 20 ms so idle polls go out on time; otherwise a
				// 3-second timeout still lets the closing flag be checked.
				selector.select(tunneled ? 20 : 3000);

				Set<?> selectedKeys = selector.selectedKeys();
				Iterator<?> it = selectedKeys.iterator();

				while (it.hasNext()) {
					SelectionKey sk = (SelectionKey)it.next();
					// Removing the key from the selected set keeps the same event from being
					// reported again by the next select.
					it.remove();

					if (!sk.isValid()) {
						continue;
					}

					if (sk.isReadable()) {
						wantsToRead = true;
					}
					if (sk.isWritable()) {
						wantsToWrite = true;
					}
				}
			}
			catch (IOException e) {
				onStatus("select exception", e.getMessage(), e.getLocalizedMessage());
				e.printStackTrace();
			}

			// Without a tunnel, the loop ends only once every write queue is empty (pruneChannel
			// removes drained ones), so queued messages are flushed first. With a tunnel, an
			// unopened session ends at once; otherwise tunnelClosing moves to 1 so the next
			// request is a "close".
			synchronized (closeLock) {
				if (closing) {
					if (!tunneled) {
						synchronized (streamLock) {
							boolean channelsClosed = true;
							if (writeState.queues.size() > 0) {
								channelsClosed = false;
							}
							if (channelsClosed) {
								break;
							}
						}
					}
					else {
						if (handshakeState < 2) {
							break;
						}
						if (tunnelClosing == 3) {
							break;
						}
						if (tunnelClosing == 0) {
							tunnelClosing++;
						}
					}
				}
			}

			// Reads repeatedly until a read returns nothing; the first pass is processed even with
			// zero new bytes so data already buffered can advance the handshake or the chunk
			// parser.
			if (wantsToRead) {
				wantsToRead = false;
				
				boolean first = true;
				readLoop:
				for (;;) {
					// Once chunks flow, reads are limited to one chunk plus the largest header
					// past the start; when the buffer already holds that much, the limit equals
					// the position and no more is read until readChunks consumes some.
					if (handshakeState == 2) {
						if (readState.buffer.position() < readState.chunkSize + 18) {
							readState.buffer.limit(readState.chunkSize + 18);
						}
						else {
							readState.buffer.limit(readState.buffer.position());
						}
					}

					// Non-blocking read
					ByteBuffer buffer = tunnelReadBuffer != null ? tunnelReadBuffer : readState.buffer;
					int bytesRead = 0;
					if (buffer.remaining() > 0) {
						try {
							bytesRead = channel.read(buffer);
						}
						catch (IOException e) {
							onStatus("socket read exception", e.getMessage(), e.getLocalizedMessage());
							e.printStackTrace();
							return;
						}
					}
					// -1 means the peer closed its side.
					if (bytesRead < 0) {
						onStatus("socket closed", "read channel closed", "");
						return;
					}
					else if (bytesRead <= 0 && !first) {
						break;
					}
					first = false;

					int start = 0;
					int bytesToCopy = 0;
					if (tunneled) {
						// A full tunnel buffer grows by 1024 bytes; it was filled to capacity, so
						// copying the whole array leaves the new position right after the received
						// bytes, e.g. 10240 of 11264.
						if (tunnelReadBuffer.remaining() == 0) {
							// we need to read more of this HTTP packet. try to read more data.
							ByteBuffer b = ByteBuffer.allocate(tunnelReadBuffer.capacity() + 1024);
							b.put(tunnelReadBuffer.array());
							tunnelReadBuffer = b;
						}
						byte[] tunnelReadData = tunnelReadBuffer.array();
						// have we read the HTTP headers?
						for (int i = 0; i + 3 < tunnelReadBuffer.position(); i++) {
							if (tunnelReadData[i] == '\r' && tunnelReadData[i + 1] == '\n' &&
								tunnelReadData[i + 2] == '\r' && tunnelReadData[i + 3] == '\n') {
								start = i + 4;
								break;
							}
						}
						if (start == 0) {
							// keep trying to read if we haven't yet received the headers
							continue;
						}
						try {
							// Only Content-Length and a Connection or Proxy-Connection value of
							// "close" are used from the headers.
							String[] headerLines = new String(tunnelReadData, 0, start, "US-ASCII").split("\r\n");
							boolean closeConnection = false;
							for (int i = 0; i < headerLines.length; i++) {
								if (headerLines[i].startsWith("Content-Length:")) {
									String length = headerLines[i].substring(headerLines[i].indexOf(':') + 1).trim();
									bytesToCopy = Integer.parseInt(length);
								}
								else if (headerLines[i].startsWith("Connection:") ||
									headerLines[i].startsWith("Proxy-Connection:")) {
									closeConnection = (headerLines[i].substring(headerLines[i].indexOf(':') + 1).trim().toLowerCase().compareTo("close") == 0);
								}
							}
							// The whole body must be present before anything is handed on, since
							// its first byte is the polling interval.
							if (start + bytesToCopy > tunnelReadBuffer.position()) {
								// keep trying to read if we haven't yet received all the body
								continue;
							}
							if (tunnelClosing == 2) {
								// already closed session was acknowledged
								return;
							}
							// The response to "open" carries the session id as text; the handshake
							// starts on the next request, and the break leaves the read loop.
							if (handshakeState == 0 && !serverMode) {
								sessionId = new String(tunnelReadData, start, bytesToCopy, "US-ASCII").trim();
								handshakeState++;
								tunnelReadBuffer.clear();
								needNewRequest = true;
								break;
							} 
							// The first body byte is the polling interval; the rest is RTMP data.
							if (bytesToCopy > 0) {
								tunnelInterval = tunnelReadData[start];
								start++;
								bytesToCopy--;
							}
							// A zero interval means the server ended the session, so the thread
							// ends.
							if (tunnelInterval == 0) {
								onStatus("socket closed", "RTMPT connection closed", "zero polling interval");
								return;
							}
							// When the server closes the HTTP connection, a new socket is opened
							// and both selectors are rebuilt around it; the session id and
							// sequence number carry over.
							if (closeConnection && !serverMode) {
								// reconnect socket
								try {
									channel.close();
									channel = null;
								}
								catch (IOException e) {
									/* ignored */
								}
								try {
									connectSocket();
									readSelector.close();
									writeSelector.close();
									readSelector = Selector.open();
									writeSelector = Selector.open();
									channel.configureBlocking(false);
									channel.register(readSelector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
									channel.register(writeSelector, SelectionKey.OP_READ);
									selector = readSelector;
									wantsToWrite = true;
									onStatus("socket reconnection", "RTMPT connection", "reconnection");
								}
								catch (IOException e) {
									onStatus("socket closed", "RTMPT connection closed", "reconnection failed");
									return;
								}
								catch (URISyntaxException e) {
									onStatus("socket closed", "RTMPT connection closed", "reconnection failed");
									return;
								}
								catch (InterruptedException e) {
									onStatus("socket closed", "RTMPT connection closed", "reconnection failed");
									return;
								}
							}
							
							// minimum delay before the next idle request, from the interval byte's flags
						    minSpacing = 0;

						    // Each flag adds to the minimum wait: interval 0x06 gives 50 + 100 =
						    // 150 ms, and interval 1 with an empty body gives 50 ms while interval
						    // 1 with data gives 0.
						    if ((tunnelInterval & 2) != 0 || (tunnelInterval == 1 && bytesToCopy == 0)) {
						    	minSpacing += 50;
						    }
						    if ((tunnelInterval & 4) != 0) {
						    	minSpacing += 100;
						    }
						    if ((tunnelInterval & 8) != 0) {
						    	minSpacing += 200;
						    }
						    if ((tunnelInterval & 16) != 0) {
						    	minSpacing += 300;
						    }
						    if ((tunnelInterval & 32) != 0) {
						    	minSpacing += 500;
						    }
							// The wait before the next idle request counts from the moment this
							// response was complete.
							lastRequest = System.currentTimeMillis();
						}
						catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							return;
						}
						// Clearing only resets position and limit, so the body bytes copied below
						// are still in the array at start..start+bytesToCopy.
						tunnelReadBuffer.clear();
					}
					
					boolean done = false;
					// Tunneled data is moved into readState.buffer as far as it has room and
					// parsed, repeating until the body is used up; without a tunnel the bytes are
					// already in place and one pass suffices.
					while (!done) {
						if (tunneled) {
							int copyCount = java.lang.Math.min(readState.buffer.remaining(), bytesToCopy);
							if (copyCount > 0) {
								readState.buffer.put(tunnelReadBuffer.array(), start, copyCount);
							}
							start += copyCount;
							bytesToCopy -= copyCount;
						}
						if (handshakeState == 1) {
							doHandshake();
						}
						else if (handshakeState == 2) {
							readChunks();
						}
						// Parsing consumes from readState.buffer, so after each pass the limit is
						// reopened to make room for the rest of the tunnel body.
						done = !tunneled || bytesToCopy <= 0;
						if (!done) {
							if (handshakeState == 2) {
								if (readState.buffer.position() < readState.chunkSize + 18) {
									readState.buffer.limit(readState.chunkSize + 18);
								}
								else {
									readState.buffer.limit(readState.buffer.position());
								}
							}
						}
						else if (tunneled) {
							// HTTP delivers one response per request, so once a body is used up a
							// new request may be sent and reading stops.
							tunnelReadBuffer.clear();
							needNewRequest = true;
							break readLoop;
						}
					}
				}
			}

			// Each pass flushes the current buffer, then refills it: handshake bytes, the next
			// chunk, or a whole HTTP request in tunnel mode. It leaves the loop when the socket is
			// full or nothing is left to send, choosing which selector to wait on next.
			if (wantsToWrite) {
				wantsToWrite = false;
				// Default back to readSelector, whose write readiness brings control back here;
				// the branches below switch to writeSelector when only a reply can move things on.
				selector = readSelector;
				do {
					// With a tunnel, only the HTTP request buffer touches the socket; RTMP bytes
					// are copied into it below.
					ByteBuffer buffer = tunnelWriteBuffer != null ? tunnelWriteBuffer : writeState.buffer;
					while (buffer.remaining() > 0) {
						try {
							// A write of 0 means the socket's send buffer is full.
							if (channel.write(buffer) <= 0) {
								break;
							}
						}
						catch (IOException e) {
							onStatus("socket write exception", e.getMessage(), e.getLocalizedMessage());
							e.printStackTrace();
							return;
						}
					}
					// Unsent bytes stay in place, and readSelector's write readiness resumes the
					// send on a later pass.
					if (buffer.remaining() > 0) {
						break; // wait for next cycle
					}
					// Only one HTTP request may be outstanding, so after it is sent nothing more
					// goes out until its response is read.
					if (tunneled && !needNewRequest) {
						selector = writeSelector;
						wantsToWrite = true;
						break;
					}
					// True once the client has the server's handshake reply and has prepared its
					// last handshake part; the tunnel branch then switches to chunk mode.
					boolean handshakeDone = false;
					if (handshakeState == 1) {
						// do handshake
						handshakeDone = doHandshake();
						// Once this side's handshake bytes are sent without a tunnel, only the
						// peer's reply can move the handshake on.
						if (writeState.buffer.remaining() == 0 && handshakeState == 1 && !tunneled) {
							// Wait for handshake reply data
							selector = writeSelector;
							wantsToWrite = true;
							break;
						}
					}
					// Without a tunnel, each pass writes one chunk; when none is queued the thread
					// waits on writeSelector until queuePacket wakes it.
					if (handshakeState == 2 && !writeNextChunk() && !tunneled) {
						// No more outgoing data
						selector = writeSelector;
						wantsToWrite = true;
						break;
					}
					if (tunneled) {
						ByteBuffer outgoingData = null;
						// The "open" request always carries a single zero byte, added below.
						if (handshakeState == 0) {
							outgoingData = ByteBuffer.allocate(0); // only for session opening call
						}
						else {
							outgoingData = writeState.buffer;
							// During the handshake the body is whatever doHandshake put in
							// writeState.buffer.
							if (handshakeDone || handshakeState == 2) {
								// combine pending chunks into one request body of at least 16384 bytes,
								// or all of them while the session is closing
								outgoingData = concatBuffers(null, outgoingData);
								// concatBuffers consumes writeState.buffer, so writeNextChunk can
								// refill it; chunks are gathered until the body reaches 16384
								// bytes or nothing is left, and while closing every pending chunk
								// is included.
								while ((outgoingData.remaining() < 16384 || tunnelClosing == 1) && writeNextChunk()) {
									outgoingData = concatBuffers(outgoingData, writeState.buffer);
								}
							}
						}

						if (!serverMode) {
							// not time to send the next packet yet. wait for specific time interval after retrieving the last response
							boolean wait = handshakeState != 0 && outgoingData.remaining() == 0 &&
								tunnelClosing == 0 && (System.currentTimeMillis() - lastRequest < minSpacing);
							// With nothing to send and the session still open, an idle poll waits
							// until minSpacing has passed since the last response; the 20 ms
							// select timeout brings control back to check again.
							if (wait) {
								break;
							}
							
							// the command is "open", "close", "send" (data pending) or "idle" (no data)
							String headers = 
								String.format("POST %s/%s/%d HTTP/1.1\r\n", proxyAddress != null ? "http://" + host : "",
									handshakeState == 0 ? "open" : ((tunnelClosing == 1 ? "close" : (outgoingData.remaining() > 0 ? "send" : "idle")) + "/" + sessionId), 
									handshakeState == 0 ? 1 : seq) +
								"Content-Type: application/x-fcs\r\n" +
								"User-Agent: Shockwave Flash\r\n" +
								String.format("Host: %s\r\n", host) +
								String.format("Content-Length: %d\r\n", handshakeState == 0 ? 1 : java.lang.Math.max(outgoingData.remaining(), 1)) +
								String.format("%sConnection: Keep-Alive\r\n", proxyAddress != null ? "Proxy-" : "") +
								String.format("%s: no-cache\r\n\r\n", proxyAddress != null ? "Pragma" : "Cache-Control");
							// Moving to 2 means the next complete response is the reply to
							// "close", which ends the thread.
							if (tunnelClosing == 1) {
								// closing message sent. waiting for reply
								tunnelClosing++;
							}
							// The header string is pure ASCII, so its character count equals its
							// byte count; the body is at least one byte, matching Content-Length.
							tunnelWriteBuffer = ByteBuffer.allocate(headers.length() + (handshakeState == 0 ? 1 : java.lang.Math.max(outgoingData.remaining(), 1)));
							try {
								// assemble RTMPT headers and data
								tunnelWriteBuffer.put(headers.getBytes("US-ASCII"));
								// An empty request still needs one body byte, so a zero byte is
								// sent.
								if (handshakeState == 0 || outgoingData.remaining() == 0) {
									tunnelWriteBuffer.put((byte)0); // single zero byte as empty body
								}
								if (handshakeState != 0 && outgoingData.remaining() > 0) {
									tunnelWriteBuffer.put(outgoingData);
									writeState.buffer.position(writeState.buffer.limit());
								}
							}
							catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								return;
							}
						}
						// The tunnel switches to chunk mode as soon as the request carrying the
						// last handshake part is built, with an emptied read buffer for the first
						// chunks.
						if (handshakeDone) {
							readState.buffer.position(0);
							readState.buffer.limit(0);
							handshakeState = 2;
						}
						tunnelWriteBuffer.flip();
						// "open" always uses sequence 1 in its path, so the counter advances only
						// for later requests.
						if (handshakeState != 0) {
							seq++;
						}
						// Blocks further requests until the response to this one is consumed.
						needNewRequest = false;
					}
				} while (true);
			}
		}
		while (true);
	}
	
    // Opens the socket channel with a 32 KB send buffer.
    protected SocketChannel createChannel() throws IOException {
        SocketChannel channel = SocketChannel.open();
        channel.socket().setSendBufferSize(32768);
        return channel;
    }
    
    /**
     * Picks the port from the protocol (1935 for RTMP, 80 for RTMPT, any other protocol fails),
     * honours an explicit ":port" in host, and connects in blocking mode; if a tunneled connection
     * fails, each proxy from the default ProxySelector is tried in turn.
     */
    protected void connectSocket() throws IOException, URISyntaxException, InterruptedException {
        String host = this.host;
        String port = "1935";
        proxyAddress = null;
        
        String uppercaseProtocol = protocol.toUpperCase();
        
        if (uppercaseProtocol.compareTo("RTMP") == 0) {
            tunneled = false;
        }
        else if (uppercaseProtocol.compareTo("RTMPT") == 0) {
            tunneled = true;
            port = "80";
        }
        else {
            onStatus("init exception", "bad protocol", "");
            throw new IOException();
        }

        // A colon at index 0 is not read as a port separator; "h:1936" gives host "h" and port
        // "1936", while a port of 0 keeps the default.
        int portPos = host.indexOf(":");
        if (portPos > 0) {
            // check for port number
            String possiblePort = host.substring(portPos + 1);
            String possibleHost= host.substring(0, portPos);
            host = possibleHost;
            if (Integer.parseInt(possiblePort) > 0) {
                port = possiblePort;
            }
        }

        channel = createChannel();
        IOException ex = null;
        try {
            channel.connect(new InetSocketAddress(host, Integer.parseInt(port)));
        }
        catch (IOException e) {
            ex = e;
        }
        // Without a tunnel, or when the direct attempt worked, the proxy search is skipped and ex
        // decides the outcome.
        if (tunneled) {
            // try connecting via proxy if possible
            if (ex != null) {
	            URI uri = new URI("http://" + host); // fake URI to use proxy selector and retrieve a list of proxies
	            List<?> proxies = ProxySelector.getDefault().select(uri);
	            for (int i = 0; i < proxies.size(); i++) {
	            	// Proxy.NO_PROXY reports a null address, so direct entries are skipped here.
	            	InetSocketAddress proxyAddr = (InetSocketAddress)((Proxy)proxies.get(i)).address();
	                if (proxyAddr == null) {
						onStatus(null, "[info]", "skipping direct connection");
	                	// direct connection
	                	continue;
	                }
	                if (proxyAddr != null) {
	                	try {
	                		// The channel that failed is closed before a new one is opened for the
	                		// proxy.
	                		if (this.channel != null) {
	                			this.channel.close();
	                		}
	                		this.channel = null;
	                	}
	                	catch (Exception e) {
	                		/* ignored */
	                	}
						onStatus(null, "[info]", "trying " + proxyAddr.toString());
	                    channel = createChannel();
	                    try {
	                    	channel.connect(new InetSocketAddress(proxyAddr.getHostName(), proxyAddr.getPort()));
						}
						catch (Exception e) {
							// ignore and try next address
	                		continue;
						}
	                    // The first proxy that accepts the connection wins; if none does, the
	                    // exception from the direct attempt is thrown below.
	                    ex = null;
	                    proxyAddress = proxyAddr;
	                    break;
	                }
	            }
            }
        }
        // Thrown to run(), which reports it and ends the thread.
        if (ex != null) {
            throw ex;
        }
    }
    
    /**
     * Opens the socket (client) or tunes the accepted one (server), registers it with both
     * selectors in non-blocking mode, resets chunk sizes and buffers, starts the handshake and
     * queues the first messages; called once at the start of run().
     */
    protected long initialize() throws IOException, InterruptedException, URISyntaxException {
        synchronized (counterLock) {
            invokeCounter = 0;
        }
        if (!serverMode) {
            connectSocket();
        }
        else {
            channel.socket().setSendBufferSize(32768);
            tunneled = false;
            proxyAddress = null;
        }
        
        // readSelector watches read and write readiness, writeSelector only read readiness
        readSelector = Selector.open();
        // Non-blocking mode must be set before register, since selectors only accept non-blocking
        // channels.
        writeSelector = Selector.open();
        channel.configureBlocking(false);
        channel.register(readSelector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
        channel.register(writeSelector, SelectionKey.OP_READ);
        // Both directions start with 128-byte chunks until a set-chunk-size message changes them.
        readState.chunkSize = 128;
        writeState.chunkSize = 128;
        if (readState.buffer != null) {
            readState.buffer.clear();
            readState.buffer = null;
        }
        if (writeState.buffer != null) {
            writeState.buffer.clear();
            writeState.buffer = null;
        }

        // 3073 is one version byte plus two 1536-byte blocks, so the whole handshake fits; it
        // exceeds 128 + 18 = 146.
        readState.buffer = ByteBuffer.allocate(java.lang.Math.max(readState.chunkSize + 18, 3073));
        writeState.buffer = ByteBuffer.allocate(java.lang.Math.max(writeState.chunkSize + 18, 3073));
        // Position and limit of 0 mean empty; doHandshake raises the limits to the number of bytes
        // it expects.
        readState.buffer.position(0);
        readState.buffer.limit(0);
        writeState.buffer.position(0);
        writeState.buffer.limit(0);

        // A tunnel must first open an HTTP session (state 0) before handshake bytes can travel.
        handshakeState = tunneled ? 0 : 1;
        handshake = null;
        tunnelReadBuffer = tunneled ? ByteBuffer.allocate(10240) : null;
        tunnelWriteBuffer = tunneled ? ByteBuffer.allocate(0) : null;
        
        // On the client this already places the first handshake bytes in writeState.buffer; with a
        // tunnel they wait there until the session is opened. On the server it only sets how many
        // bytes to read.
        doHandshake();
        
        pendingChunkSize = 0;
        // Round-robin over data channels starts at channel 3, where commands go.
        writeState.nextChannel = 3; // command
        writeState.currentChannel = 2; // protocol channel
        
        // Request connection
        if (!serverMode) {
            AmfBody props = new AmfBody();
            props.values.add(new AmfValue("connect"));
            // connectTransactionId becomes 1 here, since the counter was just reset.
            props.values.add(new AmfValue(connectTransactionId = nextInvokeId()));
            // AMF connection properties
            String tcUrl = String.format("%s://%s/%s", protocol, host, path);
            // tcUrl above is rebuilt from the parsed parts, so it keeps any ":port" in host.
            AmfValue connectionProperties = new AmfValue(AmfType.ValObject);
            connectionProperties.children.add(new AmfValue(path, "app"));
            connectionProperties.children.add(new AmfValue(tcUrl, "tcUrl"));
            connectionProperties.children.add(new AmfValue(swfUrl, "swfUrl"));
            // pageUrl is static and shared by all connections.
            if (pageUrl != null) {
                connectionProperties.children.add(new AmfValue(pageUrl, "pageUrl"));
            }
            connectionProperties.children.add(new AmfValue("nonprivate", "type"));
            connectionProperties.children.add(new AmfValue("FME/2.5 (compatible; FMSC/0.9)", "flashver"));
            props.values.add(connectionProperties);
            // A negative status from sendCommand would end initialize before the chunk-size
            // message is queued.
            long status = sendCommand(props);
            if (status < 0) {
                return status;
            }
        }
        
        // Set chunk size
        final long CHUNK_SIZE = 4096;
        // Queued after the connect command, but channel 2 is always served first by
        // writeNextChunk, so this goes out first; the writer adopts 4096 only after the message
        // itself is sent.
        RtmpPacket packet = new RtmpPacket();
        packet.channelId = 2; // protocol channel
        packet.type = 1; // chunk size
        packet.body = ByteBuffer.allocate(4);
        packet.body.put(0, (byte)((CHUNK_SIZE >> 24) & 0xFF));
        packet.body.put(1, (byte)((CHUNK_SIZE >> 16) & 0xFF));
        packet.body.put(2, (byte)((CHUNK_SIZE >> 8) & 0xFF));
        packet.body.put(3, (byte)((CHUNK_SIZE >> 0) & 0xFF));
        queuePacket(packet);
        
        // Get status
        long status = pollStatus();
        // A negative pollStatus result is returned, though run() does not check initialize's
        // return value.
        if (status < 0) {
            return status;
        }
        return RESULT_OK;
    }
    
    /**
     * Copies the remaining bytes of each non-null buffer into one new buffer ready for reading;
     * both inputs are consumed, their positions moved to their limits. Two nulls give an empty
     * buffer.
     */
    protected static ByteBuffer concatBuffers(ByteBuffer buffer1, ByteBuffer buffer2) {
        int size = 0;
        if (buffer1 != null) {
            size += buffer1.remaining();
        }
        if (buffer2 != null) {
            size += buffer2.remaining();
        }
        // Sized to exactly the bytes to copy, so the result never has spare room.
        ByteBuffer b = ByteBuffer.allocate(size);
        if (buffer1 != null) {
            b.put(buffer1);
        }
        if (buffer2 != null) {
            b.put(buffer2);
        }
        b.flip();
        return b;
    }
    
    /**
     * Drives the handshake through the staging buffers' limits: a limit marks how many bytes to
     * read or send, and the position shows how many have arrived or gone out. Returns true only on
     * the client, once its last handshake part is ready; the server reaches chunk mode through the
     * completion check at the top.
     */
    protected boolean doHandshake() {
        // Complete once 3073 bytes have been both received and sent in full; both buffers are then
        // emptied for chunk data.
        if (readState.buffer.limit() == 3073 &&
            writeState.buffer.limit() == 3073 &&
            readState.buffer.remaining() == 0 &&
            writeState.buffer.remaining() == 0) {
            // handshake complete
            handshakeState = 2;
            readState.buffer.position(0);
            readState.buffer.limit(0);
            writeState.buffer.position(0);
            writeState.buffer.limit(0);
            return false;
        }
        // The server lets the client's first byte pick the handshake type.
        if (serverMode) {
            // The Red5 handler is loaded by name; if that fails, the fallback handler with type 3
            // is used.
            if (handshake == null && readState.buffer.position() > 0) {
                // negotiate handshake against client's requested handshake type
                try {
		                // incoming handshake controller
		                Class clazz = Class.forName("org.red5.server.net.rtmp.InboundHandshake");
		                InboundHandshake handshake = (InboundHandshake)clazz.newInstance();
		                handshake.setHandshakeType(readState.buffer.array()[0]);
		                this.handshake = handshake;
            	}
            	catch (Exception e) {
	                InboundFallbackHandshake handshake = new InboundFallbackHandshake();
	                handshake.setHandshakeType((byte)3);
	                this.handshake = handshake;
            	}
            }
            // First waits for the version byte plus the client's 1536-byte block.
            if (readState.buffer.limit() < 1537) {
                // wait for the version byte and 1536 bytes of client data
                readState.buffer.limit(1537);
            }
            else if (readState.buffer.position() == 1537 && writeState.buffer.limit() < 3073) {
                // answer the client's request
                ByteBuffer input = ByteBuffer.allocate(1536);
                // The client block without its version byte is what the handler answers.
                input.put(readState.buffer.array(), 1, 1536);
                input.flip();
                // The handler's reply, at most 3073 bytes, fills the write buffer; then 3073
                // incoming bytes are awaited, the client's last 1536-byte block after the first
                // 1537.
                ByteBuffer output = handshake.doHandshake(input);
                int amountCopied = java.lang.Math.min(3073, output.limit());
                // Writing through a separate view fills the array without moving
                // writeState.buffer's own position.
                ByteBuffer.wrap(writeState.buffer.array()).put(output.array(), 0, amountCopied);
                // The limit is raised without resetting the position, so a version byte already
                // echoed is not sent twice.
                writeState.buffer.limit(3073);
                readState.buffer.limit(3073); // wait for second reply
            }
            else if (readState.buffer.position() < 1537 && readState.buffer.position() > 0 && writeState.buffer.limit() == 0) {
                // echo the requested handshake type
                byte requestedType = readState.buffer.array()[0];
                // While the client block is still arriving, the requested version byte is echoed
                // on its own.
                writeState.buffer.limit(1);
                writeState.buffer.array()[0] = requestedType;
            }
        } else {
            // The client always requests handshake type 3; the Red5 handler is loaded by name,
            // with the fallback class if that fails.
            if (handshake == null) {
            	try {
		            Class clazz = Class.forName("org.red5.server.net.rtmp.OutboundHandshake");
		            OutboundHandshake handshake = (OutboundHandshake)clazz.newInstance();
		            handshake.setHandshakeType((byte)0x03);
		            this.handshake = handshake;
            	}
            	catch (Exception e) {
	            	// Red5 handshake classes unavailable -- use the fallback handler
		            OutboundFallbackHandshake handshake = new OutboundFallbackHandshake();
		            handshake.setHandshakeType((byte)0x03);
		            this.handshake = handshake;
            	}
            }
            // First step: send the version byte plus a 1536-byte block and expect the server's
            // 3073-byte reply.
            if (writeState.buffer.limit() < 1537) {
                // send first request
                ByteBuffer output = handshake.doHandshake(null);
                // Output beyond 1537 bytes is ignored.
                int amountCopied = java.lang.Math.min(1537, output.limit());
                ByteBuffer.wrap(writeState.buffer.array()).put(output.array(), 0, amountCopied);
                writeState.buffer.limit(1537);
                readState.buffer.limit(3073); // wait for reply
            }
            else if (writeState.buffer.limit() == 1537 && readState.buffer.position() == 3073) {
                // send second request
                ByteBuffer input = ByteBuffer.wrap(readState.buffer.array());
                // The full server reply (version byte and two blocks) goes to the handler, whose
                // answer, at most 1536 bytes, is placed after the 1537 bytes already sent.
                ByteBuffer output = handshake.doHandshake(input);
                int amountCopied = java.lang.Math.min(1536, output.limit());
                // writeState.buffer's position is already 1537 once the first part is sent, so
                // raising the limit to 3073 sends only this last block.
                ByteBuffer.wrap(writeState.buffer.array(), 1537, 1536).put(output.array(), 0, amountCopied);
                writeState.buffer.limit(3073);
                return true;
            }
            else if (writeState.buffer.limit() == 3073 && readState.buffer.position() == 3073) {
                // second request prepared and server response received
                return true;
            }
        }
        return false;
    }

    /**
     * Parses as many complete chunks as readState.buffer holds, rebuilds each channel's message
     * from its fragments, and dispatches a message once its body is full. Leftover bytes are moved
     * to the front of a new buffer, and parsing stops at the first incomplete header or chunk.
     */
    protected void readChunks() {
        while (readState.buffer.position() >= 1) {
            // channel Id and header size from the first header byte
            int channelId = (byte)(readState.buffer.get(0) & 0x3F);
            // The low six bits of the first byte hold the channel id; ids 0 and 1 mean one or two
            // extra id bytes follow.
            byte headerSize = headerSizes[(readState.buffer.get(0) & 0xC0) >> 6];
            int sizeOffset = 0;
            if (channelId == 1 /* two extra id bytes */) {
                sizeOffset = 2;
            }
            else if (channelId == 0 /* one extra id byte */) {
                sizeOffset = 1;
            }
            // The basic header and any extra id bytes must be present before anything is read from
            // them; every header field offset below is shifted by sizeOffset.
            if (readState.buffer.position() < headerSize + sizeOffset) {
                // incomplete header -> wait for more data
                break;
            }
            // adjust channel Id for extended ids
            if (sizeOffset == 1) {
                // Extended id: 64 + second byte; with two extra bytes the third byte is the high
                // one, so 0x10, 0x02 gives 64 + 512 + 16 = 592.
                channelId = 64 + (readState.buffer.get(1) & 0xFF);
            }
            if (sizeOffset == 2) {
                channelId = 64 + ((readState.buffer.get(2) & 0xFF) << 8) + (readState.buffer.get(1) & 0xFF);
            }
            // retrieve the fragment definition
            RtmpPacket packet = readState.chunks.get(new Integer(channelId));
            // Each channel keeps one record holding the last header values, which the shorter
            // header forms reuse.
            if (packet == null) {
                packet = new RtmpPacket();
                readState.chunks.put(channelId, packet);
            }
            // find fragment size
            long fragmentSize = 0;
            // A 1-byte header on a body still being filled continues that body; 8- and 12-byte
            // headers carry a new length, and a 4-byte header reuses the last one.
            boolean hasExtendedTs = false;
            // A 1-byte header continues the body in progress, so the fragment is whatever is still
            // missing from it.
            if (headerSize <= 1 && packet.body != null) {
                // 1 byte header -> rest of the current body
                fragmentSize = packet.body.remaining();
            }
            else if (headerSize >= 8) {
                // 8 byte header or larger -> read fragment size
                fragmentSize = (long)(((readState.buffer.get(4 + sizeOffset) & 0xff) << 16) |
                                        ((readState.buffer.get(5 + sizeOffset) & 0xff) << 8) |
                                         (readState.buffer.get(6 + sizeOffset) & 0xff));
            }
            else {
                // Also covers a 1-byte header with no body yet, which then reuses the last length.
                fragmentSize = packet.bodyLength;
            }
            // a timestamp of 0xffffff means an extended timestamp follows the header
            if (headerSize > 1 &&
                (readState.buffer.get(1 + sizeOffset) & 0xff) == 0xff &&
                (readState.buffer.get(2 + sizeOffset) & 0xff) == 0xff &&
                (readState.buffer.get(3 + sizeOffset) & 0xff) == 0xff) {
                // Four more header bytes follow with the full timestamp.
                hasExtendedTs = true;
            }
            int extraHeaderBytes = hasExtendedTs ? 4 : 0;
            // A fragment never exceeds the chunk size: a 300-byte body in 128-byte chunks arrives
            // as 128 + 128 + 44.
            if (fragmentSize > readState.chunkSize) {
                fragmentSize = readState.chunkSize;
            }
            // The whole chunk must be present before it is consumed, so a partial one stays
            // buffered.
            if (readState.buffer.position() < headerSize + sizeOffset + extraHeaderBytes + fragmentSize) {
                // incomplete fragment -> wait for more data
                break;
            }
            // continuation chunk -> append to the current body
            if (headerSize <= 1 && packet.body != null) {
                // A continuation appends to the body without touching the stored header values.
                if (fragmentSize > 0) {
                    packet.body.put(readState.buffer.array(), headerSize + sizeOffset + extraHeaderBytes, (int)fragmentSize);
                }
            }
            // retrieve actual fragment header
            else {
                // A 12-byte header sets an absolute timestamp, 8- and 4-byte headers add a new
                // delta, and a 1-byte header that starts a message adds the previous delta again.
                if (headerSize >= 4) {
                    if (hasExtendedTs) {
                        // The extended timestamp sits right after the basic header, at headerSize
                        // + sizeOffset.
                        packet.timestampDelta = (int)(((readState.buffer.get(0 + headerSize + sizeOffset) & 0xff) << 24) |
                                                   ((readState.buffer.get(1 + headerSize + sizeOffset) & 0xff) << 16) |
                                                   ((readState.buffer.get(2 + headerSize + sizeOffset) & 0xff) << 8) |
                                                    (readState.buffer.get(3 + headerSize + sizeOffset) & 0xff));
                    }
                    else {
                        packet.timestampDelta = (int)(((readState.buffer.get(1 + sizeOffset) & 0xff) << 16) |
                                                   ((readState.buffer.get(2 + sizeOffset) & 0xff) << 8) |
                                                    (readState.buffer.get(3 + sizeOffset) & 0xff));
                    }
                    if (headerSize >= 12) {
                        packet.timestampBase = packet.timestampDelta;
                    }
                    else {
                        packet.timestampBase += packet.timestampDelta;
                    }
                }
                else {
                    packet.timestampBase += packet.timestampDelta;
                }
                // 8 byte header or more -> read body length and type
                if (headerSize >= 8) {
                    // The length and type are in bytes 4 to 7 of the header, shifted by
                    // sizeOffset.
                    packet.bodyLength = (int)(((readState.buffer.get(4 + sizeOffset) & 0xff) << 16) |
                                                ((readState.buffer.get(5 + sizeOffset) & 0xff) << 8) |
                                                 (readState.buffer.get(6 + sizeOffset) & 0xff));
                }
                if (headerSize >= 8) {
                    packet.typeRaw = (short)(readState.buffer.get(7 + sizeOffset) & 0xff);
                }
                // 12 byte header -> read stream id
                if (headerSize >= 12) {
                    // The stream id is little-endian, unlike every other header field.
                    packet.streamIdRaw = (int)(((readState.buffer.get(11 + sizeOffset) & 0xff) << 24) |
                                                 ((readState.buffer.get(10 + sizeOffset) & 0xff) << 16) |
                                                 ((readState.buffer.get(9 + sizeOffset) & 0xff) << 8) |
                                                  (readState.buffer.get(8 + sizeOffset) & 0xff));
                }
                packet.channelId = channelId;
                packet.timestamp = packet.timestampBase;
                // A new body of the announced length; its remaining count is what is still
                // missing, and 0 means the message is complete.
                packet.body = ByteBuffer.allocate((int)packet.bodyLength);
                packet.body.position(0);
                packet.body.limit((int)packet.bodyLength);
                packet.type = packet.typeRaw;
                packet.streamId = packet.streamIdRaw;
                if (fragmentSize > 0) {
                    // retrieve chunk
                    packet.body.put(readState.buffer.array(), headerSize + sizeOffset + extraHeaderBytes, (int)fragmentSize);
                }
            }
            // compact buffer dropping processed data
            long bytesRead = fragmentSize + headerSize + sizeOffset + extraHeaderBytes;
            // Unparsed bytes are copied to the start of a new buffer of the same capacity, with
            // the position right after them.
            if (readState.buffer.position() > bytesRead) {
                ByteBuffer b = ByteBuffer.allocate(readState.buffer.capacity());
                b.put(readState.buffer.array(), (int)bytesRead, (int)(readState.buffer.position() - bytesRead));
                readState.buffer = b;
            }
            else {
                readState.buffer.position(0);
            }
            // packet complete?
            if (packet.body.remaining() == 0) {
                // handle the packet
                packet.body.position(0);
                // dispatchPacket does not set handled, so every type 20 message is checked again
                // below.
                packet.handled = false;
                long status = dispatchPacket(packet);
                // A decode failure leaves the remaining bytes buffered and stops parsing for this
                // pass.
                if (status < 0) {
                    return;
                }
                // A command that is not a _result or _error reply is logged and answered with
                // _error, reusing its transaction id, channel, timestamp and stream id and
                // carrying empty level, code and details.
                if (packet.type == 20 && !packet.handled) {
					packet.body.rewind();
					AmfBody body = new AmfBody();
				    long status1 = body.read(packet.body);
				    if (status1 >= 0 && body.values.size() > 1 &&
				        body.values.get(0).type == AmfType.ValString &&
				        body.values.get(1).type == AmfType.ValNumber &&
				        body.values.get(0).stringValue.compareTo("_result") != 0 &&
				        body.values.get(0).stringValue.compareTo("_error") != 0) {
						logPacket("not handled", packet);
						// unknown message. send _error reply
						AmfBody command = new AmfBody();
						// The reply order is name, transaction id, null, then the info object
						// filled in below.
						command.values.add(new AmfValue("_error"));
						command.values.add(new AmfValue(body.values.get(1)));
						command.values.add(new AmfValue(AmfType.ValNull));
						command.values.add(new AmfValue(AmfType.ValObject));
						command.values.get(3).children.add(new AmfValue("", "level"));
						command.values.get(3).children.add(new AmfValue("", "code"));
						command.values.get(3).children.add(new AmfValue("", "details"));
						final RtmpPacket p = new RtmpPacket(packet.channelId, packet.timestamp, packet.type, packet.streamId);
						p.body = command.encode();
                        queuePacket(p);
				    }
                }
                // Called once the complete message has been dispatched and, for commands, checked.
                packet.release();
            }
        }
    }

    /**
     * Drops packets with nothing left to send from the front of a channel's queue, and removes the
     * queue once it is empty and its current packet is fully sent; an empty writeState.queues is
     * what lets run() finish closing.
     */
    protected void pruneChannel(int channelId) {
        PacketQueue q = writeState.queues.get(channelId);
        if (q == null) {
            writeState.queues.remove(channelId);
            return;
        }
        // A queued packet with an empty body is discarded here without being sent.
        while (q.packets.size() > 0) {
            RtmpPacket p = q.packets.get(0);
            if (p != null && p.body != null && p.body.remaining() > 0) {
                break;
            }
            q.packets.remove(0);
        }
        // A channel with packets still queued is kept.
        if (q.packets.size() != 0) {
            return;
        }
        // Kept while its current packet is mid-send, so the next call continues that packet on
        // this channel.
        if (q.current != null && q.current.body != null && q.current.body.remaining() > 0) {
            return;
        }
        writeState.queues.remove(channelId);
    }

    /**
     * Fills writeState.buffer with exactly one chunk and reports whether it did. Channel 2 is
     * always served first; the others take turns in id order, one chunk each, so a long message on
     * one channel does not hold up the rest.
     */
    protected boolean writeNextChunk() {
        // apply a chunk size that was sent to the peer
        if (pendingChunkSize > 0) {
            // The new size applies from the chunk after the set-chunk-size message, and the write
            // buffer is reallocated to hold one chunk plus the largest header.
            writeState.chunkSize = pendingChunkSize;
            pendingChunkSize = 0;
            writeState.buffer = null;
            writeState.buffer = ByteBuffer.allocate(writeState.chunkSize + 18);
            writeState.buffer.position(0);
            writeState.buffer.limit(0);
        }

        // fetch packet and decide which channel to send next
        boolean readyForPacket = false;
        // Queues and per-channel records are read under streamLock because queuePacket adds to
        // them from other threads.
        synchronized (streamLock) {
            // protocol channel 2 goes first
            writeState.currentChannel = 2;
            // Pruning first means a drained channel 2 no longer wins the turn.
            pruneChannel((int) writeState.currentChannel);
            PacketQueue q = writeState.queues.get(new Integer((int) writeState.currentChannel));
            // Repeats while the chosen channel prunes away and other queues remain.
            while (q == null && writeState.queues.size() > 0) {
                Integer channel = (int) writeState.nextChannel; // check for next channel Id first
                if (!writeState.queues.containsKey(channel)) {
                    // next channel with queued packets, wrapping around
                    SortedMap<Integer, PacketQueue> tailMap = writeState.queues.tailMap(channel);
                    // Wraps around in id order: with queues 3, 5 and 8 and nextChannel 6, channel
                    // 8 is chosen, then nextChannel 9 wraps to 3.
                    if (tailMap.size() > 0) {
                        channel = tailMap.firstKey();
                    }
                    else {
                        channel = writeState.queues.firstKey();
                    }
                }
                writeState.currentChannel = (long)channel.intValue();
                pruneChannel((int) writeState.currentChannel);
                q = writeState.queues.get(new Integer((int) writeState.currentChannel));
                // The next call starts its search just after this channel.
                writeState.nextChannel = writeState.currentChannel + 1;
            }

            // send a fragment
            if (q != null) {
                // retrieve current fragment of this channel
                RtmpPacket f = writeState.chunks.get(new Integer((int) writeState.currentChannel));
                // The per-channel record holds the message being sent and, once done, the last
                // header values used for compression.
                if (f == null) {
                    f = new RtmpPacket();
                    f.streamId = -1;
                    f.streamIdRaw = -1;
                    writeState.chunks.put((int) writeState.currentChannel, f);
                }
                q.current = f;
                // When the current message is finished, the next queued one takes its place and
                // inherits the last length, timestamps, type and stream id for the header
                // comparison.
                if (f.body == null || f.body.remaining() <= 0) {
                    // take the next queued packet, keeping the last header values
                    RtmpPacket p = q.packets.remove(0);
                    // These fields mean "last values sent" and are compared with the new message's
                    // own values to choose a header form.
                    p.bodyLength = f.bodyLength;
                    p.timestampBase = f.timestampBase;
                    p.typeRaw = f.typeRaw;
                    p.streamIdRaw = f.streamIdRaw;
                    p.timestampDelta = f.timestampDelta;
                    p.body.position(0);
                    writeState.chunks.put((int) writeState.currentChannel, p);
                    q.current = p;
                }
                readyForPacket = true;
            }
        }

        if (readyForPacket) {
            // send the next fragment
            RtmpPacket p = writeState.chunks.get(new Integer((int)writeState.currentChannel));
            // One fragment is at most the chunk size and never more than what is left of the body.
            int chunkSize = java.lang.Math.min(p.body.remaining(), writeState.chunkSize);
            // The buffer is reset to hold one chunk plus the largest header.
            writeState.buffer.position(0);
            writeState.buffer.limit(writeState.chunkSize + 18);
            // write header
            if (p.body.position() == 0) {
                // first write -- full header
                writeState.buffer.put(0, (byte)p.channelId);
                // The full 12-byte header is written first; the shorter forms below only move the
                // position and overwrite byte 0 and, for 4 and 8 bytes, the timestamp field, so
                // the 8-byte form keeps length and type from here.
                writeState.buffer.put(1, (byte)(0xFF & (p.timestamp >> 16)));
                writeState.buffer.put(2, (byte)(0xFF & (p.timestamp >> 8)));
                writeState.buffer.put(3, (byte)(0xFF & (p.timestamp >> 0)));
                writeState.buffer.put(4, (byte)((p.body.limit() >> 16) & 0xFF));
                writeState.buffer.put(5, (byte)((p.body.limit() >> 8) & 0xFF));
                writeState.buffer.put(6, (byte)((p.body.limit() >> 0) & 0xFF));
                writeState.buffer.put(7, (byte)p.type);
                // Stream id little-endian, matching the order readChunks expects.
                writeState.buffer.put(8, (byte)(0xFF & (p.streamId >> 0)));
                writeState.buffer.put(9, (byte)(0xFF & (p.streamId >> 8)));
                writeState.buffer.put(10, (byte)(0xFF & (p.streamId >> 16)));
                writeState.buffer.put(11, (byte)(0xFF & (p.streamId >> 24)));
                writeState.buffer.position(12);
                // same length, type and stream id, timestamp advanced by the previous delta
                if (p.timestamp == p.timestampBase + p.timestampDelta &&
                    p.body.limit() == p.bodyLength &&
                    p.type == p.typeRaw &&
                    p.streamId == p.streamIdRaw) {
                    // write 1-byte header
                    writeState.buffer.position(1);
                    // Example: after a message at 1000 with delta 40, a message at 1040 with the
                    // same length, type and stream gets this 1-byte header.
                    writeState.buffer.put(0, (byte)(0xC0 | p.channelId));
                }
                // same length, type and stream id, new timestamp delta
                else if (p.timestamp >= p.timestampBase &&
                         p.body.limit() == p.bodyLength &&
                         p.type == p.typeRaw &&
                         p.streamId == p.streamIdRaw) {
                    // write 4-byte header
                    writeState.buffer.position(4);
                    // A message at 1060 in that example gets this 4-byte header with delta 20.
                    writeState.buffer.put(0, (byte)(0x80 | p.channelId));
                    p.timestampDelta = p.timestamp - p.timestampBase;
                    writeState.buffer.put(1, (byte)(0xFF & (p.timestampDelta >> 16)));
                    writeState.buffer.put(2, (byte)(0xFF & (p.timestampDelta >> 8)));
                    writeState.buffer.put(3, (byte)(0xFF & (p.timestampDelta >> 0)));
                }
                // same stream id, timestamp delta plus length and type
                else if (p.timestamp >= p.timestampBase &&
                         p.streamId == p.streamIdRaw) {
                    // write 8-byte header
                    writeState.buffer.position(8);
                    writeState.buffer.put(0, (byte)(0x40 | p.channelId));
                    p.timestampDelta = p.timestamp - p.timestampBase;
                    writeState.buffer.put(1, (byte)(0xFF & (p.timestampDelta >> 16)));
                    writeState.buffer.put(2, (byte)(0xFF & (p.timestampDelta >> 8)));
                    writeState.buffer.put(3, (byte)(0xFF & (p.timestampDelta >> 0)));
                }
                // otherwise the full 12-byte header with absolute timestamp
                else {
                    // write 12-byte header
                    p.timestampDelta = p.timestamp;
                    // A timestamp below the last one, or a different stream id, needs the absolute
                    // form; the delta is set to the timestamp, as it would be from zero.
                    writeState.buffer.position(12);
                }
            }
            // not first fragment -> write continuation header
            else {
                // Later fragments of a message always use the 1-byte continuation header.
                writeState.buffer.put(0, (byte)(0xC0 | p.channelId));
                writeState.buffer.position(1);
            }
            // write chunk.
            if (chunkSize > 0) {
                writeState.buffer.put(p.body.array(), p.body.position(), chunkSize);
                p.body.position(p.body.position() + chunkSize);
            }
            // now prepare writeState.buffer for writing
            writeState.buffer.limit(writeState.buffer.position());
            // Limit at the end of the header and fragment, position back at 0, so run() writes
            // exactly this chunk.
            writeState.buffer.position(0);
            // store set chunk size when it is sent
            if (p.body.remaining() == 0) {
                // A set-chunk-size message takes effect only after it is fully sent, through
                // pendingChunkSize on the next call.
                if (p.type == 1 /* set chunk size */ && p.body.limit() >= 4) {
                    pendingChunkSize = (int)((p.body.get(0) & 0xff) << 24
                                    | (p.body.get(1) & 0xff) << 16
                                    | (p.body.get(2) & 0xff) << 8
                                    | (p.body.get(3) & 0xff));
                }
                // store transmitted values
                p.bodyLength = p.body.limit();
                // These become the reference values for the next message on this channel.
                p.timestampBase = p.timestamp;
                p.typeRaw = p.type;
                p.streamIdRaw = p.streamId;
                p.release();
            }
        }
        // False means nothing was queued on any channel.
        return readyForPacket;
    }

    /**
     * Returns the stream for a trimmed name, creating and registering it on first use. Blank names
     * and a connection whose thread is not running yield null.
     */
    public RtmpStream getStream(String name) {
        name = name.trim();
        if (name.length() == 0) {
            return null;
        }
        if (!this.isAlive()) {
            return null;
        }
        RtmpStream stream = null;
        // Creation and lookup happen under streamLock, so two threads asking for the same name get
        // the same stream.
        synchronized (streamLock) {
            stream = streams.get(name);
            if (stream == null) {
                stream = new RtmpStream(this, name);
                streams.put(name, stream);
            }
        }
        return stream;
    }
    
}
