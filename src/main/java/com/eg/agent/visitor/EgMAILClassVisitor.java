package com.eg.agent.visitor;

import com.eg.agent.adapter.EgMAILMethodAdviceAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * javax.mail Transport and its subclasses: the adapter traces send and sendMessage as EMAIL calls.
 */
public class EgMAILClassVisitor extends EgMethodClassVisitor {

	public EgMAILClassVisitor(ClassVisitor cv, String className, ClassLoader loader, int classFileVersion) {
		super(cv, className, classFileVersion);
	}

	@Override
	MethodVisitor getAdapter(int access, MethodVisitor mv, String name, String desc) {
		// Every method with code reaches the adapter, which picks send and sendMessage.
		return new EgMAILMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
	}
}
