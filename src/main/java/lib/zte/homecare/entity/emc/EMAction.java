/*
 * Names the integer action codes for messages, grouped by kind: sharing, SOS, upgrades, faults,
 * gas, smoke, break-in, warnings, lock records, detection, interaction, notices and voice calls.
 * Many codes divided by 100 give an EMCate value, for example GAS_CO 2515 / 100 = 25 = EMCate.GAS.
 * Nothing in this code enforces that pairing.
 */
package lib.zte.homecare.entity.emc;

public interface EMAction {

    public static final int HOME_SHARE_WX = 1009;
    public static final int CANCEL_SHARE_CAMREA = 9030;
    /**
     * DEVICE_SHARE_WX and UPGRADE_CAMERAROM both equal 1010, so comparing an action value cannot
     * tell them apart, and a switch listing both as case labels would not compile.
     */
    public static final int DEVICE_SHARE_WX = 1010;
    public static final int CAMERA_CANCEL_SHARE = 1008;
    public static final int HIJACK = 1220;
    public static final int SOS_NORMAL = 1210;
    public static final int SOS_RMTCTRL = 1215;
    public static final int UPGRADE_APP = 1020;
    public static final int UPGRADE_CAMERAROM = 1010;
    public static final int UPGRADE_SECHOSTROM = 1015;
    public static final int HOME_DEVICE_SHARE = 1006;
    /**
     * The sharing codes 1001 to 1010 divide to 10, which is EMCate.UPGRADE rather than EMCate.HOME
     * 80.
     */
    public static final int HOME_SHARE = 1001;

    public static final int FAULT_TFCARD = 2020;
    public static final int FAULT_NAS = 2021;
    public static final int FAULT_SENSOR_OFFLINE = 2035;
    public static final int FALUT_SECHOST_LOWPOWER = 2030;
    public static final int FAULT_SECHOST_MASTEROFFLINE = 2010;
    public static final int FAULT_SENSOR_LOWPOWER = 2025;
    public static final int FAULT_SENSOR = 2015;
    public static final int LOW_BATTERY = 2040;
    /**
     * The _NEW variants sit one above their base code (2040/2041, 3520/3521, 7020/7021), while
     * PASSWORD_ATTACK_NEW is one below (4025/4024).
     */
    public static final int LOW_BATTERY_NEW = 2041;
    public static final int LOW_BATTERY_EXCEPTION = 2042;
    public static final int SINGAL_EXCEPTION = 2050;

    public static final int GAS_CO = 2515;
    public static final int GAS_LNG = 2520;
    public static final int GAS_NORMAL = 2510;

    public static final int SMOKE_NORMAL = 3010;

    public static final int BREAKIN_DOORLOCK = 3510;
    public static final int BREAKIN_IRDA = 3515;
    public static final int BROKE_OPEN = 3520;
    public static final int BROKE_OPEN_NEW = 3521;


    public static final int WARN_HOST_DISARM = 4015;
    /**
     * Listed with the warnings, but 7015 divides to 70, which is EMCate.LOCK, not WARN 40.
     */
    public static final int NOT_SECURED = 7015;
    public static final int WARN_OFFLINE = 4018;
    public static final int PASSWORD_ATTACK = 4025;
    public static final int PASSWORD_ATTACK_NEW = 4024;
    public static final int SAFE_UNGOHOME = 4026;
    /**
     * 4210 and 4310 divide to 42 and 43, the router categories in EMCate, rather than WARN 40.
     */
    public static final int ATTACK_WIFI_PASSWORD = 4210;
    public static final int ROUTER_FAMILY_ACCESS = 4310;


    public static final int SAFE_GOHOME = 7030;
    public static final int UNLOCKING_RECORD = 7010;
    public static final int UNLOCKING_RECORD_NEW = 7012;
    public static final int MECHANICS_OPEN = 7020;
    public static final int MECHANICS_OPEN_NEW = 7021;
    public static final int LOCKING_RECORD = 7011;
    public static final int DEFENSE_ALARM = 4027;
    public static final int BACK_PASSWORD_ERROR = 4110;
    public static final int CHANGE_NAME = 7060;

    public static final int DETECTION_MOTION = 5010;
    public static final int DETECTION_PERSON = 5011;
    public static final int DETECTION_SOUND = 5015;


    public static final int INTERACT_VIDEO = 6010;

    public static final int NOTICE_ADVERT = 9510;
    public static final int NOTICE_NORMAL = 9010;
    public static final int NOTICE_WITH_URL = 9018;
    public static final int NOTICE_STORPAY = 9015;
    public static final int NOTICE_UNKOWN = 9999;
    //share
public static final int	SHARE_CAMERA = 9020;
    /**
     * 5111 divides to 51, which is EMCate.HOMEHOST, whereas the detection codes above give 50.
     */
    public static final int HOMEHOST_MOTION = 5111;//homehost
    /**
     * The voice codes step by 10 from 6510 and divide to 65, which is EMCate.VOICE_CALL.
     */
    public static final int VOICE_CALL = 6510;
    public static final int VOICE_CANCEL = 6520;
    public static final int VOICE_STOP = 6530;
    public static final int VOICE_LIMIT = 6540;


}
