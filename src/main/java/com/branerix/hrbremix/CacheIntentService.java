package com.branerix.hrbremix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The helper services of AudioCacheService. Each answers a request with local broadcasts named
 * "com.branerix.hrbremix.NAME.broadcast.RESULT" that carry the request's extras. A request still
 * waiting when it is cancelled, or when the service is destroyed, is answered CANCELLED at once;
 * the running one is flagged (isCancelled). A service given a notification id runs in the
 * foreground from its first start until it is destroyed.
 */
abstract class CacheIntentService extends IntentService {

    private final String broadcastPrefix;
    private final int notificationId;
    private final List<Intent> waiting = new ArrayList<>();
    private Intent current;
    private volatile boolean currentCancelled;

    /** notificationId 0: not a foreground service. */
    CacheIntentService(String name, int notificationId) {
        super(name);
        this.broadcastPrefix = "com.branerix.hrbremix." + name + ".broadcast.";
        this.notificationId = notificationId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (notificationId != 0) {
            // AudioCacheService, which starts this service, creates the channel "audio_cache".
            startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.status_saving_cache))
                .setOngoing(true)
                .build());
        }
        if (intent != null && !command(intent)) {
            synchronized (waiting) {
                waiting.add(intent);
            }
        }
        // Commands go through the queue too, so that IntentService stops itself after the last start.
        return super.onStartCommand(intent, flags, startId);
    }

    /** Handles the intent on the main thread when it is a command; returns false for a request. */
    boolean command(Intent intent) {
        return false;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        synchronized (waiting) {
            if (!waiting.remove(intent)) return; // a command, or a request answered CANCELLED
            current = intent;
            currentCancelled = false;
        }
        try {
            handle(intent);
        } finally {
            synchronized (waiting) {
                current = null;
            }
        }
    }

    /** Does the request on the worker thread and answers it. */
    abstract void handle(Intent request);

    final boolean isCancelled() {
        return currentCancelled;
    }

    /** Cancels the requests whose string extra key equals value, or all of them when key is null. */
    final void cancel(String key, String value) {
        final List<Intent> cancelled = new ArrayList<>();
        synchronized (waiting) {
            for (Iterator<Intent> it = waiting.iterator(); it.hasNext(); ) {
                final Intent request = it.next();
                if (matches(request, key, value)) {
                    it.remove();
                    cancelled.add(request);
                }
            }
            if (current != null && matches(current, key, value)) currentCancelled = true;
        }
        for (Intent request : cancelled) send(reply("CANCELLED", request));
    }

    private static boolean matches(Intent request, String key, String value) {
        return key == null || (value != null && value.equals(request.getStringExtra(key)));
    }

    @Override
    public void onDestroy() {
        cancel(null, null);
        if (notificationId != 0) stopForeground(true);
        super.onDestroy();
    }

    final Intent reply(String result, Intent request) {
        return new Intent(broadcastPrefix + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    final void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    final void sendError(Intent request, Exception e) {
        send(reply("ERROR", request).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
    }
}
