/*
 * Runs one API call off the main thread and reports the outcome to a ResultCallback on the main
 * thread. execute checks connectivity, may show a progress dialog, and queues executeRequest on a
 * shared pool. executeRequest sends a GET path or a form POST through ApiClient, parses the JSON
 * reply, and picks either a data string or an error message. It then posts deliverResult to a
 * main-looper handler, which closes the dialog and calls onSuccess when data is non-null and
 * onError otherwise. When there is no network, nothing is sent and neither callback runs.
 */
package com.selrelio.justvideodownload.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selrelio.justvideodownload.R;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequestTask {

  /**
   * Every instance shares this pool. Because the queue is unbounded, the pool never grows past its
   * 10 core threads; further requests wait in the queue, so the 128 maximum and the 1-second idle
   * timeout never take effect.
   */
  private static final Executor THREAD_POOL = new ThreadPoolExecutor(
          10,
          128,
          1,
          TimeUnit.SECONDS,
          new LinkedBlockingQueue<>()
  );
  /**
   * Bound to the main looper, so deliverResult and the callbacks run on the UI thread.
   */
  Handler handler = new Handler(Looper.getMainLooper());
  private ArrayList<RequestParam> params = null;
  /**
   * Only dataKey can be changed, through the constructor; the other keys keep these values.
   */
  private String method, url, responseKey = "responce", messageKey = "message", dataKey = "data";
  private boolean showProgress = false;
  private ResultCallback resultCallback;
  private Context context;
  private ProgressDialog progressDialog;
  private JSONObject jsonObject = new JSONObject();

  /**
   * params, context and dataKey must be non-null. params is sized or iterated on both request
   * paths, context is used for logging and the dialog, and dataKey.isEmpty() is called on each
   * parsed reply.
   */
  public ApiRequestTask(String method, ArrayList<RequestParam> params, String url, ResultCallback resultCallback, boolean showProgress, Context context, String dataKey) {
    this.resultCallback = resultCallback;
    this.params = params;
    this.url = url;
    this.context = context;
    this.showProgress = showProgress;
    this.method = method;
    this.dataKey = dataKey;
  }

  /**
   * Returns false when context is null or when there is no active network, and execute then sends
   * nothing.
   */
  private boolean isNetworkAvailable() {
    boolean isNetwork = false;
    if (context != null) {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
      isNetwork = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
    return isNetwork;
  }

  private void executeRequest() {
    ApiClient apiClient = new ApiClient(context);
    String data = null;
    String error = "";

    // Perform network operations on the background thread
    try {
      String response;
      // The method must be exactly "GET"; any other value is sent as a form POST.
      if (method.equals("GET")) {
        StringBuilder param = new StringBuilder();
        String parametersList = "";
        // With an empty list, parametersList stays empty, so ApiClient.get uses the URL unchanged.
        if (params.size() > 0) {
          int i;
          for (i = 0; i < params.size(); i++) {
            // URLEncoder turns spaces into "+", which is rewritten to "%20" for path use, so "a b"
            // becomes "a%20b". Names are appended without encoding.
            param.append("/" + params.get(i).name + "/" + URLEncoder.encode(params.get(i).value, "UTF-8").replace("+", "%20"));
          }
          // Example: params (id, 7) and (page, 2) give "/id/7/page/2", trimmed to "id/7/page/2".
          // Values are encoded as one path segment each, so a link's "/" becomes "%2F".
          parametersList = param.toString().substring(1);
        }
        response = apiClient.get(url, parametersList);
        Log.e(context.toString(), method);
      } else {
        response = apiClient.postForm(url, params);
        Log.e(context.toString(), "POST");
      }
      Log.e(context.toString(), response);
      // A reply that is not a JSON object throws JSONException, which the catch below turns into
      // an onError call.
      jsonObject = new JSONObject(response);
      // Only an explicit false under responseKey counts as an error. Its message text becomes the
      // error and data stays null. If responseKey is missing, processing falls through to the data
      // branch.
      if (jsonObject.has(responseKey) && !jsonObject.getBoolean(responseKey)) {
        error = jsonObject.getString(messageKey);
      } else {
        // With an empty dataKey, the whole object is returned. If dataKey is present, its value is
        // returned as a string, for example {"responce":true,"data":{"x":1}} gives {"x":1}.
        // Otherwise the responseKey flag is returned as "true" or "false", and if that key is also
        // missing, getBoolean throws and onError follows.
        data = dataKey.isEmpty() ? jsonObject.toString() :
                jsonObject.has(dataKey) ? jsonObject.getString(dataKey) : jsonObject.getBoolean(responseKey) + "";
      }

      // The lambda below needs effectively final copies.
      String finalData = data;
      String finalError = error;

      handler.post(() -> {
        // Updates UI using the handler on the main thread
        deliverResult(finalData, finalError);
      });

    } catch (JSONException | IOException e) {
      error = e.getMessage();
      e.printStackTrace();

      // Each call that can throw runs before data is assigned, so finalData is null here and
      // deliverResult reports onError with the exception message.
      String finalData = data;
      handler.post(() -> {
        // Updates UI using the handler on the main thread
        deliverResult(finalData, e.getMessage());
      });

    }

  }

  /**
   * Any exception from dismiss is ignored, and the finally block clears the reference either way,
   * so a later execute starts with no dialog.
   */
  private void deliverResult(String result, String errorMessage) {
    try {
      if (progressDialog != null && progressDialog.isShowing())
        progressDialog.dismiss();
    } catch (Exception ignored) {
    } finally {
      progressDialog = null;
    }

    // A null result means failure. Any non-null result, even an empty string, is a success.
    if (result != null) {
      resultCallback.onSuccess(result);
    } else {
      resultCallback.onError(errorMessage);
    }
  }

  /**
   * Each call queues a new request on the same instance. The dialog is shown before queueing, so
   * it is on screen while the request runs.
   */
  public void execute() {
    if (isNetworkAvailable()) {
      if (showProgress)
        progressDialog = ProgressDialog.show(context, "",
                context.getResources().getString(R.string.process_with_data), true);
      THREAD_POOL.execute(this::executeRequest);
    } else {
      // Only a dialog left from an earlier execute can be showing here. Neither callback is
      // invoked on this path.
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
        progressDialog = null;
      }
    }
  }

  /**
   * Both methods are called on the main thread, and exactly one of them runs for each request that
   * was queued.
   */
  public interface ResultCallback {
    void onSuccess(String result);

    void onError(String errorMessage);
  }

}
