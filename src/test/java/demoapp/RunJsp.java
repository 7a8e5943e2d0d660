package demoapp;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.jasper.runtime.HttpJspBase;

/** Shaped like a page class that Jasper generates. */
public class RunJsp extends HttpJspBase {
	/**
	 * HttpJspBase's service calls _jspService, so only the job runs here.
	 */
	@Override
	public void _jspService(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		Jobs.run(req);
	}
}
