/*
 * Declares the HTTP endpoints as a Retrofit interface. The two GETs take no arguments, and the
 * four POSTs send their request object as the body. Each method returns a Call whose payload type
 * is wrapped in ApiResponse.
 */
package api;

import model.ReportResult;
import requests.ClickRequest;
import requests.EventRequest;
import requests.SelectRequest;
import requests.ShownRequest;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface ApiService {
    @GET("check")
    Call<ApiResponse<CheckData>> check();

    @GET("config")
    Call<ApiResponse<ConfigData>> fetchConfig();

    /**
     * All three report endpoints share ReportResult as their payload type.
     */
    @POST("report/event")
    Call<ApiResponse<ReportResult>> reportEvent(@Body EventRequest request);

    @POST("select")
    Call<ApiResponse<SelectData>> selectOption(@Body SelectRequest request);

    @POST("report/click")
    Call<ApiResponse<ReportResult>> reportClick(@Body ClickRequest request);

    @POST("report/shown")
    Call<ApiResponse<ReportResult>> reportShown(@Body ShownRequest request);
}
