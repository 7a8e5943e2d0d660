/*
 * Checks how TraceUtils.requestDetails maps a request URI to a URL pattern under the PropsManager
 * settings. It covers auto mode, which keeps the first URL segments; manual mode, which uses named
 * patterns from the collector; filtered patterns and excluded characters; and how getParamNames
 * turns a JVM method descriptor into a readable parameter list. setUp reloads and applies the
 * properties before each test. The nested Request exposes the getters the agent reads by
 * reflection.
 */
package com.eg.agent.trace.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eg.jtm.PropsManager;
import com.eg.jtm.UPDManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 3 rules: which URL pattern a request counts under, and the names MethodInfo shows.
 */
public class TraceUtilsTest {

	/** Read by reflection, as a servlet request of the application is. */
	public static class Request {
		private final String uri;

		public Request(String uri) {
			this.uri = uri;
		}

		public String getRequestURI() {
			return uri;
		}

		public String getContextPath() {
			return "";
		}

		public String getRemoteAddr() {
			return "10.1.2.3";
		}
	}

	@Before
	public void setUp() {
		PropsManager.initProps();
		PropsManager.applyJTMProps();
	}

	/**
	 * Returns the MATCH entry of the request details, which is null when the URI is not monitored.
	 */
	private static List match(String uri) {
		return (List) TraceUtils.requestDetails(new Request(uri)).get("MATCH");
	}

	@Test
	public void autoModeCountsUnderTheFirstSegmentsAndRegistersThePattern() {
		HashMap details = TraceUtils.requestDetails(new Request("/shop/cart/add/7"));
		// remoteHost is copied straight from getRemoteAddr.
		assertEquals("/shop/cart/add/7 @ /", details.get("requestID"));
		assertEquals("10.1.2.3", details.get("remoteHost"));
		assertEquals(Collections.singletonList("/shop/cart/*"), details.get("MATCH"));
		// A pattern found in auto mode is also registered: in patternTbl, in the with-children
		// data table, and with a measure table.
		assertEquals("/shop/cart/*", PropsManager.patternTbl.get("/shop/cart/*"));
		assertNotNull(UPDManager.getUPDTblWC().get("/shop/cart/*"));
		assertNotNull(UPDManager.getUPMTblTC("/shop/cart/*"));

		// A URI with no more segments than the level counts under itself, without a wildcard.
		assertEquals(Collections.singletonList("/shop/cart"), match("/shop/cart"));
		UPDManager.setNoOfURLSegments("1");
		assertEquals(Collections.singletonList("/shop/*"), match("/shop/cart/add/7"));
	}

	@Test
	public void manualModeMatchesTheCollectorsPatterns() {
		// Fields are the mode, the comma-separated name:pattern list, then the segment count and
		// further settings.
		ArrayList config = new ArrayList(Arrays.asList("Manual", "shop:/shop/*,api:*/v1/*", "2", "None", "3",
				"0.05", "10", "10", "300"));
		PropsManager.handlePropChangesFromTest(config);

		// In manual mode the match is the pattern's name, not the pattern itself.
		assertEquals(Collections.singletonList("shop"), match("/shop/cart"));
		assertEquals(Collections.singletonList("api"), match("/app/v1/items"));
		// A URI matching no pattern gives null and is not registered in patternTbl.
		assertNull(match("/other/page"));
		assertFalse(PropsManager.patternTbl.containsKey("/other/page"));

		// patterns given after "none" count again, and a later list drops the names it leaves out
		UPDManager.updatePatternData("none");
		// Sending none first and then a list makes its patterns count again; the later, shorter
		// list then removes api.
		UPDManager.updatePatternData("shop:/shop/*,api:*/v1/*");
		UPDManager.updatePatternData("shop:/shop/*");
		assertEquals(Collections.singletonList("shop"), match("/shop/cart"));
		assertFalse(PropsManager.patternTbl.containsKey("api"));
	}

	@Test
	public void filteredPatternsAndExcludedCharactersAreNotMonitored() {
		// Filtered patterns are comma-separated, and a space after the comma is allowed.
		UPDManager.updateFilteredPatternsTbl("*.css, /static/*");
		assertNull(match("/app/site.css"));
		assertNull(match("/static/logo/png"));
		// the default Chars_TO_Exclude is the backslash
		assertNull(match("/app/a\\b"));
		assertEquals(Collections.singletonList("/app/page"), match("/app/page"));
		// Only /app/page was registered; the filtered and excluded URIs added nothing to
		// patternTbl.
		assertTrue(PropsManager.patternTbl.size() == 1);
	}

	@Test
	public void parameterNamesForTheMethodDisplayName() {
		assertEquals("int, java.lang.String, long[]", TraceUtils.getParamNames("(ILjava/lang/String;[J)V"));
		assertEquals("", TraceUtils.getParamNames("()V"));
		assertEquals("java.lang.Object[][], boolean", TraceUtils.getParamNames("([[Ljava/lang/Object;Z)I"));
		// A null descriptor gives an empty string, the same result as a method with no parameters.
		assertEquals("", TraceUtils.getParamNames(null));
	}
}
