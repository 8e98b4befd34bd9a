package com.zenlelin.rtmp;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/** The AMF0 rules the RTMP jobs send and read (connect invokes, onStatus, onMetaData). */
class CVHAMFDataTest {

	private static ByteBuffer wire(CVHAMFInvoke invoke) {
		ByteBuffer out = invoke.storeData();
		out.flip();
		return out;
	}

	@Test
	void connectInvokeRoundTrips() {
		CVHAMFInvoke invoke = new CVHAMFInvoke();
		invoke.m_array.add(new CVHAMFData("connect"));
		invoke.m_array.add(new CVHAMFData(1.0));
		CVHAMFData args = new CVHAMFData(AmfType.ValObject);
		args.m_array.add(new CVHAMFData("live", "app"));
		args.m_array.add(new CVHAMFData(true, "fpad"));
		args.m_array.add(new CVHAMFData(239.0, "audioCodecs"));
		invoke.m_array.add(args);
		invoke.m_array.add(new CVHAMFData(AmfType.ValNull));

		CVHAMFInvoke back = new CVHAMFInvoke();
		assertEquals(0, back.loadData(wire(invoke)));
		assertEquals(4, back.m_array.size());
		assertEquals("connect", ((CVHAMFData) back.m_array.get(0)).m_csVal);
		assertEquals(1.0, ((CVHAMFData) back.m_array.get(1)).m_numVal);
		CVHAMFData obj = (CVHAMFData) back.m_array.get(2);
		assertEquals(AmfType.ValObject, obj.m_eType);
		assertEquals("live", obj.findName("app").m_csVal);
		assertTrue(obj.findName("fpad").m_boolVal);
		assertEquals(239.0, obj.findName("audioCodecs").m_numVal);
		assertNull(obj.findName("missing"));
		assertEquals(AmfType.ValNull, ((CVHAMFData) back.m_array.get(3)).m_eType);
		assertEquals("{connect, 1.0, obj{app : live, fpad : true, audioCodecs : 239.0}, null}",
				back.storeString().replace("\"", ""));
	}

	@Test
	void ecmaArrayPadsMissingEntriesAndStrictArrayCounts() {
		// ECMA array announcing 3 entries with only one present: the rest are undefined
		ByteBuffer ecma = ByteBuffer.wrap(new byte[] { 8, 0, 0, 0, 3, 0, 1, 'w', 0, 0x40, 0x59, 0, 0, 0, 0, 0, 0,
				0, 0, 9 });
		CVHAMFData data = new CVHAMFData();
		assertEquals(ecma.limit(), data.loadData(ecma));
		assertEquals(3, data.m_array.size());
		assertEquals(100.0, data.findName("w").m_numVal);
		assertEquals(AmfType.ValUndefined, ((CVHAMFData) data.m_array.get(2)).m_eType);

		CVHAMFData strict = new CVHAMFData(AmfType.ValStrictArray);
		strict.m_array.add(new CVHAMFData("a", "x"));
		strict.m_array.add(new CVHAMFData(2.0, "y"));
		ByteBuffer out = strict.storeData();
		out.flip();
		CVHAMFData back = new CVHAMFData();
		assertEquals(out.limit(), back.loadData(out));
		assertEquals(2, back.m_array.size());
		assertEquals(2.0, ((CVHAMFData) back.m_array.get(1)).m_numVal);

		// a peer's strict array [1.0, "a"] has no names, and the value after it is read too
		CVHAMFInvoke invoke = new CVHAMFInvoke();
		assertEquals(0, invoke.loadData(ByteBuffer.wrap(new byte[] { 10, 0, 0, 0, 2, 0, 0x3F, (byte) 0xF0, 0, 0, 0, 0,
				0, 0, 2, 0, 1, 'a', 0, 0x40, 0x14, 0, 0, 0, 0, 0, 0 })));
		assertEquals(2, invoke.m_array.size());
		assertEquals("a", ((CVHAMFData) ((CVHAMFData) invoke.m_array.get(0)).m_array.get(1)).m_csVal);
		assertEquals(5.0, ((CVHAMFData) invoke.m_array.get(1)).m_numVal);
	}

	@Test
	void malformedInputIsRefused() {
		// a string that announces more bytes than follow
		assertEquals(-1, new CVHAMFData().loadData(ByteBuffer.wrap(new byte[] { 2, 0, 9, 'a', 'b' })));
		// a number cut short
		assertEquals(-1, new CVHAMFData().loadData(ByteBuffer.wrap(new byte[] { 0, 0x40, 0x59 })));
		// a type marker past the AMF0 set
		assertEquals(-1, new CVHAMFData().loadData(ByteBuffer.wrap(new byte[] { 0x20 })));
		// an object without its end marker
		assertEquals(-1, new CVHAMFData().loadData(ByteBuffer.wrap(new byte[] { 3, 0, 1, 'a', 1, 1 })));
		// an invoke whose second value is cut: the whole invoke fails
		assertEquals(-1, new CVHAMFInvoke().loadData(ByteBuffer.wrap(new byte[] { 5, 0, 0x40 })));
	}
}
