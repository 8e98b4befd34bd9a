package com.zenlelin.toolkit;

import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtmp.CVHAMFInvoke;
import com.zenlelin.rtmp.InvokeHandler;
import com.zenlelin.rtmp.AmfType;
import com.zenlelin.rtmp.PacketBatch;
import com.zenlelin.rtmp.SharedObject;
import com.zenlelin.toolkit.RtmpConnection;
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

public class RtmpPublishConnection extends RtmpConnection implements InvokeHandler, ServerConnection {
	/**
	 * Specify an object to handle event/status tags sent by the connection.
	 *
	 * @param o object implementing the IVHEventHandler interface
	 */
	public void setEventHandler(IVHEventHandler o) { eventHandler = o; }
	public IVHEventHandler eventHandler = null;
	
	/**
	 * Specify an object to handle events pertaining to remote control.
	 *
	 * @param o object receiving remote control events
	 */
	public void setConnectionListener(StreamListener2 o) { remoteControl = o; }
	public StreamListener2 remoteControl = null;
	
	/** Appended to the authorization string before hashing */
	public String authSalt = "";
	
	/**
	 * Specify connection parameters that would otherwise be passed to the
	 * connect() method via the url.  This provides an alternative way to 
	 * specify parameters instead of overloading url or the connect() method
	 * signature.  This method must be called prior to submitting a connect 
	 * request.
	 * <p>
	 * Valid parameters ...
	 * <p>
	 * <table border=1 cellspacing=0 cellpadding=3>
	 * <tr><td><b>parameter</b></td><td><b>description</b></td></tr>
	 * <tr><td>flashver</td><td>flash version passed to server on connect</td></tr>
	 * <tr><td>swfurl</td><td>swf url passed to server on connect</td></tr>
	 * <tr><td>timeout_media</td><td>media timeout used when closing (ms)</td></tr>
	 * <tr><td>timeout_close</td><td>disconnect timeout (ms)</td></tr>
	 * </table>
	 * <p>
	 * Existing parameters are overwritten and no validation occurs. Passing a null value 
	 * for val removes the parameter from the list.
	 *
	 * @param key                     name of parameter 
	 * @param val                     value of parameter
	 */
	public void setParameter(String key, String val) {
		// Null or empty keys are ignored without error.
		if (key == null) return;
		if (key.length() == 0) return;
		if (val != null) parameters.put(key, val);
		else parameters.remove(key);
	}
	public TreeMap parameters = new TreeMap();
	
	/** Enables handling of remotectrl invokes from the utils channel */
	public boolean remoteCtrlEnabled = false;
	
	protected int publishMode = 0;

	/**
	 * Connect to stream.  The format of the url is
	 * <br>
	 * &nbsp;&nbsp;rtmp://server:port/path+streamName
	 * <p>
	 * or, to append to a stream
	 * <br>
	 * &nbsp;&nbsp;rtmp://server:port/path+**streamName
	 * <p>
	 * <b>Parameters</b>
	 * <p>
	 * Use setParameter() to add parameters like timeouts. 
	 *
	 * @param url                 server and stream "path" specification
	 * @return                    result of opening the connection, or an error for an invalid url
	 */
	public synchronized long connect(String url) {
		if (url == null) return ERROR_INVALID_PACKET;

		disconnect();
		rawUrl = url;


		// Only the first "+" splits, so the stream name may contain further "+" characters. Query
		// arguments are read only from the part before it.
		int i1 = rawUrl.indexOf("+");
		if (i1 < 0) return ERROR_BAD_STATE;
		streamName = rawUrl.substring(i1 + 1);
		// Prefixes are tested longest first, otherwise "***name" would match "*" and keep "**" in
		// the name. Modes map to live, record, append and live-record when publishing.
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
		else publishMode = 0;
		if (streamName.length() <= 0) return ERROR_BAD_STATE;

		// The -1 values disable matching, since every reply check requires an id greater than 0.
		// Replies to an earlier connection cannot advance this one.
		createStreamTxn = -1;
		pendingTransactionId = -1;
		authorize1Txn = -1;
		authorize2Txn = -1;

		String sUrl = rawUrl.substring(0, i1);

		urlArgs = new ArrayList();
		namedUrlArgs = new ArrayList();
		i1 = sUrl.indexOf("?");
		// A "?" at position 0 is ignored. Example: "?a=1&tok" gives positional args "a=1" and
		// "tok" plus a named arg a = "1". "=x" has an empty key and becomes the positional arg
		// "x".
		if (i1 > 0) {
			String s1 = sUrl.substring(i1 + 1);
			String[] parts = s1.split("&");
			if (parts != null) {
				for (int i = 0; i < parts.length; ++i) {
					String key = "";
					String val = parts[i];
					int i2 = val.indexOf("=");
					if (i2 >= 0) {
						key = val.substring(0, i2);
						val = val.substring(i2 + 1);
					}
					if (key.length() > 0) {
						namedUrlArgs.add(new CVHAMFData(val, key));
						urlArgs.add(new CVHAMFData(key + "=" + val));
					}
					else {
						urlArgs.add(new CVHAMFData(val));
					}
				}
			}
		}

		return connectInternal(sUrl, null, false);
	}
	
	/**
	 * Close stream and disconnect.
	 * <p>
	 * If a stream is published it is unpublished, closed and deleted first.
	 * The timeouts used for closing are taken from 'timeout_media' (default
	 * 10 seconds) and 'timeout_close' (default 0) in setParameter().
	 *
	 * @return                    result of closing the connection
	 */
	public synchronized long disconnect() {
		long lClose = 10000;
		long lTimeout = 0;
		String s;

		// A non-numeric timeout makes Long.parseLong throw NumberFormatException, which also
		// escapes connect() since it calls disconnect() first.
		s = (String)parameters.get("timeout_media");
		if (s != null && s.length() > 0) {
			lClose = Long.parseLong(s);
		}
		s = (String)parameters.get("timeout_close");
		if (s != null && s.length() > 0) {
			lTimeout = Long.parseLong(s);
		}

		// Dropping the channel makes callbacks from the old shared object fail the objCtx check.
		// Setting utilsPending makes the next channel ignore its first result.
		utilsChannel = null;
		utilsPending = true;

		// finish getting media out the door ...

		if (streamId != 0) {
			CVHAMFInvoke ci;
			CVHAMF c1;

			// stop publishing - 3, 20, 0, 0, streamName
			ci = new CVHAMFInvoke();
			ci.m_array.add(new CVHAMFData("FCUnpublish"));
			ci.m_array.add(new CVHAMFData(nextTransactionId()));
			ci.m_array.add(new CVHAMFData(AmfType.ValNull));
			ci.m_array.add(new CVHAMFData(streamName));
			// FCUnpublish goes on the control chunk stream, closeStream on the stream's own
			// message stream, and deleteStream back on control. closeStream and deleteStream use
			// transaction 0, so no reply is awaited.
			c1 = new CVHAMF(3, 0, (short)20, 0);
			c1.m_data = ci.storeData();
			sendPacket(c1);

			// close the stream - 4, 20, 0, streamId, null
			ci = new CVHAMFInvoke();
			ci.m_array.add(new CVHAMFData("closeStream"));
			ci.m_array.add(new CVHAMFData(0.0));
			ci.m_array.add(new CVHAMFData(AmfType.ValNull));
			c1 = new CVHAMF(4, 0, (short)20, streamId);
			c1.m_data = ci.storeData();
			sendPacket(c1);

			// delete the stream - 3, 20, 0, 0, null
			ci = new CVHAMFInvoke();
			ci.m_array.add(new CVHAMFData("deleteStream"));
			ci.m_array.add(new CVHAMFData(0.0));
			ci.m_array.add(new CVHAMFData(AmfType.ValNull));
			ci.m_array.add(new CVHAMFData(streamId));
			c1 = new CVHAMF(3, 0, (short)20, 0);
			c1.m_data = ci.storeData();
			sendPacket(c1);
		}

		// Replies to the teardown can still arrive while disconnect flushes, so the stream is
		// forgotten only once it returns.
		long result = disconnect(lClose, lTimeout);
		streamId = 0;
		synchronized (stopLock) {
			publishStarted = false;
		}
		return result;
	}

	/*
	 * Send packet upstream.
	 */
	@Override
	public synchronized long sendPacket(CVHAMF c1) {
		// Data messages are rewritten into a new packet, so the caller's packet is not changed.
		// onMetaData always gets the @setDataFrame prefix, while other string-plus-object data
		// gets it only when the server name starts with RED5.
		if (c1.m_bType == 18) {
			// onMetaData (and any data message on RED5) is sent as @setDataFrame
			c1.m_data.rewind();
			CVHAMFInvoke ci = new CVHAMFInvoke();
			ci.loadData(c1.m_data);
			if (ci.m_array.size() >= 2
			&& ci.m_array.get(0).m_eType == AmfType.ValString
			&& ci.m_array.get(1).m_eType == AmfType.ValObject) {
				if (ci.m_array.get(0).m_csVal.compareTo("onMetaData") == 0) {
					ci.m_array.add(0, new CVHAMFData("@setDataFrame"));
					c1 = new CVHAMF(c1.m_lNo, c1.m_dwTimestamp, c1.m_bType, c1.m_dwStreamN);
					c1.m_data = ci.storeData();
					return super.queuePacket(c1);
				}
				else if (serverVersion.startsWith("RED5")) {
					ci.m_array.add(0, new CVHAMFData("@setDataFrame"));
					c1 = new CVHAMF(c1.m_lNo, c1.m_dwTimestamp, c1.m_bType, c1.m_dwStreamN);
					c1.m_data = ci.storeData();
					return super.queuePacket(c1);
				}
			}
		}

		// Video frame optimization - If buffered previous frame from a previous 
		// timestamp that hasn't been sent yet and the previous frame is the same type 
		// and uses the same StreamId, then remove the previous frame.  Note, removing 
		// the previous frame may require compressing the data.

		if (c1.m_bType == 9 && c1.m_lNo >= 0 && c1.m_lNo < 64) {
			synchronized (channelLock) {
				ArrayList aList = null;
				PacketBatch cs1 = outboundState.values.get(new Integer(c1.m_lNo));
				if (cs1 != null) aList = cs1.packets;

				if (aList != null) {
					int i, iFrameType = 0;
					boolean bKey = false;

					if (c1.m_data.limit() >= 1) {
						// The low nibble of byte 0 selects the frame layout, and a high nibble of
						// 1 marks a keyframe. Empty payloads count as type 0 and are left alone.
						iFrameType = c1.m_data.array()[0] & 0x0f;
						if ((c1.m_data.array()[0] & 0xf0) == 0x10) bKey = true;
					}

					if (iFrameType == 3 || iFrameType == 6) {

						if (bKey) {
							// a keyframe replaces all buffered video packets 
							// of the same stream

							for (i = 0; i < aList.size(); ++i) {
								if (((CVHAMF)aList.get(i)).m_bType == 9
								&& ((CVHAMF)aList.get(i)).m_dwStreamN == c1.m_dwStreamN) {
									// Stepping the index back after a removal keeps the next
									// packet from being skipped.
									aList.remove(i);
									--i;
								}
							}
						}
						else {
							// drop or shrink buffered frames whose fields are 
							// all superseded by this frame

							byte[] aMask2 = buildFrameMask(c1, iFrameType);

							if (aMask2 != null) {
								// Walks from newest to oldest and stops at the first queued frame
								// that is too short or has different header bytes, because no
								// frame behind it can be merged.
								for (i = aList.size() - 1; i >= 0; --i) {
									if (((CVHAMF)aList.get(i)).m_bType == 9
									&& ((CVHAMF)aList.get(i)).m_dwStreamN == c1.m_dwStreamN) {
										CVHAMF c2 = (CVHAMF)aList.get(i);

										// check basic stuff ...
										boolean bContinue = false;

										if (bContinue == false && c2.m_data.limit() < (iFrameType == 6 ? 6 : 5)) bContinue = true;
										if (bContinue == false) {
											// For type 6 the sixth header byte of the new frame
											// must be zero before any merge. A non-null aMask2
											// guarantees the new frame is at least 6 bytes long.
											if (iFrameType == 6 && c1.m_data.array()[5] != 0) bContinue = true;
											for (int j = 0; j < (iFrameType == 6 ? 6 : 5); ++j) {
												if (c1.m_data.array()[j] != c2.m_data.array()[j]) {
													bContinue = true;
													break;
												}
											}
										}
										if (bContinue) break;

										byte[] aMask1 = buildFrameMask(c2, iFrameType);
										if (aMask1 == null) break;

										// The argument order is deliberate: the first mask is the
										// new frame's, grown with each newer queued frame, and the
										// second is the queued frame's. Blocks a newer frame
										// already carries are cleared from the queued frame, and
										// its remaining blocks are merged into the first mask.
										// Older frames are therefore tested against everything
										// sent after them.
										int iField = mergeFrameMasks(aMask2, aMask1);
										if (iField == 2) {
											onStatus(null, "[info]", "reduce - remove from queue (will be empty)");
											aList.remove(i);
										}
										else if (iField == 1) {
											onStatus(null, "[info]", "reduce - frame");
											compactFrames(c2, aMask1, iFrameType);
										}

									}
								}
							}
						}
					}
				}
			}
		}

		return super.queuePacket(c1);
	}
	
	/*
	 * Helper for sendPacket().
	 *
	 * Returns the packet mask.  Null is returned if the packet is too short.
	 */
	protected byte[] buildFrameMask(CVHAMF c1, int iFrameType) {

		// byte 0 frame type, bytes 1-4 block size and extent for columns and rows,
		// then length-prefixed fields

		if (c1.m_data.limit() < (iFrameType == 6 ? 6 : 5)) return null;

		// Each 2-byte pair packs a 4-bit span and a 12-bit size. A block is (span + 1) * 16
		// pixels, and the count rounds up. Example: bytes 0x31 0x40 give span 3 and size 320, so
		// blocks are 64 wide and there are 5 columns.
		int iColSpan = (c1.m_data.array()[1] & 0xf0) >> 4;
		int iColNum = ((c1.m_data.array()[1] & 0x0f) << 8) | (c1.m_data.array()[2] & 0xff);

		int iRowSpan = (c1.m_data.array()[3] & 0xff) >> 4;
		int iRowNum = ((c1.m_data.array()[3] & 0x0f) << 8) | (c1.m_data.array()[4] & 0xff);

		int iW = (iColSpan + 1) * 16;
		int iH = (iRowSpan + 1) * 16;
		int iCols = (iColNum + iW - 1) / iW;
		int iRows = (iRowNum + iH - 1) / iH;
		byte[] aMask = new byte[iCols * iRows];
		Arrays.fill(aMask, (byte)0x00);

		int iPos = (iFrameType == 6) ? 6 : 5;
		// Each field has a 2-byte big-endian length prefix, and a nonzero length marks its block
		// as present. Blocks past the end of the data stay 0.
		for (int iMask = 0; iMask < aMask.length && iPos + 2 <= c1.m_data.limit(); ++iMask, iPos += 2 + (((c1.m_data.array()[iPos] & 0xff) << 8) | (c1.m_data.array()[iPos + 1] & 0xff))) {
			boolean bField =(((c1.m_data.array()[iPos] & 0xff) << 8) | (c1.m_data.array()[iPos + 1] & 0xff)) != 0;
			aMask[iMask] = bField ? (byte)0x01 : (byte)0x00;
		}

		return aMask;
	}
	
	/*
	 * Helper for sendPacket().
	 *
	 * Returns 2 if every field set in aMask2 is also set in aMask1, 1 if some 
	 * of them are (those are cleared in aMask2), 0 otherwise.
	 */
	protected int mergeFrameMasks(byte[] aMask1, byte[] aMask2) {
		boolean bNotEmpty = false;
		boolean bSomeInMask1 = false;
		for (int i = 0; i < aMask1.length; ++i) {
			if (aMask2[i] != 0) {
				if (aMask1[i] != 0) {
					aMask2[i] = 0x00;
					bSomeInMask1 = true;
				}
				else {
					aMask1[i] = aMask2[i];
					bNotEmpty = true;
				}
			}
		}
		if (bNotEmpty == false) return 2;
		else if (bSomeInMask1) return 1;
		else return 0;
	}
	
	/*
	 * Helper for sendPacket().
	 *
	 * Compress packet frames.
	 */
	protected void compactFrames(CVHAMF c1, byte[] aMask, int iFrameType) {
		// Rewrites the payload in place. Kept fields slide down, and each dropped field becomes a
		// bare 2-byte zero length. Example: header 5, field lengths 10, 20, 5 and mask [0,1,1]
		// give 5 + 2 + 22 + 7 = 36 bytes.
		int iMaskReadPos = 0;
		int iMaskWritePos = 0;
		int iDiffReadPos = (iFrameType == 6) ? 6 : 5;
		int iDiffWritePos = iDiffReadPos;
		int iLen = c1.m_data.limit();

		// change the limit so that when new array is created limit is ok
		c1.m_data.limit(c1.m_data.capacity());

		byte[] aData = c1.m_data.array();

		while (iMaskWritePos < aMask.length && iDiffReadPos + 2 <= iLen) {
			int iFrameLen = ((aData[iDiffReadPos] & 0xff) << 8) | (aData[iDiffReadPos + 1] & 0xff);
			if (aMask[iMaskReadPos] != 0) {
				if (iDiffReadPos + 2 + iFrameLen > iLen) break;
				else if (iDiffWritePos + 2 + iFrameLen > iLen) break;
				if (iDiffReadPos != iDiffWritePos) {
					c1.m_data.position(iDiffWritePos);
					c1.m_data.put(aData, iDiffReadPos, 2 + iFrameLen);
				}
				iDiffReadPos += 2 + iFrameLen;
				iDiffWritePos += 2 + iFrameLen;
			}
			else {
				aData[iDiffWritePos] = 0x00;
				aData[iDiffWritePos + 1] = 0x00;
				iDiffWritePos += 2;
				iDiffReadPos += 2 + iFrameLen;
			}
			// The read and write mask indexes always advance together.
			++iMaskReadPos;
			++iMaskWritePos;
		}

		c1.m_data.position(0);

		// The payload is replaced by a buffer of exactly iDiffWritePos bytes, starting at position
		// 0.
		if (iDiffWritePos < aData.length) {
			ByteBuffer bData = ByteBuffer.allocate(iDiffWritePos);
			bData.put(aData, 0, iDiffWritePos);
			bData.position(0);
			c1.m_data = bData;
		}
	}

	/**
	 * Handles a received message.  Type 5 messages are echoed back and invoke
	 * messages drive the publish handshake and status reporting.
	 *
	 * @return	an error if one occurred
	 */
	@Override
	protected long handleInboundPacket(CVHAMF c1) {
		long err;

		err = super.handleInboundPacket(c1);
		if (err < 0) return err;

		// Type 5 messages are echoed back with the same payload, copied from its current position
		// to its limit.
		if (c1.m_bType == 5) {
			CVHAMF c2 = new CVHAMF();
			c2.m_lNo = c1.m_lNo;
			c2.m_bType = c1.m_bType;
			c2.m_data = ByteBuffer.allocate(c1.m_data.limit());
			c2.m_data.put(c1.m_data);
			sendPacket(c2);
		}
		else if (c1.m_bType == 20) {
			CVHAMFInvoke ci = new CVHAMFInvoke();
			err = ci.loadData(c1.m_data);
			if (err < 0) return err;

			if (ci.m_array.size() > 1
			&& ci.m_array.get(0).m_eType == AmfType.ValString
			&& ci.m_array.get(1).m_eType == AmfType.ValNumber) {
				if (ci.m_array.get(0).m_csVal.compareTo("_result") == 0
				|| ci.m_array.get(0).m_csVal.compareTo("_error") == 0) {
					if (createStreamTxn > 0
					&& ci.m_array.get(1).m_numVal == createStreamTxn
					&& ci.m_array.get(0).m_csVal.compareTo("_result") == 0
					&& ci.m_array.size() > 3
					&& ci.m_array.get(2).m_eType == AmfType.ValNull
					&& ci.m_array.get(3).m_eType == AmfType.ValNumber) {
						// The stream id arrives as an AMF number and is truncated to long. A
						// nonzero value is what makes disconnect() tear the stream down.
						streamId = (long)ci.m_array.get(3).m_numVal;

						CVHAMFInvoke ciOut = new CVHAMFInvoke();
						ciOut.m_array.add(new CVHAMFData("publish"));
						ciOut.m_array.add(new CVHAMFData(0.0));
						ciOut.m_array.add(new CVHAMFData(AmfType.ValNull));
						ciOut.m_array.add(new CVHAMFData(streamName));
						if (publishMode == 0)
							ciOut.m_array.add(new CVHAMFData("live"));   // transient
						else if (publishMode == 1)
							ciOut.m_array.add(new CVHAMFData("record")); // set recording to on
						else if (publishMode == 2)
							ciOut.m_array.add(new CVHAMFData("append")); // set recording to on for an existing file
						else if (publishMode == 3)
							ciOut.m_array.add(new CVHAMFData("live-record")); // set recording to on, w/transient

						// publish goes on chunk stream 4 with the new stream id and transaction 0.
						// Its outcome arrives as onStatus.
						c1 = new CVHAMF();
						c1.m_lNo = 4;
						c1.m_bType = 20;
						c1.m_dwStreamN = streamId;
						c1.m_data = ciOut.storeData();
						sendPacket(c1);
					}

					// This block runs before the authorize2 block in the same call. For servers
					// whose name does not start with RED5, setting authorize2Txn to pendingTransactionId
					// lets this same _result go straight on to releaseStream and createStream.
					if (pendingTransactionId > 0
					&& ci.m_array.get(1).m_numVal == pendingTransactionId
					&& ci.m_array.get(0).m_csVal.compareTo("_result") == 0) {
						// RED5 servers get the authorization handshake, others skip it
						if (serverVersion != null && serverVersion.startsWith("RED5")) {
							Calendar c = Calendar.getInstance();
							// Calendar's DAY_OF_WEEK starts at 1 and MONTH at 0, hence the
							// offsets. The local time is used. authDate is kept because the
							// authorize1 reply is hashed with it.
							authDate = String.format("%s %s %02d %02d:%02d:%02d %04d", days[c.get(Calendar.DAY_OF_WEEK) - 1], months[c.get(Calendar.MONTH)], c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.YEAR));
							authorize1Txn = nextTransactionId();
							CVHAMFInvoke ciOut = new CVHAMFInvoke();
							ciOut.m_array.add(new CVHAMFData("authorize1"));
							ciOut.m_array.add(new CVHAMFData(authorize1Txn));
							ciOut.m_array.add(new CVHAMFData(AmfType.ValNull));
							ciOut.m_array.add(new CVHAMFData(authDate));
							c1 = new CVHAMF();
							c1.m_lNo = 3;
							c1.m_bType = 20;
							c1.m_data = ciOut.storeData();
							sendPacket(c1);
						}
						else {
							// Skip authorization and go on as if it succeeded.
							authorize2Txn = pendingTransactionId;
						}
					}

					// The authorize1 and authorize2 replies are matched by transaction id only, so
					// an _error reply also moves the handshake on.
					if (authorize1Txn > 0
					&& ci.m_array.get(1).m_numVal == authorize1Txn) {
						String sCode = "";
						String sStr = "";
						if (ci.m_array.size() >= 4
						&& ci.m_array.get(2).m_eType == AmfType.ValNull
						&& ci.m_array.get(3).m_eType == AmfType.ValString) {
							sCode = ci.m_array.get(3).m_csVal;
						}
						String sAuth = "Genuine " + authDate + " AcmeStreamingCo " + sCode + authSalt;
						MessageDigest md = null;
						try {
							md = MessageDigest.getInstance("MD5");
							md.update(sAuth.getBytes("US-ASCII"));
							// BigInteger.toString(16) drops leading zero digits, so the hex string
							// can be shorter than 32 characters. If hashing throws, an empty
							// string is sent.
							BigInteger i = new BigInteger(1, md.digest());
							sStr = i.toString(16);
						}
						catch (NoSuchAlgorithmException e) {
							e.printStackTrace();
						}
						catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						authorize2Txn = nextTransactionId();
						CVHAMFInvoke ciOut = new CVHAMFInvoke();
						ciOut.m_array.add(new CVHAMFData("authorize2"));
						ciOut.m_array.add(new CVHAMFData(authorize2Txn));
						ciOut.m_array.add(new CVHAMFData(AmfType.ValNull));
						ciOut.m_array.add(new CVHAMFData(sStr));
						c1 = new CVHAMF();
						c1.m_lNo = 3;
						c1.m_bType = 20;
						c1.m_data = ciOut.storeData();
						sendPacket(c1);
					}

					if (authorize2Txn > 0
					&& ci.m_array.get(1).m_numVal == authorize2Txn) {
						// releaseStream - 3, 20, 0, null, streamName
						CVHAMFInvoke ciOut = new CVHAMFInvoke();
						ciOut.m_array.add(new CVHAMFData("releaseStream"));
						ciOut.m_array.add(new CVHAMFData(nextTransactionId()));
						ciOut.m_array.add(new CVHAMFData(AmfType.ValNull));
						ciOut.m_array.add(new CVHAMFData(streamName));
						c1 = new CVHAMF();
						c1.m_lNo = 3;
						c1.m_bType = 20;
						c1.m_data = ciOut.storeData();
						sendPacket(c1);

						// FCPublish - 3, 20, 0, null, streamName
						ciOut = new CVHAMFInvoke();
						ciOut.m_array.add(new CVHAMFData("FCPublish"));
						ciOut.m_array.add(new CVHAMFData(nextTransactionId()));
						ciOut.m_array.add(new CVHAMFData(AmfType.ValNull));
						ciOut.m_array.add(new CVHAMFData(streamName));
						c1 = new CVHAMF();
						c1.m_lNo = 3;
						c1.m_bType = 20;
						c1.m_data = ciOut.storeData();
						sendPacket(c1);

						// createStream - 3, 20, 0, null
						createStreamTxn = nextTransactionId();
						ciOut = new CVHAMFInvoke();
						ciOut.m_array.add(new CVHAMFData("createStream"));
						ciOut.m_array.add(new CVHAMFData(createStreamTxn));
						ciOut.m_array.add(new CVHAMFData(AmfType.ValNull));
						c1 = new CVHAMF();
						c1.m_lNo = 3;
						c1.m_bType = 20;
						c1.m_data = ciOut.storeData();
						sendPacket(c1);

						// demand remote channel stream
						String streamPath = streamName;
						// The query part of the stream name is left out of the shared object name.
						if (streamPath.indexOf("?") > 0) streamPath = streamPath.substring(0, streamPath.indexOf("?"));
						utilsChannel = getSharedObject("utils_" + streamPath);
						utilsChannel.addListener(this);
						utilsChannel.connect();
					}
				}
				else {
					if (ci.m_array.get(0).m_csVal.compareTo("onStatus") == 0) {
						c1.m_bHandled = true;
						if (ci.m_array.size() > 3
						&& (ci.m_array.get(2).m_eType == AmfType.ValNull
						|| ci.m_array.get(2).m_eType == AmfType.ValObject)
						&& ci.m_array.get(3).m_eType == AmfType.ValObject) {
							CVHAMFData h1 = ci.m_array.get(3);
							CVHAMFData hCode = h1.findName("code");
							CVHAMFData hDesc = h1.findName("description");
							String sCode = "";
							String sDesc = "";
							if (hCode != null && hCode.m_eType == AmfType.ValString) sCode = hCode.m_csVal;
							if (hDesc != null && hDesc.m_eType == AmfType.ValString) sDesc = hDesc.m_csVal;
							onStatus("publish status", sCode, sDesc);
						}
						// Any onStatus, whatever its code, marks the connection ready for
						// isReady().
						synchronized (stopLock) {
							publishStarted = true;
						}
					}
					else if (ci.m_array.get(0).m_csVal.compareTo("onBWDone") == 0) {
						c1.m_bHandled = true;
					}
					else if (ci.m_array.get(0).m_csVal.compareTo("onFCPublish") == 0) {
						c1.m_bHandled = true;
					}
				}
			}
		}

		return STATUS_OK;
	}
	
	/**
	 * Checks to see if connection is ready for publish.
	 *
	 * @return				true if ready to publish
	 */
	public boolean isReady() {
		boolean b = false;
		synchronized (stopLock) {
			b = publishStarted;
		}
		return b;
	}
	
	/**
	 * Get the timestamp of the oldest buffered video packet.
	 *
	 * @return				the oldest buffered video timestamp, or -1 if none is buffered
	 */
	public long getLastTimestamp() {
		long oldestTs = 0;
		boolean bFound = false;

		// find oldest packet

		synchronized (channelLock) {
			// Scans every channel's queue and returns the smallest video timestamp found.
			for (PacketBatch cs1 : outboundState.values.values()) {
				for (int i = 0; i < cs1.packets.size(); ++i) {
					CVHAMF c1 = cs1.packets.get(i);
					if (c1.m_bType == 0x09) {
						if (bFound) {
							if (oldestTs > c1.m_dwTimestamp) oldestTs = c1.m_dwTimestamp;
						}
						else {
							bFound = true;
							oldestTs = c1.m_dwTimestamp;
						}
					}
				}
			}
		}

		if (bFound) return oldestTs;
		else return -1;
	}
	
	
	
	/*
	 * Reports to the event handler (or the console if there is none), then
	 * passes the report on to the base class.
	 */
	@Override
	protected void onStatus(String sCode, String sSymbol, String sText) {
		// Without a handler, reports go to standard output. The extra bandwidth event is sent only
		// when bandwidthId is set.
		if (eventHandler != null) {
			eventHandler.VHEvent(sCode, sSymbol, sText);
			if (bandwidthId != null && sSymbol == "bandwidthusage") {
				eventHandler.VHEvent("bandwidthusage" + (bandwidthSuffix != null ? bandwidthSuffix : ""), bandwidthId, sText);
			}
		}
		else {
			if (sCode == null) System.out.println(String.format("%s %s", sSymbol, sText));
			else System.out.println(String.format("connection - op: %s, code: %s, desc: %s", sCode, sSymbol, sText));
		}
		super.onStatus(sCode, sSymbol, sText);
	}
	
	/**
	 * Handles writing custom parts of connect to a publish connection.
	 *
	 * @param	ci		connect method to write to
	 * @return	result of the base class
	 */
	@Override
	protected long sendInvoke(CVHAMFInvoke ci) {
		// add rtmp parameters

		if (ci.m_array.size() > 2) {
			// Index 2 is the connect command object. flashver and swfUrl only overwrite keys
			// already present in it and never add them. The "swfurl" parameter wins over "swfUrl".
			String s = (String)parameters.get("flashver");
			if (s != null && s.length() > 0) {
				CVHAMFData h1 = ci.m_array.get(2).findName("flashver");
				if (h1 != null) h1.m_csVal = s;
			}
			s = (String)parameters.get("swfurl");
			if (s == null || s.length() == 0) s = (String)parameters.get("swfUrl");
			if (s != null && s.length() > 0) {
				CVHAMFData h1 = ci.m_array.get(2).findName("swfUrl");
				if (h1 != null) h1.m_csVal = s;
			}
		}

		// rtmp - send url params to server (connect arg level) ...

		if (urlArgs != null && urlArgs.size() > 0) {
			urlArgs.trimToSize();
			// Named arguments are sent twice: once as positional "key=val" strings and again
			// inside one trailing object. That object is added only when positional args exist,
			// which is always the case when named ones exist.
			ci.m_array.addAll(urlArgs);

			if (namedUrlArgs != null) {
				namedUrlArgs.trimToSize();
				if (namedUrlArgs.size() > 0) {

					// send named args

					CVHAMFData h1 = new CVHAMFData(AmfType.ValObject);
					h1.m_array.addAll(namedUrlArgs);
					ci.m_array.add(h1);
				}
			}
		}

		return super.sendInvoke(ci);
	}

	protected String bandwidthId = null;
	protected String bandwidthSuffix = null;
	
	/**
	 * Listener for onResult callbacks.
	 */
	public void onResponse(Object objCtx, TreeMap hResult) {
		if (objCtx == utilsChannel) {
			// The first result after the channel is created only clears utilsPending. Later
			// results are scanned for laserpen. Missing or non-numeric x, y or color fields are
			// caught and the pen is not moved.
			if (hResult != null && utilsPending == false) {
				CVHAMFData h1 = (CVHAMFData)hResult.get("laserpen");
				if (h1 != null && h1.m_eType == AmfType.ValObject) {
					onStatus(null, "[info]", "laserpen - " + h1.storeString(true));
					try {
						int x = Integer.parseInt(h1.findName("x").m_csVal);
						int y = Integer.parseInt(h1.findName("y").m_csVal);
						String clr = h1.findName("color").m_csVal;
						if (laserPen == null) laserPen = new LaserPenOverlay();
						laserPen.show(x, y, clr);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
                }
			}

			utilsPending = false;
		}
	}
	
	/**
	 * Listener for onInvoke callbacks.
	 */
	public void onInvoke(Object objCtx, CVHAMFInvoke ci) {
		if (objCtx == utilsChannel) {
			if (ci.m_array.size() > 1
				&& ci.m_array.get(0).m_csVal.compareTo("newconnection") == 0) {
                // The flag is raised here and read and cleared by needsKeyframe().
                synchronized (newConnectionFlag) { newConnectionFlag = true; }
			}
			else if (remoteCtrlEnabled
					&& ci.m_array.size() > 1
            		&& ci.m_array.get(0).m_csVal.compareTo("remotectrl") == 0) {

				CVHAMFData h1 = ci.m_array.get(1);
				if (h1 != null && h1.m_eType == AmfType.ValObject) {
					onStatus(null, "[info]", "remotectrl - " + h1.storeString(true));
					try {
						// A missing event field is caught, and nothing is passed on.
						String clip = h1.findName("event").m_csVal;
						if (remoteControl != null) remoteControl.onRemoteCommand(clip);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
                }
			}
		}
	}
	protected ArrayList urlArgs = new ArrayList();
	protected ArrayList namedUrlArgs = new ArrayList();
	public String getServerName() { return serverVersion; }
	/** Reports a status code and description like the connection's own "[info]" reports. */
	public void notifyStatus(String code, String desc) { onStatus(null, code, desc); }
	
	/**
	 * Determine if app has requested a new connection.
	 * <p>
	 * The connection exports a new connection flag that is cleared whenever checked.  This
	 * method checks the flag, clears it, and returns the flag state.
	 *
	 * @return				true if a new connection has been requested
	 */
	public boolean needsKeyframe() {
		boolean b = false;
		synchronized (newConnectionFlag) {
			b = newConnectionFlag;
			newConnectionFlag = false;
		}
		return b;
	}
	
	/**
	 * Get the id of the published stream.
	 *
	 * @return				the remote stream id
	 */
	public long getStreamId() { return streamId; }
	
	protected long createStreamTxn = -1;
	protected long authorize1Txn = -1;
	protected String authDate;
	protected long authorize2Txn = -1;
	public long streamId = 0;
	protected String streamName;
	protected String rawUrl;
	protected Boolean newConnectionFlag = false;
	protected boolean publishStarted = false;
	protected SharedObject utilsChannel = null;
	protected boolean utilsPending = true;
	protected LaserPenOverlay laserPen = null;
}
