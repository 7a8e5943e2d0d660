package com.eg.agent.visitor;

import com.eg.agent.adapter.EgJSPMethodAdviceAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * JSP page classes: _jspService is the request's entry; the other methods only get the adapter's
 * rethrowing catch-all.
 */
public class EgJSPClassVisitor extends EgMethodClassVisitor {

	public EgJSPClassVisitor(ClassVisitor cv, String className, ClassLoader loader, int classFileVersion) {
		super(cv, className, classFileVersion);
	}

	@Override
	MethodVisitor getAdapter(int access, MethodVisitor mv, String name, String desc) {
		// The entry flag goes by name alone, so every method named _jspService gets it.
		return new EgJSPMethodAdviceAdapter(access, mv, name, desc, className, name.equals("_jspService"), classFileVersion);
	}
}
