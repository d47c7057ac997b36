package com.callanex.streamlab;

import java.net.HttpURLConnection;

// Disconnects an HTTP connection; mode 0 lets RuntimeExceptions through, other modes swallow them.
public final class ConnectionDisconnectTask implements Runnable {
	public final int mode;
	public final HttpURLConnection connection;

	public ConnectionDisconnectTask(HttpURLConnection connection, int mode) {
		this.mode = mode;
		this.connection = connection;
	}

	@Override
	public void run() {
		switch (mode) {
			case 0:
				connection.disconnect();
				break;
			// RuntimeExceptions from disconnect are ignored, so the running thread or executor
			// carries on.
			default:
				try {
					connection.disconnect();
				} catch (RuntimeException ignored) {
				}
				break;
		}
	}
}
