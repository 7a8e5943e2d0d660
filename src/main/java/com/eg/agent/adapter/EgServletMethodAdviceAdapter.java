/*
 * Instruments a servlet or plain method so that each call reports its start and end to RootTracer.
 * When servletType equals JTMConstants.HttpServlet, the HTTP hooks are emitted. Otherwise the POJO
 * hooks are emitted, but only when PropsManager.isPojoTrack() is true; if it is false, the
 * catch-all handler just rethrows. The begin hook's boolean result is kept in a new local and
 * handed to the end hook, both before each normal return and from the handler added in visitMaxs.
 */
package com.eg.agent.adapter;

import com.eg.jtm.JTMConstants;
import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgServletMethodAdviceAdapter extends AdviceAdapter {

	private String methodName;
	private String className;
	private String description;

	private boolean isHttp = false;

	private int classFileVersion;

	/**
	 * Allocated through the LocalVariablesSorter base, so the slot is remapped past the method's
	 * own locals. It holds the begin hook's result for every later hook.
	 */
	private int okFlag = newLocal(Type.BOOLEAN_TYPE);
	Label startFinally = new Label();

	public EgServletMethodAdviceAdapter(int access, MethodVisitor mv, String name, String descriptor, String className,
			String servletType, int classFileVersion) {
		super(Opcodes.ASM5, mv, access, name, descriptor);

		this.className = className;
		this.methodName = name;
		this.description = descriptor;
		this.classFileVersion = classFileVersion;

		if (servletType.equals(JTMConstants.HttpServlet)) {
			isHttp = true;
		} else {
			isHttp = false;
		}

		if (PropsManager.jtmDebugEnabled)
			JTMLog.debugLogger
					.info(new StringBuilder(" [HTTP-Servlet MethodAdviceAdapter] :").append(className).append(" \t ")
							.append(name).append(" \t  ").append(descriptor).toString());
	}

	@Override
	public void visitCode() {
		super.visitCode();
		// For non-constructors, AdviceAdapter.visitCode runs onMethodEnter first, so this label
		// follows the entry advice. The catch-all range therefore starts after okFlag is stored,
		// and the handler can read it.
		mv.visitLabel(startFinally);
	}

	@Override
	protected void onMethodEnter() {
		if (isHttp) {
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			// Slot 1 is the first argument of an instance method, since slot 0 is this.
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "httpServletDoMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);

		} else {

			if (PropsManager.isPojoTrack()) {

				mv.visitInsn(Opcodes.ICONST_0);
				mv.visitVarInsn(Opcodes.ISTORE, okFlag);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "pojoMethodBegin",
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
				mv.visitVarInsn(Opcodes.ISTORE, okFlag);

			}

		}

	}

	@Override
	protected void onMethodExit(int opcode) {
		// Thrown exits, including explicit throw instructions, are caught by the handler from
		// visitMaxs. Reporting them here as well would report them twice.
		if (opcode != Opcodes.ATHROW) {
			onFinally(opcode);
		}
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		// catch-all handler over the whole method body: report, then rethrow
		Label endFinally = new Label();
		// A null type catches every throwable. The range ends at the handler's own label, so the
		// handler code lies outside it.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);

		onFinally(Opcodes.ATHROW);

		mv.visitInsn(Opcodes.ATHROW);

		super.visitMaxs(maxStack, maxLocals);
	}

	private void onFinally(int opcode) {
		if (isHttp) {

			if (opcode == Opcodes.ATHROW) {
				// Handler stack trace: [t] becomes [t, t] after DUP. The exception hook consumes
				// one t plus four values, and the end hook pops its own five, which leaves [t] for
				// the rethrow.
				mv.visitInsn(Opcodes.DUP);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordEntryPointException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
			}

			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitVarInsn(Opcodes.ILOAD, okFlag);
			// The exit opcode is passed as an int, for example Opcodes.RETURN for a void return or
			// Opcodes.ATHROW from the handler.
			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "httpServletDoMethodEnd",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);

		} else {

			if (PropsManager.isPojoTrack()) {

				if (opcode == Opcodes.ATHROW) {
					mv.visitInsn(Opcodes.DUP);
					mv.visitLdcInsn(className);
					mv.visitLdcInsn(methodName);
					mv.visitLdcInsn(description);
					mv.visitVarInsn(Opcodes.ILOAD, okFlag);
					mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
							"recordPOJOException",
							"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
				}

				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				mv.visitLdcInsn(opcode);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "pojoMethodEnd",
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);

			}

		}

	}

}
