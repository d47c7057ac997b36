package com.callanex.streamlab;

import android.util.Log;
import android.util.SparseIntArray;

import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * One callback object serving three kinds of target, chosen by kind: 0 is a CastSessionController,
 * 1 an h4.d_2, and 2 an i4.c. Each method acts only for its own kind and does nothing for the
 * others.
 */
public final class MultiCallback {

    public final int kind;
    public final Object target;

    public MultiCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final void onStart() {
        // No-op.
    }

    public final void onStop() {
        // No-op.
    }

    public final void onPause() {
        // No-op.
    }

    public final void onResume() {
        // No-op.
    }

    /**
     * The error is ignored once the controller is released or has switched to fallback.
     */
    public void onMediaError(MediaError error) {
        if (kind == 0) {
            CastSessionController cast = (CastSessionController) target;
            if (cast.released || cast.fallbackActive) {
                return;
            }
            g4.q_2 status = cast.sessionManager.c();
            MediaInfo media = status == null ? null : status.f;
            // It is also ignored when the receiver has no status or media, or is playing a URL
            // other than this controller's, so errors for other media never reach this session.
            if (media == null || !cast.mediaUrl.equals(media.c())) {
                return;
            }
            cast.applyMediaError(error);
            // applyMediaError runs first. If it leaves the controller errored, only the status
            // text changes; otherwise the error is reported as a load error with code -3.
            if (cast.errored) {
                cast.updateStatus("接收端错误补充");
            } else {
                cast.onLoadError(-3, "接收端媒体错误");
            }
        }
    }

    public final void onErrorCleared(MediaError error) {
        // No-op.
    }

    public final void onEventEnd(String eventId, long timestamp, int reason, long startedAt, long endedAt) {
        // No-op.
    }

    /**
     * Acts only for kind 1. When the target's queue l is null, the event is dropped. Otherwise the
     * fields are copied into an m0_2 and the request is appended to the queue data, tagged with
     * queueData.h.
     */
    public void enqueueEvent(String eventId, long timestamp, int reason, long startedAt, long endedAt) {
        if (kind == 1) {
            com.google.android.gms.internal.cast.n5_2 eventQueue = ((h4.d_2) target).l;
            if (eventQueue != null) {
                com.google.android.gms.internal.cast.a_2 queueData = eventQueue.f.w();
                com.google.android.gms.internal.cast.m0_2 event = new com.google.android.gms.internal.cast.m0_2(eventId);
                event.b = timestamp;
                event.c = reason;
                event.d = startedAt;
                event.e = endedAt;
                com.google.android.gms.internal.cast.n0_2 request = new com.google.android.gms.internal.cast.n0_2(event);
                request.f = queueData.h;
                queueData.d.add(request);
            }
        }
    }

    /**
     * The state is rebuilt only when the new ID list differs from the current one. An identical
     * list leaves the cache and pending removals untouched.
     */
    public void onItemsReset(int[] itemIds) {
        if (kind == 2) {
            i4.c state = (i4.c) target;
            ArrayList ids = l4.a_2.e(itemIds);
            if (!state.d.equals(ids)) {
                state.f();
                // The item cache and pending removals are emptied before the new list is
                // installed, so nothing keyed to the old list survives.
                state.f.evictAll();
                state.g.clear();
                state.d = ids;
                state.c();
                state.h();
                state.g();
            }
        }
    }

    public final void onQueueSynced(ArrayList queueItems, ArrayList sentIds, int actionId) {
        // No-op.
    }

    public final void onItemsAdded(int[] itemIds) {
        // No-op.
    }

    public final void onItemsMoved(int[] itemIds, int actionId) {
        // No-op.
    }

    /**
     * Each received item is cached by its ID, and the list index of each item is collected. If any
     * ID has no known position, state.b() is called and the method stops; items cached before that
     * point stay cached.
     */
    public void onItemsUpdated(g4.o_2[] queueItems) {
        if (kind == 2) {
            final HashSet<Integer> changedIndexes = new HashSet<>();
            i4.c state = (i4.c) target;
            ArrayList<Integer> pendingRemovals = state.g;
            SparseIntArray positions = state.e;
            pendingRemovals.clear();
            for (g4.o_2 item : queueItems) {
                int itemId = item.g;
                state.f.put(itemId, item);
                int index = positions.get(itemId, -1);
                if (index != -1) {
                    changedIndexes.add(index);
                } else {
                    state.b();
                    return;
                }
            }
            for (Integer itemId : pendingRemovals) {
                int index = positions.get(itemId, -1);
                if (index != -1) {
                    changedIndexes.add(index);
                }
            }
            pendingRemovals.clear();
            // The HashSet drops duplicate indexes and sorting puts them in ascending order. For
            // example, items at indexes 4, 1 and 4 give [1, 4].
            List<Integer> sortedIndexes = new ArrayList<>(changedIndexes);
            Collections.sort(sortedIndexes);
            state.f();
            l4.a_2.d(sortedIndexes);
            state.d();
            state.g();
        }
    }

    /**
     * Each item is dropped from the cache and its index is collected. Positions and the ID list
     * are left as they are. An unknown ID calls state.b() and stops, and the IDs before it have
     * already left the cache.
     */
    public void onItemsRemoved(int[] itemIds) {
        if (kind == 2) {
            QueueHolder: {
            }
            i4.c state = (i4.c) target;
            ArrayList<Integer> changedIndexes = new ArrayList<>();
            for (int itemId : itemIds) {
                state.f.remove(itemId);
                int currentIndex = state.e.get(itemId, -1);
                if (currentIndex == -1) {
                    state.b();
                    return;
                }
                changedIndexes.add(currentIndex);
            }
            Collections.sort(changedIndexes);
            state.f();
            l4.a_2.d(changedIndexes);
            state.d();
            state.g();
        }
    }

    public final void onItemsEvicted(int[] itemIds) {
        // No-op.
    }

    /**
     * Unlike onItemsRemoved, this also deletes each position entry and removes the IDs from the ID
     * list. An unknown ID stops the method after the earlier IDs are already gone from the cache
     * and positions. An empty array changes nothing.
     */
    public void onItemsDeleted(int[] itemIds) {
        if (kind == 2) {
            ArrayList<Integer> changedIndexes = new ArrayList<>();
            for (int itemId : itemIds) {
                i4.c state = (i4.c) target;
                state.f.remove(itemId);
                SparseIntArray positions = state.e;
                int index = positions.get(itemId, -1);
                if (index == -1) {
                    state.b();
                    return;
                }
                positions.delete(itemId);
                changedIndexes.add(index);
            }
            if (!changedIndexes.isEmpty()) {
                Collections.sort(changedIndexes);
                i4.c state = (i4.c) target;
                state.f();
                // removeAll drops every occurrence of each ID, not only the first.
                state.d.removeAll(l4.a_2.e(itemIds));
                state.c();
                l4.a_2.d(changedIndexes);
                Set listeners = state.m;
                synchronized (listeners) {
                    // No listener type is retained, so any registered listener is rejected.
                    Iterator iterator = listeners.iterator();
                    if (iterator.hasNext()) {
                        if (iterator.next() == null) {
                            throw null;
                        }
                        throw new ClassCastException();
                    }
                }
                state.g();
            }
        }
    }

    public final void onItemsCleared(int[] itemIds) {
        // No-op.
    }

    /**
     * A previousItemId of 0 appends at the end. Any other value inserts at that item's current
     * index, which places the new items before it. For example, [7, 9] with previous 9 and items
     * [3] becomes [7, 3, 9]. An unknown previous ID calls state.b() and changes nothing.
     */
    public void onItemsInserted(int[] itemIds, int previousItemId) {
        if (kind == 2) {
            int insertionIndex;
            if (previousItemId == 0) {
                insertionIndex = ((i4.c) target).d.size();
            } else {
                i4.c state = (i4.c) target;
                insertionIndex = state.e.get(previousItemId, -1);
                if (insertionIndex == -1) {
                    state.b();
                    return;
                }
            }
            i4.c state = (i4.c) target;
            state.f();
            state.d.addAll(insertionIndex, l4.a_2.e(itemIds));
            state.c();
            Set listeners = state.m;
            synchronized (listeners) {
                // No listener type is retained, so any registered listener is rejected.
                Iterator iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    if (iterator.next() == null) {
                        throw null;
                    }
                    throw new ClassCastException();
                }
            }
            state.g();
        }
    }

    public void onItemsReordered(
            ArrayList queueItems, ArrayList reorderedIds, int previousItemId) {
        if (kind == 2) {
            ArrayList<Integer> indexesInReorder = new ArrayList<>();
            if (previousItemId == 0) {
                ((i4.c) target).d.size();
            } else if (reorderedIds.isEmpty()) {
                i4.c state = (i4.c) target;
                l4.b_2 logger = state.a;
                Log.w(logger.a, logger.c(
                        "Received a Queue Reordered message with an empty reordered items IDs list.",
                        new Object[0]));
            } else {
                SparseIntArray positions = ((i4.c) target).e;
                if (positions.get(previousItemId, -1) == -1) {
                    positions.get((Integer) reorderedIds.get(0), -1);
                }
            }
            // Every reordered ID must have a known position. Otherwise state.b() is called and the
            // list stays as it was.
            for (Object reorderedId : reorderedIds) {
                i4.c state = (i4.c) target;
                int index = state.e.get((Integer) reorderedId, -1);
                if (index == -1) {
                    state.b();
                    return;
                }
                indexesInReorder.add(index);
            }
            i4.c state = (i4.c) target;
            state.f();
            // The whole ID list is replaced by queueItems, not edited in place.
            state.d = queueItems;
            state.c();
            Set listeners = state.m;
            synchronized (listeners) {
                // No listener type is retained, so any registered listener is rejected.
                Iterator iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    if (iterator.next() == null) {
                        throw null;
                    }
                    throw new ClassCastException();
                }
            }
            state.g();
        }
    }

    public final void onItemsReplaced(g4.o_2[] queueItems) {
        // No-op.
    }

    public final void onQueueCleared() {
        // No-op.
    }

    /**
     * This constructor builds kind 1. A null client throws NullPointerException before the field
     * is set.
     */
    public MultiCallback(h4.d_2 client) {
        kind = 1;
        Objects.requireNonNull(client);
        target = client;
    }
}
