package com.eg.agent.visitor;

import com.eg.agent.EgClassFileTransformer;
import com.eg.agent.adapter.EgPojoMethodAdviceAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Traces every method of a plain class (one that extends Object only) as a POJO call, unless the
 * class is listed in exclude.pojo.
 */
public class EgPojoClassVisitor extends EgMethodClassVisitor {

	private boolean byteCodeChanged;

	public EgPojoClassVisitor(ClassVisitor cv, String className, ClassLoader loader, int classFileVersion) {
		super(cv, className, classFileVersion);
		this.byteCodeChanged = !EgClassFileTransformer.isClassPresentExcludePojo(className);
	}

	public boolean isByteCodeChanged() {
		return byteCodeChanged;
	}

	@Override
	MethodVisitor getAdapter(int access, MethodVisitor mv, String name, String desc) {
		if (!byteCodeChanged) {
			return mv;
		}
		return new EgPojoMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
	}
}
