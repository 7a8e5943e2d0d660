package com.eg.agent.visitor;

import com.eg.agent.EgClassFileTransformer;
import com.eg.org.objectweb.asm.ClassReader;
import com.eg.org.objectweb.asm.ClassWriter;

import java.util.ArrayList;

/**
 * ClassWriter for instrumented classes. When frames are computed, ASM asks for the common super
 * class of two types; the agent sits on the boot class path and cannot see application classes, so
 * the super class chains are read as class files through the loader of the class being
 * transformed, and no class is loaded while another one is being defined.
 */
public class EgByteCodeWriter extends ClassWriter {

	private static final String OBJECT = "java/lang/Object";

	private ClassLoader loader;

	public EgByteCodeWriter(ClassReader classReader, ClassLoader loader, int flags) {
		super(classReader, flags);
		this.loader = loader;
	}

	@Override
	protected String getCommonSuperClass(String type1, String type2) {
		// Example: ArrayList [ArrayList, AbstractList, AbstractCollection, Object] and LinkedList
		// [LinkedList, AbstractSequentialList, AbstractList, ...] give AbstractList.
		ArrayList chain1 = getSuperChain(type1);
		ArrayList chain2 = getSuperChain(type2);
		// The first class in the chain of type2 that is also in the chain of type1 is the nearest
		// common super class; an interface or a type that cannot be read ends at Object.
		for (int k = 0; k < chain2.size(); k++) {
			if (chain1.contains(chain2.get(k))) {
				return (String) chain2.get(k);
			}
		}
		return OBJECT;
	}

	private ArrayList getSuperChain(String type) {
		ArrayList chain = new ArrayList();
		// The type heads its own chain, so when one type is a super class of the other, that type
		// is the answer.
		chain.add(type);
		return EgClassFileTransformer.getSuperClassNames(type, chain, loader);
	}
}
