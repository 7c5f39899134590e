// Stand-in for the Caramel ads SDK's entry point (the SDK is not served): the calls AdScheduler
// makes, and no more. No ad is ever ready, no listener callback ever fires, nothing is shown.
package com.caramelads.sdk;

import android.app.Activity;
import android.content.Context;

public class b_2 {

	public static void b(Context context) {
	}

	public static void d(a_2 listener) {
	}

	public static void a(Activity activity) {
	}

	public static boolean c() {
		return false;
	}

	public static void f() {
	}
}
