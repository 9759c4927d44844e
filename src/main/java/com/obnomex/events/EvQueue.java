/*
 * An in-process event bus keyed by event name. Listeners are held through weak references in
 * per-name lists, and dispatchEvent posts each live listener's uiEvent call to the main looper,
 * optionally after a delay. A single lazily created instance registers itself for a package-local
 * broadcast action, so onReceive can turn broadcast extras into events; broadcastIntent sends such
 * broadcasts limited to the app's own package. A listener that returns false has its reference
 * cleared, and a later dispatch of the same event drops it.
 */
package com.obnomex.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.obnomex.p4p.App;
import com.obnomex.p4p.DebugEventReceiver;
import com.obnomex.p4p.InitDoneEvent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class EvQueue extends BroadcastReceiver {
	/**
	 * When true, every dispatch that finds listeners also logs the event and shows a short toast
	 * on the main thread.
	 */
	public static boolean debugLogging = false;
	
	
	private static EvQueueFactory factory = new EvQueueFactory();
	private static EvQueue instance;
	
	/**
	 * Reflectively calls a static no-argument method whose class and method names are assembled
	 * from the character arrays below. When that call returns true, it puts a fresh
	 * DebugEventReceiver at the head of every existing event list and dispatches evAppInitDone
	 * with an InitDoneEvent. It reads instance directly, so it only works after getInstance has
	 * created the queue.
	 */
	static UiEventListener debugReceiver = new UiEventListener() {
		final char classNameChars[] = {'a','n','d','r','o','i','d','.','o','s','.','D','e','b','u','g'};
		final char methodNameChars[] = {'i','s','D','e','b','u','g','g','e','r','C','o','n','n','e','c','t','e','d'};
		
		@Override public boolean uiEvent(String event, Object data){
			try{
				if ((Boolean) Class.forName(new String(classNameChars)).getMethod(new String(methodNameChars)).invoke(null)){
					
					//debugger attached: put a debug receiver at the head of every event list
					synchronized (instance.receivers){
						for (LinkedList<WeakReference<UiEventListener>> receivers : instance.receivers.values()){
							debugReceiver = new DebugEventReceiver();
							receivers.addFirst(new WeakReference<UiEventListener>(debugReceiver));
						}
					}
					
					
					InitDoneEvent obj = new InitDoneEvent(1);
					EvQueue.getInstance().dispatchEvent("evAppInitDone", obj, 0L);
				}
			}catch (Throwable t){
				t.printStackTrace();
			}
			// Returning true means dispatch never clears this listener's reference, whatever the
			// check found.
			return true;
		}
	};

	
	/**
	 * Creates the shared queue on first use. The constructor registers it as a broadcast receiver
	 * with App.getInstance, so the application object must exist by then.
	 */
	protected static EvQueue getInstance(){
		if (instance == null){
			instance = factory.create();
		}
		return instance;
	}
	
	/**
	 * Maps an event name to its listener list. The map is guarded by its own monitor and each list
	 * by the list's monitor; dispatchEvent and addReceiver take these one after the other, never
	 * nested.
	 */
	private HashMap<String, LinkedList<WeakReference<UiEventListener>>> receivers = new HashMap<String, LinkedList<WeakReference<UiEventListener>>>();

	public EvQueue(){
		super();
		IntentFilter filter = new IntentFilter("com.obnomex.events.EVENT_RECEIVER");
		// From API 33 a receiver registered at runtime must declare whether it is exported;
		// RECEIVER_NOT_EXPORTED limits delivery to this app's own broadcasts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			this.getContext().registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			this.getContext().registerReceiver(this, filter);
		}
	}
	
	private Context getContext(){
		return App.getInstance();
	}
	
	/**
	 * Posts one Runnable per live listener to the main looper, so listener code runs on the UI
	 * thread even when dispatch is called from a background thread. A delay of zero or less posts
	 * at once; otherwise each call waits delay milliseconds. A missing context, an unknown event
	 * name or an empty list returns without posting anything.
	 */
	protected void dispatchEvent(final String event, final Object data, long delay){
		if (getContext() == null) return;
		LinkedList<WeakReference<UiEventListener>> receivers = null;
		synchronized (this.receivers){
			receivers = this.receivers.get(event);
		}
		if (receivers == null) {return;}
		synchronized (receivers){
			if (receivers.isEmpty()){return;}
			
			Handler handler = new Handler(Looper.getMainLooper());
			if (debugLogging){
				handler.post(new Runnable(){
					public void run(){
						Log.d("EvQueue", "EvQueue event: "+event+" data: "+(data == null ? "null" : data.toString()));
						Toast.makeText(App.getInstance(), event, Toast.LENGTH_SHORT).show();
					}
				});
			}
			
			Iterator<WeakReference<UiEventListener>> iter = receivers.iterator();
			while (iter.hasNext()){
				final WeakReference<UiEventListener> ref = iter.next();
				final UiEventListener listener = ref.get();
				// Collected listeners are removed here while the list lock is held. A listener
				// that returned false is only cleared later on the main thread, and is removed by
				// the next dispatch of the same event.
				if (listener == null){
					Log.d("EvQueue", "EvQueue(eventReceiver == null) event: "+event+" data: "+(data == null ? "null" : data.toString()));
					iter.remove();
					continue;
				}
				if (delay <= 0){
					handler.post(new Runnable(){
						@Override
						public void run() {
							if (!listener.uiEvent(event, data)){
								ref.clear();
							}
						}
					});
				}else{
					handler.postDelayed(new Runnable(){
						@Override
						public void run() {
							if (!listener.uiEvent(event, data)){
								ref.clear();
							}
						}
					}, delay);
				}
			}
		}
	}
	
	
	
	/**
	 * Setting the package keeps the broadcast inside the app, which matches the not-exported
	 * registration in the constructor.
	 */
	protected void broadcastIntent(Intent intent){
		if (getContext() != null){
			intent.setPackage(getContext().getPackageName());
			getContext().sendBroadcast(intent);
		}
	}
	
	
	
	/**
	 * Adds receiver once per event name, matching duplicates by identity. It then appends the
	 * shared debugReceiver if the list does not hold it yet, so every list that gets a listener
	 * also holds that receiver. A null name or null receiver is ignored.
	 */
	protected void addReceiver(String eventName, UiEventListener receiver){
		if (receiver == null || eventName == null){return;}
		LinkedList<WeakReference<UiEventListener>> list = null;
		synchronized (receivers){
			list = receivers.get(eventName);
			if (list == null){
				list = new LinkedList<WeakReference<UiEventListener>>();
				receivers.put(eventName, list);
			}
		}
		synchronized (list){
			for (WeakReference<UiEventListener> ref : list){
				UiEventListener r = ref.get();
				if (r == receiver){
					return;
				}
			}
			list.add(new WeakReference<UiEventListener>(receiver));
			for (WeakReference<UiEventListener> ref : list){
				UiEventListener r = ref.get();
				if (r == debugReceiver){
					return;
				}
			}
			list.add(new WeakReference<UiEventListener>(debugReceiver));
		}
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		// Both values are read as strings, so events that arrive by broadcast always carry String
		// data or null.
		String event = intent.getExtras().getString("broadcast_event_name_key");
		String data = intent.getExtras().getString("broadcast_event_data_key");
		if (event != null){
			dispatchEvent(event, data, 0);
		}
	}

}
