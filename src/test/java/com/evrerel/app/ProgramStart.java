package com.evrerel.app;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evrerel.stubs.StationServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The program's start on this machine, where Robolectric is the host: it does the host's part and
 * no more. It starts the station's replacement (stubs/), opens each of the four screens as the
 * launcher opens them, creates the services they start and bind as Android would, lets the first
 * track start, and writes a picture of each screen as it shows to target/screens/<screen>.png.
 * The host's media player answers for every data source (the station's and the bundled ones).
 * Run it with: mvn -B test -Dtest=ProgramStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProgramStart {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();

    @Test
    public void audio594811() throws Exception {
        open(Audio594811.class);
    }

    @Test
    public void audio594823() throws Exception {
        open(Audio594823.class);
    }

    @Test
    public void audio594835() throws Exception {
        open(Audio594835.class);
    }

    @Test
    public void audio594865() throws Exception {
        open(Audio594865.class);
    }

    /** Opens the screen as the launcher does on a fresh start of the app, and pictures it. */
    private void open(Class<? extends Activity> screen) throws Exception {
        StationServer station = StationServer.start(StationServer.DEFAULT_PORT);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioService player = (AudioService)bindable(AudioService.class,
                new Intent("com.evrerel.app.audio.action.START", null, app, AudioService.class));
        bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, screen);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < 2000 && !(player.isPlaying() && list.getChildCount() > 0); ++i) {
            runServices();
            Thread.sleep(10);
        }
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        new File("target/screens").mkdirs();
        try (OutputStream out = new FileOutputStream("target/screens/" + screen.getSimpleName() + ".png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        station.stop();
    }

    /** A service created as Android creates it, whose binder answers the screens' bind intent. */
    private Service bindable(Class<? extends Service> type, Intent bind) {
        ServiceController<? extends Service> service = Robolectric.buildService(type, bind).create();
        services.put(type.getName(), service);
        bindIntents.add(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type),
                service.get().onBind(bind));
        return service.get();
    }

    /**
     * Runs the services started since the last call, as Android would, then the main looper.
     * Robolectric lists bound intents among the started ones; a bind starts nothing.
     */
    @SuppressWarnings("unchecked")
    private void runServices() throws IOException, ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (isBind(intent)) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>)Class.forName(name), intent).create();
                services.put(name, service);
            }
            service.get().onStartCommand(intent, 0, 1);
        }
        shadowMainLooper().idleFor(Duration.ofMillis(10));
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }
}
