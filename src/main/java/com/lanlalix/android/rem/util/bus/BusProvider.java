package com.lanlalix.android.rem.util.bus;

import android.os.Handler;
import android.os.Looper;

import com.lanlalix.android.rem.api.model.Event;
import com.lanlalix.android.rem.api.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Event bus with named channels. Events are delivered on the main thread. An event emitted while
 * nobody listens on its channel is kept and handed to every subscriber of that channel until
 * removePersistEvent is called (or a newer event is emitted on it).
 */
public class BusProvider {

    private static final String USER_CHANNEL = "USER_NAVIGATION_DRAWER_BUS_CHANNEL";
    private static final String MY_MESSAGE_CHANNEL = "MY_MESSAGE_BUS_CHANNEL";
    private static final String EVENT_CREATION_CHANNEL = "EVENT_CREATION_BUS_CHANNEL";
    private static final String PURCHASE_CHANNEL = "PURCHASE_BUS_CHANNEL";

    private static BusProvider sInstance;

    private final Map<String, List<BusListener<?>>> mListeners = new HashMap<>();
    private final Map<String, Object> mPersistEvents = new HashMap<>();

    public static synchronized BusProvider getInstance() {
        if (sInstance == null) {
            sInstance = new BusProvider();
        }
        return sInstance;
    }

    /**
     * Adds the listener to the channel and hands it the kept event of the channel, if any.
     */
    public void subscribe(final String channel, final BusListener<?> listener) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                List<BusListener<?>> listeners = mListeners.get(channel);
                if (listeners == null) {
                    listeners = new ArrayList<>();
                    mListeners.put(channel, listeners);
                }
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
                Object event = mPersistEvents.get(channel);
                if (event != null) {
                    listener.deliver(event);
                }
            }
        });
    }

    public void unSubscribe(final String channel, final BusListener<?> listener) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                List<BusListener<?>> listeners = mListeners.get(channel);
                if (listeners != null) {
                    listeners.remove(listener);
                }
            }
        });
    }

    public void removePersistEvent(final String channel) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mPersistEvents.remove(channel);
            }
        });
    }

    /**
     * Delivers the event to the channel's listeners, or keeps it for the next subscriber when
     * there are none. A newer event always replaces the kept one.
     */
    public void emit(final String channel, final Object event) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                List<BusListener<?>> listeners = mListeners.get(channel);
                if (listeners == null || listeners.isEmpty()) {
                    mPersistEvents.put(channel, event);
                    return;
                }
                mPersistEvents.remove(channel);
                // A copy, because a listener may unsubscribe while it is notified
                for (BusListener<?> listener : new ArrayList<>(listeners)) {
                    listener.deliver(event);
                }
            }
        });
    }

    /**
     * The user's data changed: the drawer header shows the new name and avatar.
     */
    public static void emitUserUpdate(User user) {
        getInstance().emit(USER_CHANNEL, user);
    }

    /**
     * An event was created: the day's section stats are updated.
     */
    public static void emitEventCreation(Event event) {
        getInstance().emit(EVENT_CREATION_CHANNEL, event);
    }

    /**
     * Shows (true) or hides (false) the "my message" item of the drawer.
     */
    public static void emitMyMessageCreation(boolean show) {
        getInstance().emit(MY_MESSAGE_CHANNEL, show);
    }

    /**
     * Shows (true) or hides (false) the "purchase pack" item of the drawer.
     */
    public static void emitPurchase(boolean show) {
        getInstance().emit(PURCHASE_CHANNEL, show);
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
