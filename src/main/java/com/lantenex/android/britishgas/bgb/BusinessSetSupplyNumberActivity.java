/*
 * Edits a supply number as three digit groups of 2, 3 to 8, and 3 digits, and returns the joined
 * number under "supply.number". onCreateActivity attaches a watcher to each group that moves focus
 * on when the group is full. It then splits the incoming number into the groups with a regular
 * expression. Save returns nothing until isSupplyNumberValid accepts every group.
 */
package com.lantenex.android.britishgas.bgb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BusinessSetSupplyNumberActivity extends BritishGasBaseActivity {
	
	@Override
	public final void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);

		setContentView(R.layout.bgb_set_supply_number);
		
		firstPart = (EditText) findViewById(R.id.part1);
		// Each watcher gets the group length at which focus moves on: 2, 8 and 3 digits.
		SupplyNumberFieldWatcher watcher = new SupplyNumberFieldWatcher(firstPart, 2);
		firstPart.setOnEditorActionListener(watcher);
		firstPart.addTextChangedListener(watcher);
		
		secondPart = ( EditText) findViewById(R.id.part2);
		watcher = new SupplyNumberFieldWatcher(secondPart, 8);
		secondPart.setOnEditorActionListener(watcher);
		secondPart.addTextChangedListener(watcher);
		
		thirdPart = ( EditText) findViewById(R.id.part3);
		watcher = new SupplyNumberFieldWatcher(thirdPart, 3);
		thirdPart.setOnEditorActionListener(watcher);
		thirdPart.addTextChangedListener(watcher);

		Bundle bnd = getIntent().getExtras();
		String defaultSupplyNumber = bnd.getString("supply.number");
		
		// Splits an incoming number of 8 to 13 digits, where the greedy middle group takes
		// whatever the 3-digit tail leaves: "1234567890123" gives "12", "34567890", "123", and
		// "12345678" gives "12", "345", "678".
		Pattern p = Pattern.compile("(\\d{2})(\\d{3,8})(\\d{3})");
		Matcher m = p.matcher(defaultSupplyNumber);
		
		// A number that does not match, such as one with non-digits or the wrong length, leaves
		// the three fields as the layout set them.
		if (m.matches()){
			firstPart.setText(m.group(1));
			secondPart.setText(m.group(2));
			thirdPart.setText(m.group(3));
		}
        Button btnSave = (Button) findViewById(R.id.btnSave);
		c.a(btnSave,new View.OnClickListener(){
			@Override
			public final void onClick(View view) {
				
				// When a group fails, its alert is shown and the screen stays open.
				if (!isSupplyNumberValid(BusinessSetSupplyNumberActivity.this)) {
					return;
				}
				
				Intent intent = new Intent();
				// The groups are joined with no separator, so "12", "345", "678" return
				// "12345678", which the add-account screen's onActivityResult shows.
				String supNumber = new StringBuffer().append(firstPart.getText()).append(secondPart.getText()).append(
						thirdPart.getText()).toString();
				intent.putExtra("supply.number", supNumber);
				setResult(RESULT_OK, intent);
				BusinessSetSupplyNumberActivity.this.finish();
			}
		});
        // The watchers are attached before the text is set, so a pre-filled group at its full
        // length moves focus right; focus is put back on the first group at the end.
        firstPart.requestFocus();
	}
	
	/**
	 * Supply number validation check.
	 * 
	 * @return true if supply number is in the valid format.
	 */
	private static boolean isSupplyNumberValid(BusinessSetSupplyNumberActivity activity) {
		// Pattern.matches needs the whole text to match, so "1" or "123" fails the first group;
		// groups are checked in order and only the first failure is shown.
		String firstPart = activity.firstPart.getText().toString();
		if (!(Pattern.matches("\\d{2}", firstPart))) {
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setMessage("Please enter a valid supply number.");
			// The empty listener only gives the alert an OK button; the dialog closes by itself
			// when that button is pressed.
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			alert.show();
			return false;
		} 
		
		String secondPart = activity.secondPart.getText().toString();
		if (!(Pattern.matches("\\d{3,8}", secondPart))) {
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setMessage("Please enter a valid supply number.");
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			alert.show();
			return false;
		} 
		String thirdPart = activity.thirdPart.getText().toString();
		if (!(Pattern.matches("\\d{3}", thirdPart))) {
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setMessage("Please enter a valid supply number.");
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			alert.show();
			return false;
		} 
		
		return true;
	}

	/*
	 * Input field attributes
	 */
	private EditText firstPart;
	private EditText secondPart;
	private EditText thirdPart;
	
	/**
	 * One instance serves one field as both text watcher and editor-action listener, moving focus
	 * to the next view on the right when the field is full or Enter is pressed.
	 */
	public final class SupplyNumberFieldWatcher implements TextWatcher, TextView.OnEditorActionListener {
		View field = null;
		int maxLength = 1;
		boolean active = true;
		
		public SupplyNumberFieldWatcher(View field, int maxLength) { 
			this.maxLength = maxLength;
			this.field = field;
		}

		@Override
		public final boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
			// Only Enter key events are handled; an IME action arrives with a null event and
			// returns false, so the default handling runs.
			if ((event == null) || event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
				return false;
			}
			
			View nextField = v.focusSearch(View.FOCUS_RIGHT);
			if (nextField != null) {
				nextField.requestFocus();
			}
			// Returning true consumes Enter even when no view lies to the right.
			return true;
		}

		@Override
		public final void afterTextChanged(Editable s) {
			// Do nothing.
		}

		@Override
		public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Do nothing.
		}

		@Override
		public final void onTextChanged(CharSequence s, int start, int before, int count) {
			// Only the exact length moves focus, for example typing the second digit of the first
			// group; deleting below the length, or a middle group shorter than 8 digits, keeps
			// focus here.
			if (s.length() != maxLength) {
				return;
			}
			// focusSearch may return null when nothing focusable lies to the right, and focus then
			// stays put.
			View nextField = field.focusSearch(View.FOCUS_RIGHT);
			if (nextField != null) {
				nextField.requestFocus();
			}
		}
	}
}
