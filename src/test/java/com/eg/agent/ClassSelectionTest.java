package com.eg.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.ClassReader;
import com.eg.org.objectweb.asm.ClassWriter;
import com.eg.org.objectweb.asm.commons.ClassRemapper;
import com.eg.org.objectweb.asm.commons.Remapper;
import com.eg.org.objectweb.asm.util.CheckClassAdapter;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 7: which classes EgClassFileTransformer instruments, and that what it writes verifies and
 * runs.
 */
public class ClassSelectionTest {

	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	private static final ClassLoader CL = ClassSelectionTest.class.getClassLoader();

	@BeforeClass
	public static void setUp() throws Exception {
		TransformingLoader.initProps();
		String exclude = "exclude.class=org/postgresql/TestDriver\n"
				+ "exclude.package.STARTSWITH=demoapp/*\n"
				+ "exclude.package.CONTAINS=*/jtds/*\n"
				+ "include.package=demoapp/pojo/*\n"
				+ "include.class=demoapp/RunServlet\n"
				+ "lazy.retransform.packages=com/mysql/*\n";
		Files.write(new File(home.getRoot(), "exclude.props").toPath(), exclude.getBytes(StandardCharsets.ISO_8859_1));
		Files.write(new File(home.getRoot(), "jtmOther.props").toPath(),
				"ENABLE_POJO_PROFILING=true\n".getBytes(StandardCharsets.ISO_8859_1));
		PropsManager.EG_JTM_HOME = home.getRoot().getPath();
		EgClassFileTransformer.prepareExcludeList();
	}

	private static byte[] transform(EgClassFileTransformer transformer, String className) throws Exception {
		return transformer.transform(CL, className, null, null, TransformingLoader.classBytes(CL, className));
	}

	@Test
	public void excludedAndLazyClassesKeepTheirBytesAndIncludedOnesAreInstrumented() throws Exception {
		EgClassFileTransformer transformer = new EgClassFileTransformer(true);
		String[] untouched = { "org/postgresql/TestDriver", // exclude.class
				"demoapp/RunFilter", // exclude.package.STARTSWITH
				"net/sourceforge/jtds/jdbc/TestCallableStatement", // exclude.package.CONTAINS
				"com/mysql/jdbc/TestStatement" }; // lazy.retransform.packages
		for (String name : untouched) {
			byte[] bytes = TransformingLoader.classBytes(CL, name);
			assertSame(name, bytes, transformer.transform(CL, name, null, null, bytes));
		}
		// include.class and include.package win over the package exclusion
		assertFalse(TransformingLoader.hooks(transform(transformer, "demoapp/RunServlet")).isEmpty());
		assertFalse(TransformingLoader.hooks(transform(transformer, "demoapp/pojo/Calculator")).isEmpty());
		// without the exclude check every class is considered
		assertFalse(TransformingLoader.hooks(transform(new EgClassFileTransformer(false), "demoapp/RunFilter")).isEmpty());
	}

	@Test
	public void instrumentedClassesVerifyAndRunOnThisJdk() throws Exception {
		EgClassFileTransformer transformer = new EgClassFileTransformer(false);
		String[] names = { "demoapp/RunServlet", "demoapp/RunFilter", "demoapp/RunJsp", "demoapp/ServletPicker",
				"demoapp/pojo/Calculator", "demoapp/FakeHttpConnection", "org/hsqldb/jdbc/JDBCStatement",
				"org/apache/struts/action/ActionServlet" };
		for (String name : names) {
			byte[] out = transform(transformer, name);
			assertNotSame(name, TransformingLoader.classBytes(CL, name), out);
			StringWriter problems = new StringWriter();
			CheckClassAdapter.verify(new ClassReader(out), CL, false, new PrintWriter(problems));
			assertEquals(name, "", problems.toString());
		}

		// The JVM verifies them when they are defined and run. The join in ServletPicker needs the
		// common super class of two servlets, which EgByteCodeWriter must read through the loader
		// being transformed for: here a copy of the classes that only that loader knows.
		Map<String, byte[]> hidden = new HashMap<String, byte[]>();
		for (String name : new String[] { "Jobs", "RunJsp", "RunServlet", "ServletPicker" }) {
			ClassWriter writer = new ClassWriter(0);
			new ClassReader(TransformingLoader.classBytes(CL, "demoapp/" + name)).accept(new ClassRemapper(writer, new Remapper() {
				@Override
				public String map(String type) {
					return type.startsWith("demoapp/") ? "hidden/" + type.substring(8) : type;
				}
			}), 0);
			hidden.put("hidden/" + name, writer.toByteArray());
		}
		TransformingLoader loader = new TransformingLoader(transformer, hidden, "hidden.");
		Object picker = loader.newInstance("hidden.ServletPicker");
		assertEquals("Jasper JSP 2.3 Engine", picker.getClass().getMethod("info", boolean.class).invoke(picker, true));
		assertEquals("", picker.getClass().getMethod("info", boolean.class).invoke(picker, false));
		// and the class that ran was an instrumented one
		byte[] picked = transformer.transform(loader, "hidden/ServletPicker", null, null, hidden.get("hidden/ServletPicker"));
		assertFalse(TransformingLoader.hooks(picked).isEmpty());
	}
}
