package demoapp;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;

/**
 * What the entry points of this package do: wait a few ms (so every request is slower than a 0
 * threshold), then run the "job" attribute. An interface, so the agent never traces it as a POJO.
 */
public interface Jobs {
	static void run(ServletRequest req) throws ServletException {
		try {
			// Sleeps first, so every request lasts more than 0 ms.
			Thread.sleep(5);
		} catch (InterruptedException e) {
			throw new ServletException(e);
		}
		// With no attribute nothing runs; a non-Runnable value throws ClassCastException.
		Runnable job = (Runnable) req.getAttribute("job");
		if (job != null) {
			job.run();
		}
	}
}
