package com.dalrevel.elbenix.caramel;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.caramelads.sdk.a_2;
import com.caramelads.sdk.b_2;
import com.caramelads.sdk.c_2;

import java.util.Random;

// Interstitial Ad Scheduler
public class AdScheduler {

  /**
   * Delay before the first ad once a load is ready. Later ads wait between minDelayMs and
   * maxDelayMs, which is 2.5 to 4 minutes.
   */
  private static final int firstDelayMs = 1000;
  private static final int minDelayMs = 150000;
  private static final int maxDelayMs = 240000;
  /**
   * Span of the random part of the delay. nextInt(delayRangeMs + 1) gives 0..90000, so delays land
   * in 150000..240000 ms inclusive.
   */
  private static final int delayRangeMs = (maxDelayMs - minDelayMs);
  /**
   * These flags are static, so every instance shares them. Only the first ready callback in the
   * process gets the short first delay.
   */
  private static boolean firstLoad = true;
  private static boolean ready = false;
  private static boolean started = false;
  private static int nextDelayMs;
  private static Random random;
  private Context context;
  /**
   * The Handler binds to the looper of the thread that builds this object, so the runnable runs on
   * that thread.
   */
  private Handler handler = new Handler();
  /** Uptime at which the posted show runs, 0 when none is pending. */
  private long showAtMs;
  private Runnable showAdRunnable = new Runnable() {

    @Override
    public void run() {
      showAtMs = 0;
      // The context must be an Activity. Every callback and this runnable cast it without
      // checking.
      b_2.a((Activity) context);
    }
  };

  /** Posts the show after delayMs and notes when it is due. */
  private void postShow(long delayMs) {
    showAtMs = SystemClock.uptimeMillis() + delayMs;
    handler.postDelayed(showAdRunnable, delayMs);
  }

  // Constructor
  public AdScheduler(Context context) {
    this.context = context;
    initSdk();
    random = new Random();
  }

  // Initialize the Caramel SDK
  private void initSdk() {

    b_2.b(context);

    b_2.d(new a_2() {
      @Override
      public void a() {
        // Schedule the next ad after a random delay
        if (!((Activity) context).isFinishing()) {
          // No new ad is scheduled once the activity is finishing.
          nextDelayMs = minDelayMs + random.nextInt(delayRangeMs + 1);
          postShow(nextDelayMs);
        }
        Log.d("###", "SDK is failed");
      }

      @Override
      public void b() {

        (new c_2.a_2()).d(context).c().a().a();

        // Ad Ready to Show: the first one shortly, later ones after a random delay
        if (!((Activity) context).isFinishing()) {
          if (firstLoad) {
            postShow(firstDelayMs);
            firstLoad = false;
          } else {
            nextDelayMs = minDelayMs + random.nextInt(delayRangeMs + 1);
            postShow(nextDelayMs);
          }
        }
        Log.d("###", "SDK is ready");
      }

      @Override
      public void c() {
        // Schedule the next ad after a random delay
        if (!((Activity) context).isFinishing()) {
          nextDelayMs = minDelayMs + random.nextInt(delayRangeMs + 1);
          postShow(nextDelayMs);
        }
      }

      @Override
      public void d() {
        // Schedule the next ad after a random delay
        if (!((Activity) context).isFinishing()) {
          nextDelayMs = minDelayMs + random.nextInt(delayRangeMs + 1);
          postShow(nextDelayMs);
        }
        Log.d("###", "SDK is loaded");
      }

      @Override
      public void e() {
        Log.d("###", "SDK is closed");
      }

      @Override
      public void f() {
        Log.d("###", "SDK is clicked");
      }

      @Override
      public void g() {
        Log.d("###", "SDK is opened");
      }
    });
  }

  // Show the Interstitial Ad if the SDK reports one
  public static void showAd() {
    if (b_2.c()) {
      b_2.f();
    }
  }

  /**
   * The runnable and the callbacks read this field when they run, so a new context takes effect
   * for ads scheduled earlier. A pending show, also one taken off by release, is posted again at
   * its time, but no sooner than the first delay from now.
   */
  public void setContext(Context context) {
    this.context = context;
    if (showAtMs != 0) {
      handler.removeCallbacks(showAdRunnable);
      handler.postAtTime(showAdRunnable, Math.max(showAtMs, SystemClock.uptimeMillis() + firstDelayMs));
    }
  }

  /**
   * Called when an activity is destroyed: a show pending for it comes off the handler, so the
   * finished activity is not held by the queue or passed to the SDK.
   */
  public void release(Activity activity) {
    if (context == activity) {
      handler.removeCallbacks(showAdRunnable);
    }
  }

}
