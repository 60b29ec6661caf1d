/*
 * Process-wide holder for TF card query state, plus file and byte utilities used around rsync
 * queries. The state covers the MAC, encryption mode, date list, cached video list and init flag.
 * getInstance lazily creates the single instance, and its setters and getters share these fields
 * across callers. sendToRN forwards events to the JavaScript side through IOTCameraIJKModule. The
 * file helpers prepare files on disk: they copy an asset out, create an empty file, write text,
 * and change permissions with chmod.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.tfquery;

import android.app.Activity;
import android.content.res.AssetManager;

import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule;
import cn.com.talletia.rn.bridge.rnutils.sl.tfquery.entity.TFQueryVideo;

import com.tencent.mars.xlog.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class TFQueryRsyncHelper
{
    private static final String TAG = "TFQueryRsyncHelper";
    
    private static TFQueryRsyncHelper tfQueryRsyncHelper;
    
    private String ethMac;
    
    private boolean TFQueryInit;
    
    private List<String> calendar;
    
    private int encryptMode;
    
    /**
     * 视频缓存List
     */
    private List<TFQueryVideo> rsyncVideoList;
    
    private TFQueryRsyncHelper()
    {
    }
    
    public static TFQueryRsyncHelper getInstance()
    {
        // The instance is created on the first call and kept for the process, so state set by one
        // caller is seen by every later getInstance user.
        if (tfQueryRsyncHelper == null)
        {
            tfQueryRsyncHelper = new TFQueryRsyncHelper();
        }
        
        return tfQueryRsyncHelper;
    }
    
    public void chMod(String path, String mode) throws IOException
    {
        // exec starts chmod and this waits for it to finish. Mode and path are separate
        // arguments, so no shell parsing applies. The IOException covers launching only, not
        // chmod's result.
        Process process = Runtime.getRuntime().exec(new String[]{"chmod", mode, path});
        try
        {
            process.waitFor();
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag so the caller can still see it; the finally block still
            // closes the streams and destroys the process.
            Thread.currentThread().interrupt();
        }
        finally
        {
            process.getOutputStream().close();
            process.getInputStream().close();
            process.getErrorStream().close();
            process.destroy();
        }
    }
    
    public void copyFromAssets(Activity context, String sourceName,
            String targetPath)
    {
        
        AssetManager assets = context.getAssets();
        
        /**********
         *  try-with-resource:
         *      will auto close resources;
         *      will close resources reverse the creation of them.
         **********/
        try (InputStream is = assets.open(sourceName);
                OutputStream os = new FileOutputStream(targetPath))
        {
            // Copies in 1 KB chunks until read returns -1. A missing asset or a write failure is
            // printed and leaves the target file partial or absent.
            byte[] buf = new byte[1024];
            int len;
            while (true)
            {
                if ((len = is.read(buf)) == -1)
                {
                    break;
                }
                os.write(buf, 0, len);
            }
            os.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    public void createFile(String path, String fileName)
    {
        // 1.创建文件夹
        File file = new File(path);
        if (!file.exists())
        {
            file.mkdirs();
        }
        
        // 2.创建文件
        File targetFile = new File(path + fileName);
        // The target is path + fileName with no separator added, so path must end with one:
        // "/a/b/" + "x.txt" gives /a/b/x.txt, while "/a/b" gives /a/bx.txt.
        if (targetFile.exists())
        {
            // Deleting first means the file is recreated empty, discarding any previous content.
            targetFile.delete();
        }
        
        try
        {
            targetFile.createNewFile();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
    }
    
    public List<String> getCalendar()
    {
        return calendar;
    }
    
    public int getEncryptMode()
    {
        return encryptMode;
    }
    
    public String getEthMac()
    {
        return ethMac;
    }
    
    public List<TFQueryVideo> getRsyncVideoList()
    {
        return rsyncVideoList;
    }
    
    public String getStoreType(int type)
    {
        String storeType = "usb";
        // Uses the same mapping as RsyncHelper.getModuleType: 0 gives usb, and anything else gives
        // nas.
        if (type != 0)
        {
            storeType = "nas";
        }
        return storeType;
    }
    
    public boolean isTFQueryInit()
    {
        return TFQueryInit;
    }
    
    public void sendToRN(String eventName, Object data)
    {
        Log.d(TAG, "sendToRN: eventName = " + eventName + ", obj = " + data);
        // Logs the event, then hands it to the static IOTCameraIJKModule.sendEventToJs for
        // delivery.
        IOTCameraIJKModule.sendEventToJs(eventName, data);
    }
    
    public void setCalendar(List<String> calendar)
    {
        this.calendar = calendar;
    }
    
    public void setEncryptMode(int encryptMode)
    {
        this.encryptMode = encryptMode;
    }
    
    public void setEthMac(String ethMac)
    {
        this.ethMac = ethMac;
    }
    
    public void setRsyncVideoList(List<TFQueryVideo> rsyncVideoList)
    {
        this.rsyncVideoList = rsyncVideoList;
    }
    
    public void setTFQueryInit(boolean TFQueryInit)
    {
        this.TFQueryInit = TFQueryInit;
    }
    
    public void writeToFile(String path, String txt)
    {
        // Passing false means the file is truncated, so it ends up holding only txt, written as
        // UTF-8.
        try (FileOutputStream fos = new FileOutputStream(path, false);
                OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
                BufferedWriter bw = new BufferedWriter(osw))
        {
            bw.write(txt);
            bw.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    public int bytes2ToInt(byte[] src, int offset)
    {
        // Uses the same big-endian decode as RsyncHelper.bytes2ToInt, without synchronization;
        // bytes {0xFF, 0x00} give 65280.
        int value = (((src[offset] & 0xff) << 8) | ((src[offset + 1] & 0xff) << 0));
        return value;
    }
    
    public int bytes4ToInt(byte[] src, int offset)
    {
        // The top byte lands in the sign bit, so {0x80, 0, 0, 0} gives Integer.MIN_VALUE; callers
        // that need an unsigned value must widen it to long.
        int value =
                (((src[offset] & 0xff) << 24) | ((src[offset + 1] & 0xff) << 16) | ((src[offset + 2] & 0xff) << 8)
                        | ((src[offset + 3] & 0xff) << 0));
        return value;
    }
}
