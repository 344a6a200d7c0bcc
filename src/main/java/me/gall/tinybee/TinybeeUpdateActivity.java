/*
 * Shows an update prompt driven by intent extras, in one of two modes. One is a bare WebView
 * loading the URL; the other is a layout with a title, HTML content and confirm and cancel
 * buttons, which can be styled as a dialog. Confirm either opens the URL for viewing or downloads
 * an APK on a background task into app-private storage. During a download the handler shows
 * progress as the button label, and the package installer is launched at the end. The logger set
 * up in onCreate reports intro, confirm, cancel and success events. With Force on, which is the
 * default, Back is ignored and onDestroy shuts the whole process down.
 */
package me.gall.tinybee;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

public class TinybeeUpdateActivity extends Activity implements Handler.Callback {

	/**
	 * Message code whose obj holds the new label text for the confirm button.
	 */
	public static final int MSG_ID_REFRESH_BUTTON_TEXT = 0x01;

	public static final String LOG = "TinybeeUpdate";

	/**
	 * Download target inside getFilesDir(); every download overwrites the same file.
	 */
	private static final String fileName = "tb_update.apk";

	/**
	 * Created in onCreate on the main thread, so progress messages sent from the download thread
	 * are handled on the main thread.
	 */
	public Handler handler;

	private String url;

	private boolean force;

	/**
	 * Any value other than VIEW_NORMAL or VIEW_DIALOG selects the bare WebView mode.
	 */
	private int viewType;
	
	private int urlType;

	/**
	 * Set only in bare WebView mode; the layout mode uses a local WebView instead, so onResume
	 * reloads only in bare mode.
	 */
	private WebView wv;

	private Button confirm;

	/**
	 * Installed version code and package name, sent with every update event.
	 */
	private Map<String, String> params;

	private Logger logger;

	public static final View findViewByName(Context context, View parent,
			String viewName) {
		return parent.findViewById(getViewIdentifier(context, viewName));
	}

	private static final int getDrawableIdentifier(Context context, String name)
			throws FileNotFoundException {
		return getIdentifier(context, name, "drawable");
	}

	/**
	 * getIdentifier returns 0 for an unknown name, which is turned into FileNotFoundException
	 * here.
	 */
	private static final int getIdentifier(Context context, String name,
			String resPrefixName) throws FileNotFoundException {
		int identifier = context.getResources().getIdentifier(name,
				resPrefixName, context.getPackageName());
		if (identifier == 0) {
			throw new FileNotFoundException(name + " is not found in res/"
					+ resPrefixName + "/.");
		}
		return identifier;
	}

	private static final int getLayoutIdentifier(Context context, String name)
			throws FileNotFoundException {
		return getIdentifier(context, name, "layout");
	}

	/**
	 * Turns a missing id into an unchecked NullPointerException, so findViewByName callers need no
	 * throws clause.
	 */
	private static final int getViewIdentifier(Context context, String name) {
		try {
			return getIdentifier(context, name, "id");
		} catch (FileNotFoundException e) {
			throw new NullPointerException(name + " is not found.");
		}
	}

	private static final View inflateView(Context context, String viewName)
			throws FileNotFoundException {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(getLayoutIdentifier(context, viewName), null);
	}

	/**
	 * Sets the confirm label. Only the exact install label enables the button again after the
	 * confirm listener disabled it when the download started. Returning false lets the Handler run
	 * its own handleMessage as well.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_ID_REFRESH_BUTTON_TEXT:
			String str = (String) msg.obj;
			confirm.setText(str);
			if(str.equals("安装")) {
				confirm.setEnabled(true);
			}
			break;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// With force set, Back does nothing, so the prompt must be closed with its buttons.
		if (!force) {
			this.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		// 启动Activity的时候初始化Logger
		logger = LoggerManager.getLogger(this, intent.getStringExtra("AppId"),
				intent.getStringExtra("ChannelId"), intent
						.getStringExtra("ChannelName"), intent.getBooleanExtra(
						"SandboxMode", false));

		viewType = intent.getIntExtra("View", TinybeeLogger.VIEW_NORMAL);
		// Force is treated as true when the extra is absent.
		force = intent.getBooleanExtra("Force", true);

		handler = new Handler(this);
		// requestFeature must come before setContentView, which both branches below call.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		url = intent.getStringExtra("URL");

		params = new HashMap<String, String>();
		// If the package lookup fails, VERSIONSCODE is just left out of params.
		try {
			params.put("VERSIONSCODE", String.valueOf(this.getPackageManager()
					.getPackageInfo(getPackageName(), 0).versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		params.put("PACKAGENAME", this.getPackageName());

		if (viewType != TinybeeLogger.VIEW_NORMAL && viewType != TinybeeLogger.VIEW_DIALOG) {
			wv = new WebView(this);

			wv.setVerticalScrollBarEnabled(false);
			wv.loadUrl(url);

			this.setContentView(wv);
			
		} else {
			// URL_Type defaults to opening the URL as a web page.
			urlType = intent.getIntExtra("URL_Type", TinybeeLogger.URL_TYPE_WEB_PAGE);
			try {
				View newVersionNotice = inflateView(this,
						"tb_update_main_normal");

				if (viewType == TinybeeLogger.VIEW_DIALOG) {
					this.setTheme(android.R.style.Theme_Dialog);
				}
				this.setContentView(newVersionNotice);
				TextView title = (TextView) findViewByName(this,
						newVersionNotice, "title");
				title.setText(intent.getStringExtra("Title"));

				WebView wv = (WebView) findViewByName(this, newVersionNotice,
						"webcontainer");
				if (viewType == TinybeeLogger.VIEW_DIALOG) {
					// px2dip converts a dip value to pixels; for example, 240 dip at density 2.0
					// gives 480 px, which sets the content height in dialog mode.
					wv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,px2dip(this,240)));
				}
				wv.getSettings().setDefaultTextEncodingName("UTF-8");
				wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

				// The Content extra is rendered as UTF-8 HTML with no base URL.
				wv.loadDataWithBaseURL(null,
						intent.getStringExtra("Content"), "text/html", "UTF-8",
						null);

				confirm = (Button) findViewByName(this, newVersionNotice,
						"confirm");
				// Each tap logs a confirm event. Web-page mode opens the URL with ACTION_VIEW. In
				// APK mode, a button already showing the install label reinstalls the saved file.
				// Otherwise a download starts and the button is disabled until the handler sets
				// the install label.
				confirm.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						logger.send("_TB_UPDATE_CONFIRM",
								params);
						if(urlType == TinybeeLogger.URL_TYPE_WEB_PAGE) {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(url));
							startActivity(intent);
						} else if(urlType == TinybeeLogger.URL_TYPE_APK_DOWNLOAD) {
							if(((Button)v).getText().equals("安装")) {
								installApk();
							} else {
								((Button)v).setText("开始下载");
								v.postInvalidate();
								URL downloadSource;
								try {
									downloadSource = new URL(url);
									new DownloadAndInstallTask().execute(downloadSource);
								} catch (MalformedURLException e) {
									e.printStackTrace();
								}
								v.setEnabled(false);
							}
						}
					}
				});

				Button cancel = (Button) findViewByName(this,
						newVersionNotice, "cancel");
				cancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						logger.send("_TB_UPDATE_CANCEL",
								params);
						TinybeeUpdateActivity.this.finish();
					}
				});
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

		}
		// Sent in both modes once the views are set up.
		logger.send("_TB_UPDATE_INTRO",
				params);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// With force set, any destruction ends the whole process, including finishing through the
		// cancel or exit buttons.
		if (force) {
			LoggerManager.forceFinish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so coming back from Wi-Fi settings checks again and shows the
		// dialog again if still offline.
		if (!TinybeeLogger.Config.isConnect(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					TinybeeUpdateActivity.this);
			builder.setMessage("哎哟，您的网络不给力啊，赶快检查检查");
			// 设置按钮
			builder.setPositiveButton("设置网络",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(
									Settings.ACTION_WIFI_SETTINGS);
							startActivity(intent);
						}
					});

			builder.setNegativeButton("退出",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							TinybeeUpdateActivity.this.finish();
						}
					});
			builder.setCancelable(false);
			builder.show();
		}
		
		// wv is non-null only in bare WebView mode, so only that mode reloads.
		if(TinybeeLogger.Config.isConnect(this)) {
			if(wv  != null) {
				wv.reload();
			}
		}
	}

	/**
	 * Downloads the URL into the private file on a background thread. doInBackground returns 100
	 * on success and -1 on IOException, and onPostExecute acts on that result on the main thread.
	 */
	final class DownloadAndInstallTask extends AsyncTask<URL, Integer, Long> {

		/**
		 * Copies the stream in 10 KB chunks and posts a percentage label after each one. Progress
		 * is capped at totalSize: 5,120,000 of 10,240,000 bytes shows "50%", and a file larger
		 * than totalSize stays at "100%" from that point on.
		 */
		private void downloadFile(int totalSize, InputStream is)
				throws IOException {
			int downloadedSize = 0;
			// World-readable mode lets the installer, opened with a file URI in installApk, read
			// the file.
			FileOutputStream os = TinybeeUpdateActivity.this.openFileOutput(
					fileName, Context.MODE_WORLD_READABLE);

			byte[] buffer = new byte[1024 * 10];
			int bytesRead = 0;
			try {
				while ((bytesRead = is.read(buffer)) != -1) {
					os.write(buffer, 0, bytesRead);
					downloadedSize = downloadedSize + bytesRead;
					if (confirm != null) {
						NumberFormat numberFormat = NumberFormat.getPercentInstance();
						numberFormat.setMaximumIntegerDigits(3);
						numberFormat.setMinimumIntegerDigits(1);
						if (downloadedSize > totalSize) {
							downloadedSize = totalSize;
						}
						String progressDescription = numberFormat
								.format((float) downloadedSize / totalSize);
					
						Message msg = handler.obtainMessage(TinybeeUpdateActivity.MSG_ID_REFRESH_BUTTON_TEXT);
						msg.obj = "下载中("+progressDescription+")";
						handler.sendMessage(msg);
					}
				}
				// Flushed on success; the finally block closes the file even when a read or write
				// throws.
				os.flush();
			} finally {
				os.close();
			}
		}

		/**
		 * Deletes any earlier download first. A missing or non-numeric Content-Length falls back
		 * to 10 MB, so percentages are then measured against that guess. The success event and the
		 * install label are sent only after the whole file is written.
		 */
		protected final Long doInBackground(URL... params) {
			InputStream is = null;
			HttpURLConnection httpConnection = null;
			int totalSize = 0;
			try {
				String filePath = getFilePath();
				File file = new File(filePath);
				if(file.exists()) {
					file.delete();
				}
				httpConnection = (HttpURLConnection) params[0]
						.openConnection();
				httpConnection.setRequestMethod("GET");
				httpConnection.setDoInput(true);
				httpConnection.connect();
				is = httpConnection.getInputStream();

				try {
					totalSize = Integer.parseInt(httpConnection
							.getHeaderField("Content-Length"));
				} catch (Exception e) {
					e.printStackTrace();
					totalSize = 1024 * 1024 * 10;
				}
				downloadFile(totalSize, is);
				logger.send("_TB_UPDATE_SUCCESS", TinybeeUpdateActivity.this.params);
				is.close();
				
				Message msg = handler.obtainMessage(TinybeeUpdateActivity.MSG_ID_REFRESH_BUTTON_TEXT);
				msg.obj = "安装";
				handler.sendMessage(msg);
				
			} catch (IOException e) {
				Log.e(LOG, "Fail to download the file." + e);
				// -1 leads to the retry dialog in onPostExecute; exceptions other than IOException
				// are not caught here.
				return -1L;
			} finally {
				// Also closes the stream of a download that failed.
				if (httpConnection != null) {
					httpConnection.disconnect();
				}
			}
			return 100L;
		}

		protected final void onPostExecute(Long result) {
			// Installs at once on success. The button also carries the install label by then, so a
			// later tap can open the installer again.
			if (result == 100) {
				installApk();
			} else if (result == -1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						TinybeeUpdateActivity.this);
				builder.setMessage("呃，下载出了点小问题，您可以立刻重试或者退出");
				// 设置按钮
				builder.setPositiveButton("重试",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								URL downloadSource;
								try {
									downloadSource = new URL(
											url);
									// Retry starts a new task for the same url; the confirm button
									// stays disabled while it runs.
									new DownloadAndInstallTask().execute(downloadSource);
								} catch (MalformedURLException e) {
									e.printStackTrace();
								}
							}
						});
				builder.setNegativeButton("退出",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								TinybeeUpdateActivity.this.finish();
							}
						});
				builder.setCancelable(false);
				builder.show();
			}
		}
	}

	/**
	 * Must match where openFileOutput writes fileName, which is getFilesDir(), because installApk
	 * opens the file from here.
	 */
	private String getFilePath() {
		return getFilesDir().getAbsolutePath() + File.separator
				+ fileName;
	}

	private void installApk() {
		String filePath = getFilePath();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(filePath)),
				"application/vnd.android.package-archive");
		this.startActivity(intent);
	}

	/**
	 * The result is truncated toward zero by the int cast.
	 */
	public static int px2dip(Context context, int dipValue) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
	}

}
