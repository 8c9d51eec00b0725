/*
 * Renders one black shape, outlined or filled, into a new ARGB bitmap of the inherited width and
 * height. The constructor stores the stroke width, shape code, fill mode and corner radius, and
 * build() reads them in one pass. It sets up a single Paint and insets each shape by half the
 * stroke, rounded up, so the stroke stays inside the bitmap. It then switches on the shape code to
 * either a direct canvas call or a path helper for the triangle, star and hexagon, and any code
 * outside 1 to 6 draws a plain rectangle.
 */
package com.brabevia.kmlib.kmcommon.draws;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * 按 rectType 画矩形、圆角矩形、椭圆、圆、三角形、五角星或六边形
 */
public class DrawsShape extends DrawsBase {
    /**
     * Also feeds the inset hf in build(), so a thicker line shrinks every shape inward.
     */
    float lineStrokeWidth; //线宽，实际值，而不是界面上的值
    int rectType;      //0=矩形，1=圆角，2=椭圆，3=圆，4=三角形，5=五角星，6=六边形
    int linestyle;     //线型，暂未支持
    Bitmap bmpFill;    //填充位图，暂未支持

    int fillStyle;     //填充方式，0=只画边框，其他=填充
    /**
     * Used as both the x and y corner radius, so corners are circular arcs; only read when
     * rectType is 1.
     */
    float rectRound;   //圆角半径


    public DrawsShape(float fWidth, float fHeight, int rotation, int rectStyle, int fillstyle, float rectRound, float lineStrokeWidth) {
        super(fWidth, fHeight, rotation);
        this.lineStrokeWidth = lineStrokeWidth;
        this.linestyle = linestyle;
        this.rectType = rectStyle;
        this.fillStyle = fillstyle;
        this.rectRound = rectRound;
    }

    public Bitmap build() {
        // Sizes are truncated to int, so 99.8 becomes 99; Android's createBitmap throws if either
        // side ends up zero or negative.
        Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        paint.setStrokeWidth(lineStrokeWidth);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        if (fillStyle == 0) {
            paint.setStyle(Paint.Style.STROKE);
        } else {
            paint.setStyle(Paint.Style.FILL);
        }

        // A stroke is centred on the geometry, so insetting by half its width keeps the outer half
        // visible. With a 3 px stroke hf is 2, and a 100 x 50 rectangle runs from (2,2) to
        // (97,47).
        int hf = (int) Math.ceil(lineStrokeWidth / 2);
        paint.setStrokeWidth(lineStrokeWidth);
        switch (rectType) {
            case 1://圆角
                canvas.drawRoundRect(new RectF(hf, hf, width - hf - 1, height - hf - 1), rectRound, rectRound, paint);
                break;
            case 2://椭圆
                canvas.drawOval(new RectF(hf, hf, width - hf - 1, height - hf - 1), paint);
                break;
            case 3://圆
                float rx = width / 2;
                float ry = height / 2;
                // Radius comes from the shorter side and the centre is the bitmap centre; for 120
                // x 80 the centre is (60,40) and the drawn radius is 40 - hf.
                float r = (width > height ? height : width) / 2;
                canvas.drawCircle(rx, ry, r - hf, paint);
                break;
            case 4: //三角形
                drawTriAngle(canvas, hf, hf, width - hf * 2, height - hf * 2, paint);
                break;
            case 5://五角星
                drawFiveAngle(canvas, hf, hf, width - hf, height - hf, paint);
                break;
            case 6:   //六边形
                drawHexagon(canvas, hf, hf, width - hf * 2, height - hf * 2, paint);
                break;

            default://矩形
                canvas.drawRect(new RectF(hf, hf, width - hf - 1, height - hf - 1), paint);

                break;
        }

        return bitmap;

    }

    /**
     * The base runs along the bottom of the box and the apex sits at its top centre; the final
     * lineTo returns to the start so the stroked outline is closed.
     */
    private void drawTriAngle(Canvas canvas, float x, float y, float realwidth, float realheight, Paint paint1) {
        Path path = new Path();
        path.moveTo(x, y + realheight - 1);
        path.lineTo(x + realwidth - 1, y + realheight - 1);
        path.lineTo(x + realwidth / 2, y);
        path.lineTo(x, y + realheight - 1);
        canvas.drawPath(path, paint1);
    }

    private void drawFiveAngle(Canvas canvas, float x, float y, float realwidth, float realheight, Paint paint1) {
        //绘制五角星，左上角(x,y)，从顶点开始每次转144度连线
        Path path = new Path();
        float awidth = realwidth / 2;
        float aheight = realheight / 2;
        float l = x + awidth;
        float k = y + aheight;
        // Vertices lie on the ellipse inscribed in the box. Because the canvas y axis points down,
        // 270 degrees is the top centre, and stepping by 144 degrees visits every second vertex of
        // a pentagon, which traces the star.
        double thla = 270;
        // Six points are placed: after five steps the angle is 270 + 720 = 990 degrees, the same
        // direction as the first point, which closes the outline.
        for (int i = 0; i <= 5; i++) {
            double rhl = Math.toRadians(thla);
            thla = thla + 144;
            float yp = (float) Math.sin(rhl) * aheight + k;//y坐标，由起点算起
            float xp = (float) Math.cos(rhl) * awidth + l;//x坐标
            if (i == 0) {
                path.moveTo(xp, yp);
            } else {
                path.lineTo(xp, yp);

            }
        }
        canvas.drawPath(path, paint1);
    }

    /**
     * D and C lie rFive from A at 18 degrees either side of straight down. B and E lie rFive/2
     * either side of A, at a shared y found by Pythagoras from the D to C distance. Returns 12
     * floats as x,y pairs in the order A, D, B, E, C, A.
     */
    public float[] fivePoints(float xA, float yA, float rFive) {
        final float xD = (float) (xA - rFive * Math.sin(java.lang.Math.toRadians(18)));
        final float xC = (float) (xA + rFive * Math.sin(java.lang.Math.toRadians(18)));
        final float yC = (float) (yA + Math.cos(java.lang.Math.toRadians(18)) * rFive);
        final float yD = yC;
        final float yE = (float) (yA + Math.sqrt(Math.pow(xC - xD, 2) - Math.pow(rFive / 2, 2)));
        final float yB = yE;
        final float xB = xA + rFive / 2;
        final float xE = xA - rFive / 2;

        return new float[]{xA, yA, xD, yD, xB, yB, xE, yE, xC, yC, xA, yA};
    }

    private void drawHexagon(Canvas canvas, float x, float y, float realwidth, float realheight, Paint paint1) {
        //绘制六边形，左上角(x,y)，每60度一个顶点
        Path path = new Path();
        float awidth = realwidth / 2;
        float aheight = realheight / 2;
        float l = x + awidth;
        float k = y + aheight;
        // Starts at 0 degrees, the right middle of the box, and adds 60 degrees per point; the
        // seventh point at 360 degrees repeats the first to close the path. Because the points
        // follow the inscribed ellipse, the hexagon stretches with the box's aspect ratio.
        int thla = 0;
        for (int i = 0; i <= 6; i++) {
            double rhl = Math.toRadians(thla + i * 60);  //SIN函数的参数单位是弧度，所以要把角度转成弧度
            float yp = (float) Math.sin(rhl) * aheight + k;//y坐标，由起点算起
            float xp = (float) Math.cos(rhl) * awidth + l;//x坐标
            if (i == 0) {
                path.moveTo(xp, yp);
            } else {
                path.lineTo(xp, yp);

            }
        }
        canvas.drawPath(path, paint1);
    }
}
