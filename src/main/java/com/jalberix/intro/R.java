package com.jalberix.intro;

public final class R {
    public static final class attr {
        public static final int centered=0x7f010000;
        public static final int selectedColor=0x7f010008;
        public static final int vpiStrokeWidth=0x7f01000b;
        public static final int unselectedColor=0x7f01000a;
        public static final int vpiCirclePageIndicatorStyle=0x7f01019c;
        public static final int vpiFillColor=0x7f0100b2;
        public static final int vpiIconPageIndicatorStyle=0x7f01019d;
        public static final int vpiLinePageIndicatorStyle=0x7f01019e;
        public static final int vpiStrokeColor=0x7f0100b6;
        public static final int vpiTabPageIndicatorStyle=0x7f0101a0;
        public static final int vpiTitlePageIndicatorStyle=0x7f01019f;
        public static final int vpiUnderlinePageIndicatorStyle=0x7f0101a1;
        public static final int pageColor=0x7f0100b3;
        public static final int radius=0x7f0100b4;
        public static final int snap=0x7f0100b5;
    }
    public static final class bool {
        public static final int default_circle_indicator_centered=0x7f0c0006;
        public static final int default_circle_indicator_snap=0x7f0c0007;
    }
    public static final class color {
        public static final int tutorial_skip_button_color = 0x7f0e00a1;
        public static final int default_circle_indicator_fill_color = 0x7f0e0036;
        public static final int default_circle_indicator_page_color = 0x7f0e0037;
        public static final int default_circle_indicator_stroke_color = 0x7f0e0038;
    }
    public static final class dimen {
        public static final int default_circle_indicator_stroke_width = 0x7f0a006b;
        public static final int default_circle_indicator_radius = 0x7f0a006a;
    }
    public static final class integer {
        public static final int default_circle_indicator_orientation = 0x7f0d0006;
    }
    public static final class string {
        public static final int app_name = 0x7f0800ff;
    }
    public static final class styleable {
        public static final int[] CirclePageIndicator = { 0x010100c4, 0x010100d4, 0x7f010000, 0x7f01000b, 0x7f0100b2, 0x7f0100b3, 0x7f0100b4, 0x7f0100b5, 0x7f0100b6 };
        public static final int CirclePageIndicator_android_background = 1;
        public static final int CirclePageIndicator_android_orientation = 0;
        public static final int CirclePageIndicator_centered = 2;
        public static final int CirclePageIndicator_pageColor = 5;
        public static final int CirclePageIndicator_radius = 6;
        public static final int CirclePageIndicator_snap = 7;
        public static final int CirclePageIndicator_vpiFillColor = 4;
        public static final int CirclePageIndicator_vpiStrokeColor = 8;
        public static final int CirclePageIndicator_vpiStrokeWidth = 3;
        public static final int[] ViewPagerIndicator = { 0x7f01019c, 0x7f01019d, 0x7f01019e, 0x7f01019f, 0x7f0101a0, 0x7f0101a1 };
        public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle = 0;
        public static final int ViewPagerIndicator_vpiIconPageIndicatorStyle = 1;
        public static final int ViewPagerIndicator_vpiLinePageIndicatorStyle = 2;
        public static final int ViewPagerIndicator_vpiTabPageIndicatorStyle = 4;
        public static final int ViewPagerIndicator_vpiUnderlinePageIndicatorStyle = 5;
        public static final int ViewPagerIndicator_vpiTitlePageIndicatorStyle = 3;
    }
}
