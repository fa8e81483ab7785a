/*
 * Process-wide holder of the latest Entitlement snapshot, fetched through VipApi and reused for up
 * to five minutes. fetchStatus answers from a fresh cache or starts a single network fetch guarded
 * by the fetching flag; a forced request arriving mid-fetch is recorded in pendingRefresh and
 * replayed by resumePendingFetch when StatusCallback finishes. invalidate() bumps the epoch and
 * clears the snapshot so in-flight responses are dropped. Listener runnables and StatusListener
 * results are posted to the main looper.
 */
package app.vip.entitlement;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VipRepository {

    /** 缓存超过此时长需要刷新（5 分钟）。 */
    private static final long STATUS_TTL_MS = 5 * 60 * 1000L;

    private static volatile VipRepository instance;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    volatile Entitlement cachedStatus;
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    private boolean fetching;
    private boolean pendingRefresh;
    /** 递增世代：invalidate() 时递增，在途响应若属旧世代则丢弃。 */
    volatile int epoch;

    /**
     * Double-checked locking; the volatile instance field makes the unsynchronized first read see
     * a fully built object.
     */
    public static VipRepository getInstance() {
        if (instance == null) {
            synchronized (VipRepository.class) {
                if (instance == null) instance = new VipRepository();
            }
        }
        return instance;
    }

    public Entitlement getCachedStatus() {
        return cachedStatus;
    }

    synchronized void clearFetching() {
        fetching = false;
    }

    public interface StatusListener {
        /**
         * @param entitlement 最新/旧快照
         * @param fromCache   是否来自缓存
         * @param isStale     是否为过期缓存（网络拉取失败时传 true）
         */
        void onResult(Entitlement entitlement, boolean fromCache, boolean isStale);
    }

    public void addListener(Runnable listener) {
        // The contains check keeps the same Runnable from being registered twice, so it is posted
        // once per notification.
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    public void invalidate() {
        synchronized (this) {
            epoch++;
        }
        cachedStatus = null;
        notifyListeners();
    }

    void notifyListeners() {
        for (Runnable listener : listeners) {
            mainHandler.post(listener);
        }
    }

    void postResult(StatusListener listener, Entitlement result, boolean fromCache) {
        mainHandler.post(() -> listener.onResult(result, fromCache, false));
    }

    public void fetchStatus(Context ctx, boolean force, StatusListener listener) {
        Entitlement stale = cachedStatus;
        // Example: a snapshot fetched 4 minutes ago is served with fromCache true; at 5 minutes 1
        // second, or with force set, a network fetch starts.
        if (!force && stale != null && System.currentTimeMillis() - stale.fetchedAt <= STATUS_TTL_MS) {
            if (listener != null) postResult(listener, stale, true);
            return;
        }

        final int startEpoch;
        synchronized (this) {
            if (fetching) {
                // Only forced requests are queued for replay; any caller arriving mid-fetch is
                // answered at once with the current snapshot, which may be null or past its TTL.
                if (force) pendingRefresh = true;
                if (listener != null) postResult(listener, stale, true);
                return;
            }
            fetching = true;
            startEpoch = epoch;
        }

        VipApi.fetchStatus(ctx.getApplicationContext(), new StatusCallback(this, startEpoch, ctx, listener, stale));
    }

    void resumePendingFetch(Context ctx) {
        boolean pending;
        synchronized (this) {
            pending = pendingRefresh;
            pendingRefresh = false;
        }
        if (pending) fetchStatus(ctx, true, null);
    }
}
