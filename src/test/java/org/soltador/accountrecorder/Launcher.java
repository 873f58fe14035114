package org.soltador.accountrecorder;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The README's start command: mvn -q test -Dtest=Launcher. Starts the app from its launcher activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        Activity screen = AppRunner.launch();
        AppRunner.savePng(screen, new File("target/screen.png"));
        System.out.println("Screen reached: " + screen.getClass().getName() + " (picture: target/screen.png)");
    }
}
