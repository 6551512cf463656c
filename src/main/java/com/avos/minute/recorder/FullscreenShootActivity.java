package com.avos.minute.recorder;

import com.actionbarsherlock.app.SherlockActivity;

public class FullscreenShootActivity extends SherlockActivity {
}
