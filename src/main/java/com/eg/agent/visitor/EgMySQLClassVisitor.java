package com.eg.agent.visitor;

import com.eg.agent.adapter.EgMySQLConnectionMethodAdviceAdapter;
import com.eg.agent.adapter.EgMySQLStatmentMethodAdviceAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;

import java.util.ArrayList;

/**
 * Classes of com/mysql/jdbc/: chosen as for the other drivers, except that connections and plain
 * statements get the MySQL adapters (the connection adapter also records the SQL of
 * clientPrepareStatement and serverPrepareStatement for the prepared-statement adapters).
 */
public class EgMySQLClassVisitor extends EgSQLClassVisitor {

	/**
	 * superList and allInterfaces go unchanged to EgSQLClassVisitor, which decides kind.
	 */
	public EgMySQLClassVisitor(ClassVisitor cv, String className, ArrayList superList, ArrayList allInterfaces,
			ClassLoader loader, int classFileVersion) {
		super(cv, className, superList, allInterfaces, loader, classFileVersion);
	}

	@Override
	MethodVisitor getAdapter(int access, MethodVisitor mv, String name, String desc) {
		// Only connections and plain statements differ; every other kind, prepared statements
		// included, gets the generic SQL adapter.
		if (kind == CONNECTION) {
			return new EgMySQLConnectionMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
		} else if (kind == STATEMENT) {
			return new EgMySQLStatmentMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
		}
		return super.getAdapter(access, mv, name, desc);
	}
}
