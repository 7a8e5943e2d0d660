/*
 * Instruments one statement-class method with RootTracer calls. The constructor marks close,
 * cancel, getResultSet and executeBatch as isJdbc, and execute, executeUpdate, executeQuery and
 * addBatch as isSQL, each only with the listed descriptor. On entry a begin hook receives the
 * receiver, plus the SQL argument for isSQL, and its boolean is stored in okFlag. Each normal
 * return, and a catch-any handler added in visitMaxs that rethrows, runs onFinally, which reports
 * any exception before calling the matching end hook.
 */
package com.eg.agent.adapter;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgMySQLStatmentMethodAdviceAdapter extends AdviceAdapter {

	private String methodName;
	private String className;
	private String description;
	/**
	 * isJdbc and isSQL never both hold, since the constructor's if-else chain sets at most one.
	 */
	private boolean isJdbc=false;
	private boolean isSQL=false;

	private int classFileVersion;

	private static final String INTERFACE_STATMENT_CANCEL_METHOD_DESC = "()V";
	private static final String INTERFACE_STATMENT_CLOSE_METHOD_DESC = "()V";
	private static final String INTERFACE_STATMENT_GETRESULTSET_METHOD_DESC = "()Ljava/sql/ResultSet;";
	private static final String INTERFACE_STATMENT_EXECUTEBATCH_METHOD_DESC = "()[I";

	private static final String INTERFACE_STATMENT_EXECUTE_METHOD_DESC = "(Ljava/lang/String;)Z";
	/**
	 * Matches only an executeUpdate that takes a String and two booleans and returns int; other
	 * executeUpdate overloads set no flag.
	 */
	private static final String INTERFACE_STATMENT_EXECUTEUPDATE_METHOD_DESC = "(Ljava/lang/String;ZZ)I";
	private static final String INTERFACE_STATMENT_EXECUTEQUERY_METHOD_DESC = "(Ljava/lang/String;)Ljava/sql/ResultSet;";
	private static final String INTERFACE_STATMENT_ADDBATCH_METHOD_DESC = "(Ljava/lang/String;)V";
	

	/**
	 * Boolean local from newLocal holding the begin hook's result; read and written through mv
	 * with the index as returned.
	 */
	private int okFlag = newLocal(Type.BOOLEAN_TYPE);
	Label startFinally = new Label();

	public EgMySQLStatmentMethodAdviceAdapter(final int access, MethodVisitor mv, final String methodName,
			final String description, String className, int classFileVersion) {
		super(Opcodes.ASM5, mv, access, methodName, description);
		this.className = className;
		this.methodName = methodName;
		this.description = description;
		this.classFileVersion = classFileVersion;
		this.isJdbc=false;
		this.isSQL=false;
		if (this.methodName.equals("close")) {
			if (this.description.equals(INTERFACE_STATMENT_CLOSE_METHOD_DESC))
				isJdbc = true;
		} 
		else if (this.methodName.equals("cancel")) {
			if (this.description.equals(INTERFACE_STATMENT_CANCEL_METHOD_DESC))
				isJdbc = true;
		} else if (this.methodName.equals("getResultSet")) {
			if (this.description.equals(INTERFACE_STATMENT_GETRESULTSET_METHOD_DESC))
				isJdbc = true;
		}else if (this.methodName.equals("executeBatch")) {
			if (this.description.equals(INTERFACE_STATMENT_EXECUTEBATCH_METHOD_DESC))
				isJdbc = true;
		}else if (this.methodName.equals("execute")) {
			if (this.description.equals(INTERFACE_STATMENT_EXECUTE_METHOD_DESC))
				isSQL = true;
		}else if (this.methodName.equals("executeUpdate")) {
			if (this.description.equals(INTERFACE_STATMENT_EXECUTEUPDATE_METHOD_DESC))
				isSQL = true;
		}else if (this.methodName.equals("executeQuery")) {
			if (this.description.equals(INTERFACE_STATMENT_EXECUTEQUERY_METHOD_DESC))
				isSQL = true;
		}else if (this.methodName.equals("addBatch")) {
			if (this.description.equals(INTERFACE_STATMENT_ADDBATCH_METHOD_DESC))
				isSQL = true;
		}

		if (PropsManager.jtmDebugEnabled) {
			JTMLog.debugLogger.info(new StringBuilder(" [MySQL-Statment MethodAdviceAdapter] :").append(className)
					.append(" \t ").append(methodName).append(" \t  ").append(description).toString());
		}
	}

	@Override
	public void visitCode() {
		super.visitCode();
		// Placed after the entry code that super.visitCode() emits, so the catch-any range starts
		// after the begin hook.
		mv.visitLabel(startFinally);
	}

	@Override
	protected void onMethodEnter() {
		if(isSQL){
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			// Pushes this from slot 0 and the first argument from slot 1, which for every isSQL
			// descriptor is the SQL String, followed by the three name strings, matching
			// jtdsStatmentMethodBegin's five parameters.
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,  "com/eg/agent/trace/RootTracer",
					"jtdsStatmentMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
					false);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		}
		else if(isJdbc){
			// Same as the isSQL branch but without the SQL argument; the flag is cleared, then
			// replaced by the call's result.
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,  "com/eg/agent/trace/RootTracer",
					"jdbcStatmentMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
					false);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		}
		
		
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

		// Catch-any range over the whole body, added after the method's own handlers so those
		// match first; the handler runs onFinally and then rethrows.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		onFinally(Opcodes.ATHROW);
		mv.visitInsn(Opcodes.ATHROW);
		super.visitMaxs(maxStack, maxLocals);
	}

	/**
	 * On ATHROW the thrown object is duplicated for recordSQLException, so the original stays for
	 * the rethrow. The end hooks receive only the names, the flag and the opcode, not the return
	 * value: executeQuery returning normally passes ARETURN (176).
	 */
	private void onFinally(int opcode) {

		if (isSQL||isJdbc) {
			if (opcode == Opcodes.ATHROW) {
				mv.visitInsn(Opcodes.DUP);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
			}
			if(isSQL){
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				mv.visitLdcInsn(opcode);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC,  "com/eg/agent/trace/RootTracer", "jtdsStatmentMethodEnd",
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
			}
			else if(isJdbc){
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				mv.visitLdcInsn(opcode);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC,  "com/eg/agent/trace/RootTracer", "jdbcStatmentMethodEnd",
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
	
			}
		} 
	}
}
