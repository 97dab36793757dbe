/*
 * Sends blocking HTTP requests with OkHttp and returns the response body as text. get adds an
 * optional path suffix to a URL, and postForm sends name/value pairs as a URL-encoded form. Each
 * call builds its own client with a 30-second read timeout, and the methods share no state; the
 * constructor keeps nothing. Both methods run on the calling thread, so callers such as
 * ApiRequestTask run them on a worker thread.
 */
package com.selrelio.justvideodownload.utils;

import android.content.Context;
import android.util.Log;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class ApiClient {

  public ApiClient(Context context) {
  }

  public String get(String service, String parameters) throws IOException {
    OkHttpClient client = new OkHttpClient().newBuilder()
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    // An empty parameters string leaves the URL as given; otherwise a slash joins them, so
    // ".../list" with "id/7" becomes ".../list/id/7".
    if (!parameters.isEmpty())
      service = service + "/" + parameters;

    Log.e("query", service);
    Request request = new Request.Builder()
            .url(service)
            .addHeader("X-AUTH-TOKEN", "")
            .build();

    String body = "";
    // execute() blocks until the reply arrives, and IOException reaches the caller. The status
    // code is not checked, so an error page's body is returned like any other.
    body = client.newCall(request).execute().body().string();
    Log.e("Response", body);
    return body;
  }

  @SuppressWarnings("Duplicates")
  public String postForm(String url, ArrayList<RequestParam> params) throws IOException {
    OkHttpClient client = new OkHttpClient().newBuilder().readTimeout(30, TimeUnit.SECONDS)
            .build();
    Log.i("PARAMETERS", "PARAMETERS ::" + params);
    Log.e("PARAMETERS", "execMultiPartPostScriptJSON: " + client.readTimeoutMillis());

    FormBody.Builder formBody = new FormBody.Builder();
    // Fields are added in list order, and a repeated name becomes a repeated form field.
    for (RequestParam param : params) {
      String name = param.name;
      String value = param.value;
      formBody.add(name, value);

    }
    Request.Builder builder = new Request.Builder()
            .url(url)
            .addHeader("X-AUTH-TOKEN", "")
            .post(formBody.build());
    Request request = builder.build();

    Log.i("Registration Request::", request.toString());
    Response response = client.newCall(request).execute();
    Log.i("REGISTRATION RESPONSE::", response.toString());

    // The body is returned whatever the HTTP status.
    return response.body().string();
  }
}
