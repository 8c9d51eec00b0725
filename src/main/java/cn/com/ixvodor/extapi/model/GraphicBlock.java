package cn.com.ixvodor.extapi.model;

import android.content.Context;

import cn.com.ixvodor.extapi.universal.WwCommon;

/**
 * Picture element: graphic is an asset or drawable name (loaded through the context) or a Bitmap,
 * stretched to width by height label units.
 */
public class GraphicBlock extends Block
{
    public Context context;
    public float width;
    public float height;
    public Object graphic;

    public GraphicBlock(Context context) {
        this.context = context;
        type = WwCommon.BlockType.Graphic;
    }
}
