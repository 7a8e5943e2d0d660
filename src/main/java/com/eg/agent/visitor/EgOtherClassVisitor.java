package com.eg.agent.visitor;

import com.eg.agent.EgClassFileTransformer;
import com.eg.agent.adapter.EgPojoMethodAdviceAdapter;
import com.eg.agent.adapter.EgServletFilterMethodAdviceAdapter;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;

import java.util.ArrayList;

/**
 * Any other class: servlet filters, JDBC drivers and data sources outside the known driver
 * packages get their adapters; the rest is traced as POJO code only while POJO profiling is on
 * and the class is not listed in exclude.pojo.
 */
public class EgOtherClassVisitor extends EgSQLClassVisitor {

	private static final int FILTER = 7;
	private static final int POJO = 8;

	private static final String FILTER_INTERFACE = "javax/servlet/Filter";

	public EgOtherClassVisitor(ClassVisitor cv, String className, ArrayList superList, ArrayList allInterfaces,
			ClassLoader loader, int classFileVersion) {
		super(cv, className, superList, allInterfaces, loader, classFileVersion);
		// The constructor above has set kind from the JDBC interfaces; of those only drivers and
		// data sources are served here.
		if (allInterfaces != null && allInterfaces.contains(FILTER_INTERFACE)) {
			kind = FILTER;
		} else if (kind != DRIVER && kind != POOL) {
			boolean isPojo = PropsManager.isPojoTrack() && !EgClassFileTransformer.isClassPresentExcludePojo(className);
			kind = isPojo ? POJO : NONE;
		}
	}

	/**
	 * Decided in the constructor, so transform can read it before the class is visited.
	 */
	public boolean isByteCodeChanged() {
		return kind != NONE;
	}

	@Override
	MethodVisitor getAdapter(int access, MethodVisitor mv, String name, String desc) {
		if (kind == FILTER) {
			return new EgServletFilterMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
		} else if (kind == POJO) {
			return new EgPojoMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
		}
		return super.getAdapter(access, mv, name, desc);
	}
}
