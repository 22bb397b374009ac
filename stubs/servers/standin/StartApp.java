// The README's start command (mvn test -Dtest=StartApp): runs the app the way its users do, with
// Robolectric as its host. Starts the box and server stand-ins on loopback, sets the box address
// to this machine (HostApp), grants the permissions a user grants, launches the launcher
// ActivityWelcome, follows it to the screen it opens, waits for the box's channel list, then saves
// a screenshot (target/start-screen.png) and prints the screen's visible text.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvinix.dvbplayer.ActivityWelcome;
import com.galvinix.dvbplayer.DVBApp;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class, qualifiers = "w800dp-h450dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
        Host.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null, 15000);
        Intent next = shadowOf(screen).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity desktop = Robolectric.buildActivity(cls, next).setup().get();
        boolean listed = Host.waitFor(() -> DVBApp.app.media_found_finish[0], 30000);
        Host.waitFor(() -> false, 2000);
        View root = desktop.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen: " + cls.getSimpleName() + (listed ? ", channel list loaded" : ", no channel list")
                + "; screenshot: target/start-screen.png");
        printText(root);
    }

    private static void printText(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printText(((ViewGroup) v).getChildAt(i));
        }
    }
}
