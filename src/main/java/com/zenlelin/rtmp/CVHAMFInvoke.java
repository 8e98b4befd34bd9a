/*
 * Holds a flat list of top-level values: loadData decodes values back to back until the buffer is
 * used up, storeData concatenates their encodings, and storeString and loadXML apply CVHAMFData's
 * text and XML forms to the whole list.
 */
package com.zenlelin.rtmp;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CVHAMFInvoke {

	public ArrayList<CVHAMFData> m_array = new ArrayList<CVHAMFData>();

	public CVHAMFInvoke() {
	}

	/**
	 * Deep copy through CVHAMFData's copy constructor.
	 */
	public CVHAMFInvoke(CVHAMFInvoke invoke) {
		for (int i = 0; i < invoke.m_array.size(); i++) {
			m_array.add(new CVHAMFData((CVHAMFData) invoke.m_array.get(i)));
		}
	}

	public long loadData(ByteBuffer pData) {
		return loadData(pData, false);
	}

	/**
	 * Returns 0 when every byte decoded and -1 on the first failure; values decoded before the
	 * failure stay in m_array. The loop relies on CVHAMFData.loadData leaving the position just
	 * after each value.
	 */
	public long loadData(ByteBuffer pData, boolean bNamed) {
		int iRet = 0;

		while (pData.position() < pData.limit()) {
			CVHAMFData dat = new CVHAMFData();
			iRet = dat.loadData(pData, bNamed);
			if (iRet < 0) {
				break;
			}
			m_array.add(dat);
		}

		if (iRet < 0) {
			return -1;
		}
		return 0;
	}

	public ByteBuffer storeData() {
		return storeData(false);
	}

	/**
	 * Returns null for an empty list; otherwise the buffer's position is at its end, so it must be
	 * flipped before being read.
	 */
	public ByteBuffer storeData(boolean bNamed) {
		ByteBuffer ptr = null;

		for (int i = 0; i < m_array.size(); i++) {
			ptr = ((CVHAMFData) m_array.get(i)).storeData(ptr, bNamed);
		}

		return ptr;
	}

	public String storeString() {
		return storeString(false);
	}

	public String storeString(boolean bNamed) {
		String strOut = "{";

		for (int i = 0; i < m_array.size(); i++) {
			if (i > 0) {
				strOut += ", ";
			}
			strOut += ((CVHAMFData) m_array.get(i)).storeString(bNamed);
		}

		strOut += "}";

		return strOut;
	}

	public void loadXML(Node pNode) {

		NodeList nodes = pNode.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);

			if (!node.getNodeName().equals("value")) {
				continue;
			}
			CVHAMFData dat = new CVHAMFData();
			dat.loadXML(node);
			m_array.add(dat);
		}

	}

}
