/*
 * Receivers register by name with listenToMessage and leave with removeListener; sendMessage looks
 * them up and delivers later on the main looper. All three use the receivers map under the
 * instance's lock, which is held only for the lookup and not during delivery.
 */
package team.vc.liberoedicola.MessageHandlerManager;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's message bus: a message sent by name reaches, on the UI thread, every receiver that
 * listens to that name.
 */
public class MessageHandlerManager {
	private static MessageHandlerManager instance = null;
	private final Map<String, List<MessageReceiver>> receivers = new HashMap<String, List<MessageReceiver>>();

	public static synchronized MessageHandlerManager sharedManager() {
		if (instance == null)
			instance = new MessageHandlerManager();
		return instance;
	}

	public synchronized void listenToMessage(String message, MessageReceiver receiver) {
		// Names are lower-cased, so "Reload" and "reload" reach the same receivers; a receiver
		// already listening to a name is not added again.
		String key = message.toLowerCase();
		if (!receivers.containsKey(key))
			receivers.put(key, new ArrayList<MessageReceiver>());
		if (!receivers.get(key).contains(receiver))
			receivers.get(key).add(receiver);
	}

	/**
	 * Stops the receiver listening to any message.
	 */
	public synchronized void removeListener(MessageReceiver receiver) {
		// Lists emptied here stay in the map.
		for (List<MessageReceiver> list : receivers.values())
			list.remove(receiver);
	}

	public void sendMessage(final Object sender, final String message, final Object object) {
		final List<MessageReceiver> targets;
		synchronized (this) {
			List<MessageReceiver> list = receivers.get(message.toLowerCase());
			// Takes a copy, so receivers added or removed after this call do not change this
			// delivery.
			targets = list == null ? new ArrayList<MessageReceiver>() : new ArrayList<MessageReceiver>(list);
		}
		// Always posted, even when called on the UI thread, so receivers run after sendMessage
		// returns and get the message as it was sent, not lower-cased.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (MessageReceiver r : targets)
					r.messageReceived(sender, message, object);
			}
		});
	}
}
