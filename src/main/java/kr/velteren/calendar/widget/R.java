package kr.velteren.calendar.widget;

public final class R {

    public static final class layout {
        public static final int month = 0x7f030001;
        public static final int today = 0x7f030002;
        public static final int line = 0x7f030000;
    }

    public static final class id {
        public static final int cell0 = 0x7f020005;
        public static final int cell1 = 0x7f020006;
        public static final int cell2 = 0x7f020011;
        public static final int cell3 = 0x7f02001c;
        public static final int cell4 = 0x7f020027;
        public static final int cell5 = 0x7f02002a;
        public static final int cell6 = 0x7f02002b;
        public static final int cell7 = 0x7f02002c;
        public static final int cell8 = 0x7f02002d;
        public static final int cell9 = 0x7f02002e;
        public static final int cell10 = 0x7f020007;
        public static final int cell11 = 0x7f020008;
        public static final int cell12 = 0x7f020009;
        public static final int cell13 = 0x7f02000a;
        public static final int cell14 = 0x7f02000b;
        public static final int cell15 = 0x7f02000c;
        public static final int cell16 = 0x7f02000d;
        public static final int cell17 = 0x7f02000e;
        public static final int cell18 = 0x7f02000f;
        public static final int cell19 = 0x7f020010;
        public static final int cell20 = 0x7f020012;
        public static final int cell21 = 0x7f020013;
        public static final int cell22 = 0x7f020014;
        public static final int cell23 = 0x7f020015;
        public static final int cell24 = 0x7f020016;
        public static final int cell25 = 0x7f020017;
        public static final int cell26 = 0x7f020018;
        public static final int cell27 = 0x7f020019;
        public static final int cell28 = 0x7f02001a;
        public static final int cell29 = 0x7f02001b;
        public static final int cell30 = 0x7f02001d;
        public static final int cell31 = 0x7f02001e;
        public static final int cell32 = 0x7f02001f;
        public static final int cell33 = 0x7f020020;
        public static final int cell34 = 0x7f020021;
        public static final int cell35 = 0x7f020022;
        public static final int cell36 = 0x7f020023;
        public static final int cell37 = 0x7f020024;
        public static final int cell38 = 0x7f020025;
        public static final int cell39 = 0x7f020026;
        public static final int cell40 = 0x7f020028;
        public static final int cell41 = 0x7f020029;
        public static final int time = 0x7f02003b;
        public static final int prev = 0x7f020036;
        public static final int next = 0x7f020034;
        public static final int title = 0x7f02003c;
        public static final int week0 = 0x7f02003d;
        public static final int week1 = 0x7f02003e;
        public static final int week2 = 0x7f02003f;
        public static final int week3 = 0x7f020040;
        public static final int week4 = 0x7f020041;
        public static final int week5 = 0x7f020042;
        public static final int bar = 0x7f020002;
        public static final int reload = 0x7f020037;
        public static final int caption = 0x7f020003;
        public static final int agendaLine = 0x7f020001;
        public static final int config = 0x7f02002f;
        public static final int create = 0x7f020030;
        public static final int add = 0x7f020000;
        public static final int settings = 0x7f020039;
        public static final int rows = 0x7f020038;
        public static final int grid = 0x7f020033;
        public static final int day = 0x7f020032;
        public static final int status = 0x7f02003a;
        public static final int note = 0x7f020035;
        public static final int card = 0x7f020004;
        public static final int current = 0x7f020031;
    }

    public static final class drawable {
        public static final int pixel = 0x7f010002;
        public static final int night = 0x7f010001;
        public static final int plus = 0x7f010003;
        public static final int card = 0x7f010000;
    }

    public static final class string {
        public static final int desc = 0x7f040001;
        public static final int app = 0x7f040000;
        public static final int month = 0x7f040002;
        public static final int month_desc = 0x7f040003;
    }

    public static final class xml {
        public static final int month = 0x7f060000;
        public static final int today = 0x7f060001;
    }

    public static final class style {
        public static final int DaySheet = 0x7f050000;
    }
}
