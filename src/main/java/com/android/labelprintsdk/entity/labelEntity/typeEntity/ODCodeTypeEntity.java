/*
 * Renders a Code 128 barcode item, optionally with its text above or below the bars. drawPreView
 * takes the data from printData, or from the decoded _content when printData is empty.
 * getOneDeCode then splits the pixel height between the bars and a text strip, rasterizes the bars
 * with ZXing's Code128Writer through getPixels, and draws the text through getText. getText stores
 * the drawn text width in the shared field useWidth, which getOneDeCode reads straight after to
 * centre the text, so those two calls must stay in that order.
 */
package com.android.labelprintsdk.entity.labelEntity.typeEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.android.labelprintsdk.utils.Dimension;
import com.android.labelprintsdk.utils.StringConvert;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.util.Hashtable;

public class ODCodeTypeEntity extends BaseTypeEntity{

    /**
     * -1 means bars only, 0 means bars above text, and any other value puts the text above the
     * bars.
     */
    @LabelAnnotation(name = "textPlace",type = "Integer")
    public int textPlace = -1;//文本位置，-1为不显示文本

    @LabelAnnotation(name = "textCellSpace", type = "Integer")
    public int textCellSpace;

    @LabelAnnotation(name = "linew",type = "Integer")
    public int linew;

    @Override
    public void drawPreView(Canvas canvas, String printData) {
        // When printData is null or empty, _content is converted with ISO-8859-1 and used instead;
        // when both are empty nothing is drawn.
        if (printData == null || "".equals(printData)){
            if (_content == null || _content.equals("")){
                return;
            }
            printData = StringConvert.byteStringToString(_content, "ISO-8859-1");
        }

        int mm2px_w = Dimension.mm2px(tempWidth);
        int mm2px_h = Dimension.mm2px(tempHeight);

        int mm2px_x = Dimension.mm2px(RectLabelLeft);
        int mm2px_y = Dimension.mm2px(RectLabelTop);

        Bitmap bitmap = getOneDeCode(printData,mm2px_w,mm2px_h);

        if (rate != 0){//旋转
            bitmap = setRotate(rate,bitmap);
        }
        canvas.drawBitmap(bitmap,mm2px_x,mm2px_y,new TextPaint());
        if (!bitmap.isRecycled()){
            bitmap.recycle();
        }
    }


    /**
     * Set once per instance when it is constructed, from 0.5 mm converted to pixels.
     */
    public int space = Dimension.mm2px(0.5f);//条码与文本的间隔
    public int useWidth;//文本实际使用的宽度

    public Bitmap getOneDeCode(String content,int w,int h){
        int numheight =0;//文本的高度
        int x = 0;//文本的水平偏移
        Bitmap numMap = null;
        int mh = 0;
        //控制条形码显示是否有数值
        if(textPlace==-1){
            mh = h;//不显示文本时条码占满整个高度
        }else{
            // fontSize is taken as points at 0.3527 mm each, so size 10 makes a strip 3.527 mm
            // tall in pixels. The bars get whatever height remains after the strip and the gap.
            numheight = Dimension.mm2px(fontSize * 0.3527f);//字号
            mh = h - numheight - space;
            numMap = getText(content,w,numheight,numheight);
            // Centres the drawn text in the strip: a 400 px strip with 250 px of drawn text gives
            // x = 75.
            x = (numMap.getWidth() - useWidth)/2;
        }
        //生成条码
        Bitmap m = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
        //条码的像素颜色
        int[] codepx = getPixels(content,w,mh);

        Canvas canvas = new Canvas(m);
        if(textPlace==-1){
            // With no text, mh equals h, so the w*mh pixel array exactly fills the bitmap.
            m.setPixels(codepx,0,w,0,0,w,h);
        }else{
            //textPlace为0时条码在上、文本在下，否则文本在上
            boolean d2u = textPlace==0;
            // With d2u the bars start at row 0 and the text at mh+space; otherwise the text sits
            // at row 0 and the bars start below it and the gap.
            m.setPixels(codepx,0,w,0,d2u?0:numheight+space,w,mh);
            canvas.drawBitmap(numMap,x,d2u?mh+space:0,new Paint());
            if (!numMap.isRecycled()){
                numMap.recycle();
            }
        }
        return m;
    }

    /**
     * 条码图片数值
     */
    private int[] getPixels(String content, int width, int height){
        Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.MARGIN, 0);//条码四周空白大小

        Code128Writer writer = new Code128Writer();

        // ZXing widens its matrix to at least the code's minimum module count, but the loop reads
        // only the first width columns, so an area that is too narrow clips the right side of the
        // code.
        BitMatrix matrix =  writer.encode(content, BarcodeFormat.CODE_128, width, height, hints);

        int[] pixels = new int[width * height];
        for(int y = 0;y<height;y++){
            for (int x = 0; x< width; x++){
                // Dark modules become opaque black. Light ones become 0xffffff, whose alpha byte
                // is zero, so the spaces stay transparent.
                pixels[y * width + x] = (matrix.get(x,y) ? 0xff << 24 : 0xffffff);
            }
        }
        return pixels;
    }

    /**
     * 条码文本
     */
    public Bitmap getText(String text,int w,int h,int fontSize){
        Bitmap bitmap = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(fontSize);
        textPaint.setUnderlineText(fontUnderline!=0);
        // Bold plus italic derives a bold-italic face, bold alone uses the default bold face, and
        // italic alone derives an italic face.
        if(fontBlod!=0&&fontItalic!=0){
            textPaint.setTypeface(Typeface.create(textPaint.getTypeface(), Typeface.BOLD_ITALIC));
        }else if(fontBlod!=0){
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        }else if(fontItalic!=0){
            textPaint.setTypeface(Typeface.create(textPaint.getTypeface(), Typeface.ITALIC));
        }

        float measureText = 0;
        //逐字只画一行，超出宽度的部分不画
        char[] chars = text.toCharArray();
        for(int i = 0;i<chars.length;i++){
            String dchar = String.valueOf(chars[i]);
            float charWidth = textPaint.measureText(dchar);
            if((charWidth+measureText)<=w){
                // The baseline sits at fontSize minus 3 px. getOneDeCode passes the strip height
                // as fontSize, so the text rests 3 px above the strip bottom.
                canvas.drawText(dchar,measureText,fontSize-3,textPaint);
                measureText +=charWidth;
            }else{
                break;
            }
        }
        // Truncated to whole pixels for getOneDeCode's centring.
        useWidth = (int)measureText;
        return bitmap;
    }
}
