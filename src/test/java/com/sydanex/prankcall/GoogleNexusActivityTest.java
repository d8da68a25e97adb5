package com.sydanex.prankcall;

import android.app.Activity;

/** GoogleNexusActivity shares activity_moto_gx and its drag with MotoGXActivity: the same tests. */
public class GoogleNexusActivityTest extends MotoGXActivityTest {
    @Override
    Class<? extends Activity> screen() {
        return GoogleNexusActivity.class;
    }
}
