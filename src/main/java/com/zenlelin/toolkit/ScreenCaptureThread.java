package com.zenlelin.toolkit;

import com.zenlelin.amf.AmfBody;
import com.zenlelin.amf.AmfType;
import com.zenlelin.amf.AmfValue;
import com.zenlelin.amf.FileSource;
import com.zenlelin.amf.RtmpClient;
import com.zenlelin.amf.RtmpPacket;
import com.zenlelin.codec.Svc1Encoder;
import com.zenlelin.codec.VideoEncoder;
import com.zenlelin.toolkit.filters.CPostprocVideoPPT;
import com.zenlelin.toolkit.filters.IPostprocVideoFilter;
import com.zenlelin.toolkit.license.LicenseLevel;
import com.zenlelin.toolkit.util.CameraApi;
import com.zenlelin.toolkit.util.ColorUtil;
import com.zenlelin.toolkit.util.GameCaptureApi;
import com.zenlelin.toolkit.util.IVHEventHandler;
import com.zenlelin.toolkit.util.MouseEventListener;
import com.zenlelin.toolkit.util.NativeApi;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Dimension;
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
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Screen Capture Thread class
 * 
 * This is the class that handles a screen-capturing thread.
 * It takes care of screen-capture, encoding and streaming by running an infinite loop in 
 * a separate thread.
 *
 */
public class ScreenCaptureThread extends Thread implements MouseEventListener, CaptureSource, ImageObserver
{
	public VideoEncoder encoder = new Svc1Encoder();
	public UrlSource remoteHandler = new UrlSource();
	public ServerSource statusSink = new ServerSource();
	/**
	 * Packets go to remoteHandler unless this is reassigned.
	 */
	public MediaSource packetSink = remoteHandler;

	public FileSource rtmpConnection = null;
	public AudioCaptureThread audioCapture = null;

	public CaptureSettings settings = new CaptureSettings();		// this can be updated at any time during runtime (thread-safe)
	public StreamStats metaState = new StreamStats();
	public IVHEventHandler eventHandler = null;
	
	protected Image[] watermarkImages = null;
	public String sourceSpec = "screen";
	public String sourceType = "none";
	public String encoderOptions = "";
	public String outputPath = "";
	public String outputFormat = "";
	public PostFilter[] postFilters = null;
	public FilterSlot[] filterConfigs = null;
	/**
	 * 1 means frames and overlays are in YUV. Screen, game and "none" sources force 0.
	 */
	protected int colorMode = 0;
	
	protected String sourceHandle = "";
	protected Dimension frameSize = new Dimension(0, 0);
	/**
	 * The default of 200 ms gives 5 frames per second.
	 */
	protected int frameIntervalMs = 200;
	/**
	 * A value of zero or less turns off the latency check.
	 */
	protected int maxLatency = -1;
	/**
	 * Milliseconds to drop frames after releaseTime. Zero also skips mouse listener registration.
	 */
	protected int skipOnRelease = 0;
	protected boolean showMouse = false;
	/**
	 * Drift in milliseconds allowed before the timing in onPacket is resynchronised.
	 */
	protected int rtmpTolerance = 100;
	protected boolean rtmpRecord = false;
	
	protected Image[] cursorImages = null;

	private long releaseTime = 0;
	protected boolean stopRequested;			// can be updated during runtime to make thread stop
	public Object waitLock = new Object();
	
	/**
	 * Both flags are 0 or 1 and are also used as multipliers when drawing.
	 */
	private int demoFlag = 1;
	private int watermarkFlag = 1;

	/**
	 * Reads the whole stream into a byte buffer
	 * @param is source stream
	 * @return buffer wrapping all data read from the stream
	 */
	public static ByteBuffer readAll(InputStream is) throws IOException
	{
	    // An empty stream gives a zero-length buffer. The backing array holds exactly the bytes
	    // read, so array() returns all the data.
	    ByteArrayOutputStream bao = new ByteArrayOutputStream();
	
	    byte[] buffer = new byte[2048];
	    while(true)
	    {
	        int read = is.read(buffer);
	
	        if(read == -1)
	            break;
	
	        bao.write(buffer, 0, read);
	    }
	
	    return ByteBuffer.wrap(bao.toByteArray());
	}

	/**
	 * Convenience method to get attribute or default value
	 * @param node target XML node
	 * @param name attribute name
	 * @param defstr default value
	 * @return attribute value or the default value
	 */
	public static String attributeOrDefault(Node node, String name, String defstr)
	{
	    // Returns the default when the attribute is absent.
	    return (node.getAttributes().getNamedItem(name) == null ? defstr : node.getAttributes().getNamedItem(name).getNodeValue());
	}

	/**
	 * Initialize and start a background screen-capturing operation
	 * @return result code
	 */
	public long open()
	{
	    // parse source spec and initialise
	    sourceType = "none";
		sourceHandle = "";
		
		// The first "&"-separated token picks the source; later tokens are name:value options,
		// applied in order so that a repeated option keeps the last value. A malformed number
		// throws NumberFormatException out of open().
		String[] sourceParam = sourceSpec.split("&");
		if (sourceParam.length < 1) return RtmpClient.RESULT_BAD_CHANNEL;
		for (int i_arg = 0; i_arg < sourceParam.length; i_arg++)
		{
			String cmd, arg = null;

			cmd = sourceParam[i_arg];
			int pos = cmd.indexOf(':');
			// A token without a colon, or one starting with a colon, is treated as a name with no
			// value.
			if (pos > 0)
			{
				arg = cmd.substring(pos + 1);
				cmd = cmd.substring(0, pos);
			}
			
			// set source type
			if (i_arg == 0)
			{
                if (cmd.compareTo("screen") == 0)
                {
                    sourceType = "screen";
                    synchronized (settings)
                    {
					
                        // update desktop size
                        if (settings.region.isEmpty())
                        {
        					// A region already set in settings wins over the spec. A spec region
        					// is used only when it has exactly four comma-separated values;
        					// otherwise the whole primary screen is used.
        					settings.region.setLocation(0, 0);
        					settings.region.setSize(
        							Toolkit.getDefaultToolkit().getScreenSize());
        					if (arg != null)
        					{
        						String[] roi = arg.split(",");
        						if (roi.length == 4)
        						{
		        					settings.region.x = Integer.parseInt(roi[0]);
		        					settings.region.y = Integer.parseInt(roi[1]);
		        					settings.region.width = Integer.parseInt(roi[2]);
		        					settings.region.height = Integer.parseInt(roi[3]);
        						}
        					}
					
                        }
                        
                        // initialise frame size
                        frameSize.setSize(settings.region.getSize());
                    }
                }
                else if (cmd.compareTo("camera") == 0)
                {
                    sourceType = "camera";
                    // The handle keeps the full token. "camera:id" opens that device, while a bare
                    // "camera" picks the first working one from the device list.
                    sourceHandle = sourceParam[i_arg];
                }
                else if (cmd.compareTo("game") == 0)
                {
                    sourceType = "game";
                    sourceHandle = sourceParam[i_arg];
                }
                else if (cmd.compareTo("none") == 0)
                {
                    // set null image as source
                    sourceType = "none";
                }
                else
				{
					return RtmpClient.RESULT_BAD_CHANNEL;
				}
			}
			// get next parameter
			else if (cmd.compareTo("width") == 0)
			{
				if (arg != null) frameSize.width = Integer.parseInt(arg);
			}
			else if (cmd.compareTo("height") == 0)
			{
				if (arg != null) frameSize.height = Integer.parseInt(arg);
			}
			else if (cmd.compareTo("frame") == 0)
			{
				if (arg != null) frameIntervalMs = Integer.parseInt(arg);
			}
			else if (cmd.compareTo("maxlat") == 0)
			{
				if (arg != null) maxLatency = Integer.parseInt(arg);
			}
			else if (cmd.compareTo("skiponrelease") == 0)
			{
				if (arg != null) skipOnRelease = Integer.parseInt(arg);
			}
			else if (cmd.compareTo("showmouse") == 0)
			{
				if (arg != null) showMouse = Integer.parseInt(arg) != 0;
			}
			else if (cmd.compareTo("rtmptol") == 0)
			{
				if (arg != null) rtmpTolerance = Integer.parseInt(arg);
			}
			else if (cmd.compareTo("rtmprec") == 0)
			{
				if (arg != null) rtmpRecord = (Integer.parseInt(arg) != 0);
				else rtmpRecord = true;
			}
		}

	    // save color mode for easier checking
	    colorMode = encoder.getFlags() & 1;
		
	    // make sure that frame resolution is supported
		encoder.adjustSize(frameSize);
		
	    // open and initialise video source
	    if (sourceType.equals("screen"))
	    {
	    	// screen capture does not support YUV directly
	    	colorMode = 0;
	        synchronized (settings)
	        {
	            eventHandler.VHEvent(null, "[info]", String.format("initialized screen: %d, %d, %d, %d (%d x %d)", settings.region.x, settings.region.y, settings.region.width, settings.region.height, frameSize.width, frameSize.height));
	        }
	    }
	    else if (sourceType.equals("camera") || sourceType.equals("game"))
	    {
	    	// initialise hardware camera
	    	if (sourceType.equals("game")) colorMode = 0;
	    	if (sourceHandle.startsWith("camera:") || sourceHandle.startsWith("game:"))
	    	{
	    		String cameraID = sourceHandle.substring(sourceHandle.indexOf(':') + 1);
	    		
	    	    boolean hardwareDeviceAvailable = false;
	    	    
	    	    int actualFrameSize[] = new int[2];
	    	    actualFrameSize[0] = frameSize.width;
	    	    actualFrameSize[1] = frameSize.height;
	    	    
	    	    // The requested size is passed in and replaced with the size the device actually
	    	    // delivers. The rate is 1000 / frameIntervalMs, so 200 ms gives 5.0.
	    	    int initResult = 0;
	    	    
	    	    // start the corresponding camera device
	    	    if (sourceType.equals("camera")) initResult = CameraApi.startCamera(cameraID, actualFrameSize, (float)1000 / frameIntervalMs, colorMode);
	    	    else 
	    	    {
	    	    	// generate unique session id
	    	    	String sessionID = UUID.randomUUID().toString();
	    	    	initResult = GameCaptureApi.startCamera(sessionID + "_" + cameraID, actualFrameSize, (float)1000 / frameIntervalMs, colorMode);
	    	    	// Game sources are opened under a fresh UUID prefix. That session id becomes
	    	    	// the handle used for frame reads and for stopping.
	    	    	cameraID = sessionID;
	    	    }
	    	    
	    	    if (initResult >= 0)
	    	    {
	    	        // update actual frame size
	    	        frameSize.width = actualFrameSize[0];
	    	        frameSize.height = actualFrameSize[1];

	    	        // update handle
	    	        sourceHandle = cameraID;
	    	        hardwareDeviceAvailable = true;
	    	        eventHandler.VHEvent(null, "[info]", String.format("initialized %s: %s (%d x %d)", sourceType, cameraID, frameSize.width, frameSize.height));
	    	    }
	    	    
	            if (hardwareDeviceAvailable == false)
	            {
	            	// failed to initiate hardware camera (no working hardware camera could be initialized)
	            	return RtmpClient.RESULT_FAILED;
	            }
	    	}
	    	else if (sourceHandle.compareTo("camera") == 0 || sourceHandle.compareTo("game") == 0)
	    	{
	    		// get a list of cameras
	            String cameras;
	            if (sourceType.equals("camera")) cameras = CameraApi.listCameras();
	            else cameras = GameCaptureApi.listCameras();
	            boolean hardwareDeviceAvailable = false;

	             try
	             {
	            	// get initial camera selection list
	         		InputSource inputSource = new InputSource(new StringReader(cameras));
	         		// External entities and DTDs are turned off before the device list is parsed.
	         		DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
	         		// do not resolve external entities or DTDs
	         		dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	         		dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	         		dbfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	         		DocumentBuilder dbuilder = dbfactory.newDocumentBuilder();
	         		Document doc = dbuilder.parse(inputSource);
	         		NodeList list = doc.getDocumentElement().getChildNodes();
	         		
	         		// loop through available cameras
	         		for (int i_camera = 0; i_camera < list.getLength(); i_camera++)
	         		{
	         			Node camera = list.item(i_camera);
	         			if (camera.getNodeName().compareTo("camera") == 0)
	         			{
	         				// For game sources every listed entry is tried whatever its hardware
	         				// attribute. The first one that starts is used, and the loop stops.
	         				String id = attributeOrDefault(camera, "id", "");
	         				String name = attributeOrDefault(camera, "name", "");
	     				
	     	    	        // check if this is a hardware camera
	     					if (Integer.parseInt(attributeOrDefault(camera, "hardware", "0")) != 0 || sourceHandle.compareTo("game") == 0)
	     					{
	     						// try to start the camera
	     	    			    int actualFrameSize[] = new int[2];
	     	    			    actualFrameSize[0] = frameSize.width;
	     	    			    actualFrameSize[1] = frameSize.height;
	     	    			    
	     	    			    // start the corresponding camera device
	     	    			    int initResult = 0;
	     	    			    String cameraID = id;
	     	    			    if (sourceType.equals("camera")) initResult = CameraApi.startCamera(id, actualFrameSize, (float)1000 / frameIntervalMs, colorMode);
	     	    			    else
	     	    			    {
	     	    			    	// generate unique session id
	     	    			    	String sessionID = UUID.randomUUID().toString();
	     	    			    	initResult = GameCaptureApi.startCamera(sessionID + "_" + id, actualFrameSize, (float)1000 / frameIntervalMs, colorMode);
	     	    			    	cameraID = sessionID;
	     	    			    }
	     	    			    
	     	    			    if (initResult >= 0)
	     	    			    {
	     	    			        // update actual frame size
	     	    			        frameSize.width = actualFrameSize[0];
	     	    			        frameSize.height = actualFrameSize[1];

	     	    			        // update handle
	     	    			        sourceHandle = cameraID;
	     	    			        hardwareDeviceAvailable = true;
	     	    			        eventHandler.VHEvent(null, "[info]", String.format("initialized %s: %s (%d x %d)", sourceType, name, frameSize.width, frameSize.height));
	     	    			        break;
	     	    			    }
	     					}
	         			}
	         		}
	             }
	             catch (SAXException e)
	             {
	            	 // Parse errors leave no device started, so open() returns RESULT_FAILED
	            	 // below.
	            	 e.printStackTrace();
	             }
	             catch (IOException e)
	             {
	            	 e.printStackTrace();
	             }
	             catch (ParserConfigurationException e)
	             {
	            	 e.printStackTrace();
	             }
	             
	             if (hardwareDeviceAvailable == false)
	             {
	            	// failed to initiate hardware camera (no working hardware camera could be initialized)
	            	return RtmpClient.RESULT_FAILED;
	             }
	    	}
	    	else
	    	{
				return RtmpClient.RESULT_BAD_CHANNEL;
	    	}
	    }
	    else
	    {
	    	// for audio-only sessions, we won't have video source specified (it's 'none')
	    	colorMode = 0;
	    	eventHandler.VHEvent(null, "[info]", String.format("no video source"));
	    }


		// open and initialise encoder
		if (sourceType.equals("screen") || sourceType.equals("camera") || sourceType.equals("game"))
		{
			eventHandler.VHEvent(null, "[info]", String.format("frame time: %d ms, max latency: %d ms", frameIntervalMs, maxLatency));
	
			// open encoder
	    	if (frameSize.width > 0 && frameSize.height > 0)
	    	{
	    		// A source with a zero or negative size cannot open the encoder. The "none" source
	    		// skips the encoder entirely.
	    		long result = encoder.initialize(frameSize.width, frameSize.height, frameIntervalMs, encoderOptions);
	    		if (result < 0) return result;
	    	}
	    	else return RtmpClient.RESULT_BAD_CHANNEL;
		}
    	if (outputPath.length() > 0)
    	{
	    	// output to a local file + prepare filter configuration
	    	audioCapture = new AudioCaptureThread();
			audioCapture.sink = packetSink;
			audioCapture.dispatcher = rtmpConnection;
	    	audioCapture.options = settings;
	        audioCapture.filters = filterConfigs;
	        audioCapture.eventHandler = eventHandler;
	
			// enable local file outputting
			if (audioCapture.configure(outputPath, outputFormat) < 0)
			{
				// If the file output cannot be configured, the session goes on without it.
				audioCapture = null;
			}
    	}
		if (sourceType.equals("screen") || sourceType.equals("camera") || sourceType.equals("game"))
		{
			// instantiate requested filter objects
			if (postFilters != null && postFilters.length > 0)
			{
		        for (int i_filter = 0; i_filter < postFilters.length; i_filter++)
		        {
					try {
						// The class name is the fixed prefix plus filterName. A filter that cannot
						// be created stays null and is skipped for every frame.
						postFilters[i_filter].filter = (IPostprocVideoFilter) Class.forName("com.zenlelin.toolkit.filters.CPostprocVideo" + postFilters[i_filter].filterName).newInstance();
						if (postFilters[i_filter].filter.getClass() == CPostprocVideoPPT.class)
						{
							((CPostprocVideoPPT)postFilters[i_filter].filter).eventHandler = eventHandler;
						}
					} catch (Exception e) {
						postFilters[i_filter].filter = null;
					}
		        }
			}
			
	        // check license parameters
			demoFlag = ((settings.flags & LicenseLevel.demomode.getFlags()) != 0) ? 1 : 0;
			watermarkFlag = ((settings.flags & LicenseLevel.watermark.getFlags()) != 0) ? 1 : 0;
			remoteHandler.remoteControl = ((settings.flags & LicenseLevel.remotecontrol.getFlags()) != 0);
			
	        // pre-load watermarks if needed
	        if (watermarkFlag != 0)
	        {
	        	// make sure we have images to display
	            if (settings.watermarks == null) return RtmpClient.RESULT_FAILED;		// demo watermarks not found - exit
	            
	            // prepare image bitmaps 
	            watermarkImages = new Image[settings.watermarks.length];
	            // Each resource must pass its own load check before being decoded as an image. A
	            // missing resource or a failed check fails the whole open.
	            try
	            {
	            	// load image from resources
					Frame screenFrame = new Frame();
					MediaTracker tracker = new MediaTracker(screenFrame);
					for (int i_price = 0; i_price < watermarkImages.length; i_price++)
					{
		                String imagePath = settings.watermarks[i_price].getResourceName();
		                ByteBuffer buffer = readAll(new BufferedInputStream(getClass().getResourceAsStream(imagePath)));
		                if (!settings.watermarks[i_price].load(buffer.array()))
		                {
		                	throw new IOException("unexpected error occured");
		                }
	                
		                // load image
		                watermarkImages[i_price] = Toolkit.getDefaultToolkit().createImage(buffer.array());
		                tracker.addImage(watermarkImages[i_price], i_price);
					}
					// Blocks until all images are decoded, so getWidth and getHeight return real
					// sizes instead of -1.
					tracker.waitForAll();
					
					// convert images to YUV color space if needed
					if (colorMode == 1)
					{
						for (int i_price = 0; i_price < watermarkImages.length; i_price++)
						{
							// convert image from RGB to YUV
							BufferedImage yuvImage = new BufferedImage(watermarkImages[i_price].getWidth(this), watermarkImages[i_price].getHeight(this), BufferedImage.TYPE_INT_ARGB);
							{
								// Draws the image into an ARGB raster so each pixel can be
								// converted in place.
								Graphics2D dc = yuvImage.createGraphics();
								dc.drawImage(watermarkImages[i_price], 0, 0, null);
								dc.dispose();
							}
							
							// convert every pixel of the image
							int[] yuvBitmap = ((DataBufferInt)yuvImage.getRaster().getDataBuffer()).getData();
							for (int i_pixel = 0; i_pixel < yuvBitmap.length; i_pixel++)
								yuvBitmap[i_pixel] = ColorUtil.rgbToYuv(yuvBitmap[i_pixel]);
							watermarkImages[i_price] = yuvImage;
						}
					}
	            }
	            catch(IOException err)
	            {
	            	err.printStackTrace();
	            	return RtmpClient.RESULT_FAILED;		// demo watermark images not found - exit
		        }
	            catch(InterruptedException err)
	            {
	            	err.printStackTrace();
	            	return RtmpClient.RESULT_FAILED;		// demo watermark images not found - exit
	            }
	        }
			
			// pre-load cursor images if needed
			if (showMouse)
	        {
				try
	            {
					Frame screenFrame = new Frame();
					MediaTracker tracker = new MediaTracker(screenFrame);
					this.cursorImages = new Image[2];
					for (int i_cursorImage = 0; i_cursorImage < cursorImages.length; i_cursorImage++)
					{
		                // Loads images/cursor0.png and images/cursor1.png. Index 1 is drawn while
		                // the mouse button is down.
		                String imagePath = String.format("images/cursor%d.png", i_cursorImage);
		                ByteBuffer buffer = readAll(new BufferedInputStream(getClass().getResourceAsStream(imagePath)));
	                
		                // load image
		                cursorImages[i_cursorImage] = Toolkit.getDefaultToolkit().createImage(buffer.array());
		                tracker.addImage(this.cursorImages[i_cursorImage], i_cursorImage);
		                
					}
					tracker.waitForAll();
					
					// convert images to YUV color space if needed
					if (colorMode == 1)
					{
						for (int i_cursorImage = 0; i_cursorImage < cursorImages.length; i_cursorImage++)
						{
							// convert image from RGB to YUV
							BufferedImage yuvImage = new BufferedImage(this.cursorImages[i_cursorImage].getWidth(this), this.cursorImages[i_cursorImage].getHeight(this), BufferedImage.TYPE_INT_ARGB);
							{
								Graphics2D dc = yuvImage.createGraphics();
								dc.drawImage(this.cursorImages[i_cursorImage], 0, 0, null);
								dc.dispose();
							}
							
							// convert every pixel of the image
							int[] yuvBitmap = ((DataBufferInt)yuvImage.getRaster().getDataBuffer()).getData();
							for (int i_pixel = 0; i_pixel < yuvBitmap.length; i_pixel++)
								yuvBitmap[i_pixel] = ColorUtil.rgbToYuv(yuvBitmap[i_pixel]);
							this.cursorImages[i_cursorImage] = yuvImage;
						}
					}
	            }
	            catch(IOException err)
	            {
	            	err.printStackTrace();
	            	return RtmpClient.RESULT_FAILED;		// cursor images not found - exit
		        }
	            catch(InterruptedException err)
	            {
	            	err.printStackTrace();
	            	return RtmpClient.RESULT_FAILED;		// cursor images not found - exit
	            }
	        }
		}

		
		// start encoder thread
		this.start();
        // Every failing step above returns before the thread is started, so run() sees a fully
        // set-up state.
        return RtmpClient.RESULT_OK;
	}
	

	/**
	 * Shuts down current screen-capturing session
	 */
	public void shutdown()
	{
		// make sure that any mouse input listeners are closed
		if (skipOnRelease > 0)
		{
			// close input listeners
			NativeApi.getNativeApi().removeGlobalMouseListener(this);
		}

		// issue stop request to thread
		stopRequested = true;
		// Wakes the 10 ms wait in run() so the stop flag is seen without delay.
		synchronized(this.waitLock)
		{
			this.waitLock.notify();
		}
		try {
			// The thread must finish before the device and filters are released, because run() is
			// still reading from them until it exits. join returns at once if the thread was never
			// started.
			this.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// video
		if (sourceHandle.length() > 0)
		{
			if (sourceType.equals("camera")) CameraApi.stopCamera(sourceHandle);
			else if (sourceType.equals("game")) GameCaptureApi.stopCamera(sourceHandle);
			// Clearing the handle, like nulling the filters below, means a later call, such as the
			// one from finalize, does not stop the device or destroy a filter a second time.
			sourceHandle = new String();
		}
		// filters
		if (postFilters != null)
		{
	        for (int i_filter = 0; i_filter < postFilters.length; i_filter++)
	        {
	        	if (postFilters[i_filter].filter != null)
	        	{
	        		postFilters[i_filter].filter.destroy();
	        		postFilters[i_filter].filter = null;
	        	}
	        }
		}
		// local file output
		audioCapture = null;
		
		// RTMP dispatcher
		this.rtmpConnection = null;
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		shutdown();
		super.finalize();
	}
	
	// replace existing or add a missing metadata entry
	protected void replaceMetaEntry(AmfValue meta, AmfValue entry)
	{
		// A null entry is ignored. An existing entry with the same name is removed, so the new one
		// always ends up last.
		if (entry != null)
		{
			// replace an existing entry or add new one
			AmfValue location = meta.findChild(entry.name);
			if (location != null)
			{
				meta.children.remove(location);
			}
			meta.children.add(entry);
		}
	}
	
	/**
	 * Screen-capture thread main loop.
	 * Periodically encodes screen into a video stream.
	 */
	@Override
	public void run()
	{
		// add mouse input reporting
		if (skipOnRelease > 0)
		{
			// open input listeners
			NativeApi.getNativeApi().addGlobalMouseListener(this);
		}
		
		// send metadata
		AmfBody meta = new AmfBody();
	    meta.values.add(new AmfValue("onMetaData"));
		AmfValue metaObject = new AmfValue(AmfType.ValObject);
		metaObject.children.add(new AmfValue("", "author"));
		metaObject.children.add(new AmfValue("", "copyright"));
		metaObject.children.add(new AmfValue("", "description"));
		metaObject.children.add(new AmfValue("", "keywords"));
		metaObject.children.add(new AmfValue("", "rating"));
		metaObject.children.add(new AmfValue("", "title"));
		metaObject.children.add(new AmfValue("Custom", "presetname"));
		if (sourceType.equals("screen") || sourceType.equals("camera") || sourceType.equals("game"))
		{
			metaObject.children.add(new AmfValue("VHVideoCustom", "videodevice"));
			metaObject.children.add(new AmfValue((double)1000 / frameIntervalMs, "framerate"));
			metaObject.children.add(new AmfValue(frameSize.width, "width"));
			metaObject.children.add(new AmfValue(frameSize.height, "height"));
			metaObject.children.add(new AmfValue(encoder.getCodecId(), "videocodecid"));
			encoder.addMetadata(metaObject);
		}
		synchronized(this.metaState)
		{
			if (this.metaState.info != null)
			{
				// Audio fields from metadata supplied through setMetaData replace any matching
				// entries. metaState.info is read only once, here, so it must be set before the
				// thread starts.
				if (this.metaState.info.values.size() > 1 && ((AmfValue) this.metaState.info.values.get(1)).type == AmfType.ValObject)
				{
					AmfValue audioMeta = (AmfValue) this.metaState.info.values.get(1);
					metaObject.children.add(new AmfValue("VHAudioCustom", "audiodevice"));
					replaceMetaEntry(metaObject, audioMeta.findChild("audiosamplerate"));
					replaceMetaEntry(metaObject, audioMeta.findChild("audiochannels"));
					replaceMetaEntry(metaObject, audioMeta.findChild("audiocodecid"));
					replaceMetaEntry(metaObject, audioMeta.findChild("audiodatarate"));
				}
			}
			else
			{
				if (this.audioCapture != null) this.audioCapture.writeMetadata(metaObject);
			}
		}
		
		meta.values.add(metaObject);
		RtmpPacket output = new RtmpPacket();
		output.channel = 4;
		output.type = 18;
		output.streamId = this.packetSink.getStreamId();
		output.payload = meta.encode();
		if (this.rtmpConnection != null) this.rtmpConnection.send(output, 0);
		this.packetSink.write(output);
		
		long startTime = 0,
			 nextTime = 0;
		byte[] audioBuffer = null;
		int[] frameBuffer = null;
		boolean firstFrame = true;
		
		// main loop - one iteration per frame
		while (!this.stopRequested)
		{
			// get system time
			long systemTime = System.currentTimeMillis();
			
			// check if we are just starting
			if (firstFrame)
			{
				// initialise timing and send headers
				startTime = System.currentTimeMillis();
				// The file recorder and the onPacket timeline both start from this same wall time.
				firstFrame = false;
				
				if (this.audioCapture != null)
				{
					this.audioCapture.startCapture(startTime);
				}
				
				// send encoder header
				long encodeState = this.encoder != null ? this.encoder.getAvailable() : 0;
				ByteBuffer packetData = this.encoder != null ? this.encoder.getBuffer() : null;
				if (packetData != null && (encodeState == 1 || encodeState == 2))
				{
					RtmpPacket packet = new RtmpPacket();
					packet.type = 0x9;
					packet.channel = 4;
					// The header is sent before any frame, so the receiver can configure its
					// decoder.
					packet.timestamp = 0;										// for header we always zero starting time
					packet.streamId = this.packetSink.getStreamId();
					packet.payload = ByteBuffer.allocate(packetData.remaining() + 1);	// encoded data
					packet.payload.put((byte)(encodeState << 4 | this.encoder.getCodecId()));
					packet.payload.put(packetData);								// push encoded data
					packet.payload.position(0);
					eventHandler.VHEvent(null, "[info]", String.format("sending header frame - sz: %d, time: %d", packet.payload.limit(), packet.timestamp));
					if (this.rtmpConnection != null) this.rtmpConnection.send(packet, startTime, true);		// RTMP client timestamp is different than packet timestamp
					this.packetSink.write(packet);
				}
				// reset packet data buffer
				if (packetData != null) packetData.position(packetData.limit());
				

				// reset frame data
				synchronized(this.metaState)
				{
					// metaState.timestamp is the zero point for onPacket, and isKey lets onPacket
					// begin forwarding.
					this.metaState.timestamp = startTime;
					this.metaState.isKey = true;
				}
			}

			// calculate current time
			long curTime = systemTime - startTime;

			synchronized(this.metaState)
			{
				// remove stale packet
				if (this.metaState.writeBuffer != null)
				{
					// If no packet has been forwarded for more than 100 ms, a copy of the last one
					// with a 2-byte payload is sent at the current time. Its stored timestamp is
					// moved to curTime, so stubs go out at most once per 100 ms. For example, a
					// last stamp of 1000 with curTime 1101 sends a stub at 1101, and the next stub
					// cannot come before 1202.
					if (curTime > this.metaState.writeBuffer.timestamp + 100)
					{
						// send out packet (stub)
						this.metaState.writeBuffer.timestamp = curTime;
						RtmpPacket pkt = new RtmpPacket(this.metaState.writeBuffer);
						pkt.payload = ByteBuffer.wrap(new byte[2]);
						// Keeps later forwarded packets stamped after the stub.
						this.metaState.startTime = pkt.timestamp + 1;
						this.packetSink.write(pkt);
					}
				}
			}
			
			// Missed slots are skipped rather than encoded as a burst. For example, with an
			// interval of 200, nextTime 0 and curTime 650, nextTime becomes 600.
			if (curTime >= nextTime &&
					(sourceType.equals("screen") || sourceType.equals("camera") || sourceType.equals("game")))
			{
				// adjust capture time
				while (nextTime + frameIntervalMs <= curTime)
					nextTime += frameIntervalMs;
				
				// get current system time to avoid black period that sometimes appears after frame pause
				// don't encode current frame if current pause spans more than one frame interval
				systemTime = System.currentTimeMillis();
				boolean skipFrame = false;
				synchronized (settings)
				{
					skipFrame = settings.paused;
					// Frames are dropped while paused, or for skipOnRelease ms after releaseTime.
					if (skipOnRelease > 0 && systemTime < releaseTime + skipOnRelease)
					{
						skipFrame = true;
					}
				}
				
				// check rate limit
				if (skipFrame || encoder.checkRateLimit(nextTime) != RtmpClient.RESULT_OK)
				{
					// next time should be set to a next encodable frame
					nextTime += frameIntervalMs;
					continue;
				}

				// check if any data in transmission channel
				long toWrite = this.packetSink.getLastTimestamp();
	    		// A maxLatency of zero or less disables this check. When it fails, nextTime is not
	    		// advanced, so the same slot is retried after the 10 ms wait.
	    		if (maxLatency <= 0 || toWrite <= 0 || nextTime - toWrite <= maxLatency)
	    		{

			    	// take all necessary actions to send a single frame, but guard with try() otherwise...
	    			try {
	    		    	// read mouse position
				        Point mouse = null;
				        PointerInfo mouseInfo = MouseInfo.getPointerInfo();
				        if (mouseInfo != null)
				        {
				        	mouse = mouseInfo.getLocation();
				        }
	    		        
	    		        int[] bitmap;
	    		        BufferedImage result;
	    		        Rectangle screenArea;
	    		        Rectangle trackArea = null;
						AmfValue frameMeta = new AmfValue(AmfType.ValObject);
	    		        
	    		        // take over the filter states for this frame
	    		        synchronized (settings)
	    		        {
		    	    		if (postFilters != null && postFilters.length > 0)
		    	    		{
		    	    	        for (int i_filter = 0; i_filter < postFilters.length; i_filter++)
		    	    	        {
		    	    	        	// Filter states are copied under the settings lock, so one
		    	    	        	// frame sees a consistent set even if settings change
		    	    	        	// meanwhile.
		    	    	        	postFilters[i_filter].state = postFilters[i_filter].initialState;
		    	    	        	postFilters[i_filter].active = postFilters[i_filter].nextState;
		    	    	        }
		    	    		}
	    		        }
	    		        
	    		        // capture frame for hardware cameras (will be processed later on)
				        if (sourceHandle.length() > 0)
				        {
				        	result = new BufferedImage(frameSize.width, frameSize.height, BufferedImage.TYPE_INT_RGB);
				            bitmap = ((DataBufferInt)result.getRaster().getDataBuffer()).getData();
				        	
	    		        	// update frame for hardware camera
				        	int callResult;
				        	if (sourceType.equals("camera")) callResult = CameraApi.getCameraFrame(sourceHandle, bitmap);
				        	else callResult = GameCaptureApi.getCameraFrame(sourceHandle, bitmap);
				        	// A failed device read skips only this slot.
				        	if (callResult != 0)
				        	{
				        		nextTime += frameIntervalMs;
				        		continue;
				        	}
				        	screenArea = new Rectangle(0, 0, frameSize.width, frameSize.height);
				        }
				        // capture frame for desktop
				        else
				        {
	    		        	// grab desktop frame by frame
				        	synchronized (settings)
				        	{
				        	    screenArea = new Rectangle(settings.region);
				        	}
				        	// An empty region produces no frame.
				        	if (screenArea.isEmpty())
				        	{
				        		nextTime += frameIntervalMs;
				        		continue;
				        	}
					        
					        // capture zone
				            Rectangle clipZone = new Rectangle(screenArea);
				            
			    		    // pre-process callback for filters
			    		    if (postFilters != null && postFilters.length > 0)
			    		    {
		    	                for (int i_filter = 0; i_filter < postFilters.length; i_filter++)
		    	                {
		    	                	PostFilter next = postFilters[i_filter];
		    	                	if (next.filter != null && next.active == 1)
		    	                	{
		    	                		// Filters may shrink or move clipZone. Only the part of
		    	                		// the region still inside it is captured.
		    	                		next.filter.preprocess(clipZone, nextTime, frameMeta, next.state);
		    	                	}
		    	                }
			    		    }
	    		    		
				            // update clip area
				            Rectangle overlapRect = screenArea.intersection(clipZone);
				            
				            // grab desktop frame by frame
				            if (screenArea.equals(overlapRect))
				            {
				                // The clip covers the whole region, so the region is grabbed
				                // directly and the cursor is drawn relative to the region origin.
				                result = new Robot().createScreenCapture(screenArea);
	            				
	            				// draw mouse cursor if requested
				            	if (showMouse && this.cursorImages != null)
				            	{
				            	    boolean mouseDown = false;
				            	    if (NativeApi.getNativeApi() != null) mouseDown = NativeApi.getNativeApi().get_MouseState() != 0;
	        	            		Graphics currentDC = result.getGraphics();
	        	            		{
		        	            		Image img = cursorImages[mouseDown ? 1 : 0];
		        	            		currentDC.drawImage(img, mouse.x - screenArea.x, mouse.y - screenArea.y, this);
	        	            		}
				            	}
				            }
				            // this part is a bit trickier - if capture zone doesn't completely fit the monitor, 
				            // we need to take separate action
				            else
				            {
				            	// create bitmap for the whole screen area, only the overlapping part gets captured
				            	result = new BufferedImage(
				            			screenArea.width,
				            			screenArea.height, BufferedImage.TYPE_INT_RGB);
				            	
				            	// check if surface area is empty
				            	if (!overlapRect.isEmpty())
				            	{
	            		            // capture region
		            		        trackArea = overlapRect;
		            		        // Only the overlap is grabbed and pasted at its offset into a
		            		        // black frame of region size. For example, with region
		            		        // (0,0,1920,1080) and clip (100,100,800,600), an 800x600 grab
		            		        // is drawn at (100,100). trackArea reports this part in the
		            		        // frame metadata.
		            		        BufferedImage current = new Robot().createScreenCapture(overlapRect);
		            				
	            	            	// draw mouse cursor if requested
		            		        if (showMouse && this.cursorImages != null)
		            		        {
		        	            	    boolean mouseDown = false;
		        	            	    if (NativeApi.getNativeApi() != null) mouseDown = NativeApi.getNativeApi().get_MouseState() != 0;
		        	            		Graphics currentDC = current.getGraphics();
		        	            		{
			        	            		Image img = cursorImages[mouseDown ? 1 : 0];
			        	            		currentDC.drawImage(img, mouse.x - overlapRect.x, mouse.y - overlapRect.y, this);
		        	            		}
		            		        }
		            		        
	        	            		{
			        					// put the captured region onto result
			        					Graphics2D dc = result.createGraphics();
			        					dc.drawImage(current, overlapRect.x - screenArea.x, overlapRect.y - screenArea.y, null);
			        					dc.dispose();
	        	            		}
				            	}
				            } 
							
							// make sure the frame is stored as INT_RGB
							if (result.getType() != BufferedImage.TYPE_INT_RGB)
							{
								// Filters and the encoder cast the raster to DataBufferInt, so the
								// frame must be INT_RGB whatever type the capture returned.
								BufferedImage temp = new BufferedImage(result.getWidth(), result.getHeight(), BufferedImage.TYPE_INT_RGB);
	        	        		{
		        					Graphics2D dc = temp.createGraphics();
		        					{
		        						dc.drawImage(result, 0, 0, null);
		        					}
	        	        			dc.dispose();
	        	        		}
		        	        	result = temp;
							}
				        }
							
			            // process all the filters
			    		if (postFilters != null && postFilters.length > 0)
			    		{
    	                    // update region
    	                    bitmap = ((DataBufferInt)result.getRaster().getDataBuffer()).getData();

		    	            for (int i_filter = 0; i_filter < postFilters.length; i_filter++)
		    	            {
		    	            	PostFilter next = postFilters[i_filter];
			                	if (next.filter != null && next.active == 1)
			                	{
			                		// process current frame
	    	                		next.filter.process(bitmap, result.getWidth(), result.getHeight(), colorMode, nextTime, frameMeta, next.state);
			                	}
		    	            }
			    		}

			            // apply scale, if needed
			            Rectangle targetArea = null;
			            BufferedImage output = result;
				        // Camera frames already have frameSize, so scaling applies only to desktop
				        // regions whose size differs from frameSize.
				        if (frameSize.width != screenArea.width ||
				        		frameSize.height != screenArea.height)
				        {
				        	// make sure image is scaled to the right size
				            // create temporary bitmap
			            	output = new BufferedImage(frameSize.width, frameSize.height, BufferedImage.TYPE_INT_RGB);
	    					Graphics2D outDc = output.createGraphics();
	    					
				        	// A smaller source is centred without scaling. For example, 640x480 in
				        	// a 1280x720 output is drawn at (320,120).
				        	if (result.getWidth() <= output.getWidth() && result.getHeight() <= output.getHeight())
				        	{
			            		targetArea = new Rectangle(
				    					(output.getWidth() - result.getWidth()) / 2,
				    					(output.getHeight() - result.getHeight()) / 2,
				    					result.getWidth(), result.getHeight());
            					outDc.drawImage(result,
				    					targetArea.x, targetArea.y, null);
				        	}
				        	else
				        	{
				        		// A larger source is fitted with its aspect ratio kept. For
				        		// example, 1920x1080 into 1280x960: the width at full height would
				        		// be 960*1920/1080 = 1706, which exceeds 1280. The image becomes
				        		// 1280x720 at (0,120).
				        		int targetWidth = output.getHeight() * result.getWidth() / result.getHeight(),
				        			targetHeight = output.getHeight();
				        		if (targetWidth > output.getWidth())
				        		{
				        			targetWidth = output.getWidth();
				        			targetHeight = output.getWidth() * result.getHeight() / result.getWidth();
				        		}
				        		targetArea = new Rectangle(
				    					(output.getWidth() - targetWidth) / 2,
				    					(output.getHeight() - targetHeight) / 2,
				    					targetWidth, targetHeight);
		    	        		outDc.setRenderingHint(
		    	        				RenderingHints.KEY_INTERPOLATION,
		    	        				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	    					    
            					outDc.drawImage(result,
    	        	        		targetArea.x, targetArea.y,
    	        	        		targetArea.width, targetArea.height, null);
				        	}
				        	
				        	// ...and we're done.
	    					outDc.dispose();
				        }


				        // add evaluation notice
			            Graphics currentDC = output.getGraphics();
		            	currentDC.setColor(new Color(colorMode == 1 ? 0x8080FF : 0xFFFFFF));
		            	// With demoFlag 0 the baseline is at y = -10, above the top edge, so
		            	// nothing shows. With demoFlag 1 it is at y = 10.
		            	currentDC.drawString("Acme Capture Ltd., JScrCap - Evaluation, www.acmecapture.example", 0, 10 * (demoFlag * 2 - 1));
            			

			            // watermark
			            if (watermarkFlag != 0)
			            {
			            	// The watermark goes into the frame minus a 10% margin on each side.
			            	// For example, 1280x720 gives the area (128,72,1024,576).
			            	int marginWidth = output.getWidth() / 10;
			            	int marginHeight = output.getHeight() / 10;
			            	Rectangle watermarkArea = new Rectangle(
			            			marginWidth, marginHeight,
			            			output.getWidth() - marginWidth * 2,
			            			output.getHeight() - marginHeight * 2
			            			);
			            	
	            			Image watermarkImage = watermarkImages[0];
	            			
	            			// select the appropriate image for the target resolution
	            			int watermarkMaxWidth = output.getWidth() / 5;
	            			int watermarkMaxHeight = output.getHeight() / 5;
	            			// Picks the first image in array order that fits within one fifth of
	            			// the frame in both dimensions, or the last image if none fits.
	            			for (int i_image = 0; i_image < watermarkImages.length - 1; i_image++)
	            			{
	            				if (watermarkImage.getWidth(this) > watermarkMaxWidth ||
	            						watermarkImage.getHeight(this) > watermarkMaxHeight)
	            				{
			            			watermarkImage = watermarkImages[i_image + 1];
	            				}
	            			}
	            			
	            			// check corner scenarios
	            			if (watermarkArea.width < watermarkImage.getWidth(this))
	            			{
	            	            watermarkArea.x = 0;
	            	            watermarkArea.width = output.getWidth();
	            			}
	            			if (watermarkArea.height < watermarkImage.getHeight(this))
	            			{
	            	            watermarkArea.y = 0;
	            	            watermarkArea.height = output.getHeight();
	            			}
	            			
	            			// An image that fits keeps its size and is pushed to the bottom-right
	            			// of the area. For example, a 200x100 image in the area above lands at
	            			// (952,548).
	            			if (watermarkArea.width >= watermarkImage.getWidth(this) &&
	            				watermarkArea.height >= watermarkImage.getHeight(this))
	            			{
	            				// image fits, keep its original size
	            				int finalWidth = watermarkImage.getWidth(this),
	            					finalHeight = watermarkImage.getHeight(this);
	            				
	            				// move the final notification to the right bottom corner
	            				watermarkArea.x += watermarkArea.width - finalWidth;
	            				watermarkArea.width = finalWidth;
	            				watermarkArea.y += watermarkArea.height - finalHeight;
	            				watermarkArea.height = finalHeight;
	            			}
	            			else
	            			{
            					// find final size that fits into given size and keeps its proportions
	            				int finalWidth = watermarkArea.width,
	            					finalHeight = watermarkArea.height;
            					// An image that does not fit is scaled down, keeping its
            					// proportions. For example, a 200x200 image in a 100x50 area
            					// becomes 50x50 at the right edge.
            					if (watermarkArea.height * watermarkImage.getWidth(this) / watermarkImage.getHeight(this) > watermarkArea.width)
            					{
		            				finalHeight = watermarkArea.width * watermarkImage.getHeight(this) / watermarkImage.getWidth(this);
            					}
            					else
            					{
		            				finalWidth = watermarkArea.height * watermarkImage.getWidth(this) / watermarkImage.getHeight(this);
            					}
	            				
            					// move the final notification to the right bottom corner
	            				watermarkArea.x += watermarkArea.width - finalWidth;
	            				watermarkArea.width = finalWidth;
	            				watermarkArea.y += watermarkArea.height - finalHeight;
	            				watermarkArea.height = finalHeight;
	            			}
			            	
    	            		// use a graphics context to add watermark
            				output.getGraphics().drawImage(watermarkImage,
        	            		watermarkArea.x, watermarkArea.y,
        	            		watermarkArea.width * watermarkFlag, watermarkArea.height * watermarkFlag, this);
			            }
			            
						
			            // get pixel data of the output frame
			            if (output.getType() == BufferedImage.TYPE_INT_RGB)
			            {
			            	// get direct access
    	                    bitmap = ((DataBufferInt)output.getRaster().getDataBuffer()).getData();
			            }
			            else
			            {
			            	bitmap = output.getRGB(output.getMinX(), output.getMinY(), output.getWidth(), output.getHeight(), null, 0, output.getWidth());
			            }
			            
						// draw evaluation lines across the frame
	    	            int lineCount = 20;
			            // Caps the count so lineSkip is at least 1. For example, a height of 720
			            // gives rows 0, 36, ..., 684. With demoFlag 0 the inner loop runs zero
			            // times, so no line is drawn.
			            if (lineCount > output.getHeight()) lineCount = output.getHeight();
			            int lineSkip = output.getHeight() / lineCount;
			            for (int i_line = 0; i_line < lineCount; i_line++)
			            {
			            	int j_pixel = i_line * lineSkip * output.getWidth();
			                for (int k_pixel = 0; k_pixel < output.getWidth() * demoFlag; k_pixel++)
			                {
			                	bitmap[j_pixel + k_pixel] = (colorMode == 1 ? 0x808000 : 0x000000);
			                }
			            }

			            // encode and update latency
			            boolean skipEncode = false;
			        	// releaseTime is read again under the lock, so a change made while this
			        	// frame was being captured still suppresses encoding.
			        	synchronized (settings)
			        	{
			        		if (skipOnRelease > 0 && systemTime < releaseTime + skipOnRelease)
			        		{
			        			skipEncode = true;
			        		}
			        	}
			        	if (!skipEncode &&
			        			this.encoder.encodeFrame(bitmap, colorMode, nextTime, 0) == 0)
			        	{
			        		
							// get encoder result frames
							long encodeState = this.encoder.getAvailable();
							ByteBuffer packetData = this.encoder.getBuffer();
							
			        		// send encoded frame
							if (packetData != null && (encodeState == 1 || encodeState == 2))		// 1 - keyframe, 2 - interframe...
							{
								RtmpPacket packet = new RtmpPacket();
								packet.type = 0x9;
								packet.channel = 4;
								packet.timestamp = this.encoder.getTimestamp();
								packet.streamId = this.packetSink.getStreamId();
								packet.payload = ByteBuffer.allocate(packetData.remaining() + 1);	// encoded data
								// The first payload byte holds encodeState in the high 4 bits and
								// the codec id in the low 4 bits. For example, keyframe 1 with
								// codec id 3 gives 0x13.
								packet.payload.put((byte)(encodeState << 4 | this.encoder.getCodecId()));
								packet.payload.put(packetData);								// push encoded data
								packet.payload.position(0);
								eventHandler.VHEvent(null, "[info]", String.format("sending frame [%d] - sz: %d, time: %d", encodeState, packet.payload.limit(), packet.timestamp));
								if (this.rtmpConnection != null) this.rtmpConnection.send(packet, startTime);		// RTMP client timestamp is different than packet timestamp
								// The remaining buffer is marked consumed afterwards, so the same
								// encoded data is never sent twice.
								this.packetSink.write(packet);
							}
							// reset packet data buffer
							if (packetData != null) packetData.position(packetData.limit());
			        	}
			        	
			    		// add location frame
			    		AmfBody everyFrame = new AmfBody();
			    		everyFrame.values.add(new AmfValue("onMouseData"));
			    		AmfValue mouseInfo1 = new AmfValue(AmfType.ValObject);
			    		// Cursor coordinates are sent only for desktop capture and are relative to
			    		// the region origin.
			    		if (sourceHandle.length() == 0 && mouse != null)
			    		{
			    			// cursor position
			    			mouseInfo1.children.add(new AmfValue(mouse.x - screenArea.x, "mouseX"));
			    			mouseInfo1.children.add(new AmfValue(mouse.y - screenArea.y, "mouseY"));
			    		}
			    		// clipping region (screen relative)
		    			mouseInfo1.children.add(new AmfValue(screenArea.x, "framex"));
		    			mouseInfo1.children.add(new AmfValue(screenArea.y, "framey"));
		    			mouseInfo1.children.add(new AmfValue(screenArea.width, "width"));
		    			mouseInfo1.children.add(new AmfValue(screenArea.height, "height"));
			            if (trackArea != null)
			            {
			    			// add non-obscured region data (screen relative)
			    			mouseInfo1.children.add(new AmfValue(trackArea.x, "region_x"));
			    			mouseInfo1.children.add(new AmfValue(trackArea.y, "region_y"));
			    			mouseInfo1.children.add(new AmfValue(trackArea.width, "region_width"));
			    			mouseInfo1.children.add(new AmfValue(trackArea.height, "region_height"));
			            }
			            if (targetArea != null)
			            {
			            	// add further scaling information
			    			mouseInfo1.children.add(new AmfValue(targetArea.x, "target_x"));
			    			mouseInfo1.children.add(new AmfValue(targetArea.y, "target_y"));
			    			mouseInfo1.children.add(new AmfValue(targetArea.width, "target_width"));
			    			mouseInfo1.children.add(new AmfValue(targetArea.height, "target_height"));
			            }
			            
			            // update extra values provided by the filters, if any...
			            if (frameMeta != null && frameMeta.children != null && frameMeta.children.size() > 0)
			            {
			            	mouseInfo1.children.addAll(frameMeta.children);
			            }
			            everyFrame.values.add(mouseInfo1);
			        	
			        	// send the frame data packet
			    		RtmpPacket dataPacket = new RtmpPacket();
			    		dataPacket.type = 18;
			    		dataPacket.channel = 4;
			    		dataPacket.timestamp = nextTime;
			    		dataPacket.streamId = this.packetSink.getStreamId();
			    		dataPacket.payload = everyFrame.encode();
			    		if (this.rtmpConnection != null) this.rtmpConnection.send(dataPacket, startTime);
			    		this.packetSink.write(dataPacket);
				    		
		    		} catch (HeadlessException e) {
		    			e.printStackTrace();
		    		} catch (AWTException e) {
		    			e.printStackTrace();
		    		}
		        	
		            // update current time (it tends to float because of processing time taken...)
		            nextTime += frameIntervalMs;
		            // The slot counts as used even when capture threw, and the 10 ms wait is
		            // skipped. Exceptions other than the two caught above end the thread.
		            continue;
	    		}
			}

			// wait a bit before checking again
			try
			{
				synchronized(this.waitLock)
				{
					// The wait is bounded at 10 ms, so timing is checked about every 10 ms even
					// without a notify.
					this.waitLock.wait(10);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// flush remaining frames out of the encoder
		while (this.encoder.encodeFrame(null, 0, 0, 0) == 0)
		{
			// After a stop, the encoder is drained with null frames until it reports no keyframe
			// or interframe data. This happens before the file recorder is stopped, so the last
			// frames still reach the sinks.
			long encodeState = this.encoder.getAvailable();
			ByteBuffer buffer = this.encoder.getBuffer();
			if (buffer == null || (encodeState != 1 && encodeState != 2))		// 1 - keyframe, 2 - interframe...
				break;

			RtmpPacket packet = new RtmpPacket();
			packet.type = 0x9;
			packet.channel = 4;
			packet.timestamp = encoder.getTimestamp();
			packet.streamId = this.packetSink.getStreamId();
			packet.payload = ByteBuffer.allocate(buffer.remaining() + 1);	// encoded data
			packet.payload.put((byte)(encodeState << 4 | this.encoder.getCodecId()));
			packet.payload.put(buffer);								// push encoded data
			packet.payload.position(0);
			eventHandler.VHEvent(null, "[info]", String.format("sending frame [%d] - sz: %d, time: %d", encodeState, packet.payload.limit(), packet.timestamp));
			if (this.rtmpConnection != null) this.rtmpConnection.send(packet, startTime);		// RTMP client timestamp is different than packet timestamp
			this.packetSink.write(packet);

			// reset packet data buffer
			if (buffer != null) buffer.position(buffer.limit());
		}
    	if (this.audioCapture != null) audioCapture.stopCapture();
	}

	
	/**
	 * Reset state of incomplete RTMP packet recorder (that records header packets)
	 */
	public void resetPending()
	{
		// After this, the next packet resends no header and starts a new offset.
		synchronized(this.metaState) {
			this.metaState.isEnd = false;
			this.metaState.readBuffer = null;
		}
	}
	
	/**
	 * @param meta onMetaData packet info
	 */
	public void setMetaData(AmfBody meta)
	{
		// Anything whose first value is not "onMetaData" is ignored.
		if (meta.values.size() > 0 && ((AmfValue) meta.values.get(0)).stringValue.compareTo("onMetaData") == 0)
		{
			synchronized(this.metaState) {
				this.metaState.info = meta;
			}
		}
	}
	
	/**
	 * Handles only type 8 packets and re-stamps them onto the video timeline before forwarding
	 * them on channel 5. Nothing is forwarded until the first video frame has set isKey. While
	 * capture is paused or suspended, isEnd is cleared, so the next packet after resuming goes
	 * through the start branch again.
	 */
	public void onPacket(RtmpPacket p, boolean isLast, boolean forceSync)
	{
		if (p.type == 8)
		{
			boolean paused;
			synchronized(settings)
			{
				paused = settings.paused || settings.suspended;
			}
			
			// finish or start writing this packet
			synchronized (metaState)
			{
				if (paused)
				{
					metaState.isEnd = false;
				}
				else if (metaState.isKey)
				{
					RtmpPacket pkt = new RtmpPacket(p);
					pkt.channel = 5;
					pkt.streamId = packetSink.getStreamId();
					// time is the offset between the packet's own clock and wall time since the
					// first video frame. For example, p.timestamp 5000 arriving 3000 ms after
					// metaState.timestamp gives time 2000. Subtracting time from p.timestamp then
					// yields 3000, the elapsed wall time.
					long time = p.timestamp - (System.currentTimeMillis() - metaState.timestamp);
					if (metaState.isEnd)
					{
            			// A last packet that arrives while streaming is stamped with the next free
            			// timestamp and is not stored as the saved header.
            			if (isLast)
            			{
            				pkt.timestamp = metaState.startTime;
            			} 
            			else
            			{
            				// Later packets keep the offset fixed at the start, so they follow the
            				// source clock. If the offset drifts from the stored one by more than
            				// rtmpTolerance, it snaps back to wall time. For example, with
            				// tolerance 100 and endTime 500, a time of 650 resets endTime to 650.
            				// rtmprec sets forceSync, which disables this snapping.
            				long adjust = Math.abs(time - metaState.endTime);
            				if (rtmpRecord) forceSync = true;
            				if (adjust > rtmpTolerance && !forceSync)
        					{
                				// resynchronize the time offset when the drift exceeds the tolerance
                				metaState.endTime = time;
            				}
            				
        					pkt.timestamp -= metaState.endTime;
                			  
                			// when using asynchronous transfers, we might accidentally get so low timestamp on the
                			// fast-transitions between streams, which leads to protocol being closed on the server side
                			if (pkt.timestamp < metaState.startTime)
                			{
                				pkt.timestamp = metaState.startTime;
                			}
        					// Timestamps are kept strictly increasing: each forwarded packet moves
        					// startTime one past its own stamp, and any lower stamp is raised to
        					// it.
        					metaState.startTime = pkt.timestamp + 1;
        					
        					// prepare for packet comparison
        					metaState.writeBuffer = new RtmpPacket(pkt);
            			}
        				if (rtmpConnection != null) rtmpConnection.send(pkt, metaState.timestamp);
        				packetSink.write(pkt);
					}
					else if (!isLast)
					{
        				// first packet after a pause: resend the saved header packet first
        				metaState.isEnd = true;
        				// This is the first packet after the start or after a pause. The offset is
        				// taken from it, so its stamp becomes the elapsed wall time, clamped to
        				// startTime. Any saved header packet is replayed before it with the same
        				// starting stamp.
        				metaState.endTime = time;

        				if (metaState.readBuffer != null)
        				{
							RtmpPacket pckCpy = new RtmpPacket(metaState.readBuffer);
							pckCpy.channel = 5;
							pckCpy.streamId = packetSink.getStreamId();
							pckCpy.timestamp = metaState.startTime;
              				if (rtmpConnection != null) rtmpConnection.send(pckCpy, metaState.timestamp);
						    packetSink.write(pckCpy);
						    metaState.readBuffer = null;
        				}
        				
            			// adjust timestamp locally
            			pkt.timestamp -= metaState.endTime;
            			
            			// when using asynchronous transfers, we might accidentally get so low timestamp on the
            			// fast-transitions between streams, which leads to protocol being closed on the server side
            			if (pkt.timestamp < metaState.startTime)
            			{
            				pkt.timestamp = metaState.startTime;
            			}
    					metaState.startTime = pkt.timestamp + 1;
    					
    					// prepare for packet comparison
    					metaState.writeBuffer = new RtmpPacket(pkt);
        				if (rtmpConnection != null) rtmpConnection.send(pkt, metaState.timestamp);
            			packetSink.write(pkt);
					}
				}

        		// remember the header packet until streaming resumes
        		if (isLast)
        		{
        			// A header packet that arrives while not streaming is kept, replacing any
        			// earlier one, so it can be replayed when forwarding starts.
        			if (!metaState.isEnd)
        			{
        				metaState.readBuffer = p;
        			}
        		}
			}
		}
	}

	/**
	 * A release of the left button starts the skipOnRelease period.
	 */
	public void globalMouseEvent(int type, int x, int y, int button, int modifiers)
	{
		if (type == MouseEvent.MOUSE_RELEASED && button == MouseEvent.BUTTON1)
		{
			synchronized (settings)
			{
				releaseTime = System.currentTimeMillis();
			}
		}
	}

	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
	{
		// Returning false tells AWT that no further updates are wanted for the image.
		return false;
	}
}
