package org.melvilia.core.param.seed;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Produces random data: UUIDs, numbers, English letters and common Chinese characters.
 */
public class DataSeed {

    /** 常用汉字 Unicode 范围 */
    private static final int CN_START = 0x4E00;
    private static final int CN_END = 0x9FA5;

    /**
     * 生成UUID
     * @return UUID
     */
    public static String uuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * 生成随机数, 包含上下限
     * @param min 下限
     * @param max 上限
     * @return 随机数
     */
    public static long random(long min, long max) {
        return ThreadLocalRandom.current().nextLong(min, max + 1);
    }

    /**
     * 生成随机英文字母
     * @param length 长度
     * @return 随机字母
     */
    public static String randomEn(int length) {
        return RandomStringUtils.randomAlphabetic(length);
    }

    /**
     * 生成随机常用汉字
     * @param length 长度
     * @return 随机汉字
     */
    public static String randomCn(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append((char) ThreadLocalRandom.current().nextInt(CN_START, CN_END + 1));
        }
        return sb.toString();
    }
}
