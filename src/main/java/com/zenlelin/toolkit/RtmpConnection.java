/*
 * An RTMP client that plays one stream. connect splits the URL at '+' into a server address and a
 * play path and turns query parameters into extra connect arguments. A _result for the pending
 * transaction triggers createStream, and its _result gives the stream id on which play is sent.
 * Data, video and audio on that stream go to a StreamListener along with cached metadata and
 * sequence headers. Aggregate messages are split and each part goes back through the same handler.
 * lock guards the listener, the cached state and ready.
 */
package com.zenlelin.toolkit;

import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtmp.CVHAMFInvoke;
import com.zenlelin.rtmp.AmfType;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class RtmpConnection extends com.zenlelin.rtmp.RtmpClient {	
	
	public boolean traceEnabled = false;
	// codec bit masks announced in the connect command
	public int audioCodecFlags = 0x00000FFF;
	public int videoCodecFlags = 0x000000FC;
	
	protected String url;
	protected String playPath;
	/**
	 * Stays -1 until createStream is sent. Only a positive value is matched against replies.
	 */
	protected long createStreamTxnId = -1;
	/**
	 * Data, video and audio are handled only when they arrive on this message stream id.
	 */
	protected long streamId = 0;
	protected boolean ready = false;
	/**
	 * True while later sub-messages of an aggregate are handled. It is passed to the listener and
	 * keeps the first sub-message's timestamp offset.
	 */
	protected boolean firstFrameSent = false;
	
	protected StreamListener listener = null;
	public Object lock = new Object();
	public CVHAMFInvoke metaData = null;
	public CVHAMF videoHeader = null;
	public CVHAMF audioHeader = null;
	
	protected ArrayList queryArgs = new ArrayList();
	protected ArrayList queryProps = new ArrayList();
	
	public long connect(String inUrl) {
		if (inUrl == null) {
			return ERROR_INVALID_PACKET;
		}

		reset();
		
		url = inUrl;

		int pp = url.indexOf("+");
		if (pp < 0) {
			// A missing '+' or an empty play path fails after reset has already closed any earlier
			// connection.
			return ERROR_BAD_STATE;
		}

		playPath = url.substring(pp + 1);
		if (playPath.length() <= 0) {
			return ERROR_BAD_STATE;
		}

		createStreamTxnId = -1;
		String serverUrl = url.substring(0, pp);
		
		// example:
		// rtmp://127.0.0.1/appname?arg=val&prop=val+test@streamname&prop2=val2
		
		queryArgs = new ArrayList(); // argument array
		queryProps = new ArrayList(); // key/value properties, sent as one object
		int i = serverUrl.indexOf("?");
		// A '?' at index 0 is not treated as a query.
		if (i > 0) {
			String args = serverUrl.substring(i + 1); // arg=val&prop=val
			serverUrl = serverUrl.substring(0, i); // rtmp://127.0.0.1/appname
			
			// explode agruments
			String[] strings = args.split("&");
			if (strings != null) {
				for (i = 0; i < strings.length; i++) {
					String key = "";
					String val = strings[i];
					int eqPos = val.indexOf("=");
					// For example, "arg=val&flag" gives props [arg:"val"] and args ["arg=val",
					// "flag"]. A part such as "=x" has an empty key and becomes the plain argument
					// "x".
					if (eqPos >= 0) { // key specified
						key = val.substring(0, eqPos);
						val = val.substring(eqPos + 1);
					}
					if (key.length() > 0) {
						queryProps.add(new CVHAMFData(val, key));
						queryArgs.add(new CVHAMFData(key + "=" + val));
					} else {
						queryArgs.add(new CVHAMFData(val));
					}
				}
			}
		}
		
		return (super.connect(serverUrl));
	}
	
	public long reset() {
		// Besides closing the connection, this clears the query lists and cached metadata and
		// headers. ready and streamId are kept.
		long status = close();
		
		queryArgs.clear();
		queryProps.clear();
		metaData = null;
		videoHeader = null;
		audioHeader = null;
		
		return status;
	}
	
	@Override
	protected long sendInvoke(CVHAMFInvoke nc) {
		// Every invoke sent through here must hold an object at index 2. The four capability
		// properties are added to it.
		nc.m_array.get(2).m_array.add(new CVHAMFData(15.0, "capabilities"));
		nc.m_array.get(2).m_array.add(new CVHAMFData(audioCodecFlags, "audioCodecs"));
		nc.m_array.get(2).m_array.add(new CVHAMFData(videoCodecFlags, "videoCodecs"));
		nc.m_array.get(2).m_array.add(new CVHAMFData(1.0, "videoFunction"));
		
		if (queryArgs != null && queryArgs.size() > 0) {
			queryArgs.trimToSize();
			// Query arguments follow as extra top-level values. When key/value pairs exist, they
			// appear again as one trailing object, but only if at least one argument is present.
			nc.m_array.addAll(queryArgs);
			
			// make properties as obect
			if (queryProps != null) {
				queryProps.trimToSize();
				if (queryProps.size() > 0) {
					CVHAMFData obj = new CVHAMFData(AmfType.ValObject);
					obj.m_array.addAll(queryProps);
					nc.m_array.add(obj);
				}
			}
		}
		
		return (super.sendInvoke(nc));
	}

	@Override
	protected long handleInboundPacket(CVHAMF res) {
		if (traceEnabled) {
			logPacket("process", res);
		}

		// The parent processes the packet first, and a negative result stops any further handling
		// here.
		long callRet = super.handleInboundPacket(res);

		if (callRet < 0) {
			return callRet;
		}

		if (res.m_bType == 5) { // window acknowledgement size
			CVHAMF msg = new CVHAMF();
			msg.m_lNo = res.m_lNo;
			msg.m_bType = res.m_bType;
			// The copy keeps the same chunk stream number and type and is sent back with the
			// server's window size.
			msg.m_data = ByteBuffer.allocate(res.m_data.limit());
			msg.m_data.put(res.m_data);
			
			queuePacket(msg);
		} else if (res.m_bType == 20) { // command
			boolean bHandled = false;
			
			CVHAMFInvoke pCmd = new CVHAMFInvoke();
			long n = pCmd.loadData(res.m_data);
			if (n < 0) {
				return n;
			}

			// Commands without a string name followed by a numeric transaction id are ignored.
			if (pCmd.m_array.size() <= 1) {
				bHandled = true;
			} else if (pCmd.m_array.get(0).m_eType != AmfType.ValString || pCmd.m_array.get(1).m_eType != AmfType.ValNumber) {
				bHandled = true;
			}

			// _result, _error and onStatus requests
			if (!bHandled) {
				if (	(pCmd.m_array.get(0).m_csVal.compareTo("_result") == 0) ||
						(pCmd.m_array.get(0).m_csVal.compareTo("_error") == 0)) {
					
					// The createStream reply must be ["_result", id, null, number]. The number
					// becomes the stream id, and play is sent on chunk stream 4 for that stream
					// with the arguments "play", 0, null and the play path.
					if (	createStreamTxnId > 0 &&
							pCmd.m_array.get(1).m_numVal == createStreamTxnId &&
							pCmd.m_array.get(0).m_csVal.compareTo("_result") == 0 &&
							pCmd.m_array.size() > 3 &&
							pCmd.m_array.get(2).m_eType == AmfType.ValNull &&
							pCmd.m_array.get(3).m_eType == AmfType.ValNumber ) {
						streamId = (long) pCmd.m_array.get(3).m_numVal;
						CVHAMFInvoke nc = new CVHAMFInvoke();
						nc.m_array.add(new CVHAMFData("play"));
						nc.m_array.add(new CVHAMFData(0.0));
						nc.m_array.add(new CVHAMFData(AmfType.ValNull));
						nc.m_array.add(new CVHAMFData(playPath));
						
						CVHAMF msg = new CVHAMF(4, 0, (short) 20, streamId);
						msg.m_data = nc.storeData();
						queuePacket(msg);
						
						firstFrameSent = false;
						
						synchronized (lock) {
							ready = true;
						}
					}
					
					// A _result for the parent's pending transaction answers with createStream on
					// chunk stream 3, stream 0, under a fresh transaction id.
					if (	pendingTransactionId > 0 &&
							pCmd.m_array.get(1).m_numVal == pendingTransactionId &&
							pCmd.m_array.get(0).m_csVal.compareTo("_result") == 0 ) {

						createStreamTxnId = nextTransactionId();
						
						CVHAMFInvoke nc = new CVHAMFInvoke();
						nc.m_array.add(new CVHAMFData("createStream"));
						nc.m_array.add(new CVHAMFData(createStreamTxnId));
						nc.m_array.add(new CVHAMFData(AmfType.ValNull));
						
						CVHAMF msg = new CVHAMF(3, 0, (short) 20, 0);
						msg.m_data = nc.storeData();
						
						queuePacket(msg);
					}
					
				} else if (pCmd.m_array.get(0).m_csVal.compareTo("onStatus") == 0) {
					res.m_bHandled = true;
				}
			}
			
		} else if ((res.m_bType == 18 || res.m_bType == 9 || res.m_bType == 8) && res.m_dwStreamN == streamId) { // data, video, audio
			synchronized (lock) {
				boolean headerFrame = false;
				boolean metaChanged = false;
				if (res.m_bType == 18) {
					CVHAMFInvoke meta = new CVHAMFInvoke();
					meta.loadData(res.m_data);
					// Only an "onMetaData" message replaces the cache and sets ready, but the
					// listener receives every data message.
					if (meta.m_array.size() > 0) {
						if (meta.m_array.get(0).m_csVal.compareTo("onMetaData") == 0) {
							metaData = meta;
							ready = true;
						}
					}
					if (listener != null) {
						listener.onMetaData(meta);
					}
				} else if (res.m_bType == 9 || res.m_bType == 8) {
					// Without a usable object at index 1, a stub ["onMetaData", {}] is made so
					// codec ids can be added to it.
					if (	(metaData == null) ||
							(metaData.m_array.size() < 2) ||
							(metaData.m_array.get(1).m_eType != AmfType.ValObject &&
							metaData.m_array.get(1).m_eType != AmfType.ValECMAarray &&
							metaData.m_array.get(1).m_eType != AmfType.ValStrictArray) ) {
						metaData = new CVHAMFInvoke();
						metaData.m_array.add(new CVHAMFData("onMetaData"));
						metaData.m_array.add(new CVHAMFData(AmfType.ValObject));
					}
							
					boolean isVideo = (res.m_bType == 9);
					
					if (res.m_data.limit() > 0) {
						CVHAMFData codecVar = metaData.m_array.get(1).findName(isVideo ? "videocodecid" : "audiocodecid");
						if (codecVar == null) {
							// The video codec is the low nibble of the first byte and the audio
							// codec the high nibble. For example, 0x17 gives video codec 7 and
							// 0xAF gives audio codec 10.
							int codecId = (isVideo ? (res.m_data.get(0) & 0xF) : ((res.m_data.get(0) & 0xF0) >> 4));
							CVHAMFInvoke metaData2 = new CVHAMFInvoke(metaData);
							metaData2.m_array.get(1).m_array.add(
									new CVHAMFData(codecId, (isVideo ? "videocodecid" : "audiocodecid"))
								);
							// The updated copy replaces metaData and is sent to the listener once,
							// before the frame.
							metaData = metaData2;
							metaChanged = true;
						}
					}

					// check for header frames
					if (res.m_data.limit() > 1) {
						byte codecByte = res.m_data.get(0);
						byte seqByte = res.m_data.get(1);
						if (isVideo) {
							// A video header has first byte 0x17 (keyframe, AVC) and second byte
							// 0, and an audio header has sound format 10 (AAC) and second byte 0.
							// Both are cached so setListener can replay them.
							if (	(codecByte & 0xFF) == 23 && seqByte == 0) {
								videoHeader = new CVHAMF(res);
								headerFrame = true;
							}
						} else {
							if ((((codecByte & 0xF0) >> 4) == 10) && seqByte == 0) {
								audioHeader = new CVHAMF(res);
								headerFrame = true;
							}
						}
					}
				}
				
				if (listener != null) {
					if (metaChanged) {
						listener.onMetaData(metaData);
					}
					listener.onFrame(res, headerFrame, firstFrameSent);
				}
			}
		} else if (res.m_bType == 0x16) {
			long tsOffset = 0;
			long subResult = 0;
			// Each sub-message has an 11-byte header: type, 3-byte size, 4-byte timestamp and 3
			// more bytes that are skipped. The payload and a 4-byte back pointer follow.
			while (res.m_data.remaining() >= 11) {
				CVHAMF m = new CVHAMF();
				m.m_lNo = res.m_lNo;
				
				m.m_bType = (byte)(res.m_data.get() & 0xFF);
				m.m_data = ByteBuffer.allocate((int)(((res.m_data.get() & 0xFF) << 16) | ((res.m_data.get() & 0xFF) << 8) | (res.m_data.get() & 0xFF))); // dwSize
				m.m_dwTimestamp = (((res.m_data.get() & 0xFF) << 16) | ((res.m_data.get() & 0xFF) << 8) | (res.m_data.get() & 0xFF) | ((res.m_data.get() & 0xFF) << 24)); // 24-bit timestamp followed by its upper byte
				m.m_dwStreamN = res.m_dwStreamN;

				res.m_data.get(); res.m_data.get(); res.m_data.get(); // reserved
				
				// For example, a size of 100 needs 104 bytes left, or the split stops.
				if (res.m_data.remaining() < (m.m_data.remaining() + 4)) {
					break;
				}
				
				m.m_data.put(res.m_data.array(), res.m_data.position(), m.m_data.remaining());
				m.m_data.flip();
				res.m_data.position(res.m_data.position() + m.m_data.limit());
				
				long backPointer = (	((res.m_data.get() & 0xFF) << 24) |
								((res.m_data.get() & 0xFF) << 16) |
								((res.m_data.get() & 0xFF) << 8) |
								(res.m_data.get() & 0xFF)					);
				
				// The back pointer must equal the payload size plus 11 (the whole tag) or the
				// payload size alone. With a size of 100 that is 111 or 100, and any other value
				// stops the split.
				if (backPointer != m.m_data.limit() + 11 && backPointer != m.m_data.limit()) {
					break;
				}
				
				if (!firstFrameSent) {
					// Timestamps are rebased so the first sub-message takes the aggregate's
					// timestamp. With an aggregate at 1000 and sub-messages at 5000 and 5040, tsOffset
					// is 4000, giving 1000 and 1040.
					tsOffset = m.m_dwTimestamp - res.m_dwTimestamp;
				}
				
				// The offset from the first sub-message is applied to all, so their spacing stays
				// the same.
				m.m_dwTimestamp -= tsOffset;
				
				// The sub-message goes through the whole handler again, including the stream id
				// check, with the aggregate's stream number.
				subResult = handleInboundPacket(m);
				if (subResult < 0) {
					break;
				}
				
				firstFrameSent = true;
			}
			// Cleared so the next aggregate works out a new offset and standalone frames report
			// false.
			firstFrameSent = false;
			
			if (subResult < 0) {
				return subResult;
			}
		}

		return (STATUS_OK);
	}

	@Override
	protected long queuePacket(CVHAMF req) {
		if (traceEnabled) {
			logPacket("queue", req);
		}
		
		return (super.queuePacket(req));
	}
	
	@Override
	protected void onStatus(String op, String code, String desc) {
		if (op == null) {
			System.out.println(String.format("%s %s", code, desc));
		} else {
			System.out.println(String.format("connection - op: %s, code: %s, desc: %s", op, code, desc));
		}
		
		// The status is printed to stdout before the parent handles it.
		super.onStatus(op, code, desc);
	}
	
	public void setListener(StreamListener l) {
		// Holding lock keeps the replay from interleaving with frames delivered by
		// handleInboundPacket. The new listener gets onAttached, then cached metadata, the video
		// header and the audio header, each with firstFrameSent false. A null listener only
		// detaches.
		synchronized (lock) {
			listener = l;
			if (listener != null) {
				listener.onAttached();

				if (metaData != null) {
					listener.onMetaData(metaData);
				}

				if (videoHeader != null) {
					listener.onFrame(videoHeader, true, false);
				}
				
				if (audioHeader != null) {
					listener.onFrame(audioHeader, true, false);
				}
			}
		}
	}
	
}
