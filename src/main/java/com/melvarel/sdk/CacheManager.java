/*
 * Keeps four in-memory lists, each backed by its own private file and read from it at most once,
 * as the loaded flag records, either synchronously through load or asynchronously through
 * asyncLoad. Every method that changes a list calls load first, then changes it, then writes the
 * whole list through save, so a write never drops items the file held but memory had not read yet.
 * The event list is a CopyOnWriteArrayList that getEventsCache hands out live, so it can be
 * iterated while it changes.
 */
package com.melvarel.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the in-app messages, the events not sent yet, the latest notification and the in-app
 * contents in memory, each saved in its own private file through StorageManager and read from it
 * once. A cache is read before it is changed, so that saving it keeps what the file held.
 */
class CacheManager {

    /**
     * One cache: its items, the file they are saved in, and whether that file was read.
     */
    static class Cache<E> {
        final String fileName;
        final List<E> items;
        /**
         * Set by fill once a read finished, whether or not the file held anything.
         */
        boolean loaded = false;

        Cache(String fileName, List<E> items) {
            this.fileName = fileName;
            this.items = items;
        }
    }

    private final Cache<SMInAppMessage> inAppMessages = new Cache<>("SMInAppMessageCache", new ArrayList<>());
    /**
     * getEventsCache casts back to CopyOnWriteArrayList, so this list must keep that class.
     */
    private final Cache<SMEvent> events = new Cache<>("SMEventCache", new CopyOnWriteArrayList<>());
    private final Cache<NotificationMessage> notifications = new Cache<>("SMNotificationCache", new ArrayList<>());
    private final Cache<SMInAppContent> inAppContents = new Cache<>("SMInAppContentCache", new ArrayList<>());

    /**
     * A new StorageManager is made on each call; being package-private, it can be overridden in a
     * subclass.
     */
    StorageManager getStorageManager() {
        return new StorageManager();
    }

    /**
     * Reads every cache that was not read yet, synchronously.
     */
    void loadCache(Context context) {
        load(context, inAppMessages);
        load(context, events);
        load(context, notifications);
        load(context, inAppContents);
    }

    private <E> void load(Context context, Cache<E> cache) {
        // A failed read is logged and fill still marks the cache loaded with no items, so the file
        // is not read again and the next save replaces it with what is in memory.
        if (!cache.loaded) {
            Object stored = null;
            try {
                stored = getStorageManager().readFromPrivateFile(context, cache.fileName);
            } catch (Exception e) {
                SMLog.e("SM_SDK", "Error while reading the cache '" + cache.fileName + "'", e);
            }
            fill(cache, stored);
        }
    }

    /**
     * The callback gets the items once the cache is read, at once when it was read before.
     */
    private <E> void asyncLoad(Context context, final Cache<E> cache, final GlobalCallback callback) {
        // On a loaded cache the callback runs at once on the caller's thread and gets the live
        // list, not a copy.
        if (cache.loaded) {
            if (callback != null) {
                callback.onAfterProcess(cache.items);
            }
            return;
        }
        getStorageManager().asyncReadFromPrivateFile(context, cache.fileName, stored -> {
            // A synchronous load may run while the asynchronous read is pending, and this check
            // keeps the file's items from being added twice.
            if (!cache.loaded) {
                fill(cache, stored);
            }
            if (callback != null) {
                callback.onAfterProcess(cache.items);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private <E> void fill(Cache<E> cache, Object stored) {
        if (stored != null) {
            // The stored object is assumed to be a List of the cache's item type; its items are
            // appended to those already in memory.
            cache.items.addAll((List<E>) stored);
        }
        cache.loaded = true;
    }

    private void save(Context context, Cache<?> cache) {
        // A copy is written, so the list written does not change while the write is in progress.
        getStorageManager().writeInPrivateFile(context, cache.fileName, new ArrayList<>(cache.items));
    }

    // ************* In-App Messages *************** //

    void asyncLoadInAppMessageCache(Context context, GlobalCallback callback) {
        asyncLoad(context, inAppMessages, callback);
    }

    ArrayList<SMInAppMessage> getInAppMessages() {
        // The caller gets a copy, so changing it leaves the cache as it was.
        return new ArrayList<>(inAppMessages.items);
    }

    SMInAppMessage getFromInAppMessageCache(String id) {
        // The first message with an equal id is returned; a null id never matches.
        for (SMInAppMessage message : inAppMessages.items) {
            if (message.id != null && message.id.equals(id)) {
                return message;
            }
        }
        return null;
    }

    void addToInAppMessageCache(Context context, SMInAppMessage message) {
        ArrayList<SMInAppMessage> messages = new ArrayList<>();
        messages.add(message);
        addToInAppMessageCache(context, messages);
    }

    /**
     * A message whose id is already cached replaces the cached one.
     */
    void addToInAppMessageCache(Context context, ArrayList<SMInAppMessage> messages) {
        load(context, inAppMessages);
        for (SMInAppMessage message : messages) {
            // The cached message with the same id is removed and the new one appended, so a cache
            // [A1, B] given A2 becomes [B, A2]; with no match, remove(null) leaves the list as it
            // is unless it holds a null item.
            inAppMessages.items.remove(getFromInAppMessageCache(message.id));
            inAppMessages.items.add(message);
        }
        save(context, inAppMessages);
    }

    void saveInAppMessageCache(Context context) {
        save(context, inAppMessages);
    }

    // ************* Events *************** //

    void asyncLoadEventCache(Context context, GlobalCallback callback) {
        asyncLoad(context, events, callback);
    }

    CopyOnWriteArrayList<SMEvent> getEventsCache() {
        // The live list is returned, not a copy, so changes made through it skip save until
        // saveEventsCache is called.
        return (CopyOnWriteArrayList<SMEvent>) events.items;
    }

    void addToEventsCache(Context context, SMEvent event) {
        load(context, events);
        events.items.add(event);
        save(context, events);
    }

    void removeFromEventsCache(Context context, SMEvent event) {
        load(context, events);
        // The match is made with SMEvent.equals, and the file is written only when an event was
        // actually removed.
        if (events.items.remove(event)) {
            save(context, events);
        }
    }

    void saveEventsCache(Context context) {
        save(context, events);
    }

    void clearEventsCache(Context context) {
        load(context, events);
        events.items.clear();
        save(context, events);
    }

    // ************* Notifications *************** //

    void asyncLoadNotificationCache(Context context, GlobalCallback callback) {
        asyncLoad(context, notifications, callback);
    }

    /**
     * Only the latest notification is kept.
     */
    void addToNotificationCache(Context context, NotificationMessage message) {
        load(context, notifications);
        // Clearing first keeps a single item, so the file holds only the newest notification.
        notifications.items.clear();
        notifications.items.add(message);
        save(context, notifications);
    }

    NotificationMessage getLatestNotification() {
        // null when no notification is cached; otherwise the last item.
        return notifications.items.isEmpty() ? null : notifications.items.get(notifications.items.size() - 1);
    }

    // ************* In-App Contents *************** //

    void asyncLoadInAppContentCache(Context context, GlobalCallback callback) {
        asyncLoad(context, inAppContents, callback);
    }

    ArrayList<SMInAppContent> getInAppContents() {
        return new ArrayList<>(inAppContents.items);
    }

    SMInAppContent getFromInAppContentCache(Context context, SMInAppContent content) {
        load(context, inAppContents);
        // The match goes through SMInAppContent.equals, and the cached instance is returned, so
        // changing it changes the cache.
        int index = inAppContents.items.indexOf(content);
        return index < 0 ? null : inAppContents.items.get(index);
    }

    /**
     * The new contents replace every cached one.
     */
    void replaceInAppContentCache(Context context, ArrayList<SMInAppContent> contents) {
        load(context, inAppContents);
        // Loading before clearing marks the file read, so a later asynchronous load cannot append
        // the old items to the new set.
        inAppContents.items.clear();
        inAppContents.items.addAll(contents);
        save(context, inAppContents);
    }

    void saveInAppContentCache(Context context) {
        save(context, inAppContents);
    }
}
