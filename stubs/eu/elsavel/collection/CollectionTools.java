// Stand-in for the maker's library: collection helpers.
package eu.elsavel.collection;

import java.util.ArrayList;
import java.util.Arrays;

public class CollectionTools
{
	@SafeVarargs
	public static <T> ArrayList<T> inlineArrayList(T... elements)
	{
		return new ArrayList<>(Arrays.asList(elements));
	}
}
