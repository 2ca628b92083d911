/*
 * Stand-in for SDL2's Java glue, which no registry serves and whose native code cannot run here.
 * It holds only the members that A2Activity uses, and logs what the glue would load and start.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

public class SDLActivity extends Activity {
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike SDL's own onCreate, this builds no surface layout and sets no content view.
        super.onCreate(savedInstanceState);
        sContext = this;
        Log.i("SDL", "would load " + Arrays.toString(getLibraries())
                + " and call main with " + Arrays.toString(getArguments()));
    }
}
