package valtator.report;

import valtator.server.AIException;
import valtator.server.AIServer;
import valtator.server.HttpParameterDecoder;
import valtator.server.Protocol;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The BI broker: requests the page that brokerTask names (a path in this web app or an absolute
 * URL) with the request's other parameters, as a web source is fetched, and sends its content back.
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
		Map<String, String> web = new HashMap<String, String>(8);
		web.put("url", source.remove("brokerTask"));
		for (String key : new String[] {"reqMethod", "emulateUserSession"}) {
			String value = source.remove(key);
			if (value != null)
				web.put(key, value);
		}
		StringBuilder params = new StringBuilder();
		for (Map.Entry<String, String> e : source.entrySet()) {
			if (params.length() > 0)
				params.append('&');
			params.append(e.getKey()).append('=').append(e.getValue());
		}
		if (params.length() > 0)
			web.put("params", params.toString());
		try {
			server.resourceManager.handleTask("download", "web", new HttpParameterDecoder(web), request, response);
		} catch (Throwable t) {
			if (AIServer.serverLogger() != null)
				AIServer.serverLogger().error("BrokerJspTasker.doService", -1, t.toString(), null);
			if (!response.isCommitted())
				Protocol.sendAIErrorResponse(new AIException(t.toString(), 500, null), null, response);
		}
	}
}
