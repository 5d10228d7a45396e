// Stand-in for the maker's library: a consumer of five values.
package eu.elsavel.interfaces.simple.publish;

@FunctionalInterface
public interface SimplePublish5<A, B, C, D, E>
{
	void publish(A a, B b, C c, D d, E e);
}
