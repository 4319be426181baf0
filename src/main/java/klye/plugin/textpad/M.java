/*
 * A single-screen text pad: an EditText whose background colour and text size come from a row of
 * colour swatches and a seek bar. The text, colour and size are saved to the activity's private
 * preferences in onPause and read back in onResume. The options menu leads to copy, paste, clear,
 * sharing as text or as a rendered image, a search chooser and a web page. A banner ad view is
 * created in onCreate and paused, resumed and destroyed along with the activity. Static helpers
 * report errors as a notification and toast carrying a prefilled mail intent, and write verbose
 * logs gated by d.
 */
package klye.plugin.textpad;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class M extends Activity implements TextWatcher {

	/**
	 * Set to the newest instance in onCreate; err uses it as its context, so err relies on
	 * onCreate having run.
	 */
	static M m;

	static boolean bf = false;

	private AdView mAdView;

	public static boolean bt = true;

	/**
	 * Gates logging in l(String), which every other logging helper except l(int[]) ends in.
	 */
	static boolean d = true;

	EditText et;

	private TextView hintView;

	/**
	 * Swatch colours in ARGB; onCreate gives child i of the swatch row cs[i], so that row may hold
	 * at most these seven children.
	 */
	int cs[] = { 0xFFFFFFFF, 0xFFFFE0EF, 0xFFFFEEDD, 0xFFFFFFDD, 0xFFDDFFEE, 0xFFDDEFFF, 0xFFEFDFFF };

	private SeekBar sizeBar;

	/**
	 * Seek bar position from 0 to 100, not a size in sp; 15 maps to 15*80/100+5 = 17 sp.
	 */
	private int textSize = 15;

	/**
	 * Default background until a saved colour is read in onResume.
	 */
	private int color = cs[2];

	private View.OnClickListener colorClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			color = v.getDrawingCacheBackgroundColor();
			applyColor();
		}

	};

	@Override
	protected void onDestroy() {
		mAdView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAdView.resume();
		// Saved text is restored only while the editor is empty, so text typed or pasted before a
		// resume is never overwritten by the stored copy; colour and size are always restored.
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (et.length() == 0) {
			String restoredText = sp.getString("text", null);
			if (restoredText != null) {
				int length = restoredText.length();
				et.setText(restoredText);
				et.setSelection(length, length);
			}
		}

		// The current values act as defaults when nothing has been saved yet.
		color = sp.getInt("co", color);
		textSize = sp.getInt("sz", textSize);

		// Maps the seek bar value (0..100) to a text size in sp
		et.setTextSize(textSize * 80 / 100 + 5);
		// Changing the progress can fire onProgressChanged, which applies the same size mapping
		// again.
		sizeBar.setProgress(textSize);

		applyColor();
	}

	private void applyColor() {
		et.setBackgroundColor(color);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mAdView.pause();
		SharedPreferences.Editor e = getPreferences(Context.MODE_PRIVATE).edit();
		e.putInt("co", color);
		e.putInt("sz", textSize);
		// The whole text is stored on every pause; commit writes synchronously before onPause
		// returns.
		e.putString("text", et.getText().toString());
		e.commit();

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	public static Intent wp(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets the intent be started from a context that is not an activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return i;
	}

	public static Intent homePage() {
		return wp("http://homepage.example/1/1.html");
	}

	public void ActionShare() {
		// Shares the plain text through a chooser, so the user picks the receiving app.
		Intent intent = new Intent(Intent.ACTION_SEND, null);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, et.getText().toString());
		startActivity(Intent.createChooser(intent, "Share"));
	}

	private void ActionSearch() {
		Intent intent = new Intent(Intent.ACTION_SEARCH, null);
		intent.putExtra(SearchManager.QUERY, et.getText().toString());
		startActivity(Intent.createChooser(intent, "Search"));
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			// Each handled item returns true; a throwable from any action is only printed, and
			// control then falls through to the superclass result.
			switch (item.getItemId()) {
			case R.id.sai:
				shareImage();
				return true;
			case R.id.sat:
				ActionShare();
				return true;
			case R.id.cp:
				copy();
				return true;
			case R.id.paste:
				paste();
				return true;
			case R.id.delete:
				et.getText().clear();
				return true;
			case R.id.search:
				ActionSearch();
				return true;
			case R.id.web:
				startActivity(homePage());
				return true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Renders the editor as it looks on screen (text, background colour, font) into a bitmap,
	 * writes it as PNG to the cache directory and shares it by content URI.
	 */
	private void shareImage() {
		try {
			File root = getCacheDir();
			File file = new File(root, "txt.png");
			file.setReadable(true, false);
			// Uses the view's current size, so the editor must already be laid out; a zero width
			// or height makes createBitmap throw, and the catch below only prints the error.
			Bitmap bmp = Bitmap.createBitmap(et.getWidth(),
					et.getHeight(), Bitmap.Config.ARGB_8888);
			et.draw(new Canvas(bmp));
			FileOutputStream out = new FileOutputStream(file);
			try {
				// PNG is lossless, so the quality value 90 has no effect.
				bmp.compress(Bitmap.CompressFormat.PNG, 90, out);

				out.flush();
			} finally {
				out.close();
			}

			// A fixed content URI with the same file name as the cache file written above, not a
			// URI built from the file path.
			Uri uri = Uri.parse("content://kl.ta/txt.png");
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/*");
			share.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(share,
					getString(R.string.sai)));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	private void paste() {
		android.text.ClipboardManager cm = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		String s = cm.getText().toString();
		// Replaces the whole text with the clipboard text rather than inserting it at the cursor.
		et.setText(s);
	}

	@SuppressWarnings("deprecation")
	private void copy() {
		android.text.ClipboardManager cm = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// Copies the whole text, not only the selection.
		cm.setText(et.getText().toString());
	}

	public void onCreate(Bundle savedInstanceState) {
		m = this;

		// The theme has to be set before super.onCreate and setContentView so the views are
		// inflated with it.
		setTheme(android.R.style.Theme_Holo_Light);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.m);

		SeekBar.OnSeekBarChangeListener sbcl = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				textSize = progress;
				// Progress from 0 to 100 maps to sizes from 5 to 85 sp: 0*80/100+5 = 5 and
				// 100*80/100+5 = 85.
				et.setTextSize(textSize * 80 / 100 + 5);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};

		hintView = (TextView) findViewById(R.id.T2);
		et = (EditText) findViewById(R.id.T1);
		// Each change to the text is copied into hintView by onTextChanged.
		et.addTextChangedListener(this);
		et.setGravity(Gravity.TOP);
		et.setTypeface(Typeface.createFromAsset(getAssets(), "1.ttf"));

		sizeBar = (SeekBar) findViewById(R.id.sz);
		sizeBar.setOnSeekBarChangeListener(sbcl);
		// The maximum matches the 0 to 100 range that the size mapping expects.
		sizeBar.setMax(100);

		LinearLayout bp = (LinearLayout) findViewById(R.id.bp);
		int n = bp.getChildCount();
		for (int i = 0; i < n; i++) {
			socl(bp.getChildAt(i), cs[i]);
		}
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The swatch row is one seventh of the shorter screen side, so a 1080x1920 screen gives
		// 1080/7 = 154 px.
		bp.getLayoutParams().height = Math.min(dm.widthPixels, dm.heightPixels) / 7;

		mAdView = new AdView(this);
		mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		mAdView.setAdSize(AdSize.SMART_BANNER);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.m);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Added without positioning rules, so it sits at the layout's default top-left place.
		layout.addView(mAdView, params);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		try {
			// Only checks whether the package is installed; the returned context is dropped, and
			// the hint is shown only when the package is missing.
			createPackageContext("kl.ime.oh", 0);
		} catch (PackageManager.NameNotFoundException e) {
			hintView.setText("Please install Multiling O Keyboard");
		}
	}

	public void afterTextChanged(Editable s) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int n) {
		// Copies the full current text into the hint view on each change, which replaces any
		// install hint set in onCreate.
		hintView.setText(s);
	}

	// The colour is also kept as the drawing-cache background so the click
	// listener can read it back from the view.
	private void socl(View b, int color) {
		b.setOnClickListener(colorClickListener);
		b.setBackgroundColor(color);
		b.setDrawingCacheBackgroundColor(color);
	}

	/**
	 * Prints the stack trace, then posts a notification and a toast with the message. Tapping the
	 * notification opens a mail intent whose body holds a short bug questionnaire, the package
	 * name, OS release, model, manufacturer, build id and the stack trace.
	 */
	public static void err(Throwable e) {
		String st = Log.getStackTraceString(e);
		e.printStackTrace();
		noti(m, "Error! Please let the developer know about this issue. msg="
				+ e.getMessage(), em(e.getMessage(),
				"1. What did you do when the error occurred?\n[...]\n\n" +
				"2. Can the error be reproduced, or was is a one-time occurrence?\n[...]\n\n" +
				"3. How seriuos is this bug?\n[Very seriuos / Not serious, I can still use it]\n" +
				"-------\n\n\n\n"
						+ m.getApplicationContext().getPackageName()
						+ "\n" + Build.VERSION.RELEASE + "\n" + Build.MODEL
						+ "\n" + Build.MANUFACTURER + "\n" + Build.ID + "\n"
						+ "\n" + st), true);
	}

	public static Intent em(String s, String bd) {
		// Subject and body are encoded with no extra allowed characters, so spaces, ampersands and
		// newlines survive inside the mailto URI.
		return wp("mailto:developer@mail.example?subject=[OKeyboard Bug] "
				+ Uri.encode(s, null) + "&body=" + Uri.encode(bd, null));
	}

	/**
	 * When posting the notification throws, a toast is shown instead; b asks for a toast on
	 * success as well.
	 */
	static void noti(Context c, final String s, Intent i, boolean b) {
		try {
			noti1(c, s, i);
			if (b)
				msg(c, s);
		} catch (Throwable e) {
			msg(c, s);
		}
	}

	public static void msg(Context c, int resId) {
		Toast.makeText(c, resId, Toast.LENGTH_SHORT).show();
	}

	public static void msg(Context c, String text) {
		Toast.makeText(c, text, Toast.LENGTH_SHORT).show();
	}

	@SuppressWarnings("deprecation")
	private static void noti1(Context c, CharSequence contentText, Intent i) {
		NotificationManager nm = (NotificationManager) c
				.getSystemService(NOTIFICATION_SERVICE);
		// A null text cancels notification 1 instead of posting one.
		if (contentText == null) {
			nm.cancel(1);
			return;
		}
		final int icon = R.drawable.icon;
		final CharSequence tickerText = c.getString(R.string.app_name);
		final long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, contentText, when);

		Context context = c.getApplicationContext();

		PendingIntent contentIntent = PendingIntent.getActivity(c, 0, i, 0);

		// Auto-cancel removes the notification once it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(context, tickerText, contentText,
				contentIntent);

		// Every post uses id 1, so each new notification replaces the one before it.
		nm.notify(1, notification);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		l("onActivityResult:" + data);
		// Only logs the speech results that test asks for; any result code other than RESULT_OK is
		// ignored.
		switch (resultCode) {
		case RESULT_OK:
			ArrayList<String> results = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			for (int i = 0; i < results.size(); i++) {
				l("results " + results.get(i));
			}
			break;
		}
	}

	private void test() {
		// Asks for free-form speech recognition in Korean with request code 10; the results arrive
		// in onActivityResult.
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko");
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak now");
		int REQUEST_CODE = 10;
		startActivityForResult(intent, REQUEST_CODE);
	}

	public static void err(String s) {
		err(new Exception(s));
	}

	/**
	 * Reports through err when the value is zero.
	 */
	public static void nz(int value) {
		if (value == 0) {
			err("NZ");
		}
	}

	/**
	 * A failed check posts an error notification through err rather than throwing.
	 */
	public static void as(boolean condition) {
		if (!condition) {
			err("assert");
		}
	}

	public static void l(String s) {
		if (d) {
			Log.v("oh!!!!!!!!!!!!!!!!!!!!", s);
		}
	}

	public static void l(String s, int[] values) {
		s += ": ";
		if (values == null) {
			s += "null";
		} else {
			for (int i : values) {
				// Each value is written in hex and in decimal, so 255 becomes "ff | 255, ".
				s += Integer.toHexString(i) + " | " + i + ", ";
			}
		}
		l(s);
	}

	public static void l(String s, char[] values) {
		s += ": ";
		if (values == null) {
			s += "null";
		} else {
			for (char i : values) {
				s += "'" + i + "', ";
			}
		}
		l(s);
	}

	public static void l(String s, String[] values) {
		s += ": ";
		if (values == null) {
			s += "null";
		} else {
			for (String i : values) {
				s += "'" + i + "', ";
			}
		}
		l(s);
	}

	/**
	 * Logs at most 301 values, because j is raised before the check and breaks after the 301st.
	 * Values below 1 print as numbers and others as chars; values above 0xffff get a "0x10000+"
	 * prefix, since the char cast keeps only the low 16 bits.
	 */
	public static void l2(String s, int[] values) {
		s += " ";
		if (values != null) {
			int j = 0;
			for (int i : values) {
				if (i > 0xffff)
					s += "0x10000+";
				s += (i < 1) ? i : ("L'" + (char) i + "'");
				s += ",";
				if (++j > 300)
					break;
			}
		} else {
			s += "null";
		}
		l(s);
	}

	/**
	 * Logs one row of a row-major table with count columns: row 2 with count 4 reads indices 8 to
	 * 11.
	 */
	public static void l3(String s, int[] values, int row,
			int count) {
		s += " ";
		if (values != null) {
			for (int j = 0; j < count; j++) {
				int i = values[row * count + j];

				if (i > 0xffff)
					s += "0x10000+";
				s += (i < 1) ? i : ("L'" + (char) i + "'");
				s += ",";
			}
		} else {
			s += "null";
		}
		l(s);
	}

	public static void l(String s, Rect r) {
		l(s + ": t:" + r.top + " l:" + r.left + " b:" + r.bottom + " r:"
				+ r.right);
	}

	public static void l(String s, RectF r) {
		l(s + ": t:" + r.top + " l:" + r.left + " b:" + r.bottom + " r:"
				+ r.right);
	}

	/**
	 * Returns the text instead of logging it: positive values as chars, zero and below as numbers,
	 * each followed by a comma; an empty array gives "".
	 */
	public static String l(int[] codePoints) {
		String s = "";
		for (int c : codePoints) {
			s += (c > 0) ? ("L'" + ((char) c) + "'") : c;
			s += ",";
		}
		return s;
	}

	public static void t(String s) {
		l(s);
		// The printed stack trace shows which caller reached this point.
		new Exception().printStackTrace();
	}
}
