/*
 * Lists the scheduled calls and messages stored through DBHelper and deletes them after a
 * confirmation dialog. onCreate loads an ad, reads the schedule list into scheduleListDatas and
 * hands that same list to ScheduleCallAdapter. A long press on a row asks to delete that entry,
 * and the delete button asks to delete all of them. Either confirmation reloads the list in place
 * and refreshes the adapter.
 */
package com.sydanex.prankcall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class ScheduleActivity extends Activity {
    ListView lv;
    LinearLayout BackLayout;
    DBHelper db;
    ScheduleCallAdapter scheduleCallAdapter;
    Vibrator vibrator;
    AdRequest adRequest;
    /**
     * Shared with the adapter; it is refilled in place, never replaced, so the adapter keeps
     * seeing the current rows.
     */
    ArrayList<ScheduleListData> scheduleListDatas = new ArrayList<ScheduleListData>();
    ImageView btndelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure during setup is printed, and the screen keeps whatever was set up before it.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_schedule);
            db = new DBHelper(getApplicationContext());

            AdView mAdView = (AdView) findViewById(R.id.adView);

            adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            btndelete = (ImageView) findViewById(R.id.btndelete);
            lv = (ListView) findViewById(R.id.lv);

            BackLayout = (LinearLayout) findViewById(R.id.BackLayout);
            scheduleListDatas = db.getScheduleCallList();
            scheduleCallAdapter = new ScheduleCallAdapter(getApplicationContext(), R.layout.list_item_schedule_call, scheduleListDatas);
            lv.setAdapter(scheduleCallAdapter);

            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                               int pos, long id) {


                    // A short 20 ms buzz confirms the long press; the row's database id, not its
                    // position, is passed to the dialog.
                    vibrator.vibrate(20);
                    initiateDeletePopupWindow(scheduleListDatas.get(pos).getId(), 1);
                    return false;
                }

            });

            BackLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            btndelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Status 0 means delete all, so the id argument is not used.
                    initiateDeletePopupWindow(0, 0);

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Status 1 deletes the entry with scheduleid and any other value deletes every entry; the
     * dialog text is changed only for 0, otherwise the layout's own text shows.
     */
    private void initiateDeletePopupWindow(final int scheduleid, final int status) {

        try {

            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_delete_schedule_call);
            // Touching outside the dialog dismisses it without deleting anything.
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            TextView textView = (TextView) dialog.findViewById(R.id.textView);

            TextView Cancel = (TextView) dialog.findViewById(R.id.Cancel);
            TextView btnok = (TextView) dialog.findViewById(R.id.btnok);

            if (status == 0) {
                textView.setText("Delete all ?");
            }

            btnok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (status == 1) {
                        db.deleteScheduleCallEntry(scheduleid);
                    } else {
                        db.deleteAllScheduleCallEntry();
                    }
                    // Clearing and refilling the list the adapter already holds, then notifying
                    // it, redraws the rows; assigning a new list would leave the adapter on the
                    // old one.
                    scheduleListDatas.clear();
                    scheduleListDatas.addAll(db.getScheduleCallList());
                    scheduleCallAdapter.notifyDataSetChanged();
                    dialog.dismiss();
                }
            });
            Cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
