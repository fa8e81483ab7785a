/*
 * Settles one status fetch started by VipRepository.fetchStatus. Each outcome clears the
 * repository's in-flight flag, runs any forced refresh queued meanwhile, then posts an answer to
 * the caller's listener on the main thread. Only a success whose start epoch still matches the
 * repository's replaces the shared snapshot and wakes repository listeners.
 */
package app.vip.entitlement;

import android.content.Context;
import android.util.Log;

/** Callback bridging status fetch results into the cached snapshot, discarding stale-epoch responses. */
public class StatusCallback implements VipApi.ApiCallback<Entitlement> {
    final VipRepository.StatusListener listener;
    private final int startEpoch;
    private final VipRepository outer;
    private final Context ctx;
    final Entitlement cached;
    StatusCallback(VipRepository outer, int epoch, Context ctx, VipRepository.StatusListener listener,
                   Entitlement cached) {
        this.outer = outer;
        this.startEpoch = epoch;
        this.ctx = ctx;
        this.listener = listener;
        this.cached = cached;
    }

    @Override
    public void onError(int code, String msg) {
        outer.clearFetching();
        Log.w("VipRepository", "status 拉取失败 code=" + code + " msg=" + msg+"（沿用旧快照）");
        outer.resumePendingFetch(ctx);
        if (listener != null) {
            // Reports the snapshot captured when the fetch began, with isStale true and fromCache
            // false.
            outer.mainHandler.post(new StaleCallbackRunnable(this));
        }
    }

    @Override
    public void onSuccess(Entitlement result) {
        outer.clearFetching();
        // An invalidate() after the fetch began bumps the epoch, so this result belongs to
        // discarded state; the listener gets the current snapshot instead.
        if (startEpoch != outer.epoch) {
            Log.i("VipRepository", "status 响应属旧世代（epoch " + startEpoch + "≠" + outer.epoch + "）⇒ 丢弃");
            outer.resumePendingFetch(ctx);
            if (listener != null) outer.postResult(listener, outer.cachedStatus, false);
            return;
        }
        if (result == null) {
            outer.resumePendingFetch(ctx);
            if (listener != null) outer.postResult(listener, null, false);
            return;
        }
        outer.cachedStatus = result;
        outer.notifyListeners();
        outer.resumePendingFetch(ctx);
        if (listener != null) outer.postResult(listener, result, false);
    }
}
