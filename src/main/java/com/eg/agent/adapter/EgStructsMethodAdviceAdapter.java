/*
 * Instruments a method so that each call reports its start and end through RootTracer's structs
 * hooks, passing the first argument at entry. The begin hook's boolean result is kept in a new
 * local and handed to the end hook on every exit. Normal returns are covered by onMethodExit.
 * Thrown exits are covered by a catch-all handler added in visitMaxs, which first records the
 * exception and then rethrows it.
 */
package com.eg.agent.adapter;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgStructsMethodAdviceAdapter extends AdviceAdapter {

	private String methodName;
	private String className;
	private String description;

	private int classFileVersion;

	/**
	 * Remapped local holding the begin hook's result. It is set to false first and then
	 * overwritten by that result.
	 */
	private int okFlag = newLocal(Type.BOOLEAN_TYPE);
	Label startFinally = new Label();

	public EgStructsMethodAdviceAdapter(int access, MethodVisitor mv, String name, String descriptor, String className,
			int classFileVersion) {
		super(Opcodes.ASM5, mv, access, name, descriptor);

		this.className = className;
		this.methodName = name;
		this.description = descriptor;
		this.classFileVersion = classFileVersion;

		
			if (PropsManager.jtmDebugEnabled)
				JTMLog.debugLogger
						.info(new StringBuilder("[Structs MethodAdviceAdapter] :").append(className).append(" \t ")
								.append(name).append(" \t  ").append(descriptor).toString());
		
	}

	@Override
	public void visitCode() {
		super.visitCode();
		// For non-constructors this lands after the entry advice, so okFlag is already stored
		// whenever the handler runs.
		mv.visitLabel(startFinally);
	}

	@Override
	protected void onMethodEnter() {

		mv.visitInsn(Opcodes.ICONST_0);
		mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		mv.visitVarInsn(Opcodes.ALOAD, 1);
		mv.visitLdcInsn(className);
		mv.visitLdcInsn(methodName);
		mv.visitLdcInsn(description);
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "structsDoMethodBegin",
				"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
		mv.visitVarInsn(Opcodes.ISTORE, okFlag);

	}

	@Override
	protected void onMethodExit(int opcode) {
		// Exceptions, including explicit throws, reach the handler from visitMaxs instead, so each
		// exit is reported once.
		if (opcode != Opcodes.ATHROW) {
			onFinally(opcode);
		}
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		// catch-all handler over the whole method body: report, then rethrow
		Label endFinally = new Label();
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);

		onFinally(Opcodes.ATHROW);

		mv.visitInsn(Opcodes.ATHROW);

		super.visitMaxs(maxStack, maxLocals);
	}

	private void onFinally(int opcode) {

		if (opcode == Opcodes.ATHROW) {
			// The handler is entered with only the throwable on the stack. DUP lets the exception
			// hook consume one copy while the other stays for the rethrow.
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
		// Normal exits pass their return opcode, such as Opcodes.IRETURN, while the handler passes
		// Opcodes.ATHROW.
		mv.visitLdcInsn(opcode);
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "structsDoMethodEnd",
				"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);

	}

}
