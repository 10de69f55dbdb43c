// Stand-in for the phone's launcher and screen: starts the app under Robolectric the way a tap on
// its icon does, follows the screens it opens (splash, first-run guide, main screen and its five
// tabs), prints each screen's visible text and saves a screenshot of each under target/start/.
// Run it with the README's start command; it is not part of the test suite.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.solrano.LodingActivity;
import com.android.solrano.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private static final File OUT = new File("target/start");

	@Test
	public void start() throws Exception {
		CatalogServer.start();
		DeviceProviders.install();
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		OUT.mkdirs();

		// Unlike a launcher tap, which sends an intent with ACTION_MAIN and CATEGORY_LAUNCHER,
		// this builds the splash from an intent that names only its class, so code that reads the
		// starting intent's action or categories finds none.
		Activity splash = Robolectric.buildActivity(LodingActivity.class).setup().get();
		show("1-splash", splash);
		Intent next = waitForNext(splash);

		Activity guide = Robolectric.buildActivity(classOf(next), next).setup().get();
		show("2-guide", guide);
		Gallery gallery = (Gallery) guide.findViewById(R.id.main_gallery);
		for (int page = 1; page < gallery.getCount(); page++) {
			gallery.setSelection(page);
			idle();
		}
		show("3-guide-last-page", guide);
		guide.findViewById(R.id.start_enter).performClick();
		next = shadowOf(guide).getNextStartedActivity();

		TabActivity main = (TabActivity) Robolectric.buildActivity(classOf(next), next).setup().get();
		int[] tabs = { R.id.tab_1, R.id.tab_2, R.id.tab_3, R.id.tab_4, R.id.tab_5 };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			idle();
			show((4 + i) + "-main-tab-" + (i + 1), main);
			// Robolectric's TabHost keeps each tab's intent instead of starting it: start it here.
			TabHost.TabSpec spec = shadowOf(main.getTabHost()).getCurrentTabSpec();
			Intent content = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
			Activity tab = Robolectric.buildActivity(classOf(content), content).setup().get();
			Thread.sleep(3000);
			show((4 + i) + "-tab-" + (i + 1) + "-screen", tab);
		}
	}

	/** Lets the splash's start-up task finish and returns the screen it opens. */
	private static Intent waitForNext(Activity activity) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(100);
		}
		throw new AssertionError(activity.getClass().getSimpleName() + " opened no screen");
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) throws ClassNotFoundException {
		return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void show(String name, Activity activity) throws Exception {
		idle();
		View root = activity.getWindow().getDecorView();
		StringBuilder text = new StringBuilder();
		collect(root, text);
		System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")" + text);
		// The window here is a fixed 480 by 800 pixels, measured and laid out by hand before
		// drawing, whereas on a phone the window takes its size from the display.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(new File(OUT, name + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence s = ((TextView) view).getText();
			if (s != null && s.length() > 0) {
				text.append("\n  ").append(s);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), text);
			}
		}
	}
}
