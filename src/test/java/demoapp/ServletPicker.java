package demoapp;

import javax.servlet.http.HttpServlet;

/**
 * Plain code whose frame at the join of the two branches needs the common super class of RunJsp
 * and RunServlet, HttpServlet, which only the application's loader can tell.
 */
public class ServletPicker {
	public String info(boolean jsp) {
		// Different types per branch force the lookup of HttpServlet as common super class.
		HttpServlet servlet = jsp ? new RunJsp() : new RunServlet();
		return servlet.getServletInfo();
	}
}
