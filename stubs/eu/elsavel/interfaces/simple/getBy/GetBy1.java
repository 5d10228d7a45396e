// Stand-in for the maker's library: a function of one parameter.
package eu.elsavel.interfaces.simple.getBy;

@FunctionalInterface
public interface GetBy1<R, P>
{
	R getBy(P p);
}
