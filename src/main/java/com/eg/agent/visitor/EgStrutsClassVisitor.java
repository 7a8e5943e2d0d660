package com.eg.agent.visitor;

import com.eg.agent.adapter.EgStructsMethodAdviceAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * Struts 1 ActionServlet: its request methods taking (HttpServletRequest, HttpServletResponse)
 * are traced as STRUTS entries; the other methods are left as they are.
 */
public class EgStrutsClassVisitor extends ClassVisitor {

	private String className;
	private int classFileVersion;

	public EgStrutsClassVisitor(ClassVisitor cv, String className, ClassLoader loader, int classFileVersion) {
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
		if (!desc.equals(EgServletClassVisitor.REQUEST_METHOD_DESC)) {
			return mv;
		}
		return new EgStructsMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
	}
}
