// Stand-in for the maker's library: an RPC node that a TeasiteBundle may serve.
package eu.elsavel.rpc;

public interface RpcFacility
{
}
