// Stand-in for the maker's library: sending an answer.
package eu.elsavel.web.facility;

import eu.elsavel.web.Context;

import java.io.IOException;

public class SiteFacilityTools
{
	public static void finishWithMimeSend(Context ctx, byte[] data, String mime)
	{
		try
		{
			ctx.getResponse().setContentType(mime);
			ctx.getResponse().setContentLength(data.length);
			ctx.getResponse().getOutputStream().write(data);
			ctx.finishOperation();
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}
}
