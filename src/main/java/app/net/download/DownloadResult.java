/*
 * Carries the measurements of one file download test and formats them for display. DownloadTask2
 * fills the fields through the setters. Delays start at -1 until measured, and errorCode holds the
 * negative failure kinds separately from the BaseResult code. When the base class supplies no
 * text, the display falls back to the file name, DNS delay and average speed in Mbps.
 */
package app.net.download;

import app.network.phone.FormatUtils;
import app.task.BaseResult;
import app.task.TaskTypes;

public class DownloadResult extends
		BaseResult {
	 	
	 public String fileName="";
	 public String url="";
	 public String resolvedHost="";
	 public String serverIp="";
	 public String lastError="";

	 /**
	  * -1 marks a delay that was never measured, for instance the connect delay after a DNS
	  * failure.
	  */
	 public int dnsDelay=-1;
	 public int connectDelay=-1;
	 public int handshakeDelay=-1;
	 public int downloadDelay=-1;
	 public int totalBytes=0;
	 public int retries=0;
	 /**
	  * Speeds are in Mbps, as the text methods label them.
	  */
	 public float avgSpeed=0f;
	 public float maxSpeed=0f;
	 public int httpStatus=0;
	 public int errorCode=0;

	 /** 按平均速率划分等级 */
	 public int getSpeedLevel() {
		 float speed=getAvgSpeed();
		 // A value of 40 or more gives level 3, 20 up to 40 gives 2, and any other positive value
		 // gives 1. Zero, negative or NaN gives 0, since the negated comparison is also true for
		 // NaN; e.g. 25.5 gives 2.
		 if (!(speed>0))
			 return 0;
		 else if (speed>=40)
			 return 3;
		 else if (speed>=20)
			 return 2;
		 else
			 return 1;
	 }

	 @Override
	 public int getKind() {
		 return TaskTypes.TYPE_FILEDOWN;
	 }
	 
      /** 文件名 */
     public String getFileName() {
		 return fileName;
	 }

     /**解析耗时 */
     public int getDnsDelay(){
    	return  dnsDelay;
     }
     
     /** 连接耗时 */
     public int getConnectDelay(){
    	return connectDelay; 
     }
     
     /**文件下载耗时 */
     public int getDownloadDelay(){
    	return downloadDelay; 
     }
     
     /**总下载字节数 */
     public int getTotalBytes(){
    	return  totalBytes;
     }
     
     /**重试次数 */
     public int getRetries(){
    	 return retries;
     }
     
     /**平均下载速度 */
     public float getAvgSpeed() {
		 return avgSpeed;
	  }
     
     /**最大下载速度 */
     public float getMaxSpeed(){
    	 return maxSpeed;
     }
     
     /** HTTP状态码 */
     public int getHttpStatus() {
		 return httpStatus;
	 }
     /** 错误代码 */
    public  int getErrorCode() {
		 return errorCode;
	 }
    
    /** 最后发生错误  */
    

	 public String getLastError() {
		 return lastError;
	 }

	 public void setLastError(String lastError) {
		 this.lastError = lastError;
	 }
	 
	 /**服务器IP */
	 public String getServerIp() {
		 return serverIp;
	 }
	 
	 /** 付载主机 */
	 public String getResolvedHost() {
		 return resolvedHost;
	 }
	 
	 /** 握手时延 */
	 public int getHandshakeDelay() {
		 return handshakeDelay;
	 }
	 
	public String getUrl() {
		return url;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public void setResolvedHost(String resolvedHost) {
		this.resolvedHost = resolvedHost;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDnsDelay(int dnsDelay) {
		this.dnsDelay = dnsDelay;
	}
	
	public void setConnectDelay(int connectDelay) {
		this.connectDelay = connectDelay;
	}
	
	public void setHandshakeDelay(int handshakeDelay) {
		this.handshakeDelay = handshakeDelay;
	}

	public void setDownloadDelay(int downloadDelay) {
		this.downloadDelay = downloadDelay;
	}

	public void setTotalBytes(int totalBytes) {
		this.totalBytes = totalBytes;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	public void setAvgSpeed(float avgSpeed) {
		this.avgSpeed = avgSpeed;
	}

	public void setMaxSpeed(float maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public void setHttpStatus(int httpStatus) {
		this.httpStatus = httpStatus;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	
	@Override
	public String getCodeText() {
		String result=super.getCodeText ();
		// Uses the base text when there is one, otherwise the average speed formatted by
		// formatTwoDecimals with a "Mbps" suffix.
		return  !result.isEmpty() ? result:FormatUtils.formatTwoDecimals(avgSpeed) + "Mbps";
	}

	@Override
    public String getCodeDisplay() {
       String result=super.getCodeDisplay ();
       // Both forms start with the file name line. Without base text, DNS delay and average speed
       // lines follow it.
       return !result.isEmpty() ?
    		" 文件名称:" + getFileName() + "\n"+ result:
    		" 文件名称:" + getFileName() + "\nDNS解析时延:"+getDnsDelay()+"ms"+"\n"+"平均下载速率:"+FormatUtils.formatTwoDecimals(getAvgSpeed())+"Mbps";
    }
	
	@Override
	public String getErrorMessage() {
		// Any non-zero code adds the "(无效)" suffix to the file name; errorCode plays no part here.
		if (getCode()!=0)
			return getFileName()+"(无效)";
		return  getFileName();
	}
}
