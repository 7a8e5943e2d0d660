/*
 * Wraps servlet filter methods with RootTracer calls. A doFilter with the (ServletRequest,
 * ServletResponse, FilterChain) descriptor gets doFilter begin and end calls plus an entry-point
 * exception record. When pojo tracking is on, any other method visited here gets the pojo begin,
 * end and exception calls instead. The begin result is kept in okFlag and passed to each exit
 * call, and the inline-return plus catch-all-handler layout used by the SQL adapters sends exits
 * by return and by exception through onFinally.
 */
package com.eg.agent.adapter;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgServletFilterMethodAdviceAdapter extends AdviceAdapter {
	private String methodName;
	private String className;
	private String description;
	/**
	 * True only when the name and the full descriptor both match the doFilter signature.
	 */
	private boolean doFilterMethodMatch;
	private int classFileVersion;
	private int okFlag = newLocal(Type.BOOLEAN_TYPE);

	private static final String INTERFACE_FILTER_DOFILTER_METHOD_DESC = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V";

	Label startFinally = new Label();

	public EgServletFilterMethodAdviceAdapter(int access, MethodVisitor mv,
			String name, String desc, String className, int classFileVersion) {
		super(Opcodes.ASM5, mv, access, name, desc);
		this.className = className;
		this.methodName = name;
		this.description = desc;
		this.classFileVersion = classFileVersion;
		if (this.methodName.equals("doFilter")
				&& this.description
						.equals(INTERFACE_FILTER_DOFILTER_METHOD_DESC)) {
			doFilterMethodMatch = true;
		} else {
			doFilterMethodMatch = false;
		}
		
		if (PropsManager.jtmDebugEnabled) {
			JTMLog.debugLogger.info(new StringBuilder(
					" [ServletFilter MethodAdviceAdapter] :").append(className)
					.append(" \t ").append(methodName).append(" \t  ")
					.append(description).toString());
		}
	}

	public void visitCode() {
		super.visitCode();
		mv.visitLabel(startFinally);
	}

	/**
	 * isPojoTrack is read while the method is being rewritten, not when it later runs, so its
	 * value at instrumentation time decides whether pojo calls are emitted.
	 */
	protected void onMethodEnter() {
		if (doFilterMethodMatch) {
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(ISTORE, okFlag);
			// Local 1 is the ServletRequest argument, passed as the begin call's object.
			mv.visitVarInsn(ALOAD, 1);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
					"doFilterMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(ISTORE, okFlag);
		} 
		else if(PropsManager.isPojoTrack()){
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(ISTORE, okFlag);
			// The pojo begin call takes no object reference, only the three strings.
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
					"pojoMethodBegin",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(ISTORE, okFlag);
		}
	}

	protected void onMethodExit(int opcode) {
		if (opcode != Opcodes.ATHROW) {
			onFinally(opcode);
		}
	}

	/*
	 * try-finally at the same time. with ATHROW, to make sure that after the
	 * inserted and other code, the ATHROW result the method exit. with finally,
	 * to make sure all 'return' are covered.
	 */
	public void visitMaxs(int maxStack, int maxLocals) {
		// The handler covers everything from startFinally to this point; if the method has no
		// match and pojo tracking is off, it only rethrows.
		Label endFinally = new Label();
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		onFinally(ATHROW);
		mv.visitInsn(ATHROW);
		super.visitMaxs(maxStack, maxLocals);
	}

	/**
	 * The branch test mirrors onMethodEnter, with isPojoTrack queried again here. The end call
	 * gets the exit opcode, for example 177 (RETURN) for doFilter's void return.
	 */
	private void onFinally(int opcode) {
		if (doFilterMethodMatch) {
			if (opcode == ATHROW) {
				mv.visitInsn(DUP);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(ILOAD, okFlag);
				mv.visitMethodInsn(INVOKESTATIC,
						"com/eg/agent/trace/RootTracer",
						"recordEntryPointException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
			}
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitVarInsn(ILOAD, okFlag);
			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
					"doFilterMethodEnd",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
		}
		else if(PropsManager.isPojoTrack()){
			if (opcode == ATHROW) {
				// As in the doFilter branch, DUP lets recordPOJOException consume a copy while the
				// original stays on the stack for the rethrow.
				mv.visitInsn(DUP);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(ILOAD, okFlag);
				mv.visitMethodInsn(INVOKESTATIC,
						"com/eg/agent/trace/RootTracer",
						"recordPOJOException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
			}
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitVarInsn(ILOAD, okFlag);
			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
					"pojoMethodEnd",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
		}
	}
}
