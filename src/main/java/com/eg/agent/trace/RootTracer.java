/*
 * Turns instrumented method entries and exits into trace events for a request: servlet filters,
 * Struts, HTTP servlets and JSPs open entry points, and mail, JDBC, SQL driver, SOAP, Axis, HTTP
 * client and POJO calls add nested events. Each Begin method returns a flag that the matching End
 * method receives as beginFlag, so an exit is reported only when its entry opened an event. The
 * exit kind is passed as an opcode, and ATHROW marks an exit by exception. The statement map links
 * a prepare call to a later execute on the same object, and two thread-locals gate the POJO and
 * SQL tracers per thread. The record methods use per-request trackers so that each thrown object
 * becomes an exception node only once.
 */
package com.eg.agent.trace;

import com.eg.agent.trace.utils.TraceUtils;
import com.eg.jtm.JTMLog;
import com.eg.jtm.JTMPojoBoolean;
import com.eg.jtm.JTMSqlBoolean;
import com.eg.jtm.JTMUtils;
import com.eg.jtm.MethodEventProcessor;
import com.eg.jtm.MethodInfo;
import com.eg.jtm.PropsManager;
import com.eg.jtm.RequestIdentifier;
import com.eg.jtm.UPDManager;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class RootTracer {

	/**
	 * SQL text is matched case-insensitively against this prefix, and a matching statement is
	 * reported under a fixed label instead of its own text.
	 */
	private static final String INS_2_JTM_TBLS = "INSERT INTO JavaTransactionsTest";
	/**
	 * The prefix is 32 characters long, so only a query longer than 32 characters can match it.
	 */
	private static final int INS_2_JTM_LEN = INS_2_JTM_TBLS.length();

	/**
	 * Maps a prepared or callable statement object to the SQL text it was created with. Entries
	 * are added when a prepare call ends and removed on a no-argument close(), or once the
	 * statement is no longer referenced. Calls from different threads are synchronized per call.
	 */
	private static Map statmentTable = Collections.synchronizedMap(new WeakHashMap());
	/**
	 * Per-thread gate for pojoMethodBegin, which proceeds only when this holds an object whose
	 * isPojoFlag() is false. A null value or a true flag makes it return false at once. It is
	 * reset to null when no request is active on the thread.
	 */
	public static ThreadLocal<JTMPojoBoolean> pojoBlockLocal = new ThreadLocal<JTMPojoBoolean>();

	/**
	 * Per-thread gate for the SQL driver tracers, read the same way as pojoBlockLocal but through
	 * isSqlFlag(). It is reset to null when those tracers find no request on the thread.
	 */
	public static ThreadLocal<JTMSqlBoolean> sqlBlockLocal = new ThreadLocal<JTMSqlBoolean>();

	/**
	 * Request details are read from the request object only when the thread has no request
	 * identifier yet. When an identifier exists the result is an empty map. The result of
	 * requestDetails is passed through unchanged, and for that reason callers check it for null.
	 */
	private static HashMap getRequestMap(Object requestObj,
			RequestIdentifier reqId) {
		HashMap reqPropsMap = new HashMap();
		if (reqId == null) {
			reqPropsMap = TraceUtils.requestDetails(requestObj);
		}
		return reqPropsMap;
	}

	// - FILTER
	public static boolean doFilterMethodBegin(Object servletReqObj,
			String className, String methodName, String desc) {

		// Entry points open no event while PropsManager.TalkingToAgent is false, and returning
		// false here makes doFilterMethodEnd do nothing.
		if (!PropsManager.TalkingToAgent) {
			return false;
		}

		// reqId may be null at this point. It is passed to eventStarted together with the freshly
		// read request details.
		RequestIdentifier reqId = MethodEventProcessor.getRequestIdentifier();
		Map reqPropsMap = getRequestMap(servletReqObj, reqId);
		List urlPatternsMatched = null;
		// The matched URL patterns travel in the map under "MATCH". They are taken out so they go
		// to eventStarted as their own argument and not as a request property.
		if (reqPropsMap != null && reqPropsMap.containsKey("MATCH")) {
			urlPatternsMatched = (List) reqPropsMap.remove("MATCH");
		}
		// This result is the beginFlag that doFilterMethodEnd receives for the same call.
		return MethodEventProcessor.eventStarted(reqId, reqPropsMap, "FILTER",
				className, methodName, desc, JTMUtils.getTimeStamp(),
				urlPatternsMatched);
	}

	public static void doFilterMethodEnd(String className, String methodName,
			String desc, boolean beginFlag, int code) {
		if (!beginFlag) {
			return;
		}
		RequestIdentifier reqId = MethodEventProcessor.getRequestIdentifier();
		// With no request identifier left on the thread there is no event to close.
		if (reqId == null) {
			return;
		}
		// The third argument of eventEnded is true only for ATHROW. The second argument is true
		// for entry points (filter, Struts, servlet, JSP) and false for calls nested inside a
		// request.
		if (code == Opcodes.ATHROW) {
			MethodEventProcessor.eventEnded(reqId, true, true,
					JTMUtils.getTimeStamp());
		} else {
			MethodEventProcessor.eventEnded(reqId, true, false,
					JTMUtils.getTimeStamp());
		}
	}

	// - STRUTS
	public static boolean structsDoMethodBegin(Object requestObj,
			String className, String methodName, String desc) {

		if (!PropsManager.TalkingToAgent) {
			return false;
		}

		RequestIdentifier reqId = MethodEventProcessor.getRequestIdentifier();
		Map reqPropsMap = getRequestMap(requestObj, reqId);
		List urlPatternsMatched = null;
		if (reqPropsMap != null && reqPropsMap.containsKey("MATCH")) {
			urlPatternsMatched = (List) reqPropsMap.remove("MATCH");
		}
		// Same flow as the filter tracer, but the event is typed "STRUTS".
		return MethodEventProcessor.eventStarted(reqId, reqPropsMap, "STRUTS",
				className, methodName, desc, JTMUtils.getTimeStamp(),
				urlPatternsMatched);
	}

	public static void structsDoMethodEnd(String className, String methodName,
			String desc, boolean beginFlag, int code) {
		if (!beginFlag) {
			return;
		}
		RequestIdentifier reqId = MethodEventProcessor.getRequestIdentifier();
		if (reqId == null) {
			return;
		}
		if (code == Opcodes.ATHROW) {
			MethodEventProcessor.eventEnded(reqId, true, true,
					JTMUtils.getTimeStamp());
		} else {
			MethodEventProcessor.eventEnded(reqId, true, false,
					JTMUtils.getTimeStamp());
		}
	}

	// - HTTPSERVLET
	public static boolean httpServletDoMethodBegin(Object requestObj,
			String className, String methodName, String desc) {

		if (!PropsManager.TalkingToAgent) {
			return false;
		}

		RequestIdentifier reqId = MethodEventProcessor.getRequestIdentifier();
		Map reqPropsMap = getRequestMap(requestObj, reqId);
		List urlPatternsMatched = null;
		if (reqPropsMap != null && reqPropsMap.containsKey("MATCH")) {
			urlPatternsMatched = (List) reqPropsMap.remove("MATCH");
		}
		// Same flow as the filter tracer, but the event is typed "HTTPSERVLET".
		return MethodEventProcessor.eventStarted(reqId, reqPropsMap,
				"HTTPSERVLET", className, methodName, desc,
				JTMUtils.getTimeStamp(), urlPatternsMatched);
	}

	public static void httpServletDoMethodEnd(String className,
			String methodName, String desc, boolean beginFlag, int code) {
		if (!beginFlag) {
			return;
		}
		RequestIdentifier reqId = MethodEventProcessor.getRequestIdentifier();
		if (reqId == null) {
			return;
		}
		if (code == Opcodes.ATHROW) {
			MethodEventProcessor.eventEnded(reqId, true, true,
					JTMUtils.getTimeStamp());
		} else {
			MethodEventProcessor.eventEnded(reqId, true, false,
					JTMUtils.getTimeStamp());
		}
	}

	// - EMAIL
	public static boolean mailMethodBegin(Object transportObj,
			String className, String methodName, String desc) {
		// Nested calls are traced only inside an active request and only while its pointcut limit
		// is not reached. Unlike the entry points, they do not check TalkingToAgent.
		RequestIdentifier reqId = MethodEventProcessor.getRequestIdentifier();
		if (reqId == null || reqId.isPointcutLimitReached()) {
			return false;
		}
		// Mail events carry no properties and no URL patterns.
		return MethodEventProcessor.eventStarted(reqId, null, "EMAIL",
				className, methodName, desc, JTMUtils.getTimeStamp(), null);
	}

	public static void mailMethodEnd(String className, String methodName,
			String desc, boolean beginFlag, int code) {
		if (!beginFlag) {
			return;
		}
		RequestIdentifier reqId = MethodEventProcessor.getRequestIdentifier();
		if (code == Opcodes.ATHROW) {
			MethodEventProcessor.eventEnded(reqId, false, true,
					JTMUtils.getTimeStamp());
		} else {
			MethodEventProcessor.eventEnded(reqId, false, false,
					JTMUtils.getTimeStamp());
		}
	}

	// - POJO
	public static boolean pojoMethodBegin(String className, String methodName,
			String desc) {
		// A null flag counts the same as a true flag, so this method goes on only when the thread
		// holds a flag object whose isPojoFlag() is false.
		JTMPojoBoolean flag = pojoBlockLocal.get();
		boolean pojoFlag = true;
		if (flag == null) {
			pojoFlag = true;
		} else if (flag.isPojoFlag()) {
			pojoFlag = true;
		} else {
			pojoFlag = false;
		}

		if (pojoFlag) {
			return false;
		}

		// Get the request identifier
		RequestIdentifier reqId = MethodEventProcessor.getRequestIdentifier();

		if (reqId != null) {
			// POJO starts go straight to the request identifier's onMethodStart with type "POJO",
			// not through eventStarted. Its result becomes the beginFlag for pojoMethodEnd.
			return reqId.onMethodStart(className, methodName, desc,
					JTMUtils.getTimeStamp(), null, "POJO", null, false);
		} else {
			// No request is active, so the gate is cleared and later POJO calls on this thread
			// return early at the null check.
			pojoBlockLocal.set(null);
		}

		return false;
	}

	public static void pojoMethodEnd(String className, String methodName,
			String desc, boolean beginFlag, int code) {
		if (!beginFlag) {
			return;
		}

		// Get the request identifier
		RequestIdentifier reqId = MethodEventProcessor.getRequestIdentifier();

		// Only the non-ATHROW path goes through pojoEventEnded. ATHROW uses the general
		// eventEnded, as the other tracers do.
		if (code == Opcodes.ATHROW) {
			MethodEventProcessor.eventEnded(reqId, false, true,
					JTMUtils.getTimeStamp());
		} else {
			MethodEventProcessor.pojoEventEnded(reqId, false, false,
					JTMUtils.getTimeStamp());
		}

	}

	// - JSP
	public static boolean jspServiceMethodBegin(Object requestObj,
			String className, String methodName, String desc) {

		if (!PropsManager.TalkingToAgent) {
			return false;
		}

		RequestIdentifier reqId = MethodEventProcessor.getRequestIdentifier();
		Map reqPropsMap = getRequestMap(requestObj, reqId);
		List urlPatternsMatched = null;
		if (reqPropsMap != null && reqPropsMap.containsKey("MATCH")) {
			urlPatternsMatched = (List) reqPropsMap.remove("MATCH");
		}
		// Same flow as the filter tracer, but the event is typed "JSP".
		return MethodEventProcessor.eventStarted(reqId, reqPropsMap, "JSP",
				className, methodName, desc, JTMUtils.getTimeStamp(),
				urlPatternsMatched);
	}

	public static void jspServiceMethodEnd(String className,
			String methodName, String desc, boolean beginFlag, int code) {
		if (!beginFlag) {
			return;
		}
		RequestIdentifier reqId = MethodEventProcessor.getRequestIdentifier();
		if (reqId == null) {
			return;
		}
		if (code == Opcodes.ATHROW) {
			MethodEventProcessor.eventEnded(reqId, true, true,
					JTMUtils.getTimeStamp());
		} else {
			MethodEventProcessor.eventEnded(reqId, true, false,
					JTMUtils.getTimeStamp());
		}
	}

	// - JDBC.CONNECTION
	public static boolean jdbcConnectionMethodBegin(String className,
			String methodName, String desc) {
		// Connection calls become "JDBC" events without properties, under the same request and
		// pointcut-limit gate as the other nested calls.
		RequestIdentifier reqId = MethodEventProcessor.getRequestIdentifier();
		if (reqId == null || reqId.isPointcutLimitReached()) {
			return false;
		}
		return MethodEventProcessor.eventStarted(reqId, null, "JDBC",
				className, methodName, desc, JTMUtils.getTimeStamp(), null);
	}

	public static void jdbcConnectionMethodEnd(String className,
			String methodName, String desc, boolean beginFlag, int code) {
		if (!beginFlag) {
			return;
		}
		RequestIdentifier reqId = MethodEventProcessor.getRequestIdentifier();
		if (code == Opcodes.ATHROW) {
			MethodEventProcessor.eventEnded(reqId, false, true,
					JTMUtils.getTimeStamp());
		} else {
			MethodEventProcessor.eventEnded(reqId, false, false,
					JTMUtils.getTimeStamp());
		}
	}

	// - JDBC.PREPARE
	public static boolean jdbcPrepareCallPreparedStatmentMethodBegin(
			String className, String methodName, String desc) {

		// The prepare call opens a plain "JDBC" event. The SQL text is captured at its end, where
		// the created statement object is available.
		RequestIdentifier reqId = MethodEventProcessor.getRequestIdentifier();
		if (reqId == null || reqId.isPointcutLimitReached()) {
			return false;
		}
		return MethodEventProcessor.eventStarted(reqId, null, "JDBC",
				className, methodName, desc, JTMUtils.getTimeStamp(), null);
	}

	public static void jdbcPrepareCallPreparedStatmentMethodEnd(
			Object callOrPrepareStmtObj, String sqlQueryString,
			String className, String methodName, String desc,
			boolean beginFlag, int code) {
		if (!beginFlag) {
			return;
		}
		RequestIdentifier reqId = MethodEventProcessor.getRequestIdentifier();
		if (callOrPrepareStmtObj != null && sqlQueryString != null) {
			// Remember the SQL text for this statement so a later execute on the same object can
			// report it. A null statement or null SQL is not stored.
			statmentTable.put(callOrPrepareStmtObj, sqlQueryString);
		}
		// The map entry is written before the exit kind is checked, so it is stored whenever both
		// values are non-null.
		if (code == Opcodes.ATHROW) {
			MethodEventProcessor.eventEnded(reqId, false, true,
					JTMUtils.getTimeStamp());
		} else {
			MethodEventProcessor.eventEnded(reqId, false, false,
					JTMUtils.getTimeStamp());
		}
	}

	// - JDBC.COMMIT CLOSE ROLLBACK
	public static boolean jdbcCommitCloseRollbackMethodBegin(String className,
			String methodName, String desc) {
		// Commit, close and rollback are traced the same way as connection calls.
		RequestIdentifier reqId = MethodEventProcessor.getRequestIdentifier();
		if (reqId == null || reqId.isPointcutLimitReached()) {
			return false;
		}
		return MethodEventProcessor.eventStarted(reqId, null, "JDBC",
				className, methodName, desc, JTMUtils.getTimeStamp(), null);
	}

	public static void jdbcCommitCloseRollbackMethodEnd(String className,
			String methodName, String desc, boolean beginFlag, int code) {
		if (!beginFlag) {
			return;
		}
		RequestIdentifier reqId = MethodEventProcessor.getRequestIdentifier();
		if (code == Opcodes.ATHROW) {
			MethodEventProcessor.eventEnded(reqId, false, true,
					JTMUtils.getTimeStamp());
		} else {
			MethodEventProcessor.eventEnded(reqId, false, false,
					JTMUtils.getTimeStamp());
		}
	}

	// - JDBC.STATMENT
	public static boolean jdbcStatmentMethodBegin(Object stmtObj,
			String className, String methodName, String desc) {

		// "()V" is the descriptor of a no-argument void method, so only close() itself drops the
		// statement's stored SQL text. A close with another signature leaves the entry in place.
		if (stmtObj != null && methodName.equals("close")
				&& desc.equals("()V")) {
			// The map is only touched when it has entries.
			if (statmentTable != null && statmentTable.size() > 0) {
				statmentTable.remove(stmtObj);
			}
		}
		// The entry is removed before the request check, so closing a statement clears its SQL
		// text even when no request is active.
		RequestIdentifier reqId = MethodEventProcessor.getRequestIdentifier();
		if (reqId == null || reqId.isPointcutLimitReached()) {
			return false;
		}
		return MethodEventProcessor.eventStarted(reqId, null, "JDBC",
				className, methodName, desc, JTMUtils.getTimeStamp(), null);
	}

	public static void jdbcStatmentMethodEnd(String className,
			String methodName, String desc, boolean beginFlag, int code) {
		if (!beginFlag) {
			return;
		}
		RequestIdentifier reqId = MethodEventProcessor.getRequestIdentifier();
		if (code == Opcodes.ATHROW) {
			MethodEventProcessor.eventEnded(reqId, false, true,
					JTMUtils.getTimeStamp());
		} else {
			MethodEventProcessor.eventEnded(reqId, false, false,
					JTMUtils.getTimeStamp());
		}
	}

	// - Sql,Tds.STATMENT or CALL, PREPARE
	public static boolean jtdsStatmentMethodBegin(Object StmtObj,
			String sqlQryString, String className, String methodName,
			String desc) {

		// Same gate as pojoMethodBegin, but through sqlBlockLocal: tracing goes on only for a flag
		// object whose isSqlFlag() is false.
		JTMSqlBoolean flag = sqlBlockLocal.get();
		boolean sql_flag = true;
		if (flag == null) {
			sql_flag = true;
		} else if (flag.isSqlFlag()) {
			sql_flag = true;
		} else {
			sql_flag = false;
		}

		if (sql_flag) {
			return false;
		}

		// The JDBC URL is only looked up when the object is a java.sql.Statement. Any failure
		// leaves "-" in its place, so tracing never throws into the traced application.
		String jdbcUrl = TraceUtils.getJdbcUrl(StmtObj);

		RequestIdentifier requestIdentifier = MethodEventProcessor
				.getRequestIdentifier();

		if (requestIdentifier != null) {
			// The SQL text is passed through prepQryForUI before it is stored as "sqlStmt", and
			// the connection URL goes in as "jdbcUrl".
			Map props = new HashMap();
			props.put("sqlStmt", JTMUtils.prepQryForUI(sqlQryString));
			props.put("jdbcUrl", jdbcUrl);
			// For example, "insert into javatransactionstest values (1)" is longer than 32
			// characters and its first 32 match the prefix ignoring case, so it takes this branch.
			// A query of exactly "INSERT INTO JavaTransactionsTest" fails the length test. The
			// length test also keeps substring from throwing on short queries.
			if (sqlQryString.length() > INS_2_JTM_LEN
					&& INS_2_JTM_TBLS
							.equalsIgnoreCase(sqlQryString.substring(0,
									INS_2_JTM_LEN))) {
				// This overwrites the prepared text put in just above, so the event shows only the
				// table label. The call that follows is the same as the general one.
				props.put("sqlStmt", "JavaTransactionsTest");
				return MethodEventProcessor.eventStarted(requestIdentifier,
						props, "SQL", className, methodName, desc, JTMUtils.getTimeStamp(),
						null);
			}
			return MethodEventProcessor.eventStarted(requestIdentifier, props,
					"SQL", className, methodName, desc, JTMUtils.getTimeStamp(), null);
		} else {
			// No request is active, so the SQL gate is cleared for this thread.
			sqlBlockLocal.set(null);
		}

		return false;
	}

	public static void jtdsStatmentMethodEnd(String className,
			String methodName, String desc, boolean beginFlag, int code) {
		if (!beginFlag) {
			return;
		}

		RequestIdentifier reqId = MethodEventProcessor.getRequestIdentifier();
		if (code == Opcodes.ATHROW) {
			MethodEventProcessor.eventEnded(reqId, false, true,
					JTMUtils.getTimeStamp());
		} else {
			MethodEventProcessor.eventEnded(reqId, false, false,
					JTMUtils.getTimeStamp());
		}

	}

	public static boolean jtdsCallableOrPreparedStatmentMethodBegin(
			Object callOrPrepareStmtObj, String className, String methodName,
			String desc) {

		// Same sqlBlockLocal gate as jtdsStatmentMethodBegin.
		JTMSqlBoolean flag = sqlBlockLocal.get();
		boolean sql_flag = true;
		if (flag == null) {
			sql_flag = true;
		} else if (flag.isSqlFlag()) {
			sql_flag = true;
		} else {
			sql_flag = false;
		}

		if (sql_flag) {
			return false;
		}

		RequestIdentifier requestIdentifier = MethodEventProcessor
				.getRequestIdentifier();

		if (requestIdentifier != null) {

			// "-" stands for unknown SQL. It stays unless a prepare call stored text for this
			// exact statement object and no no-argument close() has removed it.
			String sqlQueryString = "-";
			if (callOrPrepareStmtObj != null
					&& statmentTable.containsKey(callOrPrepareStmtObj)) {
				sqlQueryString = (String) statmentTable
						.get(callOrPrepareStmtObj);
			}

			// A statement whose SQL text is unknown opens no event. Returning false also makes the
			// matching End method do nothing.
			if (sqlQueryString.equals("-")) {
				return false;
			}

			// The URL is looked up only after the SQL text is known, so an unknown statement costs
			// no URL lookup.
			String jdbcUrl = TraceUtils.getJdbcUrl(callOrPrepareStmtObj);

			Map props = new HashMap();
			// The stored text was saved raw at prepare time and is prepared for display here, when
			// the statement executes.
			props.put("sqlStmt", JTMUtils.prepQryForUI(sqlQueryString));
			props.put("jdbcUrl", jdbcUrl);
			return MethodEventProcessor.eventStarted(requestIdentifier, props,
					"SQL", className, methodName, desc, JTMUtils.getTimeStamp(), null);
		} else {
			sqlBlockLocal.set(null);
		}

		return false;
	}

	public static void jtdsCallableOrPreparedStatmentMethodEnd(
			String className, String methodName, String desc,
			boolean beginFlag, int code) {
		if (!beginFlag) {
			return;
		}

		RequestIdentifier requestIdentifier = MethodEventProcessor
				.getRequestIdentifier();
		if (code == Opcodes.ATHROW) {
			MethodEventProcessor.eventEnded(requestIdentifier, false, true,
					JTMUtils.getTimeStamp());
		} else {
			MethodEventProcessor.eventEnded(requestIdentifier, false, false,
					JTMUtils.getTimeStamp());
		}
	}

	// - Sql.STATMENT or PREPARE
	public static boolean sqlStatmentMethodBegin(Object object,
			String queryString, String className, String methodName, String desc) {
		// Same sqlBlockLocal gate as the other SQL tracers.
		JTMSqlBoolean flag = sqlBlockLocal.get();

		boolean sql_flag = true;
		if (flag == null) {
			sql_flag = true;
		} else if (flag.isSqlFlag()) {
			sql_flag = true;
		} else {
			sql_flag = false;
		}

		if (sql_flag) {
			return false;
		}

		RequestIdentifier requestIdentifier = MethodEventProcessor
				.getRequestIdentifier();

		if (requestIdentifier != null) {
			// Here the URL is read from the object passed in, and the query text comes directly
			// from the caller instead of from the statement map.
			String jdbcUrl = TraceUtils.getJdbcUrl(object);

			Map props = new HashMap();
			props.put("sqlStmt", JTMUtils.prepQryForUI(queryString));
			props.put("jdbcUrl", jdbcUrl);
			// Same prefix test as in jtdsStatmentMethodBegin: only a query longer than 32
			// characters whose start matches ignoring case is relabelled.
			if (queryString.length() > INS_2_JTM_LEN
					&& INS_2_JTM_TBLS
							.equalsIgnoreCase(queryString.substring(0,
									INS_2_JTM_LEN))) {
				props.put("sqlStmt", "JavaTransactionsTest");
				return MethodEventProcessor.eventStarted(requestIdentifier,
						props, "SQL", className, methodName, desc, JTMUtils.getTimeStamp(),
						null);
			}
			return MethodEventProcessor.eventStarted(requestIdentifier, props,
					"SQL", className, methodName, desc, JTMUtils.getTimeStamp(), null);
		} else {
			// No request is active, so the SQL gate is cleared for this thread.
			sqlBlockLocal.set(null);
		}

		return false;
	}

	public static void sqlStatmentMethodEnd(Object object, String queryString,
			String className, String methodName, String desc, boolean beginFlag, int code) {
		if (!beginFlag) {
			return;
		}

		RequestIdentifier requestIdentifier = MethodEventProcessor
				.getRequestIdentifier();
		if (code == Opcodes.ATHROW) {
			MethodEventProcessor.eventEnded(requestIdentifier, false, true,
					JTMUtils.getTimeStamp());
		} else {
			MethodEventProcessor.eventEnded(requestIdentifier, false, false,
					JTMUtils.getTimeStamp());
		}
	}

	// - WEBSERVICE (SOAP)
	public final static boolean soapWebServiceMethodBegin(Object soapMsgObject,
			Object urlObject, String className, String methodName, String desc) {

		RequestIdentifier reqId = MethodEventProcessor.getRequestIdentifier();
		if (reqId == null || reqId.isPointcutLimitReached()) {
			return false;
		}

		// The call properties are built from both the SOAP message and the endpoint URL object
		// before the "WEBSERVICE" event opens.
		Map props = TraceUtils.getSOAPCallInfo(soapMsgObject, urlObject);

		return MethodEventProcessor.eventStarted(reqId, props, "WEBSERVICE",
				className, methodName, desc, JTMUtils.getTimeStamp(), null);
	}

	public final static void soapWebServiceMethodEnd(String className,
			String methodName, String desc, boolean beginFlag, int code) {
		if (!beginFlag) {
			return;
		}
		RequestIdentifier reqId = MethodEventProcessor.getRequestIdentifier();
		if (code == Opcodes.ATHROW) {
			MethodEventProcessor.eventEnded(reqId, false, true,
					JTMUtils.getTimeStamp());
		} else {
			MethodEventProcessor.eventEnded(reqId, false, false,
					JTMUtils.getTimeStamp());
		}
	}

	// - WEBSERVICE (Axis)
	public final static boolean axisWebServiceMethodBegin(Object object,
			String className, String methodName, String desc) {

		RequestIdentifier reqId = MethodEventProcessor.getRequestIdentifier();
		if (reqId == null || reqId.isPointcutLimitReached()) {
			return false;
		}

		// Axis calls open the same "WEBSERVICE" event type, with properties read from the single
		// object passed in.
		Map props = TraceUtils.getAxisCallInfo(object);

		return MethodEventProcessor.eventStarted(reqId, props, "WEBSERVICE",
				className, methodName, desc, JTMUtils.getTimeStamp(), null);
	}

	public final static void axisWebServiceMethodEnd(String className,
			String methodName, String desc, boolean beginFlag, int code) {
		if (!beginFlag) {
			return;
		}
		RequestIdentifier reqId = MethodEventProcessor.getRequestIdentifier();
		if (code == Opcodes.ATHROW) {
			MethodEventProcessor.eventEnded(reqId, false, true,
					JTMUtils.getTimeStamp());
		} else {
			MethodEventProcessor.eventEnded(reqId, false, false,
					JTMUtils.getTimeStamp());
		}
	}

	// - HTTP
	public final static boolean httpUrlConnMethodBegin(Object httpUrlConnObj,
			String className, String methodName, String desc) {

		RequestIdentifier reqId = MethodEventProcessor.getRequestIdentifier();
		if (reqId == null || reqId.isPointcutLimitReached()) {
			return false;
		}
		// Properties describing the outgoing connection are read from the connection object before
		// the "HTTP" event opens.
		Map props = TraceUtils.getHttpCallInfo(httpUrlConnObj);

		return MethodEventProcessor.eventStarted(reqId, props, "HTTP",
				className, methodName, desc, JTMUtils.getTimeStamp(), null);
	}

	public final static void httpUrlConnMethodEnd(String className,
			String methodName, String desc, boolean beginFlag, int code) {
		if (!beginFlag) {
			return;
		}
		RequestIdentifier reqId = MethodEventProcessor.getRequestIdentifier();
		if (code == Opcodes.ATHROW) {
			MethodEventProcessor.eventEnded(reqId, false, true,
					JTMUtils.getTimeStamp());
		} else {
			MethodEventProcessor.eventEnded(reqId, false, false,
					JTMUtils.getTimeStamp());
		}
	}

	/**
	 * Records a throwable against the method that was current the first time it was reported in
	 * this request. Later reports of the same object, such as when it passes up through the
	 * callers, find it in the POJO tracker and are skipped.
	 */
	public final static void recordPOJOException(Object pojoExpObject,
			String className, String methodName, String desc, boolean beginFlag) {

		if (!beginFlag) {
			return;
		}

		RequestIdentifier requestIdentifier = MethodEventProcessor
				.getRequestIdentifier();
		if (requestIdentifier == null) {
			return;
		}

		// A thrown value that is not a Throwable is ignored.
		if (pojoExpObject instanceof Throwable) {
			Throwable pojoExceptionObject = (Throwable) pojoExpObject;
			if (isFirstPOJOThrown(pojoExceptionObject, requestIdentifier)) {
				MethodInfo currentMInfo = requestIdentifier.getCurrentMinfo();
				if (currentMInfo != null) {
					// The tracker keys the exception object to the current method, and
					// recordEntryPointException later looks the exception up in it.
					registerPOJOException(pojoExceptionObject, currentMInfo,
							requestIdentifier);
					// The method's node is flagged with setDontRemove(true) when its exception is
					// recorded.
					currentMInfo.setDontRemove(true);
				}
			}
		}

	}

	/**
	 * Reports an exception leaving a method. For an entry point, the node of the method that first
	 * threw the cause becomes an exception node, and is moved under the entry point if needed. If
	 * no such node exists, a new exception node is created. Non-entry-point methods go down the
	 * POJO path instead.
	 */
	public final static void recordEntryPointException(
			Object entryPointExceptionObject, String className,
			String methodName, String desc, boolean beginFlag) {

		if (!beginFlag) {
			return;
		}

		RequestIdentifier requestIdentifier = MethodEventProcessor
				.getRequestIdentifier();

		if (requestIdentifier == null) {
			return;
		}

		// exception class matches with ignore-exception-list
		if (PropsManager.isExceptionMatchedIgnoreExceptionList(entryPointExceptionObject
				.getClass().getName())) {
			MethodInfo currentInfo = requestIdentifier.getCurrentMinfo();
			currentInfo.setIgnoredException(entryPointExceptionObject.getClass()
					.getName());
			return;
		}

		MethodInfo currentMInfo = requestIdentifier.getCurrentMinfo();

		// When the current method is not a start component the report is handled as a POJO
		// exception. beginFlag is true at this point, so recordPOJOException does not return
		// early.
		if (!currentMInfo.isStartComponent()) { // Not an Entry Point
			recordPOJOException(entryPointExceptionObject, className,
					methodName, desc, beginFlag);
			return;
		}

		if (entryPointExceptionObject instanceof Throwable) {
			Throwable entryPointExpObject = (Throwable) entryPointExceptionObject;
			// The entry/SQL tracker is separate from the POJO tracker, so one throwable can be
			// recorded once in each.
			if (isFirstEntryAndSqlThrown(entryPointExpObject, requestIdentifier)) {
				MethodInfo exceptionMethodInfo = null;
				// The lookup uses the direct cause when there is one. For example, if an entry
				// point throws a wrapper around an exception first recorded in a POJO method, that
				// POJO method's node is found. Without a cause the thrown object itself is used.
				Throwable causeObj = entryPointExpObject.getCause();
				if (causeObj == null) {
					causeObj = entryPointExpObject;
				}
				exceptionMethodInfo = requestIdentifier
						.getObjectFromPOJOExceptionTracker(causeObj);

				Map exceptionProperties = new HashMap();
				if (exceptionMethodInfo != null) {
					// Turn the method that threw the cause into an exception node
					exceptionProperties.put(
							"EXCEPTION",
							TraceUtils.partialSTEs2Str(causeObj,
									PropsManager.getMaxExceptionLineCount()));
					// The existing node is reused: its type changes to "EXCEPTION" and its
					// properties are replaced with the stack text, cut to the configured maximum
					// line count.
					exceptionMethodInfo.setType("EXCEPTION");
					exceptionMethodInfo.setProperties(exceptionProperties);
					// The outer throwable is the one registered, not the cause, so later reports
					// of the same wrapper are skipped by isFirstEntryAndSqlThrown.
					registerEntryAndSqlException(entryPointExpObject, requestIdentifier);

					double exeTime = exceptionMethodInfo.getExecutionTime();
					double methExcCutOff = UPDManager.getMethExecCutOff();

					// Only nodes whose execution time is at or below the method cut-off are moved
					// under the entry point. A slower node keeps its place in the tree.
					if (exeTime <= methExcCutOff) {
						if (currentMInfo.equals(exceptionMethodInfo)) {
							// already the current entry point
						} else {
							MethodInfo expInfoParent = exceptionMethodInfo
									.getParent();
							if (expInfoParent != null
									&& currentMInfo.equals(expInfoParent)) {
								// already a child of the current entry point
							} else {
								// The moved node loses its children, and setExecutionTime() is
								// called on it before it is attached as a direct child of the
								// current entry point.
								exceptionMethodInfo.getChildMinfos().clear();
								exceptionMethodInfo.setExecutionTime();

								// attach the exception node under the current entry point
								currentMInfo.getChildMinfos().add(
										exceptionMethodInfo);

								// The cause is removed from the POJO tracker once its node has
								// been moved.
								requestIdentifier
										.removeObjectFromPOJOExceptionTracker(causeObj);

							}
						}
					}

				} else { // create a new exception node under the entry point
					// No POJO node was recorded for the cause, so a new zero-length exception node
					// is started under the current entry point.
					recordEntryandSqlException(entryPointExpObject, className,
							methodName, desc, requestIdentifier);
				}
			}
		}

	}

	/**
	 * Records the first report of a SQL exception as an exception node and files it, together with
	 * the method that was current, against the root method in the cut-off method tracker.
	 */
	public final static void recordSQLException(Object sqlExceptionObject,
			String className, String methodName, String desc, boolean beginFlag) {

		if (!beginFlag) {
			return;
		}

		RequestIdentifier requestIdentifier = MethodEventProcessor
				.getRequestIdentifier();
		if (requestIdentifier == null) {
			return;
		}

		// exception class matches with ignore-exception-list
		if (PropsManager.isExceptionMatchedIgnoreExceptionList(sqlExceptionObject
				.getClass().getName())) {
			MethodInfo currentInfo = requestIdentifier.getCurrentMinfo();
			currentInfo.setIgnoredException(sqlExceptionObject.getClass().getName());
			return;
		}

		if (sqlExceptionObject instanceof Throwable) {
			Throwable sqlExpObject = (Throwable) sqlExceptionObject;
			if (isFirstEntryAndSqlThrown(sqlExpObject, requestIdentifier)) {
				// Both method infos are read before recordEntryandSqlException runs, which starts
				// and ends an event of its own.
				MethodInfo currentMInfo = requestIdentifier.getCurrentMinfo();
				MethodInfo rootMInfo = requestIdentifier.getRootMinfo();

				recordEntryandSqlException(sqlExpObject, className, methodName,
						desc, requestIdentifier);

				// put current method info and the exception into the cut-off method tracker of the root
				ArrayList aList = new ArrayList();
				aList.add(currentMInfo);
				aList.add(sqlExceptionObject);
				requestIdentifier.addObjectToCutOffMethodTracker(rootMInfo,
						aList);
			}
		}

	}

	/**
	 * Creates an exception node as an event that starts and ends at the same timestamp, with the
	 * stack text as its "EXCEPTION" property.
	 */
	private static void recordEntryandSqlException(
			Throwable entryAndSqlException, String className,
			String methodName, String desc, RequestIdentifier requestIdentifier) {

		if ((requestIdentifier == null)
				|| requestIdentifier.isPointcutLimitReached()) {
			return;
		}

		// Registration happens only after the request and limit check passes, so a throwable
		// skipped because of the pointcut limit stays unregistered.
		registerEntryAndSqlException(entryAndSqlException, requestIdentifier);

		Map excpnProps = new HashMap();
		excpnProps.put(
				"EXCEPTION",
				TraceUtils.partialSTEs2Str(entryAndSqlException,
						PropsManager.getMaxExceptionLineCount()));
		// One timestamp is used for both start and end, giving the node zero duration. The event
		// is ended only if eventStarted reports that it opened one.
		long startTime = JTMUtils.getTimeStamp();
		boolean result = MethodEventProcessor.eventStarted(requestIdentifier,
				excpnProps, "EXCEPTION", className, methodName, desc,
				startTime, null);
		if (result) {
			MethodEventProcessor.eventEnded(false, startTime);
		}

	}

	/**
	 * True when the POJO tracker holds no method info for this exception object.
	 */
	private static boolean isFirstPOJOThrown(Object t,
			RequestIdentifier requestIdentifier) {
		if (requestIdentifier.getObjectFromPOJOExceptionTracker(t) == null) {
			return true;
		}
		return false;
	}

	private static void registerPOJOException(Object t,
			MethodInfo exeptionMethodInfo, RequestIdentifier requestIdentifier) {
		requestIdentifier.addObjectToPOJOExceptionTracker(t,
				exeptionMethodInfo);
	}

	/**
	 * True when the entry/SQL tracker holds nothing for this object, that is, when this is its
	 * first entry-point or SQL report in the request.
	 */
	private static boolean isFirstEntryAndSqlThrown(Object t,
			RequestIdentifier requestIdentifier) {
		if (requestIdentifier.getObjectFromEntryAndSQLTracker(t) == null) {
			return true;
		}
		return false;
	}

	private static void registerEntryAndSqlException(Object t,
			RequestIdentifier requestIdentifier) {
		requestIdentifier.addObjectToEntryAndSQLTracker(t);
	}

}
