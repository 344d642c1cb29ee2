/*
 * Static helpers that turn seconds, byte counts and bytes per second into short display strings.
 */
package com.ralvilin.util;

import java.text.DecimalFormat;

public class OtherUtil {
	//生成格式化后的时间，如: 4:0 或 1:4:1（不补零）
	public static String FormatDuration(int itime){
		int iHour=0;
		int iMinuser=0;
		int iSecond=0;
		String temStr="";
		// 3725 seconds gives 1:2:5; below an hour only minutes and seconds show, with no zero
		// padding.
		iHour=itime/3600;
		iMinuser=(itime%3600)/60;
		iSecond=itime%60;
		if(iHour>0){
			temStr+=iHour;
			temStr+=":";
			temStr+=iMinuser;
			temStr+=":";
			temStr+=iSecond;
		}
		else{
			temStr+=iMinuser;
			temStr+=":";
			temStr+=iSecond;
		}
		return temStr;
	}
	
	//根据文件大小返已格式化的数字字符串
	public static String FormatFileSize(long iBytes){
		String strFileSize="";
		//文件容量太大才格式化
		DecimalFormat df=new DecimalFormat("0.00");
		if(iBytes<1024){
			strFileSize=iBytes+"B";
		}
		else if(iBytes<1*1024*1024){
			// KB uses integer division: 1536 gives 1KB, while 1572864 gives 1.50MB.
			strFileSize=iBytes/1024+"KB";
		}
		else if(iBytes<1*1024*1024*1024){
			strFileSize=""+df.format(iBytes/(1.00*1024*1024))+"MB";
		}
		else{
			strFileSize=""+df.format(iBytes/(1.00*1024*1024*1024))+"GB";
		}
		return strFileSize;
	}
	
	//根据每秒多少字节，返回标准格式化的速度字符串
	public static String FormatSpeed(long Bytes_per_second){
		String strSpeed="";
		DecimalFormat df=new DecimalFormat("0.00");
		if(Bytes_per_second<1024){
			strSpeed=Bytes_per_second+"B/s";
		}
		else if(Bytes_per_second<1*1024*1024){
			// Uses the same bands as FormatFileSize but without GB: 2048 gives 2KB/s.
			strSpeed=(Bytes_per_second/1024)+"KB/s";
		}
		else{
			strSpeed=""+df.format(Bytes_per_second/(1.00*1024*1024))+"MB/s";
		}
		return strSpeed;
	}
}
