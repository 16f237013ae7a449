package net.jalrilia.wallpaper.burningsun;

public final class R {
    public static final class array {
        public static final int resetEveryEntries=0x7f040001;
        public static final int resetEveryValues=0x7f040000;
    }
    public static final class attr {
    }
    /** Contains the drawables.  They are numbered alphabetically.
     */
    public static final class drawable {
        public static final int dark=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int light=0x7f020002;
        public static final int trabant=0x7f020003;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int description=0x7f050001;
        public static final int pref_name=0x7f050002;
        public static final int settings_label=0x7f050003;
        public static final int settings_title=0x7f050005;
        public static final int wallpaper_label=0x7f050004;
    }
    public static final class xml {
        public static final int settings=0x7f030000;
        public static final int wallpaper_link=0x7f030001;
    }
}
