package com.sydanex.prankcall;

import android.app.Activity;

/** SonyL36Activity answers and declines as SonyActivity does, on the same ids: the same tests. */
public class SonyL36ActivityTest extends SonyActivityTest {
    @Override
    Class<? extends Activity> screen() {
        return SonyL36Activity.class;
    }
}
