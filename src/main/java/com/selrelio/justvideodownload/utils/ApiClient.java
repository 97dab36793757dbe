package com.selrelio.justvideodownload.utils;

import android.content.Context;
import android.util.Log;

import j.d0;
import j.f0;
import j.h0;
import j.v;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class ApiClient {

  public ApiClient(Context context) {
  }

  /**
   * An empty parameters string leaves the URL unchanged. Otherwise it is joined with "/", so
   * "users" and "id/7" give "users/id/7".
   */
  public String get(String service, String parameters) throws IOException {
    d0 client = new d0().y()
            .L(30, TimeUnit.SECONDS)
            .a();

    if (!parameters.isEmpty())
      service = service + "/" + parameters;

    Log.e("query", service);
    f0 request = new f0.a()
            .i(service)
            .a("X-AUTH-TOKEN", "")
            .b();

    String body = "";
    // IOException propagates to the caller; ApiRequestTask catches it and reports it through
    // onError.
    body = client.z(request).i().i().k0();
    Log.e("Response", body);
    return body;
  }

  @SuppressWarnings("Duplicates")
  public String postMultipart(String url, ArrayList<RequestParam> params) throws IOException {
    d0 client = new d0().y().L(30, TimeUnit.SECONDS)
            .a();
    Log.i("PARAMETERS", "PARAMETERS ::" + params);
    Log.e("PARAMETERS", "execMultiPartPostScriptJSON: " + client.F());

    v.a multiPartBody = new v.a();
    for (RequestParam param : params) {
      String name = param.name;
      String value = param.value;
      multiPartBody.a(name, value);

    }
    f0.a builder = new f0.a()
            .i(url)
            .a("X-AUTH-TOKEN", "")
            .g(multiPartBody.b());
    f0 request = builder.b();

    Log.i("Registration Request::", request.toString());
    h0 body = client.z(request).i();
    Log.i("REGISTRATION RESPONSE::", body.toString());

    return body.i().k0();
  }
}
