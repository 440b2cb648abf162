/*
 * Shows a full-screen cover image, then either unzips the bundled metro data to storage behind a
 * progress dialog or, when the data is already there, waits one second; both successful paths open
 * TKYMainActivity with the launch intent's data and finish this activity. While that runs,
 * showAdPage shows any cached ad image, whose file name carries a modified stamp and a background
 * color, and asks a server in the background for a newer one. When a new image is saved in place,
 * the cover is redrawn from it. Without available storage the activity finishes at once.
 */
package com.tc.metro.tokyo.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.Toast;

import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.metro.tokyo.R;
import com.tc.metro.tokyo.TKYActivity;
import com.tc.metro.tokyo.TKYApplication;
import com.tc.metro.tokyo.TKYData;
import com.tc.net.TCNetUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TKYCoverActivity extends TKYActivity{

	private ImageView imageView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActivityFullScreen();
		
		//cover
		this.imageView = new ImageView(this);
		this.imageView.setBackgroundColor(Color.WHITE);
		this.imageView.setImageResource(R.drawable.tky_cover);
		setContentView(this.imageView);
	 
		//init the data;
		if(this.tkyApplication.isStorageAvailable()){
			showAdPage();
		
			// On first install the old metro directory is removed before unzipping, so leftover
			// files from earlier data are not mixed with the fresh copy.
			if(TKYData.getInstance().isFristInstall(true)){
				ProgressDialog progressDialog = getProgressDialog();
				progressDialog.setMessage("正在解压，请稍后......");
				progressDialog.show();
				//remove old data before unzipping again
				TCUtil.deleteDir(TKYData.TKY_METRO_ROOT);
				unzip();
			}else if(!TCUtil.isDirExist(TKYData.TKY_METRO_ROOT)){
				ProgressDialog progressDialog = getProgressDialog();
				progressDialog.setMessage("正在解压，请稍后......");
				progressDialog.show();
				unzip();
			}else{
				//data exists, show cover for 1 second, then start the next page;
				new Handler(){
	
					@Override
					public void handleMessage(Message msg) {
						startActivity(new Intent(getApplicationContext(), TKYMainActivity.class).setData(getIntent().getData()));
						overridePendingTransition(0, 0);
						finish();
					}
					
				}.sendEmptyMessageDelayed(0, 1000);
			}
		}else{
			//finish
			finish();
		}
	}
	
	/**
	 * unzip the bundled metro data
	 * <br>if unzip ok, start the main page;
	 * <br>if can not unzip, delete metro, and quit;
	 */
	private void unzip(){
		// On failure the partly written directory is deleted, so on the next launch the
		// missing-directory branch triggers a new unzip.
		TCUtil.unzipAssertZip2sdcard(getAssets(), "Metro.zip", TKYData.TKY_METRO_ROOT, new TCStatusListener() {
			
			@Override
			public void onTCStatus(boolean isSuccess, Object statusObject) {
				getProgressDialog().dismiss();
				if(isSuccess){
					startActivity(new Intent(getApplicationContext(), TKYMainActivity.class).setData(getIntent().getData()));
					overridePendingTransition(0, 0);
					finish();
				}else{
					//remove metro
					TCUtil.deleteDir(TKYData.TKY_METRO_ROOT);
					Toast.makeText(TKYCoverActivity.this.tkyApplication, "解压失败", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	private void showAdPage(){
		//show old one
		String adFileS = TCUtil.getFileNameStartWithPrefixExist(TKYApplication.appFileRoot, "ad_");
		String[] adArray = null;
		if(adFileS != null){
			// For a name like ad_0_000000, index 1 is the modified stamp sent to the server and
			// index 2 is the background color.
			adArray = adFileS.split("_");//ad_0_000000
			this.imageView.setBackgroundColor(Color.parseColor(adArray[2]));
			this.imageView.setImageBitmap(BitmapFactory.decodeFile(TKYApplication.appFileRoot + adFileS));
		}
		// The three parameters are the city id "27", the cached modified stamp ("0" when no ad
		// file exists) and the path of the current ad file to delete after a successful download.
		new AsyncTask<String, Void, Boolean>(){

			@Override
			protected Boolean doInBackground(String... params) {
				String urlS = "https://launch.example/businesssvcs/launchscreen";
				Map<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("cityId", params[0]);//cityId arg
				parameters.put("modified", params[1]);
				String resultS = TCNetUtil.httpGet2String(urlS, parameters, true);
				if(resultS != null){
					try {
						JSONObject jsonObject = new JSONObject(resultS);
						if("OK".equals(jsonObject.getString("status"))){
							String modifiedNext = jsonObject.getString("modified");
							if(!params[1].equals(modifiedNext)){
								// The image is first written under a tmp_ prefix, which does not
								// begin with ad_. The old file is then deleted and the new one
								// renamed to ad_<modified>_<bgColor>.
								String adFileTemp = TKYApplication.appFileRoot + "tmp_ad_" + modifiedNext + "_" + jsonObject.getString("bgColor");
								// The server's modified and bgColor values become part of the file
								// name. The download happens only if both the temporary path and
								// the final path resolve directly inside appFileRoot.
								if(!isInFolder(TKYApplication.appFileRoot, adFileTemp) || !isInFolder(TKYApplication.appFileRoot, adFileTemp.replace("tmp_", ""))){
									return false;
								}
								//read image
								InputStream inputStream = TCNetUtil.httpGet2InputStream(jsonObject.getString("imageUrl"), null, false);
								TCUtil.inputStream2File(inputStream, adFileTemp);
								//delete old one
								TCUtil.deleteFile(params[2]);
								TCUtil.renameFile(adFileTemp, adFileTemp.replace("tmp_", ""));
								return true;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return false;
			}
			
			// Runs only after a new ad file was renamed into place, and reloads the image and
			// color from that file.
			protected void onPostExecute(Boolean isChange) {
				if(isChange){
					String adFileS = TCUtil.getFileNameStartWithPrefixExist(TKYApplication.appFileRoot, "ad_");
					if(adFileS != null){
						String[] adArray = adFileS.split("_");//ad_0_000000
						TKYCoverActivity.this.imageView.setBackgroundColor(Color.parseColor(adArray[2]));
						TKYCoverActivity.this.imageView.setImageBitmap(BitmapFactory.decodeFile(TKYApplication.appFileRoot + adFileS));
					}
				}
			};
			
		}.executeOnExecutor(TKYApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR, "27", adArray == null ? "0" : adArray[1], TKYApplication.appFileRoot + adFileS);
	}
	
	/**
	 * Canonical paths resolve ".." and links. For example, "/a/tmp_ad_x/../../b" becomes "/b",
	 * whose parent "/" is not "/a", so the result is false. An IOException also yields false.
	 */
	private static boolean isInFolder(String folder, String filePath){
		try {
			File parent = new File(filePath).getCanonicalFile().getParentFile();
			return parent != null && parent.equals(new File(folder).getCanonicalFile());
		} catch (IOException e) {
			return false;
		}
	}
	
}
