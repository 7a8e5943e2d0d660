/*
 * Instruments a no-argument void connect() method with RootTracer calls. On entry the receiver and
 * the method's class, name and descriptor go to httpUrlConnMethodBegin, whose boolean result is
 * saved in an added local. Before each normal return, httpUrlConnMethodEnd gets the same strings,
 * the flag and the return opcode. A catch-all handler appended in visitMaxs first passes the
 * throwable to recordPOJOException, then calls the end hook and rethrows.
 */
package com.eg.agent.adapter;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgHTTPMethodAdviceAdapter extends AdviceAdapter {

	private String methodName;
	private String className;
	private String description;
    private int classFileVersion;

	/**
	 * This descriptor matches only a void method with no parameters; the constructor pairs it with
	 * the name connect.
	 */
	private static final String HTTP_CONNECT_METHOD_DESC = "()V";
	private boolean isHttpConnMethod;

	private int okFlag = newLocal(Type.BOOLEAN_TYPE);

	Label startFinally = new Label();

	public EgHTTPMethodAdviceAdapter(int access, MethodVisitor mv, String methodName, String desc, String className, int classFileVersion)
	{
		super(Opcodes.ASM5, mv, access, methodName, desc);

		this.className = className;
		this.methodName = methodName;
        this.description = desc;
        this.classFileVersion = classFileVersion;

        this.isHttpConnMethod = false;
		if(this.methodName.equals("connect")){
			if(this.description.equals(HTTP_CONNECT_METHOD_DESC)){
				this.isHttpConnMethod = true;
			}
		}

		if(PropsManager.jtmDebugEnabled){
			JTMLog.debugLogger.info(" [HTTP Connection MethodAdviceAdapter] :" +className +" \t "+methodName +" \t  "+desc);
		}
	}

	@Override
	public void visitCode() {
    	super.visitCode();

		// Because the entry code was emitted inside super.visitCode(), the guarded range starts
		// after the begin call.
		mv.visitLabel(startFinally);
    }

	protected void onMethodEnter()
	{
        if(isHttpConnMethod){
            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(ISTORE, okFlag);

            // Slot 0 holds the receiver of an instance method, so the begin hook gets the object
            // whose connect was called.
            mv.visitVarInsn(ALOAD, 0);
            mv.visitLdcInsn(this.className);                  //this.className
            mv.visitLdcInsn(this.methodName);                 //this.methodName
            mv.visitLdcInsn(this.description);                //this.description
        
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "httpUrlConnMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(ISTORE, okFlag);
        }
	}

	protected void onMethodExit(int opcode)
	{
		// Throws inside the body are left to the handler from visitMaxs, so each one is recorded
		// once.
		if(opcode != ATHROW){
			onFinally(opcode);
		}
	}

	public void visitMaxs(int maxStack,int maxLocals)
	{
		Label endFinally = new Label();
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		// The handler is entered with only the caught throwable on the stack, and onFinally leaves
		// it there for the ATHROW.
		this.onFinally(ATHROW);
		mv.visitInsn(ATHROW);
		super.visitMaxs(maxStack, maxLocals);
	}
	
	private void onFinally(int opcode)
	{
	    if(isHttpConnMethod){
            if(opcode== ATHROW) {

                // The copy is consumed by recordPOJOException; the original stays for the rethrow.
                mv.visitInsn(DUP);
                mv.visitLdcInsn(this.className);						//this.className
                mv.visitLdcInsn(this.methodName);						//this.methodName
                mv.visitLdcInsn(this.description);						//this.description
                mv.visitVarInsn(ILOAD, okFlag);

                mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordPOJOException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);

            }

            mv.visitLdcInsn(this.className);						//this.className
            mv.visitLdcInsn(this.methodName);						//this.methodName
            mv.visitLdcInsn(this.description);						//this.description
            mv.visitVarInsn(ILOAD, okFlag);
            // Because connect returns void, this is 177 (RETURN) on a normal exit, or 191 (ATHROW)
            // from the handler.
            mv.visitLdcInsn(opcode);

            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "httpUrlConnMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
        }
	}
}
