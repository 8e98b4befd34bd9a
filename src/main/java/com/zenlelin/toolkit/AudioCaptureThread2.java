/*
 * Captures raw audio from a sound line, slices it into codec-sized frames and sends each encoded
 * frame as a type-8 tag to an output stream and, optionally, a recorder. configure() must run
 * first: it parses the device and format options, builds the encoder, opens the line and loads
 * filters. startCapture() then runs the loop in this thread, which reads the device choice, mute
 * flags and filter parameters from the shared state object once per frame. shutdown() stops the
 * loop by setting the flag under the lock and closing the line, then waits for the thread to end.
 */
package com.zenlelin.toolkit;

import com.zenlelin.rtmp.FlvRecorder;
import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.RtmpClient;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtmp.codec.CCodecAudioAAC;
import com.zenlelin.rtmp.codec.CCodecAudioAACW7;
import com.zenlelin.rtmp.encoder.Encoder;
import com.zenlelin.rtmp.encoder.RawEncoder;
import com.zenlelin.rtmp.encoder.SpeexAudioEncoder;
import com.zenlelin.toolkit.filters.FrameFilter;
import com.zenlelin.toolkit.util.IVHEventHandler;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

public class AudioCaptureThread2 extends Thread
{
	protected int dataRate = 32000;
	protected int sampleRate = 16000;
	protected int channels = 1;
	protected int bitsPerSample = 16;
	/**
	 * Audio tag byte put in front of every payload; it is built in configure() from the final
	 * codec settings.
	 */
	protected byte header = 0;
	
	/**
	 * Negative selects the default line; otherwise an index into AudioSystem.getMixerInfo().
	 */
	protected int deviceIndex = -1;
	
	protected Encoder codec = null;
	protected TargetDataLine line = null;
	protected AudioCaptureThread input = null;
	protected AudioFormat format = null;
	
	public FrameOutput stream = null;
	public FlvRecorder recorder = null;
	/**
	 * Also locked by other users of the shared state; the loop copies its fields inside
	 * synchronized(state).
	 */
	public SharedObjectCode state = new SharedObjectCode();
	
	public FilterSlot[] filters = null;
	
	public IVHEventHandler eventHandler = null;
	
	/**
	 * Stream start time given to startCapture(); it goes unchanged to recorder.recordTag for every
	 * frame.
	 */
	protected long timestamp = 0;
	
	protected boolean stopped = false;
	protected Object lock = new Object();
	
	AudioCaptureThread2()
	{
	}
	
	@Override
	protected void finalize()throws Throwable
	{
		shutdown();
		super.finalize();
	}
	
	/**
	 * Takes options as "dev:N&rate:R&bits:B&ch:C", and "dev" must come first. For example
	 * "dev:1&rate:44100&ch:2" selects mixer 1 at 44100 Hz stereo. Returns STATUS_OK on success,
	 * ERROR_BAD_STATE for a bad option list or unknown codec, and STATUS_PENDING when the format
	 * or line can't be opened.
	 */
	public long configure(String url,String codecName) {
		String[] opts = url.split("&");
		
		if (opts.length < 1) return RtmpClient.ERROR_BAD_STATE;
		
		int p;
		
		for(int i=0; i<opts.length; i++) {
			
			String var = opts[i]; 
			String val = null;
			
			p = var.indexOf(':'); 
			if (p > 0) { val = var.substring(p+1); var = var.substring(0, p); }
			
			if (i == 0) {
				if (var.compareTo("dev") != 0) return RtmpClient.ERROR_BAD_STATE;
				
				// The first configure() to run fixes the shared device. Later calls adopt the
				// stored value instead of their own "dev" value.
				synchronized(state) {
					if (state.audioDevice == null) {
						state.audioDevice = -1;
						if (val != null) state.audioDevice = Integer.parseInt(val);
					}
					deviceIndex = state.audioDevice;
				}
				
				continue;
			} 
			
			if (var.compareTo("rate") == 0) {
				if (val != null) {
					int rate = Integer.parseInt(val);
				
					// Rates outside this list are ignored and the previous sampleRate stays.
					if (rate == 11025 || rate == 22050 || rate == 44100 || rate == 8000 || rate == 16000 || rate == 48000) {
						sampleRate = rate;
					}
				}
				continue;
			} 
			
			if (var.compareTo("bits") == 0) {
				// Any value other than 16 becomes 8. In the same way, any channel count other than
				// 2 becomes 1 below.
				if(val != null) { bitsPerSample = Integer.parseInt(val) == 16?16:8; }
				continue;
			} 
			
			if (var.compareTo("ch") == 0) {
				if(val != null) channels = Integer.parseInt(val) == 2?2:1;
				continue;
			}
		}

		String codecDescr = "speex";
		String codecOpts = null;
		
		// The codec name may carry options after '&', for example "aac&x" passes "x" to init(). An
		// empty name keeps "speex".
		if (codecName.length() > 0) {
			codecDescr = codecName;
			p = codecDescr.indexOf('&');
			if (p > 0) {
				codecOpts = codecDescr.substring(p+1);
				codecDescr = codecDescr.substring(0,p);
			}
		}
		
		codec = new Encoder();

		if (codecDescr.compareTo("speex") == 0) codec = new SpeexAudioEncoder();
		else if (codecDescr.compareTo("aac") == 0) codec = new CCodecAudioAAC();
		else if (codecDescr.compareTo("w7aac") == 0) codec = new CCodecAudioAACW7();
		else if (codecDescr.compareTo("raw") == 0) codec = new RawEncoder();
		else return RtmpClient.ERROR_BAD_STATE;
		
		if (codecDescr.compareTo("speex") == 0) { sampleRate = 16000; channels = 1; bitsPerSample = 16; }
		else if (codecDescr.compareTo("aac") == 0 || codecDescr.compareTo("w7aac") == 0) { bitsPerSample = 16; }
		else if (codecDescr.compareTo("nellymoser") == 0) { channels = 1; bitsPerSample = 16; }
		
		// init() may change rate, channels and sample size in place and fills slot 3 with the data
		// rate. The fields are read back from this array afterwards.
		int[] rates = new int[4]; rates[0] = sampleRate; rates[1] = channels; rates[2] = bitsPerSample; rates[3] = 0;
		
		long err = codec.init(rates, codecOpts);	
		if (err < 0) return err;

		sampleRate = rates[0];
		channels = rates[1];
		bitsPerSample = rates[2];
		dataRate = rates[3];
		
		try {
			// 8-bit samples are unsigned and wider ones signed, both little-endian. The loop's
			// silence values depend on this.
			format = new AudioFormat(sampleRate, bitsPerSample, channels, bitsPerSample != 8, false);
			DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
			if (!AudioSystem.isLineSupported(info)) return RtmpClient.STATUS_PENDING;
			if (deviceIndex < 0) line = (TargetDataLine) AudioSystem.getLine(info);
			else line = (TargetDataLine) AudioSystem.getMixer(AudioSystem.getMixerInfo()[deviceIndex]).getLine(info);
		} catch (LineUnavailableException e) {
			e.printStackTrace();
			return RtmpClient.STATUS_PENDING;
		}
		
		// Only 11025, 22050 and 44100 get a nonzero index; 8000, 16000 and 48000 all map to 0.
		int sampleRateIndex = 0;
		if (sampleRate == 11025) sampleRateIndex = 1;
		else if (sampleRate == 22050) sampleRateIndex = 2;
		else if (sampleRate == 44100) sampleRateIndex = 3;
		
		// first byte of every audio frame: codec id, rate index, sample size and channel flags
		int codecId = codec.getCodecId();
		// With 22050 Hz, 16-bit stereo, the low nibble is 0b1000 | 0b10 | 1 = 0b1011, and the
		// codec id fills the high nibble.
		header = (byte)((codecId<<4) | (sampleRateIndex<<2) | ((bitsPerSample==16?0b10:0)) | ((channels==2?1:0)) | ((codecId==10?0b1111:0)));
		
		input = new AudioCaptureThread();
		
		if (filters != null && filters.length > 0) {
			for(int i=0; i<filters.length; i++) {
				try {
					// Filter classes are found by name suffix. A class that fails to load leaves a
					// null filter, which the loop skips.
					filters[i].filter = (FrameFilter) Class.forName("com.zenlelin.toolkit.filters.CPostprocAudio" + filters[i].filterName).newInstance();
					filters[i].filter.setEventHandler(eventHandler);
				} catch (Exception e) {
					filters[i].filter = null;
				}
			}
		}
		
		return RtmpClient.STATUS_OK;
	}
	
	public void addMetadata(CVHAMFData meta) {
		meta.m_array.add(new CVHAMFData("VHAudioCustom", "audiodevice"));
		meta.m_array.add(new CVHAMFData(sampleRate, "audiosamplerate"));
		meta.m_array.add(new CVHAMFData(channels, "audiochannels"));
		meta.m_array.add(new CVHAMFData(codec.getCodecId(), "audiocodecid"));
		// The data rate from the codec is divided by 1000 for the metadata value.
		meta.m_array.add(new CVHAMFData(dataRate / 1000.0 , "audiodatarate"));
	}
	
	public void startCapture(long stamp) {
		timestamp = stamp;
		stopped = false;
		start(); 
	}
	
	public void shutdown() {
		// Stopping the line below also unblocks a pending read, so the loop sees the flag right
		// after its read returns.
		synchronized(lock) { stopped = true; }
		if (input != null) input.shutdown();
		if (line != null) { line.stop(); line.close(); }
		// join() returns at once if the thread was never started.
		try { join(); } catch (InterruptedException e) { e.printStackTrace(); }
		
		if (filters != null) {
			for(int i=0; i<filters.length;i++) {
				if (filters[i].filter != null) {
					filters[i].filter.destroy();
					filters[i].filter = null;
				}
			}
		}
	}
	
	/**
	 * Sends the codec's pending output as a one-time header frame. An empty buffer is moved to its
	 * limit so it isn't sent again, and nothing is emitted.
	 */
	protected void sendHeader(long recTime, long timestamp) {
		
		if (codec == null) return;

		ByteBuffer header_buf = codec.getOutput();
		
		if (header_buf == null || header_buf.remaining() <= 0) { if (header_buf != null) header_buf.position(header_buf.limit()); return; }
		
		CVHAMF tag = new CVHAMF();
		tag.m_bType = 8;
		tag.m_lNo = 5;
		tag.m_dwTimestamp = timestamp;
		tag.m_dwStreamN = stream.getStreamNumber();
		
		tag.m_data = ByteBuffer.allocate(header_buf.remaining() + 1);
		tag.m_data.put(header);
		tag.m_data.put(header_buf);
		tag.m_data.flip();
		
		eventHandler.VHEvent(null, "[info]", String.format("sending header frame - sz: %d, time: %d", tag.m_data.limit(), tag.m_dwTimestamp));
		
		// The recorder gets an explicit recording time here, unlike the per-frame recordTag calls.
		if (recorder != null) recorder.recordTagAt(tag, recTime, true);
		stream.sendFrame(tag);
	}
	
	@Override
	public void run()
	{
		try {
			
			long total = 0;
			
	    	// Bytes per sample frame, for example 2 bytes for 16-bit mono. It turns the byte count
	    	// into a sample count for timestamps.
	    	int bytesPerFrame = (bitsPerSample / 8) * channels;
	    	int offset = 0;
			
			// Sized to one codec frame, for example 160 samples × 1 channel × 2 bytes = 320 bytes.
			byte[] frame = new byte[codec.getFrameSize() * channels * (bitsPerSample/8)];

			if (line == null) return;
			
            // The line buffer holds four frames. When available() reaches that size, the buffer is
            // full and capture is falling behind.
            line.open(format, frame.length*4);
            line.start();
			
            input.open(line, frame.length);
            
			while(true) {

				if (line.available() == frame.length*4) System.out.println("JScrCap: warning! very slow sound processing!");

				// A read can return less than requested. Bytes build up until the frame is full.
				offset += input.read(frame, offset, frame.length - offset);

				synchronized(lock) {
					if (stopped) return;
				}
				
				if (offset == frame.length) {
					
					// Capture time in ms from the total bytes so far. For example, 32000 bytes at
					// 16-bit mono 16000 Hz gives 16000 samples, which is 1000 ms.
					long istamp = (total / bytesPerFrame) * 1000 / sampleRate;
					int dev = deviceIndex;
					boolean mute;
					boolean mutemics;
					
					// The flags and the pending filter parameters are copied under the state lock,
					// so each frame uses one consistent set.
					synchronized(state) {
						mute = state.audioMuted;
						mutemics = state.micMuted;
						dev = state.audioDevice;
						if (filters != null && filters.length > 0) {
							for(int i=0; i<filters.length; i++) {
								filters[i].activeParam = filters[i].pendingParam;
								filters[i].activeEnabled = filters[i].pendingEnabled;
							}
						}
					}
					
					if (filters != null && filters.length > 0) {
						for(int i=0; i<filters.length; i++) {
							// analyze() sees the raw captured samples before muting or processing.
							if (filters[i].filter != null && filters[i].activeEnabled == 1) filters[i].filter.analyze(frame, sampleRate, channels, bitsPerSample, istamp, filters[i].activeParam);
						}
					}
					
					// A full mute skips encoding entirely, but total still advances so later
					// timestamps follow real capture time.
					if (!mute) {
					
						// muted microphones still send silence
						if (mutemics) {
							// Silence is the midpoint: 128 (byte -128) for unsigned 8-bit and 0
							// for signed 16-bit.
							if (bitsPerSample == 8) { for(int i=0; i<frame.length; i++) frame[i] = -128; }
							else { for(int i=0; i<frame.length; i++) frame[i] = 0; }
						} else if (filters != null && filters.length > 0) {
							for(int i=0; i<filters.length; i++) {
								if (filters[i].filter != null && filters[i].activeEnabled == 1) filters[i].filter.process(frame, sampleRate, channels, bitsPerSample, istamp, filters[i].activeParam);
							}
						}
						
						codec.encode(frame, istamp);
	
						// The tag takes the codec's own timestamp, not istamp. A codec may keep
						// samples back, and then getOutput() returns null and nothing is sent.
						long otimestamp = codec.getTimestamp();
						ByteBuffer output = codec.getOutput();
					
						if (output != null) {
							CVHAMF tag = new CVHAMF();
							tag.m_bType = 8;
							tag.m_lNo = 5;
							tag.m_dwTimestamp = otimestamp;
							tag.m_dwStreamN = stream.getStreamNumber();
							
							tag.m_data = ByteBuffer.allocate(output.remaining() + 1);
							tag.m_data.put(header);
							tag.m_data.put(output);
	
							tag.m_data.flip();
							if (this.recorder != null) this.recorder.recordTag(tag, timestamp);
							stream.sendFrame(tag);
						}
					}
					
					total += offset;
					offset = 0;
				
					// reopen the line on the newly selected capture device
					if (dev != deviceIndex) {
						input.shutdown();
						line.stop();
						line.close();
						deviceIndex = dev;
						
						DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
						if (deviceIndex < 0) line = (TargetDataLine) AudioSystem.getLine(info);
						else line = (TargetDataLine) AudioSystem.getMixer(AudioSystem.getMixerInfo()[deviceIndex]).getLine(info);
						
						input = new AudioCaptureThread();
						
						line.open(format, frame.length*4);
						line.start();
						input.open(line, frame.length);
					}
				}
			}
		} catch (LineUnavailableException e) {
			// Errors raised after shutdown() closed the line are expected and not reported.
			synchronized(lock) { if (stopped) return; }
			e.printStackTrace();
		}
	}
}
