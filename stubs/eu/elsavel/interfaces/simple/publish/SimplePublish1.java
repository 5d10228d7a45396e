// Stand-in for the maker's library: a consumer of one value.
package eu.elsavel.interfaces.simple.publish;

@FunctionalInterface
public interface SimplePublish1<A>
{
	void publish(A a);
}
