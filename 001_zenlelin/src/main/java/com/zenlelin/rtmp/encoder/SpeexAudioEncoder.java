/*
 * Wraps a Speex encoder for audio sent over RTMP. init sets the format to 16000 Hz, mono, 16-bit,
 * reads an optional quality from the option string, and reports the matching bitrate back through
 * params[3]. Callers then feed PCM bytes to encode, which records the timestamp, and collect
 * encoded bytes with getOutput. init must run before getFrameSize or encode, since both use the
 * encoder it creates.
 */
package com.zenlelin.rtmp.encoder;

import com.zenlelin.rtmp.RtmpConnection;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.xiph.speex.SpeexEncoder;

public class SpeexAudioEncoder extends Encoder {
	
	// properties
	// bitrate per quality level 0..10
	protected int[] bitrates =
	{	
		3950,
		5750,
		7750,
		9800,
		12800,
		16800,
		20600,
		23800,
		27800,
		34200,
		42200,
	};

	protected SpeexEncoder encoder = null;
	protected long timestamp = 0;
	
	@Override
	public long init(int[] params, String options)
	{
		params[ 0 ] = 16000;
		params[ 1 ] = 1 ;
		params[ 2 ] = 16; // sizeof( short ) * 8;
		
		// A rate of 8000 or less maps to 0, up to 16000 maps to 1, and anything above maps to 2;
		// with the rate set to 16000 just above, this yields 1.
		int sampleType = 0;
		if (params[ 0 ] <= 8000)
			sampleType = 0;
		else if (params[0] <= 16000)
			sampleType = 1;
		else
			sampleType = 2;
		
		// speex quality parameter.
		int qual = 4 ;
		String optionSet[] = null;
		if (options != null) {
			String[] options2 = options.split("&");
			ArrayList params2 = new ArrayList();
			EncoderOptions.parseParams( params2, options2, "pre/%s.speex" );
			System.out.println( String.format( "speex init. params: %s", params2.toString() ) );
			optionSet = (String[]) params2.toArray( new String[ 0 ] );
		}
		
		if (optionSet != null) {
			// Options arrive as alternating name/value entries, so a later "q" overrides an
			// earlier one. A non-numeric value throws NumberFormatException out of init.
			for (int i = 0; i < optionSet.length - 1; i += 2 ) {
				String optionName  = optionSet[ i + 0 ] ;
				String optionValue = optionSet[ i + 1 ] ;
				if (optionName.compareTo("q")==0)
					qual = Integer.parseInt( optionValue );
			}
		}
		
		if (qual<0) qual = 0;  // Min quality.
		if (qual>10) qual = 10; // Max quality.
		
		// After clamping, quality indexes the table directly: "q:7" gives 23800, and "q:15" is
		// clamped to 10 and gives 42200.
		params[ 3 ] = bitrates[ qual ];
		
		System.out.println( String.format( "speex init. bitrate: %d, samp: %d, chan: %d, bits: %d, qual: %d", params[3], params[0], params[1], params[2], qual ) );
		
		encoder = new SpeexEncoder();
		if ( !encoder.init( sampleType, qual, params[0], params[1] ) ) {
			return RtmpConnection.ERROR_BAD_CHANNEL;
		}
		return RtmpConnection.STATUS_OK;
	}

	@Override
	public int getFrameSize() {
		return encoder.getFrameSize();
	}

	@Override
	public long encode(byte[] data, long timestamp) {
		encoder.processData( data, 0, data.length );
		this.timestamp = timestamp ;
		return data.length;
	}

	@Override
	public ByteBuffer getOutput()
	{
		if ( encoder == null )
			return null;
		if ( encoder.getProcessedDataByteSize() <= 0 )
			return null;
		ByteBuffer output = ByteBuffer.allocate( encoder.getProcessedDataByteSize() );
		encoder.getProcessedData( output.array (), 0 );
		return output;
	}

	@Override
	public long getTimestamp() {
		return this.timestamp;
	}

	@Override
	public int getCodecId() {
		// 11 is the FLV audio codec id for Speex.
		return 11;
	}
}
