package ru.telrodex.client;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int mx_amber=0x7f010000;
        public static int mx_amber_light=0x7f010001;
        public static int mx_bg=0x7f010002;
        public static int mx_bg_top=0x7f010003;
        public static int mx_cyan=0x7f010004;
        public static int mx_cyan_light=0x7f010005;
        public static int mx_cyan_pale=0x7f010006;
        public static int mx_green=0x7f010007;
        public static int mx_green_light=0x7f010008;
        public static int mx_muted=0x7f010009;
        public static int mx_red_light=0x7f01000a;
        public static int mx_sheet_bottom=0x7f01000b;
        public static int mx_soft=0x7f01000c;
        public static int mx_text=0x7f01000d;
        public static int mx_violet=0x7f01000e;
        public static int mx_violet_light=0x7f01000f;
        public static int mx_violet_pale=0x7f010010;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_alert=0x7f020000;
        public static int ic_bars=0x7f020001;
        public static int ic_bolt=0x7f020002;
        public static int ic_check_circle=0x7f020003;
        public static int ic_chevron=0x7f020004;
        public static int ic_clock=0x7f020005;
        public static int ic_close=0x7f020006;
        public static int ic_doc=0x7f020007;
        public static int ic_gear=0x7f020008;
        public static int ic_globe=0x7f020009;
        public static int ic_link=0x7f02000a;
        public static int ic_lock=0x7f02000b;
        public static int ic_offline=0x7f02000c;
        public static int ic_power=0x7f02000d;
        public static int ic_shield_check=0x7f02000e;
        public static int ic_swap=0x7f02000f;
        public static int ic_wifi=0x7f020010;
        public static int mx_box_amber=0x7f020011;
        public static int mx_box_cyan=0x7f020012;
        public static int mx_box_violet=0x7f020013;
        public static int mx_btn_amber=0x7f020014;
        public static int mx_btn_ghost=0x7f020015;
        public static int mx_btn_grad=0x7f020016;
        public static int mx_card=0x7f020017;
        public static int mx_dot=0x7f020018;
        public static int mx_flag_box=0x7f020019;
        public static int mx_gear_box=0x7f02001a;
        public static int mx_grab=0x7f02001b;
        public static int mx_input=0x7f02001c;
        public static int mx_logo_bg=0x7f02001d;
        public static int mx_row=0x7f02001e;
        public static int mx_row_sel=0x7f02001f;
        public static int mx_sheet=0x7f020020;
        public static int mx_web_card=0x7f020021;
    }

    public static final class id {
        private id() {}

        public static int actionCard=0x7f030000;
        public static int actionMain=0x7f030001;
        public static int actionStop=0x7f030002;
        public static int actionText=0x7f030003;
        public static int actionTitle=0x7f030004;
        public static int back=0x7f030005;
        public static int batteryAllow=0x7f030006;
        public static int batteryCard=0x7f030007;
        public static int batteryClose=0x7f030008;
        public static int brand=0x7f030009;
        public static int chLabel=0x7f03000a;
        public static int chRing=0x7f03000b;
        public static int chValue=0x7f03000c;
        public static int checkClose=0x7f03000d;
        public static int checkLogo=0x7f03000e;
        public static int content=0x7f03000f;
        public static int countryCard=0x7f030010;
        public static int countryChange=0x7f030011;
        public static int countryName=0x7f030012;
        public static int countrySub=0x7f030013;
        public static int flag=0x7f030014;
        public static int gauge=0x7f030015;
        public static int gaugeCard=0x7f030016;
        public static int gaugeSub=0x7f030017;
        public static int gaugeValue=0x7f030018;
        public static int linkInput=0x7f030019;
        public static int linkSave=0x7f03001a;
        public static int linkStatus=0x7f03001b;
        public static int logo=0x7f03001c;
        public static int menu=0x7f03001d;
        public static int netIcon=0x7f03001e;
        public static int netValue=0x7f03001f;
        public static int profileLink=0x7f030020;
        public static int profileStatus=0x7f030021;
        public static int pulse=0x7f030022;
        public static int pulseLabel=0x7f030023;
        public static int pulseText=0x7f030024;
        public static int root=0x7f030025;
        public static int rowBusy=0x7f030026;
        public static int rowFlag=0x7f030027;
        public static int rowMark=0x7f030028;
        public static int rowName=0x7f030029;
        public static int rowSub=0x7f03002a;
        public static int saveProfile=0x7f03002b;
        public static int scroll=0x7f03002c;
        public static int sesLabel=0x7f03002d;
        public static int sesSub=0x7f03002e;
        public static int sesValue=0x7f03002f;
        public static int shade=0x7f030030;
        public static int sheet=0x7f030031;
        public static int sheetBody=0x7f030032;
        public static int sheetRoot=0x7f030033;
        public static int sheetSub=0x7f030034;
        public static int sheetTitle=0x7f030035;
        public static int sheetToast=0x7f030036;
        public static int slot=0x7f030037;
        public static int strip=0x7f030038;
        public static int stripDot=0x7f030039;
        public static int stripLine=0x7f03003a;
        public static int stripTitle=0x7f03003b;
        public static int switchCard=0x7f03003c;
        public static int switchRows=0x7f03003d;
        public static int tileChannels=0x7f03003e;
        public static int tileNet=0x7f03003f;
        public static int tilePulse=0x7f030040;
        public static int tileSession=0x7f030041;
        public static int timer=0x7f030042;
        public static int toast=0x7f030043;
        public static int toggle=0x7f030044;
        public static int webBox=0x7f030045;
        public static int webLoading=0x7f030046;
    }

    public static final class layout {
        private layout() {}

        public static int allowlist=0x7f040000;
        public static int allowlist_main=0x7f040001;
        public static int check_screen=0x7f040002;
        public static int mx_country_row=0x7f040003;
        public static int mx_link=0x7f040004;
        public static int mx_sheet=0x7f040005;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher=0x7f050000;
    }

    public static final class style {
        private style() {}

        public static int Telrodex=0x7f060000;
        public static int TelrodexSheet=0x7f060001;
        public static int MxBig=0x7f060002;
        public static int MxButton=0x7f060003;
        public static int MxCard=0x7f060004;
        public static int MxCta=0x7f060005;
        public static int MxGhost=0x7f060006;
        public static int MxIconBox=0x7f060007;
        public static int MxLabel=0x7f060008;
        public static int MxSmall=0x7f060009;
        public static int MxValue=0x7f06000a;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config=0x7f070000;
    }
}
