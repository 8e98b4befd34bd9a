/*
 * Captures video from the screen, a native camera, a shared camera, a game capture or a still
 * picture, encodes each frame and sends it as an FLV-style tag to one output stream, and
 * optionally to a recorder. startCapture snapshots the source descriptor and calls applySource to
 * prepare the source, encoder, watermarks and cursor images, then sets up audio and filters and
 * starts the thread. run sends metadata, paces frames by frameTimeMs, fills gaps in relayed audio
 * and flushes the encoder when stopped. Relayed audio enters through the StreamListener callbacks
 * and relayAudio, which retimes it against the capture clock kept in syncState. settings is the
 * lock shared with other threads, and shutdown must set stopped and join before the source is
 * released.
 */
package com.zenlelin.toolkit;

import com.zenlelin.rtmp.AmfType;
import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtmp.CVHAMFInvoke;
import com.zenlelin.rtmp.FlvRecorder;
import com.zenlelin.rtmp.encoder.CodecFlag;
import com.zenlelin.rtmp.encoder.EncoderOptions;
import com.zenlelin.rtmp.encoder.H264Encoder;
import com.zenlelin.rtmp.encoder.Svc1Encoder;
import com.zenlelin.toolkit.engine.Permission;
import com.zenlelin.toolkit.filters.CPostprocVideoPPT;
import com.zenlelin.toolkit.filters.IPostprocVideoFilter;
import com.zenlelin.toolkit.util.CImageYUV;
import com.zenlelin.toolkit.util.CVHCameraSource;
import com.zenlelin.toolkit.util.CVHCameraSourceMgr;
import com.zenlelin.toolkit.util.GameCaptureLoader;
import com.zenlelin.toolkit.util.IVHEventHandler;
import com.zenlelin.toolkit.util.MouseEventListener;
import com.zenlelin.toolkit.util.NativeApi;
import com.zenlelin.toolkit.util.XMLTools;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.ImageObserver;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs as a thread: startCapture calls start() once and shutdown joins it. The class is also its
 * own ImageObserver, which is why image sizes are read only after a MediaTracker wait.
 */
public class ScreenStreamer extends Thread implements StreamListener, MouseEventListener, ImageObserver {
	/**
	 * Bit 0 of the encoder's flags chooses YUV input in applySource, and its codec id fills the
	 * low nibble of the first byte of every video tag.
	 */
	public EncoderOptions encoder = new Svc1Encoder();
	public RtmpPublisher rtmpOutput = new RtmpPublisher();
	public MiniCaptureSession serverOutput = new MiniCaptureSession();
	/**
	 * Every tag goes out through this one FrameOutput: metadata, video, mouse data, relayed audio
	 * and gap fillers. The audio thread is handed the same reference.
	 */
	public FrameOutput outputStream = rtmpOutput;
	/**
	 * When non-null, each tag sent is also recorded, timed against playStart or
	 * syncState.startTime.
	 */
	public FlvRecorder recorder = null;
	public AudioCaptureThread2 audioCapture = null;
	public SharedObjectCode settings = new SharedObjectCode();
	/**
	 * Guarded by its own monitor. run starts the clock and sends gap fillers through it, and
	 * relayAudio reads and updates the offset, nextTimestamp, lastFrame and pendingFrame.
	 */
	public SyncState syncState = new SyncState();
	public IVHEventHandler eventHandler = null;
	/**
	 * Loaded by applySource from settings.watermarks. For each frame, run draws the first image
	 * that fits inside a fifth of the frame, or the last image if none fits.
	 */
	protected Image[] watermarkImages = null; 
	/**
	 * The picture source drawn once at outputSize with letterboxing. run copies it into a fresh
	 * buffer for every frame.
	 */
	protected BufferedImage pictureFrame = null;
	protected String sourceName = "screen";
	protected String sourceType = "none";
	public String audioSource = "";
	public String audioCodec = "";
	public PostprocSlot[] postprocSlots = null;
	public FilterSlot[] audioFilters = null;
	/**
	 * 1 only when the encoder flag asks for it and the source is camera or camshare; screen, game,
	 * picture and none force 0. When it is 1, watermarks and cursors are converted to YUV pixels.
	 */
	protected int yuvMode = 0;
	/**
	 * A non-empty value means a native source or picture is active. run then reads frames from it
	 * instead of the screen, and releaseSource uses it as the handle to stop.
	 */
	protected String sourceId = "";
	/**
	 * Size of the pixel buffer that native sources fill, as reported back by the start call.
	 */
	protected Dimension frameSize = new Dimension();
	/**
	 * Frames are dropped while the output's last sent timestamp lags the frame time by more than
	 * this many ms; -1 or 0 disables dropping.
	 */
	protected int maxLatency = -1;
	/**
	 * Window in ms after a left-button release during which frames are skipped. A value above zero
	 * also registers the global mouse listener.
	 */
	protected int skipOnRelease = 0;
	protected boolean showMouse = false;
	/**
	 * Drift in ms that relayAudio tolerates before it replaces the stored audio offset.
	 */
	protected int toleranceMs = 100;
	/**
	 * Silence in ms after the last relayed audio tag before run sends a filler tag.
	 */
	protected int timeoutMs = 100;
	/**
	 * When set, relayAudio always keeps the first measured offset.
	 */
	protected boolean recordRtmp = false;
	/**
	 * Holds the first byte of the latest relayed audio tag. Its high nibble picks the gap-filler
	 * payload in run.
	 */
	protected byte videoTagByte = 0;
	protected Image[] cursorImages = null;
	/**
	 * Bit value 2 forces keyframes for codec ids 3 and 6 when the output reports that it needs
	 * one.
	 */
	protected int optimizeFlags = 0;
	
	/**
	 * Written under the settings lock by globalMouseEvent and compared against capture times in
	 * run.
	 */
	private long lastClickTime = 0L;
	
	/**
	 * run waits on this for up to 10 ms per idle tick, and shutdown notifies it so the loop sees
	 * stopped without that delay.
	 */
	public Object wakeLock = new Object();
	
	/**
	 * Set to 1 or 0 from settings.flags in startCapture. It multiplies the stripe length and sets
	 * the text row in run, so 0 draws no stripes and puts the text above the image.
	 */
	private int demoMode = 1;
	/**
	 * Set to 1 or 0 from settings.flags. It gates watermark loading and drawing, and it multiplies
	 * the drawn watermark size.
	 */
	private int watermarkEnabled = 1;
	
	/**
	 * Set by shutdown and polled at the top of each run iteration.
	 */
	protected boolean stopped;
	
	/**
	 * Appended after videoTagByte to build the gap filler when the tag nibble is 4, 5 or 6.
	 */
	byte[] keyframePayload = new byte[] { 
	        0x40, -118, 49, -58, 24, 99, -116, 49, -58, 24, 99, -116, 49, -58, -72, -87, 
	        -86, -86, -86, -86, -86, -86, -86, -86, -86, -86, -86, -86, -86, -86, -86, -86, 
	        -86, -1, -1, -1, -1, -1, -1, 111, -86, -86, -86, -86, -86, -86, -86, -86, 
	        -86, -86, -86, -86, -86, -86, -86, -86, -86, -22, -1, -1, -1, -1, -1, -1
	        };
	/**
	 * Appended after videoTagByte to build the gap filler when the tag nibble is 11.
	 */
	byte[] infoPayload = new byte[] { 
		0x0e, -0x63, 0x66, 
		0x00, 
		0x00, 
		0x12, 
		0x76, -0x40, 
		0x00, 0x00 };
	
    /**
     * Reads until end of stream in 2048-byte chunks and wraps the collected bytes with position 0,
     * so array() holds exactly the stream's contents. Any failure, including a checked
     * IOException, leaves the method undeclared through sneakyThrow. A null stream fails on the
     * first read.
     */
    public static ByteBuffer readAll(InputStream in) {
    	try {  
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
	        byte[] b = new byte[2048];  
	        int n;  
	        while ((n = in.read(b)) != -1) {  
	            baos.write(b, 0, n);  
	        }
	        return ByteBuffer.wrap(baos.toByteArray());
    	} catch (Throwable t) {
    		// sneakyThrow always throws, so the outer throw never runs; it only gives the method a
    		// complete return path under Java's rules.
    		throw sneakyThrow(t);
    	}
    }
    
    // rethrows any exception, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }
	
	/**
	 * Parses a descriptor of the form type[:value]&name:value&…, where the first part picks the
	 * source and later parts set options. It then starts the source, configures the encoder and
	 * loads the overlays. It returns STATUS_OK, a negative RtmpConnection code, or a negative
	 * encoder.configure result. For example, "screen:0,0,1280,720&frame:40&showmouse:1" captures a
	 * 1280x720 region at 40 ms per frame with the cursor drawn. run calls it again on every source
	 * change.
	 */
	protected long applySource(String sourceDesc) {
		
		// Resets the per-source fields first, so an option missing from a new descriptor falls
		// back to its default instead of keeping the old source's value.
		sourceType = "none";
		sourceId = "";
		frameSize.setSize(0, 0);
		maxLatency = -1;				// drop frames if queue runs this long behind
		skipOnRelease = 0;
		showMouse = false;
		toleranceMs = 100;
		timeoutMs = 100;
		recordRtmp = false;
		
		// Once outputSize is positive, the source sizes and the width/height options no longer
		// change it and the encoder is not reconfigured. A source switch then keeps the encoder at
		// its current size.
		boolean sizeMustBePreserved = (settings.outputSize.getWidth() > 0) && (settings.outputSize.getHeight() > 0);
				
		Image picture = null;
		
		String pictureUrl = null;
		                	
    	// An empty descriptor gives one empty part, which matches no source name and returns
    	// ERROR_BAD_STATE below.
    	String[] sourceParts = sourceDesc.split("&");
    	if (sourceParts.length < 1)
			return RtmpConnection.ERROR_BAD_STATE;

		String name;
		String value;
		int i, sep;
    	for (i=0; i < sourceParts.length; i++) {
    		name = sourceParts[i];
    		value = null;
    		// A colon splits name from value only after at least one character; a part starting
    		// with ':' keeps the whole text as its name and has a null value.
    		sep = name.indexOf(':');
    		if (sep > 0) {
    			value = name.substring(sep+1);
    			name = name.substring(0, sep);
    		}
    		// Only the first part selects the source; every later part is treated as an option.
    		if (i == 0) {
	    		if (name.compareTo("screen") == 0) {
					sourceType = "screen";
	    			synchronized (settings) {
	    				// The region defaults to the full screen only when it is empty, so a
	    				// region set earlier survives a descriptor without coordinates.
	    				if (settings.screenRegion.isEmpty()) {			// not previously set
	    					settings.screenRegion.setLocation(0, 0);
	    					settings.screenRegion.setSize(Toolkit.getDefaultToolkit().getScreenSize());	// default action
	    				}
	    				if (value != null) {
	    					String[] vals = value.split(",");
	    					// Coordinates are applied only as exactly four comma-separated
	    					// integers, e.g. "screen:100,50,640,480"; any other count is ignored,
	    					// and a non-number throws NumberFormatException.
	    					if (vals.length == 4) {
	    						settings.screenRegion.x = Integer.parseInt(vals[0]);
	    						settings.screenRegion.y = Integer.parseInt(vals[1]);
	    						settings.screenRegion.width = Integer.parseInt(vals[2]);
	    						settings.screenRegion.height = Integer.parseInt(vals[3]);
	    					}
	    				}
	    				// Unless the size is preserved, the output size follows the capture region
	    				// one to one.
	    				if (sizeMustBePreserved == false)
	    					settings.outputSize.setSize(settings.screenRegion.getSize().width, settings.screenRegion.getSize().height);
	    			}
				} else if ((name.compareTo("camera") == 0) || (name.compareTo("camshare") == 0) || (name.compareTo("game") == 0)) {
					sourceType = name;
					// Keeps the whole part, e.g. "camera:id" or plain "camera". The setup below
					// uses this to tell a fixed device from a search for the first source that
					// starts.
					sourceId = sourceParts[i];
	    		} else if (name.compareTo("pic") == 0) {
	    			sourceType = name;
	    			sourceId = sourceParts[i];
	    			// "pic:path" yields path; a bare "pic" uses the bundled default image.
	    			pictureUrl = sourceId.startsWith("pic:") ? sourceId.substring(sourceId.indexOf(':') + 1) : null;
					if (pictureUrl == null)
						pictureUrl = "images/default.png";
					InputStream pictureStream = null;
					try {
						Frame dummy = new Frame();
						MediaTracker tracker = new MediaTracker(dummy);
						// A path starting with "e:" is fetched from the URL after the prefix; any
						// other path is loaded as a class resource.
						if (pictureUrl.startsWith("e:")) {
							URL url = new URL(pictureUrl.substring(2));
							URLConnection con = url.openConnection();
							pictureStream = new BufferedInputStream(con.getInputStream());
						} else {
							pictureStream = new BufferedInputStream(this.getClass().getResourceAsStream(pictureUrl));
						}
		    			
						ByteBuffer pictureBuffer = ScreenStreamer.readAll(pictureStream);
						picture = Toolkit.getDefaultToolkit().createImage(pictureBuffer.array());
						tracker.addImage(picture, 0);
						// Blocks until the image is fully decoded, so getWidth and getHeight
						// return real sizes rather than -1.
						tracker.waitForAll();
		    		} catch (IOException e) {
		    			e.printStackTrace();
		    			return RtmpConnection.ERROR_BAD_CHANNEL;
		    		} catch (InterruptedException e) {
		    			e.printStackTrace();
		    			return RtmpConnection.ERROR_BAD_CHANNEL;
		    		}
		    		frameSize.setSize(picture.getWidth(this), picture.getHeight(this));
	    			if (sizeMustBePreserved == false) {
	    				settings.outputSize.width = picture.getWidth(this);
	    				settings.outputSize.height = picture.getHeight(this);
	    			}
	    		} else if (name.compareTo("none") == 0) {
	    			sourceType = "none";
				} else {
					// Any unknown first part rejects the whole descriptor.
					return RtmpConnection.ERROR_BAD_STATE;
				}
    		} else {
	    		if (name.compareTo("width") == 0) {
	    			if (sizeMustBePreserved == false) {
	    				// Only a positive width is applied. A non-numeric value throws
	    				// NumberFormatException out of applySource, since the value is parsed
	    				// before the check.
	    				if ((value != null) && (Integer.parseInt(value) > 0))
	    					settings.outputSize.width = Integer.parseInt(value);
	    			}
	    		} else if (name.compareTo("height") == 0) {
	    			if (sizeMustBePreserved == false) {
	    				if ((value != null) && (Integer.parseInt(value) > 0))
	    					settings.outputSize.height = Integer.parseInt(value);
	    			}
				} else if (name.compareTo("frame") == 0) {
					// The frame time is applied only while it is unset, so the first descriptor
					// that sets it wins for the rest of the session.
					if (settings.frameTimeMs <= 0) {	// not previously set
		    			if (value != null)
		    				settings.frameTimeMs = Integer.parseInt(value);
					}
		    	} else if (name.compareTo("maxlat") == 0) {
	    			if (value != null)
	    				maxLatency = Integer.parseInt(value);
	    		} else if (name.compareTo("skiponrelease") == 0) {
	    			if (value != null)
	    				skipOnRelease = Integer.parseInt(value);
		    	} else if (name.compareTo("showmouse") == 0) {
	    			if (value != null)
	    				showMouse = (Integer.parseInt(value) != 0);
	    		} else if (name.compareTo("rtmptol") == 0) {
	    			if (value != null)
	    				toleranceMs = Integer.parseInt(value);
	    		} else if (name.compareTo("rtmptout") == 0) {
	    			if (value != null)
	    				timeoutMs = Integer.parseInt(value);
	    		} else if (name.compareTo("rtmprec") == 0) {
	    			// A bare "rtmprec" with no value turns recording mode on.
	    			if (value != null)
	    				recordRtmp = (Integer.parseInt(value) != 0);
	    			else
	    				recordRtmp = true;
				} else if (name.compareTo("optimize") == 0) {
					if (value != null)
	    				optimizeFlags = Integer.parseInt(value);
				}
    		}
    	}
		
		// Falls back to 200 ms (5 fps), which also keeps the 1000 / frameTimeMs rate below from
		// dividing by zero.
		if (settings.frameTimeMs <= 0)						// sanity check
			settings.frameTimeMs = 200;
		
    	// YUV input is requested only if the encoder sets bit 0; the source branches below may
    	// force RGB again.
    	yuvMode = encoder.getFlags() & 0x1;
    	
		// The encoder gets the current size early; configure below sets the full parameters.
		if ((sizeMustBePreserved == false) && (settings.outputSize.getWidth() > 0) && (settings.outputSize.getHeight() > 0))
			encoder.setDimension(settings.outputSize);
		
		// Set up the source
		if (sourceType.equals("screen")) {
			yuvMode = 0;			// always RGB
			synchronized(settings) {
		        // eventHandler must already be set, since every branch below logs through it
		        // without a null check.
		        eventHandler.VHEvent(null, "[info]", String.format("initialized screen: %d, %d, %d, %d (%d x %d)", settings.screenRegion.x, settings.screenRegion.y, settings.screenRegion.width, settings.screenRegion.height, settings.outputSize.width, settings.outputSize.height));
			}
		} else if (sourceType.equals("camera") || sourceType.equals("camshare") || sourceType.equals("game")) {
			if (sourceType.equals("game")) {
				// preserve RGB
				yuvMode = 0;
			}
			// A prefixed id starts that exact device; a bare type name searches the listed sources
			// below.
			if (sourceId.startsWith("camera:") || sourceId.startsWith("camshare:") || sourceId.startsWith("game:")) {
				// fixed camera source
				String cameraId = sourceId.substring(sourceId.indexOf(':') + 1);
				boolean cameraFound = false;
				// The array carries the requested size in, and the start call writes the size it
				// actually delivers back into it.
				int outputSize[] = new int[2];
				outputSize[0] = settings.outputSize.width;
				outputSize[1] = settings.outputSize.height;
				// start camera
				int cameraStatus;
				// The frame rate passed is 1000 / frameTimeMs, e.g. 40 ms gives 25.0 fps.
				if (sourceType.equals("camera"))
					cameraStatus = CVHCameraSource.StartCamera(cameraId, outputSize, 1000.0f / settings.frameTimeMs, yuvMode);
				else if (sourceType.equals("camshare")) {
					String originalCamera = cameraId;
					// camshare and game start under a new random id joined to the device id by
					// '_'. The random id alone becomes sourceId, and later frame and stop calls
					// use that.
					cameraId = UUID.randomUUID().toString();
					cameraStatus = CVHCameraSourceMgr.StartCamera(cameraId + "_" + originalCamera, outputSize, 1000.0f / settings.frameTimeMs, yuvMode);
				} else {
					String originalCamera = cameraId;
					cameraId = UUID.randomUUID().toString();
					cameraStatus = GameCaptureLoader.startCapture(cameraId + "_" + originalCamera, outputSize, 1000.0f / settings.frameTimeMs, yuvMode);
				}
				// A status of zero or more means started; its size becomes the frame buffer size
				// and, unless preserved, the output size.
				if (cameraStatus >= 0) {
					frameSize.setSize(outputSize[0], outputSize[1]);
					if (sizeMustBePreserved == false) {
						settings.outputSize.width = outputSize[0];
						settings.outputSize.height = outputSize[1];
					}
					sourceId = cameraId;
					cameraFound = true;
			        eventHandler.VHEvent(null, "[info]", String.format("initialized %s: %s (%d x %d)", sourceType, sourceId, settings.outputSize.width, settings.outputSize.height));
				}
				if (cameraFound == false)
					return RtmpConnection.ERROR_BAD_CHANNEL;
			} else if ((sourceId.compareTo("camera") == 0) || (sourceId.compareTo("camshare") == 0) || (sourceId.compareTo("game") == 0)) {
	    	// search for the first listed source that can be started
	        	String camerasXml = sourceType.equals("camera") || sourceType.equals("camshare") ? CVHCameraSource.GetCamerasList() : GameCaptureLoader.getSourceList();
	        	boolean cameraFound = false;
	        	Document doc = XMLTools.getDocumentFromXML(camerasXml);
	        	if (doc != null) {
	        		NodeList cameraNodes = doc.getDocumentElement().getChildNodes();
	        		for (int j=0; j < cameraNodes.getLength(); j++) {
	        			Node cameraNode = cameraNodes.item(j);
	        			// Only child elements named "camera" count as entries; text nodes and
	        			// other elements are skipped.
	        			if (cameraNode.getNodeName().compareTo("camera") != 0)
	        				continue;
	        			String cameraId = XMLTools.getNamedAttributeDefault(cameraNode, "id", "");
	        			String cameraName = XMLTools.getNamedAttributeDefault(cameraNode, "name", "");
	        			int isHardware = Integer.parseInt(XMLTools.getNamedAttributeDefault(cameraNode, "hardware", "0"));
	        			// Entries whose hardware attribute is 0 or absent are skipped unless the
	        			// search is for game sources.
	        			if ((isHardware == 0) && (sourceId.compareTo("game") != 0))
	        				continue;
	        			int cameraStatus;
	        			int outputSize[] = new int[2];
	        			outputSize[0] = settings.outputSize.width;
	        			outputSize[1] = settings.outputSize.height;
	        			if (sourceType.equals("camera"))
		        			cameraStatus = CVHCameraSource.StartCamera(cameraId, outputSize, 1000.0f / settings.frameTimeMs, yuvMode);
	        			else if (sourceType.equals("camshare")) {
		        			String originalCamera = cameraId;
		        			cameraId = UUID.randomUUID().toString();
		        			cameraStatus = CVHCameraSourceMgr.StartCamera(cameraId + "_" + originalCamera, outputSize, 1000.0f / settings.frameTimeMs, yuvMode);
	        			} else {
		        			String originalCamera = cameraId;
		        			cameraId = UUID.randomUUID().toString();
		        			cameraStatus = GameCaptureLoader.startCapture(cameraId + "_" + originalCamera, outputSize, 1000.0f / settings.frameTimeMs, yuvMode);
	        			}
	        			if (cameraStatus >= 0) {
	        				frameSize.setSize(outputSize[0], outputSize[1]);
	        				if (sizeMustBePreserved == false) {
	        					settings.outputSize.width = outputSize[0];
	        					settings.outputSize.height = outputSize[1];
	        				}
	    					sourceId = cameraId;
	    					cameraFound = true;
    				        eventHandler.VHEvent(null, "[info]", String.format("initialized %s: %s (%d x %d)", sourceType, cameraName, settings.outputSize.width, settings.outputSize.height));
	    					// Stops at the first entry that starts. If none starts, or the XML
	    					// does not parse, the result is ERROR_BAD_CHANNEL.
	    					break;				// found it!
	        			}
	        		}
	        	}
	        	if (cameraFound == false)
	        		return RtmpConnection.ERROR_BAD_CHANNEL;
			} else
				return RtmpConnection.ERROR_BAD_STATE;
		} else if (sourceType.equals("pic")) {
			yuvMode = 0;			// always RGB
			// Letterboxes the picture into the output size once. For example, 1920x1080 into
			// 640x480: width = 480*1920/1080 = 853 exceeds 640, so the picture becomes 640x360
			// drawn at (0,60).
			pictureFrame = new BufferedImage(settings.outputSize.width, settings.outputSize.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = pictureFrame.createGraphics();
			int width = pictureFrame.getHeight() *  picture.getWidth(this) / picture.getHeight(this);
			int height = pictureFrame.getHeight();
			if (width > pictureFrame.getWidth()) {
				width = pictureFrame.getWidth();
				height = pictureFrame.getWidth() *  picture.getHeight(this) / picture.getWidth(this);
			}
			Rectangle drawRect = new Rectangle((pictureFrame.getWidth() - width) / 2, (pictureFrame.getHeight() - height) / 2, width, height);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(picture, drawRect.x, drawRect.y, drawRect.width, drawRect.height, null);
			g.dispose();
			frameSize.setSize(settings.outputSize);
	        eventHandler.VHEvent(null, "[info]", String.format("initialized picture: %s (%d x %d)", pictureUrl, settings.outputSize.width, settings.outputSize.height));
		} else {
			yuvMode = 0;			// null source
	        eventHandler.VHEvent(null, "[info]", String.format("no video source"));
		}

		// Set up the encoder
		if (sizeMustBePreserved == false) {
			if ((settings.outputSize.getWidth() > 0) && (settings.outputSize.getHeight() > 0)) {
				eventHandler.VHEvent(null, "[info]", String.format("frame time: %d ms, max latency: %d ms", settings.frameTimeMs, maxLatency));
				String thisParams = null;
				synchronized(settings) {
					// Joins base and extra parameters with '&', e.g. "a" and "b" give "a&b", and a
					// null base gives "b". Clearing paramsChanged stops run from passing the same
					// string to setParams again.
					thisParams = settings.baseParams;
					if ((settings.extraParams != null) && (settings.extraParams.length() > 0))
						thisParams = (thisParams == null ? "" : thisParams + "&") + settings.extraParams;
					settings.paramsChanged = false;
				}			
				long result = encoder.configure(settings.outputSize.width, settings.outputSize.height, settings.frameTimeMs, thisParams);
				// A negative encoder result is returned unchanged to the caller.
				if (result < 0)
					return result;
			} else if (sourceType.equals("screen") || sourceType.equals("camera") || sourceType.equals("camshare") || sourceType.equals("game") || sourceType.equals("pic")) {
				return RtmpConnection.ERROR_BAD_STATE;
			}
		}

		// Set up the watermarks
		if (sourceType.equals("screen") || sourceType.equals("camera") || sourceType.equals("camshare") || sourceType.equals("game") || sourceType.equals("pic")) {
			// With watermarking on, a missing watermark list fails the whole source setup.
			if (watermarkEnabled != 0) {
				if (settings.watermarks == null)
					return RtmpConnection.ERROR_BAD_CHANNEL;
						
				watermarkImages = new Image[settings.watermarks.length];
				
				try {
					Frame dummy = new Frame();
					MediaTracker tracker = new MediaTracker(dummy);
					for (int i2 = 0; i2 < watermarkImages.length; i2++) {
						String resource = settings.watermarks[i2].getPath();
						ByteBuffer buffer = ScreenStreamer.readAll(new BufferedInputStream(this.getClass().getResourceAsStream(resource)));
						// Each watermark resource must pass its own checksum; a mismatch is raised
						// as an IOException and returned as ERROR_BAD_CHANNEL.
						if (settings.watermarks[i2].verifyChecksum(buffer.array()) == false)
							throw new IOException("unexpected error occured");
						watermarkImages[i2] = Toolkit.getDefaultToolkit().createImage(buffer.array());
						tracker.addImage(watermarkImages[i2], i2);
					}
					tracker.waitForAll();
					// In YUV mode each image is redrawn into an ARGB buffer and every pixel is
					// converted with CImageYUV.RGB_TO_YUV, so the overlays match the YUV frame
					// data they are drawn onto.
					if (yuvMode == 1) {
						for (int i2 = 0; i2 < watermarkImages.length; i2++) {
							BufferedImage br = new BufferedImage(watermarkImages[i2].getWidth(this), watermarkImages[i2].getHeight(this), BufferedImage.TYPE_INT_ARGB);
							Graphics2D g = br.createGraphics();
							g.drawImage(watermarkImages[i2], 0, 0, null);
							g.dispose();
							int[] data = ((DataBufferInt)br.getRaster().getDataBuffer()).getData();
							for (int j=0; j < data.length; j++)
								data[j] = CImageYUV.RGB_TO_YUV(data[j]);
							watermarkImages[i2] = br;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					return RtmpConnection.ERROR_BAD_CHANNEL;
				} catch (InterruptedException e) {
					e.printStackTrace();
					return RtmpConnection.ERROR_BAD_CHANNEL;
				}
			}
			
			if (showMouse) {
				try {
					// readAll rethrows read errors undeclared; this keeps the IOException handler below legal
					if (false)
						throw new IOException();
					Frame dummy = new Frame();
					MediaTracker tracker = new MediaTracker(dummy);
					// Index 0 is the normal cursor and index 1 the pressed cursor, chosen per
					// frame in run from the native mouse state.
					cursorImages = new Image[2];
					for (int i2 = 0; i2 < cursorImages.length; i2++) {
						String resource = String.format("images/cursor%d.png", i2);
						ByteBuffer buffer = ScreenStreamer.readAll(new BufferedInputStream(this.getClass().getResourceAsStream(resource)));
						cursorImages[i2] = Toolkit.getDefaultToolkit().createImage(buffer.array());
						tracker.addImage(cursorImages[i2], i2);
					}
					tracker.waitForAll();
					if (yuvMode == 1) {
						for (int i2 = 0; i2 < cursorImages.length; i2++) {
							BufferedImage br = new BufferedImage(cursorImages[i2].getWidth(this), cursorImages[i2].getHeight(this), BufferedImage.TYPE_INT_ARGB);
							Graphics2D g = br.createGraphics();
							g.drawImage(cursorImages[i2], 0, 0, null);
							g.dispose();
							int[] data = ((DataBufferInt)br.getRaster().getDataBuffer()).getData();
							for (int j=0; j < data.length; j++)
								data[j] = CImageYUV.RGB_TO_YUV(data[j]);
							cursorImages[i2] = br;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					return RtmpConnection.ERROR_BAD_CHANNEL;
				} catch (InterruptedException e) {
					e.printStackTrace();
					return RtmpConnection.ERROR_BAD_CHANNEL;
				}
			}
	    }		
   
		return RtmpConnection.STATUS_OK;
	}

	/**
	 * Stops a native source by its handle. A picture source has no native handle to stop, but its
	 * id is cleared all the same.
	 */
	protected void releaseSource() {
		if (sourceId.length() > 0) {
			if (sourceType.equals("camera"))
				CVHCameraSource.StopCamera(sourceId);
			else if (sourceType.equals("camshare"))
				CVHCameraSourceMgr.StopCamera(sourceId);
			else if (sourceType.equals("game"))
				GameCaptureLoader.stopCapture(sourceId);
			// An empty id marks that no source is active, so a second call does nothing.
			sourceId = new String();
		}
	}
	            
	/**
	 * Order matters: the permission flags and a snapshot of names under the settings lock come
	 * first, then applySource, audio, filters and finally start(). A negative applySource result
	 * returns before the thread starts. A second call throws IllegalThreadStateException from
	 * Thread.start.
	 */
	public long startCapture() {
		// Each feature is enabled by its own Permission bit in settings.flags.
		demoMode = ((settings.flags & Permission.demomode.getValue()) != 0) ? 1 : 0;
		watermarkEnabled = ((settings.flags & Permission.watermark.getValue()) != 0) ? 1 : 0;
		rtmpOutput.remoteCtrlEnabled = ((settings.flags & Permission.remotecontrol.getValue()) != 0);
		synchronized (settings) {
			sourceName = settings.sourceName;
			audioSource = settings.audioSource;
			audioCodec = settings.audioCodec;
		}
		long result = applySource(sourceName);
		if (result < 0)
			return result;
		if (audioSource.length() > 0) {
			audioCapture = new AudioCaptureThread2();
			// The audio thread shares the output stream, recorder and settings, so its tags reach
			// the same sinks as the video tags.
			audioCapture.stream = outputStream;
			audioCapture.recorder = recorder;
			audioCapture.state = settings;
			audioCapture.filters = audioFilters;
			audioCapture.eventHandler = eventHandler;
			// A failed audio configure only drops audio; video capture still starts.
			if (audioCapture.configure(audioSource, audioCodec) < 0)
				audioCapture = null;
		}
		if ((postprocSlots != null) && (postprocSlots.length > 0)) {
			for (int i=0; i < postprocSlots.length; i++) {
				try {
					// Filter classes are found by appending filterName to the CPostprocVideo class
					// prefix. Any failure leaves the slot's filter null, and run skips null
					// filters.
					postprocSlots[i].filter = (IPostprocVideoFilter)Class.forName("com.zenlelin.toolkit.filters.CPostprocVideo" + postprocSlots[i].filterName).newInstance();
					if (postprocSlots[i].filter.getClass() == CPostprocVideoPPT.class) {
						((CPostprocVideoPPT)postprocSlots[i].filter).eventHandler = eventHandler;
					}
				} catch (final Exception e) {
					postprocSlots[i].filter = null;
				}
			}				
		}
		start();
		return RtmpConnection.STATUS_OK;
	}

	/**
	 * Sets stopped, wakes the loop and joins it, so run flushes the encoder and stops audio before
	 * the source is released and the filters are destroyed here.
	 */
	public void shutdown() {
		if (skipOnRelease > 0)
			NativeApi.getNativeApi().removeGlobalMouseListener(this);
		stopped = true;
		synchronized (wakeLock) {
			wakeLock.notify();
		}
		try {
			join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		releaseSource();
		if (postprocSlots != null) {
			for (int i=0; i < postprocSlots.length; i++) {
				if (postprocSlots[i].filter != null) {
					postprocSlots[i].filter.destroy();
					postprocSlots[i].filter = null;
				}
			}
		}
		audioCapture = null;
		recorder = null;
	}

	@Override
	protected void finalize() throws Throwable {
		// The garbage collector calls this at most once, which makes shutdown run even if the
		// owner never called it.
		shutdown();
		super.finalize();
	}

	/**
	 * Replaces an entry by its name, or appends it if absent. A null value, meaning the name is
	 * missing from the source metadata, leaves the entry as it was.
	 */
	protected void replaceMetaEntry(CVHAMFData metaData, CVHAMFData newValue) {
		if (newValue == null)
			return;
		CVHAMFData oldValue = metaData.findName(newValue.m_csName);
		if (oldValue != null)
			metaData.m_array.remove(oldValue);
		metaData.m_array.add(newValue);
	}

	/**
	 * Sends the encoder's pending header or frame, if its status is 1 or 2, as a video tag on
	 * channel 4. The buffer is then marked consumed so the same bytes are never sent twice.
	 */
	protected void sendHeaderFrame(long playStart, long now) {
		if (encoder == null)
			return;
		long encStatus = encoder.getStatus();
		ByteBuffer encFrame = encoder.getBuffer();
	    if ((encFrame != null) && ((encStatus == 1) || (encStatus == 2))) {
	    	CVHAMF frameTag = new CVHAMF();
	    	frameTag.m_bType = 9;
	    	frameTag.m_lNo = 4;
	    	frameTag.m_dwTimestamp = now;
	    	frameTag.m_dwStreamN = outputStream.getStreamId();
	    	frameTag.m_data = ByteBuffer.allocate(encFrame.remaining() + 1);
			// The first payload byte packs the status into the high nibble and the codec id into
			// the low nibble, e.g. status 1 with codec 7 gives 0x17.
			frameTag.m_data.put((byte)((encStatus << 4) | encoder.getCodecId()));
			frameTag.m_data.put(encFrame);
			frameTag.m_data.position(0);
			eventHandler.VHEvent(null, "[info]", String.format("sending header frame - sz: %d, time: %d", frameTag.m_data.limit(), frameTag.m_dwTimestamp));
			if (recorder != null)
				recorder.recordTagAt(frameTag, playStart, true);				
			outputStream.send(frameTag);
	    }
	    // Moving the position to the limit marks the encoder buffer as read, even when it was not
	    // sent.
	    if (encFrame != null)
	    	encFrame.position(encFrame.limit());
	}
	
	/**
	 * Sends onMetaData once, then loops: it starts the clock on the first tick, fills audio gaps,
	 * reacts to source and parameter changes, and captures, filters, scales, overlays and encodes
	 * each due frame. When stopped, it drains the encoder and stops audio.
	 */
	@Override
	public void run() {
		// enable global mouse events if required
		if (skipOnRelease > 0)
			NativeApi.getNativeApi().addGlobalMouseListener(this);
		
		// send metadata
		CVHAMFInvoke metaInvoke = new CVHAMFInvoke();
		// An onMetaData invoke holds the name string at index 0 and the object at index 1;
		// setMetaData and the check below rely on that layout.
		metaInvoke.m_array.add(new CVHAMFData("onMetaData"));
		CVHAMFData metaData = new CVHAMFData(AmfType.ValObject);
		metaData.m_array.add(new CVHAMFData("", "author"));
		metaData.m_array.add(new CVHAMFData("", "copyright"));
		metaData.m_array.add(new CVHAMFData("", "description"));
		metaData.m_array.add(new CVHAMFData("", "keywords"));
		metaData.m_array.add(new CVHAMFData("", "rating"));
		metaData.m_array.add(new CVHAMFData("", "title"));
		metaData.m_array.add(new CVHAMFData("Custom", "presetname"));
		// Video fields are added only for a video source, and encoder.setMetadata may add its own
		// entries.
		if (sourceType.equals("screen") || sourceType.equals("camera") || sourceType.equals("camshare") || sourceType.equals("game") || sourceType.equals("pic")) {
			metaData.m_array.add(new CVHAMFData("VHVideoCustom", "videodevice"));
			metaData.m_array.add(new CVHAMFData(1000.0 / settings.frameTimeMs, "framerate"));
			metaData.m_array.add(new CVHAMFData(settings.outputSize.width, "width"));
			metaData.m_array.add(new CVHAMFData(settings.outputSize.height, "height"));
			metaData.m_array.add(new CVHAMFData(encoder.getCodecId(), "videocodecid"));
			encoder.setMetadata(metaData);
		}
		// Metadata relayed from a stream takes precedence over local audio capture; only its audio
		// fields are copied.
		synchronized(syncState) {
			if (syncState.metaInvoke != null) {
				// The relayed invoke must carry an object at index 1, or no audio fields are
				// added.
				if ((syncState.metaInvoke.m_array.size() > 1) && (syncState.metaInvoke.m_array.get(1).m_eType == AmfType.ValObject)) {
					CVHAMFData sourceMeta = syncState.metaInvoke.m_array.get(1);
					metaData.m_array.add(new CVHAMFData("VHAudioCustom", "audiodevice"));
					replaceMetaEntry(metaData, sourceMeta.findName("audiosamplerate"));
					replaceMetaEntry(metaData, sourceMeta.findName("audiochannels"));
					replaceMetaEntry(metaData, sourceMeta.findName("audiocodecid"));
					replaceMetaEntry(metaData, sourceMeta.findName("audiodatarate"));
				}
			} else if (audioCapture != null) {
				audioCapture.addMetadata(metaData);
			}			
		}
		
		metaInvoke.m_array.add(metaData);
		CVHAMF metadataTag = new CVHAMF();
		metadataTag.m_lNo = 4;
		metadataTag.m_bType = 18;
		metadataTag.m_dwStreamN = outputStream.getStreamId();
		metadataTag.m_data = metaInvoke.storeData();
		if (recorder != null)
			recorder.recordTag(metadataTag, 0);
		outputStream.send(metadataTag);
		
		// send frame data
		long totalTime = 0;
		long playStart = 0;
		long now = 0;
		boolean isFirstTick = true;
		long lastFpsSample = 0;
		int fpsAccum = 0;
		synchronized (settings) {
			settings.framesSent = 0;
			settings.framesDropped = 0;
			settings.framesSkipped = 0;
		}
		
		while (stopped == false) {
    		now = System.currentTimeMillis();
    		// On the first tick the headers go out at timestamp 0, audio capture starts, and
    		// clockStarted lets relayAudio begin forwarding tags.
    		if (isFirstTick) {
    			playStart = System.currentTimeMillis();
    			isFirstTick = false;
    			
    			// send the encoder header
    			sendHeaderFrame(playStart, totalTime);
    			
				if (audioCapture != null) {
					audioCapture.sendHeader(playStart, totalTime);
					audioCapture.startCapture(playStart);
				}
    			
    	    	synchronized (syncState) {
    	    		syncState.startTime = playStart;
    	    		syncState.clockStarted = true;
    	    	}
    		}
    		// From here on, now is measured in ms since playStart, the same clock as totalTime.
    		now -= playStart;
    		
    		// send a silent audio frame if no audio arrived recently
    		synchronized (syncState) {
	    		// If relayed audio has been silent longer than timeoutMs, a copy of the last tag
	    		// is re-sent with a moved timestamp. For example, with timeoutMs 100, last tag at
	    		// 1000 and now 1150, the copy is stamped 1150-100+100 = 1150 and nextTimestamp
	    		// becomes 1151. The stored tag's timestamp is moved too, so the next filler waits
	    		// another timeout.
	    		if ((syncState.lastFrame != null) && (now > syncState.lastFrame.m_dwTimestamp + timeoutMs)) {
					syncState.lastFrame.m_dwTimestamp = now - timeoutMs + Math.min(100, timeoutMs);
					CVHAMF tempFrame = new CVHAMF(syncState.lastFrame);
					byte[] timeout_payload;
					// The high nibble of the saved first byte picks the filler payload; unknown
					// nibbles get two zero bytes.
					int tagType = (videoTagByte >> 4) & 0xf;
					if ((tagType == 4) || (tagType == 5) || (tagType == 6)) {
						timeout_payload = new byte[keyframePayload.length + 1];
						ByteBuffer bb = ByteBuffer.wrap(timeout_payload);
						bb.put(videoTagByte);
						bb.put(keyframePayload);
					} else if (tagType == 11) {
						timeout_payload = new byte[infoPayload.length + 1];
						ByteBuffer bb = ByteBuffer.wrap(timeout_payload);
						bb.put(videoTagByte);
						bb.put(infoPayload);
					} else {
						timeout_payload = new byte[2];
					}
					tempFrame.m_data = ByteBuffer.wrap(timeout_payload);
					syncState.nextTimestamp = tempFrame.m_dwTimestamp + 1;
					outputStream.send(tempFrame);
				}
    		}
			
    		// check for changes in source
        	String newSource;
        	synchronized (settings) {
        		newSource = settings.sourceName;
        	}
        	// A changed descriptor releases the old source, applies the new one and resends the
        	// encoder header at the current media time.
        	if (newSource.equals(sourceName) == false) {
        		// release old source, parse new source
        		releaseSource();
        		sourceName = newSource;
        		applySource(sourceName);
        		sendHeaderFrame(playStart, totalTime);
        	}
        	
        	// check for encoder changes
    		if (encoder != null) {
    			String thisParams = null;
    			boolean changed = false;
				synchronized(settings) {
					changed = settings.paramsChanged;
					if (settings.paramsChanged) {
						thisParams = settings.baseParams;
						if ((settings.extraParams != null) && (settings.extraParams.length() > 0))
							thisParams = (thisParams == null ? "" : thisParams + "&") + settings.extraParams;
					}
					settings.paramsChanged = false;
				}
				if (changed)
					encoder.setParams(thisParams);
    		}
			
			// get video frame
        	if ((now >= totalTime) && (sourceType.equals("screen") || sourceType.equals("camera") || sourceType.equals("camshare") || sourceType.equals("game") || sourceType.equals("pic"))) {
				// Skips missed slots instead of encoding late. For example, frameTimeMs 40,
				// totalTime 0 and now 130 step to 120, the last slot not after now.
				while (totalTime + settings.frameTimeMs <= now)
					totalTime += settings.frameTimeMs;
				long captureTime = System.currentTimeMillis();
				boolean isPaused;
				synchronized (settings) {
					// A suspended session, or a capture inside the release window, advances the
					// slot without capturing.
					isPaused = settings.suspended;
					if ((skipOnRelease > 0) && (captureTime < lastClickTime + skipOnRelease))
						isPaused = true;
				}
				if ((isPaused == false) && (encoder.prepareFrame(totalTime) == RtmpConnection.STATUS_OK)) {
					long lastSent = outputStream.getLastTimestamp();
					// Drops the frame when output lags too far, e.g. maxLatency 500, totalTime
					// 2000 and last sent 1400 give a 600 ms gap.
					if ((maxLatency > 0) && (lastSent > 0) && (totalTime - lastSent > maxLatency)) {
						// output is too far behind: drop this frame
						synchronized (settings) {
							settings.framesDropped++;
						}
					} else {
		    			// make a screenshot
			            try {
		            		BufferedImage captureImage = null;
		            		Point mousePos = null;
		            		PointerInfo mousePtr = MouseInfo.getPointerInfo();
		            		if (mousePtr != null)
		            			mousePos = mousePtr.getLocation();
		            		Rectangle regionRect = null;
		            		
		            		// start processing
		            		CVHAMFData additionalData = new CVHAMFData(AmfType.ValObject);
		            		// Copies each filter's value and enabled flag under the lock, so one
		            		// frame uses a consistent snapshot while other threads change them.
		            		synchronized(settings) {
		              			// update post-processing settings
		              	    	if ((postprocSlots != null) && (postprocSlots.length > 0)) {
				            		for (int i=0; i < postprocSlots.length; i++) { 
				            			PostprocSlot pps = postprocSlots[i];
				            			pps.lastValue = pps.value;
				            			pps.lastEnabled = pps.enabled;
				            		}
		              	    	}
		            		}

		            		Rectangle screenRect;
		            		if (sourceId.length() > 0) {
			            		// The native call writes pixels straight into this TYPE_INT_RGB
			            		// buffer's int array.
			            		captureImage = new BufferedImage(frameSize.width, frameSize.height, BufferedImage.TYPE_INT_RGB);
				            	int[] data = ((DataBufferInt)captureImage.getRaster().getDataBuffer()).getData();		
								int status = -1;
								if (sourceType.equals("camera"))
									status = CVHCameraSource.GetCameraFrame(sourceId, data);
								else if (sourceType.equals("camshare"))
									status = CVHCameraSourceMgr.GetCameraFrame(sourceId, data);
								else if (sourceType.equals("game"))
									status = GameCaptureLoader.getFrame(sourceId, data);
								else if (sourceType.equals("pic")) {
									if (pictureFrame != null) { 
										status = 0;
										Graphics2D g = captureImage.createGraphics();
										g.drawImage(pictureFrame, 0, 0, null);
										g.dispose();
									}
								}
				            	// A non-zero status skips this slot; continue returns to the loop
				            	// top without the 10 ms wait.
				            	if (status != 0) {
				            		totalTime += settings.frameTimeMs;
				            		continue;		// wait for next frame
				            	}
				            	screenRect = new Rectangle(0, 0, captureImage.getWidth(), captureImage.getHeight());
		            		} else {
		            			synchronized(settings) {
			                		// The region is copied under the lock because other threads
			                		// may change it.
			                		screenRect = new Rectangle(settings.screenRegion.x, settings.screenRegion.y, settings.screenRegion.width, settings.screenRegion.height);
		            			}
								if (screenRect.isEmpty()) {
				            		totalTime += settings.frameTimeMs;
				            		continue;		// wait for next frame
								}
			            		// Filters' preprocess may shrink this copy to a sub-area of the
			            		// region.
			            		Rectangle subScreenRect = new Rectangle(screenRect);

			            		if ((postprocSlots != null) && (postprocSlots.length > 0)) {
				            		for (int i=0; i < postprocSlots.length; i++) { 
				            			PostprocSlot pps = postprocSlots[i];
				            			if ((pps.filter != null) && (pps.lastEnabled == 1))
				            				pps.filter.preprocess(subScreenRect, totalTime, additionalData, pps.lastValue);
				            		}
			            		}
			            		
			            		// If the sub-area covers the whole region, the region is captured
			            		// directly. Otherwise only the overlap is captured and placed on a
			            		// black canvas, e.g. region (0,0,1920,1080) and sub-area
			            		// (100,100,800,600) give an 800x600 capture drawn at (100,100),
			            		// reported as the region_ fields.
			            		Rectangle intersectRegion = screenRect.intersection(subScreenRect);
			            		if (screenRect.equals(intersectRegion)) {
				            		captureImage = new Robot().createScreenCapture(new Rectangle(screenRect.x, screenRect.y, screenRect.width, screenRect.height));
				            		boolean is_mouse_pressed = ((NativeApi.getNativeApi() != null) && (NativeApi.getNativeApi().get_MouseState() != 0));
				            		// The cursor is drawn at the mouse position relative to the
				            		// captured area, with index 1 while a button is down.
				            		if (showMouse && (cursorImages != null))
				            			captureImage.getGraphics().drawImage(cursorImages[is_mouse_pressed ? 1 : 0], mousePos.x - screenRect.x, mousePos.y - screenRect.y, this);
			            		} else {
				    				captureImage = new BufferedImage(screenRect.width, screenRect.height, BufferedImage.TYPE_INT_RGB);
				    				if (intersectRegion.isEmpty() == false) {
				    					regionRect = intersectRegion;
					            		BufferedImage subScreenImage = new Robot().createScreenCapture(new Rectangle(intersectRegion.x, intersectRegion.y, intersectRegion.width, intersectRegion.height));
					            		boolean is_mouse_pressed = ((NativeApi.getNativeApi() != null) && (NativeApi.getNativeApi().get_MouseState() != 0));
					            		if (showMouse && (cursorImages != null))
					            			subScreenImage.getGraphics().drawImage(cursorImages[is_mouse_pressed ? 1 : 0], mousePos.x - intersectRegion.x, mousePos.y - intersectRegion.y, this);
					            		Graphics2D g = captureImage.createGraphics();
					            		g.drawImage(subScreenImage, intersectRegion.x - screenRect.x, intersectRegion.y - screenRect.y, null);
					            		g.dispose();
				    				}	            			
			            		}
			            		// Converts to TYPE_INT_RGB so the DataBufferInt casts below always
			            		// find int pixels.
			            		if (captureImage.getType() != BufferedImage.TYPE_INT_RGB) {
			            			BufferedImage copyImage = new BufferedImage(captureImage.getWidth(), captureImage.getHeight(), BufferedImage.TYPE_INT_RGB);
			            			Graphics2D g =  copyImage.createGraphics();
			            			g.drawImage(captureImage, 0, 0, null);
			            			g.dispose();
			            			captureImage = copyImage;
			            		}
		            		}
		            		
		            		if ((postprocSlots != null) && (postprocSlots.length > 0)) {
			            		// Filters edit the raw pixel ints in place, in slot order, only
			            		// when enabled in the snapshot.
			            		int[] data = ((DataBufferInt)captureImage.getRaster().getDataBuffer()).getData();
			            		for (int i=0; i < postprocSlots.length; i++) { 
			            			PostprocSlot pps = postprocSlots[i];
			            			if ((pps.filter != null) && (pps.lastEnabled == 1))
			            				pps.filter.process(data, captureImage.getWidth(), captureImage.getHeight(), yuvMode, totalTime, additionalData, pps.lastValue);
			            		}
		            		}

		            		// process final image
		            		BufferedImage processedImage = captureImage;
		            		Rectangle drawRect = null;
		            		// A capture that fits is centred unscaled; a larger one is scaled
		            		// keeping its aspect. For example, 1280x720 into 640x480: width 853
		            		// exceeds 640, so it becomes 640x360 at (0,60). drawRect is reported
		            		// as the target_ fields.
		            		if ((settings.outputSize.width != screenRect.width) || (settings.outputSize.height != screenRect.height)) {
		        				processedImage = new BufferedImage(settings.outputSize.width, settings.outputSize.height, BufferedImage.TYPE_INT_RGB);
		        				Graphics2D g = processedImage.createGraphics();
		            			if ((captureImage.getWidth() <= processedImage.getWidth()) && (captureImage.getHeight() <= processedImage.getHeight())) {
			        				drawRect = new Rectangle((processedImage.getWidth() - captureImage.getWidth()) / 2, (processedImage.getHeight() - captureImage.getHeight()) / 2, captureImage.getWidth(), captureImage.getHeight());
			        				g.drawImage(captureImage, drawRect.x, drawRect.y, null);
		            			} else {
			        				int width = processedImage.getHeight() *  captureImage.getWidth() / captureImage.getHeight();
			        				int height = processedImage.getHeight();
			        				if (width > processedImage.getWidth()) {
			        					width = processedImage.getWidth();
			        					height = processedImage.getWidth() *  captureImage.getHeight() / captureImage.getWidth();
			        				}
			        				drawRect = new Rectangle((processedImage.getWidth() - width) / 2, (processedImage.getHeight() - height) / 2, width, height);
			        				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			        				g.drawImage(captureImage, drawRect.x, drawRect.y, drawRect.width, drawRect.height, null);
			        			}
		        				g.dispose();
		            		}
		        			Graphics graphics = processedImage.getGraphics();
		        			// The text colour depends on yuvMode, so the colour constant is given
		        			// in the frame's own pixel format.
		        			graphics.setColor(new Color(yuvMode == 1 ? 0x8080ff : 0xffffff));
		        			// The text row is 10*(demoMode*2-1): 10 in demo mode, and -10, above
		        			// the image, otherwise.
		        			graphics.drawString("Acme Capture Ltd., JScrCap - Evaluation, www.acme-capture.example", 0, 10 * (demoMode * 2 - 1));
		        			if (watermarkEnabled != 0) {
			        			// The watermark area is inset by a tenth of the frame on each
			        			// side. The image is the first one no larger than a fifth of the
			        			// frame, e.g. 256x144 for 1280x720; if none fits, the loop ends on
			        			// the last image.
			        			int margin = processedImage.getWidth() / 10;
			        			int marginy = processedImage.getHeight() / 10;
			        			Rectangle watermarkRect = new Rectangle(margin, marginy, processedImage.getWidth() - margin * 2, processedImage.getHeight() - marginy * 2);
			        			Image watermarkImage = watermarkImages[0];
			        			final int imagw = processedImage.getWidth() / 5;
			        			final int imagh = processedImage.getHeight() / 5;
			        			for (int i2 = 0; i2 < watermarkImages.length - 1; i2++, watermarkImage = watermarkImages[i2]) {
			        				 if ((watermarkImage.getWidth(this) > imagw) || (watermarkImage.getHeight(this) > imagh))
			        					 continue;
			        				 break;
			        			}
			        			// A watermark wider or taller than the inset area gets the full
			        			// frame in that dimension.
			        			if (watermarkRect.width < watermarkImage.getWidth(this)) {
			        				watermarkRect.x = 0;
			        				watermarkRect.width = processedImage.getWidth();
			        			}
			        			if (watermarkRect.height < watermarkImage.getHeight(this)) {
			        				watermarkRect.y = 0;
			        				watermarkRect.height = processedImage.getHeight();
			        			}
			        			// An image still too large is scaled to fit keeping its aspect;
			        			// otherwise it keeps its own size. Either way it is anchored
			        			// bottom-right, e.g. 200x100 on 1280x720 lands at x = 128+1024-200
			        			// = 952, y = 72+576-100 = 548.
			        			if ((watermarkRect.width < watermarkImage.getWidth(this)) || (watermarkRect.height < watermarkImage.getHeight(this))) {
			        				int width = watermarkRect.width;
			        				int height = watermarkRect.height;
			        				int width2 = height *  watermarkImage.getWidth(this) / watermarkImage.getHeight(this);
			        				if (width2 > width) {
			        					height = width *  watermarkImage.getHeight(this) / watermarkImage.getWidth(this);
			        				} else {
			        					width = width2;
			        				}
			        				watermarkRect.x += watermarkRect.width - width;
			        				watermarkRect.width = width;
			        				watermarkRect.y += watermarkRect.height - height;
			        				watermarkRect.height = height;	        				
			        			} else {
			        				int width = watermarkImage.getWidth(this);
			        				int height = watermarkImage.getHeight(this);
			        				watermarkRect.x += watermarkRect.width - width;
			        				watermarkRect.width = width;
			        				watermarkRect.y += watermarkRect.height - height;
			        				watermarkRect.height = height;
			        			}
			        			// The drawn size is multiplied by watermarkEnabled, which is 1
			        			// whenever this branch runs.
			        			processedImage.getGraphics().drawImage(watermarkImage, watermarkRect.x, watermarkRect.y, watermarkRect.width * watermarkEnabled, watermarkRect.height * watermarkEnabled, this);
		        			}
			
		                	int[] imageBuffer2 = null;
		                	// processedImage is TYPE_INT_RGB on every path above, so this reads
		                	// the live pixel array that the stripes below edit.
		                	if (processedImage.getType() == BufferedImage.TYPE_INT_RGB)
		                		imageBuffer2 = ((DataBufferInt)processedImage.getRaster().getDataBuffer()).getData();
		                	else
		                		imageBuffer2 = processedImage.getRGB(processedImage.getMinX(), processedImage.getMinY(), processedImage.getWidth(), processedImage.getHeight(), null, 0, processedImage.getWidth());
		                	// in demo mode, draw horizontal stripes across the frame
		            		int profLines = 20;
		            		if (profLines > processedImage.getHeight())
		            			profLines = processedImage.getHeight();
		            		// Rows are spaced evenly, e.g. 480 rows give a stride of 24. Each row
		            		// is width*demoMode pixels long, so no pixel changes when demoMode is
		            		// 0.
		            		int profStride = processedImage.getHeight() / profLines;
		            		for (int i=0; i < profLines; i++) {
		            			int yOffset = i * profStride;
			            		int yStart = yOffset * processedImage.getWidth();
			            		for (int j=0; j < processedImage.getWidth() * demoMode; j++) {
			            			imageBuffer2[yStart + j] = yuvMode == 1 ? 0x808000 : 0x000000;
			            		}
		            		}
			
		            		boolean skipFrame = false;
		            		// The release window is checked again after capture, since a click may
		            		// arrive meanwhile; skipped frames are counted but not encoded.
		            		synchronized(settings) {
		            			if ((skipOnRelease > 0) && (captureTime < lastClickTime + skipOnRelease))
		            				skipFrame = true;
		            		}
		            		if (skipFrame == false) {
			            		// send this frame
			            		int sourceFlags = 0;
			            		if ((outputStream != null) && (outputStream.needsKeyframe())) {
			            			// Codec 7 is cast to H264Encoder and keyed only with intra
			            			// refresh on; codecs 3 and 6 are keyed only when optimizeFlags
			            			// bit value 2 is set.
			            			if ((encoder.getCodecId() == 7 && ((H264Encoder)encoder).GetIntraRefresh()) || ((optimizeFlags & 2) != 0 && (encoder.getCodecId() == 3 || encoder.getCodecId() == 6)))
			            				sourceFlags |= CodecFlag.ForceKeyframe.getValue();
			            		}
			            		// An encode result of 0 counts as sent even when the encoder has
			            		// no output yet, since status 1 or 2 is required to build a tag.
			            		if (encoder.encodeFrame(imageBuffer2, yuvMode, totalTime, sourceFlags) == 0) {
			            			long status = encoder.getStatus();
			            			ByteBuffer encFrame = encoder.getBuffer();
				            	    if ((encFrame != null) && ((status == 1) || (status == 2))) {
					            	    CVHAMF frameTag = new CVHAMF();
					            	    frameTag.m_bType = 9;
					            	    frameTag.m_lNo = 4;
					            	    frameTag.m_dwTimestamp = encoder.getTimestamp();
					            	    frameTag.m_dwStreamN = outputStream.getStreamId();
					            	    frameTag.m_data = ByteBuffer.allocate(encFrame.remaining() + 1);
					            	    frameTag.m_data.put((byte)((status << 4) | encoder.getCodecId()));
					            	    frameTag.m_data.put(encFrame);
					            	    frameTag.m_data.position(0);
					            	    eventHandler.VHEvent(null, "[info]", String.format("sending frame [%d] - sz: %d, time: %d", status, frameTag.m_data.limit(), frameTag.m_dwTimestamp));
					            	    // compute FPS
					            	    long sec = frameTag.m_dwTimestamp / 1000;
					            	    // Frames are counted until the timestamp's whole second
					            	    // changes, e.g. timestamps 980 then 1020 cross from 0 to 1
					            	    // and log the count for that second.
					            	    int duration = (int)(sec - lastFpsSample);
					            	    fpsAccum++;
					            	    if (duration > 0) {
					            	    	lastFpsSample = sec;
					        	            eventHandler.VHEvent(null, "[info]", String.format("FPS: %d, Duration: %d", fpsAccum, duration));
					            	    	fpsAccum = 0;
					            	    }
					            		if (recorder != null)
					            			recorder.recordTag(frameTag, playStart);				
					            	    outputStream.send(frameTag);	
				            	    }
				            	    if (encFrame != null)
				            	    	encFrame.position(encFrame.limit());
				            	    
				            		synchronized(settings) {
				            			settings.framesSent++;
				            		}
			            		}
		            		} else {
	            				synchronized(settings) {
		            				settings.framesSkipped++;
	            				}
		            		}
		            		
		    		        // send mouse coordinates and frame geometry
		                	CVHAMFInvoke metaMouse = new CVHAMFInvoke();
		                	// An onMouseData tag is sent for every captured frame, skipped or not,
		                	// carrying geometry, optional region and target rectangles, and extra
		                	// filter data.
		                	metaMouse.m_array.add(new CVHAMFData("onMouseData"));
		                	CVHAMFData info = new CVHAMFData(AmfType.ValObject); 
		    			    // Mouse coordinates are sent only for screen capture, relative to the
		    			    // region's origin.
		    			    if ((sourceId.length() == 0) && (mousePos != null)) {
		                    	info.m_array.add(new CVHAMFData(mousePos.x - screenRect.x, "mouseX"));
		                    	info.m_array.add(new CVHAMFData(mousePos.y - screenRect.y, "mouseY"));
		    			    }
		                	info.m_array.add(new CVHAMFData(screenRect.x, "framex"));
		                	info.m_array.add(new CVHAMFData(screenRect.y, "framey"));
		                	info.m_array.add(new CVHAMFData(screenRect.width, "width"));
		                	info.m_array.add(new CVHAMFData(screenRect.height, "height"));
		                	if (regionRect != null) {
			                	info.m_array.add(new CVHAMFData(regionRect.x, "region_x"));
			                	info.m_array.add(new CVHAMFData(regionRect.y, "region_y"));
			                	info.m_array.add(new CVHAMFData(regionRect.width, "region_width"));
			                	info.m_array.add(new CVHAMFData(regionRect.height, "region_height"));
		                	}
		                	if (drawRect != null) {
			                	info.m_array.add(new CVHAMFData(drawRect.x, "target_x"));
			                	info.m_array.add(new CVHAMFData(drawRect.y, "target_y"));
			                	info.m_array.add(new CVHAMFData(drawRect.width, "target_width"));
			                	info.m_array.add(new CVHAMFData(drawRect.height, "target_height"));
		                	}
		                	if ((additionalData != null) && (additionalData.m_array != null) && (additionalData.m_array.size() > 0))
		                		info.m_array.addAll(additionalData.m_array);
		                	metaMouse.m_array.add(info);
		                	CVHAMF mouseTag = new CVHAMF();
		                	mouseTag.m_bType = 18;
		                	mouseTag.m_lNo = 4;
		                	// Uses the frame slot time, not the encoder's timestamp, for the mouse
		                	// tag.
		                	mouseTag.m_dwTimestamp = totalTime;
		                	mouseTag.m_dwStreamN = outputStream.getStreamId();
		                	mouseTag.m_data = metaMouse.storeData();
		        			if (recorder != null) {
		        				recorder.recordTag(mouseTag, playStart);
		        			}
		        			outputStream.send(mouseTag);
		            	} catch (HeadlessException e1) {
							e1.printStackTrace(); 
						} catch (AWTException e1) {
							e1.printStackTrace();
						}
			            
			            // continue skips the wait so the next slot is checked at once with a fresh
			            // clock reading.
			            totalTime += settings.frameTimeMs;
			            continue;
					}
				} else {
					totalTime += settings.frameTimeMs;
					continue;
				}
    		}
            
    		try {
    			synchronized(wakeLock) {
    				// Waits at most 10 ms; shutdown's notify ends the wait early.
    				wakeLock.wait(10);
    			}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// flush the encoder
		while (encoder.encodeFrame(null, 0, 0, 0) == 0) {
			long status = encoder.getStatus();
			ByteBuffer encFrame = encoder.getBuffer();
		    if ((encFrame == null) || ((status != 1) && (status != 2)))
		    	break;
	        CVHAMF frameTag = new CVHAMF();
	        frameTag.m_bType = 9;
	        frameTag.m_lNo = 4;
	        frameTag.m_dwTimestamp = encoder.getTimestamp();
	        frameTag.m_dwStreamN = outputStream.getStreamId();
	        frameTag.m_data = ByteBuffer.allocate(encFrame.remaining() + 1);
	        frameTag.m_data.put((byte)((status << 4) | encoder.getCodecId()));
	        frameTag.m_data.put(encFrame);
	        frameTag.m_data.position(0);
	        eventHandler.VHEvent(null, "[info]", String.format("sending frame [%d] - sz: %d, time: %d", status, frameTag.m_data.limit(), frameTag.m_dwTimestamp));
			if (recorder != null)
				recorder.recordTag(frameTag, playStart);				
	        outputStream.send(frameTag);	
		    if (encFrame != null)
		    	encFrame.position(encFrame.limit());
		}
		
		// and stop the audio capture
		if (audioCapture != null) {
			// Audio stops only after the last video packets are sent.
			audioCapture.shutdown();
		}
		
	}

	/**
	 * Makes the next synced audio tag measure a fresh offset, and drops any postponed tag.
	 */
	public void resetSync() {
		synchronized (syncState) {
			syncState.offsetApplied = false;
			syncState.pendingFrame = null;
		}
	}
	
	public void setMetaData(CVHAMFInvoke metaInvoke) {
		// Only an invoke whose first entry is "onMetaData" is kept; run reads it once when it
		// starts.
		if ((metaInvoke.m_array.size() <= 0) || (metaInvoke.m_array.get(0).m_csVal.compareTo("onMetaData") != 0))
			return;
		synchronized(syncState) {
			syncState.metaInvoke = metaInvoke;
		}
	}
	
	/**
	 * Accepts only audio tags (type 8) and maps their timestamps onto the capture clock: offset =
	 * tag time minus ms since startTime. For example, a tag at 60000 arriving 5000 ms after start
	 * gives offset 55000 and goes out at 5000; a later tag at 60040 arriving at 5045 drifts 5 ms,
	 * within tolerance, and goes out at 5040.
	 */
	public void relayAudio(CVHAMF flvTag, boolean doNotSync, boolean keepOffset) {
		if (flvTag.m_bType != 8)
			return;		// not an audio packet
		boolean isMuted = false;
		synchronized (settings) {
			isMuted = (settings.suspended || settings.hidden );
		}
		synchronized (syncState) {
			// The first byte is saved for the gap filler in run.
			if (flvTag.m_data.limit() > 0)
				videoTagByte = flvTag.m_data.get(0);
    		// While suspended or hidden, tags are dropped and the offset is cleared, so sending
    		// resumes with a fresh sync.
    		if (isMuted) {
    			syncState.offsetApplied = false;
    		} else if (syncState.clockStarted) {
    			CVHAMF sendTag = new CVHAMF(flvTag);
    			// Audio uses channel 5, separate from video and metadata on 4.
    			sendTag.m_lNo = 5;
    			sendTag.m_dwStreamN = outputStream.getStreamId();
        		long timeOffset = flvTag.m_dwTimestamp - (System.currentTimeMillis() - syncState.startTime); 
        		if (syncState.offsetApplied == false) {
        			// An unsynced tag arriving before any offset is held and sent ahead of the
        			// first synced tag, stamped with nextTimestamp.
        			if (doNotSync == false) {
        				// apply sync delta
        				syncState.offsetApplied = true;
        				syncState.timeOffset = timeOffset;
        				if (syncState.pendingFrame != null) {
        					CVHAMF tag = new CVHAMF(syncState.pendingFrame);
        	    			tag.m_lNo = 5;
        	    			tag.m_dwStreamN = outputStream.getStreamId();
        					tag.m_dwTimestamp = syncState.nextTimestamp;
        					if (recorder != null)
        						recorder.recordTag(tag, syncState.startTime);
            				outputStream.send(tag);
            				syncState.pendingFrame = null;
        				}
        				// Timestamps never go back, e.g. a computed 5030 after nextTimestamp 5041
        				// is sent as 5041.
        				sendTag.m_dwTimestamp -= syncState.timeOffset;
        				// keep timestamps increasing
        				if (sendTag.m_dwTimestamp < syncState.nextTimestamp)
        					sendTag.m_dwTimestamp = syncState.nextTimestamp;
        				syncState.nextTimestamp = sendTag.m_dwTimestamp + 1;
        				// A copy is kept for run's gap filler, which alters its timestamp.
        				syncState.lastFrame = new CVHAMF(sendTag);
        				if (recorder != null)
        					recorder.recordTag(sendTag, syncState.startTime);
        				outputStream.send(sendTag);
        			} else {
        				// postpone for now
        			}
        		} else {
        			// An unsynced tag after sync reuses nextTimestamp without advancing it or
        			// replacing lastFrame.
        			if (doNotSync) {
        				sendTag.m_dwTimestamp = syncState.nextTimestamp;
        			} else {
        				// re-apply sync delta
            			long curTime = timeOffset;
            			if (recordRtmp)			// never resync while rtmprec is set
            				keepOffset = true;
            			// The offset is replaced only when drift exceeds toleranceMs and
            			// keepOffset is false.
            			if ((Math.abs(curTime - syncState.timeOffset) > toleranceMs) && (keepOffset == false)) {
            				syncState.timeOffset = curTime;
            			}
        				sendTag.m_dwTimestamp -= syncState.timeOffset;
        				// keep timestamps increasing
        				if (sendTag.m_dwTimestamp < syncState.nextTimestamp)
        					sendTag.m_dwTimestamp = syncState.nextTimestamp;
        				syncState.nextTimestamp = sendTag.m_dwTimestamp + 1;
        				syncState.lastFrame = new CVHAMF(sendTag);
        			}
    				// send immediately
    				if (recorder != null)
    					recorder.recordTag(sendTag, syncState.startTime);
    				outputStream.send(sendTag);
        		}
    		}
    		// The latest unsynced tag seen while no offset is applied, whether muted, before the
    		// clock starts or before sync, is kept as the pending tag.
    		if (doNotSync && (syncState.offsetApplied == false))
    			syncState.pendingFrame = flvTag;
		}
	}
	
	@Override
	public boolean imageUpdate(Image img, int infoflags, int x, int y,
			int width, int height) {
		// Returning false stops further AWT updates; images are read only after MediaTracker has
		// fully loaded them.
		return false;
	}

	/**
	 * Records left-button releases so run can skip frames for skipOnRelease ms afterwards.
	 */
	public void globalMouseEvent(int event_type, int x, int y, int button, int modifiers) {
		if ((event_type == MouseEvent.MOUSE_RELEASED) && (button == MouseEvent.BUTTON1)) {
			synchronized (settings) {
				lastClickTime = System.currentTimeMillis();
			}
		}
	}

	// StreamListener: the relay client (toolkit.RtmpClient of an "asrc:rtmp://" item) hands its
	// stream here. A header frame is not synced, and the later frames of one aggregate keep the
	// current sync.
	public void onAttached() {
		resetSync();
	}

	public void onMetaData(CVHAMFInvoke meta) {
		setMetaData(meta);
	}

	public void onFrame(CVHAMF frame, boolean headerFrame, boolean firstFrameSent) {
		// headerFrame becomes doNotSync and firstFrameSent becomes keepOffset in relayAudio.
		relayAudio(frame, headerFrame, firstFrameSent);
	}

}
