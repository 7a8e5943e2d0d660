/*
 * Sends one plain-text message through a session whose only delivery path is NullTransport; any
 * failure, MessagingException included, escapes as IllegalStateException because run cannot throw
 * checked exceptions.
 */
package demoapp;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Provider;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** Sends a message with the static Transport.send, which picks NullTransport for it. */
public class MailJob implements Runnable {
	@Override
	public void run() {
		try {
			Properties props = new Properties();
			// InternetAddress has type rfc822, so this maps sending to its recipients onto the
			// nullmail protocol registered below.
			props.put("mail.transport.protocol.rfc822", "nullmail");
			Session session = Session.getInstance(props);
			session.addProvider(new Provider(Provider.Type.TRANSPORT, "nullmail", NullTransport.class.getName(), "test", "1"));
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress("shop@example.com"));
			message.setRecipient(Message.RecipientType.TO, new InternetAddress("buyer@example.com"));
			message.setSubject("order");
			message.setText("shipped");
			Transport.send(message);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
