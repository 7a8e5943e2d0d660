/*
 * Runs end-to-end checks of the agent against ExampleApp. startAndCollect starts two application
 * processes, each with its own copied home folder, drives them over HTTP and gathers the agent's
 * data once; the test methods only assert on the shared static results. Process A has JTM_Port set
 * and is polled through CollectorStandIn.exchange: first with a wrong secret, then with the right
 * secret and no configuration, then with CONFIG, and then repeatedly until every entry of PATTERNS
 * has data or the time limit passes. Process B leaves out JTM_Port and is checked only through its
 * stdout and its log under EG_LOG_HOME. Both processes are killed once the class finishes.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.eg.stubs.CollectorStandIn;

/**
 * Starts ExampleApp twice as the README does, under eg_jtm.jar with a fresh home each (the second
 * without JTM_Port, on the JDK's own version), drives it over HTTP and polls JTM_Port as the
 * collector does.
 */
public class ExampleAgentTest {

	// indexes in CollectorStandIn.SUB_COMP_NAMES
	static final int ALL_URLS = 0, FILTER = 3, JSP = 4, HTTPSERVLET = 5, EXCEPTION = 9;
	/**
	 * Sent unchanged in the third exchange; the tests only check that the reply to it is a Map.
	 */
	static final List<String> CONFIG = Arrays.asList("Auto", "None", "2", "None", "1", "0", "10", "10", "300");
	/**
	 * Written after lazy.retransform.packages= in exclude.props, so PassFilter is skipped at class
	 * load and instrumented later.
	 */
	static final String LAZY_FILTER = "example/ExampleApp$PassFilter";
	/**
	 * Replaces LazyTimePeriod=180 in jtmOther.props; the wait for the retransform message then
	 * allows 15 * 1000 + 20000 = 35000 ms.
	 */
	static final int LAZY_SECONDS = 15;
	static final String[] PATTERNS = { "/app/hello", "/app/sql", "/app/call", "/app/slow", "/app/fail", "/app/page.jsp" };

	static File root, homeA, homeB, logsB;
	static Process appA, appB;
	static int jtmPortA;
	static Object wrongSecretReply, firstReply, configReply;
	static String stdoutB;
	/**
	 * Keys are pattern names such as /app/hello, and values are the measure maps read by count and
	 * tree; a later reply for the same pattern replaces the earlier entry.
	 */
	static Map<Object, Object> data = new HashMap<Object, Object>();

	@BeforeClass
	public static void startAndCollect() throws Exception {
		// The parent of basedir, or of the current directory when basedir is unset, is taken as
		// the project root; it holds agent/, stubs/ and example/ and is the working directory of
		// both processes.
		root = new File(System.getProperty("basedir", ".")).getAbsoluteFile().getParentFile();
		File work = new File(root, "example/target/e2e");
		// Clearing the work folder first keeps logs from an earlier run from satisfying waitFor.
		deleteTree(work);
		jtmPortA = freePort();
		homeA = newHome(new File(work, "home-a"), "JTM_Port=" + jtmPortA + "\n");
		homeB = newHome(new File(work, "home-b"), "# JTM_Port left out on purpose\nDesignated_Agent=127.0.0.1\n");
		int httpA = freePort();
		// The options passed here come before the -javaagent that start adds itself, so A loads
		// the extra jdk8 jar first.
		appA = start(homeA, httpA, "-javaagent:stubs/jdk8/target/jdk8-standin.jar");
		int httpB = freePort();
		// B logs under EG_LOG_HOME/<name of its props folder>; java.version reads 17.0.x there
		logsB = new File(work, "log-home/home-b/logs");
		appB = start(homeB, httpB, "-DEG_LOG_HOME=" + new File(work, "log-home"));

		// Nothing is sent until A's log shows that its port is open; the wait is at most 20 s.
		assertTrue("JTM port not opened", waitFor(new File(homeA, "logs/JTMLog.log"), "JTM listening to eG agents on port " + jtmPortA, 20000));
		// The order matters: the tests expect "Invalid Agent !!!!" for the wrong secret, RESEND
		// for the first valid exchange and a Map once CONFIG is sent.
		wrongSecretReply = CollectorStandIn.exchange("127.0.0.1", jtmPortA, "wrong secret", null);
		firstReply = CollectorStandIn.exchange("127.0.0.1", jtmPortA, CollectorStandIn.SECRET, null);
		configReply = CollectorStandIn.exchange("127.0.0.1", jtmPortA, CollectorStandIn.SECRET, CONFIG);
		// Starting point for both the 60 s wait before the first snapshot and the 100 s polling
		// limit.
		long configured = System.currentTimeMillis();

		assertTrue("example A not started", waitFor(new File(homeA, "stdout.txt"), "Example listening", 30000));
		String base = "http://127.0.0.1:" + httpA + "/app/";
		// before the lazy filter is instrumented
		for (int i = 0; i < 3; i++) {
			assertEquals(200, get(base + "hello"));
		}
		// Allows LAZY_SECONDS * 1000 + 20000 = 35000 ms for the retransform message to appear.
		assertTrue("filter not retransformed", waitFor(new File(homeA, "logs/JTMDebug.log"),
				"Total no.of classes retransformed successfully :", LAZY_SECONDS * 1000 + 20000));
		// /app/call and /app/slow each call /app/hello once more
		for (String page : new String[] { "sql", "call", "slow?ms=1500", "fail", "page.jsp" }) {
			get(base + page);
		}

		assertTrue("example B not started", waitFor(new File(homeB, "stdout.txt"), "Example listening", 30000));
		assertEquals(200, get("http://127.0.0.1:" + httpB + "/app/hello"));
		stdoutB = read(new File(homeB, "stdout.txt"));
		// B is stopped right after its single check; the later stop in stopAll then finds it dead
		// and does nothing.
		stop(appB);

		// the first snapshot comes 60 s after the configuration; each reply hands out only new data
		Thread.sleep(Math.max(0, configured + 60000 - System.currentTimeMillis()));
		// Polls every 3 s until all six PATTERNS have data or 100 s after configured;
		// collectorExchange then reports any that are missing.
		while (!data.keySet().containsAll(Arrays.asList(PATTERNS)) && System.currentTimeMillis() < configured + 100000) {
			Object reply = CollectorStandIn.exchange("127.0.0.1", jtmPortA, CollectorStandIn.SECRET, null);
			// Replies that are not a Map carry no pattern data and are skipped.
			if (reply instanceof Map) {
				data.putAll((Map<?, ?>) reply);
			}
			Thread.sleep(3000);
		}
		System.out.print(CollectorStandIn.format(data));
	}

	@AfterClass
	public static void stopAll() throws Exception {
		stop(appA);
		stop(appB);
	}

	@Test
	public void startup() throws Exception {
		assertTrue(read(new File(homeA, "stdout.txt")).contains("*** JTM is ENABLED ***"));
		// B has no JTM_Port, so its log must report JTM_Error and its stdout must not show the
		// enabled banner.
		assertTrue(read(new File(logsB, "JTMLog.log")).contains("JTM_Error"));
		assertFalse(stdoutB.contains("JTM is ENABLED"));
		// no monitoring: the request was not traced
		assertFalse(read(new File(logsB, "JTMLog.log")).contains("matched patterns"));
	}

	@Test
	public void collectorExchange() {
		assertEquals("Invalid Agent !!!!", wrongSecretReply);
		assertEquals(CollectorStandIn.RESEND, firstReply);
		assertTrue("config reply: " + configReply, configReply instanceof Map);
		assertTrue("patterns: " + data.keySet(), data.keySet().containsAll(Arrays.asList(PATTERNS)));
		assertEquals("3 direct calls + 1 from /app/call + 1 from /app/slow", 5, count("/app/hello", ALL_URLS));
		assertEquals(5, count("/app/hello", HTTPSERVLET));
		assertEquals(1, count("/app/page.jsp", JSP));
	}

	@Test
	public void lazyClassIsSkippedAtLoadAndRetransformedLater() {
		assertEquals("the 3 requests before the retransform had no filter", 2, count("/app/hello", FILTER));
		assertEquals(1, count("/app/sql", FILTER));
		assertEquals(1, count("/app/call", ALL_URLS));
		assertEquals(1, count("/app/slow", ALL_URLS));
	}

	@Test
	public void slowAndErrorUrls() {
		String slowTree = tree("/app/slow", "SlowURLLists");
		assertTrue("no HTTP row: " + slowTree, types(slowTree).contains("HTTP"));
		assertTrue("no SQL row: " + slowTree, types(slowTree).contains("SQL"));
		String errorTree = tree("/app/fail", "ErrorURLLists");
		assertTrue("no EXCEPTION row: " + errorTree, types(errorTree).contains("EXCEPTION"));
		assertEquals(1, count("/app/fail", EXCEPTION));
	}

	@Test
	public void logFiles() {
		assertTrue(new File(homeA, "logs/JTMLog.log").isFile());
		assertTrue(new File(homeA, "logs/JTMDebug.log").isFile());
	}

	static long count(String pattern, int subComp) {
		Map<?, ?> measures = (Map<?, ?>) data.get(pattern);
		assertNotNull("no data for " + pattern, measures);
		// patternData holds two entries per sub-component and the count sits at the even index 2 *
		// subComp; for example, HTTPSERVLET (5) reads index 10.
		return ((Number) ((List<?>) measures.get("patternData")).get(2 * subComp)).longValue();
	}

	// the call tree of the first URL of the pattern's list
	static String tree(String pattern, String list) {
		Map<?, ?> measures = (Map<?, ?>) data.get(pattern);
		assertNotNull("no data for " + pattern, measures);
		List<?> urls = (List<?>) measures.get(list);
		assertFalse(pattern + " has no " + list, urls == null || urls.isEmpty());
		List<?> url = (List<?>) urls.get(0);
		// Index 1 of the URL row must hold the pattern itself, and index 5 is returned as the call
		// tree text.
		assertEquals(pattern, url.get(1));
		return String.valueOf(url.get(5));
	}

	static List<String> types(String tree) {
		List<String> types = new ArrayList<String>();
		// Both split arguments are regular expressions, hence the escaped asterisk. Rows are
		// separated by %*% and columns by #=#; the type is column 7, and rows with fewer than 8
		// columns are skipped.
		for (String row : tree.split("%\\*%")) {
			String[] cols = row.split("#=#");
			if (cols.length > 7) {
				types.add(cols[7]);
			}
		}
		return types;
	}

	// A copy of agent/target/home with its own jtmConn.props; the filter is instrumented lazily.
	static File newHome(File home, String connProps) throws IOException {
		home.mkdirs();
		// Only the agent jar and the .props files are copied. listFiles returns null if
		// agent/target/home is missing, which fails here with NullPointerException.
		for (File f : new File(root, "agent/target/home").listFiles()) {
			if (f.getName().equals("eg_jtm.jar") || f.getName().endsWith(".props")) {
				Files.copy(f.toPath(), new File(home, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		write(new File(home, "jtmConn.props"), connProps);
		replace(new File(home, "exclude.props"), "lazy.retransform.packages=", LAZY_FILTER);
		replace(new File(home, "jtmOther.props"), "LazyTimePeriod=180", "LazyTimePeriod=" + LAZY_SECONDS);
		return home;
	}

	static void replace(File file, String text, String by) throws IOException {
		// If text ends with '=', by is appended after it; otherwise text is replaced whole, so
		// "LazyTimePeriod=180" becomes "LazyTimePeriod=15". If text is absent, the file is
		// rewritten unchanged.
		write(file, read(file).replace(text, text.endsWith("=") ? text + by : by));
	}

	// the README's command, with target/classes in place of example.jar, which the package phase builds
	static Process start(File home, int httpPort, String... options) throws IOException {
		String jar = new File(home, "eg_jtm.jar").getPath();
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.addAll(Arrays.asList(options));
		command.addAll(Arrays.asList("-javaagent:" + jar,
				"--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"-cp", jar + File.pathSeparator + "example/target/classes" + File.pathSeparator + "example/target/lib/*",
				"example.ExampleApp", String.valueOf(httpPort)));
		ProcessBuilder pb = new ProcessBuilder(command);
		// Running from the project root makes the relative stubs/ and example/target paths
		// resolve.
		pb.directory(root);
		// stdout and stderr go to files in the home folder, which waitFor and the startup test
		// read.
		pb.redirectOutput(new File(home, "stdout.txt"));
		pb.redirectError(new File(home, "stderr.txt"));
		return pb.start();
	}

	static void stop(Process p) throws InterruptedException {
		if (p != null && p.isAlive()) {
			// Waiting after destroyForcibly makes sure the process is gone before this returns.
			p.destroyForcibly().waitFor();
		}
	}

	static int get(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// The 20 s read timeout leaves room for the 1500 ms sleep plus the nested call and SQL of
		// /app/slow.
		con.setReadTimeout(20000);
		int code = con.getResponseCode();
		// For a status of 400 or more getInputStream would throw, so the error stream is drained
		// instead; getErrorStream may return null when there is no body.
		InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
		if (in != null) {
			while (in.read() >= 0) {
			}
			in.close();
		}
		return code;
	}

	static boolean waitFor(File file, String text, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Rereads the whole file every 200 ms; a file that does not exist yet simply counts as
			// not matching.
			if (file.isFile() && read(file).contains(text)) {
				return true;
			}
			Thread.sleep(200);
		}
		return false;
	}

	static int freePort() throws IOException {
		// Port 0 asks the system for a free port, which is released again when the socket closes.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static void write(File f, String text) throws IOException {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static void deleteTree(File dir) throws IOException {
		if (dir.exists()) {
			// Reverse path order deletes children before their parent directories, so each
			// directory is empty when it is deleted.
			Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
	}
}
