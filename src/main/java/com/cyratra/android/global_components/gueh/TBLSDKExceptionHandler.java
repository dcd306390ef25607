/*
 * Decides whether an uncaught throwable came from the SDK's base package and, if so, reports it to
 * up to two remote log handlers supplied by the network manager. isHandling gathers the stack
 * frames of the throwable and all its causes and matches class names against the package
 * constants. handle picks one action per handler, posts each send to a private background looper
 * thread, and blocks the calling thread on a CountDownLatch until every action has counted down or
 * the timeout passes. A crash with the same message and stack string as the last one reported
 * successfully to the Kibana handler is not sent there again; SharedPreferences holds that last
 * crash.
 */
package com.cyratra.android.global_components.gueh;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.cyratra.android.Taboola;
import com.cyratra.android.global_components.advertisingid.TBLAdvertisingIdInfo;
import com.cyratra.android.global_components.network.TBLNetworkManager;
import com.cyratra.android.global_components.network.handlers.TBLKibanaHandler;
import com.cyratra.android.global_components.network.handlers.TBLKustoHandler;
import com.cyratra.android.global_components.network.requests.kibana.TBLGlobalExceptionTBLKibanaReport;
import com.cyratra.android.global_components.network.requests.kusto.TBLGlobalExceptionTBLKustoReport;
import com.cyratra.android.utils.TBLLogger;
import com.cyratra.android.utils.TBLSharedPrefUtil;
import com.cyratra.android.utils.network.TBLKibanaUtils;
import com.cyratra.lightnetwork.protocols.http.HttpError;
import com.cyratra.lightnetwork.protocols.http.HttpManager;
import com.cyratra.lightnetwork.protocols.http.HttpResponse;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TBLSDKExceptionHandler extends TBLExceptionHandler {

    private static final String TAG = TBLSDKExceptionHandler.class.getSimpleName();

    private Context mContext;
    private TBLNetworkManager mTBLNetworkManager;

    private final TBLKustoHandler mTBLKustoHandler;
    private final TBLKibanaHandler mTBLKibanaHandler;

    /**
     * Bound to the looper of a dedicated HandlerThread, so the network sends run off the thread
     * that is blocked in handleCrashAction waiting for them.
     */
    private final Handler mHandler;
    /**
     * Seconds that handleCrashAction waits for all reports before returning.
     */
    private static final int REPORT_TIMEOUT = 5;

    private static final String TABOOLA_SDK_PKG = "com.cyratra.android";
    private static final String TABOOLA_SDK_PLUS_PKG = "com.cyratra.android.plus";
    private static final String TABOOLA_SDK_VERTICAL_PKG = "com.cyratra.android.vertical";

    public TBLSDKExceptionHandler(Context context, TBLNetworkManager networkManager) {
        mContext = context;
        mTBLNetworkManager = networkManager;
        // Starts one background thread per handler instance; it must exist before any send is
        // posted.
        Looper looper = createReportLooper();
        mHandler = new Handler(looper);
        mTBLKustoHandler = mTBLNetworkManager.getKustoHandler();
        mTBLKibanaHandler = mTBLNetworkManager.getKibanaHandler();
    }

    private Looper createReportLooper() {
        HandlerThread handlerThread = new HandlerThread("SDKExceptionHandler");
        handlerThread.start();
        // getLooper blocks until the new thread has prepared its looper, so the Handler built from
        // it is usable at once.
        return handlerThread.getLooper();
    }

    //Checks if sdk stacktrace
    @Override
    public boolean isHandling(Throwable throwable) {
        // Copied into an ArrayList because the array from Arrays.asList is fixed-size and frames
        // of each cause are appended below.
        ArrayList<StackTraceElement> stackTraceElementsList = new ArrayList<>(Arrays.asList(throwable.getStackTrace()));

        Throwable cause = throwable;

        // Check for all of the causes, and save them under a list to report and check filter
        while (cause.getCause() != null) {
            // Appends the frames of every level of the cause chain, so an SDK frame found only in
            // a wrapped cause still makes this handler claim the throwable.
            stackTraceElementsList.addAll(Arrays.asList(cause.getCause().getStackTrace()));
            cause = cause.getCause();
        }

        return searchElementsForPackageName(stackTraceElementsList);
    }

    private boolean searchElementsForPackageName(ArrayList<StackTraceElement> stackTraceElementsList) {
        for (StackTraceElement element : stackTraceElementsList) {
            String className = element.getClassName();
            // The check uses contains, not startsWith. Names such as "com.cyratra.android.plus.X"
            // also contain the base package, so the plus and vertical packages must be excluded
            // explicitly.
            if (!TextUtils.isEmpty(className)
                    && className.contains(TABOOLA_SDK_PKG)
                    && !className.contains(TABOOLA_SDK_PLUS_PKG)
                    && !className.contains(TABOOLA_SDK_VERTICAL_PKG)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void handle(Throwable throwable) {
        String exceptionMessage = throwable.getLocalizedMessage();
        TBLLogger.e(TAG, "Exception message: " + exceptionMessage);

        // Each call yields one ACTIONS value; both go to handleCrashAction, so its latch always
        // starts at 2 here.
        int kustoAction = shouldSendCrashReportToKusto();
        int kibanaAction = shouldSendCrashReportToKibana(throwable);

        handleCrashAction(throwable, kustoAction, kibanaAction);
    }

    private void handleCrashAction(Throwable throwable, Integer... actions) {
        if (actions.length == 0) return;

        // The latch count equals the number of actions, and each branch below must count down
        // exactly once: NOTHING counts down immediately, while KUSTO and KIBANA count down in
        // their network callbacks.
        CountDownLatch countDownLatch = new CountDownLatch(actions.length);
        for (int action : actions) {
            switch (action) {
                case ACTIONS.KUSTO:
                    sendExceptionToKusto(throwable, countDownLatch);
                    break;
                case ACTIONS.KIBANA:
                    sendExceptionToKibana(throwable, countDownLatch);
                    break;
                case ACTIONS.NOTHING:
                default:
                    countDownLatch.countDown();
                    break;
            }
        }

        try {
            // Returns as soon as both callbacks have fired, or after 5 seconds; on timeout the
            // posted sends may still finish later on the background thread.
            countDownLatch.await(REPORT_TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            TBLLogger.e(TAG, "handleCrashAction thread interrupted while waiting for report.");
        }
    }

    @ACTIONS
    private int shouldSendCrashReportToKibana(Throwable throwable) {
        // Pair of the message and stack string stored by the last successful send to the Kibana
        // handler.
        Pair<String, String> lastCrash = TBLSharedPrefUtil.getLastCrashDetected(mContext);
        String lastMessage = lastCrash.first;
        String lastStack = lastCrash.second;

        // Example: a second throwable with the same getMessage() and the same Arrays.toString of
        // its frames as the stored pair gives NOTHING, so the Kibana handler is skipped and that
        // slot of the latch is released at once.
        boolean shouldFilter = TextUtils.equals(lastMessage, throwable.getMessage()) &&
                TextUtils.equals(lastStack, Arrays.toString(throwable.getStackTrace()));

        return shouldFilter ? ACTIONS.NOTHING : ACTIONS.KIBANA;
    }

    private void sendExceptionToKibana(Throwable throwable, CountDownLatch countDownLatch) {
        TBLLogger.e(TAG, "Sending exception to Kibana. Message: " + throwable.getLocalizedMessage());

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mTBLKibanaHandler.sendGUEHExceptionToKibana(buildGlobalExceptionReport(throwable), new HttpManager.NetworkResponse() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        TBLLogger.d(TAG, "sendExceptionToKibana | Exception reported, response: " + response);
                        // Stored only on success, so a crash whose send failed is still sent to
                        // the Kibana handler the next time it occurs. The stack string uses the
                        // same Arrays.toString format that shouldSendCrashReportToKibana compares
                        // against.
                        TBLSharedPrefUtil.setLastCrashDetected(mContext,
                                throwable.getMessage(), Arrays.toString(throwable.getStackTrace()));
                        countDownLatch.countDown();
                    }

                    @Override
                    public void onError(HttpError error) {
                        TBLLogger.e(TAG, "sendExceptionToKibana | Exception not reported, error: " + error);
                        countDownLatch.countDown();
                    }
                });
            }
        });
    }

    private TBLGlobalExceptionTBLKibanaReport buildGlobalExceptionReport(Throwable throwable) {
        String appPackageName = mContext.getPackageName();
        String exceptionMessage = throwable.getLocalizedMessage();
        String timeStampIson = TBLKibanaUtils.getISO8601currentTime();
        TBLAdvertisingIdInfo advertisingIdInfo = Taboola.getTaboolaImpl().getAdvertisingIdInfo();
        // Falls back to an empty string when the SDK has no advertising id info.
        String advertisingId = advertisingIdInfo != null ? advertisingIdInfo.getAdvertisingId() : "";
        String stackTrace = Arrays.toString(throwable.getStackTrace());

        return new TBLGlobalExceptionTBLKibanaReport(
                appPackageName,
                exceptionMessage,
                "3.3.0",
                timeStampIson,
                advertisingId,
                stackTrace);
    }

    private void sendExceptionToKusto(Throwable throwable, CountDownLatch countDownLatch) {
        TBLLogger.e(TAG, "Sending exception to Kusto.  Message: " + throwable.getLocalizedMessage());

        // The report is built on the calling thread, before posting; only the network send runs on
        // the background looper.
        TBLGlobalExceptionTBLKustoReport tblGlobalExceptionReport = new TBLGlobalExceptionTBLKustoReport(throwable);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mTBLKustoHandler.sendEventToKusto(tblGlobalExceptionReport, new HttpManager.NetworkResponse() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        TBLLogger.d(TAG, "sendExceptionToKusto | Exception reported, response: " + response);
                        countDownLatch.countDown();
                    }

                    @Override
                    public void onError(HttpError error) {
                        TBLLogger.e(TAG, "sendExceptionToKusto | Exception not reported, error: " + error);
                        countDownLatch.countDown();
                    }
                });
            }
        });
    }

    @ACTIONS
    private int shouldSendCrashReportToKusto() {
        return ACTIONS.KUSTO;
    }

    /**
     * SOURCE retention makes this a compile-time marker for the int values; NOTHING is -1 so it
     * cannot clash with either handler action.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ACTIONS {
        int KUSTO = 0;
        int KIBANA = 1;
        int NOTHING = -1;
    }
}
