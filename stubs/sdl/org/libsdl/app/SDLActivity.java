/*
 * Stand-in for SDL's Java side (org.libsdl.app.SDLActivity), which is not rebuilt here. It is a
 * plain Activity: no native library is loaded and no surface is made, so that the game screen's
 * own code can run on it.
 */
package org.libsdl.app;

import android.app.Activity;

public class SDLActivity extends Activity {
}
