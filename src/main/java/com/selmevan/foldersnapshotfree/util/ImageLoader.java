/*
 * Shows file thumbnails in ImageViews, decoding images, audio and video thumbnails and package
 * icons on a worker thread and caching each result per URL behind a soft reference. display calls
 * load, which either applies a finished cached slot or shows a placeholder, marks the slot pending
 * and records the request in the pending map. scheduleLoad posts MSG_LOAD_START to the main
 * handler, which starts the worker lazily; the worker decodes every slot still in state 0, sets
 * state 2 and posts MSG_LOAD_DONE, whose drainPending retries load for each pending view on the
 * handler's thread. A slot goes back to state 0 when its soft reference has been cleared.
 */
package com.selmevan.foldersnapshotfree.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.ImageView;

import com.selmevan.foldersnapshotfree.R;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide singleton; as the main handler's callback it receives MSG_LOAD_START and
 * MSG_LOAD_DONE.
 */
public final class ImageLoader
	implements Handler.Callback
{
	/* consts */
	private static final ImageLoader instance = new ImageLoader();
	
	/* internal classes */
	private static class DrawableSlot extends Slot
	{
		/* fields */
		private SoftReference<Drawable> drawableRef;
		
		/* methods */
		@Override
		public final void setResult(Object result)
		{
			// A null or wrongly typed result stores a null reference, which applyTo treats as
			// loaded with nothing to show and answers with the placeholder, unlike a cleared
			// reference.
			drawableRef =
				(result instanceof Drawable)
					? new SoftReference<Drawable>((Drawable)result)
					: null;
		}
		
		/**
		 * Returns false only when the garbage collector has cleared the cached drawable, so that
		 * load resets the slot and reloads it.
		 */
		@Override
		public final boolean applyTo(ImageView image, String defResType, boolean defIsPackageRes)
		{
			// A missing view counts as shown, so the request is dropped instead of retried.
			if(image == null)
				return true;
			//loaded, but no result
			if(drawableRef == null)
			{
				showPlaceholder(image, defResType, defIsPackageRes);
				return true;
			}
			// A soft reference can be cleared under memory pressure; false makes load mark the
			// slot pending again.
			final Drawable drawable = drawableRef.get();
			//reference already cleared
			if(drawable == null) 
				return false;
			//onLoadDone
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image.setImageDrawable(drawable);
			
			return true;
		}
	}
	
	/**
	 * Holds the bitmap results for image, audio and video types and behaves like DrawableSlot.
	 */
	private static class BitmapSlot extends Slot
	{
		/* fields */
		private SoftReference<Bitmap> bitmapRef;
		
		/* methods */
		@Override
		public final void setResult(Object result)
		{
			bitmapRef =
				(result instanceof Bitmap)
					? new SoftReference<Bitmap>((Bitmap)result)
					: null;
		}
		
		@Override
		public final boolean applyTo(ImageView image, String defResType, boolean defIsPackageRes)
		{
			if(image == null)
				return true;
			//loaded, but no result
			if(bitmapRef == null)
			{
				showPlaceholder(image, defResType, defIsPackageRes);
				return true;
			}
			final Bitmap bitmap = bitmapRef.get();
			//reference already cleared
			if(bitmap == null) 
				return false;
			//onLoadDone
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image.setImageBitmap(bitmap);
			
			return true;
		}
	}
	
	/**
	 * state is written by load on the handler's thread and by the worker thread; only a slot in
	 * state 0 is picked up for decoding.
	 */
	private abstract static class Slot
	{
		/* fields */
		private int state; // 0: pending, 1: loading, 2: done
		
		/* methods */
		public abstract void setResult(Object result);
		//shows the result; false when it is no longer available
		public abstract boolean applyTo(ImageView image, String defResType, boolean defIsPackageRes);
	}
	
	/**
	 * One request is kept per view in pending, so a later display call for the same view replaces
	 * the earlier URL.
	 */
	private static class Request
	{
		/* fields */
		public final String url;
		public final String defResType;
		public final boolean defIsPackageRes;
		
		/* constructor */
		public Request(String url, String defResType, boolean defIsPackageRes)
		{
			this.url = url;
			this.defResType = defResType;
			this.defIsPackageRes = defIsPackageRes;
		}
	}
	
	/**
	 * Background looper thread whose handleMessage performs all decoding off the handler's thread.
	 */
	private final class LoaderThread
		extends HandlerThread
		implements Handler.Callback
	{
		/* constructor */
		public LoaderThread()
		{
			super(new String(new char[]{}));
		}
		
		/* fields */
		private Handler workHandler;
		
		/* methods */
		public final void enqueue()
		{
			// The handler is created on first use; getLooper waits until the started thread has
			// prepared its looper, which holds because MSG_LOAD_START starts the thread before
			// enqueue.
			if(workHandler == null)
				workHandler = new Handler(getLooper(), this);
			
			// handleMessage ignores the message code, so each message triggers one full pass over
			// pending.
			workHandler.sendEmptyMessageDelayed(19800502, 0);
		}

		@Override
		public final boolean handleMessage(Message msg)
		{	
			// Views that share a URL share one slot, so only the first of them triggers decoding;
			// the rest are skipped because the state is no longer 0.
			for(Iterator<Map.Entry<ImageView, Request>> iter = pending.entrySet().iterator(); iter.hasNext();)
			{
				final Map.Entry<ImageView, Request> entry = iter.next();
				if(entry == null)
					continue;
				final Request req = entry.getValue();
				if(req == null || req.url == null)
					continue;
				final Slot slot = slots.get(req.url);
				if(slot == null || slot.state != 0)
					continue;

				//loading...
				slot.state = 1;
				if(req.defResType != null)
				{
					Object result = null;
					
					// The prefix checks mirror load's slot choice: image, audio and video produce
					// bitmaps, a package archive produces a drawable.
					if(req.defResType.startsWith("image/"))
					{
						result = decodeImage(req.url);
						slot.setResult(result);
					}
					else
					{
						if(req.defResType.startsWith("audio/"))
						{
							result = decodeThumbnail(req.url, false);
							slot.setResult(result);
						}
						else
						{
							if(req.defResType.startsWith("video/"))
							{
								result = decodeThumbnail(req.url, true);
								slot.setResult(result);
							}
							else
							{
								if(req.defResType.equals("application/vnd.android.package-archive"))
								{
									result = loadPackageIcon(appContext, req.url);
									slot.setResult(result);
								}
							}
						}
					}
				}
				// State 2 is set even when decoding returned null, so the view gets the
				// placeholder instead of being retried endlessly; one MSG_LOAD_DONE is then posted
				// per decoded request.
				slot.state = 2;
				
				//schedule loadDone
				handler.sendEmptyMessageDelayed(MSG_LOAD_DONE, 0);
			}

			return true;
		}
	}
	
	/* constants */
	private static final int MSG_LOAD_START = 1;
	private static final int MSG_LOAD_DONE = 2;

	/* fields */
	private Context appContext;
	private boolean paused;
	/**
	 * Keyed by view, so each view holds only its latest request; the concurrent map lets the
	 * worker iterate while the handler's thread adds and removes entries.
	 */
	private final ConcurrentHashMap<ImageView, Request> pending = new ConcurrentHashMap<ImageView, Request>();
	/**
	 * Cache keyed by URL; entries stay until reset clears it.
	 */
	private final ConcurrentHashMap<String, Slot> slots = new ConcurrentHashMap<String, Slot>();

	private final Handler handler;
	/**
	 * Coalesces repeated scheduleLoad calls into a single MSG_LOAD_START until that message is
	 * handled.
	 */
	private boolean scheduled;
	private LoaderThread loaderThread;

	/* constructor */
	private ImageLoader()
	{
		// The no-argument Handler binds to the looper of the thread that initialises the class, so
		// load, drainPending and the view updates run there.
		handler = new Handler(this);
	}

	/* shared instance */	
	public static ImageLoader getInstance()
	{
		return instance;
	}
	
	/**
	 * Any decoding exception is swallowed and yields null, which the slot then shows as the
	 * placeholder.
	 */
	private static Bitmap decodeImage(String filePath)
	{
		if(filePath == null)
			return null;
		
		try
		{
			return BitmapUtils.decodeSampledBitmap(filePath);
		}
		catch(Exception e)
		{
		}
		
		return null;
	}
	
	private static Bitmap decodeThumbnail(String filePath, boolean isVideo)
	{
		if(filePath == null)
			return null;
		
		try
		{
			return BitmapUtils.getMediaThumbnail(filePath, isVideo);
		}
		catch(Exception e)
		{
		}
		
		return null;
	}
	
	private static Drawable loadPackageIcon(Context context, String filePath)
	{
		if(context == null || filePath == null)
			return null;

		try
		{
			return BitmapUtils.getAppIcon(context, filePath);
		}
		catch(Exception e)
		{
		}
		
		return null;
	}
	
	/**
	 * When defIsPackageRes is set the view is cleared; otherwise the MIME prefix picks an icon
	 * resource, for example "text/plain" gives R.drawable.m with CENTER_INSIDE, although text
	 * types are never decoded.
	 */
	private static void showPlaceholder(ImageView image, String defResType, boolean defIsPackageRes)
	{
		if(image == null)
			return;
		
		if(defIsPackageRes)
		{
			image.setImageDrawable(null);
			return;
		}
		
		image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		if(defResType != null)
		{
            if(defResType.startsWith("image/"))
            {
            	image.setImageResource(R.drawable.q);
            	return;
            }
            else
            {
            	if(defResType.startsWith("audio/"))
            	{
            		image.setImageResource(R.drawable.g);
            		return;
            	}
            	else
            	{
            		if(defResType.startsWith("video/"))
            		{
            			image.setImageResource(R.drawable.k);
            			return;
            		}
            		else
            		{
            			if(defResType.startsWith("text/"))
            			{
            				image.setImageResource(R.drawable.m);
            					return;
            			}
            			else
            			{
            				if(defResType.equals("application/vnd.android.package-archive"))
            				{
            					image.setImageResource(R.drawable.y);
            					return;
            				}
            			}
            		}
            	}
            }
		}
		
		// Fallback for a null type or an unmatched one such as "application/pdf".
		image.setImageResource(R.drawable.i);
	}

	//true when the image is shown; false when it still has to be loaded
	private final boolean load(ImageView image, String url, String defResType, boolean defIsPackageRes)
	{
		Slot slot = slots.get(url);
		//not cached yet
		if(slot == null)
		{
			//check defResType and create a new slot
			if(defResType != null)
			{
				if(defResType.startsWith("image/"))
					slot = new BitmapSlot();
				else
				{
					if(defResType.startsWith("audio/"))
						slot = new BitmapSlot();
					else
					{
						if(defResType.startsWith("video/"))
							slot = new BitmapSlot();
						else
						{
							if(defResType.equals("application/vnd.android.package-archive"))
								slot = new DrawableSlot();
						}
					}
				}
			}
			//no matched defType or no defType
			if(slot == null)
			{
				// Unsupported types never get a slot, so display never adds them to pending.
				showPlaceholder(image, defResType, defIsPackageRes);
				return true; // load success
			}
			slots.put(url, slot);
		}
		else
		{
			//loaded, then apply
			if(slot.state == 2)
			{
				if(slot.applyTo(image, defResType, defIsPackageRes))
					return true; //load success
				// Clears the stale reference before the slot is queued for reloading below.
				slot.setResult(null);
			}
		}
		//new, not loaded yet or released: show placeholder and (re)load
		showPlaceholder(image, defResType, defIsPackageRes);
		slot.state = 0;
		
		return false;
	}
	
	private final void scheduleLoad()
	{
		if(scheduled)
			return;
		scheduled = true;
		
		handler.sendEmptyMessageDelayed(MSG_LOAD_START, 0);
	}
	
	/**
	 * Retries every pending view after a load finishes, drops finished and invalid entries, and
	 * schedules another pass while any remain.
	 */
	private final void drainPending()
	{
		if(paused)
			return;
		
		for(Iterator<Map.Entry<ImageView, Request>> iter = pending.entrySet().iterator(); iter.hasNext();)
		{
			final Map.Entry<ImageView, Request> entry = iter.next();
			final ImageView image;
			if(entry == null || (image = entry.getKey()) == null)
			{
				iter.remove();
				continue;
			}
			final Request req = pending.get(image);
			if(req == null || req.url == null)
			{
				iter.remove();
				continue;
			}
			//not loaded => keep it pending
			if(!load(image, req.url, req.defResType, req.defIsPackageRes))
				continue;
			//loaded..., successfully => remove
			iter.remove();
		}
		
		//has deferred => schedule
		if(!pending.isEmpty())
			scheduleLoad();
	}
	
	/**
	 * Stores the application context rather than the given one, stops the worker thread and
	 * empties pending and the cache; the next display starts a fresh worker through
	 * MSG_LOAD_START.
	 */
	public final void reset(Context context)
	{
		appContext = (context == null) ? null : context.getApplicationContext();
		
		paused = true;// hold  resume..
		
		//stop worker thread
		if(loaderThread != null)
		{
			loaderThread.quit();
			loaderThread = null;
		}
		//do not start new worker thread here. Lazy loading it..

		//clean pending
		paused = false; // end wait..
		pending.clear();
		
		//empty cache
		slots.clear();
	}
	
	/**
	 * Returns true when the view shows its final image or placeholder now, false when loading was
	 * deferred.
	 */
	public final boolean display(ImageView image, String url, String defResType, boolean defIsPackageRes)
	{
		//invalid target
		if(image == null)
			return true;
		//invalid data source
		if(url == null)
			return true;
		
		//request loading and schedule when failed
		final boolean loaded = load(image, url, defResType, defIsPackageRes);
		if(loaded)
		{
			//success
			pending.remove(image);
		}
		else
		{
			//defer
			pending.put(image, new Request(url, defResType, defIsPackageRes));
			// While paused the request only waits in pending; resume schedules it.
			if(!paused)
				scheduleLoad();
		}
		
		return loaded;
	}
	
	public final void resume()
	{
		paused = false;
		
		if(!pending.isEmpty())
			scheduleLoad();
	}

	/**
	 * Only stops drainPending and new scheduling; a worker pass already running keeps decoding.
	 */
	public final void pause()
	{
		paused = true;
	}
	
	@Override
	public final boolean handleMessage(Message msg)
	{
		if(msg == null)
			return false;
		
		switch(msg.what)
		{
			case MSG_LOAD_START:
			{
				// Cleared first so a display call after this message can schedule the next pass.
				scheduled = false;
				if(loaderThread == null)
				{
					loaderThread = new LoaderThread();
					loaderThread.start();
				}
				loaderThread.enqueue();
				return true;
			}
			case MSG_LOAD_DONE:
			{
				drainPending();
				return true;
			}
		}
		
		return false;
	}
}
