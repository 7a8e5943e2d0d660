/*
 * Instruments classes as they load. The JVM hands each class file to transform, which filters it
 * through the static name lists read from exclude.props and reads its superclasses and interfaces
 * from class files its loader can find. It then picks a call type and drives the matching visitor,
 * which writes through an EgByteCodeWriter. The lists are shared by every instance and replaced
 * wholesale by prepareExcludeList. For class files above JTMConstants.V16 whose visitor reports a
 * change, ASM's verifier checks the result, and the original bytes are kept whenever it reports
 * anything.
 */
package com.eg.agent;

import com.eg.agent.visitor.EgByteCodeWriter;
import com.eg.agent.visitor.EgGenericServletClassVisitor;
import com.eg.agent.visitor.EgHTTPClassVisitor;
import com.eg.agent.visitor.EgJSPClassVisitor;
import com.eg.agent.visitor.EgMAILClassVisitor;
import com.eg.agent.visitor.EgMySQLClassVisitor;
import com.eg.agent.visitor.EgOtherClassVisitor;
import com.eg.agent.visitor.EgPojoClassVisitor;
import com.eg.agent.visitor.EgSQLClassVisitor;
import com.eg.agent.visitor.EgServletClassVisitor;
import com.eg.agent.visitor.EgStrutsClassVisitor;
import com.eg.agent.visitor.EgStrutsTwoClassVisitor;
import com.eg.agent.visitor.EgWebServiceClassVisitor;
import com.eg.jtm.JTMConstants;
import com.eg.jtm.JTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.ClassReader;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.ClassWriter;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.util.CheckClassAdapter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This class is responsible for injecting byte code into the classes to be
 * instrumented
 */

public class EgClassFileTransformer implements ClassFileTransformer {
    /**
     * When false, transform skips every list check (class, package, pattern and lazy) and goes
     * straight to the name and ancestry tests.
     */
    private boolean checkExcludeFlag = false;
    /**
     * Set only by the Instrumentation constructor when not on JDK 6; transform then passes through
     * unchanged every class whose loader is null.
     */
    private boolean isJDK5 = false;

    /* class variables to hold different elements of the class */
    private static ArrayList<String> excludeClassList = new ArrayList<String>(); // excludes classes
    private static ArrayList<String> excludePackageList = new ArrayList<String>(); // excludes package and
    // its sub package
    private static ArrayList<String> excludePojoList = new ArrayList<String>(); // excludes POJO
    // (STARTSWITH)
    private static ArrayList<String> excludePatternList = new ArrayList<String>(); // excludes pattern
    /**
     * Parsed by getLazyList; transform leaves matching classes untouched, and the constructor
     * hands this same list object to the lazy retransform thread.
     */
    private static ArrayList<String> LazyList = new ArrayList<String>();
    private static ArrayList<String> includePackageList = new ArrayList<String>(); // includes package and
    // its sub package
    private static ArrayList<String> includeClassList = new ArrayList<String>(); // includes classes

    /**
     * On JDK 6 the transformer is registered as retransform-capable only when the JVM supports
     * retransformation; otherwise isJDK5 is set, which makes transform skip classes of the
     * bootstrap loader. Classes loaded between registration and prepareExcludeList are judged
     * against whatever the static lists held before.
     */
    public EgClassFileTransformer(Instrumentation instrumentation,
            boolean isJDK6, boolean checkExcludeFlag) {

        boolean isRetransformClassesSupported = false;

        if (isJDK6) {
            isRetransformClassesSupported = instrumentation.isRetransformClassesSupported();
            instrumentation.addTransformer(this, isRetransformClassesSupported);
        } else {
            isJDK5 = true;
            instrumentation.addTransformer(this);
        }

        this.checkExcludeFlag = checkExcludeFlag;
        if (PropsManager.jtmDebugEnabled) {
            JTMLog.debugLogger.info("JTM Home :" + PropsManager.EG_JTM_HOME);
            JTMLog.debugLogger.info("JTM-Debug is enabled and can be viewed " + PropsManager.EG_JTM_HOME + "/log/JTMDebug.log , (By default)");
        }
        // The lists are filled before the lazy thread is built, so the thread receives the list
        // read from the properties rather than the empty initial one.
        prepareExcludeList();

        if (isRetransformClassesSupported) {

            // An empty or absent "lazy.retransform.packages" property starts no thread.
            if (LazyList != null && LazyList.size() > 0) {
                LazyInstrumentationThread lazyThread = new LazyInstrumentationThread(instrumentation, isRetransformClassesSupported, LazyList);
                lazyThread.start();
            }

            // These two classes may already be loaded before the agent starts; retransforming them
            // sends their bytes through transform now, where findCallType classifies them as HTTP.
            Class[] classes = instrumentation.getAllLoadedClasses();
            ArrayList<Class<?>> classList = new ArrayList<Class<?>>();
            JTMLog.debugLogger.info("Retransforming URLConnection (or) HttpURLConnection");

            for (int i = 0; i < classes.length; i++) {
                // Class.getName gives dotted names here, unlike the slash-separated names
                // transform receives.
                if (instrumentation.isModifiableClass(classes[i])
                        && (classes[i].getName().equals("java.net.URLConnection") || classes[i].getName().equals("sun.net.www.protocol.http.HttpURLConnection"))) {
                    classList.add(classes[i]);
                }
            }

            int size = classList.size();
            if (size > 0) {
                Class[] classesToRetransform = new Class[size];
                try {
                    for (int i = 0; i < classList.size(); i++) {
                        classesToRetransform[i] = classList.get(i);
                    }
                    // An UnmodifiableClassException is swallowed and the classes stay as loaded;
                    // the isModifiableClass test above already filters such classes out.
                    instrumentation.retransformClasses(classesToRetransform);
                } catch (UnmodifiableClassException e) {
                }
            }
        }
    }

    /**
     * Registers nothing and does not reload the lists, so this instance works with whatever the
     * static lists hold when transform runs.
     */
    public EgClassFileTransformer(boolean checkExcludeFlag) {
        this.checkExcludeFlag = checkExcludeFlag;
    }

    // This method determines the validity any class
    private boolean isValidClassByteArray(byte[] classfileBuffer) {
        if (classfileBuffer.length >= 4 && classfileBuffer[0] == 0xCA
                && classfileBuffer[0] == 0xFE && classfileBuffer[0] == 0xBA
                && classfileBuffer[0] == 0xBE) {
            return true;
        }
        return false;
    }

    //This method checks if the class is an interface
    public boolean isInterface(ClassReader cr) {
        // The interface flag is also set on annotation types, so transform passes both through
        // unchanged.
        if ((cr.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
            return true;
        }
        return false;
    }

    // get the bytecode version of class file
    private static int getClassJavaVersion(ClassReader classReader) {
        // Offset 6 of a class file is major_version, after the 4-byte magic and the 2-byte
        // minor_version; for example, a Java 8 class gives 52.
        return classReader.readUnsignedShort(6);
    }

    // verify the class file
    public static String verifyClass(byte[] classfileBuffer, final ClassLoader loader) {
        // Returns the verifier's printed report; transform keeps rewritten bytes only when this
        // comes back empty.
        StringWriter sw = new StringWriter();
        PrintWriter p = new PrintWriter(sw);
        // The verifier loads the classes it compares. Through the application's loader, while
        // one of its classes is being defined, they would be defined there without
        // instrumentation (transformers do not run re-entrantly) or define that class twice; so
        // a loader of its own defines copies from the same class files.
        ClassLoader verifierLoader = new ClassLoader(ClassLoader.getSystemClassLoader().getParent()) {
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                // A null loader stands for the bootstrap loader; its class files are then looked
                // up through the system loader.
                ClassLoader source = loader != null ? loader : ClassLoader.getSystemClassLoader();
                try (InputStream in = source.getResourceAsStream(name.replace('.', '/') + ".class")) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // When the resource is missing the stream is null and no bytes are collected;
                    // defineClass then throws ClassFormatError, which reaches the verifier as
                    // ClassNotFoundException.
                    for (int n; in != null && (n = in.read(buffer)) > 0;) {
                        bytes.write(buffer, 0, n);
                    }
                    return defineClass(name, bytes.toByteArray(), 0, bytes.size());
                } catch (IOException | ClassFormatError e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        // With dump set to false, only the problems found are printed to p.
        CheckClassAdapter.verify(new ClassReader(classfileBuffer), verifierLoader, false,
                p);
        return sw.toString();
    }

    // returns the number of classes to be excluded
    public static int getExcludeClassSize() {
        // -1 comes back only when the field is null; every parser returns a list, so after
        // prepareExcludeList this is the entry count.
        int size = -1;
        if (excludeClassList != null) {
            size = excludeClassList.size();
        }
        return size;
    }

    // returns the number of POJO to be excluded (STARTSWITH)
    public static int getExcludePojoSize() {
        // Same contract as getExcludeClassSize, for the "exclude.pojo" prefixes.
        int size = -1;
        if (excludePojoList != null) {
            size = excludePojoList.size();
        }
        return size;
    }

    /**
     * Hands out the shared list itself, not a copy; prepareExcludeList later replaces the field,
     * so a reference taken earlier keeps the old entries.
     */
    static ArrayList getExcludePatternList() {
        return excludePatternList;
    }

    static ArrayList getExcludePackageList() {
        return excludePackageList;
    }

    static ArrayList GetExcludeClassList() {
        return excludeClassList;
    }

    //This Is the implementation of the transformer classs which does the actual injecting of byte code
    public byte[] transform(ClassLoader loader, String className,
            Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
            byte[] classfileBuffer) throws IllegalClassFormatException {

        // A class that arrives without a name is returned as given.
        if (className == null) {
            return classfileBuffer;
        }

        // Only on the JDK 5 path are bootstrap-loaded classes left alone; on the JDK 6 path they
        // continue, so the java.net connection classes can reach the HTTP test below.
        if (loader == null && isJDK5) {
            return classfileBuffer;
        }

        if (isValidClassByteArray(classfileBuffer)) {
            return classfileBuffer;
        }
        // Checks run in order: the class list, then package prefixes (skipped for sun/net/www/
        // classes), then CONTAINS patterns, then lazy entries, and any hit returns the bytes
        // unchanged. The first three are overridden when the class lies under an include package
        // or is named in include.class.
        if (checkExcludeFlag) {
            if (isExcludedClass(className)) {
                return classfileBuffer;
            } else if (className.startsWith("sun/net/www/")
                    || !isExcludedPackage(className)) {
            } else {
                return classfileBuffer;
            }

            if (isExcludedPattern(className)) {
                return classfileBuffer;
            }
            if (isLazyList(className)) {
                return classfileBuffer;
            }
        }

        // The later branches overwrite classfileBuffer, so this copy is what every failure path
        // returns.
        ClassReader classReader = null;
        boolean httpCallFlag = false;
        byte[] originalClassfileBuffer = classfileBuffer;

        // Apart from the listed connection classes, every java/ and sun/net/www/ class passes
        // through untouched, whatever the lists say.
        if (className.startsWith("java/") || className.startsWith("sun/net/www/")) {

            if (className.equals("java/net/HttpURLConnection")
                    || className
                            .equals("com/sun/net/ssl/internal/www/protocol/https/HttpsURLConnectionOldImpl")
                    || className.equals("java/net/URLConnection")
                    || className.equals("sun/net/www/protocol/http/HttpURLConnection")) {
                httpCallFlag = true;
            } else {
                return classfileBuffer;
            }
        }

        // Bytes that ASM cannot parse are returned unchanged.
        if (httpCallFlag) {
            try {
                classReader = new ClassReader(classfileBuffer);
            } catch (Exception e) {
                return classfileBuffer;
            }
        } else {
            try {
                classReader = new ClassReader(classfileBuffer);
            } catch (Exception exp) {
                return classfileBuffer;
            }
        }

        if (isInterface(classReader)) {
            return classfileBuffer;
        }

        // These come from classfileBuffer itself, while the ancestry and the full interface list
        // below are reread from class files found through the loader.
        String superClassName = classReader.getSuperName();
        boolean hasInterfaces = false;
        String[] interfaces = classReader.getInterfaces();
        if (interfaces != null && interfaces.length > 0) {
            hasInterfaces = true;
        }

        // superClassNames is seeded with the direct superclass; getSuperClassNames() appends the
        // further ancestors, stopping before java/lang/Object.
        ArrayList superClassNames = new ArrayList();
        ArrayList allInterFaces = new ArrayList();
        String callType = "Others";
        superClassNames.add(superClassName);

        // Example: for C extends B extends Object, the list starts as ["B"]; B's class file names
        // Object as its super, so the walk stops with ["B"]. For a direct subclass of Object it is
        // ["java/lang/Object"], since Object's own super is null. If B's class file can't be
        // found, the walk stops at ["B"].
        ArrayList superList = getSuperClassNames(superClassName, superClassNames,
                loader); // get all the superclass names

        // must have a single class as parent, i.e., POJO
        if (!httpCallFlag && !hasInterfaces && superList != null && superList.size() == 1
                && superList.contains("java/lang/Object")) {
            callType = "POJO";
        } else {
            // get all interfaces involved with this class
            allInterFaces = getAllInterFaces(className, superList, loader);
            if (allInterFaces != null && allInterFaces.size() == 0
                    && hasInterfaces) {
                for (int k = 0; k < interfaces.length; k++)
                    allInterFaces.add(interfaces[k]);
            }
        }

        // Everything but a POJO is classified by exact name, then by the nearest matching
        // ancestor.
        if (callType.equals("Others")) {
            callType = findCallType(className, superList, allInterFaces);
        }

        // COMPUTE_MAXS recomputes stack and local sizes only; EXPAND_FRAMES gives the visitors
        // frames in expanded form.
        int writerFlag = ClassWriter.COMPUTE_MAXS;
        int accpetFlag = ClassReader.EXPAND_FRAMES;

        int classFileversion = getClassJavaVersion(classReader);
        // Class files above version 50 need stack map frames, so frames are recomputed and
        // existing ones skipped on read.
        if (classFileversion > JTMConstants.V16) { // Greater than 1.6 (JDK6)
            writerFlag = ClassWriter.COMPUTE_FRAMES;
            accpetFlag = ClassReader.EXPAND_FRAMES | ClassReader.SKIP_FRAMES;
        }

        // Only the POJO and other visitors set this, from isByteCodeChanged right after
        // construction. SQL, servlet, JSP, HTTP and the remaining types are never verified.
        boolean byteCodeVerifyRequired = false;

        if (PropsManager.jtmDebugEnabled) {
            JTMLog.debugLogger.info("[CLASS NAME] :" + className + " Ver :"
                    + classFileversion + " ==>" + " [SUPER CLASSES] :"
                    + superList + " ==>" + " [CALL TYPE] :" + callType
                    + " [ALL-INTERFACES] :" + allInterFaces);
        }

        // Stays null when no visitor applies, and then the original bytes are returned.
        ClassVisitor classVisitor = null;
        try {

            ClassWriter classWriter = new EgByteCodeWriter(classReader, loader,
                    writerFlag);

            if (callType.equals("POJO")) { // if a POJO

                // With POJO tracking off, no visitor is built and a POJO loads unchanged.
                if (PropsManager.isPojoTrack()) { // flag to monitor POJO calls

                    // change the visitor to the POJO visitor and instrument
                    // its byte code
                    EgPojoClassVisitor pojoClassVisitor = new EgPojoClassVisitor(
                            classWriter, className, loader, classFileversion);
                    byteCodeVerifyRequired = pojoClassVisitor
                            .isByteCodeChanged();
                    classVisitor = pojoClassVisitor;
                }
            } else if (callType.equals("HTTPSERVLET")) {
                classVisitor = new EgServletClassVisitor(classWriter,
                        className, loader, classFileversion);
            } else if (callType.equals("GENERICSERVLET")) {
                classVisitor = new EgGenericServletClassVisitor(classWriter,
                        className, loader, classFileversion);
            } else if (callType.equals("JSP")) {
                classVisitor = new EgJSPClassVisitor(classWriter, className,
                        loader, classFileversion);
            } else if (callType.equals("HTTP")) {
                classVisitor = new EgHTTPClassVisitor(classWriter, className,
                        loader, classFileversion);
            } else if (callType.equals("WEBSERVICE")) {
                classVisitor = new EgWebServiceClassVisitor(classWriter,
                        className, loader, classFileversion);
            } else if (callType.equals("STRUTS")) {
                classVisitor = new EgStrutsClassVisitor(classWriter, className,
                        loader, classFileversion);
            } else if (callType.equals("STRUTS2")) {
                classVisitor = new EgStrutsTwoClassVisitor(classWriter,
                        className, loader, classFileversion);
            } else if (callType.equals("EMAIL")) {
                classVisitor = new EgMAILClassVisitor(classWriter, className,
                        loader, classFileversion);
            } else if (callType.equals("Others")) {
                // Only "Others" classes reach this. Driver packages are matched by prefix; MySQL
                // gets its own visitor, the other listed drivers share EgSQLClassVisitor, and
                // every remaining class goes to EgOtherClassVisitor.
                if (className.startsWith("net/sourceforge/jtds/jdbc/")) {
                    classVisitor = new EgSQLClassVisitor(classWriter, className,
                            superList, allInterFaces, loader, classFileversion);
                }
                else if (className.startsWith("com/microsoft/sqlserver/jdbc/")) {
                    classVisitor = new EgSQLClassVisitor(classWriter, className,
                            superList, allInterFaces, loader, classFileversion);
                } else if (className.startsWith("com/mysql/jdbc/")) {
                    classVisitor = new EgMySQLClassVisitor(classWriter,
                            className, superList, allInterFaces, loader,
                            classFileversion);
                } else if (className.startsWith("com/ibm/db2/jcc/")) {
                    classVisitor = new EgSQLClassVisitor(classWriter, className,
                            superList, allInterFaces, loader, classFileversion);
                } else if (className.startsWith("oracle/jdbc/driver/")) {
                    classVisitor = new EgSQLClassVisitor(classWriter, className,
                            superList, allInterFaces, loader, classFileversion);
                } else if (className.startsWith("org/postgresql/")) {
                    classVisitor = new EgSQLClassVisitor(classWriter, className,
                            superList, allInterFaces, loader, classFileversion);
                } else if (className.startsWith("org/hsqldb/jdbc/")) {
                    classVisitor = new EgSQLClassVisitor(classWriter, className,
                            superList, allInterFaces, loader, classFileversion);
                } else {
                    EgOtherClassVisitor otherClassVisitor = new EgOtherClassVisitor(
                            classWriter, className, superList, allInterFaces,
                            loader, classFileversion);
                    byteCodeVerifyRequired = otherClassVisitor
                            .isByteCodeChanged();
                    classVisitor = otherClassVisitor;
                }
            }

            if (classVisitor != null) {
                try {
                    classReader.accept(classVisitor, accpetFlag);// [ Accepts the classReader with the classVisitor(classWriter) - The logic to write the instrumentation code is present in the class corresponding to the class type]
                } catch (Exception e) {
                    // On an Exception the writer holds a half-written class: a verifier's report
                    // is logged, and the class loads as it was.
                    classfileBuffer = classWriter.toByteArray();
                    // The check runs only for class files above JTMConstants.V16 whose visitor
                    // reported a change. Its report is only logged, and the original bytes are
                    // returned either way.
                    if (classFileversion > JTMConstants.V16 && byteCodeVerifyRequired) {
                        try {
                            String verifyReport = verifyClass(classfileBuffer, loader);

                            if (verifyReport != null && verifyReport.length() > 0) {
                                JTMLog.logger
                                        .warn("Verify Error : Bytecode of the class "
                                                + className
                                                + " is not valid, so excluding the class from byte code injection.");
                                JTMLog.logger
                                        .error("\t Invalid Bytecode is  :"
                                                + verifyReport);
                                classfileBuffer = originalClassfileBuffer;
                            }
                            return originalClassfileBuffer;
                        } catch (Exception e1) {
                            classfileBuffer = originalClassfileBuffer;
                            return classfileBuffer;
                        }
                    } else {
                        return originalClassfileBuffer;
                    }
                } catch (Throwable e) {
                    // An Error or other Throwable goes through the same verification and logging,
                    // then is rethrown. The outer catch takes only Exceptions, so it leaves
                    // transform, and the JVM then loads the class as if no transformation had been
                    // made.
                    classfileBuffer = classWriter.toByteArray();
                    if (classFileversion > JTMConstants.V16 && byteCodeVerifyRequired) {
                        try {
                            String verifyReport = verifyClass(classfileBuffer, loader);

                            if (verifyReport != null && verifyReport.length() > 0) {
                                JTMLog.logger
                                        .warn("Verify Error : Bytecode of the class "
                                                + className
                                                + " is not valid, so excluding the class from byte code injection.");
                                JTMLog.logger
                                        .error("\t Invalid Bytecode is  :"
                                                + verifyReport);
                                classfileBuffer = originalClassfileBuffer;
                            }
                        } catch (Exception e1) {
                            classfileBuffer = originalClassfileBuffer;
                        }
                    }

                    // classfileBuffer set above is discarded with the rethrow.
                    throw e;
                }

                // On success the rewritten bytes are returned. When verification is required and
                // it produces a report, or fails itself, the original bytes are returned instead.
                classfileBuffer = classWriter.toByteArray();
                if (classFileversion > JTMConstants.V16 && byteCodeVerifyRequired) {
                    try {
                        String verifyReport = verifyClass(classfileBuffer, loader);

                        if (verifyReport != null && verifyReport.length() > 0) {
                            JTMLog.logger
                                    .warn("Verify Error : Bytecode of the class "
                                            + className
                                            + " is not valid, so excluding the class from byte code injection.");
                            JTMLog.logger
                                    .error("\t Invalid Bytecode is  :"
                                            + verifyReport);
                            classfileBuffer = originalClassfileBuffer;
                        }
                    } catch (Exception e) {
                        classfileBuffer = originalClassfileBuffer;
                    }
                }

            } else {
                classfileBuffer = originalClassfileBuffer;
            }

        } catch (Exception exception) {
            if (PropsManager.jtmDebugEnabled) {
                JTMLog.debugLogger.error(exception.toString(), exception);
            }
            // Returning null tells the JVM this transformer made no change, so the class loads
            // from the bytes it had.
            return null;
        }

        return classfileBuffer;
    }

    // find the type of the call made from this class
    private String findCallType(String ClassName, ArrayList superClassList,
            ArrayList interFaceList) {
        // Exact class names are tested first, then superClassList from the nearest ancestor
        // outward; the first match wins. interFaceList must be non-null whenever superClassList
        // has entries, and transform always passes a list.
        String callType = "Others";
        if (ClassName.equals("javax/mail/Transport")) { // a E-MAIL call
            callType = "EMAIL";
            return callType;
        } else if (ClassName.equals("java/net/HttpURLConnection")
                || ClassName
                        .equals("com/sun/net/ssl/internal/www/protocol/https/HttpsURLConnectionOldImpl")
                || ClassName.equals("java/net/URLConnection")
                || ClassName.equals("sun/net/www/protocol/http/HttpURLConnection")) { // a
            // HTTP
            // call
            callType = "HTTP";
            return callType;
        } else if (ClassName.equals("org/apache/struts/action/ActionServlet")) { // a
            // STRUTS
            // call
            callType = "STRUTS";
            return callType;
        } else if (ClassName.startsWith("org/apache/struts2/dispatcher/")
                && (ClassName
                        .equals("org/apache/struts2/dispatcher/FilterDispatcher")
                        || ClassName
                                .equals("org/apache/struts2/dispatcher/ng/filter/StrutsPrepareAndExecuteFilter")
                        || ClassName
                                .equals("org/apache/struts2/dispatcher/ng/filter/StrutsPrepareFilter") || ClassName
                        .equals("org/apache/struts2/dispatcher/ng/filter/StrutsExecuteFilter"))) { // a
            // STRUTS2
            // call
            callType = "STRUTS2";
            return callType;
        } else if (ClassName
                .equals("org/apache/struts2/dispatcher/ActionContextCleanUp")) { // a
            // STRUTS2
            // call
            callType = "STRUTS2";
            return callType;
        } else if (ClassName.equals("org/apache/jasper/runtime/HttpJspBase")
                || ClassName.equals("com/caucho/jsp/JavaPage")
                || ClassName.equals("org/jboss/portal/core/servlet/jsp/PortalJsp")
                || ClassName.equals("com/bea/portlet/jsp/PortletJspBase")
                || ClassName.equals("com/ibm/ws/jsp/runtime/HttpJspBase")
                || ClassName.equals("com/ibm/ws/webcontainer/jsp/runtime/HttpJspBase")
                || ClassName.equals("weblogic/servlet/jsp/JspBase")) { // a
            // JSP
            // call
            callType = "JSP";
            return callType;
        }

        // now check the super class, if there is a inheritance, checks for
        // all kind of custom class type
        else if (superClassList != null) {
            int superListSize = superClassList.size();

            // Ancestor order dominates the test order. A generated page extending HttpJspBase,
            // which extends HttpServlet, is JSP because HttpJspBase comes first. A class extending
            // HttpServlet that also implements javax/xml/rpc/Call is WEBSERVICE, since the
            // interface test is part of the first ancestor's check.
            for (int k = 0; k < superListSize; k++) {
                String thisSuperClassName = (String) superClassList.get(k);

                if (thisSuperClassName
                        .equals("javax/xml/soap/SOAPConnection")
                        || interFaceList.indexOf("javax/xml/rpc/Call") >= 0) { // a
                    // WEBSERVICE
                    // call
                    callType = "WEBSERVICE";
                    return callType;
                } else if (thisSuperClassName.equals("java/net/HttpURLConnection") // a
                        // HTTP
                        // call
                        || thisSuperClassName
                                .equals("com/sun/net/ssl/internal/www/protocol/https/HttpsURLConnectionOldImpl")
                        || thisSuperClassName.equals("java/net/URLConnection")
                        || thisSuperClassName
                                .equals("sun/net/www/protocol/http/HttpURLConnection")) {
                    callType = "HTTP";
                    return callType;
                } else if (thisSuperClassName
                        .equals("org/apache/jasper/runtime/HttpJspBase") // a
                        // JSP
                        // call
                        || thisSuperClassName.equals("com/caucho/jsp/JavaPage")
                        || thisSuperClassName
                                .equals("org/jboss/portal/core/servlet/jsp/PortalJsp")
                        || thisSuperClassName
                                .equals("com/bea/portlet/jsp/PortletJspBase")
                        || thisSuperClassName
                                .equals("com/ibm/ws/jsp/runtime/HttpJspBase")
                        || thisSuperClassName
                                .equals("com/ibm/ws/webcontainer/jsp/runtime/HttpJspBase")
                        || thisSuperClassName
                                .equals("weblogic/servlet/jsp/JspBase")) {
                    callType = "JSP";
                    return callType;
                } else if (thisSuperClassName.startsWith("org/apache/struts2")
                        && (thisSuperClassName
                                .equals("org/apache/struts2/dispatcher/FilterDispatcher")
                                || thisSuperClassName
                                        .equals("org/apache/struts2/dispatcher/ng/filter/StrutsPrepareAndExecuteFilter")
                                || thisSuperClassName
                                        .equals("org/apache/struts2/dispatcher/ng/filter/StrutsPrepareFilter") || thisSuperClassName
                                .equals("org/apache/struts2/dispatcher/ng/filter/StrutsExecuteFilter"))) {
                    callType = "STRUTS2";
                    return callType;
                } else if (thisSuperClassName
                        .equals("org/apache/struts2/dispatcher/ActionContextCleanUp")) {
                    callType = "STRUTS2";
                    return callType;
                } else if (thisSuperClassName
                        .equals("org/apache/struts/action/ActionServlet")) { // a
                    // STRUTS
                    // call
                    callType = "STRUTS";
                    return callType;
                } else if (thisSuperClassName
                        .equals("javax/servlet/http/HttpServlet")) { // a
                    // HTTPSERVLET
                    // call
                    callType = "HTTPSERVLET";
                    return callType;
                } else if (thisSuperClassName
                        .equals("javax/servlet/GenericServlet")) { // a
                    // GENERICSERVLET
                    // call
                    callType = "GENERICSERVLET";
                    return callType;
                } else if (thisSuperClassName.equals("javax/mail/Transport")) { // a
                    // e-mail call
                    callType = "EMAIL";
                    return callType;

                } else if (thisSuperClassName.equals("java/lang/Object")) { // just
                    // implements interfaces
                    callType = "Others";
                    return callType;
                }
            }
            // A list with no matching ancestor also gives "Others".
            return callType;
        }

        return callType;
    }

    // ****** isExcludedClass , begins ***********
    private boolean isExcludedClass(String className) {
        // True only when the name is listed in exclude.class, lies under no include package, and
        // is not itself listed in include.class.
        boolean excluded = false;

        if (excludeClassList.contains(className)) {
            if (isOutsideIncludedPackages(className)) {
                excluded = isNotIncludedClass(className);
            }
        }
        return excluded;
    }

    // ***** isExcludedClass, ends *********

    // ***** isExcludedPackage, begins ********
    private boolean isExcludedPackage(String className) {
        // Only the first matching prefix is judged. The include checks depend only on className,
        // so the HashSet ordering of the list does not change the answer.
        boolean excluded = false;
        for (int k = 0; k < excludePackageList.size(); k++) {
            String superPackageName = excludePackageList.get(k);
            if (className.startsWith(superPackageName)) {
                if (isOutsideIncludedPackages(className)) {
                    excluded = isNotIncludedClass(className);
                }
                break;
            }
        }
        return excluded;
    }

    // *****************isExcludedPackage, ends*****************************************

    // *******isOutsideIncludedPackages, begins*******************************
    private boolean isOutsideIncludedPackages(String className) {
        // True when className starts with none of the include prefixes; an empty include list
        // gives true for every class.
        boolean accept = true;
        for (int s = 0; s < includePackageList.size(); s++) {
            String subPackageName = includePackageList.get(s);
            if (className.startsWith(subPackageName)) {
                accept = false;
                break;
            }
        }
        return accept;
    }

    // *****************isOutsideIncludedPackages, ends*****************************************

    // *****************isNotIncludedClass, begins*****************************************
    private boolean isNotIncludedClass(String className) {
        boolean accept = true;
        if (includeClassList.contains(className)) {
            accept = false;
        }
        return accept;
    }

    // *****************isNotIncludedClass, ends*****************************************

    // matches a class whose name starts with the pattern or contains "/" + pattern
    private boolean isExcludedPattern(String className) {
        boolean excluded = false;
        for (int k = 0; k < excludePatternList.size(); k++) {
            String excludePattern = excludePatternList.get(k);
            if (className.startsWith(excludePattern)
                    || className.indexOf("/" + excludePattern) > 0) {

                if (isOutsideIncludedPackages(className)) {
                    excluded = isNotIncludedClass(className);
                }
                break;
            }
        }
        return excluded;
    }

    // *****************isExcludedPattern, ends*****************************************

    // *****************isLazyList, begins*****************************************
    private boolean isLazyList(String className) {
        // There are four entry forms, as getLazyList leaves them. "/name/" matches inside the name
        // past its first character, "/Name" matches a name ending so, "pkg/" is a prefix, and
        // anything else must equal the name. Example: "/dao/" matches "com/x/dao/Repo" at index 5.
        // No include override applies here.
        boolean matched = false;

        int len = LazyList.size();

        for (int k = 0; k < len; k++) {
            String pkgname = LazyList.get(k);
            if (pkgname.startsWith("/")) {
                if (pkgname.endsWith("/") && className.indexOf(pkgname) > 0) {
                    matched = true;
                } else if (className.endsWith(pkgname)) {
                    matched = true;
                }
            } else if (pkgname.endsWith("/")) {
                if (className.startsWith(pkgname)) {
                    matched = true;
                }
            } else {
                if (className.equals(pkgname)) {
                    matched = true;
                }
            }

            if (matched) {
                break;
            }

        }

        return matched;
    }

    // *****************isLazyList, ends*****************************************

    // ****************getClassReader,begins***********************
    private static ClassReader getClassReader(String className,
            ClassLoader loader) {
        // With a loader, the class file is looked up as the internal name plus ".class"; without
        // one, ASM's String constructor reads it through the system class loader. Any failure to
        // find or parse the bytes ends in the catch and returns null.
        ClassReader classReader = null;
        InputStream inputStream = null;
        try {

            if (loader != null) {
                inputStream = loader.getResourceAsStream(className.replace('.',
                        '/') + ".class");
                classReader = new ClassReader(inputStream);
            } else {
                classReader = new ClassReader(className);
            }
        } catch (Exception e) {
        } finally {

            try {
                inputStream.close();
            } catch (Exception e) {
            }

        }
        return classReader;
    }

    // ****************getClassReader,ends*************************************
    /*
     * Add Super class recurrence function for retrieving super class names
     */

    public static ArrayList getSuperClassNames(String className,
            ArrayList SuperList, ClassLoader loader) {
        // Recurses one ancestor per call, appending to SuperList in place and returning that same
        // list. A class file that can't be read ends the walk, so the list holds only the
        // ancestors found so far.
        ClassReader cr = null;
        String superName = null;
        try {
            cr = getClassReader(className, loader);
            superName = cr.getSuperName();
        } catch (Exception e) {
        }
        if (superName == null || superName.equals("java/lang/Object")) {
            /* Stop recursion and return if super class not retrieved */
            return SuperList;
        } else {
            /* Otherwise, add the super class and call it recursively */
            SuperList.add(superName);
            String superClass = superName.replace('.', '/');
            getSuperClassNames(superClass, SuperList, loader);
        }
        return SuperList;
    }

    // Super Interface

    public static ArrayList findSuperInterface(String interfaceName,
            ArrayList allInterfaceList, ClassLoader loader) {

        // Depth-first: each superinterface is appended before its own parents, and the list is
        // shared through the recursion. Duplicates are kept, so an interface reached through two
        // parents appears twice. A failure logs the name when debug is on and returns what was
        // gathered.
        ClassReader cr = null;
        try {
            cr = getClassReader(interfaceName, loader);

            if (cr != null) {
                String interfaces[] = cr.getInterfaces();

                if (interfaces != null && interfaces.length > 0) {
                    for (int k = 0; k < interfaces.length; k++) {
                        String ifName = interfaces[k];
                        allInterfaceList.add(ifName);
                        findSuperInterface(ifName, allInterfaceList, loader);
                    }

                } else {
                    return allInterfaceList;
                }
            }
        } catch (Exception e) {
            if (PropsManager.jtmDebugEnabled) {
                JTMLog.debugLogger.debug("InterFACE NAME :" + interfaceName);
            }
        }

        return allInterfaceList;
    }

    // get all the interfaces involved with the class
    public static ArrayList getAllInterFaces(String className,
            ArrayList superList, ClassLoader loader) {
        // Result order: this class's interfaces, each followed by its superinterfaces, then the
        // same for each class of superList in order. Everything is read through loader, and any
        // class that can't be read adds nothing.
        ArrayList interFaceList = new ArrayList();
        ClassReader cr = null;
        try {

            cr = getClassReader(className, loader);

            if (cr != null) {

                String interfaces[] = cr.getInterfaces();
                if (interfaces != null && interfaces.length > 0) {
                    for (int k = 0; k < interfaces.length; k++) {
                        String ifName = interfaces[k];

                        interFaceList.add(ifName);

                        ArrayList tempList = findSuperInterface(ifName,
                                new ArrayList(), loader);
                        if (tempList != null && tempList.size() > 0) {
                            interFaceList.addAll(tempList);
                        }
                    }

                }
            }

            ClassReader cr2 = null;

            // superList may hold java/lang/Object; reading it adds no interfaces.
            for (int y = 0; y < superList.size(); y++) {
                String superName = (String) superList.get(y);

                String[] superInterfaces = null;

                try {
                    cr2 = getClassReader(superName, loader);
                    if (cr2 != null) {
                        superInterfaces = cr2.getInterfaces();
                    }
                } catch (Exception e) {
                }

                if (superInterfaces != null && superInterfaces.length > 0) {
                    for (int k = 0; k < superInterfaces.length; k++) {
                        String ifName = superInterfaces[k];

                        interFaceList.add(ifName);
                        ArrayList tempList = findSuperInterface(ifName,
                                new ArrayList(), loader);

                        if (tempList != null && tempList.size() > 0) {
                            interFaceList.addAll(tempList);
                        }
                    }
                }
            }

            return interFaceList;
        } catch (Exception e) {
        }

        return interFaceList;

    }

    // *****************getLazyList, begins******************************************************
    private static ArrayList getLazyList(String lazyString) {
        ArrayList lazyResult = new ArrayList();

        if (lazyString != null && lazyString.length() > 0) {
            Set lazySet = new HashSet();
            StringTokenizer st = new StringTokenizer(lazyString, "|");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (token != null && token.length() > 0) {
                    token = token.trim();
                    int first = token.indexOf("*/");
                    int last = token.lastIndexOf("/*");
                    if (first < 0 && last < 0) {
                        lazySet.add(token);
                    } else if (first >= 0 && last > 0) {
                        lazySet.add(token.substring(first + 1, last + 1));
                    } else if (first >= 0) {
                        lazySet.add(token.substring(first + 1));
                    } else if (last > 0) {
                        lazySet.add(token.substring(0, last + 1));
                    }

                }
            }
            if (lazySet != null && lazySet.size() > 0) {
                lazyResult = new ArrayList(lazySet);
            }

            return lazyResult;
        } else {
            return lazyResult;
        }
    }

    // *****************getLazyList, ends*****

    public static void prepareExcludeList() {
        // Rereads both property files and replaces every static list, so a second call reloads
        // them. If exclude.props can't be read, every property is null and every list comes back
        // empty.
        Properties excludeProps = new Properties();
        if (PropsManager.EG_JTM_HOME == null
                || PropsManager.EG_JTM_HOME.length() == 0) {
            PropsManager.EG_JTM_HOME = System.getProperty("EG_JTM_HOME");
        }
        try (InputStream in = new BufferedInputStream(new FileInputStream(
                PropsManager.EG_JTM_HOME + "/exclude.props"))) {
            excludeProps.load(in);
        } catch (FileNotFoundException e) {
            if (PropsManager.jtmDebugEnabled) {
                JTMLog.debugLogger.warn("[PROPERTIES] "
                        + PropsManager.EG_JTM_HOME + "/exclude.props "
                        + "is not available");
            }
            
        } catch (IOException e) {
            if (PropsManager.jtmDebugEnabled) {
                JTMLog.debugLogger.warn("[PROPERTIES] "
                        + PropsManager.EG_JTM_HOME + "/exclude.props "
                        + "is not available");
            }
        }
        if (excludeProps != null) {
            String exClassString = excludeProps.getProperty("exclude.class");
            String exPackageString = excludeProps
                    .getProperty("exclude.package.STARTSWITH");
            String exPojoString = excludeProps.getProperty("exclude.pojo");
            String exPatternString = excludeProps
                    .getProperty("exclude.package.CONTAINS");
            String lazyString = excludeProps
                    .getProperty("lazy.retransform.packages");
            String includepackage = excludeProps.getProperty("include.package");
            String includeClass = excludeProps.getProperty("include.class");

            excludeClassList = getExcludeClasses(exClassString);
            excludePackageList = getExcludePackages(exPackageString);
            excludePojoList = getPojoList(exPojoString);
            excludePatternList = getExcludePatterns(exPatternString);
            LazyList = getLazyList(lazyString);
            includePackageList = getIncludePackage(includepackage);
            includeClassList = getIncludeClasses(includeClass);

        }

        Properties otherProps = new Properties();

        // If jtmOther.props can't be read, the exception is ignored and POJO tracking keeps
        // whatever value PropsManager already held.
        try (InputStream in = new BufferedInputStream(new FileInputStream(
                PropsManager.EG_JTM_HOME + "/jtmOther.props"))) {

            otherProps.load(in);
            String trackPojo = otherProps.getProperty("ENABLE_POJO_PROFILING");

            try {
                // Only "true", in any letter case, turns POJO profiling on; any other value, or a
                // missing property, turns it off.
                if (trackPojo != null && trackPojo.equalsIgnoreCase("true")) {
                    PropsManager.setPojoTrack(true);
                } else {
                    PropsManager.setPojoTrack(false);
                }
            } catch (Exception ee) {
                PropsManager.setPojoTrack(false);

            }
        } catch (Exception e) {

        }

        if (PropsManager.jtmDebugEnabled) {
            JTMLog.debugLogger.info(" ExcludeClassList        \t:"
                    + excludeClassList);
            JTMLog.debugLogger.info(" IncludeClassList        \t:"
                    + includeClassList);

            JTMLog.debugLogger.info(" ExcludePackageList \t\t:"
                    + excludePackageList);
            JTMLog.debugLogger.info(" IncludePackageList \t\t:"
                    + includePackageList);
            JTMLog.debugLogger.info(" ExcludePojoList    \t\t:"
                    + excludePojoList);
            JTMLog.debugLogger.info(" ExcludePatternList \t\t:"
                    + excludePatternList);
            JTMLog.debugLogger.info(" LazyList           \t\t:" + LazyList);
            JTMLog.debugLogger.info(" ENABLE_POJO_PROFILING\t\t:"
                    + PropsManager.isPojoTrack());
        }

    }

    // *****************getIncludeClasses, begins*******************************************************
    private static ArrayList getIncludeClasses(String includeClass) {
        // Exact names split on "|", trimmed and deduplicated. An entry matches only when written
        // in the slash-separated form transform receives.
        ArrayList result = new ArrayList();

        if (includeClass != null && includeClass.length() > 0) {
            Set resultSet = new HashSet();
            StringTokenizer st = new StringTokenizer(includeClass, "|");
            while (st.hasMoreTokens()) {
                String resultString = st.nextToken();
                if (resultString != null && resultString.length() > 0) {

                    resultSet.add(resultString.trim());

                }
            }
            if (resultSet != null && resultSet.size() > 0) {
                result = new ArrayList(resultSet);
            }

            return result;
        } else {
            return result;
        }
    }

    // *****************getIncludeClasses, ends*******************************************************

    // *******************getIncludePackage begins*************************************
    private static ArrayList getIncludePackage(String includePackage) {
        ArrayList result = new ArrayList();

        if (includePackage != null && includePackage.length() > 0) {
            Set resultSet = new HashSet();
            StringTokenizer st = new StringTokenizer(includePackage, "|");
            while (st.hasMoreTokens()) {
                String resultString = st.nextToken();
                if (resultString != null && resultString.length() > 0) {
                    resultString = resultString.trim();
                    int len = resultString.length();
                    if (len > 2 && resultString.endsWith("/*")) {

                        resultSet.add(resultString.substring(0, len - 1));
                    }
                }
            }
            if (resultSet != null && resultSet.size() > 0) {
                result = new ArrayList(resultSet);
            }

            return result;
        } else {
            return result;
        }

    }

    // *********************getIncludePackage, ends**************************************

    // *******************getExcludeClasses begins*************************************
    private static ArrayList getExcludeClasses(String excludeClassString) {
        // Same rule as include.class: exact slash-separated names, deduplicated, with list order
        // lost.
        ArrayList result = new ArrayList();

        if (excludeClassString != null && excludeClassString.length() > 0) {
            Set resultSet = new HashSet();
            StringTokenizer st = new StringTokenizer(excludeClassString, "|");
            while (st.hasMoreTokens()) {
                String resultString = st.nextToken();
                if (resultString != null && resultString.length() > 0) {

                    resultSet.add(resultString.trim());

                }
            }
            if (resultSet != null && resultSet.size() > 0) {
                result = new ArrayList(resultSet);
            }

            return result;
        } else {
            return result;
        }
    }

    // *********************getExcludeClasses, ends**************************************

    // *******************getExcludePackages begins*************************************
    private static ArrayList getExcludePackages(String exPackageString) {
        ArrayList result = new ArrayList();

        if (exPackageString != null && exPackageString.length() > 0) {
            Set resultSet = new HashSet();
            StringTokenizer st = new StringTokenizer(exPackageString, "|");
            while (st.hasMoreTokens()) {
                String resultString = st.nextToken();
                if (resultString != null && resultString.length() > 0) {
                    resultString = resultString.trim();
                    int len = resultString.length();
                    if (len > 2 && resultString.endsWith("/*")) {

                        resultSet.add(resultString.substring(0, len - 1));
                    }
                }
            }
            if (resultSet != null && resultSet.size() > 0) {
                result = new ArrayList(resultSet);
            }

            return result;
        } else {
            return result;
        }
    }

    // *********************getExcludePackages, ends**************************************

    // *******************getPojoList begins*************************************
    private static ArrayList getPojoList(String exPojoString) {
        ArrayList result = new ArrayList();

        if (exPojoString != null && exPojoString.length() > 0) {
            Set resultSet = new HashSet();
            StringTokenizer st = new StringTokenizer(exPojoString, "|");
            while (st.hasMoreTokens()) {
                String resultString = st.nextToken();
                if (resultString != null && resultString.length() > 0) {
                    resultString = resultString.trim();
                    int len = resultString.length();
                    if (len > 2 && resultString.endsWith("/*")) {
                        resultSet.add(resultString.substring(0, len - 1));
                    }
                }
            }
            if (resultSet != null && resultSet.size() > 0) {
                result = new ArrayList(resultSet);
            }

            return result;
        } else {
            return result;
        }
    }

    // *********************getPojoList, ends**************************************

    // *********************getExcludePatterns begins**************************
    private static ArrayList getExcludePatterns(String exPatternString) {

        ArrayList result = new ArrayList();

        if (exPatternString != null && exPatternString.length() > 0) {
            StringTokenizer st = new StringTokenizer(exPatternString, "|");
            Set resultSet = new HashSet();
            while (st.hasMoreTokens()) {

                String resultString = st.nextToken();
                if (resultString != null && resultString.length() > 0) {
                    resultString = resultString.trim();
                    int len = resultString.length();

                    if (len > 4 && resultString.startsWith("*/")
                            && resultString.endsWith("/*")) {
                        resultSet.add((resultString.substring(2, len - 1)));

                    }
                }
            }

            if (resultSet != null && resultSet.size() > 0) {
                result = new ArrayList(resultSet);
            }

            return result;
        } else {
            return result;
        }
    }

    // *********************getExcludePatterns, ends**************************

    public static boolean isClassPresentExcludePojo(String className) {

        // Prefix match against the "exclude.pojo" entries: true at the first hit, false for an
        // empty list. Unlike the other exclusion tests, the include lists are not consulted.
        boolean classPresentInExcludePojoList = false;

        for (int k = 0; k < excludePojoList.size(); k++) {
            String pojoString = excludePojoList.get(k);
            if (className.startsWith(pojoString)) {
                classPresentInExcludePojoList = true;
                break;
            }
        }

        return classPresentInExcludePojoList;
    }
}
