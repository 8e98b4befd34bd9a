/*
 * Captures PCM audio from a Java Sound line, runs optional filters on each frame, encodes it and
 * sends each encoded frame as an RTMP audio packet to the sink and, if set, to the dispatcher.
 * configure must run before startCapture, because it creates the codec, the audio format, the line
 * and the filter instances that run uses. The capture loop and other threads share two things:
 * options, which is read under its own monitor once per frame for mute, silence, device and filter
 * changes, and the stopped flag, which is guarded by lock. stopCapture ends the loop by closing
 * the line, waits for the thread to finish and then releases the filters.
 */
package com.zenlelin.toolkit;

import com.zenlelin.amf.AmfValue;
import com.zenlelin.amf.FileSource;
import com.zenlelin.amf.RtmpClient;
import com.zenlelin.amf.RtmpPacket;
import com.zenlelin.codec.AudioCodec;
import com.zenlelin.codec.RawCodec;
import com.zenlelin.codec.SpeexCodec;
import com.zenlelin.toolkit.filters.FrameFilter;
import com.zenlelin.toolkit.util.IVHEventHandler;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

public class AudioCaptureThread extends Thread 
{
	/**
	 * Default only; after a successful configure it holds the bit rate that codec.init reports in
	 * parameters[3].
	 */
	protected int bitRate = 32000;
	protected int sampleRate = 16000;
	protected int channels = 1;
	protected int bitsPerSample = 16;
	/**
	 * -1 selects the system default capture line; any other value indexes
	 * AudioSystem.getMixerInfo().
	 */
	protected int deviceIndex = -1;
	protected AudioCodec codec = null;
	protected TargetDataLine line = null;
	protected AudioFormat format = null;
	public MediaSource sink = null;
	public FileSource dispatcher = null;
	public CaptureSettings options = new CaptureSettings();
	public FilterSlot filters[] = null;
	public IVHEventHandler eventHandler = null;
	
	/**
	 * Passed unchanged to dispatcher.write with every packet.
	 */
	protected long baseTime = 0;
	
	/**
	 * Read and written only while holding lock, so run sees a stop request from another thread.
	 */
	protected boolean stopped = false;
	protected Object lock = new Object();
	
	
	AudioCaptureThread()
	{
	}

	@Override
	protected void finalize() throws Throwable 
	{
		stopCapture();		
		super.finalize();
	}

	/**
	 * Returns RESULT_BAD_CHANNEL for a malformed spec or an unknown codec, the negative result of
	 * codec.init, RESULT_RETRY when the format or line is unavailable, and RESULT_OK otherwise.
	 */
	public long configure(String options, String encoderOptions) 
	{
		// A string made only of '&' characters splits to an empty array, which the length check
		// rejects.
		String[] params = options.split("&");
		if(params.length < 1)
			return RtmpClient.RESULT_BAD_CHANNEL;
		
		for(int index = 0; index < params.length; index++)
		{
			String key = params[index];
			String value = null;
			// A token with no colon, or one that starts with a colon, keeps a null value and so
			// leaves the setting unchanged.
			int offset = key.indexOf(':');
			if(offset > 0)
			{
				value = key.substring(offset + 1);
				key = key.substring(0, offset);
			}
			
			if(index == 0)
			{
				if(key.compareTo("dev") != 0)
					return RtmpClient.RESULT_BAD_CHANNEL;

				synchronized(this.options)
				{
					// A device already set in options takes priority over the "dev:" value, so
					// "dev:2" sets index 2 only when options.deviceIndex is still null.
					if(this.options.deviceIndex == null)
					{
						this.options.deviceIndex = -1;
						if(value != null)
							this.options.deviceIndex = Integer.parseInt(value);
					}
				
					deviceIndex = this.options.deviceIndex;				
				}
					
				continue;					
			}

			if(key.compareTo("rate") == 0)
			{
				if(value != null)
				{
					int rate = Integer.parseInt(value);
					// Any other rate is ignored, and the previous value (16000 by default) stays.
					if(rate == 11025 || rate == 22050 || rate == 44100 || rate == 8000 || rate == 16000)
						sampleRate = rate;
				}
			}
			else if(key.compareTo("bits") == 0)
			{
				if(value != null)					
					bitsPerSample = (Integer.parseInt(value) == 16) ? 16 : 8;
			}
			else if(key.compareTo("ch") == 0)
			{
				if(value != null)
					channels = (Integer.parseInt(value) == 2) ? 2 : 1;
			}				
		}
		
		String codecType = "speex";
		String codecOptions = null;
		// For "speex&q:8" the codec type is "speex" and the options are "q:8"; an empty string
		// keeps speex with null options.
		if(encoderOptions.length() > 0)
		{
			codecType = encoderOptions;
			int offset = codecType.indexOf('&');
			if(offset > 0)
			{
				codecOptions = codecType.substring(offset + 1);
				codecType = codecType.substring(0, offset);
			}
		}
		
		codec = new AudioCodec();
		// Only "speex" and "raw" are accepted; any other type returns before init.
		if(codecType.compareTo("speex") == 0)
			codec = new SpeexCodec();
		else if(codecType.compareTo("raw") == 0)
			codec = new RawCodec();
		else
			return RtmpClient.RESULT_BAD_CHANNEL;
		
		if(codecType.compareTo("speex") == 0)
		{
			// Speex always runs at 16 kHz, mono, 16-bit, whatever the parsed options asked for.
			sampleRate = 16000;
			channels = 1;
			bitsPerSample = 16;
		}
		else if(codecType.compareTo("nellymoser") == 0)
		{
			channels = 1;
			bitsPerSample = 16;
		}
		// The array is both input and output: init may change rate, channels or bits, and the
		// values are copied back only when init succeeds.
		int[] parameters = new int[4];
		parameters[0] = sampleRate;
		parameters[1] = channels;
		parameters[2] = bitsPerSample;
		parameters[3] = 0;
		long result = codec.init(parameters, codecOptions);
		if(result < 0)
			return result;
		sampleRate = parameters[0];
		channels = parameters[1];
		bitsPerSample = parameters[2];
		bitRate = parameters[3];
		
		try
		{
			// Samples are signed only when 16-bit, since 8-bit PCM is unsigned, and they are
			// little-endian.
			format = new AudioFormat(sampleRate, bitsPerSample, channels, (bitsPerSample != 8), false);			
			
			DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
			if(!AudioSystem.isLineSupported(info))
				return RtmpClient.RESULT_RETRY;
			
			if(deviceIndex < 0)
				line = (TargetDataLine)AudioSystem.getLine(info);
			else
				line = (TargetDataLine)AudioSystem.getMixer(AudioSystem.getMixerInfo()[deviceIndex]).getLine(info);
		}
		catch(LineUnavailableException e)
		{
			e.printStackTrace();
			return RtmpClient.RESULT_RETRY;
		}
		
		// When a filter class cannot be loaded or created, its slot's filter stays null, and both
		// run and stopCapture skip null filters.
		if(filters != null && filters.length > 0)
		{
			for(int index = 0; index < filters.length; index++)
			{
				try
				{
					// filter classes are loaded by name from their suffix
					filters[index].filter = (FrameFilter)Class.forName("com.zenlelin.toolkit.filters.CPostprocAudio" + filters[index].suffix).newInstance();
					filters[index].filter.setEventHandler(eventHandler);
				}
				catch(Exception e1)
				{					
					filters[index].filter = null;
				}
			}
		}
		
		return RtmpClient.RESULT_OK;
	}
	
	/**
	 * Needs a configured codec; the data rate is in kbit/s, so 32000 becomes 32.0.
	 */
	public void writeMetadata(AmfValue metadata) 
	{
		metadata.children.add(new AmfValue("VHAudioCustom", "audiodevice"));
			
		metadata.children.add(new AmfValue(sampleRate, "audiosamplerate"));
		metadata.children.add(new AmfValue(channels, "audiochannels"));
		metadata.children.add(new AmfValue(codec.getCodecId(), "audiocodecid"));
		metadata.children.add(new AmfValue((double)bitRate / 1000.0f, "audiodatarate"));		
	}

	/**
	 * Thread.start works only once, so a stopped capture cannot be restarted on the same object.
	 */
	public void startCapture(long baseTime) 
	{
		this.baseTime = baseTime;
		stopped = false;
		start();
	}

	/**
	 * Closing the line unblocks a pending read so that run can see the flag; filters are released
	 * only after join, once run no longer calls them.
	 */
	public void stopCapture() 
	{
		synchronized(lock)
		{
			stopped = true;
		}
		
		if(line != null)
		{
			line.stop();
			line.close();
		}
		
		try 
		{
			join();
		}
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		
		if(filters != null)
		{
			for(int index = 0; index < filters.length; index++)
			{
				if(filters[index].filter != null)
				{
					filters[index].filter.release();
					filters[index].filter = null;
				}
			}
		}
	}

	@Override
	public void run() 
	{
		try
		{	
			long position = 0;
			// Holds exactly one codec frame, so a frame size of 320 samples at mono 16-bit gives
			// 640 bytes.
			byte[] buffer = new byte[codec.getFrameSize() * channels * (bitsPerSample / 8)];

			line.open(format);
			line.start();
			
			int index = 0;
			for(;;)
			{				
				// A read may return fewer bytes than asked, so index keeps adding up until the
				// buffer is full.
				index += line.read(buffer, index, buffer.length - index);
	
				// Checked after each read because stopCapture closes the line, which makes a
				// blocked read return.
				synchronized(lock)
				{
					if(stopped)
						break;
				}
				
				if(index == buffer.length)
				{
					// Converts bytes into samples and then into milliseconds: 64000 bytes at mono
					// 16-bit is 32000 samples, which at 16000 Hz gives 2000 ms.
					long time = ((position / (channels * (bitsPerSample / 8))) * 1000) / sampleRate;
					
					boolean muted = false;
					boolean silent = false;
					int newDevice = -1;
					// One snapshot per frame, taken under the options lock, so mute, silence,
					// device and pending filter changes apply together at a frame boundary.
					synchronized(options)
					{
						muted = options.muted;
						silent = options.silent;
						newDevice = options.deviceIndex;
						
						if(filters != null && filters.length > 0)
						{
							for(int index2 = 0; index2 < filters.length; index2++)
							{
								FilterSlot filter = filters[index2];
								filter.activeName = filter.pendingName;
								filter.activeState = filter.pendingState;
							}
						}
					}

					// processFrame runs on every frame with an active state of 1, including muted
					// ones.
					if(filters != null && filters.length > 0)
					{
						for(int index2 = 0; index2 < filters.length; index2++)
						{
							FilterSlot filter = filters[index2];
							if(filter.filter != null && filter.activeState == 1)
								filter.filter.processFrame(buffer, sampleRate, channels, bitsPerSample, time, filter.activeName);
						}
					}	
					
					// A muted frame is neither encoded nor sent, but position still advances, so
					// timestamps keep counting.
					if(!muted)
					{					
						if(silent)
						{
							// Silence is the midpoint value: the byte -128 (0x80) for unsigned
							// 8-bit, and zero for signed 16-bit.
							if(bitsPerSample == 8)
							{
								for(int index2 = 0; index2 < buffer.length; index2++)
									buffer[index2] = -128;
							}
							else
							{
								for(int index2 = 0; index2 < buffer.length; index2++)
									buffer[index2] = 0;								
							}
						}
						else if(filters != null && filters.length > 0)
						{
							for(int index2 = 0; index2 < filters.length; index2++)
							{
								FilterSlot filter = filters[index2];
								if(filter.filter != null && filter.activeState == 1)
									filter.filter.flushFrame(buffer, sampleRate, channels, bitsPerSample, time, filter.activeName);
							}
						}
						
						// The codec may buffer its input; a null output means there is no packet
						// to send for this frame.
						codec.encode(buffer, time);
						long frameTime = codec.getTimestamp();
						
						ByteBuffer encoded = codec.getOutput();
						if(encoded != null)
						{
							RtmpPacket packet = new RtmpPacket();
						
							// Type 8 is the RTMP audio message type.
							packet.type = 8;
							packet.channelId = 5;
							packet.timestamp = frameTime;
							packet.streamId = sink.getStreamId();
								
							// The extra byte holds the one-byte audio tag header that is written
							// before the encoded data.
							packet.body = ByteBuffer.allocate(encoded.remaining() + 1);
							// Rates 8000 and 16000 keep index 0; at 44100 Hz, 16-bit stereo, the
							// header is (id << 4) | 12 | 2 | 1.
							int rate = 0;
							if(sampleRate == 11025)
								rate = 1;
							else if(sampleRate == 22050)
								rate = 2;
							else if(sampleRate == 44100)
								rate = 3;
							// audio tag header: codec id, rate index, sample size and channel flags
							packet.body.put((byte)((codec.getCodecId() << 4) | (rate << 2) | ((bitsPerSample == 16) ? 2 : 0) | ((channels == 2) ? 1 : 0)));
							packet.body.put(encoded);
							packet.body.flip();
							
							// The sink is written unconditionally, so it must be set before
							// capture starts.
							if(dispatcher != null)
								dispatcher.write(packet, baseTime);
							sink.write(packet);
						}						
					}
					
					position += index;
					index = 0;	
					
					// A device change is applied only after a complete frame and after index is
					// reset, so no partial frame carries over to the new line, which reopens with
					// the same format.
					if(newDevice != deviceIndex)
					{
						line.stop();
						line.close();
						deviceIndex = newDevice;

						DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
						if(deviceIndex < 0)
							line = (TargetDataLine)AudioSystem.getLine(info);
						else
							line = (TargetDataLine)AudioSystem.getMixer(AudioSystem.getMixerInfo()[deviceIndex]).getLine(info);

						line.open(format);
						line.start();
					}
				}
			}
		}
		catch(LineUnavailableException e)
		{
			// An exception raised after a stop request ends the thread silently; otherwise the
			// stack trace is printed and the thread also ends.
			synchronized(lock)
			{
				if(stopped)
					return;
			}
			
			e.printStackTrace();
		}
	}
}
