/*
 * Adds RootTracer begin and end calls around plain JDBC statement methods, using the same entry,
 * inline-exit and catch-all layout as the prepared-statement adapter above. Only two kinds exist
 * here: methods whose first parameter is the SQL String set isSQL, and close, cancel, getResultSet
 * and executeBatch set isJdbc. The no-argument execute, executeUpdate, executeQuery and addBatch
 * match nothing and get no tracer calls. The begin result kept in okFlag is passed to every end
 * and exception call of the same method.
 */
package com.eg.agent.adapter;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgSQLStatmentMethodAdviceAdapter extends AdviceAdapter {
	private String methodName;
	private String className;
	private String description;
	/**
	 * Boolean local allocated through AdviceAdapter's remapping; it is created after the
	 * superclass constructor has run, so allocation is possible at this point.
	 */
	private int okFlag = newLocal(Type.BOOLEAN_TYPE);
	private boolean isJdbc = false;
	private boolean isSQL = false;
	private int classFileVersion;

	private static final String INTERFACE_STATMENT_CANCEL_METHOD_DESC = "()V";
	private static final String INTERFACE_STATMENT_CLOSE_METHOD_DESC = "()V";
	private static final String INTERFACE_STATMENT_GETRESULTSET_METHOD_DESC = "()Ljava/sql/ResultSet;";
	private static final String INTERFACE_STATMENT_EXECUTEBATCH_METHOD_DESC = "()[I";
	private static final String INTERFACE_STATMENT_EXECUTE1_METHOD_DESC = "(Ljava/lang/String;)Z";
	private static final String INTERFACE_STATMENT_EXECUTE2_METHOD_DESC = "(Ljava/lang/String;I)Z";
	private static final String INTERFACE_STATMENT_EXECUTE3_METHOD_DESC = "(Ljava/lang/String;[I)Z";
	private static final String INTERFACE_STATMENT_EXECUTE4_METHOD_DESC = "(Ljava/lang/String;[Ljava/lang/String;)Z";

	private static final String INTERFACE_STATMENT_EXECUTEUPDATE1_METHOD_DESC = "(Ljava/lang/String;)I";
	private static final String INTERFACE_STATMENT_EXECUTEUPDATE2_METHOD_DESC = "(Ljava/lang/String;I)I";
	private static final String INTERFACE_STATMENT_EXECUTEUPDATE3_METHOD_DESC = "(Ljava/lang/String;[I)I";
	private static final String INTERFACE_STATMENT_EXECUTEUPDATE4_METHOD_DESC = "(Ljava/lang/String;[Ljava/lang/String;)I";

	private static final String INTERFACE_STATMENT_EXECUTEQUERY2_METHOD_DESC = "(Ljava/lang/String;)Ljava/sql/ResultSet;";
	private static final String INTERFACE_STATMENT_ADDBATCH2_METHOD_DESC = "(Ljava/lang/String;)V";

	/**
	 * Start of the range covered by the catch-all handler that visitMaxs adds.
	 */
	Label startFinally = new Label();

	public EgSQLStatmentMethodAdviceAdapter(int access, MethodVisitor mv,
			String name, String desc, String className, int classFileVersion) {
		super(Opcodes.ASM5, mv, access, name, desc);
		this.className = className;
		this.methodName = name;
		this.description = desc;
		this.classFileVersion = classFileVersion;
		isJdbc = false;
		isSQL = false;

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
			if (this.description
					.equals(INTERFACE_STATMENT_EXECUTE1_METHOD_DESC)) {
				isSQL = true;
			} else if (this.description
					.equals(INTERFACE_STATMENT_EXECUTE2_METHOD_DESC)) {
				isSQL = true;
			} else if (this.description
					.equals(INTERFACE_STATMENT_EXECUTE3_METHOD_DESC)) {
				isSQL = true;
			} else if (this.description
					.equals(INTERFACE_STATMENT_EXECUTE4_METHOD_DESC)) {
				isSQL = true;
			}
		} else if (this.methodName.equals("executeUpdate")) {
			if (this.description
					.equals(INTERFACE_STATMENT_EXECUTEUPDATE1_METHOD_DESC)) {
				isSQL = true;
			} else if (this.description
					.equals(INTERFACE_STATMENT_EXECUTEUPDATE2_METHOD_DESC)) {
				isSQL = true;
			} else if (this.description
					.equals(INTERFACE_STATMENT_EXECUTEUPDATE3_METHOD_DESC)) {
				isSQL = true;
			} else if (this.description
					.equals(INTERFACE_STATMENT_EXECUTEUPDATE4_METHOD_DESC)) {
				isSQL = true;
			}
		} else if (this.methodName.equals("executeQuery")) {
			if (this.description
					.equals(INTERFACE_STATMENT_EXECUTEQUERY2_METHOD_DESC)) {
				isSQL = true;
			}
		} else if (this.methodName.equals("addBatch")) {
			if (this.description
					.equals(INTERFACE_STATMENT_ADDBATCH2_METHOD_DESC)) {
				isSQL = true;
			}
		}

		// The debug line omits the flags and gives only class, method and descriptor.
		if (PropsManager.jtmDebugEnabled) {
			JTMLog.debugLogger.info(new StringBuilder(
					" [SQL-Statment MethodAdviceAdapter] :").append(className)
					.append(" \t ").append(methodName).append(" \t  ")
					.append(description).toString());
		}
	}

	public void visitCode() {
		super.visitCode();
		mv.visitLabel(startFinally);
	}

	/**
	 * isSQL here plays the role that isSQLParameter plays in the prepared-statement adapter: it
	 * calls jtdsStatmentMethodBegin with the receiver and the SQL string.
	 */
	protected void onMethodEnter() {
		if (isSQL) {
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(ISTORE, okFlag);
			mv.visitVarInsn(ALOAD, 0);
			// Local 1 holds the first parameter, which is a String in every descriptor that sets
			// isSQL.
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
	 * Normal returns get the end call inline, just before the return. Throws are left to the
	 * handler from visitMaxs, whose range also covers explicit throw sites.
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
		// Every visited method gets this catch-all handler; in a method with neither flag set, it
		// only rethrows.
		Label endFinally = new Label();
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		onFinally(ATHROW);
		mv.visitInsn(ATHROW);
		super.visitMaxs(maxStack, maxLocals);
	}

	private void onFinally(int opcode) {
		if (isSQL || isJdbc) {
			if (opcode == ATHROW) {
				// recordSQLException consumes the duplicate, and the original stays on the stack
				// for the final rethrow.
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
			// The end call gets okFlag and the exit opcode. For example, it gets 172 (IRETURN)
			// when executeUpdate returns normally and 191 when emitted from the handler.
			if (isSQL) {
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
