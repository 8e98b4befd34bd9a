/*
 * Extends the base RTMP client into a client that plays one stream. open() splits a URL into
 * connect address, connect parameters and stream name, and the inbound packet handler then drives
 * the sequence connect result, createStream, play. Every invoke sent through sendInvoke gets codec
 * capability fields and the parsed parameters appended. Audio, video and data messages for the
 * created stream are handled under lock, where metadata, codec ids and sequence headers are cached
 * and forwarded to an optional StreamListener. Aggregate messages are split into sub-messages and
 * fed back through the same handler, and setListener replays the cache to a newly attached
 * listener.
 */
package com.zenlelin.toolkit;

import com.zenlelin.rtmp.AmfType;
import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtmp.CVHAMFInvoke;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class RtmpClient extends com.zenlelin.rtmp.RtmpClient
{
	/**
	 * When true, every packet handled or queued is passed to logPacket.
	 */
	public boolean debugEnabled = false;

	/**
	 * Bit masks sent as "audioCodecs" and "videoCodecs" in the command object of each invoke built
	 * by sendInvoke.
	 */
	public int audioCodecMask = 0x00000fff;
	public int videoCodecMask = 0x000000fc;
	
	protected String streamUrl;
	protected String streamName;
	/**
	 * Transaction id of the pending createStream request. -1 means none has been sent, so no
	 * _result can match it.
	 */
	protected long createStreamTxnId = -1;
	/**
	 * Message stream id taken from the createStream result. Media messages with any other stream
	 * id are ignored, and it stays 0 until then.
	 */
	protected long streamId = 0;
	protected boolean streamReady = false;
	/**
	 * False while the first sub-message of an aggregate is handled and true for the rest. It
	 * selects when the timestamp offset is computed and is passed to the listener's onFrame.
	 */
	protected boolean firstPacketSent = false;
	
	protected StreamListener mediaListener = null;
	
	/**
	 * Guards mediaListener, metaData, the cached headers and streamReady between the packet
	 * handler and setListener.
	 */
	public Object lock = new Object();
	public CVHAMFInvoke metaData = null;
	public CVHAMF videoHeader = null;
	public CVHAMF audioHeader = null;
	
	/**
	 * commandArgs holds every URL parameter as a string argument, while connectProps holds only
	 * the name=value ones as named values.
	 */
	protected ArrayList commandArgs = new ArrayList();
	protected ArrayList connectProps = new ArrayList();
	
	public long open(String url)
	{
		// validate parameters
		if (url == null)
			return ERROR_INVALID_PACKET;
		
		// reset connection
		reset();
		
		this.streamUrl = url;
		
		// extract stream name
		int pos = this.streamUrl.indexOf("+");
		if (pos < 0)
			return ERROR_BAD_STATE;
		
		streamName = this.streamUrl.substring(pos + 1);
		if (streamName.length() <= 0)
			return ERROR_BAD_STATE;
		
		// Clears any createStream id from a previous session, so a stale _result cannot trigger
		// play.
		createStreamTxnId = -1;
		
		// connection data
		String connectUrl = this.streamUrl.substring(0, pos);
		
		commandArgs = new ArrayList();
		connectProps = new ArrayList();
		
		// extract connect params
		pos = connectUrl.indexOf("?");
		// A '?' at index 0 is not treated as a parameter separator.
		if (pos > 0)
		{
			String paramsStr = connectUrl.substring(pos + 1);
			connectUrl = connectUrl.substring(0, pos);
			
			String[] paramsList = paramsStr.split("&");
			if (paramsList != null)
			{
				for (int i = 0; i < paramsList.length; ++i)
				{
					String pname = "";
					String pvalue = paramsList[i];
					
					// Only the first '=' splits, so "k=a=b" gives name "k" and value "a=b". A part
					// without '=', or with an empty name, becomes a plain string argument.
					pos = pvalue.indexOf("=");
					if (pos >= 0)
					{
						pname = pvalue.substring(0, pos);
						pvalue = pvalue.substring(pos + 1);
					}
					
					if (pname.length() > 0)
					{
						connectProps.add(new CVHAMFData(pvalue, pname));
						commandArgs.add(new CVHAMFData(pname + "=" + pvalue));
					}
					else
						commandArgs.add(new CVHAMFData(pvalue));
				}
			}
		}
		
		// connect to server
		return connect(connectUrl);
	}

	/**
	 * Clears connect arguments and cached metadata and headers. Returns the value of
	 * close().
	 */
	public long reset()
	{
		long status = close();
		
		commandArgs.clear();
		connectProps.clear();
		
		metaData = null;
		videoHeader = null;
		audioHeader = null;
		
		return status;
	}
	
	/**
	 * Assumes element 2 of the invoke is an AMF object and adds the four capability fields to it.
	 * Parameters follow as extra arguments, then one object holding the named ones. Every named
	 * parameter is also in commandArgs, so connectProps is only sent when commandArgs is nonempty.
	 * The createStream and play requests below go straight to queuePacket and get none of this.
	 */
	@Override
	protected long sendInvoke(CVHAMFInvoke packet)
	{
		// include codecs capabilities
		((CVHAMFData)(packet.m_array.get(2))).m_array.add(new CVHAMFData(15.0, "capabilities"));
		((CVHAMFData)(packet.m_array.get(2))).m_array.add(new CVHAMFData(audioCodecMask, "audioCodecs"));
		((CVHAMFData)(packet.m_array.get(2))).m_array.add(new CVHAMFData(videoCodecMask, "videoCodecs"));
		((CVHAMFData)(packet.m_array.get(2))).m_array.add(new CVHAMFData(1.0, "videoFunction"));

		// include command arguments
		if( commandArgs != null && commandArgs.size() > 0 )
		{
			commandArgs.trimToSize();
			packet.m_array.addAll(commandArgs);
			
			if( connectProps != null )
			{
				connectProps.trimToSize();
				if( connectProps.size() > 0 )
				{
					CVHAMFData obj = new CVHAMFData( AmfType.ValObject );
					obj.m_array.addAll(connectProps);
					packet.m_array.add(obj);
				}
			}
		}
		
		return super.sendInvoke(packet);
	}

	@Override
	protected long handleInboundPacket(CVHAMF packet)
	{
		// print packet
		if (debugEnabled)
			logPacket("process", packet);

		// call base method
		long result = super.handleInboundPacket(packet);
		// The base handler runs first, and a negative result stops processing before the dispatch
		// by message type.
		if (result < 0)
			return result;
		
		// process packet by type
		if (packet.m_bType == 5)
		{
			// clone packet and queue it back
			CVHAMF data = new CVHAMF();
			// Type 5, window acknowledgement size in RTMP, is copied with the same number and type
			// and queued back to the server.
			data.m_lNo = packet.m_lNo;
			data.m_bType = packet.m_bType;
			data.m_data = ByteBuffer.allocate(packet.m_data.limit());
			data.m_data.put(packet.m_data);
			
			// queue packet
			queuePacket(data);
		}
		else if (packet.m_bType == 20)
		{
			CVHAMFInvoke invoke = new CVHAMFInvoke();
			
			// parse packet
			result = invoke.loadData(packet.m_data);
			if (result < 0)
				return result;
			
			// check invoke object
			if (invoke.m_array.size() > 1 && ((CVHAMFData)(invoke.m_array.get(0))).m_eType == AmfType.ValString && ((CVHAMFData)(invoke.m_array.get(1))).m_eType == AmfType.ValNumber)
			{
				// Both checks run on every _result or _error and are told apart by transaction id.
				// A connect result leads to createStream, and the createStream result leads to
				// play.
				if( 0 == ((CVHAMFData)(invoke.m_array.get(0))).m_csVal.compareTo("_result") || 0 == ((CVHAMFData)(invoke.m_array.get(0))).m_csVal.compareTo("_error") )
				{
					// process "createStream" response
					if( createStreamTxnId > 0 && ((CVHAMFData)(invoke.m_array.get(1))).m_numVal == createStreamTxnId && 0 == ((CVHAMFData)(invoke.m_array.get(0))).m_csVal.compareTo("_result") && invoke.m_array.size() > 3 && ((CVHAMFData)(invoke.m_array.get(2))).m_eType == AmfType.ValNull && ((CVHAMFData)(invoke.m_array.get(3))).m_eType == AmfType.ValNumber )
					{
						// Element 3 of the createStream result is the new stream id. A play
						// request for streamName, built with type 20 and that id, is queued, and
						// streamReady is set.
						streamId = (long)(((CVHAMFData)(invoke.m_array.get(3))).m_numVal);
						
						// create "play" invoke
						CVHAMFInvoke playInvoke = new CVHAMFInvoke();
						playInvoke.m_array.add(new CVHAMFData( "play" ));
						playInvoke.m_array.add(new CVHAMFData( 0.0 ));
						playInvoke.m_array.add(new CVHAMFData( AmfType.ValNull ));
						playInvoke.m_array.add(new CVHAMFData( streamName ));

						// create packet
						CVHAMF data = new CVHAMF( 0x04, 0, (short)20, streamId );
						data.m_data = playInvoke.storeData();
						
						// queue packet
						queuePacket(data);
						
						firstPacketSent = false;
						
						synchronized(lock)
						{
							streamReady = true;
						}
					}

					// process "connect" response
					if( pendingTransactionId > 0 && ((CVHAMFData)(invoke.m_array.get(1))).m_numVal == pendingTransactionId && 0 == ((CVHAMFData)(invoke.m_array.get(0))).m_csVal.compareTo("_result") )
					{
						// pendingTransactionId belongs to the base class and holds the connect
						// request's id. Its _result sends createStream under a fresh transaction
						// id, stored for the match above.
						createStreamTxnId = nextTransactionId();
						
						// create "createStream" invoke
						CVHAMFInvoke createStreamInvoke = new CVHAMFInvoke();
						createStreamInvoke.m_array.add(new CVHAMFData( "createStream" ));
						createStreamInvoke.m_array.add(new CVHAMFData( createStreamTxnId ));
						createStreamInvoke.m_array.add(new CVHAMFData( AmfType.ValNull ));
						
						// create packet
						CVHAMF data = new CVHAMF( 0x03, 0, (short)20, 0 );
						data.m_data = createStreamInvoke.storeData();
						
						// queue packet
						queuePacket(data);
					}
				}
				else if( 0 == ((CVHAMFData)(invoke.m_array.get(0))).m_csVal.compareTo("onStatus") )
				{
					// mark status messages as handled
					packet.m_bHandled = true;
				}
			}
		}
		else if ( (packet.m_bType == 18 || packet.m_bType == 9 || packet.m_bType == 8) && packet.m_dwStreamN == streamId )
		{
			// Media handling holds lock so setListener sees the cache and the listener in one
			// consistent state.
			synchronized(lock)
			{
				boolean headerPacket = false;
				boolean metaDataUpdated = false;
				
				if( packet.m_bType == 18 )
				{
					// parse packet
					CVHAMFInvoke invoke = new CVHAMFInvoke();
					invoke.loadData(packet.m_data);
					
					// store meta data
					if( invoke.m_array.size() > 0 && 0 == ((CVHAMFData)(invoke.m_array.get(0))).m_csVal.compareTo("onMetaData") )
					{
						// Only a data message named "onMetaData" replaces the cache and marks the
						// stream ready. Every data message is still passed to onMetaData here and
						// to onFrame below.
						metaData = invoke;
						streamReady = true;
					}
					
					if (mediaListener != null)
						mediaListener.onMetaData(invoke);
				}
				else if( packet.m_bType == 9 || packet.m_bType == 8 )
				{
					// create meta data object if missing
					if (metaData == null || !( metaData.m_array.size() >= 2 &&
											   ( ((CVHAMFData)(metaData.m_array.get(1))).m_eType == AmfType.ValObject ||
	                                             ((CVHAMFData)(metaData.m_array.get(1))).m_eType == AmfType.ValECMAarray ||
	                                             ((CVHAMFData)(metaData.m_array.get(1))).m_eType == AmfType.ValStrictArray) ))
					{
						// Built when no usable metadata exists yet, either because none arrived or
						// because element 1 is not an object or array, so codec ids have a place
						// to go.
						metaData = new CVHAMFInvoke();
						metaData.m_array.add(new CVHAMFData( "onMetaData" ));
						metaData.m_array.add(new CVHAMFData( AmfType.ValObject ));
					}

					// store codec id in meta data
					boolean isVideo = packet.m_bType == 9 ? true : false;

					if( packet.m_data.limit() > 0 && ((CVHAMFData)(metaData.m_array.get(1))).findName( isVideo ? "videocodecid" : "audiocodecid" ) == null )
					{
						// The codec id comes from the first payload byte: the low nibble for video
						// and the high nibble for audio, e.g. video 0x17 gives 7 and audio 0xAF
						// gives 10. Each id is added only once, to a new invoke built from the
						// current one, which then replaces metaData and is sent to the listener.
						int codecId = isVideo ? (packet.m_data.get(0) & 0x0f) : ((packet.m_data.get(0) & 0xf0) >> 4);
						CVHAMFInvoke clone = new CVHAMFInvoke( metaData );
						((CVHAMFData)(clone.m_array.get(1))).m_array.add(new CVHAMFData( codecId, isVideo ? "videocodecid" : "audiocodecid" ));
						metaData = clone;
						
						metaDataUpdated = true;
					}

					// store codec header packets
					if( packet.m_data.limit() > 1 )
					{
						int b1 = packet.m_data.get(0);
						int b2 = packet.m_data.get(1);
						
						// In FLV data, video 0x17 followed by 0x00 marks an AVC keyframe sequence
						// header, and audio codec 10 (AAC) followed by 0x00 marks an AAC sequence
						// header. Both are kept for replay in setListener.
						if( isVideo )
						{
				            if( ((b1 & 0xFF) == 0x17) && (b2 == 0x00) )
				            {
				            	videoHeader = new CVHAMF(packet);
				            	headerPacket = true;
				            }
						}
						else
						{
				            if( (((b1 & 0xF0) >> 4) == 10) && (b2 == 0x00) )
				            {
				            	audioHeader = new CVHAMF(packet);
				            	headerPacket = true;
				            }
						}
					}
				}
				
				if (mediaListener != null)
				{
					if (metaDataUpdated)
						mediaListener.onMetaData(metaData);
					
					// Every message on the stream reaches onFrame, with headerPacket true only for
					// the sequence headers above.
					mediaListener.onFrame(packet, headerPacket, firstPacketSent);
				}
			}
		}
		else if (packet.m_bType == 22)
		{
			// unpack multiple packets
			long status = 0;
			long timestampDiff = 0;
			
            // Each sub-message of an aggregate has an 11-byte header (type, 24-bit size, 24-bit
            // timestamp plus an upper timestamp byte, 24-bit stream id), then the payload, then a
            // 4-byte back-pointer. Sub-messages take the aggregate's stream id.
            while( packet.m_data.remaining() >= 11 )
            {
            	CVHAMF data = new CVHAMF();
            	data.m_lNo = packet.m_lNo;
        		data.m_bType = (byte)(packet.m_data.get() & 0xff);
        		data.m_data = ByteBuffer.allocate((((packet.m_data.get() & 0xff) << 16) | ((packet.m_data.get() & 0xff) << 8) | (packet.m_data.get() & 0xff)));
        		data.m_dwTimestamp = ((((packet.m_data.get() & 0xff) << 16) | ((packet.m_data.get() & 0xff) << 8) | (packet.m_data.get() & 0xff)) | ((packet.m_data.get() & 0xff) << 24));
        		data.m_dwStreamN = packet.m_dwStreamN;

        		// skip stream id
        		packet.m_data.get();
        		packet.m_data.get();
        		packet.m_data.get();
        		
        		// The payload plus back-pointer must fit in what remains. Otherwise unpacking
        		// stops and the rest is dropped.
        		if( packet.m_data.remaining() < (data.m_data.remaining() + 4) )
        			break;  // wrong packet

        		data.m_data.put(packet.m_data.array(), packet.m_data.position(), data.m_data.remaining());
        		data.m_data.flip();
        		packet.m_data.position(packet.m_data.position() + data.m_data.limit());
        		
        		long state = ( ((packet.m_data.get() & 0xff) << 24) | ((packet.m_data.get() & 0xff) << 16) | ((packet.m_data.get() & 0xff) << 8) | (packet.m_data.get() & 0xff) );
        		// The back-pointer may count the payload with or without its 11-byte header. Any
        		// other value stops unpacking.
        		if( state != data.m_data.limit() + 11 && state != data.m_data.limit() )
        			break; // wrong packet
        		
        		// The first sub-message's offset from the aggregate timestamp is applied to all of
        		// them. For example, aggregate 5000 with sub-timestamps 1000 and 1040 yields 5000
        		// and 5040.
        		if( !firstPacketSent )
        			timestampDiff = data.m_dwTimestamp - packet.m_dwTimestamp;
        		data.m_dwTimestamp -= timestampDiff;

                // process packet
        		status = handleInboundPacket( data );
                if( status < 0 )
                	break;  // wrong packet
                
                firstPacketSent = true;
            }		
			
            // Reset so the next aggregate computes its own offset. status is negative only when a
            // sub-message handler failed; framing errors just end the loop, and the call returns
            // STATUS_OK.
            firstPacketSent = false;
            
            if (status < 0)
            	return status;
		}
		
		return STATUS_OK;
	}

	@Override
	protected long queuePacket(CVHAMF packet)
	{
		// print packet
		if (debugEnabled)
			logPacket("queue", packet);
		
		// call base method
		return super.queuePacket(packet);
	}
	
	@Override
	protected void onStatus(String invoke, String status, String desc)
	{
		// The "connection" form, with the operation name, is printed only when an invoke name is
		// given. The base handling runs after printing.
		if (invoke == null)
			System.out.println(String.format("%s %s", status, desc));
		else
			System.out.println(String.format("connection - op: %s, code: %s, desc: %s", invoke, status, desc));
		
		super.onStatus(invoke, status, desc);
	}
	
	/**
	 * Under lock, attaching calls onAttached and then replays the cached metadata and the video
	 * and audio sequence headers, with headerPacket true and firstPacketSent false. A listener
	 * added mid-stream can therefore start decoding. Passing null just detaches.
	 */
	public void setListener(StreamListener value)
	{
		synchronized (lock) 
		{
			mediaListener = value;
			
			if (mediaListener != null)
			{
				mediaListener.onAttached();
				
				if (metaData != null)
					mediaListener.onMetaData(metaData);

				if (videoHeader != null)
					mediaListener.onFrame(videoHeader, true, false);

				if (audioHeader != null)
					mediaListener.onFrame(audioHeader, true, false);
			}
		}
	}
}
