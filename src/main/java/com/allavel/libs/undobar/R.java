package com.allavel.libs.undobar;

public final class R {
    public static final class bool {
        public static final int is_align_bottom_possible=0x7f090004;
    }
    public static final class dimen {
        public static final int undo_bar_height_holo=0x7f0a0103;
        public static final int undo_bar_height_kitkat=0x7f0a0104;
        public static final int undo_bar_height_lollipop=0x7f0a0105;
        public static final int undo_bar_max_width_lollipop=0x7f0a001f;
    }
    public static final class drawable {
        public static final int button_background_focused=0x7f020071;
        public static final int button_background_holo=0x7f020072;
        public static final int button_background_kitkat=0x7f020073;
        public static final int button_background_lollipop=0x7f020074;
        public static final int button_background_pressed=0x7f020075;
        public static final int ic_undo=0x7f02011a;
        public static final int root_background_holo=0x7f020163;
        public static final int root_background_kitkat=0x7f020164;
        public static final int root_background_lollipop=0x7f020165;
    }
    public static final class id {
        public static final int button=0x7f0f0051;
        public static final int divider=0x7f0f014a;
        public static final int message=0x7f0f0149;
        public static final int undoBar=0x7f0f0148;
    }
    public static final class layout {
        public static final int undo_bar=0x7f030073;
        public static final int undo_bar_holo=0x7f03006d;
        public static final int undo_bar_kitkat=0x7f03006e;
        public static final int undo_bar_lollipop=0x7f03006f;
    }
    public static final class string {
        public static final int undo=0x7f070034;
        public static final int undo_english=0x7f0700d8;
    }
    public static final class style {
        public static final int Button=0x7f0b00c3;
        public static final int Button_Holo=0x7f0b00c4;
        public static final int Button_KitKat=0x7f0b00c5;
        public static final int Button_Lollipop=0x7f0b00c6;
        public static final int Message=0x7f0b00d2;
        public static final int Message_Holo=0x7f0b00d3;
        public static final int Message_KitKat=0x7f0b00d4;
        public static final int Message_Lollipop=0x7f0b00d5;
        public static final int Root=0x7f0b00e6;
        public static final int Root_Holo=0x7f0b00e7;
        public static final int Root_KitKat=0x7f0b00e8;
        public static final int Root_Lollipop=0x7f0b00e9;
    }
}
