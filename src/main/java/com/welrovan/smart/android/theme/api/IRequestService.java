/*
 * Retrofit service with a single GET whose full address is given on each call; it returns the raw
 * response body.
 */
package com.welrovan.smart.android.theme.api;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface IRequestService {

    @GET
    Call<ResponseBody> loadUrl(@Url String url);
}
