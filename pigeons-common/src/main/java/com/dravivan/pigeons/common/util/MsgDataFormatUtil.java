/*
 * Rounds a double to the given number of decimals, half up, so 2.345 at scale 2 gives 2.35.
 */
package com.dravivan.pigeons.common.util;

import java.math.BigDecimal;

public class MsgDataFormatUtil {

    public static double getScaleFormat(double tData, int scale) {
        BigDecimal b = BigDecimal.valueOf(tData);
        return b.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

}
