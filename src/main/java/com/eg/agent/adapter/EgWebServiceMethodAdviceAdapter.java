/*
 * Instruments a web-service dispatch method so that each call reports its start and end to
 * RootTracer. The constructor picks the SOAP hooks for call with a SOAPMessage-and-Object
 * descriptor, or the Axis hooks for a no-argument void invoke. Any other method gets no tracer
 * calls but is still wrapped in the catch-all handler, which rethrows unchanged. The begin hook's
 * boolean result is kept in a new local and handed to the end hook, both before each normal return
 * and from the handler added in visitMaxs.
 */
package com.eg.agent.adapter;

import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgWebServiceMethodAdviceAdapter extends AdviceAdapter {

	private String methodName;
	private String className;
	private String description;

	private int classFileVersion;

	private static final String SOAP_CALL_METHOD_DESC = "(Ljavax/xml/soap/SOAPMessage;Ljava/lang/Object;)Ljavax/xml/soap/SOAPMessage;";
	private static final String AXIS_INVOKE_METHOD_DESC = "()V";

	private boolean isAxisWebService = false;

	private boolean isSoapWebService = false;

	private int okFlag = newLocal(Type.BOOLEAN_TYPE);
	Label startFinally = new Label();

	public EgWebServiceMethodAdviceAdapter(int access, MethodVisitor mv, String name, String descriptor, String className,
			int classFileVersion) {
		super(Opcodes.ASM5, mv, access, name, descriptor);

		this.className = className;
		this.methodName = name;
		this.description = descriptor;
		this.classFileVersion = classFileVersion;

		// Both name and descriptor must match; for example, invoke with descriptor (I)V sets
		// neither flag. The SOAP check runs only when the Axis check fails, so at most one flag is
		// true.
		if (name.equals("invoke") && descriptor.equals(AXIS_INVOKE_METHOD_DESC)) {
			isAxisWebService = true;
		} else if (name.equals("call") && descriptor.equals(SOAP_CALL_METHOD_DESC)) {
			isSoapWebService = true;
		}

		if (PropsManager.jtmDebugEnabled)
			JTMLog.debugLogger
					.info(new StringBuilder(" [WEB-Service MethodAdviceAdapter] :").append(className).append(" \t ")
							.append(name).append(" \t  ").append(descriptor).toString());
	}

	@Override
	public void visitCode() {
		super.visitCode();
		// For ordinary methods this is placed after the entry advice, so okFlag is already stored
		// whenever the handler reads it.
		mv.visitLabel(startFinally);
	}

	@Override
	protected void onMethodEnter() {

		if (isSoapWebService) {

			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			// Slots 1 and 2 hold the SOAPMessage and Object arguments of call, with slot 0 being
			// this.
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitVarInsn(Opcodes.ALOAD, 2);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "soapWebServiceMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
					false);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);

		} else if (isAxisWebService) {
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			// invoke takes no arguments, so only this, in slot 0, is passed.
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "axisWebServiceMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		}

	}

	@Override
	protected void onMethodExit(int opcode) {
		// Thrown exits go to the handler from visitMaxs, so each is reported once.
		if (opcode != Opcodes.ATHROW) {
			onFinally(opcode);
		}
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		// catch-all handler over the whole method body: report, then rethrow
		Label endFinally = new Label();
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);

		onFinally(Opcodes.ATHROW);

		// Rethrows the throwable left on the stack. When neither flag is set, onFinally emits
		// nothing and the handler only rethrows.
		mv.visitInsn(Opcodes.ATHROW);

		super.visitMaxs(maxStack, maxLocals);
	}

	private void onFinally(int opcode) {

		if (isSoapWebService) {

			if (opcode == Opcodes.ATHROW) {
				// DUP keeps a copy of the throwable beneath the hook's arguments: [t] becomes [t,
				// t], recordPOJOException consumes one t plus four values, and [t] remains.
				mv.visitInsn(Opcodes.DUP);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
						"recordPOJOException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
			}

			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitVarInsn(Opcodes.ILOAD, okFlag);
			// Pushes the exit opcode as an int, for example Opcodes.ARETURN for a normal return of
			// call or Opcodes.ATHROW from the handler.
			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "soapWebServiceMethodEnd",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);

		} else if (isAxisWebService) {

			if (opcode == Opcodes.ATHROW) {
				// Same stack handling as the SOAP branch; the throwable copy left behind is
				// rethrown by the ATHROW in visitMaxs.
				mv.visitInsn(Opcodes.DUP);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
						"recordPOJOException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
			}

			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitVarInsn(Opcodes.ILOAD, okFlag);
			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "axisWebServiceMethodEnd",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);

		}

	}

}
