package com.eg.agent.visitor;

import com.eg.agent.adapter.EgWebServiceMethodAdviceAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * SOAPConnection subclasses and javax.xml.rpc.Call implementers: the adapter traces call and
 * invoke as WEBSERVICE calls.
 */
public class EgWebServiceClassVisitor extends ClassVisitor {

	private String className;
	private int classFileVersion;

	public EgWebServiceClassVisitor(ClassVisitor cv, String className, ClassLoader loader, int classFileVersion) {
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
		return new EgWebServiceMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
	}
}
