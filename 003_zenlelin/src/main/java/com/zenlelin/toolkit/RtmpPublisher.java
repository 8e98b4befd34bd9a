package com.zenlelin.toolkit;

import com.zenlelin.rtmp.AmfBody;
import com.zenlelin.rtmp.AmfType;
import com.zenlelin.rtmp.AmfValue;
import com.zenlelin.rtmp.BaseSession;
import com.zenlelin.rtmp.FlvTag;
import com.zenlelin.rtmp.FrameFlag;
import com.zenlelin.rtmp.SendQueue;
import com.zenlelin.rtmp.SharedObject;
import com.zenlelin.toolkit.util.IVHEventHandler;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.TreeMap;

/**
 * Publishing RTMP session: parses the target URL, runs the connect, authorize, createStream and
 * publish command chain, and thins queued screen-video frames when output falls behind.
 */
public class RtmpPublisher extends BaseSession implements FrameFlag, ServerTypeSource {

	public IVHEventHandler eventHandler = null; // event handler (if any) get event during connection
	public Callback remoteHandler = null; // callback handler (if any) for remotectrl
	public String authSuffix = ""; // suffix for MD5 string generation on auth request from server
	public TreeMap params = new TreeMap(); // additional parameters for connection
	public boolean remoteCtrlEnabled = false; // 'true' for receiving messages (if any) from server side
	
	protected int publishMode = 0; // requested action for publishing: 0 - "live" (default), 1 - "record", 2 - "append", 3 - "live-record"
	protected String fullUrl; // original full url to connect with stream name etc (stream name can has some parameters after question char)
	protected String streamName; // stream name extracted (for publishing, etc)
	protected long createTxId = -1; // transaction ID for 'createStream'
	protected long authorize1TxId = -1; // transaction ID for 'authorize1' command
	protected String dateString; // date string (if necessary)
	protected long releaseTxId = -1; // transaction ID for 'releaseStream'

	public long streamId = 0; // given stream ID when publishing active
	protected boolean published = false; // 'true' when an 'onStatus' message has been received

	protected ArrayList extraArgs = new ArrayList(); // extra arguments for 'connect' (if any)
	protected ArrayList extraProps = new ArrayList(); // extra properties from URL parameters for 'connect' (if any)
	
	protected SharedObject utilsHandler = null; // handler for reception additional data (laser pen, remote commands, etc) from server (if enabled)
	protected boolean utilsPending = true; // 'true' when messages for laser pen must be dropped
	protected LaserPen laserPen = null; // visual component for live interaction
	protected String bandwidthKey = null; // key of values for bandwidth publishing (if any)
	protected String bandwidthSuffix = null; // suffix for parameter bandwidth name

	// Set some parameter for whole connection
	public void setParam(String pName, String pValue) {
		if (pName == null) return;
		if (pName.length() == 0) return;
		if (pValue != null) {
			params.put(pName, pValue);
		}
		else {
			params.remove(pName);
		}
	}
	
	// Connect to specified address
	// Returns negative error code when problems.
	public synchronized long connect(String pUrl) {
		if (pUrl == null) return ERR_INVALID_ARG;
		// Any earlier stream is torn down first, so one instance carries at most one publish at a
		// time.
		disconnect();
		
		fullUrl = pUrl;
		int n = fullUrl.indexOf("+");
		if (n < 0) return ERR_INVALID_URL;
		
		streamName = fullUrl.substring(n + 1);
		// Longest prefix is tested first: checked in the other order, "***cam" would match "*" and
		// leave "**cam" as the name.
		if (streamName.startsWith("***")) {
			publishMode = 3;
			streamName = streamName.substring(3);
		}
		else if (streamName.startsWith("**")) {
			publishMode = 2;
			streamName = streamName.substring(2);
		}
		else if (streamName.startsWith("*")) {
			publishMode = 1;
			streamName = streamName.substring(1);
		}
		else
			publishMode = 0;
		if (streamName.length() <= 0) return ERR_INVALID_URL;

		// Cleared so that replies to transactions of an earlier connection match nothing in
		// handleInbound.
		createTxId = -1;
		connectTxId = -1;
		authorize1TxId = -1;
		releaseTxId = -1;
		
		String url = fullUrl.substring(0, n);
		extraArgs = new ArrayList();
		extraProps = new ArrayList();
		n = url.indexOf("?");
		// Only the part before '+' is searched, and a '?' at index 0 is not taken as a query. In
		// "a=1&b", "a=1" becomes both a string argument and property a="1"; "b" has no key and is
		// only a plain string argument.
		if (n > 0) {
			String s = url.substring(n + 1);
			url = url.substring(0, n);
			String arr[] = s.split("&");
			if (arr != null) {
				for (int j=0; j < arr.length; j++) {
					String key = "";
					String val = arr[j];
					int p = val.indexOf("=");
					if (p >= 0) {
						key = val.substring(0, p);
						val = val.substring(p+1);
					}
					if (key.length() > 0) {
						extraProps.add(new AmfValue(val, key));
						extraArgs.add(new AmfValue(key + "=" + val));
					}
					else {
						extraArgs.add(new AmfValue(val));
					}
				}
			}
		}

		return openConnection(url);
	}	
	
	public synchronized long disconnect() {	
		// Cleared before anything else so late shared-object callbacks fail the sender check in
		// onLaserPen and onRemoteCtrl.
		utilsHandler = null;
		// Re-armed so the first laser pen callback of the next connection is swallowed again.
		utilsPending = true;
		
		// Check if stream created on server and can be terminated correctly
		if (streamId != 0) {
			AmfBody body;
			FlvTag tag;
			
			body = new AmfBody();
			body.args.add(new AmfValue("FCUnpublish"));
			body.args.add(new AmfValue(nextTransactionId()));
			body.args.add(new AmfValue(AmfType.ValNull));
			body.args.add(new AmfValue(streamName));
			tag = new FlvTag(3, 0, (short)20, 0);
			tag.data = body.encode();
			onMessage(tag);

			body = new AmfBody();
			body.args.add(new AmfValue("closeStream"));
			body.args.add(new AmfValue((double)0));
			body.args.add(new AmfValue(AmfType.ValNull));
			// closeStream goes on channel 4 addressed to the stream itself; the other two go on
			// channel 3 with the stream ID as an argument.
			tag = new FlvTag(4, 0, (short)20, streamId);
			tag.data = body.encode();
			onMessage(tag);

			body = new AmfBody();
			body.args.add(new AmfValue("deleteStream"));
			body.args.add(new AmfValue((double)0));
			body.args.add(new AmfValue(AmfType.ValNull));
			body.args.add(new AmfValue(streamId));
			tag = new FlvTag(3, 0, (short)20, 0);
			tag.data = body.encode();
			onMessage(tag);
		}
		// Replies to the teardown can still arrive while the connection closes, so the stream is
		// forgotten only once it has.
		long result = closeConnection();
		streamId = 0;
		synchronized (stateLock) {
			published = false;
		}
		return result;
	}
	
	// Receive messages from user side (helper to reduce mass of audio or video frames)
	@Override
	public synchronized long onMessage(FlvTag tag) {

		// Fix metadata, if necessary
		if (tag.type == 18) {
			// Rewound so decoding starts at byte 0 even if the buffer was already read.
			tag.data.rewind();
			AmfBody body = new AmfBody();
			body.decode(tag.data);

			if (body.args.size() >= 2 && ((AmfValue) body.args.get(0)).type == AmfType.ValString && ((AmfValue) body.args.get(1)).type == AmfType.ValObject) {
				if (((AmfValue) body.args.get(0)).text.compareTo("onMetaData") == 0) { // Send well-formed metadata
					// A new tag is built so the caller's tag and buffer stay unchanged.
					body.args.add(0, new AmfValue("@setDataFrame"));
					tag = new FlvTag(tag.channel, tag.timestamp, tag.type, tag.streamId);
					tag.data = body.encode();
					return super.onMessage(tag);
				}
				else if (serverType.startsWith("RED5")) { // Add prefix to metadata (as Red5 is specified, but without getting the 'onMetaData')
					body.args.add(0, new AmfValue("@setDataFrame"));
					tag = new FlvTag(tag.channel, tag.timestamp, tag.type, tag.streamId);
					tag.data = body.encode();
					return super.onMessage(tag);
				}
			}
		}
		
		// Check if interframe (and coded) video frame can be eliminated from queue (reduce mass of traffic when output network is slow)
		if (tag.type == 9 && tag.channel >= 0 && tag.channel < 64) {
			synchronized (queueLock) {
				ArrayList l = null;
				SendQueue cs = (SendQueue) senders.queues.get(new Integer(tag.channel));
				if (cs != null) l = cs.messages;
				if (l != null) {
					// Determine video frame type and codec
					boolean isKeyFrame = false;
					byte codecFlags = 0;
					if (tag.data.limit() >= 1) {
						// FLV video byte 0: low nibble is the codec id, high nibble the frame
						// type, where 1 means keyframe.
						codecFlags = (byte)(tag.data.array()[0] & 0x0f);
						isKeyFrame = ((tag.data.array()[0] & 0xf0) == 0x10);
					}
					// Check codec (only codec ids 3 and 6 are supported for reduce)
					if (codecFlags == 0x03 || codecFlags == 0x06) {
						if (isKeyFrame) { // Remove all video frames when keyframe is coming
							// A keyframe makes every queued video frame of the same stream
							// unnecessary; j-- keeps the forward scan from skipping the element
							// that shifts into the removed slot.
							for (int j=0; j < l.size(); j++) {
								if (((FlvTag) l.get(j)).type == 9 && ((FlvTag) l.get(j)).streamId == tag.streamId) {
									l.remove(j);
									j--;
								}
							}
						}
						else { // Copy all successive difference frames to bottom frame when possible
							// Determine the area that will be updated for current frame
							byte m[] = extractFrameMask(tag, codecFlags);
							if (m != null) {
								// Reverse search frame to copy this data to first frame when same (in size and codec type)
								for (int j=(l.size() - 1); j >= 0; j--) {
									if (((FlvTag) l.get(j)).type == 9 && ((FlvTag) l.get(j)).streamId == tag.streamId) {
										boolean diffSize = false;
										FlvTag f = (FlvTag) l.get(j);
										// Check for the same frame size
										if (!diffSize) {
											// Matching header bytes (frame flags, block sizes,
											// width and height) guarantee both masks have the same
											// length, which mergeMask relies on.
											if (f.data.limit() < ((codecFlags == 0x06) ? 6 : 5)) {
												diffSize = true;
											}
										}
										if (!diffSize) {
											if (!diffSize && codecFlags == 0x06) {
												if (tag.data.array()[5] != 0) diffSize = true;
											}
											for (int k=0; k < ((codecFlags == 0x06) ? 6 : 5); k++) {
												if (tag.data.array()[k] != f.data.array()[k]) {
													diffSize = true;
													break;
												}
											}
										}
										// Ignore this frame at matching zone when size is different
										if (diffSize) break;
										byte mf[] = extractFrameMask(f, codecFlags);
										if (mf == null) break;
										int mres = mergeMask(m, mf);
										if (mres == 2) { // Eliminate this frame from sending queue
											logEvent(null, "[info]", "reduce - remove from queue (will be empty)");
											// Removing while j counts down needs no index
											// correction.
											l.remove(j);
										}
										else if (mres == 1) { // Set merged bytes to this frame
											logEvent(null, "[info]", "reduce - frame");
											applyMask(f, mf, codecFlags);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		return super.onMessage(tag);
	}
	
	// Returns array with bytes (1 = updating frame's blocks, 0 = unchanged) from video data (i.e. supported codecs and correct data only)
	protected byte[] extractFrameMask(FlvTag tag, int fcodec) {
		int minTag = (fcodec == 0x06) ? 6 : 5;
		if (tag.data.limit() < minTag) return null;
		
		// Bytes 1 to 4 hold block width index and 12-bit width, then block height index and 12-bit
		// height. For 0x31 0x40 0x30 0xF0: blocks 64x64, frame 320x240, mask of 5*4 = 20 entries.
		int fblockNw = (tag.data.array()[1] & 0xf0) >> 4;
		int fWidth = (tag.data.array()[1] & 0x0f) << 8;
		fWidth |= (tag.data.array()[2] & 0xff);
		int fblockNh = (tag.data.array()[3] & 0xff) >> 4;
		int fHeight = (tag.data.array()[3] & 0x0f) << 8;
		fHeight |= (tag.data.array()[4] & 0xff);
		
		int fblockW = (fblockNw + 1) * 16;
		int fblockH = (fblockNh + 1) * 16;
		byte m[] = new byte[(((fWidth + fblockW - 1) / fblockW) * ((fHeight + fblockH - 1) / fblockH))];
		Arrays.fill(m, (byte)0);
		int maskIndex = 0;
		// Codec 6 frames carry one more header byte, so block data starts at offset 6 instead of
		// 5.
		int i = (fcodec == 0x06) ? 6 : 5;
		// Each block is a 2-byte big-endian size followed by that many bytes, and size 0 means
		// unchanged. Blocks missing at the end of the data stay 0 in the mask.
		while (maskIndex < m.length && (i + 2) <= tag.data.limit()) {
			int blockSize = ((int)(tag.data.array()[i] & 0xff) << 8) | (int)(tag.data.array()[i+1] & 0xff);
			if (blockSize != 0) m[maskIndex] = 1;
			i += (2 + blockSize);
			maskIndex++;
		}
		
		return m;
	}
	
	// Merge source mask and queued (to be sent) mask. Updates both masks with remaining (separated and merged) bytes and returns:
	// 0 - merged without cutting queued, 1 - merged with cutting queued, 2 - queued frame without own updating blocks (can be eliminated)
	protected int mergeMask(byte src[], byte dst[]) {
		// src is the newer frame's mask and dst the queued one. For src 1100 and dst 0110, dst
		// becomes 0010, src becomes 1110, and the result is 1.
		boolean cutted = false;
		boolean added = false;
		for (int i=0; i < src.length; i++) {
			if (dst[i] != 0) { // Need to be updated in source frame
				if ((src[i] != 0)) { // ... and already updated
					dst[i] = 0;
					cutted = true;
				}
				else { // ... but not updated
					src[i] = dst[i];
					added = true;
				}
			}
		}
		// 2 is also returned when dst has no set blocks at all.
		if (!added) {
			return 2;
		}
		else {
			if (cutted) return 1;
		}
		return 0;
	}
	
	// Apply mask to frame data
	protected void applyMask(FlvTag tag, byte mask[], int fcodec) {
		// Update flags of frame content
		int n = mask.length;
		// Compacts the frame in place: dropped blocks shrink to a zero size word, kept blocks
		// slide down. pos2 never passes pos1.
		int pos1 = ((fcodec == 0x06) ? 6 : 5); // position at old buffer
		int pos2 = pos1; // position at new buffer
		int maxCap = tag.data.limit();
		// The old limit is kept in maxCap to bound reads; the limit is widened so the relative put
		// at pos2 is not cut off.
		tag.data.limit(tag.data.capacity());
		byte[] arr = tag.data.array();
		for (int i=0; i < n; i++) {
			if ((pos1 + 2) > maxCap) break;
			int blockSize = ((int)(arr[pos1] & 0xff) << 8) | (int)(arr[pos1 + 1] & 0xff);
			if (mask[i] == 0) { // No need to copy whole block
				arr[pos2] = arr[pos2 + 1] = 0;
				pos2 += 2;
				pos1 += 2 + blockSize;
			}
			else { // Copy the block data
				if ((pos1 + 2 + blockSize) > maxCap || (pos2 + 2 + blockSize) > maxCap) break;
				// Copy block data
				if (pos1 != pos2) {
					tag.data.position(pos2);
					tag.data.put(arr, pos1, 2 + blockSize);
				}
				pos1 += (2 + blockSize);
				pos2 += (2 + blockSize);
			}
		}
		tag.data.position(0);
		// Reassign smaller buffer
		if (pos2 < arr.length) {
			ByteBuffer newBuf = ByteBuffer.allocate(pos2);
			newBuf.put(arr, 0, pos2);
			newBuf.position(0);
			tag.data = newBuf;
		}
	}

	// Receive messages from outside
	@Override
	protected long handleInbound(FlvTag tag) {
		long rc = super.handleInbound(tag);
		if (rc < 0) return rc;
		
		// Send a received message of type 5 back to the server
		if (tag.type == 5) {
			FlvTag reply = new FlvTag();
			reply.channel = tag.channel;
			reply.type = tag.type;
			reply.data = ByteBuffer.allocate(tag.data.limit());
			reply.data.put(tag.data);
			onMessage(reply);
		}
		else if (tag.type == 20) {
			AmfBody body = new AmfBody();
			rc = body.decode(tag.data);
			if (rc < 0) return rc;

			// Check for result or error
			if (body.args.size() > 1 && ((AmfValue) body.args.get(0)).type == AmfType.ValString && ((AmfValue) body.args.get(1)).type == AmfType.ValNumber) {
				if (((AmfValue) body.args.get(0)).text.compareTo("_result") == 0 || ((AmfValue) body.args.get(0)).text.compareTo("_error") == 0) {
					// Create stream (if has set up earlier)
					if (createTxId > 0 && ((AmfValue) body.args.get(1)).number == createTxId && ((AmfValue) body.args.get(0)).text.compareTo("_result") == 0 && body.args.size() > 3) {
						if (((AmfValue) body.args.get(2)).type == AmfType.ValNull && ((AmfValue) body.args.get(3)).type == AmfType.ValNumber) {
							streamId = (long)((AmfValue) body.args.get(3)).number; // stream ID
							// Send command to publish stream
							AmfBody cmd = new AmfBody();
							cmd.args.add(new AmfValue("publish"));
							cmd.args.add(new AmfValue((double)0));
							cmd.args.add(new AmfValue(AmfType.ValNull));
							cmd.args.add(new AmfValue(streamName));
							if (publishMode == 0)
								cmd.args.add(new AmfValue("live"));
							else if (publishMode == 1)
								cmd.args.add(new AmfValue("record"));
							else if (publishMode == 2)
								cmd.args.add(new AmfValue("append"));
							else if (publishMode == 3)
								cmd.args.add(new AmfValue("live-record"));
							FlvTag msg = new FlvTag();
							msg.channel = 4;
							msg.type = 20;
							msg.streamId = streamId;
							msg.data = cmd.encode();
							onMessage(msg);
						}
					}
					// Send authorization if have Red5 server (other needs instant authorization from "connect" result)
					if (connectTxId > 0 && ((AmfValue) body.args.get(1)).number == connectTxId && ((AmfValue) body.args.get(0)).text.compareTo("_result") == 0) {
						if (serverType != null && serverType.startsWith("RED5")) {
							Calendar c = Calendar.getInstance();
							// DAY_OF_WEEK starts at 1 for Sunday and MONTH at 0, so both index
							// zero-based name tables.
							dateString = String.format("%s %s %02d %02d:%02d:%02d %04d", dayNames[c.get(Calendar.DAY_OF_WEEK) - 1], monthNames[c.get(Calendar.MONTH)], c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.YEAR));
							authorize1TxId = nextTransactionId();
							AmfBody cmd = new AmfBody();
							cmd.args.add(new AmfValue("authorize1"));
							cmd.args.add(new AmfValue(authorize1TxId));
							cmd.args.add(new AmfValue(AmfType.ValNull));
							cmd.args.add(new AmfValue(dateString));
							FlvTag msg = new FlvTag();
							msg.channel = 3; // Authorization is sent via separated stream by Flash Player
							msg.type = 20;
							msg.data = cmd.encode();
							onMessage(msg);
						}
						else {
							releaseTxId = connectTxId; // To instant authorization
						}
					}
					// Answer the authorization request with an MD5 digest
					if (authorize1TxId > 0 && ((AmfValue) body.args.get(1)).number == authorize1TxId) {
						String authId = "";
						String authKey = "";
						if ((body.args.size() >= 4) && (((AmfValue) body.args.get(2)).type == AmfType.ValNull) && (((AmfValue) body.args.get(3)).type == AmfType.ValString)) {
							authId = ((AmfValue) body.args.get(3)).text;
						}
						// The digest covers the same dateString sent in authorize1, so that field
						// must not change between the two steps.
						String authStr = "Genuine " + dateString + " AcmeStudio " + authId + authSuffix;
						try {
							MessageDigest m = MessageDigest.getInstance("MD5");
							m.update(authStr.getBytes("US-ASCII"));
							authKey = (new BigInteger(1, m.digest()).toString(16));
						} catch (NoSuchAlgorithmException ex) {
							ex.printStackTrace();
						} catch (UnsupportedEncodingException ex) {
							ex.printStackTrace();
						}
						// The authorize2 reply carries releaseTxId, which starts the release
						// block.
						releaseTxId = nextTransactionId();
						AmfBody cmd = new AmfBody();
						cmd.args.add(new AmfValue("authorize2"));
						cmd.args.add(new AmfValue(releaseTxId));
						cmd.args.add(new AmfValue(AmfType.ValNull));
						cmd.args.add(new AmfValue(authKey));
						FlvTag msg = new FlvTag();
						msg.channel = 3;
						msg.type = 20;
						msg.data = cmd.encode();
						onMessage(msg);
					}
					// Send releasing and initializing of stream
					if (releaseTxId > 0 && ((AmfValue) body.args.get(1)).number == releaseTxId) {
						// Send release stream instantly (will be ignored by server if not necessary)
						AmfBody cmd = new AmfBody();
						cmd.args.add(new AmfValue("releaseStream"));
						cmd.args.add(new AmfValue(nextTransactionId()));
						cmd.args.add(new AmfValue(AmfType.ValNull));
						cmd.args.add(new AmfValue(streamName));
						FlvTag msg = new FlvTag();
						msg.channel = 3; // Release stream info is sent via separated stream by Flash Player
						msg.type = 20;
						msg.data = cmd.encode();
						onMessage(msg);
						// Send 'FCPublish' instantly (will be ignored by server if not necessary)
						cmd = new AmfBody();
						cmd.args.add(new AmfValue("FCPublish"));
						cmd.args.add(new AmfValue(nextTransactionId()));
						cmd.args.add(new AmfValue(AmfType.ValNull));
						cmd.args.add(new AmfValue(streamName));
						msg = new FlvTag();
						msg.channel = 3; // 'FCPublish' info is sent via separated stream by Flash Player
						msg.type = 20;
						msg.data = cmd.encode();
						onMessage(msg);
						// Create stream
						createTxId = nextTransactionId();
						cmd = new AmfBody();
						cmd.args.add(new AmfValue("createStream"));
						cmd.args.add(new AmfValue(createTxId));
						cmd.args.add(new AmfValue(AmfType.ValNull));
						msg = new FlvTag();
						msg.channel = 3; // 'createStream' is sent via separated stream
						msg.type = 20;
						msg.data = cmd.encode();
						onMessage(msg);
						// Init shared object for utilities info
						String soName = streamName;
						// The query part is cut from the name, so "cam1?t=x" gives shared object
						// "utils_cam1".
						if (soName.indexOf("?") > 0) soName = soName.substring(0, soName.indexOf("?"));
						utilsHandler = getSharedObject("utils_" + soName);
						utilsHandler.addListener(this);
						utilsHandler.connect();
					}
				}
				else if (((AmfValue) body.args.get(0)).text.compareTo("onStatus") == 0) {
					tag.handled = true;
					if (body.args.size() > 3 && (((AmfValue) body.args.get(2)).type == AmfType.ValNull || ((AmfValue) body.args.get(2)).type == AmfType.ValObject) && ((AmfValue) body.args.get(3)).type == AmfType.ValObject) {
						// Report code and description from "info" object
						AmfValue code = ((AmfValue) body.args.get(3)).getProperty("code");
						AmfValue desc = ((AmfValue) body.args.get(3)).getProperty("description");
						String op = "";
						String sDesc = "";
						if (code != null && code.type == AmfType.ValString) op = code.text;
						if (desc != null && desc.type == AmfType.ValString) sDesc = desc.text;
						logEvent("publish status", op, sDesc);
					}
					// Any onStatus marks the stream published, whatever its code.
					synchronized (stateLock) {
						published = true;
					}
				}
				else if (((AmfValue) body.args.get(0)).text.compareTo("onBWDone") == 0) {
					tag.handled = true;
				}
				else if (((AmfValue) body.args.get(0)).text.compareTo("onFCPublish") == 0) {
					tag.handled = true;
				}
			}
		}
		
		return lastResult;
	}
	
	public boolean isPublished() {
		boolean result;
		synchronized (stateLock) {
			result = published;
		}
		return result;
	}
	
	// Returns timestamp of earliest queued video frame, or -1 if there is none
    public long earliestTimestamp() {
		synchronized (queueLock) {
			boolean isSupported = false;
			long tb = 0;
			// For all senders
			for (SendQueue cs : (Collection<SendQueue>) senders.queues.values()) {
	        	// For any message from queue
	        	for (int i=0; i < cs.messages.size(); i++) {
	        		FlvTag f = (FlvTag) cs.messages.get(i);
	        		if (f.type == 9) {
		        		// isPublished keeps the first video timestamp from being compared against
		        		// the initial 0.
		        		if (isSupported) {
		    				if (tb > f.timestamp) tb = f.timestamp;
		        		}
		        		else {
		    				tb = f.timestamp;
		    				isSupported = true;
		        		}
	        		}
	        	}
			}
			if (isSupported) return tb;
		}
        return -1;
    }
	
	// Log events (may redirect to outside)
	@Override
	protected void logEvent(String op, String code, String desc) {
		// Pass to event handler or show message in console
		if (eventHandler != null) {
			eventHandler.VHEvent(op, code, desc);
			// With a bandwidth key set, bandwidth usage is reported a second time under a suffixed
			// name.
			if (bandwidthKey != null && "bandwidthusage".equals(code)) {
				eventHandler.VHEvent("bandwidthusage" + ((bandwidthSuffix != null) ? bandwidthSuffix : ""), bandwidthKey, desc);
			}
		}
		else {
			if (op == null) {
				System.out.println(String.format("%s %s", code, desc));
			}
			else {
				System.out.println(String.format("connection - op: %s, code: %s, desc: %s", op, code, desc));
			}
		}
		// Call parent
		super.logEvent(op, code, desc);
	}
	
	// Adjust 'connect' arguments by parameters and add additional arguments (if any)
	@Override
	protected long addConnectArgs(AmfBody body) {
		// Add values, changed by properties
		if (body.args.size() > 2) {
			String p = (String)params.get("flashver");
			if (p != null && p.length() > 0) {
				AmfValue prop = ((AmfValue) body.args.get(2)).getProperty("flashver");
				if (prop != null) prop.text = p;
			}
			p = (String)params.get("swfurl");
			if (p == null || p.length() == 0) p = (String)params.get("swfUrl");
			if (p != null && p.length() > 0) {
				AmfValue prop = ((AmfValue) body.args.get(2)).getProperty("swfUrl");
				if (prop != null) prop.text = p;
			}
		}
		// Add additional arguments (if any)
		if (extraArgs != null && extraArgs.size() > 0) {
			extraArgs.trimToSize();
			body.args.addAll(extraArgs);
			// Add custom properties (if any)
			if (extraProps != null) {
				extraProps.trimToSize();
				if (extraProps.size() > 0) {
					AmfValue v = new AmfValue(AmfType.ValObject);
					v.properties.addAll(extraProps);
					body.args.add(v);
				}
			}
		}
		return super.addConnectArgs(body);
	}
	
	// Receiver handler for "laserpen" messages
	public void onLaserPen(Object sender, TreeMap data) {
		if (sender != utilsHandler) return;
		// The first callback after the shared object connects only clears utilsPending. A missing
		// or non-numeric x, y or color is caught and printed.
		if (data != null && !utilsPending) {
			AmfValue laserpen = (AmfValue)data.get("laserpen");
			if (laserpen != null && laserpen.type == AmfType.ValObject) {
				logEvent(null, "[info]", "laserpen - " + laserpen.toText(true));
				try {
					int x = Integer.parseInt(laserpen.getProperty("x").text);
					int y = Integer.parseInt(laserpen.getProperty("y").text);
					String c = laserpen.getProperty("color").text;
					if (laserPen == null) laserPen = new LaserPen();
					laserPen.show(x, y, c);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		utilsPending = false;
	}

	// Receiver handler for "remotectrl" messages
	public void onRemoteCtrl(Object sender, AmfBody data) {
		if (sender != utilsHandler) return;
		// Remote commands are dropped unless explicitly enabled and sent by the current shared
		// object.
		if (!remoteCtrlEnabled) return;
		if (data.args.size() > 1 && ((AmfValue) data.args.get(0)).text.compareTo("remotectrl") == 0) {
			AmfValue obj = (AmfValue)data.args.get(1);
			if (obj != null && obj.type == AmfType.ValObject) {
				logEvent(null, "[info]", "remotectrl - " + obj.toText(true));
				try {
					String event = obj.getProperty("event").text;
					if (remoteHandler != null) remoteHandler.onResult(event);					
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public long getStreamId() {
		return streamId;
	}

	public void setEventHandler(IVHEventHandler h) {
		eventHandler = h;
	}
	
	public void setRemoteHandler(Callback h) {
		remoteHandler = h;
	}

	@Override
	public String getServerType() {
		return serverType;
	}
}
