/*
 * Servlet filter that waits and runs the request's "job" attribute through Jobs.run, then passes
 * the request down the chain.
 */
package demoapp;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class RunFilter implements Filter {
	@Override
	public void init(FilterConfig config) {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		Jobs.run(req);
		// Comes after the job, so the rest of the chain runs only once it has finished.
		chain.doFilter(req, resp);
	}

	@Override
	public void destroy() {
	}
}
