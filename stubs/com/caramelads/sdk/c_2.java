// Stand-in for the Caramel ads SDK's ad request and its builder (the SDK is not served): the
// calls AdScheduler makes, and no more. The request does nothing.
package com.caramelads.sdk;

import android.content.Context;

public class c_2 {

	public void a() {
	}

	public static class a_2 {

		public a_2 d(Context context) {
			return this;
		}

		public a_2 c() {
			return this;
		}

		public c_2 a() {
			return new c_2();
		}
	}
}
