/*
 * Shows, at most once per process, an overlay asking the user to enable system notifications when
 * they are off. check gives up early if the overlay was already shown, if notifications are
 * enabled, or if the user earlier ticked the no-pop box, whose state is saved in the
 * ljShellNoticeSettings preferences. Both buttons remove the overlay through ContentViewManager;
 * the set button then opens the system notification page.
 */
package com.lj.ljshell.push;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.lj.ljshell.Common.ContentViewManager;
import com.lj.ljshell.R;
import com.lj.ljshell.SPUtils;
import com.lj.ljshell.system.SystemPermission;

public class checkSystemNotification {
	final private String SHOW_CHEKC_NOTIFICAITON = "showCheckNotification";
	/**
	 * Static, so it spans all instances. It is set only after the overlay is added, so the early
	 * returns leave later calls free to check again.
	 */
	private static boolean mIsFirstShow = true;
	
	
	public checkSystemNotification () {
		
	}
	
	public void check (final Activity activity) {
		if (!mIsFirstShow)
			return;
		
		if (_isEnable())
			return;
		
		final SPUtils spUtils = new SPUtils (activity, "ljShellNoticeSettings");
		// With no stored value the prompt is shown; only a stored false suppresses it.
		if (spUtils.contains(SHOW_CHEKC_NOTIFICAITON)) {
			boolean bCheck = spUtils.getBoolean(SHOW_CHEKC_NOTIFICAITON, true);
			if (!bCheck)
				return;
		}
		
		LayoutInflater inflater = activity.getLayoutInflater();
		final View checkNFView = inflater.inflate (R.layout.notification_enable_ask, null);
		
		CheckBox box_nopop = (CheckBox)checkNFView.findViewById(R.id.boxNoPop);
		
		
		// Writes the preference on every tick change, so unticking again restores the prompt for
		// later checks.
		box_nopop.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					spUtils.putBoolean(SHOW_CHEKC_NOTIFICAITON, false);
				} else {
					spUtils.putBoolean(SHOW_CHEKC_NOTIFICAITON, true);
				}
			}
		});
		
		Button btnCancel = (Button)checkNFView.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_removeView (checkNFView);
			}
		});
		
		Button btnSet = (Button)checkNFView.findViewById(R.id.btnSet);
		btnSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_removeView (checkNFView);
				SystemPermission.PermissionPage.gotoSystemNotificationPage();
			}
		});
		
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);	
		ContentViewManager.getInstance().addContentView(checkNFView, param, ContentViewManager.ZORDER_CHECKNOTIFICATION); //4000 : it will be at the top of all child views
		
		mIsFirstShow = false;
	}
	
	private boolean _isEnable () {
		return SystemPermission.QueryPermission.queryPermission("system_notification");
	}
	
	private void _removeView (View view) {
		if (view == null)
			return;
		ContentViewManager.getInstance().delContentView(view);
	}
}
