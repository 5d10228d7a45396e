// Stand-in for the maker's library: hands each request to the app and gives the visitor a session cookie.
package eu.elsavel.web.template;

import eu.elsavel.interfaces.simple.publish.SimplePublish1;
import eu.elsavel.web.Context;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class WebsiteTemplate
{
	public static class WebsiteTemplateTemplateBuilder
	{
		public SimplePublish1<Context> handleApp;
		public String sessionCookieName;
		
		public static WebsiteTemplateTemplateBuilder createDefaults()
		{
			WebsiteTemplateTemplateBuilder ret = new WebsiteTemplateTemplateBuilder();
			ret.sessionCookieName = "session";
			return ret;
		}
	}
	
	protected final WebsiteTemplateTemplateBuilder builder;
	
	public WebsiteTemplate(WebsiteTemplateTemplateBuilder builder)
	{
		this.builder = builder;
	}
	
	/**
	 * A request that the app leaves unfinished is answered with 404.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		boolean hasSession = false;
		for(Cookie c:null == request.getCookies() ? new Cookie[0] : request.getCookies())
		{
			hasSession |= c.getName().equals(builder.sessionCookieName);
		}
		if(!hasSession)
		{
			Cookie c = new Cookie(builder.sessionCookieName, UUID.randomUUID().toString());
			c.setPath("/");
			c.setHttpOnly(true);
			response.addCookie(c);
		}
		
		Context ctx = new Context(request, response);
		builder.handleApp.publish(ctx);
		if(!ctx.isFinished())
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
		Request.getBaseRequest(request).setHandled(true);
	}
}
