/*
 * Records incoming audio, video and script tags into an FLV file. Each tag's timestamp is rebased
 * onto a recording clock that starts at the first audio or video tag and leaves out paused and
 * seeked-over time. Tags go from recordTagAt into a timestamp-ordered queue (queueTag), which
 * writes the oldest tag to disk once the queue spans more than a second. removeTagsAfter erases
 * tags from both the queue and the file when time moves backwards. A reduced onMetaData tag is
 * written once, and updateMetadata later rewrites it with the duration and file size. Public
 * methods synchronize on lock, and the protected helpers assume the caller already holds it.
 */
package com.zenlelin.rtmp;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;

import lombok.SneakyThrows;

public class FlvRecorder
{
	protected String path;
	
	/**
	 * Created lazily on the first recordable tag; while it is null, writeTag does nothing.
	 */
	protected RandomAccessFile file = null;
	/**
	 * Queued tags in newest-first order: index 0 has the highest timestamp, and the tail holds the
	 * lowest, which is the next one written.
	 */
	protected LinkedList frames = null;
	protected boolean started = false;
	/**
	 * Caller-supplied time of the first audio or video tag. getElapsedTime subtracts it from
	 * System.currentTimeMillis, so callers should pass timestamps on that millisecond clock.
	 */
	protected long startTime = 0;
	protected long lastVideoTimestamp = 0;
	protected long lastAudioTimestamp = 0;
	protected CVHAMF metaTag = null;
	protected CVHAMF lastVideoTag = null;
	protected CVHAMF lastAudioTag = null;
	/**
	 * File position of the metadata tag, used by updateMetadata to overwrite it. A value of 0
	 * means no metadata tag was written, because every tag lies past the 13-byte FLV header.
	 * Compaction in removeTagsAfter updates it when the tag moves.
	 */
	protected long metaOffset = 0;
	protected boolean hasVideo = false;
	protected boolean hasAudio = false;
	protected Object lock = new Object();
	protected boolean paused = false;
	protected long pauseStart = 0;
	/**
	 * Milliseconds subtracted from every rebased timestamp: the sum of paused spans and of the
	 * time skipped or repeated by seekTo.
	 */
	protected long pausedDuration = 0;
	/**
	 * Cut points that seekTo deferred when called without flush; close applies them, and -1 means
	 * none. A later tag of the same type resets the value to -1.
	 */
	protected long pendingVideoTime = -1;
	protected long pendingAudioTime = -1;

	public void setPath(String path)
	{
		this.path = path;
	}

	public void setPaused(boolean paused)
	{
		synchronized(lock)
		{
			// Ignored before recording starts or when the state does not change, so repeated pause
			// calls keep the first pauseStart. Example: pausing at 10000 and resuming at 13000
			// adds 3000 to pausedDuration.
			if(started && (this.paused != paused))
			{
				this.paused = paused;
				if(this.paused)
				{
					pauseStart = System.currentTimeMillis();
				}
				else
				{
					pausedDuration += System.currentTimeMillis() - pauseStart;
				}
			}
		}
	}

	public void seekTo(long offset, boolean fromEnd, boolean flush)
	{
		synchronized(lock)
		{
			if(started)
			{
				long duration = getElapsedTime();
				// With fromEnd, offset is how far to step back from now, capped at the elapsed
				// time. Example: with 10000 elapsed and an offset of 3000, pausedDuration grows by
				// 3000, the clock reads 7000, and tags after 7000 are marked for cutting.
				if(fromEnd)
				{
					if(offset > duration)
					{
						offset = duration;
					}
					pausedDuration += offset;
					pendingVideoTime = duration - offset;
					pendingAudioTime = pendingVideoTime;
				}
				else
				{
					// Otherwise offset is an absolute position, and pausedDuration grows by the
					// difference so that the elapsed time becomes offset. Example: 10000 elapsed
					// with offset 4000 adds 6000. An offset beyond the elapsed time makes the
					// difference negative and moves the clock forward.
					if(offset < 0)
					{
						offset = 0;
					}
					pausedDuration += (duration - offset);
					pendingVideoTime = offset;
					pendingAudioTime = offset;
				}
				// With flush, the later tags are erased now. Without it, the cut waits for close
				// and is dropped if a new tag of that type arrives first.
				if(flush)
				{
					try
					{
						removeTagsAfter((short) 9, pendingVideoTime);
						removeTagsAfter((short) 8, pendingAudioTime);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					pendingVideoTime = -1;
					pendingAudioTime = -1;
				}
			}
		}
	}

	public long getElapsedTime()
	{
		synchronized(lock)
		{
			if(started)
			{
				// While paused, the clock stays frozen at pauseStart. Returns -1 until the first
				// audio or video tag starts recording.
				return (paused ? pauseStart : System.currentTimeMillis()) - startTime - pausedDuration;
			}
			return -1;
		}
	}

	public long getStartTime()
	{
		synchronized(lock)
		{
			if(started)
			{
				return startTime;
			}
			return -1;
		}
	}

	protected void queueTag(CVHAMF tag) throws IOException
	{
		boolean appendRequired = true;
		int nPos = 0;
		// Inserts before the first queued tag whose timestamp is not later, keeping newest-first
		// order. A tag equal to an existing one goes ahead of it, so tags with equal timestamps
		// are written in arrival order.
		for (Object value : frames) {
			CVHAMF tmp = (CVHAMF) value;
			if (tmp.m_dwTimestamp <= tag.m_dwTimestamp) {
				frames.add(nPos, tag);
				appendRequired = false;
				break;
			}
			++nPos;
		}
		if(appendRequired)
		{
			frames.addLast(tag);
		}
		// Flushes from the tail while the queue spans more than 1000 ms, leaving room for late
		// tags to be reordered. Example: a queue of 1500, 800 and 400 plus a new 1600 writes 400
		// (span 1200), then stops because 1600 minus 800 is 800.
		while(((CVHAMF)frames.getFirst()).m_dwTimestamp - ((CVHAMF)frames.getLast()).m_dwTimestamp > 1000)
		{
			writeTag((CVHAMF)frames.removeLast());
		}
	}

	protected void removeTagsAfter(short type, long timestamp) throws IOException
	{
		// First drops matching tags that are still queued: tags of the given type later than
		// timestamp and, for video, script tags named onMouseData that are later than timestamp.
		for (Iterator iter = frames.iterator(); iter.hasNext(); )
		{
			CVHAMF tag = (CVHAMF)iter.next();
			boolean remove = false;
			if(((tag.m_bType == type) && (tag.m_dwTimestamp > timestamp)))
			{
				remove = true;
			}
			if(!remove)
			{
				if ((type == 9) && (tag.m_bType == 18))
				{
					CVHAMFInvoke invoke = new CVHAMFInvoke();
					invoke.loadData(tag.m_data);
					tag.m_data.rewind();
					if((invoke.m_array.size() > 0) && (invoke.m_array.get(0).m_csVal.compareTo("onMouseData") == 0) && (tag.m_dwTimestamp > timestamp))
					{
						remove = true;
					}
				}
			}
			if(remove)
			{
				iter.remove();
			}
		}
		byte[] head = new byte[11];
		// Then compacts the file in place. The FLV header stores its own size at byte 5, and
		// adding 4 skips the first previous-tag-size field, giving the first tag's offset (13 for
		// the header that recordTagAt writes).
		file.seek(5);
		file.readFully(head, 0, 4);
		long nReadPos = ((head[0] & 0xFF) << 24) |
			((head[1] & 0xFF) << 16) |
			((head[2] & 0xFF) << 8) |
			(head[3] & 0xFF);
		nReadPos += 4;
		long nWritePos = nReadPos;
		// nReadPos walks over every tag on disk, while nWritePos trails behind and advances only
		// over kept tags. Once anything before a kept tag is dropped, that tag is copied down.
		while((nReadPos < file.length()))
		{
			file.seek(nReadPos);
			file.readFully(head, 0, 11);
			// Decodes the 11-byte tag header in the layout writeTag uses: type, 24-bit payload
			// size, 24-bit timestamp followed by its high byte, then 24-bit stream id. Here
			// m_dwLastSize holds the payload size.
			CVHAMF tag = new CVHAMF(
				0,
				((head[4] & 0xFF) << 16) |
					((head[5] & 0xFF) << 8) |
					(head[6] & 0xFF) |
					((head[7] & 0xFF) << 24),
				(short)(head[0] & 0xFF),
				((head[8] & 0xFF) << 16) |
					((head[9] & 0xFF) << 8) |
					(head[10] & 0xFF));
			tag.m_dwLastSize = ((head[1] & 0xFF) << 16) |
				((head[2] & 0xFF) << 8) |
				(head[3] & 0xFF);
			boolean remove = false;
			if(((tag.m_bType == type) && (tag.m_dwTimestamp > timestamp)))
			{
				remove = true;
			}
			// The payload is read only when it must be inspected (a video cut checks script tags)
			// or when the tag must be moved.
			if(!remove && (((type == 9) && (tag.m_bType == 18)) || (nReadPos != nWritePos)))
			{
				tag.m_data = ByteBuffer.allocate((int)tag.m_dwLastSize);
				if(tag.m_data.limit() > 0)
				{
					file.readFully(tag.m_data.array(), 0, tag.m_data.limit());
				}
				if ((type == 9) && (tag.m_bType == 18))
				{
					CVHAMFInvoke invoke = new CVHAMFInvoke();
					invoke.loadData(tag.m_data);
					tag.m_data.rewind();
					if((invoke.m_array.size() > 0) && (invoke.m_array.get(0).m_csVal.compareTo("onMouseData") == 0) && (tag.m_dwTimestamp > timestamp))
					{
						remove = true;
					}
				}
			}
			if(!remove && (nReadPos != nWritePos))
			{
				file.seek(nWritePos);
				writeTag(tag);
				// Keeps metaOffset pointing at the metadata tag if compaction moved it.
				if(metaOffset == nReadPos)
				{
					metaOffset = nWritePos;
				}
			}
			// Each tag takes 11 header bytes, its payload and a 4-byte size trailer. Example: a
			// 100-byte payload advances the position by 115.
			nReadPos += tag.m_dwLastSize + 11 + 4;
			if(!remove)
			{
				nWritePos += tag.m_dwLastSize + 11 + 4;
			}
		}
		// Truncates the dropped tail and leaves the pointer at the end, so later writes append.
		if(nWritePos != nReadPos)
		{
			file.setLength(nWritePos);
		}
		file.seek(nWritePos);
		// Lowers this type's last timestamp to the cut point, so later backwards checks compare
		// against it.
		if(type == 9)
		{
			lastVideoTimestamp = Math.min(lastVideoTimestamp, timestamp);
		}
		else if(type == 8)
		{
			lastAudioTimestamp = Math.min(lastAudioTimestamp, timestamp);
		}
	}

	protected void writeTag(CVHAMF tag) throws IOException
	{
		if(file == null)
		{
			return;
		}
		// Writes at the current file pointer, so callers must position the file first. The trailer
		// holds the payload size plus 11, and the timestamp's top byte goes after its lower 24
		// bits, as FLV's extended timestamp field.
		byte[] head = new byte[11];
		byte[] tail = new byte[4];
		head[0] = (byte)tag.m_bType;
		head[1] = (byte)((tag.m_data.limit() >> 16) & 0xFF);
		head[2] = (byte)((tag.m_data.limit() >> 8) & 0xFF);
		head[3] = (byte)(tag.m_data.limit() & 0xFF);
		head[4] = (byte)((tag.m_dwTimestamp >> 16) & 0xFF);
		head[5] = (byte)((tag.m_dwTimestamp >> 8) & 0xFF);
		head[6] = (byte)(tag.m_dwTimestamp & 0xFF);
		head[7] = (byte)((tag.m_dwTimestamp >> 24) & 0xFF);
		head[8] = (byte)((tag.m_dwStreamN >> 16) & 0xFF);
		head[9] = (byte)((tag.m_dwStreamN >> 8) & 0xFF);
		head[10] = (byte)(tag.m_dwStreamN & 0xFF);
		tail[0] = (byte)(((tag.m_data.limit() + 11) >> 24) & 0xFF);
		tail[1] = (byte)(((tag.m_data.limit() + 11) >> 16) & 0xFF);
		tail[2] = (byte)(((tag.m_data.limit() + 11) >> 8) & 0xFF);
		tail[3] = (byte)((tag.m_data.limit() + 11) & 0xFF);
		file.write(head);
		if(tag.m_data.limit() > 0)
		{
			file.write(tag.m_data.array(), 0, tag.m_data.limit());
		}
		file.write(tail);
	}

	public void recordTag(CVHAMF tag, long timestamp)
	{
		recordTagAt(tag, timestamp, false);
	}

	public void recordTagAt(CVHAMF tag, long timestamp, boolean keep)
	{
		synchronized (lock)
		{
			try
			{
				// FLV tag types: 18 script data, 9 video, 8 audio
				if (tag.m_bType == 18 || tag.m_bType == 9 || tag.m_bType == 8)
				{
					// The first recordable tag creates or truncates the file at path. It then
					// writes the 9-byte FLV header (version 1, with the audio and video flags set)
					// and a zero first previous-tag size.
					if (file == null)
					{
						File actualFile = new File(path);
						actualFile.createNewFile();
						file = new RandomAccessFile(actualFile, "rw");
						file.setLength(0);
						file.write(new byte[] {(byte)'F', (byte)'L', (byte)'V', (byte)1, (byte)0x05, (byte)0, (byte)0, (byte)0, (byte)0x09, (byte)0, (byte)0, (byte)0, (byte)0});
					}
					if (frames == null)
					{
						frames = new LinkedList();
					}
					if (tag.m_bType == 18)
					{
						CVHAMFInvoke invoke = new CVHAMFInvoke();
						invoke.loadData(ByteBuffer.wrap(tag.m_data.array()));
						// Only the first onMetaData whose second value is an object is recorded.
						// It is rebuilt with duration and filesize placeholders of 0.0, and only
						// the width, height, videodatarate, framerate and videocodecid entries are
						// copied.
						if ((metaTag == null) && (invoke.m_array.size() >= 2) && (invoke.m_array.get(0).m_csVal.compareTo("onMetaData") == 0) && (invoke.m_array.get(1).m_eType == AmfType.ValObject))
						{
							CVHAMFData metaArray = new CVHAMFData(AmfType.ValObject);
							metaArray.m_array.add(new CVHAMFData(0.0, "duration"));
							metaArray.m_array.add(new CVHAMFData(0.0, "filesize"));
							CVHAMFData masterArray = invoke.m_array.get(1);
							for (int i = 0; i < masterArray.m_array.size(); i++)
							{
								if (
										(((CVHAMFData) masterArray.m_array.get(i)).m_csName.compareTo("width") == 0)
												|| (((CVHAMFData) masterArray.m_array.get(i)).m_csName.compareTo("height") == 0)
												|| (((CVHAMFData) masterArray.m_array.get(i)).m_csName.compareTo("videodatarate") == 0)
												|| (((CVHAMFData) masterArray.m_array.get(i)).m_csName.compareTo("framerate") == 0)
												|| (((CVHAMFData) masterArray.m_array.get(i)).m_csName.compareTo("videocodecid") == 0)
										)
								{
									metaArray.m_array.add(new CVHAMFData((CVHAMFData) masterArray.m_array.get(i)));
								}
							}
							invoke = new CVHAMFInvoke();
							invoke.m_array.add(new CVHAMFData("onMetaData"));
							invoke.m_array.add(metaArray);
							metaTag = new CVHAMF(0, 0, (short) 18, 0);
							metaTag.m_data = invoke.storeData();
							// Written directly at the current position, bypassing the queue, and
							// its offset is remembered. updateMetadata later overwrites it in
							// place, which relies on the rewritten tag having the same length.
							metaOffset = file.getFilePointer();
							writeTag(metaTag);
						}
						// Other named script tags are queued only once recording has started, and
						// onMouseData also requires that video has been seen. For onMetaData,
						// invoke holds either the rebuilt tag or the parsed one; both fail the
						// name test, so onMetaData is never queued.
						if ((started) && (invoke.m_array.size() >= 2) && (invoke.m_array.get(0).m_csVal.compareTo("onMetaData") != 0) && (invoke.m_array.get(0).m_csVal.length() > 0) && ((invoke.m_array.get(0).m_csVal.compareTo("onMouseData") != 0) || hasVideo))
						{
							CVHAMF clone = new CVHAMF(tag);
							// Rebases the tag: its own time plus the arrival time since start,
							// minus pausedDuration. Example: tag 40, arrival 12000, startTime
							// 10000 and pausedDuration 500 give 1540.
							clone.m_dwTimestamp += timestamp - startTime;
							clone.m_dwTimestamp -= pausedDuration;
							clone.m_dwStreamN = 0;
							queueTag(clone);
						}
					}
					else
					{
						if (tag.m_bType == 9)
						{
							if (!hasVideo) {
								hasVideo = true;
							}
							// The first audio or video tag starts the recording clock.
							if(!started)
							{
								started = true;
								startTime = timestamp;
							}
							CVHAMF clone = new CVHAMF(tag);
							clone.m_dwTimestamp += timestamp - startTime;
							clone.m_dwTimestamp -= pausedDuration;
							clone.m_dwStreamN = 0;
							queueTag(clone);
							if (keep)
							{
								lastVideoTag = new CVHAMF(clone);
							}
							// A timestamp earlier than the last recorded one, as after seekTo,
							// erases later video from both the queue and the file. The clone was
							// queued first and is not later than the cut, so it survives.
							if (clone.m_dwTimestamp < lastVideoTimestamp)
							{
								removeTagsAfter(tag.m_bType, Math.max(0, clone.m_dwTimestamp));
							}
							lastVideoTimestamp = Math.max(0, clone.m_dwTimestamp);
							// New video supersedes any cut that seekTo deferred.
							pendingVideoTime = -1;
						}
						else  if (tag.m_bType == 8)
						{
							if (!hasAudio) {
								hasAudio = true;
							}
							if (!started)
							{
								started = true;
								startTime = timestamp;
							}
							CVHAMF clone = new CVHAMF(tag);
							clone.m_dwTimestamp += timestamp - startTime;
							clone.m_dwTimestamp -= pausedDuration;
							clone.m_dwStreamN = 0;
							queueTag(clone);
							if (keep)
							{
								lastAudioTag = new CVHAMF(clone);
							}
							// Same backwards-jump handling as for video, limited to audio tags.
							if (clone.m_dwTimestamp < lastAudioTimestamp)
							{
								removeTagsAfter(tag.m_bType, Math.max(0, clone.m_dwTimestamp));
							}
							lastAudioTimestamp = Math.max(0, clone.m_dwTimestamp);
							pendingAudioTime = -1;
						}
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@SneakyThrows
	public void updateMetadata()
	{
		synchronized(lock)
		{
			if(file != null)
			{
				// Drains the whole queue, oldest first. @SneakyThrows lets any IOException reach
				// the caller undeclared.
				while(!frames.isEmpty())
				{
					writeTag((CVHAMF)frames.removeLast());
				}
				// Once the queue is drained, endOffset is the file size, which is reported as
				// filesize.
				long endOffset = file.getFilePointer();
				if((file != null) && (metaTag != null) && (metaOffset > 0))
				{
					CVHAMFInvoke invoke = new CVHAMFInvoke();
					invoke.loadData(ByteBuffer.wrap(metaTag.m_data.array()));
					CVHAMFData metaArray = invoke.m_array.get(1);
					for(int i = 0; i < metaArray.m_array.size(); i++)
					{
						// duration is in seconds: the larger of the last video and audio
						// timestamps divided by 1000. Example: 65000 and 64980 give 65.0.
						if(((CVHAMFData)metaArray.m_array.get(i)).m_csName.compareTo("duration") == 0)
						{
							((CVHAMFData)metaArray.m_array.get(i)).m_numVal =
								(double)(Math.max(lastVideoTimestamp, lastAudioTimestamp) / 1000.0);
						}
						else if(((CVHAMFData)metaArray.m_array.get(i)).m_csName.compareTo("filesize") == 0)
						{
							((CVHAMFData)metaArray.m_array.get(i)).m_numVal = (double)endOffset;
						}
					}
					metaTag.m_data = invoke.storeData();
					// Overwrites the metadata tag in place, then returns to the end so later
					// writes append.
					file.seek(metaOffset);
					writeTag(metaTag);
					file.seek(endOffset);
				}
			}
		}
	}

	@SneakyThrows
	public void close()
	{
		synchronized(lock)
		{
			if(file != null) {
				// Applies the cuts that seekTo deferred before the final flush, so the metadata
				// reflects the trimmed file.
				if (pendingVideoTime >= 0) {
					removeTagsAfter((short) 9, pendingVideoTime);
				}
				if (pendingAudioTime >= 0) {
					removeTagsAfter((short) 8, pendingAudioTime);
				}
				pendingVideoTime = -1;
				pendingAudioTime = -1;
				updateMetadata();
				file.close();
			}
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		close();
		super.finalize();
	}
}
