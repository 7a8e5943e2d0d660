package com.eg.agent.visitor;

import com.eg.agent.adapter.ConnectionPoolMethodAdviceAdapter;
import com.eg.agent.adapter.EgDriverMethodAdviceAdapter;
import com.eg.agent.adapter.EgSQLCallableStatmentMethodAdviceAdapter;
import com.eg.agent.adapter.EgSQLConnectionMethodAdviceAdapter;
import com.eg.agent.adapter.EgSQLPreparedStatmentMethodAdviceAdapter;
import com.eg.agent.adapter.EgSQLStatmentMethodAdviceAdapter;
import com.eg.jtm.JTMConstants;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;

import java.util.ArrayList;

/**
 * Classes of the JDBC driver packages: the JDBC interfaces the class implements choose the adapter
 * for its methods, the adapters picking the exact methods to trace.
 */
public class EgSQLClassVisitor extends EgMethodClassVisitor {

	static final int NONE = 0;
	static final int CALLABLE = 1;
	static final int PREPARED = 2;
	static final int STATEMENT = 3;
	static final int CONNECTION = 4;
	static final int DRIVER = 5;
	static final int POOL = 6;

	int kind;

	public EgSQLClassVisitor(ClassVisitor cv, String className, ArrayList superList, ArrayList allInterfaces,
			ClassLoader loader, int classFileVersion) {
		super(cv, className, classFileVersion);
		this.kind = getKind(allInterfaces);
	}

	/**
	 * The most specific statement interface wins, so a CallableStatement, which is also a
	 * PreparedStatement and a Statement, gets the callable adapter.
	 */
	static int getKind(ArrayList allInterfaces) {
		if (allInterfaces == null) {
			return NONE;
		} else if (allInterfaces.contains(JTMConstants.callableStatmentClassName)) {
			return CALLABLE;
		} else if (allInterfaces.contains(JTMConstants.preparedStatementClassName)) {
			return PREPARED;
		} else if (allInterfaces.contains(JTMConstants.statementClassName)) {
			return STATEMENT;
		} else if (allInterfaces.contains(JTMConstants.connectionClassName)) {
			return CONNECTION;
		} else if (allInterfaces.contains(JTMConstants.driverClassName)) {
			return DRIVER;
		} else if (allInterfaces.contains(JTMConstants.dataSourceClassName)
				|| allInterfaces.contains(JTMConstants.connectionPooldataSourceClassName)
				|| allInterfaces.contains(JTMConstants.xaDataSourceClassName)) {
			return POOL;
		}
		return NONE;
	}

	@Override
	MethodVisitor getAdapter(int access, MethodVisitor mv, String name, String desc) {
		switch (kind) {
		case NONE:
			return mv;
		case CALLABLE:
			return new EgSQLCallableStatmentMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
		case PREPARED:
			return new EgSQLPreparedStatmentMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
		case STATEMENT:
			return new EgSQLStatmentMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
		case CONNECTION:
			return new EgSQLConnectionMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
		case DRIVER:
			return new EgDriverMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
		default:
			return new ConnectionPoolMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
		}
	}
}
