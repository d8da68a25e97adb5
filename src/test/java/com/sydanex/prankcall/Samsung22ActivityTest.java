package com.sydanex.prankcall;

import android.app.Activity;

/** Samsung22Activity answers and rejects as Android22Activity does, on the same ids: the same tests. */
public class Samsung22ActivityTest extends Android22ActivityTest {
    @Override
    Class<? extends Activity> screen() {
        return Samsung22Activity.class;
    }
}
