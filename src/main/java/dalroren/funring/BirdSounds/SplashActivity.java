package dalroren.funring.BirdSounds;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.ralvilin.util.RingUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SplashActivity extends Activity
{
	private boolean bReady;
	private Handler handler;
	private Thread thread;
	private Resources mRes;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_splash);
		mRes = getResources();
		// Any message opens the main page and finishes the splash, so Back cannot return here.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg)
			{
				Intent intent = new Intent(SplashActivity.this,MyMainActPage.class);
				SplashActivity.this.startActivity(intent);
				SplashActivity.this.finish();
			}
		};
		// After 1000 ms the copy runs on its own thread, so the splash stays responsive, and the
		// copy finishes before the message is sent. So the main page opens only once the assets
		// are in place.
		handler.postDelayed(new Runnable(){

			public void run()
			{
				new Thread(){
					public void run()
					{
						 Initialization();
						 handler.sendEmptyMessage(0);
					}}.start();
			}}, 1000);
	}
	
	// Copies the bundled assets into the ring folder when that folder is empty or missing.
	private void Initialization()
	{
		String strDir;
		
		RingUtil.setSubFolder(getPackageName());
		strDir = RingUtil.getSubFolder() + "/";
		
		Log.v("myring", "strDir = " + strDir);
		try {
			File f = new File(strDir);
			File[] files = f.listFiles();
			// listFiles returns null when the folder is missing. A single existing file skips the
			// whole copy, so assets added later are not copied.
			if(files == null || files.length == 0)
			{
				Log.v("myring", "mkdirs strDir = " + strDir);
				f.mkdirs();
				// An empty path lists only the top-level asset names.
				String[] fsubFiles = mRes.getAssets().list("");
				Log.v("myring", "fsubFiles.length = " + fsubFiles.length);
				for(int i = 0; i < fsubFiles.length; i++)
				{
					releaseAssetRes(fsubFiles[i], strDir + fsubFiles[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}


	private void releaseAssetRes(String srcfn, String dstfn)
	{
		InputStream inputStream = null;
		OutputStream outputStream = null;
		BufferedInputStream bufferedInputStream = null;
		BufferedOutputStream bufferedWriter = null;
		Log.i("splash", "src=" + srcfn + ", dest=" + dstfn);
		File f = new File(dstfn);
		// Existing files are never overwritten.
		if(f.exists())
		{
			return;
		}
		try
		{
			inputStream = mRes.getAssets().open(srcfn);
			bufferedInputStream = new BufferedInputStream(inputStream);

			byte[] bytes = new byte[1024];
			int length = 0;
			outputStream = new FileOutputStream(dstfn);
			bufferedWriter = new BufferedOutputStream(outputStream);
			while ((length = bufferedInputStream.read(bytes)) != -1)
			{
				bufferedWriter.write(bytes, 0, length);
				bufferedWriter.flush();
			}
		}
		catch (IOException e)
		{
			// A failed asset is logged, its partial copy deleted, and the loop moves on to the
			// next name.
			e.printStackTrace();
			f.delete();
		}
		finally
		{
			if (bufferedInputStream != null)
			{
				try
				{
					bufferedInputStream.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (bufferedWriter != null)
			{
				try
				{
					bufferedWriter.close();
				} catch (IOException e)
				{

					e.printStackTrace();
				}
			}
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed and never passed on, so the splash cannot be left with it.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(thread!=null)thread.stop();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
