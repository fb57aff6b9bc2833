/*
 * Builds the buttons of in-app notifications and carries out what a tapped button asks for.
 * createButton inflates a button from a layout and wires its click to onButtonClick, then
 * dismisses the hosting dialog fragment if one is given. getButtonMaxWidths works out, from the
 * row and button styles and the label text, half the usable row width and the width the widest
 * label needs. onButtonClick reports the click to the web service and dispatches on the button's
 * action code to the device helpers. It then announces the click by local broadcast and through
 * the observer LiveData. The factory getters return fresh helpers on each call.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import java.util.Hashtable;

class ButtonFactory
{
    /**
     * Indexes into the two-element array returned by getButtonMaxWidths.
     */
    static final int BUTTON_POSSIBLE_MAX_WIDTH = 0;
    static final int BUTTON_ACTUAL_MAX_WIDTH = 1;

    /**
     * Action codes matched against SMNotificationButton.action in onButtonClick.
     */
    static final int BUTTON_ACTION_DEFAULT = 0;
    static final int BUTTON_ACTION_PHONE = 1;
    static final int BUTTON_ACTION_SMS = 2;
    static final int BUTTON_ACTION_EMAIL = 3;
    static final int BUTTON_ACTION_BROWSER = 4;
    static final int BUTTON_ACTION_APP = 5;
    static final int BUTTON_ACTION_OPEN_STORE = 6;
    static final int BUTTON_ACTION_EVENT = 7;
    static final int BUTTON_ACTION_RETURN_TEXT = 8;
    static final int BUTTON_ACTION_RETURN_PICTURE = 9;
    static final int BUTTON_ACTION_RETURN_TEXTPICTURE = 10;
    static final int BUTTON_ACTION_PASSBOOK = 11;
    static final int BUTTON_ACTION_JOURNEY_MAP = 12;
    static final int BUTTON_ACTION_DEEP_LINK = 13;

    SMManager getSMManager()
    {
        return SMManager.getInstance();
    }

    /**
     * Builds a new instance on every call, and the device and style helper getters do the same.
     */
    WebServiceManager getWebServiceManager()
    {
        return new WebServiceManager();
    }

    DeviceManager getDeviceManager()
    {
        return new DeviceManager();
    }

    SMEventButtonClick getSMEventButtonClick(String buttonId,
                                             String buttonLabel,
                                             String messageId,
                                             BaseMessage.LogicalType logicalType,
                                             Hashtable<String, String> messageData,
                                             Hashtable<String, String> buttonData)
    {
        return new SMEventButtonClick(buttonId, buttonLabel, messageId, logicalType, messageData, buttonData);
    }

    StyleHelper getStyleHelper()
    {
        return new StyleHelper();
    }

    public Button createButton(final Context context,
                               int resourceId,
                               LayoutInflater layoutInflater,
                               final SMNotificationButton logicalButton,
                               final BaseMessage baseMessage,
                               final DialogFragment fragment)
    {
        // Inflated with no parent, so the button is not attached to any view until the caller adds
        // it.
        Button button = (Button) layoutInflater.inflate(resourceId, null);
        // The view id comes from the string id's hash, so buttons with equal ids get equal view
        // ids.
        button.setId(logicalButton.id.hashCode());
        button.setText(logicalButton.label);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The click is handled before the fragment is dismissed; without a fragment, the
                // button only performs its action.
                onButtonClick(context, logicalButton, baseMessage);
                if (fragment != null)
                {
                    fragment.dismiss();
                }
            }
        });

        return button;
    }

    public float[] getButtonMaxWidths(Context context, int resourceId, LayoutInflater layoutInflater, float contentMaxWidth, SMNotificationButton[] logicalButtons, int buttonRowTemplateResourceId, int buttonTemplateResourceId)
    {
        StyleHelper styleHelper = getStyleHelper();
        // This button is used only for its Paint, so label widths are measured with the template's
        // text size and typeface.
        Button button = (Button) layoutInflater.inflate(resourceId, null);
        Paint paint = button.getPaint();

        // Slot 0 holds half the usable row width, and slot 1 holds the width needed by the widest
        // label plus the button's own spacing.
        float[] maxWidths = new float[2];

        // Get available button width
        int padding = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.padding, buttonRowTemplateResourceId, 0);
        int paddingLeft = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.paddingLeft, buttonRowTemplateResourceId, 0);
        int paddingRight = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.paddingRight, buttonRowTemplateResourceId, 0);
        int margin = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.layout_margin, buttonRowTemplateResourceId, 0);
        int marginLeft = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.layout_marginLeft, buttonRowTemplateResourceId, 0);
        int marginRight = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.layout_marginRight, buttonRowTemplateResourceId, 0);

        // Get button internal margins
        int buttonPadding = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.padding, buttonTemplateResourceId, 0);
        int buttonPaddingLeft = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.paddingLeft, buttonTemplateResourceId, 0);
        int buttonPaddingRight = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.paddingRight, buttonTemplateResourceId, 0);
        int buttonMargin = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.layout_margin, buttonTemplateResourceId, 0);
        int buttonMarginLeft = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.layout_marginLeft, buttonTemplateResourceId, 0);
        int buttonMarginRight = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.layout_marginRight, buttonTemplateResourceId, 0);

        // A positive uniform margin or padding wins over the per-side values. Example:
        // contentMaxWidth 1000, margin 0 with left and right 16, padding 8 gives 1000 - 32 - 16 =
        // 952, so the possible max is 476.
        float availableButtonWidth = contentMaxWidth
                - (margin > 0 ? margin * 2 : marginLeft + marginRight)
                - (padding > 0 ? padding * 2 : paddingLeft + paddingRight);
        maxWidths[BUTTON_POSSIBLE_MAX_WIDTH] = availableButtonWidth/2.0f;

        // Get biggestButtonText width
        float biggestButtonTextWidth = 0;
        // An empty array leaves the widest width at 0, so slot 1 then holds only the button
        // padding and margins.
        for(SMNotificationButton logicalButton : logicalButtons)
        {
            float width = paint.measureText(logicalButton.label);
            // Compensate for internal margins
            width += 35;

            if (width > biggestButtonTextWidth)
            {
                biggestButtonTextWidth = width;
            }
        }

        // Example: a widest label measuring 100 becomes 135, and with button padding 0, left and
        // right padding of 10 each and a uniform margin of 4, the result is 135 + 20 + 8 = 163.
        maxWidths[BUTTON_ACTUAL_MAX_WIDTH] = biggestButtonTextWidth + (buttonPadding > 0 ? buttonPadding * 2 : buttonPaddingLeft + buttonPaddingRight)
                    + (buttonMargin > 0 ? buttonMargin * 2 : buttonMarginLeft + buttonMarginRight);

        return maxWidths;
    }

    public void onButtonClick(Context context, SMNotificationButton logicalButton, BaseMessage baseMessage)
    {
        WebServiceManager webServiceManager = getWebServiceManager();
        DeviceManager deviceManager = getDeviceManager();

        // A button id of "#" sends no click event to the platform, though its action and the local
        // notifications below still run.
        if (!logicalButton.id.equals("#"))
        {
            // The event carries both the message's and the button's data tables along with the ids
            // and the label.
            SMEventButtonClick event = getSMEventButtonClick(logicalButton.id, logicalButton.label, baseMessage.id, baseMessage.logicalType, baseMessage.data, logicalButton.data);
            webServiceManager.sendEvent(context, event);
        }

        // Codes not listed here do nothing in the switch but still reach the broadcast below.
        switch (logicalButton.action)
        {
            case BUTTON_ACTION_APP:
                deviceManager.openApp(context, logicalButton.value);
                break;
            case BUTTON_ACTION_BROWSER:
            // Deep links are opened the same way as web URLs, with a VIEW intent on the value.
            case BUTTON_ACTION_DEEP_LINK:
                deviceManager.openBrowser(context, logicalButton.value);
                break;
            case BUTTON_ACTION_EMAIL:
                deviceManager.openEmail(context, logicalButton.value);
                break;
            case BUTTON_ACTION_EVENT:
                // The button value becomes the broadcast action itself, so receivers register for
                // that exact string.
                Intent intentButton = new Intent(logicalButton.value);
                SMLog.i("SM_SDK", "Sending broadcast " + logicalButton.value );
                SMLocalBroadcastManager.sendBroadcast(context, intentButton);

                // postValue delivers the value to LiveData observers on the main thread.
                getSMManager().getObserverManager().getEventLiveData().postValue(logicalButton.value);

                break;
            case BUTTON_ACTION_OPEN_STORE:
                String url;
                // A null or empty value opens this app's own store page, using its package name.
                if (logicalButton.value == null || logicalButton.value.equals(""))
                {
                    url = context.getPackageName();
                }
                else
                {
                    url = logicalButton.value;
                }
                deviceManager.openStore(context, url);
                break;
            case BUTTON_ACTION_PASSBOOK:
                deviceManager.openPassbook(context, logicalButton.value);
                break;
            case BUTTON_ACTION_PHONE:
                deviceManager.executePhoneCall(context, logicalButton.value);
                break;
            case BUTTON_ACTION_SMS:
                deviceManager.openSMS(context, logicalButton.value);
                break;
            case BUTTON_ACTION_DEFAULT:
            // These actions have no device side effect; only the click event and the notifications
            // below apply.
            case BUTTON_ACTION_JOURNEY_MAP:
                break;
            case BUTTON_ACTION_RETURN_TEXT:
            case BUTTON_ACTION_RETURN_PICTURE:
            case BUTTON_ACTION_RETURN_TEXTPICTURE:
                // Return actions are not expected on this path and are only logged.
                SMLog.d("SM_SDK", "Button with return action: You shouldn't be here!");
                break;
        }

        // Sent for every click whatever the action, with the button itself as the extra.
        Intent intent = new Intent("SMEventButtonClicked");
        intent.putExtra("SMDataButton", logicalButton);
        SMLog.i("SM_SDK", "Sending broadcast SMEventButtonClicked" );
        SMLocalBroadcastManager.sendBroadcast(context, intent);

        getSMManager().getObserverManager().getClickedButtonLiveData().postValue(logicalButton);
    }
}
