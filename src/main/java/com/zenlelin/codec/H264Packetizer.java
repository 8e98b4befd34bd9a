/*
 * Rebuilds H.264 access units from RTP payloads and turns them into video packets with decode and
 * presentation times. onPacket unpacks single-NAL, STAP-A and FU-A payloads into whole NAL units
 * and passes each to appendNal with a millisecond time. appendNal collects NALs into an access
 * unit, each with a four-byte length prefix, and hands the finished unit to addPacket once a later
 * NAL shows that a new picture has begun. addPacket holds the first ten units back to build a list
 * of timestamps, then gives each unit a decode time from that list and writes the difference into
 * its header bytes. setTrack builds the configuration packet from the SDP parameter sets.
 */
package com.zenlelin.codec;

import com.zenlelin.media.MetadataChannel;
import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtsp.TrackInfo;
import com.zenlelin.toolkit.util.Base64;

import java.util.ArrayList;
import java.util.Collections;

public class H264Packetizer implements MetadataChannel {
	protected TrackInfo track = null;
	protected byte[] avcConfig = null;
	
	// metadata
	protected CVHAMF sequenceHeader = null;
	
	/**
	 * Finished access-unit packets waiting for pollPacket, oldest first.
	 */
	protected ArrayList queue = new ArrayList();
	/**
	 * Pending presentation times, ordered by TimestampComparator; null until ten units have
	 * arrived, and pollPacket returns null while it is null.
	 */
	protected ArrayList dtsList = null;
		
	/**
	 * Holds an FU-A NAL being reassembled; null when no fragment is pending.
	 */
	protected java.io.ByteArrayOutputStream fragmentBuffer = null;	
	protected long fragmentTimestamp = 0;
	
	// group nalus into an access unit
	protected boolean hasSlice = false;
	protected boolean idrSeen = false;
	protected java.io.ByteArrayOutputStream accessUnit = null;
	protected long accessUnitTimestamp;
	protected boolean keyFrame = false;
	
	protected int frameCount = 0;
	
	protected boolean baseSet = false;
	protected long baseTimestamp = 0;
	protected long timeOffset = 0;
	
	/**
	 * Copied to the start of every access unit; byte 0 is replaced by 0x27 on units without an IDR
	 * slice, and addPacket overwrites bytes 2 to 4.
	 */
	protected byte[] videoTagHeader = new byte[] { 23, 1, 0, 0, 0 }; 
	
	public H264Packetizer()
	{
	}
	
	@Override
	public CVHAMF getConfigPacket() {
		return sequenceHeader;
	}
	
	@Override
	public CVHAMF pollPacket() {
		if (dtsList == null) return null;
		// Packets with negative timestamps are discarded rather than returned.
		while (true) {
			if (queue.size() <= 0) return null;
			CVHAMF ft = (CVHAMF)queue.remove(0);
			long ts = ft.m_dwTimestamp; 
			if (ts >= 0) {
				return ft;
			}
		}
	}
	
	@Override
	public void setMetadata(CVHAMFData amfData)
	{
		if (track == null) return;
		
		amfData.m_array.add(new CVHAMFData("VHVideoCustom", "videodevice"));
		amfData.m_array.add(new CVHAMFData(track.frameSize.width, "width"));
		amfData.m_array.add(new CVHAMFData(track.frameSize.height, "height"));
		amfData.m_array.add(new CVHAMFData(7.0, "videocodecid"));
	}
	
	public void setTrack(TrackInfo track)
	{
		this.track = track;
		
		this.avcConfig = null;
		this.sequenceHeader = null;
		
		if (track == null) return;
		
		if (track.formatParams != null) {
			for (int i = 0; i < track.formatParams.length; i++) {
				if (track.formatParams[i].startsWith("sprop-parameter-sets=") == true) {
					java.io.ByteArrayOutputStream config = new java.io.ByteArrayOutputStream();
					byte[] sps = null;
					byte[] pps = null;
					
					// The value after "sprop-parameter-sets=" is a comma-separated list of base64
					// NALs; when several SPS or PPS appear, the last of each is used.
					String val = track.formatParams[i].substring(21);
					String[] nalus = val.split(",");
					for (int j = 0; j < nalus.length; j++) {
						byte[] nalu = Base64.decode(nalus[j]);
						if (nalu == null || nalu.length <= 0) continue;
						
						byte nalType = (byte)(nalu[0] & 0x1f);
						switch (nalType) {
							case 0x07:
								// sequence parameter set
								sps = nalu;
								break;
							case 0x08:
								// picture parameter set
								pps = nalu;
								break;
						}
					}
					
					if (sps == null)
						System.out.println("no sps");
					if (pps == null)
						System.out.println("no pps");
					// Bytes 1 to 3 of the SPS are copied into the record, so an SPS shorter than
					// four bytes is skipped, as are missing sets.
					if (sps == null || pps == null || sps.length < 4)
						continue;
					
					// AVCDecoderConfigurationRecord
					try
					{
						config.write(0x01); // version
						config.write(sps[1]); // profile
						config.write(sps[2]); // compatibility
						config.write(sps[3]); // level
						
						// With the size field at binary 11, NAL lengths are four bytes, which
						// matches the four-byte prefix appendNal writes before each NAL.
						config.write(0xff); // 6 bits reserved (111111) + 2 bits nal size length - 1 (11)
						
						config.write(0xe1); // 3 bits reserved (111) + 5 bits number of sps (00001)
						// The SPS and PPS lengths are each written as two bytes, high byte first.
						config.write((byte)((sps.length >> 8) & 0xff));
						config.write((byte)(sps.length & 0xff));
						config.write(sps);
						
						config.write(0x01); // number of pps
						config.write((byte)((pps.length >> 8) & 0xff));
						config.write((byte)(pps.length & 0xff));
						config.write(pps);
					}
					catch (java.io.IOException ex)
					{
						ex.printStackTrace();
					}			
					
					this.avcConfig = config.toByteArray();				
				}
			}			
		}
	
		if (this.avcConfig != null) {		
			try
			{
				java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
				// Unlike frame packets, whose header copies videoTagHeader, this header has byte 1
				// set to 0; the AVC record follows the five bytes.
				os.write(new byte[] { 0x17, 0x00, 0x00, 0x00, 0x00 });
				os.write(this.avcConfig);			
	
				this.sequenceHeader = new CVHAMF(0, 0, (short)9, 0);
				this.sequenceHeader.m_data = java.nio.ByteBuffer.wrap(os.toByteArray());
			}
			catch (java.io.IOException ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	public void onPacket(com.zenlelin.media.RtpPacket packet, long pktTimestamp)
	{
		try
		{					
			if (packet.payload == null || packet.payload.length < 1)
				return;
			
			if (this.baseSet == false) {
				this.baseSet = true;
				this.baseTimestamp = packet.timestamp;
				this.timeOffset = pktTimestamp;
			}
			
			// 90 kHz RTP clock to milliseconds
			long mark = (packet.timestamp - this.baseTimestamp) / 90 + this.timeOffset;
			
			// mark treats the first packet's RTP time as zero: 3000 ticks later gives 3000 / 90 =
			// 33 ms past timeOffset. The packet type is the low five bits of the first byte.
			int nalType = packet.payload[0] & 0xff;
			int type = nalType & 0x1f;
	
			// Collapsing 1 to 23 lets one case cover every single-NAL packet; types 0, 25 to 27
			// and 29 to 31 match no case below and are dropped.
			if (type >= 1 && type <= 23)
				type = 1;
						
			// if there's a complete nal ready, send it
			if (type != 28 && this.fragmentBuffer != null) {
				appendNal(this.fragmentBuffer.toByteArray(), this.fragmentTimestamp);
				this.fragmentBuffer = null;
			}
	
			// check packet type
			switch (type)
			{
				// Single NAL Unit Packet				
				case 1:
					appendNal(packet.payload, mark);
					break;
				// STAP-A - Single-Time Aggregation Packet
				case 24:
				{
					java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(packet.payload);
					bb.get();	// consume nal header byte
					// Each aggregated NAL is a two-byte big-endian size followed by that many
					// bytes. A size larger than what is left ends the loop, and a zero size yields
					// an empty NAL that appendNal ignores.
					while (bb.remaining() > 2)
					{
						int nalu_size = ((int)(bb.get() & 0xff) << 8) | (int)(bb.get() & 0xff);
						if (nalu_size > bb.remaining()) {
							System.out.println("wrong subnal size");
							break;
						}
						
						byte[] nalu = new byte[nalu_size];
						bb.get(nalu);
						appendNal(nalu, mark);
					}
					break;
				}
				
				// FU-A - Fragmentation Unit
				case 28:
				{
					if (packet.payload.length < 2)
						break;
					int nalHeader = nalType;	// construct nal header
					int fuHeader = packet.payload[1] & 0xff;
					boolean startBit = (fuHeader >> 7) != 0;
					boolean endBit = (fuHeader & 0x40) != 0;
					int naluType = fuHeader & 0x1f;
					// The rebuilt header keeps the F and NRI bits of the indicator byte and takes
					// the type from the FU header; indicator 0x7C with FU header 0x85 (start bit,
					// type 5) gives 0x65.
					byte naluByte = (byte)((nalHeader & 0xe0) | naluType);
	
					// A new start while a fragment is still pending means the previous end was
					// lost, so the partial NAL is emitted first.
					if (startBit == true && this.fragmentBuffer != null) {
						appendNal(this.fragmentBuffer.toByteArray(), this.fragmentTimestamp);
						this.fragmentBuffer = null;
					}
					
					// if this is the first fragment, or out of order packet, create a new buffer
					if (startBit == true || this.fragmentBuffer == null) {
						this.fragmentTimestamp = mark;
						this.fragmentBuffer = new java.io.ByteArrayOutputStream();
						this.fragmentBuffer.write(naluByte);
					}
					// The indicator and FU header bytes are skipped; only the payload from byte 2
					// on is NAL data.
					this.fragmentBuffer.write(packet.payload, 2, packet.payload.length - 2);
		
					if (endBit == true) {
						appendNal(this.fragmentBuffer.toByteArray(), this.fragmentTimestamp);
						this.fragmentBuffer = null;
					}
					break;
				}
			}
		}
		catch (java.io.IOException ex)
		{
			ex.printStackTrace();
		}
	}
	
	protected void appendNal(byte[] nal, long timestamp) throws java.io.IOException
	{
		if (nal == null || nal.length < 1)
			return;
		int nalType = nal[0] & 0x1f;
		
		// The first call opens the first access unit. After that a unit is always open, and the
		// latest one stays pending until a later NAL closes it.
		if (this.accessUnit == null) {
			this.accessUnitTimestamp = timestamp;
			this.hasSlice = false;
			this.idrSeen = false;
			this.accessUnit = new java.io.ByteArrayOutputStream();
			this.accessUnit.write(this.videoTagHeader);
		}

		// check if this is first nal in access unit
		boolean newAccessUnit = false;
		// This local shadows the field. The field, like idrSeen, is set only after a possible flush,
		// so the flag lands on the new unit.
		boolean hasSlice = false;
		switch (nalType) {
			case 1:
			case 2:
			case 5:
				// a slice starting at the first macroblock begins a new picture
				// A leading slice-header bit of 1 is ue(v) zero, i.e. first_mb_in_slice = 0: the
				// slice starts a new picture.
				if (this.hasSlice == true && nal.length > 1 && (nal[1] & 0x80) != 0) {
					newAccessUnit = true;
				}
				hasSlice = true;
				break;
			case 6:
			case 7:
			case 8:
			case 9:
				// a non-VCL nal after a slice starts a new access unit
				if (this.hasSlice == true) {
					newAccessUnit = true;
				}
				break;
			default:
				break;
		}
		
		// The finished unit keeps the time of its first NAL; the NAL that triggered the flush goes
		// into the fresh unit below.
		if (newAccessUnit == true) {
			// start a new access unit
			CVHAMF pkt = new CVHAMF(0, this.accessUnitTimestamp, (short) 9, 0);
			pkt.m_data = java.nio.ByteBuffer.wrap(this.accessUnit.toByteArray());
			if (this.idrSeen == false) {
				pkt.m_data.put(0, (byte) 0x27);
			}
			if (this.idrSeen == true) {
				this.keyFrame = true;
			}
			addPacket(pkt);
			this.accessUnitTimestamp = timestamp;
			this.hasSlice = false;
			this.idrSeen = false;
			this.accessUnit = new java.io.ByteArrayOutputStream();
			this.accessUnit.write(this.videoTagHeader);
			this.frameCount++;
		}
		
		// append nal
		if (hasSlice == true) {
			this.hasSlice = true;
		}
		if (nalType == 5)
			this.idrSeen = true;
		// Four-byte big-endian length, as declared in the configuration record; a 1000-byte NAL
		// gets the prefix 00 00 03 E8.
		this.accessUnit.write((nal.length >> 24) & 0xff);
		this.accessUnit.write((nal.length >> 16) & 0xff);
		this.accessUnit.write((nal.length >> 8) & 0xff);
		this.accessUnit.write(nal.length & 0xff);
		this.accessUnit.write(nal);
	}
	
	public void addPacket(CVHAMF tag)
	{
		// Until dtsList exists, units are only collected, and a negative timestamp throws away
		// every collected unit.
		if (this.dtsList == null) {
			long mark = tag.m_dwTimestamp;
			if (mark < 0) {
				this.queue.clear();
			} else {
				this.queue.add(tag);				
				if (this.queue.size() >= 10)
				{
					this.dtsList = new ArrayList();
					for (int i = 0; i < this.queue.size(); i++)
						this.dtsList.add(((CVHAMF)this.queue.get(i)).m_dwTimestamp);
					Collections.sort(this.dtsList, new TimestampComparator());
					
					// the queue may not in decoding order, remove out of range direct
					boolean repeat = true;
					// Units are dropped from the front until each remaining unit's timestamp is at
					// least the list value at its position, so the deltas below are not negative.
					// The list itself keeps all ten values.
					while (repeat) {
						repeat = false;
						for (int i = 0; i < this.queue.size(); i++) {
							if (((CVHAMF)this.queue.get(i)).m_dwTimestamp < (Long)this.dtsList.get(i)) {
								repeat = true;
								break;
							}
						}
						if (repeat) {
							this.queue.remove(0);
						}
					}
					
					for (int i = 0; i < this.queue.size(); i++)
					{
						CVHAMF pkt = (CVHAMF)this.queue.get(i);
						// Each remaining unit takes the next list value as its decode time,
						// consuming one entry per unit, so the list ends up holding as many
						// entries as units were dropped.
						long dts = (Long)this.dtsList.remove(0);
						long delta = pkt.m_dwTimestamp - dts;
						pkt.m_dwTimestamp = dts;

						// The delta goes into header bytes 2 to 4, high byte first; a delta of 40
						// ms is written as 00 00 28.
						pkt.m_data.put(2, (byte)((delta >> 16) & 0xff));
						pkt.m_data.put(3, (byte)((delta >> 8) & 0xff));
						pkt.m_data.put(4, (byte)((delta & 0xff)));
					}
				}
			}
		} else {
			// One timestamp is added and one removed per call, so the list keeps the length it had
			// after setup; the front value after ordering becomes this unit's decode time.
			this.dtsList.add(tag.m_dwTimestamp);
			Collections.sort(this.dtsList, new TimestampComparator());
			long dts = (Long)this.dtsList.remove(0);
			long delta = tag.m_dwTimestamp - dts;
			if (delta < 0) {
				System.out.println("pts: " + tag.m_dwTimestamp + ", dts: " + dts);
			}
			tag.m_dwTimestamp = dts;
			
			tag.m_data.put(2, (byte)((delta >> 16) & 0xff));
			tag.m_data.put(3, (byte)((delta >> 8) & 0xff));
			tag.m_data.put(4, (byte)((delta & 0xff)));
			this.queue.add(tag);
		}
	}
}
