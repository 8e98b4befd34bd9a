/*
 * Holds one AMF-encoded value as a tree: read decodes it from a ByteBuffer, write encodes it back,
 * readXml builds it from DOM nodes and describe renders it as text. Objects, ECMA arrays and
 * strict arrays keep their entries in children, and read, write, readXml and describe all recurse
 * through them, passing along whether each entry carries a two-byte name prefix. Both codecs
 * report through their return value: read returns the new buffer position or -1, and write returns
 * a newly concatenated buffer that the caller must use in place of the one it passed in.
 */
package com.zenlelin.amf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.zenlelin.rtmp.AmfType;

public class AmfValue {

	public AmfType				type;
	public double				number;
	/**
	 * Reference index for ValReference; for ValDate it holds the two-byte field read after the
	 * double, which readXml fills from the timeoffset attribute.
	 */
	public int 					refIndex;
	public boolean				boolValue;
	public String				stringValue;
	/**
	 * Raw list of AmfValue entries; entries of a strict array keep an empty name because they are
	 * read and written without a name prefix.
	 */
	public ArrayList 			children = new ArrayList();
	public String				name;
	/**
	 * Set by read to where this value's bytes, and its type byte, begin in the buffer; reset puts
	 * -1 in both.
	 */
	public int					startPos;
	public int					typePos;
	public boolean				pending;

	public AmfValue() { reset(); }
	/**
	 * Copies the scalar fields and deep-copies children recursively; startPos, typePos and pending
	 * are not copied and keep the values reset gives them.
	 */
	public AmfValue(AmfValue val) {
		reset();
		
		type = val.type;
		number = val.number;
		refIndex = val.refIndex;
		boolValue = val.boolValue;
		stringValue = val.stringValue;
		name = val.name;

		for (int i=0; i<val.children.size(); ++i)
			children.add(new AmfValue((AmfValue)val.children.get(i)));
	}
	
	public AmfValue(AmfType _type) {
		reset();
		type = _type;
	}

	public AmfValue(boolean val) {
		reset();
		type = AmfType.ValBool;
		boolValue = val;
	}
	public AmfValue(boolean val, String _name) {
		reset();
		type = AmfType.ValBool;
		boolValue = val;
		if (_name != null)
			name = _name;
	}

	public AmfValue(double val) {
		reset();
		type = AmfType.ValNumber;
		number = val;
	}
	public AmfValue(double val, String _name) {
		reset();
		type = AmfType.ValNumber;
		number = val;
		if (_name != null)
			name = _name;
	}

	/**
	 * A null val leaves the value as ValNull with an empty string.
	 */
	public AmfValue(String val) {
		reset();
		if (val != null) {
			type = AmfType.ValString;
			stringValue = val;
		}
	}
	/**
	 * With a null val the name is dropped as well, so the result is an unnamed ValNull.
	 */
	public AmfValue(String val, String _name) {
		reset();
		if (val != null) {
			type = AmfType.ValString;
			stringValue = val;
			if (_name != null)
				name = _name;
		}
	}

	/**
	 * Name and stringValue become empty strings, not null, which write relies on when it calls
	 * getBytes on both.
	 */
	protected void reset() {
		type = AmfType.ValNull;
		number = 0;
		refIndex = 0;
		boolValue = false;
		startPos = -1;
		typePos = -1;
		pending = false;
		name = "";
		stringValue = "";
	}

	/**
	 * Decodes one value starting at the current position and advances past it; returns the new
	 * position, or -1 when bytes run out or the type code is unknown, leaving the position
	 * wherever reading stopped.
	 */
	public int read(ByteBuffer buffer, boolean expectTypeAndName) {
		startPos = buffer.position();

		// The name is a two-byte big-endian length followed by that many bytes, decoded with the
		// platform charset; buffer.array() means the buffer must be array-backed.
		if (expectTypeAndName) {
			if (buffer.position()>buffer.limit()-2)
				return -1;

			int len = (((int)buffer.get()) & 0xFF) << 8;
			len |= ((int)buffer.get()) & 0xFF;
			
			if (buffer.position()>buffer.limit()-len)
				return -1;
			
			name = new String(buffer.array(), buffer.position(), len);
			buffer.position(buffer.position() + len);
		}

		if (buffer.position()>buffer.limit()-1)
			return -1;

		typePos = buffer.position();
		int typeCode = ((int)buffer.get() & 0xFF);
		// Type bytes are mapped by their position in AmfType.values(); a code at or past the
		// number of constants fails with -1.
		if (typeCode >= AmfType.values().length)
			return -1;
		type = AmfType.values()[typeCode];
		if (type == AmfType.ValNumber) {
			if (buffer.position()>buffer.limit()-8)
				return -1;

			// Forces big-endian for the 8-byte double and restores the caller's byte order
			// afterwards.
			ByteOrder bo = buffer.order();
			buffer.order(ByteOrder.BIG_ENDIAN);
			number = buffer.getDouble();
			buffer.order(bo);
		} else if (type == AmfType.ValBool) {
			if (buffer.position()>buffer.limit()-1)
				return -1;

			boolValue = buffer.get() != 0;
		} else if (type == AmfType.ValString || type == AmfType.ValLongString || type == AmfType.ValMovieClip) {
			if (buffer.position()>buffer.limit()-2)
				return -1;

			int len = (((int)buffer.get() & 0xFF) << 8);
			len |= ((int)buffer.get() & 0xFF);
			// For the long form the two bytes already read become the high half: bytes 00 01 11 70
			// give 0x00011170, which is 70000.
			if (type == AmfType.ValLongString) {
				if (buffer.position()>buffer.limit()-2)
					return -1;
				len = len << 16;
				len |= (((int)buffer.get() & 0xFF) << 8);
				len |= ((int)buffer.get() & 0xFF);
			}
			
			if (buffer.position()>buffer.limit()-len)
				return -1;

			stringValue = new String(buffer.array(), buffer.position(), len);
			buffer.position(buffer.position() + len);
			// Stored as ValString so callers see one string type; write picks the long form again
			// from the byte length.
			if (type == AmfType.ValLongString)
				type = AmfType.ValString;
		} else if (type == AmfType.ValObject) {
			// Reads named entries until one of type ValDataEnd, which ends the object and is not
			// stored; a -1 from any entry aborts the whole read.
			while (true) {
				AmfValue val = new AmfValue();
				int result = val.read(buffer, true);
				if (result < 0)
					return result;
				buffer.position(result);
				if (val.type == AmfType.ValDataEnd)
					return buffer.position();
				children.add(val);
			}
		} else if (type == AmfType.ValECMAarray) {
			if (buffer.position()>buffer.limit()-4)
				return -1;

			int num = (((int)buffer.get() & 0xFF) << 24);
			num |= (((int)buffer.get() & 0xFF) << 16);
			num |= (((int)buffer.get() & 0xFF) << 8);
			num |= ((int)buffer.get() & 0xFF);
			// Entries are read until the end marker whatever num says; num only drives padding, so
			// num 5 with three entries yields two extra ValUndefined children and five in all.
			for (int i=0; true; ++i) {
				AmfValue val = new AmfValue();
				int result = val.read(buffer, true);
				if (result < 0)
					return result;
				buffer.position(result);
				if (val.type == AmfType.ValDataEnd) {
					// pad the array up to its announced length, no further than the message size
					while (i < num && i < buffer.limit()) {
						children.add(new AmfValue(AmfType.ValUndefined));
						++i;
					}
					return buffer.position();
				}
				children.add(val);
			}
		} else if (type == AmfType.ValStrictArray) {
			if (buffer.position()>buffer.limit()-4)
				return -1;

			// Exactly num unnamed entries follow; a count whose top byte is 0x80 or more is
			// negative and reads none.
			int num = (((int)buffer.get() & 0xFF) << 24);
			num |= (((int)buffer.get() & 0xFF) << 16);
			num |= (((int)buffer.get() & 0xFF) << 8);
			num |= ((int)buffer.get() & 0xFF);
			// Strict array entries carry a type byte but no name prefix, which matches what write emits.
			for (int i=0; i < num; ++i) {
				AmfValue val = new AmfValue();
				int result = val.read(buffer, false);
				if (result < 0)
					return result;
				buffer.position(result);
				children.add(val);
			}
		} else if (type == AmfType.ValReference) {
			if (buffer.position()>buffer.limit()-2)
				return -1;

			refIndex = (((int)buffer.get() & 0xFF) << 8);
			refIndex |= ((int)buffer.get() & 0xFF);
		} else if (type == AmfType.ValDate) {
			// A date is a big-endian double followed by a two-byte field, 10 bytes in all.
			if (buffer.position()>buffer.limit()-10)
				return -1;

			ByteOrder bo = buffer.order();
			buffer.order(ByteOrder.BIG_ENDIAN);
			number = buffer.getDouble();
			buffer.order(bo);
			refIndex = (((int)buffer.get() & 0xFF) << 8);
			refIndex |= ((int)buffer.get() & 0xFF);
		}

		// Types with no payload, such as null, undefined and the end marker, consume only their
		// type byte.
		return buffer.position();
	}
	
	/**
	 * Builds this value in a private 128-byte buffer and only at the end appends it to
	 * bufferPassedIn through concat; a null bufferPassedIn yields just this value's bytes.
	 */
	public ByteBuffer write(ByteBuffer bufferPassedIn, boolean prependTypeAndName) {
		ByteBuffer buffer = ByteBuffer.allocate(128);
		
		// Room is reserved for the two-byte name length, the name and the type byte that follows.
		if (prependTypeAndName) {
			byte[] nameBytes = name.getBytes();
			buffer = ensureCapacity(buffer, buffer.position() + 2 + nameBytes.length + 1);
			buffer.put((byte)((nameBytes.length >> 8) & 0xFF));
			buffer.put((byte)((nameBytes.length) & 0xFF));
			if (nameBytes.length > 0)
				buffer.put(nameBytes);
		} else {
			// Without a name only the type byte needs room.
			buffer = ensureCapacity(buffer, buffer.position() + 1);
		}

		AmfType wType = type;
		byte[] stringBytes = stringValue.getBytes();
		// Strings over 0xFFFF bytes, such as 70000, go out with the 4-byte length type.
		if (type == AmfType.ValString && stringBytes.length > 0xFFFF)
			wType = AmfType.ValLongString;
		
		buffer.put((byte)wType.getValue());
		
		if (wType == AmfType.ValNumber) {
			buffer = ensureCapacity(buffer, buffer.position() + 8);
			buffer.order(ByteOrder.BIG_ENDIAN);
			buffer.putDouble(number);
		} else if (wType == AmfType.ValBool) {
			buffer = ensureCapacity(buffer, buffer.position() + 1);
			buffer.put((byte)(boolValue ? 1 : 0));
		} else if (wType == AmfType.ValString || wType == AmfType.ValLongString || wType == AmfType.ValMovieClip) {
			// Long strings take a 4-byte big-endian length, short ones 2 bytes.
			buffer = ensureCapacity(buffer, buffer.position() + stringBytes.length + (wType == AmfType.ValLongString ? 4 : 2));
			
			if (wType == AmfType.ValLongString) {
				buffer.put((byte)((stringBytes.length >> 24) & 0xFF));
				buffer.put((byte)((stringBytes.length >> 16) & 0xFF));
			}
			buffer.put((byte)((stringBytes.length >> 8) & 0xFF));
			buffer.put((byte)(stringBytes.length & 0xFF));
			if (stringBytes.length > 0)
				buffer.put(stringBytes);
		} else if (type == AmfType.ValObject) {
			// Each entry is written with its name, then the end marker is written as a named value
			// with an empty name, giving two zero length bytes before its type byte.
			for (int i=0; i<children.size(); ++i)
				buffer = ((AmfValue)children.get(i)).write(buffer, true);
			AmfValue val = new AmfValue(AmfType.ValDataEnd);
			buffer = val.write(buffer, true);
		} else if (type == AmfType.ValECMAarray) {
			buffer = ensureCapacity(buffer, buffer.position() + 4);

			buffer.put((byte)((children.size() >> 24) & 0xFF));
			buffer.put((byte)((children.size() >> 16) & 0xFF));
			buffer.put((byte)((children.size() >> 8) & 0xFF));
			buffer.put((byte)(children.size() & 0xFF));

			for (int i=0; i < children.size(); ++i) {
				// Skips ValUndefined entries with an empty string, such as the padding read adds,
				// while the count written above still includes them.
				if (((AmfValue)children.get(i)).type != AmfType.ValUndefined || ((AmfValue)children.get(i)).stringValue.length() > 0)
					buffer = ((AmfValue)children.get(i)).write(buffer, true);
			}
			AmfValue val = new AmfValue(AmfType.ValDataEnd);
			buffer = val.write(buffer, true);
		} else if (type == AmfType.ValStrictArray) {
			// Strict-array entries are written without names after a 32-bit big-endian count.
			buffer = ensureCapacity(buffer, buffer.position() + 4);

			buffer.put((byte)((children.size() >> 24) & 0xFF));
			buffer.put((byte)((children.size() >> 16) & 0xFF));
			buffer.put((byte)((children.size() >> 8) & 0xFF));
			buffer.put((byte)(children.size() & 0xFF));

			for (int i=0; i < children.size(); ++i)
				buffer = ((AmfValue)children.get(i)).write(buffer, false);
		} else if (type == AmfType.ValReference) {
			buffer = ensureCapacity(buffer, buffer.position() + 2);

			buffer.put((byte)((refIndex >> 8) & 0xFF));
			buffer.put((byte)(refIndex & 0xFF));
		} else if (type == AmfType.ValDate) {
			buffer = ensureCapacity(buffer, buffer.position() + 10);
			
			buffer.order(ByteOrder.BIG_ENDIAN);
			buffer.putDouble(number);
			
			buffer.put((byte)((refIndex >> 8) & 0xFF));
			buffer.put((byte)(refIndex & 0xFF));
		}
		
		// Child writes return a full buffer, so each later put goes through ensureCapacity, which
		// reallocates it.
		return concat(bufferPassedIn, buffer);
	}
	
	/**
	 * Renders recursively, children always with their names: an object holding a number 1 named a
	 * gives obj{a : 1.0}.
	 */
	public String describe(boolean includeName) {
		String out = "";
		if (includeName)
			out = name + " : ";
		
		if (type == AmfType.ValNumber)
			return out + Double.toString(number);
		else if (type == AmfType.ValBool)
			return out + (boolValue ? "true" : "false");
		else if (type == AmfType.ValNull)
			return out + "null";
		else if (type == AmfType.ValUndefined)
			return out + "undefined";
		else if (type == AmfType.ValDataEnd)
			return out + "dataend";
		else if (type == AmfType.ValString || type == AmfType.ValLongString || type == AmfType.ValMovieClip) {
			if (type == AmfType.ValMovieClip)
				out += "<";
			out += "\"" + stringValue + "\"";
			if (type == AmfType.ValMovieClip)
				out += ">";
			return out;
		} else if (type == AmfType.ValObject || type == AmfType.ValECMAarray || type == AmfType.ValStrictArray) {
			if (type == AmfType.ValObject)
				out += "obj{";
			if (type == AmfType.ValECMAarray)
				out += "ecm{";
			if (type == AmfType.ValStrictArray)
				out += "sct{";
			for (int i = 0; i < children.size(); ++i) {
				if (i > 0)
					out += ", ";
				out += ((AmfValue)children.get(i)).describe(true);
			}
			return out += "}";
		} else if (type == AmfType.ValReference)
			return out + "ref " + Integer.toString(refIndex);
		else if (type == AmfType.ValDate)
			return out + "date " + Double.toString(number) + "+" + Integer.toString(refIndex);
		
		return out + "warning! unknown!";
	}
	
	private static String attribute(Node item, String name, String defaultValue) {
		if (item.getAttributes().getNamedItem(name) == null)
			return defaultValue;
		else
			return item.getAttributes().getNamedItem(name).getNodeValue();
	}
	
	public void readXml(Node node) {
		// The type attribute is an index into AmfType.values(), defaulting to ValUndefined's
		// value; fields are not reset first, so entries are appended to any existing children.
		type = AmfType.values()[Integer.parseInt(attribute(node, "type", (Integer.toString(AmfType.ValUndefined.getValue()))))];
		name = attribute(node, "name", "");
		
		if (type == AmfType.ValNumber)
			number = Double.parseDouble(attribute(node, "value", "0"));
		else if (type == AmfType.ValBool) {
			String s = attribute(node, "value", "0").toLowerCase().trim();
			// Accepts yes, true or 1 in any case, with surrounding spaces trimmed; anything else
			// is false.
			boolValue = s.equals("yes") || s.equals("true") || s.equals("1");
		} else if (type == AmfType.ValString || type == AmfType.ValLongString || type == AmfType.ValMovieClip)
			stringValue = attribute(node, "value", "");
		else if (type == AmfType.ValObject || type == AmfType.ValECMAarray || type == AmfType.ValStrictArray) {
			NodeList list = node.getChildNodes();
			for (int i=0; i<list.getLength(); ++i) {
				Node item = list.item(i);
				// Only child elements named value become entries; text and whitespace nodes are
				// skipped.
				if (item.getNodeName().equals("value")) {
					AmfValue val = new AmfValue();
					val.readXml(item);
					children.add(val);
				}
			}
		} else if (type == AmfType.ValReference)
			refIndex = Integer.parseInt(attribute(node, "value", "0"));
		else if (type == AmfType.ValDate) {
			number = Double.parseDouble(attribute(node, "value", "0"));
			refIndex = Integer.parseInt(attribute(node, "timeoffset", "0"));
		}
	}

	/**
	 * Joins the bytes written so far, from 0 to position, of each non-null input; it moves the
	 * inputs' limit and position, and the result is full, with position equal to its length.
	 */
	protected static ByteBuffer concat(ByteBuffer buffer1, ByteBuffer buffer2) {
		int len = 0;
		if (buffer1 != null) {
			len += buffer1.position();
			buffer1.limit(buffer1.position());
			buffer1.position(0);
		}

		if (buffer2 != null) {
			len += buffer2.position();
			buffer2.limit(buffer2.position());
			buffer2.position(0);
		}

		ByteBuffer buffer = ByteBuffer.allocate(len);
		if (buffer1 != null)
			buffer.put(buffer1);
		if (buffer2 != null)
			buffer.put(buffer2);
		return buffer;
	}

	/**
	 * Allocates exactly extended bytes and copies the written part when capacity is short;
	 * otherwise it only sets the limit to extended, so a put beyond that throws
	 * BufferOverflowException.
	 */
	protected static ByteBuffer ensureCapacity(ByteBuffer buffer, int extended) {
		if (buffer == null || buffer.capacity() < extended) {
			ByteBuffer newBuffer = ByteBuffer.allocate(extended);
			if (buffer != null) {
				buffer.flip();
				newBuffer.put(buffer);
				// After the put the old buffer's position equals its flipped limit, the old write
				// position, so writing resumes at the same place.
				newBuffer.position(buffer.position());
			}
			return newBuffer;
		} else {
			buffer.limit(extended);
			return buffer;
		}
	}
	
	/**
	 * Returns the first child whose name matches exactly, or null; searchFor must not be null.
	 */
	public AmfValue findChild(String searchFor) {
		for (int i=0; i<children.size(); i++) {
			if (children.get(i) != null && ((AmfValue)children.get(i)).name.compareTo(searchFor)==0) {
				return (AmfValue)children.get(i);
			}
		}
		return null;
	}
}
