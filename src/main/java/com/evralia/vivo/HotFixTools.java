/*
 * Runs the hot-update flow for the game client. checkAllVersion binds the StartActivity and resets
 * state, and verifyQg posts the installed versionCode; a reply whose ret is 2 hands an APK url to
 * the activity, and any other ret moves on to verifyRg. verifyRg fetches the resource version map,
 * and addRgResult fills three parallel lists with every version newer than the local one.
 * checkUpdate then sets needHotFix and querySuccess and calls back checkUpdateFinfish. downloadZip
 * fetches each zip on its own thread with resume support while a one-second Timer tracks speed and
 * stalls, then unzip extracts it, records the version and chains to the next index.
 */
package com.evralia.vivo;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class HotFixTools
{
	/**
	 * Created lazily by getInstance and shared by every caller, so all of the state below lives
	 * across calls.
	 */
	private static HotFixTools instance;
	private final String CHANNEL_NAME = "vivo";
	/**
	 * versionList, zipDownloadList and zipSizeList are filled together in addRgResult, so the same
	 * index refers to the same version in all three lists.
	 */
	private ArrayList<String> versionList;
	private ArrayList<String> zipDownloadList;
	private ArrayList<String> zipSizeList;
	/**
	 * Index into the three lists for the zip now being fetched; unzip advances it and it is never
	 * reset, since initList only recreates the lists.
	 */
	private int curDownloadIdx = 0;
	private StartActivity activity;
	/**
	 * Root directory for resources, read from Tools in checkAllVersion; preloadGame appends a
	 * folder derived from GameController.GAME_URL.
	 */
	private String preloadPath;
	
	/**
	 * Codes passed through gameShowTip to the activity, telling it which kind of failure stopped
	 * the update.
	 */
	private String DOWN_FAIL_TAG = "101";
	private String DOWN_EX_TAG   = "102";
	private String NO_NET_TAG    = "103";
	private String UNZIP_FAIL_TAG= "104";
	
	/**
	 * Set to true only once checkUpdate has run; cleared at the start of each checkAllVersion
	 * call.
	 */
	private boolean querySuccess;
	private boolean needHotFix;
	/**
	 * Raised by the timer thread after repeated stalls and read by the download thread after each
	 * buffer, which clears it and throws to abort the transfer.
	 */
	private boolean isThrowException = false;
	
	/**
	 * Chooses the mirror in downloadZip: -1 means the first attempt for the current zip, and unzip
	 * resets it to -1 for each new zip.
	 */
	private int urlRandom = -1;
	private int BUFFER=4096;
	/**
	 * Byte count seen at the previous timer tick; downloadGameRes sets it to 0 for each new zip,
	 * so stalls are only counted after some bytes have arrived.
	 */
	private long lastDownloadTotal = 0;
	private long curDownloadTotal = 0;
	/**
	 * Full size of the zip, taken from the saved record when resuming and from the response length
	 * otherwise; it is the divisor for the percentage shown.
	 */
	private long fileTotal = 0;
	private Timer timer;
	private int slowSpeedCount=0;//下载无进度的连续次数
	private String speedStr;
	/**
	 * While true, the timer does not count stalls; it is set when unzip starts or an error tip is
	 * shown, and cleared after a download thread is started.
	 */
	private boolean isStop = false;
	
	public HotFixTools(){}
	
    /**
     * Not synchronized, so the first call should happen on a single thread.
     */
    public static HotFixTools getInstance()
    {
        if (instance == null) {
        	instance = new HotFixTools();
        }

        return instance;
    }
    
	private void initList() 
	{
		versionList = new ArrayList<String>();
		zipDownloadList = new ArrayList<String>();
		zipSizeList = new ArrayList<String>();
	}
    
	
	/***************************************  查Qg ****************************************/
    private void verifyQg()
    {
    	// Reports that the check began; the callbacks below report the outcome with codes 1, 2, -1
    	// and -2 under the same id "130".
    	UserBehaviourTools.getInstance().uploadBehaviour("130", 0, "");
    	String curVersion = ""; 
    	boolean isAbnormal = false;
		PackageManager packageManager = activity.getPackageManager();
		
		try 
		{
			PackageInfo	packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
			// The versionCode is sent as a string; if the package cannot be found, the request is
			// never sent.
			curVersion = "" + packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e) 
		{
			isAbnormal = true;
			e.printStackTrace();
		}	
    	
		if(isAbnormal)
		{
			Log.d("wsnbb", "checkVersion  PackageManager.NameNotFoundException ");
			activity.showTipError("NameNotFoundException");
			return;
		}
		
		StringFormRequest stringRequest = new StringFormRequest
		(
				Request.Method.POST,
				"https://api.example/index.php/Login/judgeVersion",
                new Response.Listener<String>() 
                {
			          @Override
			          public void onResponse(String response) 
			          {
			        	   try
			        	   {
			        		   checkQgResult(response);
			        	   }
			        	   catch(Exception e)
			        	   {
			        		   e.printStackTrace();
			        		   activity.showTipError("judgeVersion json error");
			        		   UserBehaviourTools.getInstance().uploadBehaviour("130", -1, "");
			        	   }
			          }
                },
                new Response.ErrorListener() 
                {
			          @Override
			          public void onErrorResponse(VolleyError error) 
			          {
			        	  activity.showTipError(" checkVersion Error: " + error.toString());
			        	  UserBehaviourTools.getInstance().uploadBehaviour("130", -2, "");
			          }
                }
		);

		// The request carries only the channel name and versionCode; setShouldCache(false) makes
		// every check go to the server.
		stringRequest.setParams("platform", CHANNEL_NAME);
		stringRequest.setParams("version",  curVersion);
	    stringRequest.setShouldCache(false);
	    RequestQueue mqueue = NHBXApplication.getRequestQueue();
		mqueue.add(stringRequest);    
    }
    
    /**
     * Any ret other than 2 leads into the resource check. When ret is 2 but the url is null, only
     * the tip is shown and the flow stops there. A null ret also ends the flow silently.
     */
    private void checkQgResult(String response)
    {
    	try 
    	{
    		JSONObject json = new JSONObject(response);
 
    		if(!json.isNull("ret"))
    		{		
    			if(Integer.parseInt(json.getString("ret")) == 2)
    			{
    				activity.showTips("获取到新内容");
    				if(!json.isNull("url"))
    				{
	    				//apk 需要更新
    					String url = json.getString("url");
    					// apk_size is read with getString, so a missing key throws JSONException,
    					// which is caught below.
    					String s_apk_size = json.getString("apk_size");
	    				activity.apkUpdate(url,s_apk_size);
	    				UserBehaviourTools.getInstance().uploadBehaviour("130", 1, "");
    				}
    			}
    			else
    			{
    				verifyRg();
    				UserBehaviourTools.getInstance().uploadBehaviour("130", 2, "");
    			}
    		}
		} 
    	catch (JSONException e) 
    	{
			activity.showTipError("JSONException");
			e.printStackTrace();
		}
    }
    
    
	/***************************************  查Rg ****************************************/
    
    private void verifyRg()
    {
    	// Runs before the request, presumably so that gerCurVersion has a version record to read
    	// later.
    	Tools.getInstance().verifyVersionIsExits();

		StringFormRequest stringRequest = new StringFormRequest
		(
				Request.Method.POST,
				"https://api.example/version.php",
                new Response.Listener<String>() 
                {
			          @Override
			          public void onResponse(String response) 
			          {
			        	  try 
			        	  {
							addRgResult(response); //添加资源版本
						  } 
			        	  catch (Exception e) 
			        	  {
							e.printStackTrace();
							activity.showTipError("version json error");
						  }
			          }
                },
                new Response.ErrorListener() 
                {
			          @Override
			          public void onErrorResponse(VolleyError error) 
			          {
			        	  activity.showTipError(Language.conn_server_fail); 
			        	  UserBehaviourTools.getInstance().uploadBehaviour("140", -1, "");
			          }
                }
		);

		stringRequest.setParams("apptype", "android");
		stringRequest.setParams("platform", CHANNEL_NAME);
	    stringRequest.setShouldCache(false);
	    RequestQueue mqueue = NHBXApplication.getRequestQueue();
		mqueue.add(stringRequest);
    }
    
    /**
     * For each key in the map whose version number is greater than the local one, a zip entry is
     * added, and checkUpdate runs even when none qualify. A non-numeric key throws
     * NumberFormatException, which is not caught here and reaches the catch in the verifyRg
     * listener.
     */
    private void addRgResult(String result) 
    {
		try 
		{
			JSONObject versionJson = new JSONObject(result);
			
			Iterator<String> iterator = versionJson.keys();
			String curVerStr = Tools.getInstance().gerCurVersion();
			int curVerInt = curVerStr.equals("error") ? 0 : Integer.parseInt(curVerStr); //读不到本地版本时按基础版本0比较
			while (iterator.hasNext()) 
			{
				String verisonKey = iterator.next();
				
				// Example: local version 5 with keys "4", "6" and "7" keeps 6 and 7, unless their
				// entries carry isJump.
				if (curVerInt >= Integer.parseInt(verisonKey)) 
				{
					continue;
				}
				String verInfoStr = versionJson.getString(verisonKey);
				JSONObject verInfoJson = new JSONObject(verInfoStr);
				if (verInfoJson.has("isJump")) { //带isJump标记的版本不下载
					continue;
				}
				String url = verInfoJson.getString("url"); // 预加载文件夹下的zip包下载地址
				String size = verInfoJson.getString("size"); // 预加载文件夹下的zip包大小
				versionList.add(verisonKey); // 需要更新的版本号集合
				zipSizeList.add(size);       // 需要更新的版本文件大小集合
				
				//将两个下载链接封装成一个json字符串，这样zipDownloadList一项就可以存储zip包的两个下载链接
				String firstUrl = url;
				// The mirror url swaps the CDN prefix for the entry's secondUrl when it is
				// present; otherwise the replacement is the same prefix, so both urls end up
				// equal.
				String secondUrl = firstUrl.replace("https://cdn.example/",verInfoJson.has("secondUrl")?verInfoJson.getString("secondUrl"):"https://cdn.example/");
				StringBuilder urlJson = new StringBuilder();
				// Packs both urls into one JSON string so a single list slot holds them;
				// downloadZip parses it back.
				urlJson.append("{\"firstUrl\": \"").append(firstUrl).append("\", ").append("\"secondUrl\": \"").append(secondUrl).append("\"}");
				
				zipDownloadList.add(urlJson.toString()); // 需要更新的版本
			}
			checkUpdate();
		}
		catch (JSONException e) 
		{
			activity.showTipError("JSONException");
			e.printStackTrace();
		}
	}
    
	/*  确定版本  */
	private void checkUpdate()
	{
		// Reset first so that an empty list or an unreadable local version leaves needHotFix
		// false.
		needHotFix = false;
		int size = versionList.size();
		
		//用户行为2,查询rg版本完毕
		UserBehaviourTools.getInstance().uploadBehaviour("140", 1, size+"");
		
		if (size == 0) 
		{
			querySuccess = true;
			activity.checkUpdateFinfish();	
		} 		
		else 
		{
			//取版本清单中的最后一个版本作为最新版本
			String newestVersion = versionList.get(size - 1);
			// The newest version is the last one added, which follows the key order of the
			// server's JSON object.
			String curVerStr = Tools.getInstance().gerCurVersion();
			Log.d("wsnbb"," checkUpdate");
			
			if (!curVerStr.equals("error")) {  //从本地获得当前的版本值
				// Example: local "5" with newest "7" gives needHotFix true; local "7" with newest
				// "7" gives false.
				int newestVerInt = Integer.parseInt(newestVersion);
				int curVerInt = Integer.parseInt(curVerStr);
				//本地版本低于最新版本时需要热更新
				if (!curVerStr.equals(newestVersion) && curVerInt < newestVerInt) {
					needHotFix = true;
				} else {
					needHotFix = false;
				}
			}
			querySuccess = true;
			activity.checkUpdateFinfish(); 
		}
	}
	
	/**
	 * Downloads the zip at curDownloadIdx. A JSONException on the stored url string is only
	 * printed, so no download or tip follows.
	 */
	public void downloadZip() 
	{
		String zipUrl = zipDownloadList.get(curDownloadIdx);
		try {
			JSONObject jsonObject = new JSONObject(zipUrl);
			isThrowException = false;
			// Mirror order for one zip: the first try picks 1 or 2 at random, where 2 means
			// secondUrl. After 1 comes 10 (secondUrl), and after that 0 (firstUrl) every time.
			// After 2 comes 0.
			if(urlRandom < 0) 
			{
				urlRandom = (int)(Math.random()*2 + 1);
			} 				
			else if(urlRandom == 1) 
			{
				urlRandom = 10;
			}
			else 
			{				
				urlRandom = 0;
			}
			String realUrl;
			if(urlRandom > 1)
				realUrl = jsonObject.getString("secondUrl");
			else
				realUrl = jsonObject.getString("firstUrl");

			String zipFileName = getZipName(realUrl);
			// startTimer does nothing if a timer is already running, so one ticker covers every
			// zip in the chain.
			startTimer();
			preloadGame(realUrl, zipFileName);
			isStop = false;
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	private void preloadGame(String url, String zipName) 
	{
		String curUrl = GameController.GAME_URL;
		StringBuilder sb = new StringBuilder();
		sb.append(preloadPath);
		sb.append(getFileDirByUrl(curUrl));
		
		File preLoadDir = new File(sb.toString());
		if(!preLoadDir.exists()) 
		{
			preLoadDir.mkdirs();
		}	
		downloadGameRes(url, sb.toString(), zipName);
	}
	
	private void downloadGameRes(String zipDownlaodUrl, String itemDir, String zipName) 
	{
		String fileName = itemDir + zipName;
		final File file = new File(fileName);
		lastDownloadTotal = 0;
		curDownloadTotal = 0;
		long breakpointProgress = 0;
		long totalLength = 0;
		// Resumes only when an unfinished record exists; "error" or "downloadSuccess" means
		// starting at byte 0.
		String downjson = curDownloadProgress(zipName);
		if(!downjson.equals("error") && !downjson.equals("downloadSuccess")) 
		{
			try 
			{
				JSONObject jsonObject = new JSONObject(downjson);
				breakpointProgress = jsonObject.getLong("lastProgress");
				totalLength = jsonObject.getLong("totalLength");
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		
		final long finalLastProgress = breakpointProgress;
		final long finalTotalLength = totalLength;
		Runnable runnable = new Runnable()
		{
			private long fileProgress;
			@Override
			public void run() 
			{
				boolean isSuccess = false;
				HttpURLConnection conn = null;
				InputStream inputSteam = null;
				BufferedInputStream bis = null;
				RandomAccessFile raf = null;
				fileProgress = 0;
				try
				{
					// "rwd" mode writes file content synchronously, so the saved progress does not
					// run ahead of the bytes on disk.
					raf = new RandomAccessFile(file, "rwd");
					URL url = new URL(zipDownlaodUrl);
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					// When resuming, the request asks the server for a byte range and the file
					// pointer is moved to the end of the part already on disk, so new bytes append
					// there.
					if(finalLastProgress > 0) 
					{
						//断点续传时设置下载范围
						conn.setRequestProperty("Range", "bytes=" + finalLastProgress + "-" + finalTotalLength);
						fileProgress =finalLastProgress;
						raf.seek(fileProgress);
					}
					conn.connect();
					//断点续传时获取的是剩余部分的长度
					long totalLength = conn.getContentLength();

					int statusCode = conn.getResponseCode();
					if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_PARTIAL) 
					{
						inputSteam = conn.getInputStream();
						bis = new BufferedInputStream(inputSteam);
						byte[] buffer = new byte[BUFFER];
						int len;
						// The content length covers only the remaining bytes on a ranged request,
						// so the stored total is used instead. Example: resuming at 30 MB of 60 MB
						// shows 50 percent and the values 30 and 60.
						fileTotal = finalLastProgress > 0 ? finalTotalLength : totalLength;
						while((len = bis.read(buffer)) != -1)
						{
							fileProgress += len;
							raf.write(buffer, 0, len);
							curDownloadTotal = fileProgress;
							activity.noticeGameDownPro((int)(fileProgress*100/fileTotal), curDownloadIdx+1, curDownloadTotal/1000000, fileTotal/1000000, speedStr);
 							// Checked after each write, so an abort takes effect only after the
 							// next read returns.
 							if(isThrowException)
							{
								isThrowException = false; //抛出前重置标记
								throw new ProtocolException();
							}
						}
						isSuccess = true;
					}
					else
					{
						// On a non-2xx status, progress is saved with the flag set to true and a
						// failure tip is shown, with no retry here.
						Tools.getInstance().saveDownloadResProgress(zipName,fileProgress, fileTotal, true);
						gameShowTip(StartActivity.A_2_G_ShowException, DOWN_FAIL_TAG);
						return;
					}
				}
				catch(ProtocolException e) 
				{
					// Both catches save partial progress with the flag set to false, so the next
					// downloadZip call can resume from fileProgress.
					Tools.getInstance().saveDownloadResProgress(zipName,fileProgress, fileTotal, false);
					gameShowTip(StartActivity.A_2_G_ShowException, DOWN_FAIL_TAG);
				}
				catch(Exception e) 
				{
					e.printStackTrace();
					Tools.getInstance().saveDownloadResProgress(zipName,fileProgress, fileTotal, false);
					gameShowTip(StartActivity.A_2_G_ShowException, DOWN_FAIL_TAG);
				}
				finally
				{
					try
					{
						if(inputSteam != null)
						{
							inputSteam.close();
						}
						if(conn != null)
						{
							conn.disconnect();
						}
						if(raf != null)
						{
							raf.close();
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
						gameShowTip(StartActivity.A_2_G_ShowError, DOWN_EX_TAG);
						return;
					}
				}
				
				// Runs only if the finally block completed, since a close failure returns early.
				// unzip then runs on this same download thread.
				if(isSuccess) 
				{
					Tools.getInstance().saveDownloadResProgress(zipName, fileProgress, fileTotal, true);
					unzip(file);
				}
			}
		};
		Thread download = new Thread(runnable);
		download.start();
	}
	
	private void startTimer() 
	{
		if(timer != null) 
		{
			return;
		}
		timer = new Timer(); 
		timer.schedule(new TimerTask() 
		{
			
			@Override
			public void run() 
			{
				// Bytes gained during the last second. Five stalled ticks in a row (count above 4)
				// trigger the abort.
				long durValue = curDownloadTotal - lastDownloadTotal;
				if(!isStop && lastDownloadTotal > 0 && durValue <= 0) 
				{
					slowSpeedCount++;
					if(slowSpeedCount > 4) 
					{
						// 手动设置抛出异常
						isThrowException = true;
						slowSpeedCount = 0;
						stopTimer();
						gameShowTip(StartActivity.A_2_G_ShowException, NO_NET_TAG);
					}
				} 
				else 
				{
					slowSpeedCount = 0;
				}
				// Example: 2500000 bytes gives "2.5M/s" and 500 bytes gives "0.5KB/s"; a stall
				// gives "0.0KB/s".
				speedStr = durValue > 1000000 ? (float)durValue/1000000 + "M/s" : (float)durValue/1000 + "KB/s";
				lastDownloadTotal = curDownloadTotal;
			}
		}, 0, 1000);
	}
	
	private void stopTimer()
	{
		if(timer != null) 
		{
			timer.cancel();
			timer = null;
		}
	}
	private void unzip(File file) 
	{
		isStop = true;
		ZipInputStream zipInputSteam = null;
		FileInputStream fileInputSteam = null;
		String curEntryName = "";
		// Entries are extracted beside the zip, inside the preload folder for the game url.
		String unzipDir = file.getParent() + "/";
		activity.unziping();
		try
		{
			fileInputSteam = new FileInputStream(file.getAbsolutePath());
			zipInputSteam = new  ZipInputStream(new BufferedInputStream(fileInputSteam));
			ZipEntry zipEntry = null;
			while((zipEntry = zipInputSteam.getNextEntry()) != null) 
			{
				FileOutputStream fous = null;
				try
				{
					byte[] buff = new byte[BUFFER];
					int realLen;
					curEntryName = zipEntry.getName();
					// Entries whose canonical path would fall outside the extract folder, for
					// example through "../", are skipped.
					File entryFile = new File(unzipDir + curEntryName);
					//跳过解压目录之外的条目
					if(!entryFile.getCanonicalPath().startsWith(new File(unzipDir).getCanonicalPath() + File.separator))
					{
						continue;
					}
					// Names ending in "/" are directories, so only the folder is created.
					if(curEntryName.endsWith("/")) 
					{
						entryFile.mkdirs();
						continue;
					} 
					else 
					{
						File parent = new File(entryFile.getParent());
						if(!parent.exists()) 
						{
							parent.mkdirs();
						}
						fous = new FileOutputStream(entryFile);
						BufferedOutputStream bous = new BufferedOutputStream(fous, BUFFER);
						while((realLen = zipInputSteam.read(buff, 0, BUFFER)) != -1) 
						{
							bous.write(buff, 0, realLen);
						}
						bous.flush();
						bous.close();
					}
				}
				catch(Exception e) 
				{
					 // A failure on one entry stops the whole extraction and keeps the zip on
					 // disk, and the version is not recorded.
					 Log.d("WSNBB","un zip error " + curEntryName);
					 e.printStackTrace();
					 if(fous != null) fous.close();
					 zipInputSteam.close();
					 gameShowTip(StartActivity.A_2_G_ShowError, UNZIP_FAIL_TAG);
					 return;
				}
			}
			zipInputSteam.close();
		} 
		catch(Exception e) 
		{
			 Log.d("WSNBB","un zip GG " + curEntryName);
			e.printStackTrace();
			try { if(fileInputSteam != null) fileInputSteam.close(); } catch(Exception closeError) { closeError.printStackTrace(); }
			// A failure to open or read the archive deletes the zip, so the next attempt downloads
			// it again.
			file.delete();
			gameShowTip(StartActivity.A_2_G_ShowError, UNZIP_FAIL_TAG);
			return;
		}
 		// The version is recorded only after the zip is fully extracted and deleted, so an
 		// interrupted chain restarts at the first version not yet written.
 		file.delete();
		
		//记录已解压的版本号
		String version = versionList.get(curDownloadIdx);
		Tools.getInstance().writeVersionToFile(version);
	
		// Example: with three versions, indexes 0 and 1 chain to the next zip and index 2 ends the
		// update and launches the engine.
		if(curDownloadIdx != versionList.size()-1)
		{
			curDownloadIdx++;
			urlRandom = -1;
			downloadZip();
		}	
		else
		{
			needHotFix = false;
			stopTimer();
			activity.updateEnd();
			activity.launchRealEngine();
		}
	}
	
	private void gameShowTip(int errorCode, String errorMsg) 
	{
		isStop = true;
		activity.gameShowTip(errorCode, errorMsg);
	}
	
	
	/**
	 * Turns the stored record into {lastProgress,totalLength} for an unfinished download. The
	 * plain values "error" and "downloadSuccess" pass through, and a finished record or unreadable
	 * JSON becomes "error".
	 */
	private String curDownloadProgress(String zName) 
	{
		String downloadjson = Tools.getInstance().getDownloadContent(zName);
		if(downloadjson.equals("error")) 
		{
			return "error";
		} 
		else if(downloadjson.equals("downloadSuccess")) {
			return "downloadSuccess";
		}
		else 
		{
			JSONObject downObj = new JSONObject();
			try 
			{
				JSONObject jsonObject = new JSONObject(downloadjson);
				boolean isFinish = jsonObject.getBoolean("finish");
				if(!isFinish) 
				{
					long lastprogress = jsonObject.getLong("fileProgress");
					long totalLength = jsonObject.getLong("totalLength");
					downObj.put("lastProgress", lastprogress);
					downObj.put("totalLength", totalLength);
					return downObj.toString();
				}
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			
		}
		return "error";
	}
	
	private String getFileDirByUrl(String url) 
	{
		String path = url.substring(0, url.lastIndexOf('/')+1);
		path = path.replaceFirst("://", "/");
		path = path.replace(":","#0A");
		return path;
	}
	
	private String getZipName(String url) 
	{
		// Takes the text after the last slash; for example ".../v6.zip" gives "v6.zip".
		return url.substring(url.lastIndexOf('/')+1, url.length());
	}
	
	/**
	 * Must run before downloadZip, because it sets activity, preloadPath and the lists that the
	 * download steps read.
	 */
	public void checkAllVersion(StartActivity startActivity)
    {
		querySuccess = false;
		activity = startActivity;
		preloadPath = Tools.getInstance().getPreloadPath(activity);
		initList();		
		verifyQg();
    }
	
	public boolean isNeedHotFix(){return needHotFix;}
	public boolean isCheckFinish(){ return querySuccess; }

	//获得待更新文件的总大小和个数，格式为"大小&个数"
	public String getUpdateSize() 
	{
		// Example: sizes "120" and "80" give "200&2". The sizes are summed as int in whatever unit
		// the server sends.
		int count = zipSizeList.size();
		int size = 0;
		for(int index = 0; index < count; index++) {
			size += Integer.parseInt(zipSizeList.get(index));
		}
		return size + "&" + count;
	}
}
