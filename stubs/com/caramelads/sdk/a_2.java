// Stand-in for the Caramel ads SDK's listener (the SDK is not served): the calls AdScheduler
// makes, and no more. This stand-in never calls any of them.
package com.caramelads.sdk;

public interface a_2 {
	void a();
	void b();
	void c();
	void d();
	void e();
	void f();
	void g();
}
