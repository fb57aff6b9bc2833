/*
 * Shows an in-app message as an alert dialog built from an inflated layout. newInstance stores the
 * message in the fragment arguments. onCreateDialog reads it back and fills the title, body and
 * buttons. Buttons are laid out in rows whose size comes from measured button widths against 75%
 * of the screen width minus the window padding. onResume then sizes the window to that same 75%.
 * On dismissal the fragment sends a local broadcast and posts to the message-dismissed LiveData.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class SMDialogFragment extends DialogFragment {

    /**
     * Fraction of the screen width used both for the window width in onResume and for the button
     * space in onCreateDialog. The two must agree so rows fit the window.
     */
    private final float SCREEN_WIDTH_PERCENTAGE = 0.75f;
    private static final String NOTIFICATION_ARGUMENT = "Notification";
    /**
     * Created lazily by getButtonFactory, so one factory serves every call on this fragment.
     */
    private ButtonFactory buttonFactory;
    InternalInAppMessage notificationMessage;

    AlertDialog.Builder getBuilder(){
        return new AlertDialog.Builder(getActivity());
    }

    ButtonFactory getButtonFactory() {
        if (buttonFactory == null) {
            buttonFactory = new ButtonFactory();
        }

        return buttonFactory;
    }

    LinearLayout getTableRow() {
        return new LinearLayout(getActivity(), null);
    }

    LinearLayout.LayoutParams getButtonParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    StyleHelper getStyleHelper() {
        return new StyleHelper();
    }

    /**
     * The message goes into the arguments bundle rather than a field, so the fragment can be
     * recreated with its arguments.
     */
    public static SMDialogFragment newInstance(InternalInAppMessage message) {
        SMDialogFragment fragment = new SMDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(NOTIFICATION_ARGUMENT, message);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialog = getBuilder();

        if (getActivity() != null) {
            LayoutInflater dialogLayoutInflater = getActivity().getLayoutInflater();
            Window dialogWindow;
            View dialogLayout = null;
            View dialogHolder = null;

            try {
                // If inflation fails, dialogLayout stays null and the dialog is still returned,
                // just without title, body or buttons.
                dialogLayout = dialogLayoutInflater.inflate(R.layout.fragment_smdialog_material, null);
                dialog.setView(dialogLayout);
            } catch (Exception e) {
                SMLog.e("SM_SDK", "An error occurred while creating the layout of a message", e);
            }

            // This first create() is used only to read the decor view padding. The dialog returned
            // at the end comes from a second create() on the same builder.
            dialogWindow = dialog.create().getWindow();
            if (dialogWindow != null) {
                dialogHolder = dialogWindow.getDecorView();
            }

            Bundle arguments = getArguments();

            if (arguments != null) {
                this.notificationMessage = (InternalInAppMessage) arguments.getSerializable(NOTIFICATION_ARGUMENT);

                if (dialogLayout != null) {
                    try {
                        addTitle(dialogLayout, notificationMessage);
                        addContent(dialogLayout, notificationMessage);

                        if (dialogHolder != null) {
                            // Button space is screen width × 0.75 minus the horizontal window
                            // padding. For example, a 1080 px screen with 24 px padding on each
                            // side gives 810 − 48 = 762 px.
                            addButtons(dialogLayout, notificationMessage, (getScreenWidth() * SCREEN_WIDTH_PERCENTAGE) - dialogHolder.getPaddingLeft() - dialogHolder.getPaddingRight());
                        }
                    } catch (Exception e) {
                        SMLog.e("SM_SDK", "An error occurred while creating the layout of a message", e);
                    }
                }
            }
        }

        return dialog.create();
    }

    @Override
    public void onResume() {
        Window dialogWindow;

        if (getDialog() != null) {
            dialogWindow = getDialog().getWindow();

            if (dialogWindow != null) {
                // Window width is applied here rather than in onCreateDialog. Height wraps the
                // content.
                dialogWindow.setLayout((int) (getScreenWidth() * SCREEN_WIDTH_PERCENTAGE), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }

        super.onResume();
    }

    /**
     * Returns 0 when the fragment has no activity, because the Point keeps its default x of 0.
     */
    float getScreenWidth() {
        Point screenSize = new Point();

        if (getActivity() != null) {
            getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);
        }

        return screenSize.x;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The broadcast and the LiveData post happen before super.onDismiss. The LiveData carries
        // null as a bare signal.
        Intent messageDismissedIntent = new Intent("SMEventWillDismissNotification");

        SMLog.i("SM_SDK", "Sending broadcast SMEventWillDismissNotification");
        SMLocalBroadcastManager.sendBroadcast(getActivity(), messageDismissedIntent);

        SMManager.getInstance().getObserverManager().getMessageDismissedLiveData().postValue(null);

        super.onDismiss(dialog);
    }

    void addTitle(View dialogLayout, InternalInAppMessage message) {
        TextView title = dialogLayout.findViewById(R.id.sm_dialog_title);

        // A null or empty title hides both the title view and the divider under it, so no empty
        // header is left.
        if (message.title == null || message.title.equals("")) {
            title.setVisibility(View.GONE);
            dialogLayout.findViewById(R.id.sm_dialog_upper_divider).setVisibility(View.GONE);
        } else {
            title.setText(message.title);
        }
    }

    void addContent(View dialogLayout, InternalInAppMessage message) {
        TextView bodyView = dialogLayout.findViewById(R.id.sm_dialog_message);
        bodyView.setText(message.body);

        bodyView.setVerticalScrollBarEnabled(true);
        // The movement method lets a long body scroll inside the TextView instead of growing the
        // dialog.
        bodyView.setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * Returns early without adding buttons when there is no activity. Otherwise each button is
     * created by the ButtonFactory and placed into a horizontal row or straight into the
     * container.
     */
    void addButtons(View dialogLayout, InternalInAppMessage message, float maxButtonContainerWidth) {
        Resources resources = getResources();
        ButtonFactory buttonFactory = getButtonFactory();
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        SMNotificationButton[] buttons;
        SMNotificationButton defaultButton;

        // A message without buttons gets one OK button with the default action and id "#".
        if (message.buttons != null && message.buttons.length != 0) {
            buttons = message.buttons;
        } else {
            defaultButton = new SMNotificationButton();
            defaultButton.action = ButtonFactory.BUTTON_ACTION_DEFAULT;
            defaultButton.id = "#";
            defaultButton.label = resources.getString(R.string.button_ok);

            buttons = new SMNotificationButton[]{
                    defaultButton
            };
        }

        LinearLayout buttonContainer = dialogLayout.findViewById(R.id.sm_dialog_button_container);
        LinearLayout buttonRow = null;

        // Row width comes from the ButtonRow style's layout_width, falling back to WRAP_CONTENT.
        // Weight 1 lets rows share the container's space.
        LinearLayout.LayoutParams buttonContainerParameters = new LinearLayout.LayoutParams(getStyleHelper().getLayoutDimension(activity, android.R.attr.layout_width, R.style.Melvarel_Dialog_ButtonRow, LinearLayout.LayoutParams.WRAP_CONTENT), LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams buttonParameters = getButtonParams();
        Button button;

        buttonContainerParameters.weight = 1;

        int numberOfButtonsPerRow = getMaxButtonPerRow(buttonFactory, buttons, maxButtonContainerWidth);
        StyleHelper styleHelper;
        int margin;

        for (int i = 0; i < buttons.length; i++) {
            // A new row starts every numberOfButtonsPerRow buttons. With 5 buttons and 3 per row,
            // rows hold indexes 0–2 and 3–4. With 1 per row, no row is made and buttonRow stays
            // null.
            if (i % numberOfButtonsPerRow == 0 && numberOfButtonsPerRow > 1) {
                buttonRow = getTableRow();
                buttonRow.setLayoutParams(buttonContainerParameters);
                buttonRow.setOrientation(LinearLayout.HORIZONTAL);
                buttonRow.setGravity(Gravity.BOTTOM);
                buttonContainer.addView(buttonRow);
            }

            button = buttonFactory.createButton(activity, R.layout.sm_dialog_button, activity.getLayoutInflater(), buttons[i], message, this);

            styleHelper = getStyleHelper();
            // A uniform layout_margin from the Button style takes priority. Only when it is 0 are
            // the per-side margins read.
            margin = styleHelper.getDimensionInPixelFromStyle(activity, android.R.attr.layout_margin, R.style.Melvarel_Dialog_Button, 0);

            if (margin != 0) {
                buttonParameters.setMargins(margin, margin, margin, margin);
            } else {
                int startMargin = 0;
                int endMargin = 0;
                int topMargin;
                int bottomMargin;

                // Start and end attributes are read only on API 17 and above. When they are absent
                // or zero, left and right are used instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    startMargin = styleHelper.getDimensionInPixelFromStyle(activity, android.R.attr.layout_marginStart, R.style.Melvarel_Dialog_Button, 0);
                }

                if (startMargin == 0)
                    startMargin = styleHelper.getDimensionInPixelFromStyle(activity, android.R.attr.layout_marginLeft, R.style.Melvarel_Dialog_Button, 0);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    endMargin = styleHelper.getDimensionInPixelFromStyle(activity, android.R.attr.layout_marginEnd, R.style.Melvarel_Dialog_Button, 0);
                }

                if (endMargin == 0)
                    endMargin = styleHelper.getDimensionInPixelFromStyle(activity, android.R.attr.layout_marginRight, R.style.Melvarel_Dialog_Button, 0);

                topMargin = styleHelper.getDimensionInPixelFromStyle(activity, android.R.attr.layout_marginTop, R.style.Melvarel_Dialog_Button, 0);
                bottomMargin = styleHelper.getDimensionInPixelFromStyle(activity, android.R.attr.layout_marginBottom, R.style.Melvarel_Dialog_Button, 0);

                // Margins are set only if some side is non-zero, leaving the params' default
                // margins otherwise.
                if (startMargin != 0 || topMargin != 0 || endMargin != 0 || bottomMargin != 0) {
                    buttonParameters.setMargins(startMargin, topMargin, endMargin, bottomMargin);
                }
            }

            // All buttons share one LayoutParams instance. Every pass reads the same style values,
            // so all buttons get the same margins.
            button.setLayoutParams(buttonParameters);
            // Long labels wrap to at most two lines.
            button.setMaxLines(2);

            // buttonRow is null only when each button sits alone, in which case buttons go
            // directly into the container.
            if (buttonRow != null) {
                buttonRow.addView(button);
            } else {
                buttonContainer.addView(button);
            }
        }
    }

    /**
     * Returns 0 without an activity. Otherwise it compares the widest measured button against the
     * largest width the factory allows for a single button.
     */
    int getMaxButtonPerRow(ButtonFactory buttonFactory, SMNotificationButton[] buttons, float maxButtonContainerWidth) {
        int maxNumberOfButtonsPerRow = 0;
        FragmentActivity activity = getActivity();

        if (activity != null) {
            float[] measureWidth = buttonFactory.getButtonMaxWidths(getActivity(), R.layout.sm_dialog_button, getActivity().getLayoutInflater(), maxButtonContainerWidth, buttons, R.style.Melvarel_Dialog_ButtonContainer, R.style.Melvarel_Dialog_Button);

            // When the widest button exceeds that possible maximum, it gets a row of its own and
            // so does every other button.
            if (measureWidth[ButtonFactory.BUTTON_ACTUAL_MAX_WIDTH] > measureWidth[ButtonFactory.BUTTON_POSSIBLE_MAX_WIDTH]) {
                maxNumberOfButtonsPerRow = 1;
            } else {
                // Otherwise the count is how many widest-button widths fit. For example, floor(762
                // / 200) = floor(3.81) = 3.
                maxNumberOfButtonsPerRow = (int) Math.floor(maxButtonContainerWidth / measureWidth[ButtonFactory.BUTTON_ACTUAL_MAX_WIDTH]);
            }
        }

        return maxNumberOfButtonsPerRow;
    }
}
