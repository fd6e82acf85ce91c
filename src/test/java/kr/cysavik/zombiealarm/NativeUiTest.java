/*
 * Tests the native picker plugin and AlarmService's alert dialogs by opening each one, pressing a
 * button through click, and reading the last UnitySendMessage that assertUnityGot checks. Going by
 * the dialogs that appear, picker type 0 is a list, 1 a date and 2 a time, and each sends its
 * picked value to the named object.
 */
package kr.cysavik.zombiealarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ua.org.melnemex.unity.nativepicker.AndroidPlugin;

public class NativeUiTest extends StartedAppTest {

	@Test
	public void pickersSendTheItemDateOrTimePicked() {
		AndroidPlugin plugin = new AndroidPlugin();
		plugin.showPicker(0, new ArrayList<String>(Arrays.asList("a", "b", "c")), 1, "Picker");
		click(DialogInterface.BUTTON_POSITIVE);
		// The list picker sends the index of the chosen item, here the preselected 1.
		assertUnityGot("Picker.ItemPicked(1)");

		// Unity hands the date as local time counted in seconds from 1970.
		long christmasEve = TimeUnit.DAYS.toSeconds(java.time.LocalDate.of(2026, 12, 24).toEpochDay());
		plugin.showPicker(1, new ArrayList<String>(), christmasEve, "Picker");
		idle();
		// Day 24 must show, so the seconds were read as local time.
		assertEquals(24, shadowOf((DatePickerDialog) ShadowDialog.getLatestDialog()).getDayOfMonth());
		click(DialogInterface.BUTTON_POSITIVE);
		assertUnityGot("Picker.ItemPicked(" + christmasEve + ")");

		plugin.showPicker(2, new ArrayList<String>(), 0, "Picker");
		idle();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(7, 30);
		click(DialogInterface.BUTTON_POSITIVE);
		// 7:30 is sent as seconds from midnight: 7 × 3600 + 30 × 60 = 27000.
		assertUnityGot("Picker.ItemPicked(27000)");
	}

	@Test
	public void dialogsSendTheButtonClicked() {
		AlarmService service = AlarmService.getInstance();
		service.showNativaAlertDialogTwoButton("Wake up?", " ", "Yes", "No", "Dialog");
		idle();
		// A message of a single space is shown as empty.
		assertEquals("", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		click(DialogInterface.BUTTON_POSITIVE);
		// The positive button sends 0 and the negative button 1.
		assertUnityGot("Dialog.alertDialogButtonClicked(0)");

		service.showNativaAlertDialogTwoButton("Wake up?", "Zombies!", "Yes", "No", "Dialog");
		click(DialogInterface.BUTTON_NEGATIVE);
		assertUnityGot("Dialog.alertDialogButtonClicked(1)");

		service.showNativaAlertDialogOneButton("Alarm", "Zombies!", "OK", "Dialog");
		click(DialogInterface.BUTTON_POSITIVE);
		assertUnityGot("Dialog.alertDialogButtonClicked(0)");
	}

	private static void click(int button) {
		// Idling first lets a dialog shown from a posted call appear; idling after delivers the
		// click's message.
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}
}
