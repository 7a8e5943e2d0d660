package com.eg.agent.visitor;

import com.eg.agent.adapter.EgServletMethodAdviceAdapter;
import com.eg.jtm.JTMConstants;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Hands every method of a GenericServlet subclass to the servlet adapter with the GENERICSERVLET type.
 */
public class EgGenericServletClassVisitor extends EgMethodClassVisitor {

	public EgGenericServletClassVisitor(ClassVisitor cv, String className, ClassLoader loader, int classFileVersion) {
		super(cv, className, classFileVersion);
	}

	@Override
	MethodVisitor getAdapter(int access, MethodVisitor mv, String name, String desc) {
		// Every method with code, init and service included, reaches the adapter as
		// GENERICSERVLET.
		return new EgServletMethodAdviceAdapter(access, mv, name, desc, className, JTMConstants.GenericServlet, classFileVersion);
	}
}
