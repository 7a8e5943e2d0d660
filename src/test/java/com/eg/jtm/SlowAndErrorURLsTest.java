/*
 * Drives servlet requests on /shop/cart through RootTracer's begin and end calls, optionally
 * recording an exception in between. updateTC then turns the collected data into the pattern's
 * measure table, which the tests read. One test checks that MAX slow URLs keeps only the slowest
 * requests of a period. The other checks that IGNORE_EXCEPTIONS suppresses error URLs and that
 * MAX_EXCEPTION_TRACE_LINE_COUNT bounds the stack lines stored.
 */
package com.eg.jtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eg.agent.trace.RootTracer;
import com.eg.agent.trace.utils.TraceUtilsTest;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 5 rules: how many slow and error URLs a period keeps, and which exceptions count.
 */
public class SlowAndErrorURLsTest {

	private static final String DESC = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/**
	 * The sleep sets the request's duration. When thrown is set, the exception is recorded before
	 * the end call, which is passed a different final code.
	 */
	private static void request(long millis, Throwable thrown) throws Exception {
		RootTracer.httpServletDoMethodBegin(new TraceUtilsTest.Request("/shop/cart"), "Shop", "doGet", DESC);
		Thread.sleep(millis);
		if (thrown != null) {
			RootTracer.recordEntryPointException(thrown, "Shop", "doGet", DESC, true);
		}
		RootTracer.httpServletDoMethodEnd("Shop", "doGet", DESC, true, thrown != null ? 0xbf : 0xb1);
	}

	private static Hashtable snapshot() {
		// updateTC must run first, because the measure table read next is built from that update.
		UPDManager.updateTC();
		return UPDManager.getUPMTblTC("/shop/cart").getMeasureTbl();
	}

	@Test
	public void onlyTheSlowestURLsOfAPeriodAreKept() throws Exception {
		PropsManager.initProps();
		PropsManager.applyJTMProps();
		UPDManager.setMethExecCutOff("0");
		UPDManager.setSlowURLThreshold("0.002");
		// the fraction of the threshold counts in the max trace period
		assertEquals(PropsManager.getPOJOTracePeriod() + 2, PropsManager.getMaxTracePeriod());
		// Keeps two of the three requests, which take 20, 60 and 40 ms.
		UPDManager.setMaxSlowURLs("2");
		request(20, null);
		request(60, null);
		request(40, null);

		Hashtable measures = snapshot();
		List slow = (List) measures.get("SlowURLLists");
		assertEquals(2, slow.size());
		// Rows are ordered slowest first: the 60 ms request, with field 3 at least 0.06 s, then
		// the 40 ms one, below 0.06. The 20 ms request is dropped.
		assertTrue((Double) ((List) slow.get(0)).get(3) >= 0.06);
		assertTrue((Double) ((List) slow.get(1)).get(3) < 0.06);
		// The first pattern value still counts all three requests, not only the two kept.
		assertEquals(3.0, ((ArrayList) measures.get("patternData")).get(0));
		// a node's share of the request's time keeps two decimals
		assertEquals(12.34, JTMUtils.measurize(12.344, 2), 0);
	}

	@Test
	public void ignoredExceptionsMakeNoErrorURL() throws Exception {
		PropsManager.initProps();
		File other = new File(home.getRoot(), "jtmOther.props");
		FileWriter writer = new FileWriter(other);
		writer.write("IGNORE_EXCEPTIONS=java.lang.IllegalStateException\nMAX_EXCEPTION_TRACE_LINE_COUNT=12\n");
		writer.close();
		// The other-properties file is loaded and then applied, so both its settings are in force
		// for the requests below.
		PropsManager.otherPropsFileName = other.getPath();
		PropsManager.loadPropsFromFile();
		PropsManager.applyJTMProps();

		request(1, new IllegalStateException("ignored"));
		// An IllegalStateException is listed in IGNORE_EXCEPTIONS, so the period has no error URL.
		assertTrue(((List) snapshot().get("ErrorURLLists")).isEmpty());

		request(1, new IllegalArgumentException("counted"));
		List errors = (List) snapshot().get("ErrorURLLists");
		assertEquals(1, errors.size());
		// Field 5 splits on %*% into two nodes: the root request and its exception.
		String[] rows = ((String) ((List) errors.get(0)).get(5)).split("%\\*%");
		assertEquals(2, rows.length);
		assertTrue(rows[1], rows[1].contains("#=#EXCEPTION#=#"));
		// the description and at most MAX_EXCEPTION_TRACE_LINE_COUNT stack lines
		assertTrue(rows[1], rows[1].contains("java.lang.IllegalArgumentException: counted ?^?"));
		// 13 separators: one after the description plus one after each of the 12 stack lines that
		// MAX_EXCEPTION_TRACE_LINE_COUNT allows.
		assertEquals(rows[1], 13, rows[1].split("\\?\\^\\?").length - 1);
	}
}
