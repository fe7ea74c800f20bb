package com.fensatec.missions;

import android.os.Handler;
import android.text.TextUtils;

import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The one request/answer shape of every mission: form fields POSTed to FN_CGI_PREFIX + path on
 * FNContext's background thread, a JSON answer {"ret": int, "msg": String, "data": ...} handed to
 * the reply on the UI thread. ret 0 is success; a failed connection or an unreadable answer is an
 * error too (ret -1).
 */
public final class FNMissionClient {

    private static final String TAG = "FNMissionClient";
    private static final int TIMEOUT_MS = 15000;

    /** Answer of one mission, called on the UI thread; data is null unless ret is 0. */
    public interface Reply {
        void onAnswer(int ret, String msg, Object data);
    }

    private FNMissionClient() {
    }

    /**
     * Sends appid and uid, then the given fields. A null reply makes it fire-and-forget (the
     * answer is only logged).
     */
    public static void post(final String path, Map<String, String> fields, final Reply reply) {
        final Map<String, String> form = new LinkedHashMap<>();
        String appId = FNUtils.getApplicationMetaData("FN_APP_ID");
        form.put("appid", appId == null ? "" : appId);
        String uid = FNUserinfo.getInstance().FnUid;
        form.put("uid", uid == null ? "" : uid);
        if (fields != null) {
            form.putAll(fields);
        }
        FNContext fnContext = FNContext.getInstance();
        final Handler uiHandler = fnContext.getUiThreadHandler();
        fnContext.getBgThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                final Answer answer = exchange(path, form);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        FNLog.d(TAG, path + " >> ret:" + answer.ret + " msg:" + answer.msg);
                        if (reply != null) {
                            reply.onAnswer(answer.ret, answer.msg, answer.ret == 0 ? answer.data : null);
                        }
                    }
                });
            }
        });
    }

    private static final class Answer {
        final int ret;
        final String msg;
        final Object data;

        Answer(int ret, String msg, Object data) {
            this.ret = ret;
            this.msg = msg;
            this.data = data;
        }
    }

    /** One exchange with the backend; runs on the background thread. */
    private static Answer exchange(String path, Map<String, String> form) {
        // Read on every request, so the address follows the meta-data setting.
        String prefix = FNUtils.getApplicationMetaData("FN_CGI_PREFIX");
        if (TextUtils.isEmpty(prefix)) {
            return new Answer(-1, "FN_CGI_PREFIX is not set", null);
        }
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : form.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                String value = e.getValue() == null ? "" : e.getValue();
                body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
            FNLog.d(TAG, "post >> " + path + " " + body);
            conn = (HttpURLConnection) new URL(prefix + path).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            os.close();
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String text = in == null ? "" : readAll(in);
            JSONObject json;
            try {
                json = new JSONObject(text);
            } catch (Exception e) {
                return new Answer(-1, "HTTP " + status + ": unreadable answer", null);
            }
            return new Answer(json.optInt("ret", -1), json.optString("msg"), json.opt("data"));
        } catch (Exception e) {
            FNLog.e(TAG, "post >> " + path + " failed: " + e);
            return new Answer(-1, String.valueOf(e.getMessage()), null);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
