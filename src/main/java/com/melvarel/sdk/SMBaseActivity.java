package com.melvarel.sdk;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the activities of the SDK.
 */
public class SMBaseActivity extends AppCompatActivity {
}
