/*
 * Inflates each layout named in LAYOUTS under the app theme and checks that every listed id
 * resolves to a view of the listed class. Failures are collected in one list rather than stopping
 * at the first, so a single run reports every broken layout, one per line. type turns the short
 * class names of the table into classes by trying each prefix in PACKAGES. Only resources are
 * read, so the test needs no box, network or DVBApp start-up.
 */
package com.galvinix.dvbplayer;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Every layout the code inflates must inflate with the app theme and hold each view the code
 * looks up in it, of the class the code casts it to. Only resources are needed, so a plain
 * Application stands in for DVBApp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsTest {
    /** "layout: id=Class ..." for each layout the code names; a bare id is a TextView. */
    private static final String[] LAYOUTS = {
            "activity_about: ibtnLogo=ImageButton txtAppVersion imgIP=ImageView txtIP "
                    + "imgQRcode=ImageView txtDebug",
            "activity_channel_edit: idImgIogo=ImageButton idTxtTitle idEditChGroup=Spinner "
                    + "idEditFavGroup=Spinner idEditChSelectAll=CheckBox idEditFavSelectAll=CheckBox "
                    + "idEditChannel=ListView idEditFavorite=ListView ibtnDelete=ImageButton "
                    + "ibtnRename=ImageButton ibtnSort=ImageButton idSpSortType=Spinner "
                    + "ibtnSetPassword=ImageButton",
            "activity_desktop: idDesktopVideo=ViewGroup idDesktopBarrage=ViewGroup "
                    + "idDesktopChannel=ViewGroup idDesktopMenu=ViewGroup idDesktopHelp=ViewGroup "
                    + "idDesktopBar=ViewGroup idDesktopStatus=ViewGroup idDesktopVolume=ViewGroup "
                    + "idDesktopLIVE=ImageView idDesktopLivePeerCount idDesktopLowBattery=ImageView "
                    + "idDesktopRecordTime idDesktopChannelNum idDesktopSearchBluetooth=ImageButton",
            "activity_dvbc: dvbcRoot=ConstraintLayout idImgIogo=ImageButton idTxtTitle "
                    + "idSpDVBCSearchModeVal=Spinner idDVBCSpace2=Space "
                    + "etFrequencyStartValue=AutoFitEditText idFreqEndItem=ConstraintLayout "
                    + "etFrequencyEndValue=AutoFitEditText idDVBCSpace5=Space "
                    + "etDVBCSymbValue=AutoFitEditText idSpDVBCModulationVal=Spinner idSpDVBCFTAVal=Spinner "
                    + "idNITItem=ConstraintLayout idSpNITVal=Spinner idSearchStrengthVal=ProgressBar "
                    + "idSearchStrengthTxt idSearchQualityVal=ProgressBar idSearchQualityTxt "
                    + "idBtnSearchDVBC=Button",
            "activity_dvbt: dvbtRoot=ConstraintLayout idImgIogo=ImageButton idTxtTitle "
                    + "idSpCountryVal=Spinner idDVBTSpace4=Space idFreqStartItem=ConstraintLayout "
                    + "etFrequencyStartValue=AutoFitEditText idDVBTSpace5=Space "
                    + "idFreqEndItem=ConstraintLayout etFrequencyEndValue=AutoFitEditText "
                    + "idSpAntennaPowerVal=Spinner idSpLCNVal=Spinner idSpSearchModeVal=Spinner "
                    + "idBtnSearchDVBT=Button",
            "activity_epg: idImgIogo=ImageButton idTxtTitle idEPGView=EPGView",
            "activity_remote: ibt_swtich=ImageButton key_cont=ViewGroup",
            "activity_satlist: idImgIogo=ImageButton idTxtTitle ibtnSatListAdd=ImageButton "
                    + "idAntennaSearchBtn satlist=ListView idSpAntennaLnbFreqValue=Spinner "
                    + "diseqc10Value=Spinner diseqc11Value=Spinner idTxtAntennaK22Name "
                    + "idSpAntennaK22=Spinner idSpAntennaLnbPower=Spinner idTxtAntennaMotorName "
                    + "idSpAntennaMotor=Spinner imgMotorSet=ImageButton idSpAntennaFtaCas=Spinner "
                    + "idSpAntennaScanMode=Spinner",
            "activity_search_channel: idImgIogo=ImageButton idTxtTitle idSearchSatName "
                    + "idSearchTpName idSearchStrengthVal=ProgressBar idSearchStrengthTxt "
                    + "idSearchQualityVal=ProgressBar idSearchQualityTxt idSearchProcessVal=ProgressBar "
                    + "idSearchProgressTxt tvList=ListView",
            "activity_settings: idImgIogo=ImageButton idTxtTitle idSpLanVal=Spinner "
                    + "idSpDeocdeVal=Spinner idSpPlayerVal=Spinner idbtnFilePath=Button "
                    + "idSystemSpace3=Space idAutoConnectItem=ConstraintLayout idSpAutoConnectVal=Spinner",
            "activity_welcome: idWelcomeViewPage=ViewPager",
            "content_bar: idBarTitle idBarAVFormat idBarNetType=ImageView idBarWifiTxt "
                    + "idBarWifiBar=ProgressBar idBarNetSpeed idBarSatName idBarTpInfo idBarPidInfo "
                    + "idBarSignalBar=ProgressBar idBarStrengthVal idBarQualityBar=ProgressBar "
                    + "idBarQualityVal",
            "content_barrage: sv_danmaku=IDanmakuView llSettingItem=LinearLayout "
                    + "llFontItem=LinearLayout imgTxtSmall=ImageButton imgTxtBig=ImageButton "
                    + "llPositionItem=LinearLayout imgTxtPosTop=ImageButton imgTxtPosFloat=ImageButton "
                    + "imgTxtPosBottom=ImageButton llColorItem=LinearLayout imgTxtColor1=ImageButton "
                    + "imgTxtColor2=ImageButton imgTxtColor3=ImageButton imgTxtColor4=ImageButton "
                    + "imgTxtColor5=ImageButton imgTxtColor6=ImageButton imgTxtColor7=ImageButton "
                    + "llRoomItem=LinearLayout ibtnGlobal=ImageButton ibtnChannel=ImageButton "
                    + "ibtnUserDefine=ImageButton edtRoomVal=EditText ibtnFont=ImageButton "
                    + "ibtnPosition=ImageButton ibtnColor=ImageButton ibtnRoom=ImageButton "
                    + "idEdtMessageInput=EditText idImgMessageSend=ImageButton imgTipsEdit=ImageView",
            "content_channel: idBtnChannelSort=ImageButton idMainGroup=Spinner "
                    + "idTxtChannelSearch=EditText idBtnChannelSearch=ImageButton idSpChannelSort=Spinner "
                    + "idMainChannel=ListView",
            "content_device: idDeviceListTitle idPbLoading=ProgressBar idDeviceList=ListView",
            "content_dialog: idDialogTitleItem=ViewGroup idDialogTitle "
                    + "idDialogMessageItem=ViewGroup idDialogMessage idDialogBtn1=Button "
                    + "idDialogBtn2=Button idDialogBtn3=Button",
            "content_dvbt_manual: dvbtManualRoot=RelativeLayout idSpChannelNo=Spinner "
                    + "etFrequencyValue=AutoFitEditText idSpBandwidth=Spinner idSpNIT=Spinner "
                    + "idSearchStrengthVal=ProgressBar idSearchStrengthTxt idSearchQualityVal=ProgressBar "
                    + "idSearchQualityTxt idBtnSearchDVBT=Button",
            "content_epg_detail: idEPGDetailTitle idEPGEventTime idEPGEventTitle idEPGEventDetail "
                    + "idBtnTimer=ImageButton",
            "content_file: idFileListBack=ImageButton idFileListPath idFileListOk=ImageButton "
                    + "idFileList=ListView",
            "content_get_share: edt_host_name=EditText btn_get_luck=ImageButton "
                    + "btn_config_device=ImageButton",
            "content_help: ibtnDevice=ImageButton ibtnWan=ImageButton ibtnDlna=ImageButton "
                    + "ibtnRecord=ImageButton ibtnAspectRatio=ImageButton ibtnInfo=ImageButton "
                    + "ibtnSettings=ImageButton ibtnMore=ImageButton",
            "content_host: btn_config_tips=ImageButton btn_share_list=ImageButton "
                    + "idGetShare=ImageButton idHostList=ListView",
            "content_host_config: edt_host_name=EditText edt_host_ip=EditText "
                    + "edt_host_port=EditText edt_host_password=EditText idHostShareItem=ConstraintLayout "
                    + "sw_host_share=Switch btn_config_device=ImageButton",
            "content_ip_config: edProgName=EditText edProgVPid=EditText edProgAPid=EditText "
                    + "edProgPPid=EditText spDhcp=Spinner btnProgOk=ImageButton",
            "content_live_config: liveConfigRoot=ConstraintLayout edUrlVal=AutoFitEditText "
                    + "edSteamVal=AutoFitEditText edBitRateVal=AutoFitEditText spResolutionVal=Spinner "
                    + "spFPSVal=Spinner btnLiveConfigTips=ImageButton btnLiveConfigOk=ImageButton",
            "content_media_track: idDeviceListTitle idDeviceList=ListView",
            "content_menu: idMainMenuList=ListView",
            "content_motor_set: motroSetRoot=RelativeLayout idLongitudeItem=ConstraintLayout "
                    + "edtLongVal=AutoFitEditText spLongDir=Spinner idLatitudeItem=ConstraintLayout "
                    + "edtLatVal=AutoFitEditText spLatDir=Spinner ibtnLocation=ImageButton "
                    + "idMotorPositionItem=ConstraintLayout spMotorPosition=Spinner spTpList=Spinner "
                    + "idSearchStrengthVal=ProgressBar idSearchStrengthTxt idSearchQualityVal=ProgressBar "
                    + "idSearchQualityTxt ibtnMotorLeft=ImageButton btnMotorGoto=Button "
                    + "ibtnMotorRight=ImageButton btnMotorWestLimit=Button btnMotorEastLimit=Button "
                    + "btnMotorNoLimit=Button btnMotorSave=Button",
            "content_p2p_config: edBitRateVal=EditText spResolutionVal=Spinner spFPSVal=Spinner "
                    + "idLivePortItem=ConstraintLayout edPortVal=EditText sw_use_agent=Switch "
                    + "btnLiveConfigOk=ImageButton",
            "content_password: edt_host_name=EditText btn_config_device=ImageButton",
            "content_playbar: idPlayBarTitle idPlayBarAVFormat idPlayBarControl=ImageButton "
                    + "idPlayBarTimeCurrent idPlayBarSeek=SeekBar idPlayBarTimeTotal",
            "content_player: video_surface_frames=ConstraintLayout video_surface_view=SurfaceView "
                    + "subtitles_stub=SurfaceView",
            "content_prog_edit: edProgName=EditText edProgVPid=EditText edProgAPid=EditText "
                    + "edProgPPid=EditText idProgEditLock=Switch idProgEditHide=Switch "
                    + "btnProgOk=ImageButton",
            "content_sat_edit: idSatEditTitle satNameValue=EditText longitudeValue=EditText "
                    + "longitudeDir=Spinner idPbLoading=ProgressBar idImgBtnSatOk=ImageButton",
            "content_search_setting: idSpAntennaFtaCas=Spinner idSpTVRadio=Spinner "
                    + "idSpAntennaScanMode=Spinner idAntennaSearchBtn=Button",
            "content_set_password: edtOldPwd=EditText edtNewPwd=EditText edtConfirmPwd=EditText "
                    + "btn_config_device=ImageButton",
            "content_share_list: idGetShare=ImageButton idHostList=ListView",
            "content_ssh_config: sshConfigRoot=ConstraintLayout edHostVal=AutoFitEditText "
                    + "edUserVal=AutoFitEditText edPortVal=AutoFitEditText edPwdVal=AutoFitEditText "
                    + "btnLiveConfigOk=ImageView btnEnable=Button",
            "content_status: idStatusTitle idStatusLoading=ProgressBar idStatusTxt",
            "content_timer_list: idTimerList=ListView",
            "content_timer_set: idDPTimerDateStart=DatePicker idTPTimerTimeStart=TimePicker "
                    + "idDPTimerDateEnd=DatePicker idTPTimerTimeEnd=TimePicker btnTimerConfigOk=ImageButton",
            "content_tips: idDialogTitle idDialogMessage",
            "content_tools: ibtnSubT=ImageButton ibtnAudio=ImageButton ibtnLive=ImageButton "
                    + "imgLiveNew=ImageView ibtnBarrage=ImageButton imgBarrageNew=ImageView "
                    + "ibtnEPG=ImageButton ibtnRecordTimer=ImageButton ibtnAbout=ImageButton "
                    + "ibtnRemote=ImageButton ibtnXtream=ImageButton imgXtreamNew=ImageView "
                    + "ibtnSSH=ImageButton imgSSHNew=ImageView",
            "content_tp_edit: idTpEditTitle edTpFreq=EditText edTpSym=EditText spTpPol=Spinner "
                    + "btnTpOk=ImageButton",
            "content_upgrade: idDialogMessage idUpgradeProgressBar=ProgressBar idUpgradePercent "
                    + "idUpgradeDetail",
            "content_volume: idVolumeTitle idVolumeImage=ImageView idVolumeBar=ProgressBar",
            "content_wifi_config: edt_wifi_name=EditText edt_wifi_password=EditText "
                    + "idPbLoading=ProgressBar btn_config_device=ImageButton",
            "content_xtream_config: edt_host_name=EditText edt_host_ip=EditText "
                    + "edt_host_password=EditText sw_host_share=Switch "
                    + "idHostExpireTimeItem=ConstraintLayout txt_expire_value btn_login=ImageButton "
                    + "btn_config_device=ImageButton",
            "fragment_complex: btn_power=Button btn_mute=Button btn_menu=Button btn_exit=Button "
                    + "btn_1=Button btn_2=Button btn_3=Button btn_4=Button btn_5=Button btn_6=Button "
                    + "btn_7=Button btn_8=Button btn_9=Button btn_0=Button btn_sub=Button btn_txt=Button "
                    + "btn_epg=Button btn_sat=Button btn_find=Button btn_info=Button btn_fav=Button "
                    + "btn_audio=Button btn_recall=Button btn_tvradio=Button btn_red=Button "
                    + "btn_green=Button btn_yellow=Button btn_blue=Button ibt_up=ImageButton "
                    + "ibt_left=ImageButton ibt_ok=ImageButton ibt_right=ImageButton ibt_down=ImageButton "
                    + "ibt_back=ImageButton ibt_fb=ImageButton ibt_play=ImageButton ibt_pause=ImageButton "
                    + "ibt_stop=ImageButton ibt_ff=ImageButton ibt_forw=ImageButton ibt_rec=ImageButton",
            "fragment_simple: txtBoxName ibt_mute=ImageButton ibt_menu=ImageButton "
                    + "ibt_exit=ImageButton ibt_up=ImageButton ibt_left=ImageButton ibt_ok=ImageButton "
                    + "ibt_right=ImageButton ibt_down=ImageButton imgTips=ImageView",
            "item_center_spinner: text1",
            "item_center_spinner2: text1",
            "item_ch_edt_group: text1",
            "item_channel2: CLChannelItem=ConstraintLayout item_channel_text_idx "
                    + "item_channel_text_title item_channel_image_fav=ImageView",
            "item_device: device_name device_address",
            "item_dlna: device_name",
            "item_edit_fav: item_channel_select=CheckBox item_channel_text_idx "
                    + "item_channel_text_title item_channel_image_scramble=ImageView",
            "item_edit_prog: item_channel_select=CheckBox item_channel_text_idx "
                    + "item_channel_text_title item_channel_image_scramble=ImageView "
                    + "item_channel_image_fav=ImageView item_channel_add_fav=ImageButton",
            "item_file: file_idx file_name",
            "item_host: host_type=ImageView host_name host_address host_connect=ImageButton "
                    + "host_share=ImageButton host_edit=ImageButton",
            "item_media_track: device_idx device_name device_address",
            "item_menu_list: text1",
            "item_satllite: clSatItem=ConstraintLayout idSatSelect=CheckBox idSatIdx idSatName "
                    + "idSatLongitude",
            "item_search: item_channel_text_idx item_channel_text_title "
                    + "item_channel_image_scramble=ImageView",
            "item_share: host_zone host_name host_address",
            "item_spinner: text1",
            "item_spinner2: text1",
            "item_spinner_dhcp: text1",
            "item_system_spinner: text1",
            "item_timer: timerSelect=CheckBox timer_start timer_duration",
            "item_timer_header: ",
            "item_tp_edit_spinner: text1",
            "item_tp_info: checkSelect=CheckBox text1 text2 text3 text4",
    };
    /**
     * Prefixes are tried in this order, and the first class found wins. For example, "ViewGroup"
     * and "SurfaceView" resolve under android.view, "ConstraintLayout" under
     * androidx.constraintlayout.widget, "ViewPager" under androidx.viewpager.widget,
     * "IDanmakuView" under com.galvinix.danmaku.controller, and app views such as
     * "AutoFitEditText" or "EPGView" under com.galvinix.dvbplayer. A new short name in the table
     * needs its package here.
     */
    private static final String[] PACKAGES = {"android.widget.", "android.view.",
            "androidx.constraintlayout.widget.", "androidx.viewpager.widget.",
            "com.galvinix.dvbplayer.", "com.galvinix.danmaku.controller."};

    /**
     * Resolves a short class name by trying each prefix with Class.forName, skipping each
     * ClassNotFoundException. For "Spinner", the first try, android.widget.Spinner, succeeds; for
     * "ViewGroup", android.widget.ViewGroup fails and android.view.ViewGroup succeeds.
     */
    private static Class<?> type(String name) {
        for (String p : PACKAGES) {
            try {
                return Class.forName(p + name);
            } catch (ClassNotFoundException ignored) {
            }
        }
        // A name found under no prefix throws here rather than being added to faults. That ends
        // the whole test at the first unknown type name, usually a typo in the table.
        throw new IllegalArgumentException(name);
    }

    @Test
    public void everyLayoutInflatesWithTheViewsTheCodeFinds() {
        // The theme wrapper lets theme attributes used by the layouts resolve as in the running
        // app. Without it, layouts that refer to theme attributes could fail to inflate here even
        // though they work on a device.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        Resources res = context.getResources();
        // The package name is needed because every layout and id is looked up by its name through
        // getIdentifier, not through generated R fields. That keeps the whole table plain strings.
        String pkg = context.getPackageName();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Every problem found goes into this list, so one run reports all the broken layouts at
        // once.
        List<String> faults = new ArrayList<>();
        for (String entry : LAYOUTS) {
            // Each entry is "layout: id=Class id ..."; everything before the first colon is the
            // layout's resource name.
            int colon = entry.indexOf(':');
            String layout = entry.substring(0, colon);
            View root;
            try {
                // An unknown layout name gives identifier 0, and inflating that throws, which is
                // recorded as a fault. The throwaway FrameLayout parent, with attachToRoot false,
                // lets the root's layout_ attributes be read as under a real parent without
                // attaching it.
                root = inflater.inflate(res.getIdentifier(layout, "layout", pkg), new FrameLayout(context), false);
            } catch (RuntimeException e) {
                faults.add(layout + ": " + e);
                // A layout that failed to inflate has no views to check, so its ids are skipped
                // rather than each reported as missing.
                continue;
            }
            // Tokens are split on runs of spaces, so extra spaces between them are harmless. For
            // "item_timer_header: ", the rest trims to "" and splitting that gives one empty
            // token.
            for (String view : entry.substring(colon + 1).trim().split(" +")) {
                // The empty token from an entry that lists no views is skipped here, so such a
                // layout is only checked for inflating.
                if (view.isEmpty()) continue;
                // A bare id means TextView: "idTxtTitle" becomes ["idTxtTitle", "TextView"].
                // Buttons and EditTexts are TextViews too, so a bare id passes for them as well.
                String[] idType = (view.contains("=") ? view : view + "=TextView").split("=");
                // findViewById searches the whole inflated tree, so views brought in by an include
                // are found like the others.
                View v = root.findViewById(res.getIdentifier(idType[0], "id", pkg));
                // isInstance accepts subclasses and interface implementations. "ViewGroup"
                // therefore passes for any layout class, and "IDanmakuView" for any view
                // implementing it. type is not reached when the view is missing, so a bad type
                // name on a missing id is not noticed.
                if (v == null || !type(idType[1]).isInstance(v)) {
                    // A fault names the layout and id, then either "missing" or the class actually
                    // found, such as "content_tp_edit/spTpPol: missing".
                    faults.add(layout + "/" + idType[0] + ": " + (v == null ? "missing" : v.getClass().getName()));
                }
            }
        }
        // Passes only with no faults; otherwise the message lists every fault, one per line.
        assertTrue(String.join("\n", faults), faults.isEmpty());
    }
}
