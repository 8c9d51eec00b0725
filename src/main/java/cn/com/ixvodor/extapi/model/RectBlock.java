package cn.com.ixvodor.extapi.model;

import cn.com.ixvodor.extapi.universal.WwCommon;

/**
 * Rectangle outline of width by height label units, its stroke thinkness units thick.
 */
public class RectBlock extends Block
{
    public float width;
    public float height;
    public float thinkness;

    public RectBlock() {
        type = WwCommon.BlockType.Rect;
    }
}
