package com.bm.framework.util.list;

import com.baomidou.mybatisplus.core.enums.IEnum;

/**
 * 枚举操作类
 *
 */
public class EnumOperator {


    /**
     * 把2个enum合成一个32位的Integer
     * @param t1
     * @param t2
     * @param <T>
     * @return
     */
    public static <T extends IEnum<Integer>> Integer merge16(T t1, T t2) {
        // t1 goes into the upper 16 bits and t2 into the lower 16. For example, 3 and 5 give (3 <<
        // 16) | 5 = 196613. A t2 above 0xFFFF overlaps t1's bits.
        return (t1.getValue() << 16)|t2.getValue();
    }


}
