/*
 * Stand-in for the Android host (Robolectric is the host here): starts the stub server, points the
 * JVM at it, creates and resumes the launcher activity that the manifest names, and prints what
 * its screen shows. README: mvn -q test -Dtest=Launch
 */
package dreamtown.stub;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		StubServer stub = StubServer.start();
		try {
			Application application = RuntimeEnvironment.getApplication();
			Intent launch = application.getPackageManager()
					.getLaunchIntentForPackage(application.getPackageName());
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
					.asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			System.out.println("== " + activity.getTitle() + " (" + launcher.getName() + ")");
			print(activity.getWindow().getDecorView());
		} finally {
			stub.stop();
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("[" + ((TextView) view).getText() + "]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
