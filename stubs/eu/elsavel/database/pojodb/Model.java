// Stand-in for the maker's library: an object stored as a table row.
package eu.elsavel.database.pojodb;

public interface Model
{
	String getTable();
}
