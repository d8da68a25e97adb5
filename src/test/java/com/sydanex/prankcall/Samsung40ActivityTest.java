package com.sydanex.prankcall;

import android.app.Activity;

/** Samsung40Activity: Android22Activity's tests; the whole answer area ParentLayout answers. */
public class Samsung40ActivityTest extends Android22ActivityTest {
    @Override
    Class<? extends Activity> screen() {
        return Samsung40Activity.class;
    }

    @Override
    int answerId() {
        return R.id.ParentLayout;
    }
}
