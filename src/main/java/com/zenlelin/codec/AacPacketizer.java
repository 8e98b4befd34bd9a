/*
 * Converts an RTP AAC stream into audio packets. setTrack reads the hex "config=" parameter into a
 * two-byte configuration and builds a sequence header from it. onPacket strips the AU header
 * section off each RTP payload and queues the rest, prefixed with two header bytes, for pollPacket
 * to hand out in arrival order. Packet times come from the RTP timestamp, scaled to milliseconds
 * against the first packet seen. setTrack must run before onPacket, which divides by the track's
 * clock rate.
 */
package com.zenlelin.codec;

import com.zenlelin.media.MetadataChannel;
import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtsp.TrackInfo;

public class AacPacketizer implements MetadataChannel {
	protected TrackInfo track = null;
	protected byte[] audioSpecificConfig = null;
	
	// metadata
	protected CVHAMF sequenceHeader = null;

	protected int sizeLength = 0;
	protected int indexLength = 0;
	
	/**
	 * FIFO of frame packets: onPacket appends to it and pollPacket removes from the front.
	 */
	protected java.util.ArrayList packets = new java.util.ArrayList();
	
	/**
	 * started, firstFrameTime and baseTimestamp are fixed by the first onPacket call, and setTrack
	 * does not reset them.
	 */
	protected boolean started = false;
	protected long firstFrameTime = 0;
	protected long baseTimestamp = 0;
		
	public AacPacketizer() {
		
	}
	
	@Override
	public CVHAMF getConfigPacket() {
		return sequenceHeader;
	}
	
	@Override
	public CVHAMF pollPacket() {
		return (this.packets.size() > 0 ? (CVHAMF)this.packets.remove(0) : null);
	}
	
	@Override
	public void setMetadata(CVHAMFData amfData)
	{
		if (this.track == null) return;
		
		amfData.m_array.add(new CVHAMFData("VHAudioCustom", "audiodevice"));
		amfData.m_array.add(new CVHAMFData(this.track.clockRate, "audiosamplerate"));
		amfData.m_array.add(new CVHAMFData(this.track.channels, "audiochannels"));
		amfData.m_array.add(new CVHAMFData(10.0, "audiocodecid"));
	}
	
	public void setTrack(TrackInfo track)
	{
		this.track = track;
		
		// Previous results are cleared first, so a null track or a track without these parameters
		// leaves no old config or header behind.
		this.audioSpecificConfig = null;
		this.sequenceHeader = null;
		this.sizeLength = 0;
		this.indexLength = 0;
		
		if (track == null) return;
		
		if (track.formatParams != null) {
			for (int i = 0; i < track.formatParams.length; i++) {
				if (track.formatParams[i].startsWith("config=") == true) {
					java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
					// The value is parsed as hexadecimal and only its low two bytes are kept, high
					// byte first; for "config=1210" the bytes are 0x12 and 0x10.
					long config = Long.parseLong(track.formatParams[i].substring(7), 16);
					os.write((int)((config >> 8) & 0xff));
					os.write((int)((config >> 0) & 0xff));
					this.audioSpecificConfig = os.toByteArray();
				} else if (track.formatParams[i].startsWith("sizelength=") == true) {
					this.sizeLength = Integer.parseInt(track.formatParams[i].substring(11));
				}  else if (track.formatParams[i].startsWith("indexlength=") == true) {
					this.indexLength = Integer.parseInt(track.formatParams[i].substring(12));
				}
			}			
		}
	
		// Without a config parameter, sequenceHeader stays null and getConfigPacket returns null.
		if (this.audioSpecificConfig != null) {		
			try
			{
				java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
				os.write(new byte[] { (byte)0xaf, 0x00 });
				os.write(this.audioSpecificConfig);			
	
				this.sequenceHeader = new CVHAMF(0, 0, (short)8, 0);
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
			// the first packet sets the time base
			if (this.started == false) {
				this.started = true;
				this.firstFrameTime = packet.timestamp;
				this.baseTimestamp = pktTimestamp;
			}

			// Example: with clockRate 44100, a timestamp 1024 ticks after the first packet gives
			// 1024000 / 44100 = 23 ms after baseTimestamp, rounded down by integer division.
			long frameTime = ((packet.timestamp - firstFrameTime) * 1000) / this.track.clockRate + this.baseTimestamp;
			
			java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(packet.payload);
			if (bb.remaining() < 2) return;			
			// AU headers length in bits, skipped rounded up to whole bytes
			int size = ((int)(bb.get() & 0xff) << 8) | ((int)bb.get() & 0xff);
			int bits = size;
			int consumes = bits / 8;
			// The skip is rounded up to whole bytes: 16 bits skip 2 bytes, and 13 bits also skip 2
			// bytes.
			if ((bits % 8) != 0) consumes += 1;
			
			// A payload with nothing after the AU headers is dropped.
			if (bb.remaining() <= consumes) return;
			bb.position(bb.position() + consumes);
			
			// Everything after the AU headers becomes one frame; the AU header fields are not used
			// to split it.
			byte[] acdata = new byte[bb.remaining()];
			bb.get(acdata);
						
			java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
			os.write(new byte[] { (byte)0xaf, 0x01 });
			os.write(acdata);
			
			CVHAMF pkt = new CVHAMF(0, frameTime, (short)8, 0);
			pkt.m_data = java.nio.ByteBuffer.wrap(os.toByteArray());

			this.packets.add(pkt);
		}
		catch (java.io.IOException ex)
		{
			ex.printStackTrace();
		}
	}
}
