/*
 * Downloads one byte range of a URL into a local file on its own thread, and reports progress
 * through fields that other threads poll. The constructors open the output file and a first
 * connection. run() then enters runControl, which counts attempts and calls runCont. runCont
 * reopens the connection, asks for bytes startPos to endPos with a Range header and appends what
 * arrives. Each failure in runCont goes back through runControl, so attempts recurse until one
 * finishes or the count passes iRunTotle, which clears flag; runStop and runIntercept are read
 * inside the read loop, between buffers.
 */
package com.ralvilin.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;

public class Download extends Thread{
	private int index=0;//片段编号
	private long startPos; //开始位置
	private long endPos; //结束位置
	private long downSize;//要下载文件片段的大小
	URL url=null;
	URLConnection conn=null;
	private volatile double percent = 0;//当前下载完成进度
	private int percntInt = 0;//当前下载完成进度
	private int timeout;//连接超时
	private int byteread=0; 
	private FileOutputStream fsOutput;
	private volatile long bytesum=0; //当前片段已下载数据大小
	private String desFile; //目标下载文件名
	private String tmpFile; //临时文件名，下载完成后改名为目标文件
	private volatile boolean flag = true; //下载的标识
	private String webURL; //下载文件在网络上的路径
	
	private int iRunTotle; //下载异常后，总共要重建下载的尝试次数
	private int iRun; //当前重建下载的次数
	private boolean intercept=false; //标识当前请求被拦截
	private volatile boolean stop=false; //标识停止下载

	public Download(int index,long startPos, long endPos,String webUrl,String destFile){
		iRun=1;
		iRunTotle=10;
		this.startPos = startPos;
		this.endPos=endPos;
		// Both ends are inclusive: startPos 0 and endPos 199 give 200 bytes.
		this.downSize= endPos- startPos+1;//计算文件片段大小
		this.index=index;
		this.desFile=new String(destFile);
		this.webURL=new String(webUrl);
		initDownload(webUrl);
	}
	
	//下载整个文件
	public Download(int index,String webUrl,String destFile){
		iRun=1;
		iRunTotle=10;
		this.index=index;
		this.desFile=new String(destFile);
		this.webURL=new String(webUrl);
		// initDownload must come first, since getFileSize reads the connection it opens.
		initDownload(webUrl);
		this.downSize= getFileSize(webUrl);
		this.startPos=0;
		this.endPos=downSize-1;
	}
	
	/**
	 * 更改文件名 
	 *@param oldname String 原来的文件名
	 *@param newname String 修改后的文件名
	 *@return boolean
	 */
	public static boolean fileRename(String oldname, String newname) {
		boolean bret = false;
		File oldfile = new File(oldname);
		File newfile = new File(newname);
		bret = oldfile.renameTo(newfile);
		return bret;
	}
	/**
	 * 目录不存在则建立目录
	 * @param strPath
	 * @return
	 */
	public static boolean folderExistOrCreate(String strPath) {
		//判断文件夹是否已经存在，存在返回true；不存在创建目录并且返回true
		File file = new File(strPath);
		if (!file.exists() && !file.isDirectory()){
			file.mkdirs();
	    }
		// Returns true whatever mkdirs did.
		return true;
	}
	
	//获取下载文件的长度 
	private int getFileSize(String webUrl){
		int nFle= 0;
		try{
			// A missing length comes back from getContentLength as -1.
			nFle= conn.getContentLength();
		}
		catch(Exception ea){
			ea.printStackTrace();
			setFlag(false);
		}
		
		return nFle;
	}
	
	private void initDownload(String webUrl){
		//相对应路径先要创建上层目录，才能创建文件
		folderExistOrCreate(new File(desFile).getAbsoluteFile().getParent());
		try {
			tmpFile=desFile;//把要写入的文件先改为临时文件
			// Opening the stream empties any existing file at that path; every later retry keeps
			// appending to this same stream.
			fsOutput = new FileOutputStream(tmpFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			setFlag(false);
		}
		try{
			url=new URL(webUrl);
			try{
				conn = null ;
				conn =url.openConnection();
			}
			catch(SocketTimeoutException e){ //有超时异常，判断为网络连接失败
				setFlag(false); 
			}
			catch (IOException e) {
				e.printStackTrace();
				setFlag(false);
			}
		}
		catch(MalformedURLException e){
			e.printStackTrace();
			setFlag(false);
		}
		
	}
	
	private void runCont(){
		try{
			conn=null;
			conn =url.openConnection();
			conn.setConnectTimeout(10000); // 设置连接超时。如果超过这个时间还没有连接成功则跑出一个 SocketTimeoutExeception
			conn.setReadTimeout(20000); // 设置读取数据超时。如果超过这个时间还没有读取完成，则跑出一个 SocketTimeoutExeception

		}
		catch(SocketTimeoutException e){ //有超时异常，判断为网络连接失败
			//重新建立新的连接
			runControl();
		}
		catch (IOException e) {
			//连接未建立，conn 仍为 null
		}
		
		InputStream in=null;
		try {
			DecimalFormat df=new DecimalFormat("0");
			String s1=df.format(startPos);
			String s2=df.format(endPos);
			// startPos has been advanced by every byte written, so after a reconnect the request
			// asks only for what is still missing, e.g. bytes=712-999 after 512 bytes of 200-999.
			conn.setRequestProperty("Range","bytes="+s1+"-"+s2);
			// Records the connect timeout just set, 10000 ms.
			timeout=conn.getConnectTimeout();
			in=conn.getInputStream();
			byte[] buffer=new byte[1024];
			while ( ((byteread= in.read(buffer)) != -1)) {
				if(stop){
					// Pushing iRun to the limit makes any later runControl call clear flag instead
					// of reconnecting.
					iRun=iRunTotle;//已接收到停止指令
					setFlag(false);
					break;
				}
				if(intercept){ //已接收到重新的指令
					//重建网络连接
					runControl();
					break;
				}
				//写入文件中去
				fsOutput.write(buffer, 0,byteread);
				// bytesum counts a buffer only once it is written, so a poller that sees the full
				// size finds every byte in the file.
				bytesum+=byteread;//累计已接收的字节数
				if(bytesum==downSize){ //当前下载数据已满
					if(!tmpFile.equals(desFile)){
					      //用fileRename函数改变文件名 
						  fileRename(tmpFile,desFile);
					}
					setPercent(100);
				}
				else{
					// Whole percent by long division: 512 of 2048 bytes gives 25.
					setPercent((bytesum*100)/downSize);				
				}
				//记录当前已下载的位子
				startPos+=byteread;
			}
			
			in.close();
			if(stop){
				conn=null;
				url=null;
			}
		}
		catch(SocketTimeoutException e){
			try { if(in!=null) in.close(); } catch (IOException ec) { ec.printStackTrace(); }
			// Reconnects through runControl, which counts this as one more attempt.
			runControl();
			return;
		}
		catch(IOException ei){
			try { if(in!=null) in.close(); } catch (IOException ec) { ec.printStackTrace(); }
			runControl();
			return;
		}
	}
	//控制net重建
	private void runControl(){
		//重建网络连接
		iRun++;
		// iRun starts at 1 and run() raises it before the first try, so attempts run with iRun 2
		// to 10, nine in all, and then flag goes false.
		if(iRun>iRunTotle){ //重建次数已满
			setFlag(false);
		}
		else{
			runCont();
		}
	}
	
	public long getBytesum() {
		return bytesum;
	}

	public long getEndPos() {
		return endPos;
	}
	
	//四舍五入。
	public int getInt(double number) {
		// Adds 0.5 and keeps the digits before the point of the decimal string: 2.5 becomes "3.0",
		// which gives 3.
		String s = "" + (number + 0.5);
		return Integer.parseInt(s.substring(0, s.indexOf('.')));
	}
	public double getPercent() {
		return percent;
	}
	public long getStartPos() {
		return startPos;
	}
	
	public int getTimeOut(){
		return timeout;
	}
	
	public boolean isFlag() {
		return flag;
	}
	
	@Override
	public void run() {
		//开始下载
		runControl();
		try {
			// The output stream is closed only after every attempt has ended, since retries write
			// to it.
			if(fsOutput!=null) fsOutput.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void runIntercept(boolean intercept){
		this.intercept=intercept;
	}
	
	//停止当前下载
	public void runStop(boolean stop){
		this.stop=stop;
	}
	
	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}
	public void setFlag(boolean flag) {
		this.flag = flag;
	}
	public void setPercent(double percent) {
		this.percent = percent;
	}
	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}
	
	
}
