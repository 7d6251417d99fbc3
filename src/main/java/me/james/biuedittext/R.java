package me.james.biuedittext;

/**
 * 自动生成的R文件
 *
 */

public final class R {
    public static final class attr {
        /**
         * 动画时长
         */
        public static final int biu_duration = 0x7f0100a4;
        /**
         * 文字颜色
         */
        public static final int biu_text_color = 0x7f0100a1;
        /**
         * 文字缩放比例
         */
        public static final int biu_text_scale = 0x7f0100a3;
        /**
         * 起始字体大小
         */
        public static final int biu_text_start_size = 0x7f0100a2;
        /**
         * 动画类型
         */
        public static final int biu_type = 0x7f0100a5;
    }
    public static final class color {
        /**
         * 默认的字体颜色
         */
        public static final int white = 0x7f0e009d;
    }
    public static final class dimen {
        /**
         * 默认的字体大小
         */
        public static final int biu_text_start_size = 0x7f0a0061;
    }
    public static final class id {
        public static final int flydown = 0x7f0f0029;
        public static final int flyup = 0x7f0f002a;
    }
    public static final class string {
        public static final int app_name = 0x7f0800cb;
    }
    public static final class styleable {
        public static final int[] BiuEditStyle = { 0x7f0100a1, 0x7f0100a2,
            0x7f0100a3, 0x7f0100a4, 0x7f0100a5 };
        /**
         * 动画时长
         */
        public static final int BiuEditStyle_biu_duration = 3;
        /**
         * 文字颜色
         */
        public static final int BiuEditStyle_biu_text_color = 0;
        /**
         * 文字缩放比例
         */
        public static final int BiuEditStyle_biu_text_scale = 2;
        /**
         * 起始字体大小
         */
        public static final int BiuEditStyle_biu_text_start_size = 1;
        /**
         * 动画类型
         */
        public static final int BiuEditStyle_biu_type = 4;
    }
}
