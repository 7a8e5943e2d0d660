package com.eg.agent.trace.utils;

import com.eg.jtm.JTMLog;
import com.eg.jtm.JTMUtils;
import com.eg.jtm.PropsManager;
import com.eg.jtm.UPDManager;
import com.eg.org.objectweb.asm.Type;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * Reads the details of traced calls for RootTracer and MethodInfo. The agent sits on the boot
 * class path and cannot see the application's servlet, SOAP or RPC classes, so their objects are
 * read by reflection. Nothing here throws into the traced application: on a failure each method
 * returns what it has.
 */
public class TraceUtils {

	/**
	 * Details of the request that starts a trace: "requestID" (URI @ context), "remoteHost" and,
	 * when the request is monitored, "MATCH", the list of URL pattern names it counts under.
	 */
	public static HashMap requestDetails(Object request) {
		HashMap details = new HashMap();
		try {
			String uri = (String) invoke(request, "getRequestURI");
			String context = (String) invoke(request, "getContextPath");
			// An empty (root) context becomes "/". For example, "/app/hello" in "/app" gives
			// "/app/hello" + requestIDSep + "/app".
			if (context == null || context.length() == 0) {
				context = "/";
			}
			details.put("requestID", uri + PropsManager.requestIDSep + context);
			details.put("remoteHost", invoke(request, "getRemoteAddr"));
			List matched = matchPatterns(uri);
			// MATCH is left out when the URI is filtered or matches no pattern.
			if (matched != null && matched.size() > 0) {
				details.put("MATCH", matched);
			}
		} catch (Throwable t) {
			if (PropsManager.jtmDebugEnabled) {
				JTMLog.debugLogger.error("EXCEPTION - [requestDetails]", t);
			}
		}
		return details;
	}

	/**
	 * Names of the URL patterns the URI counts under; null when the URI is filtered out.
	 */
	private static List matchPatterns(String uri) {
		// null means filtered out, which differs from an empty list, meaning no pattern matched.
		if (uri == null || isFiltered(uri)) {
			return null;
		}
		List matched = new ArrayList();
		if (PropsManager.isAutoURLPatternDiscovery) {
			String pattern = getAutoPattern(uri, UPDManager.getURLlevel());
			// Checking and adding under the table's lock means a new pattern is added, and
			// updateTbls run, only once.
			synchronized (PropsManager.patternTbl) {
				if (!PropsManager.patternTbl.containsKey(pattern)) {
					PropsManager.patternTbl.put(pattern, pattern);
					// Creates the working and transmit copies before any data arrives.
					UPDManager.updateTbls();
				}
			}
			matched.add(pattern);
		} else if (UPDManager.isValidPattern()) {
			// Here names are the keys and patterns the values, and one URI may count under several
			// names.
			Enumeration names = PropsManager.patternTbl.keys();
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				String pattern = (String) PropsManager.patternTbl.get(name);
				if (pattern != null && JTMUtils.patternMatch(uri, pattern)) {
					matched.add(name);
				}
			}
		}
		return matched;
	}

	private static boolean isFiltered(String uri) {
		for (int k = 0; k < PropsManager.FilteredPatternsList.size(); k++) {
			if (JTMUtils.patternMatch(uri, (String) PropsManager.FilteredPatternsList.get(k))) {
				return true;
			}
		}
		for (int k = 0; k < PropsManager.excludeCharsList.size(); k++) {
			String chars = (String) PropsManager.excludeCharsList.get(k);
			// Empty entries are skipped, since indexOf("") is 0 and would filter every URI.
			if (chars.length() > 0 && uri.indexOf(chars) >= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The URI cut after its first levels segments, with "/*" in place of what was cut:
	 * "/shop/cart/add/1" at level 2 gives "/shop/cart/*". A URI with no more segments is its own
	 * pattern.
	 */
	private static String getAutoPattern(String uri, int levels) {
		int idx = 0;
		for (int level = 0; level < levels; level++) {
			idx = uri.indexOf('/', idx + 1);
			if (idx < 0 || idx == uri.length() - 1) {
				return uri;
			}
		}
		return uri.substring(0, idx) + "/*";
	}

	/**
	 * "EXTURL", the URL of the connection, and "METHOD", its request method.
	 */
	public static Map getHttpCallInfo(Object urlConnection) {
		Map props = new HashMap();
		try {
			props.put("EXTURL", String.valueOf(((URLConnection) urlConnection).getURL()));
			if (urlConnection instanceof HttpURLConnection) {
				props.put("METHOD", ((HttpURLConnection) urlConnection).getRequestMethod());
			}
		} catch (Throwable t) {
			if (PropsManager.jtmDebugEnabled) {
				JTMLog.debugLogger.error("EXCEPTION - [getHttpCallInfo]", t);
			}
		}
		return props;
	}

	/**
	 * SOAPConnection.call: "TargetUrl", the endpoint, and "OperationName", the name of the first
	 * element in the SOAP body.
	 */
	public static Map getSOAPCallInfo(Object soapMessage, Object endpoint) {
		Map props = new HashMap();
		props.put("TargetUrl", String.valueOf(endpoint));
		try {
			Node node = ((Node) invoke(soapMessage, "getSOAPBody")).getFirstChild();
			// The body's first child may be whitespace text, so the first element is searched for.
			while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
				node = node.getNextSibling();
			}
			if (node != null) {
				// Nodes built without namespaces have no local name, so the node name is used
				// instead.
				props.put("OperationName", node.getLocalName() != null ? node.getLocalName() : node.getNodeName());
			}
		} catch (Throwable t) {
			if (PropsManager.jtmDebugEnabled) {
				JTMLog.debugLogger.error("EXCEPTION - [getSOAPCallInfo]", t);
			}
		}
		return props;
	}

	/**
	 * javax.xml.rpc.Call.invoke: "TargetUrl", the target endpoint address, and "OperationName",
	 * the local name of its operation.
	 */
	public static Map getAxisCallInfo(Object call) {
		Map props = new HashMap();
		try {
			props.put("TargetUrl", invoke(call, "getTargetEndpointAddress"));
			QName operation = (QName) invoke(call, "getOperationName");
			if (operation != null) {
				props.put("OperationName", operation.getLocalPart());
			}
		} catch (Throwable t) {
			if (PropsManager.jtmDebugEnabled) {
				JTMLog.debugLogger.error("EXCEPTION - [getAxisCallInfo]", t);
			}
		}
		return props;
	}

	/**
	 * The JDBC URL of a java.sql.Statement's connection, "-" for any other object or on a failure.
	 * From Java 9 on, java.sql is not visible from the boot class path the agent sits on, so the
	 * JDBC interfaces are reached through the statement's own loader.
	 */
	public static String getJdbcUrl(Object statement) {
		try {
			ClassLoader loader = statement.getClass().getClassLoader();
			// A class from the boot loader reports null here, so the system loader is asked
			// instead.
			if (loader == null) {
				loader = ClassLoader.getSystemClassLoader();
			}
			// The class is looked up without being initialised.
			Class statementClass = Class.forName("java.sql.Statement", false, loader);
			// Any object that is not a Statement gives "-".
			if (statementClass.isInstance(statement)) {
				Object connection = statementClass.getMethod("getConnection").invoke(statement);
				Object metaData = Class.forName("java.sql.Connection", false, loader).getMethod("getMetaData")
						.invoke(connection);
				return (String) Class.forName("java.sql.DatabaseMetaData", false, loader).getMethod("getURL")
						.invoke(metaData);
			}
		} catch (Throwable t) {
			if (PropsManager.jtmDebugEnabled) {
				JTMLog.debugLogger.error("EXCEPTION - [getJdbcUrl]", t);
			}
		}
		return "-";
	}

	public static String partialSTEs2Str(Throwable t, int numRows) {
		return JTMUtils.partialSTEs2Str(t, numRows);
	}

	/**
	 * The parameter types of a method descriptor as source names: "(ILjava/lang/String;[J)V" gives
	 * "int, java.lang.String, long[]".
	 */
	public static String getParamNames(String methodDescriptor) {
		// A malformed descriptor makes getArgumentTypes fail, and the result is then an empty
		// string.
		StringBuffer names = new StringBuffer();
		try {
			Type[] types = Type.getArgumentTypes(methodDescriptor);
			for (int k = 0; k < types.length; k++) {
				if (k > 0) {
					names.append(", ");
				}
				names.append(types[k].getClassName());
			}
		} catch (Throwable t) {
			if (PropsManager.jtmDebugEnabled) {
				JTMLog.debugLogger.error("EXCEPTION - [getParamNames] " + methodDescriptor, t);
			}
		}
		return names.toString();
	}

	private static Object invoke(Object target, String methodName) throws Exception {
		// getMethod finds public methods only, inherited ones included. A missing method throws to
		// the caller's catch.
		Method method = target.getClass().getMethod(methodName);
		try {
			// The public method may be declared by a class that is not public itself.
			method.setAccessible(true);
		} catch (RuntimeException e) {
			// a module that does not open the class: the public method is called as it is
		}
		return method.invoke(target);
	}
}
