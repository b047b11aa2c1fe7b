package cz.torrezo.note;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int widget_note_body = 0x7f060058;
        public static int widget_note_name = 0x7f060059;
        public static int widget_note_root = 0x7f06005a;
        public static int widget_root = 0x7f06005b;
    }

    public static final class drawable {
        public static int ic_widget_plus = 0x7f040009;
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int ic_launcher_monochrome = 0x7f040008;
        public static int widget_bg = 0x7f040017;
        public static int widget_note_bg = 0x7f040018;
        private drawable() {}
    }

    public static final class color {
        public static int widget_tile = 0x7f02000a;
        public static int widget_text = 0x7f020008;
        public static int widget_text_strong = 0x7f020009;
        private color() {}
    }

    public static final class style {
        public static int Theme_Note = 0x7f0b000a;
        private style() {}
    }

    public static final class string {
        public static int shortcut_new_note_long = 0x7f0a004d;
        public static int widget_description = 0x7f0a0057;
        public static int widget_new_note = 0x7f0a0058;
        public static int widget_note = 0x7f0a0059;
        public static int widget_note_choose = 0x7f0a005a;
        public static int widget_note_description = 0x7f0a005b;
        public static int widget_note_encrypted = 0x7f0a005c;
        public static int widget_note_large = 0x7f0a005d;
        public static int widget_note_missing = 0x7f0a005e;
        public static int widget_note_wide = 0x7f0a005f;
        public static int widget_preview_body = 0x7f0a0060;
        public static int widget_preview_name = 0x7f0a0061;
        private string() {}
    }

    public static final class font {
        public static int geist = 0x7f050000;
        public static int geist_mono = 0x7f050001;
        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        private mipmap() {}
    }

    public static final class xml {
        public static int shortcuts = 0x7f0d0000;
        public static int widget_new_note = 0x7f0d0001;
        public static int widget_note = 0x7f0d0002;
        public static int widget_note_large = 0x7f0d0003;
        public static int widget_note_wide = 0x7f0d0004;
        private xml() {}
    }

    public static final class layout {
        public static int widget_new_note = 0x7f080009;
        public static int widget_note = 0x7f08000a;
        private layout() {}
    }
}
