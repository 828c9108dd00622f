/*
 * Turns two JPush broadcasts into UI; other actions are ignored. An opened notification launches
 * ActivityNotification with the alert text. A custom message becomes a local notification with the
 * app name, the message text and the default sound, and tapping it opens the same activity with
 * the text and the notification id.
 */
package net.brasalia.sa.android.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class JPushReceiver extends BroadcastReceiver {
    private String TAG = "BroadcastReceiver-JPUshReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())){
			String content = bundle.getString("cn.jpush.android.ALERT");
			Intent itt = new Intent(context, ActivityNotification.class);
			itt.putExtra("content", content);
            // Required because a receiver's context is not an activity.
            itt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(itt);
            Log.d(TAG, "Notification Opened");
		}else if("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())){
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
			Resources rs = context.getResources();
			String content = bundle.getString("cn.jpush.android.MESSAGE");
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			mBuilder.setContentTitle(rs.getString(R.string.app_name))
			    .setContentText(content)
			    .setWhen(System.currentTimeMillis())
			    .setSound(notification)
			    .setSmallIcon(R.drawable.brasalia_icon);
			// The id is fixed, so each new message replaces the previous notification;
			// FLAG_UPDATE_CURRENT also refreshes the pending intent's extras to the latest text.
			int nid = context.getResources().getInteger(R.integer.jpush_message_notification_id);
			Intent itt = new Intent(context, ActivityNotification.class);
			itt.putExtra("content", content);
			itt.putExtra("nid", nid);
            itt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        PendingIntent in = PendingIntent.getActivity(context, 0, itt, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(in);
			Notification n = mBuilder.build(); 
			nm.notify(nid, n);
	        Log.d(TAG, "ACTION_MESSAGE_RECEIVED:"+nid);
		}
	}
}
