package com.eg.agent.visitor;

import com.eg.agent.adapter.EgStructsMethodAdviceAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Struts 1 ActionServlet: its request methods taking (HttpServletRequest, HttpServletResponse)
 * are traced as STRUTS entries; the other methods are left as they are.
 */
public class EgStrutsClassVisitor extends EgMethodClassVisitor {

	public EgStrutsClassVisitor(ClassVisitor cv, String className, ClassLoader loader, int classFileVersion) {
		super(cv, className, classFileVersion);
	}

	@Override
	MethodVisitor getAdapter(int access, MethodVisitor mv, String name, String desc) {
		if (!desc.equals(EgServletClassVisitor.REQUEST_METHOD_DESC)) {
			return mv;
		}
		return new EgStructsMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
	}
}
