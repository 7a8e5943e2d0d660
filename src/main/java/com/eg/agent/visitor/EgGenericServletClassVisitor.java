package com.eg.agent.visitor;

import com.eg.agent.adapter.EgServletMethodAdviceAdapter;
import com.eg.jtm.JTMConstants;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * Hands every method of a GenericServlet subclass to the servlet adapter with the GENERICSERVLET type.
 */
public class EgGenericServletClassVisitor extends ClassVisitor {

	private String className;
	private int classFileVersion;

	public EgGenericServletClassVisitor(ClassVisitor cv, String className, ClassLoader loader, int classFileVersion) {
		super(Opcodes.ASM9, cv);
		this.className = className;
		this.classFileVersion = classFileVersion;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Constructors, static initialisers, abstract and native methods are left as they are.
		if (mv == null || name.startsWith("<") || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
			return mv;
		}
		return new EgServletMethodAdviceAdapter(access, mv, name, desc, className, JTMConstants.GenericServlet, classFileVersion);
	}
}
