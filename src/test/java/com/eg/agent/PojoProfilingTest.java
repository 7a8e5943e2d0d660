package com.eg.agent;

import static com.eg.agent.TransformingLoader.count;
import static com.eg.agent.TransformingLoader.measures;
import static com.eg.agent.TransformingLoader.rowsOfType;
import static com.eg.agent.TransformingLoader.tree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eg.jtm.PropsManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 6: the application's plain classes, called inside a traced request, become POJO nodes only
 * while POJO profiling is on and their package is not in exclude.pojo. Both are read when the
 * class is transformed, so every case loads the classes afresh.
 */
public class PojoProfilingTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@BeforeClass
	public static void setUp() {
		TransformingLoader.initProps();
	}

	@After
	public void resetLists() throws Exception {
		PropsManager.EG_JTM_HOME = home.newFolder().getPath();
		EgClassFileTransformer.prepareExcludeList();
		PropsManager.setPojoTrack(false);
	}

	/** Serves a request whose job calls Calculator.square(4) in a fresh loader; returns its measures. */
	private static Hashtable<?, ?> squareInRequest(String uri) throws Exception {
		TransformingLoader loader = new TransformingLoader(new EgClassFileTransformer(true), "demoapp.");
		Object calculator = loader.newInstance("demoapp.pojo.Calculator");
		assertNull(loader.serve(loader.newInstance("demoapp.RunServlet"), uri, () -> {
			try {
				assertEquals(16, calculator.getClass().getMethod("square", int.class).invoke(calculator, 4));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}));
		return measures(uri);
	}

	@Test
	public void plainClassesAreTracedAsPojoOnlyWhileProfilingIsOn() throws Exception {
		Hashtable<?, ?> off = squareInRequest("/pojo/off");
		assertEquals(1, count(off, "HTTPSERVLET"));
		assertEquals(0, count(off, "POJO"));

		PropsManager.setPojoTrack(true);
		Hashtable<?, ?> on = squareInRequest("/pojo/on");
		assertEquals(2, count(on, "POJO"));
		List<String[]> pojo = rowsOfType(tree(on, "SlowURLLists"), "POJO");
		assertEquals("demoapp.pojo.Calculator.square(int)", pojo.get(0)[6]);
		assertEquals("demoapp.pojo.Calculator.times(int, int)", pojo.get(1)[6]);
		assertTrue("times is nested in square", pojo.get(1)[0].startsWith(pojo.get(0)[0] + "."));
	}

	@Test
	public void packagesListedInExcludePojoAreNotTraced() throws Exception {
		File folder = home.getRoot();
		Files.write(new File(folder, "exclude.props").toPath(),
				"exclude.pojo=demoapp/pojo/*\n".getBytes(StandardCharsets.ISO_8859_1));
		Files.write(new File(folder, "jtmOther.props").toPath(),
				"ENABLE_POJO_PROFILING=true\n".getBytes(StandardCharsets.ISO_8859_1));
		PropsManager.EG_JTM_HOME = folder.getPath();
		EgClassFileTransformer.prepareExcludeList();
		assertTrue("jtmOther.props turns profiling on", PropsManager.isPojoTrack());

		Hashtable<?, ?> m = squareInRequest("/pojo/excluded");
		assertEquals(1, count(m, "HTTPSERVLET"));
		assertEquals(0, count(m, "POJO"));
	}

	@Test
	public void verifyingAPojoLoadsNoClassThroughTheApplicationsLoader() throws Exception {
		// Verifying the instrumented Shape compares it with its subclass Square. Had the verifier
		// loaded Square through the application's loader, Shape would be defined twice.
		PropsManager.setPojoTrack(true);
		TransformingLoader loader = new TransformingLoader(new EgClassFileTransformer(true), "demoapp.");
		Class<?> shape = loader.loadClass("demoapp.pojo.Shape");
		assertNull(loader.serve(loader.newInstance("demoapp.RunServlet"), "/pojo/shape", () -> {
			try {
				assertEquals(1, shape.getMethod("area").invoke(shape.getMethod("unit").invoke(null)));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}));
		assertEquals("Shape.unit and Square.area", 2, count(measures("/pojo/shape"), "POJO"));
	}
}
