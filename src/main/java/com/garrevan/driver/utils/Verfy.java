package com.garrevan.driver.utils;

/**
 * 格式校验
 */
public class Verfy {

    /**
     * 手机号: 11 digits beginning with 1.
     */
    public static boolean checkPhone(String tel) {
        return tel != null && tel.matches("1\\d{10}");
    }
}
