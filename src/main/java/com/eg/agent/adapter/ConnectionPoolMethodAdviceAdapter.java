/*
 * Rewrites a data source's connection-fetching methods so that each call reports to RootTracer.
 * The constructor checks the name and exact descriptor against six getConnection,
 * getPooledConnection and getXAConnection signatures, and all emitting code checks that result.
 * The calls come in order. visitCode emits the begin call and opens a guarded range. onMethodExit
 * adds the end call before each normal return. visitMaxs appends a catch-all handler that reports
 * the throwable, calls the end hook and rethrows. The begin call's boolean result is kept in an
 * added local and passed to every later hook.
 */
package com.eg.agent.adapter;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class ConnectionPoolMethodAdviceAdapter extends AdviceAdapter 
{
    private String methodName;
    private String className;
    private String description;
    /**
     * True only when both name and descriptor match one of the six signatures. When false, the
     * hooks emit no tracer calls, though visitMaxs still appends the handler that rethrows.
     */
    private boolean isConnectMethod;
    private int classFileVersion;

    private static final String INTERFACE_DATASOURCE_GETCONNECT_METHOD1_DESC					= "()Ljava/sql/Connection;";
    private static final String INTERFACE_DATASOURCE_GETCONNECT_METHOD2_DESC 					= "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;";
    private static final String INTERFACE_CONNECTIONPOOLDATASOURCE_GETPOOLEDCONNECTION_METHOD1_DESC 	= "()Ljava/sql/PooledConnection;";
    private static final String INTERFACE_CONNECTIONPOOLDATASOURCE_GETPOOLEDCONNECTION_METHOD2_DESC	= "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/PooledConnection;";
    private static final String INTERFACE_XADATASOURCE_GETXACONNECTION_METHOD1_DESC 		= "()Ljava/sql/XAConnection;";
    private static final String INTERFACE_XADATASOURCE_GETXACONNECTION_METHOD2_DESC			= "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/XAConnection;";

    /**
     * Field initializers run after the superclass constructor, so newLocal can already allocate
     * this slot. It carries the value returned by jdbcConnectionMethodBegin to the exception and
     * end hooks.
     */
    private int okFlag = newLocal(Type.BOOLEAN_TYPE);
    Label startFinally = new Label();

    public ConnectionPoolMethodAdviceAdapter(int access, MethodVisitor mv, String methodName, String desc, String className, int classFileVersion) 
    {
        super(Opcodes.ASM5, mv, access, methodName, desc);

        this.className = className;
        this.methodName = methodName;
        this.description = desc;
        this.classFileVersion = classFileVersion;
        isConnectMethod = false;

        // For example, getConnection with
        // "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;" qualifies. A getConnection
        // with other parameters or another return type stays uninstrumented.
        if(this.methodName.equals("getConnection")){
            if(this.description.equals(INTERFACE_DATASOURCE_GETCONNECT_METHOD1_DESC) || this.description.equals(INTERFACE_DATASOURCE_GETCONNECT_METHOD2_DESC)){
                isConnectMethod = true;
            }
        }
        else if(this.methodName.equals("getPooledConnection")){
            if(this.description.equals(INTERFACE_CONNECTIONPOOLDATASOURCE_GETPOOLEDCONNECTION_METHOD1_DESC) || this.description.equals(INTERFACE_CONNECTIONPOOLDATASOURCE_GETPOOLEDCONNECTION_METHOD2_DESC)){
                isConnectMethod = true;
            }
        }
        else if(this.methodName.equals("getXAConnection")){
            if(this.description.equals(INTERFACE_XADATASOURCE_GETXACONNECTION_METHOD1_DESC) || this.description.equals(INTERFACE_XADATASOURCE_GETXACONNECTION_METHOD2_DESC)){
                isConnectMethod = true;
            }
        }

        if(PropsManager.jtmDebugEnabled){
            JTMLog.debugLogger.info("[JDBC-ConnectionPool MethodAdviceAdapter] :" + className + " \t " + methodName + " \t  " + desc);
        }
    }

    //메소드에 진입하기 전
    @Override
    public void visitCode() {
        // For a non-constructor, AdviceAdapter emits the onMethodEnter code inside this call. The
        // label visited next therefore starts the guarded range after the begin call, so a throw
        // from the begin call is not caught by the handler.
        super.visitCode();
        mv.visitLabel(startFinally);
    }

    //Method Enter
    protected void onMethodEnter()
    {
        if(isConnectMethod){
            //method 진입 전 
            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(ISTORE, okFlag);

            mv.visitLdcInsn(this.className);						//this.className
            mv.visitLdcInsn(this.methodName);						//this.methodName
            mv.visitLdcInsn(this.description);                      //this.description

            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jdbcConnectionMethodBegin", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(ISTORE, okFlag);
        }	
    }

    //메소드 끝
    protected void onMethodExit(int opcode)
    {
        // ATHROW exits in the body lie inside the guarded range, so the handler from visitMaxs
        // reports them. Handling them here as well would report the same throw twice.
        if(opcode != ATHROW){
            onFinally(opcode);
        }
    }

    public void visitMaxs(int maxStack,int maxLocals)
    {
        // This runs after the whole body has been visited, so the handler lands past the last
        // original instruction. The null type makes it catch every throwable raised between
        // startFinally and this label.
        Label endFinally = new Label();
        mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
        mv.visitLabel(endFinally);
        onFinally(ATHROW);
        mv.visitInsn(ATHROW);
        super.visitMaxs(maxStack, maxLocals);
    }

    private void onFinally(int opcode)
    {
        if(isConnectMethod){

            // DUP keeps the caught throwable on the stack. The copy goes to recordSQLException
            // with the three strings and the flag, and the original stays for the ATHROW emitted
            // in visitMaxs.
            if(opcode == ATHROW) {  
                mv.visitInsn(DUP);
                mv.visitLdcInsn(this.className);						//this.className
                mv.visitLdcInsn(this.methodName);						//this.methodName
                mv.visitLdcInsn(this.description);						//this.description
                mv.visitVarInsn(ILOAD, okFlag);
                mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
            }
            // On a normal exit the return value sits below these arguments and is left untouched,
            // because the end call consumes exactly what is pushed here.
            mv.visitLdcInsn(this.className);						//this.className
            mv.visitLdcInsn(this.methodName);						//this.methodName
            mv.visitLdcInsn(this.description);						//this.description
            mv.visitVarInsn(ILOAD, okFlag);
            // The exit opcode is pushed as an int so the end hook can tell the paths apart: for
            // example 176 (ARETURN) when a connection is returned, or 191 (ATHROW) from the
            // handler.
            mv.visitLdcInsn(opcode);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jdbcConnectionMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
        }
    }
}
