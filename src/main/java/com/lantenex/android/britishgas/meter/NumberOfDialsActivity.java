/*
 * Lets the user pick a dial count from 4 to 9 with plus and minus buttons that wrap around, and
 * returns it to the caller. The count starts from the "numDials" extra. Save sends it back as
 * "numDialsPicked" with RESULT_OK; Cancel returns RESULT_CANCELED with no data.
 */
package com.lantenex.android.britishgas.meter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;

public class NumberOfDialsActivity extends BritishGasBaseActivity implements View.OnClickListener {
	private int dials;
	private TextView numberText;
	private Button saveButton;
	private Button cancelButton;
	private ImageButton plusButton;
	private ImageButton minusButton;

	@Override
	public final void onCreateActivity(Bundle savedInstanceState)
	{
		super.onCreateActivity(savedInstanceState);
		setContentView(R.layout.number_of_dials);
		// A missing "numDials" key gives 0, and the buttons do not snap it into range: plus then
		// steps to 1 and minus to -1.
		dials = getIntent().getExtras().getInt("numDials");
		numberText = (TextView) findViewById(R.id.number);
		
		plusButton = (ImageButton) findViewById(R.id.btnPlus);
		c.a(plusButton, this);
		minusButton = (ImageButton) findViewById(R.id.btnMinus);
		c.a(minusButton, this);
		saveButton = (Button) findViewById(R.id.btnSave);
		c.a(saveButton, this);
		cancelButton = (Button) findViewById(R.id.btnCancel);
		c.a(cancelButton, this);
		numberText.setText(""+dials);
	}

	/**
	 * Buttons are matched by object identity against the fields set in onCreateActivity.
	 */
	public void onClick(View view) {
		// Wrap-around happens only at the exact bounds: 9 plus becomes 4 and 4 minus becomes 9,
		// while 6 plus simply becomes 7.
		if (view == plusButton) {
			if (dials == 9) {
				dials = 4;
			} else {
				dials++;
			}
			numberText.setText(""+dials);
			return;
		}
		
		if (view == minusButton) {
			if (dials == 4) {
				dials = 9;
			} else {
				dials--;
			}
			numberText.setText(""+dials);
			return;
		}
		
		if (view == saveButton) {
			// The launching intent is reused as the result, so the caller also gets back its
			// original extras, including "numDials".
			Intent intent = getIntent();
			intent.putExtra("numDialsPicked", dials);
			setResult(Activity.RESULT_OK, intent);
			finish();
			return;
		}
		
		if (view == cancelButton) {
			setResult(Activity.RESULT_CANCELED, null);
			finish();
			return;
		}
	}
}
