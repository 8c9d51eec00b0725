package cn.com.ixvodor.extapi.model;

import cn.com.ixvodor.extapi.universal.WwCommon;

/**
 * Base of every label element: its place on the label (in label units), its kind and its turn.
 * BitmapUtils picks the drawing by type and casts to the subclass.
 */
public class Block
{
    public float x;
    public float y;
    public WwCommon.BlockType type;
    public WwCommon.Oritention oritention = WwCommon.Oritention.Oritention0;// 是否旋转
}
