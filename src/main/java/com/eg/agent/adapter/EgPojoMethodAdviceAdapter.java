/*
 * Wraps every method it is given, with no name or descriptor filter, in RootTracer calls.
 * pojoMethodBegin runs on entry and its boolean is kept in a new local; pojoMethodEnd runs at each
 * exit with that flag and the exit opcode. Normal returns reach onFinally through onMethodExit.
 * Thrown exceptions reach it through a catch-any handler added in visitMaxs, which passes a copy
 * of the exception to recordPOJOException and then rethrows the original.
 */
package com.eg.agent.adapter;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgPojoMethodAdviceAdapter extends AdviceAdapter {

	private String methodName;
	private String className;
	private String description;
	private int classFileVersion;
	/**
	 * Index from newLocal, used unchanged because the instructions are written to mv directly.
	 */
	private int okFlag = newLocal(Type.BOOLEAN_TYPE);
	Label startFinally = new Label();

	public EgPojoMethodAdviceAdapter(final int access, MethodVisitor mv, final String methodName,
			final String description, String className, int classFileVersion) {
		super(Opcodes.ASM5, mv, access, methodName, description);
		this.className = className;
		this.methodName = methodName;
		this.description = description;
		this.classFileVersion = classFileVersion;
		if (PropsManager.jtmDebugEnabled) {
			JTMLog.debugLogger.info(new StringBuilder(" [POJO MethodAdviceAdapter] :").append(className)
					.append(" \t ").append(methodName).append(" \t  ").append(description).toString());
		}
	}

	@Override
	public void visitCode() {
		super.visitCode();
		// Placed after super.visitCode() and the entry hook it triggers, so the handler range
		// begins after pojoMethodBegin.
		mv.visitLabel(startFinally);
	}

	@Override
	protected void onMethodEnter() {
		
			// The flag is cleared so the local holds a value, then overwritten by
			// pojoMethodBegin's result.
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,  "com/eg/agent/trace/RootTracer",
					"pojoMethodBegin", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
					false);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		
	}

	@Override
	protected void onMethodExit(int opcode) {
		// 异常退出由visitMaxs中添加的finally处理块处理
		if (opcode != Opcodes.ATHROW) {
			onFinally(opcode);
		}
	}

	// 模拟onMethodExit方法插入字节码
	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		Label endFinally = new Label();

		// A null type makes this catch-any; it is registered after the body's own handlers, so
		// those still match first.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		onFinally(Opcodes.ATHROW);
		mv.visitInsn(Opcodes.ATHROW);
		super.visitMaxs(maxStack, maxLocals);
	}

	private void onFinally(int opcode) {
			// Example: a void method returning normally passes RETURN (177) to pojoMethodEnd; a
			// throw passes ATHROW (191), after recordPOJOException has consumed the duplicated
			// exception.
			if (opcode == Opcodes.ATHROW) {
				mv.visitInsn(Opcodes.DUP);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC,  "com/eg/agent/trace/RootTracer", "recordPOJOException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
			}
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				mv.visitLdcInsn(opcode);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC,  "com/eg/agent/trace/RootTracer", "pojoMethodEnd",
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
	
	}
}
