package com.lantenex.android.britishgas.register;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.ContentHelper;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.Formats;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.SoftKeyboardHider;
import com.lantenex.android.britishgas.util.SpinnerAdapter;
import com.lantenex.android.britishgas.util.Validators;

import java.util.ArrayList;
import java.util.List;

/**
 * @desc Activity class to handle Beginning Registration eas specific fields for step two registration
 * (First name, surname, title etc)
 *  - Extends registration activity
 */
public class RegisterStepTwoActivity extends RegistrationBaseActivity implements AdapterView.OnItemSelectedListener {

	/* Screen Controls */
	private Spinner titleSpinner;
	EditText firstNameField, surnameField;
	private TextView emailLabel;
	Button haveCustomerNumberButton, noCustomerNumberButton;
		
	/* Local Registration Properties */
	private RegistrationSession session;
	private LinearLayout customerNumberLayout;
	
	/* Eligibility Properties */
	private String email;
	
	/**
	 * Create Call for RegisterStepTwoActivity, Initialises Screen Controls And local variables
	 */
	@Override
	public final void onCreateActivity(Bundle savedInstanceState)
	{
		super.onCreateActivity(savedInstanceState);
		setContentView(R.layout.register_step_two);
		
		// Initialise Button State
		 boolean simpleRegistration = Formats.parseBoolean(
	                ContentHelper.getStringValueOrDefault(this, ContentHelper.Key.SimpleRegistrationControl, "OFF"));
		
		// The launching intent must carry a "RegistrationSession" extra, because the session is
		// read below without a null check.
		this.session = this.getIntent().getParcelableExtra("RegistrationSession");
		
		// Initialisation of Views
		titleSpinner = (Spinner) findViewById(R.id.title);
		// Spinners do not take focus in touch mode by default. Both flags are needed for
		// requestFocus() to move the initial focus onto the title picker.
		titleSpinner.setFocusable(true);
		titleSpinner.setFocusableInTouchMode(true);
		titleSpinner.requestFocus();
		
		firstNameField = (EditText) findViewById(R.id.firstName);
		surnameField = (EditText) findViewById(R.id.surname);
		
		haveCustomerNumberButton = (Button) findViewById(R.id.btnHaveCustomerNumber);
		noCustomerNumberButton = (Button) findViewById(R.id.btnDoNotHaveCustomerNumber);		
		customerNumberLayout = (LinearLayout) findViewById(R.id.layout2);
        
		TextWatcher textWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The annotation only silences lint's API-level check. The two-argument getColor call
            // is reached only when CommonUtils.isPreMarshmallow() returns false.
            @SuppressLint("NewApi")
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //set enable fields Background Style
                firstNameField.setBackgroundResource(android.R.drawable.editbox_background_normal);
                surnameField.setBackgroundResource(android.R.drawable.editbox_background_normal);

                // Both names must be non-empty to unlock the buttons. Length is all that is
                // checked, so a single space counts as filled in.
                if (firstNameField.getText().length() == 0 || surnameField.getText().length() == 0) {
                    //set up buttons Background Style
                    haveCustomerNumberButton.setBackgroundResource(R.drawable.button_disable);
                    noCustomerNumberButton.setBackgroundResource(R.drawable.button_disable);
                    if (CommonUtils.isPreMarshmallow()) {
                        haveCustomerNumberButton.setTextColor(getResources().getColor(R.color.disable_button_text_color));
                        noCustomerNumberButton.setTextColor(getResources().getColor(R.color.disable_button_text_color));
                    } else {
                        haveCustomerNumberButton.setTextColor(getResources().getColor(R.color.disable_button_text_color, null));
                        noCustomerNumberButton.setTextColor(getResources().getColor(R.color.disable_button_text_color, null));
                    }

                    //set up buttons Enabled property
                    haveCustomerNumberButton.setEnabled(false);
                    noCustomerNumberButton.setEnabled(false);
			    } else {
                    //set up buttons Background Style
                    haveCustomerNumberButton.setBackgroundResource(R.drawable.button_login_enable);
                    haveCustomerNumberButton.setTextColor(Color.WHITE);
                    // When enabled, the two buttons are styled differently: the customer-number
                    // button gets the login style with white text, and the other gets the plain
                    // button style.
                    noCustomerNumberButton.setBackgroundResource(R.drawable.button);
                    if (CommonUtils.isPreMarshmallow()) {
                        noCustomerNumberButton.setTextColor(getResources().getColor(R.color.FontEnabled));
                    } else {
                        noCustomerNumberButton.setTextColor(getResources().getColor(R.color.FontEnabled, null));
                    }

                    //set up buttons Enabled property
                    haveCustomerNumberButton.setEnabled(true);
                    noCustomerNumberButton.setEnabled(true);
                }
            }
        };
        // set watchers
		firstNameField.addTextChangedListener(textWatcher);
		surnameField.addTextChangedListener(textWatcher);


		// Set variable button content depending on the value of SimpleRegistrationControl.
		if (!simpleRegistration)
		{
			
			 // Set button content depending of SimpleRegistrationControl.
			 LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			 
			 // Layout margins are raw pixels, not dp, so the visible spacing changes with screen
			 // density.
			 params.bottomMargin = 35;
			 params.leftMargin = 20;
			 params.rightMargin = 20;
			 params.topMargin = 20;
			 
			 //set screen background with Simple Registration
			 noCustomerNumberButton.setVisibility(View.GONE);
			 // Without simple registration only this button is shown. Its click still routes to
			 // RegisterStepTwoWithCustomerNumber in nextClicked.
			 haveCustomerNumberButton.setText(R.string.register_continue_to_get_registered);
			 haveCustomerNumberButton.setLayoutParams(params); 
			 
			 //hide LinearLayout with Title Text
			 customerNumberLayout.setVisibility(View.GONE);
		}
		else
		{
			 //set screen background with common Registration
			noCustomerNumberButton.setVisibility(View.VISIBLE);
			haveCustomerNumberButton.setText(R.string.register_have_customer_number);	
			 
			 //show LinearLayout with Title Text
			customerNumberLayout.setVisibility(View.VISIBLE);
		}

		// The buttons start disabled. The watcher is already attached, so the setText calls below
		// re-enable them when both restored names are non-empty.
		haveCustomerNumberButton.setEnabled(false);
		noCustomerNumberButton.setEnabled(false);

		// This is the portion of session info that can be captured on this page
		if (session.getFirstName() != null)
		{
			// RegisterStepTwoEnterPostCode reads the first name back from the session.
			firstNameField.setText(session.getFirstName());
		}
		
		if (session.getSurname() != null)
		{
			surnameField.setText(session.getSurname());
		}

		emailLabel = (TextView) findViewById(R.id.email_label);

		this.email = session.getUsername();
		emailLabel.setText(this.email);

		// This must run after the session is read, because the saved title comes from
		// session.getTitle().
		populateTitleSpinner();
		
		surnameField.setOnKeyListener(new SoftKeyboardHider(surnameField));
	}
	
	/**
	 * For Omniture reporting
	 * 
	 * @see com.lantenex.android.britishgas.register.RegistrationBaseActivity#trackScreen()
	 */
	@Override
	public final void trackScreen()
	{
		OmnitureTracker.trackPage(this, getString(R.string.registration_step_two), getString(R.string.registration_area));
	}

	/**
	 * Method used to populate Spinner with title entries 
	 */
	private void populateTitleSpinner()
	{
		CharSequence[] titles = getResources().getTextArray(R.array.register_title_picker);

		List<String> titleList = new ArrayList<>();
		int selectedIndex = 0;
		
		for (int i = 0; i < titles.length; i++)
		{
			titleList.add(titles[i].toString());
		}
		
		String title = session.getTitle();

		if (title != null)
		{
			// indexOf gives -1 when the stored title is not one of the array entries. Only a null
			// title falls back to the first entry.
			selectedIndex = titleList.indexOf(title);
		}

		SpinnerAdapter<String> titleAdapter = new SpinnerAdapter<>(this, titleList);

		titleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		titleSpinner.setAdapter(titleAdapter);
		titleSpinner.setSelection(selectedIndex);
		
		titleSpinner.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				
				InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(RegisterStepTwoActivity.this.getCurrentFocus().getWindowToken(), 
		        	InputMethodManager.HIDE_NOT_ALWAYS);


				// Returning false lets the spinner handle the touch as usual, so the dropdown
				// still opens after the keyboard is hidden.
				return false;
			}
			
		});

		titleSpinner.setOnItemSelectedListener(this);
	}

	/**
	 * Back click event handler, finish() activity
	 */
	public void backClicked(View v)
	{
		finish();
	}
	
	/**
	 * Event handler for 'Continue' button pressed
	 * Launches either RegisterStepTwoWithCustomerNumber or RegisterStepTwoEnterPostCode classes depending on button pressed
	 * 
	 * @param v the view that was clicked for event handler.
	 */
	public void nextClicked(View v)
	{
		boolean validForm = true;

		// Only an entry whose text equals "Title" exactly is rejected. Any change to the picker's
		// placeholder text must be mirrored here.
		if
		(
			titleSpinner.getSelectedItem().toString().equals("Title")
		)
		{
			validForm = false;
			PopupDialogs.showPopupWithClose(getString(R.string.popup_error_title_generic), this,
		    		getString(R.string.register_invalid_title));
		}
		else
		{
			if (!Validators.validateLength(getString(R.string.register_first_name), firstNameField, 1, 40, this))
		    {
		    	validForm = false;
		    	firstNameField.setBackgroundResource(R.drawable.edit_text_red_border);
		    }
		    else
		    {
		    
		    	// The surname is checked only once the first name passes. At most one field is
		    	// flagged red per press.
		    	if (!Validators.validateLength(getString(R.string.register_surname), surnameField, 1, 40, this))
		    	{
		    		validForm = false;	
		    		surnameField.setBackgroundResource(R.drawable.edit_text_red_border);
		    	}	    	
		       
		    }
		}
		
		if (validForm)
		{
			// Both follow-on screens read the chosen title from the session.
			this.session.setTitle(titleSpinner.getSelectedItem().toString());
			this.session.setFirstName(firstNameField.getText().toString());
			this.session.setSurname(surnameField.getText().toString());

			Intent intent;
			
			// the next screen depends on the button pressed
    		switch (v.getId())
    		{
    			case R.id.btnHaveCustomerNumber:
    			{
    				intent = new Intent(this, RegisterStepTwoWithCustomerNumber.class);
    				intent.putExtra("RegistrationSession", this.session);
    				// Both branches use request code 1, so a returned result cannot tell which
    				// screen sent it.
    				this.startActivityForResult(intent, 1);
    				break;
    			}
    			case R.id.btnDoNotHaveCustomerNumber:
    			{
    				intent = new Intent(this, RegisterStepTwoEnterPostCode.class);
    				intent.putExtra("RegistrationSession", this.session);
    				this.startActivityForResult(intent, 1);
    				break;
    			}
    			
    		}

		}
	}
	
	/**
	 * Event handler for Help Button
	 * Displays the 'Account Number' popup box with more information on the button click
	 * @param v the view that was clicked
	 */
	public void helpClicked(View v)
	{
		OmnitureTracker.trackPage(v.getContext(), getString(R.string.registration_step_two_info_btn), getString(R.string.registration_area));
		PopupDialogs.showAccountNumberPopup(this);
	}
	
	/**
	 * Method implemented by OnItemSelected Listener Interface
	 * Defines Spinner Item Select Functionality 
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	{
		TestLog.debug("RegisterStepTwoActivity", " Selected Item : " + pos + " and id is : " + id);
		// Position 0 keeps focus on the picker. Any other pick moves focus straight to the first
		// name field.
		if(pos==0) {
			titleSpinner.requestFocus();
		}
		else {
			firstNameField.requestFocus();
		}
	}	

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
}
