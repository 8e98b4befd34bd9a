/*
 * Runs one RTMP session on its own thread over a non-blocking socket channel, as a client or, with
 * a supplied channel, as a server. connect splits the URL and starts the thread. run then opens
 * the socket directly, through a proxy, over TLS or as HTTP polling, performs the handshake, and
 * cycles between reading and writing. Other threads queue messages under channelLock into
 * outboundState by chunk stream id; the session thread cuts them into chunks with fillWriteBuffer.
 * Received bytes go to doHandshakeStep or parseChunks, depending on connectState. Protocol
 * control, ping, shared object and connect-result messages are handled internally, and status and
 * log lines go to onStatus. disconnect raises a stop flag and joins the thread before closing the
 * channel and selectors.
 */
package com.zenlelin.rtmp;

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
import java.nio.channels.UnresolvedAddressException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;

import org.red5.server.net.rtmp.InboundHandshake;
import org.red5.server.net.rtmp.OutboundHandshake;

import com.zenlelin.toolkit.util.SSLSocketChannel;

/**
 * An instance runs at most one session, because connectInternal calls Thread.start and a thread
 * can only be started once.
 */
public class RtmpClient extends Thread implements Heartbeat {

	/// Byte sizes of the different RTMP chunk message header types.
	protected byte[] chunkHeaderSizes = {
		12, 8, 4, 1
	};

	/**
	 * Result codes: zero or positive means success and negative values are errors, so callers test
	 * for less than 0.
	 */
	public static long STATUS_OK = 0;
	public static long STATUS_PENDING = 1;
	public static long ERROR_INVALID_PACKET = -1;
	public static long ERROR_BAD_STATE = -2;
	public static long ERROR_BAD_CHANNEL = -3;
	public static long ERROR_UNKNOWN = -4;

	/// Page URL sent with the connect request, if set.
	public static String pageUrl = null;

	/// Swf URL sent with the connect request. Defaults to the location of this code.
	public static String swfUrl = null;

	/// Set true to skip the direct connection attempt and only try proxies.
	public static boolean directConnectDisabled = false;

	/// By default, the system proxy settings are used.
	/// Set this to a nonempty string and adjust 'proxyPort' and 'proxyType' to try this proxy first.
	public static String proxyHost = "";
	/**
	 * proxyPort and proxyType only matter when proxyHost is nonempty; that proxy is then tried
	 * before the system-selected ones.
	 */
	public static int proxyPort = 80;
	public static int proxyType = 1;		// 1 = http, otherwise socks

	public static String proxyUser = "";

	public static String proxyPassword = "";

	/// Minimum RTMP chunk stream id.
	public static int minChunkStreamId = 2, baseChunkStreamId = minChunkStreamId;
	/// Highest chunk stream id encoded with a one-byte basic header.
	public static int mediumHeaderLimit = baseChunkStreamId + 61;
	/// Chunk stream id range encoded with a two-byte basic header.
	public static int largeHeaderBase = mediumHeaderLimit + 1, largeHeaderLimit = largeHeaderBase + 255;
	/// Chunk stream id range encoded with a three-byte basic header.
	public static int extendedHeaderBase = largeHeaderLimit + 1, chunkStreamIdLimit = extendedHeaderBase + 65535;
	/// Highest supported chunk stream id value.
	public static int maxChunkStreamId = chunkStreamIdLimit;

	String pendingMessage = "";

	public static String[] days = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
	public static String[] months = {"Jan", "Feb", "March", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

	static {
		// getCodeSource may return null for some class loaders, and the resulting exception is
		// swallowed, which leaves swfUrl null.
		try {
			swfUrl = RtmpClient.class.getProtectionDomain().getCodeSource().getLocation().toString();
		} catch (Exception e) {
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Closing from the finalizer goes through disconnect, which waits up to 10 seconds for the
		// session thread.
		close();
		super.finalize();
	}

	protected long transactionCounter = 0;
	protected Object counterLock = new Object();
	/**
	 * Ids start at 1 after startSession resets the counter to 0, so the connect command gets id 1.
	 * handleInboundPacket treats ids greater than 0 as a pending call.
	 */
	protected long nextTransactionId() {
		synchronized(counterLock) {
			transactionCounter++;
			return transactionCounter;
		}
	}

	/**
	 * Writes one log line through onStatus describing a packet. For notify and invoke messages the
	 * AMF values are decoded. For shared object messages the header and each event are walked.
	 * Anything else gets its type and size, plus user-control and video-frame details.
	 */
	protected void logPacket(String info, CVHAMF pt) {
		boolean hasParsed = false;
		if(pt.m_bType == 0x12 || pt.m_bType == 0x14) {
			String typeName = pt.m_bType == 0x12 ? "notify" : pt.m_bType == 0x13 ? "shrobj" : "invoke";
			// Decoding wraps the whole backing array, so the position is reset only to leave the
			// buffer in a known state for later readers.
			pt.m_data.position(0);
			CVHAMFInvoke inv = new CVHAMFInvoke();
			inv.loadData(ByteBuffer.wrap(pt.m_data.array()));
			this.onStatus(null, "[rtmp]", String.format("%s %s[%d]: %s, ts: %d", info, typeName, pt.m_lNo, inv.storeString(), (int)pt.m_dwTimestamp));
			hasParsed = true;
		} else if(pt.m_bType == 0x13) {
			// The shared-object walk consumes pt.m_data, so the caller's position is saved and
			// restored at the end.
			int oldPos = pt.m_data.position();
			// The single-pass do/while lets any truncation check break out while still reaching
			// the position restore below.
			do {
				if(pt.m_data.remaining() < 2) break;
				// The name length is 2 bytes, big-endian; for example, bytes 0x00 0x05 give a
				// 5-byte name.
				int namelen = ((pt.m_data.get() & 0xFF) << 8) | (pt.m_data.get() & 0xFF);
				// The name must be followed by a 4-byte version and 8-byte flags, so 12 more bytes
				// beyond the name are required before any of them are read.
				if(pt.m_data.remaining() < 8 + 4 + namelen) break;
				String name = "";
				try {
					name = new String(pt.m_data.array(), pt.m_data.arrayOffset() + pt.m_data.position(), namelen, "US-ASCII");
					pt.m_data.position(pt.m_data.position() + namelen);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					break;
				}
				int version = ((pt.m_data.get() & 0xFF) << 24) | ((pt.m_data.get() & 0xFF) << 16) | ((pt.m_data.get() & 0xFF) << 8) | (pt.m_data.get() & 0xFF);
				long flags = ((long)(pt.m_data.get() & 0xFF) << 56) | ((long)(pt.m_data.get() & 0xFF) << 48) | ((long)(pt.m_data.get() & 0xFF) << 40) | ((long)(pt.m_data.get() & 0xFF) << 32) |
						((long)(pt.m_data.get() & 0xFF) << 24) | ((long)(pt.m_data.get() & 0xFF) << 16) | ((long)(pt.m_data.get() & 0xFF) << 8) | ((long)(pt.m_data.get() & 0xFF));
				String sPacket = String.format("[%s, v_%d, f_%d]: ", name, version, flags);
				boolean bFirst = true;
				// Each event is a 1-byte code, a 4-byte big-endian length and the payload; the
				// walk stops once fewer than 5 bytes remain or an event is truncated.
				while(pt.m_data.remaining() >= 1 + 4) {
					byte eventCode = pt.m_data.get();
					long eventLength = ((pt.m_data.get() & 0xFF) << 24) | ((pt.m_data.get() & 0xFF) << 16) | ((pt.m_data.get() & 0xFF) << 8) | ((pt.m_data.get() & 0xFF));
					if(pt.m_data.remaining() < eventLength) break;
					String eventName = String.format("ev_%d:%d", eventCode, eventLength);
					if(bFirst == false) eventName = ", " + eventName;
					bFirst = false;
					// The payload start is recorded so the position can be set past the event by
					// its declared length, however far the detail parsing moved.
					int posAdd = pt.m_data.position();
					if(eventCode == SharedObjectCode.server_client_status.getValue()) {
						// A second buffer over the same array is limited to this event's payload,
						// so property parsing cannot run into the next event.
						ByteBuffer detailBuff = ByteBuffer.wrap(pt.m_data.array());
						detailBuff.limit(posAdd + (int)eventLength);
						detailBuff.position(posAdd);
						eventName += " {";
						boolean bFirstProp = true;
						// The payload of a status event is read as a list of 2-byte-length ASCII
						// names; only the names are printed.
						while(detailBuff.remaining() >= 2) {
							int propNameLen = ((detailBuff.get() & 0xFF) << 8) | (detailBuff.get() & 0xFF);
							if(detailBuff.remaining() < propNameLen) break;
							String propName = "";
							try {
								propName = new String(detailBuff.array(), detailBuff.arrayOffset() + detailBuff.position(), propNameLen, "US-ASCII");
								detailBuff.position(detailBuff.position() + propNameLen);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								break;
							}
							if(bFirstProp == false) eventName += ", ";
							bFirstProp = false;
							eventName += "\"" + propName + "\"";
						}
						eventName += "}";
					} else if(eventCode == SharedObjectCode.server_client_change.getValue()) {
						ByteBuffer detailBuff = ByteBuffer.wrap(pt.m_data.array());
						detailBuff.limit(posAdd + (int)eventLength);
						detailBuff.position(posAdd);
						CVHAMFInvoke amfInv = new CVHAMFInvoke();
						amfInv.loadData(detailBuff, true);
						eventName += " " + amfInv.storeString(true);
					}
					sPacket += eventName;
					// Jumps to the next event by its declared length, independent of what the
					// detail decoding consumed.
					pt.m_data.position(posAdd + (int)eventLength);
				}
				this.onStatus(null, "[rtmp]", String.format("%s %s[%d]: %s, ts: %d", info, "so", pt.m_lNo, sPacket, (int)pt.m_dwTimestamp));
				hasParsed = true;
			} while(false);
			pt.m_data.position(oldPos);
		}

		// Fallback line for any other message type: chunk stream, type, timestamp, size and an
		// optional detail in parentheses.
		if(hasParsed == false) {
			String strType = "";
			if(pt.m_bType == 0x04) {
				if(pt.m_data.limit() > 1) {
					// For user-control messages, the first 2 bytes are the big-endian event type.
					int ucmType = ((pt.m_data.get(0) & 0xFF) << 8) | (pt.m_data.get(1) & 0xFF);
					strType = String.format("ucm: %d", ucmType);
				}
			} else if(pt.m_bType == 0x09) {
				if(pt.m_data.limit() > 0) {
					// For video messages, the high nibble of the first byte is the frame type and
					// the low nibble the codec id; codec 7 is AVC, whose second byte is the packet
					// type.
					int bFrameType = (pt.m_data.get(0) & 0xF0) >> 4;
					if(bFrameType == 1) strType = "kf";
					else if(bFrameType == 2) strType = "df";
					else if(bFrameType == 3) strType = "ds";
					else if(bFrameType == 4) strType = "gf";
					else if(bFrameType == 5) strType = "vi";
					else strType = "unk" + bFrameType;
					if((pt.m_data.get(0) & 0x0F) == 0x07) {
						if(pt.m_data.limit() > 1) {
							int avcType = pt.m_data.get(1) & 0xFF;
							if(avcType == 0) strType += " header";
							else if(avcType == 1) {
								// Offset 5 skips the frame byte, the packet-type byte and the
								// 3-byte composition time. AVC data is then a run of 4-byte
								// length-prefixed NAL units. For example, a length of 16 with a
								// first NAL byte of 0x65 logs " nal:5(16)", and the next length is
								// read at offset 5 + 4 + 16 = 25.
								int off = 5;
								while(off + 4 <= pt.m_data.limit()) {
									int nalSize = ((pt.m_data.get(off) & 0xFF) << 24) | ((pt.m_data.get(off + 1) & 0xFF) << 16) |
												  ((pt.m_data.get(off + 2) & 0xFF) << 8) | (pt.m_data.get(off + 3) & 0xFF);
									// Only units that fit inside the data are logged, but the
									// offset still advances by the declared size.
									if(nalSize > 0 && off + 4 + nalSize <= pt.m_data.limit()) {
										int nalType = pt.m_data.get(off + 4) & 0x1F;
										strType += String.format(" nal:%d(%d)", nalType, nalSize);
									}
									off += 4 + nalSize;
								}
							} else strType += " unk" + avcType;
						}
					}
				}
			}
			if(strType.length() > 0) strType = String.format(" (%s)", strType);
			onStatus(null, "[rtmp]", String.format("%s packet[%d]: %d, ts: %d, sz: %d%s", info, pt.m_lNo, pt.m_bType, (int)pt.m_dwTimestamp, pt.m_data.limit(), strType));
		}
	}

	/// Queue a packet for sending.
	protected long queuePacket(CVHAMF pt) {
		// The position is reset so fillWriteBuffer sends the message from its first byte.
		if(pt == null) return ERROR_INVALID_PACKET;
		pt.m_data.position(0);
		synchronized(channelLock) {
			// Only chunk stream ids 0 to 63 are accepted. After fillWriteBuffer raises ids below 2
			// to 2, every queued message fits a one-byte basic header.
			if(pt.m_lNo < 0 || pt.m_lNo > 63) return ERROR_BAD_STATE;
			// Each chunk stream keeps its own FIFO batch, so messages on one stream go out in
			// queue order.
			PacketBatch pb = outboundState.values.get(new Integer(pt.m_lNo));
			if(pb == null) {
				pb = new PacketBatch();
				outboundState.values.put(pt.m_lNo, pb);
			}
			pb.packets.add(pt);
			// The session thread may be blocked in select for up to 3 seconds on either selector;
			// waking both makes it pick up the new message promptly.
			readSelector.wakeup();
			writeSelector.wakeup();
		}
		return STATUS_OK;
	}

	/// Handle an incoming packet internally. Returns 0 on success or an error code < 0.
	protected long handleInboundPacket(CVHAMF pt) {
		// parseChunks leaves the position at the end of the filled payload, so it is rewound
		// before reading.
		pt.m_data.position(0);
		if(pt.m_bType == 0x01) {
			if(pt.m_data.limit() >= 4) {
				// Set chunk size: a 4-byte big-endian value. Zero or a value with the top bit set
				// (negative here) is ignored.
				int chunkSize = ((pt.m_data.get(0) & 0xFF) << 24) | ((pt.m_data.get(1) & 0xFF) << 16) | ((pt.m_data.get(2) & 0xFF) << 8) | (pt.m_data.get(3) & 0xFF);
				if(chunkSize > 0) {
					// a chunk never holds more than the largest message length (24 bits)
					inboundState.chunkSize = Math.min(chunkSize, 0xFFFFFF);
					// The inbound buffer must hold one full chunk plus up to 18 header bytes (3
					// basic, 11 message, 4 extended timestamp). For example, a chunk size of 4096
					// makes the capacity at least 4114. The buffer never shrinks, and its unparsed
					// bytes up to the position are copied over.
					ByteBuffer buff = ByteBuffer.allocate(Math.max(inboundState.chunkSize + 18, inboundState.buffer.capacity()));
					buff.put(inboundState.buffer.array(), 0, inboundState.buffer.position());
					inboundState.buffer = buff;
				}
			}
		} else if(pt.m_bType == 0x05) {
			// Window acknowledgement size; run sends an acknowledgement each time this many more
			// bytes have been received.
			if(pt.m_data.limit() >= 4) windowAckSize = ((pt.m_data.get(0) & 0xFF) << 24) | ((pt.m_data.get(1) & 0xFF) << 16) | ((pt.m_data.get(2) & 0xFF) << 8) | (pt.m_data.get(3) & 0xFF);
		} else if(pt.m_bType == 0x04) {
			// A ping needs 6 bytes: a 2-byte event type and a 4-byte timestamp. Event 6 is
			// answered with a copy whose type is 7, keeping the same timestamp.
			if(pt.m_data.limit() >= 6) {
				if(pt.m_data.array()[0] == 0 && pt.m_data.array()[1] == 6) {
					// answer a ping request with a ping response
					CVHAMF ptNew = new CVHAMF(pt);
					ptNew.m_data.array()[1] = 0x07;
					ptNew.m_data.limit(6);
					queuePacket(ptNew);
				}
			}
		} else if(pt.m_bType == 0x13) {
			// Shared object updates are only applied in client mode. The name, version and flags
			// are parsed, then the buffer is handed to the registered SharedObject positioned at
			// the first event.
			if(serverMode == false) {
				if(pt.m_data.remaining() >= 2) {
					int namelen = ((pt.m_data.get() & 0xFF) << 8) | (pt.m_data.get() & 0xFF);
					if(pt.m_data.remaining() >= 4 + 8 + namelen) {
						String name = "";
						try {
							name = new String(pt.m_data.array(), pt.m_data.arrayOffset() + pt.m_data.position(), namelen, "US-ASCII");
							pt.m_data.position(pt.m_data.position() + namelen);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							pt.m_data.position(0);
							return STATUS_OK;
						}
						int version = ((pt.m_data.get() & 0xFF) << 24) | ((pt.m_data.get() & 0xFF) << 16) | ((pt.m_data.get() & 0xFF) << 8) | (pt.m_data.get() & 0xFF);
						long flags = ((long)(pt.m_data.get() & 0xFF) << 56) | ((long)(pt.m_data.get() & 0xFF) << 48) | ((long)(pt.m_data.get() & 0xFF) << 40) | ((long)(pt.m_data.get() & 0xFF) << 32) |
								((long)(pt.m_data.get() & 0xFF) << 24) | ((long)(pt.m_data.get() & 0xFF) << 16) | ((long)(pt.m_data.get() & 0xFF) << 8) | ((long)(pt.m_data.get() & 0xFF));
						SharedObject sh;
						// channelHandlers is filled by getSharedObject from other threads, so the
						// lookup is done under channelLock.
						synchronized(channelLock) {
							sh = channelHandlers.get(name);
						}
						if(sh != null) sh.processMessages(version, flags, pt.m_data);
					}
				}
			}
		} else if(pt.m_bType == 0x14) {
			CVHAMFInvoke inv = new CVHAMFInvoke();
			// A decode failure returns its negative status, which makes parseChunks stop parsing.
			long status = inv.loadData(pt.m_data);
			if(status < 0) return status;
			// A reply to the pending connect is recognised as "_result" or "_error" with the
			// pending transaction id and at least four values: the command object (null or an
			// object) and an info object. Its code and description go to onStatus. fmsVer is taken
			// from the info object first, then from the command object.
			if(inv.m_array.size() > 1 && inv.m_array.get(0).m_eType == AmfType.ValString && inv.m_array.get(1).m_eType == AmfType.ValNumber) {
				if(inv.m_array.get(0).m_csVal.compareTo("_result") == 0 || inv.m_array.get(0).m_csVal.compareTo("_error") == 0) {
					if(pendingTransactionId > 0 && inv.m_array.get(1).m_numVal == pendingTransactionId && inv.m_array.size() > 3) {
						if((inv.m_array.get(2).m_eType == AmfType.ValNull || inv.m_array.get(2).m_eType == AmfType.ValObject ) && inv.m_array.get(3).m_eType == AmfType.ValObject) {
							if(pendingTransactionId > 0 && inv.m_array.get(1).m_numVal == pendingTransactionId) {
								CVHAMFData oStatus = inv.m_array.get(3);
								CVHAMFData oCode = oStatus.findName("code");
								CVHAMFData oDescription = oStatus.findName("description");
								CVHAMFData oServerVer = oStatus.findName("fmsVer");
								if(oServerVer == null) oServerVer = inv.m_array.get(2).findName("fmsVer");
								String sCode = "", sDescription = "";
								if(oCode != null && oCode.m_eType == AmfType.ValString) sCode = oCode.m_csVal;
								if(oDescription != null && oDescription.m_eType == AmfType.ValString) sDescription = oDescription.m_csVal;
								if(oServerVer != null && oServerVer.m_eType == AmfType.ValString) serverVersion = oServerVer.m_csVal;
								onStatus(inv.m_array.get(0).m_csVal.compareTo("_result") == 0 ? "connect result" : "connect error", sCode, sDescription);
							}
						}
					}
				}
			}
		}
		// Rewound again so later readers, such as the unhandled-command check in parseChunks,
		// start at the beginning.
		pt.m_data.position(0);
		return STATUS_OK;
	}

	/// Send a stream command to the server.
	protected long sendInvoke(CVHAMFInvoke inv) {
		// Commands go on chunk stream 3 as type 0x14 messages, serialized from the AMF value list
		// by storeData.
		CVHAMF pt = new CVHAMF();
		pt.m_lNo = 3;
		pt.m_bType = 0x14;
		pt.m_data = inv.storeData();
		queuePacket(pt);
		return STATUS_OK;
	}

	/// Wait-for-handshake hook, called at the end of session setup.
	protected long awaitHandshake() {
		// Hook run at the end of startSession; a negative result ends startSession with that code.
		return STATUS_OK;
	}

	/// Receives status events and log lines. Does nothing by default.
	protected void onStatus(String status, String code, String description) {

	}

	/**
	 * Protected constructor: sessions are created through subclasses, which also receive onStatus
	 * events.
	 */
	protected RtmpClient() {

	}

	/**
	 * In server mode the channel is supplied by the caller, no connect command is sent, and the
	 * handshake is answered rather than started.
	 */
	protected boolean serverMode = false;

	/**
	 * Per-direction state: chunk size, byte buffer, per-chunk-stream header state in changes and,
	 * for outbound, the queued batches in values, ordered by chunk stream id.
	 */
	protected SharedObjectState inboundState = new SharedObjectState(), outboundState = new SharedObjectState();
	/// Outbound chunk size to apply once the current chunk has been written.
	protected int pendingChunkSize;
	/// Class used to handle two-way handshaking.
	protected Handshaker handshakeHandler = null;
	/// If there is a connect call in progress, this is the
	/// transaction id associated with that call; otherwise, it is -1
	protected long pendingTransactionId = -1;
	/// Acknowledgement window size set by the peer, and the received byte count last acknowledged.
	protected long windowAckSize = 0, lastAckedBytes = 0;

	/// Buffer for HTTP responses in polling connections.
	protected ByteBuffer pollReadBuffer = null;
	/// HTTP request being written in polling connections.
	protected ByteBuffer pollWriteBuffer = null;

	/// Handshake state.
	///     0: waiting for the RTMPT session id
	///     1: handshake in progress
	///     2: handshake complete
	protected int connectState = 0;

	/// HTTP proxy in use for plain RTMPT; requests then carry absolute URLs.
	/// Value is null for all other configurations.
	protected InetSocketAddress httpProxyAddress = null;

	/// True when using RTMPT. RTMPTS uses isPolling and isSecure.
	protected boolean isPolling = false, isSecure = false;

	/// Server info received from the last connect call.
	protected String serverVersion;

	/// If > 0, the session is closed when no polling response has been received for this many milliseconds.
	protected long idleTimeout = 0;

	/// Selectors for the channel; readSelector also watches for writability, writeSelector only for reads.
	protected Selector readSelector, writeSelector;
	/**
	 * Guarded by stopLock. run checks it once per loop pass and decides when it may exit.
	 */
	protected boolean stopRequested;
	protected Object stopLock = new Object();
	/**
	 * Guards outboundState.values and channelHandlers, which both caller threads and the session
	 * thread touch.
	 */
	protected Object channelLock = new Object();

	/**
	 * Set by connectInternal: host may still carry ":port", which connectSocket splits off.
	 */
	protected String url, protocol, host, appPath;

	/// Open shared objects for this connection, by name.
	protected TreeMap<String, SharedObject> channelHandlers = new TreeMap<String, SharedObject>();

	/// Connect to an RTMP url. Returns 0 once the session thread is started; otherwise, an error code < 0.
	protected synchronized long connect(String url) {
		return connectInternal(url, null, false);
	}

	protected synchronized long connectInternal(String url, SocketChannel chan, boolean server) {
		// A client needs a URL and a server needs a channel; otherwise ERROR_INVALID_PACKET is
		// returned before anything changes.
		if(url.length() == 0 && server == false) return ERROR_INVALID_PACKET;
		if(chan == null && server == true) return ERROR_INVALID_PACKET;
		// Any previous session is stopped first, and its thread is joined, before the state is
		// reset.
		close();
		inboundState.reset();
		outboundState.reset();

		// split url into protocol, host and application path
		protocol = "";
		host = "";
		appPath = "";
		this.url = url;
		// Everything before "://" is the protocol, the text up to the next "/" is the host, and
		// the rest is appPath. Without "://", or without a following "/", host and appPath stay
		// empty, and a client connect fails with ERROR_BAD_STATE.
		int pos = this.url.indexOf("://");
		int endpos = -1;
		if(pos >= 0) {
			protocol = this.url.substring(0, pos);
			pos += 3;
			endpos = this.url.indexOf("/", pos);
		}
		if(endpos >= 0) {
			host = this.url.substring(pos, endpos);
			appPath = this.url.substring(endpos + 1);
		}

		if(chan != null) channel = chan;
		if(server) {
			if(channel == null) return ERROR_BAD_STATE;
		} else {
			if(host.length() <= 0 || appPath.length() <= 0 || protocol.length() <= 0) return ERROR_BAD_STATE;
		}
		// Per-session flags are reset before the thread starts, so run never sees values from an
		// earlier session.
		serverMode = server;
		isPolling = false;
		isSecure = false;
		httpProxyAddress = null;
		pendingTransactionId = -1;
		lastAckedBytes = 0;
		windowAckSize = 0;
		isRunning = true;
		synchronized(stopLock) {
			stopRequested = false;
		}
		// A return of 0 only means the session thread was started; connection failures are
		// reported through onStatus.
		start();
		return 0;
	}

	public synchronized long close() {
		// Waits up to 10 seconds for queued output to drain, with no drop phase.
		return disconnect(10000, 0);
	}

	/// Disconnect the session, waiting up to 'milliseconds' for the session thread.
	/// If 'tryMilliseconds' > 0, queued audio, video and data packets are dropped and the thread is given that long again.
	public synchronized long disconnect(long milliseconds, long tryMilliseconds) {
		// The "connection close" status is reported once per running session, even if disconnect
		// is called again.
		if(isRunning){
			onStatus("connection","close","");
			isRunning = false;
		}

		synchronized(stopLock) {
			// run sees this flag on its next pass. A direct connection exits once the outbound
			// queue is empty; a polling connection first sends a close request.
			stopRequested = true;
		}
		if(milliseconds > 0) try {
			// The timed join gives the thread time to flush the queue before anything is
			// discarded.
			join (milliseconds);
		} catch (InterruptedException e) {
		}
		// Second chance: queued notify (0x12), audio (0x08) and video (0x09) messages are dropped,
		// keeping control and command messages, and the thread is given tryMilliseconds more.
		if(tryMilliseconds > 0) {
			synchronized(channelLock) {
				Iterator<Map.Entry<Integer, PacketBatch>> it = outboundState.values.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry<Integer, PacketBatch> pair = it.next();
					PacketBatch pb = pair.getValue();
					if(pb.packets == null) continue;
					Iterator<CVHAMF> it2 = pb.packets.iterator();
					while(it2.hasNext()) {
						CVHAMF ptNext = it2.next();
						if(ptNext.m_bType == 0x12 || ptNext.m_bType == 0x08 || ptNext.m_bType == 0x09) it2.remove();
					}
				}
			}
			try {
				join (tryMilliseconds);
			} catch (InterruptedException e) {
			}
		}

		// Closing the channel and waking the selectors makes a thread still blocked in select or
		// I/O fail out of run.
		if(channel != null) {
			try {
				channel.close();
				if(readSelector != null) {
					readSelector.wakeup();
					readSelector.close();
				}
				if(writeSelector != null) {
					writeSelector.wakeup();
					writeSelector.close();
				}
			} catch (IOException e) {
			}

		}
		channel = null;
		try {
			// An unbounded join follows, so disconnect returns only after the session thread has
			// ended.
			join();
		} catch (InterruptedException e) {
		}
		if(readSelector != null) readSelector = null;
		if(writeSelector != null) writeSelector = null;

		// Shared objects belong to the session and are forgotten, so getSharedObject creates fresh
		// ones next time.
		channelHandlers.clear();
		return 0;
	}

	/**
	 * True from connectInternal until disconnect reports the close; this keeps the close status
	 * from being sent twice.
	 */
	protected boolean isRunning = false;

	@Override
	public void run() {
		onStatus("connection","open","");
		// writeFlag starts true so the first pass sends C0 and C1, or the RTMPT open request.
		boolean readFlag = false, writeFlag = true;
		Selector activeSelector;
		String sessionId = "";
		// RTMPT request sequence number: the open request carries 1 in its path, later requests
		// count from 0 upward.
		int sequenceN = 0;
		/// On a stop request, a polling connection sets this to 1 to send a close request,
		/// then to 2 once it is sent; the next response ends the session.
		int closeState = 0;
		try {
			// Socket setup and handshake preparation run on the session thread; setup failures are
			// reported and end the thread.
			startSession();
		} catch (IOException e1) {
			onStatus("init exception", e1.getMessage(), e1.getStackTrace().toString());
			e1.printStackTrace();
			return;
		} catch (InterruptedException e1) {
			onStatus("init exception (interrupt)", e1.getMessage(), e1.getStackTrace().toString());
			e1.printStackTrace();
			return;
		} catch (URISyntaxException e) {
			onStatus("init exception (URI syntax)", e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
			return;
		} catch (NoSuchAlgorithmException e) {
			onStatus("init exception (no algorithm)", e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
		}
		// For polling, true when a new HTTP request may be sent, that is, when the previous
		// response has been read.
		boolean pollReady = !serverMode;
		long lastRequestTime = System.currentTimeMillis();
		boolean responseReceived = false;
		long lastResponseTime = 0;
		byte pollType = 1;
		// Byte counters and the time of the last report feed the once-per-second bandwidth line.
		long pollDelay = 0, bytesReceived = 0, firstReceived = 0, bytesSent = 0, firstSent = 0, lastStamp = System.currentTimeMillis();
		// The selector names are inverted from their use. readSelector watches reads and
		// writability and is used while output is pending. writeSelector watches reads only and is
		// used when there is nothing to send, so select does not return at once just because the
		// socket is writable.
		activeSelector = readSelector;
		for(;;) {
			try {
				// A 20 ms timeout for polling lets poll delays of 50 ms and up be honoured; 3 s
				// otherwise still lets stop requests and statistics be checked.
				activeSelector.select(isPolling ? 20 : 3000);

				Set<SelectionKey> selectedKeys = activeSelector.selectedKeys();
				Iterator<SelectionKey> iter = selectedKeys.iterator();
				while (iter.hasNext()) {
					SelectionKey key = iter.next();
					// Selected keys are removed so the same readiness is reported again by the
					// next select.
					iter.remove();

					if (!key.isValid()) { continue; }
					if (key.isReadable()) { readFlag = true; }
					if (key.isWritable()) { writeFlag = true; }
				}
			} catch (IOException e) {
				onStatus("select exception", e.getMessage(), e.getStackTrace().toString());
				e.printStackTrace();
			}
			long msStamp = System.currentTimeMillis();
			// Once at least a second has passed, rates are bytes since the last report times 1000
			// divided by the elapsed milliseconds. For example, 5000 bytes over 1250 ms gives 4000
			// B/s. The queued figure adds the unsent rest of each stream's current message to all
			// its waiting messages.
			if(msStamp - lastStamp >= 1000) {
				long msInterval = msStamp - lastStamp;
				lastStamp += msInterval;
				long bpsIn  = (bytesReceived - firstReceived) * 1000 / msInterval;
				long bpsOut = (bytesSent - firstSent) * 1000 / msInterval;
				firstReceived = bytesReceived;
				firstSent = bytesSent;
				long numQueued = 0;
				synchronized(channelLock) {
					Iterator<Map.Entry<Integer, PacketBatch>> it = outboundState.values.entrySet().iterator();
					while(it.hasNext()) {
						Map.Entry<Integer, PacketBatch> pair = it.next();
						PacketBatch pb = pair.getValue();
						if(pb.packet != null && pb.packet.m_data != null) {
							if(pb.packet.m_data.remaining() > 0) numQueued += pb.packet.m_data.remaining();
						}
						if(pb.packets != null) {
							for (CVHAMF pt : pb.packets) {
								numQueued += pt.m_data.remaining();
							}
						}
					}
				}
				onStatus("connection", "bandwidthusage", String.format("recv: %d B/s, send: %d B/s, queued: %d B  (%d / %d)", bpsIn, bpsOut, numQueued, bytesReceived, bytesSent));

				// For polling, the session ends when a request has been outstanding longer than
				// idleTimeout with no response.
				if (isPolling && !pollReady && !responseReceived && idleTimeout > 0
						&& System.currentTimeMillis() - lastRequestTime >= idleTimeout) {
					onStatus("socket closed", "rtmpt packet reading timed out", "");
					return;
				}
			}
			synchronized(stopLock) {
				if (stopRequested) {
					if (!isPolling) {
						synchronized(channelLock) {
							boolean bNoMoreOut = true;
							// wait for the outbound queue to clear before shutting down
							if(outboundState.values.size() > 0) bNoMoreOut = false;
							if(bNoMoreOut) return;
						}
					} else {
						// A polling connection that has not finished the handshake exits at once.
						// Otherwise closeState goes to 1, so the next request is a close request.
						if (connectState < 2) {
							return;
						} else if (closeState == 3) {
							return;
						} else if(closeState == 0) closeState = 1;
					}
				}
			}
			if (readFlag) {
				readFlag = false;
				boolean bytesReceivedFlag = false;
				readLoop:
				for (;;) {
					// parseChunks replaces the buffer with one whose limit is its capacity, so the
					// limit is set again to one chunk plus 18 header bytes, or held at the data
					// already buffered if that is more.
					if (connectState == 2) {
						if (inboundState.buffer.position() < inboundState.chunkSize + 18)
							inboundState.buffer.limit(inboundState.chunkSize + 18);
						else
							inboundState.buffer.limit(inboundState.buffer.position());
					}
					// Polling reads collect the HTTP response first; its body is copied into the
					// RTMP buffer below.
					ByteBuffer spaceBuffer = pollReadBuffer != null ? pollReadBuffer : inboundState.buffer;
					int numRead = 0;
					if (spaceBuffer.remaining() > 0) {
						try {
							numRead = channel.read(spaceBuffer);
							if(numRead > 0) bytesReceived += numRead;
						} catch (IOException e) {
							onStatus("socket read exception", e.getMessage(), e.getStackTrace().toString());
							e.printStackTrace();
							return;
						}
					}
					if (numRead < 0) {
						onStatus("socket closed", "read channel closed", "");
						return;
					}
					// the first pass always processes what is buffered
					if (numRead <= 0 && bytesReceivedFlag) break;
					bytesReceivedFlag = true;
					/// The offset to the start of the RTMP data to process
					int responseDataOffset = 0;
					/// The length of the RTMP data from the offset
					int responseDataLength = 0;
					if (isPolling) {
						// When a response fills the buffer it grows by 1024 bytes and keeps all
						// content. For example, a full 10240-byte buffer becomes 11264 bytes with
						// the position at 10240.
						if (pollReadBuffer.remaining() == 0) {
							ByteBuffer newBuffer = ByteBuffer.allocate(
									pollReadBuffer.capacity() + 1024);
							newBuffer.put(pollReadBuffer.array());
							pollReadBuffer = newBuffer;
						}
						// search for header termination
						byte[] buf = pollReadBuffer.array();
						// Finds the blank line that ends the headers; the body starts 4 bytes
						// after the start of that CRLFCRLF.
						for (int i = 0; responseDataOffset == 0 && i + 4 - 1 < pollReadBuffer
								.position(); i++)
							if (buf[i] == '\r' && buf[i + 1] == '\n'
									&& buf[i + 2] == '\r' && buf[i + 3] == '\n')
								responseDataOffset = i + 4;
						// the headers are not complete yet
						if (responseDataOffset == 0)
							continue;
						try {
							boolean requestClose = false;
							String[] headers;
							headers = new String(buf, 0,
									responseDataOffset, "US-ASCII").split("\r\n");
							// Content-Length gives the body size. "Connection: close" or
							// "Proxy-Connection: close" requests a reconnect after this response
							// is processed.
							for (int i = 0; i < headers.length; i++)
								if (headers[i].startsWith("Content-Length:"))
									responseDataLength = Integer
											.parseInt(headers[i]
													.substring(headers[i]
															.indexOf(':') + 1)
															.trim());
								else if (headers[i].startsWith("Connection:") || headers[i].startsWith("Proxy-Connection:")) {
									requestClose = (headers[i].substring(headers[i].indexOf(':') + 1).trim().toLowerCase().compareTo("close")) == 0;
								}

							// the content is not complete yet
							if (responseDataOffset + responseDataLength > pollReadBuffer
									.position())
								continue;

							// After a close request has been sent, its response ends the session.
							if(closeState == 2) {
								// the close request has been answered
								return;
							}
							// The body of the first response in client mode is the RTMPT session
							// id. Moving to state 1 starts the handshake, and pollReady lets the
							// next request carry C0 and C1.
							if (connectState == 0 && serverMode == false) {
								// if connecting, response content is session id
								sessionId = new String(buf, responseDataOffset,
										responseDataLength, "US-ASCII").trim();
								connectState++;
								pollReadBuffer.clear();
								pollReady = true;
								break;
							}
							// else, response content is the polling interval byte plus optional RTMP data
							if (responseDataLength > 0) {
								// The first body byte is the polling interval code; any remaining
								// bytes are RTMP data. A code of 0 ends the session.
								pollType = buf[responseDataOffset];
								responseDataOffset++;
								responseDataLength--;
							}
							if (pollType == 0) {
								onStatus("socket closed",	"RTMPT connection closed",
										"zero polling interval");
								return;
							}
							// The server closed its side, so a new socket is opened and registered
							// with both selectors. sessionId and sequenceN are kept, so the HTTP
							// session continues on the new connection.
							if (requestClose && !serverMode) {
								try {
									channel.close();
									channel = null;
								} catch (IOException e) {
								}
								try {
									readSelector.close();
									writeSelector.close();
								} catch (IOException e) {
								}
								try {
									connectSocket();
									readSelector.close();
									readSelector = Selector.open();
									writeSelector = Selector.open();
									channel.configureBlocking(false);
									channel.register(readSelector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
									channel.register(writeSelector, SelectionKey.OP_READ);
									activeSelector = readSelector;
									writeFlag = true;
									onStatus("socket reconnection", "RTMPT connection", "reconnection");
								} catch (IOException e2) {
									onStatus("socket closed", "RTMPT connection closed", "reconnection failed");
									return;
								} catch (URISyntaxException e) {
									onStatus("socket closed", "RTMPT connection closed", "reconnection failed");
									return;
								} catch (InterruptedException e) {
									onStatus("socket closed", "RTMPT connection closed", "reconnection failed");
									return;
								} catch (NoSuchAlgorithmException e) {
									onStatus("socket closed", "RTMPT connection closed", "reconnection failed");
									e.printStackTrace();
								}
							}
							// The delay before an idle request is the sum of the interval code's
							// bits. For example, code 0x06 gives 50 + 100 = 150 ms, and code 1
							// with an empty body gives 50 ms.
							pollDelay = 0;
							if ((pollType & 2) != 0
									|| (pollType == 1 && responseDataLength == 0))
								pollDelay += 50;
							if ((pollType & 4) != 0)
								pollDelay += 100;
							if ((pollType & 8) != 0)
								pollDelay += 200;
							if ((pollType & 16) != 0)
								pollDelay += 300;
							if ((pollType & 32) != 0)
								pollDelay += 500;
							lastResponseTime = System.currentTimeMillis();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							return;
						}
						// clear only resets position and limit. The body bytes remain in the
						// array, so the copy loop below can still read them at responseDataOffset.
						pollReadBuffer.clear();
					}
					// Copies as much of the body as fits into the RTMP buffer, lets the handshake
					// or chunk parser consume it, and repeats until the body is used up.
					for (;;) {
						if (isPolling) {
							// copy available bytes from the poll read buffer into the RTMP read buffer
							int bytesCopied = Math.min(inboundState.buffer.remaining(), responseDataLength);
							if (bytesCopied > 0)
								inboundState.buffer.put(pollReadBuffer.array(), responseDataOffset, bytesCopied);
							responseDataOffset += bytesCopied;
							responseDataLength -= bytesCopied;
						}

						// parse data in the read buffer
						if (connectState == 1)
							doHandshakeStep();
						else if (connectState == 2)
							parseChunks();

						// A direct connection goes back to reading the socket. A polling
						// connection has finished this response and may send the next request.
						if (!isPolling || responseDataLength <= 0) {
							if (isPolling) {
								pollReadBuffer.clear();
								pollReady = true;
								break;
							}
							continue readLoop;
						}

						// we need more space in the read buffer
						if (connectState == 2) {
							if (inboundState.buffer.position() < inboundState.chunkSize + 18)
								inboundState.buffer.limit(inboundState.chunkSize + 18);
							else
								inboundState.buffer.limit(inboundState.buffer.position());
						}
					}
					break;
				}

				// An acknowledgement is queued each time the received total passes the last
				// acknowledged total by the window size. For example, with a window of 2500000 and
				// 2600000 bytes received since 0, it reports 2600000 and lastAckedBytes becomes
				// 2600000. The message is type 3 on chunk stream 2, with timestamp 0 and stream 0.
				if (windowAckSize > 0
						&& bytesReceived >= lastAckedBytes + windowAckSize) {
					CVHAMF ptAck = new CVHAMF(2, 0, (short) 3, 0);
					ptAck.m_data = ByteBuffer.allocate(4);
					ptAck.m_data.put((byte) ((bytesReceived >> 24) & 0xFF));
					ptAck.m_data.put((byte) ((bytesReceived >> 16) & 0xFF));
					ptAck.m_data.put((byte) ((bytesReceived >> 8) & 0xFF));
					ptAck.m_data.put((byte) ((bytesReceived & 0xFF)));
					ptAck.m_data.rewind();
					queuePacket(ptAck);
					lastAckedBytes = bytesReceived;
				}
			}

			if (writeFlag) {
				writeFlag = false;
				// While writing, the loop waits on the selector that watches writability, so a
				// partial write resumes as soon as the socket drains.
				activeSelector = readSelector;
				for (;;) {
					// Polling connections write a whole HTTP request; direct connections write the
					// current chunk.
					ByteBuffer spaceBuffer = pollWriteBuffer != null ? pollWriteBuffer : outboundState.buffer;
					while (spaceBuffer.remaining() > 0) {
						int numWritten = 0;
						try {
							numWritten = channel.write(spaceBuffer);
							if(numWritten > 0) bytesSent += numWritten;
						} catch (IOException e) {
							onStatus("socket write exception", e.getMessage(), e.getStackTrace().toString());
							e.printStackTrace();
							return;
						}
						if (numWritten <= 0)
							break;
					}
					// The socket is full; writing resumes when select reports it writable again.
					if (spaceBuffer.remaining() > 0) {
						break;
					}
					// a polling request is still waiting for its response
					if (isPolling && !pollReady) {
						writeFlag = true;
						activeSelector = writeSelector;
						break;
					}

					boolean shakeComplete = false;
					if (connectState == 1) {
						// After C0 and C1 are sent, a direct client has nothing to write until S0,
						// S1 and S2 are read, so it waits for reads only.
						shakeComplete = doHandshakeStep();
						if (outboundState.buffer.remaining() == 0
								&& connectState == 1 && !isPolling) {
							activeSelector = writeSelector;
							writeFlag = true;
							break;
						}
					}

					// fill the write buffer with the next chunk
					if (connectState == 2) {
						// Nothing is queued, so the loop waits for reads; queuePacket wakes the
						// selector when a message arrives.
						if (fillWriteBuffer() == false && !isPolling) {
							activeSelector = writeSelector;
							writeFlag = true;
							break;
						}
					}

					// for polling connections, build the next HTTP request
					if (isPolling) {
						ByteBuffer writeData;
						if (connectState == 0) {
							// The open request has no RTMP payload.
							writeData = ByteBuffer.allocate(0);
						}
						else {
							writeData = outboundState.buffer;
							// Once the handshake is complete, chunks are gathered until the
							// request holds at least 16384 bytes, or until everything is drained
							// when closing. With 4096-byte chunks, about four chunks fit. The
							// first concatBuffers copies the current chunk, so
							// outboundState.buffer can be refilled.
							if (shakeComplete || connectState == 2) {
								writeData = concatBuffers(null, writeData);
								while (writeData.remaining() < 16384 || closeState == 1) {
									if (fillWriteBuffer()) writeData = concatBuffers(writeData, outboundState.buffer);
									else break;
								}
							}
						}
						if (!serverMode) {
							// nothing to send: wait for the polling delay before sending an idle request
							if (connectState != 0 && writeData.remaining() == 0
									&& closeState == 0
									&& System.currentTimeMillis() - lastResponseTime < pollDelay) {
								break;
							}

							String requestType = "";
							if (connectState == 0)
								requestType = "open";
							else {
								requestType = closeState == 1 ? "close"	: writeData.remaining() > 0 ? "send" : "idle";
								requestType = requestType + "/"+ sessionId;
							}
							String req = String.format("POST %s/%s/%d HTTP/1.1\r\n", (httpProxyAddress != null ? ("http://" + host)	: ""), requestType, (connectState == 0 ? 1 : sequenceN));
							req +=	"Content-Type: application/x-fcs\r\n" + "User-Agent: Shockwave Flash\r\n";
							req += String.format("Host: %s\r\n", host);
							// The body is at least 1 byte, because open and idle requests carry a
							// single zero byte.
							req += String.format("Content-Length: %d\r\n", (connectState == 0 ? 1 : Math.max(writeData.remaining(), 1)));
							req += String.format("%sConnection: Keep-Alive\r\n", (httpProxyAddress != null ? "Proxy-" : ""));
							req += String.format("%s: no-cache\r\n\r\n", (httpProxyAddress != null ? "Pragma" : "Cache-Control"));
							// Once the close request is built, closeState 2 makes the next
							// response end the session.
							if (closeState == 1) closeState++;

							// put the request header and the session data into the polling write buffer
							pollWriteBuffer = ByteBuffer.allocate(req.length() + (connectState == 0 ? 1 : Math.max(writeData.remaining(), 1)));
							try {
								pollWriteBuffer.put(req.getBytes("US-ASCII"));
								// open requests and empty polls carry a single zero byte
								if(connectState == 0 || writeData.remaining() == 0) pollWriteBuffer.put((byte) 0);
								if(connectState != 0 && writeData.remaining() > 0) {
									pollWriteBuffer.put(writeData);
									// The chunk bytes were copied into the request, so the
									// outbound buffer is marked consumed and fillWriteBuffer can
									// start the next chunk.
									outboundState.buffer.position(outboundState.buffer.limit());
								}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								return;
							}
						}

						// The request now carries C2, so the inbound buffer is emptied and chunk
						// parsing starts with the next response. For direct connections,
						// doHandshakeStep makes this switch itself.
						if (shakeComplete) {
							inboundState.buffer.position(0);
							inboundState.buffer.limit(0);
							connectState = 2;
						}
						pollWriteBuffer.flip();

						// The open request does not advance the counter, so the first send or idle
						// request uses 0.
						if (connectState != 0) sequenceN++;
						pollReady = false;
						lastRequestTime = System.currentTimeMillis();
						responseReceived = false;
					}
				}
			}
		}
	}

	/// The network socket being used.
	protected SocketChannel channel;
	/**
	 * Copies the remaining bytes of a and then b into a new buffer, which is returned flipped and
	 * ready to read. put advances the sources, so both are consumed; null counts as empty.
	 */
	protected static ByteBuffer concatBuffers(ByteBuffer a, ByteBuffer b) {
		int sz = 0;
		if(a != null) sz += a.remaining();
		if(b != null) sz += b.remaining();
		ByteBuffer buff = ByteBuffer.allocate(sz);
		if(a != null) buff.put(a);
		if(b != null) buff.put(b);
		buff.flip();
		return buff;
	}

	/// Select the transport from the protocol and open the socket, directly or through a proxy.
	protected void connectSocket() throws IOException, URISyntaxException, InterruptedException, NoSuchAlgorithmException {
		// Default ports: 1935 for RTMP, 80 for RTMPT, 443 for RTMPS and RTMPTS. Any other protocol
		// is reported and throws IOException.
		String sHost = host, sPort = "1935";
		httpProxyAddress = null;

		String sProtocol = protocol.toUpperCase();
		if(sProtocol.compareTo("RTMP")==0) { isPolling = false; isSecure = false; }
		else if(sProtocol.compareTo("RTMPT")==0) { isPolling = true; isSecure = false; sPort = "80"; }
		else if(sProtocol.compareTo("RTMPS")==0) { isPolling = false; isSecure = true; sPort = "443"; }
		else if(sProtocol.compareTo("RTMPTS")==0) { isPolling = true; isSecure = true; sPort = "443"; }
		else {
			onStatus("init exception", "bad protocol", "");
			throw new IOException();
		}

		// detect port specified in host name
		int pos = sHost.indexOf(":");
		if(pos > 0) {
			String sHostPort = sHost.substring(pos + 1);
			sHost = sHost.substring(0, pos);
			if (Integer.parseInt(sHostPort) > 0) sPort = sHostPort;
		}

		boolean isConnected = false;
		// Each direct or proxy attempt waits up to 3 seconds for the connection to complete.
		long tmeout = 3000;

		onStatus(null, "[info]", "trying direct " + sHost + ":" + Integer.parseInt(sPort));
		channel = createChannel();
		channel.configureBlocking(false);
		// This selector only waits for the connection to complete; startSession opens fresh
		// selectors once connected.
		readSelector = channel.provider().openSelector();
		SocketChannel active = channel;
		try {
			// For a TLS channel, the wrapped socket channel is what gets registered with the
			// selector. For a plain channel the cast throws ClassCastException, which is caught,
			// so the channel itself is registered.
			SSLSocketChannel cn = (SSLSocketChannel)active;
			if(cn != null) active = (SocketChannel)cn.getChannel();
		} catch(Exception e2) {
		}
		active.register(readSelector, SelectionKey.OP_CONNECT);
		IOException connectionException = null;
		UnresolvedAddressException unresolved = null;
		if (directConnectDisabled == false)
		{
			try {
				// A non-blocking connect followed by a select for OP_CONNECT; finishConnect
				// returning false, or no event within the timeout, counts as a timeout.
				channel.connect(new InetSocketAddress(sHost, Integer.parseInt(sPort)));
				isConnected = false;
				onStatus(null, "[info]", "connection - waiting for " + Long.toString(tmeout) + " ms");
				int k = readSelector.select(tmeout);
				onStatus(null, "[info]", "connection - received " + Integer.toString(k) + " events");
				if (k > 0) {
					Set<SelectionKey> selectedKeys = readSelector.selectedKeys();
					Iterator<SelectionKey> iter = selectedKeys.iterator();
					while (iter.hasNext()) {
						SelectionKey key = iter.next();
						iter.remove();

						if (key.isConnectable()) {
							isConnected = channel.finishConnect();
							onStatus(null, "[info]", "connection - finished: " + Boolean.toString(isConnected));
							break;
						}
					}
				}
				if (isConnected == false) {
					throw new IOException("Timed out");
				}
			} catch (IOException e) {
				// The direct failure is kept and thrown at the end only if no proxy succeeds
				// either.
				connectionException = e;
			} catch (UnresolvedAddressException e2) {
				unresolved = e2;
			}
		}

		if (connectionException != null || unresolved != null || directConnectDisabled) {
			// try the configured proxy first, then the system-configured proxy servers
			String protoProtocol = isPolling ? (isSecure ? "https://" : "http://") : "socket://";
			URI protoUri = new URI(protoProtocol + sHost + (isPolling ? "" : ":" + sPort));
			ProxySelector proxySelector = ProxySelector.getDefault();
			List<Proxy> proxyList = new ArrayList<Proxy>(proxySelector.select(protoUri));

			// for plain sockets, also check the proxies for http(s) to the host
			if (isPolling == false) {
				String protocolS = isSecure ? "https://": "http://";
				protoUri = new URI(protocolS + sHost);
				proxyList.addAll(proxySelector.select(protoUri));
			}

			// Index -1 stands for the proxy configured through proxyHost, which is tried before
			// the list when proxyHost is nonempty.
			for(int proxyIndex = proxyHost.length() > 0 ? -1 : 0; proxyIndex < proxyList.size(); proxyIndex++) {

				Proxy proxy;
				if(proxyIndex > -1) {
					proxy = proxyList.get(proxyIndex);
				} else {
					proxy = new Proxy((proxyType == 1 ? Proxy.Type.HTTP : Proxy.Type.SOCKS), new InetSocketAddress(proxyHost, proxyPort));
				}
				InetSocketAddress proxyAddress = (InetSocketAddress) proxy.address();
				// Entries without an address, such as Proxy.NO_PROXY, are skipped because the
				// direct attempt has already been made.
				if(proxyAddress == null) {
					onStatus(null, "[info]", "skipping direct connection");
					continue;
				}

				try {
					// The previous attempt's channel is closed before a new one is created for
					// this proxy.
					if (channel != null) channel.close();
					channel = null;
				} catch(Exception e2) {	}

				onStatus(null, "[info]", "trying " + proxyAddress.toString());
				channel = createChannel();
				channel.configureBlocking(false);
				readSelector = channel.provider().openSelector();
				SocketChannel active2 = channel;
				try {
					SSLSocketChannel cn2 = (SSLSocketChannel)active2;
					if(cn2 != null) active2 = (SocketChannel)cn2.getChannel();
				} catch(Exception e2) {
				}
				active2.register(readSelector, SelectionKey.OP_CONNECT);
				try {
					channel.connect(new InetSocketAddress(proxyAddress.getHostName(), proxyAddress.getPort()));
					isConnected = false;
					onStatus(null, "[info]", "connection - waiting for " + Long.toString(tmeout) + " ms");
					int k = readSelector.select(tmeout);
					onStatus(null, "[info]", "connection - received " + Integer.toString(k) + " events");
					if (k > 0) {
						Set<SelectionKey> selectedKeys = readSelector.selectedKeys();
						Iterator<SelectionKey> iter = selectedKeys.iterator();
						while (iter.hasNext()) {
							SelectionKey key = iter.next();
							iter.remove();

							if (key.isConnectable()) {
								isConnected = channel.finishConnect();
								onStatus(null, "[info]", "connection - finished: " + Boolean.toString(isConnected));
								break;
							}
						}
					}
					if (isConnected == false) {
						throw new IOException("Timed out");
					}
					readSelector.close();
					// Tunnel negotiation runs in blocking mode; the channel goes back to
					// non-blocking afterwards.
					channel.configureBlocking(true);

					// negotiate the tunnel through the proxy if necessary
					boolean bOK = true;
					// SOCKS proxies always need a tunnel. HTTP proxies need one for plain RTMP and
					// RTMPTS, while plain RTMPT sends its HTTP requests to the proxy directly.
					if(proxy.type() == Proxy.Type.SOCKS) {
						bOK = SocksConnector.connectWithTimeout(channel, sHost, sPort, tmeout, this);
					} else if(proxy.type() == Proxy.Type.HTTP) {
						if(isPolling == false || isSecure == true) {
							bOK = ProxyTunnel.connectWithTimeout(channel, sHost, sPort, 3000, this);
						}
					}

					if(bOK == false) { continue; }
					channel.configureBlocking(false);

				} catch (Exception e) {	continue; }
				// Remembered so run writes absolute request URLs and proxy-specific headers.
				if(proxy.type() == Proxy.Type.HTTP && isPolling == true && isSecure == false) {
					httpProxyAddress = proxyAddress;
				}
				// Success clears the stored errors, so nothing is thrown below.
				connectionException = null;
				unresolved = null;
				break;
			}

		}

		if(connectionException != null) throw connectionException;
		if(unresolved != null) throw unresolved;
	}

	protected SocketChannel createChannel() throws IOException, NoSuchAlgorithmException {

		SocketChannel channel = SocketChannel.open();
		// A 32 KB send buffer is requested for the socket.
		channel.socket().setSendBufferSize(32768);

		// For RTMPS and RTMPTS the socket is wrapped in SSLSocketChannel with a client-mode TLS
		// engine, using RTMPSTrustManager to check the server certificate.
		if (isSecure) {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			TrustManager[] trustManagers = new TrustManager[] { new CVHRTMPBase.RTMPSTrustManager() };
			try {
				sslContext.init(null, trustManagers, null);
			} catch (KeyManagementException e) {
				e.printStackTrace();
			}
			SSLEngine sslEngine = sslContext.createSSLEngine();
			sslEngine.setUseClientMode(true);
			sslEngine.setEnableSessionCreation(true);
			return new SSLSocketChannel(channel, sslEngine);
		}
		return channel;
	}

	protected long startSession() throws IOException, URISyntaxException, InterruptedException, NoSuchAlgorithmException {

		// The counter is reset so the connect command below gets transaction id 1.
		synchronized(counterLock) { transactionCounter = 0; }

		// A client opens its own socket. A server uses the channel passed to connectInternal and
		// never polls.
		if(serverMode == false) connectSocket(); else {
			channel.socket().setSendBufferSize(32768);
			isPolling = false;
			httpProxyAddress = null;
		}

		// Fresh selectors match run's switching: readSelector watches reads and writability,
		// writeSelector watches reads only.
		readSelector = channel.provider().openSelector();
		writeSelector = channel.provider().openSelector();
		channel.configureBlocking(false);
		SocketChannel active = channel;
		try {
			SSLSocketChannel cn = (SSLSocketChannel)channel;
			if(cn != null) active = (SocketChannel)cn.getChannel();
		} catch(Exception e2) {
		}
		active.register(readSelector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
		active.register(writeSelector, SelectionKey.OP_READ);

		// RTMP starts with 128-byte chunks in both directions, until a set chunk size message
		// changes them.
		inboundState.chunkSize = 128;
		outboundState.chunkSize = 128;
		if(inboundState.buffer != null) { inboundState.buffer.clear(); inboundState.buffer = null; }
		if(outboundState.buffer != null) { outboundState.buffer.clear(); outboundState.buffer = null; }
		// room for a whole handshake: C0 plus two 1536-byte blocks
		inboundState.buffer = ByteBuffer.allocate(Math.max(inboundState.chunkSize + 18, 256 * 12 + 1));
		outboundState.buffer = ByteBuffer.allocate(Math.max(outboundState.chunkSize + 18, 256 * 12 + 1));
		// Both buffers start empty. During the handshake the limit marks how many bytes are
		// expected or ready to send.
		inboundState.buffer.position(0); inboundState.buffer.limit(0);
		outboundState.buffer.position(0); outboundState.buffer.limit(0);
		// Polling starts in state 0, waiting for the session id; a direct connection starts the
		// handshake at once.
		connectState = isPolling ? 0 : 1;
		handshakeHandler = null;
		pollReadBuffer = isPolling ? ByteBuffer.allocate(10240) : null;
		pollWriteBuffer = isPolling ? ByteBuffer.allocate(0) : null;
		// The first step prepares C0 and C1 for a client, or sets the inbound limit to receive C0
		// and C1 for a server.
		doHandshakeStep();
		pendingChunkSize = 0;
		// Round-robin scheduling in fillWriteBuffer starts after stream 2, so stream 3 is served
		// first.
		outboundState.nextChunkStreamId = 3;
		outboundState.currentChunkStreamId = 2;

		if(serverMode == false) {

			// send connect packet
			CVHAMFInvoke t = new CVHAMFInvoke();
			t.m_array.add(new CVHAMFData("connect"));
			t.m_array.add(new CVHAMFData(pendingTransactionId = nextTransactionId()));
			String sTcUrl = String.format("%s://%s/%s", protocol, host, appPath);
			CVHAMFData oCmdObj = new CVHAMFData(AmfType.ValObject);
			oCmdObj.m_array.add(new CVHAMFData(appPath, "app"));
			oCmdObj.m_array.add(new CVHAMFData(sTcUrl, "tcUrl"));
			oCmdObj.m_array.add(new CVHAMFData(swfUrl, "swfUrl"));
			if(pageUrl != null) oCmdObj.m_array.add(new CVHAMFData(pageUrl, "pageUrl"));
			oCmdObj.m_array.add(new CVHAMFData("nonprivate", "type"));
			oCmdObj.m_array.add(new CVHAMFData("FME/2.5 (compatible; FMSC/0.9)", "flashver"));
			t.m_array.add(oCmdObj);

			long hr = sendInvoke(t);
			if(hr < 0) return hr;
		}

		// A set chunk size of 4096 goes on stream 2, which fillWriteBuffer checks first, so it
		// goes out ahead of the connect command on stream 3. The new outbound size takes effect
		// only after this message's chunk is written.
		long chunksize = 4096;
		CVHAMF p = new CVHAMF();
		p.m_lNo = 2; p.m_bType = 0x01; p.m_data = ByteBuffer.allocate(4);
		p.m_data.put(0, (byte) ((chunksize >> 24) & 0xFF));
		p.m_data.put(1, (byte) ((chunksize >> 16) & 0xFF));
		p.m_data.put(2, (byte) ((chunksize >> 8) & 0xFF));
		p.m_data.put(3, (byte) ((chunksize >> 0) & 0xFF));
		queuePacket(p);

		// Runs after both messages are queued; a negative result is returned from startSession.
		long hr = awaitHandshake();
		if(hr < 0) return hr;

		return STATUS_OK;
	}

	/// Advance the RTMP handshake with the buffered data.
	/// Returns true when the client's final handshake block is ready to send.
	protected boolean doHandshakeStep() {
		// Both buffers hold a full 3073-byte handshake (1 version byte plus two 1536-byte blocks),
		// and both have been fully read and written. The session then switches to chunk mode with
		// empty buffers.
		if(inboundState.buffer.limit() == 3073 && outboundState.buffer.limit() == 3073 && inboundState.buffer.remaining() == 0 && outboundState.buffer.remaining() == 0) {
			connectState = 2;
			inboundState.buffer.position(0);	inboundState.buffer.limit(0);
			outboundState.buffer.position(0); 	outboundState.buffer.limit(0);
			return false;
		}
		if(serverMode) {
			if(handshakeHandler == null && inboundState.buffer.position() > 0) {
				try {
					// The Red5 handshake class is used when it can be loaded, with its type taken
					// from the received C0 byte; otherwise the local ServerHandshaker with version
					// 3 is used.
					InboundHandshake handler = (InboundHandshake)Class.forName("org.red5.server.net.rtmp.InboundHandshake").newInstance();
					handler.setHandshakeType(inboundState.buffer.array()[0]);
					handshakeHandler = handler;
				} catch (Exception e) {
					ServerHandshaker handler = new ServerHandshaker();
					handler.setVersion((byte) 3);
					handshakeHandler = handler;
				}
			}
			// The server first waits for C0 and C1, 1 + 1536 = 1537 bytes.
			if(inboundState.buffer.limit() < 1537) {
				inboundState.buffer.limit(1537);
			} else if(inboundState.buffer.position() == 1537 && outboundState.buffer.limit() < 3073) {
				// hand C1 (without C0) to the handshake handler
				ByteBuffer tmp = ByteBuffer.allocate(1536);
				// C1 alone, without the C0 byte, goes to the handler. Up to 3073 bytes of its
				// answer are placed in the outbound buffer, and the inbound limit grows to 3073 so
				// C2 can follow.
				tmp.put(inboundState.buffer.array(), 1, 1536);
				tmp.flip();
				ByteBuffer t = handshakeHandler.doHandshake(tmp);
				int trimmed = Math.min(3073, t.limit());
				ByteBuffer sb = ByteBuffer.wrap(outboundState.buffer.array());
				sb.put(t.array(), 0, trimmed);
				outboundState.buffer.limit(3073);
				inboundState.buffer.limit(3073);
			} else if(inboundState.buffer.position() < 1537 && inboundState.buffer.position() > 0 && outboundState.buffer.limit() == 0) {
				// echo the client's handshake version byte
				byte handshakeVersion = inboundState.buffer.array()[0];
				outboundState.buffer.limit(1);
				outboundState.buffer.array()[0] = handshakeVersion;
			}
		} else {
			if(handshakeHandler == null) {
				try {
					// Red5's client handshake with type 3 is used when available; otherwise the
					// local ClientHandshaker is used.
					OutboundHandshake handler = (OutboundHandshake)Class.forName("org.red5.server.net.rtmp.OutboundHandshake").newInstance();
					handler.setHandshakeType((byte) 3);
					handshakeHandler = handler;
				} catch (Exception e) {
					ClientHandshaker handler = new ClientHandshaker();
					handler.setVersion((byte) 3);
					handshakeHandler = handler;
				}
			}
			// The first client step writes C0 and C1 (1537 bytes) and expects S0, S1 and S2 (3073
			// bytes) back.
			if(outboundState.buffer.limit() < 1537) {
				// C0 and C1
				ByteBuffer t = handshakeHandler.doHandshake(null);
				int trimmed = Math.min(1537, t.limit());
				ByteBuffer sb = ByteBuffer.wrap(outboundState.buffer.array());
				sb.put(t.array(), 0, trimmed);
				outboundState.buffer.limit(1537);
				inboundState.buffer.limit(3073);
			} else {
				// Once all 3073 bytes are in, the handler's 1536-byte C2 is placed right after C0
				// and C1, at offset 1537. Returning true tells the polling path that the handshake
				// is complete.
				if(outboundState.buffer.limit() == 1537 && inboundState.buffer.position() == 3073) {
					// C2 from S0, S1 and S2
					ByteBuffer t = handshakeHandler.doHandshake(ByteBuffer.wrap(inboundState.buffer.array()));
					int trimmed = Math.min(1536, t.limit());
					ByteBuffer sb = ByteBuffer.wrap(outboundState.buffer.array(), 1537, 1536);
					sb.put(t.array(), 0, trimmed);
					outboundState.buffer.limit(3073);
					return true;
				}
				// C2 is already prepared; true is returned again, so the polling path can still
				// switch to chunk mode.
				if(outboundState.buffer.limit() == 3073 && inboundState.buffer.position() == 3073) {
					return true;
				}
			}
		}
		return false;
	}

	/// Parse complete chunks from the inbound buffer and handle finished messages.
	protected void parseChunks() {
		// Buffered data starts at index 0 and ends at position; each pass consumes at most one
		// chunk and shifts the rest down.
		while(inboundState.buffer.position() >= 1) {
			byte firstByte = (byte)(inboundState.buffer.get(0) & 0x3f);
			// The low 6 bits of the first byte are the chunk stream id field. Values 0 and 1 mean
			// 1 or 2 extra id bytes follow, and the top 2 bits select the header size.
			byte headerSize = chunkHeaderSizes[(inboundState.buffer.get(0) & 0xC0) >> 0x06];
			int lenSize = 0;
			if(firstByte == 1) lenSize = 2; else if(firstByte == 0) lenSize = 1;
			int ext = 0;
			if(inboundState.buffer.position() < headerSize + lenSize) break;
			int channelid = 0;
			// One extra byte b gives id b + 64; two extra bytes give their little-endian value +
			// 320. Otherwise the id is the field itself; for example, first byte 0x03 is stream 3
			// and bytes 0x00 0x10 give stream 80.
			if(lenSize == 1) channelid = (inboundState.buffer.get(1) & 0xFF) + largeHeaderBase;
			else if(lenSize == 2) channelid = ((inboundState.buffer.get(2) & 0xFF) << 8) + (inboundState.buffer.get(1) & 0xFF) + extendedHeaderBase;
			else channelid = firstByte - 2 + baseChunkStreamId;
			// Each chunk stream keeps its partly assembled message and last header values in
			// inboundState.changes.
			CVHAMF p = inboundState.changes.get(new Integer(channelid));
			if(p == null) {  // new packet
				p = new CVHAMF();
				inboundState.changes.put(channelid, p);
			}
			long packetSize = 0;
			// A format 3 chunk continuing a message takes what is still missing. Formats 0 and 1
			// read the 3-byte length. Format 2, or format 3 starting a new message, reuses the
			// last length. Capped at the chunk size: a 300-byte message with 128-byte chunks
			// arrives as 128, 128 and 44.
			if(headerSize <= 1 && p.m_data != null) packetSize = p.m_data.remaining(); else if(headerSize >= 8) {
				packetSize = ((inboundState.buffer.get(4 + lenSize) & 0xFF) << 16) | ((inboundState.buffer.get(5 + lenSize) & 0xFF) << 8) | (inboundState.buffer.get(6 + lenSize) & 0xFF);
			} else packetSize = p.m_dwLastSize;

			if(packetSize > inboundState.chunkSize) packetSize = inboundState.chunkSize;
			if(headerSize > 1) {
				byte t1 = inboundState.buffer.get(1 + lenSize), t2 = inboundState.buffer.get(2 + lenSize), t3 = inboundState.buffer.get(3 + lenSize);
				// an all-ones timestamp field means an extended timestamp follows
				if((t1 & 0xFF) == 0xFF && (t2 & 0xFF) == 0xFF && (t3 & 0xFF) == 0xFF) ext = 4;
			}
			// The whole chunk, including any extended timestamp, must be buffered before anything
			// is consumed.
			if(inboundState.buffer.position() < headerSize + lenSize + ext + packetSize) break;
			if(headerSize <= 1 && p.m_data != null) {
				// Continuation payload is appended at the message buffer's current position.
				if(packetSize > 0) p.m_data.put(inboundState.buffer.array(), headerSize + lenSize + ext, (int)packetSize);
			} else {
				// Format 0 sets an absolute timestamp. Formats 1 and 2 add a delta, and a new
				// message with format 3 adds the last delta again. For example, format 0 at 1000,
				// then format 2 with delta 40 gives 1040, then format 3 gives 1080.
				if(headerSize >= 4) {
					if(ext == 4) p.m_dwLastStampDelta = (((inboundState.buffer.get(0 + headerSize + lenSize) & 0xFF) << 24) | ((inboundState.buffer.get(1 + headerSize + lenSize) & 0xFF) << 16) |
															 ((inboundState.buffer.get(2 + headerSize + lenSize) & 0xFF) << 8) | (inboundState.buffer.get(3 + headerSize + lenSize) & 0xFF));
					else p.m_dwLastStampDelta = ((inboundState.buffer.get(1 + lenSize) & 0xFF) << 16) | ((inboundState.buffer.get(2 + lenSize) & 0xFF) << 8) |
												((inboundState.buffer.get(3 + lenSize) & 0xFF));
					if(headerSize >= 12) {
						p.m_dwLastStamp = p.m_dwLastStampDelta;
						p.m_dwLastStampDelta = 0;
					} else {
						p.m_dwLastStamp += p.m_dwLastStampDelta;
					}
				} else p.m_dwLastStamp += p.m_dwLastStampDelta;
				if(headerSize >= 8) p.m_dwLastSize = ((inboundState.buffer.get(4 + lenSize) & 0xFF) << 16) | ((inboundState.buffer.get(5 + lenSize) & 0xFF) << 8) | (inboundState.buffer.get(6 + lenSize) & 0xFF);
				if(headerSize >= 8) p.m_dwLastType = (short)(inboundState.buffer.get(7 + lenSize) & 0xFF);
				// The message stream id in a format 0 header is little-endian.
				if(headerSize >= 12) p.m_dwLastStream = ((inboundState.buffer.get(11 + lenSize) & 0xFF) << 24) | ((inboundState.buffer.get(10 + lenSize) & 0xFF) << 16) |
														((inboundState.buffer.get(9 + lenSize) & 0xFF) << 8) | (inboundState.buffer.get(8 + lenSize) & 0xFF);

				p.m_lNo = channelid;
				p.m_dwTimestamp = p.m_dwLastStamp;
				// The message buffer is sized to the full message length. Its position tracks how
				// much has arrived, so remaining() is the number of bytes still missing.
				p.m_data = ByteBuffer.allocate((int)p.m_dwLastSize);
				p.m_data.position(0);
				p.m_data.limit((int)p.m_dwLastSize);
				p.m_bType = p.m_dwLastType;
				p.m_dwStreamN = p.m_dwLastStream;
				if(packetSize > 0) p.m_data.put(inboundState.buffer.array(), headerSize + lenSize + ext, (int)packetSize);
			}
			// Bytes used by this chunk; for example, a format 0 chunk on stream 3 with 128 payload
			// bytes takes 12 + 128 = 140.
			long taken = packetSize + (headerSize + lenSize + ext);
			// shift the remaining data to the start of the buffer
			if(inboundState.buffer.position() > taken) {
				ByteBuffer buff = ByteBuffer.allocate(inboundState.buffer.capacity());
				buff.put(inboundState.buffer.array(), (int)taken, (int)(inboundState.buffer.position() - taken));
				inboundState.buffer = buff;
			} else inboundState.buffer.position(0);

			// handle the finished message
			if(p.m_data.remaining() == 0) {
				p.m_data.position(0);
				p.m_bHandled = false;
				if(handleInboundPacket(p) < 0) return;
				// A command left unhandled that has a positive transaction id and is not itself a
				// reply gets an "_error" reply. The reply carries the same id, a null and an
				// object with empty level, code and details, and is sent on the same chunk stream,
				// timestamp and message stream.
				if(p.m_bType == 0x14 && p.m_bHandled == false) {
					p.m_data.rewind();
					CVHAMFInvoke inv = new CVHAMFInvoke();
					if(inv.loadData(p.m_data) >= 0)
						if(inv.m_array.size() > 1 && inv.m_array.get(0).m_eType == AmfType.ValString && inv.m_array.get(1).m_eType == AmfType.ValNumber) {
							if(inv.m_array.get(0).m_csVal.compareTo("_result") != 0 && inv.m_array.get(0).m_csVal.compareTo("_error")!= 0) {
								if(inv.m_array.get(1).m_numVal > 0) {
									// answer unhandled calls with an error
									logPacket("not handled", p);
									CVHAMFInvoke e = new CVHAMFInvoke();
									e.m_array.add(new CVHAMFData("_error"));
									e.m_array.add(new CVHAMFData(inv.m_array.get(1)));
									e.m_array.add(new CVHAMFData(AmfType.ValNull));
									e.m_array.add(new CVHAMFData(AmfType.ValObject));
									e.m_array.get(3).m_array.add(new CVHAMFData("", "level"));
									e.m_array.get(3).m_array.add(new CVHAMFData("", "code"));
									e.m_array.get(3).m_array.add(new CVHAMFData("", "details"));
									CVHAMF tx = new CVHAMF(p.m_lNo, p.m_dwTimestamp, p.m_bType, p.m_dwStreamN);
									tx.m_data = e.storeData();
									queuePacket(tx);
								}
							}
					}
				}
				p.Clear();
			}
		}
	}

	/// Drop finished packets of a channel and remove the channel once nothing is left to send.
	protected void cleanupChannel(int channelN) {
		// Leading messages that are fully sent, or that have no data, are dropped. The stream's
		// entry is removed once nothing is queued and its current message is finished. Callers
		// hold channelLock.
		PacketBatch pair = outboundState.values.get(channelN);
		if(pair == null) outboundState.values.remove(channelN);
		else {
			while(pair.packets.size() > 0) {
				CVHAMF pt = pair.packets.get(0);
				if(pt != null && pt.m_data != null && pt.m_data.remaining() > 0) break;
				pair.packets.remove(0);
			}
			if(pair.packets.size() != 0) return;
			if(pair.packet != null && pair.packet.m_data != null && pair.packet.m_data.remaining() > 0) return;
			outboundState.values.remove(channelN);
		}
	}

	/// Encode the next outbound chunk into the outbound buffer. Returns false if nothing is queued.
	protected boolean fillWriteBuffer() {
		boolean hasParsed = false;
		// A new chunk size applies only from the chunk after the set-chunk-size message. The
		// buffer is reallocated to the size plus 18 header bytes; for example, 4096 gives 4114.
		if(pendingChunkSize > 0) {
			outboundState.chunkSize = pendingChunkSize;
			pendingChunkSize = 0;
			outboundState.buffer = null;
			outboundState.buffer = ByteBuffer.allocate(outboundState.chunkSize + 18);
			outboundState.buffer.position(0); outboundState.buffer.limit(0);
		}
		synchronized(channelLock) {
			// the lowest chunk stream has priority; the others are served in turn
			outboundState.currentChunkStreamId = minChunkStreamId;
			cleanupChannel((int)(outboundState.currentChunkStreamId));
			PacketBatch pair = outboundState.values.get((int)(outboundState.currentChunkStreamId));
			// Otherwise streams are served in turn from nextChunkStreamId: the first queued id at
			// or above it, wrapping to the lowest. For example, with streams {3, 5, 8} queued and
			// next at 6, stream 8 is chosen and next becomes 9; the following call wraps to 3.
			while(pair == null && outboundState.values.size() > 0) {
				Integer sortOut = (int)(outboundState.nextChunkStreamId);
				if(outboundState.values.containsKey(sortOut) == false) {
					SortedMap<Integer, PacketBatch> key = outboundState.values.tailMap(sortOut);
					if(key.size() > 0) sortOut = key.firstKey();
					else sortOut = outboundState.values.firstKey();
				}
				outboundState.currentChunkStreamId = sortOut;
				// When the turn lands on maxChunkStreamId while other streams are queued, it is
				// passed over; next then moves beyond it, and the search wraps.
				if(sortOut == maxChunkStreamId && outboundState.values.size() > 1) {
					pair = null;
				} else {
					cleanupChannel((int)(outboundState.currentChunkStreamId));
					pair = outboundState.values.get((int)(outboundState.currentChunkStreamId));
				}
				outboundState.nextChunkStreamId = outboundState.currentChunkStreamId + 1;
			}
			if(pair != null) {
				// Per-stream header state. A new entry has stream -1, so the first message on a
				// stream never matches and gets a full format 0 header.
				CVHAMF pack = outboundState.changes.get(new Integer((int)(outboundState.currentChunkStreamId)));
				if(pack == null) {
					pack = new CVHAMF();
					pack.m_dwStreamN = -1L;
					pack.m_dwLastStream = -1L;
					outboundState.changes.put((int)(outboundState.currentChunkStreamId), pack);
				}
				pair.packet = pack;
				// An unfinished message continues. Otherwise cleanupChannel has left at least one
				// queued message, which becomes current and inherits the stream's last size,
				// timestamp, type, stream and delta for header compression.
				if(pair.packet.m_data != null && pair.packet.m_data.remaining() > 0) hasParsed = true; else {
					pack = pair.packets.remove(0);
					pack.m_dwLastSize = pair.packet.m_dwLastSize;
					pack.m_dwLastStamp = pair.packet.m_dwLastStamp;
					pack.m_dwLastType = pair.packet.m_dwLastType;
					pack.m_dwLastStream = pair.packet.m_dwLastStream;
					pack.m_dwLastStampDelta = pair.packet.m_dwLastStampDelta;
					pack.m_data.position(0);
					outboundState.changes.put((int) outboundState.currentChunkStreamId, pack);
					pair.packet = pack;
					hasParsed = true;
				}
			}
		}
		if(hasParsed) {
			CVHAMF pt = outboundState.changes.get(new Integer((int) (outboundState.currentChunkStreamId)));
			// Each chunk carries at most chunkSize payload bytes.
			int mlen = Math.min(pt.m_data.remaining(), outboundState.chunkSize);
			outboundState.buffer.position(0); 	outboundState.buffer.limit(outboundState.chunkSize + 18);
			if(pt.m_lNo < minChunkStreamId) pt.m_lNo = minChunkStreamId;
			if(pt.m_lNo > maxChunkStreamId) pt.m_lNo = maxChunkStreamId;
			// extra basic header bytes needed for the chunk stream id
			byte idBytes = (byte)(pt.m_lNo > largeHeaderLimit ? 2 : pt.m_lNo > mediumHeaderLimit ? 1 : 0);
			if(idBytes == 0) { outboundState.buffer.put(0, (byte)(pt.m_lNo - baseChunkStreamId + 2)); }
			else if(idBytes == 1) { outboundState.buffer.put(0, (byte)0); outboundState.buffer.put(1, (byte)(pt.m_lNo - largeHeaderBase)); }
			else if(idBytes == 2) { outboundState.buffer.put(0, (byte)1); outboundState.buffer.put(1, (byte)((pt.m_lNo - extendedHeaderBase) & 0xFF)); outboundState.buffer.put(2, (byte)((pt.m_lNo - extendedHeaderBase) >> 8 & 0xFF)); }
			// The first chunk of a message writes every header field at its format 0 offset. The
			// chosen start position then decides how much of the header is sent.
			if(pt.m_data.position() == 0) {
				outboundState.buffer.put(4 + idBytes, (byte)((pt.m_data.limit() >> 16) & 0xFF));
				outboundState.buffer.put(5 + idBytes, (byte)((pt.m_data.limit() >> 8) & 0xFF));
				outboundState.buffer.put(6 + idBytes, (byte)((pt.m_data.limit() >> 0) & 0xFF));
				outboundState.buffer.put(7 + idBytes, (byte)(pt.m_bType));
				outboundState.buffer.put(8 + idBytes, (byte)((pt.m_dwStreamN >> 0) & 0xFF));
				outboundState.buffer.put(9 + idBytes, (byte)((pt.m_dwStreamN >> 8) & 0xFF));
				outboundState.buffer.put(10 + idBytes, (byte)((pt.m_dwStreamN >> 16) & 0xFF));
				outboundState.buffer.put(11 + idBytes, (byte)((pt.m_dwStreamN >> 24) & 0xFF));
				// 0: no timestamp field, 1: timestamp delta, 2: absolute timestamp
				int stampMode = 0;
				outboundState.buffer.position(12 + idBytes);
				// Format 3 (1 byte) applies when timestamp, size, type and stream all follow the
				// previous message, with the same delta. Format 2 (4 bytes) applies when only the
				// delta differs. Format 1 (8 bytes) also sends length and type. Format 0 (12
				// bytes) is used for a new stream or a timestamp going backwards. For example,
				// video at 1000 then 1040 with the same size repeats delta 40 as format 3.
				if(pt.m_dwTimestamp == pt.m_dwLastStamp + pt.m_dwLastStampDelta && pt.m_data.limit() == pt.m_dwLastSize && pt.m_bType == pt.m_dwLastType && pt.m_dwStreamN == pt.m_dwLastStream) {
					outboundState.buffer.position(1 + idBytes);
					outboundState.buffer.put(0, (byte)(outboundState.buffer.get(0) | 0xC0));
				} else if(pt.m_dwTimestamp >= pt.m_dwLastStamp && pt.m_data.limit() == pt.m_dwLastSize && pt.m_bType == pt.m_dwLastType && pt.m_dwStreamN == pt.m_dwLastStream) {
					outboundState.buffer.position(4 + idBytes);
					outboundState.buffer.put(0, (byte)(outboundState.buffer.get(0) | 0x80));
					pt.m_dwLastStampDelta = pt.m_dwTimestamp - pt.m_dwLastStamp;
					stampMode = 1;
				} else if(pt.m_dwTimestamp >= pt.m_dwLastStamp && pt.m_dwStreamN == pt.m_dwLastStream) {
					outboundState.buffer.position(8 + idBytes);
					outboundState.buffer.put(0, (byte)(outboundState.buffer.get(0) | 0x40));
					pt.m_dwLastStampDelta = pt.m_dwTimestamp - pt.m_dwLastStamp;
					stampMode = 1;
				} else {
					outboundState.buffer.position(12 + idBytes);
					pt.m_dwLastStampDelta = 0;
					stampMode = 2;
				}
				if(stampMode > 0) {
					long writeOut = stampMode == 1 ? pt.m_dwLastStampDelta : pt.m_dwTimestamp;
					// A value of 0xFFFFFF or more writes the marker 0xFFFFFF in the 3-byte field,
					// followed by a 4-byte extended value after the header. For example,
					// 0x01000000 is written as 01 00 00 00.
					if(writeOut >= 0xFFFFFFL) {
						// extended timestamp after the message header
						outboundState.buffer.put(1 + idBytes, (byte)(0xFF));
						outboundState.buffer.put(2 + idBytes, (byte)(0xFF));
						outboundState.buffer.put(3 + idBytes, (byte)(0xFF));
						outboundState.buffer.put((byte)(0xFF&(writeOut >> 24)));
						outboundState.buffer.put((byte)(0xFF&(writeOut >> 16)));
						outboundState.buffer.put((byte)(0xFF&(writeOut >> 8)));
						outboundState.buffer.put((byte)(0xFF&(writeOut >> 0)));
					} else {
						outboundState.buffer.put(1 + idBytes, (byte)((writeOut >> 16) & 0xFF));
						outboundState.buffer.put(2 + idBytes, (byte)((writeOut >> 8) & 0xFF));
						outboundState.buffer.put(3 + idBytes, (byte)((writeOut >> 0) & 0xFF));
					}
				}
			} else {
				// Later chunks of a message use format 3, with only the basic header before the
				// payload.
				outboundState.buffer.put(0, (byte)(outboundState.buffer.get(0) | 0xC0));
				outboundState.buffer.position(1 + idBytes);
			}

			if(mlen > 0) {
				outboundState.buffer.put(pt.m_data.array(), pt.m_data.position(), mlen);
				pt.m_data.position(pt.m_data.position() + mlen);
			}
			// Limit at the end and position at 0 make the chunk ready for channel.write.
			outboundState.buffer.limit(outboundState.buffer.position());
			outboundState.buffer.position(0);
			// Once a message is fully sent, its header values become the basis for compressing the
			// next message on this stream. A finished set-chunk-size message schedules the new
			// outbound chunk size.
			if(pt.m_data.remaining() == 0) {
				if(pt.m_bType == 0x01) {
					if(pt.m_data.limit() >= 4) pendingChunkSize = ((pt.m_data.get(0)&0xFF) << 24) | ((pt.m_data.get(1)&0xFF) << 16) | ((pt.m_data.get(2)&0xFF) << 8) | ((pt.m_data.get(3)&0xFF));
				}
				pt.m_dwLastSize = pt.m_data.limit();
				pt.m_dwLastStamp = pt.m_dwTimestamp;
				pt.m_dwLastType = pt.m_bType;
				pt.m_dwLastStream = pt.m_dwStreamN;
				pt.Clear();
			}
		}

		return hasParsed;
	}

	/// Get or create the shared object with the given name. Returns null for an empty name or when the session thread is not running.
	public SharedObject getSharedObject(String name) {
		// The name is trimmed. An empty name, or a session thread that is not alive, returns null.
		String sName = name.trim();
		if(sName.length() == 0) return null;
		if(!isAlive()) return null;
		SharedObject result;
		// Creation and lookup share channelLock with handleInboundPacket, which routes shared
		// object messages to the object registered under the same name.
		synchronized(channelLock) {
			SharedObject sh = channelHandlers.get(sName);
			if(sh == null) {
				sh = new SharedObject(this, sName);
				channelHandlers.put(sName, sh);
			}
			result = sh;
		}
		return result;
	}

}
