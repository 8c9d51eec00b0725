package cn.com.ixvodor.extapi.model;

import cn.com.ixvodor.extapi.universal.WwCommon;

/**
 * Solid line: a filled width by height bar; a turn of 90 makes it vertical.
 */
public class LineBlock extends Block
{
    public float width;
    public float height;

    public LineBlock() {
        type = WwCommon.BlockType.Line;
    }
}
