/*
 * Runs one HTTP/1.1 transfer for a speed measurement, over a plain SocketChannel or, for https
 * URLs, an SSLSocket, and records DNS, connect, handshake, header and transfer timings from
 * ThreadUtil2.now(). Callers open a channel, connect, let non-blocking connections settle through
 * finishConnect and setAvailable, send the request, then run the object on a worker thread. In GET
 * mode each pass reads a chunk, parses the first response's headers and counts body bytes;
 * otherwise each pass writes random upload data. A finished or failed read or write, unusable
 * headers and a failed redirect all call the callback's onTransferEnd, and mode 7 follows 3xx
 * redirects by reconnecting on the same object.
 */
package app.net.tcp;

import app.network.phone.DnsResolver;
import app.util.HostChecker;
import app.util.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TcpConnection implements Runnable{
    public String rawUrl="";
    public String redirectUrl="";
    public String connectUrl="";
    public String host="";
    public String key="";
    public URL url;

    public int statusCode;
    /**
     * Delays start at -1, meaning not measured. dnsDelay, connectDelay and handshakeDelay are set
     * only while still negative, so after a redirect they keep the first connection's values.
     */
    public long dnsDelay;
    public long connectStartTime;
    public long connectedTime;
    public long connectDelay;
    public long handshakeDelay;
    public long headerDelay;
    public long transferDelay;
    /**
     * Stamped just before the request is written. Its value of 0 before any request keeps run from
     * computing a transfer delay.
     */
    public long sendTime;
    public int bufferSize;
    public long bytesRead;
    public boolean isGetMode;
    public int mode;
    public boolean https;
    public boolean resolveFlag = false;
    public boolean stopped;
    public ConnectionListener callback;
    public int redirectCount;
    public SSLSocket sslSocket;
    public SSLSocketFactory sslSocketFactory;
    public SocketChannel socketChannel = null;
    public ByteBuffer buffer;
    /**
     * Receive area for HTTPS reads; plain reads go into the backing array of buffer instead.
     */
    public byte[] readBuffer = new byte[16*4096];
    /**
     * Only the first read after each sendRequest is parsed as response headers.
     */
    public boolean headersReceived=false;
    public boolean closed = false;
    public boolean available =false;
    public boolean blocking = false;
    /**
     * Resolved address from the first connect. secondHost holds the address from the latest
     * redirect.
     */
    public String firstHost = "";
    public String secondHost = "";
    public Random random = new Random();
    /**
     * Scratch array that fillRandom refills 100 bytes at a time.
     */
    public byte[] randomChunk = new byte[100];

    /**
     * Records once the time from connect start to handshake completion. SSLSocket handshakes on
     * its first I/O, so this span also covers the TCP connect and the request write.
     */
    public HandshakeCompletedListener handshakeListener = new HandshakeCompletedListener() {
        @Override
        public void handshakeCompleted(HandshakeCompletedEvent event) {
            if (handshakeDelay < 0) {
                handshakeDelay = app.util.ThreadUtil2.now() - connectStartTime;
            }
        }
    };
     /**
      * Mode 5 makes the channel non-blocking and every other mode blocks. GET mode gets a 64 KiB
      * buffer for reads, and upload mode gets a 16 KiB buffer prefilled with random bytes.
      */
     public TcpConnection(int connIdx, String url, boolean resolve, boolean isGetMode, int mode, String key, ConnectionListener callback) {
         this.headersReceived = false;
         this.resolveFlag = resolve;
         this.closed = false;
         this.available = false;
         this.blocking = mode != 5;
         this.rawUrl = url;
         this.https = false;
         this.statusCode = 0;
         this.dnsDelay = -1;
         this.connectStartTime = -1;
         this.connectedTime = -1;
         this.connectDelay = -1;
         this.handshakeDelay = -1;
         this.sendTime = 0;
         this.headerDelay = -1;
         this.transferDelay = -1;
         this.isGetMode = isGetMode;
         this.mode = mode;
         this.stopped = false;
         this.key = key;
         this.bytesRead = 0;
         this.callback = callback;
         this.redirectCount = 0;
         this.sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
         this.bufferSize = isGetMode ? 16*4096 : 4*4096;
         this.buffer = ByteBuffer.allocate(this.bufferSize);
         if (!isGetMode) {
             fillRandom(buffer);
         }
    }
    /**
     * getByName parses a literal IPv4 or IPv6 string into its raw bytes, and any failure is
     * rethrown as IllegalArgumentException.
     */
    public static byte[] toIpBytes(String ip) {
        try {
            return InetAddress.getByName(ip).getAddress();
        } catch (Exception e) {
            throw new IllegalArgumentException(ip + " is invalid IP");
        }
    }
    public String getRedirectUrl(){
         return redirectUrl;
    }
    public int getRedirectCount(){
         return redirectCount;
    }
    /**
     * Closes the plain channel and the SSL socket when present and nulls both, so a redirect can
     * reopen through openChannel. closed is set even when closing throws.
     */
    public void close(){
        try {
            if(socketChannel!=null){
                Logger.debug("TcpConnection", "close_fd");
                socketChannel.close();
                socketChannel = null;
            }
            if(sslSocket!=null){
                Logger.debug("TcpConnection", "close_ssl");
                sslSocket.close();
                sslSocket = null;
            }
        } catch (IOException e) {
            Logger.error("TcpConnection",e);
        }
        closed = true;
    }
     /**
      * Blocking connections take the flag as given. A non-blocking connection marked available
      * gets its connect time stamped here instead of in connect, and the flag is then replaced by
      * the channel's real connected state. connectedTime moves on each such call, but connectDelay
      * keeps its first value.
      */
     public void setAvailable(boolean available){
         this.available = available;
         if(this.available &&
           (!blocking)){
           //for non_blocking, and available then set connected time.
           connectedTime = app.util.ThreadUtil2.now();
           if (connectDelay < 0) {
               connectDelay = connectedTime - connectStartTime;
           }
           this.available = socketChannel.isConnected();
       }
     }
    /**
     * Uses the redirect target when one is set, else the original URL. Returns false on a
     * malformed URL, an empty resolver result or any logged connect error.
     */
    public boolean connect(){
         connectUrl = redirectUrl=="" ? rawUrl : redirectUrl;
         Logger.debug("TcpConnection","connect "+connectUrl);
         this.url = parseUrl(connectUrl);
         if (url == null) return false;
         this.https = connectUrl.startsWith("https://");
         String dnsResolveHost = url.getHost();
         int port = url.getPort();
         if (HostChecker.isIpv4Address(dnsResolveHost) || HostChecker.isIpv6Address(dnsResolveHost)){
             // An IP literal needs no lookup, so it counts as zero DNS time.
             dnsDelay = 0L;
         }else{
             long dnsStart = app.util.ThreadUtil2.now();
             dnsResolveHost = DnsResolver.resolve(dnsResolveHost,resolveFlag);
             if (dnsResolveHost == "") {
                 return false;
             }
             long dnsEnd = app.util.ThreadUtil2.now();
             if (dnsDelay < 0) {
                 dnsDelay = dnsEnd - dnsStart;
             }
         }
         host = dnsResolveHost;
         // The first resolved address stays in firstHost, and each later connect after a redirect
         // overwrites secondHost.
         if(firstHost=="") firstHost = host;
         else secondHost = host;
         // A URL without an explicit port reports -1, so the scheme's default applies.
         if (port <= 0) port = https ? 443 : 80;
         this.connectStartTime = app.util.ThreadUtil2.now();
         try {
             // Pairs the URL's host name with the already resolved address, so no second lookup
             // happens.
             InetAddress addr = InetAddress.getByAddress(url.getHost(), toIpBytes(host));
             InetSocketAddress socketAddress = new InetSocketAddress(addr, port);
             if(!https) {
                 // In mode 5 the channel is non-blocking, so connect may return while the
                 // connection is still pending; its timing is taken later by setAvailable.
                 socketChannel.connect(socketAddress);
                 if (blocking) {
                     connectedTime = app.util.ThreadUtil2.now();
                     if (connectDelay < 0) {
                         connectDelay = connectedTime - connectStartTime;
                     }
                     this.available = socketChannel.isConnected();
                 }
                 // Blocking mode is needed after connecting because readData reads through the
                 // socket's input stream, which throws in non-blocking mode.
                 socketChannel.configureBlocking(true);
             }else{
                 sslSocket = ((SSLSocket)sslSocketFactory.createSocket());

                 // The default enabled suites are kept.
                 String[] cipherSuites = sslSocket.getEnabledCipherSuites();
                 sslSocket.setEnabledCipherSuites(cipherSuites);
                 SSLParameters sslParams = sslSocket.getSSLParameters();
                 // Makes the handshake check the server certificate's name, as HTTPS clients do.
                 sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                 sslSocket.setSSLParameters(sslParams);
                 sslSocket.addHandshakeCompletedListener(handshakeListener);
                 // Waits up to 10 seconds for TCP; the TLS handshake itself waits for the first
                 // read or write.
                 sslSocket.connect(socketAddress, 10*1000);
                 connectedTime = app.util.ThreadUtil2.now();
                 if (connectDelay < 0) {
                     connectDelay = connectedTime - connectStartTime;
                 }
                 this.available = sslSocket.isConnected();
                 Logger.debug("TcpConnection", "connect_delay:" +connectDelay+" m_available:"+available);
             }
         } catch (Exception e) {
            Logger.error("TcpConnection",e);
             return false;
         }
         return true;
     }

     public long getConnectDelay(){
         return connectDelay;
     }
    public String getFirstHost(){
         return firstHost;
    }
    public final String absoluteUrl(String relativeUrl){
        if(!relativeUrl.startsWith("http://") && !relativeUrl.startsWith("https://")){
            if(relativeUrl.startsWith("/")){
                String host_str = "";
                if(https){
                    host_str = "https://";
                }else{
                    host_str = "http://";
                }
                host_str+=getHostHeader();
                relativeUrl = host_str+relativeUrl;
            }
        }
        return relativeUrl;
    }
    public long getDnsDelay(){
         return dnsDelay;
    }
    /**
     * Writes whole 100-byte chunks while the start index is below capacity minus 100, then flips
     * the buffer for writing. A 16384-byte buffer gets 163 chunks, so its limit becomes 16300; a
     * 65536-byte buffer reaches 65500.
     */
    public final void fillRandom(ByteBuffer buf) {
        buf.clear();
        for(int i =0; i < buf.capacity()-100; i+=100) {
            random.nextBytes(randomChunk);
            buf.put(randomChunk);
        }
        buf.flip();
    }
    /**
     * HTTPS writes the whole backing array and reports its capacity, whatever the position and
     * limit. Plain writes from position to limit and reports what the channel accepted. An
     * IOException yields 0, which callers treat as failure.
     */
    public final int writeBuffer(ByteBuffer buf){
        int ret = 0;
        try{
            if(https){
                sslSocket.getOutputStream().write(buf.array());
                ret = buf.capacity();
            }else {
                ret = socketChannel.write(buf);
            }
       }catch(IOException e){
            Logger.error("TcpConnection",e);
            ret = 0;
      }
      return ret;
    }
    public long getTransferDelay(){
         return transferDelay;
    }
    public int getStatusCode() {
        return statusCode;
    }
    public String getSecondHost(){
         return secondHost;
    }


     /**
      * Logs a malformed URL and returns null.
      */
     public final URL parseUrl(String urlStr){
         URL url = null;
         try{
             url = new URL(urlStr);
         }catch (MalformedURLException e){
             Logger.error("TcpConnection",e);
         }
         return url;
     }
     /**
      * headerLength is the offset of the blank line that ends the headers, or -1 when that line
      * was not in the decoded text.
      */
     public class HttpHeaderParams {
             public int statusCode = 0;
             public String location = "";
             public long contentLength = 0;
             public int headerLength = 0;

             @Override
             public String toString() {
                 return "HttpHeaderParams{" +
                         statusCode +
                         "," + location +
                         "," + contentLength +
                         "," + headerLength +
                         "," + location +
                         '}';
             }
     }
    /**
     * Accepts only a status line starting with "HTTP/1.1 "; anything else, including an HTTP/1.0
     * reply, yields null. The status comes from characters 9 to 11, so "HTTP/1.1 302 Found" gives
     * 302. Header names match regardless of case, values keep their case, and a repeated Location
     * keeps the last one.
     */
    public final HttpHeaderParams parseHeaders(String s){
        HttpHeaderParams params = new HttpHeaderParams();
        int hdrEnd = s.indexOf("\r\n\r\n");
        // Without a blank line the whole text is treated as headers, and headerLength becomes -1.
        String headerText = hdrEnd > 0 ? s.substring(0, hdrEnd) : s;
        String[] lines = headerText.split("\r\n");
        if (lines == null || lines.length == 0 || !lines[0].startsWith("HTTP/1.1 ")) {
            Logger.error("TcpConnection", "not found HTTP/1.1");
            return null;
        }
        params.headerLength = hdrEnd;
        params.statusCode = app.util.StringUtils.toInt(lines[0].substring(9, 12));
        for (int i = 1; i < lines.length; ++i) {
            String note = lines[i];
            String noteLowerCase = note.toLowerCase();
            // The value starts after the 15 characters of "content-length:", just as the location
            // value below starts after the 9 characters of "location:".
            if (noteLowerCase.startsWith("content-length:"))
                params.contentLength = app.util.StringUtils.toLong(note.substring(15).trim());
            if (noteLowerCase.startsWith("location:")) {
                // location may be absolute or a path
                String location = note.substring(9).trim();
                location = absoluteUrl(location);
                params.location = location;
            }
        }
        return params;
    }
    public long getHeaderDelay(){
         return headerDelay;
    }
    public long getHandshakeDelay(){
         return handshakeDelay;
    }
    public long getBytesRead(){
         return bytesRead;
    }
    public boolean isAvailable(){
         return this.available;
    }
    public boolean isClosed(){
         return closed;
    }
    /**
     * HTTPS relies on the flag set by connect, while plain connections ask the channel.
     */
    public boolean isConnected(){
         if(https){
             return this.available;
         }else{
             return socketChannel.isConnected();
         }
    }
    /**
     * Plain channels return true once connected and false while a non-blocking connect is still
     * pending. HTTPS returns the flag from connect, whose connect call already blocked.
     */
    public boolean finishConnect(){
         try {
             if(https){
                 return this.available;
             }else {
                 return socketChannel.finishConnect();
             }
        } catch (IOException | IllegalStateException e) {
             // a channel whose connect failed before it started has no connection pending
             Logger.error("TcpConnection",e);
             return false;
        }
    }
   /**
    * Opens a fresh channel on each call and clears closed. The 5-second SO_TIMEOUT bounds reads
    * through the socket stream used by readData, after which the read fails and counts as the end.
    */
   public boolean openChannel(){
         try{
             socketChannel = SocketChannel.open();
             socketChannel.socket().setSoTimeout(5000);
             socketChannel.configureBlocking(blocking);
         }catch(Exception e){
            e.printStackTrace();
             return false;
         }
         closed = false;
         return true;
    }
     @Override
     public void run() {
         while(!stopped){
             if(!transferData())break;
         }
         // Transfer time is stamped once and only if a request was actually sent.
         if(transferDelay < 0 && sendTime > 0) {
             transferDelay = app.util.ThreadUtil2.now() - sendTime;
         }
         Logger.debug("TcpConnection", "stop_flag:"+stopped);

     }
    public boolean sendRequest(){
         // Per-request counters restart so that a redirected request is measured on its own.
         resetState();
         StringBuilder sb = new StringBuilder();
         if(this.isGetMode) {
             // getFile keeps the query string, and an empty path becomes "/".
             sb.append("GET " + (url.getFile().isEmpty() ? "/" : url.getFile()) + " HTTP/1.1\r\n");
             sb.append("Accept: */*\r\n");
             sb.append("Connection: close\r\n");
             sb.append("User-Agent: Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/100.0.4896.60 Safari/537.36\r\n");
             sb.append("Host:" + getHostHeader() + "\r\n");
         }else {
             sb.append("POST " + url.getPath() + " HTTP/1.1\r\n");
             sb.append("Connection: close\r\n");
             sb.append("Cache-Control: no-cache\r\n");
             sb.append("Charset: UTF-8\r\n");
             sb.append("Key: " + key + "\r\n");
             sb.append("Content-Type: multipart/form-data;boundary=00content0boundary00\r\n");
             sb.append("User-Agent: Dalvik/1.6.0 (Linux; U; Android 4.2.2; GT-I9505 Build/JDQ39)\r\n");
             sb.append("Host: " + getHostHeader() + "\r\n");
             sb.append("Accept-Encoding: gzip\r\n");
             // Upload requests declare a large fixed length and open one multipart part;
             // transferData streams the body afterwards as random writes.
             sb.append("Content-Length: 900000000\r\n");
             sb.append("\r\n");
             sb.append("--00content0boundary00\r\n");
             String fileName = "SPEED_" + app.util.DateFormatter.formatNow("yyyyMMdd_HHmmss_SSS");
             sb.append("Content-Disposition: form-data; name=\"upload\";filename=\"" + fileName + "\"\r\n");
         }
         // Ends the request headers for GET, or the part headers for an upload.
         sb.append("\r\n");
         // Stamped before the write, so headerDelay and transferDelay include sending the request.
         sendTime = app.util.ThreadUtil2.now();
         if (mode != 5) {
             // the key header is masked in the log
             Logger.debug("TcpConnection", sb.toString().replace("Key: " + key + "\r\n", "Key: ***\r\n"));
         }
         ByteBuffer buffer = ByteBuffer.wrap((sb.toString()).getBytes());
         return writeBuffer(buffer)>0;
     }
     public void stop(){
         stopped = true;
     }
    /**
     * Leaves the DNS, connect and handshake timings alone; only per-request values restart.
     */
    public final void resetState() {
        bytesRead = 0;
        sendTime = 0;
        headerDelay = -1;
        transferDelay = -1;
        headersReceived = false;
    }
    /**
     * ISO-8859-1 maps each byte to one char, so string offsets from parseHeaders match byte
     * counts. HTTPS decodes all of readBuffer regardless of the read length. Plain decodes buffer
     * between position and limit, which the flip in transferData sets to the bytes read. A
     * decoding error yields an empty string.
     */
    public final String decodeResponse(){
         String response = "";
         try {
             Charset charset =  StandardCharsets.ISO_8859_1;
             CharsetDecoder decoder = charset.newDecoder();
             // 用该解码器将byteBuffer解码成CharBuffer
             CharBuffer charBuffer ;
             if(https){
                 charBuffer = decoder.decode(ByteBuffer.wrap(readBuffer));
             }else {
                 charBuffer = decoder.decode(buffer.asReadOnlyBuffer());
             }

             response = charBuffer.toString();
         } catch (Exception e) {
             e.printStackTrace();
         }
         return response;
    }
    public final String getHostHeader() {
        //"Host: <server_address>":<port number>"
        if (url.getPort() > 0 && (url.getPort() != 80 && url.getPort() != 443)) {
            return url.getHost() + ":" + url.getPort();
        }
        return url.getHost();
    }
    /**
     * HTTPS fills readBuffer. Plain reads into the backing array of buffer and moves its position
     * to the count, so a later flip bounds the data. End of stream passes -1 through, and any
     * IOException, including a timeout, becomes 0; both end the transfer.
     */
    public final int readData(){
         int ret = 0;
         try {
             if(https){
                 ret = sslSocket.getInputStream().read(readBuffer);
             }else {
                 ret = socketChannel.socket().getInputStream().read(buffer.array(), 0, buffer.capacity());
                 if (ret > 0) buffer.position(ret);
             }
         } catch (IOException e) {
             Logger.error("TcpConnection",e);
             ret = 0;
        }
        return ret;
    }
    /**
     * Runs one pass of the worker loop, reading a chunk in GET mode or refilling and writing
     * random data otherwise. Returning false stops run.
     */
    public final boolean transferData(){
        int ret = 0;
        try {
             if (isGetMode) {
                 buffer.clear();
                 ret = readData();
             } else {
                 fillRandom(buffer);
                 ret = writeBuffer(buffer);
             }
        } catch (Exception e) {
            Logger.error("TcpConnection",e);
            return false;
        }
        // Zero or negative means end of stream, a timeout or an I/O error, and each ends the
        // transfer the same way.
        if(ret<=0){
            Logger.debug("TcpConnection", "trans_data failed or finish. ret="+ ret);
            callback.onTransferEnd();
            return false;
        }
        // Only the first read after each request is parsed as headers; later reads count in full.
        if (isGetMode && !headersReceived) {
            headersReceived = true;
            buffer.flip();
            String responseString = decodeResponse();
            HttpHeaderParams headerParams = parseHeaders(responseString);
            if(headerParams == null) {
                Logger.error("TcpConnection", "headerParams null receivedString" + responseString);
                callback.onTransferEnd();
                return false;
            }
            statusCode = headerParams.statusCode;
            Logger.debug("TcpConnection",headerParams.toString());
            // Mode 7 follows a 3xx up to 10 times. It closes the old socket, opens and connects a
            // new one to the Location target and resends the request. Returning true keeps run
            // reading from the new connection, whose first read is parsed again.
            if(mode==7 && headerParams.statusCode >=300 && headerParams.statusCode <400 && redirectCount < 10){
                redirectUrl = headerParams.location;
                redirectCount++;
                close();
                if(!openChannel()){
                    callback.onTransferEnd();
                    return false;
                }
                if (!connect()) {
                    callback.onTransferEnd();
                    return false;
                };
                if(!sendRequest()) {
                    callback.onTransferEnd();
                    return false;
                }
                return true;
            }
            // Other modes accept a 3xx as success; only statuses below 200 or from 400 up end the
            // transfer.
            if(headerParams.statusCode < 200 || headerParams.statusCode >=400){
                callback.onTransferEnd();
                return false;
            }
            // Header time runs from sending the request to the first read that carried headers.
            headerDelay = app.util.ThreadUtil2.now() - sendTime;
            // Body bytes only. Example: 1000 bytes read with the blank line at offset 200 counts
            // 796.
            ret -= headerParams.headerLength < 0 ? ret : headerParams.headerLength + 4;
        }
        // When headerLength is -1, the whole first read is left out of the count.
        bytesRead+=ret;
        return true;
    }
}
