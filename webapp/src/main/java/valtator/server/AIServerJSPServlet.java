/*
 * Entry servlet for /aiServer.jsp and /aiServer. At startup it makes sure an AIServer exists and
 * records it in an AIServerHolder under HOLDER_KEY. It then hands every request to that server
 * together with the holder's reloader.
 */
package valtator.server;

import javax.servlet.ServletContext;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Uploads over 1024 bytes are written to disk. One file may be 209715200 bytes (200 MiB), and a
 * whole request twice that.
 */
@WebServlet(
		urlPatterns=
			{"/aiServer.jsp", "/aiServer"},
			loadOnStartup = 0)
@MultipartConfig(
		fileSizeThreshold=1024,
		maxFileSize=209715200L,
		maxRequestSize=2*209715200L)
public class AIServerJSPServlet extends HttpServlet {
	public void init(){
		ServletContext context = getServletConfig().getServletContext();
		AIServer aiServer = (AIServer)context.getAttribute(AIServer.CONTEXT_KEY);
		AIServerHolder holder;
		if(aiServer == null){
			try{
				aiServer = new AIServer(context);
				context.setAttribute(AIServer.CONTEXT_KEY, aiServer);
				holder = new AIServerHolder(aiServer, true, null);
			}catch(Throwable e){
				String errMsg = "AIServer failed to start; " + e.toString();
				holder = new AIServerHolder(null, false, errMsg);
			}
		}else{
			// A server found in the context came from elsewhere, so startedServer false keeps
			// destroy from stopping it.
			holder = new AIServerHolder(aiServer, false, null);
		}
		context.setAttribute(AIServer.HOLDER_KEY, holder);
	}

	public void service(HttpServletRequest req, HttpServletResponse res){
		ServletContext ctx = getServletContext();
		AIServerHolder holder = (AIServerHolder)ctx.getAttribute(AIServer.HOLDER_KEY);
		if(holder.aiServer == null){
			// While no server is available, the request gets the holder's error message as a 500
			// response.
			Protocol.sendAIErrorResponse(new AIException(holder.errMsg, 500, null), holder.errMsg, res);
			return;
		}
		holder.aiServer.process(req, res, holder.reloader);
	}

	public void destroy(){
		ServletContext context = getServletConfig().getServletContext();
		AIServerHolder holder = (AIServerHolder)context.getAttribute(AIServer.HOLDER_KEY);
		if(holder != null && holder.aiServer != null && holder.startedServer){
			holder.aiServer.stop(true);
		}
	}
}
