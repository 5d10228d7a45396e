// Stand-in for the maker's library: array helpers.
package eu.elsavel.arrays;

import java.util.Arrays;

public class ArrayTools
{
	public static <T> T[] arrayConcat(T[] a, T[] b)
	{
		T[] ret = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}
}
