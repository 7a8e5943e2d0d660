/*
 * Wraps a JDBC driver's connect(String, Properties) method with RootTracer calls: a begin call on
 * entry, an end call before each normal return, and a catch-all handler that reports the
 * throwable, calls the end hook and rethrows. Only the exact descriptor checked in the constructor
 * is instrumented; for other methods the hooks emit nothing. The begin call's boolean result is
 * kept in an added local and passed to the exception and end hooks.
 */
package com.eg.agent.adapter;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgDriverMethodAdviceAdapter extends AdviceAdapter 
{
    private String methodName;
    private String className;
    private String description;
    private boolean isConnectMethod;
    private int classFileVersion;

    private static final String INTERFACE_DRIVER_CONNECT_METHOD_DESC = "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;";

    /**
     * Holds the boolean returned by jdbcConnectionMethodBegin so that both exit paths can pass it
     * on.
     */
    private int okFlag = newLocal(Type.BOOLEAN_TYPE);

    Label startFinally = new Label();

    public EgDriverMethodAdviceAdapter(int access, MethodVisitor mv, String methodName, String desc, String className, int classVersion)
    {
        super(Opcodes.ASM5, mv, access, methodName, desc);

        this.className = className;
        this.methodName = methodName;
        this.description = desc;

        this.isConnectMethod = false;
        this.classFileVersion = classVersion;
        // Name and descriptor must both match, so an overload of connect with other parameters is
        // left as it is.
        if (this.methodName.equals("connect")) {
            if (this.description.equals(INTERFACE_DRIVER_CONNECT_METHOD_DESC)) {
                this.isConnectMethod = true;
            }
        }

        if(PropsManager.jtmDebugEnabled){
            JTMLog.debugLogger.info("[JDBC-Driver MethodAdviceAdapter] :" + className + " \t " + methodName + " \t  " + desc);
        }
    }

    @Override
    public void visitCode() 
    {
        super.visitCode();

        // This label comes after super.visitCode(), which has already emitted the entry code, so
        // the guarded range begins with the original body.
        mv.visitLabel(startFinally);
    }

    //Method Enter
    protected void onMethodEnter()
    {
        if(isConnectMethod){
            //method 진입 전
            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(ISTORE, okFlag);

            mv.visitLdcInsn(this.className);                                //this.className
            mv.visitLdcInsn(this.methodName);                               //this.methodName
            mv.visitLdcInsn(this.description);                             //this.description

            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jdbcConnectionMethodBegin",
                    "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(ISTORE, okFlag);
        }
    }

    //메소드 끝
    protected void onMethodExit(int opcode)
    {
        // A throw inside the body reaches the handler added in visitMaxs. Skipping ATHROW here
        // keeps each throw from being recorded twice.
        if(opcode != ATHROW){
            onFinally(opcode);
        }
    }

    public void visitMaxs(int maxStack,int maxLocals)
    {
        Label endFinally = new Label();
        // The null type catches any throwable raised from startFinally up to endFinally.
        mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
        mv.visitLabel(endFinally);
        this.onFinally(ATHROW);
        mv.visitInsn(ATHROW);
        super.visitMaxs(maxStack, maxLocals);
    }

    private void onFinally(int opcode)
    {
        if(isConnectMethod){

            if(opcode == ATHROW) {
                // One copy of the caught throwable feeds recordSQLException; the other stays on
                // the stack for the rethrow.
                mv.visitInsn(DUP);
                mv.visitLdcInsn(this.className);						//this.className
                mv.visitLdcInsn(this.methodName);						//this.methodName
                mv.visitLdcInsn(this.description);						//this.description
                mv.visitVarInsn(ILOAD, okFlag);
                mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
            }
            mv.visitLdcInsn(this.className);						//this.className
            mv.visitLdcInsn(this.methodName);						//this.methodName
            mv.visitLdcInsn(this.description);						//this.description
            mv.visitVarInsn(ILOAD, okFlag);
            // For example, 176 (ARETURN) when a Connection is returned, or 191 (ATHROW) from the
            // handler, tells the end hook how the method left.
            mv.visitLdcInsn(opcode);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jdbcConnectionMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
        }
    }
}
