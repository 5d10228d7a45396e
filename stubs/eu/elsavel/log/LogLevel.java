// Stand-in for the maker's library: log levels.
package eu.elsavel.log;

public enum LogLevel
{
	FATAL,
	ERROR,
	WARNING,
	INFO
}
