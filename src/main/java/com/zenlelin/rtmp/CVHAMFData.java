/*
 * Represents one typed value of a tagged binary encoding: a scalar (number, bool, string,
 * reference, date) or a container whose children sit in m_array as further instances. loadData
 * decodes one value from a buffer and recurses into containers. storeData encodes the tree into a
 * freshly allocated buffer appended to any bytes passed in, storeString renders it as readable
 * text, and loadXML builds the same tree from DOM elements. Decoding maps the tag byte to AmfType
 * by declaration order while encoding writes getValue(), so the two must agree for a value to
 * survive a round trip.
 */
package com.zenlelin.rtmp;

import com.zenlelin.toolkit.util.XMLTools;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CVHAMFData {

	public AmfType m_eType;

	public double m_numVal;

	public int m_refVal;

	public boolean m_boolVal;

	public String m_csVal;

	public String m_csName;

	/**
	 * Children of object, ECMA array and strict array values; object and ECMA children carry their
	 * names in m_csName.
	 */
	public ArrayList m_array = new ArrayList();

	/**
	 * Buffer position where the last loadData call began, including any name prefix; m_iLoadValPtr
	 * is where the type tag began. Both stay -1 until loadData runs.
	 */
	public int m_iLoadPtr;

	public int m_iLoadValPtr;

	public boolean m_bLoadNamed;

	public CVHAMFData() {
		Init();
	}

	protected void Init() {
		m_eType = AmfType.ValNull;
		m_numVal = 0;
		m_refVal = 0;
		m_boolVal = false;

		m_iLoadPtr = -1;
		m_iLoadValPtr = -1;
		m_bLoadNamed = false;
		m_csName = "";
		m_csVal = "";
	}

	/**
	 * A null string leaves the value as ValNull with an empty name; the name is applied only when
	 * the string is non-null.
	 */
	public CVHAMFData(String csStr, String csName) {
		Init();
		if (!(csStr == null)) {
			m_eType = AmfType.ValString;
			m_csVal = csStr;
			if (!(csName == null)) {
				m_csName = csName;
			}
		}
	}

	public CVHAMFData(String csStr) {
		Init();
		if (!(csStr == null)) {
			m_eType = AmfType.ValString;
			m_csVal = csStr;
		}
	}

	public CVHAMFData(double numVal, String csName) {
		Init();
		m_eType = AmfType.ValNumber;
		m_numVal = numVal;
		if (!(csName == null)) {
			m_csName = csName;
		}
	}

	public CVHAMFData(double numVal) {
		Init();
		m_eType = AmfType.ValNumber;
		m_numVal = numVal;
	}

	public CVHAMFData(boolean boolVal, String csName) {
		Init();
		m_eType = AmfType.ValBool;
		m_boolVal = boolVal;
		if (!(csName == null)) {
			m_csName = csName;
		}
	}

	public CVHAMFData(boolean boolVal) {
		Init();
		m_eType = AmfType.ValBool;
		m_boolVal = boolVal;
	}

	public CVHAMFData(AmfType typeVal, String csName) {
		Init();
		m_eType = typeVal;
		if (!(csName == null)) {
			m_csName = csName;
		}
	}

	public CVHAMFData(AmfType typeVal) {
		Init();
		m_eType = typeVal;
	}

	/**
	 * Deep copy: each child is copied recursively, while the load positions are reset to -1 by
	 * Init rather than copied.
	 */
	public CVHAMFData(CVHAMFData data) {
		Init();

		m_eType = data.m_eType;
		m_numVal = data.m_numVal;
		m_refVal = data.m_refVal;
		m_boolVal = data.m_boolVal;
		m_csVal = data.m_csVal;
		m_csName = data.m_csName;

		for (int i = 0; i < data.m_array.size(); i++) {
			m_array.add(new CVHAMFData((CVHAMFData) (data.m_array.get(i))));
		}
	}

	public int loadData(ByteBuffer dataPtr) {
		return loadData(dataPtr, false);
	}

	/**
	 * Decodes one value from the buffer's current position and returns the position just past it,
	 * or -1 when the bytes run out or the tag is out of range; on -1 the position is left wherever
	 * reading stopped. With bNamed, a 2-byte big-endian name length and the name bytes come before
	 * the tag. The buffer must be backed by an accessible array, since strings are built from
	 * array().
	 */
	public int loadData(ByteBuffer dataPtr, boolean bNamed) {

		int iShort;
		ByteOrder saveOrder;

		m_iLoadPtr = dataPtr.position();

		if (bNamed) {

			if (dataPtr.position() > dataPtr.limit() - 2) {
				return -1;
			}

			// Two bytes 0x00 0x05 give a name length of 5.
			iShort = ((int) (dataPtr.get() & 0xff) << 8)
					| ((int) dataPtr.get() & 0xff);
			if (dataPtr.position() > dataPtr.limit() - iShort) {
				return -1;
			}
			m_csName = new String(dataPtr.array(), dataPtr.position(), iShort);
			dataPtr.position(dataPtr.position() + iShort);
		}

		if (dataPtr.position() > dataPtr.limit() - 1) {
			return -1;
		}

		m_iLoadValPtr = dataPtr.position();
		int iType = ((int) dataPtr.get() & 0xff);
		AmfType[] types = AmfType.values();
		// The tag is used directly as an index into AmfType.values(), so a tag at or above the
		// number of constants fails here instead of throwing.
		if (iType >= types.length) {
			return -1;
		}
		m_eType = types[iType];
		if (m_eType == AmfType.ValNumber) {
			if (dataPtr.position() > dataPtr.limit() - 8) {
				return -1;
			}
			// The original byte order is restored afterwards so the caller's buffer keeps its own
			// setting.
			saveOrder = dataPtr.order();
			dataPtr.order(ByteOrder.BIG_ENDIAN);
			m_numVal = (double) dataPtr.getDouble();
			dataPtr.order(saveOrder);
		} else if (m_eType == AmfType.ValBool) {
			if (dataPtr.position() > dataPtr.limit() - 1) {
				return -1;
			}
			m_boolVal = (dataPtr.get() != 0);
		} else if (m_eType == AmfType.ValString
				|| m_eType == AmfType.ValLongString
				|| m_eType == AmfType.ValMovieClip) {

			if (dataPtr.position() > dataPtr.limit() - 2) {
				return -1;
			}
			iShort = ((int) (dataPtr.get() & 0xff) << 8)
					| ((int) dataPtr.get() & 0xff);

			// A long string's length is two 16-bit halves joined: bytes 00 01 11 70 give (0x0001
			// << 16) | 0x1170 = 70000. After reading, the type becomes ValString, so callers see
			// one string type; storeData switches back when the length needs it.
			if (m_eType == AmfType.ValLongString) {
				if (dataPtr.position() > dataPtr.limit() - 2) {
					return -1;
				}
				iShort <<= 16;
				iShort |= ((int) (dataPtr.get() & 0xff) << 8)
						| ((int) dataPtr.get() & 0xff);
			}

			if (dataPtr.position() > dataPtr.limit() - iShort) {
				return -1;
			}

			m_csVal = new String(dataPtr.array(), dataPtr.position(), iShort);
			dataPtr.position(dataPtr.position() + iShort);
			if (m_eType == AmfType.ValLongString) {
				m_eType = AmfType.ValString;
			}
		} else if (m_eType == AmfType.ValObject) {
			// Object members are named values read until one decodes as ValDataEnd; the end marker
			// itself is not kept. A failure in any member aborts the whole object with that
			// member's code.
			while (true) {
				CVHAMFData amfObj = new CVHAMFData();
				int iRet = amfObj.loadData(dataPtr, true);
				if (iRet < 0)
					return iRet;
				dataPtr.position(iRet);
				if (amfObj.m_eType == AmfType.ValDataEnd) {
					break;
				}
				m_array.add(amfObj);
			}
		} else if (m_eType == AmfType.ValECMAarray) {
			if (dataPtr.position() > dataPtr.limit() - 4) {
				return -1;
			}

			// The 4-byte count is only a declared size: entries are read until the end marker
			// regardless of it.
			int iArray, iCurArray = 0;
			iArray = (((int) dataPtr.get() & 0xff) << 24)
					| (((int) dataPtr.get() & 0xff) << 16)
					| (((int) dataPtr.get() & 0xff) << 8)
					| ((int) dataPtr.get() & 0xff);

			while (true) {
				CVHAMFData amfObj = new CVHAMFData();
				int iRet = amfObj.loadData(dataPtr, true);
				if (iRet < 0)
					return iRet;
				dataPtr.position(iRet);
				if (amfObj.m_eType == AmfType.ValDataEnd) {
					// If fewer entries than declared were read, ValUndefined placeholders pad
					// m_array up to the count, also capped by the buffer limit; a count of 3 with
					// two entries adds one placeholder. storeData skips such placeholders but
					// writes m_array.size() as the count, so the count survives.
					while (iCurArray < iArray && iCurArray < dataPtr.limit()) {
						m_array.add(new CVHAMFData(AmfType.ValUndefined));
						iCurArray++;
					}
					break;
				}
				m_array.add(amfObj);
				iCurArray++;
			}
		} else if (m_eType == AmfType.ValStrictArray) {
			if (dataPtr.position() > dataPtr.limit() - 4) {
				return -1;
			}

			int iArray, iCurArray = 0;
			iArray = (((int) dataPtr.get() & 0xff) << 24)
					| (((int) dataPtr.get() & 0xff) << 16)
					| (((int) dataPtr.get() & 0xff) << 8)
					| ((int) dataPtr.get() & 0xff);

			// Strict arrays carry exactly iArray unnamed values and no end marker.
			while (iCurArray < iArray) {
				CVHAMFData amfObj = new CVHAMFData();
				int iRet = amfObj.loadData(dataPtr, false);
				if (iRet < 0)
					return iRet;
				dataPtr.position(iRet);
				m_array.add(amfObj);
				iCurArray++;
			}
		} else if (m_eType == AmfType.ValReference) {
			if (dataPtr.position() > dataPtr.limit() - 2) {
				return -1;
			}
			m_refVal = (((int) dataPtr.get() & 0xff) << 8)
					| ((int) dataPtr.get() & 0xff);
		} else if (m_eType == AmfType.ValDate) {
			// A date is an 8-byte big-endian double followed by a 2-byte value kept in m_refVal,
			// which loadXML reads from the timeoffset attribute.
			if (dataPtr.position() > dataPtr.limit() - 10) {
				return -1;
			}
			saveOrder = dataPtr.order();
			dataPtr.order(ByteOrder.BIG_ENDIAN);
			m_numVal = dataPtr.getDouble();
			dataPtr.order(saveOrder);
			m_refVal = (((int) dataPtr.get() & 0xff) << 8)
					| ((int) dataPtr.get() & 0xff);
		}

		return dataPtr.position();
	}

	public ByteBuffer storeData() {
		return storeData(null, false);
	}

	public ByteBuffer storeData(ByteBuffer inData) {
		return storeData(inData, false);
	}

	/**
	 * Encodes into a scratch buffer, then returns a new buffer holding inData's bytes from 0 to
	 * its position followed by this value. The result's position sits at its end, so it can be
	 * passed straight back as inData, but it must be flipped or rewound before being read. Names
	 * and strings are encoded with the platform default charset via getBytes.
	 */
	public ByteBuffer storeData(ByteBuffer inData, boolean bNamed) {

		ByteBuffer ptr = ByteBuffer.allocate(128);

		if (bNamed) {
			byte[] nameBytes = m_csName.getBytes();
			// reserveArray sets the limit to exactly the bytes reserved, so every branch reserves
			// its room before putting; the + 1 covers the type tag.
			ptr = reserveArray(ptr, ptr.position() + 2 + nameBytes.length + 1);
			ptr.put((byte) ((nameBytes.length >> 8) & 0xff));
			ptr.put((byte) ((nameBytes.length) & 0xff));
			if (nameBytes.length > 0) {
				ptr.put(nameBytes);
			}
		} else {
			ptr = reserveArray(ptr, ptr.position() + 1);
		}

		byte[] valBytes = m_csVal.getBytes();
		AmfType eOut = m_eType;
		// A 70000-byte string exceeds the 2-byte length field and goes out as ValLongString with a
		// 4-byte length; m_eType itself is unchanged.
		if (m_eType == AmfType.ValString && valBytes.length > 65535) {
			// string too long - u gottta send as longstring
			eOut = AmfType.ValLongString;
		}

		ptr.put((byte) eOut.getValue());

		if (eOut == AmfType.ValNumber) {
			ptr = reserveArray(ptr, ptr.position() + 8);
			ptr.order(ByteOrder.BIG_ENDIAN);
			ptr.putDouble(m_numVal);
		} else if (eOut == AmfType.ValBool) {
			ptr = reserveArray(ptr, ptr.position() + 1);
			ptr.put(m_boolVal ? (byte) 1 : (byte) 0);
		} else if (eOut == AmfType.ValString || eOut == AmfType.ValLongString
				|| eOut == AmfType.ValMovieClip) {
			ptr = reserveArray(ptr,
					ptr.position() + valBytes.length
							+ (eOut == AmfType.ValLongString ? 4 : 2));
			if (eOut == AmfType.ValLongString) {
				ptr.put((byte) ((valBytes.length >> 24) & 0xff));
				ptr.put((byte) ((valBytes.length >> 16) & 0xff));
			}
			ptr.put((byte) ((valBytes.length >> 8) & 0xff));
			ptr.put((byte) ((valBytes.length) & 0xff));
			if (valBytes.length > 0) {
				ptr.put(valBytes);
			}
		} else if (m_eType == AmfType.ValObject) {

			// Each child's call returns a new, larger buffer, so no reserve is needed here. The
			// end marker is written as a named value with an empty name: two zero length bytes,
			// then the tag.
			for (int i = 0; i < m_array.size(); i++) {
				ptr = ((CVHAMFData) m_array.get(i)).storeData(ptr, true);
			}
			CVHAMFData amfObj = new CVHAMFData(AmfType.ValDataEnd);
			ptr = amfObj.storeData(ptr, true);
		} else if (m_eType == AmfType.ValECMAarray) {
			ptr = reserveArray(ptr, ptr.position() + 4);
			ptr.put((byte) ((m_array.size() >> 24) & 0xff));
			ptr.put((byte) ((m_array.size() >> 16) & 0xff));
			ptr.put((byte) ((m_array.size() >> 8) & 0xff));
			ptr.put((byte) ((m_array.size()) & 0xff));
			for (int i = 0; i < m_array.size(); i++) {
				// Skips the ValUndefined padding added by loadData; an undefined entry is still
				// written if its m_csVal is non-empty.
				if (((CVHAMFData) m_array.get(i)).m_eType != AmfType.ValUndefined
						|| ((CVHAMFData) m_array.get(i)).m_csVal.length() > 0) {
					ptr = ((CVHAMFData) m_array.get(i)).storeData(ptr, true);
				}
			}
			CVHAMFData amfObj = new CVHAMFData(AmfType.ValDataEnd);
			ptr = amfObj.storeData(ptr, true);
		} else if (m_eType == AmfType.ValStrictArray) {
			ptr = reserveArray(ptr, ptr.position() + 4);
			ptr.put((byte) ((m_array.size() >> 24) & 0xff));
			ptr.put((byte) ((m_array.size() >> 16) & 0xff));
			ptr.put((byte) ((m_array.size() >> 8) & 0xff));
			ptr.put((byte) ((m_array.size()) & 0xff));
			for (int i = 0; i < m_array.size(); i++) {
				ptr = ((CVHAMFData) m_array.get(i)).storeData(ptr, false);
			}
		} else if (m_eType == AmfType.ValReference) {
			ptr = reserveArray(ptr, ptr.position() + 2);
			ptr.put((byte) ((m_refVal >> 8) & 0xff));
			ptr.put((byte) ((m_refVal) & 0xff));
		} else if (m_eType == AmfType.ValDate) {
			ptr = reserveArray(ptr, ptr.position() + 10);
			ptr.order(ByteOrder.BIG_ENDIAN);
			ptr.putDouble(m_numVal);
			ptr.put((byte) ((m_refVal >> 8) & 0xff));
			ptr.put((byte) ((m_refVal) & 0xff));
		}

		return appendArray(inData, ptr);
	}

	public String storeString() {
		return storeString(false);
	}

	/**
	 * Text form only, not parsed back: containers become obj{...}, ecm{...} or sct{...} with every
	 * child shown with its name, and movie clips are wrapped in angle brackets.
	 */
	public String storeString(boolean bNamed) {
		String strOut = "";
		if (bNamed) {
			strOut += m_csName + " : ";
		}

		if (m_eType == AmfType.ValNumber) {

			strOut += Double.toString(m_numVal);

		} else if (m_eType == AmfType.ValBool) {

			strOut += (m_boolVal ? "true" : "false");

		} else if (m_eType == AmfType.ValNull) {

			strOut += "null";

		} else if (m_eType == AmfType.ValUndefined) {

			strOut += "undefined";

		} else if (m_eType == AmfType.ValDataEnd) {

			strOut += "dataend";

		} else if (m_eType == AmfType.ValString
				|| m_eType == AmfType.ValLongString
				|| m_eType == AmfType.ValMovieClip) {

			if (m_eType == AmfType.ValMovieClip) {
				strOut += "<";
			}

			strOut += "\"" + m_csVal + "\"";

			if (m_eType == AmfType.ValMovieClip) {
				strOut += ">";
			}

		} else if (m_eType == AmfType.ValObject
				|| m_eType == AmfType.ValECMAarray
				|| m_eType == AmfType.ValStrictArray) {

			if (m_eType == AmfType.ValObject) {
				strOut += "obj{";
			}
			if (m_eType == AmfType.ValECMAarray) {
				strOut += "ecm{";
			}
			if (m_eType == AmfType.ValStrictArray) {
				strOut += "sct{";
			}

			for (int i = 0; i < m_array.size(); i++) {
				if (i > 0) {
					strOut += ", ";
				}
				strOut += ((CVHAMFData) m_array.get(i)).storeString(true);
			}

			strOut += "}";

		} else if (m_eType == AmfType.ValReference) {

			strOut += "ref " + Integer.toString(m_refVal);

		} else if (m_eType == AmfType.ValDate) {

			strOut += "date " + Double.toString(m_numVal) + "+"
					+ Integer.toString(m_refVal);

		} else {

			strOut += "warning! unknown!";

		}

		return strOut;
	}

	/**
	 * Concatenates the written bytes (0 to position) of both buffers, either of which may be null,
	 * into a new buffer of exactly that size. Both inputs are left with their limit at the old
	 * position and their position at 0, and the result has position equal to capacity.
	 */
	protected static ByteBuffer appendArray(ByteBuffer base, ByteBuffer add) {

		int iSize = 0;
		if (base != null) {
			iSize += base.position();
			base.limit(base.position());
			base.position(0);
		}
		if (add != null) {
			iSize += add.position();
			add.limit(add.position());
			add.position(0);
		}

		ByteBuffer retPtr = ByteBuffer.allocate(iSize);
		if (base != null) {
			retPtr.put(base);
		}
		if (add != null) {
			retPtr.put(add);
		}

		return retPtr;
	}

	/**
	 * Grows to exactly iSize when needed, copying the written bytes and keeping the write
	 * position; otherwise limits the existing buffer to iSize. Either way, writing past iSize
	 * throws BufferOverflowException.
	 */
	protected static ByteBuffer reserveArray(ByteBuffer base, int iSize) {
		if (base == null || base.capacity() < iSize) {

			ByteBuffer retPtr = ByteBuffer.allocate(iSize);
			if (base != null) {
				base.flip();
				retPtr.put(base);
				retPtr.position(base.position());
			}
			return retPtr;
		} else {
			base.limit(iSize);
			return base;
		}
	}

	/**
	 * The type attribute is an index into AmfType.values(), defaulting to ValUndefined's
	 * getValue(); a non-numeric or out-of-range value throws. Container children are the direct
	 * child elements named value, loaded recursively, and other nodes, including text, are
	 * skipped.
	 */
	public void loadXML(Node pNode) {

		m_eType = AmfType.values()[Integer.parseInt(XMLTools
				.getNamedAttributeDefault(pNode, "type", Integer
						.toString(AmfType.ValUndefined.getValue())))];

		m_csName = XMLTools.getNamedAttributeDefault(pNode, "name", "");

		if (m_eType == AmfType.ValNumber) {

			m_numVal = Double.parseDouble(XMLTools.getNamedAttributeDefault(
					pNode, "value", "0"));

		} else if (m_eType == AmfType.ValBool) {

			String strVal = XMLTools.getNamedAttributeDefault(pNode, "value",
					"0").toLowerCase().trim();

			// Bool text is trimmed and lowercased, so " Yes " counts as true; anything other than
			// yes, true or 1 is false.
			m_boolVal = (strVal.equals("yes") || strVal.equals("true") || strVal
					.equals("1"));

		} else if (m_eType == AmfType.ValString
				|| m_eType == AmfType.ValLongString
				|| m_eType == AmfType.ValMovieClip) {

			m_csVal = XMLTools.getNamedAttributeDefault(pNode, "value", "");

		} else if (m_eType == AmfType.ValObject
				|| m_eType == AmfType.ValECMAarray
				|| m_eType == AmfType.ValStrictArray) {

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
		} else if (m_eType == AmfType.ValReference) {
			m_refVal = Integer.parseInt(XMLTools.getNamedAttributeDefault(
					pNode, "value", "0"));
		} else if (m_eType == AmfType.ValDate) {
			m_numVal = Double.parseDouble(XMLTools.getNamedAttributeDefault(
					pNode, "value", "0"));
			m_refVal = Integer.parseInt(XMLTools.getNamedAttributeDefault(
					pNode, "timeoffset", "0"));
		}

	}

	/**
	 * Returns the first child whose name matches exactly and case-sensitively, skipping null
	 * entries, or null when none matches.
	 */
	public CVHAMFData findName(String csName) {
		for (int i = 0; i < m_array.size(); i++) {
			if (m_array.get(i) == null)
				continue;
			if (((CVHAMFData) m_array.get(i)).m_csName.compareTo(csName) == 0) {
				return (CVHAMFData) m_array.get(i);
			}
		}

		return null;
	}

}
