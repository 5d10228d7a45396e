// Stand-in for the maker's library: one HTTP request being answered.
package eu.elsavel.web;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Context
{
	protected final HttpServletRequest request;
	protected final HttpServletResponse response;
	protected final Map<String, Object> env = new HashMap<>();
	protected boolean finished;
	
	public Context(HttpServletRequest request, HttpServletResponse response)
	{
		this.request = request;
		this.response = response;
	}
	
	public HttpServletRequest getRequest()
	{
		return request;
	}
	
	public HttpServletResponse getResponse()
	{
		return response;
	}
	
	public Map<String, Object> getEnv()
	{
		return env;
	}
	
	public boolean isFinished()
	{
		return finished;
	}
	
	public void finishOperation()
	{
		try
		{
			finished = true;
			response.flushBuffer();
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}
}
