/*
 * Wraps mail sending methods with RootTracer calls when the name and descriptor match
 * send(Message), send(Message, Address[]) or sendMessage(Message, Address[]). The begin hook
 * receives the receiver object plus the class, name and descriptor, and its boolean result is kept
 * in an added local. Normal returns call mailMethodEnd with that flag and the return opcode. A
 * catch-all handler appended in visitMaxs passes the throwable to recordPOJOException, calls
 * mailMethodEnd and rethrows.
 */
package com.eg.agent.adapter;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgMAILMethodAdviceAdapter extends AdviceAdapter 
{
    private String methodName;
    private String className;
    private String description;
    private int classFileVersion;
	
    private static final String MAIL_SEND_METHOD1_DESC = "(Ljavax/mail/Message;)V"; 
    private static final String MAIL_SEND_METHOD2_DESC = "(Ljavax/mail/Message;[Ljavax/mail/Address;)V"; 
    /**
     * This is the same descriptor as MAIL_SEND_METHOD2_DESC. sendMessage matches only in its
     * two-argument form, while send matches with or without the address array.
     */
    private static final String MAIL_SENDMESSAGE_METHOD_DESC  = "(Ljavax/mail/Message;[Ljavax/mail/Address;)V"; 
    private boolean isSendMethod;
	/**
	 * Holds the result of mailMethodBegin for the exception and end hooks.
	 */
	private int okFlag = newLocal(Type.BOOLEAN_TYPE);

	Label startFinally = new Label();
    
	public EgMAILMethodAdviceAdapter(int access, MethodVisitor mv, String methodName, String desc, String className, int classFileVersion) 
	{
		super(Opcodes.ASM5, mv, access, methodName, desc);

		this.className = className;
		this.methodName = methodName;
    	this.description = desc;
		isSendMethod = false;
        this.classFileVersion = classFileVersion;

        // For example, send with "(Ljavax/mail/Message;)V" qualifies, but sendMessage with that
        // one-argument descriptor does not.
        if(this.methodName.equals("send")){
    		if(this.description.equals(MAIL_SEND_METHOD1_DESC) || this.description.equals(MAIL_SEND_METHOD2_DESC)){
    			isSendMethod = true;
    		}
    	}
    	else if(this.methodName.equals("sendMessage")){
    		if(this.description.equals(MAIL_SENDMESSAGE_METHOD_DESC)){
    			isSendMethod = true;
    		}
    	}
    	
    	if(PropsManager.jtmDebugEnabled){
    		JTMLog.debugLogger.info(" [Java-MAIL MethodAdviceAdapter] :" +className +" \t "+methodName +" \t  "+desc);
    	}
	}

	@Override
	public void visitCode() {
        super.visitCode();

        // The entry code is already emitted by super.visitCode(), so the guarded range covers only
        // the original body.
        mv.visitLabel(startFinally);
    }

	
	//Method Enter
	protected void onMethodEnter() 
	{
		if(isSendMethod){
			//method 진입 전
			mv.visitInsn(ICONST_0);
			mv.visitVarInsn(ISTORE, okFlag);

			// Slot 0 is the receiver of an instance method, so the begin hook sees the object
			// doing the sending.
			mv.visitVarInsn(ALOAD, 0);
			mv.visitLdcInsn(this.className);                  //this.className
			mv.visitLdcInsn(this.methodName);                 //this.methodName
			mv.visitLdcInsn(this.description);                //this.description

			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "mailMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(ISTORE, okFlag);
		}
	}

	//메소드 끝
	protected void onMethodExit(int opcode) 
	{
		// Body throws are covered by the handler from visitMaxs, so skipping them here avoids a
		// double report.
		if(opcode != ATHROW){
			onFinally(opcode);
		}
	}
	public void visitMaxs(int maxStack,int maxLocals)
	{
        Label endFinally = new Label();
        mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
        mv.visitLabel(endFinally);
        // On entry to the handler the stack holds just the caught throwable, which onFinally
        // duplicates and leaves for the ATHROW.
        this.onFinally(ATHROW);
        mv.visitInsn(ATHROW);
        super.visitMaxs(maxStack, maxLocals);
	}
	
	private void onFinally(int opcode)
	{
		if(isSendMethod){
			if(opcode== ATHROW) {
				// The copy is consumed by recordPOJOException, and the original remains to be
				// rethrown.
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
			// Both send forms return void, so this is 177 (RETURN) on a normal exit, or 191
			// (ATHROW) from the handler.
			mv.visitLdcInsn(opcode);

			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "mailMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
		}
	}
}
