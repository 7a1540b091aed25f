/*
 * Stand-in for the device's local socket: under Robolectric android.net.LocalSocket's native side
 * does nothing, so this shadow carries its connection over the JDK's Unix-domain SocketChannel to
 * the socket file that the address names (the FILESYSTEM namespace that ipcClient uses).
 */
package stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
	private SocketChannel channel;
	private InputStream in;
	private OutputStream out;

	@Implementation
	protected void connect(LocalSocketAddress endpoint) throws IOException {
		channel = SocketChannel.open(StandardProtocolFamily.UNIX);
		try {
			channel.connect(UnixDomainSocketAddress.of(endpoint.getName()));
		}
		catch (IOException e) {
			channel.close();
			throw e;
		}
		in = Channels.newInputStream(channel);
		out = Channels.newOutputStream(channel);
	}

	@Implementation
	protected InputStream getInputStream() throws IOException {
		if (in == null) throw new IOException("socket not connected");
		return in;
	}

	@Implementation
	protected OutputStream getOutputStream() throws IOException {
		if (out == null) throw new IOException("socket not connected");
		return out;
	}

	@Implementation
	protected void close() throws IOException {
		if (channel != null) channel.close();
	}
}
