/*
 * Collects a caller's name, number and delay from the launcher form and stores them as a scheduled
 * "call" row through DBHelper. It also writes the user's choices into the shared preferences that
 * DBHelper and the call screens read: the phone style under selectedlayout and the photo path
 * under imageuri. onCreate starts BackgroundService, seeds the option lists once, and sets a
 * default talk time before wiring the views. The photo picker's answer comes back through
 * onActivityResult, matched by request code 1.
 */
package com.sydanex.prankcall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Launcher screen: picks the phone style, the caller and the photo, schedules the call and opens
 * the settings and the scheduled calls. It starts BackgroundService, which rings the calls.
 */
public class MainActivity extends Activity {
    /**
     * One row per call screen. layoutNumbers holds the selectedlayout value by which
     * DBHelper.checkFakeCallTime opens the screen of the same row.
     */
    String[] phoneNames = {"Samsung S6", "Xiaomi", "Note 4", "Moto G", "Samsung S5", "Google Nexus", "LG G2",
            "Samsung S3", "Sony L36", "Sony", "Samsung 4.0", "Samsung 2.3", "Samsung 2.2", "Samsung 5360", "HTC",
            "Android 2.3", "Android 2.2"};
    /**
     * This array runs parallel to phoneNames and phoneImages, so all three must keep the same
     * length and order. Position 15 ("Android 2.3") stores 17 and position 16 stores 18, because
     * the values 15 and 16 are skipped.
     */
    int[] layoutNumbers = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 17, 18};
    /**
     * The drawables follow the order of phoneNames, since PhoneListAdapter receives both arrays
     * and pairs them by index.
     */
    int[] phoneImages = {R.drawable.phone_samsung_s6, R.drawable.phone_xiaomi, R.drawable.phone_note4,
            R.drawable.phone_moto_g, R.drawable.phone_samsung_s5, R.drawable.phone_nexus, R.drawable.phone_lg_g2,
            R.drawable.phone_samsung_s3, R.drawable.phone_sony_l36, R.drawable.phone_sony, R.drawable.phone_samsung40,
            R.drawable.phone_samsung23, R.drawable.phone_samsung22, R.drawable.phone_samsung5360, R.drawable.phone_htc,
            R.drawable.phone_android23, R.drawable.phone_android22};
    EditText nameEdit, numberEdit, delayEdit;
    TextView chosenPhone;
    SharedPreferences sharedpreferences;
    /**
     * Serves both as the database helper and as the holder of the preference key names
     * (mypreference, talktime, selectedlayout and the rest).
     */
    DBHelper db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        db = new DBHelper(getApplicationContext());
        // The file name comes from DBHelper, so this screen, the settings and the call screens all
        // read and write one preferences file.
        sharedpreferences = getSharedPreferences(db.mypreference, Context.MODE_PRIVATE);
        // Runs on every onCreate; Android hands a start command to an already running service
        // instead of creating a second instance.
        startService(new Intent(this, BackgroundService.class));

        // The settings' Repeat and Talk time lists offer these; they parse each as an integer.
        if (db.getRepeatCount() == 0) {
            // Only the repeat list is checked, so the talk time rows are seeded in the same pass
            // and never on their own. Later launches find rows and add no duplicates.
            for (String minutes : new String[]{"1", "2", "5", "10"})
                db.addRepeatDuration(minutes);
            for (String seconds : new String[]{"15", "30", "60", "120"})
                db.addTalktimeDuration(seconds);
        }
        // The same default talk time that the settings screen stores on its first open.
        if (!sharedpreferences.contains(db.talktime))
            sharedpreferences.edit().putInt(db.talktime, 15).commit();

        nameEdit = (EditText) findViewById(R.id.nameEdit);
        numberEdit = (EditText) findViewById(R.id.numberEdit);
        delayEdit = (EditText) findViewById(R.id.delayEdit);
        chosenPhone = (TextView) findViewById(R.id.chosenPhone);
        ListView phoneList = (ListView) findViewById(R.id.phoneList);
        phoneList.setAdapter(new PhoneListAdapter(this, R.layout.list_item_phone, phoneImages, phoneNames));
        // Called before any click so the label reflects the stored choice; with nothing stored
        // yet, the default 0 shows "Phone: Samsung S6".
        showChosenPhone();

        phoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the layout number rather than the row position, so tapping the last row
                // saves 18. commit writes synchronously, so showChosenPhone reads the new value
                // right away.
                sharedpreferences.edit().putInt(db.selectedlayout, layoutNumbers[position]).commit();
                showChosenPhone();
            }
        });
        findViewById(R.id.photoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is the value onActivityResult checks before it saves the picked
                // photo.
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
            }
        });
        findViewById(R.id.scheduleButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scheduleCall();
            }
        });
        findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, MoreSettingActivity.class));
            }
        });
        findViewById(R.id.scheduledCallsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ScheduleActivity.class));
            }
        });
    }

    private void showChosenPhone() {
        // The default of 0 matches the first row. A stored value that no row carries leaves the
        // label text unchanged.
        int chosen = sharedpreferences.getInt(db.selectedlayout, 0);
        for (int i = 0; i < layoutNumbers.length; i++) {
            if (layoutNumbers[i] == chosen)
                chosenPhone.setText("Phone: " + phoneNames[i]);
        }
    }

    /**
     * Stores the call to ring delay seconds from now, in the "dd/MM/yyyy H:m:s" form that
     * checkFakeCallTime parses. With Private number ON the caller shows as "Private number".
     */
    private void scheduleCall() {
        // Trimming makes a whitespace-only field count as empty, so " " is rejected like "".
        String name = nameEdit.getText().toString().trim();
        String number = numberEdit.getText().toString().trim();
        String delay = delayEdit.getText().toString().trim();
        if (name.equals("") || number.equals("") || delay.equals("")) {
            Toast.makeText(getApplicationContext(), "Enter the name, the number and the delay", Toast.LENGTH_SHORT).show();
            return;
        }
        // The number is replaced only after validation, so an empty number field is still refused
        // in private mode.
        if (sharedpreferences.getString(db.privatemode, "OFF").equalsIgnoreCase("ON"))
            number = "Private number";
        // The pattern does not zero-pad, so 9:05:03 is written as "9:5:3". checkFakeCallTime must
        // parse the same pattern for the times to compare.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy H:m:s");
        Calendar now = Calendar.getInstance();
        String currenttime = sdf.format(now.getTime());
        // Calendar carries overflow into the larger fields: a delay of 5 at 10:0:58 gives 10:1:3.
        // A delay that is not an integer throws NumberFormatException here.
        now.add(Calendar.SECOND, Integer.parseInt(delay));
        // The current time is stored first and the due time second. The type "call" matters
        // because checkFakeCallTime leaves "message" rows unrung.
        db.addScheduleCall(name, number, currenttime, sdf.format(now.getTime()), "call");
        Toast.makeText(getApplicationContext(), "Call scheduled in " + delay + " s", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The call screens show the picture stored under imageuri.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            try {
                // The content URI is turned into a file path, and the path is what gets stored. A
                // failure here, including a missing result intent, lands in the catch and shows
                // the toast.
                String path = MoreSettingActivity.getRealPathFromUri(this, data.getData());
                sharedpreferences.edit().putString(db.imageuri, path).commit();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Error in selecting file", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
