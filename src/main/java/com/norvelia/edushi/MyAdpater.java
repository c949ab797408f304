package com.norvelia.edushi;

/**
 * ContentActivity中分享列表的适配器（未使用）
 */
public class MyAdpater {
}
