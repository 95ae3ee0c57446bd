/*
 * Starts an AIServer when the web application starts, publishes it under AIServer.CONTEXT_KEY, and
 * stops it when the application shuts down. It also stops a server when the context attribute
 * holding it, or the AIServerHolder wrapping it, is removed.
 */
package valtator.server;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class AIServerContextListener implements ServletContextListener,
		ServletContextAttributeListener {
	private volatile AIServer aiServer;

	public AIServerContextListener(){
	}


	/** Initialize AIServer; before servlet filter */
	public void contextInitialized(ServletContextEvent event) {
		ServletContext context = event.getServletContext();
		// Setting this init parameter to "false" leaves startup to AIServerJSPServlet.init, which
		// creates a server when none is in the context.
		if("false".equals(context.getInitParameter("aireport.startServerInListener"))){
			return;
		}
		try{
			AIServer aiServer = new AIServer(context);
			 context.setAttribute(AIServer.CONTEXT_KEY, aiServer);
			 this.aiServer = aiServer;
		}catch(Throwable e){
			// A startup failure is only logged, so deployment continues and
			// AIServerJSPServlet.init tries again.
			context.log("AIServer failed to start; " + e.toString(), e);
			System.out.println("AIServer failed to start; " + e.toString());
		}
	}

	/** Release AIServer */
	public void contextDestroyed(ServletContextEvent event) {
		AIServer aiServer = (AIServer)event.getServletContext().getAttribute(AIServer.CONTEXT_KEY);
		if (aiServer == null)
			aiServer = this.aiServer;
		if(aiServer != null){
			aiServer.stop(false);
		}
	}

	@Override
	public void attributeAdded(ServletContextAttributeEvent event) {
	}

	/** Release AIServer */
	@Override
	public void attributeRemoved(ServletContextAttributeEvent event) {
		String name = event.getName();
		if(AIServer.CONTEXT_KEY.equals(name)){
			AIServer aiServer = (AIServer)event.getValue();
			aiServer.stop(true);
		}else
		if(AIServer.HOLDER_KEY.equals(name)){
			AIServerHolder aiServerHolder = (AIServerHolder)event.getValue();
			if(aiServerHolder.aiServer != null){
				aiServerHolder.aiServer.stop(true);
			}
		}
	}

	@Override
	public void attributeReplaced(ServletContextAttributeEvent event) {
	}
}
