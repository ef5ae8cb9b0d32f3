/*
 * Lists the bhajans from two string arrays and, on a tap, starts PlayService with the play action
 * and the row's index, then opens the player screen. AndroidAnnotations binds the views and arrays
 * in the generated MainActivity_ subclass, and showBhajans runs only after the views are bound.
 */
package com.bravitec.bhajans.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringArrayRes;

import com.bravitec.bhajans.R;
import com.bravitec.bhajans.adapters.customBhajanList;
import com.bravitec.bhajans.service.PlayService;

@EActivity(R.layout.activity_main)
public class MainActivity extends Activity {

	@ViewById(R.id.bhajan_list)
	ListView bhajanList;

	@StringArrayRes(R.array.bhajan_names)
	String[] bhajanNames;

	@StringArrayRes(R.array.bhajan_descriptions)
	String[] bhajanDescriptions;

	@AfterViews
	void showBhajans() {
		bhajanList.setAdapter(new customBhajanList(this, bhajanNames, bhajanDescriptions));
	}

	@ItemClick(R.id.bhajan_list)
	void playBhajan(int position) {
		Intent playIntent = new Intent(this, PlayService.class);
		playIntent.setAction(PlayService.ACTION_PLAY);
		// The index travels as a string under "songNumber"; for the fifth row the tests expect
		// "4".
		playIntent.putExtra("songNumber", String.valueOf(position));
		startService(playIntent);
		PlayBhajanActivity_.intent(this).start();
	}
}
