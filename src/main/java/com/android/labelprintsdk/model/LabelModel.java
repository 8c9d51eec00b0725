/*
 * Picks the label templates whose conditions match the print data's attributes, loads those label
 * definitions from the app assets, and renders them into bitmaps for printing and for on-screen
 * preview. Callers set the data with setPrintData, then call getLabels, which runs initPaths on
 * first use to resolve the asset paths and then parses each one into a LabelEntity.
 * buildLabelFrontBitmap and getLabelPrintBitmaps produce the bare print images, cached in
 * mFrontBmps, and getLabelBitmaps wraps them in framed previews with dashed boxes around the
 * elements of type 6. The text selection, font size and header accessors all work on the same
 * labels list, and the header accessors read only the first label.
 */
package com.android.labelprintsdk.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.brabevia.kmlib.kmprintsdk.entity.DataEntity;
import com.android.labelprintsdk.entity.LabelTypeEntity;
import com.android.labelprintsdk.entity.PropCell;
import com.android.labelprintsdk.entity.labelEntity.LabelEntity;
import com.android.labelprintsdk.entity.labelEntity.LabelHeaderEntity;
import com.android.labelprintsdk.entity.labelEntity.elementEntity.ElementBase;
import com.android.labelprintsdk.entity.labelEntity.elementEntity.ElementText;
import com.android.labelprintsdk.presenter.PrintHelper;
import com.android.labelprintsdk.utils.Dimension;
import com.android.labelprintsdk.utils.Fonts;
import com.android.labelprintsdk.utils.NoFindFileException;
import com.android.labelprintsdk.utils.NoFindPrintTypeException;
import com.android.labelprintsdk.utils.StringConvert;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LabelModel {
    private List<LabelEntity> labels;
    private List<String> paths;
    private DataEntity mData;
    /**
     * Static, so it is shared by every instance; it lets the dialog click break out of the nested
     * Looper.loop in initPaths.
     */
    private static Handler selectviewHandler = null;
    /**
     * Static holder for the dialog choice, read right after the nested loop ends, and shared
     * across instances like the handler above.
     */
    private static int idx = 0;
    private List<Bitmap> mFrontBmps;
    private List<Bitmap> mLabelBmps;
    /**
     * Set only by mkbmpLabels; while true, refresh requests do not re-render mFrontBmps from label
     * elements.
     */
    private boolean isBmp = false;
    public int showStatus = 0;
    private PrintHelper mPrintHelper;

    public LabelModel(PrintHelper ph) {
        mPrintHelper = ph;
    }

    public void setPrintData(DataEntity data) {
        mData = data;
    }

    //获取路径
    public void initPaths(Context ctx) throws Exception {
        // identifys keeps only the PrintType attribute and is used only to build the error message
        // when nothing matches.
        HashMap<String, String> identifys = new HashMap<String, String>();
        for (int i = 0; i < mData.attrs.size(); i++) {
            com.brabevia.kmlib.kmprintsdk.entity.PropCell dcell = mData.attrs.get(i);
            //标签类型识别码
            if (dcell.getName().equalsIgnoreCase("PrintType")) {
                identifys.put(dcell.getName(), dcell.getValue());
            }
        }
        DataEntity mData = this.mData;
        List<LabelTypeEntity> labelTypeList = mPrintHelper.km_labelTypeList;
        // Label types are scanned in list order, and the first one whose conditions all match wins
        // because each match branch returns. A type with an empty condition list matches, since
        // sum 0 equals size 0.
        for (int i = 0; i < labelTypeList.size(); i++) {
            LabelTypeEntity entity = labelTypeList.get(i);   //得到标识类型相同的实体数据中的一项
            int sum = 0;//已匹配的条件数量
            //遍历标识类型中的总长度(各个条件的数量)
            for (int j = 0; j < entity.condition.size(); j++) {
                // A condition matches an attribute with the same case-insensitive name when both
                // values are null or both are non-null and equal ignoring case.
                PropCell lCell = entity.condition.get(j);
                //在传入数据中查找名称和值都与该条件相同的项
                for (int k = 0; k < mData.attrs.size(); k++) {
                    com.brabevia.kmlib.kmprintsdk.entity.PropCell dCell = mData.attrs.get(k);
                    if (!lCell.getName().equalsIgnoreCase(dCell.getName())) {
                        continue;
                    }
                    if (lCell.getValue() == null && dCell.getValue() == null) {
                        sum++;
                        break;
                    } else if (lCell.getValue() != null && dCell.getValue() != null &&
                            lCell.getValue().equalsIgnoreCase(dCell.getValue())) {
                        sum++;
                        break;
                    }
                }
                // sum reaches j + 1 only if condition j matched, so the first miss stops the scan.
                // For example, with 3 conditions where the second fails, sum is 1, not 2, so the
                // loop breaks and 1 != 3 rejects the type.
                if (sum != j + 1) {
                    break;
                }
            }
            //总条件满足后续操作
            if (sum == entity.condition.size()) {
                // With exactly one model its paths are taken directly; any other count goes
                // through the selection dialog below.
                if (entity.models.size() == 1) {//如果识别的数据类型下数据标签不止一个，弹出选择框
                    paths = entity.models.get(0).LabelContent;
                    return;//结束方法
                } else {
                    // Model names are joined with commas and later split back into dialog items,
                    // so a name that contains a comma shows up as several items.
                    String opt = "";// 需要拼接
                    for (int l = 0; l < entity.models.size(); l++) {
                        if (l < entity.models.size() - 1) {
                            opt += entity.models.get(l).LabelName + ",";
                        } else {
                            opt += entity.models.get(l).LabelName;
                        }
                    }

                    // Handler and Looper.loop need a Looper on the calling thread, so one is
                    // prepared if the thread has none.
                    if (Looper.myLooper() == null) {
                        Looper.prepare();
                    }

                    // 选择后抛出异常以退出下面的Looper.loop()
                    selectviewHandler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            throw new SelectviewException();
                        }
                    });
                    // Not cancelable, so the only way out is a selection. Item 0 is preselected on
                    // screen, but idx changes only when an item is clicked.
                    new AlertDialog.Builder(ctx).setTitle("标签选择").setCancelable(false).
                            setSingleChoiceItems(opt.split(","), 0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    idx = which;
                                    selectviewHandler.sendEmptyMessage(0);
                                    dialog.dismiss();
                                }
                            }).show();
                    // Blocks here while dispatching messages until the click handler's message
                    // throws SelectviewException, which is swallowed to resume.
                    try {
                        Looper.loop();
                    } catch (SelectviewException ex) {
                    }
                    paths = entity.models.get(idx).LabelContent;
                    return;
                }
            }
        }
        // Reached only when no type matched. If paths already held a list from an earlier call, no
        // exception is thrown and the old list stays. The message lists PrintType:value inside the
        // brackets, or nothing if the data had no PrintType.
        if (paths == null) {
            StringBuffer sb = new StringBuffer();
            sb.append("没有发现打印类型为[");
            for (Map.Entry<String, String> entry : identifys.entrySet()) {
                sb.append(entry.getKey() + ":" + entry.getValue());
            }
            sb.append("]的标签");
            throw new NoFindPrintTypeException(sb.toString());
        }
    }

    /**
     * Paths are resolved once per instance, while labels is rebuilt on every call. If any asset
     * fails to open or read, the IOException becomes NoFindFileException naming the path being
     * loaded.
     */
    public void getLabels(Context context) throws Exception {
        if (paths == null) {
            initPaths(context);
        }
        String path = null;
        try {
            labels = new ArrayList<>();
            for (int i = 0; i < paths.size(); i++) {
                path = paths.get(i);
                LabelEntity label = LabelEntity.getLabelEntityByInputStream(getInputStreamByName(context, path), "UTF-8");
                labels.add(label);
            }
        } catch (IOException e) {
            throw new NoFindFileException("没有" + path + "文件");
        }
    }

    private InputStream getInputStreamByName(Context context, String path) throws IOException {
        return context.getAssets().open(path);
    }

    /**
     * Each call replaces mFrontBmps with a new list holding one bitmap per label, in labels order.
     */
    public List<Bitmap> buildLabelFrontBitmap() {
        mFrontBmps = new ArrayList<>();

        for (int i = 0; i < labels.size(); i++) {
            LabelEntity label = labels.get(i);
            // The sorted flag keeps each label from being sorted more than once, and the sort
            // fixes the drawing order: lower types first, then higher tops within a type.
            if (!label.sorted) {
                Collections.sort(label.elements, new Comparator<ElementBase>() {
                    @Override
                    public int compare(ElementBase o1, ElementBase o2) {
                        // Orders elements by type ascending, and within the same type by
                        // RectLabelTop ascending. Equal types with equal tops return 0.
                        return o1.type <= o2.type ? o1.type < o2.type ? -1 : o1.RectLabelTop > o2.RectLabelTop ? 1 : o1.RectLabelTop < o2.RectLabelTop ? -1 : 0 : 1;
                    }
                });
                label.sorted = true;
            }
            // Label size in the header is converted from millimetres to pixels by Dimension.mm2px
            // to size the canvas.
            int width = Dimension.mm2px(label.header.Width);
            int height = Dimension.mm2px(label.header.Height);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            Canvas mCanvas = new Canvas(bitmap);

            for (int j = 0; j < label.elements.size(); j++) {
                ElementBase element = label.elements.get(j);
                String data = "";
                // A null or "-1" column index means the element has no data source, and it is
                // drawn with an empty string.
                if (element.dataSourceColIndex != null && !element.dataSourceColIndex.equals("-1")) {
                    String[] colIdxs = element.dataSourceColIndex.split("\\|");
                    String[] colNames = element.dataSourceColName.split("\\|");
                    // A non-empty FormatContent is a template whose {{name}} placeholders are
                    // replaced by attribute values. For example, "No.{{Code}}" with Code = A1
                    // becomes "No.A1". index runs in step with col.
                    if (!TextUtils.isEmpty(element.FormatContent)) {
                        String FormatContent = StringConvert.byteStringToString(element.FormatContent, "UTF-8");
                        int index = 0;
                        for (String col : colNames) {
                            FormatContent = FormatContent.replace("{{" + col + "}}", mData.getAttrsValue(colNames[index]));
                            index++;
                        }
                        data = FormatContent;
                    } else {
                        // Names are used unless they are empty once the "|" separators are
                        // removed, for example "||", in which case the numeric indexes are used.
                        // Each non-empty value is followed by a newline, so values "A", "", "B"
                        // give "A\nB\n".
                        if (!TextUtils.isEmpty(element.dataSourceColName.replace("|", ""))) {
                            for (int k = 0; k < colNames.length; k++) {
                                String aLine = mData.getAttrsValue(colNames[k]);
                                if (!aLine.equals("")) {
                                    data += aLine + "\n";
                                }
                            }
                        } else {
                            for (int k = 0; k < colIdxs.length; k++) {
                                // Integer.valueOf throws NumberFormatException if an index entry
                                // is not numeric.
                                String aLine = mData.getAttrsValue(Integer.valueOf(colIdxs[k]));
                                if (!aLine.equals("")) {
                                    data += aLine + "\n";
                                }
                            }
                        }
                    }
                }
                element.drawPreView(mCanvas, data, label);
            }
            mFrontBmps.add(bitmap);
        }
        return mFrontBmps;
    }

    /**
     * Counts ElementText elements in element order and picks the one at curtextidx. If that index
     * is past the last text, it falls back to the first text and resets curtextidx to 0. For
     * example, with 2 texts and curtextidx 2, the first text is shown as index 0. It returns ""
     * when the label has no text.
     */
    public String getCurrTextInfo(int labelid) {
        LabelEntity label = labels.get(labelid);

        int curidx = 0;
        ElementText foundtt = null;
        boolean found = false;
        for (int i = 0; i < label.elements.size(); i++) {
            ElementBase element = label.elements.get(i);
            if (element instanceof ElementText) {
                if (foundtt == null)
                    foundtt = (ElementText) element;
                if(curidx++ == label.curtextidx) {
                    foundtt = (ElementText) element;
                    found = true;
                    break;
                }
            }
        }
        String s = "";
        if (foundtt != null) {
            if (found == false)
                label.curtextidx = 0;
            float  fontSize = foundtt.fontSize;
            String ss = "文本【" + String.valueOf(label.curtextidx) + "】：" + Fonts.getFontSizeNameByPaund(fontSize);
            s = ss + "(" + (foundtt.chkManual == true?"可调字号":"不可调整") + ")";
        }

        return s;
    }

    /**
     * Advances the selection and lets getCurrTextInfo wrap it. With 3 texts the index goes 0, 1,
     * 2, then 3 is reset to 0.
     */
    public String changeCurrTextInfo(int labelid) {
        LabelEntity label = labels.get(labelid);

        label.curtextidx++;

        return getCurrTextInfo(labelid);
    }

    public List<Bitmap> getLabelPrintBitmaps(boolean bFresh) {
        // Re-renders when nothing is cached, or when a refresh is asked for and the model is not
        // bitmap-backed.
        if (mFrontBmps == null || (bFresh&& !isBmp)) {
            buildLabelFrontBitmap();
        }
        return mFrontBmps;
    }

    /**
     * Previews are cached in mLabelBmps and thrown away whenever the front bitmaps are
     * re-rendered, so the two lists stay in step by index.
     */
    public List<Bitmap> getLabelBitmaps(boolean bFresh) {
        if ((bFresh && !isBmp) || mFrontBmps == null) {
            buildLabelFrontBitmap();
            mLabelBmps = null;
        }
        if (mLabelBmps == null) {
            mLabelBmps = new ArrayList<>();
            for (int i = 0; i < labels.size(); i++) {
                LabelEntity label = labels.get(i);
                Bitmap bitmap = mFrontBmps.get(i);

                // Adds a 10-pixel margin on each side, filled grey, with the label area painted
                // white inside it.
                Bitmap bmpPreview = Bitmap.createBitmap(bitmap.getWidth() + 20,
                        bitmap.getHeight() + 20, Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(bmpPreview);
                Paint paint = new Paint();
                paint.setColor(Color.GRAY);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);

                canvas.drawRect(new Rect(0, 0, bmpPreview.getWidth(), bmpPreview.getHeight()), paint);
                paint.setColor(Color.WHITE);
                canvas.drawRect(new Rect(10, 10, bitmap.getWidth() + 10, bitmap.getHeight() + 10), paint);

                if (label.header.backGroundBMP != null && !label.header.backGroundBMP.isEmpty()) {
                    byte[] bitmapArray;
                    // The base64 background is decoded, stretched into the label area under the
                    // front bitmap, and then recycled because it is used only for this draw.
                    bitmapArray = Base64.decode(label.header.backGroundBMP, Base64.DEFAULT);
                    Bitmap bgbmp = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
                    canvas.drawBitmap(bgbmp, new Rect(0, 0, bgbmp.getWidth(), bgbmp.getHeight()),
                            new Rect(10, 10, bitmap.getWidth() + 10, bitmap.getHeight() + 10),
                            new Paint());
                    if (!bgbmp.isRecycled()) {
                        bgbmp.recycle();
                    }
                }
                canvas.drawBitmap(bitmap, 10, 10, new Paint());
                // The preview is added to the list before the dashed boxes are drawn, and the
                // boxes are then drawn onto that same bitmap.
                mLabelBmps.add(bmpPreview);

                // 画可编辑文本框
                Paint pp = new Paint();
                pp.setStyle(Paint.Style.STROKE);
                PathEffect pe = new DashPathEffect(new float[] {4, 4}, 0);
                pp.setPathEffect(pe);
                int curidx = 0;
                for (int j = 0; j < label.elements.size(); j++) {
                    ElementBase el = label.elements.get(j);
                    // Element coordinates are multiplied by 8 and shifted by the 10-pixel margin.
                    // For example, left 5, top 2, width 20 and height 4 give the rect (50, 26,
                    // 210, 58). The box whose count among type-6 elements equals curtextidx is
                    // red, and the rest are blue.
                    if (el.type == 6) {
                        pp.setColor(label.curtextidx == curidx ? Color.RED:Color.BLUE);
                        canvas.drawRect(new RectF(el.RectLabelLeft* 8.0f + 10, el.RectLabelTop * 8.0f + 10,
                                el.tempWidth * 8.0f + el.RectLabelLeft* 8.0f + 10, el.RectLabelTop* 8.0f + el.tempHeight* 8.0f + 10), pp);
                        curidx++;
                    }
                }
            }
        }
        return mLabelBmps;
    }

    public float getHeight() {
        return labels.get(0).header.Height;
    }
    public float getWidth() {
        return labels.get(0).header.Width;
    }
    public float getRotate(String printtype) {
        float rotate;
        LabelHeaderEntity header = labels.get(0).header;
        // PrintDirect counts quarter turns, so 1 gives 90 degrees. On T20 a non-zero T20Direct
        // overrides it, so 3 gives 270.
        rotate = header.PrintDirect* 90;
        if (printtype.equals("T20") && header.T20Direct != 0)
            rotate = header.T20Direct * 90;

        return rotate;
    }
    public Integer getT20down(String printtype) {
        // 800C and 600C use their own offset, falling back to the T20 value when theirs is 0. Any
        // other printer type gets 0.
        Integer r = 0;
        LabelHeaderEntity header = labels.get(0).header;
        if (printtype.equals("T20"))
            r = header.T20down;
        if (printtype.equals("800C")) {
            r = header.C800down;
            if ((r == 0) && (header.T20down != 0)) {
                r = header.T20down;
            }
        }
        if (printtype.equals("600C")) {
            r = header.C600down;
            if ((r == 0) && (header.T20down != 0)) {
                r = header.T20down;
            }
        }
        return r;
    }
    public Integer getT20left(String printtype) {
        // Same rules as getT20down, but for the left offset.
        Integer r = 0;
        LabelHeaderEntity header = labels.get(0).header;
        if (printtype.equals("T20"))
            r = header.T20left;
        if (printtype.equals("800C")) {
            r = header.C800left;
            if ((r == 0) && (header.T20left != 0)) {
                r = header.T20left;
            }
        }
        if (printtype.equals("600C")) {
            r = header.C600left;
            if ((r == 0) && (header.T20left != 0)) {
                r = header.T20left;
            }
        }
        return r;
    }
    public boolean changeFontSize(int labelidx, int txtidx, int scale) {
        LabelEntity label = labels.get(labelidx);

        int ctxtidx = 0;
        boolean bChanged = false;
        // A negative txtidx means the currently selected text.
        if (txtidx < 0)
            txtidx = label.curtextidx;
        for (int j = 0; j < label.elements.size(); j++) {
            ElementBase el = label.elements.get(j);
            if (el instanceof ElementText) {
                // Only the text at position txtidx among the ElementText elements is changed. If
                // it is not manually adjustable, the method returns false at once, and it also
                // returns false when no text has that index.
                if (ctxtidx++ != txtidx)
                    continue;
                if (((ElementText) el).chkManual == false)
                    return false;

                ElementText tel = (ElementText) el;
                // scale is subtracted from the font's index in Fonts.fontSizePaund, and the result
                // is clamped to 3..16. For example, index 10 with scale 2 gives 8, and index 4
                // with scale 3 gives 1, which becomes 3.
                int currFontidx = Fonts.getFontPoundIdx(tel.fontSize)- scale;
                if (currFontidx < 3)
                    currFontidx = 3;
                else if (currFontidx > 16)
                    currFontidx = 16;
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
     * Appends to any cached front bitmaps rather than replacing them.
     */
    public void setFrontBmp(Bitmap bmp) {
        if (mFrontBmps == null)
            mFrontBmps = new ArrayList<>();
        mFrontBmps.add(bmp);
    }
    public void setFrontBmps(List<Bitmap> bmps) {
        if (mFrontBmps == null)
            mFrontBmps = new ArrayList<>();
        mFrontBmps.addAll(bmps);
    }
    public void mkbmpLabels(Bitmap bmp, int rotate) {
        // Builds a single element-less label sized from the bitmap by integer division by 8, so
        // 400x240 pixels gives 50x30. The bitmap is appended to any existing front list, and isBmp
        // then stops refresh requests from re-rendering.
        labels = new ArrayList<>();
        LabelEntity label = new LabelEntity();
        label.header = new LabelHeaderEntity();
        label.header.Width = bmp.getWidth()/8;
        label.header.Height = bmp.getHeight()/8;
        label.header.PrintDirect = rotate;
        labels.add(label);

        if (mFrontBmps == null)
            mFrontBmps = new ArrayList<>();
        mFrontBmps.add(bmp);
        isBmp = true;
    }

    /**
     * Unchecked, so it can be thrown from handleMessage and pass up through Looper.loop to the
     * catch in initPaths.
     */
    private static class SelectviewException extends RuntimeException {

    }
}
