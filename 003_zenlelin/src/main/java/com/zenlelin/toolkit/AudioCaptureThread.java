/*
 * Captures PCM audio from a sound line on its own thread, encodes it in fixed-size blocks and
 * sends each encoded frame as an FLV audio tag to output, and also to listener when one is set.
 * open must run first: it parses the option strings, opens the codec (which may change rate,
 * channels, bits and data rate), gets the line and creates the filter processors. startCapture
 * then runs the loop, which applies filters or silence according to the shared settings and
 * reopens the line when settings.audioDevice changes. stopCapture sets the stop flag under
 * stopLock, closes the line, joins the thread and destroys the processors.
 */
package com.zenlelin.toolkit;

import com.zenlelin.rtmp.AmfValue;
import com.zenlelin.rtmp.BaseSession;
import com.zenlelin.rtmp.FileStream;
import com.zenlelin.rtmp.FlvTag;
import com.zenlelin.svc2.FrameEncoder;
import com.zenlelin.rtmp.audio.RawFrameEncoder;
import com.zenlelin.rtmp.audio.SpeexFrameEncoder;
import com.zenlelin.toolkit.filters.AudioPostprocessor;
import com.zenlelin.toolkit.util.IVHEventHandler;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

public class AudioCaptureThread extends Thread {
	protected int dataRate = 32000;
	protected int sampleRate = 16000;
	protected int channels = 1;
	protected int bitsPerSample = 16;
	/**
	 * A negative value uses AudioSystem.getLine; otherwise it indexes AudioSystem.getMixerInfo().
	 */
	protected int mixerIndex = -1;
	
	protected FrameEncoder codec = null;
	
	protected TargetDataLine dataLine = null;
	protected AudioFormat audioFormat = null;
	
	public ServerTypeSource output = null;
	public FileStream listener = null;
	public CaptureState settings = new CaptureState();
	public AudioFilterSlot[] filters = null;
	public IVHEventHandler eventHandler = null;
	
	protected long startTime = 0;
	
	/**
	 * Guarded by stopLock and checked after each read, so a read released by closing the line ends
	 * the loop.
	 */
	protected boolean stopped = false;
	protected Object stopLock = new Object();
	
	AudioCaptureThread() {
	}
	
	@SuppressWarnings("deprecation")
	protected void finalize() throws Throwable {
		stopCapture();
		super.finalize();
	}
	
	/**
	 * captureOpts is "&"-separated, and its first item must be "dev[:index]"; unknown keys are
	 * ignored. codecOpts is "name&params". Returns S_OK, E_FORMAT, E_DEVICE or the codec's
	 * negative result.
	 */
	public long open(String captureOpts, String codecOpts)
	{
		String[] parsedOpts;
		String od1;
		String od2;
		int pos;
		
		// capture options
		parsedOpts = captureOpts.split("&");
		
		if (parsedOpts.length < 1)
			return BaseSession.E_FORMAT;
		
		for (int i = 0; i < parsedOpts.length; i++)
		{
			od1 = parsedOpts[i];
			od2 = null;
			
			pos = od1.indexOf(':');
			// An item with no colon, or a leading colon, keeps od2 null.
			if (pos > 0)
			{
				od2 = od1.substring(pos + 1);
				od1 = od1.substring(0, pos);
			}
			
			if (i == 0)
			{
				if (od1.compareTo("dev") != 0)
					return BaseSession.E_FORMAT;
				
				synchronized (this.settings)
				{
					// Once settings.audioDevice is set, later "dev" values are ignored.
					if (this.settings.audioDevice == null)
					{
						this.settings.audioDevice = -1;
						
						if (od2 != null)
							this.settings.audioDevice = Integer.parseInt(od2);
					}
					this.mixerIndex = this.settings.audioDevice;
				}
			}
			else if (od1.compareTo("rate") == 0)
			{
				if (od2 != null)
				{
					pos = Integer.parseInt(od2);
					// Any other rate keeps the current value, which is 16000 by default.
					if (pos == 11025 || pos == 22050 || pos == 44100 || pos == 8000 || pos == 16000)
						this.sampleRate = pos;
				}
				
			}
			else if (od1.compareTo("bits") == 0)
			{
				if (od2 != null)
					this.bitsPerSample = (Integer.parseInt(od2) == 16)? 16 : 8;
			}
			else if (od1.compareTo("ch") == 0)
			{
				if (od2 != null)
					this.channels = (Integer.parseInt(od2) == 2)? 2 : 1;
			}
		}
		
		String codecName = "speex";
		String codecParams = null;
		
		if (codecOpts.length() > 0)
		{
			codecName = codecOpts;
			pos = codecName.indexOf('&');
			if (pos > 0)
			{
				codecParams = codecName.substring(pos + 1);
				codecName = codecName.substring(0, pos);
			}
		}
		
		this.codec = new FrameEncoder();
		
		if (codecName.compareTo("speex") == 0)
			this.codec = new SpeexFrameEncoder();
		else if (codecName.compareTo("raw") == 0)
			this.codec = new RawFrameEncoder();
		else
			return BaseSession.E_FORMAT;
		
		// Speex forces 16000 Hz, mono and 16-bit, whatever the capture options asked for.
		if (codecName.compareTo("speex") == 0)
		{
			this.sampleRate = 16000;
			this.channels = 1;
			this.bitsPerSample = 16;
		}
		else if (codecName.compareTo("nellymoser") == 0)
		{
			this.channels = 1;
			this.bitsPerSample = 16;
		}
		
		// In/out array: the codec reads rate, channels and bits, may adjust them, and writes the
		// data rate into the fourth slot.
		int[] pars = {this.sampleRate, this.channels, this.bitsPerSample, 0};
		long result = this.codec.open(pars, codecParams);
		if (result < 0)
			return result;
		
		this.sampleRate = pars[0];
		this.channels = pars[1];
		this.bitsPerSample = pars[2];
		this.dataRate = pars[3];
		
		try
		{
			// Signed for 16-bit and unsigned for 8-bit, little-endian, which matches the silence
			// values written in run.
			this.audioFormat = new AudioFormat(this.sampleRate, this.bitsPerSample, this.channels, this.bitsPerSample != 8, false);
			DataLine.Info info = new DataLine.Info(TargetDataLine.class, this.audioFormat);
			if (!AudioSystem.isLineSupported(info))
				return BaseSession.E_DEVICE;
			if (this.mixerIndex < 0)
				this.dataLine = (TargetDataLine) AudioSystem.getLine(info);
			else
				this.dataLine = (TargetDataLine) AudioSystem.getMixer(
					AudioSystem.getMixerInfo()[this.mixerIndex]).getLine(info);
		}
		catch (LineUnavailableException e1)
		{
			e1.printStackTrace();
			return BaseSession.E_DEVICE;
		}
		
		// create filter classes
		if (this.filters != null && this.filters.length > 0)
		{
			for (int i = 0; i < this.filters.length; i++)
			{
				try {
					// The class name is the fixed prefix plus the slot's suffix. Any load or
					// creation failure leaves the processor null, and run skips null processors.
					this.filters[i].processor = (AudioPostprocessor)Class.forName("com.zenlelin.toolkit.filters.CPostprocAudio"+
						this.filters[i].suffix).newInstance();
					this.filters[i].processor.setEventHandler(this.eventHandler);
				} catch (Exception e1) {
					this.filters[i].processor = null;
				}
			}
		}
		
		return BaseSession.S_OK;
	}
	
	public void addMetadata(AmfValue metaArray)
	{
		metaArray.properties.add(new AmfValue("VHAudioCustom", "audiodevice"));
		
		metaArray.properties.add(new AmfValue(this.sampleRate, "audiosamplerate"));
		metaArray.properties.add(new AmfValue(this.channels, "audiochannels"));
		metaArray.properties.add(new AmfValue(this.codec.getCodecId(), "audiocodecid"));
		// For example, a dataRate of 32000 is reported as 32.0.
		metaArray.properties.add(new AmfValue((double)this.dataRate / 1000., "audiodatarate"));
	}
	
	public void startCapture(long startTime)
	{
		this.startTime = startTime;
		this.stopped = false;
		
		// Thread.start, so each instance can capture only once. startTime is later passed to
		// listener.writeTag.
		start();
	}
	
	public void stopCapture()
	{
		synchronized (this.stopLock)
		{
			this.stopped = true;
		}
		
		if (this.dataLine != null)
		{
			// Closing the line releases a read blocked in run, which then sees stopped and exits.
			this.dataLine.stop();
			this.dataLine.close();
		}

		try {
			this.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		// Processors are destroyed only after join, so none is in use by run.
		if (this.filters != null)
		{
			for (int i = 0; i < this.filters.length; i++)
			{
				if (this.filters[i].processor != null) {
					this.filters[i].processor.destroy();
					this.filters[i].processor = null;
				}
			}
		}
	}

	@Override
	public void run() {
		// number of captured bytes so far
		long ts = 0;
		
		try {
			// The codec block counts sample frames. For example, a block of 320 in mono 16-bit
			// gives 640 bytes.
			final int bufferSize = this.codec.getBufferSize() * this.channels * (this.bitsPerSample / 8);
			byte[] buffer = new byte[bufferSize];
			
			int bufPos = 0;
			
			if (this.dataLine == null)
				return;
			
			// The line buffer holds four blocks. The warning below fires when it is full, meaning
			// processing is falling behind.
			this.dataLine.open(this.audioFormat, buffer.length * 4);
			this.dataLine.start();
			
			boolean audioPaused, pcmSilent;
			int primarySource;
			
			while (true)
			{
				int available = this.dataLine.available();
				if (available == buffer.length * 4)
					System.out.println("JScrCap: warning! very slow sound processing!");
				// A read may return less than asked, so bytes accumulate until a block is full.
				int read = this.dataLine.read(buffer, bufPos, buffer.length - bufPos);
				
				synchronized (this.stopLock)
				{
					if (this.stopped)
						break;
				}
				
				bufPos += read;
				
				if (bufPos == buffer.length)
				{
					// convert the byte count into milliseconds
					long frameTs = ts / (this.channels * (this.bitsPerSample / 8)) * 1000 / this.sampleRate;
					
					// read settings first
					synchronized (this.settings)
					{
						audioPaused = this.settings.audioPaused;
						pcmSilent    = this.settings.pcmSilent;
						primarySource = this.settings.audioDevice;
						
						if (this.filters != null && this.filters.length > 0)
						{
							for (int i = 0; i < this.filters.length; i++)
							{
								// Filter state changes take effect only at block boundaries,
								// copied under the same lock that writers presumably hold.
								this.filters[i].state = this.filters[i].nextState;
								this.filters[i].active = this.filters[i].nextActive;
							}
						}
					}
					
					// analyze sees the raw block on every pass, even while paused or silenced, and
					// before process changes it.
					if (this.filters != null && this.filters.length > 0)
					{
						for (int i = 0; i < this.filters.length; i++)
						{
							if (this.filters[i].processor != null && this.filters[i].active == 1)
								this.filters[i].processor.analyze(buffer, this.sampleRate, this.channels, this.bitsPerSample, frameTs, this.filters[i].state);
						}
					}
					
					// While paused nothing is encoded, but ts still advances below, so timestamps
					// keep their spacing.
					if (!audioPaused)
					{
						if (pcmSilent)
						{
							// put zeros or silence in buffer
							if (this.bitsPerSample == 8)
								for (int i = 0; i < buffer.length; i++)
									buffer[i] = (byte)0x80;
							else
								for (int i = 0; i < buffer.length; i++)
									buffer[i] = 0;
						}
						else if (this.filters != null && this.filters.length > 0)
						{
							for (int i = 0; i < this.filters.length; i++)
							{
								if (this.filters[i].processor != null && this.filters[i].active == 1)
									this.filters[i].processor.process(buffer, this.sampleRate, this.channels, this.bitsPerSample, frameTs, this.filters[i].state);
							}
						}
						
						this.codec.pushData(buffer, frameTs);
						long encodeTs = this.codec.getTimestamp();
						
						// The codec may hold data back. A null result means no frame is ready yet.
						ByteBuffer frame = this.codec.getOutput();
						if (frame != null)
						{
							// FLV audio tag
							FlvTag at = new FlvTag();
							at.tagType = 8;
							at.packetType = 5;
							at.timestamp = encodeTs;
							at.streamId = this.output.getStreamId();
							at.data = ByteBuffer.allocate(frame.remaining() + 1);
							
							int audioCodec = 0;
							
							// 8000 and 16000 Hz map to rate index 0.
							if (this.sampleRate == 11025)
								audioCodec = 1;
							else if (this.sampleRate == 22050)
								audioCodec = 2;
							else if (this.sampleRate == 44100)
								audioCodec = 3;
							
							// The codec id fills the high four bits, the rate index bits 2-3,
							// 16-bit sets bit 1 and stereo bit 0. For example, codec id 11 at
							// 16000 Hz, mono 16-bit gives 11*16+0+2+0 = 178.
							byte ah = (byte)(this.codec.getCodecId() * 16 +
								(audioCodec * 4) +
								((this.bitsPerSample == 16) ? 2 : 0) +
								((this.channels == 2) ? 1 : 0));
							at.data.put(ah);
							
							at.data.put(frame);
							// flip makes readers start at the header byte.
							at.data.flip();

							if (this.listener != null)
								this.listener.writeTag(at, this.startTime);
							this.output.sendTag(at);
						}
					}
					
					ts += bufPos;
					bufPos = 0;
					
					// The device switch is seen only once per block. The new line opens with the
					// default buffer size.
					if (primarySource != this.mixerIndex)
					{
						this.dataLine.stop();
						this.dataLine.close();
						
						this.mixerIndex = primarySource;
						
						DataLine.Info info = new DataLine.Info(TargetDataLine.class, this.audioFormat);
						if (this.mixerIndex < 0)
							this.dataLine = (TargetDataLine) AudioSystem.getLine(info);
						else
							this.dataLine = (TargetDataLine) AudioSystem.getMixer(
								AudioSystem.getMixerInfo()[this.mixerIndex]).getLine(info);
						
						this.dataLine.open(this.audioFormat);
						this.dataLine.start();
					}
				}
			}
		}
		catch (LineUnavailableException e1)
		{
			synchronized (this.stopLock)
			{
				// An exception after stopCapture closed the line is expected and is not printed.
				if (!this.stopped)
				{
					e1.printStackTrace();
				}
			}
		}
	}
}
