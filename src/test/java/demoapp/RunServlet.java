package demoapp;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** A servlet whose GET waits a few ms, then runs the request's "job" attribute. */
public class RunServlet extends HttpServlet {
	/**
	 * Only GET is overridden, and other HTTP methods keep HttpServlet's default responses.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		Jobs.run(req);
	}
}
