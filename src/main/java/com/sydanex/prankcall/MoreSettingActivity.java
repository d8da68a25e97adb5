/*
 * Settings screen that shows and edits private mode, vibrate, ringtone, repeat interval and count,
 * and talk time, all kept as keys in one SharedPreferences file that onCreate seeds with defaults
 * and reads back to fill the labels. Each row's click handler writes its key with commit and
 * updates its label right away. The ringtone row loads an interstitial ad, and the ad's closed or
 * failed callback opens a music picker dialog built from a MediaStore query and played through one
 * MediaPlayer. The repeat and talk time rows open a list dialog filled from DBHelper; it can lead
 * to a custom value dialog and, for repeat interval, on to a repeat count dialog. On API 23 and
 * above, onCreate requests runtime permissions until onRequestPermissionsResult stores "status" as
 * "true".
 */
package com.sydanex.prankcall;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity that owns every settings dialog; the field repeattext carries the chosen interval text
 * from the interval dialog to the count dialog, and mMediaPlayer is replaced each time the music
 * picker opens.
 */
public class MoreSettingActivity extends Activity
{
    LinearLayout PrivateNumberLayout,VibrateLayout,RingtoneLayout,RepeatLayout,TalktimeLayout,BackLayout;
    TextView privateOnText,vibrateText,ringtoneText,repeatTextView,talktimeText;
    ImageView privatemodeimg,vibrateimg;
    SharedPreferences sharedpreferences;
    /**
     * Apart from repeattext, these strings are preference key names (mypreference is the file
     * name), so renaming one makes values saved under the old key unreachable.
     */
    public String repeattext="",mypreference = "fakecall", imageuri = "imageuri",audiouri="audiouri",privatemode="privatemode",
            vibratemode="vibratemode",repeatinterval="repeatinterval",repeatcount="repeatcount",talktime="talktime", ringtonename="ringtonename";
    InterstitialAd interstitial;
    AdRequest adRequest;

    private MediaPlayer mMediaPlayer;
    /**
     * Parallel arrays filled from the same cursor row by row, so index i in mMusicList is the
     * display name for the file path at index i in mMusicPath.
     */
    private String[] mMusicList;
    private String[] mMusicPath;
    /**
     * Set to 2101 by the ringtone row; the ad listener opens the music picker only when it holds
     * that value.
     */
    int itemId=0;
    DBHelper db;

    /**
     * Looks up the DATA column for a content Uri through managedQuery and returns the first row's
     * value, a file path that onActivityResult wraps in a Uri to get the file name; a cursor with
     * no rows or a null cursor throws, and the caller catches that.
     */
    public static String getRealPathFromUri(Activity context, Uri contentUri)
    {
        Cursor cursor = context.managedQuery(contentUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Request code passed to requestPermissions in onCreate and matched in
     * onRequestPermissionsResult; the two must stay equal or the result falls to the default
     * branch.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    /**
     * Permissions not yet granted, built by addPermission and passed to requestPermissions.
     */
    List<String> permissionsList;
    /**
     * Readable labels of permissions for which addPermission returned false.
     */
    List<String> permissionsNeeded;
    /**
     * Copy of the stored "status" preference; permissions are requested only while it reads
     * "false".
     */
    private String flag;

    /**
     * TargetApi lets requestPermissions be called here; that call is reached only behind the
     * SDK_INT >= 23 check below.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_more_setting);
            permissionsList = new ArrayList<>();
            permissionsNeeded = new ArrayList<>();
            // Every read and write in this class goes through this one preferences file, so other
            // screens that read the same keys see these values.
            sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);

            AdView mAdView = (AdView) findViewById(R.id.adView);
            adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            // The interstitial is only created here; it is not loaded until the ringtone row is
            // tapped.
            interstitial = new InterstitialAd(MoreSettingActivity.this);
            interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            db=new DBHelper(getApplicationContext());

            PrivateNumberLayout=(LinearLayout)findViewById(R.id.PrivateNumberLayout);
            VibrateLayout=(LinearLayout)findViewById(R.id.VibrateLayout);
            RingtoneLayout=(LinearLayout)findViewById(R.id.RingtoneLayout);
            RepeatLayout=(LinearLayout)findViewById(R.id.RepeatLayout);
            TalktimeLayout=(LinearLayout)findViewById(R.id.TalktimeLayout);
            BackLayout=(LinearLayout)findViewById(R.id.BackLayout);

            privateOnText=(TextView)findViewById(R.id.privateOnText);
            vibrateText=(TextView)findViewById(R.id.vibrateText);
            ringtoneText=(TextView)findViewById(R.id.ringtoneText);
            talktimeText=(TextView)findViewById(R.id.talktimeText);
            repeatTextView=(TextView)findViewById(R.id.repeatTextView);

            privatemodeimg=(ImageView)findViewById(R.id.privatemodeimg);
            vibrateimg=(ImageView)findViewById(R.id.vibrateimg);

            // Ad callbacks drive the ringtone flow: a loaded ad is shown, and the music picker
            // opens when that ad is closed or when loading fails, so the picker still appears
            // without an ad.
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    displayInterstitial();
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Any load failure counts as done for the ringtone flow, so the user is not
                    // left waiting on the ad.
                    if(itemId==2101)
                    {
                        initiateVoicePopupWindow();
                    }
                }
                @Override
                public void onAdOpened() {
                }
                @Override
                public void onAdLeftApplication() {

                }
                @Override
                public void onAdClosed() {
                    if(itemId==2101)
                    {
                        initiateVoicePopupWindow();
                    }
                }
            });
            // On first run the key is missing, so OFF is stored and the label and icon keep their
            // layout defaults; later runs switch them to ON only when the stored value is ON,
            // ignoring case.
            if(!sharedpreferences.contains(privatemode)){
                Editor editor=sharedpreferences.edit();
                editor.putString(privatemode,"OFF");
                editor.commit();
            }
            else {
                if(sharedpreferences.getString(privatemode,"OFF").equalsIgnoreCase("ON")){
                    privateOnText.setText("ON");
                    privatemodeimg.setBackgroundResource(R.drawable.ico_private_on);
                }
            }
            // Same first-run seeding and ON check as private mode, for vibrate.
            if(!sharedpreferences.contains(vibratemode)){
                Editor editor=sharedpreferences.edit();
                editor.putString(vibratemode,"OFF");
                editor.commit();
            }
            else {
                if(sharedpreferences.getString(vibratemode,"OFF").equalsIgnoreCase("ON")){
                    vibrateText.setText("ON");
                    vibrateimg.setBackgroundResource(R.drawable.ico_viber_on);
                }
            }
            // A repeat interval of 0 means no repeat; the repeat label below stays blank while the
            // stored interval is 0.
            if(!sharedpreferences.contains(repeatinterval)){
                Editor editor=sharedpreferences.edit();
                editor.putInt(repeatinterval,0);
                editor.commit();
            }
            // Talk time defaults to 15, shown as "15s " by the block below.
            if(!sharedpreferences.contains(talktime)){
                Editor editor=sharedpreferences.edit();
                editor.putInt(talktime,15);
                editor.commit();
            }
            // The name is shown only when it is non-empty; the music picker's NoVoice option
            // stores an empty name, so clearing the ringtone also blanks this label on the next
            // visit.
            if(sharedpreferences.contains(ringtonename)){
                if(!sharedpreferences.getString(ringtonename,"").equalsIgnoreCase("")) {
                    try {
                        ringtoneText.setText(sharedpreferences.getString(ringtonename, ""));
                    }catch (Exception ex){ex.printStackTrace();}
                }
            }
            else{ringtoneText.setText("");}
            // Built from two keys, for example repeatcount 3 and repeatinterval 5 give "3 times, 5
            // min"; a missing repeatcount reads as 0.
            if(sharedpreferences.contains(repeatinterval)){
                try {
                    if(sharedpreferences.getInt(repeatinterval,0)>0) {
                        try {
                            repeatTextView.setText(sharedpreferences.getInt(repeatcount,0)+" times, "+sharedpreferences.getInt(repeatinterval,0)+" min");
                        }
                        catch (Exception ex){ex.printStackTrace();repeatTextView.setText("");}
                    }
                }
                catch (Exception e){e.printStackTrace();}
            }
            else{repeatTextView.setText("");}
            // Talk time is shown with a trailing "s ", for example 15 becomes "15s "; a value of 0
            // or less leaves the layout's text as it is.
            if(sharedpreferences.contains(talktime)){
                try {
                    if(sharedpreferences.getInt(talktime,0)>0) {
                        try {
                            talktimeText.setText(sharedpreferences.getInt(talktime,0)+"s ");
                        }
                        catch (Exception ex){ex.printStackTrace();talktimeText.setText("15s");}
                    }
                }
                catch (Exception e){e.printStackTrace();}
            }
            else{repeatTextView.setText("");}

            BackLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            PrivateNumberLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles by reading the stored value rather than the label, so the icon, the
                    // label and the preference are all set from that one stored state.
                    if(sharedpreferences.getString(privatemode,"OFF").equalsIgnoreCase("OFF")){
                        privatemodeimg.setBackgroundResource(R.drawable.ico_private_on);
                        privateOnText.setText("ON");
                        Editor editor = sharedpreferences.edit();
                        editor.putString(privatemode, "ON");
                        editor.commit();
                    }
                    else {
                        privatemodeimg.setBackgroundResource(R.drawable.ico_private_off);
                        privateOnText.setText("OFF");
                        Editor editor = sharedpreferences.edit();
                        editor.putString(privatemode, "OFF");
                        editor.commit();
                    }
                }
            });
            VibrateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same read-then-flip toggle as private mode, for vibrate.
                    if(sharedpreferences.getString(vibratemode,"OFF").equalsIgnoreCase("OFF")){
                        vibrateimg.setBackgroundResource(R.drawable.ico_viber_on);
                        vibrateText.setText("ON");
                        Editor editor = sharedpreferences.edit();
                        editor.putString(vibratemode, "ON");
                        editor.commit();
                    }
                    else {
                        vibrateimg.setBackgroundResource(R.drawable.ico_viber_off);
                        vibrateText.setText("OFF");
                        Editor editor = sharedpreferences.edit();
                        editor.putString(vibratemode, "OFF");
                        editor.commit();
                    }
                }
            });
            RingtoneLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The audio picker opens once the interstitial closes or fails to load
                    interstitial.loadAd(adRequest);
                    // The listener above checks this value when the ad finishes, so it must be set
                    // on every ringtone tap; it is not cleared after use.
                    itemId=2101;
                }
            });
            RepeatLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Status 0 opens the repeat interval list, which leads on to the repeat count
                    // list.
                    initiatePopupWindow(0);
                }
            });
            TalktimeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Status 1 opens the talk time list, whose choice is stored in seconds.
                    initiatePopupWindow(1);
                }
            });

            SharedPreferences sharedPreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
            // "status" is written as "true" only when every permission checked in
            // onRequestPermissionsResult is granted; a missing key counts as "false", so the
            // request repeats on each visit until then.
            flag = sharedPreferences.getString("status", null);
            if(flag == null)
                flag = "false";
            // Runtime permission checks and requests exist from API 23, so older versions skip
            // this block.
            if (Build.VERSION.SDK_INT >= 23)
            {
                try{
                    // Each call adds the permission to permissionsList when it is not granted, and
                    // a false return records its label, which happens when it is not granted and
                    // no rationale is due.
                    if (!addPermission(permissionsList, Manifest.permission.VIBRATE))
                        permissionsNeeded.add("VIBRATE");

                    if (!addPermission(permissionsList, Manifest.permission.WAKE_LOCK))
                        permissionsNeeded.add("WAKE LOCK");

                    if (!addPermission(permissionsList, Manifest.permission.ACCESS_NETWORK_STATE))
                        permissionsNeeded.add("ACCESS NETWORK STATE");

                    if (!addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE))
                        permissionsNeeded.add("READ EXTERNAL STORAGE");

                    if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        permissionsNeeded.add("WRITE EXTERNAL STORAGE");

                    if (!addPermission(permissionsList, Manifest.permission.MODIFY_AUDIO_SETTINGS))
                        permissionsNeeded.add("MODIFY AUDIO SETTINGS");

                    // The request is sent with whatever addPermission left in permissionsList.
                    if(flag.equals("false"))
                        requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                }
                catch (Exception ex){ex.printStackTrace();}
            }

        }
        catch (Exception e){e.printStackTrace();}
    }

    /**
     * Shows the interstitial only when the ad reports it has loaded; onAdLoaded calls this, so it
     * shows once loading completes.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled results change nothing.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
               try {
                   Uri uri = data.getData();
                   // The DATA path is parsed as a Uri only to read its path back into a File,
                   // whose getName gives the last path segment, for example a path ending in
                   // "/tone.mp3" gives "tone.mp3".
                   Uri fileUri = Uri.parse(getRealPathFromUri(MoreSettingActivity.this, uri));
                   File sourceFile = new File(fileUri.getPath());
                   ringtoneText.setText(sourceFile.getName());

                   Editor editor = sharedpreferences.edit();
                   editor.putString(audiouri, getRealPathFromURI(getApplicationContext(), uri));
                   editor.putString(ringtonename,sourceFile.getName());
                   editor.commit();
               }catch (Exception ex){ex.printStackTrace(); Toast.makeText(getApplicationContext(),"Error in selecting file",Toast.LENGTH_SHORT).show();}
            }
        }
    }

    /**
     * Builds the full-screen music picker: a list of device music, a row that clears the ringtone,
     * and a save row that stores the last played item; touches outside do not close it.
     */
    private void initiateVoicePopupWindow() {
        try {
            final Dialog dialog = new Dialog(MoreSettingActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_audiopicker);
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

            ListView listView = (ListView)dialog.findViewById(R.id.listView);
            TextView NoVoiceText = (TextView)dialog.findViewById(R.id.NoVoice);
            final RelativeLayout voicelistBtnLayout = (RelativeLayout)dialog.findViewById(R.id.voicelistBtnLayout);
            // A fresh player per dialog, because the dismiss listener below releases the previous
            // one and a released MediaPlayer cannot be reused.
            mMediaPlayer = new MediaPlayer();
            // However the picker closes (save, NoVoice or back), its player is released with it.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mMediaPlayer.release();
                }
            });
            ContentResolver resolver = getContentResolver();
            // Asks for display name and file path of external audio rows flagged as music, ordered
            // by title ignoring case; a null cursor throws below and the outer catch ends the
            // method, so no dialog is shown.
            Cursor cursor = resolver.query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] { android.provider.MediaStore.Audio.Media.DISPLAY_NAME,
                            android.provider.MediaStore.Audio.Media.DATA }, android.provider.MediaStore.Audio.Media.IS_MUSIC + " != 0", null,
                    "LOWER(" + MediaStore.Audio.Media.TITLE + ") ASC");
            // Arrays are sized from the row count, so the loop fills every slot and the adapter
            // shows exactly the returned rows; with zero rows both arrays are empty and the list
            // shows nothing.
            mMusicList = new String[cursor.getCount()];
            mMusicPath = new String[cursor.getCount()];

            int i = 0;
            if (cursor.moveToFirst()) {
                do {
                    mMusicList[i] = cursor.getString(0);
                    mMusicPath[i] = cursor.getString(1);
                    Log.e("Hello","audio path: "+cursor.getString(1));
                    i++;
                } while (cursor.moveToNext());
            }
            cursor.close();
            // One-element array so the anonymous click handlers can update and read the selected
            // index; a plain local variable would have to stay final.
            final int[] selectedPos = {0};
            listView.setAdapter(new ArrayAdapter<String>(MoreSettingActivity.this, android.R.layout.simple_list_item_1, mMusicList));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
                try {
                    // The index is stored only after playback starts, so if playSong throws, the
                    // previous selection stays and the save row is not revealed.
                    playSong(mMusicPath[position]);
                    selectedPos[0] = position;
                    voicelistBtnLayout.setVisibility(View.VISIBLE);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                }
            });
            NoVoiceText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Playback is stopped before the dialog closes; the dismiss listener then
                        // releases the player.
                        if (mMediaPlayer.isPlaying()) {
                            mMediaPlayer.stop();
                            mMediaPlayer.reset();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Empty strings mean no custom ringtone; onCreate shows no name for an empty
                    // ringtonename.
                    Editor editor = sharedpreferences.edit();
                    editor.putString(audiouri, "");
                    editor.putString(ringtonename, "");
                    editor.commit();

                    dialog.dismiss();
                }
            });

            voicelistBtnLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Editor editor = sharedpreferences.edit();
                    try {
                        // Each lookup is guarded on its own: with an empty list, index 0 is out of
                        // bounds and the key is stored as an empty string instead.
                        editor.putString(audiouri, mMusicPath[selectedPos[0]]);
                    } catch (Exception e) {
                        editor.putString(audiouri, "");
                    }
                    try {
                        editor.putString(ringtonename, mMusicList[selectedPos[0]]);
                    } catch (Exception e) {
                        editor.putString(ringtonename, "");
                    }
                    editor.commit();

                    try {
                        // The label takes the same name that was just saved, or blank if the index
                        // was out of range.
                        ringtoneText.setText(mMusicList[selectedPos[0]]);
                    } catch (Exception e) {
                        ringtoneText.setText("");
                    }

                    try {
                        if (mMediaPlayer.isPlaying()) {
                            mMediaPlayer.stop();
                            mMediaPlayer.reset();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * reset puts the player back in the idle state that setDataSource needs, so a second tap on
     * another item can load a new file; prepare is synchronous, so start runs only once the file
     * is ready.
     */
    private void playSong(String path) throws IllegalArgumentException,
            IllegalStateException, IOException {
        Log.e("hello",  "path: "+path);
        mMediaPlayer.reset();
        mMediaPlayer.setDataSource(path);
        mMediaPlayer.prepare();
        mMediaPlayer.start();
    }

    /**
     * Same DATA column lookup as getRealPathFromUri, but through a CursorLoader whose
     * loadInBackground is called directly, so the query runs on the calling thread.
     */
    private String getRealPathFromURI(Context context, Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Status picks the list: 0 is "None" plus repeat intervals from DBHelper, 1 is talk times from
     * DBHelper, and 2 is the fixed repeat counts 2, 3, 5, 7 and 10 with the custom row hidden; the
     * same status is passed to ListAdapter and to the click handler.
     */
    private void initiatePopupWindow(final int status) {
        try {
            final Dialog dialog = new Dialog(MoreSettingActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_repeat);
            dialog.setCanceledOnTouchOutside(true);

            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            ListView popuplv=(ListView)dialog.findViewById(R.id.popuplv);
            TextView textView=(TextView)dialog.findViewById(R.id.textView);
            TextView custom=(TextView)dialog.findViewById(R.id.Custom);

            final List<String> finalList=new ArrayList<>();
            custom.setVisibility(View.VISIBLE);
            if(status==0) {
                textView.setText("Repeat Interval time");
                // "None" sits at position 0, so the click handler treats position 0 as no repeat
                // and every later position as a minute value.
                finalList.add("None");
                finalList.addAll(db.getRepeatIntervals());
            }
            else if(status==1){
                textView.setText("Talk time");
                finalList.addAll(db.getTalktimeIntervals());
            }
            else if(status==2){
                custom.setVisibility(View.GONE);
                textView.setText("Repeat Count");
                finalList.add("2"); finalList.add("3"); finalList.add("5"); finalList.add("7"); finalList.add("10");
            }

            // List entries are parsed with Integer.parseInt when clicked, so every DBHelper entry
            // must be a plain integer string.
            ListAdapter adapter=new ListAdapter(getApplicationContext(), R.layout.list_item_popup,finalList,status);
            popuplv.setAdapter(adapter);

            popuplv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if(status==0){
                        Editor editor = sharedpreferences.edit();
                        // Saved before opening the count list, because that list builds its label
                        // from repeattext, for example interval "10" then count "3" shows "3
                        // times, 10 min".
                        repeattext=finalList.get(position);
                        if(position>0) {
                            // A real interval opens the count dialog right away; this dialog is
                            // dismissed after the interval is committed.
                            initiatePopupWindow(2);
                            editor.putInt(repeatinterval, Integer.parseInt(finalList.get(position)));
                        }
                        else {
                            // Choosing "None" stores 0 and blanks the label without asking for a
                            // count.
                            repeatTextView.setText("");
                            editor.putInt(repeatinterval, 0);
                        }
                        editor.commit();
                        dialog.dismiss();
                    }
                    else if(status==1){
                        Editor editor = sharedpreferences.edit();
                        editor.putInt(talktime,Integer.parseInt(finalList.get(position)));
                        editor.commit();
                        // Talk time is stored as an int and shown with " s", for example "30"
                        // gives 30 and "30 s".
                        talktimeText.setText(finalList.get(position)+" s");
                        dialog.dismiss();
                    }
                    else if(status==2){
                        Editor editor = sharedpreferences.edit();
                        editor.putInt(repeatcount, Integer.parseInt(finalList.get(position)));
                        editor.commit();
                        repeatTextView.setText(finalList.get(position)+" times, "+repeattext+" min");
                        dialog.dismiss();
                    }
                }
            });

            // The custom row is hidden for status 2, so the custom dialog only receives 0
            // (interval in minutes) or 1 (talk time in seconds).
            custom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    initiateCustomPopupWindow(status);
                }
            });
            dialog.show();
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Lets the user type a value instead of picking from the list; the status chooses both the
     * unit label and the key written on Set.
     */
    private void initiateCustomPopupWindow(final int status) {
        try {
            final Dialog dialog = new Dialog(MoreSettingActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_custom_interval);
            dialog.setCanceledOnTouchOutside(true);

            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            TextView textView=(TextView)dialog.findViewById(R.id.textView);
            TextView minstext=(TextView)dialog.findViewById(R.id.mins);
            TextView cancelText=(TextView)dialog.findViewById(R.id.Cancel);
            TextView setText=(TextView)dialog.findViewById(R.id.Set);
            final EditText value=(EditText)dialog.findViewById(R.id.value);

            if(status==0) {
                textView.setText("Repeat Interval time");
                minstext.setText("mins");
            }
            else{
                textView.setText("Talk Time");
                minstext.setText("s");
            }

            setText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For an interval, the typed text also becomes repeattext, and the count list
                    // opens next, so a typed "12" followed by count 5 shows "5 times, 12 min".
                    if(status==0){
                        try {
                            Editor editor = sharedpreferences.edit();
                            // Text that does not parse as an int throws here, so nothing is stored
                            // and repeattext keeps its previous value.
                            editor.putInt(repeatinterval, Integer.parseInt(value.getText().toString()));
                            editor.commit();
                            repeattext=value.getText().toString();
                        }catch (Exception e){e.printStackTrace();}
                        dialog.dismiss();
                        initiatePopupWindow(2);
                    }
                    else{
                        try {
                            Editor editor = sharedpreferences.edit();
                            // A value that does not parse is not stored; the label below is still
                            // set from the typed text.
                            editor.putInt(talktime,Integer.parseInt(value.getText().toString()));
                            editor.commit();
                        }catch (Exception e){e.printStackTrace();}
                        talktimeText.setText(value.getText().toString()+" s");
                        dialog.dismiss();
                    }
                }
            });
            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            if (!shouldShowRequestPermissionRationale(permission))
                return false;
        }
        else {
            if (permissionsList.contains(permission)) {
                permissionsList.remove(permission);
            }
        }
        return true;
    }


    /**
     * For the request code used in onCreate, builds a map of eleven permissions preset to granted,
     * overwrites it with the actual results, and stores "status" as "true" only if all eleven are
     * granted, which stops onCreate from requesting again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {

                // Presetting to granted means any permission that was not part of this request
                // counts as granted in the check below.
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.DISABLE_KEYGUARD, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_NETWORK_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_CONTACTS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WAKE_LOCK, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.VIBRATE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.MODIFY_AUDIO_SETTINGS, PackageManager.PERMISSION_GRANTED);

                // Results come back as parallel arrays, so grantResults[i] belongs to
                // permissions[i]; an empty result leaves every entry at its preset value.
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                if (perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                 && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                 && perms.get(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED
                 && perms.get(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED
                 && perms.get(Manifest.permission.DISABLE_KEYGUARD) == PackageManager.PERMISSION_GRANTED
                 && perms.get(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
                 && perms.get(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                 && perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                 && perms.get(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED
                 && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                 && perms.get(Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED)
                {
                    // Storing "true" stops the request in onCreate on later visits.
                    SharedPreferences.Editor editor = getSharedPreferences(mypreference, Context.MODE_PRIVATE).edit();
                    editor.putString("status", "true");
                    editor.apply();
                    editor.commit();
                }
                else
                {
                    // Storing "false" keeps onCreate requesting the permissions on each visit.
                    SharedPreferences.Editor editor = getSharedPreferences(mypreference, Context.MODE_PRIVATE).edit();
                    editor.putString("status", "false");
                    editor.apply();
                    editor.commit();
                }
            }
            break;
            default:
                // Other request codes go to the Activity's default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
