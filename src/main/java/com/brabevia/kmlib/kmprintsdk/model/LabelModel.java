/*
 * Picks label templates for one print record, loads them from assets and renders them into bitmaps
 * for printing and for on-screen preview. setPrintData must come first. getLabels then matches the
 * record's attributes against the helper's label types, showing a blocking choice dialog when a
 * type has several templates, and parses each template file into labels. The render methods fill
 * mFrontBmps and mLabelBmps, which stay index-aligned with labels. Other methods cycle the
 * highlighted text element, change its font size, rotate a preview and rotate, widen and offset a
 * bitmap for a printer model. mkbmpLabels instead wraps a ready-made bitmap as a single label.
 */
package com.brabevia.kmlib.kmprintsdk.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.prilania.common.KMString;
import com.brabevia.kmlib.kmcommon.utils.Utils;
import com.brabevia.kmlib.kmpresent.KMPrintHelper;
import com.brabevia.kmlib.kmprintsdk.entity.PropCell;
import com.brabevia.kmlib.kmprintsdk.entity.DataEntity;
import com.brabevia.kmlib.kmprintsdk.entity.LabelTypeEntity;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.LabelEntity;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.LabelHeaderEntity;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.elementEntity.KmElementBase;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.elementEntity.KmElementText;
import com.brabevia.kmlib.kmprintsdk.utils.Dimension;
import com.brabevia.kmlib.kmprintsdk.utils.Fonts;
import com.brabevia.kmlib.kmprintsdk.utils.NoFindFileException;
import com.brabevia.kmlib.kmprintsdk.utils.NoFindPrintTypeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LabelModel {
    /**
     * Static, so it is shared by all instances. It is bound to the looper of the thread running
     * initPaths, and its callback is what ends that thread's nested loop.
     */
    private static Handler selectviewHandler = null; // 选择视图的Handler
    /**
     * Static index of the item clicked in the label-choice dialog. It is read once the nested loop
     * has been broken.
     */
    private static int idx = 0; // 置0
    private KMPrintHelper mPrintHelper;
    /**
     * Asset file names of the chosen templates. Once set, getLabels skips matching.
     */
    private List<String> paths;
    private List<LabelEntity> labels;
    private List<Bitmap> mFrontBmps;

    private List<Bitmap> mLabelBmps;
    private DataEntity mData;
    /**
     * Set by mkbmpLabels. Refresh requests then keep the supplied bitmap instead of re-rendering
     * templates that it has no elements for.
     */
    private boolean isBmp = false;

    public LabelModel(KMPrintHelper printHelper) {
        mPrintHelper = printHelper;
    }

    public void setPrintData(DataEntity data) {
        mData = data;
    }

    public void initPaths(Context _activity) throws NoFindPrintTypeException {
        // Holds only the first three attributes and is used only to build the not-found message.
        HashMap<String, String> identifys = new HashMap<>();
        for (int k = 0; k < mData.attrs.size() && k <= 2; k++) {
            PropCell dCell = mData.attrs.get(k);
            identifys.put(dCell.getName(), dCell.getValue());
        }
        /*匹配标签*/
        List<LabelTypeEntity> labelTypeList = mPrintHelper.km_labelTypeList;
        for (int i = 0; i < labelTypeList.size(); i++) {
            LabelTypeEntity entity = labelTypeList.get(i);
            // Conditions are checked in order and the loop stops at the first unmet one, so sum
            // equals the condition count only when all are met. A type with no conditions matches
            // at once, and the first matching type in the list wins.
            int sum = 0;
            conditionLoop:
            for (int j = 0; j < entity.condition.size(); j++) {
                PropCell lCell = entity.condition.get(j);
                for (int k = 0; k < mData.attrs.size(); k++) {
                    PropCell dCell = mData.attrs.get(k);
                    // A condition is met by any attribute with the same name, ignoring case, whose
                    // value is either null on both sides or equal ignoring case.
                    if (lCell.getName().equalsIgnoreCase(dCell.getName())) { //1.名称是否相同
                        String lval = lCell.getValue();
                        String dval = dCell.getValue();
                        if (lval == null && dval == null) { // 2.检查值是否相同
                            sum++;
                            continue conditionLoop;
                        } else if (lval != null && dval != null && lval.equalsIgnoreCase(dval)) { // 2.检查值是否相同
                            sum++;
                            continue conditionLoop;
                        }
                    }
                }
                // 如果没有
                break;
            }
            if (sum == entity.condition.size()) {
                if (entity.models.size() == 1) {
                    paths = entity.models.get(0).LabelContent;
                    return;
                } else {
                    // Template names are joined with commas and split back into the dialog's item
                    // array. Their order matches entity.models, so the clicked index picks the
                    // model.
                    String opt = "";
                    for (int l = 0; l < entity.models.size(); l++) {
                        if (l < entity.models.size() - 1)
                            opt += entity.models.get(l).LabelName + ",";
                        else
                            opt += entity.models.get(l).LabelName;
                    }
                    // A Handler needs a Looper on the current thread, so one is prepared if the
                    // thread has none.
                    if (Looper.myLooper() == null) {
                        Looper.prepare();
                    }
                    // The callback throws instead of handling the message. This is the only way
                    // the code leaves the Looper.loop call below.
                    selectviewHandler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            throw new SelectviewException();
                        }
                    });
                    // Not cancelable, so a click is the only way to end the wait. The first item
                    // is preselected, but idx changes only when an item is clicked.
                    new AlertDialog.Builder(_activity).setTitle("标签选择")
                            .setCancelable(false).setSingleChoiceItems(opt.split(","), 0,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    idx = which;
                                    selectviewHandler.sendEmptyMessage(0);
                                    dialog.dismiss();
                                }
                            }).show();
                    try {
                        // Blocks here dispatching this thread's messages, including the dialog's,
                        // until the click's empty message makes the handler throw. Catching the
                        // exception resumes execution with idx set.
                        Looper.loop();
                    } catch (SelectviewException e) {
                    }
                    paths = entity.models.get(idx).LabelContent;
                    return;
                }
            }
        }
        // Reached when no label type matched. The message lists the identifying attributes as
        // key:value pairs.
        if (paths == null) {
            StringBuffer sb = new StringBuffer();
            sb.append("没有发现类型为[");
            for (Map.Entry<String, String> entry : identifys.entrySet()) {
                sb.append(entry.getKey() + ":" + entry.getValue());
            }
            sb.append("]的标签");
            throw new NoFindPrintTypeException(sb.toString());
        }
    }

    public void getLabels(Context context) throws Exception {
        // Matching runs lazily, only on the first call or after paths is cleared.
        if (paths == null) {
            this.initPaths(context);
        }
        String path = null;
        try {
            // Replaces any earlier labels. Each template is read from assets at "label/" plus its
            // name as UTF-8.
            labels = new ArrayList<>();
            for (int i = 0; i < paths.size(); i++) {
                path = "label/" + paths.get(i);
                LabelEntity label = LabelEntity.getLabelEntityByInputStream(getInputStreamByName(context, path), "UTF-8");
                labels.add(label);
            }
        } catch (IOException e) {
            // The IOException is rethrown naming the file that failed, because path still holds
            // the entry being opened.
            throw new NoFindFileException("没有" + path + "文件");
        }

    }

    private InputStream getInputStreamByName(Context context, String path) throws IOException {
        return context.getAssets().open(path);
    }

    public List<Bitmap> buildLabelFrontBitmap() {
        // Always re-renders every label from its template, discarding earlier fronts.
        mFrontBmps = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            LabelEntity label = labels.get(i);
            // Sorted once per label: ascending type, then ascending ElementTop. For example, (type
            // 1, top 5) comes before (type 1, top 10), and both come before (type 2, top 0), which
            // fixes drawing order.
            if (!label.sorted) {
                Collections.sort(label.elements, new Comparator<KmElementBase>() {
                    @Override
                    public int compare(KmElementBase o1, KmElementBase o2) {
                        int i = 1;
                        if (o1.type <= o2.type) {
                            if (o1.type < o2.type) {
                                i = -1;
                            } else {
                                if (o1.ElementTop > o2.ElementTop) {
                                    i = 1;
                                } else if (o1.ElementTop < o2.ElementTop) {
                                    i = -1;
                                } else {
                                    i = 0;
                                }
                            }
                        }
                        return i;
                    }
                });
                label.sorted = true;
            }
            // Header sizes are in millimetres and are converted to pixels for the canvas.
            int width = Dimension.mm2px(label.header.Width);
            int height = Dimension.mm2px(label.header.Height);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            Canvas mCanvas = new Canvas(bitmap);
            //内容

            for (int j = 0; j < label.elements.size(); j++) {
                KmElementBase element = label.elements.get(j);
                String data = "";
                // An element is bound to data unless its column index is null or "-1". Column
                // indexes and names are parallel lists separated by "|".
                if (element.dataSourceColIndex != null && !element.dataSourceColIndex.equals("-1")) {
                    String[] colIdxs = element.dataSourceColIndex.split("\\|");
                    String[] colNames = element.dataSourceColName.split("\\|");
                    // A format template is decoded from its byte-string form, then each "{{name}}"
                    // placeholder is replaced with that attribute's value.
                    if (!TextUtils.isEmpty(element.FormatContent)) {
                        String FormatContent = KMString.byteStringToString(element.FormatContent, "UTF-8");
                        int index = 0;
                        for (String col : colNames) {
                            FormatContent = FormatContent.replace("{{" + col + "}}", mData.getAttrsValue(colNames[index]));
                            index++;
                        }
                        data = FormatContent;
                    } else if (!TextUtils.isEmpty(element.dataSourceColName.replace("|", ""))) {
                        for (int k = 0; k < colNames.length; k++) {
                            String aLine = mData.getAttrsValue(colNames[k]);
                            if (!aLine.equals("")) {
                                if (!data.equals("")) {
                                    data = data + "\n";
                                }
                                data += aLine;
                            }
                        }
                    } else {
                        // Falls back to positional columns. Each index must parse as an integer,
                        // or Integer.valueOf throws.
                        for (int k = 0; k < colIdxs.length; k++) {
                            String aLine = mData.getAttrsValue(Integer.valueOf(colIdxs[k]));
                            if (!aLine.equals("")) {
                                if (!data.equals("")) {
                                    data = data + "\n";
                                }
                                data += aLine;
                            }
                        }
                    }
                } else if (element._content != null && !element._content.equals("")) {
                    // Static content is trimmed. Non-type-3 elements decode it as a byte string
                    // into data. Type 3 elements only keep the trimmed text in _content and are
                    // drawn with empty data.
                    String ss = element._content.trim();
                    if (element.type != 3 && !ss.equals("")) {
                        data = KMString.byteStringToString(ss, "UTF-8");
                    } else {
                        element._content = ss;
                    }
                }
                if (!data.equals("")) {
                    // Turns the literal two-character sequences backslash-r (removed) and
                    // backslash-n (made a real newline) into text, and strips "{{TIME}}".
                    data = data.replaceAll("\\\\r", "");
                    data = data.replaceAll("\\\\n", "\n");
                    data = data.replace("{{TIME}}", "");
                }
                // Data-bound elements that resolved to nothing are not drawn at all. Static
                // elements are still drawn even when their data is empty.
                if (data.equals("") && element.dataSourceColName != null && !element.dataSourceColName.isEmpty())
                    continue;

                element.drawPreView(mCanvas, data, label);
            }
            mFrontBmps.add(bitmap);
        }
        return mFrontBmps;
    }

        /**
         * Walks the KmElementText elements in order and picks the one whose ordinal equals
         * curtextidx. If the index is past the last text, it falls back to the first text and
         * resets curtextidx to 0, so with three texts, index 3 wraps to 0. Returns an empty string
         * when the label has no text.
         */
        public String getCurrTextInfo(int labelid) {
            LabelEntity label = labels.get(labelid);
            KmElementText foundtt = null;
            boolean found = false;
            int curidx = 0;
            for (int i = 0; i < label.elements.size(); i++) {
                KmElementBase element = label.elements.get(i);
                if (element instanceof KmElementText) {
                    if (foundtt == null)
                        foundtt = (KmElementText) element;
                    if (curidx++ == label.curtextidx) {
                        foundtt = (KmElementText) element;
                        found = true;
                        break;
                    }
                }
            }
            String s = "";
            if (foundtt != null) {
                if (!found)
                    label.curtextidx = 0;
                float fontSize = foundtt.fontSize;
                String ss = "文本【" + String.valueOf(label.curtextidx) + "】：" + Fonts.getFontSizeNameByPaund(fontSize);
                s = ss + "(" + (foundtt.chkManual ? "可调字号" : "不可调整") + ")";
            }
            return s;
        }

        /**
         * Advances the highlighted text. The wrap-around happens inside getCurrTextInfo.
         */
        public String changeCurrTextInfo(int labelid) {
            LabelEntity label = labels.get(labelid);
            label.curtextidx++;
            return getCurrTextInfo(labelid);
        }

    /**
     * Returns the unframed fronts. It re-renders when none exist, or when a refresh is asked for
     * and the fronts came from templates rather than mkbmpLabels.
     */
    public List<Bitmap> getLabelPrintBitmaps(boolean bFresh) {
        if (mFrontBmps == null || (bFresh && !isBmp)) {
            buildLabelFrontBitmap();
        }
        return mFrontBmps;
    }

    /**
     * Width in pixels of the grey frame on each side of a preview, so a preview is BORDER2 pixels
     * wider and taller than its front.
     */
    static int BORDER = 10;
    static int BORDER2 = BORDER * 2;

    public List<Bitmap> getLabelBitmaps(boolean bFresh) {

        // A refresh, or having no fronts, discards the cached previews. Fronts are re-rendered
        // unless they are a supplied bitmap that already exists.
        if (bFresh || mFrontBmps == null) {
            if (mFrontBmps == null || !isBmp)
                buildLabelFrontBitmap();
            mLabelBmps = null;
        }
        if (mLabelBmps == null) {
            mLabelBmps = new ArrayList<>();

            for (int i = 0; i < labels.size(); i++) {
                LabelEntity label = labels.get(i);
                Bitmap bitmap = mFrontBmps.get(i);
                // For example, a 400×240 front yields a 420×260 preview: grey everywhere, with
                // white under the label area.
                Bitmap bmpPreview = Bitmap.createBitmap(bitmap.getWidth() + BORDER2, bitmap.getHeight() + BORDER2, Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(bmpPreview);
                Paint paint = new Paint();
                paint.setColor(Color.GRAY);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawRect(new Rect(0, 0, bmpPreview.getWidth(), bmpPreview.getHeight()), paint);

                paint.setColor(Color.WHITE);
                canvas.drawRect(new Rect(BORDER, BORDER, bitmap.getWidth() + BORDER, bitmap.getHeight() + BORDER), paint);

                if ((label.header.backGroundBMP != null) && (!label.header.backGroundBMP.isEmpty())) {

                    // The optional Base64 background is stretched to the label area and recycled
                    // right after drawing.
                    byte[] bytes = Base64.decode(label.header.backGroundBMP, Base64.DEFAULT);
                    Bitmap bgbmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    canvas.drawBitmap(bgbmp, new Rect(0, 0, bgbmp.getWidth(), bgbmp.getHeight()), new Rect(BORDER, BORDER, bitmap.getWidth() + BORDER, bitmap.getHeight() + BORDER), new Paint());
                    if (!bgbmp.isRecycled()) {
                        bgbmp.recycle();
                    }
                }

                // The front is drawn over the background. Its undrawn pixels stay transparent from
                // createBitmap, so the background shows through.
                canvas.drawBitmap(bitmap, BORDER, BORDER, new Paint());
                Paint pp = new Paint();
                pp.setStyle(Paint.Style.STROKE);
            /*设置画笔的轮廓为虚线 效果**/
                DashPathEffect effects = new DashPathEffect(new float[]{4, 4}, 0);
                pp.setPathEffect(effects);
                int curidx = 0;

                for (int j = 0; j < label.elements.size(); j++) {
                    KmElementBase el = label.elements.get(j);
                    // Dashed outlines mark type 6 elements. The one whose ordinal among type 6
                    // elements equals curtextidx is red and the rest are blue. Positions are
                    // multiplied by 8 and shifted by BORDER.
                    if (el.type == 6) {
                        pp.setColor(label.curtextidx == curidx ? Color.RED : Color.BLUE);
                        canvas.drawRect(BORDER + el.ElementLeft * 8.0F, BORDER + el.ElementTop * 8.0F, BORDER + (el.ElementLeft + el.ElementWidth) * 8.0F, BORDER + (el.ElementTop + el.ElementHeight) * 8.0F, pp);
                        curidx++;
                    }
                }
                // PrintDirect values below 90 are quarter turns, so 1 becomes 90 and 3 becomes
                // 270. Larger values are already degrees.
                int rotate = (int) label.header.PrintDirect;
                if (rotate < 90) rotate *= 90;
                if (rotate != 0)
                    bmpPreview = Utils.bmpRotate(bmpPreview, rotate);
                mLabelBmps.add(bmpPreview);
            }
        }
        return mLabelBmps;
    }

    /**
     * Rotation in degrees, extra width and x/y offsets, set by getRejustParams and consumed by
     * rejustBitmap.
     */
    int mm_expand, mm_xoff, mm_yoff, mm_rotate;

    /**
     * Height and width come from the first label's header, in millimetres. They require at least
     * one loaded label.
     */
    public float getHeight() {
        return labels.get(0).header.Height;
    }

    public float getWidth() {
        return labels.get(0).header.Width;
    }

    /**
     * Advances PrintDirect by a quarter turn and normalises degree values to quarter counts: 0→1,
     * 1 or 90→2, 2 or 180→3, anything else→0.
     */
    public void setRotate(int labelid) {
        LabelHeaderEntity header = labels.get(labelid).header;
        switch ((int) header.PrintDirect) {
            case 0:
                header.PrintDirect = 1;
                break;
            case 90:
            case 1:
                header.PrintDirect = 2;
                break;
            case 180:
            case 2:
                header.PrintDirect = 3;
                break;
            default:
                header.PrintDirect = 0;
                break;
        }
        // Rotates the cached preview by 90° instead of rebuilding it, so getLabelBitmaps must have
        // run first.
        Bitmap bmp = Utils.bmpRotate(mLabelBmps.get(labelid), 90);
        mLabelBmps.set(labelid, bmp);
    }

    public void getRejustParams(String printName) {
        LabelHeaderEntity header = labels.get(0).header;
        // The base rotation comes from the first label only, converted to degrees. For example,
        // PrintDirect 1 gives 90.
        mm_rotate = header.PrintDirect >= 90 ? (int) header.PrintDirect : (int) header.PrintDirect * 90;
        mm_expand = 0;
        mm_xoff = 0;
        mm_yoff = 0;
        // Only the first printer-name match applies, checked in the order T10, T20, 600C, 800C. A
        // name matching none keeps just the base rotation with zero expand and offsets. Example:
        // PrintDirect 1 with T10Direct 1 gives 180. The x offset is taken from the *down field and
        // the y offset from the *left field.
        if (printName.contains("T10")) {
            if (header.T10Direct != 0)
                mm_rotate += header.T10Direct * 90;
            mm_expand = header.T10expand;
            mm_xoff = header.T10down;
            mm_yoff = header.T10left;
        } else if (printName.contains("T20")) {
            if (header.T20Direct != 0)
                mm_rotate += header.T20Direct * 90;
            mm_expand = header.T20expand;
            mm_xoff = header.T20down;
            mm_yoff = header.T20left;
        } else if (printName.contains("600C")) {
            if (header.C600Direct != 0)
                mm_rotate += header.C600Direct * 90;
            mm_expand = header.C600expand;
            mm_xoff = header.C600down;
            mm_yoff = header.C600left;
        } else if (printName.contains("800C")) {
            if (header.C800Direct != 0)
                mm_rotate += header.C800Direct * 90;
            mm_expand = header.C800expand;
            mm_xoff = header.C800down;
            mm_yoff = header.C800left;
        }

    }

    public Bitmap rejustBitmap(Bitmap bmp, String printerName) {
        getRejustParams(printerName);
        // Values below 90 are again treated as quarter turns, and 0 stays 0.
        if (mm_rotate < 90)
            mm_rotate *= 90;
        if (mm_rotate != 0)
            bmp = Utils.bmpRotate(bmp, mm_rotate);
        if (mm_expand != 0 || mm_xoff != 0 || mm_yoff != 0) {
            // The output is widened by mm_expand but keeps its height, and the source is drawn at
            // the offsets. Areas left uncovered stay transparent, and content pushed past the
            // edges is cut off.
            Bitmap newBitmap = Bitmap.createBitmap(bmp.getWidth() + mm_expand, bmp.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawBitmap(bmp, mm_xoff, mm_yoff, paint);
            bmp = newBitmap;
        }
        return bmp;
    }

    /**
     * Targets the txtidx-th KmElementText, or the highlighted one when txtidx is negative. Returns
     * false when there is no text at that ordinal or it isn't marked manually adjustable. Cached
     * bitmaps keep the old size until they are re-rendered.
     */
    public boolean changeFontSize(int labelidx, int txtidx, int scale) {
        LabelEntity label = labels.get(labelidx);
        boolean bChanged = false;
        if (txtidx < 0)
            txtidx = label.curtextidx;
        int ctxtidx = 0;
        for (int j = 0; j < label.elements.size(); j++) {
            KmElementBase el = label.elements.get(j);
            if (el instanceof KmElementText) {
                if (ctxtidx++ != txtidx)
                    continue;
                KmElementText tel = (KmElementText) el;
                if (!tel.chkManual)
                    return false;
                // The size's index in the font table is shifted by minus scale and clamped to
                // 3..16. For example, index 10 with scale 2 gives 8, and with scale 20 gives 3.
                int currFontidx = Fonts.getFontPoundIdx(tel.fontSize) - scale;
                if (currFontidx < 3) currFontidx = 3;
                else if (currFontidx > 16) currFontidx = 16;
                float newFontSize = Fonts.fontSizePaund[currFontidx];
                tel.changeFontSize(newFontSize);
                bChanged = true;
                label.elements.set(j, tel);
            }
        }
        if (bChanged) {
            labels.set(labelidx, label);
        }
        return bChanged;
    }

    /**
     * Private marker thrown from the handler callback to unwind Looper.loop in initPaths.
     */
    private static class SelectviewException extends RuntimeException {
    }

    /**
     * Appends to the fronts without touching labels. getLabelBitmaps pairs fronts with labels by
     * index.
     */
    public void setFrontBmp(Bitmap bmp) {
        if (mFrontBmps == null)
            mFrontBmps = new ArrayList<Bitmap>();
        mFrontBmps.add(bmp);
    }

    public void setFrontBmps(List<Bitmap> bmps) {
        if (mFrontBmps == null)
            mFrontBmps = new ArrayList<Bitmap>();
        mFrontBmps.addAll(bmps);
    }

    /**
     * Replaces the labels with one synthetic label whose header size is the bitmap size divided by
     * 8 with integer division, so 100 px gives 12. The bitmap is appended to the fronts.
     */
    public void mkbmpLabels(Bitmap bmp, int rotate) {
        labels = new ArrayList<>();
        LabelEntity label = new LabelEntity();
        label.header = new LabelHeaderEntity();
        label.header.Width = bmp.getWidth() / 8;
        label.header.Height = bmp.getHeight() / 8;
        label.header.PrintDirect = rotate;
        labels.add(label);
        if (mFrontBmps == null)
            mFrontBmps = new ArrayList<Bitmap>();
        mFrontBmps.add(bmp);
        // Marks bitmap mode, so later refresh calls keep this bitmap instead of re-rendering from
        // templates.
        isBmp = true;
    }
}
