package com.eg.agent;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 1: the home folder is the folder of eg_jtm.jar on the agent's class path, also when its path
 * holds a space.
 */
public class AgentHomeTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theHomeIsTheFolderOfTheJarWhenItsPathHasASpace() throws Exception {
		File home = folder.newFolder("my home");
		File jar = new File(home, "eg_jtm.jar");
		new JarOutputStream(new FileOutputStream(jar), new Manifest()).close();
		// the class path loader of a 1.5 to 1.8 JVM, with the agent's classes and eg_jtm.jar
		URL classes = Agent.class.getProtectionDomain().getCodeSource().getLocation();
		URLClassLoader loader = new URLClassLoader(new URL[] { classes, jar.toURI().toURL() }, null);
		Field jtmHome = Class.forName(Agent.class.getName(), true, loader).getDeclaredField("jtmHome");
		jtmHome.setAccessible(true);
		assertEquals(home.getAbsolutePath(), jtmHome.get(null));
	}
}
