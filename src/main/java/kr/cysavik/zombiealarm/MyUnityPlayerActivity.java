package kr.cysavik.zombiealarm;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The launcher activity that hosts Unity. It gives AlarmService its context and passes the result
 * of a Facebook share, brought here by FacebookActivity, on to Unity.
 */
public class MyUnityPlayerActivity extends UnityPlayerActivity {

	private static final String SHARE_CALLBACK_METHOD_NAME = "facebookShareCompleted";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AlarmService.getInstance().setContext(this);
		// A fresh start by FacebookActivity carries the share result in its launch intent; a
		// running activity gets it in onNewIntent.
		sendShareResult(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, a later getIntent() would still return the intent that first launched
		// the activity.
		setIntent(intent);
		sendShareResult(intent);
	}

	private void sendShareResult(Intent intent) {
		if (intent.getBooleanExtra("shareComplete", false)) {
			UnityPlayer.UnitySendMessage(intent.getStringExtra("gameObjectName"), SHARE_CALLBACK_METHOD_NAME,
					intent.getStringExtra("shareResult"));
		}
	}
}
