package com.zenlelin.toolkit;

import com.zenlelin.amf.RtmpPacket;

class PacketSender
{
	final CaptureWorker			session;

	protected MediaSource		handler;

	PacketSender(CaptureWorker session)
	{
		this.session = session;
		this.handler = null;
	}

	public synchronized void setHandler(MediaSource handler)
	{
		this.handler = handler;
	}

	public synchronized boolean sendPacket(RtmpPacket pkt)
	{
		if (handler == null)
			return false;
		if (pkt.type == 18)
		{
			if (!handler.isPaused())
				return false;
			pkt.streamId = handler.getSentBytes();
		}
		handler.write(pkt);
		return true;
	}
}
