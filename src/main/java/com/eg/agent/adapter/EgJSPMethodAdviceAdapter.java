/*
 * Adds RootTracer calls around a method that the caller flags with isService; otherwise the hooks
 * emit nothing. On entry, the first argument and the method's class, name and descriptor go to
 * jspServiceMethodBegin, whose boolean result is kept in an added local. Each normal return calls
 * jspServiceMethodEnd with the flag and the return opcode. A catch-all handler appended in
 * visitMaxs passes the throwable to recordEntryPointException, calls the end hook and rethrows.
 */
package com.eg.agent.adapter;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgJSPMethodAdviceAdapter extends AdviceAdapter 
{
    private String methodName;
    private String className;
    private String description;
    /**
     * The caller sets this flag; this class checks neither name nor descriptor. When false, no
     * tracer calls are emitted.
     */
    private boolean isService;
    private int okFlag = newLocal(Type.BOOLEAN_TYPE);
    private int classFileVersion;

	Label startFinally = new Label();
    
	public EgJSPMethodAdviceAdapter(int access, MethodVisitor mv, String methodName, String desc, String className,boolean isService, int classFileVersion) 
	{
		super(Opcodes.ASM5, mv, access, methodName, desc);

		this.className = className;
        this.methodName = methodName;
        this.description = desc;
        this.isService = isService;
        this.classFileVersion = classFileVersion;

		if(PropsManager.jtmDebugEnabled){
    		JTMLog.debugLogger.info(" [JSP MethodAdviceAdapter] :" +className +" \t "+methodName +" \t  "+desc+"  "+isService);
    	}
	}

	@Override
	public void visitCode() {
        super.visitCode();

        mv.visitLabel(startFinally);
    }

	protected void onMethodEnter() 
	{
        if(isService){
            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(ISTORE, okFlag);

            // Slot 1 holds the first parameter of an instance method, which goes to the begin hook
            // as an Object.
            mv.visitVarInsn(ALOAD, 1);

            mv.visitLdcInsn(this.className);                  //this.className
            mv.visitLdcInsn(this.methodName);                 //this.methodName
            mv.visitLdcInsn(this.description);                //this.description

            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jspServiceMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(ISTORE, okFlag);
        }
	}

	protected void onMethodExit(int opcode) 
	{
        // A throw in the body is caught by the handler from visitMaxs, which reports it once.
        if(opcode != ATHROW){
            onFinally(opcode);
        }
	}

	public void visitMaxs(int maxStack,int maxLocals)
	{
        Label endFinally = new Label();
        // The range runs from startFinally to this label, and the handler code follows
        // immediately.
        mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
        mv.visitLabel(endFinally);
        this.onFinally(ATHROW);
        mv.visitInsn(ATHROW);
        super.visitMaxs(maxStack, maxLocals);
	}

	private void onFinally(int opcode)
	{
        if(isService){
            if(opcode== ATHROW) {
                // The copy goes to recordEntryPointException, and the original is rethrown after
                // the end hook.
                mv.visitInsn(DUP);
                mv.visitLdcInsn(this.className);
                mv.visitLdcInsn(this.methodName);
                mv.visitLdcInsn(this.description);
                mv.visitVarInsn(ILOAD, okFlag);

                mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordEntryPointException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
            }

            mv.visitLdcInsn(this.className);
            mv.visitLdcInsn(this.methodName);
            mv.visitLdcInsn(this.description);
            mv.visitVarInsn(ILOAD, okFlag);
            // This is the opcode of the normal return being instrumented, or 191 (ATHROW) when
            // emitted from the handler.
            mv.visitLdcInsn(opcode);

            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jspServiceMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
        }
	}
}
