package com.zenlelin.toolkit.filters;

import com.zenlelin.toolkit.util.IVHEventHandler;

public class CPostprocAudioGain implements FrameFilter {

	// Members
	
	protected long lastActiveTime = 0;
	
	
	// Public API
	
	public void setEventHandler(IVHEventHandler eventHandler) {
		
	}
	
	public void processFrame(
			byte[] hbuffer,
			int samplerate,
			int channels,
			int depth,
			long timems,
			String options
			) {
		
	}
	
	/**
	 * Acts as a noise gate. The buffer is silenced once no sample has passed the gain threshold
	 * for at least lat milliseconds.
	 */
	public void flushFrame(
			byte[] hbuffer,
			int samplerate,
			int channels,
			int depth,
			long timems,
			String options
			) {

		int gainthreshold = 0;
		long latencythreshold = 1000;
		
		// Options look like "gain:3&lat:500". Unknown keys are ignored, and a key without ':' has
		// no value. A non-numeric value throws NumberFormatException.
		String[] opts = options.split("&");
		
		for (int i=0; i<opts.length; i++) {
			String key = opts[i];
			String val = null;
			
			int colonidx = key.indexOf(':');
			if (colonidx >= 0) {
				val = key.substring(colonidx + 1);
				key = key.substring(0, colonidx);
			}

			if (key.compareTo("gain")==0) {
				if (val != null)
					gainthreshold = Integer.parseInt(val);
			} else if (key.compareTo("lat")==0) {
				if (val != null)
					latencythreshold = Integer.parseInt(val);
			}

		}
		
		boolean isActive = false;
				
		if (depth==8) {
			for (int i=0; i<hbuffer.length; i++) {
				// 8-bit audio is unsigned, with silence at 128.
				int sample = hbuffer[i] & 0xFF;
				if (Math.abs(sample - 128) > gainthreshold) {
					isActive = true;
					break;
				}
			}
		} else if (depth>8 && depth%8 == 0) {
			int bytesperchannel = depth / 8;
			// Only the last byte of each sample is checked (the most significant one for little-endian data)
			for (int i=bytesperchannel-1; i<hbuffer.length; i+=bytesperchannel) {
				// This is a signed byte from -128 to 127. With gain 0, a 16-bit sample of 200 has
				// high byte 0 and counts as silent.
				int sample = hbuffer[i];
				if (Math.abs(sample) > gainthreshold) {
					isActive = true;
					break;
				}
			}
		}
		
		// Silence shorter than the latency passes unchanged. Any active frame restarts the timer.
		if (!isActive) {
			if (timems - lastActiveTime >= latencythreshold) {
				
				if (depth==8) {
					// 0x80 is silence for unsigned 8-bit. Wider depths are signed, so they use 0.
					for (int i=0; i<hbuffer.length; i++)
							hbuffer[i] = (byte) 0x80;
					
				} else if (depth>8 && depth%8 == 0) {

					for (int i=0; i<hbuffer.length; i++)
						hbuffer[i] = 0;
					
				}
			}
		} else
			lastActiveTime = timems;
		
	}
	
	public void release() {
		
	}
	

}
