package com.eg.agent.visitor;

import com.eg.agent.adapter.EgServletMethodAdviceAdapter;
import com.eg.jtm.JTMConstants;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * HttpServlet subclasses: service and the doXxx methods taking (HttpServletRequest,
 * HttpServletResponse) are traced as the request's entry; the other methods go through the same
 * adapter as POJOs, which traces them only while POJO profiling is on.
 */
public class EgServletClassVisitor extends ClassVisitor {

	static final String REQUEST_METHOD_DESC = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

	private String className;
	private int classFileVersion;

	public EgServletClassVisitor(ClassVisitor cv, String className, ClassLoader loader, int classFileVersion) {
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
		boolean isRequestMethod = desc.equals(REQUEST_METHOD_DESC) && (name.equals("service") || name.startsWith("do"));
		return new EgServletMethodAdviceAdapter(access, mv, name, desc, className,
				isRequestMethod ? JTMConstants.HttpServlet : JTMConstants.Pojo, classFileVersion);
	}
}
