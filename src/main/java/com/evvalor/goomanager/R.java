package com.evvalor.goomanager;

public final class R {
    public static final class array {
        public static final int preferences_update_names=0x7f050001;
        public static final int preferences_update_values=0x7f050000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f060004;
        public static final int custom_theme_color=0x7f060006;
        public static final int dark=0x7f060005;
        public static final int menu_focused=0x7f060001;
        public static final int menu_normal=0x7f060000;
        public static final int menu_pressed=0x7f060002;
        public static final int white=0x7f060003;
    }
    public static final class drawable {
        public static final int bg2=0x7f020000;
        public static final int custom_button=0x7f020001;
        public static final int down=0x7f020002;
        public static final int download=0x7f020003;
        public static final int gimhead=0x7f020004;
        public static final int goo_logo_small=0x7f020005;
        public static final int ic_launcher=0x7f020006;
        public static final int icon_browse=0x7f020007;
        public static final int icon_flash_rom=0x7f020008;
        public static final int icon_gapps=0x7f020009;
        public static final int icon_install=0x7f02000a;
        public static final int icon_install_recovery=0x7f02000b;
        public static final int icon_login=0x7f02000c;
        public static final int icon_reboot=0x7f02000d;
        public static final int icon_settings=0x7f02000e;
        public static final int icon_update=0x7f02000f;
        public static final int share=0x7f020010;
        public static final int stub=0x7f020011;
        public static final int up=0x7f020012;
    }
    public static final class id {
        public static final int SCROLLER_ID=0x7f090001;
        public static final int TextView01=0x7f09000e;
        public static final int TextView02=0x7f09000f;
        public static final int backupCheckBox=0x7f09001b;
        public static final int btnAddZip=0x7f090015;
        public static final int btnBack=0x7f090002;
        public static final int btnDownloadFile=0x7f090009;
        public static final int btnDownloadGapps=0x7f09000c;
        public static final int btnFlash=0x7f09001d;
        public static final int btnLogin=0x7f090029;
        public static final int btnOrder=0x7f090014;
        public static final int btnOrderDown=0x7f09001f;
        public static final int btnOrderUp=0x7f090020;
        public static final int btnShare=0x7f09000b;
        public static final int buttons=0x7f090023;
        public static final int cacheCheckBox=0x7f09001a;
        public static final int dataCheckBox=0x7f09001c;
        public static final int flashListView=0x7f090013;
        public static final int flashOptionsTextView=0x7f090019;
        public static final int flashOrderListView=0x7f090018;
        public static final int flashRowCheckBox=0x7f090016;
        public static final int flashRowTextView=0x7f090017;
        public static final int image=0x7f090021;
        public static final int imageView1=0x7f090000;
        public static final int imgLogo=0x7f090007;
        public static final int linearLayout1=0x7f09000a;
        public static final int list=0x7f09002b;
        public static final int lstBrowse=0x7f090010;
        public static final int menuAbout=0x7f090032;
        public static final int menuCheckForUpdates=0x7f090030;
        public static final int menuDeleteAll=0x7f090012;
        public static final int menuDeleteSelected=0x7f090011;
        public static final int menuFlash=0x7f09002d;
        public static final int menuHome=0x7f09002c;
        public static final int menuInstallRecovery=0x7f09002f;
        public static final int menuRecovery=0x7f09002e;
        public static final int menuSettings=0x7f090031;
        public static final int menu_search=0x7f090033;
        public static final int orderRowTextView=0x7f09001e;
        public static final int romUpdateAvailableText=0x7f090037;
        public static final int romUpdateDescription=0x7f090039;
        public static final int romUpdateName=0x7f090038;
        public static final int settings_preferences=0x7f09003d;
        public static final int status_icon=0x7f090004;
        public static final int status_progress=0x7f090006;
        public static final int status_text=0x7f090005;
        public static final int tab_download=0x7f090035;
        public static final int tab_file_info=0x7f090036;
        public static final int tabhost=0x7f090034;
        public static final int text=0x7f090022;
        public static final int text1=0x7f09003a;
        public static final int text2=0x7f09003b;
        public static final int txtAbout=0x7f090003;
        public static final int txtDescription=0x7f09000d;
        public static final int txtFileName=0x7f090008;
        public static final int txtHeader=0x7f090024;
        public static final int txtPassword=0x7f090028;
        public static final int txtPasswordHint=0x7f090027;
        public static final int txtSponsorAbout=0x7f09002a;
        public static final int txtUsername=0x7f090026;
        public static final int txtUsernameHint=0x7f090025;
        public static final int webView=0x7f09003c;
    }
    public static final class layout {
        public static final int aboutactivity=0x7f030000;
        public static final int download_progress=0x7f030001;
        public static final int downloadactivity=0x7f030002;
        public static final int file_view=0x7f030003;
        public static final int filelistactivity=0x7f030004;
        public static final int flash_menu=0x7f030005;
        public static final int flashactivity=0x7f030006;
        public static final int flashactivitylistrow=0x7f030007;
        public static final int flashoptions=0x7f030008;
        public static final int flashoptionslistrow=0x7f030009;
        public static final int installrecovery=0x7f03000a;
        public static final int item=0x7f03000b;
        public static final int loginactivity=0x7f03000c;
        public static final int main=0x7f03000d;
        public static final int menu=0x7f03000e;
        public static final int newdownloadactivity=0x7f03000f;
        public static final int romupdate=0x7f030010;
        public static final int row=0x7f030011;
        public static final int webviewactivity=0x7f030012;
    }
    public static final class string {
        public static final int about=0x7f070002;
        public static final int aboutOpenScript=0x7f07000c;
        public static final int app_name=0x7f070001;
        public static final int hello=0x7f070000;
        public static final int loginAbout=0x7f07000a;
        public static final int menuAbout=0x7f070004;
        public static final int menuCheckForUpdates=0x7f070007;
        public static final int menuFlash=0x7f07000b;
        public static final int menuHome=0x7f070005;
        public static final int menuInstallRecovery=0x7f07000d;
        public static final int menuRecovery=0x7f070003;
        public static final int menuSettings=0x7f070006;
        public static final int no_recovery_description_msg=0x7f070016;
        public static final int notification_downloads_cancelled=0x7f07000f;
        public static final int notification_downloads_errored=0x7f070010;
        public static final int notification_downloads_errored_freespace=0x7f070013;
        public static final int notification_downloads_errored_invalid_checksum=0x7f070011;
        public static final int notification_downloads_errored_timedout=0x7f070012;
        public static final int notification_downloads_finished=0x7f07000e;
        public static final int notification_downloads_checking_md5sum=0x7f070014;
        public static final int notification_downloads_downloading=0x7f070015;
        public static final int romUpdateAvailable=0x7f070008;
        public static final int search_hint=0x7f070009;
    }
    public static final class style {
        public static final int ApplicationTheme=0x7f080004;
        public static final int BlackTheme=0x7f080001;
        public static final int ButtonText=0x7f080003;
        public static final int CustomTheme=0x7f080002;
        public static final int LightTheme=0x7f080000;
    }
    public static final class xml {
        public static final int searchable=0x7f040000;
        public static final int settings_preferences=0x7f040001;
    }
}
