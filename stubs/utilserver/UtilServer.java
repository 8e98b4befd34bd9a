/*
 * Stand-in for the util server that connectUtilServer joins: an RTMP server with shared objects, which neither
 * nginx-rtmp nor the project's own server (toolkit.RtmpPlaybackHandler answers connect, createStream and play only)
 * has. Written from what toolkit.LaserPenClient reads: it answers connect as the project's playback session does,
 * and a shared-object use request with use success, clear, and one change that sets "laserpen" to {x, y, color}
 * (strings, as LaserPenClient parses them): the dot the server asks the client to draw. It listens on PORT.
 * main (UtilServer PORT X Y COLOR) starts it, prints the URL to give connectUtilServer and runs until "x" or the end
 * of stdin.
 */
package utilserver;

import com.zenlelin.rtmp.AmfType;
import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtmp.CVHAMFInvoke;
import com.zenlelin.rtmp.Heartbeat;
import com.zenlelin.rtmp.RtmpServer;
import com.zenlelin.rtmp.SharedObject;
import com.zenlelin.rtmp.SharedObjectCode;
import com.zenlelin.toolkit.RtmpPlaybackHandler;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class UtilServer extends RtmpServer {

	protected final CVHAMFData laserpen = new CVHAMFData(AmfType.ValObject, "laserpen");

	public UtilServer(int port, int x, int y, String color) {
		laserpen.m_array.add(new CVHAMFData(Integer.toString(x), "x"));
		laserpen.m_array.add(new CVHAMFData(Integer.toString(y), "y"));
		laserpen.m_array.add(new CVHAMFData(color, "color"));
		startServer("rtmp://127.0.0.1:" + port + "/utils+laserpen");
	}

	public void close() {
		shutdown();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 4) {
			System.out.println("Syntax: UtilServer PORT X Y COLOR");
			return;
		}
		UtilServer server = new UtilServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]), args[3]);
		System.out.println("rtmp://127.0.0.1:" + args[0] + "/utils");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; ((line = in.readLine()) != null) && !line.trim().equals("x");)
			;
		server.close();
	}

	@Override
	protected Heartbeat createConnection(SocketChannel channel) {
		Session session = new Session();
		return (session.openStream(url, channel) < 0) ? null : session;
	}

	protected class Session extends RtmpPlaybackHandler {
		@Override
		protected long handleInboundPacket(CVHAMF packet) {
			long hr = super.handleInboundPacket(packet);
			if ((hr >= 0) && (packet.m_bType == 19) && (packet.m_data.limit() >= 2)) {
				int length = packet.m_data.getShort(0) & 0xFFFF;
				try {
					CVHAMF reply = new CVHAMF(3, 0, (short) 19, 0);
					reply.m_data = ByteBuffer.wrap(new Reply(new String(packet.m_data.array(), 2, length, "US-ASCII")).bytes());
					queuePacket(reply);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return hr;
		}
	}

	/** The answer to a use request, in the message form that SharedObject reads. */
	protected class Reply extends SharedObject {
		Reply(String name) {
			super(null, name);
		}

		byte[] bytes() throws IOException {
			CVHAMFInvoke change = new CVHAMFInvoke();
			change.m_array.add(laserpen);
			ByteBuffer body = change.storeData(true);
			body.flip();
			ByteArrayOutputStream str = new ByteArrayOutputStream();
			writeHeader(str);
			writeMessage(str, SharedObjectCode.server_client_usesuccess.getValue(), null);
			writeMessage(str, SharedObjectCode.server_client_clear.getValue(), null);
			writeMessage(str, SharedObjectCode.server_client_change.getValue(), body);
			return str.toByteArray();
		}
	}
}
