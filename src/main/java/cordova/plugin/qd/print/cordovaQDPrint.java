/*
 * Exposes label printing to a Cordova web app, choosing among three printer SDKs by the action
 * name passed to execute. Each call reads up to four string arguments and wraps them in an XML
 * print job, or uses the first argument verbatim when it already starts with an XML declaration.
 * The print and LnPrint paths print synchronously and report success at once, while PsPrint defers
 * printing to the UI thread and reports through the SDK's callback. Printer helpers are created
 * lazily on first use and kept in fields for later calls.
 */
package cordova.plugin.qd.print;

import Jack.IxvodorPrinterHelper.Print;

import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import cn.com.ixvodor.extapi.imp.IPrintLabelCallback;
import cn.com.ixvodor.extapi.template.TemplateUtils;
import cn.com.ixvodor.extapi.universal.WwCommon;
import cn.com.ixvodor.extapi.universal.WwPrintUtils;

import com.dravitor.dtprinter.iTPrinter;
import com.brabevia.kmlib.kmpresent.KMPrintHelper;
import com.brabevia.kmlib.kmpresent.KMResult;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class cordovaQDPrint extends CordovaPlugin {
    /**
     * Created on the first print action and reused afterwards.
     */
    private KMPrintHelper printer;
    protected Handler handler = new Handler();
    protected Print p;
    public boolean flag = true;
    /**
     * Overwritten by every execute call, so the asynchronous PsPrint path copies it into a local
     * before scheduling work.
     */
    protected String xml;

    @Override
    public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) throws JSONException {

        boolean result = false;
        try {
            // Arguments 0 to 2 must exist; getString throws JSONException for a missing index,
            // which the catch below turns into an error callback.
            final String code = data2String(data.getString(0));
            final String nameText = data2String(data.getString(1));
            final String codeText = data2String(data.getString(2));
            // htmlEncode escapes markup characters, so a name such as A&B is written as A&amp;B
            // and cannot break the XML.
            xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><Data><Print><PrintType>1001</PrintType>"
                    + "<Code>" + TextUtils.htmlEncode(code) + "</Code><Text1>" + TextUtils.htmlEncode(nameText) + "</Text1>"
                    + "<Text2>" + TextUtils.htmlEncode(codeText) + "</Text2></Print></Data>";
            if (code.startsWith("<?xml")) xml = code;
            // Each branch sets result from its own test, so an unknown action matches none, sends
            // no callback and returns false, which Cordova treats as an unhandled action.
            if ((result = (action.equals("print")))) // 奇点
            {
                if (printer == null) {
                    printer = new KMPrintHelper(cordova.getActivity());
                }

                // The SDK result is shown as a toast, with a fixed message when it is null;
                // success is reported to JavaScript either way.
                KMResult ret = printer.LabelPrintWithPreView(xml);
                if (ret == null) {
                    Toast.makeText(cordova.getActivity(), "意外", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(cordova.getActivity(), ret.toString(), Toast.LENGTH_SHORT).show();
                }
                callbackContext.success("奇点调用成功:" + code + " " + nameText + " " + codeText);

            } else if ((result = (action.equals("LnPrint")))) {
                // 重庆理念

                iTPrinter.printLabel(cordova.getActivity(), xml);
                callbackContext.success("重庆理念调用成功:" + code + " " + nameText + " " + codeText);

            } else if ((result = (action.equals("PsPrint")))) {
                // 品胜
                cordova.getActivity();

                if (p == null)
                    p = new Print();

                // PsPrint requires a fourth argument, the label type, and rebuilds the XML around
                // it, replacing the one built above.
                final String labeltype = data2String(data.getString(3));
                xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><Data><Print><LabelType>"
                        + labeltype
                        + "</LabelType><Code>"
                        + TextUtils.htmlEncode(code)
                        + "</Code><Text>"
                        + TextUtils.htmlEncode(nameText)
                        + "</Text><Text>"
                        + TextUtils.htmlEncode(codeText)
                        + "</Text></Print></Data>";
                if (code.startsWith("<?xml"))
                    xml = code;


                // A final local is needed by the anonymous classes and keeps this call's XML even
                // if a later execute replaces the field.
                final String psXml = xml;
                // Preview and printing run on the UI thread after execute has returned true;
                // JavaScript hears back only when a callback below fires, and each callback closes
                // the printer connection after reporting.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WwPrintUtils.getInstance(cordova.getActivity()).previewPrint(TemplateUtils.initLabels(cordova.getActivity(),psXml), new IPrintLabelCallback() {
                            @Override
                            public void OnPrintSuccessEvent() {    //打印成功
                                callbackContext.success("品胜调用成功:" + labeltype + " " + code + " " + nameText + " " + codeText + " " + psXml);
                                //关闭连接，释放系统资源
                                WwPrintUtils.getInstance(cordova.getActivity()).closeConnection();
                            }

                            @Override
                            public void OnPrintErrorEvent(WwCommon.PrintResult errorType) {    //打印失败
                                callbackContext.success("品胜调用失败:" + errorType.getValue());
                                //关闭连接，释放系统资源
                                WwPrintUtils.getInstance(cordova.getActivity()).closeConnection();
                            }
                        });
                    }
                });
            }
        } catch (Exception ex) {
            // Any exception, including a missing argument, is sent as an error with its toString
            // text and the action is returned as unhandled.
            callbackContext.error("调用失败:" + ex.toString());
            ex.printStackTrace();
            result = false;
        }
        return result;
    }

    private void coolMethod(String message, CallbackContext callbackContext) {
        // A null or empty message goes to the error callback; anything else is echoed back as
        // success.
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * Returns data.toString(), or an empty string when that throws, for example on a null
     * argument.
     */
    private String data2String(Object data) {
        String text = "";
        try {
            text = data.toString();
        } catch (Exception ex) {
        }
        return text;
    }

    /**
     * 将Exception堆栈信息转为字符串
     */
    public String exceptionToString(Exception ex) {
        // The stack trace is printed into an in-memory buffer and read out as text before the
        // writers are closed.
        StringWriter errors = new StringWriter();
        PrintWriter pw = new PrintWriter(errors);
        ex.printStackTrace(pw);
        String exString = data2String(errors.toString());

        if (pw != null)
            pw.close();
        if (errors != null) {
            try {
                errors.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return exString;
    }
}
