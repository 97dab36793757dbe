/*
 * Checks ApiRequestTask against a local mock server. Each test queues one canned answer, and run
 * sends a single form parameter by POST and verifies the request the server recorded. It then
 * waits until one of the two callback fields is filled, and the test checks which one it was and
 * its text.
 */
package com.selrelio.justvideodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import org.robolectric.RuntimeEnvironment;

import com.selrelio.justvideodownload.utils.ApiRequestTask;
import com.selrelio.justvideodownload.utils.RequestParam;

import java.util.ArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The catalogue request: a form POST whose JSON answer reaches onSuccess, or its message onError. */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTaskTest {
    private MockWebServer server;
    /**
     * JUnit makes a new instance for each test, so both fields start out null and the wait in run
     * ends with the current test's callback.
     */
    private String success, error;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, shut down in tearDown, so the queued answers of one test never
        // reach another.
        server = TestUtil.localServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void run(String body) throws Exception {
        // Exactly one answer is queued, and it goes to the task's single request.
        server.enqueue(new MockResponse().setBody(body));
        RequestParam p = new RequestParam();
        p.name = "lang";
        p.value = "english";
        ArrayList<RequestParam> params = new ArrayList<>();
        params.add(p);
        new ApiRequestTask("POST", params, server.url("/apps.json").toString(), new ApiRequestTask.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                success = result;
            }

            @Override
            public void onError(String errorMessage) {
                error = errorMessage;
            }
        }, false, RuntimeEnvironment.getApplication(), "").execute();
        // takeRequest blocks until the task's request has arrived, so the method and the form body
        // can be checked before the callback is waited for.
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        // A single name/value pair gives the URL-encoded form body "lang=english".
        assertEquals("lang=english", request.getBody().readUtf8());
        // The callback may come on another thread after execute returns; waitFor returns once
        // either field is set.
        TestUtil.waitFor(() -> success != null || error != null);
    }

    @Test
    public void jsonAnswerGoesToOnSuccess() throws Exception {
        run("{\"data\":{\"english\":[]},\"allow_youtube\":true}");
        // The body reaches onSuccess unchanged, as the same string.
        assertEquals("{\"data\":{\"english\":[]},\"allow_youtube\":true}", success);
        assertNull(error);
    }

    @Test
    public void refusedAnswerGivesItsMessageToOnError() throws Exception {
        // An answer whose "responce" field is false counts as a refusal. Its "message" goes to
        // onError, and onSuccess is never called.
        run("{\"responce\":false,\"message\":\"no data\"}");
        assertEquals("no data", error);
        assertNull(success);
    }
}
