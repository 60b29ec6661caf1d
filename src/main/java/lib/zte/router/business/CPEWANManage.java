/*
 * Reads, writes and probes a router's WAN (internet-side) connection through a CPEDevice's
 * parameter get/set calls. It also reads and sets a speed-diagnosis node and sends two
 * caller-built JSON-array set requests. Each public operation stores its caller's listener in a
 * field, sends a request with a Handler that is created lazily on RouterWorkThread around a
 * ZCallback, and the callback parses the ZNetResult and reports to that stored listener. Parsed
 * state is kept in m_CPEWAN and detectType, which getCurWAN and getEnvWANType return. Line-type
 * detection is ordered: a set of Device.Detect Status to 0, then on success a delayed poll of
 * Device.Detect until Status reads 1 or ten reads pass, then stopPollPollGetWANType reports
 * detectType. Listeners are single fields, so starting the same operation again before its reply
 * replaces the earlier listener.
 */
package lib.zte.router.business;

import android.os.Handler;
import android.text.TextUtils;

import com.tencent.mars.xlog.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.zte.base.utils.LogUtils;
import lib.zte.router.ZTERouterSDK;
import lib.zte.router.logic.RouterWorkThread;
import lib.zte.router.logic.SmartAPI;
import lib.zte.router.util.RouterToolStatus;
import lib.zte.router.util.ZCallback;
import lib.zte.router.util.ZError;
import lib.zte.router.util.ZException;
import lib.zte.router.util.ZGetParmResponse;
import lib.zte.router.util.ZNetResult;
import lib.zte.router.util.ZNotify;
import lib.zte.router.util.ZResponse;

import org.json.JSONArray;

public class CPEWANManage
{
	
	/**
	 * Localized text looked up by resource name through the SDK once, when the instance is
	 * created.
	 */
	public String serverTimeoutMsg = ZTERouterSDK.getString("zsdk_router_server_timeout");
	
	/**
	 * Prefix that notifyBusinessError puts before a router business error id before posting it as
	 * a notification.
	 */
	public String businessErrorMsg = ZTERouterSDK.getString("zsdk_router_business_error");
	
	public CPEDevice device = null;
	
	/**
	 * Every request method dereferences device, so the manager must be given a non-null CPEDevice
	 * before any try, get or set call.
	 */
	public CPEWANManage(CPEDevice dev)
	{
		this.device = dev;
		
	}
	
	/**
	 * Poll state for line-type detection: pollRunnable is non-null while a poll Runnable exists,
	 * pollHandler is created once and reused, and pollCount counts reads since the last start,
	 * reset to 0 by startPollPollGetWANType and capped at 10.
	 */
	public Runnable pollRunnable = null;
	public Handler pollHandler = null;
	public int pollCount = 0;
	
    /**
     * Last WAN configuration parsed by parseConnectResult. It is replaced on a good reply, set to
     * null or to an UnKnown placeholder on some failures, and left unchanged on others.
     */
    public CPEWAN m_CPEWAN = null;
    
	/**
	 * Last detected line type. It is assigned only when a poll read reports Status "1", and
	 * nothing in this class clears it, so a later detection that ends without such a read reports
	 * the earlier value, or null if none was ever read.
	 */
	public WANDetectType detectType = null;
	
	/**
	 * One listener per operation. Each try/get/set method overwrites its field before sending, and
	 * the matching callback reads the field when the reply arrives.
	 */
	public GetWANConfigListener getWANConfigListener = null;
	public GetWANTypeListener getWANTypeListener = null;
	public SetWANConfigListener setWANConfigListener = null;
	
	
	/**
	 * Implemented by callers of tryGetWANType. It is invoked from stopPollPollGetWANType, so
	 * detType can be null when no poll read ever reported completion.
	 */
	public interface GetWANTypeListener
	{
		/**
		 * 获取WAN口类型回调
		 */
		void onGetWANType(WANDetectType detType);
	}
	
	/**
	 * Implemented by callers of trySetWANConfig. The result is true only when the reply was OK and
	 * its result flag was true, and errId is result.getCode() on both success and failure.
	 */
	public interface SetWANConfigListener
	{
		/**
		 * 设置WAN口回调
		 * @param errId 错误ID
		 */
		void onSetWANConfigResult(boolean result,String errId);
	}
	
	/**
	 * Implemented by callers of tryGetWANConfigStatus. The argument is m_CPEWAN after parsing, so
	 * it may be null or an earlier value when the read failed.
	 */
	public interface GetWANConfigListener
	{
		/**
		 * 获取到WAN口灯当前配置
		 */
		void onGetWANConfig(CPEWAN wan);
	}
	
	
	
	public Handler getWANConfigHandler = null;
	/**
	 * The first call creates a Handler on the router work thread bound to getWANConfigCallback,
	 * and later calls reuse it. Every handler getter below follows the same lazy pattern.
	 */
	public Handler getOnGetWANConfigCBHandler()
	{
		if(getWANConfigHandler == null)
		{
			getWANConfigHandler = RouterWorkThread.getInstance().getMyHandler(getWANConfigCallback);
		}
		return getWANConfigHandler;
	}
	
	/**
	 * Parses first, so getCurWAN already holds the new value (or its failure replacement) when the
	 * listener is told.
	 */
	public ZCallback getWANConfigCallback = new ZCallback()
	{
		@Override
		public void handleMessage(ZNetResult result)
		{
			parseConnectResult(result);
			
			if(getWANConfigListener != null)
			{
				getWANConfigListener.onGetWANConfig(getCurWAN());
			}
		}
	};
	
	
	
	
	public Handler runGetWANTypeHandler = null;
	/**
	 * Lazily built handler that routes each poll read's reply to runGetWANTypeCallback.
	 */
	public Handler getOnRunGetWANTypeCBHandler()
	{
		if(runGetWANTypeHandler == null)
		{
			runGetWANTypeHandler = RouterWorkThread.getInstance().getMyHandler(runGetWANTypeCallback);
		}
		return runGetWANTypeHandler;
	}
		
	/**
	 * Each poll reply goes to onRunGetWANType and its return value is dropped. The caller's
	 * listener is told only from stopPollPollGetWANType.
	 */
	public ZCallback runGetWANTypeCallback = new ZCallback()
	{
		@Override
		public void handleMessage(ZNetResult result)
		{
			onRunGetWANType(result);
		}
	};
	
	public CPEWAN getCurWAN()
	{
		return m_CPEWAN;
	}
	
	public WANDetectType getEnvWANType()
	{
		return detectType;
	}
	
	
	/**
	 * Constants are declared with values 0..7 in order, so valueOf(int) can index values() by
	 * ordinal. For example, 3 gives HAVE_CONNECTED, while -1 or 8 give null instead of throwing.
	 * This overloads, and does not replace, the String-based Enum.valueOf.
	 */
	public static enum WANStatus
	{
		UN_SET(0),IN_CONNECTING(1),IN_AUTHENTICATION(2),HAVE_CONNECTED(3),WAIT_DISCONNECT(4),IN_DISCONNECT(5),HAVE_DISCONNECT(6),ON_DEMAND_CONNECT(7); 
		private int m_StatusValue;  
		WANStatus(int status)
		{
			this.m_StatusValue = status;
		}  
		public static WANStatus valueOf(int value) {  
	        return value < 0 || value >= values().length ? null : values()[value];  
	    }
		public int getStatusValue()
		{
			return m_StatusValue;
		}		
	}
	
	/**
	 * IPv4 link state. valueOf(1) is CONNECTED, and any value other than 0 or 1 gives null.
	 */
	public static enum WANV4Status
	{
		DISCONNECTED(0),CONNECTED(1);
		private int m_V4Status;  
		WANV4Status(int status)
		{
			this.m_V4Status = status;
		}  
		public static WANV4Status valueOf(int value) {  
	        return value < 0 || value >= values().length ? null : values()[value];  
	    }
		public int getStatusValue()
		{
			return m_V4Status;
		}		
		
	}
	
	/**
	 * IPv6 link state, decoded by the same ordinal lookup. Values outside 0..1 give null.
	 */
	public static enum WANV6Status {
		DISCONNECTED(0),CONNECTED(1);
		private int m_V6Status;  
		WANV6Status(int status) {
			this.m_V6Status = status;
		}
		public static WANV6Status valueOf(int value) {  
	        return value < 0 || value >= values().length ? null : values()[value];  
	    }
		public int getV6StatusValue() {
			return m_V6Status;
		}
	}
	
	/**
	 * IPv6 switch state read from V6Enable. Values outside 0..1 give null.
	 */
	public static enum WANV6Enable {
		DISENABLE(0),ENABLE(1);
		private int m_V6Enable;  
		WANV6Enable(int v6Enable) {
			this.m_V6Enable = v6Enable;
		}
		public static WANV6Enable valueOf(int value) {  
	        return value < 0 || value >= values().length ? null : values()[value];  
	    }
		public int getV6Enable() {
			return m_V6Enable;
		}
	}
	
	/**
	 * Router mode read from CurrentMode. 0 is BRIDGED, 1 is ROUTED, and anything else is null.
	 */
	public  static enum CurrentMode {
		BRIDGED(0), ROUTED(1);  
		
		private int m_CurrentMode; 
		
		CurrentMode(int currentMode) {
			this.m_CurrentMode = currentMode;
		}
		
		public static CurrentMode valueOf(int value) {  
	        return value < 0 || value >= values().length ? null : values()[value];  
	    }
		public int getCurrentMode() {
			return m_CurrentMode;
		}
		
	}
	
	
	/**
	 * Line types from Device.Detect Type, with values 0..5 in declaration order. For example,
	 * valueOf(5) is DetStatic and valueOf(6) is null.
	 */
	public static enum WANDetectType {
		DetUnKnown(0), DetNetError(1),DetNoLine(2), DetDHCP(3), DetPPPoE(4), DetStatic(5);
		private int m_WANTypeValue;
		WANDetectType(int detect)
		{
			this.m_WANTypeValue = detect;
		}

		public static WANDetectType valueOf(int value) {
			return value < 0 || value >= values().length ? null : values()[value];
		}
		public int getWANDetectTypeValue(){
			return m_WANTypeValue;
		}
	}
	
	
	/**
	 * Connection type codes. getWANTypeValue is what trySetWANConfig writes as Type, so PPPoE is
	 * sent as "1" and Static as "3". valueOf(0) gives the UnKnown placeholder used by
	 * parseConnectResult.
	 */
	public static enum WANType
	{
		UnKnown(0),PPPoE(1),DHCP(2),Static(3),Bridge(4),WifiRepeating(5); 
		private int m_WANTypeValue;  
		WANType(int type)
		{
			this.m_WANTypeValue = type;
		}  
		public static WANType valueOf(int value) {  
	        return value < 0 || value >= values().length ? null : values()[value];  
	    }
		public int getWANTypeValue()
		{
			return m_WANTypeValue;
		}
	}

	
	/**
	 * IPv4 error codes 0..5. Any other value decodes to null.
	 */
	public static enum WANErrorDesc
	{
		ERROR_NONE(0),ERROR_ISP_TIME_OUT(1),ERROR_USER_DISCONNECT(2),ERROR_NO_CARRIER(3),ERROR_AUTHENTICATION_FAILURE(4),ERROR_UNKNOWN(5); 
		private int m_WANErrorDesc;  
		WANErrorDesc(int type)
		{
			this.m_WANErrorDesc = type;
		}  
		public static WANErrorDesc valueOf(int value) {  
	        return value < 0 || value >= values().length ? null : values()[value];  
	    }
		public int getWANErrorValue()
		{
			return m_WANErrorDesc;
		}
	}

	public Handler startPollHandler = null;
	/**
	 * Lazily built handler for the reply to the Device.Detect set sent by tryGetWANType.
	 */
	public Handler getOnStartGetWANTypeCBHandler()
	{
		if(startPollHandler == null)
		{
			startPollHandler = RouterWorkThread.getInstance().getMyHandler(startPollCallback);
		}
		return startPollHandler;
	}
	
	/**
	 * The result type is not checked here: a response that parses with a true result flag starts
	 * polling. Anything else goes straight to stopPollPollGetWANType, which reports the current
	 * detectType, possibly null or stale, to the listener.
	 */
	public ZCallback startPollCallback = new ZCallback()
	{
		@Override
		public void handleMessage(ZNetResult result)
		{
			ZResponse response  = ZResponse.parseResponse(result.response);
			if(response != null && response.getResult())
			{
				startPollPollGetWANType();
			}
			else
			{
				stopPollPollGetWANType();
			}
		}
	};

	public Handler setWANConfigHandler = null;
	/**
	 * Lazily built handler for the reply to trySetWANConfig.
	 */
	public Handler getOnSetWANConfigCBHandler()
	{
		if(setWANConfigHandler == null)
		{
			setWANConfigHandler = RouterWorkThread.getInstance().getMyHandler(setWANConfigCallback); 
		}
		return setWANConfigHandler;
	}
	
	/**
	 * Computes the success flag first, then reports it together with the reply code to the
	 * listener, if one is set.
	 */
	public ZCallback setWANConfigCallback = new ZCallback()
	{
		@Override
		public void handleMessage(ZNetResult result)
		{
			boolean ret = onSetWANConfigResult(result);
			
			if(setWANConfigListener != null)
			{
				setWANConfigListener.onSetWANConfigResult(ret, result.getCode());
			}
		}
	};

	/**
	 * The listener is stored before sending because stopPollPollGetWANType reads it when detection
	 * ends. Writing Status "0" arms the detection that the poll later waits to see reach "1".
	 */
	public void tryGetWANType(GetWANTypeListener listener)
	{
		this.getWANTypeListener = listener;
		Map<String, Map<String, String>> set = new HashMap<String, Map<String, String>>();
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("Status", "0");
		set.put("Device.Detect", paramMap);
		device.callSetParmMethod(set, getOnStartGetWANTypeCBHandler());
	}
	
	
	/**
	 * Builds a Device.Connect.1 set with Type, plus the fields for that type. PPPoE adds Username
	 * and Password. Static adds IPAddress, SubnetMask, Gateway, Dns1 and Dns2. DHCP and every
	 * other type send only Type, so DHCP becomes {"Type":"2"}. A config with a null WANType throws
	 * before anything is sent. Null field values are put into the map as they are.
	 */
	public void trySetWANConfig(CPEWAN newConfig , SetWANConfigListener listener)
	{
		this.setWANConfigListener = listener;
		
		Map<String, Map<String,String>> setMap = new HashMap<String, Map<String,String>>();
		Map<String,String> subMap = new HashMap<String,String>();

		subMap.put("Type", String.valueOf(newConfig.getWANType().getWANTypeValue()));
		if(newConfig.getWANType() == WANType.PPPoE)
		{
			subMap.put("Username", newConfig.getUserName());	
			subMap.put("Password", newConfig.getPassword());	
		}
		else if(newConfig.getWANType() == WANType.Static)
		{
			subMap.put("IPAddress", newConfig.getIPAddress());	
			subMap.put("SubnetMask", newConfig.getSubnetMask());	
			subMap.put("Gateway", newConfig.getGateway());
			subMap.put("Dns1", newConfig.getDns1());	
			subMap.put("Dns2", newConfig.getDns2());
		}
		else if(newConfig.getWANType() == WANType.DHCP)
		{
		}
		setMap.put("Device.Connect.1", subMap);
		device.callSetParmMethod(setMap, getOnSetWANConfigCBHandler());
	}
	
	
	/**
	 * Holder for one WAN configuration as read from or written to the router. Fields are public
	 * and also reachable through getters and setters, and the IPv6 addresses, prefixes and lengths
	 * stay strings exactly as the router returned them.
	 */
	public static class CPEWAN 
	{
		public WANType wanType;
		public WANStatus wanStatus;
		public WANV4Status wanV4Status;
		public WANErrorDesc wanErrorDesc;
		
		public String password = null;
		public String userName = null;
		
		public String ipAddress = null;
		public String subnetMask = null;
		public String gateway = null;
		public String dns1 = null;
		public String dns2 = null;
		
		public CurrentMode currentMode;
		public String upTime = null;
		public String macAddr = null;
		public WANV6Status wanV6Status;
		public String gua1 = null;
	    public String gua2 = null;
	    public String gua3 = null;
	    public String gatewayV6 = null;
	    public String iapdPrefix = null;
	    
	    public String iapdPrefixLen = null;
	    public String dns1v6 = null;
	    public String dns2v6 = null;
	    public String dns3v6 = null;
	    public String raPrefix1 = null;
	    public String raPrefix1Len = null;
	    public String raPrefix2 = null;
	    public String raPrefix2Len = null;
	    public String raPrefix3 = null;
	    public String raPrefix3Len = null;
	    public WANV6ErrorDesc wanV6Error;
	    public WANV6Enable wanV6Enable;
		
		public CPEWAN(WANType wanType)
		{
			this.wanType = wanType;
		}
		/**
		 * Used by parseConnectResult with the four required decoded values. Any of them can be
		 * null when the router's number lies outside the enum's range.
		 */
		public CPEWAN(WANType wanType, WANStatus wanStatus, WANV4Status wanV4Status, WANErrorDesc wanErrorDesc)
		{
			this.wanType = wanType;
			this.wanStatus = wanStatus;
			this.wanV4Status = wanV4Status;
			this.wanErrorDesc = wanErrorDesc;
		}
		
		/**
		 * Convenience constructor for PPPoE-style configs. It delegates to the type-only
		 * constructor, then sets the credentials.
		 */
		public CPEWAN(WANType wanType,String userName,String password)
		{
			this(wanType);
			
			this.setUserName(userName);
			this.setPasswrod(password);
		}
		
		public WANType getWANType()
		{
			return wanType;
		}
		public void setWANType(WANType wanType)
		{
			this.wanType = wanType;
		}
		
		public WANStatus getWANStatus()
		{
			return wanStatus;
		}
		public void setWANStatus(WANStatus wanStatus)
		{
			this.wanStatus = wanStatus;
		}
		
		public WANV4Status getWANV4Status()
		{
			return wanV4Status;
		}
		public void setWANV4Status(WANV4Status wanV4Status)
		{
			this.wanV4Status = wanV4Status;
		}
		
		public WANErrorDesc getWANErrorDesc()
		{
			return wanErrorDesc;
		}
		public void setWANErrorDesc(WANErrorDesc wanErrorDesc)
		{
			this.wanErrorDesc = wanErrorDesc;
		}
		
		public String getPassword()
		{
			return password;
		}
		
		/**
		 * Setter for password, called with this spelling by the three-argument constructor and by
		 * parseConnectResult.
		 */
		public void setPasswrod(String passwrod)
		{
			this.password = passwrod;
		}
		
		public String getUserName()
		{
			return userName;
		}
		public void setUserName(String userName)
		{
			this.userName = userName;
		}
		
		public String getIPAddress()
		{
			return ipAddress;
		}
		
		public void setIPAddress(String ipAddress)
		{
			this.ipAddress = ipAddress;
		}
		
		public String getSubnetMask()
		{
			return subnetMask;
		}
		
		public void setSubnetMask(String subnetMask)
		{
			this.subnetMask = subnetMask;
		}

		public String getGateway()
		{
			return gateway;
		}
		
		public void setGateway(String gateway)
		{
			this.gateway = gateway;
		}
		
		public String getDns1()
		{
			return dns1;
		}
		
		public void setDns1(String dns1)
		{
			this.dns1 = dns1;
		}
		
		public String getDns2()
		{
			return dns2;
		}
		
		public void setDns2(String dns2)
		{
			this.dns2 = dns2;
		}
		
		public CurrentMode getCurrentMode() 
		{
			return currentMode;
		}

		public void setCurrentMode(CurrentMode mode) {
			this.currentMode = mode;
		}

		public String getUpTime() 
		{
			return upTime;
		}

		public void setUpTime(String upTime) 
		{
			this.upTime = upTime;
		}

		public String getMacAddr() 
		{
			return macAddr;
		}

		public void setMacAddr(String macAddr) 
		{
			this.macAddr = macAddr;
		}

		public WANV6Status getWANV6Status() 
		{
			return wanV6Status;
		}

		public void setWANV6Status(WANV6Status v6Status) 
		{
			this.wanV6Status = v6Status;
		}

		public String getGUA1() 
		{
			return gua1;
		}

		public void setGUA1(String gUA1) 
		{
			gua1 = gUA1;
		}

		public String getGUA2() 
		{
			return gua2;
		}

		public void setGUA2(String gUA2) 
		{
			gua2 = gUA2;
		}

		public String getGUA3() 
		{
			return gua3;
		}

		public void setGUA3(String gUA3) 
		{
			gua3 = gUA3;
		}

		public String getGatewayV6() 
		{
			return gatewayV6;
		}

		public void setGatewayV6(String gatewayV6) 
		{
			this.gatewayV6 = gatewayV6;
		}

		public String getIAPDPrefix() 
		{
			return iapdPrefix;
		}

		public void setIAPDPrefix(String iAPDPrefix) 
		{
			iapdPrefix = iAPDPrefix;
		}

		public String getIAPDPrefixLen() 
		{
			return iapdPrefixLen;
		}

		public void setIAPDPrefixLen(String iAPDPrefixLen) 
		{
			iapdPrefixLen = iAPDPrefixLen;
		}

		public String getDns1v6() 
		{
			return dns1v6;
		}

		public void setDns1v6(String dns1v6) 
		{
			this.dns1v6 = dns1v6;
		}

		public String getDns2v6() 
		{
			return dns2v6;
		}

		public void setDns2v6(String dns2v6) 
		{
			this.dns2v6 = dns2v6;
		}

		public String getDns3v6() 
		{
			return dns3v6;
		}

		public void setDns3v6(String dns3v6) 
		{
			this.dns3v6 = dns3v6;
		}

		public String getRAPrefix1() 
		{
			return raPrefix1;
		}

		public void setRAPrefix1(String rAPrefix1) 
		{
			raPrefix1 = rAPrefix1;
		}

		public String getRAPrefix1Len() 
		{
			return raPrefix1Len;
		}

		public void setRAPrefix1Len(String rAPrefix1Len) 
		{
			raPrefix1Len = rAPrefix1Len;
		}

		public String getRAPrefix2() 
		{
			return raPrefix2;
		}

		public void setRAPrefix2(String rAPrefix2) 
		{
			raPrefix2 = rAPrefix2;
		}

		public String getRAPrefix2Len() 
		{
			return raPrefix2Len;
		}

		public void setRAPrefix2Len(String rAPrefix2Len) 
		{
			raPrefix2Len = rAPrefix2Len;
		}

		public String getRAPrefix3() 
		{
			return raPrefix3;
		}

		public void setRAPrefix3(String rAPrefix3) 
		{
			raPrefix3 = rAPrefix3;
		}

		public String getRAPrefix3Len() 
		{
			return raPrefix3Len;
		}

		public void setRAPrefix3Len(String rAPrefix3Len) 
		{
			raPrefix3Len = rAPrefix3Len;
		}

		public WANV6ErrorDesc getWANV6Error() 
		{
			return wanV6Error;
		}

		public void setWANV6Error(WANV6ErrorDesc v6Error)
		{
			this.wanV6Error = v6Error;
		}
		
		public WANV6Enable getMV6Enable()
		{
			return wanV6Enable;
		}
		
		public void setWANV6Enable(WANV6Enable v6Enable)
		{
			this.wanV6Enable = v6Enable;
		}
	}
	
	/**
	 * Turns a Device.Connect.1 read reply into m_CPEWAN. Non-OK results clear it. OK results are
	 * read into strings, then decoded only if Type, Status, V4Status and ErrorDesc are all
	 * present. When they are missing, the reply's error decides between a placeholder, null, or
	 * keeping the old value.
	 */
	public final void parseConnectResult(ZNetResult result)
	{
		ZGetParmResponse response = null;

		String wan_Type = null;
		String status = null;
		String v4Status = null;
		String userName = null;
		String password = null;
		String errorDesc = null;
		String ipAddress = null;
		String subnetMask = null;
		String gateWay = null;
		String Dns1 = null;
		String Dns2 = null;
		String mode = null;
		String upTime = null;
		String macAddr = null;
		String v6Status = null;
		String gua1=null;
	    String gua2=null;
	    String gua3=null;
	    String gatewayV6=null;
	    String iapdPrefix=null;
	    
	    String iapdPrefixLen=null;
	    String dns1v6=null;
	    String dns2v6=null;
	    String dns3v6=null;
	    String raPrefix1=null;
	    String raPrefix1Len=null;
	    String raPrefix2=null;
	    String raPrefix2Len=null;
	    String raPrefix3=null;
	    String raPrefix3Len=null;
	    String erroDescV6=null;
	    String v6Enable = null;
		
		if(result.resultTpe == ZNetResult.RESULT_TYPE.RESULT_OK)
		{
			try {
				// Any exception here, including a reply without a Device.Connect.1 node, which
				// leaves parmData null, is caught below and leaves the strings null. The
				// required-field check then fails.
				response = ZGetParmResponse.parseResponse(result.response);
				if(response!= null&& response.getResult())
				{
					Map<String, Map<String, String>> m = response.getInstParmList();
					Map<String,String> parmData = m.get("Device.Connect.1");
					wan_Type = parmData.get("Type");
					status = parmData.get("Status");
					v4Status = parmData.get("V4Status");
					userName = parmData.get("Username");
					password = parmData.get("Password");
					errorDesc  = parmData.get("ErrorDesc");
					ipAddress = parmData.get("IPAddress");
					subnetMask = parmData.get("SubnetMask");
					gateWay = parmData.get("Gateway");
					Dns1 = parmData.get("Dns1");
					Dns2 = parmData.get("Dns2");
					mode = parmData.get("CurrentMode");
					upTime=parmData.get("UpTime");
					macAddr=parmData.get("MacAddr");
					v6Status =parmData.get("V6Status");
					gua1=parmData.get("GUA1");
					
				    gua2=parmData.get("GUA2");
				    gua3=parmData.get("GUA3");
				    gatewayV6=parmData.get("GatewayV6");
				    iapdPrefix=parmData.get("IAPD_prefix");
				    
				    iapdPrefixLen=parmData.get("IAPD_prefix_len");
				    dns1v6=parmData.get("Dns1v6");
				    dns2v6=parmData.get("Dns2v6");
				    dns3v6=parmData.get("Dns3v6");
				    raPrefix1=parmData.get("RA_prefix1");
				    raPrefix1Len=parmData.get("RA_prefix1_len");
				    raPrefix2=parmData.get("RA_prefix2");
				    raPrefix2Len=parmData.get("RA_prefix2_len");
				    raPrefix3=parmData.get("RA_prefix3");
				    raPrefix3Len=parmData.get("RA_prefix3_len");
				    erroDescV6=parmData.get("ErrorDescV6");
				    v6Enable =parmData.get("V6Enable");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only these four feed the constructor. Every other field may be absent and passes
			// through as null.
			if(wan_Type != null && status != null && v4Status != null && errorDesc != null)
			{
				try {
				// Example: Type "1", Status "3", V4Status "1", ErrorDesc "0" give PPPoE,
				// HAVE_CONNECTED, CONNECTED, ERROR_NONE. An out-of-range number yields a null
				// field. Non-numeric text throws NumberFormatException, which is caught below, so
				// m_CPEWAN keeps its previous value.
				CPEWAN newWan = new CPEWAN(WANType.valueOf(Integer.parseInt(wan_Type)), WANStatus.valueOf(Integer.parseInt(status)), WANV4Status.valueOf(Integer.parseInt(v4Status)), WANErrorDesc.valueOf(Integer.parseInt(errorDesc)) );
				newWan.setUserName(userName);
				newWan.setPasswrod(password);
				newWan.setIPAddress(ipAddress);
				newWan.setSubnetMask(subnetMask);
				newWan.setGateway(gateWay);
				newWan.setDns1(Dns1);
				newWan.setDns2(Dns2);
				// Optional enum fields are decoded only when present. Absent ones are set to null
				// explicitly, so the new object never inherits them.
				if(mode != null){
					newWan.setCurrentMode(CurrentMode.valueOf(Integer.parseInt(mode)));
				}else {
					newWan.setCurrentMode(null);
				}
				newWan.setUpTime(upTime);
				newWan.setMacAddr(macAddr);
				if(v6Status != null){
					newWan.setWANV6Status(WANV6Status.valueOf(Integer.parseInt(v6Status)));
				}else {
					newWan.setWANV6Status(null);
				}
				
				newWan.setGUA1(gua1);

				newWan.setGUA2(gua2);
				newWan.setGUA3(gua3);
				newWan.setGatewayV6(gatewayV6);
				newWan.setIAPDPrefix(iapdPrefix);
				   
				newWan.setIAPDPrefixLen(iapdPrefixLen);
				newWan.setDns1v6(dns1v6);
				newWan.setDns2v6(dns2v6);
				newWan.setDns3v6(dns3v6);
				newWan.setRAPrefix1(raPrefix1);
				newWan.setRAPrefix1Len(raPrefix1Len);
				newWan.setRAPrefix2(raPrefix2);
				newWan.setRAPrefix2Len(raPrefix2Len);
				newWan.setRAPrefix3(raPrefix3);
				newWan.setRAPrefix3Len(raPrefix3Len);
				if(erroDescV6 != null){
					newWan.setWANV6Error(WANV6ErrorDesc.valueOf(Integer.parseInt(erroDescV6)));
				}else {
					newWan.setWANV6Error(null);
				}
				if(v6Enable != null){
					newWan.setWANV6Enable(WANV6Enable.valueOf(Integer.parseInt(v6Enable)));
				}else {
					newWan.setWANV6Enable(null);
				}
				
				// Assigned only after every decode succeeded, so a half-built CPEWAN is never
				// published.
				m_CPEWAN = newWan;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			} 
			else 
			{
				// With a required field missing, a null response or one with no error leaves
				// m_CPEWAN unchanged. One specific error code stores a placeholder whose type is
				// UnKnown and whose other fields are null. Any other error code clears m_CPEWAN.
				if (response != null && response.getError() != null) { 
					ZError error = response.getError();
					if (error != null) {
						String errorCode = error.getCode();
						if (errorCode.equals("-32002")) {
							m_CPEWAN = new CPEWAN(
									WANType.valueOf(0));
						} else {
							m_CPEWAN = null;
						}
					} else {
						m_CPEWAN = null;
					}
				}
				
			}
			
		}
		else
		{
			m_CPEWAN = null;
		}
		
	}
	
	/**
	 * Handles one poll read of Device.Detect. Only Status "1" records the decoded Type and ends
	 * polling, while any other status leaves the scheduled Runnable to read again. OK results
	 * return detectType even when this read did not change it, and other result types return null.
	 */
	public WANDetectType onRunGetWANType(ZNetResult result)
	{
		ZGetParmResponse response = null;
		String status = null;
		String typeText = null;

		if(result.resultTpe == ZNetResult.RESULT_TYPE.RESULT_OK)
		{
			try {
				response = ZGetParmResponse.parseResponse(result.response);
				if(response!= null&& response.getResult())
				{
					Map<String, Map<String, String>> m = response.getInstParmList();
					Map<String,String> parmData = m.get("Device.Detect");
					// A missing Device.Detect node or Status value throws here and is caught
					// below, so that read is treated like one still in progress.
					status = parmData.get("Status");
					typeText = parmData.get("Type");
					if(status.equals("1"))
					{
						// Non-numeric Type throws NumberFormatException here, before detectType is
						// touched. The exception is caught below, so polling continues.
						Integer.parseInt(typeText);
						detectType=WANDetectType.valueOf(Integer.parseInt(typeText));
						stopPollPollGetWANType();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return detectType;
		}
		return null;
		
	}
	
	
	/**
	 * Schedules the detection poll. The first run is 1000 ms after the call, and each later run
	 * sends one read and reposts itself 3000 ms later while pollCount is below 10. Traced from a
	 * start at 0 s, reads go out at 1, 4, …, 28 s (ten reads). The run at 31 s finds pollCount at
	 * 10 and calls stopPollPollGetWANType.
	 */
	public void startPollPollGetWANType()
	{
		try {
			if(pollHandler == null)
			{
				// This handler is created without a ZCallback because it only runs the posted
				// Runnable.
				pollHandler = RouterWorkThread.getInstance().getMyHandler();
			}
			int time = 3000;
			if(pollRunnable == null)
			{
				pollRunnable = new Runnable() {
					@Override
					public void run() {
						if(pollCount < 10)
						{
							pollCount ++;
							runPollPollGetWANType();
							pollHandler.postDelayed(this, time);
						}
						else
						{
							stopPollPollGetWANType();
						}
						
					}
				}; 
			}
			// Reset on every start, so a restarted detection gets a full ten reads.
			pollCount = 0;
			pollHandler.postDelayed(pollRunnable, 1000l);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Requests Type and Status of Device.Detect. The reply goes to runGetWANTypeCallback and then
	 * onRunGetWANType.
	 */
	public void runPollPollGetWANType()
	{
		Map<String, List<String>> send = new HashMap<String, List<String>>();
		List<String> names = new ArrayList<String>();
		names.add("Type");
		names.add("Status");
		send.put("Device.Detect", names);
		device.callGetParmMethod(send, getOnRunGetWANTypeCBHandler());
	}
	
	

	/**
	 * Ends detection whether it succeeded, timed out or failed to start. It removes pending runs
	 * and drops the Runnable, so the next start builds a new one, and then reports getEnvWANType
	 * to the listener on every call. Exceptions from removeCallbacks are swallowed.
	 */
	public void stopPollPollGetWANType()
	{
		if(pollHandler != null)
		{
			try {
				pollHandler.removeCallbacks(pollRunnable);
			} catch (Exception e) {
				
			}
			
			pollRunnable = null;
		}
		
		if(getWANTypeListener != null)
		{
			getWANTypeListener.onGetWANType(getEnvWANType());
		}
		
	}
	
	

	/**
	 * True only for an OK result whose response parses and carries a true result flag. Timeouts
	 * and other result types give false.
	 */
	public boolean onSetWANConfigResult(ZNetResult result) 
	{
		if(result.resultTpe == ZNetResult.RESULT_TYPE.RESULT_OK)
		{
			ZResponse response = ZResponse.parseResponse(result.response);
			return response != null && response.getResult();
		}
		return false;
	}
	
	/**
	 * Requests every Device.Connect.1 field that parseConnectResult reads. A field added to one
	 * list must also be added to the other, or it stays null in CPEWAN.
	 */
	public void tryGetWANConfigStatus(GetWANConfigListener listener)
	{
		this.getWANConfigListener = listener;
		
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		List<String> names = new ArrayList<String>();
		names.add("Type");
		names.add("Status");
		names.add("V4Status");
		names.add("Username");
		names.add("Password");
		names.add("ErrorDesc");
		names.add("IPAddress");
		names.add("SubnetMask");
		names.add("Gateway");
		names.add("Dns1");
		names.add("Dns2");
		names.add("CurrentMode");
		names.add("UpTime");
		names.add("MacAddr");
		names.add("V6Status");
		names.add("GUA1");
		names.add("GUA2");
		names.add("GUA3");
		names.add("GatewayV6");
		names.add("IAPD_prefix");
		names.add("IAPD_prefix_len");
		names.add("Dns1v6");
		names.add("Dns2v6");
		names.add("Dns3v6");
		names.add("RA_prefix1");
		names.add("RA_prefix1_len");
		names.add("RA_prefix2");
		names.add("RA_prefix2_len");
		names.add("RA_prefix3");
		names.add("RA_prefix3_len");
		names.add("ErrorDescV6");
		names.add("V6Enable");
	
		map.put("Device.Connect.1", names);
		
		device.callGetParmMethod(map, getOnGetWANConfigCBHandler());
	}

	/**
	 * IPv6 error codes 0..15 in declaration order, matching the ordinal lookup in valueOf(int).
	 * For example, 6 is E_CONN_ERRORV6_SWITCH_CLOSED and 16 gives null.
	 */
	public static enum WANV6ErrorDesc
	{
		ERROR_NONE(0),ERROR_ISP_TIME_OUT(1),ERROR_USER_DISCONNECT(2),ERROR_NO_CARRIER(3),ERROR_AUTHENTICATION_FAILURE(4),ERROR_UNKNOWN(5),
	    E_CONN_ERRORV6_SWITCH_CLOSED(6),
	    E_CONN_ERRORV6_GET_ROUTEINFO_FAILED(7),
	    E_CONN_ERRORV6_GET_RAPREFIX_FAILED (8),
	    E_CONN_ERRORV6_GUA_STATUS_ABNORMAL (9),
	    E_CONN_ERRORV6_LLA_STATUS_ABNORMAL (10),
	    E_CONN_ERRORV6_DNS_STATUS_ABNORMAL (11),
	    E_CONN_ERRORV6_GATEWAY_STATUS_ABNORMAL (12),
	    E_CONN_ERRORV6_PD_STATUS_ABNORMAL (13),
	    E_CONN_ERRORV6_GETDEFAULTGW_FAILED (14),
	    E_CONN_ERRORV6_GETDEFAULTGW_NONE (15);
		private int m_WANV6ErrorDesc;  
		WANV6ErrorDesc(int type)
		{
			this.m_WANV6ErrorDesc = type;
		}  
		public static WANV6ErrorDesc valueOf(int value) {  
	        return value < 0 || value >= values().length ? null : values()[value];  
	    }
		public int getWANV6ErrorValue()
		{
			return m_WANV6ErrorDesc;
		}
	}
	  
	
	public Handler setBridgeHandler = null;
	/**
	 * The bridge request reuses SetWanSpeedListener for its boolean outcome.
	 */
	public SetWanSpeedListener wanBridgeListener = null;
	
	public Handler onSetBridgeHandler()
	{
	  if(setBridgeHandler == null)
	  { 
		  setBridgeHandler = RouterWorkThread.getInstance().getMyHandler(setBridgeCallback);
	  }
	  return setBridgeHandler;
	}
	
	/**
	 * A TCP send that ends in a timeout is reported as true and returns without clearing the
	 * listener. Other results with a response report the parsed result flag, post a business-error
	 * notification when it is false, and then clear the listener. A null result or response
	 * reports false and keeps the listener.
	 */
	public ZCallback setBridgeCallback = new ZCallback()
	{
		@Override
		public void handleMessage(ZNetResult result) throws ZException
		{
			boolean ret = false;
			if(result != null && result.response != null)
			{
				if(result.getSendType() == SmartAPI.SEND_TYPE.SEND_TCP && result.resultTpe == ZNetResult.RESULT_TYPE.RESULT_TIMEOUT)
				{
					if(wanBridgeListener != null)
					{	
						wanBridgeListener.onSetWanSpeed(true);
					}
					
					return;
				}
				else
				{
					if(result.response != null)
					{
						
						ZResponse response = ZResponse.parseResponse(result.response);
						ret = response.getResult();
						
						if(ret == false)
						{
							notifyBusinessError(response);
						}
					}
					
					if(wanBridgeListener != null)
					{	
						wanBridgeListener.onSetWanSpeed(ret);
					}
					
					wanBridgeListener = null;
				}
			}
			else
			{
				if(wanBridgeListener != null)
				{	
					wanBridgeListener.onSetWanSpeed(ret);
				}
			}
		}
	};
	
	//设置网络测速
	public SetWanSpeedListener setWanSpeedListener = null;
	public Handler setWanSpeedHandler = null;
	/**
	 * Lazily built handler for the reply to setWanSpeedInfo.
	 */
	public Handler onSetWanSpeedHandler()
	{
	  if(setWanSpeedHandler == null)
	  { 
		  setWanSpeedHandler = RouterWorkThread.getInstance().getMyHandler(setWanSpeedCallback);
	  }
	  return setWanSpeedHandler;
	}
	
	/**
	 * Unlike the bridge and wifi-up callbacks, this has no timeout branch and never clears its
	 * listener. The result type is not checked, so any response is parsed for its result flag, and
	 * a false flag also posts a business-error notification.
	 */
	public ZCallback setWanSpeedCallback = new ZCallback()
	{
		@Override
		public void handleMessage(ZNetResult result) throws ZException
		{
			if(result != null && result.response != null) {
				boolean ret = false;
				if(result.response != null)
				{
					
					ZResponse response = ZResponse.parseResponse(result.response);
					ret = response.getResult();
					
					if(ret == false)
					{
						notifyBusinessError(response);
					}
				}
				
				if(setWanSpeedListener != null)
				{	
					setWanSpeedListener.onSetWanSpeed(ret);
				}
			} else {
				if(setWanSpeedListener != null)
				{	
					setWanSpeedListener.onSetWanSpeed(false);
				}
			}
		}
	};
	
	//查询网络测速
    public GetWanSpeedListener getWanSpeedListener = null;
    public Handler getWanSpeedHandler = null;
    /**
     * Reports the speed-diagnosis level with a support status. A missing result or response gives
     * level 4 with ERROR. Otherwise level starts at 4 and changes only when an OK reply with a
     * true flag contains a numeric Device.SpeedDiag level.
     */
    public ZCallback getWanSpeedCallback = new ZCallback() {
        @Override
        public void handleMessage(ZNetResult result) throws ZException {
            if(result == null || result.response == null) {
                LogUtils.logd("RouterSecurityManage","response null!");
                if(getWanSpeedListener != null)
                {
                	getWanSpeedListener.onGetWanSpeed(4,RouterToolStatus.ERROR);
                }
                return;
            }
            ZGetParmResponse response = null;
            int level = 4;

            Map<String, Map<String, String>> instParmList = null;
            // counted as supported unless the router answers without the speed node
            boolean supported = true;
            
            if(result.response != null) {
                if(result.resultTpe == ZNetResult.RESULT_TYPE.RESULT_OK)
                {
                    
                    response = ZGetParmResponse.parseResponse(result.response);
                    if(response != null && response.getResult()){
                    	instParmList = response.getInstParmList();
                    	if(instParmList != null){
                    		try{
                    			Map<String,String> subMap = instParmList.get("Device.SpeedDiag");
                    			if(subMap != null) {
                    				// A missing or non-numeric level throws, and the exception is
                    				// caught below, leaving level at 4 and supported true.
                    				level = Integer.valueOf(subMap.get("level"));
                    			} else {
                    				supported = false;
                    			}
                    		}
                    		catch (Exception e) {
                    			e.printStackTrace();
                    		}
                    	}
                    }
                }
                else 
                {
                    Log.w("onGetWLANScheduleResult", "Result " + result.resultTpe.name());
                }
            }
            if(getWanSpeedListener != null){
            	int status = RouterToolStatus.ERROR;
            	// supported is only cleared when the reply lacks Device.SpeedDiag. A failed request with
            	// a response therefore still reports SUPPORT with level 4.
            	if(supported){
            		status = RouterToolStatus.SUPPORT;
            	}else{
            		status = RouterToolStatus.NOSUPPORT;
            	}
            	getWanSpeedListener.onGetWanSpeed(level, status);
            }
        }
    };
	
	public Handler onGetWanSpeedHandler() {
        if(getWanSpeedHandler == null) { 
            getWanSpeedHandler = RouterWorkThread.getInstance().getMyHandler(getWanSpeedCallback);  
        }
        return getWanSpeedHandler;
    }
	
	/**
	 * Reads only level from Device.SpeedDiag. The reply goes to getWanSpeedCallback.
	 */
	public void getWanSpeed(GetWanSpeedListener listener)
	{
		this.getWanSpeedListener = listener;
		
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		List<String> names = new ArrayList<String>();
		names.add("level");
		map.put("Device.SpeedDiag", names);
		device.callGetParmMethod(map, onGetWanSpeedHandler());
	}
	
    /**
     * Writes the caller's string unchanged as Device.SpeedDiag enable. The outcome arrives through
     * setWanSpeedCallback.
     */
    public void setWanSpeedInfo(String info,SetWanSpeedListener listener) {
        this.setWanSpeedListener = listener;
        
     	Map<String, Map<String,String>> setMap = new HashMap<String, Map<String,String>>();
     	Map<String,String> submap = new HashMap<>();
     	submap.put("enable",info);
     	setMap.put("Device.SpeedDiag",submap);
     	device.callSetParmMethod(setMap, onSetWanSpeedHandler());
    }
	
	/**
	 * Sends the caller's prebuilt JSONArray with the same extra arguments setWanBridge uses. The
	 * outcome arrives through setWifiUpCallback.
	 */
	public void setWanWifiUp(SetWanSpeedListener listener, JSONArray arr)
	{
		this.wifiUpListener = listener;
		device.callSetParmMethod(arr, onSetWifiUpHandler(), 10, false, false);
	}
	
	public SetWanSpeedListener wifiUpListener = null;
	public Handler setWifiUpHandler  = null;
	
	public Handler onSetWifiUpHandler()
	{
		if(setWifiUpHandler == null)
		{
			setWifiUpHandler = RouterWorkThread.getInstance().getMyHandler(setWifiUpCallback);
		}
		return setWifiUpHandler;
	}
	
	/**
	 * Same outcome rules as setBridgeCallback, but reports to wifiUpListener. A TCP timeout counts
	 * as true and keeps the listener, while a parsed response reports its flag and then clears the
	 * listener.
	 */
	public ZCallback setWifiUpCallback = new ZCallback()
	{
		@Override
		public void handleMessage(ZNetResult result) throws ZException
		{
			boolean ret = false;
			if(result != null && result.response != null)
			{
				if(result.getSendType() == SmartAPI.SEND_TYPE.SEND_TCP && result.resultTpe == ZNetResult.RESULT_TYPE.RESULT_TIMEOUT)
				{
					if(wifiUpListener != null)
					{	
						wifiUpListener.onSetWanSpeed(true);
					}
					
					return;
				}
				else
				{
					if(result.response != null)
					{
						
						ZResponse response = ZResponse.parseResponse(result.response);
						ret = response.getResult();
						
						if(ret == false)
						{
							notifyBusinessError(response);
						}
					}
					
					if(wifiUpListener != null)
					{	
						wifiUpListener.onSetWanSpeed(ret);
					}
					
					wifiUpListener = null;
				}
			}
			else
			{
				if(wifiUpListener != null)
				{	
					wifiUpListener.onSetWanSpeed(ret);
				}
			}
		}
	};
	
	/**
	 * Shared by the speed-diagnosis set, the bridge set and the wifi-up set, each of which reports
	 * a single success flag through it.
	 */
	public interface SetWanSpeedListener
	{
		/**
		 * 是否成功
		 */
		void onSetWanSpeed(boolean result);
	}
	
	/**
	 * level is 4 unless a numeric level was read. status is RouterToolStatus.ERROR, SUPPORT or
	 * NOSUPPORT as chosen in getWanSpeedCallback.
	 */
	public interface GetWanSpeedListener
	{
		void onGetWanSpeed(int level,int status);
	}

	/**
	 * Does nothing when the response has no error. Otherwise it posts businessErrorMsg, with the
	 * error's Business id appended when that id is non-empty, through ZNotify. The response itself
	 * must not be null.
	 */
	public final void notifyBusinessError(ZResponse response)
	{
		ZError err = response.getError();
		if(err != null )
		{
			String info = businessErrorMsg;
			
			String businessErrorId = err.getErrorId("Business");
			
			if(!TextUtils.isEmpty(businessErrorId))
			{
				info = info + err.getErrorId("Business");
			}
			
			ZNotify.Notify(info);
		}
	}
	/**
	 * Stores the listener, then sends the caller's prebuilt array. The reply is handled by
	 * setBridgeCallback.
	 */
	public void setWanBridge(SetWanSpeedListener listener, JSONArray arr)
	{
		this.wanBridgeListener = listener;
		device.callSetParmMethod(arr, onSetBridgeHandler(), 10, false, false);
	}
}
