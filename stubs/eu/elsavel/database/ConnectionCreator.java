// Stand-in for the maker's library: a source of database connections.
package eu.elsavel.database;

import java.sql.Connection;

public interface ConnectionCreator
{
	Connection get();
}
