package com.eg.agent.visitor;

import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * What the class visitors share: each method with code is handed to the adapter its visitor
 * chooses. Constructors and static initialisers are never wrapped, since the adapters' catch-all
 * would cover the super() call; abstract and native methods have no code. The API level accepts
 * the class files of the running JDK (nest members, records ...).
 */
abstract class EgMethodClassVisitor extends ClassVisitor {

	String className;
	int classFileVersion;

	EgMethodClassVisitor(ClassVisitor cv, String className, int classFileVersion) {
		// The API level bounds which class file features the visitor accepts.
		super(Opcodes.ASM9, cv);
		this.className = className;
		this.classFileVersion = classFileVersion;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		// mv is the next visitor's. When it is null the method is dropped further down, so no
		// adapter is made.
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Names starting with '<' are only <init> and <clinit>.
		if (mv == null || name.startsWith("<") || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
			return mv;
		}
		return getAdapter(access, mv, name, desc);
	}

	/**
	 * The adapter for one method, or mv itself to leave the method as it is.
	 */
	abstract MethodVisitor getAdapter(int access, MethodVisitor mv, String name, String desc);
}
