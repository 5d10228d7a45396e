// Stand-in for the maker's library: serves a page that links the bundles' CSS and scripts and starts
// appClass, compiled to JavaScript by TeaVM, together with the files under resourceRoot and the child nodes.
package eu.elsavel.teasite;

import eu.elsavel.file.AbstractFile;
import eu.elsavel.interfaces.simple.publish.SimplePublish1;
import eu.elsavel.reflect.Mirror;
import eu.elsavel.rpc.RpcFacility;
import eu.elsavel.text.StringTools;
import eu.elsavel.web.Context;
import eu.elsavel.web.dispatch.url.JavaClassURLNode;
import eu.elsavel.web.dom.build.WebSoftwareBundle;
import eu.elsavel.web.facility.SiteFacilityTools;

import java.io.File;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.teavm.backend.javascript.JSModuleType;
import org.teavm.tooling.TeaVMTool;

public class TeasiteBundle
{
	public class Script
	{
		protected boolean checkModifiedOnRequest;
		
		public Script getScriptNode()
		{
			return this;
		}
		
		public void setCheckModifiedOnRequest(boolean check)
		{
			checkModifiedOnRequest = check;
		}
		
		/**
		 * Compiles appClass when the script is missing or older than the class file.
		 */
		protected synchronized void compileIfModified() throws Exception
		{
			long classTime = appClass.getResource(appClass.getSimpleName()+".class").openConnection().getLastModified();
			if(scriptFile.lastModified() >= classTime)
			{
				return;
			}
			TeaVMTool tool = new TeaVMTool();
			tool.setClassLoader(appClass.getClassLoader());
			tool.setMainClass(appClass.getName());
			tool.setTargetDirectory(compileDir);
			tool.setTargetFileName("classes.js");
			tool.setJsModuleType(JSModuleType.NONE);
			tool.setObfuscated(!develMode);
			tool.generate();
			if(!tool.getProblemProvider().getSevereProblems().isEmpty())
			{
				throw new IllegalStateException("TeaVM can't compile "+appClass.getName()+": "+tool.getProblemProvider().getSevereProblems().get(0).getText());
			}
			scriptFile.getParentFile().mkdirs();
			Files.copy(new File(compileDir, "classes.js").toPath(), scriptFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
	
	public final Script script = new Script();
	protected final String path;
	protected final boolean develMode;
	protected final File resourceRoot;
	protected final File compileDir;
	protected final File scriptFile;
	protected final Class<?> appClass;
	protected final List<JavaClassURLNode> children = new CopyOnWriteArrayList<>();
	protected WebSoftwareBundle[] bundles = {};
	
	public TeasiteBundle(String path, boolean develMode, AbstractFile resourceRoot, String compileDir, AbstractFile scriptFile, Class<?> appClass, Object unused, RpcFacility[] rpcNodes) throws Exception
	{
		this.path = path;
		this.develMode = develMode;
		this.resourceRoot = resourceRoot.file.getCanonicalFile();
		this.compileDir = new File(compileDir);
		this.scriptFile = scriptFile.file.getCanonicalFile();
		this.appClass = appClass;
		script.compileIfModified();
	}
	
	public void setWebSoftwareBundles(WebSoftwareBundle... bundles)
	{
		this.bundles = bundles;
	}
	
	public void addChild(JavaClassURLNode node)
	{
		children.add(node);
	}
	
	public SimplePublish1<Context> asPathDispatch()
	{
		return (ctx)->
		{
			try
			{
				dispatch(ctx);
			}
			catch(Exception e)
			{
				Mirror.propagateAnyway(e);
			}
		};
	}
	
	protected void dispatch(Context ctx) throws Exception
	{
		String uri = ctx.getRequest().getRequestURI();
		if(!uri.startsWith(path+"/"))
		{
			return;
		}
		String rest = uri.substring(path.length()+1);
		if(rest.isEmpty())
		{
			SiteFacilityTools.finishWithMimeSend(ctx, page().getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
			return;
		}
		String name = StringTools.getSubstringBeforeFirstString(rest, "/");
		for(JavaClassURLNode child:children)
		{
			if(child.getName().equals(name))
			{
				child.dispatch(ctx, StringTools.getSubstringAfterFirstString(rest, "/", ""));
				return;
			}
		}
		File f = new File(resourceRoot, rest).getCanonicalFile();
		if(f.equals(scriptFile) && script.checkModifiedOnRequest)
		{
			script.compileIfModified();
		}
		if(f.isFile() && f.toPath().startsWith(resourceRoot.toPath()))
		{
			String mime = rest.endsWith(".js") ? "text/javascript" : URLConnection.guessContentTypeFromName(rest);
			SiteFacilityTools.finishWithMimeSend(ctx, Files.readAllBytes(f.toPath()), null == mime ? "application/octet-stream" : mime);
		}
	}
	
	protected String page()
	{
		StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">\n");
		for(WebSoftwareBundle b:bundles)
		{
			for(String css:b.getCss())
			{
				sb.append("<link rel=\"stylesheet\" href=\"").append(css).append("\">\n");
			}
			scripts(sb, b.getPreJs());
		}
		scripts(sb, List.of(path+"/"+resourceRoot.toPath().relativize(scriptFile.toPath()).toString().replace(File.separatorChar, '/')));
		for(WebSoftwareBundle b:bundles)
		{
			scripts(sb, b.getPostJs());
		}
		return sb.append("</head><body onload=\"main()\"></body></html>\n").toString();
	}
	
	protected static void scripts(StringBuilder sb, List<String> urls)
	{
		for(String url:urls)
		{
			sb.append("<script src=\"").append(url).append("\"></script>\n");
		}
	}
}
