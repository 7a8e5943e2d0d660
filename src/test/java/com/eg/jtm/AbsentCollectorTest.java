package com.eg.jtm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eg.agent.trace.RootTracer;
import com.eg.agent.trace.utils.TraceUtils;
import com.eg.agent.trace.utils.TraceUtilsTest;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/**
 * Job 9: when the collector stops polling, monitoring switches off and stored data is cleared;
 * the next poll switches it back on.
 */
public class AbsentCollectorTest {

	private static final String DESC = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

	@Test
	public void unreadSnapshotsSwitchMonitoringOffUntilTheNextPoll() throws Exception {
		PropsManager.initProps();
		// egMeasPeriod 300 s: monitoring goes off after 20 snapshots without a poll
		PropsManager.applyJTMProps();
		// Registers /shop/cart, so the test can see the clearing.
		TraceUtils.requestDetails(new TraceUtilsTest.Request("/shop/cart"));
		// Starts the count of unpolled snapshots at zero, whatever earlier tests ran.
		SnapshotManager.resetSnapshotCtr();

		// 19 snapshots, one short of the 20 that switch monitoring off.
		for (int k = 1; k < 20; k++) {
			new SnapshotTaker().run();
		}
		assertTrue(PropsManager.TalkingToAgent);
		assertTrue(PropsManager.patternTbl.containsKey("/shop/cart"));

		new SnapshotTaker().run();
		assertFalse(PropsManager.TalkingToAgent);
		assertTrue(PropsManager.patternTbl.isEmpty());
		// While monitoring is off, the entry point's begin returns false and nothing is traced.
		assertFalse(RootTracer.httpServletDoMethodBegin(new TraceUtilsTest.Request("/shop/cart"), "Shop", "doGet", DESC));

		// Answering a poll is what switches monitoring back on.
		UPDManager.sendMeasures(new ObjectOutputStream(new ByteArrayOutputStream()), null, false);
		assertTrue(PropsManager.TalkingToAgent);
		assertTrue(RootTracer.httpServletDoMethodBegin(new TraceUtilsTest.Request("/shop/cart"), "Shop", "doGet", DESC));
	}
}
