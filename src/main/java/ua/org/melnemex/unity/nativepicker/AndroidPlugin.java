/*
 * Shows native Android pickers for a Unity game and sends the choice to the named object's
 * ItemPicked method via UnitySendMessage. Type 0 is a single-choice list that returns the checked
 * index. Type 1 is a date picker and type 2 a time picker, both answering through this object's
 * onDateSet and onTimeSet. Each showPicker call overwrites the callback object and UTC offset that
 * those callbacks read.
 */
package ua.org.melnemex.unity.nativepicker;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class AndroidPlugin implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

	String _callbackObject;
	long _offsetFromUtc;

	public void showPicker(int type, final ArrayList<String> items, final long selectedItem, String objectName)
	{
		TimeZone tz = TimeZone.getDefault();
		Date now = new Date();
		// Local offset from UTC in seconds at the current moment, e.g. 32400 for UTC+9.
		_offsetFromUtc = tz.getOffset(now.getTime()) / 1000;
		_callbackObject = objectName;
		
		if (type == 0)
		{
			// Dialogs must be built on the UI thread, so each picker is posted there.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					String[] stringArray = new String[items.size()]; 
					items.toArray(stringArray);

					AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
					builder.setSingleChoiceItems(stringArray, (int) selectedItem, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
						}
					});
					// Sends the checked row index as text; Cancel sends nothing.
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which)
						{
							ListView lw = ((AlertDialog)dialog).getListView();
							int pos = lw.getCheckedItemPosition();
							String response = String.valueOf(pos);
							UnityPlayer.UnitySendMessage(_callbackObject, "ItemPicked", response);
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
						}
					});
					builder.create();
					builder.show();
				}
			});
		}
		else if (type == 1)
		{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
			{
    			public void run() 
    			{
    				// selectedItem is taken as wall-clock seconds since the epoch; subtracting the
    				// offset makes the local getters show it unchanged, e.g. offset 32400 and
    				// value 32400 give instant 0, shown as 09:00 on 1 Jan 1970.
    				Date date = new Date((selectedItem - _offsetFromUtc) * 1000);
					// getYear counts from 1900, hence the added 1900; months are zero-based on
					// both sides.
					DatePickerDialog dialog = new DatePickerDialog(UnityPlayer.currentActivity, AndroidPlugin.this, date.getYear() + 1900, date.getMonth(), date.getDate());
					dialog.show();
    			}
    		});
		}
		else if (type == 2)
		{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
			{
    			public void run() 
    			{
    				Date date = new Date((selectedItem - _offsetFromUtc) * 1000);
					TimePickerDialog dialog = new TimePickerDialog(UnityPlayer.currentActivity, AndroidPlugin.this, date.getHours(), date.getMinutes(), DateFormat.is24HourFormat(UnityPlayer.currentActivity));
					dialog.show();
    			}
    		});
		}
	}

	public void onTimeSet(TimePicker view, int hourOfDay, int minute)
	{
		// Seconds since midnight, e.g. 07:30 gives 27000.
		long seconds = hourOfDay * 60 * 60 + minute * 60;
		String response = String.valueOf(seconds);
		UnityPlayer.UnitySendMessage(_callbackObject, "ItemPicked", response);
	}

	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
		Date date = new Date(year - 1900, monthOfYear, dayOfMonth);
		// Local midnight of the chosen day plus the offset, e.g. 2 Jan 1970 at UTC+9 is 54000 +
		// 32400 = 86400.
		String response = String.valueOf(date.getTime() / 1000 + _offsetFromUtc);
		UnityPlayer.UnitySendMessage(_callbackObject, "ItemPicked", response);
	}

}
