package com.eg.agent.visitor;

import com.eg.agent.EgClassFileTransformer;
import com.eg.agent.adapter.EgPojoMethodAdviceAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * Traces every method of a plain class (one that extends Object only) as a POJO call, unless the
 * class is listed in exclude.pojo.
 */
public class EgPojoClassVisitor extends ClassVisitor {

	private String className;
	private int classFileVersion;
	private boolean byteCodeChanged;

	public EgPojoClassVisitor(ClassVisitor cv, String className, ClassLoader loader, int classFileVersion) {
		super(Opcodes.ASM9, cv);
		this.className = className;
		this.classFileVersion = classFileVersion;
		this.byteCodeChanged = !EgClassFileTransformer.isClassPresentExcludePojo(className);
	}

	public boolean isByteCodeChanged() {
		return byteCodeChanged;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Constructors and static initialisers are never wrapped: the catch-all would cover the
		// super() call. Abstract and native methods have no code.
		if (!byteCodeChanged || mv == null || name.startsWith("<") || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
			return mv;
		}
		return new EgPojoMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
	}
}
