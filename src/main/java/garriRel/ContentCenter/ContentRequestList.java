/*
 * Groups content requests into one queue and tracks how many of them have finished. pushRequest
 * and repushRequest add requests and count each new one in totalRequests. getNext takes the head
 * request, saves that request's own listeners and puts this list in their place, so every success,
 * failure or progress callback passes through here. Each callback first forwards to the saved
 * handler, then updates the counters, then calls the group-level onSuccess, onFail or onProgress
 * hook. The queue is guarded by locking on itself, while the counters and hadError are plain
 * fields.
 */
package garriRel.ContentCenter;

import garriRel.ContentCenter.Listeners.ContentRequestFailedListener;
import garriRel.ContentCenter.Listeners.ContentRequestSuccessListener;
import garriRel.ContentCenter.Listeners.ContentRequestUpdateProgressListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContentRequestList  implements ContentRequestSuccessListener, ContentRequestFailedListener, ContentRequestUpdateProgressListener 
{
	private List<ContentRequest> 	processed = Collections.synchronizedList( (new ArrayList<ContentRequest>()) );
	private List<ContentRequest> 	queue = new ArrayList<ContentRequest>(); //This one is thread-safed using synchronized(queue).
	private List<ContentRequest> 	failedQueue = Collections.synchronizedList( (new ArrayList<ContentRequest>()) );

	private ContentRequest currentRequest = null;
	
	/**
	 * The listeners the most recently fetched request had before getNext replaced them, so they
	 * belong only to that request.
	 */
	public ContentRequestSuccessListener 			currentRequestSuccessHandler 		= null;
	public ContentRequestFailedListener  			currentRequestFailHandler 			= null;
	public ContentRequestUpdateProgressListener 	currentRequestUpdateProgressHandler = null;

	private int 		totalRequests 		= 0;
	private int 		finishedRequests 	= 0; //both succeeded or failed, both go here.
	private boolean 	hadError 			= false; //some of its items failed.
	
	/**
	 * Group-level hooks, called after the counters are updated for each callback.
	 */
	public ContentRequestSuccessListener 		onSuccess=null;
	public ContentRequestFailedListener 		onFail=null;
	public ContentRequestUpdateProgressListener onProgress=null;
	public Object 								tag=null;

	private ArrayList <Thread> queueThreads = new ArrayList <Thread>(); //list of threads handling the requests of this request group.
	
	public ContentRequestList()
	{
	}
	
	public ContentRequestList(Object o)
	{
		tag = o;
	}
	/**
	 * totalRequests is not reduced here, so a removed request still counts toward mainPercentage
	 * and isLast.
	 */
	public void remove(int i)
	{
		synchronized (queue)
		{
			queue.remove(i);
		}
	}
	/**
	 * Returns the live list, not a copy.
	 */
	public List<ContentRequest> getItems()
	{
		return queue;
	}
	public ContentRequest getItem(int i)
	{
		return queue.get(i);
	}
	public void setTag(Object o)
	{
		tag=o;
	}
	public Object getTag()
	{
		return tag;
	}
	public void pushRequest(ContentRequest cr)
	{
		synchronized (queue)
		{
			queue.add(cr);
			totalRequests++;
		}
	}
	
	/**
	 * Only flags the request; currentRequest keeps pointing at the last request returned by
	 * getNext, even after it finishes.
	 */
	public void cancelCurrentRequest()
	{
		if( currentRequest != null )
		{
			currentRequest.setCanceled(true);
		}
	}
	
	/**
	 * Moves the request to the front, or inserts it there if absent (which counts it in
	 * totalRequests). The result is always true.
	 */
	public boolean repushRequest(ContentRequest cr)
	{
		synchronized (queue)
		{
			if( queue.contains( cr ) )
			{
				int ind = queue.indexOf( cr ); //remove the old one.
				queue.remove(ind);
				
				queue.add(0, cr); //insert the new one.
				
				ContentCenter.getInstance().refreshThreads(this);
				
				return true;
			}
			else
			{
				queue.add(0, cr); //insert the new one at top priority.
				totalRequests++;
				ContentCenter.getInstance().refreshThreads(this);
			}
		}

		return true;
	}
	
	public ContentRequest getNext()
	{
		synchronized (queue)
		{
			if( queue.size() > 0 )
			{
				// The request leaves the queue before it runs, so hasMore turns false while the
				// last request is still in progress.
				currentRequest = queue.remove(0);
				
				//save old event handlers.
				currentRequestSuccessHandler 		= currentRequest.downloadSuccessListener 	 ;
				currentRequestFailHandler 			= currentRequest.downloadFailedListener 	 ;
				currentRequestUpdateProgressHandler = currentRequest.downloadUpdateProgressListener;
				
				//set listeners to this object so we can check.
				currentRequest.downloadSuccessListener 		= this;
				currentRequest.downloadFailedListener 		= this;
				currentRequest.downloadUpdateProgressListener 	= this;
				
				return currentRequest;
			}
		}

		return null;
	}
	
	public boolean hasMore()
	{
		 synchronized (queue) {
			return queue.size() > 0;}
	}
	
	public boolean hadError()
	{
		return hadError;
	}
	
	public int mainPercentage()
	{
		// Float division, for example 3 finished of 4 gives 0.75 * 100 = 75; with no requests 0/0
		// is NaN, which the int cast turns into 0.
		return (int) ( ( (float)finishedRequests / (float)totalRequests )*100f ) ;
	}
	
	public boolean isLast()
	{
		// Also true when nothing was ever pushed (0 == 0).
		return finishedRequests == totalRequests;
	}
	// ----------------------------------------------------------------------------------------------------------------
	// Listeners
	// ----------------------------------------------------------------------------------------------------------------

	@Override
	public void onContentRequestSuccessListener(ContentRequest cr, FilesystemManager.FileSpecs file) 
	{
		// The check against this stops the call from coming back into this method if a request
		// fetched twice had already been rewired to this list.
		if(currentRequestSuccessHandler != null && currentRequestSuccessHandler != this)
		{
			currentRequestSuccessHandler.onContentRequestSuccessListener(cr, file);
		}
		
		// Counting before onSuccess lets the hook see the final state: with 2 requests pushed, the
		// second success makes finishedRequests 2, so isLast is already true inside onSuccess.
		finishedRequests++;
		
		if(onSuccess != null)
		{
			onSuccess.onContentRequestSuccessListener(cr, file);
		}
	}

	@Override
	public void onContentRequestFailed(ContentRequest cr, FailType ft) 
	{
		if(currentRequestFailHandler != null && currentRequestFailHandler != this)
		{
			currentRequestFailHandler.onContentRequestFailed(cr, ft);
		}
		
		// onFail runs after the count and hadError are set, but before cr is added to failedQueue.
		finishedRequests++;
		hadError = true;
		
		if(onFail != null)
		{
			onFail.onContentRequestFailed(cr, ft);
		}
		
		failedQueue.add(cr);
	}
	
	@Override
	public void onContentRequestUpdateProgress(ContentRequest cr, int downloadedBytes, int chunkBytes, int totalBytes) 
	{
		if(currentRequestUpdateProgressHandler != null && currentRequestUpdateProgressHandler != this)
		{
			currentRequestUpdateProgressHandler.onContentRequestUpdateProgress(cr, downloadedBytes, chunkBytes, totalBytes);
		}
		
		if(onProgress != null)
		{
			onProgress.onContentRequestUpdateProgress(cr, downloadedBytes, chunkBytes, totalBytes);
		}
	}

	// ----------------------------------------------------------------------------------------------------------------
	// Special OVERRIDES.
	// ----------------------------------------------------------------------------------------------------------------
		
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		// Only tag counts, so a null tag gives 31 * 1 + 0 = 31, and lists with equal tags share a
		// hash.
		result = prime * result + ((tag == null) ? 0 : tag.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Lists are equal by tag alone, and an instance of a subclass never equals an instance of
		// this class.
		if (getClass() != obj.getClass())
			return false;
		ContentRequestList other = (ContentRequestList) obj;
		if (tag == null) {
			if (other.tag != null)
				return false;
		} else if (!tag.equals(other.tag))
			return false;
		return true;
	}

}
