/*
 * Edits one Addressee in place in a dialog. It lists the contact's email addresses, checks the
 * toggle of the one currently selected and labels it with the To, Cc or Bcc type, and lets the
 * user switch address, cycle the type or remove the recipient. Edits reach the Addressee
 * immediately. A single Results value summarising them is read by the caller through getResult
 * once the dialog closes.
 */
package com.elterix.contacts.android.activities.multicompose;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elterix.contacts.R;

import java.util.List;

public class AddresseeDialog extends AlertDialog
{
    public enum Results
    {
        Unchanged,
        AddressTypeChanged,
        AddressChanged,
        AddresseeRemoved
    }

    /**
     * The addressee is held by reference, so the caller's object sees every edit.
     */
    public AddresseeDialog(Context context, Addressee addressee)
    {
        super(context);
        mAddressee = addressee;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.multi_compose_addressee_dialog);
        TextView nameTextView = (TextView) findViewById(R.id.multi_compose_addressee_dialog_name);
        if (nameTextView != null)
        {
            nameTextView.setText(mAddressee.getContact().getName());
        }

        Button okButton = (Button) findViewById(R.id.multi_compose_addressee_dialog_ok_button);
        if (okButton != null)
        {
            okButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // OK only closes the dialog; edits already made to the addressee stay, and the
                    // result is left as it was.
                    dismiss();
                }
            });
        }

        Button removeButton = (Button) findViewById(R.id.multi_compose_addressee_dialog_remove_button);
        if (removeButton != null)
        {
            removeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Removal overwrites any earlier result, since setResult lets every value
                    // except AddressTypeChanged replace it.
                    setResult(Results.AddresseeRemoved);
                    dismiss();
                }
            });
        }

        ListView addressList = (ListView) findViewById(R.id.multi_compose_addressee_dialog_email_list);
        if (addressList != null)
        {
            // The adapter gets this dialog so that row clicks can report results through
            // setResult.
            addressList.setAdapter(new EmailAddressAdapter(getContext(), mAddressee, this));
        }
    }

    public Results getResult()
    {
        return mResult;
    }

    public Addressee getAddressee()
    {
        return mAddressee;
    }

    /**
     * For example, cycling the type gives AddressTypeChanged, switching the address then gives
     * AddressChanged, and cycling the type again afterwards leaves AddressChanged in place.
     */
    public void setResult(Results result)
    {
        // A type change is only recorded while nothing else has changed; an address change
        // or a removal takes precedence over it.
        if (result == Results.AddressTypeChanged)
        {
            if (mResult == Results.Unchanged)
                mResult = result;
        }
        else
        {
            mResult = result;
        }
    }

    /**
     * Starts as Unchanged, which is what the caller sees if nothing was clicked.
     */
    private Results mResult = Results.Unchanged;

    private final Addressee mAddressee;

    /**
     * The adapter's items are the contact's emails list, and getView reads the same list by
     * position, so a row's text and tag name the same address.
     */
    private static class EmailAddressAdapter extends ArrayAdapter<String>
    {
        public EmailAddressAdapter(Context context, Addressee addressee, AddresseeDialog dialog)
        {
            super(context,
                    R.layout.multi_compose_addressee_dialog_email_row,
                    R.id.multi_compose_addressee_dialog_email_row_email,
                    addressee.getContact().getEmails());
            mAddressee = addressee;
            mDialog = dialog;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = super.getView(position, convertView, parent);

            List<String> emails = mAddressee.getContact().getEmails();
            String email = emails.get(position);
            // The tag tells the shared click listener which address this row stands for.
            view.setTag(email);

            ToggleButton addressTypeButton = (ToggleButton) view.findViewById(R.id.multi_compose_addressee_dialog_email_row_button);
            if (addressTypeButton != null)
            {
                // Only the row holding the addressee's current address is checked, and its on-text
                // shows the type.
                if (email.equals(mAddressee.getSmtpAddress()))
                {
                    switch (mAddressee.getAddresseeType())
                    {
                        case TO:
                            addressTypeButton.setTextOn("To");
                            break;
                        case CC:
                            addressTypeButton.setTextOn("Cc");
                            break;
                        case BCC:
                            addressTypeButton.setTextOn("Bcc");
                            break;
                    }
                    addressTypeButton.setChecked(true);
                }
                else
                {
                    addressTypeButton.setChecked(false);
                }

                // The toggle carries its own tag because a click on it reaches the listener with
                // the toggle, not the row, as the view.
                addressTypeButton.setTag(email);
            }

            addressTypeButton.setOnClickListener(mRowClickListener);
            view.setOnClickListener(mRowClickListener);

            return view;
        }

        private final View.OnClickListener mRowClickListener =
                new View.OnClickListener() {

                    public void onClick(View view)
                    {
                        String email = (String) view.getTag();

                        if (email.equals(mAddressee.getSmtpAddress()))
                        {
                            // Clicking the selected address cycles To -> Cc -> Bcc -> To
                            switch (mAddressee.getAddresseeType())
                            {
                                case TO:
                                    mAddressee.setAddresseeType(Addressee.Type.CC);
                                    break;
                                case CC:
                                    mAddressee.setAddresseeType(Addressee.Type.BCC);
                                    break;
                                case BCC:
                                    mAddressee.setAddresseeType(Addressee.Type.TO);
                                    break;
                            }
                            mDialog.setResult(Results.AddressTypeChanged);
                        }
                        else
                        {
                            // Switching address keeps the type: an addressee at Cc on a@x that
                            // clicks b@x ends up at Cc on b@x, with AddressChanged as the result.
                            mAddressee.setSmtpAddress(email);
                            mDialog.setResult(Results.AddressChanged);
                        }
                        // Rebinding every row resets the checked state and labels from the
                        // addressee. This also undoes the checked state a toggle flips by itself
                        // when clicked.
                        notifyDataSetChanged();
                    }
                };

        private final Addressee mAddressee;
        private final AddresseeDialog mDialog;
    }
}
