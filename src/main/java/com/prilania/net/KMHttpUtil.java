package com.prilania.net;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.prilania.common.KMLog;
import com.brabevia.kmlib.kmcommon.net.KMException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * HTTP Send/Receive Utilities
 */
@SuppressWarnings("deprecation")
public class KMHttpUtil {
    /**
     * Constant for log
     */
    public static final KMLog Log = KMLog.getLog("KMHttpUtil");

    /**
     * Applies only to establishing the connection (30 000 ms); no read timeout is set, so a
     * stalled response can block the worker thread.
     */
    public static final int CONNECT_TIMEOUT = 30 * 1000;

    protected final static int WhatRequestSuccess = 1;

    protected final static int WhatRequestFailed = 2;

    public static final String HTTPMETHOD_GET = "GET";

    public static final String HTTPMETHOD_POST = "POST";

    /**
     * Handler for callback while using {@link #asyncRequest(String, String, Map, RequestListener)} and
     * {@link #asyncRequest(String, RequestListener)}.
     */
    @SuppressLint("HandlerLeak")
    private static Handler handler;

    /**
     * The callback listener.
     */
    private static RequestListener listener;

    /**
     * Callback for HTTP request.
     */
    public interface RequestListener {
        /**
         * @param response
         *            the response text.
         */
        public void onSuccess(String response);

        /**
         * @param failedCode
         *            the failed code.
         * @param errorMessage
         *            the error message.
         */
        public void onFailed(int failedCode, String errorMessage);
    }

    /**
     * Handle message for Handler's callback.
     * 
     * @param msg
     *            the message.
     * @return true identify the message was handled.
     */
    protected static boolean handleAsyncMessage(Message msg) {
        // Returns false for any "what" other than the two request codes, so the Handler may handle
        // other messages itself.
        boolean result = false;

        switch (msg.what) {
        case WhatRequestSuccess:
            onSuccess((String) msg.obj);
            result = true;
            break;
        case WhatRequestFailed:
            // arg1 carries the HTTP status code for KMException failures; for IOException failures
            // it is 0, because obtainMessage(what, obj) leaves arg1 unset.
            onFailed(msg.arg1, (String) msg.obj);
            result = true;
            break;
        }

        return result;
    }

    /**
     * Callback for HTTP request successfully.
     * 
     * @param ret
     *            the response text.
     */
    protected static void onSuccess(String ret) {
        // Reads the shared static listener at dispatch time, so the callback goes to whichever
        // listener the most recent asyncRequest call stored.
        if (KMHttpUtil.listener != null) {
            KMHttpUtil.listener.onSuccess(ret);
        }
    }

    /**
     * Callback for HTTP request failed.
     * 
     * @param failedCode
     *            the failed code.
     * @param errorMessage
     *            the error message.
     */
    protected static void onFailed(int failedCode, String errorMessage) {
        if (KMHttpUtil.listener != null) {
            KMHttpUtil.listener.onFailed(failedCode, errorMessage);
        }
    }

    /**
     * Send HTTP request through a new thread. The response would be sent through the listener if the request has done.
     * 
     * @param httpUrl
     *            the URL.
     * @param listener
     *            the listener.
     */
    public static void asyncRequest(String httpUrl, RequestListener listener) {
        asyncRequest(httpUrl, HTTPMETHOD_GET, null, listener);
    }

    /**
     * Send HTTP request through a new thread. The response would be sent through the listener if the request has done.
     * 
     * @param httpUrl
     *            the URL.
     * @param requestMethod
     *            the request method, such as KMHttpUtil.HTTPMETHOD_GET, or KMHttpUtil.HTTPMETHOD_POST.
     * @param params
     *            the parameters that contained in request body, it is useful for HTTPMETHOD_POST.
     * @param listener
     *            the listener.
     */
    public static void asyncRequest(final String httpUrl, final String requestMethod, final Map<String, String> params, final RequestListener listener) {
        // Listener and handler are static, so each call replaces those set by any earlier call.
        KMHttpUtil.listener = listener;
        // The no-argument Handler binds to the calling thread's Looper, so asyncRequest must be
        // called on a thread with a Looper, and both callbacks run on that thread.
        KMHttpUtil.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                KMHttpUtil.handleAsyncMessage(msg);
            }
        };

        new Thread() {
            @Override
            public void run() {
                InputStream inStream = null;
                try {
                    // A method other than GET or POST leaves inStream null, and then no message is
                    // posted at all.
                    if (requestMethod.equalsIgnoreCase(HTTPMETHOD_GET)) {
                        inStream = KMHttpUtil.sendGetRequest(httpUrl, params);
                    } else if (requestMethod.equalsIgnoreCase(HTTPMETHOD_POST)) {
                        inStream = KMHttpUtil.sendPostRequest(httpUrl, params);
                    }

                    if (inStream != null) {
                        String result = KMHttpUtil.readString(inStream);
                        // On success the result is always a String. readString returns "" rather
                        // than null when reading fails, so onSuccess may receive an empty body.
                        KMHttpUtil.handler.sendMessage(KMHttpUtil.handler.obtainMessage(WhatRequestSuccess, result));
                    }
                } catch (KMException e) {
                    Log.i("KMHttpUtil.asyncRequest() failed for " + e.getMessage());
                    e.printStackTrace();
                    KMHttpUtil.handler.sendMessage(KMHttpUtil.handler.obtainMessage(WhatRequestFailed, e.getStatusCode(), 0, e.getMessage()));
                } catch (IOException e) {
                    Log.e("KMHttpUtil.asyncRequest() failed for " + e.getMessage());
                    e.printStackTrace();
                    KMHttpUtil.handler.sendMessage(KMHttpUtil.handler.obtainMessage(WhatRequestFailed, e.getMessage()));
                }
            }
        }.start();
    }

    /**
     * Send HTTP request using GET.
     * 
     * @param path
     *            the API
     * @param params
     *            the parameters that contained in URL address.
     * @return the input stream.
     * @throws KMException
     *            when HTTP response is not OK.
     * @throws IOException
     *            when getting the response spots problems.
     */
    public static InputStream sendGetRequest(String path, Map<String, String> params) throws KMException, IOException {
        // Encoded parameters are joined to the path with '&'. The path is used as given, and the
        // query string is added only when the map is non-empty.
        String strData = encodeParameters(params);

        StringBuilder sbData = new StringBuilder(path);
        if (!TextUtils.isEmpty(strData)) {
            sbData.append('&').append(strData);
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(sbData.toString()).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setRequestMethod(HTTPMETHOD_GET);
        // getResponseCode() opens the connection implicitly. Only exactly 200 counts as success,
        // so other 2xx codes also raise KMException with the status code.
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            return conn.getInputStream();
        }
        throw new KMException(conn.getResponseMessage(), conn.getResponseCode());
    }

    /**
     * Send HTTP request using POST.
     * 
     * @param path
     *            the API.
     * @param params
     *            the parameters that contained in request body.
     * @return the input stream.
     * @throws KMException
     *            when HTTP response is not OK.
     * @throws IOException
     *            when getting the response spots problems.
     */
    public static InputStream sendPostRequest(String path, Map<String, String> params) throws KMException, IOException {
        String strData = encodeParameters(params);
        // URLEncoder output is ASCII only, so the byte length matches the character length used
        // for Content-Length.
        byte[] data = strData.getBytes();

        HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setRequestMethod(HTTPMETHOD_POST);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Content-Length", String.valueOf(data.length));

        // The body must be written before getResponseCode(), because asking for the response
        // completes the request.
        OutputStream outStream = conn.getOutputStream();
        outStream.write(data);

        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            return conn.getInputStream();
        }
        throw new KMException(conn.getResponseMessage(), conn.getResponseCode());
    }

    /**
     * Encoded parameters from a dictionary to URL format, such as first=1&second=2.
     * 
     * @param params
     *            the parameters dictionary.
     * @return the encoded parameters, or an empty string when there are none.
     * @throws UnsupportedEncodingException
     */
    public static String encodeParameters(Map<String, String> params) throws UnsupportedEncodingException {
        String result = "";

        if (params != null && params.size() > 0) {
            StringBuilder sbResult = new StringBuilder();
            Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
            Map.Entry<String, String> entry = null;

            while (iterator.hasNext()) {
                entry = iterator.next();
                // The single-argument URLEncoder.encode uses the platform default charset, which
                // is why deprecation warnings are suppressed. Example: {a="1 2", b="x"} gives
                // "a=1+2&b=x", in map iteration order.
                sbResult.append(URLEncoder.encode(entry.getKey()));
                sbResult.append("=");
                sbResult.append(URLEncoder.encode(entry.getValue()));
                sbResult.append("&");
            }

            // Drops the trailing '&' appended after the last pair. The map is known to be
            // non-empty here, so there is always one to remove.
            sbResult.deleteCharAt(sbResult.length() - 1);
            result = sbResult.toString();
        }

        return result;
    }

    /**
     * Read data from the input stream to byte[].
     * 
     * @param inStream
     *            the input stream.
     * @return data when success, otherwise null.
     */
    public static byte[] readByteArray(InputStream inStream) {
        if (inStream == null) {
            return null;
        }
        byte[] buf = null;

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len = 0;
        try {
            // Copies in 4096-byte chunks until end of stream, whatever the total length.
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            // The input stream is closed only when reading succeeds. On IOException it is left
            // open and null is returned.
            inStream.close();
            buf = outStream.toByteArray();
            outStream.close();
        } catch (IOException e) {
            Log.e("KMHttpUtil.readByteArray() failed for " + e.getMessage());
            e.printStackTrace();
            buf = null;
        }

        return buf;
    }

    /**
     * Read data from the input stream to string.
     * 
     * @param inStream
     *            the input stream.
     * @return the text read, or an empty string when reading failed.
     */
    public static String readString(InputStream inStream) {
        byte[] buf = readByteArray(inStream);

        String res = "";
        if (buf == null) {
            return res;
        }
        // Decodes with the platform default charset, whatever charset the server declared.
        res = new String(buf);

        return res;
    }
}
