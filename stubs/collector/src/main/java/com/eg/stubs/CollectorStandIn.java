package com.eg.stubs;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the remote collector, which cannot be had here. It polls the agent on JTM_Port the
 * way the collector does: an ArrayList holding the shared secret, followed on its first contact
 * (and again whenever the agent asks for it) by the nine values of PropsManager.propsOrder, then it
 * prints the reply. It computes nothing itself.
 *
 * Usage: CollectorStandIn host port pollSeconds URL_Pattern_Discovery_Mode URL_Patterns
 * Max_URL_Segments Filtered_URL_Patterns Slow_URL_Threshold Method_Exec_CutOff
 * Max_Slow_URLs_Per_Test_Period Max_Error_URLs_Per_Test_Period egMeasPeriod
 */
public class CollectorStandIn {

	/** The shared secret as JavaAgentCommunicator compares it. */
	public static final String SECRET = "<AGENT_SHARED_SECRET>";

	/** What the agent answers when it needs the nine configuration values again. */
	public static final String RESEND = "Hi eG Agent, Please re-send config data";

	/** The order of PropsManager.subCompNames, in which patternData holds count and average. */
	static final String[] SUB_COMP_NAMES = { "ALL_URLS", "SLOW_URLS", "ERROR_URLS", "FILTER", "JSP", "HTTPSERVLET",
			"GENERICSERVLET", "JDBC", "SQL", "EXCEPTION", "STRUTS", "NATIVE", "RMI", "JAXM", "EMAIL", "EJB", "JNDI",
			"JXTA", "POJO", "HTTP", "WEBSERVICE" };

	public static void main(String[] args) throws Exception {
		if (args.length != 12) {
			System.err.println("Usage: CollectorStandIn host port pollSeconds and the nine values of PropsManager.propsOrder");
			System.exit(2);
		}
		String host = args[0];
		int port = Integer.parseInt(args[1]);
		long pollMillis = Long.parseLong(args[2]) * 1000L;
		List<String> config = Arrays.asList(args).subList(3, 12);
		boolean sendConfig = true;
		while (true) {
			try {
				Object reply = exchange(host, port, SECRET, sendConfig ? config : null);
				System.out.println("== " + new Date() + " ==");
				sendConfig = RESEND.equals(reply);
				System.out.print(format(reply));
			} catch (Exception e) {
				System.out.println("== " + new Date() + " == no answer from " + host + ":" + port + ": " + e);
			}
			System.out.flush();
			Thread.sleep(pollMillis);
		}
	}

	/**
	 * One exchange: sends the secret and the given values (none when null), returns the reply.
	 */
	public static Object exchange(String host, int port, String secret, List<String> values) throws Exception {
		try (Socket socket = new Socket(host, port)) {
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			ArrayList<String> request = new ArrayList<String>();
			request.add(secret);
			if (values != null) {
				request.addAll(values);
			}
			out.writeObject(request);
			out.flush();
			return new ObjectInputStream(socket.getInputStream()).readObject();
		}
	}

	/**
	 * A reply in readable form: per URL pattern the sub-components counted above 0 with their
	 * count and average, then its slow and error URLs with their rows.
	 */
	public static String format(Object reply) {
		if (!(reply instanceof Map)) {
			return reply + "\n";
		} else if (((Map<?, ?>) reply).isEmpty()) {
			return "no measures yet (the agent takes its first snapshot a minute after start-up or a new measure period)\n";
		}
		StringBuilder out = new StringBuilder();
		for (Object entry : ((Map<?, ?>) reply).entrySet()) {
			Map.Entry<?, ?> pattern = (Map.Entry<?, ?>) entry;
			Map<?, ?> measures = (Map<?, ?>) pattern.getValue();
			out.append("pattern ").append(pattern.getKey()).append('\n');
			List<?> data = (List<?>) measures.get("patternData");
			for (int i = 0; data != null && i < SUB_COMP_NAMES.length; i++) {
				double count = ((Number) data.get(2 * i)).doubleValue();
				if (count > 0) {
					out.append("  ").append(SUB_COMP_NAMES[i]).append(" count ").append((long) count)
							.append(" avg ").append(data.get(2 * i + 1)).append('\n');
				}
			}
			formatURLs(out, "slow URL", (List<?>) measures.get("SlowURLLists"));
			formatURLs(out, "error URL", (List<?>) measures.get("ErrorURLLists"));
		}
		return out.toString();
	}

	// Each URL is [context, URI, remote host, time, sub-component rows, call tree rows]; rows are
	// separated by %*% and their columns by #=#.
	private static void formatURLs(StringBuilder out, String title, List<?> urls) {
		for (int k = 0; urls != null && k < urls.size(); k++) {
			List<?> url = (List<?>) urls.get(k);
			out.append("  ").append(title).append(": context ").append(url.get(0)).append(" uri ").append(url.get(1))
					.append(" host ").append(url.get(2)).append(" time ").append(url.get(3)).append('\n');
			for (String row : String.valueOf(url.get(4)).split("%\\*%")) {
				if (row.length() > 0) {
					out.append("    sub-component ").append(row.replace("#=#", " ")).append('\n');
				}
			}
			for (String row : String.valueOf(url.get(5)).split("%\\*%")) {
				String[] cols = row.split("#=#");
				if (cols.length >= 8) {
					// key, percent, time, exclusive time, heading, detail, method, type, start, end
					out.append("    tree ").append(cols[0]).append(' ').append(cols[7]).append(' ').append(cols[2])
							.append("s ").append(cols[4]).append(" | ").append(cols[5]).append(" | ")
							.append(cols[6]).append('\n');
				}
			}
		}
	}
}
