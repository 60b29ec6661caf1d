/*
 * Mutable holder of four string parameters read and written through plain getters and setters,
 * with no validation.
 */
package ijk.media.player.playparams;

/**
 * 
 * module_name:QiNiuLivePlayParams  
 * description: 七牛点播参数  
 */
public class QiNiuLivePlayParams {
	private String devId;
	private String playCmd;
	private String transport;
	private String options;
	
	/**
	 * Nulls transport, playCmd and options but keeps devId, so a reused instance still returns its
	 * earlier device id after clearing.
	 */
	public void clearParams() {

		// Each guard only skips an assignment that would not change the field.
		if (transport != null) 
		 {
		   transport = null;
		 }
		
		if (playCmd != null)
		  {
		   playCmd = null;
		  }
		
		if(options!= null)
		  {
			options = null;			
		  }
		
	}
	
	public String getDevId() {
		return devId;
	}

	public String getOptions() {
		return options;
	}

	public String getPlayCmd() {
		return playCmd;
	}

	public String getTransport() {
		return transport;
	}

	public void setDevId(String devId) {
		this.devId = devId;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	public void setPlayCmd(String playCmd) {
		this.playCmd = playCmd;
	}

	public void setTransport(String transport) {
		this.transport = transport;
	}

}
