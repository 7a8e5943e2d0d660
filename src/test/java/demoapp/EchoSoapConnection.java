package demoapp;

import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPMessage;

/** A SOAP connection that answers with the request itself. */
public class EchoSoapConnection extends SOAPConnection {
	@Override
	public SOAPMessage call(SOAPMessage request, Object endpoint) {
		// The reply is the very request object, and the endpoint is ignored.
		return request;
	}

	@Override
	public void close() {
	}
}
