/*
 * Stores scheduled fake calls and two lists of duration labels in a local SQLite database, and
 * turns pending schedule rows into a full-screen incoming-call activity. Settings come from the
 * "fakecall" SharedPreferences file under the key names held in the public String fields. Rows are
 * added with addScheduleCall and listed by getScheduleCallList. Each call of checkFakeCallTime
 * moves every pending row one step: first ring, a tick towards a repeat, a repeat ring, or
 * retirement through the Due column. Repeat timing counts calls rather than reading the clock, so
 * intervals are measured in seconds only when checkFakeCallTime runs once per second.
 */
package com.sydanex.prankcall;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * As a SQLiteOpenHelper, Android runs onCreate the first time the "FakeCall" database is opened
 * and onUpgrade when DATABASE_VERSION is higher than the stored version.
 */
public class DBHelper extends SQLiteOpenHelper {
	
    /**
     * Name of the SharedPreferences file opened in the constructor and again in checkFakeCallTime;
     * the fields below hold key names inside that file, not the stored values.
     */
    public String mypreference = "fakecall";
    public String imageuri = "imageuri";                            //Path of stored image
    public String audiouri = "audiouri";                            //Path of stored audio
    public String selectedlayout = "selectedlayout";                //Store Selected layout position
    public String privatemode = "privatemode";                      //Store if "Incognito Mode" is selected
    public String vibratemode = "vibratemode";                      //Store if "Vibration Mode" is selected
    public String repeatinterval = "repeatinterval";                //Store selected "Repeat Interval"
    public String repeatcount = "repeatcount";                      //Store selected "Repeat Count"
    public String talktime = "talktime";                            //Store selected "Talktime"
    public String ringtonename = "ringtonename";                    //Store selected "Ringtone Name"
    public String fakecallname = "fakecallname";                    //Store selected "Fake Call Name"
    public String fakecallnumber = "fakecallnumber";                //Store selected "Fake Call Number"
    /**
     * checkFakeCallTime writes 1 under this key each time it launches a call screen.
     */
    public String currentrunnning = "currentrunnning";              //To set the flag current running fake call is active or not

	/**
	 * Opened once in the constructor and fetched again at the start of each checkFakeCallTime
	 * call.
	 */
	SharedPreferences sharedpreferences;
    Context context;
	
	/**
	 * Raising this number makes onUpgrade drop and recreate all three tables, discarding every
	 * stored row.
	 */
	private static final int DATABASE_VERSION 	= 1;
	private static final String DATABASE_NAME 	= "FakeCall";
	
	// Scheduled Contacts table name
	private static final String Table_Schedule 	= "Table_Schedule";
	// Repeat Duration table name
	private static final String Table_Repeat 	= "Table_Repeat";	
	// Talktime Duration table name
	private static final String Table_Talktime 	= "Table_Talktime";

	// Table_Schedule Columns names
	private static final String SCHEDULEID 		= "Schedule_id";
	/**
	 * Read methods fetch columns by position in the order onCreate declares them (0 id, 1 name, 2
	 * number, 3 schedule time, 4 current time, 5 due, 6 count, 7 seconds, 8 type), so adding or
	 * reordering columns changes which value each index returns.
	 */
	private static final String NAME 			= "Name";
	private static final String NUMBER 			= "Number";
	private static final String SCHEDULETIME 	= "Schedule_time";
	private static final String CURRENTTIME 	= "Current_time";
	/**
	 * 0 marks a pending row; checkFakeCallTime reads only rows with 0 and writes 1 to retire a row
	 * for good.
	 */
	private static final String Due 			= "Due";
    /**
     * Number of times the row has rung so far; 0 until its first ring.
     */
    private static final String COUNT 			= "COUNT";

    /**
     * Ticks counted by checkFakeCallTime since the last ring, compared against the repeat interval
     * in seconds; reset to 1 on each ring.
     */
    private static final String SECONDS 		= "SECONDS";
    /**
     * Rows whose type equals "message" in any letter case are passed over by checkFakeCallTime.
     */
    private static final String TYPE 			= "TYPE";
	
	// Table_Repeat Column Name
	private static final String REPEATID 		= "Repeat_id";	
	/**
	 * Read back by position as column 1 in getRepeatIntervals.
	 */
	private static final String REPEATTEXT 		= "Repeat_text";
	
	// Table_Talktime Column Name
	private static final String TALKTIMEID 		= "Talktime_id";
	/**
	 * Read back by position as column 1 in getTalktimeIntervals.
	 */
	private static final String TALKTIMETEXT 	= "Talktime_text";
			
	/**
	 * SQLiteOpenHelper opens the database lazily, so onCreate runs on the first
	 * getWritableDatabase or getReadableDatabase call, not here.
	 */
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
        sharedpreferences = context.getSharedPreferences(mypreference,Context.MODE_PRIVATE);
    }


	@Override
	public void onCreate(SQLiteDatabase db) {
		// Schedule_id is declared INTEGER PRIMARY KEY, so SQLite makes it the rowid and fills it
		// on insert; both times are kept as text and parsed only when checked.
		String CREATE_TABLE_SCHEDULE	 	= "CREATE TABLE " + Table_Schedule  +	"("  
				+ SCHEDULEID 	+ " INTEGER PRIMARY KEY," 
				+ NAME 			+ " TEXT, "
				+ NUMBER 		+ " TEXT, "
				+ SCHEDULETIME 	+ " TEXT, "  
				+ CURRENTTIME 	+ " TEXT, "
				+ Due 			+ " INTEGER, "
                + COUNT 		+ " INTEGER, "
                + SECONDS 		+ " INTEGER, "
                + TYPE 			+ " TEXT "

				+ "  ) ";

		String CREATE_TABLE_REPEAT_TIME	 	= "CREATE TABLE " + Table_Repeat +	"(" 
				+ REPEATID 		+ " INTEGER PRIMARY KEY,"
				+ REPEATTEXT 	+ " TEXT "
				+ ")";
		
		String CREATE_TABLE_TALKTIME_TIME 	= "CREATE TABLE " + Table_Talktime +	"(" 
				+ TALKTIMEID 	+ " INTEGER PRIMARY KEY, "
				+ TALKTIMETEXT 	+ " TEXT "
				+ ")";		
		
		db.execSQL(CREATE_TABLE_SCHEDULE);
		db.execSQL(CREATE_TABLE_REPEAT_TIME);	
		db.execSQL(CREATE_TABLE_TALKTIME_TIME);
	}

	/**
	 * Drops all three tables, losing every scheduled call and label, then rebuilds them empty
	 * through onCreate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if exist
		db.execSQL("DROP TABLE IF EXISTS " + Table_Repeat);
		db.execSQL("DROP TABLE IF EXISTS " + Table_Talktime);		
		db.execSQL("DROP TABLE IF EXISTS " + Table_Schedule);
		//	Create tables again
		onCreate(db);

	}
			
	// Adding new Entry in Table_Schedule Table
	public void addScheduleCall(String name, String number,String currenttime, String scheduletime, String type) {

		// Argument order puts currenttime before scheduletime; scheduletime must match the pattern
		// "dd/MM/yyyy H:m:s" for checkFakeCallTime to parse it. A new row starts pending with
		// count and seconds at 0.
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(NAME, name); 	// Contact Name
		values.put(NUMBER, number); // Contact Number
		values.put(CURRENTTIME, currenttime); // Current time
		values.put(SCHEDULETIME, scheduletime); // Schedule time
		values.put(Due, 0); // Call is not due
		values.put(COUNT, 0); // Number of times the call has rung
        values.put(SECONDS, 0);
        values.put(TYPE, type);


		// Inserting Row
		db.insert(Table_Schedule, null, values);
		db.close(); 
	}

	// Adding new Repeat Duration in Table_Repeat Table
	public void addRepeatDuration(String repeat) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(REPEATTEXT, repeat); // Repeat Duration
		
		// Inserting Row
		db.insert(Table_Repeat, null, values);
		db.close(); 
	}

	// Adding new Talktime Duration in Table_Talktime Table
	public void addTalktimeDuration(String talktime) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(TALKTIMETEXT, talktime); // Talktime Duration
		
		// Inserting Row
		db.insert(Table_Talktime, null, values);
		db.close(); 
	}

	/**
	 * Counts rows in Table_Repeat; COUNT always yields one row, so an empty table gives the text
	 * "0" and a result of 0.
	 */
	public int getRepeatCount() {
		int count = 0;

		// Count Query
		String selectQuery = "SELECT COUNT("+REPEATID+") FROM " + Table_Repeat ;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// Reading the count
		if (cursor.moveToFirst()) {
			count 		= Integer.parseInt(cursor.getString(0));
		}
		cursor.close();
		return count;
	}


	/**
	 * "WHERE 1" is always true, so every row is read; the label is column 1, and an empty table
	 * gives an empty list.
	 */
	public List<String> getRepeatIntervals() {

		List<String> labels = new ArrayList<String>();

		// Select All Query
		String selectQuery = "SELECT  * FROM " + Table_Repeat + " WHERE "+1+"";		

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// Adding repeat duration to list
		if (cursor.moveToFirst()) {
			do {
				labels.add(cursor.getString(1));			
			} while (cursor.moveToNext());
		}
		cursor.close();

		return labels;
	}

	/**
	 * Same approach as getRepeatIntervals: every row of Table_Talktime, column 1, an empty list
	 * when the table is empty.
	 */
	public List<String> getTalktimeIntervals() {

		List<String> labels = new ArrayList<String>();

		// Select All Query
		String selectQuery = "SELECT  * FROM " + Table_Talktime + " WHERE " + 1 + "";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// Adding talktime duration to list
		if (cursor.moveToFirst()) {
			do {
				labels.add(cursor.getString(1));			
			} while (cursor.moveToNext());
		}
		cursor.close();

		return labels;
	}

	//Retrieve Data from Table to DisplayView
	public ArrayList<ScheduleListData> getScheduleCallList(){
        // Any exception is printed and the rows gathered up to that point are returned, so callers
        // get a partial or empty list instead of an exception.
        ArrayList<ScheduleListData> labels = new ArrayList<ScheduleListData>();
		try{			
            // Select All Query
            String selectQuery = "SELECT  * FROM " + Table_Schedule + " WHERE " + 1 ;

            // Highest id first, so the most recently inserted rows lead the list.
            selectQuery = selectQuery + " ORDER BY " + SCHEDULEID + " DESC";

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            // Adding scheduled call to list
            if (cursor.moveToFirst()) {
                do {
                    ScheduleListData scheduleListData = new ScheduleListData();
                    scheduleListData.setId(Integer.parseInt(cursor.getString(0)));
                    scheduleListData.setName(cursor.getString(1));
                    scheduleListData.setNumber(cursor.getString(2));
                    // The displayed time comes from column 4, the Current_time value given to
                    // addScheduleCall, not the scheduled time in column 3.
                    scheduleListData.setTime(cursor.getString(4));
                    scheduleListData.setType(cursor.getString(8));
                    labels.add(scheduleListData);
                } while (cursor.moveToNext());
            }
            cursor.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
        return labels;
	}
	
	// Check Scheduled Item
	public void checkFakeCallTime() {
 		// For each pending non-message row, one of four branches runs: a first ring when the
 		// current second equals the scheduled second, a repeat tick or ring when repeats are on,
 		// retirement when repeats are off after a ring, or retirement when the schedule has passed
 		// without ringing.
 		try{			
             sharedpreferences = context.getSharedPreferences(mypreference,Context.MODE_PRIVATE);
   			
   			SQLiteDatabase db = this.getWritableDatabase();
   			// Only pending rows are read; retired rows (Due = 1) are never revisited.
   			Cursor cursor 				= db.rawQuery("SELECT  * FROM " + Table_Schedule + " WHERE Due = 0 ", null);

   			if(cursor != null && cursor.moveToFirst() ){
   				do{
   					// Checking all scheduled call in database
   					// if call result is matched with current date then ring the phone
                    if(cursor.getString(8).equalsIgnoreCase("message"))
                        continue;

   					// A continue inside this do-while still evaluates moveToNext, so message rows
   					// are skipped without ending the loop.
   					Calendar schedule_time  = Calendar.getInstance();
   					SimpleDateFormat sdf 	 = new SimpleDateFormat("dd/MM/yyyy H:m:s");
   					
   					// If parsing fails, schedule_time keeps the instant it got from
   					// Calendar.getInstance().
   					try {
                        //Scheduled Call time 
   						schedule_time.setTime(sdf.parse(cursor.getString(3))) ;
   					} catch (ParseException e) {
   						e.printStackTrace();
   					}
   	
                    Calendar now            = Calendar.getInstance();

                    Date nowDate            = new Date(now.getTimeInMillis());
                    Date scheduleDate       = new Date(schedule_time.getTimeInMillis());

                    // Both instants are formatted to whole seconds with the same pattern, so equal
                    // text means the current second is the scheduled second; for example
                    // 10:00:00.400 and 10:00:00.000 both give "…10:0:0".
                    String nowText          = sdf.format(nowDate);
                    String scheduleText     = sdf.format(scheduleDate);

   			        // Seconds is column 7 and count is column 6, read as text and parsed.
   			        int seconds             = Integer.parseInt(cursor.getString(7));
   			        int count               = Integer.parseInt(cursor.getString(6));
   			        
   			        // Stored minutes become seconds plus one extra minute when set: a stored 2
   			        // gives 2*60 + 60 = 180; a stored 0 stays 0, which disables repeats.
   			        int repeat_interval     = sharedpreferences.getInt(repeatinterval, 0) * 60 ;
                    if(sharedpreferences.getInt(repeatinterval, 0) > 0)
                        repeat_interval += 60;
   			        // Defaults to 0 when unset.
   			        int repeat_count        = sharedpreferences.getInt(repeatcount, 0);

   			        // Whole minutes since the schedule, taken modulo 60: a schedule at 10:00:00
   			        // checked at 10:01:30 gives 90000/60000 = 1. A future schedule gives 0 or a
   			        // negative value, so it is never retired early.
   			        long minutes 		    = ((nowDate.getTime() - scheduleDate.getTime())/60000)%60;
                    
   					// First ring: exactly at the scheduled second and only while the row has never
   					// rung.
   					if(nowText.equalsIgnoreCase(scheduleText) && count == 0 ) {
                        
                        ContentValues values = new ContentValues();
                        values.put(COUNT, 1);
                        values.put(SECONDS,1);
                        // With repeats off, the first ring also retires the row.
                        if(repeat_interval == 0)
                            values.put(Due, 1); 
                       	// Written before the activity starts, so the next call sees count 1 and
                       	// cannot ring this row as a first ring again.
                       	db.update(Table_Schedule, values, SCHEDULEID+" = ?", new String[] {String.valueOf(cursor.getString(0)) });
                       
                       // The stored layout index picks the call screen; indexes 5, 15, 16 and any
                       // value outside 0 to 18 all open GoogleNexusActivity.
                       Intent fakecallIntent    = null;
                       if(sharedpreferences.getInt(selectedlayout, 0) == 0) 
                       {                
                            fakecallIntent      = new Intent(context, SamsungS6Activity.class);
                        }
                        else if(sharedpreferences.getInt(selectedlayout, 0) == 1)
                        {   
                             fakecallIntent      = new Intent(context, XiaomiActivity.class);
                        }
                        else if(sharedpreferences.getInt(selectedlayout, 0) == 2)
                        {   
                             fakecallIntent      = new Intent(context, Note4Activity.class);
                        }
                        else if(sharedpreferences.getInt(selectedlayout, 0) == 3)
                        {   
                             fakecallIntent      = new Intent(context, MotoGXActivity.class);
                        }
                        else if( sharedpreferences.getInt(selectedlayout, 0) == 4)
                        {
                            fakecallIntent      = new Intent(context, SamsungS5Activity.class);                
                        }
                        else if( sharedpreferences.getInt(selectedlayout, 0) == 5)
                        {
                            fakecallIntent        = new Intent(context, GoogleNexusActivity.class);
                        }
                        else if( sharedpreferences.getInt(selectedlayout, 0) == 6)
                        {
                            fakecallIntent       = new Intent(context, LGG2Activity.class);                
                        }
                        else if( sharedpreferences.getInt(selectedlayout, 0) == 7)
                        {
                            fakecallIntent      = new Intent(context, SamsungS3Activity.class);                
                        }
                        else if( sharedpreferences.getInt(selectedlayout, 0) == 8)
                        {
                            fakecallIntent     = new Intent(context, SonyL36Activity.class);
                        }
                        else if( sharedpreferences.getInt(selectedlayout, 0) == 9)
                        {
                            fakecallIntent     = new Intent(context, SonyActivity.class);
                        }
                        else if( sharedpreferences.getInt(selectedlayout, 0) == 10)
                        {
                            fakecallIntent     = new Intent(context, Samsung40Activity.class);
                        }
                        else if( sharedpreferences.getInt(selectedlayout, 0) == 11)
                        {
                            fakecallIntent     = new Intent(context, Samsung23Activity.class);
                        }
                        else if( sharedpreferences.getInt(selectedlayout, 0) == 12)
                        {
                            fakecallIntent     = new Intent(context, Samsung22Activity.class);
                        }
                        else if( sharedpreferences.getInt(selectedlayout, 0) == 13)
                        {
                            fakecallIntent     = new Intent(context, Samsung5360Activity.class);                
                        }
                        else if( sharedpreferences.getInt(selectedlayout, 0) == 14)
                        {
                            fakecallIntent     = new Intent(context, HtcActivity.class);                
                        }
                        else if( sharedpreferences.getInt(selectedlayout, 0) == 15)
                        {
                            fakecallIntent      = new Intent(context, GoogleNexusActivity.class);                
                        }
                        else if( sharedpreferences.getInt(selectedlayout, 0) == 16)
                        {
                            fakecallIntent      = new Intent(context, GoogleNexusActivity.class);                
                        }
                        else if( sharedpreferences.getInt(selectedlayout, 0) == 17)
                        {
                            fakecallIntent      = new Intent(context, Android23Activity.class);                
                        }
                        else if( sharedpreferences.getInt(selectedlayout, 0) == 18)
                        {
                            fakecallIntent      = new Intent(context, Android22Activity.class);                
                        }
                        else
                        {
                            fakecallIntent      = new Intent(context, GoogleNexusActivity.class);
                        }
                        
   						// NEW_TASK is required to start an activity from a Context that is not an
   						// Activity; the extra keys match those FakeCallReceiver sends.
   						fakecallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
   						fakecallIntent.putExtra("myfakename", cursor.getString(1));
                        fakecallIntent.putExtra("myfakenumber", cursor.getString(2));
   						context.startActivity(fakecallIntent);

                        // commit writes the flag synchronously before the loop goes on to the next
                        // row.
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putInt(currentrunnning, 1);
                        editor.commit();
   					}
   					else if(repeat_interval > 0 && count >= 1) 
   					{
   						// Seconds restarts at 1 after each ring and grows by one per call, so with
   						// an interval of 180 the next ring comes on the 180th call after the
   						// previous one.
   						if( seconds == repeat_interval ) 
   						{                       
     	                    // With a repeat count of 3, rings raise count to 2 and then 3, so the
     	                    // row rings three times in total.
     	                    count        		+= 1;
     	                    
	                        ContentValues values = new ContentValues();
                            values.put(SECONDS,1);
                            values.put(COUNT, count);
                            // The row is retired once the ring count reaches the stored repeat
                            // count. An unset count of 0 retires it after this ring.
                            if(count >= repeat_count)
                                values.put(Due, 1);
		                    db.update(Table_Schedule, values, SCHEDULEID+" = ?", new String[] {String.valueOf(cursor.getString(0)) });

	                        // Same layout-to-screen mapping as the first ring.
	                        Intent fakecallIntent    = null;
                            if(sharedpreferences.getInt(selectedlayout, 0) == 0) 
   	                        {                
                                 fakecallIntent      = new Intent(context, SamsungS6Activity.class);
                            }
                            else if(sharedpreferences.getInt(selectedlayout, 0) == 1)
                            {   
                                 fakecallIntent      = new Intent(context, XiaomiActivity.class);
                            }
                            else if(sharedpreferences.getInt(selectedlayout, 0) == 2)
                            {   
                                 fakecallIntent      = new Intent(context, Note4Activity.class);
                            }
                            else if(sharedpreferences.getInt(selectedlayout, 0) == 3)
                            {   
                                 fakecallIntent      = new Intent(context, MotoGXActivity.class);
                            }
                            else if( sharedpreferences.getInt(selectedlayout, 0) == 4)
                            {
                                fakecallIntent      = new Intent(context, SamsungS5Activity.class);                
                            }
                            else if( sharedpreferences.getInt(selectedlayout, 0) == 5)
                            {
                                fakecallIntent        = new Intent(context, GoogleNexusActivity.class);
                            }
                            else if( sharedpreferences.getInt(selectedlayout, 0) == 6)
                            {
                                fakecallIntent       = new Intent(context, LGG2Activity.class);                
                            }
                            else if( sharedpreferences.getInt(selectedlayout, 0) == 7)
                            {
                                fakecallIntent      = new Intent(context, SamsungS3Activity.class);                
                            }
                            else if( sharedpreferences.getInt(selectedlayout, 0) == 8)
                            {
                                fakecallIntent     = new Intent(context, SonyL36Activity.class);
                            }
                            else if( sharedpreferences.getInt(selectedlayout, 0) == 9)
                            {
                                fakecallIntent     = new Intent(context, SonyActivity.class);
                            }
                            else if( sharedpreferences.getInt(selectedlayout, 0) == 10)
                            {
                                fakecallIntent     = new Intent(context, Samsung40Activity.class);
                            }
                            else if( sharedpreferences.getInt(selectedlayout, 0) == 11)
                            {
                                fakecallIntent     = new Intent(context, Samsung23Activity.class);
                            }
                            else if( sharedpreferences.getInt(selectedlayout, 0) == 12)
                            {
                                fakecallIntent     = new Intent(context, Samsung22Activity.class);
                            }
                            else if( sharedpreferences.getInt(selectedlayout, 0) == 13)
                            {
                                fakecallIntent     = new Intent(context, Samsung5360Activity.class);                
                            }
                            else if( sharedpreferences.getInt(selectedlayout, 0) == 14)
                            {
                                fakecallIntent     = new Intent(context, HtcActivity.class);                
                            }
                            else if( sharedpreferences.getInt(selectedlayout, 0) == 15)
                            {
                                fakecallIntent      = new Intent(context, GoogleNexusActivity.class);                
                            }
                            else if( sharedpreferences.getInt(selectedlayout, 0) == 16)
                            {
                                fakecallIntent      = new Intent(context, GoogleNexusActivity.class);                
                            }
                            else if( sharedpreferences.getInt(selectedlayout, 0) == 17)
                            {
                                fakecallIntent      = new Intent(context, Android23Activity.class);                
                            }
                            else if( sharedpreferences.getInt(selectedlayout, 0) == 18)
                            {
                                fakecallIntent      = new Intent(context, Android22Activity.class);                
                            }
                            else
                            {
                                fakecallIntent      = new Intent(context, GoogleNexusActivity.class);
                            }
	                        
	                        fakecallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	   						fakecallIntent.putExtra("myfakename", cursor.getString(1));
	                        fakecallIntent.putExtra("myfakenumber", cursor.getString(2));
	   						context.startActivity(fakecallIntent);

                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            editor.putInt(currentrunnning, 1);
                            editor.commit();
   						}                   
   						else
                        {
                            // Not yet time to repeat: the tick is stored so the next call
                            // continues from here.
                            seconds += 1;

                            ContentValues values = new ContentValues();
                            values.put(SECONDS,seconds);
                            db.update(Table_Schedule, values, SCHEDULEID+" = ?", new String[] {String.valueOf(cursor.getString(0)) });
                        }
   					}
   					else if(repeat_interval == 0 && count >= 1) 		
                    {
                        // Repeats were turned off after this row first rang, so it is retired
                        // without ringing again.
                        ContentValues values = new ContentValues();
                        values.put(Due, 1);
                        db.update(Table_Schedule, values, SCHEDULEID+" = ?", new String[] {String.valueOf(cursor.getString(0)) });
                    }
   					else if( minutes > 0 && count == 0 ) 		
                    {
                        // Never rang and at least a minute past its schedule (by the modulo-60
                        // count above), so it is retired; a row checked within the first minute
                        // stays pending but cannot match the current second again.
                        ContentValues values = new ContentValues();
                        values.put(Due, 1);
                        db.update(Table_Schedule, values, SCHEDULEID+" = ?", new String[] {String.valueOf(cursor.getString(0)) });
                    }

   				} while (cursor.moveToNext());
   			}
   			// Closed only when the loop finishes; an exception skips this line.
   			if(cursor != null)
   				cursor.close();
			
 		}
		catch(Exception e){
			// An exception stops work on the remaining rows, but updates already written stay in
			// the database.
			e.printStackTrace();
		}	
	}	
	
	//Delete one scheduled call
	public void deleteScheduleCallEntry(int code) {
		
		// The id is placed straight into the WHERE clause; an id with no matching row deletes
		// nothing.
		SQLiteDatabase db = this.getReadableDatabase();
		db.delete(Table_Schedule, SCHEDULEID + "="+code, null);
	}

	//Delete all scheduled calls
	public void deleteAllScheduleCallEntry() {
		
		SQLiteDatabase db = this.getReadableDatabase();
		// Removes every scheduled call; the repeat and talktime tables keep their rows.
		db.execSQL("Delete from "+Table_Schedule);
	}
}
