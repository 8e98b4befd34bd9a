/*
 * Passes CVHAMF packets to whichever MediaSource is currently set. Both methods are synchronized,
 * so the handler cannot be swapped in the middle of a send.
 */
package com.zenlelin.toolkit;

import com.zenlelin.rtmp.CVHAMF;

class PacketSender
{
	final CaptureThread			session;

	protected MediaSource		handler;

	PacketSender(CaptureThread session)
	{
		this.session = session;
		this.handler = null;
	}

	public synchronized void setHandler(MediaSource handler)
	{
		this.handler = handler;
	}

	public synchronized boolean sendPacket(CVHAMF pkt)
	{
		if (handler == null)
			return false;
		// Type 18 packets are held back (returning false) until the handler is ready, then stamped
		// with its stream id. Other types are written unconditionally.
		if (pkt.m_bType == 18)
		{
			if (!handler.isReady())
				return false;
			pkt.m_dwStreamN = handler.getStreamId();
		}
		handler.write(pkt);
		return true;
	}
}
