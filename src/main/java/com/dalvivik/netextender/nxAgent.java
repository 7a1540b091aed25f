/*
 * Implements the client side of an IPC protocol with a local VPN engine. Each request method
 * builds an ipcMsg with a code from nxIPCProto.Message, an optional integer wParam and an optional
 * byte content, then hands it to the inherited postMsg or sendMsg. After sendMsg, the reply is
 * read back from the same ipcMsg: wParam holds a status flag and content holds a binary buffer
 * that a nested data class decodes with its fromBytes method. Profiles, proxy settings, password
 * changes and two-factor settings go out as NUL-terminated strings, fixed-width slots and 4-byte
 * integers. The data classes are inner classes, so their instances are created through an nxAgent
 * instance, and they decode numbers with the inherited byteArrayToInt and byteArrayToLong helpers.
 */
package com.dalvivik.netextender;

import com.dalvivik.android.ncl.ipcClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class nxAgent extends ipcClient {
	/**
	 * These lengths are the fixed slot widths in reply buffers. 255 is the session ID slot. 256 is
	 * used for the DNS suffix and display user name slots. 16 is the width of each IPv4 route
	 * field. 40 is used for IPv6 route networks and for several address fields in the session
	 * info.
	 */
	public static final int SESSION_ID_LEN = 255;
	public static final int SERVER_MSG_LEN = 256;
	public static final int IP_ADDRESS_LEN = 16;
	public static final int IPV6_ADDRESS_LEN = 40;
    private static final String LOG_TAG = "NetExtender.nxAgent";
	
	/**
	 * Connects to the endpoint path held in nxIPCProto.NX_IPC_SERVER_ID.
	 */
	public void Init() throws IOException {
		connectIPC(nxIPCProto.NX_IPC_SERVER_ID);
	}
	
	/**
	 * The profile is sent as four NUL-terminated strings built by nxProfile.toBytes. postMsg reads
	 * no reply, so this method reports no connect result.
	 */
	public void connect(nxProfile prof) throws Throwable {
		ipcMsg msg = new ipcMsg();
		msg.msg=nxIPCProto.Message.NX_IPC_MSG_CONNECT;
		msg.content = nxIPCProto.NxEncodeProfileBuffer(prof);
		
		postMsg(msg);		
	}
	
	/**
	 * wParam is 1 when disableProfile is true and 0 otherwise.
	 */
	public void disconnect(boolean disableProfile) throws IOException {
		ipcMsg msg = new ipcMsg();
		msg.msg = nxIPCProto.Message.NX_IPC_MSG_DISCONNECT;
		msg.wParam = (disableProfile?1:0);
		postMsg(msg);
	}

	/**
	 * Returns false when sendMsg fails. Otherwise it returns whether the reply wParam is nonzero.
	 * The 148-byte settings block comes from nxTFAuthSettings.toBytes.
	 */
	public boolean twoFactorAuth(nxTFAuthSettings  auth) throws Throwable
	{
		ipcMsg msg = new ipcMsg();
		msg.msg = nxIPCProto.Message.NX_IPC_MSG_TWOFACTOR_AUTH;
		msg.content = nxIPCProto.NxEncodeTFAuthSettings (auth);
		return ((sendMsg(msg)) ? (msg.wParam != 0) : false);
	}
	
	public boolean connectWithNewPassword(String new_password) throws Throwable {
		ipcMsg msg = new ipcMsg();
		msg.msg=nxIPCProto.Message.NX_IPC_MSG_CONNECT_WITH_NEWPASSWORD;
		// The password is encoded with the platform default charset, not UTF-8, and gets one extra
		// NUL byte at the end. For example, "abc" becomes 4 bytes: a, b, c, 0.
		msg.content = new byte[new_password.getBytes().length+1];
		byte[] new_pass_bytes = new_password.getBytes();
		System.arraycopy(new_pass_bytes, 0, msg.content, 0, new_pass_bytes.length);
		msg.content[new_pass_bytes.length] = 0;
		return (sendMsg(msg) ? (msg.wParam != 0) : false);
	}

	/**
	 * The content holds the new password first and then the old one; see NxEncodePWCInfo. wParam
	 * is sent as 1 when connectAfter is true, and the same field carries the success flag back.
	 */
	public boolean changePassword(String old_password, String new_password, boolean connectAfter) throws Throwable {
		ipcMsg msg = new ipcMsg();
		msg.msg=nxIPCProto.Message.NX_IPC_MSG_CHANGE_PASSWORD;
		msg.wParam = connectAfter?1:0;
		msg.content = nxIPCProto.NxEncodePWCInfo(old_password,new_password);
		return (sendMsg(msg) ? (msg.wParam != 0) : false);
	}
	
	
	/**
	 * Throws IOException both when the message cannot be sent and when the reply wParam is 0. The
	 * status object is filled only after both checks pass.
	 */
	public void querySessionStatus(nxSessionStatus status) throws Throwable {
		ipcMsg msg = new ipcMsg();
		msg.msg=nxIPCProto.Message.NX_IPC_MSG_QUERY_SESSION_STATUS;
		if (sendMsg(msg) == false) {
			throw new IOException("Fail to send IPC message.");
		}
		if (msg.wParam == 0) {
			throw new IOException("Fail to get session status.");
		}
		nxIPCProto.NxDecodeNxSessionStatusBuffer(msg.content,status);
	}

	/**
	 * Uses the same two failure checks as querySessionStatus. It then decodes the fixed-slot
	 * session layout, including the attached routes.
	 */
	public void querySessionInfo(nxSessionInfo info) throws Throwable {
		ipcMsg msg = new ipcMsg();
		msg.msg=nxIPCProto.Message.NX_IPC_MSG_QUERY_SESSION_INFO;
		if (sendMsg(msg) == false) {
			throw new IOException("Fail to send IPC message.");
		}
		if (msg.wParam == 0) {
			throw new IOException("Fail to get session info.");
		}
		nxIPCProto.NxDecodeNxSessionInfoBuffer(msg.content,info);
	}
	

	/**
	 * On success, engineStatus receives the stamp, the status code and the message text from the
	 * reply.
	 */
	public void queryEngineStatus(nxEngineStatusMsg engineStatus) throws Throwable {
		ipcMsg msg = new ipcMsg();
		msg.msg=nxIPCProto.Message.NX_IPC_MSG_QUERY_ENGINE_STATUS;
		if (sendMsg(msg) == false) {
			throw new IOException("Fail to send IPC message.");
		}
        if (msg.wParam == 0) {
        	throw new IOException("Fail to get engine status.");
        }
		nxIPCProto.NxDecodeNxEngineStatusBuffer(msg.content, engineStatus);
	}

	/**
	 * Fills ctrl with five flags decoded from 20 bytes of reply content.
	 */
	public void queryClientControl(nxClientControl ctrl) throws Throwable {
		ipcMsg msg = new ipcMsg();
		msg.msg=nxIPCProto.Message.NX_IPC_MSG_QUERY_CLIENTCONTROL;
		if (sendMsg(msg) == false) {
			throw new IOException("Fail to send IPC message.");
		}
        if (msg.wParam == 0) {
        	throw new IOException("Fail to get client control.");
        }
		nxIPCProto.NxDecodeClientControl(msg.content, ctrl);
	}
	
	public boolean queryProxySettings(nxProxySettings ps) throws Throwable {
		ipcMsg msg = new ipcMsg();
		msg.msg=nxIPCProto.Message.NX_IPC_MSG_QUERY_PROXYSETTING;
		if (sendMsg(msg) == false) {
			throw new IOException("Fail to send IPC message.");
		}
		// The content is decoded before wParam is checked, so ps is overwritten even when the
		// method returns false.
		nxIPCProto.NxDecodeProxySettings(msg.content,ps);
		return msg.wParam != 0;
	}

	/**
	 * A send failure throws. Otherwise the result is the engine's wParam flag.
	 */
	public boolean setProxySettings(nxProxySettings ps) throws Throwable {
		ipcMsg msg = new ipcMsg();
		msg.msg=nxIPCProto.Message.NX_IPC_MSG_SET_PROXYSETTING;
		msg.content = nxIPCProto.NxEncodeProxySettings(ps);
		if (sendMsg(msg) == false) {
			throw new IOException("Fail to send IPC message.");
		}
		return msg.wParam != 0;
	}

	/**
	 * Builds an ID of the form SERVER(user@domain) followed by a NUL character, with the server
	 * part in upper case. For example, server "gw", user "u" and domain "D" give "GW(u@D)" plus
	 * NUL. An empty user gives "GW(D)" plus NUL.
	 */
	public static String getProfileID(nxProfile prof) {
		String strUserName = prof.user.length() > 0 ? prof.user+"@" : "";
		return prof.server.toUpperCase()+"("+strUserName+prof.domain+")"+'\0';
	}
	
	/**
	 * Same user@domain text as getProfileID, but without the server, the parentheses or the
	 * trailing NUL.
	 */
	public static String getProfileHint(nxProfile prof) {
		String strUserName = prof.user.length() > 0 ? prof.user+"@" : "";
		return strUserName+prof.domain;
	}
	
	public nxProfile[] queryProfiles() throws Throwable {
		ipcMsg msg = new ipcMsg();
		msg.msg=nxIPCProto.Message.NX_IPC_MSG_QUERY_PROFILES;
		if (sendMsg(msg) == false) {
			throw new IOException("Fail to send IPC message.");
		}
		
		// The first 4 bytes hold the profile count, and the profile records follow from offset 4.
		int nProfiles = byteArrayToInt(msg.content,0);
		// every profile holds at least its four string terminators
		if (nProfiles < 0 || nProfiles > (msg.content.length - 4) / 4) {
			throw new IOException("Invalid profile count.");
		}
		
     	// With 12 bytes of content, the check above allows at most (12 - 4) / 4 = 2 profiles.
     	int offset=4;
     	nxProfile[] profiles = new  nxProfile[nProfiles];
		// Each decode returns the offset just past the profile's fourth NUL, and that offset
		// becomes the start of the next profile.
		for (int i = 0; i < nProfiles; i++) {
			profiles[i] = new nxProfile();
			offset = nxIPCProto.NxDecodeProfileBuffer(msg.content,offset,profiles[i]);
			
		}
		
		return profiles;
	}
	
	public boolean queryCurrentProfile(nxProfile prof) throws Throwable {
		ipcMsg msg = new ipcMsg();
		msg.msg=nxIPCProto.Message.NX_IPC_MSG_QUERY_CONNECTED_PROFILE;
		if (sendMsg(msg) == false) {
			throw new IOException("Fail to send IPC message.");
		}
		// The profile is decoded from offset 0 whatever wParam says. The returned flag is the only
		// sign of whether a connected profile exists.
		nxIPCProto.NxDecodeProfileBuffer(msg.content,0,prof);
		return msg.wParam != 0 ;
	}
	
	public String queryDefaultProfile() throws Throwable {
		ipcMsg msg = new ipcMsg();
		msg.msg=nxIPCProto.Message.NX_IPC_MSG_QUERY_DEFAULT_PROFILE;
		if (sendMsg(msg) == false) {
			throw new IOException("Fail to send IPC message.");
		}
		// The whole content is turned into a String, so any NUL bytes it holds stay in the result.
		return new String(msg.content,"UTF-8");
	}
	
	/**
	 * The ID is sent as raw UTF-8 bytes with no terminator added.
	 */
	public void setDefaultProfile(String strID) throws Throwable {
		ipcMsg msg = new ipcMsg();
		msg.msg=nxIPCProto.Message.NX_IPC_MSG_SET_DEFAULT_PROFILE;
		msg.content = strID.getBytes("UTF-8");
		postMsg(msg);
	}

	public boolean queryProfile(String strID,nxProfile prof) throws Throwable {
		ipcMsg msg = new ipcMsg();
		msg.msg=nxIPCProto.Message.NX_IPC_MSG_QUERY_PROFILE_BY_ID;
		msg.content = strID.getBytes("UTF-8");
		if (sendMsg(msg) == false) {
			throw new IOException("Fail to send IPC message.");
		}
		// prof is left untouched when the engine reports failure.
		boolean bRet = msg.wParam != 0;
		if (bRet)
			nxIPCProto.NxDecodeProfileBuffer(msg.content, 0, prof);
		return bRet;
	}
	
	/**
	 * Sends the whole profile with action NPA_MODIFY through the shared modify message.
	 */
	public void updateProfile(nxProfile prof) throws Throwable {
		ipcMsg msg = new ipcMsg();
		msg.msg=nxIPCProto.Message.NX_IPC_MSG_MODIFY_PROFILE;
		msg.wParam=nxIPCProto.NPA_MODIFY;
		msg.content = nxIPCProto.NxEncodeProfileBuffer(prof);
		postMsg(msg);
	}
	
	public void removeProfile(String strID) throws Throwable {
		ipcMsg msg = new ipcMsg();
		msg.msg=nxIPCProto.Message.NX_IPC_MSG_REMOVE_PROFILE_BY_ID;
		msg.content = strID.getBytes("UTF-8");
		postMsg(msg);
	}
	
	/**
	 * Uses the same modify message as updateProfile, but with action NPA_REMOVEALL and no content.
	 */
	public void removeAllProfiles() throws Throwable {
		ipcMsg msg = new ipcMsg();
		msg.msg=nxIPCProto.Message.NX_IPC_MSG_MODIFY_PROFILE;
		msg.wParam=nxIPCProto.NPA_REMOVEALL;
		postMsg(msg);
	}
	
	/**
	 * nProfileAction is passed through as wParam unchanged. The message's declaration lists the
	 * PROFILE_ACTION_ values for it.
	 */
	public void ServerControlProfileUpdate(int nProfileAction) throws Throwable {
		ipcMsg msg = new ipcMsg();
		msg.wParam=nProfileAction;
		msg.msg=nxIPCProto.Message.NX_IPC_MSG_SERVER_CONTROL_PROFILE;
		postMsg(msg);
	}
	
	/**
	 * The flag is inverted on the wire: wParam is 0 when unload is true and 1 when it is false.
	 */
	public void stopService(boolean unload)	throws Throwable {
		ipcMsg msg = new ipcMsg();
		msg.msg=nxIPCProto.Message.NX_IPC_MSG_STOP_SERVICE;
		msg.wParam=(unload?0:1);
		postMsg(msg);
	}
	
	/**
	 * One IPv4 route entry: a 16-byte network slot followed by a 16-byte mask slot.
	 */
	public class nxRouteV4 {
		public String net, mask;
		
		public void fromBytes(byte[] stream, int o) throws UnsupportedEncodingException {
			int posStart = o;
			int strLen;
			int strStartPos;
			
			strLen=0;
			strStartPos=o;
			while (o < stream.length && stream[o] != 0) {
				o++;
				strLen++;
			}
			net = new String(stream,strStartPos,strLen, "UTF-8");
			
			// The mask is read from the start of the second slot, whatever the length of the
			// network text.
			o = posStart+IP_ADDRESS_LEN;
			strLen=0;
			strStartPos=o;
			while (o < stream.length && stream[o] != 0) {
				o++;
				strLen++;
			}
			mask = new String(stream,strStartPos,strLen, "UTF-8");
		}
	}
	
	/**
	 * One IPv6 route entry: a 40-byte network slot followed by a 4-byte prefix length, 44 bytes in
	 * all.
	 */
	public class nxRouteV6 {
		public String net;
		public int prefix;
		
		public void fromBytes(byte[] stream, int o) throws UnsupportedEncodingException {
			int posStart = o;
			int strLen;
			int strStartPos;
			
			strLen=0;
			strStartPos=o;
			while (o < stream.length && stream[o] != 0) {
				o++;
				strLen++;
			}
			net = new String(stream,strStartPos,strLen, "UTF-8");
			
			// The prefix integer starts at the end of the 40-byte slot, not right after the
			// network text.
			o = posStart+IPV6_ADDRESS_LEN;
			prefix = byteArrayToInt(stream,o);
		}
	}
	
	/**
	 * Defaults are used until fromBytes or fromPrefs replaces them: disabled, empty server and
	 * credentials, port 1080.
	 */
	public class nxProxySettings {
		public boolean enable = false;
		public String server = "";
		public int port = 1080;
		public String user = "";
		public String password = "";

		/**
		 * Layout: the enable flag, two zero reserved ints, a NUL, the server, a NUL, the port, a
		 * NUL, the user, a NUL, the password and a final NUL.
		 */
		public byte[] toBytes() throws UnsupportedEncodingException {
			byte[] vServer =		server.getBytes("UTF-8");
			byte[] vUser = 			user.getBytes("UTF-8");
			byte[] vPassword = 		password.getBytes("UTF-8");

			byte[] vEnable = 		intToByteArray(enable?1:0);
			byte[] vPort = 			intToByteArray(port);
			byte[] nZero = 			new byte[4]; 
			
			// The 21 fixed bytes are 12 for the flag and reserved ints, 4 for the port and 5 NULs.
			// With server "p" and empty user and password, the buffer is 22 bytes.
			byte[] bytes = new byte[vServer.length+vUser.length+vPassword.length+3+16+2];
			
			int posWrite = 0;
			System.arraycopy(vEnable, 0, bytes, posWrite, 4);
			posWrite += 4;
			
			System.arraycopy(nZero, 0, bytes, posWrite, 4); // reserve
			posWrite += 4;
			System.arraycopy(nZero, 0, bytes, posWrite, 4); // reserve
			posWrite += 4;
			
			// This leading NUL is an empty string that fromBytes skips before reading the server.
			bytes[posWrite++] = '\0';
			System.arraycopy(vServer, 0, bytes, posWrite, vServer.length);
			posWrite += vServer.length;
			bytes[posWrite++] = '\0';
			
			System.arraycopy(vPort, 0, bytes, posWrite, 4);
			posWrite += 4;
			
			bytes[posWrite++] = '\0';
			System.arraycopy(vUser, 0, bytes, posWrite, vUser.length);
			posWrite += vUser.length;
			bytes[posWrite++] = '\0';
			
			System.arraycopy(vPassword, 0, bytes, posWrite, vPassword.length);
			posWrite += vPassword.length;
			bytes[posWrite++] = '\0';
			
			return bytes;

		}

		public void fromBytes(byte[] stream) throws UnsupportedEncodingException {
			int curPos = 0;
			int strLen;
			int strStartpos;
			
			enable = byteArrayToInt(stream, curPos) != 0;
			curPos += 12; // enable flag and two reserved ints
			
			// This scan measures the empty string at offset 12 and throws it away, matching the
			// NUL that toBytes writes before the server.
			strLen=0;
			strStartpos=curPos; // unused
			while (curPos < stream.length && stream[curPos] != 0) 
			{
				curPos++;
				strLen++;
			}
			
			curPos = curPos+1;
			
			strLen=0;
			strStartpos=curPos;
			while (curPos < stream.length && stream[curPos] != 0) 
			{
				curPos++;
				strLen++;
			}
			server = new String(stream,strStartpos,strLen, "UTF-8");
			
			// The port starts right after the server's terminating NUL.
			curPos = strStartpos+strLen;
			curPos = curPos + 1;
			port = byteArrayToInt(stream,curPos);
			
			curPos = curPos+4;
			// After the port comes another empty string, the NUL written before the user, which is
			// scanned and skipped like the one before the server.
			strLen=0;
			strStartpos=curPos;
			while (curPos < stream.length && stream[curPos] != 0) 
			{
				curPos++;
				strLen++;
			}
			
			curPos = curPos+1;
			strLen=0;
			strStartpos=curPos;
			while (curPos < stream.length && stream[curPos] != 0) 
			{
				curPos++;
				strLen++;
			}
			user = new String(stream,strStartpos,strLen, "UTF-8");

			curPos = strStartpos+strLen;
			curPos = curPos + 1;
			
			strLen=0;
			strStartpos=curPos;
			while (curPos < stream.length && stream[curPos] != 0) 
			{
				curPos++;
				strLen++;
			}
			password = new String(stream,strStartpos,strLen, "UTF-8");
		}
			
		/**
		 * Copies all five fields from the stored preferences without changing them.
		 */
		public void fromPrefs(nxApp.prefs.proxyprefs pp) {
			enable = pp.enable;
			server = pp.server;
			user = pp.user;
			port = pp.port;
			password = pp.password;
		}
	}

	/**
	 * Both arrays start empty, so a session with no decoded routes has zero-length arrays rather
	 * than null.
	 */
	public class nxRoutes {
		public nxRouteV4 [] routes_v4 = new nxRouteV4[0];
		public nxRouteV6 [] routes_v6 = new nxRouteV6[0];
		
		/**
		 * Reads the IPv4 and IPv6 counts from the first 8 bytes, then 32-byte IPv4 entries and
		 * then 44-byte IPv6 entries. Returns the offset just past the last entry.
		 */
		public int fromBytes(byte[] stream, int o) throws UnsupportedEncodingException {
			int v4_count=0,v6_count=0;
			
			v4_count = byteArrayToInt(stream, o);
			v6_count = byteArrayToInt(stream, o+4);

			// The counts are checked against the bytes that remain. For example, 64 bytes after
			// the header allow at most 2 IPv4 routes, and the IPv6 limit is worked out from
			// whatever the IPv4 entries leave over.
			int remaining = stream.length - (o + 8);
			if (v4_count < 0 || v4_count > remaining / (IP_ADDRESS_LEN + IP_ADDRESS_LEN)) {
				throw new IllegalArgumentException("Invalid IPv4 route count.");
			}
			remaining -= v4_count * (IP_ADDRESS_LEN + IP_ADDRESS_LEN);
			if (v6_count < 0 || v6_count > remaining / (IPV6_ADDRESS_LEN + 4)) {
				throw new IllegalArgumentException("Invalid IPv6 route count.");
			}

			routes_v4 = new nxRouteV4[v4_count];
			routes_v6 = new nxRouteV6[v6_count];
			
			int cur=o+8;
			for (int i=0; i < v4_count; i++) {
				routes_v4[i] = new nxRouteV4();
				routes_v4[i].fromBytes(stream, cur);
				cur+=IP_ADDRESS_LEN+IP_ADDRESS_LEN;
			}
			for (int i=0; i < v6_count; i++) {
				routes_v6[i] = new nxRouteV6();
				routes_v6[i].fromBytes(stream, cur);
				cur+=IPV6_ADDRESS_LEN+4; // 4 from int
			}
			
			return cur;
		}
		
		/**
		 * Resets to empty arrays rather than null, so callers can keep iterating without null
		 * checks.
		 */
		public void clear() {
			routes_v4 = new nxRouteV4[0];
			routes_v6 = new nxRouteV6[0];
		}
	}
	
	/**
	 * The constructor sets all four strings to empty, so a new profile reports isEmpty true.
	 */
	public class nxProfile {
		public  String server;
		public  String user;
		public  String password;
		public  String domain;
		
		public nxProfile() {
			server = "";
			user = "";
			password = "";
			domain="";
		}
		
		/**
		 * Returns true when all four fields are null or all four are empty strings.
		 */
		public boolean isEmpty() {
			return (server==null && user==null && password == null && domain==null) ||
			       (server.length()==0 && user.length()==0 && password.length()==0 && domain.length()==0);
		}
		
		/**
		 * Reads four NUL-terminated UTF-8 strings, in the order user, password, domain, server.
		 * Returns the offset just past the fourth NUL, or the end of the stream if fewer
		 * terminators exist.
		 */
		public int fromBytes(byte[] stream, int o) throws UnsupportedEncodingException {
			// No single string can be longer than the bytes remaining, so this buffer is sized to
			// hold any one of them.
			byte[] tmpStr = new byte[stream.length-o];

			String [] strings = new String[4];
			int i=0;
			int strLen=0;
			// When the stream ends before four NULs, the strings not reached stay null, and the
			// matching fields become null.
			while (o<stream.length && i<4) {
				if (stream[o]==0) {
					strings[i] = new String(tmpStr,0, strLen, "UTF-8");
					strLen = 0;
					i++;
				} else {
					tmpStr[strLen++] = stream[o];
				}
				o++;
			}
			
			user = strings[0];
			password = strings[1];
			domain = strings[2];
			server = strings[3];
			
			return o;
		}
		
		/**
		 * Writes the same order that fromBytes reads. The buffer is the four UTF-8 lengths plus
		 * four NUL terminators.
		 */
		public byte[] toBytes() throws UnsupportedEncodingException {
			byte[] vServer =		server.getBytes("UTF-8");
			byte[] vUser = 			user.getBytes("UTF-8");
			byte[] vPassword = 		password.getBytes("UTF-8");
            byte[] vDomain = 		domain.getBytes("UTF-8");
			byte[] bytes = new byte[vServer.length+vUser.length+vPassword.length+vDomain.length+4];

			
			int posWrite=0;
			System.arraycopy(vUser, 0, bytes, posWrite, vUser.length);
			posWrite+=vUser.length;
			bytes[posWrite++] = '\0';
			
			System.arraycopy(vPassword, 0, bytes, posWrite, vPassword.length);
			posWrite+=vPassword.length;
			bytes[posWrite++] = '\0';
			
			System.arraycopy(vDomain, 0, bytes, posWrite, vDomain.length);
			posWrite+=vDomain.length;
			bytes[posWrite++] = '\0';
			
			System.arraycopy(vServer, 0, bytes, posWrite, vServer.length);
			posWrite+=vServer.length;
			bytes[posWrite++] = '\0';

			return bytes;
		}
	}

	public class nxSessionStatus {
		public  long	  n64SendBytes;
		public  long	  n64RecvBytes;
		public  long	  n64SendFrames;
		public  long	  n64RecvFrames;
		public  long	  nCompressionRatioIn;
		public  long      nCompressionRatioOut;
		public  long	  nCurrentThroughput;
		public  long	  nMAXThroughput;
		public  long	  nConnectTime;
		/**
		 * The constructor and clear both set this to 65535, not 0.
		 */
		public  int       nPWExpireDays;
		public  boolean   bAllowChangePW;
		
		public nxSessionStatus() {
			n64SendBytes = 0;
			n64RecvBytes = 0;
			n64SendFrames = 0;
			n64RecvFrames = 0;
			nCompressionRatioIn = 0;
			nCompressionRatioOut = 0;
			nCurrentThroughput = 0;
			nMAXThroughput = 0;
			nConnectTime = 0;
			nPWExpireDays = 65535;
			bAllowChangePW = false;
		}
		
		public void copy(nxSessionStatus src) {
			n64SendBytes            = src.n64SendBytes;
			n64RecvBytes            = src.n64RecvBytes;
			n64SendFrames           = src.n64SendFrames;
			n64RecvFrames           = src.n64RecvFrames;
			nCompressionRatioIn     = src.nCompressionRatioIn;
			nCompressionRatioOut    = src.nCompressionRatioOut;
			nCurrentThroughput      = src.nCurrentThroughput;
			nMAXThroughput          = src.nMAXThroughput;
			nConnectTime            = src.nConnectTime;
			nPWExpireDays           = src.nPWExpireDays;
			bAllowChangePW          = src.bAllowChangePW;
		}
		/**
		 * Reads 60 bytes: four 8-byte counters, five unsigned 32-bit values, then the signed
		 * password expiry days and the change-password flag.
		 */
		public void fromBytes(byte[] stream) {
			int curPos = 0;
			n64SendBytes = byteArrayToLong(stream,curPos);
			curPos+=8;
			n64RecvBytes = byteArrayToLong(stream,curPos);
			curPos+=8;
			n64SendFrames = byteArrayToLong(stream,curPos);
			curPos+=8;
			n64RecvFrames = byteArrayToLong(stream,curPos);
			curPos+=8;
			// The mask keeps the value unsigned. For example, raw bytes read as -1 become
			// 4294967295 instead of a negative long.
			nCompressionRatioIn  = byteArrayToInt(stream,curPos) & 0xFFFFFFFFL;
			curPos+=4;
			nCompressionRatioOut  = byteArrayToInt(stream,curPos) & 0xFFFFFFFFL;
			curPos+=4;
			nCurrentThroughput  = byteArrayToInt(stream,curPos) & 0xFFFFFFFFL;
			curPos+=4;
			nMAXThroughput  = byteArrayToInt(stream,curPos) & 0xFFFFFFFFL;
			curPos+=4;
			nConnectTime  = byteArrayToInt(stream,curPos) & 0xFFFFFFFFL;
			curPos+=4;
			
			// Unlike the five fields before it, this value is kept as a signed int.
			nPWExpireDays = byteArrayToInt(stream,curPos);
			curPos+=4;
			
			bAllowChangePW = byteArrayToInt(stream,curPos) != 0;
		}
		
		public void clear() {
			n64SendBytes = 0;
			n64RecvBytes = 0;
			n64SendFrames = 0;
			n64RecvFrames = 0;
			nCompressionRatioIn = 0;
			nCompressionRatioOut = 0;
			nCurrentThroughput = 0;
			nMAXThroughput = 0;
			nConnectTime = 0;
			nPWExpireDays = 65535;
			bAllowChangePW = false;
		}
	}

	/**
	 * Decoded from fixed-width slots. The strings are read from offsets 0, 40, 295, 335, 375, 415
	 * and 671, the two ints from 927 and 931, and the routes from 935.
	 */
	public class nxSessionInfo {
		public String ClientIP;
		public String SSLSrvSession;
		public String ClientIPv6Addr;
		public String DNSServer;
		public String AltDNSServer;
		public String DNSSuffix;
		public String DisplayUserName;
		public int  TunnelProto;
		public boolean TunnelAll;
		public nxRoutes routes = new nxRoutes();

		public nxSessionInfo() {
		}

		/**
		 * Each string is read only up to its first NUL. The next field's position is computed from
		 * the slot's start, so short text does not shift the fields that follow.
		 */
		public void fromBytes(byte[] stream) throws UnsupportedEncodingException {
			int curPos = 0;
			int strLen;
			int strStartpos;
			
			strLen=0;
			strStartpos=curPos;
			while (curPos < stream.length && stream[curPos] != 0) 
			{
				curPos++;
				strLen++;
			}
			
			ClientIP = new String(stream,strStartpos, strLen, "UTF-8");
			
			// every field occupies a fixed-size slot, measured from its start
			curPos = strStartpos+IPV6_ADDRESS_LEN;
			strLen=0;
			strStartpos=curPos;
			while (curPos < stream.length && stream[curPos] != 0) 
			{
				curPos++;
				strLen++;
			}
			
			SSLSrvSession = new String(stream,strStartpos,strLen, "UTF-8");
			// The session ID slot is 255 bytes, so every field after it begins at an odd offset.
			curPos = strStartpos+SESSION_ID_LEN;

			strLen=0;
			strStartpos=curPos;
			while (curPos < stream.length && stream[curPos] != 0) 
			{
				curPos++;
				strLen++;
			}
			
			ClientIPv6Addr = new String(stream,strStartpos,strLen, "UTF-8");
			curPos = strStartpos+IPV6_ADDRESS_LEN;
			
			strLen=0;
			strStartpos=curPos;
			while (curPos < stream.length && stream[curPos] != 0) 
			{
				curPos++;
				strLen++;
			}
			
			DNSServer = new String(stream,strStartpos,strLen, "UTF-8");
			
			curPos = strStartpos+IPV6_ADDRESS_LEN;
			strLen=0;
			strStartpos=curPos;
			while (curPos < stream.length && stream[curPos] != 0) 
			{
				curPos++;
				strLen++;
			}
			
			AltDNSServer = new String(stream,strStartpos,strLen, "UTF-8");

			curPos = strStartpos+IPV6_ADDRESS_LEN;
			strLen=0;
			strStartpos=curPos;
			while (curPos < stream.length && stream[curPos] != 0) 
			{
				curPos++;
				strLen++;
			}
			
			DNSSuffix = new String(stream,strStartpos,strLen, "UTF-8");
			
			// The DNS suffix slot is 256 bytes wide, not an address width.
			curPos = strStartpos+SERVER_MSG_LEN;
			strLen=0;
			strStartpos=curPos;
			while (curPos < stream.length && stream[curPos] != 0) 
			{
				curPos++;
				strLen++;
			}
			
			DisplayUserName = new String(stream,strStartpos,strLen, "UTF-8");
			curPos = strStartpos+SERVER_MSG_LEN;

            // TunnelProto is stored as read, with no check against known values.
            TunnelProto = byteArrayToInt(stream,curPos);
			curPos += 4;
			
			TunnelAll = byteArrayToInt(stream,curPos) != 0;
			curPos += 4;
			
			// The offset returned by the routes decoder is not used, because nothing follows the
			// routes.
			routes.fromBytes(stream,curPos);
		}

		/**
		 * Resets every field, including routes, to the empty values shown here.
		 */
		public void clear() {
			ClientIP ="";
			SSLSrvSession = "";
			ClientIPv6Addr = "";
			DNSServer = "";
			AltDNSServer = "";
			DNSSuffix = "";
			DisplayUserName = "";
			TunnelProto = 0;
			TunnelAll = false;
			routes.clear();
		}
	}
	
	/**
	 * Before fromBytes is called, msg is null while stamp and status are 0.
	 */
	public class nxEngineStatusMsg  {
		public nxEngineStatusMsg() {
			stamp = 0;
			status = 0;
		}
		public long stamp;
		public int  status;
		public String msg;
		public void copy(nxEngineStatusMsg src) {
			stamp = src.stamp;
			status = src.status;
			msg = src.msg;
		}
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("<nxEngineStatusMsg:");
			// The stamp is not part of this text.
			sb.append(" status="+intToHexString(status));
			sb.append(" msg="+msg);
			sb.append(">");
			return sb.toString();
		}

		/**
		 * Layout: an unsigned 32-bit stamp at offset 0, a status int at 4, then NUL-terminated
		 * UTF-8 text from offset 8.
		 */
		public void fromBytes(byte[] stream) throws UnsupportedEncodingException {
			stamp = (byteArrayToInt(stream,0) & 0xFFFFFFFFL);
			status = byteArrayToInt(stream,4);
			int cur=8;
			int strLen=0;
			while (cur<stream.length && stream[cur]!=0) {
				cur++;
				strLen++;
			}
			msg = new String(stream,8,strLen, "UTF-8");
		}
		
	}
	
	public class nxClientControl {
		public boolean bExitAfterDisconnect;
		public boolean bUninstallAfterExit;
		public boolean bNoProfileCreate;
		public boolean bAllowSavePassword;
		public boolean bAllowSaveUser;
		
		/**
		 * Five consecutive 4-byte ints, each nonzero value meaning true. The reply must be at
		 * least 20 bytes long.
		 */
		public void fromBytes(byte[] stream) {
			int cur = 0;
			
			bExitAfterDisconnect = byteArrayToInt(stream,cur)!=0; cur+=4;
			bUninstallAfterExit = byteArrayToInt(stream,cur)!=0; cur+=4;
			bNoProfileCreate = byteArrayToInt(stream,cur)!=0; cur+=4;
			bAllowSavePassword = byteArrayToInt(stream, cur) != 0;
			cur += 4;
			bAllowSaveUser = byteArrayToInt(stream, cur) != 0;
		    cur += 4;
        }
	}

	/**
	 * A static nested holder for protocol constants, message codes and thin encode and decode
	 * wrappers that delegate to the data classes' toBytes and fromBytes.
	 */
	public static class nxIPCProto
    {
		public static final int	PROFILE_ACTION_SAVE_PASSWORD	= 1;
		public static final int	PROFILE_ACTION_SAVE_USER	    = 2;


        /**
         * This filesystem path is what Init passes to connectIPC as the server ID.
         */
        public static final String NX_IPC_SERVER_ID = "/data/local/tmp/nxServer";
        /**
         * Every code except NX_IPC_MSG_UNDEFINED is this base plus an index. For example,
         * NX_IPC_MSG_CONNECT is 256 + 3 = 259.
         */
        public static final int	NIPC_MSG_USER = 256;

        public enum Message {
			NX_IPC_MSG_UNDEFINED(0),
			NX_IPC_MSG_CLIENTSTART(NIPC_MSG_USER+1),
			NX_IPC_MSG_CLIENTSTOP(NIPC_MSG_USER+2),
			NX_IPC_MSG_CONNECT(NIPC_MSG_USER+3),
			NX_IPC_MSG_DISCONNECT(NIPC_MSG_USER+4),
			NX_IPC_MSG_SUSPEND(NIPC_MSG_USER+5),
			NX_IPC_MSG_RESUME(NIPC_MSG_USER+6),
			NX_IPC_MSG_QUERY_SESSION_STATUS(NIPC_MSG_USER+7),
			NX_IPC_MSG_QUERY_SESSION_INFO(NIPC_MSG_USER+8),
			NX_IPC_MSG_QUERY_VERSION(NIPC_MSG_USER+9),
			NX_IPC_MSG_QUERY_PROFILES(NIPC_MSG_USER+10),
			NX_IPC_MSG_QUERY_PROFILE_BY_ID(NIPC_MSG_USER+11), // WParam: status return if succeeds. Content: the detailed profile (strings separated by null)
			NX_IPC_MSG_REMOVE_PROFILE_BY_ID(NIPC_MSG_USER+12),
			NX_IPC_MSG_MODIFY_PROFILE(NIPC_MSG_USER+13), // with wParam indicates the action, includes NPA_ADD(=0),NPA_MODIFY,NPA_REMOVE NPA_REMOVEALL.
			NX_IPC_MSG_SET_DEFAULT_PROFILE(NIPC_MSG_USER+14), //  The default profile is a profile ID.
			NX_IPC_MSG_QUERY_DEFAULT_PROFILE(NIPC_MSG_USER+15), //  Returned a profileID.
			NX_IPC_MSG_QUERY_CONNECTED_PROFILE(NIPC_MSG_USER+16),
			NX_IPC_MSG_QUERY_ENGINE_STATUS(NIPC_MSG_USER+17), // WParam: 0 is no status and 1 is status in Content
			NX_IPC_MSG_TWOFACTOR_AUTH(NIPC_MSG_USER+18),
			NX_IPC_MSG_SET_PROXYSETTING(NIPC_MSG_USER+19),
			NX_IPC_MSG_QUERY_PROXYSETTING(NIPC_MSG_USER+20),
			NX_IPC_MSG_VALIDATE_INSTALLATION(NIPC_MSG_USER+21),
			NX_IPC_MSG_CHANGE_PASSWORD(NIPC_MSG_USER+22),
			NX_IPC_MSG_QUERY_CLIENTCONTROL(NIPC_MSG_USER+23),
			NX_IPC_MSG_INIT_PPP(NIPC_MSG_USER+24),
			NX_IPC_MSG_NOTIFY_PPP_UP(NIPC_MSG_USER+25),
			NX_IPC_MSG_NOTIFY_PPP_DOWN(NIPC_MSG_USER+26),
			NX_IPC_MSG_STOP_SERVICE(NIPC_MSG_USER+27),
			NX_IPC_MSG_SERVER_CONTROL_PROFILE(NIPC_MSG_USER+28), //  wParam: has value of PROFILE_ACTION_SAVE_PASSWORD,PROFILE_ACTION_SAVE_USER.
			NX_IPC_MSG_CONNECT_WITH_NEWPASSWORD(NIPC_MSG_USER+29); //  Content: uses char string as input. wParam : 1 if succeeded.


			private final int msgNum;

			Message(int val) {
				msgNum = val;
			}
			public int msgNum() {
				return msgNum;
			}

			/**
			 * A linear search over all constants. An unknown number such as 999 maps to
			 * NX_IPC_MSG_UNDEFINED, as does 0.
			 */
			public static Message fromMsgNum(int val) {
				for (Message m : Message.values()) {
					if (m.msgNum() == val) {
						return m;
					}
				}

				return Message.NX_IPC_MSG_UNDEFINED;
			}
		}

       	/**
       	 * Profile actions sent in wParam with NX_IPC_MSG_MODIFY_PROFILE. This file uses NPA_MODIFY
       	 * and NPA_REMOVEALL.
       	 */
       	public static final int	NPA_ADD			    = 0;
       	public static final int	NPA_MODIFY			= 1;
       	public static final int	NPA_REMOVE			= 2;
       	public static final int	NPA_REMOVEALL		= 3;

		public static byte[] NxEncodeProfileBuffer(nxProfile prof) throws UnsupportedEncodingException {
			return prof.toBytes();
		}

		public static int NxDecodeProfileBuffer(byte[] stream, int o, nxProfile prof) throws UnsupportedEncodingException {
			return prof.fromBytes(stream,o);
		}

		public static void NxDecodeNxEngineStatusBuffer(byte[] stream, nxEngineStatusMsg e) throws UnsupportedEncodingException {
			e.fromBytes(stream);
		}

		public static void NxDecodeNxSessionStatusBuffer(byte[] stream, nxSessionStatus e) {
			e.fromBytes(stream);
		}

		public static void NxDecodeNxSessionInfoBuffer(byte[] stream, nxSessionInfo e) throws UnsupportedEncodingException {
			e.fromBytes(stream);
		}

		public static int NxDecodeAttachedRoutes(byte[] stream, int o, nxRoutes routes) throws UnsupportedEncodingException {
			return routes.fromBytes(stream,o);
		}

		public static void NxDecodeClientControl(byte[] stream, nxClientControl cc) {
			cc.fromBytes(stream);
		}

		public static void NxDecodeProxySettings(byte[] stream, nxProxySettings  nps) throws UnsupportedEncodingException {
			nps.fromBytes(stream);
		}

		public static byte[] NxEncodeProxySettings(nxProxySettings  nps) throws UnsupportedEncodingException {
			return nps.toBytes();
		}

		public static byte[] NxEncodeTFAuthSettings(nxTFAuthSettings  tfa) throws UnsupportedEncodingException {
			return tfa.toBytes();
		}

		/**
		 * The new password is written first even though it is the second parameter. For example,
		 * old "ab" and new "xyz" give "xyz", NUL, "ab", NUL: 7 bytes.
		 */
		public static byte[] NxEncodePWCInfo(String  strOldPassword, String strPasswordNew) throws UnsupportedEncodingException {
			byte[] vPN =		strPasswordNew.getBytes("UTF-8");
			byte[] vOP = 		strOldPassword.getBytes("UTF-8");

			byte[] bytes = new byte[vPN.length+vOP.length+2];
			int pos = 0;
			System.arraycopy(vPN, 0, bytes, pos, vPN.length);
			pos += vPN.length;
			bytes[pos++] = '\0';

			System.arraycopy(vOP, 0, bytes, pos, vOP.length);
			pos += vOP.length;
			bytes[pos++] = '\0';
			return bytes;
		}


	}
	/**
	 * The type and the two strings are sent as one fixed 148-byte block: a 4-byte type, a 16-byte
	 * PIN slot and a 128-byte password slot.
	 */
	public class nxTFAuthSettings
    {
		public static final int	NX_TFA_NONE				       	= 0;	// No TF authentication
		public static final int	NX_TFA_OTP				       	= 1;	// One Time password
		public static final int	NX_TFA_RSA_USER_NEW_PIN		    = 2;	// Prompt user for new PIN
		public static final int	NX_TFA_RSA_SYS_NEW_PIN			= 3;	// System generated new PIN
		public static final int	NX_TFA_RSA_NEXT_TOKEN			= 4;	// Prompt user for next token
		public static final int	NX_TFA_NEED_CHALLENGE			= 5;	// Need challenge string
		public static final int	NX_TFA_INVALID                  = 6;

		public int  type;
		public String pin;
		public String password;
		public static final int  NX_AUTH_PIN_LEN		        = 16;
		public static final int  NX_AUTH_PASSWORD_LEN	        = 128;

		public nxTFAuthSettings() {
			type = NX_TFA_NONE;
			pin = "";
			password = "";
		}

		public byte[] toBytes() throws UnsupportedEncodingException {
			byte[] vPIN =		pin.getBytes("UTF-8");
			byte[] vPSW = 		password.getBytes("UTF-8");

			byte[] iType = 		intToByteArray(type);

			// The buffer size does not depend on the input lengths. Longer values are cut short to
			// fit their slots.
			byte[] bytes = new byte[NX_AUTH_PIN_LEN+NX_AUTH_PASSWORD_LEN+4];

			int posWrite = 0;
			System.arraycopy(iType, 0, bytes, posWrite, 4);
			posWrite += 4;

			// A PIN shorter than 16 bytes is copied whole and zero-padded to the slot width, which
			// leaves at least one NUL.
			if (NX_AUTH_PIN_LEN > vPIN.length) {
				System.arraycopy(vPIN, 0, bytes, posWrite, vPIN.length);
				posWrite += vPIN.length;
				for (int i=0; i<NX_AUTH_PIN_LEN-vPIN.length; i++) {
					bytes[posWrite++] = 0;
				}
			} else {
				// A PIN of 16 or more bytes keeps its first 15 bytes and gets a NUL in the last
				// byte of the slot. For example, a 20-byte PIN sends bytes 0 to 14 and then 0.
				System.arraycopy(vPIN, 0, bytes, posWrite, NX_AUTH_PIN_LEN-1);
				posWrite += NX_AUTH_PIN_LEN-1;
				bytes[posWrite++] = 0;
			}

			// The password follows the same rule with a 128-byte slot: shorter values are padded,
			// and longer ones keep 127 bytes plus a NUL.
			if (NX_AUTH_PASSWORD_LEN > vPSW.length) {
				System.arraycopy(vPSW, 0, bytes, posWrite, vPSW.length);
				posWrite += vPSW.length;
				for (int i=0; i<NX_AUTH_PASSWORD_LEN-vPSW.length; i++) {
					bytes[posWrite++] = 0;
				}
			} else {
				System.arraycopy(vPSW, 0, bytes, posWrite, NX_AUTH_PASSWORD_LEN-1);
				posWrite += NX_AUTH_PASSWORD_LEN-1;
				bytes[posWrite++] = 0;
			}

			return bytes;
		}
	}
}
