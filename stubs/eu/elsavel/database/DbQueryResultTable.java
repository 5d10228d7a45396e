// Stand-in for the maker's library: the rows of a query, each an array of its values in the SELECT's column order.
package eu.elsavel.database;

import java.util.ArrayList;
import java.util.List;

public class DbQueryResultTable
{
	public final List<Object[]> rows = new ArrayList<>();
}
