/*
 * Sends framed messages to a local server over a filesystem-namespace socket and reads its
 * replies. connectIPC opens the socket and remembers the path. postMsg only writes a message,
 * while sendMsg writes one and then reads a single frame, accepting it only if it answers that
 * request. Both retry once after reconnecting when the socket reports a broken pipe, which needs
 * the remembered path. Each frame is six little-endian 4-byte integers (type, message number,
 * wParam, lParam, seconds timestamp, content length) followed by the content bytes.
 */
package com.dalvivik.android.ncl;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import com.dalvivik.netextender.nxAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class ipcClient {

	private static final String LOG_TAG = "NetExtender.ipcClient";

	private static final boolean ENABLE_NIPC_LOG = false;

	private static void nipcLog(String Str) {
		if (ENABLE_NIPC_LOG) {
			Log.d("NetExtender.LibIO", Str);
		}
	}

	/**
	 * The path is recorded before connecting, so it stays cached even if connect throws; any
	 * earlier socket is closed first with its close errors ignored.
	 */
	protected void _connect_ipc(String server_id) throws IOException {
		cached_server_id = server_id;
		
		if (socket != null) {
			try {
				socket.getOutputStream().close();
				socket.getInputStream().close();
				socket.close();
			}
			catch (IOException ex) {
			}
		}
		socket = new LocalSocket();
		socket.connect(new LocalSocketAddress(server_id, LocalSocketAddress.Namespace.FILESYSTEM));
	}
	
	/**
	 * Synchronized like the other socket methods, so one caller's write and reply read on the
	 * shared socket are not interleaved with another's.
	 */
	public synchronized void connectIPC(String server_id) throws IOException {
		_connect_ipc(server_id);
	}

	/**
	 * Clearing cached_server_id also makes a later broken pipe in postMsg or sendMsg rethrow
	 * instead of reconnecting.
	 */
	public synchronized void disconnectIPC() throws IOException {
		socket.getOutputStream().close();
		socket.getInputStream().close();
		socket.close();
		socket = null;

		cached_server_id = null;
	}

	/**
	 * The message is only written; any reply the server sends is not read here.
	 */
	public synchronized void postMsg(ipcMsg msg) throws IOException {
		msg.msgType = ipcMsg.NIPC_MSG_POST;
		
		// Try to reconnect when socket is broken
		try {
			msg.writeToStream(socket.getOutputStream());
		} catch (IOException ex) {
			// Only a broken pipe leads to the single reconnect and resend; any other failure, or a
			// failure of the retry itself, reaches the caller.
			if (!ex.getMessage().contains("Broken pipe")) throw ex;
			
			if (cached_server_id == null) throw ex;
			
			// Reconnect
			_connect_ipc(cached_server_id);

			// And resend the message
			msg.writeToStream(socket.getOutputStream());
		}
	}

	public synchronized boolean sendMsg(ipcMsg msg) throws IOException {
		msg.msgType = ipcMsg.NIPC_MSG_SEND;
		boolean ret = false;
		
		// Try to reconnect when socket is broken
		try {
			msg.writeToStream(socket.getOutputStream());
			// This read compares against the timeStamp that writeToStream just stored, so the
			// write must come first.
			ret = msg.readFromStream(socket.getInputStream(), true);
		} catch (IOException ex) {
			if (!ex.getMessage().contains("Broken pipe")) throw ex;
			
			if (cached_server_id == null) throw ex;
			
			// Reconnect
			_connect_ipc(cached_server_id);

			// And resend the message
			msg.writeToStream(socket.getOutputStream());
			ret = msg.readFromStream(socket.getInputStream(), true);
		}
		
		if (! ret) {
			Log.d(LOG_TAG, "sendMsg received false");
		}
		
		return ret;
	}

	// Local socket created for a specific server.
	protected LocalSocket socket = null;
	
	// Remember server_id to re-connect if socket is broken.
	protected String cached_server_id = null;

	/**
	 * Constant for converting int into a hexadecimal string.
	 */
	private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

	/**
	 * Inner, non-static class, so instances are made through an ipcClient instance; the same
	 * object carries the request and is then filled with the reply's fields.
	 */
	public class ipcMsg {

		protected int msgType;
		public nxAgent.nxIPCProto.Message msg;

		public int wParam = 0;
		public int lParam = 0;

		static final int NIPC_MSG_SEND				= 0;
		static final int NIPC_MSG_SEND_RESPONSE		= 1;
		static final int NIPC_MSG_POST				= 2;

		public byte[] content = new byte[0];
		protected int timeStamp;
		
		/**
		 * This field order is the wire order that readFromStream's fixed offsets expect: 0 type, 4
		 * message number, 8 wParam, 12 lParam, 16 timestamp, 20 content length.
		 */
		public void writeToStream(OutputStream stream) throws IOException {
			stream.write(intToByteArray(msgType));
			stream.write(intToByteArray(msg.msgNum()));
			stream.write(intToByteArray(wParam));
			stream.write(intToByteArray(lParam));

			// Seconds since the epoch, truncated to int and kept in the object so sendMsg can
			// match a reply carrying the same value.
			timeStamp = (int) (System.currentTimeMillis() / 1000);
			stream.write(intToByteArray(timeStamp));

			stream.write(intToByteArray(content.length));
			if (content.length > 0) stream.write(content);
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("<ipcMsg:");
			sb.append(" msg=").append(msg);
			// Types outside the NIPC_MSG_TYPES table are printed as hex instead of indexing past
			// its end.
			if (msgType >= 0 && msgType < NIPC_MSG_TYPES.length) {
				sb.append(" msgType=").append(NIPC_MSG_TYPES[msgType]);
			} else {
				sb.append(" msgType=").append(intToHexString(msgType));
			}
			sb.append(" wParam=").append(intToHexString(wParam));
			sb.append(" lParam=").append(intToHexString(lParam));
			sb.append(" timeStamp=").append(new Date(((long) timeStamp) * 1000));
			sb.append(" contentLen=").append(content.length);
			if (content.length > 0) {
				sb.append(" content=").append(byteArrayToString(content));
			}
			sb.append(">");
			return sb.toString();
		}

		/**
		 * Each field is shown as its four wire bytes in little-endian order, e.g. a wParam of 1
		 * prints as 01000000.
		 */
		public String toItemizedHexString() {
			StringBuilder sb = new StringBuilder();
			sb.append("<ipcMsg:");
			
			sb.append(" msgType=").append(byteArrayToString(intToByteArray(msgType)));
			sb.append(" msg=").append(byteArrayToString(intToByteArray(msg.msgNum())));
			sb.append(" wParam=").append(byteArrayToString(intToByteArray(wParam)));
			sb.append(" lParam=").append(byteArrayToString(intToByteArray(lParam)));
			sb.append(" timeStamp=").append(byteArrayToString(intToByteArray(timeStamp)));
			sb.append(" contentLen=").append(byteArrayToString(intToByteArray(content.length)));
			if (content.length > 0) {
				sb.append(" content=").append(byteArrayToString(content));
			}
			sb.append(">");
			return sb.toString();
		}

		public String toHexString() {
			StringBuilder sb = new StringBuilder();
			
			sb.append(byteArrayToString(intToByteArray(msgType)));
			sb.append(byteArrayToString(intToByteArray(msg.msgNum())));
			sb.append(byteArrayToString(intToByteArray(wParam)));
			sb.append(byteArrayToString(intToByteArray(lParam)));
			sb.append(byteArrayToString(intToByteArray(timeStamp)));
			sb.append(byteArrayToString(intToByteArray(content.length)));
			if (content.length > 0) {
				sb.append(byteArrayToString(content));
			}
			
			return sb.toString();
		}
		
		/**
		 * With waitForResponse, the header must be a send-response carrying this message's number
		 * and timestamp, or false is returned. Without it, the message number and timestamp are
		 * taken from the header. False is also returned if the stream ends before the header or
		 * the content is complete.
		 */
		public boolean readFromStream(InputStream stream, boolean waitForResponse) throws IOException {
			int curLen = 0;
			int realReadLen = 0;
			int netreadLen = 6 * 4;		// 6 fields, each a 4-byte integer
			byte[] buf = new byte[netreadLen];

			realReadLen = stream.read(buf);
			// read may return fewer bytes than asked, so keep reading until all 24 header bytes
			// are in, counting what the earlier reads brought.
			while (netreadLen > curLen + realReadLen && -1 != realReadLen) {
				curLen += realReadLen;
				realReadLen = stream.read(buf, curLen, netreadLen - curLen);
			}
			// A -1 from any header read means the stream ended, and the frame is dropped.
			if (-1 != realReadLen)	{
				// msgType
				int buf_off = 0;
				msgType = byteArrayToInt(buf, buf_off);
				buf_off += 4;

				if (waitForResponse) {
					// msg
					int dwMsg = byteArrayToInt(buf, buf_off);
					buf_off += 4;

					// timeStamp
					int dwTimeStamp = byteArrayToInt(buf, 16);
					
					// Only header fields are compared, so a reply to an earlier request is
					// discarded and sendMsg returns false rather than reading another frame.
					if (!(NIPC_MSG_SEND_RESPONSE == msgType && dwMsg == msg.msgNum() && dwTimeStamp == timeStamp)) {
						// Its content is read past, so the next read starts at a header.
						int skipLen = byteArrayToInt(buf, 20);
						// Discards in pieces of at most 24 bytes through the header buffer; a skip
						// length of 50 reads 24, 24, then 2.
						while (skipLen > 0 && -1 != (realReadLen = stream.read(buf, 0, Math.min(skipLen, netreadLen)))) {
							skipLen -= realReadLen;
						}
						return false;
					}
				}
				else {
					// msg
					msg = nxAgent.nxIPCProto.Message.fromMsgNum(byteArrayToInt(buf, buf_off));
					buf_off += 4;

					// timeStamp
					timeStamp = byteArrayToInt(buf, 16);
				}

				// wParam
				wParam = byteArrayToInt(buf, buf_off);
				buf_off += 4;

				// lParam
				lParam = byteArrayToInt(buf, buf_off);
				buf_off += 4;

				// skip timeStamp
				buf_off += 4;

				// msgLen
				int msgLen = byteArrayToInt(buf, buf_off);
				buf_off += 4;

				if (msgLen < 0) {
					throw new IOException("Invalid message length: " + msgLen);
				}

				// parse extra data, growing the buffer only as data arrives
				realReadLen = 0;
				int remaining = msgLen;
				// Buffers start at no more than 8192 bytes and grow with what actually arrives, so
				// a large declared length is not allocated up front. With msgLen 0 the loop is
				// skipped, realReadLen stays 0, and true is returned with empty content.
				ByteArrayOutputStream contentStream = new ByteArrayOutputStream(Math.min(msgLen, 8192));
				byte[] chunk = new byte[Math.min(msgLen, 8192)];

				while (remaining > 0)
				{
					realReadLen = stream.read(chunk, 0, Math.min(remaining, chunk.length));
					if (-1 == realReadLen) break;
					contentStream.write(chunk, 0, realReadLen);
					remaining -= realReadLen;
				}
				content = contentStream.toByteArray();
				
				// If the stream ended early, content keeps the partial bytes but false is
				// returned.
				return -1 != realReadLen;
			}
			
			return false;
		}
	}

	/**
	 * Indexed by the NIPC_MSG_* values 0 to 2, so its order must match them.
	 */
	static final String[] NIPC_MSG_TYPES = new String[] {
		"NIPC_MSG_SEND",
		"NIPC_MSG_SEND_RESPONSE",
		"NIPC_MSG_POST"
	};
	
	/**
	 * Little-endian: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
	 */
	public static final byte[] intToByteArray(int value) { 
        return new byte[] { 
                (byte)value, 
                (byte)(value >> 8), 
                (byte)(value >> 16), 
                (byte)(value >> 24)
        };
        // Reference: ((b[3] << 24) + (b[2] << 16) + (b[1] << 8) + b[0])
    }
	
	/**
	 * Always ten characters, e.g. 255 gives 0x000000FF and -1 gives 0xFFFFFFFF.
	 */
	public static final String intToHexString(int value) { 
        return 
        "0x"
        + HEX_CHARS[(value >> 28) & 0xF] 
        + HEX_CHARS[(value >> 24) & 0xF] 
        + HEX_CHARS[(value >> 20) & 0xF] 
        + HEX_CHARS[(value >> 16) & 0xF] 
        + HEX_CHARS[(value >> 12) & 0xF] 
        + HEX_CHARS[(value >> 8) & 0xF] 
        + HEX_CHARS[(value >> 4) & 0xF] 
        + HEX_CHARS[(value >> 0) & 0xF];
    }
	
    /**
     * The inverse of intToByteArray: b[offset+3] is taken first as the high byte, so {0x78, 0x56,
     * 0x34, 0x12} yields 0x12345678.
     */
    public static final int byteArrayToInt(byte[] b, int offset) { 
        int value= 0;
        for (int i=0; i < 4; i++) {
            value <<= 8;
            value |= (0xFF & b[3-i+offset]);
        }
        return value;
    }
    
    public static final String byteArrayToString(byte[] value) {
    	StringBuilder sb = new StringBuilder();
    	String hex;
    	
        for (int v = 0; v < value.length; v++) {
        	// Each byte is padded to two digits, so {0x0A, 0xFF} gives 0AFF.
        	hex = Integer.toHexString(0xFF & value[v]).toUpperCase();
        	
        	int intLen = hex.length(); 
        	for(int j = intLen; j < 2; j++){ 
        		sb.append('0');
            } 
        	sb.append(hex);
        }
        
        return sb.toString();
    }
    
    public static final long byteArrayToLong(byte[] b, int offset) {
        long lValue;
        
        // Bytes offset to offset+3 form the low word and the next four the high word; the mask
        // stops a low word of -1 from sign-extending over the high word.
        lValue = 0xFFFFFFFFL & byteArrayToInt(b, offset);
        lValue += 0xFFFFFFFF00000000L & (((long) byteArrayToInt(b, offset+4)) << 32);
        
        return lValue;
	}
}
