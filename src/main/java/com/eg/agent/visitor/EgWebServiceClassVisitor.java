package com.eg.agent.visitor;

import com.eg.agent.adapter.EgWebServiceMethodAdviceAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * SOAPConnection subclasses and javax.xml.rpc.Call implementers: the adapter traces call and
 * invoke as WEBSERVICE calls.
 */
public class EgWebServiceClassVisitor extends EgMethodClassVisitor {

	public EgWebServiceClassVisitor(ClassVisitor cv, String className, ClassLoader loader, int classFileVersion) {
		super(cv, className, classFileVersion);
	}

	@Override
	MethodVisitor getAdapter(int access, MethodVisitor mv, String name, String desc) {
		return new EgWebServiceMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
	}
}
