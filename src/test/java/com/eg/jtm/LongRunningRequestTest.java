package com.eg.jtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eg.agent.trace.RootTracer;
import com.eg.agent.trace.utils.TraceUtilsTest;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 9: a request still open past the max trace period gets a tracker that closes it as stalled;
 * one that ends first cancels its tracker.
 */
public class LongRunningRequestTest {

	private static final String DESC = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

	/**
	 * The same executor the tracer schedules trackers on, so its queue shows them.
	 */
	private final ScheduledThreadPoolExecutor executor = EgScheduledThreadPoolExecutor.getExecutor();

	@Before
	public void setUp() {
		PropsManager.initProps();
		PropsManager.applyJTMProps();
		// a max trace period of 0 ms: every nested call finds the request past it
		UPDManager.setSlowURLThreshold("0");
		PropsManager.setPOJOTracePeriod(0);
		// A cut-off of 0 records the nested call however short it is.
		UPDManager.setMethExecCutOff("0");
	}

	private RequestIdentifier startRequestPastTheTracePeriod() {
		assertTrue(RootTracer.httpServletDoMethodBegin(new TraceUtilsTest.Request("/shop/slow"), "Shop", "doGet", DESC));
		// The nested call finds the request past the trace period and schedules its tracker.
		assertTrue(RootTracer.jdbcConnectionMethodBegin("Driver", "connect", "()V"));
		// Exactly one tracker per stalled request.
		assertEquals(1, executor.getQueue().size());
		return MethodEventProcessor.getRequestIdentifier();
	}

	private MethodInfo stallAndRunTheTracker() throws Exception {
		MethodInfo root = startRequestPastTheTracePeriod().getRootMinfo();
		assertFalse(root.isCompleted());

		// what the executor runs on its own thread once the minute is over
		Runnable task = executor.getQueue().peek();
		// Removed from the executor, so it runs once, now, and not again after its delay.
		executor.remove(task);
		Thread tracker = new Thread(task);
		tracker.start();
		// Joined, so the assertions see what the tracker did.
		tracker.join();
		return root;
	}

	/** Exits with 0 when the tracker closed the stalled request. */
	public static void main(String[] args) throws Exception {
		LongRunningRequestTest test = new LongRunningRequestTest();
		test.setUp();
		// The exit code carries the result out of the child process.
		System.exit(test.stallAndRunTheTracker().isCompleted() ? 0 : 1);
	}

	@Test
	public void aStalledRequestIsClosedByItsTracker() throws Exception {
		MethodInfo root = stallAndRunTheTracker();

		assertTrue(root.isCompleted());
		assertNull(MethodEventProcessor.getRequestIdentifier());
		// the request's own end, when it comes at last, records nothing more
		RootTracer.httpServletDoMethodEnd("Shop", "doGet", DESC, true, 0xb1);
		assertEquals(0, ((URLPatternData) UPDManager.getUPDTblWC().get("/shop/slow")).numOf[0], 0);
	}

	@Test
	public void aStalledRequestIsClosedWhenTheTrackerCannotReadThreadLocals() throws Exception {
		// a JVM started without --add-opens java.base/java.lang
		Process jvm = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), getClass().getName()).inheritIO().start();
		assertEquals(0, jvm.waitFor());
	}

	@Test
	public void aRequestEndingFirstCancelsItsTracker() {
		MethodInfo root = startRequestPastTheTracePeriod().getRootMinfo();
		RootTracer.jdbcConnectionMethodEnd("Driver", "connect", "()V", true, 0xb0);
		RootTracer.httpServletDoMethodEnd("Shop", "doGet", DESC, true, 0xb1);

		// Ending the request cancelled its tracker and removed it from the queue.
		assertEquals(0, executor.getQueue().size());
		assertNull(MethodEventProcessor.getRequestIdentifier());
		URLPatternData data = (URLPatternData) UPDManager.getUPDTblWC().get("/shop/slow");
		assertTrue(root.isCompleted());
		// The request ended normally, so it is counted exactly once.
		assertEquals(1, data.numOf[0], 0);
	}
}
