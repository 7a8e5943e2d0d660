package com.eg.stubs;

import java.lang.instrument.Instrumentation;

/**
 * STAND-IN for a Java 8 JVM. The agent monitors only on a 1.5 to 1.8 JVM (the second dotted token
 * of java.version must be 5 or more), and these machines have JDK 17 and 25 only. Given first on
 * the command line, before the agent, this premain makes java.version read as a 1.8 version and
 * does nothing else.
 */
public class Jdk8StandIn {

	public static void premain(String agentArgs, Instrumentation inst) {
		// Only java.version changes; java.specification.version stays, for example 17, unlike on
		// Java 8.
		System.setProperty("java.version", "1.8.0_" + Runtime.version().feature());
	}
}
