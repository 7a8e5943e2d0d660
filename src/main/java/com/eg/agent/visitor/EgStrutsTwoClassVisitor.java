package com.eg.agent.visitor;

import com.eg.agent.adapter.EgServletFilterMethodAdviceAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Struts 2 filter dispatchers: doFilter is traced as a FILTER entry by the filter adapter.
 */
public class EgStrutsTwoClassVisitor extends EgMethodClassVisitor {

	public EgStrutsTwoClassVisitor(ClassVisitor cv, String className, ClassLoader loader, int classFileVersion) {
		super(cv, className, classFileVersion);
	}

	@Override
	MethodVisitor getAdapter(int access, MethodVisitor mv, String name, String desc) {
		return new EgServletFilterMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
	}
}
