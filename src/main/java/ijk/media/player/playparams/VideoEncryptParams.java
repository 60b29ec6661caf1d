/*
 * Holds encryption settings for a stream: an enabled flag, an integer mode, two session keys and
 * an RtspCapability reference. The fields are public, so callers can change them without the
 * setters, and clearParams puts each back to its declared default.
 */
package ijk.media.player.playparams;

import lib.zte.homecare.entity.RtspCapability;

/**
 * 
 * module_name:VideoEncryptParams  
 * description: VideoEncryptParams 参数类  
 */
public class VideoEncryptParams {

	public boolean encryptEnabled;

	/**
	 * Starts at -1 and clearParams writes -1 back, so after a clear getEncryptMode returns the
	 * same value as for a new instance.
	 */
	public int encryptMode = -1; 
	
	public String sessionKey;
	public String dataSessionKey;
	
	/**
	 * Only the reference is kept; clearParams sets it to null without touching the RtspCapability
	 * object itself.
	 */
	public RtspCapability rtspCapability;



	public String getDataSessionKey() {
		return dataSessionKey;
	}




	public int getEncryptMode() {
		return encryptMode;
	}




	public RtspCapability getRtspCapability() {
		return rtspCapability;
	}




	public String getSessionKey() {
		return sessionKey;
	}




	public boolean isEncryptEnabled() {
		return encryptEnabled;
	}




	public void setDataSessionKey(String dataSessionKey) {
		this.dataSessionKey = dataSessionKey;
	}




	public void setEncryptEnabled(boolean encryptEnabled) {
		this.encryptEnabled = encryptEnabled;
	}




	public void setEncryptMode(int encryptMode) {
		this.encryptMode = encryptMode;
	}




	public void setRtspCapability(RtspCapability rtspCapability) {
		this.rtspCapability = rtspCapability;
	}




	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	

	/**
	 * Resets all five fields: encryptEnabled to false, both keys and rtspCapability to null,
	 * encryptMode to -1.
	 */
	public void clearParams() {

		if (encryptEnabled) 
		 {
		   encryptEnabled = false;
		 }
		
		if (sessionKey != null)
		  {
			sessionKey = null;
		  }
		if(dataSessionKey!= null)
		  {
			dataSessionKey = null;			
		  }
		if(rtspCapability!= null)
		{
			rtspCapability = null;			
		}  
		if(encryptMode!= -1)
		{
			encryptMode = -1;			
		}  
		
	}
}
