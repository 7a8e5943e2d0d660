/*
 * Static helpers for the monitoring code: case-aware wildcard matching, turning SQL text into a
 * short "name - VERB" heading or a one-line display string, rounding measures to a fixed number of
 * decimals, flattening a throwable or stack trace into one string whose rows are joined by
 * ExcpnRowSep, probing whether a port can be bound, and parsing text into boxed numbers with a -1
 * result on failure. The class holds no mutable state, so each method depends only on its
 * arguments and the constants declared here, plus warnings written through JTMLog.
 */
package com.eg.jtm;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.StringTokenizer;

public class JTMUtils {

    /**
     * Beginning and ending separator line like this:
     * *******************************************************************
     */
    public static final String sepStarLine = "*******************************************************************************************";

    /**
     * Beginning and ending separator line like this:
     * ---------------------------------------------
     */
    public static final String sepDashLine = "---------------------------------------------";

    /**
     * Appended after the exception description and after each stack row, so a flattened trace
     * always ends with this separator, e.g. "desc?^?row1?^?row2?^?".
     */
    public static final String ExcpnRowSep = "?^?";
    /**
     * Maximum number of rows allowed into a stack trace
     */
    public static final int NumRowsInStackTrace = 10;

    /**
     * Returned by String2Double when parsing fails, so a caller cannot tell a failed parse from a
     * real value of -1; the Long and Integer sentinels below work the same way.
     */
    static final Double invalidDouble  = new Double (-1);

    static final Long invalidLong  = new Long (-1);

    static final Integer invalidInteger  = new Integer (-1);

    private static final char newLineChar = '\n';

    private static final char space = ' ';

    /**
     * Used by prepQryForUI to drop the N before a quoted literal that follows a comma, so
     * ",N'abc'" becomes ",'abc'"; the text contains no regex metacharacters, so replaceAll treats
     * it literally.
     */
    private final static String acuteRegex = ",N'";

    private final static String acuteReplStr = ",'";

    /**
     * Matches outString against a search pattern that may contain '*' wildcards.
     */
    public static boolean patternMatch (String outString, String searchString){
        String pattern = null;
        if (searchString.equals("*")) {
            return true;
        }
        int starIdx = searchString.indexOf("*");
        // With no wildcard the whole string must match ignoring case, while the wildcard path
        // below compares case-sensitively.
        if (starIdx < 0) {
            return outString.equalsIgnoreCase(searchString);
        }

        boolean flag = false;
        boolean startsWithCond = false;
        boolean endsWithCond = false;
        // A pattern without a leading star must match at the start of outString, and one without a
        // trailing star must match at the end.
        if (!searchString.startsWith("*")) {
            startsWithCond =  true;
        }
        if (!searchString.endsWith("*")) {
            endsWithCond = true;
        }

        // StringTokenizer skips empty tokens, so runs of stars act as one; a pattern made only of
        // stars other than "*" yields no tokens and returns false.
        StringTokenizer st = new StringTokenizer(searchString, "*");
        int count = st.countTokens();
        if (count <= 0) {
            return false;
        }
        String newString = new String(outString);

        String patterns[] = new String[count];
        int i = 0;
        while (i < count) {
            patterns[i] = st.nextToken();
            i++;
        }

        int index = 0;
        if (startsWithCond) {
            if (!newString.startsWith(patterns[0])) {
                return false;
            }
        }

        if (endsWithCond) {
            if (!newString.endsWith(patterns[count - 1])) {
                return false;
            }
        }

        // Each piece must appear in order after the previous one. For "ab*cd" against "abxcd",
        // "ab" is found at 0, leaving "xcd", where "cd" is found. For "ab*b" against "ab" both
        // anchor checks pass, but after "ab" the remainder is empty, so "b" is not found and the
        // result is false.
        for (int j = 0; j < count; j++){
            pattern = patterns[j];
            if ((index = newString.indexOf(pattern)) == -1) {
                return false;
            }
            flag = true;
            index += pattern.length();
            newString = new String(newString.substring(index));
        }

        // The loop runs at least once because count is positive, so reaching here always returns
        // true.
        return flag;
    }

    public static long getTimeStamp () {
        return System.currentTimeMillis();
    }

    /**
     * Builds "name - VERB" from the uppercased first word and the name after the verb's keyword;
     * "select * from emp" gives "emp - SELECT", and an unknown verb gives "QUERY - VERB". A null
     * query returns an empty string.
     */
    public static String getQueryHeading (String inQry) {
        String headStr = "";

        if (inQry == null) {
            return headStr;
        }

        StringTokenizer qryTokenizer = new StringTokenizer(inQry.trim());
        int tokCount = qryTokenizer.countTokens();

        // A one-word query is returned unchanged, without uppercasing or a name part.
        if (tokCount == 1) {
            headStr = qryTokenizer.nextToken();
            return headStr;
        }

        headStr = qryTokenizer.nextToken().toUpperCase();

        String tableName = "QUERY";

        if (headStr.startsWith("UPDATE")) {
            // The token right after UPDATE is taken as the name; startsWith means any first word
            // beginning with a verb, such as "UPDATED", is also treated as that verb.
            tableName = qryTokenizer.nextToken();
        }
        else if (headStr.startsWith("INSERT")) {
            for ( ; qryTokenizer.hasMoreTokens(); ) {
                String tmpToken = qryTokenizer.nextToken();
                if (tmpToken.equalsIgnoreCase("into")) {
                    tableName = qryTokenizer.nextToken();
                    break;
                }
            }
        }
        else if (headStr.startsWith("SELECT") ||
        headStr.startsWith("DELETE")) {
            // need to get rest of the string and try to find the word
            // FROM in it to help determine the name of the table
            for ( ; qryTokenizer.hasMoreTokens(); ) {
                // There is no break here, so the last FROM in the text wins, e.g. the FROM of a
                // trailing subquery.
                String tmpToken = qryTokenizer.nextToken();
                if (tmpToken != null &&
                        tmpToken.trim().equalsIgnoreCase("from")) {
                    tableName = qryTokenizer.nextToken();
                }
            }
        }
        else if (headStr.startsWith("CREATE") ||
                 headStr.startsWith("REPLACE") ||
                 headStr.startsWith("TRUNCATE") ||
                 headStr.startsWith("DROP") ) {

            // The first of TABLE, DATABASE, INDEX or VIEW decides the name; the last three keep
            // their kind as a prefix, e.g. "DROP INDEX ix1" gives "INDEX ix1 - DROP".
            for ( ; qryTokenizer.hasMoreTokens(); ) {
                String tmpToken = qryTokenizer.nextToken();
                if (tmpToken.equalsIgnoreCase("table")) {
                    tableName = qryTokenizer.nextToken();
                    break;
                }
                else if(tmpToken.equalsIgnoreCase("database")) {
                    tableName = "DATABASE " + qryTokenizer.nextToken();
                    break;
                }
                else if(tmpToken.equalsIgnoreCase("index")) {
                    tableName = "INDEX " + qryTokenizer.nextToken();
                    break;
                }
                else if(tmpToken.equalsIgnoreCase("view")) {
                    tableName = "VIEW " + qryTokenizer.nextToken();
                    break;
                }
            }
        }
        else if(headStr.startsWith("ALTER")) {
            for ( ; qryTokenizer.hasMoreTokens(); ) {
                String tmpToken = qryTokenizer.nextToken();
                if (tmpToken.equalsIgnoreCase("table")) {
                    tableName = qryTokenizer.nextToken();
                    break;
                }
            }
        }
        else {
            tableName = "QUERY";
        }

        // Cuts a column list glued to the name: "insert into t(a,b) values ..." gives "t". A name
        // that starts with "(" has index 0 and is kept whole.
        if (tableName.indexOf("(") > 0)  {
            tableName = tableName.substring(0,tableName.indexOf("("));
        }
        headStr = tableName + " - " + headStr;
        return headStr;
    }

    public static String prepQryForUI (String inQry) {
        String tempQry = null;

        int newLineIdx = inQry.indexOf(newLineChar);
        if (newLineIdx != -1) {
            /*
             * Query has newline characters. Need to tokenize the string
             * by newline characters and put them into a single line
             */

            StringTokenizer myTokenizer = new StringTokenizer(inQry, "\n");
            StringBuffer myBuffer = new StringBuffer();

            int tokCount = myTokenizer.countTokens();

            // Each non-empty line is trimmed and followed by one space, so "a\n  b" becomes "a b "
            // with a trailing space.
            for (int k=0; k<tokCount; k++) {
                String myToken = myTokenizer.nextToken();
                if (myToken != null && myToken.length() > 0) {
                    myBuffer.append(myToken.trim());
                    myBuffer.append(space);
                }
            }

            tempQry = myBuffer.toString();

        } // end of newline character check
        else {
            tempQry = inQry;
        }

        int acuteIdx = tempQry.indexOf(acuteRegex);
        if (acuteIdx != -1) {
            return tempQry.replaceAll(acuteRegex, acuteReplStr);
        }
        else
            return tempQry;
    }

    public static double measurize(double rawVal) {
        // Rounds to four decimals: 1.234567 scales to 12345.67, rounds to 12346 and returns
        // 1.2346.
        return (Math.round(rawVal * 10000) / 10000.0);
    }

    public static double measurize(double rawVal, int precision) {
        // Precision zero or below falls back to one decimal; measurize(3.14159, 2) scales by 100
        // to 314.159, rounds to 314 and returns 3.14.
        precision = (precision > 0) ? precision : 1;
        double scale = Math.pow(10, precision);
        return (Math.round(rawVal * scale) / scale);
    }

    public static String STEs2Str (Throwable t) {
        // -1 selects every stack row.
        return partialSTEs2Str(t, -1);
    }

    public static String partialSTEs2Str (Throwable t) {
        return partialSTEs2Str(t, NumRowsInStackTrace);
    }

    public static String partialSTEs2Str (Throwable t, int numRows) {
        StringBuffer TraceSB = new StringBuffer();
        StackTraceElement [] STEArr = t.getStackTrace();

        // toString gives the class name followed by any message; a multi-line message is trimmed
        // line by line and joined with spaces so the description fills one row.
        String shortExpDes = t.toString().trim();

        // join the lines of the exception description into a single line
        StringTokenizer expTokenizer = new StringTokenizer(shortExpDes, "\n");
        StringBuffer expBuffer = new StringBuffer();

        for ( ; expTokenizer.hasMoreTokens(); ) {
            String expToken = expTokenizer.nextToken();
            if (expToken != null && expToken.length() > 0) {
                expBuffer.append(expToken.trim());
                expBuffer.append(space);
            }
        }

        TraceSB.append(expBuffer).append(ExcpnRowSep);

        int totalRows = STEArr.length;
        // A count below 1 or beyond the trace length means all rows; the default of 10 on a
        // four-frame trace prints four rows.
        if(numRows < 1 || numRows > totalRows)
            numRows = totalRows;

        for(int i = 0; i < numRows; i++) {
            String stackLine = STEArr[i].toString().trim();
            if (stackLine != null &&
                    stackLine.length() > 0 &&
                    !stackLine.equals("\n"))
                TraceSB.append(stackLine).append(ExcpnRowSep);
        }

        return TraceSB.toString();
    }

    /**
     * Same row format as the Throwable version, but without the leading description row.
     */
    public static String partialSTEs2Str (StackTraceElement [] STEArr, int numRows)  {
        StringBuffer TraceSB = new StringBuffer();
        int totalRows = STEArr.length;
        if(numRows < 1 || numRows > totalRows)
            numRows = totalRows;

        for(int i = 0; i < numRows; i++) {
            String stackLine = STEArr[i].toString().trim();
            if (stackLine != null &&
                    stackLine.length() > 0 &&
                    !stackLine.equals("\n"))
                TraceSB.append(stackLine).append(ExcpnRowSep);
        }

        return TraceSB.toString();
    }

    public static String STEs2Str (StackTraceElement [] STEArr) {
        return partialSTEs2Str(STEArr, -1);
    }

    /**
     * Check to see if a port is available
     * @return - returns null if no problem else returns the problem string
     */
    public static String checkPortAvailability(String portStr) {
        int port;
        try {
            port = Integer.parseInt(portStr);
        } catch(NumberFormatException nfe) {
            return "port number "+portStr+" is not valid";
        }

        ServerSocket tempSrvSock = null;
        try {
            // Binding a server socket on the port is the test itself; it is closed again right
            // after so the port stays free for its real user. A port number outside 0 to 65535
            // makes the constructor throw IllegalArgumentException, which the generic branch
            // reports.
            tempSrvSock = new ServerSocket(port);
        } catch (Exception e) {
            if(e instanceof BindException) {
                JTMLog.logger.warn("BindException from checkPortAvailability for "+ port, e);
                return  "Port "+port+" may already be in use.";
            } else {
                JTMLog.logger.warn("Exception while checking PortAvailability for "+ port, e);
                return "Exception while checking availability of port "+ port;
            }
        }
        try {
            JTMLog.logger.info("Closing temporary server socket");
            tempSrvSock.close();
        }
        catch (IOException ioe) {
            JTMLog.logger.error("Exception while closing temporary server socket", ioe);
            return "Could not close server socket created for testing connection properties! : " + ioe.toString();
        }
        // Null means the port could be bound and released; any other result is a message for
        // display.
        return null;
    }


    public static Double String2Double(String value) {
        // Starts as the shared -1 sentinel, and stays that value when the text does not parse,
        // with a warning logged.
        Double retVal = invalidDouble;
        try {
            retVal = new Double(value);
        } catch (NumberFormatException nfe) {
            JTMLog.logger.warn("Obtained invalid double value "+value, nfe);
        }
        return retVal;
    }

    public static Long String2Long(String value) {
        Long retVal = invalidLong;
        try {
            retVal = new Long(value);
        } catch (NumberFormatException nfe) {
            JTMLog.logger.warn("Obtained invalid long value "+value, nfe);
        }
        return retVal;
    }

    public static Integer String2Integer(String value) {
        Integer retVal = invalidInteger;
        try {
            retVal = new Integer(value);
        } catch (NumberFormatException nfe) {
            JTMLog.logger.warn("Obtained invalid int value "+value, nfe);
        }
        return retVal;
    }

    public static Boolean String2Boolean(String value) {
        // Only "true" in any letter case gives TRUE; any other text gives FALSE, and a null value
        // throws NullPointerException.
        if (value.equalsIgnoreCase("true"))
            return Boolean.TRUE;
        else
            return Boolean.FALSE;
    }

}
/*end of JTMUtils class */
