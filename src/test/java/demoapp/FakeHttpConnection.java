package demoapp;

import java.net.HttpURLConnection;
import java.net.URL;

/** An HTTP connection that never touches the network. */
public class FakeHttpConnection extends HttpURLConnection {
	public FakeHttpConnection(URL url) {
		super(url);
	}

	@Override
	public void connect() {
		// Only the inherited flag changes, and no socket is opened.
		connected = true;
	}

	@Override
	public void disconnect() {
	}

	@Override
	public boolean usingProxy() {
		return false;
	}
}
