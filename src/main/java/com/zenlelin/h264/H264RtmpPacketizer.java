/*
 * Turns depacketized H.264 RTP payloads into FLV-style video tags carried in CVHAMF packets for an
 * RTMP server. setTrack must run first: it decodes the SPS and PPS from the track's
 * sprop-parameter-sets into an avcC record and a sequence-header packet. onPacket then unpacks
 * single NAL, STAP-A and FU-A payloads into NAL units. appendNal groups those units into access
 * units with 4-byte length prefixes, and addPacket turns their presentation times into decode
 * times plus composition offsets. Finished packets wait in pendingPackets, which pollPacket drains
 * once the first ten have been reordered.
 */
package com.zenlelin.h264;

import com.zenlelin.codec.TimestampComparator;
import com.zenlelin.media.MetadataChannel;
import com.zenlelin.media.RtpPacket;
import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtsp.TrackInfo;
import com.zenlelin.toolkit.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Converts H264 video data in an RTP stream to packets suitable for RTMP
 */
public class H264RtmpPacketizer implements MetadataChannel {
	/**
	 * RTP track parameters
	 */
	protected TrackInfo track = null;
	/**
	 * avcC header
	 */
	protected byte[] avcConfig = null;
	/**
	 * RTMP config packet
	 */
	protected CVHAMF configPacket = null;
	/**
	 * Pending packets
	 */
	protected ArrayList pendingPackets = new ArrayList();
	/**
	 * DTS list for reordering
	 */
	protected ArrayList dtsList = null;
	/**
	 * FU reassembly buffer
	 */
	protected ByteArrayOutputStream fuBuffer = null;
	/**
	 * Base timestamp for FU
	 */
	protected long fuTimestamp = 0;
	/**
	 * Seen frame flag
	 */
	protected boolean seenFrame = false;
	/**
	 * Seen IDR slice flag
	 */
	protected boolean hasIdr = false;
	/**
	 * Access unit buffer
	 */
	protected ByteArrayOutputStream accessUnit = null;
	/**
	 * Access unit timestamp
	 */
	protected long accessUnitTimestamp;
	/**
	 * Keyframe flag
	 */
	protected boolean isKeyFrame = false;
	/**
	 * Number of frames emitted
	 */
	protected int frameCount = 0;
	/**
	 * Started flag
	 */
	protected boolean started = false;
	/**
	 * Base RTP timestamp
	 */
	protected long baseDts = 0;
	/**
	 * Base timestamp
	 */
	protected long baseTimestamp = 0;
	/**
	 * Video tag header
	 */
	protected byte[] videoTagHeader = new byte[] { 23, 1, 0, 0, 0 };
	
	/**
	 * Gets the config packet to send to the RTMP media server
	 * @return CVHAMF object
	 */
	public CVHAMF getConfigPacket() {
		// Null until setTrack has found both a PPS and an SPS of at least four bytes.
		return configPacket;
	}
	
	/**
	 * Polls for a video packet
	 * @return CVHAMF object
	 */
	public CVHAMF pollPacket() {
		// If DTS list is null, no packets are ready yet.
		if (dtsList == null) {
			// addPacket builds dtsList only after ten packets have queued, so nothing is returned
			// before then even if packets are pending.
			return null;
		}
		CVHAMF p;
		
		// Loop while packets are available
		while (pendingPackets.size() > 0) {
			// Get next packet
			p = (CVHAMF)pendingPackets.remove(0);
			// Skip packets with negative timestamps
			if (p.m_dwTimestamp >= 0) {
				// Packets with a negative timestamp are dropped here rather than returned.
				return p;
			}
		}
		
		// None available
		return null;
	}
	
	/**
	 * Sets the track info
	 * @param fmt
	 */
	public void setTrack(TrackInfo fmt) {
		// Set track
		track = fmt;
		// Reset state
		avcConfig = null;
		// Both are cleared first, so a new track without parameter sets keeps no config from the
		// previous track.
		configPacket = null;
		
		// Null track?
		if (fmt == null) {
			return;
		}
		
		// Build the avcC config from sprop-parameter-sets
		if (fmt.formatParams != null) {
			for (int i = 0; i < fmt.formatParams.length; i++) {
				if (fmt.formatParams[i].startsWith("sprop-parameter-sets=")) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] sps = null, pps = null;
					// sprop-parameter-sets=<sps>,<pps>
					String[] parameters = fmt.formatParams[i].substring("sprop-parameter-sets=".length()).split(",");
					// Loop through parameters and parse from base64
					for (int j = 0; j < parameters.length; j++) {
						// Each comma-separated entry is one base64 NAL unit. The low five bits of
						// its first byte give the type, 7 for SPS and 8 for PPS, and a later entry
						// of the same type replaces an earlier one.
						byte[] data = Base64.decode(parameters[j]);
						if (data != null && data.length > 0) {
							byte type = (byte)(data[0] & 0x1f);
							if (type == 7) {
								sps = data;
							} else if (type == 8) {
								pps = data;
							}
						}
					}
					
					// Log missing data
					if (sps == null) System.out.println("no sps");
					if (pps == null) System.out.println("no pps");
					
					// Write avcC data
					if (sps != null && sps.length >= 4 && pps != null) {
						// sps[1..3] are the profile, constraint and level bytes that follow the
						// one-byte NAL header, which is why the SPS must be at least four bytes
						// long.
						try {
							baos.write(1);									///< version
							baos.write(sps[1]);								///< profile
							baos.write(sps[2]);								///< compat
							baos.write(sps[3]);								///< level
							// The 4-byte NAL length size declared here must match the 4-byte
							// prefix that appendNal writes before every NAL unit.
							baos.write(0xff);								///< 6 bits reserved + 2 bits nal size length - 1 (3)
							baos.write(0xe1);								///< 3 bits reserved + 5 bits number of sps (1)
							// Lengths are stored as 16-bit big-endian values, so each parameter
							// set must fit in 65535 bytes.
							baos.write((sps.length >> 8) & 0xff);			///< 2 bytes for length of sps
							baos.write(sps.length & 0xff);
							baos.write(sps);								///< sps data
							baos.write(1);									///< number of pps (1)
							baos.write((pps.length >> 8) & 0xff);			///< 2 bytes for length of pps
							baos.write(pps.length & 0xff);
							baos.write(pps);								///< pps data
						} catch (IOException e) {
							// Print stack trace
							e.printStackTrace();
						}
						// Set avcC
						avcConfig = baos.toByteArray();
					}
				}
			}
		}
		// Check avcC
		if (avcConfig != null) {
			try {
				// Build tag
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// 23 (0x17) marks an AVC keyframe tag and the following 0 marks a sequence header,
				// then three zero composition-time bytes; the avcC record is the body.
				baos.write(new byte[] { 23, 0, 0, 0, 0 });
				baos.write(avcConfig);
				// Create config packet
				configPacket = new CVHAMF(0, 0, (short) 9, 0);
				configPacket.m_data = ByteBuffer.wrap(baos.toByteArray());
			} catch (IOException e) {
				// Print stack trace
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Extracts AVCC NAL packets from RTP packet
	 * @param packet
	 * @param timestamp
	 */
	public void onPacket(RtpPacket packet, long timestamp) {
		try {
			// Ignore empty payloads
			if (packet.payload == null || packet.payload.length < 1) {
				return;
			}
			// Calculate timestamp to use
			if (!started) {
				// The first packet fixes how RTP time maps to the caller's timestamp; every later
				// packet is measured from it.
				started = true;
				baseDts = packet.timestamp;
				baseTimestamp = timestamp;
			}
			// RTP video runs on a 90 kHz clock, so dividing by 90 gives milliseconds. For example,
			// an RTP advance of 9000 ticks adds 100 to baseTimestamp.
			long ts = ((packet.timestamp - baseDts) / 90) + baseTimestamp;
			// Get NAL unit type
			int t, fuFlags, fuHeader;
			int nalType = packet.payload[0] & 0xff;
			// The whole first byte is kept in nalType because FU-A needs its top three bits to
			// rebuild the fragmented NAL header.
			int naluType = nalType & 0x1f;
			// Treat all single NAL unit types alike
			if (naluType >= 1 && naluType <= 23) naluType = 1;
			// Any packet that is not an FU closes an open reassembly. It emits the fragments
			// gathered so far, even without an end marker, stamped with the time of the first
			// fragment.
			if (naluType != 28 && fuBuffer != null) {
				// Reassembly complete
				appendNal(fuBuffer.toByteArray(), fuTimestamp);
				fuBuffer = null;
			}
			// Switch on NAL unit type
			switch (naluType) {
				// A single-NAL payload, header byte included, is one NAL unit. Types 0, 25-27 and
				// 29-31 match no case and are ignored.
				case 1:
					// Packet only contains slice
					appendNal(packet.payload, ts);
					break;
				// STAP-A: after the one-byte header, each unit carries a 16-bit big-endian size,
				// and all units share this packet's timestamp. A size that runs past the end stops
				// unpacking, but units already appended are kept.
				case 24:
					// Length prefixed slices
					// Wrap in a byte buffer
					ByteBuffer dataBuf = ByteBuffer.wrap(packet.payload);
					// Skip header
					dataBuf.get();
					// Loop while data remaining
					while (dataBuf.remaining() > 2) {
						// Read 2 byte length
						t = ((dataBuf.get() & 0xff) << 8) | 
							(dataBuf.get() & 0xff);
						// Length should never exceed remaining amount of data
						if (t > dataBuf.remaining()) {
							System.out.println("wrong subnal size");
							break;
						}
						// Read in NAL data
						byte[] nalData = new byte[t];
						dataBuf.get(nalData);
						// Queue in stream
						appendNal(nalData, ts);
					}
					break;
				// FU-A: payload[1] is the FU header, with the start bit at 0x80, the end bit at
				// 0x40 and the original NAL type in its low five bits.
				case 28:
					// Fragmentation unit (FU)
					fuFlags = nalType;
					// FU needs indicator and header bytes
					if (packet.payload.length < 2) {
						break;
					}
					// Read in FU header
					fuHeader = packet.payload[1] & 0xff;
					// Extract flags
					int fuStart = fuHeader >> 7;
					int fuEnd = (fuHeader & 0x40) >> 6;
					// Extract NAL type from FU header
					fuHeader &= 0x1f;
					// The rebuilt NAL header takes its type from the FU header and its forbidden
					// and NRI bits from the indicator. For example, indicator 0x7C with FU header
					// 0x85 gives 0x65.
					fuHeader |= (fuFlags & 0xe0);
					// Check existing reassembly buffer
					if (fuStart != 0 && fuBuffer != null) {
						// Reassembly complete
						appendNal(fuBuffer.toByteArray(), fuTimestamp);
						// A start while fragments are still buffered means the previous end
						// fragment never arrived, so the partial unit is emitted first.
						fuBuffer = null;
					}
					// Is this the start of a new reassembly?
					if (fuStart != 0 || fuBuffer == null) {
						// Create the reassembly buffer
						fuTimestamp = ts;
						// A middle or end fragment with no open buffer also opens one, so
						// reassembly resumes partway into a unit.
						fuBuffer = new ByteArrayOutputStream();
						// Write in NAL type
						fuBuffer.write(fuHeader);
					}
					// Write out data
					fuBuffer.write(packet.payload, 2, packet.payload.length - 2);
					// Is the end of this FU?
					if (fuEnd != 0) {
						// Reassembly complete
						appendNal(fuBuffer.toByteArray(), fuTimestamp);
						fuBuffer = null;
					}
					break;
			}
		} catch (IOException e) {
			// Print stack trace
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends a NAL unit to the access unit buffer
	 * @param nalUnit
	 * @param timestamp
	 * @throws IOException 
	 */
	protected void appendNal(byte[] nalUnit, long timestamp) throws IOException {
		// Ignore empty NAL units
		if (nalUnit == null || nalUnit.length == 0) {
			return;
		}
		// Get NAL unit type
		int type = (nalUnit[0] & 0x1f);
		// Do we have an access unit buffer?
		if (accessUnit == null) {
			// Access unit starts with this slice
			accessUnitTimestamp = timestamp;
			seenFrame = false;
			hasIdr = false;
			// Allocate new access unit buffer
			accessUnit = new ByteArrayOutputStream();
			// Write the video tag header to the front
			accessUnit.write(videoTagHeader);
		}
		// Should access unit be flushed?
		boolean flush = false;
		// Slice?
		if (type == 1 || type == 2 || type == 5) {
			// IDR slice?
			if (type == 5) {
				// Types 1, 2 and 5 are slices, and one IDR slice marks the whole unit as a
				// keyframe. For a later slice, a set top bit in nalUnit[1] means
				// first_mb_in_slice, the first Exp-Golomb field, is 0, so a new picture starts.
				hasIdr = true;
			}
			// Seen frame?
			if (seenFrame) {
				// New frame only if first_mb_in_slice is 0
				if (nalUnit.length > 1 && (nalUnit[1] & 0x80) != 0) {
					// Start new access unit
					flush = true;
				}
			} else {
				// Seen first frame in this access unit
				seenFrame = true;
			}
		} else if (type == 6 || type == 7 || type == 8 || type == 9) {
			// Is this after other frames in the access unit?
			if (seenFrame) {
				// Start new access unit
				flush = true;
			}
		}
		// Check flush flags
		if (flush) {
			// Create packet
			CVHAMF packet = new CVHAMF(0, accessUnitTimestamp, (short) 9, 0);
			// A unit is flushed only when the next unit's first NAL arrives: either a new first
			// slice, or an SEI, SPS, PPS or delimiter (types 6-9) after a slice. Each packet
			// therefore leaves one unit late and carries the timestamp of its own first NAL.
			packet.m_data = ByteBuffer.wrap(accessUnit.toByteArray());
			// Check if this is a keyframe
			if (!hasIdr) {
				// Not a keyframe, mark the tag as an inter frame
				packet.m_data.put(0, (byte)39);
			}
			// Is this a key frame?
			if (hasIdr) {
				// Byte 0 stays 23 (AVC keyframe) when the unit has an IDR slice and becomes 39
				// (AVC inter frame) otherwise. isKeyFrame is never cleared in this class.
				isKeyFrame = true;
			}
			// Queue packet
			addPacket(packet);
			// Reset access unit
			accessUnitTimestamp = timestamp;
			// The NAL that triggered the flush opens the next unit, so that unit takes this NAL's
			// timestamp and holds it after a fresh tag header.
			seenFrame = false;
			hasIdr = false;
			accessUnit = new ByteArrayOutputStream();
			accessUnit.write(videoTagHeader);
			// Increment frame count
			frameCount++;
		}
		// Write NAL unit
		accessUnit.write((nalUnit.length >> 24) & 0xff);
		// For example, a 1000-byte unit is preceded by 00 00 03 E8.
		accessUnit.write((nalUnit.length >> 16) & 0xff);
		accessUnit.write((nalUnit.length >> 8) & 0xff);
		accessUnit.write(nalUnit.length & 0xff);
		accessUnit.write(nalUnit);
	}
	
	/**
	 * Adds and reorders a video packet
	 * @param p
	 */
	public void addPacket(CVHAMF p) {
		// Check if list of DTS has been initialized
		if (dtsList == null) {
			// Check if we have pts < dts frame(s)
			if (p.m_dwTimestamp < 0) {
				// Before reordering starts, a negative timestamp discards every pending packet,
				// this one included, and collection starts again.
				pendingPackets.clear();
				return;
			}
			// Add to pending list
			pendingPackets.add(p);
			// List of DTSs not built yet.
			if (pendingPackets.size() >= 10) {
				// If we have enough frames, reorder frames
				dtsList = new ArrayList();
				// Build dts list
				for (int i = 0; i < pendingPackets.size(); i++) {
					// Incoming timestamps are presentation times. Sorting them gives a rising
					// sequence to hand out as decode times.
					CVHAMF p2 = (CVHAMF)pendingPackets.get(i);
					dtsList.add(new Long(p2.m_dwTimestamp));
				}
				// Sort list
				Collections.sort(dtsList, new TimestampComparator());
				// Try to eliminate any incorrect reordering by removing frames with dts > pts
				boolean ok = false;
				// Leading packets are dropped until each packet's time is at least the sorted
				// value at its index. For example, 0, 80, 40 sorts to 0, 40, 80; since 40 < 80,
				// the packet at 0 goes, after which 80 >= 0 and 40 >= 40. dtsList does not shrink
				// when packets are dropped, so its surplus values wait for later packets.
				while (!ok) {
					ok = true;
					for (int i = 0; i < pendingPackets.size(); i++) {
						CVHAMF p2 = (CVHAMF)pendingPackets.get(i);
						if (p2.m_dwTimestamp < ((Long)dtsList.get(i)).longValue()) {
							ok = false;
							break;
						}
					}
					if (!ok) {
						pendingPackets.remove(0);
					}
				}
				// Output frames
				for (int i = 0; i < pendingPackets.size(); i++) {
					// Get packet
					CVHAMF p2 = (CVHAMF)pendingPackets.get(i);
					// Set DTS of packet
					long dts = ((Long)dtsList.remove(0)).longValue();
					// Adjust PTS
					long pts = p2.m_dwTimestamp - dts;
					// Each packet takes the smallest remaining value as its decode time, and the
					// difference becomes its composition offset. Continuing the example, 80 gets
					// DTS 0 and offset 80, and 40 gets DTS 40 and offset 0.
					p2.m_dwTimestamp = dts;
					// Write PTS to packet
					p2.m_data.put(2, (byte)((pts >> 16) & 0xff));
					p2.m_data.put(3, (byte)((pts >> 8) & 0xff));
					p2.m_data.put(4, (byte)(pts & 0xff));
				}
				// Return
				return;
			}
		} else {
			// Add dts to list
			dtsList.add(new Long(p.m_dwTimestamp));
			// Sort list
			Collections.sort(dtsList, new TimestampComparator());
			// Set DTS
			long dts = ((Long)dtsList.remove(0)).longValue();
			// Calculate PTS
			long pts = p.m_dwTimestamp - dts;
			// Check PTS
			if (pts < 0) System.out.println("pts: " + p.m_dwTimestamp + ", dts: " + dts);
			// Adjust PTS
			p.m_dwTimestamp = dts;
			// Set PTS in packet
			p.m_data.put(2, (byte)((pts >> 16) & 0xff));
			// After the first batch, each packet adds its own time and takes the smallest value
			// held as its decode time, which keeps the backlog steady. For example, a held 80 plus
			// an incoming 200 gives DTS 80 and offset 120.
			p.m_data.put(3, (byte)((pts >> 8) & 0xff));
			p.m_data.put(4, (byte)(pts & 0xff));
			// Queue packet
			pendingPackets.add(p);
		}
	}
	
	/**
	 * Adds the necessary metadata for the media server
	 * @param meta
	 */
	public void setMetadata(CVHAMFData meta) {
		// Ensure we have a media track
		if (track == null) return;
		// Add metadata
		meta.m_array.add(new CVHAMFData("VHVideoCustom", "videodevice"));
		// Width and height come from the track passed to setTrack.
		meta.m_array.add(new CVHAMFData(track.frameSize.width, "width"));
		meta.m_array.add(new CVHAMFData(track.frameSize.height, "height"));
		// 7 is the FLV codec id for AVC.
		meta.m_array.add(new CVHAMFData(7.0, "videocodecid"));
	}
}
