/*
 * Shows a scrollable list of recommended apps read from a JSON file, or a one-off dialog, inside a
 * host Activity handed in through setActivity, to which window, resource and content-view calls
 * are forwarded. For each listed app it derives a download state from the installed packages and
 * from files in the cache and APK directories, then shows a colored status label. A tap on a row
 * opens, downloads, pauses, resumes or installs the app depending on that state. updateProgress
 * turns downloaded byte counts into percentages and posts them to progressHandler, while onStart
 * starts icon loading and a once-per-second file cleaner. setActivity must be called before
 * onCreate, because nearly every step goes through the host.
 */
package com.garsario.apkservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsario.apkservice.download.ApkFileCleaner;
import com.garsario.apkservice.task.ImageLoadTask;
import com.garsario.apkservice.task.TaskExecutor;
import com.garsario.apkservice.util.AdUtils;
import com.garsario.apkservice.util.ApkUtils;
import com.garsario.apkservice.util.AppConfig;
import com.garsario.apkservice.util.AppHelper;
import com.garsario.apkservice.util.AssetBitmapLoader;
import com.garsario.apkservice.util.BitmapUtils;
import com.garsario.apkservice.util.DeviceHelper;
import com.garsario.apkservice.util.FileUtils;
import com.garsario.apkservice.util.NotificationHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Lifecycle methods run on this object, but every view is built on and shown through the host
 * activity field; this object also listens for touches on each row background.
 */
public class AdShowActivity extends Activity implements
		View.OnTouchListener {

	/**
	 * Static, so the value set through setNotifyIconId is shared by every instance.
	 */
	public static int notifyIconId;

	/**
	 * Read from the intent extra "adType", with -1 when absent; onCreate builds the list for 2,
	 * relaunches the intent for 6 and shows a dialog for 9.
	 */
	int adType = -1;
	Ad currentAd;
	/**
	 * Static list of Ad entries, replaced by each type-2 onCreate; row i of the layout,
	 * statusViews[i] and the tag suffix i all refer to entry i.
	 */
	static ArrayList adList = null;

	NotificationManager notificationManager;
	Notification notification;
	// 按下载状态索引: 0 已安装, 1 未下载, 2 已下载, 3 可继续下载, 4 下载中, 5 已暂停
	static final int[] statusColors = { Color.BLUE, Color.BLACK, Color.RED,
			Color.GRAY, Color.BLUE, Color.GREEN };
	/**
	 * Built once in onCreate and indexed by the same download state codes as statusColors, so both
	 * arrays must keep the same six-entry order.
	 */
	static String[] statusLabels = null;

	/**
	 * The host activity that owns the window; it is null until setActivity runs.
	 */
	Activity activity;

	/**
	 * Title shown in the title bar; the intent extra sets it, a non-empty "boxname" in the JSON
	 * overrides it, and null falls back to the default heading.
	 */
	String title = null;
	/**
	 * One label per ad, indexed like adList; it stays null unless buildAdLayout ran, and onStart
	 * and setStatusText test for that.
	 */
	TextView[] statusViews = null;
	/**
	 * Derived from the JSON file name in onCreate and passed to AdPolicy; stays 0 when the default
	 * ad.json is used.
	 */
	private int adBoxId = 0;

	/**
	 * Returns -1 both when no list is loaded and when the ad is not in it; setStatusText ignores
	 * -1, so that result can be passed on directly.
	 */
	public static int indexOfAd(Ad ad) {
		int index = -1;
		if (adList != null) {
			index = adList.indexOf(ad);
		}
		return index;
	}

	/**
	 * Maps keys "TAG_APP_ICON_i" to row icon views; the suffix is the row index that onStart also
	 * passes to each ImageLoadTask. It is cleared on every layout rebuild.
	 */
	HashMap appIconViews = new HashMap();// 保存所有app图标控件

	/**
	 * Refreshed at the start of buildAdLayout before any checkDownloadState call; while null, that
	 * check throws, the exception is caught, and state 1 is reported.
	 */
	private List installedPackages = null;// 手机已安装的应用

	/**
	 * Builds an ACTION_VIEW intent with the APK MIME type on a file URI; FLAG_ACTIVITY_NEW_TASK
	 * lets it be started from a context that is not an activity.
	 */
	public static Intent createInstallIntent(String filePath) {
		File file = new File(filePath);
		Intent installIntent = new Intent();
		installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		installIntent.setAction(Intent.ACTION_VIEW);
		installIntent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		return installIntent;
	}

	/**
	 * Canonical paths resolve ".." and links before the prefix test, and the trailing separator
	 * stops a sibling such as "/a/popx/f" from matching base "/a/pop". An IOException gives false,
	 * so the caller rejects the path.
	 */
	private static boolean isInsideDir(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Inflates through the host's inflater with no parent; any failure is printed and null is
	 * returned.
	 */
	private View inflateLayout(int layoutId) {
		View view = null;
		try {
			XmlPullParser parser = getResources().getLayout(layoutId);
			LayoutInflater inflater = activity.getLayoutInflater();
			view = inflater.inflate(parser, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return view;

	}

	/**
	 * Resource lookups, including the status labels and the locale check, go through the host's
	 * context.
	 */
	@Override
	public Resources getResources() {
		return activity.getResources();
	}

	@Override
	public Window getWindow() {
		return activity.getWindow();
	}

	/**
	 * Skips which == -1 and the case where no layout has been built; an index past the end throws,
	 * and the catch swallows it.
	 */
	final void setStatusText(int which, String text, int color) {
		try {
			if (which != -1 && this.statusViews != null) {
				statusViews[which].setText(text);
				statusViews[which].setTextColor(color);
				statusViews[which].postInvalidate();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns a state code indexing statusLabels and statusColors: 0 installed, 1 not downloaded,
	 * 2 downloaded, 3 resumable, 5 paused. The installed-package match is checked first. A
	 * finished file under appDirAlt is checked before the partial file under cacheRootDir, whose
	 * ini and sus markers record resumable and paused downloads.
	 */
	private int checkDownloadState(Ad ad) {
		int result = 1;
		try {
			PackageInfo info = null;
			for (int i = 0; i < installedPackages.size(); i++) {
				info = (PackageInfo) installedPackages.get(i);
				if (info.packageName.equals(ad.getAppIdent()))
					return 0;
			}

			// A non-numeric size throws here and the catch returns 1, so that ad can only start a
			// new download.
			long fileSize = Long.parseLong(ad.getSize());

			String cachePath = AppConfig.cacheRootDir + ad.getFileName();
			String iniFile = AppConfig.cacheRootDir + ad.getFileName()
					+ AppConfig.iniFileExt;
			String susFile = AppConfig.cacheRootDir + ad.getFileName()
					+ AppConfig.susFileExt;

			String apkPath = AppConfig.appDirAlt + ad.getFileName();

			File apkFile = new File(apkPath);// 下载完成的APK地址
			File cacheFile = new File(cachePath);

			File currentIni = new File(iniFile);
			File currentSus = new File(susFile);

			if (apkFile.exists()) {// 存在的话判断是否大小相等，否的话重新下载

				// For example, with size 1000 and a 600-byte finished file, this clears the pause
				// marker, rewrites the info file with ident, title, file name, address and size,
				// calls moveFileTo and reports 3, so a tap resumes rather than installs.
				if (apkFile.length() < fileSize) {
					FileUtils
							.deleteFile(ad.getFileName() + AppConfig.susFileExt);
					String[] infoArr = {
							String.valueOf(ad.getIdent()),
							ad.getTitle(),
							ad.getFileName(),
							ad.getDownloadAddress(),
							ad.getSize() };
					FileUtils.saveAdInfo(ad.getFileName() + AppConfig.iniFileExt,
							infoArr);
					FileUtils.moveFileTo(AppConfig.appDirAlt,
							ad.getFileName(), ad.getFileName());
					return 3;

				} else if (apkFile.length() == fileSize) {
					return 2;
				} else {
					apkFile.delete();
					cacheFile.delete();
					currentIni.delete();
					currentSus.delete();
					return 1;
				}

			} else {
				if (cacheFile.exists()) {
					if (cacheFile.length() < fileSize) {
						// A partial file with no info file cannot be resumed, so it counts as not
						// downloaded.
						if (currentIni.exists())
							result = 3;
						else
							result = 1;
						// The sus marker is tested last, so a paused download reports 5 even when
						// an ini file also exists.
						if (currentSus.exists()) {
							result = 5;
						}

					} else if (cacheFile.length() == fileSize) {
						result = 2;
						FileUtils.moveFile(AppConfig.cacheRootDir,
								ad.getFileName() + AppConfig.iniFileExt);
						FileUtils.copyFile(ad.getFileName(),
								AppConfig.appDirAlt, ad.getFileName());
					} else {
						apkFile.delete();
						cacheFile.delete();
						currentIni.delete();
						currentSus.delete();
						result = 1;
					}
				} else {
					result = 1;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.v("debugLog", ex.toString());
		}
		return result;
	}

	/**
	 * The thread receives only this activity, so currentAd is how it learns which ad to fetch; it
	 * has to be set before start().
	 */
	private void startDownload(Ad ad) {

		currentAd = ad;

		AppDownloadThread downloadThread = new AppDownloadThread(this);
		downloadThread.start();

	}

	/**
	 * Returns {start, exit} labels for the dialog; a locale language ending in "zh" gets Chinese
	 * text, and any exception keeps the English defaults.
	 */
	private String[] getButtonLabels() {
		String[] result = new String[2];
		String s1 = "Start";
		String s2 = "Exit";
		String language = "";

		try {
			language = this.getResources().getConfiguration().locale
					.getLanguage();

			if (language.endsWith("zh")) {
				s1 = "开始";
				s2 = "退出";
			} else if (language.endsWith("zh")) {
				s1 = "開始";
				s2 = "退出";
			}
		} catch (Exception ex) {
			s1 = "Start";
			s2 = "Exit";
		}
		result[0] = s1;
		result[1] = s2;
		return result;
	}

	/**
	 * Needs adList loaded and statusLabels built. It builds a title bar with a back button and
	 * title, then a scroll area with one row per ad: a background button tagged with the row
	 * index, an icon, title, size, description and status label. It also computes and stores each
	 * ad's state.
	 */
	private RelativeLayout buildAdLayout() {
		PackageManager pm = activity.getPackageManager();
		installedPackages = pm.getInstalledPackages(0);

		appIconViews.clear();

		RelativeLayout container = new RelativeLayout(activity);
		container.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		RelativeLayout titleBar = new RelativeLayout(activity);
		// RelativeLayout rules look ids up among siblings in the same parent, which is why small
		// ids such as 1 to 5 are reused in different containers and in every row.
		titleBar.setId(1);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		titleBar.setPadding(0, 10, 0, 10);
		titleBar.setLayoutParams(param);
		container.addView(titleBar);
		titleBar.setBackgroundColor(Color.argb(255, 58, 172, 228));

		Button back = new Button(activity);

		RelativeLayout.LayoutParams backParam = new RelativeLayout.LayoutParams(
				new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT));
		backParam.addRule(RelativeLayout.CENTER_VERTICAL);

		// -1 margins are passed for the top, right and bottom sides; only the 10-pixel left margin
		// is intended to move the button.
		backParam.setMargins(10, -1, -1, -1);

		back.setLayoutParams(backParam);
		back.setId(1);
		back.setBackgroundDrawable(AssetBitmapLoader.loadAssetBitmap(activity,
				"back.png", BitmapUtils.getDensityDpi(activity)));
		back.setTextColor(Color.argb(255, 122, 122, 122));
		back.setTextSize(12);
		back.setGravity(Gravity.RIGHT);
		back.setText(StringResources.getString(getResources(), "BACK"));

		back.setOnTouchListener(new BackButtonTouchListener(this));

		TextView titleView = new TextView(activity);
		RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		param1.addRule(RelativeLayout.CENTER_IN_PARENT);

		titleView.setLayoutParams(param1);
		titleView.setTextSize(20);
		if (title == null)
			titleView.setText("精彩推荐");
		else
			titleView.setText(title);

		titleView.setTextColor(Color.WHITE);

		titleBar.addView(back);
		titleBar.addView(titleView);

		RelativeLayout layoutScroll = new RelativeLayout(activity);
		RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		// Places the scroll area under the title bar by its id, so the title stays fixed while
		// rows scroll.
		scrollParams.addRule(RelativeLayout.BELOW, titleBar.getId());
		layoutScroll.setLayoutParams(scrollParams);
		layoutScroll.setBackgroundColor(Color.WHITE);

		container.addView(layoutScroll);

		ScrollView scrollView = new ScrollView(activity);
		scrollView.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		layoutScroll.addView(scrollView);

		LinearLayout layoutMain = new LinearLayout(activity);
		layoutMain.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams linearScroll = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutMain.setPadding(10, 10, 10, 10);
		layoutMain.setLayoutParams(linearScroll);
		scrollView.addView(layoutMain);

		// All status labels are created before any row, so the array is complete while rows are
		// filled in.
		statusViews = new TextView[adList.size()];
		for (int i = 0; i < adList.size(); i++) {
			statusViews[i] = new TextView(activity);
		}
		for (int i = 0; i < adList.size(); i++) {
			Ad ad = (Ad) adList.get(i);
			int downloadState = checkDownloadState(ad);
			// The state stored on the ad is what onTouch switches on and what updateProgress uses
			// to skip rows.
			ad.setAppStatus(downloadState);
			final LinearLayout layout = new LinearLayout(activity);
			LinearLayout.LayoutParams param0 = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			param0.bottomMargin = 10;
			layout.setLayoutParams(param0);

			RelativeLayout rowLayout = new RelativeLayout(activity);
			rowLayout.setLayoutParams(new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			layout.addView(rowLayout);

			ImageButton button = new ImageButton(activity);
			button.setLayoutParams(new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			GradientDrawable gd = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM,
					new int[] { Color.argb(255, 238, 246, 255),
							Color.argb(255, 222, 235, 252) });
			// onTouch parses the number after the last underscore of this tag, e.g. "TAG_APP_BG_3"
			// gives row 3.
			button.setTag("TAG_APP_BG_" + i);
			button.setBackgroundDrawable(gd);
			// Touch handling is on the full-size background button, so a press anywhere on the row
			// reaches onTouch.
			button.setOnTouchListener(this);
			rowLayout.addView(button);

			layoutMain.addView(layout);

			ImageView appIcon = new ImageView(activity);
			RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			param2.addRule(RelativeLayout.CENTER_VERTICAL);
			param2.topMargin = 10;
			appIcon.setId(1);
			appIcon.setLayoutParams(param2);

			appIcon.setImageDrawable(AssetBitmapLoader.loadAssetBitmap(
					activity, "icon.png", BitmapUtils.getDensityDpi(activity)));
			appIcon.setPadding(10, 10, -1, 10);

			rowLayout.addView(appIcon);
			// Keyed by the same row index as the tag, so a loaded icon for row i can be placed
			// into this view.
			appIconViews.put("TAG_APP_ICON_" + i, appIcon);// 将已经放好的图片保存在容器中
			TextView textView1 = new TextView(activity);
			textView1.setId(3);
			textView1.setTextColor(Color.BLACK);
			textView1.setText(ad.getTitle());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textView1.setLayoutParams(params);

			TextView textView2 = new TextView(activity);
			textView2.setId(4);
			textView2.setTextColor(Color.LTGRAY);
			textView2.setText(ApkUtils.formatFileSize(ad.getSize()));
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params1.addRule(RelativeLayout.RIGHT_OF, textView1.getId());
			params1.leftMargin = 6;
			textView2.setLayoutParams(params1);

			TextView textView3 = new TextView(activity);
			textView3.setId(5);
			textView3.setTextColor(Color.argb(255, 122, 122, 122));

			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params2.addRule(RelativeLayout.BELOW, textView1.getId());
			textView3.setLayoutParams(params2);
			textView3.setText(ad.getDesc());

			RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			// Puts the status label above the description and against the right edge, which is on
			// the title's line.
			statusParams.addRule(RelativeLayout.ABOVE, textView3.getId());
			statusParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			statusParams.rightMargin = 15;
			statusViews[i].setLayoutParams(statusParams);
			statusViews[i].setTextColor(statusColors[downloadState]);
			statusViews[i].setText(statusLabels[downloadState]);

			RelativeLayout textLayout = new RelativeLayout(activity);
			RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			textLayout.setId(2);
			params3.addRule(RelativeLayout.RIGHT_OF, appIcon.getId());
			params3.addRule(RelativeLayout.CENTER_VERTICAL);
			params3.leftMargin = 15;
			textLayout.setLayoutParams(params3);

			textLayout.addView(textView1);
			textLayout.addView(textView2);
			textLayout.addView(statusViews[i]);
			textLayout.addView(textView3);
			rowLayout.addView(textLayout);
		}

		return container;

	}

	/**
	 * The map goes from file name to bytes downloaded. Files not in the map and ads in state 2, 0
	 * or 5 are skipped. Multiplying by 100 before dividing keeps whole percentages: 512000 of
	 * 1024000 bytes gives 50.
	 */
	public final void updateProgress(HashMap appFileStatus) {
		if (adList == null || adList.size() <= 0)
			return;
		for (int i = 0; i < adList.size(); i++) {
			Ad ad = (Ad) adList.get(i);
			String file = ad.getFileName();
			Long blockSize = (Long) appFileStatus.get(file);
			if (blockSize == null)
				continue;
			if (ad.getAppStatus() == 2
					|| ad.getAppStatus() == 0
					|| ad.getAppStatus() == 5)
				continue;
			long fileLen = Long.parseLong(ad.getSize());
			long loaded = blockSize.longValue() * 100;

			loaded = loaded / fileLen;
			int percent = (int) loaded;
			String msg = String.valueOf(percent);

			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putStringArray("ltmessage", new String[] { msg, ad.getTitle() });
			message.obj = ad;
			message.setData(bundle);
			// A download that reached its size is marked downloaded here directly; anything less
			// is sent as message 6 carrying the ad and {percent, title} under "ltmessage".
			if (percent >= 100) {
				ad.setAppStatus(2);
				setStatusText(i, statusLabels[2], statusColors[2]);
			} else {
				message.what = 6;
				progressHandler.sendMessage(message);
			}
		}
	}

	PendingIntent notificationIntent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {
			// Labels are built once and kept in state order; a failure leaves them null and later
			// indexing of statusLabels fails.
			if (statusLabels == null) {

				statusLabels = new String[] {
						StringResources.getString(getResources(), "OPEN"),
						StringResources.getString(getResources(), "DOWNLOAD"),
						StringResources.getString(getResources(), "INSTALL"),
						StringResources.getString(getResources(),
								"KEEP_ON_DOWNLOAD"),
						StringResources.getString(getResources(),
								"HAS_DOWNLOAD"),
						StringResources.getString(getResources(), "PAUSE") };
			}
		} catch (Exception e) {
		}

		// FileUtils gets the host context before any file is read. The no-title feature must be
		// requested before content is set on the window.
		FileUtils.init(activity);
		activity.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		adType = activity.getIntent().getIntExtra("adType", -1);
		String fullPathJsonFile = "";

		switch (adType) {

		case 2:
			title = activity.getIntent().getStringExtra("title");
			String tmpJsonFile = activity.getIntent().getStringExtra("json");
			// 未指定json时使用默认的ad.json
			if (tmpJsonFile == null || tmpJsonFile.equals("")) {
				fullPathJsonFile = AppConfig.popAdDir + "ad.json";
			} else {
				fullPathJsonFile = AppConfig.popAdDir + tmpJsonFile;
				// Rejects a name that escapes popAdDir, such as "../x.json", by finishing the host
				// before any file is read.
				if (!isInsideDir(AppConfig.popAdDir, fullPathJsonFile)) {
					activity.finish();
					return;
				}
				// The path up to the ad file extension is converted with DeviceHelper.toInt to
				// give the box id checked by AdPolicy.
				String boxId = fullPathJsonFile.substring(0,
						fullPathJsonFile.indexOf(AppConfig.adFileExt));

				adBoxId = DeviceHelper.toInt(boxId);
			}

			// When AdPolicy refuses this box, the host finishes and nothing is shown.
			boolean isAllow = AdPolicy.isAllowed(activity, String
					.valueOf(adBoxId));
			if (!isAllow) {
				activity.finish();
				return;
			}

			// The file is expected to hold "absolutePath", an optional "boxname" and an
			// "adcontent" object. A read or parse failure gives an empty list, and the page then
			// shows only the title bar.
			try {
				String jsonString = FileUtils.readFile(fullPathJsonFile, "");
				JSONObject json = new JSONObject(jsonString);
				String absolutePath = json.getString("absolutePath");

				String boxName = "";

				if (json.has("boxname"))
					boxName = json.getString("boxname");

				if (boxName != null && !boxName.equals(""))
					title = boxName;

				JSONObject ad = json.getJSONObject("adcontent");
				adList = AdUtils.parseAdList(ad, absolutePath);
			} catch (Exception e) {
				adList = new ArrayList();
			}
			RelativeLayout container = buildAdLayout();
			setContentView(container);
			break;

		case 6:
			// Type 6 starts the host's own intent again with request code 1.
			Intent i = activity.getIntent();
			activity.startActivityIfNeeded(i, 1);
			break;
		case 9:
			title = activity.getIntent().getStringExtra("title");
			String tmpJsonString = activity.getIntent().getStringExtra("json");

			if (tmpJsonString != null && !tmpJsonString.equals("")) {

				try {

					// 格式: 标题|内容|图标地址|包名
					String[] args = tmpJsonString.split("\\|");

					AlertDialog alertDialog = new AlertDialog.Builder(activity)
							.create();
					String buttonText[] = getButtonLabels();

					String path = args[2];

					// "", "null" and "NULL" mean no icon; otherwise only the last path segment is
					// used, as a file name inside picDir.
					if (path.equals("") || path.equals("null")
							|| path.equals("NULL"))
						path = null;
					else
						path = path.substring(path.lastIndexOf('/') + 1);

					BitmapDrawable b = null;
					if (path != null) {
						b = BitmapUtils.toDrawable(FileUtils.readBitmap(AppConfig.picDir,
								path));
					}

					// When no bitmap could be read, the dialog uses the launcher icon of the
					// package named in the fourth field.
					if (b != null)
						alertDialog.setIcon(b);
					else {
						alertDialog
								.setIcon(NotificationHelper.findLauncherIconRes(activity,
										args[3]));
					}
					
					// The dialog is not cancelable, so only its two buttons close it; the start
					// button receives all four fields.
					alertDialog.setCancelable(false);
					alertDialog.setTitle(args[0]);
					alertDialog.setMessage(args[1]);
					alertDialog.setButton2(buttonText[0],
							new LaunchOnClickListener(this, args));
					alertDialog.setButton(buttonText[1],
							new DismissAndFinishListener(this, alertDialog));
					alertDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}

	}

	@Override
	protected void onDestroy()

	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back, menu and home finish the host with RESULT_CANCELED and report the key as
		// unhandled. Any other key goes to super, finishes the host and is passed on to the host's
		// onKeyDown.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_MENU:
			activity.setResult(RESULT_CANCELED);
			activity.finish();
			return false;
		case KeyEvent.KEYCODE_HOME:
			activity.setResult(RESULT_CANCELED);
			activity.finish();
			return false;
		default:
			super.onKeyDown(keyCode, event);
			activity.finish();
			return activity.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onPause()

	{
		super.onPause();
	}

	@Override
	protected void onStart()

	{

		// statusViews is tested first, so the loop runs only after a list layout was built, even
		// if a static adList remains from another instance.
		for (int i = 0; statusViews != null && i < adList.size(); i++) {
			Ad ad = (Ad) adList.get(i);
			String iconPath = ad.getPicAddr();
			TaskExecutor.execute(new ImageLoadTask(this, iconPath, i,
					AppConfig.picDir));
		}

		// Prepares a notification with the default app icon and a download ticker; it is built
		// here and is not posted in this method.
		notificationManager = (NotificationManager) activity
				.getSystemService(NOTIFICATION_SERVICE);
		// 定义Notification的各种属性
		notification = new Notification();
		// 设置通知在状态栏显示的图标
		notification.icon = android.R.drawable.sym_def_app_icon;
		notification.tickerText = StringResources.getString(getResources(),
				"APP_DOWNLOAD");
		notification.number = 1;

		// A new non-daemon Timer runs ApkFileCleaner over the cache and APK directories
		// immediately and then every second, on each onStart.
		Timer timer = new Timer(false);
		String[] dir = { AppConfig.cacheRootDir, AppConfig.appDirAlt };
		ApkFileCleaner fileCleaner = new ApkFileCleaner(this, dir);

		timer.schedule(fileCleaner, 0L, DateUtils.SECOND_IN_MILLIS);

	}

	@Override
	public boolean onTouch(View btnOrig, MotionEvent eventOrig) {
		// The row index comes from the tag suffix; a view without a tag throws on toString().
		String btn = btnOrig.getTag().toString();
		int index = Integer
				.parseInt(btn.substring(btn.lastIndexOf('_') + 1));
		// Down shows the pressed gradient, while up and cancel restore the normal one; only up
		// acts on the ad.
		if (MotionEvent.ACTION_DOWN == eventOrig.getAction()) {
			GradientDrawable gd = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
							Color.argb(255, 202, 237, 242),
							Color.argb(255, 53, 187, 204) });

			btnOrig.setBackgroundDrawable(gd);
		} else if (MotionEvent.ACTION_UP == eventOrig.getAction()) {

			GradientDrawable gd = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
							Color.argb(255, 238, 246, 255),
							Color.argb(255, 222, 235, 252) });
			btnOrig.setBackgroundDrawable(gd);
			final Ad ad = (Ad) adList.get(index);
			Intent intent = null;

			// A tap moves the state: 1 or 3 go to 4 and download, 4 pauses to 5, 5 resumes to 4, 2
			// installs and 0 launches the app.
			switch (ad.getAppStatus()) {
			case 0:// 已安装
				intent = activity.getPackageManager()
						.getLaunchIntentForPackage(ad.getAppIdent());
				if (intent != null)
					activity.startActivity(intent);
				break;

			case 1:// 未下载

				String address = ad.getDownloadAddress();
				// Market links and non-APK web addresses open as pages. An http or https address
				// ending in .apk downloads only with the SD card mounted. Any other scheme does
				// nothing.
				if (address.startsWith("market:")) {
					AppHelper.openWebPage(activity, address);
				} else if (address.startsWith("http://")
						|| address.startsWith("https://")) {
					if (address.endsWith(".apk")) {
						if (DeviceHelper.sdCardMounted) {
							ad.setAppStatus(4);
							setStatusText(index,
									statusLabels[ad.getAppStatus()],
									statusColors[ad.getAppStatus()]);
							startDownload(ad);

							Toast.makeText(
									activity,
									StringResources.getString(getResources(),
											"DOWNLOADING"), Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast
									.makeText(
											activity,
											StringResources.getString(
													getResources(),
													"INSERT_SD_CARD"),
											Toast.LENGTH_LONG).show();
						}
					} else {
						AppHelper.openWebPage(activity, address);
					}
				}
				break;
			case 3:// 可继续下载
				Toast.makeText(
						activity,
						StringResources.getString(getResources(),
								"KEEP_ON_DOWNLOAD"), Toast.LENGTH_SHORT).show();
				ad.setAppStatus(4);
				setStatusText(index, statusLabels[ad.getAppStatus()],
						statusColors[ad.getAppStatus()]);
				startDownload(ad);
				break;
			case 2:// 已下载
				// The file name comes from the last segment of the address, e.g. ".../game.apk"
				// installs appDirAlt + "game.apk".
				String address1 = ad.getDownloadAddress();
				String filename = address1.substring(address1
						.lastIndexOf('/') + 1);

				Intent installIntent = createInstallIntent(AppConfig.appDirAlt
						+ filename);
				activity.startActivityIfNeeded(installIntent, 1);
				break;
			case 4:// 下载中

				Toast.makeText(activity,
						StringResources.getString(getResources(), "PAUSE"),
						Toast.LENGTH_SHORT).show();

				ad.setAppStatus(5);
				setStatusText(index, statusLabels[ad.getAppStatus()],
						statusColors[ad.getAppStatus()]);
				// Renaming ini to sus is what checkDownloadState later reads as paused;
				// updateProgress also skips state 5 from now on.
				FileUtils.renameFile(ad.getFileName() + AppConfig.iniFileExt,
						ad.getFileName() + AppConfig.susFileExt);

				break;
			case 5:// 已暂停
				ad.setAppStatus(4);
				setStatusText(index, statusLabels[ad.getAppStatus()],
						statusColors[ad.getAppStatus()]);

				// The marker is renamed back before the thread starts, so the download resumes
				// from the recorded info.
				FileUtils.renameFile(ad.getFileName() + AppConfig.susFileExt,
						ad.getFileName() + AppConfig.iniFileExt);
				startDownload(ad);

				Toast.makeText(
						activity,
						StringResources.getString(getResources(),
								"KEEP_ON_DOWNLOAD"), Toast.LENGTH_SHORT).show();

				break;
			default:
				break;
			}
		} else if (MotionEvent.ACTION_CANCEL == eventOrig.getAction()) {
			GradientDrawable gd = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
							Color.argb(255, 238, 246, 255),
							Color.argb(255, 222, 235, 252) });
			btnOrig.setBackgroundDrawable(gd);
		}

		// Returning false leaves the event to the button's own handling.
		return false;
	}

	/**
	 * Receives the message-6 progress updates that updateProgress posts.
	 */
	public Handler progressHandler = new DownloadProgressHandler(this);

	/**
	 * Must be called before onCreate, since getResources, getWindow and all view construction use
	 * this host.
	 */
	public void setActivity(Activity _activity) {
		this.activity = _activity;
	}
	
	@Override
	public void setContentView(int layoutResID) {
		// Inflates through the host, so a failed inflate passes null to the window.
		getWindow().setContentView(this.inflateLayout(layoutResID));
	}

	@Override
	public void setContentView(View view) {
		getWindow().setContentView(view);
	}
	
	/**
	 * Writes the static field, so the value applies to every instance.
	 */
	public void setNotifyIconId(int icon){
		AdShowActivity.notifyIconId = icon;
	}


	/**
	 * Handler created with this activity for setting app icon images on the rows.
	 */
	public Handler iconHandler = new AppIconHandler(this);// 设置应用图标

}
