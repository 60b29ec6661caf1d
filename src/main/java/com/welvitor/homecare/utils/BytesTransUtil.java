/*
 * Converts ints, longs and shorts to and from byte arrays, either in an order the caller chooses
 * or in the order reported by testCPU. The one-argument methods ask testCPU and then pick
 * most-significant-byte-first or least-significant-first. Array helpers split input into
 * fixed-width chunks and convert each through the single-value methods. One shared instance is
 * created on the first getInstance call.
 */
package com.welvitor.homecare.utils;

import java.nio.ByteOrder;

public class BytesTransUtil {
	public String tag="BytesTransUtil";
	public static BytesTransUtil instance;
	
	public static BytesTransUtil getInstance(){
	  if(instance==null){
		  instance=new BytesTransUtil();
	  }
	  return instance;
	}
	
	/**
	 * 按本机字节序将int转为byte数组
	 */
	public  byte[] getBytes(int n) {
		// Example with n = 0x01020304: big-endian order gives {1,2,3,4}, little-endian gives
		// {4,3,2,1}.
		byte[] b = new byte[4];
		if(testCPU()){
			for(int i = 3; i >= 0; i--) {//从b的尾部(即int值的最低位)开始copy数据
				b[i] = (byte)(n & 0xff);
				n >>= 8;//右移8位
			}
		}else{
			     System.out.println("1");
			for(int i = 0; i < 4; i++) {
				b[i] = (byte)(n & 0xff);
				n = n >> 8;//右移8位
			}
		}
		return b;
	}
	
	/**
	 * 将 byte[] 转为 int (length<=4)
	 * 按本机字节序
	 */
	public  int getInt(byte[] b) {
		// Reads bytes in the same order getBytes(int) writes them, so a value round-trips on the
		// same machine.
		return getInt(b,testCPU());
	}
	
	/**
	 * 将 byte[] 转为 int (length<=4)
	 * @param highByteFirst 是否为高字节在前
	 */
	public  int getInt(byte[] b, boolean highByteFirst){
	  // Arrays shorter than 4 bytes are allowed, and an empty array returns 0. For {0x01,0xFF},
	  // high-first gives 0x01FF = 511 and low-first gives 0xFF01. With four bytes, the top bit of
	  // the most significant byte becomes the sign.
	  int o=0;
	  int shifts=8;//移8个二进制位
	  if(b==null)
	     throw new IllegalArgumentException("byte array is null!");
	  if(b.length > 4)
	     throw new IllegalArgumentException("byte array size > 4 !");
	  if(highByteFirst){
	    for(int i=0; i<b.length; ++i) {
		 o <<= shifts;//表示左移 shifts 个二进制位
		 // The 0xff mask stops a negative byte from sign-extending and setting all higher bits of
		 // o.
		 o |=b[i] & 0xff;
		}
	  }else{
		for(int i=b.length-1; i>=0; --i) {
			o <<= shifts;
			o |=b[i] & 0xff;
		}   
	  }
	  return o;
	}
	
	/**
	 * 按本机字节序将long转为byte数组(length == 8)
	 */
	public  byte[] getBytes(long n) {
		byte[] b = new byte[8];
		if(testCPU()){
		for(int i = 7; i >= 0; i--) {//从b的尾部(即long值的最低位)开始copy数据
			b[i] = (byte)(n & 0xff);
			n = n >> 8;//右移8位
		}
		}else {
			for(int i = 0; i < 8; i++) {
				b[i] = (byte)(n & 0xff);
				n = n >> 8;//右移8位
			}
		}
		return b;
	}
	
	
	/**
	 * 将 byte[] 转为 long (length<=8)
	 * 按本机字节序
	 */
	public  long getLong(byte[] b) {
		return getLong(b,testCPU());
	}
	
	/**
	 * 将 byte[] 转为 long (length<=8)
	 * @param highByteFirst 是否为高字节在前
	 */
	public  long getLong(byte[] b, boolean highByteFirst){
	  // Follows the same rules as getInt(byte[], boolean) but accepts up to 8 bytes; each masked
	  // byte is a non-negative int widened into the long.
	  long o=0;
	  int shifts=8;
	  if(b==null)
	     throw new IllegalArgumentException("byte array is null!");
	  if(b.length > 8)
	     throw new IllegalArgumentException("byte array size > 8 !");
	  if(highByteFirst){
	    for(int i=0; i<b.length; i++) {
		 o <<= shifts;
		 o |=b[i] & 0xff;
	    }
	  }else{
		for(int i=b.length-1; i>=0; i--) {
			o <<= shifts;
			o |= b[i] & 0xff;
		}   
	  }
	  return o;
	}
	
	
	/**
	 * 按本机字节序将short转为byte数组
	 */
	public  byte[] getBytes(short n) {
		byte[] b = new byte[2];
		if(testCPU()){
		for(int i = 1; i >= 0; i--) {
			b[i] = (byte)(n & 0xff);
			n = (short) (n >> 8);
		}
		}else{
		for(int i = 0; i < 2; i++) {
			b[i] = (byte)(n & 0xff);
			n = (short) (n >> 8);
		}
		}
		return b;
	}
	
	
	
	/**
	 * 将 byte[] 转为 short (length<=2)
	 * 按本机字节序
	 */
	public  short getShort(byte[] b) {
		return getShort(b,testCPU());
	}
	
	/**
	 * 将 byte[] 转为 short (length<=2)
	 * @param highByteFirst 是否为高字节在前
	 */
	public  short getShort(byte[] b, boolean highByteFirst){
	  // The compound shift and OR narrow back to short, so {0xFF,0xFF} yields -1 and {0x00,0xFF}
	  // yields 255 when read high-first.
	  short o=0;
	  int shifts=8;
	  if(b==null)throw new IllegalArgumentException("byte array is null!");
	  if(b.length > 2)throw new IllegalArgumentException("byte array size > 2 !");
	  if(highByteFirst){
	    for(int i=0; i<b.length; ++i) {
		 o <<= shifts;
		 o |=b[i] & 0xff;
		}
	  }else{
		for(int i=b.length-1; i>=0; --i) {
			o <<= shifts;
			o |=b[i] & 0xff;
		}   
	  }
	  return o;
	}
	
	
	/**
	 * Trailing bytes past a multiple of 4 are ignored; for example, 10 bytes give 2 ints and the
	 * last 2 bytes are dropped.
	 */
	public int[] bytes2Ints(byte[] bytes){
		int[] values=new int[bytes.length/4];
		for(int i=0;i<values.length;i++){
			byte[] bs=new byte[4];
			for(int j=0;j<bs.length;j++){
				bs[j]=bytes[i*4+j];
			}
			    values[i]=getInt(bs);
		    System.out.println("2out->"+values[i]);
		}
		return values;
	}
	
	public long[] bytes2Longs(byte[] bytes){
		long[] values=new long[bytes.length/8];
		for(int i=0;i<values.length;i++){
			byte[] bs=new byte[8];
			for(int j=0;j<bs.length;j++){
				bs[j]=bytes[i*8+j];
			}
			values[i]=getLong(bs);
		}
		return values;
	}
	
	
	public short[] bytes2Shorts(byte[] bytes){
		short[] values=new short[bytes.length/2];
		for(int i=0;i<values.length;i++){
			byte[] bs=new byte[2];
			for(int j=0;j<bs.length;j++){
				bs[j]=bytes[i*2+j];
			}
			values[i]=getShort(bs);
		}
		return values;
	}
	
	/**
	 * Inverse of bytes2Ints, because both use the testCPU byte order.
	 */
	public byte[] ints2Bytes(int[] values){
		byte[] bytes=new byte[values.length*4];
		for(int i=0;i<values.length;i++){
			byte[] value=getBytes(values[i]);
			System.out.println("1out->"+values[i]);
			for(int j=0;j<value.length;j++){
				bytes[i*4+j]=value[j];
			}
		}
		return bytes;
	}
	
	public byte[] longs2Bytes(long[] values){
		byte[] bytes=new byte[values.length*8];
		for(int i=0;i<values.length;i++){
			byte[] value=getBytes(values[i]);
			for(int j=0;j<value.length;j++){
				bytes[i*8+j]=value[j];
			}
		}
		return bytes;
	}
	
	
	public byte[] shorts2Bytes(short[] values){
		byte[] bytes=new byte[values.length*2];
		for(int i=0;i<values.length;i++){
			byte[] value=getBytes(values[i]);
			for(int j=0;j<value.length;j++){
				bytes[i*2+j]=value[j];
			}
		}
		return bytes;
	}
	
	/**
	 * Same layout as getBytes(int) but with the order chosen by the caller; read it back with
	 * getInt(b, same flag).
	 */
	public byte[] getBytes(int n,boolean highByteFirst){
		byte[] b = new byte[4];
		if(highByteFirst){
			for(int i = 3; i >= 0; i--) {//从b的尾部(即int值的最低位)开始copy数据
				b[i] = (byte)(n & 0xff);
				n >>= 8;//右移8位
			}
		}else{
			     System.out.println("1");
			for(int i = 0; i < 4; i++) {
				b[i] = (byte)(n & 0xff);
				n = n >> 8;//右移8位
			}
		}
		return b;
	}
	
	public byte[] getBytes(long n,boolean highByteFirst){
		byte[] b = new byte[8];
		if(highByteFirst){
		for(int i = 7; i >= 0; i--) {//从b的尾部(即long值的最低位)开始copy数据
			b[i] = (byte)(n & 0xff);
			n = n >> 8;//右移8位
		}
		}else {
			for(int i = 0; i < 8; i++) {
				b[i] = (byte)(n & 0xff);
				n = n >> 8;//右移8位
			}
		}
		return b;
	}
	
	/**
	 * Its result decides the order used by every one-argument conversion method.
	 */
	public  boolean testCPU(){
	  return ByteOrder.nativeOrder()==ByteOrder.BIG_ENDIAN;
	}

}
