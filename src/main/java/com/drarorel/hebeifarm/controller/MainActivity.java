/*
 * Main screen: five swipeable pages with a footer of five radio buttons that stay in step with
 * each other. Picking a button moves the pager, and swiping the pager checks the matching button.
 * Each tab's icon is swapped between its normal and selected drawable, using the group's tag to
 * remember the previous tab. On start it offers a download dialog when a newer version is known. A
 * back press needs a second press within two seconds to close the screen.
 */
package com.drarorel.hebeifarm.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.drarorel.hebeifarm.R;

import net.cnki.common.util.CnkiLog;

import org.json.JSONException;

public class MainActivity extends BaseActivity {

	ViewPager vw_pager;
	RadioGroup rg;
	/** 各标签的图标:未选中/选中 */
	int[][] icons ={{R.drawable.ic_tab_learn,R.drawable.ic_tab_learn_on},
	 {R.drawable.ic_tab_work,R.drawable.ic_tab_work_on},{R.drawable.ic_tab_data,R.drawable.ic_tab_data_on},
	 {R.drawable.ic_tab_my,R.drawable.ic_tab_my_on},{R.drawable.ic_tab_more,R.drawable.ic_tab_more_on}};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TAG = getClass().getSimpleName();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		try {
			vw_pager = (ViewPager) findViewById(R.id.vw_pager);
			HomePagerAdapter adapter = new HomePagerAdapter(getSupportFragmentManager());
			vw_pager.setAdapter(adapter);
			vw_pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				
				@Override
				public void onPageSelected(int pos) {
		               ((RadioButton) rg.getChildAt(pos)).setChecked(true);

				}
			});
			rg=(RadioGroup)findViewById(R.id.rg_footer);
			rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// The group's tag holds the previous tab position as a number. It must already
					// hold a valid position when the first tab is checked below, or parsing fails.
					int pos_old = Integer.parseInt(rg.getTag().toString());
	                ((RadioButton)rg.getChildAt(pos_old)).
	                setCompoundDrawablesWithIntrinsicBounds
	                (null, 
	                 getResources().getDrawable(icons[pos_old][0]), null,null);
					
					RadioButton btn = (RadioButton)rg.findViewById(checkedId);
					
				    // The position comes from the button's index among the group's children, so
				    // the footer layout order must match the pager order in getItem.
				    int pos = rg.indexOfChild(btn);
				    vw_pager.setCurrentItem(pos);// 实现与ViewPager的联动
				    btn.setCompoundDrawablesWithIntrinsicBounds
				    (null, 
				    	getResources().getDrawable(icons[pos][1]), null,null);
				    // Stored so the next change can reset this tab's icon back to its normal
				    // drawable.
				    rg.setTag(pos);
				}
			});
			((RadioButton)rg.getChildAt(0)).setChecked(true);
		} catch (Exception e) {
			CnkiLog.e(TAG, e.getMessage());
		}
		/**有新版本*/
		showNewVersion();
	}

	/** 有新版本时提示下载 */
	public void showNewVersion() {
		// VER_NEW is expected to carry a "description" shown in the dialog and a "url" that the
		// confirm button opens in a viewer.
		if(app.VER_NEW!=null)
		{
			try {
				String msg =app.VER_NEW.getString("description");
					msg+="\n是否进行下载?";
					DialogFragment dialog =BaseDialogFragment.newInstance("发现先版本", msg,
							new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							
							try {
	
								startActivity
								(new Intent(Intent.ACTION_VIEW, 
										Uri.parse(app.VER_NEW.getString("url"))));
								dialog.dismiss();
							} catch (JSONException e) {
								CnkiLog.e(TAG, e.getMessage());
							}
						}
					});
					dialog.show(getSupportFragmentManager(),"update");
			} catch (Exception ex) {
				CnkiLog.e(TAG, ex.getMessage());
			}
		}
		
	}

	public class HomePagerAdapter extends
			FragmentStatePagerAdapter {

		public HomePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragment;

			try {
				CnkiLog.v(TAG, "创建pager中fragment:"+i);
				// Positions 0 to 4 map to the five tab fragments. Any other index falls back to
				// the first fragment.
				switch (i) {
				case 0:
					fragment = new FragmentLearn();
					break;
				case 1:
					fragment = new FragmentWork();
					break;
				case 2:
					fragment = new FragmentData();
					break;
				case 3:
					fragment = new FragmentMy();
					break;
				case 4:
					fragment = new FragmentMore();
					break;
				default:
					fragment = new FragmentLearn();
					break;
				}
			} catch (Exception e) {
				CnkiLog.e(TAG, "");
				fragment=null;
			}

			return fragment;

		}

		@Override
		public int getCount() {
			// Must stay equal to the number of rows in icons and of footer buttons, because both
			// are indexed by page position.
			return 5;
		}

		@Override
		public CharSequence getPageTitle(int position) {

			return "OBJECT " + (position + 1);
		}
	}

	/**
	 * Starting three seconds in the past makes the first back press see a gap of at least 3000 ms,
	 * above the 2000 ms limit, so it shows the toast and does not exit.
	 */
	private long dt = System.currentTimeMillis() - 3000;
	Toast toast_exit=null;

    @Override
    public void onBackPressed() {
         // For example, with a toast shown at t and another press at t+1500, diff is 1500 < 2000,
         // so the toast is cancelled and the activity finishes. A press at t+2500 just shows the
         // toast again and restarts the timer.
         long diff = System.currentTimeMillis() - dt;
         if(toast_exit==null)
        	 toast_exit=Toast.makeText(this, "再按一次退出农技平台", Toast.LENGTH_SHORT);
         if (diff < 2000) {
        	 toast_exit.cancel();
        	 finish();
         } else {
            
            toast_exit.show();
            dt = System.currentTimeMillis();
        }
    }
}
