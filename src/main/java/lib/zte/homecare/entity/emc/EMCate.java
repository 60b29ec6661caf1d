/*
 * Names the integer message category codes from UPGRADE 10 to ADVERT 95. The values are not
 * contiguous and some are neighbours (40 to 43, 50 and 51), so a test such as cate == WARN does
 * not cover the router categories.
 */
package lib.zte.homecare.entity.emc;

public interface EMCate {

	public static final int UPGRADE = 10;
	public static final int SOS = 12;
	public static final int FAULT = 20;
	public static final int GAS = 25;
	public static final int SMOKE = 30;
	public static final int BREAKIN = 35;
	public static final int WARN = 40;
	public static final int ROUTER_LOGIN_WARN = 41;
	public static final int ROUTER_WIFI_WARN = 42;
	public static final int ROUTER_FAMILY_ACCESS = 43;
	public static final int DETECTION = 50;//camera
	public static final int HOMEHOST = 51;//homehost
	public static final int INTERACT = 60;
	public static final int LOCK = 70;
	public static final int HOME = 80;
	public static final int NOTICE = 90;
	public static final int ADVERT = 95;
	public static final int VOICE_CALL = 65;



}
