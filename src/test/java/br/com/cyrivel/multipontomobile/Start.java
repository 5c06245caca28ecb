/*
 * Starts the program in its host, Robolectric: starts the stand-in server, points the app at it
 * (preference ip_address), launches the launcher activity, follows the screen it opens and saves a
 * picture of that screen in target/tela.png. Run with the README's start command; not a test.
 */
package br.com.cyrivel.multipontomobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import servidor.ServidorTeste;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs the activities on the JVM; NATIVE graphics makes draw() produce real pixels,
 * and the qualifiers fix the screen at 411 x 891 dp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Start {
    @Test
    public void iniciar() throws Exception {
        // Started first because its base URL goes into the preferences before any activity is
        // created.
        ServidorTeste servidor = ServidorTeste.iniciar();
        Context ctx = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the address is stored before setup() runs the launcher
        // activity.
        ctx.getSharedPreferences("sp_multipontomobile", Context.MODE_PRIVATE).edit().putString("ip_address", servidor.getBaseUrl()).commit();

        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // The activity class is loaded by name from the launch intent; setup() takes it through
        // create, start, resume and visible.
        Activity tela = Robolectric.buildActivity(Activity.class.getClassLoader().loadClass(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        Intent proxima = shadowOf(tela).getNextStartedActivity();
        // If A starts B and B starts nothing, tela ends as B; an intent without a component also
        // ends the loop.
        while (proxima != null && proxima.getComponent() != null) {
            tela = Robolectric.buildActivity(Class.forName(proxima.getComponent().getClassName()).asSubclass(Activity.class), proxima).setup().get();
            proxima = shadowOf(tela).getNextStartedActivity();
        }
        // Runs the tasks already posted to the main looper, so their changes are drawn.
        ShadowLooper.idleMainLooper();

        View raiz = tela.getWindow().getDecorView();
        // Uses the decor view's laid-out size; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target must already exist there.
        try (FileOutputStream out = new FileOutputStream("target/tela.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Tela " + tela.getClass().getSimpleName() + " salva em target/tela.png; servidor em " + servidor.getBaseUrl());
        servidor.parar();
    }
}
