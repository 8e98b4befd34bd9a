/*
 * Indexes the tags of an FLV file and later reads single tags back from the same open file. Open
 * checks and keeps the file header, then walks the tags one by one and records where each one is
 * and what its header says. It stops when the data ends or a tag's trailing size does not match.
 * ReadPacket seeks to a recorded entry and loads its payload into a CVHAMF, so Open must run
 * first, and Finish closes the shared file handle.
 */
package com.zenlelin.rtmp;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class CVHFLVIdxReader {
	protected String m_filename;
	protected RandomAccessFile m_file;
	protected FlvIndexEntry []m_idx;
	protected byte []m_headers;
	/**
	 * Returns -1 for a missing or malformed header, 0 when the tag walk ends exactly at end of
	 * file, and 1 when it stops on a short or inconsistent tag.
	 */
	public int Open(String filename)
	{
		int st = -1;
		try {
			byte []buf = new byte[100];
		    m_filename = filename;
		    int rc = 0;
		    FlvIndexEntry e;
		    m_file = new RandomAccessFile(filename,"r");
		    m_file.seek(0);

			rc = m_file.read(buf, 0, 9);
		    if (rc < 9)
		    	return -1;

		    if ((buf[0] != 'F') || (buf[1] != 'L') || (buf[2] != 'V') || (buf[3] != 1))
		    	return -1;

		    int sz = ((buf[5]&0xff)<<24) | ((buf[6]&0xff)<<16) | ((buf[7]&0xff)<<8) | (buf[8]&0xff);
		    if (sz < 9)
		    	return -1;
		    if (sz > m_file.length())
		    	return -1;
		    m_headers = new byte[sz];
		    System.arraycopy(buf, 0, m_headers, 0, 9);
		    rc = m_file.read(m_headers,9,sz-9);
		    if (rc < sz-9)
		    	return -1;
		    m_file.seek(sz+4);
		    LinkedList<FlvIndexEntry> list = new LinkedList<FlvIndexEntry>();
		    int index = 0;
			for(;;) {
				e = new FlvIndexEntry();
				e.index = index++;
				e.offset = m_file.getFilePointer();
				st = 0;
				rc = m_file.read(buf, 0, 11);
				if (rc <= 0)
					break;
				st = 1;
				if (rc < 11)
					break;
				
		    	e.tagType = (short) (buf[0]&0xff);
		    	e.dataSize = ((buf[1]&0xff)<<16) | ((buf[2]&0xff)<<8) | (buf[3]&0xff);
		    	// Byte 7 is the timestamp's high byte and bytes 4 to 6 its low 24 bits, so bytes
		    	// 00 00 10 01 give 0x01000010.
		    	e.timestamp = ((buf[7]&0xff)<<24) | ((buf[4]&0xff)<<16) | ((buf[5]&0xff)<<8) | (buf[6]&0xff);
		    	e.streamId = ((buf[8]&0xff)<<16) | ((buf[9]&0xff)<<8) | (buf[10]&0xff);
				m_file.seek(e.offset + 11+e.dataSize);
				rc = m_file.read(buf, 0, 4); 
				if (rc < 4)
					break;

				int tagSize = ((buf[0]&0xff)<<24) | ((buf[1]&0xff)<<16) | ((buf[2]&0xff)<<8) | (buf[3]&0xff);
				// The 4 bytes after each payload must equal 11 plus the payload size; on a
				// mismatch the walk ends and this entry is not added.
				if (e.dataSize + 11 != tagSize)
					break;
				list.add(e);
			}
			m_idx = list.toArray(new FlvIndexEntry[list.size()]);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return -1;
		} catch (IOException e1) {
			e1.printStackTrace();
			return st;
		}
		return st;
	}
	public void Finish() throws IOException
	{
		if (m_file != null) {
			m_file.close();
			m_file = null;
		}
	}
	public byte[] GetHeaders()
	{
		return m_headers;
	}
	public FlvIndexEntry[] GetIdx()
	{
		return m_idx;
	}
	public CVHAMF ReadPacket(FlvIndexEntry e)
	{
		CVHAMF pkt = new CVHAMF();
		pkt.m_bType = e.tagType;
		
		pkt.m_dwTimestamp = e.timestamp;
		pkt.m_dwStreamN = e.streamId;
		pkt.m_data = ByteBuffer.allocate(e.dataSize);
		try {
			m_file.seek(e.offset + 11);
			m_file.read(pkt.m_data.array(), 0, e.dataSize);
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
		pkt.m_data.limit(e.dataSize);
		pkt.m_data.position(0);
		return pkt;
	}
	public CVHAMF ReadPacket(int idx)
	{
		if (idx < 0) return null;
		if (idx >= m_idx.length) return null;
		return ReadPacket(m_idx[idx]);
	}
	@Override
	protected void finalize() throws Throwable {
		Finish();
		super.finalize();
	}
}
