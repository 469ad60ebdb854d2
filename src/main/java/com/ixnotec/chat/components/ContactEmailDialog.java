/*
 * Shows a dialog fragment where the user types an email address or fills it from a chosen contact,
 * then checks it against a pattern and reports the result through Callback. onCreateDialog
 * inflates the layout, wires the positive, negative and picker views, and reads whether errors
 * appear inline on the EditText or in a separate error TextView; setErrorMessage and resetError
 * both branch on that flag. Picking a contact goes through a READ_CONTACTS permission check and an
 * ACTION_PICK activity, then queries that contact's email rows. The current error text is saved
 * with the instance state and shown again after recreation.
 */
package com.ixnotec.chat.components;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnotec.chat.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Suppresses the lint check for fragments with non-default constructors; the buttons call
 * callback, so it must be passed in through the one-argument constructor before they are clicked.
 */
@SuppressLint("ValidFragment")
public class ContactEmailDialog extends DialogFragment {
    public static final String TAG;
    EditText emailField;
    TextView errorView;
    /**
     * Error text currently shown, or null when there is none; onSaveInstanceState stores it and
     * onActivityCreated restores it.
     */
    String errorMessage;
    private RelativeLayout inputLayout;
    private ImageView clearButton;
    AlertDialog dialog;
    private Button positiveButton;
    private Button negativeButton;
    /**
     * Read from R.bool.useInlineEmailErrors in onCreateDialog: true shows errors through setError
     * on the EditText, false uses errorView plus text colour and background changes.
     */
    boolean useInlineErrors;
    /**
     * Set on the contact picker icon: clears any error in the current mode, then runs
     * onAddEmailClick, which checks the permission and opens the picker.
     */
    View.OnClickListener clearListener;
    Callback callback;

    static {
        // Log tag for a failed contact email query.
        TAG = "b";
    }

    /**
     * Delegates with a null callback.
     */
    public ContactEmailDialog() {
        this(null);
    }

    public ContactEmailDialog(Callback callback) {
        this.clearListener = new View.OnClickListener() {
            public final void onClick(View v) {
                ContactEmailDialog.this.errorMessage = null;
                if (ContactEmailDialog.this.useInlineErrors) {
                    ContactEmailDialog.this.emailField.setError(null);
                } else {
                    ContactEmailDialog.this.resetError();
                }

                ContactEmailDialog.this.onAddEmailClick();
            }
        };
        this.callback = callback;
    }


    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), R.style.emailDialog);
        final View view = this.getActivity().getLayoutInflater().inflate(R.layout.email_dialog, null);
        builder.setView(view);
        this.emailField = (EditText) view.findViewById(R.id.emailInput);
        this.clearButton = (ImageView) view.findViewById(R.id.contactPickerIcon);
        this.inputLayout = (RelativeLayout) view.findViewById(R.id.emailInputLayout);
        this.positiveButton = (Button) view.findViewById(R.id.positiveButton);
        this.negativeButton = (Button) view.findViewById(R.id.negativeButton);
        this.errorView = (TextView) view.findViewById(R.id.emailErrorText);
        // When the resource disables the picker, the icon is hidden, so clearListener cannot be
        // reached through it.
        if (!this.getResources().getBoolean(R.bool.contactPickerEnabled)) {
            this.clearButton.setVisibility(View.GONE);
        }

        com.appdynamics.eumagent.runtime.c.a(this.clearButton, this.clearListener);
        // The dialog is built before the buttons are wired because the positive listener cancels
        // this dialog; these buttons are views in the inflated layout, not AlertDialog buttons.
        this.dialog = builder.create();
        com.appdynamics.eumagent.runtime.c.a(this.positiveButton, new View.OnClickListener() {
            public final void onClick(View v) {
                // Clears the old error first, so a failed check shows only the new message.
                ContactEmailDialog.this.errorMessage = null;
                if (ContactEmailDialog.this.useInlineErrors) {
                    ContactEmailDialog.this.emailField.setError(null);
                } else {
                    ContactEmailDialog.this.resetError();
                }

                String email = ContactEmailDialog.this.emailField.getText().toString();
                boolean validEmail = email == null ? false : Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE).matcher(email).matches();
                if (validEmail) {
                    // Order on success: the callback receives the text, the dialog is cancelled,
                    // then the callback receives action 1011.
                    ContactEmailDialog.this.callback.onEmailSelected(ContactEmailDialog.this.emailField.getText().toString());
                    ContactEmailDialog.this.dialog.cancel();
                    ContactEmailDialog.this.callback.onAction(1011);
                } else {
                    // On a failed match the dialog stays open and shows R.string.invalidEmail in
                    // the current error mode.
                    ContactEmailDialog.this.setErrorMessage(ContactEmailDialog.this.getActivity().getResources().getString(R.string.invalidEmail));
                }

            }
        });
        com.appdynamics.eumagent.runtime.c.a(this.negativeButton, new View.OnClickListener() {
            public final void onClick(View v) {
                // The dialog is dismissed before the callback receives action 1012.
                ContactEmailDialog.this.dismiss();
                ContactEmailDialog.this.callback.onAction(1012);
            }
        });
        // Read after the positive listener is attached; that listener reads the flag only when
        // clicked, so it sees this value.
        this.useInlineErrors = this.getContext().getResources().getBoolean(R.bool.useInlineEmailErrors);
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // In TextView error mode, any edit hides a visible error at once; the inner
        // useInlineErrors check is false whenever this watcher is added.
        if (!this.useInlineErrors) {
            this.emailField.addTextChangedListener(new TextWatcher() {
                public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public final void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public final void afterTextChanged(Editable s) {
                    if (ContactEmailDialog.this.errorView.getVisibility() == View.VISIBLE) {
                        ContactEmailDialog.this.errorMessage = null;
                        if (ContactEmailDialog.this.useInlineErrors) {
                            ContactEmailDialog.this.emailField.setError(null);
                        } else {
                            ContactEmailDialog.this.resetError();
                        }
                    }

                }
            });
        }

        // Makes the window background transparent, so only the inflated layout draws.
        this.dialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        return this.dialog;

    }

    /**
     * Runs after onCreateDialog, so the views and useInlineErrors are set before an error is
     * restored; on a fresh start the field gets its default look.
     */
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            String savedErrorMessage = savedInstanceState.getString("ERROR_MESSAGE_KEY");
            if (savedErrorMessage != null) {
                this.setErrorMessage(savedErrorMessage);
            }
        } else {
            this.resetError();
        }

    }

    /**
     * Only a non-null error is stored, so a restore with no key shows nothing.
     */
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.errorMessage != null) {
            outState.putString("ERROR_MESSAGE_KEY", this.errorMessage);
        }

    }

    /**
     * Recording the message here lets it survive recreation through onSaveInstanceState.
     */
    private void setErrorMessage(String message) {
        this.errorMessage = message;
        if (this.useInlineErrors) {
            this.emailField.setError(message);
        } else {
            this.showErrorText(message);
        }

    }

    /**
     * Besides showing the text, it moves accessibility focus to the error, announces it, and gives
     * the field the error colour and background.
     */
    private void showErrorText(String message) {
        if (this.errorView.getVisibility() == View.GONE) {
            this.errorView.setVisibility(View.VISIBLE);
        }

        this.errorView.setText(message);
        this.errorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        this.errorView.announceForAccessibility(message);
        this.emailField.setTextColor(this.getResources().getColor(R.color.errorTextColor));
        Drawable errorDrawable = this.getContext().getResources().getDrawable(R.drawable.error_field_background);
        this.emailField.setBackgroundDrawable(errorDrawable);
    }

    /**
     * Reverses each visual change made by showErrorText; errorMessage itself is cleared by the
     * callers.
     */
    final void resetError() {
        this.errorView.setText("");
        this.errorView.setVisibility(View.GONE);
        this.emailField.setTextColor(this.getResources().getColor(R.color.defaultTextColor));
        this.emailField.setBackgroundDrawable(this.getContext().getResources().getDrawable(R.drawable.default_field_background));
    }

    /**
     * Request code 101 is the one onActivityResult accepts.
     */
    private void pickContact() {
        Intent pickContactIntent = new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI);
        this.startActivityForResult(pickContactIntent, 101);
    }

    /**
     * The picked contact URI ends with the contact id, which selects that contact's rows in the
     * Email data table.
     */
    public final void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only result code RESULT_OK for request 101, the one pickContact uses, is handled.
        if (resultCode == Activity.RESULT_OK && requestCode == 101) {
            Cursor cursor = null;

            // Any exception here, such as a null result URI or cursor, is logged and leaves the
            // field unchanged.
            try {
                String id = data.getData().getLastPathSegment();
                // Column data1 of these rows holds the email address.
                cursor = this.getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, "contact_id=?", new String[]{id}, null);
                List<String> emails = new ArrayList<>();
                int idx = cursor.getColumnIndex("data1");

                while (cursor.moveToNext()) {
                    String email = cursor.getString(idx);
                    emails.add(email);
                }

                // One address fills the field directly, two or more open a list where the tapped
                // index picks the address, and none shows the noEmailFound toast.
                if (emails.size() == 1) {
                    this.applyEmail(emails.get(0));
                } else if (emails.size() > 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
                    builder.setTitle(R.string.chooseEmailTitle);
                    builder.setItems(emails.toArray(new String[emails.size()]), new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            // Reads from the copied list, so the choice still works after the
                            // finally block has closed the cursor.
                            ContactEmailDialog.this.applyEmail(emails.get(which));
                        }
                    });
                    builder.create().show();
                } else {
                    Toast.makeText(this.getActivity(), R.string.noEmailFound, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to get email data", e);
            } finally {
                // Runs on success and after an exception; closeCursor skips a null cursor.
                closeCursor(cursor);
            }
        }

    }


    private static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }

    }

    /**
     * A null or empty address shows the contactHasNoEmail toast; otherwise setting the text also
     * fires the watcher, which clears a visible error in TextView mode.
     */
    private void applyEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            this.showNoEmailToast();
        } else {
            this.emailField.setText(email);
        }
    }


    private void showNoEmailToast() {
        Toast.makeText(this.getActivity(), R.string.contactHasNoEmail, Toast.LENGTH_LONG).show();
    }

    /**
     * Public and also reached through clearListener; request code 201 ties the permission request
     * to onRequestPermissionsResult.
     */
    public final void onAddEmailClick() {
        // A result other than PERMISSION_GRANTED asks for READ_CONTACTS first; PERMISSION_GRANTED
        // opens the picker directly.
        if (ContextCompat.checkSelfPermission(this.getActivity(), "android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[]{"android.permission.READ_CONTACTS"}, 201);
        } else {
            this.pickContact();
        }

    }

    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 201) {
            // The picker opens only when there is exactly one result and it is PERMISSION_GRANTED;
            // other request codes go to super.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.pickContact();
            } else {
                Toast.makeText(this.getActivity(), R.string.contactsPermissionDenied, Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * super.onDestroyView dismisses the dialog; with no dismiss message that dismissal does not
     * reach the fragment's onDismiss, so a retained fragment is not removed during a configuration
     * change.
     */
    public final void onDestroyView() {
        Dialog dialog = this.getDialog();
        // The dismiss message is cleared before super.onDestroyView() runs.
        if (dialog != null && this.getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    /**
     * onEmailSelected receives the text that passed the pattern; onAction receives 1011 after that
     * selection and 1012 from the negative button.
     */
    public interface Callback {
        void onEmailSelected(String email);

        void onAction(int action);
    }
}
