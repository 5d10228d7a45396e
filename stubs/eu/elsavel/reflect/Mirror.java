// Stand-in for the maker's library: reflection helpers.
package eu.elsavel.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class Mirror
{
	public static final Object[] emptyObjectArray = new Object[0];
	public static final String[] emptyStringArray = new String[0];
	
	public static void propagateAnyway(Throwable t)
	{
		Mirror.<RuntimeException>sneakyThrow(t);
	}
	
	@SuppressWarnings("unchecked")
	protected static <T extends Throwable> void sneakyThrow(Throwable t) throws T
	{
		throw (T) t;
	}
	
	/**
	 * The public fields that each instance holds, i.e. all but the static ones.
	 */
	public static List<Field> getInstanceFields(Class<?> cls)
	{
		List<Field> ret = new ArrayList<>();
		for(Field f:cls.getFields())
		{
			if(!Modifier.isStatic(f.getModifiers()))
			{
				ret.add(f);
			}
		}
		return ret;
	}
	
	public static String usualToString(Object obj)
	{
		StringBuilder sb = new StringBuilder(obj.getClass().getSimpleName()).append(" {");
		for(Field f:getInstanceFields(obj.getClass()))
		{
			try
			{
				sb.append(" ").append(f.getName()).append(": ").append(f.get(obj)).append(";");
			}
			catch(IllegalAccessException e)
			{
				propagateAnyway(e);
			}
		}
		return sb.append(" }").toString();
	}
}
