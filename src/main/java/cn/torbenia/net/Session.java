package cn.torbenia.net;

import java.io.IOException;

/**
 * A socket held by a caller between Communication.openSession and closeSession. Commands go
 * through hsm.exchange(socket.rawSocket, body).
 */
public class Session {

	/** the driver the socket belongs to, and goes back to */
	public HsmDriver hsm;
	public TSocket socket;

	/**
	 * IOException when the socket is no longer connected.
	 */
	public Session(HsmDriver hsm, TSocket socket) throws IOException {
		if (null == socket || !socket.isUsable())
			throw new IOException("Session socket is not usable: " + socket);
		this.hsm = hsm;
		this.socket = socket;
	}

	@Override
	public void finalize() {
		hsm = null;
		socket = null;
	}
}
