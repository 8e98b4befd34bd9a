/*
 * Pulls an RTSP stream over interleaved TCP, picks one H.264 video track and one supported audio
 * track from the SDP, and turns their RTP packets into AMF/RTMP chunks sent to every registered
 * ChannelSession. The constructor checks the license and starts DESCRIBE. The client library then
 * calls mediaDescriptor with the SDP, which builds setupQueue, and response, which sends one SETUP
 * per queued track and then PLAY. Each RTP packet goes through rtpPacket, which sends onMetaData
 * to sessions that lack it, hands the packet to the track's packetizer via forwardFrames and
 * answers with RTCP receiver reports. The clients map is both the session registry and the lock
 * shared by addChannel, removeChannel, stop, isDemoMode and packet handling.
 */
package com.zenlelin.toolkit;

import br.com.elvodor.rtspclient.RTSPClient;
import br.com.elvodor.rtspclient.concepts.Client;
import br.com.elvodor.rtspclient.concepts.ClientListener;
import br.com.elvodor.rtspclient.concepts.Header;
import br.com.elvodor.rtspclient.concepts.Request;
import br.com.elvodor.rtspclient.concepts.Response;
import br.com.elvodor.rtspclient.transport.PlainTCP;

import com.zenlelin.codec.AacPacketizer;
import com.zenlelin.codec.G711Packetizer;
import com.zenlelin.codec.H264Packetizer;
import com.zenlelin.codec.SpeexAudioPacketizer;
import com.zenlelin.media.RtcpInterleavedMessage;
import com.zenlelin.media.RtcpPacketType;
import com.zenlelin.media.RtpPacket;
import com.zenlelin.media.RtpSequenceTracker;
import com.zenlelin.media.RtpSourceState;
import com.zenlelin.rtmp.AmfType;
import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtmp.CVHAMFInvoke;
import com.zenlelin.rtsp.TrackInfo;
import com.zenlelin.toolkit.engine.LicenseManager;
import com.zenlelin.toolkit.engine.Permission;
import com.zenlelin.toolkit.util.IVHEventHandler;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.TreeMap;

public class RtspSession implements ClientListener
{
 	/**
 	 * Scale and divisor feed the byte-count rate limit in sendReceiverReport. rtpVersion goes into
 	 * the top two bits of each RTCP header byte, which gives 0x81 with a count of one.
 	 */
 	private static int rtcpScale = 5;
    private static int rtcpDivisor = 1000;
    private static int rtpVersion = 2;
	
	/**
	 * Receives rtspreq/rtspres events for each RTSP exchange; it may be null, and each use checks
	 * for that.
	 */
	protected IVHEventHandler eventHandler =  null;
	
	/**
	 * The RTSP URL with any user-info removed by the constructor; authUser holds the removed part
	 * and stays null when there was none.
	 */
	protected String url;
	protected String authUser =  null;
	
	/**
	 * Any nonzero value enables that media kind; they are set from the first and second
	 * comma-separated entries of mediaFlags.
	 */
	protected int videoEnabled = 1;
	protected int audioEnabled = 1;
	
	/**
	 * Maps an endpoint string to its ChannelSession; packet handling and channel management
	 * synchronize on this map.
	 */
	protected TreeMap clients = new TreeMap();
	
	private RTSPClient rtspClient = null;
	
	/**
	 * Holds every m= section parsed from the SDP, in order. setupQueue holds the selected video
	 * track and then the audio track, and response consumes one per SETUP.
	 */
	private ArrayList mediaTracks = new ArrayList();
	private ArrayList setupQueue = new ArrayList();
	
	/**
	 * Payload formats not found in the static table, keyed by the m= format string; rtpmap, fmtp
	 * and framesize lines fill in the TrackInfo here, so they only affect dynamic payloads.
	 */
	private TreeMap dynamicPayloads = new TreeMap();
	/**
	 * Static RTP payload types keyed by the payload number as a string. This map is shared by all
	 * sessions.
	 */
	private static TreeMap payloadTypes = new TreeMap();
	/**
	 * Selected tracks, or null when none matched; their channel fields route incoming RTP in
	 * rtpPacket.
	 */
	private MediaTrack videoTrack = null;
	private MediaTrack audioTrack = null;
	
	/**
	 * Wall-clock milliseconds of the first forwarded packet, shared by both tracks so their chunk
	 * timestamps use one base; 0 means not yet set.
	 */
	private long startTime = 0;
	private int nextChannel = 0;
	
	/**
	 * Permission bits from the license policy; 0 stops the constructor before any connection is
	 * made.
	 */
	private int toolkitFlags = 0; 
	
	/**
	 * Static payload formats keyed as in the m= format field; -1 marks a clock rate or channel
	 * count that the entry leaves open. mediaDescriptor only uses an entry when its media type
	 * matches the m= line.
	 */
	static
	{
		payloadTypes.put("0", new TrackInfo("0", "PCMU", "audio", 8000, 1));
		payloadTypes.put("3", new TrackInfo("3", "GSM", "audio", 8000, 1));
		payloadTypes.put("4", new TrackInfo("4", "G723", "audio", 8000, 1));
		payloadTypes.put("5", new TrackInfo("5", "DVI4", "audio", 8000, 1));
		payloadTypes.put("6", new TrackInfo("6", "DVI4", "audio", 16000, 1));
		payloadTypes.put("7", new TrackInfo("7", "LPC", "audio", 8000, 1));
		payloadTypes.put("8", new TrackInfo("8", "PCMA", "audio", 8000, 1));
		payloadTypes.put("9", new TrackInfo("9", "G722", "audio", 8000, 1));
		payloadTypes.put("10", new TrackInfo("10", "L16", "audio", 44100, 2));
		payloadTypes.put("11", new TrackInfo("11", "L16", "audio", 44100, 1));
		payloadTypes.put("12", new TrackInfo("12", "QCELP", "audio", 8000, 1));
		payloadTypes.put("13", new TrackInfo("13", "CN", "audio", 8000, 1));
		payloadTypes.put("14", new TrackInfo("14", "MPA", "audio", -1, -1));
		payloadTypes.put("15", new TrackInfo("15", "G728", "audio", 8000, 1));
		payloadTypes.put("16", new TrackInfo("16", "DVI4", "audio", 11025, 1));
		payloadTypes.put("17", new TrackInfo("17", "DVI4", "audio", 22050, 1));
		payloadTypes.put("18", new TrackInfo("18", "G729", "audio", 8000, 1));
		
		payloadTypes.put("25", new TrackInfo("25", "CelB", "video", 90000, -1));
		payloadTypes.put("26", new TrackInfo("26", "JPEG", "video", 90000, -1));
		payloadTypes.put("28", new TrackInfo("28", "nv", "video", 90000, -1));
		payloadTypes.put("31", new TrackInfo("31", "H261", "video", 90000, -1));
		payloadTypes.put("32", new TrackInfo("32", "MPV", "video", 90000, -1));
		payloadTypes.put("33", new TrackInfo("33", "MP2T", "application", 90000, -1));
		payloadTypes.put("34", new TrackInfo("34", "H263", "video", 90000, -1));
	}
	
	public RtspSession(String url, String mediaFlags, IVHEventHandler handler)
	{
		this.eventHandler =  handler;
		this.url =  url;
		
		// With a zero permission the session never gets an RTSP client, so stop only closes
		// channels.
		toolkitFlags =  LicenseManager.getInstance().getPolicy().getRemotePermission(url, null);
		if(toolkitFlags==0)
		{
			return;
		}
		
		// Parse the video/audio enable flags
		if( mediaFlags!=null && mediaFlags.length()>0 )
		{
			// mediaFlags reads as "video,audio", so "1,0" enables video and disables audio, and a
			// null or empty string keeps both enabled. A non-numeric entry makes Integer.parseInt
			// throw out of the constructor.
			String[] pts =  mediaFlags.split(",");
			
			if(pts.length>0)
			{
				videoEnabled =  Integer.parseInt(pts[0]);
			}
			
			if(pts.length>1)
			{
				audioEnabled =  Integer.parseInt(pts[1]);
			}
		}
		
		// Check for authentication creds
		int firstSep = url.indexOf("://");
		if(firstSep>0)
		{
			firstSep+=3;
			
			int atSign =  url.indexOf('@', firstSep);
			int slashSign =  url.indexOf('/', firstSep);
			
			if(atSign>=firstSep && atSign<slashSign)
			{
				this.authUser =  url.substring(firstSep, atSign);
				this.url =  String.format("%s%s", url.substring(0, firstSep), url.substring(atSign+1));
			}
		}
		
		try
		{
			mediaTracks.clear();
			setupQueue.clear();
			dynamicPayloads.clear();
			videoTrack = null;
			audioTrack = null;			
			startTime = 0;
			nextChannel = 0;
			
			// RTP and RTCP are interleaved on the TCP control connection, and this object receives
			// every callback. The DESCRIBE starts the chain that mediaDescriptor and response
			// continue, and any failure here, including a malformed URI, is only printed and
			// leaves the session idle.
			rtspClient = new RTSPClient();
			
			rtspClient.setTCPmode(true);
			if(this.authUser!=null)
			{
				rtspClient.setAuth(this.authUser);
			}
			rtspClient.setTransport(new PlainTCP());
			rtspClient.setClientListener(this);
			
			rtspClient.describe(new URI(this.url));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns 0, 2, 4 and so on, one even number per SETUP. The odd number just above is left for
	 * the track's RTCP, which sendReceiverReport writes to as channelId+1.
	 */
	private int allocateChannel()
	{
		nextChannel+= 2;
		return nextChannel-2;
	}
	
	//=================================================================================	
	@Override
	public void generalError(Client sender, Throwable e)
	{
		e.printStackTrace();
	}

	//=================================================================================	
	@Override
	public void requestFailed(Client sender, Request request, Throwable e)
	{
		System.out.println("Request failed \n" + request);
		e.printStackTrace();
	}

	//=================================================================================	
	@Override
	public void mediaDescriptor(Client sender, String mediaDescriptor)
	{
		// Check license restrictions for this action
		if(LicenseManager.getInstance().getPolicy().getRemotePermission(this.url, mediaDescriptor)==0)
		{
			// A zero permission for this SDP skips parsing, so no track is queued and response
			// goes straight from DESCRIBE to PLAY.
			return;
		}
			
		// Extract all media chunks
		MediaTrack mediaTrack = null;
		boolean addTrack = false;		
		// Parses the SDP line by line. mediaTrack is the section under construction and addTrack
		// says whether its m= line was usable, so a section is stored only when the next m= line
		// or the end of input is reached.
		String[] sdpCmds =  mediaDescriptor.split("\n");
		for(int i=0; i<sdpCmds.length; ++i)
		{	
			sdpCmds[i] =  sdpCmds[i].trim();			
			if(sdpCmds[i].startsWith("m=")) 
			{
				if(addTrack)
				{
					this.mediaTracks.add(mediaTrack);				
				}
				addTrack =  false;
				mediaTrack = new MediaTrack();
				
				// For "m=video 0 RTP/AVP 96" this gives mediaType "video", port 0 and format "96".
				// An m= line with fewer than four fields leaves addTrack false, so that section
				// and its control line are dropped.
				String[] params =  sdpCmds[i].substring(2).split(" ");
				if(params.length>=4)
				{
					mediaTrack.mediaType= params[0];
					mediaTrack.port = Integer.parseInt(params[1]);
					mediaTrack.format =  params[3];
						
					if(this.payloadTypes.containsKey(mediaTrack.format))
					{
						TrackInfo payloadType = (TrackInfo) this.payloadTypes.get(mediaTrack.format);
						if(mediaTrack.mediaType.compareTo(payloadType.mediaType)==0)
						{
							mediaTrack.payloadType = payloadType;
						}
					}
					
					// A format missing from the static table, or whose media type differs, gets a
					// TrackInfo in dynamicPayloads; a second m= line with the same format shares
					// that object.
					if(mediaTrack.payloadType==null)
					{
						if(this.dynamicPayloads.containsKey(mediaTrack.format)==false)
						{
							mediaTrack.payloadType = new TrackInfo();
							this.dynamicPayloads.put(mediaTrack.format, mediaTrack.payloadType);
						}
						else
						{
							mediaTrack.payloadType =  (TrackInfo) this.dynamicPayloads.get(mediaTrack.format);
						}
					}
					
					addTrack =  true;
				}
			}
			
			// The control value applies to the current section only; a session-level control
			// before the first m= line is ignored.
			if(addTrack && sdpCmds[i].startsWith("a=control:"))
			{
				mediaTrack.control =  sdpCmds[i].substring(10);
			}
			
			// "a=rtpmap:96 H264/90000" sets encodingName "H264" and clockRate 90000 on dynamic
			// payload 96, and a third part such as "/2" sets channels. Static payloads have no
			// entry in dynamicPayloads, so their rtpmap lines change nothing.
			if(sdpCmds[i].startsWith("a=rtpmap:"))
			{
				String[] params =  sdpCmds[i].substring(9).split(" ");
				if(params.length>=2)
				{
					TrackInfo payloadType =  (TrackInfo) this.dynamicPayloads.get(params[0]);
					if(payloadType!=null)
					{
						String[] sparams =  params[1].split("/");
						if(sparams.length>0)
						{
							payloadType.encodingName = sparams[0];
						}
						if(sparams.length>1)
						{
							payloadType.clockRate = Integer.parseInt(sparams[1]);
						}
						if(sparams.length>2)
						{
							payloadType.channels = Integer.parseInt(sparams[2]);
						}
					}
				}
			}
			else
			if(sdpCmds[i].startsWith("a=fmtp:"))
			{
				// Everything after the first space is split on ';' and trimmed, so "a=fmtp:96
				// packetization-mode=1; profile-level-id=42e01f" stores two parameters.
				String fmtp =  sdpCmds[i].substring(7);
				
				int payloadSep = fmtp.indexOf(' ');
				if(payloadSep>=0)
				{
					String[] params =  new String[] { fmtp.substring(0, payloadSep), fmtp.substring(payloadSep+1) };
					
					TrackInfo payloadType =  (TrackInfo) this.dynamicPayloads.get(params[0]);
					if(payloadType!=null)
					{
						payloadType.formatParams =  params[1].split(";");
						for(int i2=0; i2<payloadType.formatParams.length; ++i2)
						{
							payloadType.formatParams[i2] =  payloadType.formatParams[i2].trim();
						}
					}
				}
			}
			else
			if(sdpCmds[i].startsWith("a=framesize:"))
			{
				// "a=framesize:96 1280-720" sets width 1280 and height 720.
				String[] params =  sdpCmds[i].substring(12).split(" ");
				if(params.length>=2)
				{
					TrackInfo payloadType =  (TrackInfo) this.dynamicPayloads.get(params[0]);
					if(payloadType!=null)
					{
						String[] sparams =  params[1].split("-");
						if(sparams.length>=2)
						{
							payloadType.frameSize.width =  Integer.parseInt(sparams[0]);
							payloadType.frameSize.height =  Integer.parseInt(sparams[1]);
						}
					}
				}
			}
		}
		
		if(addTrack)
		{
			this.mediaTracks.add(mediaTrack);				
		}
		
		// Select tracks
		for(int i=0; i<this.mediaTracks.size(); ++i)
		{
			// Takes the first H264 video section and the first audio section in a supported
			// encoding, skipping disabled kinds. Only the chosen tracks get a packetizer.
			mediaTrack =  (MediaTrack) this.mediaTracks.get(i); 
			
			if(mediaTrack.mediaType.compareTo("video")==0 && this.videoTrack==null && this.videoEnabled!=0)
			{
				if(mediaTrack.payloadType.encodingName.compareTo("H264")==0)
				{
					mediaTrack.packetizer = new H264Packetizer();
					mediaTrack.packetizer.setTrack(mediaTrack.payloadType);
					this.videoTrack =  mediaTrack;					
				}
			}
			
			if(mediaTrack.mediaType.compareTo("audio")==0 && this.audioTrack==null && this.audioEnabled!=0)
			{
				if(mediaTrack.payloadType.encodingName.compareTo("mpeg4-generic")==0)
				{
					mediaTrack.packetizer =  new AacPacketizer();
					mediaTrack.packetizer.setTrack(mediaTrack.payloadType);
					this.audioTrack =  mediaTrack;
				}
				else
				if(mediaTrack.payloadType.encodingName.compareTo("PCMU")==0 || mediaTrack.payloadType.encodingName.compareTo("PCMA")==0)
				{
					mediaTrack.packetizer =  new G711Packetizer();
					mediaTrack.packetizer.setTrack(mediaTrack.payloadType);
					this.audioTrack =  mediaTrack;
				}
				else
				if(mediaTrack.payloadType.encodingName.compareTo("G726-16")==0 ||
				   mediaTrack.payloadType.encodingName.compareTo("G726-24")==0 ||
				   mediaTrack.payloadType.encodingName.compareTo("G726-32")==0 ||
				   mediaTrack.payloadType.encodingName.compareTo("G726-40")==0)
				{
					mediaTrack.packetizer =  new SpeexAudioPacketizer();
					mediaTrack.packetizer.setTrack(mediaTrack.payloadType);
					this.audioTrack =  mediaTrack;
				}
			}
		}
		
		// Prepare setup queue
		this.setupQueue.clear();
		if(this.videoTrack!=null) this.setupQueue.add(this.videoTrack);
		if(this.audioTrack!=null) this.setupQueue.add(this.audioTrack);
	}

	/**
	 * Request URI of the successful DESCRIBE, used as the base URI for every SETUP that follows.
	 */
	private String describeUri;
	
	//=================================================================================	
	@Override
	public void response(Client sender, Request request, Response response)
	{
		try
		{
			try
			{
				if(this.eventHandler!=null) this.eventHandler.VHEvent("rtspreq", request.getLine(), this.url);
				if(this.eventHandler!=null) this.eventHandler.VHEvent("rtspres", response.getLine(), this.url);
				
				// On 401 the WWW-Authenticate challenge is handed to the client and the same
				// request is resent with a fresh CSeq. A missing or rejected challenge tears the
				// session down.
				if(response.getStatusCode()==401)
				{
					Header authHdr =  response.getHeader("WWW-Authenticate");
					if(authHdr!=null)
					{
						if( sender.setAuthCfg(authHdr.getRawValue())==true )
						{
							request.getCSeq().setValue(sender.nextCSeq());
							sender.send(request);			    		
						}
						else
							sender.teardown();
					}
					else
						sender.teardown();
				}
				else
				if(response.getStatusCode()==200)
				{
					// A successful DESCRIBE or SETUP pulls the next track from setupQueue, so
					// SETUPs run one at a time and PLAY goes out only once the queue is empty.
					// With two tracks the order is DESCRIBE, SETUP video, SETUP audio, PLAY.
					if(request.getMethod()==Request.Method.DESCRIBE || request.getMethod()==Request.Method.SETUP)
					{
						if(request.getMethod()==Request.Method.DESCRIBE)
						{
							this.describeUri =  request.getURI();
						}						
						
						if(this.setupQueue.size()>0)
						{
							MediaTrack mediaTrack =  (MediaTrack) this.setupQueue.remove(0);
							mediaTrack.channel = this.allocateChannel();
							sender.setup(new URI(describeUri), mediaTrack.channel, mediaTrack.control); 
						}
						else
							sender.play();
					}
					else
					if(request.getMethod()==Request.Method.PLAY)
					{
					}
					else
					if(request.getMethod()==Request.Method.TEARDOWN)
					{
					}
				}
				else
				{
					// Any status other than 200 or 401 ends the session.
					sender.teardown();
				}
			}
			catch (Throwable e)
			{
				this.generalError(sender, e);
			}
		}
		catch (Throwable e)
		{
			this.generalError(sender, e);
		}
	}

	//=================================================================================	
	@Override
	public void rtcpPacket(Client sender, RtcpInterleavedMessage rtcpMessage)
	{
	}

	//=================================================================================	
	@Override
	public void rtpPacket(Client sender, RtpPacket rtpMessage)
	{
		if(rtpMessage==null)
		{
			return;
		}
		
		// The clients lock is held for the whole packet, which keeps addChannel, removeChannel and
		// stop out while forwardFrames iterates the map.
		synchronized(this.clients)
		{
			// First check if any clients should be reset
			CVHAMFInvoke amfInvoke =  null;
			ChannelSession innerSess = null;
			for(Object o : this.clients.values())
			{
				innerSess =  (ChannelSession) o;
				
				// Check if receiver thread is still alive
				if((innerSess.remoteClient!=null && !innerSess.remoteClient.isAlive()))
				{
					// A session whose remote thread has stopped is replaced by a new one for the
					// same endpoint, which the metadata check below then handles like any other
					// entry.
					innerSess =  new ChannelSession(this.url,
							                        innerSess.endpoint, 
													this.eventHandler);
					
					// Replacing the value of an existing key keeps the running iteration valid
					this.clients.put(innerSess.endpoint, innerSess);
				}
				
				// Check if clients needs onMetadata feedback!
				if((innerSess.remoteClient==null || innerSess.remoteClient.isConnected()) &&
				   !innerSess.metadataSent)
				{
					// The onMetaData invoke is built at most once per packet and reused for every
					// session that needs it. Each selected packetizer adds its own fields to the
					// object before it is stored.
					if(amfInvoke==null)
					{
						amfInvoke =  new CVHAMFInvoke();						
						amfInvoke.m_array.add(new CVHAMFData("onMetaData"));
						
						CVHAMFData mdArray =  new CVHAMFData(AmfType.ValObject);
						mdArray.m_array.add(new CVHAMFData("", "author"));
						mdArray.m_array.add(new CVHAMFData("", "copyright"));
						mdArray.m_array.add(new CVHAMFData("", "description"));
						mdArray.m_array.add(new CVHAMFData("", "keywords"));
						mdArray.m_array.add(new CVHAMFData("", "rating"));
						mdArray.m_array.add(new CVHAMFData("", "title"));
						mdArray.m_array.add(new CVHAMFData("Custom", "presetname"));
						
						if(this.videoTrack!=null) this.videoTrack.packetizer.setMetadata(mdArray);						
						if(this.audioTrack!=null) this.audioTrack.packetizer.setMetadata(mdArray);
						
						amfInvoke.m_array.add(mdArray);
					}
					
					// Create chunk
					CVHAMF tag =  new CVHAMF(3, 0L, (short) 0x12, 0L);
					tag.m_data = amfInvoke.storeData();
					
					// Add to channel
					if(innerSess.remoteClient!=null) tag.m_dwStreamN = innerSess.remoteClient.getStreamNumber();
					// send to remote server
					if(innerSess.remoteClient!=null) innerSess.remoteClient.send(tag);
					// send to local server
					if(innerSess.localServer!=null) innerSess.localServer.write(tag, 0L);
					
					// Mark metadata as sent
					innerSess.metadataSent =  true;
				}
			}
			
			boolean chunkIsVideo = true;
			MediaTrack mediaTrack =  null;
				
			// Matches the packet's interleaved channel against the tracks that were set up;
			// packets on any other channel are dropped here.
			if(this.videoTrack!=null && rtpMessage.channel==this.videoTrack.channel)
			{
				mediaTrack =  videoTrack;
				chunkIsVideo =  true;
			}
			if(this.audioTrack!=null && rtpMessage.channel==this.audioTrack.channel)
			{
				mediaTrack =  audioTrack;
				chunkIsVideo =  false;
			}
			
			if(mediaTrack!=null)
			{			
				// Calculate current RTP timestamp
				long timeMillis =  System.currentTimeMillis();
				// Converts local wall-clock time to the track's clock units for the jitter
				// estimate against the packet's RTP timestamp; for example, 1000 ms at a 90000 Hz
				// clock is 90000 ticks.
				double clock =  mediaTrack.payloadType.clockRate;
				long timestamp =  (long) ( timeMillis * clock / 1000.0 ); 
						
				mediaTrack.tracker.updateJitter(rtpMessage.timestamp, timestamp);
				
				this.forwardFrames(mediaTrack, rtpMessage, chunkIsVideo);
						
				// Update jitter and sequences
				mediaTrack.tracker.ssrc =  rtpMessage.ssrc;
				
				// A zero result marks an unexpected sequence number. The expected value prints as
				// prevSeq+1 wrapped to 16 bits, so after 0xFFFF it shows 0000.
				if(mediaTrack.tracker.updateSeq(rtpMessage.sequence)==0)
				{
					System.out.println(String.format("RTP: PT=%02x: bad cseq %04x expected=%04x\n", rtpMessage.payloadType,
							                         rtpMessage.sequence, (mediaTrack.tracker.prevSeq+1)&0xFFFF));
				}
				
				// prevSeq is updated even after a mismatch, so the next packet is checked against
				// this one.
				mediaTrack.tracker.prevSeq =  rtpMessage.sequence;
				
				// Send RR
				this.sendReceiverReport(sender, mediaTrack.tracker, chunkIsVideo, mediaTrack.channel, rtpMessage.length);
			}
		}
	}

	/**
	 * Called from rtpPacket with the clients lock already held, and it iterates clients without
	 * taking the lock itself. The packetizer can turn one RTP packet into zero or more chunks, and
	 * all of them are drained here before returning.
	 */
	protected void forwardFrames(MediaTrack mediaTrack, RtpPacket rtpMessage, boolean chunkIsVideo)
	{
		long timeMillis =  System.currentTimeMillis();
		if(startTime==0)
		{
			startTime =  timeMillis;
		}		
		// The packetizer gets milliseconds since the first forwarded packet, e.g. 2500 for a
		// packet arriving 2.5 s after it.
		mediaTrack.packetizer.onPacket(rtpMessage, timeMillis-startTime);
		
		CVHAMF dataChunk =  mediaTrack.packetizer.pollPacket();
		while(dataChunk!=null)
		{
			// Negative timestamps from the packetizer are clamped to 0 before fan-out.
			if(dataChunk.m_dwTimestamp<0)
			{
				dataChunk.m_dwTimestamp =  0;
			}
			
			for(Object o : this.clients.values())
			{
				ChannelSession channelClient =  (ChannelSession) o;
			
				// Skip clients that have not received the metadata yet
				if(!channelClient.metadataSent)
				{
					continue;
				}
				
				// Before the first data chunk, send the decoder configuration data
				if(chunkIsVideo ? !channelClient.videoConfigSent : !channelClient.audioConfigSent)
				{
					// Config is tried once per session and media kind. The flag is set even when
					// the packetizer has no config chunk, so it is not retried before later data.
					CVHAMF tmpChunk =  mediaTrack.packetizer.getConfigPacket();
					if(tmpChunk!=null)
					{
						// Each session gets its own CVHAMF built from the shared chunk, so the
						// stream number set on it stays per session. Video is numbered 4 with type
						// 9, and audio 5 with type 8.
						CVHAMF outChunk =  new CVHAMF(tmpChunk);
						outChunk.m_lNo =  chunkIsVideo ? 4 : 5;
						outChunk.m_bType =  (short) (chunkIsVideo ? 9 : 8);
						
						if(outChunk.m_data.remaining()==0)
						{
							System.out.println("empty data");
						}
				
						// Add to channel
						if(channelClient.remoteClient!=null) outChunk.m_dwStreamN = channelClient.remoteClient.getStreamNumber(); 
						// send to remote server
						if(channelClient.remoteClient!=null) channelClient.remoteClient.send(outChunk);
						// send to local server
						if(channelClient.localServer!=null) channelClient.localServer.writeConfig(outChunk, 0L, true);
					}
					
					if(chunkIsVideo)
					{
						channelClient.videoConfigSent =  true;
					}
					if(!chunkIsVideo)
					{
						channelClient.audioConfigSent =  true;
					}
				}
							
				// write data chunk AFTER config data
				{
					CVHAMF outChunk =  new CVHAMF(dataChunk);
					
					outChunk.m_lNo =  chunkIsVideo ? 4 : 5;
					outChunk.m_bType =  (short) (chunkIsVideo ? 9 : 8);
					
					if(outChunk.m_data.remaining()==0)
					{
						System.out.println("empty data");
					}
		
					// Add to channel
					if(channelClient.remoteClient!=null) outChunk.m_dwStreamN = channelClient.remoteClient.getStreamNumber(); 
					// send to remote server
					if(channelClient.remoteClient!=null) channelClient.remoteClient.send(outChunk);
					// send to local server, video only from the first keyframe on
					if(channelClient.localServer!=null)
					{
						boolean sendFrame =  true;
						
						// The local server gets no video until a keyframe. In an FLV video body
						// the high nibble of the first byte is the frame type, and 1 means
						// keyframe, so 0x17 passes and 0x27 is held back. Empty chunks pass, and
						// remote clients get every chunk regardless.
						if(chunkIsVideo==true && channelClient.keyframeSent==false)
						{
							if(outChunk.m_data.limit()>0)
							{
								sendFrame =  false;
								boolean isKeyframe =  (outChunk.m_data.array()[0] & 0xF0)==0x10;
								if(isKeyframe)
								{  
									channelClient.keyframeSent =  sendFrame =  true;
								}
							}
						}
						
						if(sendFrame)
						{
							channelClient.localServer.write(outChunk, 0L);
						}
					}
				}
			}
			
			dataChunk =  mediaTrack.packetizer.pollPacket();
		}
	}
	
	//=================================================================================		
	public int sendReceiverReport(Client sender, RtpSequenceTracker rtpTracker, boolean chunkIsVideo, int channelId, int length)
	{
		// Just some handy shortcuts
		RtpSourceState source =  rtpTracker.state;
				
		// If some 'positive' length of data was transmitted
		if(length < 1) return -1;
		
		// Increment total!
		rtpTracker.bytesReceived += length;
		
		{
			// Byte-count rate limit, with bytesAtLastReport holding bytesReceived at the last
			// report. A report goes out once at least 280,000 bytes have arrived since then:
			// 280000*5/1000 = 1400, and 1400/50 = 28.
			long actInterval = (((rtpTracker.bytesReceived-rtpTracker.bytesAtLastReport)*rtcpScale)/rtcpDivisor)/50;
			if(actInterval < 28)
			{
				return -1;
			}
		}
		
		// Set-up new base time
		rtpTracker.bytesAtLastReport = rtpTracker.bytesReceived;
		
		// Builds one interleaved frame and sends it as an RtpPacket payload: the 4-byte '$' header
		// with the RTCP channel, then an RR with one report block, then an SDES with a CNAME.
		// Returns -1 when nothing is sent because the length is under 1 or the rate limit holds,
		// and 0 otherwise, including when building or sending throws.
		ByteBuffer frameBuffer = ByteBuffer.allocate(1000);		
		frameBuffer.clear();
		frameBuffer.order(ByteOrder.BIG_ENDIAN);
		
	    try
		{
			frameBuffer.put((byte) 0x24);
			// RTCP goes on the odd channel just above the track's RTP channel, e.g. 1 for video on
			// 0. The length bytes are a placeholder patched after the frame is built.
			frameBuffer.put((byte) (channelId+1));
			frameBuffer.putShort((short) 0);
			
			frameBuffer.put((byte) ((rtpVersion << 6) | (1)));
			frameBuffer.put((byte) RtcpPacketType.RTCP_RR.getCode());
			// Length 7 means 8 words: the 4-byte header, the sender SSRC and a 24-byte report
			// block, 32 bytes in all.
			frameBuffer.putShort((short) 7);
			
			// RTP SSRC
			frameBuffer.putInt((int) (rtpTracker.ssrc+1));
			// The report block names the source's SSRC. The word before it, that SSRC plus one,
			// stands as this receiver's own SSRC and is reused as the SDES chunk id.
			frameBuffer.putInt((int) rtpTracker.ssrc);

			// Report Blocks! Here we send only one block for the single sender that we are receiving.
								
			// Make: cumulative number of packets lost (24 bits),
			// consisting of the total number of packets expected, minus the number of packets actually received.
			// Prepare variables
			long expected = ((long)source.cycles + (long)source.maxSeq) - (long)source.baseSeq;
			// Expected and received counts are taken as deltas against the values stored at the
			// previous report, which are updated here, so each report covers only its own
			// interval.
			long expectedInterval = expected - source.expectedPrior;
			source.expectedPrior = expected;
			
			long received = source.received;
			long receivedInterval = received - source.receivedPrior;
			source.receivedPrior = received;
			
			// Cumulative loss is capped at 24 bits so it fits below the fraction byte in the
			// merged word.
			long pktLost = Math.min(expected-received, 0x00FFFFFF /* 24 bit */ );
			// For an interval expecting 100 packets with 90 received, the fraction is (10<<8)/100
			// = 25, about 10%. No loss, or more arrivals than expected, gives 0.
			long pktFraction = expectedInterval -  receivedInterval;
			
			// Make: fraction lost as a result of the previous report.
			if(expectedInterval == 0 || pktFraction <= 0 )
				pktFraction = 0;
			else
				pktFraction = (pktFraction << 8)/expectedInterval; // fixed point 0.8
			
			frameBuffer.putInt((int) ((pktFraction << 24) | pktLost) ); // merge into one word
				
			// extended highest sequence number received
			frameBuffer.putInt((int) (source.cycles + source.maxSeq));
			// interarrival jitter
			frameBuffer.putInt((int) (source.jitter >> 4));
			
			// Long.MIN_VALUE means no sender report has arrived yet, so both fields are zero.
			// Otherwise, shifting the 64-bit NTP timestamp right by 16 and truncating to int keeps
			// its middle 32 bits.
			if(rtpTracker.lastSrTimestamp==Long.MIN_VALUE)
			{
				// last SR timestamp
				frameBuffer.putInt(0);
				// delay since last SR timestamp
				frameBuffer.putInt(0);
			}
			else
			{
				// Answer: last SR timestamp
				frameBuffer.putInt((int) (rtpTracker.lastSrTimestamp>>16));
					
				// Answer: delay since last SR timestamp
				// Express in 1/65536 seconds
				long delaySinceLastSR =  (long) (((System.currentTimeMillis()-rtpTracker.lastSrArrivalMillis)*65536.0)/1000.0);
				// The delay is in 1/65536 s, so 500 ms since the sender report arrived becomes
				// 32768.
				frameBuffer.putInt((int) (delaySinceLastSR));
			}
								
			// Add RTCP SDES
			byte[] cname = "host".getBytes();
			
			// The SDES header also carries a count of one.
			frameBuffer.put((byte) ((rtpVersion << 6) | (1)));
			frameBuffer.put((byte) RtcpPacketType.RTCP_SDES.getCode());
			
			int cnameLen =  cname.length;
			{
				// For the 4-byte CNAME "host" this is 14, and 14/4 gives 3 words after the header:
				// chunk id 4, type 1, length 1, name 4, terminator 1 and one pad byte make 12
				// bytes.
				int sslen =  7+cnameLen+3;
				
				frameBuffer.putShort((short) (sslen/4));
			}

			// chunk_id
			frameBuffer.putInt((int) (rtpTracker.ssrc+1));
			// chunk_id type of STCP CNAME
			frameBuffer.put((byte) 1);
			// chunk_id length
			frameBuffer.put((byte) cnameLen);
			frameBuffer.put(cname, 0, cnameLen);				
			// terminating 0 byte
			frameBuffer.put((byte) 0);
			
			// With "host", (7+4)%4 = 3, and the loop adds one zero byte to reach a multiple of
			// four.
			int paddingLen =  (7+cnameLen) % 4;				
			// n bytes padding
			while((paddingLen % 4)!=0)
			{
				frameBuffer.put((byte) 0);
				paddingLen++;
			}
			
			// finalize block length
			frameBuffer.flip();
				
			// strip interleaved header
			frameBuffer.position(4);
			// After flip, position 4 skips the interleaved header, so frameLen counts only the
			// RTCP bytes: 48 for this RR and SDES. It is written into bytes 2 and 3 of the '$'
			// header, and the whole 52-byte frame is then copied out.
			int frameLen =  frameBuffer.remaining();
			// write dst length
			frameBuffer.position(2);
			frameBuffer.putShort((short) frameLen);
				
			frameBuffer.rewind();
			byte[] tmpBuff = new byte[frameBuffer.remaining()];
	   		frameBuffer.get(tmpBuff);
			        		
	   		RtpPacket p = new RtpPacket();
	   		p.payload = tmpBuff;
	   		
	   		sender.send(p);
		}
		catch(Exception e)
		{
		}
		
		return 0;
	}
	
	//=================================================================================	
	public void addChannel(String rptmpEndpoint)
	{
		synchronized(this.clients)
		{
			// Any existing session for the endpoint is closed and removed before the new one is
			// stored.
			this.removeChannel(rptmpEndpoint);
			
			ChannelSession channelSession =  new ChannelSession(this.url, rptmpEndpoint, this.eventHandler);
			this.clients.put(rptmpEndpoint, channelSession);
		}
	}
	
	//=================================================================================	
	public void removeChannel(String rptmpEndpoint)
	{
		synchronized(this.clients)
		{
			// Unknown endpoints are ignored.
			ChannelSession channelSession =  (ChannelSession) this.clients.remove(rptmpEndpoint);
			if(channelSession!=null)
			{
				channelSession.close();
			}
			channelSession =  null;
		}
	}	
	
	//=================================================================================	
	public void stop()
	{
		synchronized(this.clients)
		{
			// Sessions are removed and closed one by one while holding the lock; the RTSP session
			// is then torn down outside it.
			while(this.clients.size()>0)
			{
				ChannelSession session =  (ChannelSession) this.clients.remove(this.clients.firstKey());
				session.close();
			}
		}
		
		if(this.rtspClient!=null) this.rtspClient.teardown();
	}
	
	//=================================================================================	
	public boolean isDemoMode()
	{
		int toolkitFlags =  this.toolkitFlags;
		
		synchronized(this.clients)
		{
			ChannelSession clientSess =  null;
			// Every client's flags are ORed into the session field, so they stay set for later
			// calls.
			for(Object o : this.clients.values())
			{
				clientSess =  (ChannelSession) o;
				this.toolkitFlags |= clientSess.toolkitFlags;
			}
		}
		
		if((toolkitFlags & Permission.demomode.getValue())!=0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
