package com.lanlalix.android.rem.util.bus;

/**
 * Receives the events of one bus channel. Events of another type than the one given are ignored.
 */
public abstract class BusListener<T> {

    private final Class<T> mType;

    public BusListener(Class<T> type) {
        mType = type;
    }

    /**
     * Called on the main thread with each event of the channel.
     */
    public abstract void notifyEvent(T event);

    void deliver(Object event) {
        if (mType.isInstance(event)) {
            notifyEvent(mType.cast(event));
        }
    }
}
