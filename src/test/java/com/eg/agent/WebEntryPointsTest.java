/*
 * Checks that web entry points transformed at load time start a request recorded under the
 * request's URL pattern. One TransformingLoader, built with an EgClassFileTransformer, is shared
 * by every test. Through it each test loads a demo servlet, filter or JSP, or a real Struts 1 or
 * Struts 2 class, drives one request through it, and reads the measures stored for that URL. The
 * helpers count, tree and rowsOfType turn those measures into per-category counts and into rows of
 * the slow-URL or error-URL tree, filtered by node type. Each test uses its own URL, so its
 * expected counts of 1 hold no matter which tests ran first.
 */
package com.eg.agent;

import static com.eg.agent.TransformingLoader.count;
import static com.eg.agent.TransformingLoader.measures;
import static com.eg.agent.TransformingLoader.request;
import static com.eg.agent.TransformingLoader.response;
import static com.eg.agent.TransformingLoader.rowsOfType;
import static com.eg.agent.TransformingLoader.tree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.List;

import javax.servlet.Filter;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 3: each kind of web entry point, transformed at load, starts a request that ends up under
 * its URL pattern; job 5: an exception leaving the entry point makes it an error URL.
 */
public class WebEntryPointsTest {

	/**
	 * Built once in setUp and shared by every test, so each class is transformed a single time
	 * however many tests load it.
	 */
	private static TransformingLoader loader;

	@BeforeClass
	public static void setUp() {
		// Agent properties are initialised before the transformer and loader are created.
		TransformingLoader.initProps();
		// The name prefixes after the transformer select the packages the loader handles: the demo
		// application and the Struts 1, Struts 2 and XWork classes.
		loader = new TransformingLoader(new EgClassFileTransformer(true), "demoapp.", "org.apache.struts.",
				"org.apache.struts2.", "com.opensymphony.xwork2.");
	}

	@Test
	public void servletGetIsRecordedAsHttpServletUnderItsPattern() throws Exception {
		// serve returns whatever the entry point threw, or null when it completed. A null body
		// gives the servlet nothing extra to run.
		assertNull(loader.serve(loader.newInstance("demoapp.RunServlet"), "/web/servlet", null));

		Hashtable<?, ?> m = measures("/web/servlet");
		// One completed request counts once under ALL_URLS and once under its entry-point type,
		// and never under ERROR_URLS.
		assertEquals(1, count(m, "ALL_URLS"));
		assertEquals(1, count(m, "HTTPSERVLET"));
		assertEquals(0, count(m, "ERROR_URLS"));
		// Only rows typed HTTPSERVLET are kept, and exactly one root row is expected for the
		// single request.
		List<String[]> root = rowsOfType(tree(m, "SlowURLLists"), "HTTPSERVLET");
		assertEquals(1, root.size());
		// Field 6 of a row holds the method name, which must include doGet. The row text doubles
		// as the failure message.
		assertTrue(root.get(0)[6], root.get(0)[6].contains("doGet"));
	}

	@Test
	public void filterDoFilterIsRecordedAsFilter() throws Exception {
		Filter filter = (Filter) loader.newInstance("demoapp.RunFilter");
		// The chain lambda does nothing, so only the filter's own doFilter takes part in the
		// request.
		filter.doFilter(request("/web/filter", null), response(), (req, resp) -> { });

		Hashtable<?, ?> m = measures("/web/filter");
		assertEquals(1, count(m, "ALL_URLS"));
		assertEquals(1, count(m, "FILTER"));
	}

	@Test
	public void jspServiceIsRecordedAsJsp() throws Exception {
		// A .jsp URL is served through the JSP class and must be typed JSP, with _jspService in
		// field 6.
		assertNull(loader.serve(loader.newInstance("demoapp.RunJsp"), "/web/page.jsp", null));

		Hashtable<?, ?> m = measures("/web/page.jsp");
		assertEquals(1, count(m, "ALL_URLS"));
		assertEquals(1, count(m, "JSP"));
		assertTrue(rowsOfType(tree(m, "SlowURLLists"), "JSP").get(0)[6].contains("_jspService"));
	}

	@Test
	public void exceptionLeavingTheServletMakesAnErrorUrlWithAnExceptionNode() throws Exception {
		IllegalStateException declined = new IllegalStateException("card declined");
		// The body throws inside the servlet's request, standing in for a failure in application
		// code.
		Throwable thrown = loader.serve(loader.newInstance("demoapp.RunServlet"), "/web/pay", () -> {
			throw declined;
		});
		// assertSame requires the very same instance back, not a wrapper.
		assertSame("the agent rethrows the application's exception", declined, thrown);

		Hashtable<?, ?> m = measures("/web/pay");
		assertEquals(1, count(m, "ERROR_URLS"));
		assertEquals(1, count(m, "EXCEPTION"));
		// The exception becomes its own EXCEPTION row in the error tree, and field 5 of that row
		// carries the message text.
		List<String[]> exceptions = rowsOfType(tree(m, "ErrorURLLists"), "EXCEPTION");
		assertEquals(1, exceptions.size());
		assertTrue(exceptions.get(0)[5], exceptions.get(0)[5].contains("card declined"));
	}

	@Test
	public void realStrutsActionServletIsRecordedAsStrutsAndItsFailureAsError() throws Exception {
		// Not initialised, so process() fails: still a STRUTS request, now an error URL.
		Throwable thrown = loader.serve(loader.newInstance("org.apache.struts.action.ActionServlet"), "/shop/list.do",
				null);
		// The uninitialised ActionServlet fails, so a Throwable must come back.
		assertNotNull(thrown);

		Hashtable<?, ?> m = measures("/shop/list.do");
		assertEquals(1, count(m, "ALL_URLS"));
		assertEquals(1, count(m, "STRUTS"));
		assertEquals(1, count(m, "ERROR_URLS"));
		List<String[]> rows = tree(m, "ErrorURLLists");
		// The root row is typed STRUTS rather than HTTPSERVLET, and names ActionServlet.doGet in
		// field 6.
		assertTrue(rowsOfType(rows, "STRUTS").get(0)[6].contains("ActionServlet.doGet"));
		// the nested process() that threw became the exception node
		List<String[]> exceptions = rowsOfType(rows, "EXCEPTION");
		assertEquals(1, exceptions.size());
		assertTrue(exceptions.get(0)[6], exceptions.get(0)[6].contains("ActionServlet.process"));
		// Field 5 of the exception row starts with the class name of the Throwable that serve
		// returned.
		assertTrue(exceptions.get(0)[5].startsWith(thrown.getClass().getName()));
	}

	@Test
	public void realStruts2FilterDoFilterIsRecordedAsFilter() throws Exception {
		// The real Struts 2 filter is loaded through the transforming loader and cast to the
		// servlet Filter interface.
		Filter filter = (Filter) loader.newInstance("org.apache.struts2.dispatcher.ng.filter.StrutsPrepareAndExecuteFilter");
		Throwable thrown = null;
		try {
			// Not initialised either, so doFilter fails after the agent's begin call.
			filter.doFilter(request("/shop/cart.action", null), response(), (req, resp) -> { });
		} catch (Exception e) {
			// Any exception is accepted; the test checks only that one escaped, not its type.
			thrown = e;
		}
		assertNotNull(thrown);

		Hashtable<?, ?> m = measures("/shop/cart.action");
		// The failed filter call still counts once as FILTER and once as an error URL.
		assertEquals(1, count(m, "FILTER"));
		assertEquals(1, count(m, "ERROR_URLS"));
	}
}
