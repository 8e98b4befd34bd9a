/*
 * Decodes G.726 RTP audio to 16-bit PCM and re-encodes it as Speex packets. setTrack accepts 8000
 * or 16000 Hz tracks with one or zero channels. It starts a G.726 decoder when the encoding name
 * is "G726-" followed by 16, 24, 32 or 40, and sets up a Speex encoder for 16000 Hz mono. onPacket
 * unpacks and decodes the codewords, doubles samples on 8000 Hz tracks, and encodes each full
 * pcmBuffer into a packet that pollPacket returns oldest first. If no G.726 decoder was started,
 * the encoder may still exist, but onPacket produces nothing.
 */
package com.zenlelin.codec;

import com.zenlelin.media.MetadataChannel;
import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtsp.TrackInfo;

public class SpeexAudioPacketizer implements MetadataChannel {
	protected TrackInfo track = null;
	protected org.xiph.speex.SpeexEncoder encoder = null;
	protected java.nio.ByteBuffer pcmBuffer = null;
	protected long timestamp = 0;
	protected java.util.ArrayList packets = new java.util.ArrayList();
	protected boolean started = false;
	protected long baseFrameTime = 0;
	protected long baseTimestamp = 0;
	
	/**
	 * Bits per G.726 codeword, from 2 to 5, or 0 when no decoder is running.
	 */
	protected int g726Bits = 0;
	protected G726Codec g726Decoder = null;
	
	public void setTrack(TrackInfo track)
	{
		this.track = track;
		
		// check if sample rate supported for encoding
		if (this.track.clockRate == 8000 || this.track.clockRate == 16000)
		{
			// check if channels are supported for encoding
			if (this.track.channels == 1 || this.track.channels == 0) {
				// check RTP encoding for decoder to initialize
				if (this.track.encodingName.startsWith("G726-") == true) {
					String bc = this.track.encodingName.substring(this.track.encodingName.indexOf('-') + 1);
					// A non-numeric suffix makes parseInt throw NumberFormatException out of
					// setTrack. The check below rejects numbers that are out of range or not an
					// exact multiple of 8: "G726-32" gives 4 bits, while "G726-33" also divides to
					// 4 but fails the string comparison.
					int bits = Integer.parseInt(bc) / 8;
					// start decoding pipeline
					if (bits >= 2 && bits <= 5 && bc.compareTo(Integer.toString(bits * 8)) == 0) {
						this.g726Decoder = new G726Codec();
						this.g726Decoder.init(bits);
						this.g726Bits = bits;
					}
				}
			} else return;
		} else return;
		
		this.encoder = new org.xiph.speex.SpeexEncoder();		
		if (this.encoder.init(1, 10, 16000, 1)) {
			// The buffer holds one encoder frame of 16-bit samples; on 8000 Hz tracks, each input
			// sample fills two of them.
			this.pcmBuffer = java.nio.ByteBuffer.allocate(this.encoder.getFrameSize() * 1 * 2);
			this.pcmBuffer.clear();
		} else {
			this.encoder = null;
		}
	}

	public void onPacket(com.zenlelin.media.RtpPacket packet, long pktTimestamp)
	{
		if (this.encoder == null) return;

		if (this.started == false) {
			this.started = true;
			this.baseFrameTime = packet.timestamp;
			this.baseTimestamp = pktTimestamp;
		}
		
		if (this.g726Decoder != null && this.g726Bits > 0) {
			int totalBits = packet.payload.length * 8;
							
			// unpack the G.726 codewords, g726Bits bits each
			int mask = 0xff >> (8 - this.g726Bits);
			// For 3-bit codewords the mask is 0xff >> 5 = 7. The loop bound keeps every codeword
			// fully inside the payload, so reading the next byte below never runs past the end,
			// and trailing bits shorter than a codeword are ignored.
			for (int i = 0; (i + this.g726Bits) <= totalBits; i += this.g726Bits) {
				
				if (this.pcmBuffer.position() == 0) {
					// i / g726Bits is the sample index within the packet; at 8000 Hz, sample 80 is
					// 10 ms after the packet's RTP time.
					this.timestamp = ((i / this.g726Bits + packet.timestamp - baseFrameTime) * 1000) / this.track.clockRate + this.baseTimestamp;
				}
							
				int bytei = i / 8;
				int biti = i % 8;
				// Codewords are read from the low bits of each byte upward. With 3 bits at i = 6,
				// two bits come from the top of byte 0, and the third comes from the lowest bit of
				// the next byte, shifted up by 2.
				int b = (int)(packet.payload[bytei] & 0xff) >> biti;
				if ((8 - biti) < this.g726Bits) {				
					b |= ((int)(packet.payload[bytei + 1] & 0xff) << (8 - biti));
				}				
				// decode
				short val = this.g726Decoder.decode(b & mask);
				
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
					// The buffer is full here, so the whole frame is passed, and clear() then
					// reuses the same array for the next frame.
					this.encoder.processData(this.pcmBuffer.array(), 0, this.pcmBuffer.position());
					this.pcmBuffer.clear();
					
					CVHAMF pkt = new CVHAMF(0, this.timestamp, (short)8, 0);
					pkt.m_data = java.nio.ByteBuffer.allocate(1 + this.encoder.getProcessedDataByteSize());
					pkt.m_data.clear();
					pkt.m_data.put(0, (byte)0xb2);
					this.encoder.getProcessedData(pkt.m_data.array(), 1);
					
					this.packets.add(pkt);
				}				
			}
		}
	}
	
	@Override
	public CVHAMF pollPacket() {
		return (this.packets.size() > 0 ? (CVHAMF)this.packets.remove(0) : null);
	}
	
	@Override
	public CVHAMF getConfigPacket() {
		return null;
	}
	
	@Override
	public void setMetadata(CVHAMFData amfData) {
		if (this.track == null) return;
		
		// These values describe the Speex output format rather than the incoming G.726 track.
		amfData.m_array.add(new CVHAMFData("VHAudioCustom", "audiodevice"));
		amfData.m_array.add(new CVHAMFData(16000.0, "audiosamplerate")); // for encoding
		amfData.m_array.add(new CVHAMFData(1.0, "audiochannels")); // for encoding
		amfData.m_array.add(new CVHAMFData(11.0, "audiocodecid"));
	}
}
