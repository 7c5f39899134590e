/*
 * Sends one event report: it builds an EventRequest from a type code and text, asks ApiClient for
 * a call and queues it asynchronously. Any throwable is printed rather than rethrown.
 */
package api;

import model.ReportResult;
import network.ApiCallback;
import network.ApiClient;
import requests.EventRequest;
import retrofit2.Call;
import retrofit2.t_2;

public class EventReporter {

    public static void sendEvent(int type, String info) {
        try {

            EventRequest request = new EventRequest(type, info);
            Call<ApiResponse<ReportResult>> call = ApiClient.reportEvent(request);

            // Execute the request asynchronously
            if (call != null) {
                // Skipped when ApiClient returns null; the empty onResult discards whatever reply
                // arrives.
                call.enqueue(new ApiCallback<ReportResult>() {
                    @Override
                    protected void onResult(ApiResponse<ReportResult> response, t_2 raw) {
                    }
                });
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
