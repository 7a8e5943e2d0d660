package demoapp;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;

/** A mail transport that sends nothing; Session hands it out for the "nullmail" protocol. */
public class NullTransport extends Transport {
	/**
	 * Session builds transports through this (Session, URLName) constructor, so it must stay
	 * public.
	 */
	public NullTransport(Session session, URLName name) {
		super(session, name);
	}

	@Override
	protected boolean protocolConnect(String host, int port, String user, String password) {
		// Reports success, so connect needs no server.
		return true;
	}

	@Override
	public void sendMessage(Message message, Address[] addresses) {
	}
}
