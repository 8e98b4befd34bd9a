/*
 * Publishes a stream through the RTMP client it extends. connect2 parses the URL, then
 * handleInboundPacket drives the handshake: the connect reply leads through optional
 * authorize1/authorize2 to releaseStream, FCPublish and createStream, then publish, and each step
 * is matched on the transaction id saved by the step before. queuePacket rewrites metadata packets
 * and, for video with codec 3 or 6, drops or trims queued packets whose blocks a newer packet
 * replaces, holding channelLock while it works on the queue. A shared object named after the
 * stream delivers laserpen positions, new-connection notices that needsKeyframe reports once, and
 * remote commands. stopPublishing tears the stream down and disconnects, and connect2 calls it
 * before each new connection.
 */
package com.zenlelin.toolkit;

import com.zenlelin.rtmp.AmfType;
import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtmp.CVHAMFInvoke;
import com.zenlelin.rtmp.InvokeHandler;
import com.zenlelin.rtmp.PacketBatch;
import com.zenlelin.rtmp.RtmpClient;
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

public class RtmpPublisher
extends RtmpClient
implements InvokeHandler, FrameOutput
{	
	public IVHEventHandler eventHandler = null;
	public StreamListener2 controlListener = null;

	public String authSuffix = "";
	/**
	 * Settings read as strings: timeout_media, timeout_close, timeout_http_read, flashver and
	 * swfurl or swfUrl; setParam removes a key when given a null value.
	 */
	public TreeMap params = new TreeMap();
	public boolean remoteCtrlEnabled = false;
	
	/**
	 * 0 to 3, chosen by the number of leading asterisks in the stream name in connect2 and sent as
	 * live, record, append or live-record in publish.
	 */
	protected int publishMode = 0;
	protected String publishUrl;
	protected String streamName;
	
	/**
	 * Each -1 means no request of that kind is outstanding; connect2 resets all of them so replies
	 * from an earlier connection cannot match.
	 */
	protected long createStreamTxn = -1;
	protected long authorize1Txn = -1;
	protected String dateString;
	protected long authorize2Txn = -1;
	/**
	 * 0 means no stream exists; set from the createStream reply and cleared by stopPublishing.
	 */
	public long streamId = 0;
	protected boolean published = false;
	
	/**
	 * Built by connect2 from the URL query: every entry becomes a plain argument, and named ones
	 * also become a property here; sendInvoke appends both to outgoing invokes.
	 */
	protected ArrayList extraArgs = new ArrayList();
	protected ArrayList extraProps = new ArrayList();

	protected SharedObject utilsHandler = null;
	/**
	 * True until the first shared object response after connecting has been skipped, so that
	 * response never shows a pen mark.
	 */
	protected boolean awaitingLaserPen = true;
	protected LaserPenOverlay laserPen = null;
	protected Boolean newConnectionFlag = false;

	protected String bandwidthUsageKey = null;
	protected String bandwidthUsageSuffix = null;

	/**
	 * Null or empty names are ignored, so no blank key is ever stored.
	 */
	public void setParam(String p, String v) {
		if (p==null)
			return;
		if (p.length()==0)
			return;

		if (v!=null)
			params.put(p, v);
		else
			params.remove(p);
	}

	public synchronized long stopPublishing() {
		// Defaults of 10000 and 0 apply unless timeout_media or timeout_close is set; a
		// non-numeric value throws NumberFormatException.
		long mediaTimeout = 10000;
		long closeTimeout = 0;
		String val;
		
		val = (String) params.get("timeout_media");
		if ((val!=null) && (val.length() > 0))
			mediaTimeout = Long.parseLong(val);

		val = (String) params.get("timeout_close");
		if ((val!=null) && (val.length() > 0))
			closeTimeout = Long.parseLong(val);
		
		// Dropping the shared object makes onResponse and onInvoke ignore anything it still
		// delivers.
		utilsHandler = null;
		awaitingLaserPen = true;
		if (streamId != 0) {		
			// Teardown needs a created stream; FCUnpublish and deleteStream go on channel 3 to
			// stream 0, while closeStream goes on channel 4 to the stream itself.
			CVHAMFInvoke invFCUnpublish = new CVHAMFInvoke();
			invFCUnpublish.m_array.add(new CVHAMFData("FCUnpublish"));
			invFCUnpublish.m_array.add(new CVHAMFData(nextTransactionId()));
			invFCUnpublish.m_array.add(new CVHAMFData(AmfType.ValNull));
			invFCUnpublish.m_array.add(new CVHAMFData(streamName));
			
			CVHAMF tagFCUnpublish = new CVHAMF(3, 0, (short) 20, 0);
			tagFCUnpublish.m_data = invFCUnpublish.storeData();
			
			queuePacket(tagFCUnpublish);

			CVHAMFInvoke invCS= new CVHAMFInvoke();
			invCS.m_array.add(new CVHAMFData("closeStream"));
			invCS.m_array.add(new CVHAMFData(0.0));
			invCS.m_array.add(new CVHAMFData(AmfType.ValNull));
			
			CVHAMF tagCS = new CVHAMF(4, 0, (short) 20, streamId);
			tagCS.m_data = invCS.storeData();
			
			queuePacket(tagCS);

			CVHAMFInvoke invDS = new CVHAMFInvoke();
			invDS.m_array.add(new CVHAMFData("deleteStream"));
			invDS.m_array.add(new CVHAMFData(0.0));
			invDS.m_array.add(new CVHAMFData(AmfType.ValNull));
			invDS.m_array.add(new CVHAMFData(streamId));
			
			CVHAMF tagDS = new CVHAMF(3, 0, (short) 20, 0);
			tagDS.m_data = invDS.storeData();
			
			queuePacket(tagDS);
		}
		
		// Replies to the teardown can still arrive while disconnect flushes, so the stream is
		// forgotten only once it returns.
		long result = disconnect(mediaTimeout, closeTimeout);
		streamId = 0;
		synchronized (stopLock) {
			published = false;
		}
		return result;
	}

	public synchronized long connect2(String url) {
		if (url==null)
			return ERROR_INVALID_PACKET;
		
		stopPublishing();

		publishUrl = url;
		
		// Everything after the first plus sign is the stream name; without a plus sign the URL is
		// rejected with ERROR_BAD_STATE after the old connection was already stopped.
		int streamSep = publishUrl.indexOf("+");
		if (streamSep < 0)
			return ERROR_BAD_STATE;
			
		streamName = publishUrl.substring(streamSep + 1);
		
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

		if (streamName.length() <= 0)
			return ERROR_BAD_STATE;

		createStreamTxn = -1;
		pendingTransactionId = -1;
		authorize1Txn = -1;
		authorize2Txn = -1;

		String justUrl = publishUrl.substring(0, streamSep);

		extraArgs = new ArrayList();
		extraProps = new ArrayList();

		int argSep = justUrl.indexOf("?");
		// A query at index 0 is skipped, as is a URL without one. With the example, "user=a"
		// yields the property user:"a" and the argument "user=a", while "tok" yields only the
		// argument "tok".
		if (argSep > 0) {
			String[] args = justUrl.substring(argSep + 1).split("&");
			if (args!=null) {
				for (int i=0; i<args.length; i++) {
					String argName = "";
					String argVal = args[i];
					
					int eqSep = argVal.indexOf("=");
					if (eqSep >= 0) {
						argName = argVal.substring(0, eqSep);
						argVal = argVal.substring(eqSep + 1);
					}
	
					if (argName.length() > 0) {
						extraProps.add(new CVHAMFData(argVal, argName));
						extraArgs.add(new CVHAMFData(argName + "=" + argVal));
					}
					else {
						extraArgs.add(new CVHAMFData(argVal));
					}
				}
			}
		}
		
		// The idle timeout is reset for each connection, so a value from an earlier
		// timeout_http_read does not carry over.
		idleTimeout = 0;
		String val = (String) params.get("timeout_http_read");
		if ((val!=null) && (val.length() > 0))
			idleTimeout = Long.parseLong(val);

		return connect(justUrl);
	}

	@Override
	public synchronized long queuePacket(CVHAMF tag) {
		// Data packets whose first two AMF values are a string and an object get "@setDataFrame"
		// put in front. This happens for onMetaData on any server and for every such packet on a
		// server whose version starts with RED5. The rewritten copy keeps channel, timestamp, type
		// and stream.
		if (tag.m_bType == 18) {
			tag.m_data.rewind();
			CVHAMFInvoke invoke = new CVHAMFInvoke();
			invoke.loadData(tag.m_data);
			
			if ((invoke.m_array.size() >= 2) && (invoke.m_array.get(0).m_eType == AmfType.ValString) && (invoke.m_array.get(1).m_eType == AmfType.ValObject)) {
				if (invoke.m_array.get(0).m_csVal.compareTo("onMetaData")==0) {
					invoke.m_array.add(0, new CVHAMFData("@setDataFrame"));

					CVHAMF tagSDF = new CVHAMF(tag.m_lNo, tag.m_dwTimestamp, tag.m_bType, tag.m_dwStreamN);
					tagSDF.m_data = invoke.storeData();
					
					return super.queuePacket(tagSDF);
				}
				else if (serverVersion.startsWith("RED5")) {
					invoke.m_array.add(0, new CVHAMFData("@setDataFrame"));
					
					CVHAMF tagSDF = new CVHAMF(tag.m_lNo, tag.m_dwTimestamp, tag.m_bType, tag.m_dwStreamN);
					tagSDF.m_data = invoke.storeData();
					
					return super.queuePacket(tagSDF);
				}
			}
		}
		else if (tag.m_bType == 9) {
			// Only channels below 0x40 are looked at, and only when that channel already has
			// queued packets.
			if ((tag.m_lNo >= 0) && (tag.m_lNo < 0x40)) {
				synchronized (channelLock) {
					ArrayList list = null;
					PacketBatch batch = (PacketBatch) outboundState.values.get(new Integer(tag.m_lNo));
					if (batch != null)
						list = batch.packets;
						
					if (list != null) {
						byte codec = 0;
						boolean key = false;
						
						if (tag.m_data.limit() >= 1) {
							// The low nibble of byte 0 is the codec, and the key flag is true only
							// when the high nibble is exactly 1.
							codec = (byte) (tag.m_data.array()[0] & 0x0F);
							key = ((tag.m_data.array()[0] & 0xF0) == 0x10);
						}
						
						if ((codec == 3) || (codec == 6)) {							
							if (key) {
								// A key frame supersedes the queued video packets of the same stream
								for (int i=0; i < list.size(); i++) {
									if (((CVHAMF) list.get(i)).m_bType != 9)
										continue;
									if (((CVHAMF) list.get(i)).m_dwStreamN != tag.m_dwStreamN)
										continue;
									
									list.remove(i);
									i--;
								}
							}
							else {
								// Try to reduce the packet with a preceding packet
								byte[] newMask = buildFrameMask(tag, codec);								

								// A null mask means the new packet is too short to read, so
								// nothing queued is touched. A non-null mask also guarantees byte
								// 5 exists for codec 6.
								if (newMask != null) {
									// The walk runs from the newest queued packet backward and
									// stops at the first one of this stream whose header bytes
									// differ. Removing index i does not shift the lower indexes
									// still to be visited.
									for (int i=(list.size() - 1); i >= 0; i--) {
										if (((CVHAMF) list.get(i)).m_bType != 9)
											continue;
										if (((CVHAMF) list.get(i)).m_dwStreamN != tag.m_dwStreamN)
											continue;

										CVHAMF prevTag = (CVHAMF) list.get(i);
										boolean abort = false;
										
										if (!abort) {
											if (prevTag.m_data.limit() < ((codec == 6) ? 6 : 5))
												abort = true;
										}
										
										if (!abort) {
											if (codec == 6) {
												// For codec 6 a non-zero byte 5 in the new packet
												// stops all reduction.
												if (tag.m_data.array()[5] != 0)
													abort = true;
											}
											
											// Compare the frame headers
											for (int j=0; (j < ((codec == 6) ? 6 : 5)) && !abort; j++) {
												if (tag.m_data.array()[j] != prevTag.m_data.array()[j])
													abort = true;
											}									
										}
										
										if (abort)
											break;
										
										// The queued packet's mask is built fresh here, while
										// newMask keeps growing with each older packet merged into
										// it.
										byte[] prevMask = buildFrameMask(prevTag, codec);

										if (prevMask == null)
											break;

										// The new packet's mask is b and the queued one is a.
										// Blocks present in both are cleared in the queued mask.
										// Blocks only in the queued packet are added to newMask,
										// so older packets are compared against the union of newer
										// blocks.
										int mask = mergeFrameMask(newMask, prevMask);
										
										// With 2, every block the queued packet carried is in a
										// newer packet, so the whole packet goes. With 1, only its
										// superseded blocks are cut out. With 0, it is left alone.
										if (mask == 2) {
											// All blocks of the queued packet are superseded
											onStatus(null, "[info]", "reduce - remove from queue (will be empty)");
											list.remove(i);
										}
										else if (mask == 1) {
											onStatus(null, "[info]", "reduce - frame");
											compactFrames(prevTag, prevMask, codec);
										}
									}
								}
							}
						}
					}	// list != null
				}
			}
		}

		return super.queuePacket(tag);
	}

	/** Returns a mask of the blocks that carry data, or null if the packet is too short. */
	protected byte[] buildFrameMask(CVHAMF tag, int codec) {
		int cb;
		int off;
		int x;
		int y;
		int widthBits;
		int heightBits;
		int blkWidth;
		int blkHeight;
		int widthBlks;
		int heightBlks;
		
		// Byte 0 holds frame type and codec ID, the sizes follow
		if (tag.m_data.limit() < ((codec == 6) ? 6 : 5))
			return null;
		
		// Block width in the upper 4 bits
		widthBits = (tag.m_data.array()[1] & 0xF0) >> 4;
		// Image width in the next 12 bits
		x = ((tag.m_data.array()[1] & 0x0F) << 8) | (tag.m_data.array()[2] & 0xFF);

		// Block height in the upper 4 bits
		heightBits = (tag.m_data.array()[3] & 0xFF) >> 4;
		// Image height in the next 12 bits
		y = ((tag.m_data.array()[3] & 0x0F) << 8) | (tag.m_data.array()[4] & 0xFF);
		
		// Block sides are multiples of 16 and the counts round up. Example: byte 1 = 0x31 and byte
		// 2 = 0x40 give 64-pixel blocks over a width of 320, so 5 columns; byte 3 = 0x10 and byte
		// 4 = 0xF0 give 32-pixel blocks over a height of 240, so 8 rows and a mask of 40 entries.
		blkWidth = (widthBits + 1) * 16;
		blkHeight = (heightBits + 1) * 16;
		widthBlks = (x + blkWidth - 1) / blkWidth;
		heightBlks = (y + blkHeight - 1) / blkHeight;

		byte[] frameMask = new byte[widthBlks * heightBlks];
		Arrays.fill(frameMask, (byte) 0);

		// blocks are next
		off = (codec == 6) ? 6 : 5;
		cb = 0;
		
		// Each block is a 2-byte big-endian length followed by that many bytes. A zero length
		// means the block is unchanged and its mask entry stays 0. Parsing stops early when the
		// data runs out, and the remaining entries stay 0.
		while (cb < frameMask.length) {
			if (off + 2 > tag.m_data.limit())
				break;
			
			// 16-bit length of the block's data
			x = ((tag.m_data.array()[off] & 0xFF) << 8) | (tag.m_data.array()[off + 1] & 0xFF);
			
			if (x != 0) {
				frameMask[cb] = 1;
			}
			
			off += 2 + x;
			cb++;
		}
				
		return frameMask;
	}

	/** Moves the blocks of a that b lacks into b and clears the others in a.
	 * Returns 2 if a is now empty,
	 * 1 if a was modified,
	 * 0 if a was not modified. */
	protected int mergeFrameMask(byte[] b, byte[] a) {
		boolean newBlks = false;
		boolean changed = false;
		
		// Both masks come from packets with identical headers, so they have the same length.
		// Example: b = [1,0,1] and a = [1,1,0] leave a = [0,1,0] and b = [1,1,1] and return 1;
		// with a = [1,0,0], a is cleared and 2 is returned.
		for (int i=0; i < b.length; i++) {
			if (a[i] != 0) {
				if (b[i] != 0) {
					a[i] = 0;
					changed = true;
				}
				else {
					b[i] = a[i];
					newBlks = true;
				}
			}
		}
		
		// The result depends only on whether a kept a block of its own, so a mask that was empty
		// from the start also returns 2.
		if (!newBlks)
			return 2;
		else if (changed)
			return 1;
		
		return 0;
	}

	/** Removes duplicate slices */
	protected void compactFrames(CVHAMF tag, byte[] frameMask, int codec) {
		int cb;
		int off;
		int off2;
		int l;
		int max;
				
		cb = frameMask.length;
		off = (codec == 6) ? 6 : 5;
		off2 = (codec == 6) ? 6 : 5;
		max = tag.m_data.limit();
		// Widening the limit lets put write anywhere in the backing array; max keeps the original
		// data length for the bounds checks.
		tag.m_data.limit(tag.m_data.capacity());
		byte[] d = tag.m_data.array();
				
		// Reads at off and writes at off2. Cleared blocks shrink to an empty 2-byte header, and
		// kept blocks slide down over the gap. Example: lengths [10,4] with mask [0,1] write 0,0
		// at offset 5, copy 6 bytes from 17 to 7, and end with off2 = 13.
		for (int i=0; (i < cb) && (off + 2 <= max); i++) {
			l = ((d[off] & 0xFF) << 8) | (d[off + 1] & 0xFF);
			
			if (frameMask[i] == 0) {
				d[off2] = 0;
				d[off2 + 1] = 0;
				off2 += 2;
				off += 2 + l;
			}
			else {
				// A block reaching past the original data stops compaction and leaves the rest as
				// it was.
				if (off + 2 + l > max)
					break;
				if (off2 + 2 + l > max)
					break;
				
				if (off != off2) {
					// Copy over in-place
					tag.m_data.position(off2);
					tag.m_data.put(d, off, l + 2);
				}
				
				off += 2 + l;
				off2 += 2 + l;
			}
		}
		
		tag.m_data.position(0);

		// The buffer is replaced by a copy of the first off2 bytes so that its limit marks the
		// compacted end.
		if (off2 < d.length) {
			ByteBuffer args = ByteBuffer.allocate(off2);
			args.put(d, 0, off2);
			args.position(0);
			tag.m_data = args;
		}
	}

	@Override
	protected long handleInboundPacket(CVHAMF tag) {
		// Errors from the base handling are passed on without any publisher processing.
		long ret = super.handleInboundPacket(tag);
		if (ret < 0)
			return ret;

		// The payload of type 5 packets is queued back on the same channel with the same type.
		if (tag.m_bType == 5) {
			// Send the packet's data back
			CVHAMF tagMD = new CVHAMF();
			tagMD.m_lNo = tag.m_lNo;
			tagMD.m_bType = tag.m_bType;
			tagMD.m_data = ByteBuffer.allocate(tag.m_data.limit());
			tagMD.m_data.put(tag.m_data);
			
			queuePacket(tagMD);
		}
		else if (tag.m_bType == 20) {
			CVHAMFInvoke inv = new CVHAMFInvoke();
			long lTmpRet = inv.loadData(tag.m_data);

			if (lTmpRet < 0)
				return lTmpRet;

			if (inv.m_array.size() > 1 && inv.m_array.get(0).m_eType == AmfType.ValString && inv.m_array.get(1).m_eType == AmfType.ValNumber) {
				if ((inv.m_array.get(0).m_csVal.compareTo("_result") == 0) || inv.m_array.get(0).m_csVal.compareTo("_error") == 0) {
					// A createStream reply must carry null and then a number; that number becomes
					// streamId, and publish is sent on channel 4 to it with the mode string.
					if ((createStreamTxn > 0) && (inv.m_array.get(1).m_numVal == (double) createStreamTxn) && (inv.m_array.get(0).m_csVal.compareTo("_result") == 0) && (inv.m_array.size() > 3) && (inv.m_array.get(2).m_eType == AmfType.ValNull) && inv.m_array.get(3).m_eType == AmfType.ValNumber) {
						// CreateStream returned
						streamId = (long) inv.m_array.get(3).m_numVal;
						
						CVHAMFInvoke invPublish = new CVHAMFInvoke();
						invPublish.m_array.add(new CVHAMFData("publish"));
						invPublish.m_array.add(new CVHAMFData(0.));
						invPublish.m_array.add(new CVHAMFData(AmfType.ValNull));
						invPublish.m_array.add(new CVHAMFData(streamName));
						if (publishMode == 0)
							invPublish.m_array.add(new CVHAMFData("live"));
						else if (publishMode == 1)
							invPublish.m_array.add(new CVHAMFData("record"));
						else if (publishMode == 2)
							invPublish.m_array.add(new CVHAMFData("append"));
						else if (publishMode == 3)
							invPublish.m_array.add(new CVHAMFData("live-record"));
						
						CVHAMF tagPublish = new CVHAMF();
						tagPublish.m_lNo = 4;
						tagPublish.m_bType = 20;
						tagPublish.m_dwStreamN = streamId;
						tagPublish.m_data = invPublish.storeData();

						queuePacket(tagPublish);
					}

					// The connect reply starts authorization only on servers whose version starts
					// with RED5. Other servers reuse the connect transaction id as authorize2Txn
					// so that the check further down fires on this same reply.
					if ((pendingTransactionId > 0) && (inv.m_array.get(1).m_numVal == (double) pendingTransactionId) && inv.m_array.get(0).m_csVal.compareTo("_result") == 0) {
						if ((serverVersion != null) && (serverVersion.startsWith("RED5"))) {
							// Red5 server. Do the message digest hex authentication.
							Calendar now = Calendar.getInstance();
							
							// The date string is remembered because the authorize2 digest is built
							// from it; weekday and month names come from the days and months
							// tables by index.
							dateString = String.format("%s %s %02d %02d:%02d:%02d %04d", days[now.get(Calendar.DAY_OF_WEEK) - 1], months[now.get(Calendar.MONTH)], now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), now.get(Calendar.YEAR));
							
							authorize1Txn = nextTransactionId();
							
							CVHAMFInvoke invAuthorize1 = new CVHAMFInvoke();
							invAuthorize1.m_array.add(new CVHAMFData("authorize1"));
							invAuthorize1.m_array.add(new CVHAMFData(authorize1Txn));
							invAuthorize1.m_array.add(new CVHAMFData(AmfType.ValNull));
							invAuthorize1.m_array.add(new CVHAMFData(dateString));

							CVHAMF tagAuthorize1 = new CVHAMF();
							tagAuthorize1.m_lNo = 3;
							tagAuthorize1.m_bType = 20;
							tagAuthorize1.m_data = invAuthorize1.storeData();

							queuePacket(tagAuthorize1);
						}
						else {
							// No authorization: continue as if authorize2 had returned
							authorize2Txn = pendingTransactionId;
						}
					}

					if ((authorize1Txn > 0) && (inv.m_array.get(1).m_numVal == (double) authorize1Txn)) {
						String challenge = "";
						String hex = "";

						// Without a null followed by a string in the reply, the challenge stays
						// empty and authorize2 is still sent.
						if ((inv.m_array.size() >= 4) && (inv.m_array.get(2).m_eType == AmfType.ValNull) && inv.m_array.get(3).m_eType == AmfType.ValString) {
							// Stage 1 finished. Got server's challenge string.
							challenge = inv.m_array.get(3).m_csVal;
						}
						
						// The hash is MD5 over the ASCII bytes of this string, written as
						// lowercase hex. If hashing throws, hex stays empty and authorize2 is sent
						// with that.
						String str = "Genuine " + dateString + " ExampleVendor " + challenge + authSuffix;
						try {
							MessageDigest digest = MessageDigest.getInstance("MD5");
							digest.update(str.getBytes("US-ASCII"));
							hex = new java.math.BigInteger(1, digest.digest()).toString(16);
						} catch (NoSuchAlgorithmException e) {
							e.printStackTrace();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
							
						authorize2Txn = nextTransactionId();
						
						CVHAMFInvoke invAuthorize2 = new CVHAMFInvoke();
						invAuthorize2.m_array.add(new CVHAMFData("authorize2"));
						invAuthorize2.m_array.add(new CVHAMFData(authorize2Txn));
						invAuthorize2.m_array.add(new CVHAMFData(AmfType.ValNull));
						invAuthorize2.m_array.add(new CVHAMFData(hex));
						
						CVHAMF tagAuthorize2 = new CVHAMF();
						tagAuthorize2.m_lNo = 3;
						tagAuthorize2.m_bType = 20;
						tagAuthorize2.m_data = invAuthorize2.storeData();

						queuePacket(tagAuthorize2);
					}
						
					// This check must stay after the connect reply handling. Without
					// authorization, authorize2Txn is set to pendingTransactionId, so the same connect reply
					// also matches here and starts releaseStream, FCPublish and createStream at
					// once.
					if ((authorize2Txn > 0) && (inv.m_array.get(1).m_numVal == (double) authorize2Txn)) {
						CVHAMFInvoke invReleaseStream = new CVHAMFInvoke();
						invReleaseStream.m_array.add(new CVHAMFData("releaseStream"));
						invReleaseStream.m_array.add(new CVHAMFData(nextTransactionId()));
						invReleaseStream.m_array.add(new CVHAMFData(AmfType.ValNull));
						invReleaseStream.m_array.add(new CVHAMFData(streamName));

						CVHAMF tagRS = new CVHAMF();
						tagRS.m_lNo = 3;
						tagRS.m_bType = 20;
						tagRS.m_data = invReleaseStream.storeData();

						queuePacket(tagRS);

						CVHAMFInvoke invFCPublish = new CVHAMFInvoke();
						invFCPublish.m_array.add(new CVHAMFData("FCPublish"));
						invFCPublish.m_array.add(new CVHAMFData(nextTransactionId()));
						invFCPublish.m_array.add(new CVHAMFData(AmfType.ValNull));
						invFCPublish.m_array.add(new CVHAMFData(streamName));

						CVHAMF tagFCPublish = new CVHAMF();
						tagFCPublish.m_lNo = 3;
						tagFCPublish.m_bType = 20;
						tagFCPublish.m_data = invFCPublish.storeData();

						queuePacket(tagFCPublish);

						// Stage 2 finished. Create stream
						createStreamTxn = nextTransactionId();
						
						CVHAMFInvoke invCreateStream = new CVHAMFInvoke();
						invCreateStream.m_array.add(new CVHAMFData("createStream"));
						invCreateStream.m_array.add(new CVHAMFData(createStreamTxn));
						invCreateStream.m_array.add(new CVHAMFData(AmfType.ValNull));

						CVHAMF tagCS = new CVHAMF();
						tagCS.m_lNo = 3;
						tagCS.m_bType = 20;
						tagCS.m_data = invCreateStream.storeData();

						queuePacket(tagCS);

						// The shared object is named "utils_" followed by the stream name cut at
						// its first "?", so "cam?x=1" gives "utils_cam".
						String appName = streamName;
						int iQPos = appName.indexOf("?");
						if (iQPos > 0)
							appName = appName.substring(0, appName.indexOf("?"));

						// Connect to laserpen
						utilsHandler = getSharedObject("utils_" + appName);
						utilsHandler.addListener(this);
						utilsHandler.connect();
					}
				}
				else if (inv.m_array.get(0).m_csVal.compareTo("onStatus") == 0) {
					tag.m_bHandled = true;

					if ((inv.m_array.size() > 3) && ((inv.m_array.get(2).m_eType == AmfType.ValNull) || (inv.m_array.get(2).m_eType == AmfType.ValObject)) && (inv.m_array.get(3).m_eType == AmfType.ValObject)) {
						CVHAMFData info = inv.m_array.get(3);
						
						CVHAMFData codeEntry = info.findName("code");
						CVHAMFData descriptionEntry = info.findName("description");
						String code = "";
						String description = "";
						
						if ((codeEntry != null) && (codeEntry.m_eType == AmfType.ValString))
							code = codeEntry.m_csVal;
						if ((descriptionEntry != null) && (descriptionEntry.m_eType == AmfType.ValString))
							description = descriptionEntry.m_csVal;
						
						onStatus("publish status", code, description);
					}

					// Any onStatus command marks the stream published, whatever its code, and also
					// when its arguments do not match the expected shape.
					synchronized (stopLock) {
						published = true;
					}
				}
				else if (inv.m_array.get(0).m_csVal.compareTo("onBWDone") == 0) {
					tag.m_bHandled = true;
				}
				else if (inv.m_array.get(0).m_csVal.compareTo("onFCPublish") == 0) {
					tag.m_bHandled = true;
				}
			}
		}

		return STATUS_OK;
	}

	public boolean isPublished() {
		boolean ret;
		
		synchronized (stopLock) {
			ret = published;
		}
		
		return ret;
	}

	/**
	 * Returns the lowest timestamp among video packets still queued on any channel, or -1 if none
	 * is queued.
	 */
	public long getLastTimestamp() {
		long ts;
		boolean hasValue = false;
		
		synchronized (channelLock) {
			ts = 0;
			
			for (PacketBatch batch : (Collection<PacketBatch>) outboundState.values.values()) {
				for (int i2=0; i2 < batch.packets.size(); i2++) {
					CVHAMF tag = (CVHAMF) batch.packets.get(i2);
					
					if (tag.m_bType == 9) {
						if (hasValue) {
							// Keep the lowest timestamp
							if (ts > tag.m_dwTimestamp)
								ts = tag.m_dwTimestamp;
						}
						else {
							ts = tag.m_dwTimestamp;
							hasValue = true;
						}
					}
				}
			}
		}
		
		if (hasValue)
			return ts;
		
		return -1;
	}

	@Override
	protected void onStatus(String status, String code, String description) {
		if (eventHandler != null) {
			eventHandler.VHEvent(status, code, description);
			
			// With a bandwidthUsageKey set, a bandwidthusage code is also reported a second time,
			// under that key and a status name ending in bandwidthUsageSuffix.
			if ((bandwidthUsageKey != null) && "bandwidthusage".equals(code))
				eventHandler.VHEvent("bandwidthusage" + ((bandwidthUsageSuffix != null) ? bandwidthUsageSuffix : ""), bandwidthUsageKey, description);
		}
		else if (status == null) {
			System.out.println(String.format("%s %s", code, description));
		}
		else {
			System.out.println(String.format("connection - op: %s, code: %s, desc: %s", status, code, description));
		}
			
		super.onStatus(status, code, description);
	}

	@Override
	protected long sendInvoke(CVHAMFInvoke inv) {
		// Overrides apply only when the invoke has a third value and that value already has the
		// named property; swfurl is checked before swfUrl.
		if (inv.m_array.size() > 2) {
			String v = (String) params.get("flashver");
			if ((v!=null) && (v.length() > 0)) {
				// Change the flash version string, but only if the object parameter is provided
				CVHAMFData avVersion = inv.m_array.get(2).findName("flashver");
				if (avVersion != null)
					avVersion.m_csVal = v;
			}

			String swfUrl = (String) params.get("swfurl");
			if (swfUrl==null || swfUrl.length()==0)
				swfUrl = (String) params.get("swfUrl");
			if ((swfUrl!=null) && (swfUrl.length() > 0)) {
				// Change the swf URL, but only if the object parameter is provided
				CVHAMFData avSwfUrl = inv.m_array.get(2).findName("swfUrl");
				if (avSwfUrl != null)
					avSwfUrl.m_csVal = swfUrl;
			}
		}
			
		// URL arguments go after the invoke's own values, followed by one object holding the named
		// ones. Because every named argument also has a plain entry, no object is added when there
		// are no arguments at all.
		if ((extraArgs != null) && (extraArgs.size() > 0)) {
			extraArgs.trimToSize();
			inv.m_array.addAll(extraArgs);

			if (extraProps != null) {
				extraProps.trimToSize();
				if (extraProps.size() > 0) {
					CVHAMFData temp = new CVHAMFData(AmfType.ValObject);
					temp.m_array.addAll(extraProps);

					inv.m_array.add(temp);
				}
			}
		}
		
		return super.sendInvoke(inv);
	}

	public void onResponse(Object source, TreeMap args) {
		if (source == utilsHandler) {
			if ((args!=null) && !awaitingLaserPen) {
				CVHAMFData temp = (CVHAMFData) args.get("laserpen");
				if ((temp!=null) && (temp.m_eType == AmfType.ValObject)) {
					onStatus(null, "[info]", "laserpen - " + temp.storeString(true));
					
					try {
						// Missing or non-numeric x, y or color fields end in the catch block, and
						// no mark is shown.
						int x = Integer.parseInt(temp.findName("x").m_csVal);
						int y = Integer.parseInt(temp.findName("y").m_csVal);
						String color = temp.findName("color").m_csVal;
						
						if (laserPen==null)
							laserPen = new LaserPenOverlay();
						laserPen.show(x, y, color);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// The first response after connecting is not shown
			awaitingLaserPen = false;
		}			
	}

	public void onInvoke(Object source, CVHAMFInvoke inv) {
		if (source == utilsHandler) {
			// Needs at least one argument after the name; the flag stays set until needsKeyframe
			// reads and clears it.
			if ((inv.m_array.size() > 1) && inv.m_array.get(0).m_csVal.compareTo("newconnection") == 0) {
				// Read and cleared by needsKeyframe.
				synchronized (newConnectionFlag) {
					newConnectionFlag = true;
				}
			}
			else if (remoteCtrlEnabled && (inv.m_array.size() > 1) && inv.m_array.get(0).m_csVal.compareTo("remotectrl") == 0) {
				CVHAMFData temp = inv.m_array.get(1);
				if ((temp!=null) && (temp.m_eType == AmfType.ValObject)) {
					onStatus(null, "[info]", "remotectrl - " + temp.storeString(true));
					
					try {
						String event = temp.findName("event").m_csVal;
						if (controlListener!=null)
							controlListener.onRemoteCommand(event);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Returns true at most once for each newconnection notice, since reading clears the flag.
	 */
	public boolean needsKeyframe() {
		boolean ret = false;
		
		synchronized (newConnectionFlag) {
			ret = newConnectionFlag;
			newConnectionFlag = false;
		}
		
		return ret;
	}
	
	public long getStreamId() {
		return streamId;
	}

	/**
	 * Frames written here take the same path as other packets, so metadata rewriting and frame
	 * reduction apply.
	 */
	public long write(CVHAMF tag) {
		return queuePacket(tag);
	}
	
	public void setEventHandler(IVHEventHandler eventHandler) {
		this.eventHandler = eventHandler;
	}

	public void setControlListener(StreamListener2 controlListener) {
		this.controlListener = controlListener;
	}
	
	public String getTypeName() {
		return serverVersion;
	}
}
