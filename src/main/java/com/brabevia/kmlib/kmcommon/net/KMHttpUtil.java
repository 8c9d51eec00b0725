/*
 * Runs HTTP GET, POST and file downloads on a background thread and reports the results through a
 * Handler to a single RequestListener. Each async call replaces the shared static handler and
 * listener, so messages from a request that is still running reach whichever listener was set
 * last. The worker opens the connection with sendGetRequest or sendPostRequest, which throw
 * KMException for any status other than 200. It then reads the body into a string or streams it
 * into a file, posting progress, success or failure messages.
 */
package com.brabevia.kmlib.kmcommon.net;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.brabevia.kmlib.kmcommon.common.KMLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public class KMHttpUtil {
    public final static KMLog Log = KMLog.getLog("KMHttpUtil");
    public final static String HTTPMETHOD_GET = "GET";
    public final static String HTTPMETHOD_POST = "POST";

    /**
     * Connection timeout in milliseconds, which is 30 seconds; only the connect phase gets a
     * timeout here.
     */
    public final static int CONNECT_TIMEOUT = 30000;
    /**
     * The "what" codes that worker threads post to m_handler; handleAsyncMessage dispatches on
     * them.
     */
    protected final static int WhatRequestSuccess = 1;
    protected final static int WhatRequestFailed = 2;
    protected final static int WhatRequestProgress = 3;

    /**
     * Callbacks run on the thread that owns the Handler's Looper. onProgress receives the bytes
     * read so far and the Content-Length, which is -1 when the server sends none.
     */
    public interface RequestListener {
        void onProgress(long progress, long max);

        void onSuccess(String respondstr);

        void onFailed(int failCode, String failMessage);
    }

    /**
     * Shared by every async call; workers read m_handler at the moment they send, so they post
     * through whichever handler is current then.
     */
    @SuppressLint("HandlerLeak")
    private static Handler m_handler = null;
    private static RequestListener m_listener = null;

    /**
     * A failure message carries the status code in arg1 and the text in obj; IOException messages
     * are built without arg1, so it stays 0. A success message carries the body string, and a
     * progress message carries byte counts in arg1 and arg2. Returns false for an unknown what
     * code.
     */
    protected static boolean handleAsyncMessage(Message msg) {
        boolean handled = true;
        switch (msg.what) {
            case WhatRequestFailed:
                onFailed(msg.arg1, (String) msg.obj);
                break;
            case WhatRequestSuccess:
                onSuccess((String) msg.obj);
                break;
            case WhatRequestProgress:
                onProgress(msg.arg1, msg.arg2);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * This forwarder and the two below drop the event silently when no listener is set.
     */
    protected static void onSuccess(String respondstr) {
        if (m_listener != null)
            m_listener.onSuccess(respondstr);
    }

    protected static void onFailed(int failCode, String message) {
        if (m_listener != null)
            m_listener.onFailed(failCode, message);
    }

    protected static void onProgress(long bytesWritten, long totalSize) {
        if (m_listener != null)
            m_listener.onProgress(bytesWritten, totalSize);
    }

    //get
    public static void asyncRequest(final String url, RequestListener listener) {
        // Shorthand for a GET with no parameters.
        asyncRequest(url, HTTPMETHOD_GET, null, listener);
    }

    //get或post
    @SuppressLint("HandlerLeak")
    public static void asyncRequest(final String url, final String requestMethod, final Map<String, String> params, RequestListener listener) {
        // new Handler() binds to the calling thread's Looper, so the caller must be a thread that
        // has one, such as the main thread; all callbacks then run there.
        m_listener = listener;
        m_handler = new Handler() {
            public void handleMessage(Message msg) {
                handleAsyncMessage(msg);
            }
        };//end Handler

        new Thread() {
            public void run() {
                try {
                    RequestInfo reqinfo = null;
                    // With any method other than GET or POST, reqinfo stays null and no message is
                    // sent, so the listener never hears back.
                    if (requestMethod.equalsIgnoreCase(HTTPMETHOD_GET))
                        reqinfo = sendGetRequest(url, params);
                    else if (requestMethod.equalsIgnoreCase(HTTPMETHOD_POST))
                        reqinfo = sendPostRequest(url, params);

                    if (reqinfo != null) {
                        // Buffers the whole body in memory and decodes it with the platform
                        // default charset; if the read fails, readString returns "" and the
                        // request is still reported as a success.
                        String json = readString(reqinfo.stream);
                        m_handler.sendMessage(m_handler.obtainMessage(WhatRequestSuccess, json));
                    }
                } catch (KMException ee) {
                    Log.i("KMHttpUtil.asyncRequest() failed for " + ee.getMessage());
                    ee.printStackTrace();
                    // HTTP errors report the server's status code as failCode and its reason
                    // phrase as the message.
                    m_handler.sendMessage(m_handler.obtainMessage(WhatRequestFailed, ee.getStatusCode(), 0, ee.getMessage()));
                } catch (IOException eio) {
                    Log.e("KMHttpUtil.asyncRequest() failed for " + eio.getMessage());
                    eio.printStackTrace();
                    // I/O errors such as a timeout or an unreachable host arrive with failCode 0.
                    m_handler.sendMessage(m_handler.obtainMessage(WhatRequestFailed, eio.getMessage()));
                }
            }
        }.start();
    }

    //下载
    @SuppressLint("HandlerLeak")
    public static void asyncDownload(final String url, final String fdir, final String fname, RequestListener listener) {
        m_listener = listener;
        m_handler = new Handler() {
            public void handleMessage(Message msg) {
                handleAsyncMessage(msg);
            }
        };//end Handler
        new Thread() {
            public void run() {
                try {
                    // Downloads always use GET with no parameters; a non-200 response throws
                    // before any directory or file is created.
                    RequestInfo reqInfo = sendGetRequest(url, null);
                    InputStream inStream = reqInfo.stream;
                    File file = new File(fdir);
                    // If the directory cannot be made, the FileOutputStream below throws, and the
                    // IOException is reported as a failure.
                    if (!file.exists())
                        file.mkdirs();//如果不存在,创建目录

                    //文件的绝对路径
                    String fpath = fdir + "/" + fname;
                    // Creates the target file, or truncates an existing file of the same name.
                    FileOutputStream outStream = new FileOutputStream(fpath);

                    byte[] buffer = new byte[4096];
                    int num = 0;
                    while (true) {
                        int length = inStream.read(buffer);
                        if (length == -1) // 代表全部都已读取完毕
                            break;
                        num += length;
                        outStream.write(buffer, 0, length);
                        // Sends one progress message per chunk: num is the running byte total and
                        // reqInfo.length the Content-Length, or -1 if unknown. A 10000-byte body
                        // read in full 4096-byte chunks reports 4096, 8192, 10000.
                        m_handler.sendMessage(m_handler.obtainMessage(WhatRequestProgress, num, reqInfo.length, ""));
                    }
                    inStream.close();
                    outStream.flush();
                    outStream.close();
                    // Success carries an empty string because the content is in fdir/fname, not in
                    // the message.
                    m_handler.sendMessage(m_handler.obtainMessage(WhatRequestSuccess, ""));
                } catch (KMException ee) {
                    Log.i("KMHttpUtil.asyncRequest() failed for " + ee.getMessage());
                    ee.printStackTrace();
                    m_handler.sendMessage(m_handler.obtainMessage(WhatRequestFailed, ee.getStatusCode(), 0, ee.getMessage()));
                } catch (IOException eio) {
                    Log.e("KMHttpUtil.asyncRequest() failed for " + eio.getMessage());
                    eio.printStackTrace();
                    m_handler.sendMessage(m_handler.obtainMessage(WhatRequestFailed, eio.getMessage()));
                }
            }
        }.start();
    }

    /**
     * 发送get请求
     *
     * @param path   请求路径
     * @param params 请求参数
     * @throws KMException 响应码不是200
     * @throws IOException
     */
    public static RequestInfo sendGetRequest(String path, Map<String, String> params) throws KMException, IOException {
        // Parameters are appended after '&', not '?', so they form a valid query only when path
        // already has one; path "x?a=1" with {b=2} gives "x?a=1&b=2".
        String data = encodeParameters(params);
        String url;
        if (!TextUtils.isEmpty(data))
            url = path + "&" + data;
        else
            url = path;

        HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setRequestMethod(HTTPMETHOD_GET);

        // getResponseCode sends the request; any status other than 200, including other 2xx codes
        // such as 204, throws KMException with the reason phrase and code.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new KMException(conn.getResponseMessage(), conn.getResponseCode());
        }
        RequestInfo reqinfo = new RequestInfo();
        // getContentLength returns -1 when the server sends no length header.
        reqinfo.length = conn.getContentLength();
        // The response stream is handed back open; the caller reads it to the end and closes it.
        reqinfo.stream = conn.getInputStream();
        return reqinfo;
    }

    /**
     * 发送Post请求
     *
     * @param path   请求路径
     * @param params 请求参数
     * @throws KMException 响应码不是200
     * @throws IOException
     */
    public static RequestInfo sendPostRequest(String path, Map<String, String> params) throws KMException, IOException {
        // A null or empty map gives an empty body with Content-Length 0.
        String data = encodeParameters(params);
        byte[] entity = data.getBytes();//生成实体数据

        HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setRequestMethod(HTTPMETHOD_POST);
        conn.setDoOutput(true);//1.表单数据 application/x-www-form-urlencoded 2.json数据text/json(text/xml)   POST方法以文本方式传送数据
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");//如果通过post提交数据，必须设置content-type
        conn.setRequestProperty("Content-Length", String.valueOf(entity.length));//表示请求体的长度
        OutputStream outStream = conn.getOutputStream();
        // The body must be written before getResponseCode, which finishes the request and reads
        // the reply.
        outStream.write(entity);//把实体数据写入请求体
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new KMException(conn.getResponseMessage(), conn.getResponseCode());
        }
        RequestInfo reqinfo = new RequestInfo();
        reqinfo.length = conn.getContentLength();
        reqinfo.stream = conn.getInputStream();
        return reqinfo;
    }

    /**
     * An open response stream paired with its declared length, or -1 if unknown.
     */
    private static class RequestInfo {
        public int length;
        public InputStream stream;
    }

    /**
     * 将参数编码为 key=value&key=value 形式，无参数时返回空串
     *
     * @param params 请求参数
     * @return 编码后的参数串
     * @throws UnsupportedEncodingException
     */
    public static String encodeParameters(Map<String, String> params) throws UnsupportedEncodingException {
        // URLEncoder.encode(String) uses the platform default charset, and entries follow the
        // map's iteration order; {a="x y", b="1"} in that order gives "a=x+y&b=1".
        if (params != null && params.size() > 0) {
            StringBuilder data = new StringBuilder();
            Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                data.append(URLEncoder.encode(entry.getKey()));
                data.append("=");
                data.append(URLEncoder.encode(entry.getValue()));
                data.append("&");
            }
            // 去掉最后一个&
            data.deleteCharAt(data.length() - 1);
            return data.toString();
        }
        return "";
    }

    /**
     * Reads the stream to its end into memory and closes it; returns null for a null stream, or
     * after logging a read failure.
     */
    public static byte[] readByteArray(InputStream inStream) {
        if (inStream == null)
            return null;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            while (true) {
                int length = inStream.read(buffer);
                if (length == -1) // 代表全部都已读取完毕
                    break;
                outStream.write(buffer, 0, length);
            }
            inStream.close();
            byte[] data = outStream.toByteArray();
            outStream.close();
            return data;
        } catch (IOException eio) {
            Log.e("KMHttpUtil.readByteArray() failed for " + eio.getMessage());
            eio.printStackTrace();
        }
        return null;
    }

    /**
     * Decodes with the platform default charset; a null stream and a read failure both give "",
     * which looks the same as an empty body.
     */
    public static String readString(InputStream inStream) {
        byte[] data = readByteArray(inStream);
        if (data == null)
            return "";
        // 将内存流中的数据转换成字符串，并返回
        return new String(data);
    }
}
