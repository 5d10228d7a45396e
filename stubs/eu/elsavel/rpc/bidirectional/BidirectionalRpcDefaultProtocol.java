// Stand-in for the maker's library: the data wrapper shared by RPC answers.
package eu.elsavel.rpc.bidirectional;

import eu.elsavel.datareprez.convertFrom.DataWrapper;

public class BidirectionalRpcDefaultProtocol
{
	public static final DataWrapper DEFAULT_RPC_DATA_WRAPPER = new DataWrapper();
}
