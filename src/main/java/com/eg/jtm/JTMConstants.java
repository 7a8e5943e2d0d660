/*
 * Shared constants: category labels, JVM class names and package prefixes in internal (slash)
 * form, system property keys, and names of callbacks on a tracer class, each paired with a ...Desc
 * string giving its JVM method descriptor. A callback name and its descriptor must be changed
 * together, since both must match the target method. JTMLog reads two of the property keys.
 */
package com.eg.jtm;

public class JTMConstants {

	/**
	 * Category labels, all upper case except Others, so case-sensitive comparisons must use these
	 * exact spellings.
	 */
	public static final String Exception = "EXCEPTION";
	public static final String Filter = "FILTER";
 	public static final String Jsp = "JSP";
 	public static final String GenericServlet = "GENERICSERVLET";
 	public static final String HttpServlet = "HTTPSERVLET";
 	public static final String Email = "EMAIL";
 	public static final String Jdbc = "JDBC";
 	public static final String Sql = "SQL";
 	public static final String Struts = "STRUTS";
 	public static final String Pojo = "POJO";
 	public static final String Jndi="JNDI";
 	public static final String Jaxm="JAXM";
 	public static final String Jxta="JXTA";
 	public static final String Rmi="RMI";
 	public static final String Native = "NATIVE";
 	public static final String Ejb="EJB";
 	public static final String Others ="Others";
	public static final String Struts2 = "STRUTS2";
	public static final String HTTP = "HTTP";
	public static final String WebService = "WEBSERVICE";

	public static final int V16 = 50;
  	public static final int V17 = 51;
  	public static final int V18 = 52;

	/**
	 * JDBC and javax.sql interface names in internal form, with slashes for dots, e.g.
	 * java.sql.Statement becomes java/sql/Statement.
	 */
	public static final String callableStatmentClassName = "java/sql/CallableStatement";
	public static final String preparedStatementClassName = "java/sql/PreparedStatement";
	public static final String statementClassName = "java/sql/Statement";
	public static final String driverClassName = "java/sql/Driver";
	public static final String connectionClassName = "java/sql/Connection";
	public static final String dataSourceClassName = "javax/sql/DataSource";
	public static final String connectionPooldataSourceClassName = "javax/sql/ConnectionPoolDataSource";
	public static final String xaDataSourceClassName = "javax/sql/XADataSource";
	/**
	 * Package prefixes rather than class names: each ends in a slash and names a driver package of
	 * a database vendor, so it can only be matched against the start of an internal class name.
	 */
	public static final String jtdsClassName = "net/sourceforge/jtds/jdbc/";
	public static final String microsoftClassName = "com/microsoft/sqlserver/jdbc/";
	public static final String mySqlClassName = "com/mysql/jdbc/";
	public static final String classes12ClassName = "oracle/jdbc/driver/";
	public static final String ibmDB2ClassName = "com/ibm/db2/jcc/";
	public static final String hsqldbClassName = "org/hsqldb/jdbc/";
	public static final String postgreSqlClassName = "org/postgresql/";

    /**
     * System property keys; JTMLog passes EG_JTM_HOME and EG_LOG_HOME to System.getProperty.
     */
    public static final String EG_JTM_HOME = "EG_JTM_HOME";
    public static final String EG_PROPS_HOME = "EG_PROPS_HOME";
    public static final String EG_LOG_HOME = "EG_LOG_HOME";

	/**
	 * Base classes in internal form: Object, the two servlet base classes and the mail Transport
	 * class.
	 */
	public static final String JAVA_LANG_OBJECT = "java/lang/Object";
	public static final String JAVAX_GENERIC_SERVLET = "javax/servlet/GenericServlet";
	public static final String JAVAX_HTTPSERVLET = "javax/servlet/http/HttpServlet";
	public static final String JAVAX_MAIL_TRANSPORT = "javax/mail/Transport";

	/**
	 * More internal class names; the HTTPS entry and the last entry name JDK implementation
	 * classes, not the public java.net types.
	 */
	public static final String ORG_STRUTS_ACTION_SERVLET = "org/apache/struts/action/ActionServlet";
	public static final String JAVA_NET_URLCONNECTION = "java/net/URLConnection";
	public static final String JAVA_NET_HTTP_URLCONNECTION = "java/net/HttpURLConnection";
	public static final String JAVA_NET_HTTPS_URLCONNECTION = "com/sun/net/ssl/internal/www/protocol/https/HttpsURLConnectionOldImpl";
	public static final String JAVA_NET_SUN_HTTP_URLCONNECTION = "sun/net/www/protocol/http/HttpURLConnection";

    /**
     * Internal name of the class that owns the callback methods named below; each name and Desc
     * pair identifies one method on it.
     */
    public static final String TracerClass = "com/eg/agent/trace/RootTracer";
 	public static final String recordPOJOException = "recordPOJOException";
 	/**
 	 * Descriptor of Object, three Strings and a boolean, returning void; the three record
 	 * callbacks share this shape.
 	 */
 	public static final String recordPOJOExceptionDesc = "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V";
 	public static final String recordEntryPointException = "recordEntryPointException";
	public static final String recordEntryPointExceptionDesc = "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V";
 	public static final String recordSQLException = "recordSQLException";
 	public static final String recordSQLExceptionDesc = "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V";

 	public static final String doFilterMethodBegin = "doFilterMethodBegin";
	public static final String doFilterMethodBeginDesc = "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z";
	public static final String doFilterMethodEnd = "doFilterMethodEnd";
	public static final String doFilterMethodEndDesc = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V";

	/**
	 * Unlike most Begin methods this one takes no Object, only three Strings, like the JDBC
	 * connection, commit and prepare Begin methods.
	 */
	public static final String pojoMethodBegin = "pojoMethodBegin";
	public static final String pojoMethodBeginDesc = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z";
	public static final String pojoMethodEnd = "pojoMethodEnd";
	public static final String pojoMethodEndDesc = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V";

	public static final String httpServletDoMethodBegin = "httpServletDoMethodBegin";
	public static final String httpServletDoMethodBeginDesc = "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z";
	public static final String httpServletDoMethodEnd = "httpServletDoMethodEnd";
	public static final String httpServletDoMethodEndDesc = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V";

	public static final String jspServiceMethodBegin = "jspServiceMethodBegin";
	public static final String jspServiceMethodBeginDesc = "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z";
	public static final String jspServiceMethodEnd = "jspServiceMethodEnd";
	public static final String jspServiceMethodEndDesc = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V";

	public static final String httpUrlConnMethodBegin = "httpUrlConnMethodBegin";
	public static final String httpUrlConnMethodBeginDesc = "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z";
	public static final String httpUrlConnMethodEnd = "httpUrlConnMethodEnd";
	public static final String httpUrlConnMethodEndDesc = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V";

	public static final String soapWebServiceMethodBegin = "soapWebServiceMethodBegin";
	/**
	 * The only descriptor here with two leading Object parameters before the three Strings.
	 */
	public static final String soapWebServiceMethodBeginDesc = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z";
	public static final String soapWebServiceMethodEnd = "soapWebServiceMethodEnd";
	public static final String soapWebServiceMethodEndDesc = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V";

	public static final String axisWebServiceMethodBegin = "axisWebServiceMethodBegin";
	public static final String axisWebServiceMethodBeginDesc = "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z";
	public static final String axisWebServiceMethodEnd = "axisWebServiceMethodEnd";
	public static final String axisWebServiceMethodEndDesc = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V";

	public static final String structsDoMethodBegin = "structsDoMethodBegin";
	public static final String structsDoMethodBeginDesc = "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z";
	public static final String structsDoMethodEnd = "structsDoMethodEnd";
	public static final String structsDoMethodEndDesc = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V";

	public static final String mailMethodBegin = "mailMethodBegin";
	public static final String mailMethodBeginDesc = "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z";
	public static final String mailMethodEnd = "mailMethodEnd";
	public static final String mailMethodEndDesc = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V";

	/**
	 * JDBC connection callbacks: Begin takes three Strings and no Object.
	 */
	public static final String jdbcConnectionMethodBegin = "jdbcConnectionMethodBegin";
	public static final String jdbcConnectionMethodBeginDesc = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z";
	public static final String jdbcConnectionMethodEnd = "jdbcConnectionMethodEnd";
	public static final String jdbcConnectionMethodEndDesc = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V";

	public static final String jdbcCommitCloseRollbackMethodBegin = "jdbcCommitCloseRollbackMethodBegin";
	public static final String jdbcCommitCloseRollbackMethodBeginDesc = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z";
	public static final String jdbcCommitCloseRollbackMethodEnd = "jdbcCommitCloseRollbackMethodEnd";
	public static final String jdbcCommitCloseRollbackMethodEndDesc = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V";

	public static final String jdbcPrepareCallPreparedStatmentMethodBegin = "jdbcPrepareCallPreparedStatmentMethodBegin";
	public static final String jdbcPrepareCallPreparedStatmentMethodBeginDesc = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z";
	/**
	 * The one End descriptor with extra leading parameters: an Object and four Strings before the
	 * boolean and int.
	 */
	public static final String jdbcPrepareCallPreparedStatmentMethodEnd = "jdbcPrepareCallPreparedStatmentMethodEnd";
	public static final String jdbcPrepareCallPreparedStatmentMethodEndDesc = "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V";

	public static final String jtdsCallableOrPreparedStatmentMethodBegin = "jtdsCallableOrPreparedStatmentMethodBegin";
	public static final String jtdsCallableOrPreparedStatmentMethodBeginDesc = "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z";
	public static final String jtdsCallableOrPreparedStatmentMethodEnd = "jtdsCallableOrPreparedStatmentMethodEnd";
	public static final String jtdsCallableOrPreparedStatmentMethodEndDesc = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V";

	public static final String jtdsStatmentMethodBegin = "jtdsStatmentMethodBegin";
	/**
	 * Begin takes an Object and four Strings, one String more than the other jtds and JDBC
	 * statement Begin descriptors.
	 */
	public static final String jtdsStatmentMethodBeginDesc = "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z";
	public static final String jtdsStatmentMethodEnd = "jtdsStatmentMethodEnd";
	public static final String jtdsStatmentMethodEndDesc = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V";

	public static final String jdbcStatmentMethodBegin = "jdbcStatmentMethodBegin";
	/**
	 * Follows the common pattern: Object plus three Strings to Begin, three Strings, a boolean and
	 * an int to End.
	 */
	public static final String jdbcStatmentMethodBeginDesc = "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z";
	public static final String jdbcStatmentMethodEnd = "jdbcStatmentMethodEnd";
	public static final String jdbcStatmentMethodEndDesc = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V";

}
