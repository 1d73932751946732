/*
 * Switches the status bar between dark and light icons on two vendor systems, using reflection on
 * window APIs that the standard SDK lacks. Each method returns true only when every reflective
 * lookup and call succeeds. It returns false for a null window or for any exception, so a caller
 * can try one method and then the other. No state is kept between calls.
 */
package com.selnolia.workflow.lightstatusbar;

import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 用于设置状态栏字体颜色，支援小米、魅族。
 */
public class LightStatusBarUtil {
        /**
         * 设置小米状态栏字体样式
         * 黑色字体的状态栏
         */
        public static boolean MIUISetStatusBarLightMode(Window window, boolean darkmode) {
            boolean result = false;
            if (window != null) {
                Class clazz = window.getClass();
                try {
                    // The flag value is read from a vendor LayoutParams class loaded by name. It
                    // is then applied with setExtraFlags(value, mask), looked up on the Window's
                    // runtime class.
                    Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                    Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                    int darkModeFlag = field.getInt(layoutParams);
                    Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                    // Passing the flag as both value and mask sets the bit. Passing 0 with the
                    // flag as mask clears only that bit.
                    if (darkmode) {
                        extraFlagField.invoke(window, darkModeFlag, darkModeFlag);//开启
                    } else {
                        extraFlagField.invoke(window, 0, darkModeFlag);//关闭
                    }
                    result = true;
                } catch (Exception e) {
                }
            }
            return result;
        }

        /**
         * 设置魅族状态栏字体样式
         * 黑色字体的状态栏
         */
        public static boolean FlymeSetStatusBarLightMode(Window window, boolean dark) {
            boolean result = false;
            if (window != null) {
                try {
                    WindowManager.LayoutParams lp = window.getAttributes();
                    Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField
                            ("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                    Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField
                            ("meizuFlags");
                    darkFlag.setAccessible(true);
                    meizuFlags.setAccessible(true);
                    // getInt(null) works here because the flag field is static, while meizuFlags
                    // is read from this window's own attributes.
                    int bit = darkFlag.getInt(null);
                    int value = meizuFlags.getInt(lp);
                    if (dark) {
                        // Other bits are kept. For example, with value 0b0101 and bit 0b0100,
                        // clearing gives 0b0001 and setting leaves 0b0101.
                        value = value | bit;    //开启
                    } else {
                        value = value & ~bit;   //取消
                    }
                    meizuFlags.setInt(lp, value);
                    // Changing the field on lp alone has no effect; setAttributes applies it to
                    // the window.
                    window.setAttributes(lp);
                    result = true;
                } catch (Exception e) {
                }
            }
            return result;
        }


    }
