package com.sydanex.prankcall;

import android.app.Activity;

/** SamsungS5Activity answers with the same jog bar as Note4Activity, on the same ids: the same tests. */
public class SamsungS5ActivityTest extends Note4ActivityTest {
    @Override
    Class<? extends Activity> screen() {
        return SamsungS5Activity.class;
    }
}
