/*
 * Relays a broadcast's FAKENAME and FAKENUMBER extras to XiaomiActivity as myfakename and
 * myfakenumber, always using that screen regardless of the stored layout preference.
 */
package com.sydanex.prankcall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FakeCallReceiver extends BroadcastReceiver {

 @Override
 public void onReceive(Context context, Intent intent) {
  	 String fakeName = intent.getStringExtra("FAKENAME");
  	 String fakeNumber = intent.getStringExtra("FAKENUMBER");

    Intent fakecall = new Intent(context.getApplicationContext(), XiaomiActivity.class);
    // Required because a receiver's Context is not an Activity.
    fakecall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    fakecall.putExtra("myfakename", fakeName);
    fakecall.putExtra("myfakenumber", fakeNumber);
    context.startActivity(fakecall);
 }
}
