/*
 * Starts an embedded Jetty HTTP server that passes every request to a website template. The
 * template's application handler is a bundle path dispatcher wrapped in per-request logging. main
 * sets up logging first and describes the external CSS and script assets. It then builds the
 * bundle from development or packaged resource paths, registers the ajax node and starts the
 * server on port 11111.
 */
package eu.elsavel.multilang.web;

import eu.elsavel.collection.CollectionTools;
import eu.elsavel.collection.list.NullList;
import eu.elsavel.file.AbstractFile;
import eu.elsavel.file.FileSystemTools;
import eu.elsavel.interfaces.simple.publish.SimplePublish1;
import eu.elsavel.log.ElsaVelLoggingFacility;
import eu.elsavel.log.LogLevel;
import eu.elsavel.log.Loggable;
import eu.elsavel.log.Logger;
import eu.elsavel.log.LoggingTools;
import eu.elsavel.multilang.web.webapp.MultilangWebapp;
import eu.elsavel.rpc.RpcFacility;
import eu.elsavel.teasite.TeasiteBundle;
import eu.elsavel.web.Context;
import eu.elsavel.web.dom.build.WebSoftwareBundle;
import eu.elsavel.web.template.WebsiteTemplate;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class MultilangWebStart
{
	protected static final Logger LOG = ElsaVelLoggingFacility.getLogger(new Loggable("MultilangWebStart"));
	
	public static Server createServer(WebsiteTemplate wt, int port) throws Exception
	{
		Server server = new Server();
	    // Per Jetty's ServerConnector(server, acceptors, selectors) constructor, this uses one
	    // acceptor thread and one selector thread.
	    ServerConnector connector = new ServerConnector(server, 1, 1);
	    connector.setPort(port);
	    server.addConnector(connector);
	    
		// The handler ignores the target path, so all routing is left to the template and the
		// dispatcher behind it.
		server.setHandler(new AbstractHandler() 
	    {
			@Override
			public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
			{
				wt.service(request, response);
			}
	    });
		return server;
	}

	/**
	 * A null array becomes the shared empty NullList, so a caller can leave out a category (main
	 * passes null for post scripts). Any other array is copied into a list and exposed read-only,
	 * and the anonymous bundle returns those same lists on every call.
	 */
	protected static WebSoftwareBundle wrapBundle(String[] _css, String[] _preJs, String[] _postJs)
	{
		final List<String> css = null == _css ? NullList.instance : Collections.unmodifiableList(CollectionTools.inlineArrayList(_css));
		final List<String> preJs = null == _preJs ? NullList.instance : Collections.unmodifiableList(CollectionTools.inlineArrayList(_preJs));
		final List<String> postJs = null == _postJs ? NullList.instance : Collections.unmodifiableList(CollectionTools.inlineArrayList(_postJs));
		
		return new WebSoftwareBundle()
		{
			@Override public List<String> getCss(){return css;}
			@Override public List<String> getPreJs(){return preJs;}
			@Override public List<String> getPostJs(){return postJs;}
		};
	}
	
	public static AbstractFile resourceFile(String file)
	{
		return FileSystemTools.DEFAULT_FILESYSTEM.fromUri(file);
	}

	public static void main(String[] args) throws Throwable
	{
		// Logging is configured before anything else so that failures while building the bundle or
		// opening the database reach the console and the log directory.
		ElsaVelLoggingFacility.addStdOut();
		ElsaVelLoggingFacility.startLoggingIntoDirectory(new File("./web-log/"), "multilang-");
		
		WebSoftwareBundle bootstrap = wrapBundle
		(
			new String[]
			{
				"https://stackpath.bootstrapcdn.com/bootstrap/4.3.1/css/bootstrap.min.css",
				"https://cdn.datatables.net/v/dt/dt-1.10.20/datatables.min.css"
			},
			new String[]
			{
				"https://code.jquery.com/jquery-3.4.1.min.js",
				"https://cdnjs.cloudflare.com/ajax/libs/popper.js/1.14.7/umd/popper.min.js",
				"https://stackpath.bootstrapcdn.com/bootstrap/4.3.1/js/bootstrap.min.js",
				"https://cdn.datatables.net/v/dt/dt-1.10.20/datatables.min.js"
			},
			null
		);
		
		// isInDevelMode returns true, so resources are read from the source tree and the script
		// node rechecks for modification on each request.
		TeasiteBundle bundle = new TeasiteBundle
		(
			"",
			isInDevelMode(),
			resourceFile(isInDevelMode() ? "src/main/resources/web_resources" : "web_resources"),
			"/tmp/multilang_webapp",
			resourceFile((isInDevelMode() ? "src/main/resources/" : "") + "web_resources/site/webapp.js"),
			MultilangWebapp.class,
			null,
			getRpcNodes()
		);
		bundle.setWebSoftwareBundles(bootstrap);
		bundle.script.getScriptNode().setCheckModifiedOnRequest(isInDevelMode());
		
		WebsiteTemplate.WebsiteTemplateTemplateBuilder b = WebsiteTemplate.WebsiteTemplateTemplateBuilder.createDefaults();
		b.handleApp = wrapLogger(bundle.asPathDispatch());
		b.sessionCookieName = "jvx-multilang-session";
		
		WebsiteTemplate wt = new WebsiteTemplate(b);
		
		// The first use of ajax.INSTANCE runs that class's static initialization, which also opens
		// the translation database, so a failure there stops main before the server starts.
		bundle.addChild(ajax.INSTANCE);
		
		Server server = createServer(wt, 11111);
		server.start();
	}
	
	protected static SimplePublish1<Context> wrapLogger(SimplePublish1<Context> dispatch)
	{
		// Each call of wrapLogger gets its own counter, and the atomic increment keeps ids
		// distinct under concurrent requests, starting at 1.
		AtomicLong requesId = new AtomicLong();
		
		return (ctx) ->
		{
			long t0 = System.currentTimeMillis();
			long rid = requesId.incrementAndGet();
			
			try
			{
				// These are stored under the enum names so that later code, such as the query
				// logging in ajax, can read the request id back from the context.
				ctx.getEnv().put(CtxEnvKeys.request_start_time.name(), t0);
				ctx.getEnv().put(CtxEnvKeys.request_id.name(), rid);
				
				dispatch.publish(ctx);
			}
			finally
			{
				// The log line is written in finally, so it appears even when dispatch throws, and
				// the elapsed time counts from t0, taken before the environment was filled.
				HttpServletRequest request = ctx.getRequest();
				LoggingTools.tryLogFormat(LOG, LogLevel.INFO, "HTTP Request `%d` served `%s` from `%s` under %s ms", 
					rid,
					request.getRequestURL().toString(),
					request.getRemoteAddr(),
					System.currentTimeMillis() - t0);
			}
		};
	}
	
	public static RpcFacility[] getRpcNodes()
	{
		// Returning an empty array leaves the bundle with no RPC facilities.
		return new RpcFacility[0];
	}
	
	protected static boolean isInDevelMode()
	{
		return true;
	}
}
