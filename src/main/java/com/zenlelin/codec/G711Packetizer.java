/*
 * Turns G.711 mu-law (PCMU) or A-law (PCMA) RTP audio into Speex packets. Each payload byte is
 * decoded to a 16-bit sample and written little-endian into pcmBuffer, twice for 8000 Hz tracks so
 * the stream reaches 16000 Hz. Each time the buffer fills, it is encoded and queued with a
 * millisecond timestamp taken at the frame's first sample. setTrack decides whether encoding
 * happens at all: if the rate or channel count is unsupported, or encoder setup fails, encoder
 * stays null and onPacket drops everything. pollPacket hands out queued packets oldest first.
 */
package com.zenlelin.codec;

import com.zenlelin.media.MetadataChannel;
import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtsp.TrackInfo;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.xiph.speex.SpeexEncoder;

public class G711Packetizer implements MetadataChannel {
	protected TrackInfo track = null;
	protected SpeexEncoder encoder = null;
	protected ByteBuffer pcmBuffer = null;
	protected long timestamp = 0;
	protected ArrayList packets = new ArrayList();
	protected boolean started = false;
	protected long baseFrameTime = 0;
	protected long baseTimestamp = 0;
	
	public void setTrack(TrackInfo track)
	{
		this.track = track;
		
		// check if sample rate supported for encoding
		if (this.track.clockRate == 8000 || this.track.clockRate == 16000)
		{
			// check if channels are supported for encoding
			if (this.track.channels != 1) return;
		} else return;
		
		this.encoder = new SpeexEncoder();		
		if (this.encoder.init(1, 10, 16000, 1)) {
			// The buffer holds one encoder frame of 16-bit samples, at two bytes each.
			this.pcmBuffer = ByteBuffer.allocate(this.encoder.getFrameSize() * 1 * 2);
			this.pcmBuffer.clear();
		} else {
			this.encoder = null;
		}
	}

	public static int alawDecode(byte encoded) {
		// Example: 0xD5 xor 0x55 is 0x80, so segment and quantization are 0. That gives (0 << 1) +
		// 1 = 1, shifted left by 3 to 8, and the set top bit keeps the result positive.
		int adjusted = 0xFF & encoded ^ 0x55;
		int quantization = adjusted & 0x0F;
		int subSegment = (adjusted & 0x70) >> 4;
		int delinPCM = (quantization << 1) + 1;
		if (subSegment != 0) {
			delinPCM += 0x20;
			delinPCM <<= subSegment + 2;
		} else {
			delinPCM <<= 3;
		}
		if ((adjusted & 0x80) == 0) {
			// Negative
			delinPCM = -delinPCM;
		}
		return delinPCM;
	}

	public static int ulawDecode(byte encoded) {

		// Example: 0xFF inverts to a low byte of 0x00, giving 0x84 shifted by 0, minus 0x84, which
		// is 0. Only the low eight bits of the inverted int are read, so the flipped upper bits do
		// not matter.
		int inter = 0xFF & encoded;
		inter = ~inter;
		int quantization = inter & 0x0F;
		int subSegment = (inter & 0x70) >> 4;
		int delinPCM = (quantization << 3) + 0x84;
		delinPCM <<= subSegment;
		if ((inter & 0x80) != 0) {
			// Negative
			delinPCM = 0x84 - delinPCM;
		} else {
			delinPCM = delinPCM - 0x84;
		}
		return delinPCM;
	}
	
	public void onPacket(com.zenlelin.media.RtpPacket packet, long pktTimestamp)
	{
		if (this.encoder == null) return;
		
		if (this.started == false) {
			this.started = true;
			this.baseFrameTime = packet.timestamp;
			this.baseTimestamp = pktTimestamp;
		}
		
		// Other encoding names produce no packets, though the first packet still fixes the time
		// base.
		if (this.track.encodingName.compareTo("PCMU") == 0 || this.track.encodingName.compareTo("PCMA") == 0) {
			boolean ulaw = (this.track.encodingName.compareTo("PCMU") == 0);
		
			for (int i = 0; i < packet.payload.length; i++) {
			
				if (this.pcmBuffer.position() == 0) {
					// Each payload byte is one sample, so i is the sample offset inside the
					// packet; on an 8000 Hz track, byte 80 of a packet at the base time is stamped
					// 10 ms after baseTimestamp.
					this.timestamp = ((i + packet.timestamp - baseFrameTime) * 1000) / this.track.clockRate + this.baseTimestamp;
				}
			
				
				int val = (ulaw == true ? ulawDecode(packet.payload[i]) : alawDecode(packet.payload[i]));		
			
				// re-sampling
				this.pcmBuffer.put((byte)(val & 0xff));
				this.pcmBuffer.put((byte)((val & 0xff00) >> 8));				
				if (this.track.clockRate == 8000) {	// 8000 is upsampled to 16000 by repeating each sample
					// duplicate put again
					this.pcmBuffer.put((byte)(val & 0xff));
					this.pcmBuffer.put((byte)((val & 0xff00) >> 8));
				}
				
				// feed to encoder
				if (this.pcmBuffer.remaining() == 0) {
					// This runs only when the buffer is exactly full, so position() here equals
					// its capacity.
					this.encoder.processData(this.pcmBuffer.array(), 0, this.pcmBuffer.position());
					this.pcmBuffer.clear();
					
					CVHAMF pkt = new CVHAMF(0, this.timestamp, (short)8, 0);
					pkt.m_data = java.nio.ByteBuffer.allocate(1 + this.encoder.getProcessedDataByteSize());
					pkt.m_data.clear();
					// The first byte of the packet is a fixed header byte, and the encoded frame
					// is copied in after it.
					pkt.m_data.put(0, (byte)0xb2);
					this.encoder.getProcessedData(pkt.m_data.array(), 1);
					
					this.packets.add(pkt);
				}				
			}
		}
	}
	
	@Override
	public void setMetadata(CVHAMFData amfData) {
		if (this.track == null) return;
		
		amfData.m_array.add(new CVHAMFData("VHAudioCustom", "audiodevice"));
		// These values describe the encoder's output, not the incoming track, because samples are
		// resampled to 16000 Hz mono.
		amfData.m_array.add(new CVHAMFData(16000.0, "audiosamplerate")); // for encoding
		amfData.m_array.add(new CVHAMFData(1.0, "audiochannels")); // for encoding
		amfData.m_array.add(new CVHAMFData(11.0, "audiocodecid"));
	}
	
	@Override
	public CVHAMF pollPacket() {
		return (this.packets.size() > 0 ? (CVHAMF)this.packets.remove(0) : null);
	}
	
	@Override
	public CVHAMF getConfigPacket() {
		// This stream produces no separate configuration packet.
		return null;
	}
}
