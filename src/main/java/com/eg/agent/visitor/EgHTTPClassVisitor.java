/*
 * Wraps each method with code in a URL connection class in EgHTTPMethodAdviceAdapter, which
 * receives the method's access flags, name and descriptor along with the class name and class file
 * version.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.EgHTTPMethodAdviceAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * URL connection classes: the adapter traces connect() as an HTTP call.
 */
public class EgHTTPClassVisitor extends EgMethodClassVisitor {

	public EgHTTPClassVisitor(ClassVisitor cv, String className, ClassLoader loader, int classFileVersion) {
		super(cv, className, classFileVersion);
	}

	@Override
	MethodVisitor getAdapter(int access, MethodVisitor mv, String name, String desc) {
		return new EgHTTPMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
	}
}
