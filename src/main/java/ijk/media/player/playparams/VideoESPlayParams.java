/*
 * Mutable holder of per-playback values: two id strings, an integer encryption mode, a session
 * key, a video name and an async RTSP flag, read and written through getters and setters.
 * clearParams returns every field to its initial value so one instance can be reused.
 */
package ijk.media.player.playparams;

/**
 * 
 * module_name:VideoESPlayParams  
 * description: 本局点播参数  
 */
public class VideoESPlayParams {
	
	private String devId;
	private String ethMac;

    /**
     * Both the initial value and the value clearParams writes back is -1; setEncryptMode accepts
     * any int without checks.
     */
    private int encryptMode = -1;    
    private String sessionKey;
    
    private String videoName;
    
    private boolean supportAsyncRTSP;

    /**
     * Restores all six fields to their declared defaults, null strings, encryptMode -1 and
     * supportAsyncRTSP false; each guard only skips an assignment that would not change the field.
     */
    public void clearParams() {

		if (devId != null) 
		 {
		   devId = null;
		 }
		
		if (ethMac != null)
		  {
			ethMac = null;
		  }
		
		if(sessionKey!= null)
		  {
			sessionKey = null;			
		  }
		if(encryptMode!= -1)
		{
			encryptMode = -1;			
		}
		if(videoName!= null)
		{
			videoName = null;			
		}
		if(supportAsyncRTSP)
		{
			supportAsyncRTSP = false;			
		}
		
	}
    
	public String getDevId() {
		return devId;
	}

	public int getEncryptMode() {
		return encryptMode;
	}

	public String getEthMac() {
		return ethMac;
	}

	public String getSessionKey() {
		return sessionKey;
	}
	
	public String getVideoName() {
		return videoName;
	}
	
	public boolean isSupportAsyncRTSP() {
		return supportAsyncRTSP;
	}

	public void setDevId(String devId) {
		this.devId = devId;
	}

	public void setEncryptMode(int encryptMode) {
		this.encryptMode = encryptMode;
	}

	public void setEthMac(String ethMac) {
		this.ethMac = ethMac;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public void setSupportAsyncRTSP(boolean supportAsyncRTSP) {
		this.supportAsyncRTSP = supportAsyncRTSP;
	}

	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}
	
}
