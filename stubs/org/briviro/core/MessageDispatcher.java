// Stands in for the porting runtime (Briviro): sends the activity's lifecycle messages to handlers.
package org.briviro.core;

import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Lifecycle messages: 40960 pause, 40961 resume, 40968 destroy.
 */
public final class MessageDispatcher {

	public interface MessageHandler {
		boolean handleMessage(Message msg);
	}

	static final List<MessageHandler> handlers = new ArrayList<MessageHandler>();

	public static void register(MessageHandler handler) {
		handlers.add(handler);
	}

	/** Hands the message to each handler in turn until one returns true. */
	public static void dispatch(int what) {
		Message msg = Message.obtain();
		msg.what = what;
		for (MessageHandler handler : new ArrayList<MessageHandler>(handlers)) {
			if (handler.handleMessage(msg)) {
				break;
			}
		}
	}
}
