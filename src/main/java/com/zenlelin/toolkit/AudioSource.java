package com.zenlelin.toolkit;

import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtmp.FlvRecorder;
import com.zenlelin.rtmp.RtmpClient;
import com.zenlelin.rtmp.encoder.Encoder;
import com.zenlelin.rtmp.encoder.RawEncoder;
import com.zenlelin.rtmp.encoder.SpeexAudioEncoder;
import com.zenlelin.toolkit.util.IVHEventHandler;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * Captures audio frames from a sound line, runs them through filters, encodes them and sends each
 * packet to the stream and optional file writer.
 */
public class AudioSource extends Thread {
    // settings
    protected int bitRate = 32000;
    protected int sampleRate = 16000;
    protected int channels = 1;
    protected int sampleBits = 16;
    
    protected int mixerIndex = -1;
    
    // main members
    protected Encoder encoder = null;
    protected TargetDataLine line = null;
    protected AudioCaptureThread reader = null;
    protected AudioFormat format = null;
    
    // passed variables
    public ServerConnection stream = null;
    public FlvRecorder publisher = null;
    public SharedObjectCode state = new SharedObjectCode();
    public FilterSlot[] filters = null;
    
    // event handler
    public IVHEventHandler eventHandler = null;
    
    // thread handling members
    protected long baseTime = 0;
    
    protected boolean stopped = false;
    protected Object lock = new Object();

    AudioSource() {}

    protected void finalize() throws Throwable {
        stopCapture();
        super.finalize();
    }
    
    public long configure(String options, String codecName) {
        // split drops trailing empty strings, so an options string made only of '&' gives no
        // entries.
        String [] opts = options.split("&");
        if (opts.length < 1)
            return RtmpClient.ERROR_BAD_STATE;
        
        for(int i = 0; i < opts.length; i++) {
            String s = opts[i];
            String value = null;
            int pos = s.indexOf(':');
            if (pos > 0) {
                value = s.substring(pos + 1);
                s = s.substring(0, pos);
            }
            if (i == 0) {
                // The first entry must be "dev", optionally with ":index" after it.
                if (s.compareTo("dev") != 0)
                    return RtmpClient.ERROR_BAD_STATE;
                synchronized (state) {
                    // The device index is set only once; later configure calls reuse the index
                    // already stored in the shared state.
                    if (state.audioDevice == null) {
                        state.audioDevice = -1;
                        if (value != null)
                            state.audioDevice = Integer.parseInt(value);
                    }
                    mixerIndex = state.audioDevice;
                }
            }
            else {
                if (s.compareTo("rate") == 0) {
                    if (value != null) {
                        int rv = Integer.parseInt(value);
                        // Unlisted rates are ignored and the previous rate is kept.
                        if (rv == 11025 || rv == 22050 || rv == 44100 || rv == 8000 || rv == 16000)
                            sampleRate = rv;
                    }
                } else if (s.compareTo("bits") == 0) {
                    if (value != null)
                        sampleBits = (Integer.parseInt(value) == 16 ? 16 : 8);
                } else if (s.compareTo("ch") == 0) {
                    if (value != null)
                        channels = (Integer.parseInt(value) == 2 ? 2 : 1);
                }
            }
        }
        
        options = "speex";
        
        // An empty codec name falls back to speex; text after '&' is passed to the encoder as
        // parameters.
        if (codecName.length() > 0) {
            options = codecName;
        }
        
        String param = null;
        
        int pos = options.indexOf('&');
        if (pos > 0) {
            param = options.substring(pos + 1);
            options = options.substring(0, pos);
        }
        
        encoder = new Encoder();
        if (options.compareTo("speex") == 0) {
            encoder = new SpeexAudioEncoder();
        }
        else if (options.compareTo("raw") == 0) {
            encoder = new RawEncoder();
        }
        else
            return RtmpClient.ERROR_BAD_STATE;
        
        if (options.compareTo("speex") == 0) {
            // Speex always runs at 16000 Hz, mono, 16-bit, whatever the options asked for.
            sampleRate = 16000;
            channels = 1;
            sampleBits = 16;
        }
        else if (options.compareTo("nellymoser") == 0) {
            channels = 1;
            sampleBits = 16;
        }
        
        int [] sample_info = new int[4];
        sample_info[0] = sampleRate;
        sample_info[1] = channels;
        sample_info[2] = sampleBits;
        sample_info[3] = 0;
        long res = encoder.open(sample_info, param);
        if (res < 0)
            return res;
        
        // The encoder may change the values in place, so they are read back, and the bit rate
        // comes from slot 3.
        sampleRate = sample_info[0];
        channels = sample_info[1];
        sampleBits = sample_info[2];
        bitRate = sample_info[3];
        
        try {
            // 8-bit samples are unsigned, and wider samples are signed; all are little-endian.
            format = new AudioFormat((float)sampleRate, sampleBits, channels, sampleBits != 8, false);
            
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);

            if (AudioSystem.isLineSupported(info) == false)
                return RtmpClient.STATUS_PENDING;
            
            if (mixerIndex < 0)
                line = (TargetDataLine) AudioSystem.getLine(info);
            else {
                // A non-negative index must be lower than the number of installed mixers.
                Mixer mixer = AudioSystem.getMixer(AudioSystem.getMixerInfo()[mixerIndex]);
                line = (TargetDataLine) mixer.getLine(info);
            }
            
        } catch (LineUnavailableException e) {
            e.printStackTrace();
            return RtmpClient.STATUS_PENDING;
        }
        
        reader = new AudioCaptureThread();
        
        if (filters != null && filters.length > 0) {
            for(int i = 0; i < filters.length; i++) {
                try {
                    // Each filter class is looked up by name; if it fails to load, the filter
                    // stays null and capture skips it.
                    filters[i].filter = (com.zenlelin.toolkit.filters.FrameFilter) Class.forName("com.zenlelin.toolkit.filters.CPostprocAudio" + filters[i].filterName).newInstance();
                    filters[i].filter.setEventHandler(eventHandler);
                } catch (Exception e) {
                    filters[i].filter = null;
                }
            }
        }
        
        return RtmpClient.STATUS_OK;
    }
    
    public void addMetadata(CVHAMFData result) {
        result.m_array.add(new CVHAMFData("VHAudioCustom", "audiodevice"));
        result.m_array.add(new CVHAMFData(sampleRate, "audiosamplerate"));
        result.m_array.add(new CVHAMFData(channels, "audiochannels"));
        result.m_array.add(new CVHAMFData(encoder.getCodecId(), "audiocodecid"));
        // Reported in kbit/s, so 32000 gives 32.0. It needs configure to have set the encoder
        // first.
        result.m_array.add(new CVHAMFData(bitRate / 1000.0, "audiodatarate"));
    }
    
    public void startCapture(long baseTime) {
        this.baseTime = baseTime;
        stopped = false;
        // A Thread can only be started once, so each instance captures only once.
        start();
    }
    
    public void stopCapture() {
        synchronized (lock) {
            stopped = true;
        }
        // The reader is stopped and the line closed so a blocked read returns and join can finish.
        if (reader != null)
            reader.shutdown();
        if (line != null) {
            line.stop();
            line.close();
        }
        try {
            join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        // Filters are destroyed only after join, once the capture thread no longer calls them.
        if (filters != null) {
            for(int i = 0; i < filters.length; i++) {
                if (filters[i].filter != null) {
                    filters[i].filter.destroy();
                    filters[i].filter = null;
                }
            }
        }
    }
    
    public void run() {
        // capture loop
        try {
            // One encoder frame in bytes; 320 samples of 16-bit mono give 640 bytes. The line is
            // opened with room for four frames.
            int size = encoder.getFrameSize() * channels * (sampleBits / 8);
            long totalBytes = 0;
            int read = 0;
            byte[] buffer = new byte[size];
            
            if (line == null)
                return;
            
            line.open(format, size * 4);
            line.start();
            reader.open(line, buffer.length);
            
            for (;;) {
                // A line holding a full four-frame backlog means frames are being consumed too
                // slowly.
                if (line.available() == buffer.length * 4) {
                    System.out.println("JScrCap: warning! very slow sound processing!");
                }
                
                // Reads may return partial data, so bytes add up in the buffer until a whole frame
                // is present.
                read += reader.read(buffer, read, buffer.length - read);
                
                synchronized (lock) {
                    // Checked after the read and before processing, so a frame read during
                    // shutdown is dropped.
                    if (stopped) {
                        break;
                    }
                }
                
                if (read == buffer.length) {
                    // Bytes become sample frames, then milliseconds: 64000 bytes of 16-bit mono at
                    // 16000 Hz give 2000 ms.
                    long dwMediaTime = totalBytes / (channels * (sampleBits / 8)) * 1000 / sampleRate;

                    boolean bypass;
                    boolean silence;
                    int mix;

                    // Flags and filter settings are copied under the lock so one frame sees one
                    // consistent set.
                    synchronized (state) {
                        bypass = state.audioMuted;
                        silence = state.micMuted;
                        mix = state.audioDevice;
                        
                        if (filters != null && filters.length > 0) {
                            for(int i = 0; i < filters.length; i++) {
                                filters[i].activeParam = filters[i].pendingParam;
                                filters[i].activeEnabled = filters[i].pendingEnabled;
                            }
                        }
                    }
                    
                    if (filters != null && filters.length > 0) {
                        for(int i = 0; i < filters.length; i++) {
                            if (filters[i].filter != null && filters[i].activeEnabled == 1) {
                                // Preprocessing runs on every frame, even when bypassed or
                                // silenced.
                                filters[i].filter.preprocess(buffer, sampleRate, channels, sampleBits, dwMediaTime, filters[i].activeParam);
                            }
                        }
                    }

                    // Bypass skips encoding and sending, but totalBytes still advances, so media
                    // time keeps running.
                    if (bypass == false) {
                        if (silence) {
                            // Silence is the midpoint value: 0x80 for unsigned 8-bit samples and 0
                            // for signed 16-bit samples.
                            if (sampleBits == 8) {
                                for(int i = 0; i < buffer.length; i++)
                                    buffer[i] = (byte) 0x80;
                            }
                            else {
                                for(int i = 0; i < buffer.length; i++)
                                    buffer[i] = (byte) 0;
                            }
                        } else if (filters != null && filters.length > 0) {
                            for(int i = 0; i < filters.length; i++) {
                                if (filters[i].filter != null && filters[i].activeEnabled == 1) {
                                    filters[i].filter.process(buffer, sampleRate, channels, sampleBits, dwMediaTime, filters[i].activeParam);
                                }
                            }
                        }
                        
                        // encode audio
                        encoder.encode(buffer, dwMediaTime);
                        
                        long timestamp = encoder.getTimestamp();
                        ByteBuffer packetData = encoder.getOutput();
                        
                        if (packetData != null) {
                            CVHAMF packet = new CVHAMF();
                            packet.m_bType = 8;
                            packet.m_lNo = 5;
                            packet.m_dwTimestamp = timestamp;
                            packet.m_dwStreamN = stream.getStreamId();
                            
                            packet.m_data = ByteBuffer.allocate(packetData.remaining() + 1);

                            // encode metadata for audio packet
                            int sRate = 0;
                            if (sampleRate == 11025)
                                sRate = 1;
                            else if (sampleRate == 22050)
                                sRate = 2;
                            else if (sampleRate == 44100)
                                sRate = 3;
                            // Codec id in the top four bits, rate code in bits 2-3, then 16-bit
                            // and stereo flags. Codec 6 at 44100 Hz, 16-bit stereo gives
                            // 0x60|0x0C|0x02|0x01 = 0x6F.
                            packet.m_data.put((byte)((encoder.getCodecId() << 4) | (sRate << 2) | (sampleBits == 16 ? 0x02 : 0x00) | (channels == 2 ? 0x01 : 0x00)));
                            
                            packet.m_data.put(packetData);
                            packet.m_data.flip();
                            
                            if (publisher != null) {
                                publisher.recordTag(packet, baseTime);
                            }
                            
                            stream.sendPacket(packet);
                        }
                    }
                    
                    totalBytes += read;
                    read = 0;

                    // capture device changed: reopen the line on the new mixer
                    if (mix != mixerIndex) {
                        reader.shutdown();
                        line.stop();
                        line.close();

                        mixerIndex = mix;
                        
                        DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
                        if (mixerIndex < 0)
                            line = (TargetDataLine) AudioSystem.getLine(info);
                        else {
                            Mixer mixer = AudioSystem.getMixer(AudioSystem.getMixerInfo()[mixerIndex]);
                            line = (TargetDataLine) mixer.getLine(info);
                        }
                        
                        reader = new AudioCaptureThread();
                        line.open(format, buffer.length * 4);
                        line.start();
                        reader.open(line, buffer.length);
                    }
                }
            }
        } catch (LineUnavailableException e) {
            synchronized (lock) {
                // Closing the line during stop can raise this, and that case is not reported.
                if (stopped)
                    return;
            }
            e.printStackTrace();
        }
    }
}
