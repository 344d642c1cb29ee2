/*
 * Downloads a URL in several parallel byte ranges and joins them into one file. initDownload reads
 * the total length, splits it into idownloadcnt ranges and builds one Download per range, each
 * writing its own temporary piece file listed in fList. run() starts those threads, then every 500
 * ms sums their byte counts into downloadtotal and updates percntInt and strSpeed. It either tells
 * every piece to stop or, once the sum equals the total, joins the pieces in order with
 * Filecombine. The volatile fields let another thread read progress while run() loops.
 */
package com.ralvilin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Vector;

public class MultiDownloadNew extends Thread{
	//线程数
	private int idownloadcnt;
	private long fileTotalSize; //文件总大小
	private long currentDownloadCnt; //每一分片需要下载的大小
	private long lastDownloadCnt; //最后一分片需要下载的大小
	private volatile long downloadtotal;//已下载的总量
	private String strWebURL; //要下载的文件在网络上的路径
	private String strDesFile; //目标文件
	private String strTmpDir; //临时目录，用作临时文件
	private volatile Integer percntInt;//当前下载完成进度
	
	private long[] downloadFileSize;
	private volatile boolean stop=false; //停止标识
	private volatile String strSpeed; //下载速度
	
	private Vector<Download> currentDownloadVector;
	//文件片段数组
	private File[] fList;
	
	//通过构造函数初始化
	public MultiDownloadNew(int idownloadcnt, String strWebURL,String strDesFile,String strTmpDir){
		this.percntInt=0;
		this.strSpeed="";
		//要下载的线程数
		this.idownloadcnt=5;
		this.strWebURL="";
		this.strDesFile="";
		this.downloadtotal=0;
		this.fileTotalSize=0;
		this.currentDownloadCnt=0;
		this.lastDownloadCnt=0;
		this.strTmpDir="";
		
		this.idownloadcnt=idownloadcnt;
		this.strWebURL=strWebURL;
		this.strDesFile=strDesFile;
		this.strTmpDir=strTmpDir;
		//文件片段数组初始化
		downloadFileSize = new long[this.idownloadcnt];
		//生成临时路径
		Download.folderExistOrCreate(strTmpDir);
		//获取下载文件大小，并且将文件大小平均分配给每一个文件片段
		initDownload();
	}
	
	public MultiDownloadNew(String strWebURL,String strDesFile){
		this.percntInt=0;
		this.strSpeed="";
		//要下载的线程数
		this.idownloadcnt=5;
		this.strWebURL="";
		this.strDesFile="";
		this.downloadtotal=0;
		this.fileTotalSize=0;
		this.currentDownloadCnt=0;
		this.lastDownloadCnt=0;
		this.strTmpDir="";
		
		this.strWebURL=strWebURL;
		this.strDesFile=strDesFile;
		//文件片段数组初始化
		
		downloadFileSize = new long[this.idownloadcnt];
		//生成临时路径
		int iSeperate=strDesFile.lastIndexOf("/");
		// This assigns the field: the folder part of strDesFile up to, but not including, its last
		// '/'.
		strTmpDir=strDesFile.substring(0,iSeperate);
		//获取下载文件大小，并且将文件大小平均分配给每一个文件片段
		initDownload();
	}
	
	public MultiDownloadNew(String strWebURL,String strDesFile,String strTmpDir){
		this.percntInt=0;
		this.strSpeed="";
		//要下载的线程数
		this.idownloadcnt=5;
		this.strWebURL="";
		this.strDesFile="";
		this.downloadtotal=0;
		this.fileTotalSize=0;
		this.currentDownloadCnt=0;
		this.lastDownloadCnt=0;
		this.strTmpDir="";
		
		this.strWebURL=strWebURL;
		this.strDesFile=strDesFile;
		this.strTmpDir=strTmpDir;
		//文件片段数组初始化
		downloadFileSize = new long[this.idownloadcnt];
		//获取下载文件大小，并且将文件大小平均分配给每一个文件片段
		initDownload();
	}
	
	public static boolean Filecombine(File[] outFile,String strWriteTo){
		boolean bReturn=false;
		//合并文件片段
		FileOutputStream fs = null;
		FileInputStream fs_in=null;
		
		try {
			
			File file = new File(strWriteTo);
			String strDesFile=file.getAbsolutePath();
			//生成临时路径
			int iSeperate=strDesFile.lastIndexOf("/");
			// Cuts the absolute path at its last '/', so the parent folder is found only for
			// '/'-separated paths.
			String strTmpDir=strDesFile.substring(0,iSeperate);
			//兼容相对路径，自动建相应目录
			Download.folderExistOrCreate(strTmpDir);
			
			
			fs = new FileOutputStream(file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return bReturn;
		}
		
		// Pieces are appended in array order, which must match their byte ranges; each piece is
		// deleted only after it is fully copied, so on failure the remaining pieces stay on disk
		// and false is returned.
		for(int j=0;j<outFile.length;j++){
			try {
				fs_in=new FileInputStream(outFile[j]);
				byte[] bt_buff=new byte[1024];
				int len=-1;
				while ((len = fs_in.read(bt_buff)) != -1) {
					fs.write(bt_buff, 0, len);
				}
			}
			catch (FileNotFoundException e3) {
				e3.printStackTrace();
				try { fs.close(); } catch (IOException e) { e.printStackTrace(); }
				return bReturn;
			} catch (IOException e2) {
				e2.printStackTrace();
				try { fs.close(); } catch (IOException e) { e.printStackTrace(); }
				return bReturn;
			}
			finally{
				try {
					// fs_in is still null when the first piece could not be opened
					if(fs_in!=null) fs_in.close();
				} catch (IOException e) {
					e.printStackTrace();
					return bReturn;
				}
			}
			outFile[j].delete();
		}
		
		try {
			fs.flush();
			fs.close();
		} catch (IOException e) {
			e.printStackTrace();
			return bReturn;
		}
		
		bReturn=true;
		
		return bReturn;
	}
	
	
	//已用时间
	private String formaSpeed(long usedSseconds,long downloadsize){
		long divis=0;
		divis=usedSseconds;
		long speed=0;
		// usedSseconds is a millisecond difference passed from run(); zero elapsed time would
		// divide by zero.
		if(divis==0) return "0KB/s";
		//当前传送速度
		speed=(1000*downloadsize)/divis;

		String strSpeed=OtherUtil.FormatSpeed(speed);
		return strSpeed; 
	}
	

	private boolean initDownload(){
		URL url=null;
		URLConnection conn=null;
		try {
			//根据url地址创建url对象
			url = new URL(strWebURL);
			try {
				conn = url.openConnection();
				//获取下载文件的总大小
				fileTotalSize = conn.getContentLength();
				System.gc();
				//计算每一分片需要下载的大小，最后一片需要下载的大小已余数为准
				currentDownloadCnt=fileTotalSize/idownloadcnt;
				lastDownloadCnt=fileTotalSize-currentDownloadCnt*(idownloadcnt-1);
				
				currentDownloadVector=new Vector<Download>(idownloadcnt);
				fList=new File[idownloadcnt];
				//初始化文件片段数组
				long tmpStartPos=0;
				long tmpEndPos=0;
				//用随机数区分不同次下载
				String strSeed=""+(int)(1000*100*Math.random());
				for(int i=1;i<=idownloadcnt;i++){
					if(i==idownloadcnt){
						tmpStartPos=(i-1)*currentDownloadCnt;
						tmpEndPos=fileTotalSize-1;
					}
					else{
						tmpStartPos=(i-1)*currentDownloadCnt;
						tmpEndPos=i*currentDownloadCnt-1;
					}
					String strTmp=this.strTmpDir+strSeed+(i)+".x";
					//添加到临时文件数组中
					fList[i-1]=new File(strTmpDir+strSeed+i+".x");
					Download download_i=new Download(i,tmpStartPos,tmpEndPos,strWebURL,strTmp);
					currentDownloadVector.add(download_i);
				}
				
			} catch (IOException e) {
				// The method returns false on every path.
				e.printStackTrace();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	
		return false;
	}
	
	public long getFileDownloadTotal(){
		return downloadtotal;
	}
	
	public long getFileTotalSize(){
		return fileTotalSize;
	}
	
	public int getPercntInt() {
		return percntInt;
	}
	
	public String getSpeed(){
		return this.strSpeed;
	}
	
	
	@Override
	public void run() {
		//开始多线程下载
		for(int i=0;i<currentDownloadVector.size();i++){
			//开始下载
			Download tmp_download=currentDownloadVector.get(i);
			// Each Download already holds its open output file and first connection from its
			// constructor.
			tmp_download.start();
		}
		
		boolean bolIsBreak = true;
		long downloadtotalLast=0;
		long currentTime=new Date().getTime();
		while(bolIsBreak){
			try {
				sleep(500);
				long iDelta=0;
				
				//停止标识,再更新状态，在更新百分比前执行
				if(stop){
					//通知下载线程，下载需要立即终止
					for(int i=0;i<currentDownloadVector.size();i++){
						//设置下载停止标志
						Download tmp_download=currentDownloadVector.get(i);
						tmp_download.runStop(stop);
					}
					break;
				}
				
				//统计已下载的总量
				downloadtotal=0;
				for(int i=0;i<currentDownloadVector.size();i++){
					Download tmp_download=currentDownloadVector.get(i);
					downloadtotal+=tmp_download.getBytesum();
					// A piece that failed, or ran out of reconnects, never completes: stop them all.
					if(!tmp_download.isFlag()) stop=true;
				}
				
				// Completion is tested before the percentage, so a zero-length file finishes on
				// the first poll without dividing by zero.
				if(fileTotalSize==downloadtotal){
					//下载完成后清空currentDownloadVector中的内容
					
					for(int i=currentDownloadVector.size()-1;i>=0;i--){
						//中断下载线程并移除
						currentDownloadVector.get(i).interrupt();
						currentDownloadVector.remove(i);
					}
					
					//合并文件
					boolean bCombined=Filecombine(fList,strDesFile);
					
					
					bolIsBreak = false;
					// percntInt reaches 100 only when the join succeeds; otherwise the loop still
					// ends.
					if(bCombined) percntInt=100;
					continue;
				}
				
				// 250 of 1000 bytes gives 25; integer division keeps it below 100 until
				// completion.
				percntInt=(int)((100L*downloadtotal)/fileTotalSize);
				
				iDelta=downloadtotal-downloadtotalLast;
				
				//求得传送速度
				long currentTimeStop=new Date().getTime();
				// Speed uses only the bytes gained since the last poll and the time since then.
				strSpeed=formaSpeed(currentTimeStop-currentTime, downloadtotal-downloadtotalLast);
				downloadtotalLast=downloadtotal;
				currentTime=currentTimeStop;
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		super.run();
	}

	
	public void setPercntInt(int percntInt) {
		this.percntInt = percntInt;
	}

	//停止多线程下载
	public void stopRun(){
		stop=true;
	}
	
}
