// Stand-in for the maker's library: a piece of structured data.
package eu.elsavel.datareprez;

public interface DataCommon
{
	byte[] toBlob();
}
