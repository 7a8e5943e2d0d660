/*
 * Rewrites selected JDBC statement methods so that each call reports to RootTracer on entry and on
 * every way out. The constructor sorts the method by name and descriptor into one of three kinds,
 * or none. onMethodEnter emits the matching begin call and keeps its boolean result in a new
 * local. onFinally emits the matching end call; it is reached from onMethodExit for normal returns
 * and from a catch-all handler that visitMaxs appends for exceptions. The begin result held in
 * okFlag goes to every end and exception call of that method, so both halves must branch on the
 * same kind.
 */
package com.eg.agent.adapter;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgSQLPreparedStatmentMethodAdviceAdapter extends AdviceAdapter {
	private String methodName;
	private String className;
	private String description;
	/**
	 * At most one of these three flags ends up true, because the constructor tests them in a
	 * single if-else chain; with none set, no tracer calls are emitted.
	 */
	private boolean isJdbc = false;
	private boolean isSQL = false;
	private boolean isSQLParameter = false;
	private int classFileVersion;
	/**
	 * Slot of a fresh boolean local from AdviceAdapter's local remapping; field initializers run
	 * after the superclass constructor, so the remapper is ready here.
	 */
	private int okFlag = newLocal(Type.BOOLEAN_TYPE);

	private static final String INTERFACE_STATMENT_CANCEL_METHOD_DESC = "()V";
	private static final String INTERFACE_STATMENT_CLOSE_METHOD_DESC = "()V";
	private static final String INTERFACE_STATMENT_GETRESULTSET_METHOD_DESC = "()Ljava/sql/ResultSet;";
	private static final String INTERFACE_STATMENT_EXECUTEBATCH_METHOD_DESC = "()[I";

	private static final String INTERFACE_STATMENT_EXECUTE0_METHOD_DESC = "()Z";
	private static final String INTERFACE_STATMENT_EXECUTE1_METHOD_DESC = "(Ljava/lang/String;)Z";
	private static final String INTERFACE_STATMENT_EXECUTE2_METHOD_DESC = "(Ljava/lang/String;I)Z";
	private static final String INTERFACE_STATMENT_EXECUTE3_METHOD_DESC = "(Ljava/lang/String;[I)Z";
	private static final String INTERFACE_STATMENT_EXECUTE4_METHOD_DESC = "(Ljava/lang/String;[Ljava/lang/String;)Z";

	private static final String INTERFACE_STATMENT_EXECUTEUPDATE0_METHOD_DESC = "()I";
	private static final String INTERFACE_STATMENT_EXECUTEUPDATE1_METHOD_DESC = "(Ljava/lang/String;)I";
	private static final String INTERFACE_STATMENT_EXECUTEUPDATE2_METHOD_DESC = "(Ljava/lang/String;I)I";
	private static final String INTERFACE_STATMENT_EXECUTEUPDATE3_METHOD_DESC = "(Ljava/lang/String;[I)I";
	private static final String INTERFACE_STATMENT_EXECUTEUPDATE4_METHOD_DESC = "(Ljava/lang/String;[Ljava/lang/String;)I";

	private static final String INTERFACE_STATMENT_EXECUTEQUERY1_METHOD_DESC = "()Ljava/sql/ResultSet;";
	private static final String INTERFACE_STATMENT_EXECUTEQUERY2_METHOD_DESC = "(Ljava/lang/String;)Ljava/sql/ResultSet;";

	private static final String INTERFACE_STATMENT_ADDBATCH1_METHOD_DESC = "()V";
	private static final String INTERFACE_STATMENT_ADDBATCH2_METHOD_DESC = "(Ljava/lang/String;)V";

	/**
	 * Marks the first instruction after the entry advice; visitMaxs uses it as the start of the
	 * catch-all range.
	 */
	Label startFinally = new Label();

	public EgSQLPreparedStatmentMethodAdviceAdapter(int access,
			MethodVisitor mv, String name, String desc, String className,
			int classFileVersion) {
		super(Opcodes.ASM5, mv, access, name, desc);
		this.className = className;
		this.methodName = name;
		this.description = desc;
		this.classFileVersion = classFileVersion;
		isJdbc = false;
		isSQL = false;
		isSQLParameter = false;
		// Common Statment
		if (this.methodName.equals("close")
				&& this.description.equals(INTERFACE_STATMENT_CLOSE_METHOD_DESC)) {
			isJdbc = true;
		} else if (this.methodName.equals("cancel")
				&& this.description
						.equals(INTERFACE_STATMENT_CANCEL_METHOD_DESC)) {
			isJdbc = true;
		} else if (this.methodName.equals("getResultSet")
				&& this.description
						.equals(INTERFACE_STATMENT_GETRESULTSET_METHOD_DESC)) {
			isJdbc = true;
		} else if (this.methodName.equals("executeBatch")
				&& this.description
						.equals(INTERFACE_STATMENT_EXECUTEBATCH_METHOD_DESC)) {
			isJdbc = true;
		} else if (this.methodName.equals("execute")) {
			if (this.description.equals(INTERFACE_STATMENT_EXECUTE0_METHOD_DESC)) {
				isSQL = true;
			} else if (this.description
					.equals(INTERFACE_STATMENT_EXECUTE1_METHOD_DESC)
					|| this.description
							.equals(INTERFACE_STATMENT_EXECUTE2_METHOD_DESC)
					|| this.description
							.equals(INTERFACE_STATMENT_EXECUTE3_METHOD_DESC)
					|| this.description
							.equals(INTERFACE_STATMENT_EXECUTE4_METHOD_DESC)) {
				isSQLParameter = true;
			}
		} else if (this.methodName.equals("executeUpdate")) {
			if (this.description.equals(INTERFACE_STATMENT_EXECUTEUPDATE0_METHOD_DESC)) {
				isSQL = true;
			} else if (this.description
					.equals(INTERFACE_STATMENT_EXECUTEUPDATE1_METHOD_DESC)
					|| this.description
							.equals(INTERFACE_STATMENT_EXECUTEUPDATE2_METHOD_DESC)
					|| this.description
							.equals(INTERFACE_STATMENT_EXECUTEUPDATE3_METHOD_DESC)
					|| this.description
							.equals(INTERFACE_STATMENT_EXECUTEUPDATE4_METHOD_DESC)) {
				isSQLParameter = true;
			}
		} else if (this.methodName.equals("executeQuery")) {
			if (this.description.equals(INTERFACE_STATMENT_EXECUTEQUERY1_METHOD_DESC)) {
				isSQL = true;
			} else if (this.description
					.equals(INTERFACE_STATMENT_EXECUTEQUERY2_METHOD_DESC)) {
				isSQLParameter = true;
			}
		} else if (this.methodName.equals("addBatch")) {
			if (this.description.equals(INTERFACE_STATMENT_ADDBATCH1_METHOD_DESC)) {
				isSQL = true;
			} else if (this.description
					.equals(INTERFACE_STATMENT_ADDBATCH2_METHOD_DESC)) {
				isSQLParameter = true;
			}
		}

		// The debug line reports the class, method, descriptor and two of the flags.
		if (PropsManager.jtmDebugEnabled) {
			JTMLog.debugLogger
					.info(new StringBuilder(
							" [SQL-Prepared Statment MethodAdviceAdapter] :")
							.append(className).append(" \t ")
							.append(methodName).append(" \t  ")
							.append(description).append("  isSQL :")
							.append(isSQL).append("  isJdbc : ").append(isJdbc)
							.toString());
		}
	}

	/**
	 * startFinally is placed right after super.visitCode, which has already emitted the entry
	 * advice, so the begin call lies outside the protected range.
	 */
	public void visitCode() {
		super.visitCode();
		mv.visitLabel(startFinally);
	}

	/**
	 * AdviceAdapter emits this at the start of the body; each branch zeroes okFlag, pushes the
	 * arguments for a RootTracer begin call and stores the returned boolean back into okFlag.
	 */
	protected void onMethodEnter() {
		if (isSQL) {
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(ISTORE, okFlag);
			// Local 0 is the receiving statement object.
			mv.visitVarInsn(ALOAD, 0);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
					"jtdsCallableOrPreparedStatmentMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(ISTORE, okFlag);
		} else if (isSQLParameter) {
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(ISTORE, okFlag);
			mv.visitVarInsn(ALOAD, 0);
			// Local 1 is the first argument, which is the String SQL text in every descriptor that
			// sets isSQLParameter.
			mv.visitVarInsn(ALOAD, 1);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
					"jtdsStatmentMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(ISTORE, okFlag);
		} else if (isJdbc) {
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(ISTORE, okFlag);
			mv.visitVarInsn(ALOAD, 0);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
					"jdbcStatmentMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(ISTORE, okFlag);
		}
	}

	/**
	 * AdviceAdapter calls this before each return and throw instruction. Explicit throws are
	 * skipped because they lie inside the catch-all range, and its handler already emits the end
	 * call, so handling them here as well would run it twice.
	 */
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
		// This runs once after the last original instruction, so the handler sits after all body
		// code; a try-catch with a null type catches any Throwable raised between startFinally and
		// endFinally.
		Label endFinally = new Label();
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		// On entry to the handler the exception is the only stack item; onFinally(ATHROW) reports
		// it and the following ATHROW rethrows the same object.
		onFinally(ATHROW);
		mv.visitInsn(ATHROW);
		super.visitMaxs(maxStack, maxLocals);
	}

	/**
	 * The end call receives okFlag and the exit opcode. For example, it gets 172 (IRETURN) for a
	 * normal return from execute, or 191 (ATHROW) when emitted from the handler.
	 */
	private void onFinally(int opcode) {
		if (isSQL || isJdbc || isSQLParameter) {
			if (opcode == ATHROW) {
				// DUP gives recordSQLException its own copy of the exception to consume, leaving
				// the original on the stack for the rethrow.
				mv.visitInsn(DUP);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(ILOAD, okFlag);
				mv.visitMethodInsn(INVOKESTATIC,
						"com/eg/agent/trace/RootTracer",
						"recordSQLException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
			}
			if (isSQL) {

				// Each end call returns void and pops only the arguments it pushed, so a return
				// value already on the stack stays in place for the return instruction.
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(ILOAD, okFlag);
				mv.visitLdcInsn(opcode);
				mv.visitMethodInsn(INVOKESTATIC,
						"com/eg/agent/trace/RootTracer",
						"jtdsCallableOrPreparedStatmentMethodEnd",
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
			} else if (isSQLParameter) {
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(ILOAD, okFlag);
				mv.visitLdcInsn(opcode);
				mv.visitMethodInsn(INVOKESTATIC,
						"com/eg/agent/trace/RootTracer",
						"jtdsStatmentMethodEnd",
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
			} else if (isJdbc) {
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(ILOAD, okFlag);
				mv.visitLdcInsn(opcode);
				mv.visitMethodInsn(INVOKESTATIC,
						"com/eg/agent/trace/RootTracer",
						"jdbcStatmentMethodEnd",
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
			}
		}
	}
}
