package example;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.jasper.servlet.JasperInitializer;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.hsqldb.jdbc.JDBCDriver;

/**
 * A small web application to watch with the agent: an embedded Tomcat on 127.0.0.1 and the port
 * given as first argument, with one context /app holding the servlets /hello, /sql, /call, /slow
 * and /fail, a filter in front of them and the JSP page /page.jsp.
 */
public class ExampleApp {

	public static void main(String[] args) throws Exception {
		// The port argument is required: with no arguments args[0] throws
		// ArrayIndexOutOfBoundsException, and a non-numeric one throws NumberFormatException.
		int port = Integer.parseInt(args[0]);
		File base = Files.createTempDirectory("example-tomcat").toFile();
		File docBase = new File(base, "webapp");
		docBase.mkdirs();
		// page.jsp must be on the class path under /webapp; if it is missing, getResourceAsStream
		// returns null, Files.copy throws NullPointerException and startup stops here.
		try (InputStream in = ExampleApp.class.getResourceAsStream("/webapp/page.jsp")) {
			Files.copy(in, new File(docBase, "page.jsp").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(base.getAbsolutePath());
		tomcat.setPort(port);
		tomcat.getConnector().setProperty("address", "127.0.0.1");

		Context ctx = tomcat.addContext("/app", docBase.getAbsolutePath());
		// the default and JSP servlets; Jasper compiles page.jsp on its first request
		Tomcat.initWebappDefaults(ctx);
		ctx.addServletContainerInitializer(new JasperInitializer(), null);
		// Class path jar scanning is switched off, so starting the context does not scan every
		// library jar on the class path.
		StandardJarScanner scanner = new StandardJarScanner();
		scanner.setScanClassPath(false);
		ctx.setJarScanner(scanner);

		// Each servlet answers at /app/<name>; for example, hello serves /app/hello.
		addServlet(ctx, "hello", new HelloServlet());
		addServlet(ctx, "sql", new SqlServlet());
		addServlet(ctx, "call", new CallServlet());
		addServlet(ctx, "slow", new SlowServlet());
		addServlet(ctx, "fail", new FailServlet());

		FilterDef def = new FilterDef();
		def.setFilterName("pass");
		def.setFilter(new PassFilter());
		ctx.addFilterDef(def);
		FilterMap map = new FilterMap();
		map.setFilterName("pass");
		map.addURLPattern("/*");
		ctx.addFilterMap(map);

		tomcat.start();
		System.out.println("Example listening on http://127.0.0.1:" + port + "/app/");
		// await blocks the main thread until the server is shut down, which keeps the process
		// alive.
		tomcat.getServer().await();
	}

	/**
	 * Registers the servlet under name and maps the path /name to it, so each name must be unique
	 * within the context.
	 */
	private static void addServlet(Context ctx, String name, HttpServlet servlet) {
		Tomcat.addServlet(ctx, name, servlet);
		ctx.addServletMappingDecoded("/" + name, name);
	}

	/**
	 * Every reply is one line of text plus a line separator, sent as a text/plain body.
	 */
	private static void answer(HttpServletResponse resp, String text) throws IOException {
		resp.setContentType("text/plain");
		resp.getWriter().println(text);
	}

	/** Inserts a row with a PreparedStatement and counts the rows with a Statement. */
	static String runSql(String name) throws SQLException {
		// Uses the HSQLDB user SA with an empty password against the in-memory database named
		// example, which every call in this JVM connects to.
		Properties props = new Properties();
		props.setProperty("user", "SA");
		props.setProperty("password", "");
		// Connecting through a JDBCDriver instance needs no DriverManager registration, and
		// try-with-resources closes the connection even when a statement fails.
		try (Connection con = new JDBCDriver().connect("jdbc:hsqldb:mem:example", props)) {
			try (Statement st = con.createStatement()) {
				// CREATE TABLE IF NOT EXISTS lets every call run the same steps whether or not an
				// earlier call already made the table.
				st.execute("CREATE TABLE IF NOT EXISTS visits (name VARCHAR(100), seen TIMESTAMP)");
			}
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO visits (name, seen) VALUES (?, ?)")) {
				ps.setString(1, name);
				ps.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
				ps.executeUpdate();
			}
			try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM visits")) {
				// COUNT(*) always yields exactly one row, so next() is not checked; if the table
				// held 2 rows before the insert, the result is "visits: 3".
				rs.next();
				return "visits: " + rs.getInt(1);
			}
		}
	}

	/** Calls /app/hello of this same server through HttpURLConnection. */
	static String callHello(HttpServletRequest req) throws IOException {
		URL url = new URL("http://127.0.0.1:" + req.getLocalPort() + req.getContextPath() + "/hello");
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		// This explicit connect() is the call that the HTTP visitor's adapter traces.
		con.connect();
		// getInputStream throws IOException for a 4xx or 5xx status, so only successful replies
		// are read.
		try (InputStream in = con.getInputStream()) {
			byte[] buf = new byte[4096];
			StringBuilder text = new StringBuilder();
			for (int n; (n = in.read(buf)) > 0;) {
				text.append(new String(buf, 0, n, StandardCharsets.UTF_8));
			}
			// A normal result looks like "200 Hello from the example", with the trailing line
			// separator removed by trim.
			return con.getResponseCode() + " " + text.toString().trim();
		} finally {
			// disconnect runs in every case, including when reading the reply fails.
			con.disconnect();
		}
	}

	/**
	 * Target of direct requests and of the internal calls made from /call and /slow.
	 */
	public static class HelloServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			answer(resp, "Hello from the example");
		}
	}

	public static class SqlServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			try {
				// The visitor name stored is the request URI, for example /app/sql.
				answer(resp, runSql(req.getRequestURI()));
			} catch (SQLException e) {
				// SQL failures are wrapped so that the container handles them as a servlet error.
				throw new ServletException(e);
			}
		}
	}

	public static class CallServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			answer(resp, "called /app/hello: " + callHello(req));
		}
	}

	/** Sleeps for the milliseconds of parameter ms, then calls /app/hello and runs the SQL. */
	public static class SlowServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			String ms = req.getParameter("ms");
			try {
				// A missing ms means no delay. A non-numeric value makes parseLong throw
				// NumberFormatException, which is not caught here, and a negative value makes
				// sleep throw IllegalArgumentException.
				Thread.sleep(ms == null ? 0 : Long.parseLong(ms));
				String called = callHello(req);
				// The sleep, the outgoing call and the SQL all happen inside this one request;
				// ms=1500 answers "slept 1500 ms, called /app/hello: 200 Hello from the example,
				// visits: N".
				answer(resp, "slept " + ms + " ms, called /app/hello: " + called + ", " + runSql(req.getRequestURI()));
			} catch (InterruptedException | SQLException e) {
				throw new ServletException(e);
			}
		}
	}

	public static class FailServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
			// Every GET fails, and the container turns the exception into an error response.
			throw new ServletException("example failure");
		}
	}

	/** Passes every request on. */
	public static class PassFilter implements Filter {
		@Override
		public void init(FilterConfig config) {
		}

		@Override
		public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
			// Passes the request on unchanged; without this chain call no servlet or JSP would
			// run.
			chain.doFilter(req, resp);
		}

		@Override
		public void destroy() {
		}
	}
}
