/*
 * Holds a version number and numeric lookup tables as public static arrays, read by index, with no
 * logic of their own.
 */
package com.syvimex.oha_api.oMass;

public class MassTables {
    /**
     * Not final, so other code can reassign it at runtime.
     */
    public static int version = 3;

    // 设备标识数组
    public static final int[] vendorIds = {0x22f5, 0x22f5, 0x22f5};
    /**
     * Parallel to vendorIds: entry i of each array forms one pair, so both must keep the same
     * length, three.
     */
    public static final int[] productIds = {0x7168, 0x7169, 0x0800};

    /**
     * Has 16 entries in ascending order. That is the same length as sizeLevels, scaleFactors and
     * delayValues, and half the length of sequenceCodes and commandBytes.
     */
    public static final int[] sizeSteps = {15, 20, 24, 30, 36, 42, 47, 54, 62, 69, 78, 88, 97, 110, 125, 150};
    /**
     * Unlike its neighbours it is not final, so the array reference itself can be replaced; it has
     * 16 ascending entries.
     */
    public static int[] sizeLevels = {5, 8, 10, 12, 15, 18, 21, 24, 27, 30, 34, 38, 43, 49, 53, 64};

    /**
     * Has 19 ascending entries, so it does not line up one-to-one with the 16-entry tables.
     */
    public static final int[] levelCodes = {0x01, 0x02, 0x04, 0x07, 0x0a, 0x0d, 0x10, 0x14, 0x17, 0x1b, 0x1f, 0x23, 0x26, 0x29, 0x2e, 0x32, 0x38, 0x3d, 0x43};

    /**
     * Holds 32 values laid out as 16 two-value rows, and the rows rise in order from first to
     * last.
     */
    public static final int[] sequenceCodes = {  0x0000, 0x006d,
                                                0x0000, 0x0091,
                                                0x0000, 0x00b5,
                                                0x0000, 0x00c7,
                                                0x0000, 0x00d0,
                                                0x0000, 0x00d9,
                                                0x0000, 0x00e2,
                                                0x0000, 0x00eb,
                                                0x0000, 0x00f4,
                                                0x0000, 0x00fd,
                                                0x0001, 0x0006,
                                                0x0001, 0x000F,
                                                0x0001, 0x0018,
                                                0x0001, 0x0022,
                                                0x0001, 0x002A,
                                                0x0001, 0x0033};

    /**
     * Has 16 entries in descending order, the opposite direction to sizeSteps.
     */
    public static final int[] delayValues = {0x00ca, 0x00b1, 0x0098, 0x007e, 0x0065, 0x005b, 0x0051, 0x0047, 0x003d, 0x0032, 0x0028, 0x001e, 0x0018, 0x000c, 0x0006, 0x0003};

    /**
     * Holds 32 values laid out as 16 two-value rows, and the rows fall in order from first to
     * last. The trailing comma is legal and adds no entry.
     */
    public static final int[] commandBytes = {
            0x0007, 0x00d0,
            0x0005, 0x0035,
            0x0003, 0x00e8,
            0x0002, 0x009b,
            0x0001, 0x00f4,
            0x0001, 0x004d,
            0x0000, 0x00fa,
            0x0000, 0x00c8,
            0x0000, 0x00a7,
            0x0000, 0x008f,
            0x0000, 0x006f,
            0x0000, 0x005b,
            0x0000, 0x004d,
            0x0000, 0x0043,
            0x0000, 0x0032,
            0x0000, 0x001e,
    };

    /**
     * Has 16 ascending floats, running from 0.5 up to 33.
     */
    public static final float[] scaleFactors = {
            0.5f,
            0.75f,
            1.0f,
            1.5f,
            2.0f,
            3.0f,
            4.0f,
            5.0f,
            6.0f,
            7.0f,
            9.0f,
            11.0f,
            13.0f,
            15.0f,
            20.0f,
            33.0f

    };

    /**
     * Has 17 entries, each equal to its own index from 0 to 16, which is one more than the
     * 16-entry tables.
     */
    public static final int[] indexTable = {
            0,
            1,
            2,
            3,
            4,
            5,
            6,
            7,
            8,
            9,
            10,
            11,
            12,
            13,
            14,
            15,
            16,
    };

}
