// Stand-in for the maker's library: a URL node named by its class's simple name that serves <node>/<method> by calling
// the public static method of that name that takes a Context.
package eu.elsavel.web.dispatch.url;

import eu.elsavel.reflect.Mirror;
import eu.elsavel.web.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public abstract class JavaClassURLNode
{
	public String getName()
	{
		return getClass().getSimpleName();
	}
	
	protected abstract boolean access(Context ctx);
	
	protected abstract boolean beforeCall(Context ctx, Method m);
	
	protected abstract void afterCall(Context ctx, Method m);
	
	protected abstract boolean endpoint(Context ctx);
	
	protected abstract void backward(Context ctx);
	
	/**
	 * rest is the path after the node's name, without the separating slash.
	 */
	public void dispatch(Context ctx, String rest) throws Exception
	{
		if(!access(ctx) || rest.isEmpty() && endpoint(ctx))
		{
			return;
		}
		for(Method m:getClass().getMethods())
		{
			if(m.getName().equals(rest) && Modifier.isStatic(m.getModifiers()) && m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == Context.class)
			{
				if(beforeCall(ctx, m))
				{
					try
					{
						m.invoke(null, ctx);
					}
					catch(InvocationTargetException e)
					{
						Mirror.propagateAnyway(e.getCause());
					}
					finally
					{
						afterCall(ctx, m);
					}
				}
				return;
			}
		}
		backward(ctx);
	}
}
