// Stand-in for the maker's library: the shared empty, read-only list.
package eu.elsavel.collection.list;

import java.util.Collections;
import java.util.List;

public class NullList
{
	@SuppressWarnings("rawtypes")
	public static final List instance = Collections.emptyList();
}
