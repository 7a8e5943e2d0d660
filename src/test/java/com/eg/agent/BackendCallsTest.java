package com.eg.agent;

import static com.eg.agent.TransformingLoader.count;
import static com.eg.agent.TransformingLoader.measures;
import static com.eg.agent.TransformingLoader.rowsOfType;
import static com.eg.agent.TransformingLoader.tree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 4: back-end calls made inside a traced servlet request become nodes of its tree.
 */
public class BackendCallsTest {

	private static TransformingLoader loader;
	private static Object servlet;

	@BeforeClass
	public static void setUp() throws Exception {
		TransformingLoader.initProps();
		loader = new TransformingLoader(new EgClassFileTransformer(true), "demoapp.", "org.hsqldb.", "javax.mail.",
				"com.sun.mail.", "org.apache.axis.");
		servlet = loader.newInstance("demoapp.RunServlet");
	}

	private static List<String[]> serveAndGetTree(String uri, Runnable job) {
		assertNull(loader.serve(servlet, uri, job));
		return tree(measures(uri), "SlowURLLists");
	}

	private static List<String> column(List<String[]> rows, int column) {
		List<String> values = new ArrayList<String>();
		for (String[] row : rows) {
			values.add(row[column]);
		}
		return values;
	}

	@Test
	public void hsqldbThroughTheDriverGivesJdbcNodesAndSqlNodesWithTheirStatements() throws Exception {
		Driver driver = (Driver) loader.newInstance("org.hsqldb.jdbc.JDBCDriver");
		List<WeakReference<PreparedStatement>> prepared = new ArrayList<WeakReference<PreparedStatement>>();
		List<String[]> rows = serveAndGetTree("/db/orders", () -> {
			try (Connection c = driver.connect("jdbc:hsqldb:mem:orders", new Properties())) {
				Statement s = c.createStatement();
				s.executeUpdate("CREATE TABLE ORDERS (ID INT)");
				s.executeUpdate("INSERT INTO ORDERS VALUES (7)");
				s.executeQuery("SELECT ID FROM ORDERS");
				PreparedStatement ps = c.prepareStatement("SELECT ID FROM ORDERS WHERE ID = ?");
				ps.setInt(1, 7);
				ps.executeQuery();
				prepared.add(new WeakReference<PreparedStatement>(ps));
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		});

		List<String[]> sql = rowsOfType(rows, "SQL");
		assertEquals(Arrays.asList("CREATE TABLE ORDERS (ID INT)", "INSERT INTO ORDERS VALUES (7)",
				"SELECT ID FROM ORDERS", "SELECT ID FROM ORDERS WHERE ID = ?"), column(sql, 5));
		assertTrue(column(sql, 6).get(3), column(sql, 6).get(3).contains("JDBCPreparedStatement.executeQuery"));
		String jdbc = column(rowsOfType(rows, "JDBC"), 6).toString();
		assertTrue(jdbc, jdbc.contains("JDBCDriver.connect"));
		assertTrue(jdbc, jdbc.contains("JDBCConnection.prepareStatement"));
		// the agent keeps no statement that the application left without close()
		for (int i = 0; i < 50 && prepared.get(0).get() != null; i++) {
			System.gc();
			Thread.sleep(20);
		}
		assertNull(prepared.get(0).get());
	}

	@Test
	public void httpUrlConnectionConnectGivesAnHttpNodeWithUrlAndMethod() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) loader.loadClass("demoapp.FakeHttpConnection")
				.getConstructor(URL.class).newInstance(new URL("http://stock.example.com/items/7"));
		conn.setRequestMethod("POST");
		List<String[]> http = rowsOfType(serveAndGetTree("/api/stock", () -> {
			try {
				conn.connect();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}), "HTTP");

		assertEquals(1, http.size());
		assertEquals("http://stock.example.com/items/7", http.get(0)[4]);
		assertEquals("POST", http.get(0)[5]);
	}

	@Test
	public void transportSendAndTheTransportsSendMessageAreCountedAsEmail() throws Exception {
		Runnable mailJob = (Runnable) loader.newInstance("demoapp.MailJob");
		assertNull(loader.serve(servlet, "/mail/confirm", mailJob));

		Hashtable<?, ?> m = measures("/mail/confirm");
		assertEquals(2, count(m, "EMAIL"));
		String email = column(rowsOfType(tree(m, "SlowURLLists"), "EMAIL"), 6).toString();
		assertTrue(email, email.contains("javax.mail.Transport.send(javax.mail.Message)"));
		assertTrue(email, email.contains("demoapp.NullTransport.sendMessage"));
	}

	@Test
	public void soapConnectionCallGivesAWebServiceNodeWithTargetAndOperation() throws Exception {
		SOAPMessage message = MessageFactory.newInstance().createMessage();
		message.getSOAPBody().addBodyElement(new QName("urn:quotes", "getQuote"));
		SOAPConnection conn = (SOAPConnection) loader.newInstance("demoapp.EchoSoapConnection");
		List<String[]> ws = rowsOfType(serveAndGetTree("/ws/soap", () -> {
			try {
				assertSame(message, conn.call(message, "http://quotes.example.com/soap"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}), "WEBSERVICE");

		assertEquals(1, ws.size());
		assertEquals("http://quotes.example.com/soap", ws.get(0)[4]);
		assertEquals("getQuote", ws.get(0)[5]);
	}

	@Test
	public void rpcCallInvokeGivesAWebServiceNodeWithTargetAndOperation() throws Exception {
		// Axis finds its configuration through the context loader
		Thread.currentThread().setContextClassLoader(loader);
		Object call = loader.loadClass("org.apache.axis.client.Call").getConstructor(String.class)
				.newInstance("http://127.0.0.1:1/quotes");
		((javax.xml.rpc.Call) call).setOperationName(new QName("urn:quotes", "getQuote"));
		List<String[]> ws = rowsOfType(serveAndGetTree("/ws/rpc", () -> {
			try {
				// nothing listens there: the call fails, the node stays
				call.getClass().getMethod("invoke").invoke(call);
			} catch (Exception e) {
			}
		}), "WEBSERVICE");

		assertEquals(1, ws.size());
		assertEquals("http://127.0.0.1:1/quotes", ws.get(0)[4]);
		assertEquals("getQuote", ws.get(0)[5]);
	}

	/**
	 * Classes that cannot run here. The JDBC drivers', matched by package, must call the hooks of
	 * their kind of JDBC object; the same object outside a driver package is left alone, except a
	 * DataSource.
	 */
	@Test
	public void classesThatCannotRunHereCallTheHooksOfTheirKind() throws Exception {
		String[][] table = {
				{ "com/mysql/jdbc/TestStatement", "close:jdbcStatmentMethodBegin executeQuery:jtdsStatmentMethodBegin" },
				{ "com/mysql/jdbc/TestConnection", "clientPrepareStatement:jdbcPrepareCallPreparedStatmentMethodBegin "
						+ "commit:jdbcCommitCloseRollbackMethodBegin prepareStatement:jdbcPrepareCallPreparedStatmentMethodBegin" },
				{ "net/sourceforge/jtds/jdbc/TestCallableStatement", "execute:jtdsCallableOrPreparedStatmentMethodBegin" },
				{ "com/microsoft/sqlserver/jdbc/TestPreparedStatement",
						"executeQuery:jtdsCallableOrPreparedStatmentMethodBegin executeQuery:jtdsStatmentMethodBegin" },
				{ "com/ibm/db2/jcc/TestStatement", "executeUpdate:jtdsStatmentMethodBegin" },
				{ "oracle/jdbc/driver/TestConnection",
						"prepareCall:jdbcPrepareCallPreparedStatmentMethodBegin rollback:jdbcCommitCloseRollbackMethodBegin" },
				{ "org/postgresql/TestDriver", "connect:jdbcConnectionMethodBegin" },
				{ "demoapp/WrapStatement", "" },
				{ "demoapp/PoolDataSource", "getConnection:jdbcConnectionMethodBegin" } };
		EgClassFileTransformer transformer = new EgClassFileTransformer(true);
		ClassLoader cl = getClass().getClassLoader();
		for (String[] row : table) {
			byte[] out = transformer.transform(cl, row[0], null, null, TransformingLoader.classBytes(cl, row[0]));
			TreeSet<String> begins = new TreeSet<String>();
			for (String hook : TransformingLoader.hooks(out)) {
				if (hook.endsWith("Begin")) {
					begins.add(hook);
				}
			}
			assertEquals(row[0], row[1], String.join(" ", begins));
		}
	}
}
