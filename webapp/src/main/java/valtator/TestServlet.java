/*
 * Answers every HTTP request, whatever its method, by writing one fixed text string as the
 * response body.
 */
package valtator;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * Test & Dummy class
 */
public class TestServlet extends HttpServlet {

	public void service(HttpServletRequest req, HttpServletResponse resp)
			throws IOException
	{
		resp.getWriter().print("OKKKKKK-1555");
	}
	
}
