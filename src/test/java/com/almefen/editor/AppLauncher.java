package com.almefen.editor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app (README's start command) and runs it for a few seconds. -Dtaps="recordI,3000,recordI"
 * taps views by id name, a number waits that many milliseconds; -Dpermissions=deny answers
 * permission prompts with no. Prints the views on screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * Steps run in order after the start; a step made only of digits is a wait, anything else a
     * view id to tap.
     */
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.grantPermissions = !"deny".equals(System.getProperty("permissions"));
        host.launch();
        host.run(4000);
        for (String step : System.getProperty("taps", "").split(",")) {
            // An unset property splits to one empty step, so it and stray commas are skipped.
            if (step.isEmpty()) continue;
            if (step.matches("\\d+")) host.run(Long.parseLong(step));
            else host.tap(step);
        }
        host.run(1000);
        System.out.println(host.describe());
        for (android.content.Intent intent : host.outside) System.out.println("sent outside: " + intent);
        host.screenshot(new File("target/screen.png"));
        System.out.println("screenshot: target/screen.png");
    }
}
