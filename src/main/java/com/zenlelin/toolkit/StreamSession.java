package com.zenlelin.toolkit;

import com.zenlelin.amf.FileSource;
import com.zenlelin.toolkit.license.LicenseManager;
import com.zenlelin.toolkit.util.IVHEventHandler;

import java.io.IOException;

public class StreamSession {

	public int sessionId = 0;
	public String source;
	public boolean ready = false;
	public boolean stopped = false;
	public boolean failed = false;
	public MediaSource network = null;
	public FileSource localSource = null;

	protected IVHEventHandler eventHandler = null;

	/**
	 * If registerSource returns 0, the session is left with neither a network nor a local source.
	 */
	public StreamSession(String name, String source, IVHEventHandler eventHandler) {

		this.eventHandler = eventHandler;
		this.source = source;
		
		sessionId = LicenseManager.getInstance().getActiveSource().registerSource(name, source);

		if(sessionId == 0) {

			return;

		}

		if (this.source.indexOf("://") > 0) {

			if ((this.source.indexOf("://server/") > 0) || (this.source.indexOf("://server:") > 0)) {

				network = new ServerSource();

			} else {
				
				network = new UrlSource();

			}

			network.setEventHandler(this.eventHandler);
			network.open(this.source);

		} else {
			
			localSource = new FileSource();
			localSource.open(source);

		}

	}

	public void close() {

		if (this.network != null) {

			this.network.disconnect();
			network = null;

		}
		
		if (localSource != null) {

			try {
				
				if (false) {

					throw new IOException();

				}
				
				localSource.close();

			} catch (IOException e) {
				
				e.printStackTrace();

			}
			
			localSource = null;

		}

	}

}
