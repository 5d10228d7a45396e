// Stand-in for the maker's library: running a function on many elements at once.
package eu.elsavel.multithread;

import eu.elsavel.interfaces.simple.getBy.GetBy1;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MultithreadingTools
{
	public static <T, R> void processAllConcurrently(int threads, Collection<T> elements, GetBy1<R, T> function) throws InterruptedException
	{
		ExecutorService exec = Executors.newFixedThreadPool(threads);
		for(T t:elements)
		{
			exec.execute(()->function.getBy(t));
		}
		exec.shutdown();
		exec.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
	}
}
