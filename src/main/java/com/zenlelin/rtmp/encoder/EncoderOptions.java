/*
 * Base for video encoders, whose instance methods do nothing and return zero, null or STATUS_OK,
 * plus a static parser that turns option strings into a flat name/value list. parseParams splits
 * each entry at its first colon. An entry named "pre" is replaced by the lines of a classpath
 * resource named from the pattern, parsed recursively into the same list.
 */
package com.zenlelin.rtmp.encoder;

import java.awt.Dimension;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtmp.RtmpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class EncoderOptions {
	public long configure ( int width, int height, int depth, String options ) { return 0 ; }
	public long setParams ( String params ) { return 0 ; }
	/** STATUS_OK when a frame at this time fits the bitrate. */
	public long prepareFrame ( long timestamp )       { return RtmpClient.STATUS_OK ; }
	public long encodeFrame ( int[] pixels, int width, long timestamp, int flags ) { return 0 ; }
	public long getStatus   ()        { return 0 ; }
	public ByteBuffer getBuffer()     { return null ; }
	public long       getTimestamp () { return 0 ; }
	public int        getCodecId   () { return 0 ; }
	public int        getFlags     () { return 0 ; }

	public void setDimension( Dimension dimension ) {}
	public void setMetadata( CVHAMFData metadata ) {}
	public void setOption ( String name, String value ) {};
	
	/**
	 * Appends to params in input order, two entries per option, and keeps duplicates;
	 * ["q:7","pre:x"] adds "q","7" followed by whatever the preset's lines add.
	 */
	public static void parseParams( ArrayList params, String[] options, String preset_pattern )
	{
		for ( int i_option = 0; i_option < options.length; ++ i_option ) {
			// split a "name:value" string into name and value
			String optionName = options[ i_option ];
			String optionValue = "";
			int i_colon = optionName.indexOf( ':' );
			// Only a colon after the first character splits: "q" gives value "", and ":7" stays
			// whole as a name.
			if ( i_colon > 0 ) {
				optionValue = optionName.substring( i_colon + 1 );
				optionName = optionName.substring( 0, i_colon );
			}
			
			if ( optionName.compareTo( "pre" ) == 0 ) {
				// preset. then load file.
				if ( preset_pattern != null && preset_pattern.length() > 0 ) {
					// The relative path resolves against this class's package, so "fast" looks up
					// com/zenlelin/rtmp/encoder/pre/fast.speex. A missing resource is skipped.
					URL url = EncoderOptions.class.getResource( String.format( preset_pattern, optionValue ) );
					if ( url != null ) {
						// load file and parse.
						String presetSet[] = null;
						ArrayList params2 = new ArrayList();
						try {
							BufferedReader in = new BufferedReader( new InputStreamReader( url.openStream() ) );
							String line;
							while ( ( line = in.readLine() ) != null ) {
								params2.add( line );
							}
							in.close();
						} catch ( IOException e ) {
							e.printStackTrace ();
						}
						presetSet = null;
						if ( params2.size() > 0 ) {
							// *** recursive ***
							parseParams( params, (String[]) params2.toArray( new String[ 0 ] ), preset_pattern );
						}
					}
				}
			}
			else {
				// normal option: value
				if ( optionName.length() > 0 ) {
					params.add( optionName );
					params.add( optionValue );
				}
			}
		}
	}
}
