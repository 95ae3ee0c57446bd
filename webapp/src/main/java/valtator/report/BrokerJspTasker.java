package valtator.report;

import valtator.server.AIException;
import valtator.server.AIServer;
import valtator.server.HttpParameterDecoder;
import valtator.server.Protocol;
import valtator.server.admin.ResourceManager;
import valtator.server.util.HttpClient;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The BI broker: requests the page that brokerTask names (a path in this web app or an absolute
 * URL) with the request's other parameters joined to its query, as a web source is fetched, and sends
 * its content back.
 */
public class BrokerJspTasker {
	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private final AIServer server;
	private final HttpParameterDecoder parameter;

	public BrokerJspTasker(HttpServletRequest request, HttpServletResponse response,
			AIServer server, HttpParameterDecoder parameter) {
		this.request = request;
		this.response = response;
		this.server = server;
		this.parameter = parameter;
	}

	public void doService() {
		Map<String, String> source = new HashMap<String, String>(parameter.getParameterMap());
		String url = source.remove("brokerTask");
		Properties web = new Properties();
		for (String key : new String[] {"reqMethod", "emulateUserSession"}) {
			String value = source.remove(key);
			if (value != null)
				web.setProperty(key, value);
		}
		try {
			// The page's own query is kept as it is and each relayed value is encoded alone, so a
			// value holding '&' or '=' reaches the page as it was sent, in the query or the body.
			int q = url.indexOf('?');
			StringBuilder query = new StringBuilder(q == -1 ? "" : url.substring(q + 1));
			for (Map.Entry<String, String> e : source.entrySet()) {
				if (query.length() > 0)
					query.append('&');
				query.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
			ResourceManager resources = server.resourceManager;
			HttpClient client = resources.configHttpClient(
					resources.configWebSourceURI(q == -1 ? url : url.substring(0, q), web), null, request);
			client.setRequestParameters(query.toString());
			client.streamResponseContent(response, null, null);
		} catch (Throwable t) {
			if (AIServer.serverLogger() != null)
				AIServer.serverLogger().error("BrokerJspTasker.doService", -1, t.toString(), null);
			if (!response.isCommitted())
				Protocol.sendAIErrorResponse(new AIException(t.toString(), 500, null), null, response);
		}
	}
}
