// Stand-in for the Wialon SDK (not served by any registry): a small working replacement with the members this app calls.
package com.wialon.remote;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wialon.core.Session;
import com.wialon.remote.handlers.ResponseHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * POST {baseUrl}/wialon/ajax.html?svc=..&sid=.. with form field "params"; handlers run on executor threads.
 * {"error":N} gives onFailure(N, null); transport or parse trouble gives onFailure(6, exception).
 */
public class RemoteHttpClient {
    private static final RemoteHttpClient instance = new RemoteHttpClient();

    private final OkHttpClient http = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build();
    private final ExecutorService executor = Executors.newCachedThreadPool(daemonThreads("wialon-sdk"));
    private final ThreadLocal<List<Queued>> batch = new ThreadLocal<>();

    private static final class Queued {
        final String svc;
        final JsonElement params;
        final ResponseHandler handler;

        Queued(String svc, JsonElement params, ResponseHandler handler) {
            this.svc = svc;
            this.params = params;
            this.handler = handler;
        }
    }

    public static RemoteHttpClient getInstance() { return instance; }

    public void remoteCall(String svc, JsonElement params, ResponseHandler handler) {
        remoteCall(svc, params == null ? "{}" : Session.getInstance().getGson().toJson(params), handler);
    }

    public void remoteCall(String svc, String params, ResponseHandler handler) {
        String body = params == null ? "{}" : params;
        List<Queued> queue = batch.get();
        if (queue == null) {
            async(() -> postSync(ajaxUrl(svc), Collections.singletonMap("params", body)), handler);
            return;
        }
        try {
            queue.add(new Queued(svc, new JsonParser().parse(body), handler));
        } catch (RuntimeException e) {
            fail(handler, 4, null);
        }
    }

    public boolean startBatch() {
        if (batch.get() != null) return false;
        batch.set(new ArrayList<Queued>());
        return true;
    }

    /** Sends this thread's queue as core/batch: each queued handler gets its element in order, then the batch handler. */
    public boolean finishBatch(ResponseHandler handler) {
        List<Queued> queue = batch.get();
        batch.remove();
        if (queue == null || queue.isEmpty()) {
            executor.execute(() -> succeedNow(handler, "[]"));
            return queue != null;
        }
        JsonArray calls = new JsonArray();
        for (Queued q : queue) {
            JsonObject call = new JsonObject();
            call.addProperty("svc", q.svc);
            call.add("params", q.params);
            calls.add(call);
        }
        executor.execute(() -> {
            String answer;
            JsonElement parsed;
            try {
                answer = postSync(ajaxUrl("core/batch"), Collections.singletonMap("params", calls.toString()));
                parsed = new JsonParser().parse(answer);
            } catch (IOException | RuntimeException e) {
                failBatch(queue, handler, 6, e);
                return;
            }
            int error = errorOf(parsed);
            if (error != 0 || !parsed.isJsonArray() || parsed.getAsJsonArray().size() != queue.size()) {
                failBatch(queue, handler, error != 0 ? error : 3, null);
                return;
            }
            for (int i = 0; i < queue.size(); i++) {
                JsonElement result = parsed.getAsJsonArray().get(i);
                int code = errorOf(result);
                if (code != 0) {
                    failNow(queue.get(i).handler, code, null);
                } else {
                    succeedNow(queue.get(i).handler, result.toString());
                }
            }
            succeedNow(handler, answer);
        });
        return true;
    }

    public void get(String url, ResponseHandler handler) {
        async(() -> execute(new Request.Builder().url(url).get().build(), http), handler);
    }

    public void upload(String svc, Map<String, String> form, String fileField, File file, int timeoutMs,
                       ResponseHandler handler) {
        async(() -> {
            String url = ajaxUrl(svc);
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> e : form.entrySet()) body.addFormDataPart(e.getKey(), e.getValue());
            body.addFormDataPart(fileField, file.getName(),
                    RequestBody.create(MediaType.parse("application/octet-stream"), file));
            OkHttpClient client = timeoutMs <= 0 ? http : http.newBuilder()
                    .readTimeout(timeoutMs, TimeUnit.MILLISECONDS).writeTimeout(timeoutMs, TimeUnit.MILLISECONDS).build();
            return execute(new Request.Builder().url(url).post(body.build()).build(), client);
        }, handler);
    }

    public String postSync(String url, Map<String, String> form) throws IOException {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> e : form.entrySet()) body.add(e.getKey(), e.getValue());
        return execute(new Request.Builder().url(url).post(body.build()).build(), http);
    }

    public static HttpUrl.Builder url(String path) {
        String base = Session.getInstance().getBaseUrl();
        HttpUrl url = base == null ? null : HttpUrl.parse(base);
        if (url == null) throw new IllegalStateException("session is not initialized with a valid base URL");
        return url.newBuilder().addPathSegments(path);
    }

    public static String ajaxUrl(String svc) {
        HttpUrl.Builder url = url("wialon/ajax.html").addQueryParameter("svc", svc);
        String sid = Session.getInstance().getId();
        if (sid != null) url.addQueryParameter("sid", sid);
        return url.build().toString();
    }

    /** A JSON object from key/value pairs; null values are left out. */
    public static JsonObject params(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                o.add((String) keyValues[i], Session.getInstance().getGson().toJsonTree(keyValues[i + 1]));
            }
        }
        return o;
    }

    public static ThreadFactory daemonThreads(String name) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    public void fail(ResponseHandler handler, int code, Throwable error) {
        executor.execute(() -> failNow(handler, code, error));
    }

    private void async(Callable<String> job, ResponseHandler handler) {
        executor.execute(() -> {
            String answer;
            JsonElement parsed;
            try {
                answer = job.call();
                parsed = new JsonParser().parse(answer);
            } catch (Exception e) {
                failNow(handler, 6, e);
                return;
            }
            int error = errorOf(parsed);
            if (error != 0) {
                failNow(handler, error, null);
            } else {
                succeedNow(handler, answer);
            }
        });
    }

    private static String execute(Request request, OkHttpClient client) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " from " + request.url());
            return response.body() == null ? "" : response.body().string();
        }
    }

    private static void failBatch(List<Queued> queue, ResponseHandler handler, int code, Throwable error) {
        for (Queued q : queue) failNow(q.handler, code, error);
        failNow(handler, code, error);
    }

    private static int errorOf(JsonElement answer) {
        JsonElement error = answer != null && answer.isJsonObject() ? answer.getAsJsonObject().get("error") : null;
        if (error == null || !error.isJsonPrimitive()) return 0;
        try {
            return error.getAsInt();
        } catch (NumberFormatException e) {
            return 6;
        }
    }

    private static void succeedNow(ResponseHandler handler, String answer) {
        try {
            if (handler != null) handler.onSuccess(answer);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static void failNow(ResponseHandler handler, int code, Throwable error) {
        try {
            if (handler != null) handler.onFailure(code, error);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
