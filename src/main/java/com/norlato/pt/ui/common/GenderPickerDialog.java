package com.norlato.pt.ui.common;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.norlato.api.domain.user.Gender;
import com.norlato.pt.R;

/**
 * A simple {@link DialogFragment} subclass.
 * Use the {@link GenderPickerDialog#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GenderPickerDialog extends DialogFragment implements GenderPicker.GenderChangeListener {

    /**
     * The fragment title View
     **/
    protected TextView titleView;

    /**
     * The stub that is inflated into the picker content
     **/
    protected ViewStub contentStub;

    /**
     * The currently selected gender
     **/
    private Gender selectedGender;

    /**
     * The gender picker view
     **/
    private GenderPicker genderPicker;

    /**
     * The listener to notify of changes to the gender
     **/
    private GenderPicker.GenderChangeListener changeListener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the dialog is created so the framework's title bar is dropped; the layout
        // supplies its own title view.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Fitbit_GenderDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The window can be null, hence the check. A transparent window background lets the
        // layout's own shape show.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        }
        // A tap outside cancels without calling onConfirm, so changeListener is not told of the
        // pick.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.f_fitbit_picker, container, false);
        titleView = parent.findViewById(R.id.title);
        contentStub = parent.findViewById(R.id.content);
        View doneButton = parent.findViewById(R.id.button);
        if (doneButton != null) {
            doneButton.setOnClickListener(new ButtonClickListener(this));
        }
        titleView.setText(getString(R.string.profile_gender));

        // Without the stub no picker is bound, genderPicker stays null, and setGender only stores
        // the value.
        if (contentStub != null) {
            contentStub.setLayoutResource(R.layout.f_gender_picker_dialog);
            bindPicker(contentStub.inflate());
        }
        return parent;
    }

    /**
     * Passes the picker itself, not selectedGender, so the listener reads the choice from the
     * view. The dialog is dismissed whether or not a listener is set.
     */
    private void onConfirm() {
        if (changeListener != null) {
            changeListener.onGenderChanged(this.genderPicker);
        }
        this.dismiss();
    }

    /**
     * The inflated root must be a GenderPicker or the cast throws. Pushing selectedGender here
     * keeps a gender given through setGender before the view existed.
     */
    protected final void bindPicker(View view) {
        this.genderPicker = (GenderPicker) view;
        this.genderPicker.setSelectedGender(this.selectedGender);
        this.genderPicker.setOnGenderChangeListener(this);
    }

    @Override
    public void onGenderChanged(GenderPicker view) {
        // Keeps selectedGender equal to the picker's choice, so a later bindPicker restores it.
        this.selectedGender = view.getSelectedGender();
    }

    /**
     * Set the listener to notify of changes to the gender
     *
     * @param listener The listener to notify of changes to the gender
     */
    public final void setOnGenderChangeListener(GenderPicker.GenderChangeListener listener) {
        this.changeListener = listener;
    }

    /**
     * Sets the gender
     *
     * @param gender The gender
     */
    public final void setGender(Gender gender) {
        // Safe to call before or after the view exists: the value is stored and, once bound, shown
        // at once.
        this.selectedGender = gender;
        if (genderPicker != null) {
            genderPicker.setSelectedGender(gender);
        }
    }

    /**
     * @return A new instance of fragment GenderPickerDialog.
     */
    public static GenderPickerDialog newInstance() {
        GenderPickerDialog fragment = new GenderPickerDialog();
        return fragment;
    }

    /**
     * Listens for button clicks and notifies the dialog.
     */
    private final class ButtonClickListener implements View.OnClickListener {

        /**
         * A reference to the dialog.
         **/
        private final GenderPickerDialog dialog;

        /**
         * Creates an instance of {@link ButtonClickListener}.
         *
         * @param dialog The dialog to listen for clicks.
         */
        public ButtonClickListener(GenderPickerDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View view) {
            // Only the done button is wired, but the id check keeps other views from confirming.
            switch (view.getId()) {
                case R.id.button:
                    this.dialog.onConfirm();
                    break;
            }
        }
    }
}
