/*
 * Bundles the current AIServer, or null plus an error message when none is available, with a flag
 * telling whether the holder's creator started that server. Each holder also carries a reloader
 * that swaps in a fresh server.
 */
package valtator.server;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

public class AIServerHolder {
	public final AIServer aiServer;

	public final boolean startedServer;
	public final String errMsg;
	public final ServerReloader reloader;
	public AIServerHolder(AIServer aiServer, boolean startedServer, String errMsg){
		this.aiServer = aiServer;
		this.startedServer = startedServer;
		this.errMsg = errMsg;
		this.reloader = new ServerReloader();
	}
	private static class ServerReloader implements Reloader{

		@Override
		public void reload(ServletContext context, HttpServletResponse response) {
			AIServer aiServer = (AIServer)context.getAttribute(AIServer.CONTEXT_KEY);
			// With a placeholder holder whose server is null, concurrent requests get the
			// "reloading" error instead of reaching the old server while it stops.
			context.removeAttribute(AIServer.CONTEXT_KEY);
			context.setAttribute(AIServer.HOLDER_KEY, new AIServerHolder(null, false, "AIServer is reloading. try later"));
			if(aiServer != null) aiServer.stop(true);
			try{
				AIServer newHost = new AIServer(context);
				context.setAttribute(AIServer.CONTEXT_KEY, newHost);
				// startedServer true lets AIServerJSPServlet.destroy stop the reloaded server.
				context.setAttribute(AIServer.HOLDER_KEY, new AIServerHolder(newHost, true, null));
			}catch(Throwable e){
				String errMsg = "AIServer reloding failed; " + e.toString();
				context.setAttribute(AIServer.HOLDER_KEY, new AIServerHolder(null, false, errMsg));
				Protocol.sendAIErrorResponse(new AIException(errMsg, 500, e), errMsg, response);
				return;
			}
			Protocol.sendAIResponse(null, response);
		}
	}
}
