/*
 * An empty BaseActivity subclass whose TAG field starts as an empty string.
 */
package com.drarorel.hebeifarm.controller.info;

import com.drarorel.hebeifarm.controller.BaseActivity;

public class MainActivity extends BaseActivity {
	protected String TAG = "";
}
