package com.eg.agent.visitor;

import com.eg.agent.adapter.EgServletMethodAdviceAdapter;
import com.eg.jtm.JTMConstants;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * HttpServlet subclasses: service and the doXxx methods taking (HttpServletRequest,
 * HttpServletResponse) are traced as the request's entry; the other methods go through the same
 * adapter as POJOs, which traces them only while POJO profiling is on.
 */
public class EgServletClassVisitor extends EgMethodClassVisitor {

	static final String REQUEST_METHOD_DESC = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

	public EgServletClassVisitor(ClassVisitor cv, String className, ClassLoader loader, int classFileVersion) {
		super(cv, className, classFileVersion);
	}

	@Override
	MethodVisitor getAdapter(int access, MethodVisitor mv, String name, String desc) {
		boolean isRequestMethod = desc.equals(REQUEST_METHOD_DESC) && (name.equals("service") || name.startsWith("do"));
		return new EgServletMethodAdviceAdapter(access, mv, name, desc, className,
				isRequestMethod ? JTMConstants.HttpServlet : JTMConstants.Pojo, classFileVersion);
	}
}
