/*
 * Instruments JDBC connection methods so commit, close, rollback, prepareCall and prepareStatement
 * report their start, end and any thrown exception to static RootTracer hooks. The constructor
 * picks the group from method name and descriptor, and onMethodEnter calls that group's begin hook
 * and keeps its boolean result in okFlag. Normal returns reach onFinally through onMethodExit.
 * visitMaxs appends a catch-all handler from startFinally to the method's end that records the
 * exception, runs the end hook and rethrows. For the prepare methods the end hook also receives
 * the value on top of the stack and the SQL string argument.
 */
package com.eg.agent.adapter;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgSQLConnectionMethodAdviceAdapter extends AdviceAdapter {

	private String methodName;

	private String className;

	private String description;

	/**
	 * isCommit, isClose and isRollback share one pair of hooks; isPrepareCall and
	 * isPreparedStatment share another. The constructor sets at most one flag, and a method
	 * matching none gets no hook calls, only the rethrowing handler.
	 */
	private boolean isCommit;

	private boolean isClose;

	private boolean isRollback;

	private boolean isPrepareCall = false;

	private boolean isPreparedStatment = false;

	private int classFileVersion;

	private static final String INTERFACE_CONNECTION_COMMIT_METHOD_DESC = "()V";
	private static final String INTERFACE_CONNECTION_CLOSE_METHOD_DESC = "()V";
	private static final String INTERFACE_CONNECTION_ROLLBACK1_METHOD_DESC = "()V";
	private static final String INTERFACE_CONNECTION_ROLLBACK2_METHOD_DESC = "(Ljava/sql/Savepoint;)V";

	private static final String INTERFACE_CONNECTION_PREPARED_STAT1_METHOD_DESC = "(Ljava/lang/String;)Ljava/sql/PreparedStatement;";
	private static final String INTERFACE_CONNECTION_PREPARED_STAT2_METHOD_DESC = "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;";
	private static final String INTERFACE_CONNECTION_PREPARED_STAT3_METHOD_DESC = "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;";
	private static final String INTERFACE_CONNECTION_PREPARED_STAT4_METHOD_DESC = "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;";
	private static final String INTERFACE_CONNECTION_PREPARED_STAT5_METHOD_DESC = "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;";
	private static final String INTERFACE_CONNECTION_PREPARED_STAT6_METHOD_DESC = "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;";

	private static final String INTERFACE_CONNECTION_PREPARE_CALL1_METHOD_DESC = "(Ljava/lang/String;)Ljava/sql/CallableStatement;";
	private static final String INTERFACE_CONNECTION_PREPARE_CALL2_METHOD_DESC = "(Ljava/lang/String;II)Ljava/sql/CallableStatement;";
	private static final String INTERFACE_CONNECTION_PREPARE_CALL3_METHOD_DESC = "(Ljava/lang/String;III)Ljava/sql/CallableStatement;";
	/**
	 * Boolean local for the begin hook's result, allocated in a field initializer, which runs
	 * after the super constructor has set up local-variable numbering.
	 */
	private int okFlag = newLocal(Type.BOOLEAN_TYPE);
	Label startFinally = new Label();

	public EgSQLConnectionMethodAdviceAdapter(int access, MethodVisitor mv, String methodName, String description,
			String className, int classFileVersion) {
		super(Opcodes.ASM5, mv, access, methodName, description);
		this.className = className;
		this.methodName = methodName;
		this.description = description;
		this.classFileVersion = classFileVersion;

		isClose = false;
		isCommit = false;
		isRollback = false;

		if (this.methodName.equals("commit") && this.description.equals(INTERFACE_CONNECTION_COMMIT_METHOD_DESC)) {
			this.isCommit = true;
		} else if (this.methodName.equals("close") && this.description.equals(INTERFACE_CONNECTION_CLOSE_METHOD_DESC)) {
			this.isClose = true;
		} else if (methodName.equals("rollback")) {
			if (this.description.equals(INTERFACE_CONNECTION_ROLLBACK1_METHOD_DESC)
					|| this.description.equals(INTERFACE_CONNECTION_ROLLBACK2_METHOD_DESC)) {
				this.isRollback = true;
			}
		} else if (methodName.equals("prepareCall")) {
			if (this.description.equals(INTERFACE_CONNECTION_PREPARE_CALL1_METHOD_DESC)
					|| this.description.equals(INTERFACE_CONNECTION_PREPARE_CALL2_METHOD_DESC)
					|| this.description.equals(INTERFACE_CONNECTION_PREPARE_CALL3_METHOD_DESC)) {
				this.isPrepareCall = true;
			}
		} else if (methodName.equals("prepareStatement")) {
			if (this.description.equals(INTERFACE_CONNECTION_PREPARED_STAT1_METHOD_DESC)
					|| this.description.equals(INTERFACE_CONNECTION_PREPARED_STAT2_METHOD_DESC)
					|| this.description.equals(INTERFACE_CONNECTION_PREPARED_STAT3_METHOD_DESC)
					|| this.description.equals(INTERFACE_CONNECTION_PREPARED_STAT4_METHOD_DESC)
					|| this.description.equals(INTERFACE_CONNECTION_PREPARED_STAT5_METHOD_DESC)
					|| this.description.equals(INTERFACE_CONNECTION_PREPARED_STAT6_METHOD_DESC)) {
				this.isPreparedStatment = true;
			}
		}
		if (PropsManager.jtmDebugEnabled) {
			JTMLog.debugLogger.info(" [SQL-Connection MethodAdviceAdapter] :" + className + " \t " + methodName
					+ " \t  " + description);
		}
	}

	/**
	 * 注意insert finally之前首先要visitLabel(startFinally)
	 */

	public void visitCode() {
		super.visitCode();
		// Placed after the entry advice emitted by super.visitCode, so the catch-all range begins
		// after the begin hook.
		mv.visitLabel(startFinally);
	}

	protected void onMethodEnter() {
		if (this.isCommit || this.isClose || this.isRollback) {
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			// Unlike the statement hooks, these begin hooks get no receiver, only the class name,
			// method name and descriptor.
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
					"jdbcCommitCloseRollbackMethodBegin",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		} else {
			if (this.isPrepareCall || this.isPreparedStatment) {
				mv.visitInsn(Opcodes.ICONST_0);
				mv.visitVarInsn(Opcodes.ISTORE, okFlag);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
						"jdbcPrepareCallPreparedStatmentMethodBegin",
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
				mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			}
		}
	}

	/**
	 * Throws inside the body are already caught by the handler added in visitMaxs, which calls
	 * onFinally itself; skipping ATHROW here keeps the end hook from running twice on that path.
	 */
	@Override
	protected void onMethodExit(int opcode) {
		if (opcode != Opcodes.ATHROW) {
			onFinally(opcode);
		}
	}

	/**
	 * Runs after the body, so the handler is appended at the end; with a null type it catches any
	 * Throwable, which is then the only stack entry.
	 */
	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		Label endFinally = new Label();
		// 起始位置是startFinally,结束位置是endFinally，当发生异常的时候跳转到endFinally,这里写法有点费解，因为endFinally只有visitLabel一次，对应mv的操作就是mv.visitLabel(endFinally),但是位置就对了，是在athrow前面！

		/**
		 * 先跳转到endFinally
		 */
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);

		// Passes ATHROW so the hooks know the method is exiting by exception; the exception stays
		// on the stack for the athrow.
		onFinally(Opcodes.ATHROW);
		mv.visitInsn(Opcodes.ATHROW);
		super.visitMaxs(maxStack, maxLocals);
	}

	private void onFinally(int opcode) {

		if (this.isCommit || this.isClose || this.isRollback) {
			if (opcode == Opcodes.ATHROW) {
				// Duplicates the exception so recordSQLException consumes one copy and the
				// original is still there to rethrow.
				mv.visitInsn(Opcodes.DUP);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
			}
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitVarInsn(Opcodes.ILOAD, okFlag);
			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jdbcCommitCloseRollbackMethodEnd",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
		} else {
			if (this.isPrepareCall || this.isPreparedStatment) {
				if (opcode == Opcodes.ATHROW) {
					mv.visitInsn(Opcodes.DUP);
					mv.visitLdcInsn(className);
					mv.visitLdcInsn(methodName);
					mv.visitLdcInsn(description);
					mv.visitVarInsn(Opcodes.ILOAD, okFlag);
					mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException",
							"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
				}
				// Duplicates the top of stack, which is the returned statement on ARETURN or the
				// exception in the handler. The end hook takes it as its Object argument while the
				// original stays for the return or throw.
				mv.visitInsn(Opcodes.DUP);
				// Local 1 is the SQL String, the first argument of every matched prepareCall and
				// prepareStatement descriptor.
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				// The exit opcode, such as 176 for ARETURN or 191 for ATHROW, lets the end hook
				// tell success from failure.
				mv.visitLdcInsn(opcode);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
						"jdbcPrepareCallPreparedStatmentMethodEnd",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
						false);
			}
		}
	}

}
