/*
 * Rewrites the bytecode of JDBC statement methods so each call reports its start, its end and any
 * thrown exception to static hooks on RootTracer. The constructor sorts the method by name and
 * descriptor into one of three groups. onMethodEnter and onFinally then emit that group's begin
 * and end calls. The boolean returned by the begin hook is kept in the okFlag local and passed to
 * every later hook. Normal returns get the end call through onMethodExit, while visitMaxs appends
 * a catch-all handler from startFinally to the method's end that records the exception, runs the
 * end call and rethrows.
 */
package com.eg.agent.adapter;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgSQLCallableStatmentMethodAdviceAdapter extends AdviceAdapter {
	

	private String methodName;
	
	private String className;
	
	private String description;
	
    /**
     * The constructor sets at most one of the three flags: isJdbc for close, cancel, getResultSet
     * and executeBatch, isSQL for the no-argument execute, executeUpdate, executeQuery and
     * addBatch, and isSQLParameter for the variants whose first argument is a SQL string. With no
     * flag set, no tracer call is emitted and the added handler only rethrows.
     */
    private boolean isJdbc = false;
    
    private boolean isSQL = false;
    
    private boolean isSQLParameter = false;
    
	private int classFileVersion;
	
	/**
	 * Index of the boolean local allocated with newLocal that holds the begin hook's result; both
	 * the return path and the handler path read it back.
	 */
	private int okFlag;
    
    /**
     * Several descriptors are identical (close, cancel and addBatch() all use ()V), so the
     * matching below tests the method name first and the descriptor second.
     */
    private static final String INTERFACE_STATMENT_CANCEL_METHOD_DESC="()V";
    private static final String INTERFACE_STATMENT_CLOSE_METHOD_DESC="()V";
    private static final String INTERFACE_STATMENT_GETRESULTSET_METHOD_DESC="()Ljava/sql/ResultSet;";
    private static final String INTERFACE_STATMENT_EXECUTEBATCH_METHOD_DESC="()[I";
    
    private static final String INTERFACE_STATMENT_EXECUTE0_METHOD_DESC="()Z";
    private static final String INTERFACE_STATMENT_EXECUTE1_METHOD_DESC="(Ljava/lang/String;)Z";
    private static final String INTERFACE_STATMENT_EXECUTE2_METHOD_DESC="(Ljava/lang/String;I)Z";
    private static final String INTERFACE_STATMENT_EXECUTE3_METHOD_DESC="(Ljava/lang/String;[I)Z";
    private static final String INTERFACE_STATMENT_EXECUTE4_METHOD_DESC="(Ljava/lang/String;[Ljava/lang/String;)Z";
    
    private static final String INTERFACE_STATMENT_EXECUTEUPDATE0_METHOD_DESC="()I";
    private static final String INTERFACE_STATMENT_EXECUTEUPDATE1_METHOD_DESC="(Ljava/lang/String;)I";
    private static final String INTERFACE_STATMENT_EXECUTEUPDATE2_METHOD_DESC="(Ljava/lang/String;I)I";
    private static final String INTERFACE_STATMENT_EXECUTEUPDATE3_METHOD_DESC="(Ljava/lang/String;[I)I";
    private static final String INTERFACE_STATMENT_EXECUTEUPDATE4_METHOD_DESC="(Ljava/lang/String;[Ljava/lang/String;)I";
    
    
    private static final String INTERFACE_STATMENT_EXECUTEQUERY1_METHOD_DESC="()Ljava/sql/ResultSet;";
    private static final String INTERFACE_STATMENT_EXECUTEQUERY2_METHOD_DESC="(Ljava/lang/String;)Ljava/sql/ResultSet;";
    
    private static final String INTERFACE_STATMENT_ADDBATCH1_METHOD_DESC="()V";
    private static final String INTERFACE_STATMENT_ADDBATCH2_METHOD_DESC="(Ljava/lang/String;)V";
    
    
    /**
     * Start of the catch-all range, placed by visitCode; the handler label created in visitMaxs
     * closes it.
     */
    Label startFinally = new Label();
	
	public EgSQLCallableStatmentMethodAdviceAdapter(int access, MethodVisitor mv,String methodName, String description,String className,
                                             int classFileVersion) {
        super(Opcodes.ASM5, mv, access, methodName, description);
        this.className = className;
        this.methodName=methodName;
        this.description=description;
        this.classFileVersion = classFileVersion;
        this.okFlag = newLocal(Type.BOOLEAN_TYPE);
        
        isJdbc=false;
        isSQL=false;
        isSQLParameter=false;
        
        // For example, executeQuery with (Ljava/lang/String;)Ljava/sql/ResultSet; reaches the
        // executeQuery branch and sets isSQLParameter, while executeQuery with
        // ()Ljava/sql/ResultSet; sets isSQL; a matching name with an unlisted descriptor leaves
        // every flag false.
        if(this.methodName.equals("close") && this.description.equals(INTERFACE_STATMENT_CLOSE_METHOD_DESC)) {
        	isJdbc=true;
        }
        else if(this.methodName.equals("cancel") && this.description.equals(INTERFACE_STATMENT_CANCEL_METHOD_DESC)) {
        	isJdbc=true;
        }
        else if(this.methodName.equals("getResultSet") && this.description.equals(INTERFACE_STATMENT_GETRESULTSET_METHOD_DESC)) {
        	isJdbc=true;
        }
        else if(this.methodName.equals("executeBatch") && this.description.equals(INTERFACE_STATMENT_EXECUTEBATCH_METHOD_DESC)) {
        	isJdbc=true;
        }
        else if(this.methodName.equals("execute")) {
        	if(description.equals(INTERFACE_STATMENT_EXECUTE0_METHOD_DESC)) {
        		isSQL=true;
        	}
        	 else if(description.equals(INTERFACE_STATMENT_EXECUTE1_METHOD_DESC) ||
        			description.equals(INTERFACE_STATMENT_EXECUTE2_METHOD_DESC)||
        			description.equals(INTERFACE_STATMENT_EXECUTE3_METHOD_DESC)|| 
        			description.equals(INTERFACE_STATMENT_EXECUTE4_METHOD_DESC)) {
        		isSQLParameter=true;
        	}
        }
        else if(this.methodName.equals("executeUpdate")) {
        	if(description.equals(INTERFACE_STATMENT_EXECUTEUPDATE0_METHOD_DESC)) {
        		isSQL=true;
        	}
        	 else if(description.equals(INTERFACE_STATMENT_EXECUTEUPDATE1_METHOD_DESC) ||
        			description.equals(INTERFACE_STATMENT_EXECUTEUPDATE2_METHOD_DESC)||
        			description.equals(INTERFACE_STATMENT_EXECUTEUPDATE3_METHOD_DESC) ||
        			description.equals(INTERFACE_STATMENT_EXECUTEUPDATE4_METHOD_DESC)) {
        		isSQLParameter=true;
        	}
        }
        else if(this.methodName.equals("executeQuery")) {
        	if(description.equals(INTERFACE_STATMENT_EXECUTEQUERY1_METHOD_DESC)) {
        		isSQL=true;
        	}
        	 else if(description.equals(INTERFACE_STATMENT_EXECUTEQUERY2_METHOD_DESC)) {
        		isSQLParameter=true;
        	}
        }
        else if(this.methodName.equals("addBatch")) {
        	if(description.equals(INTERFACE_STATMENT_ADDBATCH1_METHOD_DESC)) {
        		isSQL=true;
        	}
        	 else if(description.equals(INTERFACE_STATMENT_ADDBATCH2_METHOD_DESC)) {
        		isSQLParameter=true;
        	}
        }
       
        if(PropsManager.jtmDebugEnabled){
           JTMLog.debugLogger.info("[SQL-Callable Statment MethodAdviceAdapter] :"+className+" \t "+ methodName +" \t  "+description);
        }
    }
	 /**
     * 注意insert finally之前首先要visitLabel(startFinally)
     */
  
    public void visitCode() {
        super.visitCode();
        // This label follows the entry advice emitted by super.visitCode, so the catch-all range
        // built in visitMaxs covers the body but not onMethodEnter.
        mv.visitLabel(startFinally);
    }
    
    /**
     * Each branch pushes the receiver (local 0) and the method's identity strings, calls its
     * group's begin hook and stores the boolean result in okFlag.
     */
    protected void onMethodEnter(){
    	if(this.isSQL) {
	    		// Zeroes okFlag first, so the slot holds false until the hook's result replaces
	    		// it.
	    		mv.visitInsn(Opcodes.ICONST_0);
				mv.visitVarInsn(Opcodes.ISTORE, okFlag);
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
						"jtdsCallableOrPreparedStatmentMethodBegin",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
				mv.visitVarInsn(Opcodes.ISTORE, okFlag);   
		    }
    	else if(this.isSQLParameter) {
	    		mv.visitInsn(Opcodes.ICONST_0);
				mv.visitVarInsn(Opcodes.ISTORE, okFlag);
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				// Local 1 is the first argument, which for every isSQLParameter descriptor is the
				// SQL String, matching the hook's second parameter.
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
						"jtdsStatmentMethodBegin",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
				mv.visitVarInsn(Opcodes.ISTORE, okFlag);   
		}
    	else if(this.isJdbc) {
    			mv.visitInsn(Opcodes.ICONST_0);
				mv.visitVarInsn(Opcodes.ISTORE, okFlag);
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
						"jdbcStatmentMethodBegin",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
				mv.visitVarInsn(Opcodes.ISTORE, okFlag); 
		}
    }
    
    /**
     * AdviceAdapter calls this before each return instruction and each ATHROW. Throws are skipped
     * because an ATHROW in the body lies inside the catch-all range and reaches the handler from
     * visitMaxs, which already runs onFinally; handling it here too would emit the end hook twice.
     */
    @Override
    protected void onMethodExit(int opcode) {
        if (opcode != Opcodes.ATHROW) {
        	onFinally(opcode);
        }
    }
  
    /**
     * visitMaxs comes after the whole body has been visited, so the handler code lands at the very
     * end of the method. The null type makes it catch any Throwable, which is the only stack entry
     * when the handler starts.
     */
    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        Label endFinally = new Label();
        //起始位置是startFinally,结束位置是endFinally，当发生异常的时候跳转到endFinally,这里写法有点费解，因为endFinally只有visitLabel一次，对应mv的操作就是mv.visitLabel(endFinally),但是位置就对了，是在athrow前面！
        
        /**
         * 先跳转到endFinally
         */
        mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
        // endFinally is both the exclusive end of the protected range and the handler's entry, so
        // the handler's own code is not guarded by itself.
        mv.visitLabel(endFinally);
        
        // Records the exception and calls the end hook with ATHROW as the opcode; the exception
        // stays on the stack for the rethrow that follows.
        onFinally(Opcodes.ATHROW);
        mv.visitInsn(Opcodes.ATHROW);
        super.visitMaxs(maxStack, maxLocals);
    }
  
    
    /**
     * The hooks consume only the values pushed here, so a return value or exception already on the
     * stack is left in place for the following return or athrow.
     */
    private void onFinally(int opcode) {
    	if(isSQL || isJdbc || isSQLParameter) {
    		if (opcode == Opcodes.ATHROW) {
    				// Copies the exception so recordSQLException can consume one copy while the
    				// other survives for the end hook and the rethrow.
    				mv.visitInsn(Opcodes.DUP);
    				mv.visitLdcInsn(className);
					mv.visitLdcInsn(methodName);
					mv.visitLdcInsn(description);
    				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
    				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
    									"recordSQLException", 
    									"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V",
    									false);
    		}
    		if(this.isSQL){
    			mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				// The exit opcode is pushed as an int, e.g. 177 for RETURN, 172 for IRETURN, 176
				// for ARETURN or 191 from the handler, letting the end hook tell a normal exit
				// from a throw.
				mv.visitLdcInsn(opcode);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
						"jtdsCallableOrPreparedStatmentMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
						false); 
    		}
    		else if(this.isSQLParameter){
    			mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				mv.visitLdcInsn(opcode);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
						"jtdsStatmentMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
						false); 
    		}
    		else if(isJdbc){
    			mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				mv.visitLdcInsn(opcode);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
						"jdbcStatmentMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
						false); 
    		}
    	}
    }
    
}
