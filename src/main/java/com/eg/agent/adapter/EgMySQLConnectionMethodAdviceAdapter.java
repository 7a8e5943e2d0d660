/*
 * Instruments one method of a JDBC connection class with RootTracer calls. The constructor matches
 * the method's name and descriptor against commit, close, rollback, prepareCall and the
 * prepareStatement variants, and sets one flag. onMethodEnter, which AdviceAdapter calls at entry,
 * calls a begin hook and keeps its boolean in a new local. Each normal return then calls onFinally
 * with its opcode, and visitMaxs wraps the body in a catch-any handler that calls onFinally with
 * ATHROW and rethrows. A method that matches nothing gets no hooks, but is still wrapped by a
 * handler that only rethrows.
 */
package com.eg.agent.adapter;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgMySQLConnectionMethodAdviceAdapter extends AdviceAdapter {

	private String methodName;
	private String className;
	private String description;
	/**
	 * At most one of these flags is set, chosen once in the constructor's if-else chain;
	 * onMethodEnter and onFinally emit code only for the group that holds it.
	 */
	private boolean isCommit;
	private boolean isClose;
	private boolean isRollback;
	private boolean isPrepareCall = false;
	private boolean isPreparedStatment = false;
	private boolean isServerOrClientStatment = false;

	private int classFileVersion;

	// 关注MySQL 连接上的commit()和close()
	private static final String INTERFACE_CONNECTION_COMMIT_METHOD_DESC = "()V";
	/**
	 * Commit, close and the no-argument rollback share the descriptor ()V, so only the method name
	 * tells them apart.
	 */
	private static final String INTERFACE_CONNECTION_CLOSE_METHOD_DESC = "()V";
	private static final String INTERFACE_CONNECTION_ROLLBACK1_METHOD_DESC = "()V";
	private static final String INTERFACE_CONNECTION_ROLLBACK2_METHOD_DESC = "(Ljava/sql/Savepoint;)V";
	/**
	 * Every prepareStatement and prepareCall descriptor takes the SQL String first, which
	 * onFinally relies on when it loads slot 1.
	 */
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
	 * The clientPrepareStatement and serverPrepareStatement lists both set
	 * isServerOrClientStatment, so they use the same begin and end hooks as prepareStatement.
	 */
	private static final String MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD1_DESC = "(Ljava/lang/String;)Ljava/sql/PreparedStatement;";
	private static final String MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD2_DESC = "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;";
	private static final String MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD3_DESC = "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;";
	private static final String MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD4_DESC = "(Ljava/lang/String;IIZ)Ljava/sql/PreparedStatement;";
	private static final String MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD5_DESC = "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;";
	private static final String MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD6_DESC = "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;";

	private static final String MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD7_DESC = "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;";

	private static final String MYSQL_CONNECTION_SERVERPREPARESTATEMENT_METHOD1_DESC = "(Ljava/lang/String;)Ljava/sql/PreparedStatement;";
	private static final String MYSQL_CONNECTION_SERVERPREPARESTATEMENT_METHOD2_DESC = "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;";
	private static final String MYSQL_CONNECTION_SERVERPREPARESTATEMENT_METHOD3_DESC = "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;";
	private static final String MYSQL_CONNECTION_SERVERPREPARESTATEMENT_METHOD4_DESC = "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;";
	private static final String MYSQL_CONNECTION_SERVERPREPARESTATEMENT_METHOD5_DESC = "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;";
	private static final String MYSQL_CONNECTION_SERVERPREPARESTATEMENT_METHOD6_DESC = "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;";

	/**
	 * Boolean local from newLocal, allocated after the super constructor has run; it holds the
	 * begin hook's result and is passed to every later hook. The instructions are written to mv
	 * directly, so the index is used as returned.
	 */
	private int okFlag = newLocal(Type.BOOLEAN_TYPE);
	Label startFinally = new Label();

	public EgMySQLConnectionMethodAdviceAdapter(final int access, MethodVisitor mv, final String methodName,
			final String description, String className, int classFileVersion) {
		// Matching needs both name and descriptor: prepareStatement with
		// (Ljava/lang/String;[I)Ljava/sql/PreparedStatement; sets isPreparedStatment, while
		// prepareStatement with an unlisted descriptor sets no flag.
		super(Opcodes.ASM5, mv, access, methodName, description);
		this.className = className;
		this.methodName = methodName;
		this.description = description;
		this.classFileVersion = classFileVersion;
		this.isClose = false;
		this.isCommit = false;
		this.isRollback = false;
		if (this.methodName.equals("commit")) {
			if (this.description.equals(INTERFACE_CONNECTION_COMMIT_METHOD_DESC))
				isCommit = true;
		} else if (this.methodName.equals("close")) {
			if (this.description.equals(INTERFACE_CONNECTION_CLOSE_METHOD_DESC))
				isClose = true;

		} else if (methodName.equals("rollback")) {
			if ((this.description.equals(INTERFACE_CONNECTION_ROLLBACK1_METHOD_DESC))
					|| (this.description.equals(INTERFACE_CONNECTION_ROLLBACK2_METHOD_DESC)))
				isRollback = true;

		} else if (methodName.equals("prepareCall")) {
			if ((this.description.equals(INTERFACE_CONNECTION_PREPARE_CALL1_METHOD_DESC))
					|| (this.description.equals(INTERFACE_CONNECTION_PREPARE_CALL2_METHOD_DESC))
					|| (this.description.equals(INTERFACE_CONNECTION_PREPARE_CALL3_METHOD_DESC))) {
				isPrepareCall = true;
			}
		} else if (methodName.equals("prepareStatement")) {
			if ((this.description.equals(INTERFACE_CONNECTION_PREPARED_STAT1_METHOD_DESC))
					|| (this.description.equals(INTERFACE_CONNECTION_PREPARED_STAT2_METHOD_DESC))
					|| (this.description.equals(INTERFACE_CONNECTION_PREPARED_STAT3_METHOD_DESC))
					|| (this.description.equals(INTERFACE_CONNECTION_PREPARED_STAT4_METHOD_DESC))
					|| (this.description.equals(INTERFACE_CONNECTION_PREPARED_STAT5_METHOD_DESC))
					|| (this.description.equals(INTERFACE_CONNECTION_PREPARED_STAT6_METHOD_DESC))) {
				isPreparedStatment = true;
			}
		} else if (methodName.equals("clientPrepareStatement")) {
			if ((this.description.equals(MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD1_DESC))
					|| (this.description.equals(MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD2_DESC))
					|| (this.description.equals(MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD3_DESC))
					|| (this.description.equals(MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD4_DESC))
					|| (this.description.equals(MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD5_DESC))
					|| (this.description.equals(MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD6_DESC))
					|| (this.description.equals(MYSQL_CONNECTION_CLIENTPREPARESTATEMENT_METHOD7_DESC))) {
				isServerOrClientStatment = true;
			}
		} else if (methodName.equals("serverPrepareStatement")) {
			if ((this.description.equals(MYSQL_CONNECTION_SERVERPREPARESTATEMENT_METHOD1_DESC))
					|| (this.description.equals(MYSQL_CONNECTION_SERVERPREPARESTATEMENT_METHOD2_DESC))
					|| (this.description.equals(MYSQL_CONNECTION_SERVERPREPARESTATEMENT_METHOD3_DESC))
					|| (this.description.equals(MYSQL_CONNECTION_SERVERPREPARESTATEMENT_METHOD4_DESC))
					|| (this.description.equals(MYSQL_CONNECTION_SERVERPREPARESTATEMENT_METHOD5_DESC))
					|| (this.description.equals(MYSQL_CONNECTION_SERVERPREPARESTATEMENT_METHOD6_DESC))) {
				isServerOrClientStatment = true;
			}
		}

		// Logs class, method and descriptor once per adapted method, only while jtmDebugEnabled is
		// on.
		if (PropsManager.jtmDebugEnabled) {
			JTMLog.debugLogger.info(new StringBuilder(" [MySQL-Connection MethodAdviceAdapter] :").append(className)
					.append(" \t ").append(methodName).append(" \t  ").append(description).toString());
		}
	}

	@Override
	public void visitCode() {
		super.visitCode();
		// The label follows the entry hook that super.visitCode() emits, so the catch-any range
		// begins after the begin call and covers the original body and the injected exit code.
		mv.visitLabel(startFinally);
	}

	@Override
	protected void onMethodEnter() {
		if (isCommit || isClose || isRollback) {
			// The flag is cleared before the call so the local is assigned, then overwritten by
			// the boolean that jdbcCommitCloseRollbackMethodBegin returns.
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);

			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
					"jdbcCommitCloseRollbackMethodBegin", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
					false);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		} else if (isPrepareCall || isPreparedStatment || isServerOrClientStatment) {
			// Same pattern for the prepare family, with jdbcPrepareCallPreparedStatmentMethodBegin
			// writing into the same okFlag slot.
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

	@Override
	protected void onMethodExit(int opcode) {
		// 异常退出由visitMaxs中添加的finally处理块处理
		if (opcode != Opcodes.ATHROW) {
			// AdviceAdapter calls this just before each return instruction, so for value-returning
			// methods the return value is still on the stack when onFinally runs.
			onFinally(opcode);
		}
	}

	// 模拟onMethodExit方法插入字节码
	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		Label endFinally = new Label();

		// A null type makes this catch-any; it is added after the method's own handlers, so those
		// are tried first, and the handler code follows the original body.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		// The caught throwable is on the stack; onFinally leaves it there, and ATHROW rethrows it
		// unchanged.
		onFinally(Opcodes.ATHROW);
		mv.visitInsn(Opcodes.ATHROW);
		// Adds four slots to the stack limit for the injected argument pushes.
		mv.visitMaxs(maxStack + 4, maxLocals);
	}

	/**
	 * Emits the exit hooks for one exit point and passes the opcode on as an int. Example:
	 * commit() returning normally passes RETURN (177); on a throw, recordSQLException first
	 * receives a copy of the throwable, then the end hook gets ATHROW (191).
	 */
	private void onFinally(int opcode) {

		if (isCommit || isClose || isRollback) {
			if (opcode == Opcodes.ATHROW) {
				// DUP keeps the throwable for the rethrow, while recordSQLException consumes the
				// copy along with the three strings and the flag.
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
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
					"jdbcCommitCloseRollbackMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
					false);
		} else if (isPrepareCall || isPreparedStatment || isServerOrClientStatment) {
			if (opcode == Opcodes.ATHROW) {
				mv.visitInsn(Opcodes.DUP);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
			}
			// Duplicates the top of stack for the end hook's Object argument: the returned
			// statement on a normal exit, or the throwable on ATHROW. The original stays on the
			// stack for the return or the rethrow.
			mv.visitInsn(Opcodes.DUP);
			// Slot 1 is the first parameter of an instance method, which for every matched
			// descriptor is the SQL String.
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitVarInsn(Opcodes.ILOAD, okFlag);

			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
					"jdbcPrepareCallPreparedStatmentMethodEnd",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);

		}
	}
}
